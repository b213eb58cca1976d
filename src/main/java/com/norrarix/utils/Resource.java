package com.norrarix.utils;

/**
 * Base of every request and response resource exchanged with the cloud service. It holds no
 * fields of its own, so Gson fills and writes only the fields of the subclass.
 */
public abstract class Resource {

	/**
	 * Outcome of a fetch from the cloud service: success, a failed connection, or an error
	 * answer from the service.
	 */
	public interface OnFetch {
		/**
		 * Fail is a failed connection and Error an error answer from the service; they are kept
		 * apart so callers can react to each.
		 */
		void onFetchSuccess();

		void onFetchFail();

		void onFetchError();
	}
}
