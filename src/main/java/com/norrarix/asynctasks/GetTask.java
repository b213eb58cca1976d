/*
 * Runs an HTTP GET in the background for the URL passed as the first parameter and adds the
 * builder's json string as the "json" request parameter. On cancellation, on a request exception
 * or on a status of 500 or above, it hides the loading indicator, reports onTaskFail with
 * resourceRes and returns null. Any other status returns the response body.
 */
package com.norrarix.asynctasks;

import android.util.Log;

import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;

/**<b>project</b> Fobo<br/>
 * <p>
 * <b>GetTask</b>
 */

public class GetTask extends AsyncTask<String, Void, String> {
    public GetTask(AsyncBuilder builder) {
        super(builder);
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i("AsyncTask.InBackground.Url", params[0]);
        // Check if process is cancelled
        if (isCancelled()) {
            // Hide loading
            Application.hideLoading();
            // Notify fail
            fListener.onTaskFail(resourceRes);
            return null;
        }
        restClient.setUrl(params[0]);
        restClient.addParam("json", json);
        try {
            restClient.executeGet();
        } catch (Exception e) {
            // Marks the task cancelled before the failure is reported.
            cancel(true);
            // Hide loading
            Application.hideLoading();
            // Notify fail
            fListener.onTaskFail(resourceRes);
            return null;
        }
        // Store HTTP response code
        int responseCode = restClient.getResponseCode();
        String result = restClient.getResponse();
        Log.i("AsyncTask.InBackground.ResponseCode", String.valueOf(responseCode));
        // Catch process errors
        if (responseCode >= 500) {
            // Hide loading
            Application.hideLoading();
            // Notify fail
            fListener.onTaskFail(resourceRes);
            // Status codes below 500, including 4xx, keep the response body as the result.
            result = null;
        }
        return result;
    }
}
