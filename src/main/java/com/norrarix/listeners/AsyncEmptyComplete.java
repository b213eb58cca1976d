/*
 * No-op completion listener that ignores both success and error results, for callers that need a
 * listener but no reaction.
 */
package com.norrarix.listeners;

import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Resource;

public class AsyncEmptyComplete implements AsyncTask.CompleteListener {

	@Override
	public void onTaskSuccessful(Resource resource) {
		// Empty method
	}

	@Override
	public void onTaskError(com.norrarix.resources.Error resourceErr){
		// Empty method
	}
}
