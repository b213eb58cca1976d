/*
 * Runs an HTTP POST in the background for the URL in the first parameter, sending the builder's
 * json string as the "json" parameter. It fails the same three ways as the GET task: on
 * cancellation, on a request exception or on a status of 500 or above. Each failure hides the
 * loading indicator, calls onTaskFail with resourceRes and returns null; otherwise it returns the
 * response body.
 */
package com.norrarix.asynctasks;

import android.util.Log;

import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;

/**<b>project</b> Fobo<br/>
 * <p>
 * <b>PostTask</b>
 */

public class PostTask extends AsyncTask<String, Void, String> {
    public PostTask(AsyncBuilder builder) {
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
            restClient.executePost();
        } catch (Exception e) {
            // Hide loading
            Application.hideLoading();
            // Notify fail
            fListener.onTaskFail(resourceRes);
            // Logs only an empty message under this tag, and the task is left uncancelled on this
            // path.
            Log.i("AsyncTask.InBackground.Exception", "");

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
            // Responses below 500 are returned as the result even when they carry a client error
            // status.
            result = null;
        }
        return result;
    }
}
