/*
 * Base for network tasks built on android.os.AsyncTask and configured through AsyncBuilder, which
 * supplies listeners, request and response resources and a context. onPreExecute turns the
 * request's params into JSON, encrypts them with SimpleCipher and leaves the result in json.
 * onPostExecute reads the reply as a Data wrapper and decrypts its payload. It then sends an error
 * body to onTaskError and any other body, parsed into the response resource's class, to
 * onTaskSuccessful. A failure in these steps goes to the fail listener.
 */
package com.norrarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.norrarix.resources.Data;
import com.norrarix.resources.Error;
import com.norrarix.resources.Params;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public abstract class AsyncTask<Pa, Pr, Re> extends
		android.os.AsyncTask<Pa, Pr, Re> {

	protected static final String TAG 			 = "AsyncTask";
	protected static final String FAIL_MSG 		 = "Connection got Faild";
	protected static final String CANCEL_MSG 	 = "Connection has been canceled";
	protected static final String ERROR_FLAG 	 = "error";
	
	/**
	 * One client shared by every task, so a header added through any builder applies to all later
	 * requests.
	 */
	protected static RestClient   restClient 	 = new RestClient();

	protected Error 			  resourceErr;
	protected Resource 			  resourceRes;
	protected Data 				  resourceData;
	protected Resource 			  resourceReq;
	protected Context 			  context;
	protected CompleteListener 	  cmListener;
	protected CancelListener 	  cListener;
	protected FailListener 		  fListener;
	protected Gson 				  gson;
	protected ProgressDialog 	  pb;
	protected String 			  json;
	
	protected AsyncTask(AsyncBuilder builder) {
		this.cmListener 	= builder.cmListener;
		this.cListener 		= builder.cListener;
		this.fListener 		= builder.fListener;
		this.resourceRes	= builder.resourceRes;
		this.resourceReq	= builder.resourceReq;
		this.resourceErr 	= builder.resourceErr;
		this.context 		= builder.context;
		
	}
	
	@Override
	protected void onPreExecute() {
		// When offline, cancel(false) makes the framework call onCancelled instead of
		// onPostExecute. The fail listener is called right away with the response resource, and
		// the rest of the method still runs.
		if (!Device.isConnected()) {
			this.cancel(false);
			Log.i("AsyncTask.onPreExecute.isConnected", String.valueOf(Device.isConnected()));
			Application.hideLoading();
			fListener.onTaskFail(resourceRes);
		}

		this.gson = new Gson();
		// The request resource must be a Params instance, or the cast throws. The gson created
		// above is reused by onPostExecute.
		this.json = gson.toJson(((Params) resourceReq).getParams());
		// Encrypt information before sending to server
		this.json = SimpleCipher.encrypt(json);
		Log.i("AsyncTask.PreExecute.EncryptedJson", this.json);		
	}
	
	@Override
	protected void onProgressUpdate(Pr... progress) {	
	}
    
	@Override
	protected void onPostExecute(Re result) {
		// The dialog is hidden even when there is no result, and a null result reaches no
		// listener.
		Application.hideLoading();
		if (result != null) {
			try {
				// The result must be a String, or this cast throws into the fail branch.
				Log.i("AsyncTask.PostExecute.Response", (String) result);

				resourceData = gson.fromJson(String.valueOf(result), Data.class);
				
				this.json = resourceData.getData();
				Log.i("AsyncTask.PostExecute.EncryptedJson", this.json);
				
				this.json = SimpleCipher.decrypt(json);
				
				// A decrypted body whose top-level object holds an "error" member is an error
				// response; the word anywhere else in a body is data.
				JsonElement body = JsonParser.parseString(json);
				if (body.isJsonObject() && body.getAsJsonObject().has(ERROR_FLAG)) {
					resourceErr = gson.fromJson(json, Error.class);
					cmListener.onTaskError(resourceErr);
				} else {
					// The runtime class of the response resource set on the builder chooses the
					// Gson target, so that resource must be set. The parsed new instance replaces
					// the field.
					resourceRes = gson.fromJson(json, resourceRes.getClass());
					cmListener.onTaskSuccessful(resourceRes);				
				}
			} catch (Exception e) {
				// Parse, decrypt and listener failures all end here with the response resource as
				// it stands.
				fListener.onTaskFail(resourceRes);
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		cListener.onTaskCancel();
	}
	
	public interface CompleteListener {
		void onTaskSuccessful(Resource resource);
		
		void onTaskError(Error resourceErr);
	}

	public interface CancelListener {
		void onTaskCancel();
	}
	
	public interface FailListener {
		void onTaskFail(Resource resource);
	}
	
	public static class AsyncBuilder {
		private CompleteListener cmListener;
		private CancelListener   cListener;
		private FailListener 	 fListener;
		private Resource 	  	 resourceReq;
		private Resource 	  	 resourceRes;
		private Error 	  	  	 resourceErr;
		private Context 	  	 context;
		
		/**
		 * Sets no-op listeners so that tasks can call any of them without null checks. The default
		 * context is Application.getContext, which needs Application.setContext to have run.
		 */
		public AsyncBuilder() {
			this.setCancelListener(new CancelListener() {
				@Override
				public void onTaskCancel() { }
			});
			
			this.setFailListener(new FailListener() {
				@Override
				public void onTaskFail(Resource resource) { }
			});
			
			this.setCompleteListener(new CompleteListener() {

				@Override
				public void onTaskSuccessful(Resource resource) { }

				@Override
				public void onTaskError(Error resourceErr) { }
			});
			
			// Set current application context
			this.setContext(Application.getContext());
		}
		
		public AsyncBuilder setCompleteListener (CompleteListener cmListener) {
			this.cmListener = cmListener;
			return this;
		}
		
		public AsyncBuilder setCancelListener (CancelListener cListener) {
			this.cListener = cListener;
			return this;
		}
		
		public AsyncBuilder setFailListener (FailListener fListener) {
			this.fListener = fListener;
			return this;
		}
		
		public AsyncBuilder setRequestResource(Resource resource) {
			this.resourceReq = resource;
			return this;
		}
		
		public AsyncBuilder setResponseResource(Resource resource) {
			this.resourceRes = resource;
			return this;
		}
		
		public AsyncBuilder setContext(Context con) {
			this.context = con;
			return this;
		}
		
		public AsyncBuilder addHttpHeader(String key, String value) {
			// Changes the shared static client rather than this builder, so the header outlives
			// the task.
			AsyncTask.restClient.addHeader(key, value);
			return this;
		}
	}
}
