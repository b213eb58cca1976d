package com.norrarix.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP client over HttpURLConnection. Headers stay for every later request (a header set again
 * under the same name replaces the old one); params are cleared after each request, as one client
 * is shared by all tasks.
 */
public class RestClient {

	private static final String TAG = "RestClient";
	private static final String CHARSET = "UTF-8";
	private static final String LINE_END = "\r\n";
	/**
	 * Connect and read timeout, so a silent server cannot hold the task queue forever.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private String url;
	/**
	 * LinkedHashMap keeps insertion order, so query strings and form fields go out in the order
	 * the params were added.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private int responseCode;
	private String response;

	public RestClient() {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * GET with the params as query string, joined with & when the url already has a query.
	 */
	public void executeGet() throws Exception {
		try {
			String query = encodeParams();
			String target = url;
			if (query.length() > 0) {
				// For url "x?a=1" and a param b=2 the target becomes "x?a=1&b=2"; without params
				// the url is used as is.
				target += (url.indexOf('?') >= 0 ? "&" : "?") + query;
			}
			HttpURLConnection conn = open(target, "GET");
			readResponse(conn);
		} finally {
			// Cleared in finally, so a failed request leaves no params behind for the next task on
			// this shared client.
			params.clear();
		}
	}

	/**
	 * POST with the params as an application/x-www-form-urlencoded body. Neither this nor the upload
	 * streams its body: in streaming mode the JDK's connection gives a 401 answer (the server's
	 * error for a failed sign-in or a bad token) no body.
	 */
	public void executePost() throws Exception {
		try {
			// Encoded before connecting, so the whole body exists up front and no streaming mode
			// is needed.
			byte[] body = encodeParams().getBytes(CHARSET);
			HttpURLConnection conn = open(url, "POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			readResponse(conn);
		} finally {
			params.clear();
		}
	}

	/**
	 * POST as multipart/form-data: every param as a form field, and the file
	 * Device.getStorageDir(file_name) as the part "file".
	 */
	public void executePostUpload() throws Exception {
		try {
			// A random boundary is practically never found inside a field value or the file bytes.
			String boundary = "----" + UUID.randomUUID().toString();
			// file_name also goes out as an ordinary form field, as the loop below writes every
			// param.
			String fileName = params.get("file_name");
			File file = Device.getStorageDir(fileName);

			HttpURLConnection conn = open(url, "POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			try {
				for (Map.Entry<String, String> param : params.entrySet()) {
					out.write(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
							+ "Content-Type: text/plain; charset=" + CHARSET + LINE_END
							+ LINE_END
							+ param.getValue() + LINE_END).getBytes(CHARSET));
				}
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END
						+ "Content-Type: application/octet-stream" + LINE_END
						+ LINE_END).getBytes(CHARSET));
				InputStream in = new FileInputStream(file);
				try {
					byte[] data = new byte[1024];
					int count;
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					in.close();
				}
				// The CRLF ends the file content, then the boundary with a trailing "--" closes
				// the body.
				out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET));
			} finally {
				out.close();
			}
			readResponse(conn);
		} finally {
			params.clear();
		}
	}

	private HttpURLConnection open(String target, String method) throws IOException {
		// Reset first, so a request that fails before an answer leaves no status or body from the
		// one before.
		responseCode = 0;
		response = null;
		Log.i(TAG, method + " " + target);
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		return conn;
	}

	/**
	 * Stores status and body; the body of a status >= 400 comes from the error stream.
	 */
	private void readResponse(HttpURLConnection conn) throws IOException {
		try {
			responseCode = conn.getResponseCode();
			// getInputStream throws for an error status, so that body comes from the error stream,
			// which can be null; the response is then empty.
			InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] data = new byte[1024];
					int count;
					while ((count = in.read(data)) != -1) {
						body.write(data, 0, count);
					}
				} finally {
					in.close();
				}
			}
			// Decoded as UTF-8 whatever charset the server names.
			response = body.toString(CHARSET);
		} finally {
			// Disconnected in finally, even when reading the body fails.
			conn.disconnect();
		}
	}

	private String encodeParams() throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// URLEncoder writes spaces as "+", which both query strings and form bodies accept.
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getKey(), CHARSET))
				.append('=')
				.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		return query.toString();
	}
}
