/*
 * No-op fail listener that silently ignores the failed result.
 */
package com.norrarix.listeners;

import com.norrarix.utils.AsyncTask;
import com.norrarix.utils.Resource;

public class AsyncEmptyFail implements AsyncTask.FailListener {

	@Override
	public void onTaskFail(Resource result) {
		// Empty method
	}
}
