package com.norrarix.asynctasks;

import android.util.Log;

import com.norrarix.resources.Params;
import com.norrarix.utils.Application;
import com.norrarix.utils.AsyncTask;

/**
 * Upload task that posts the JSON and a named file; returns the response body, or null on cancel,
 * exception or a 5xx status.
 */
public class UploadTask extends AsyncTask<String, Void, String> {
    public UploadTask(final AsyncTask.AsyncBuilder builder) {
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

        // Pass file name from the resource params to the request
        restClient.addParam("file_name", (String) ((Params) resourceReq).getParams().get("file_name"));

        try {
            // Process post form containing uploading file
            Application.hideLoading();
            restClient.executePostUpload();
        } catch (Exception e) {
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
            result = null;
        }
        return result;
    }
}
