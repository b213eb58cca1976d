/*
 * Stand-in for the app's cloud service (the server behind the string resource api_base_url).
 * Written from the app's own calls (resources.Url, User, SyncLogs, SyncFiles, Help,
 * GcmNotification, SosNotification, utils.AsyncTask, RestClient, SimpleCipher); it keeps its
 * state in memory only.
 */
package com.norrarix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrarix.utils.SimpleCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's cloud service: accounts and tokens, each user's rows (applied from uploaded change
 * logs), helper invitations, per-user notification queues and files, over the app's protocol.
 * A request carries the param "json" = SimpleCipher.encrypt(json of its params) and the header
 * "Authorization: Bearer <access token>"; an answer is {"data": SimpleCipher.encrypt(json)},
 * where an error json is {"error":{"type","code","message":{"root","cause","detail"}}}. A file
 * download answers the raw cipher bytes of the file. Requests are handled one at a time.
 */
public class CloudServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset BYTES = Charset.forName("ISO-8859-1");
	/** Where the app's base URL setting lives, relative to the project directory. */
	private static final String SETTINGS = "src/main/res/values/strings.xml";
	private static final String DEFAULT_BASE_URL = "http://localhost:18089/api/";
	/** Lifetime of an access token, in seconds (Session.expire_in). */
	private static final long TOKEN_LIFETIME = 3600;
	/** Error code the app takes for a bad access token (resources.Error.ERROR_CODE_404). */
	private static final int CODE_UNAUTHORIZED = 404;
	/** Tables whose rows the change-log download hands back, in this order. */
	private static final String[] DOWNLOAD_TABLES = { "api_user", "helper", "tags", "safe_zone", "time_zone" };
	/** Tables whose change-log rows are applied on upload (helper rows are shared, see helpers). */
	private static final List<String> UPLOAD_TABLES = Arrays.asList("api_user", "tags", "safe_zone", "time_zone", "discovered_tags", "sos");

	/* notification types (tablegateways.GcmNotifications) */
	private static final int TYPE_REQUEST = 1;
	private static final int TYPE_RESPONSE = 2;
	private static final int TYPE_SOS = 3;
	private static final int TYPE_LOST = 4;
	private static final int TYPE_FOUND = 5;

	/* helper row actions and statuses (tablegateways.Helps) */
	private static final int ACTION_INSERT = 1;
	private static final int ACTION_UPDATE = 2;
	private static final int ACTION_RESEND = 3;
	private static final int ACTION_ACCEPT = 4;
	private static final int ACTION_REJECT = 5;
	private static final int ACTION_CANCEL = 6;
	private static final int ACTION_REMOVE = 7;
	private static final String STATUS_PENDING = "0";
	private static final String STATUS_ACCEPTED = "1";
	/** tags.is_active of a tag its owner reports lost (Tags.STATUS_LOST). */
	private static final String TAG_LOST = "2";

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private String basePath = URI.create(DEFAULT_BASE_URL).getPath();

	/* state */
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** access token -> account e-mail and expiry */
	private final Map<String, Token> accessTokens = new HashMap<String, Token>();
	/** refresh token -> account e-mail */
	private final Map<String, String> refreshTokens = new HashMap<String, String>();
	/** e-mail -> table name -> rows (column -> string value) */
	private final Map<String, Map<String, List<Map<String, String>>>> rows = new HashMap<String, Map<String, List<Map<String, String>>>>();
	/** Helper rows of every user: t_email invited h_email; each side reads them from its end. */
	private final List<Map<String, String>> helpers = new ArrayList<Map<String, String>>();
	/** e-mail -> notifications not yet handed out */
	private final Map<String, List<Map<String, Object>>> notifications = new HashMap<String, List<Map<String, Object>>>();
	/** file name -> plain bytes, as uploaded */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** e-mails a password reminder went out to, oldest first */
	private final List<String> reminders = new ArrayList<String>();
	private long lastUserId = 0;

	private static class Account {
		String email;
		String password;
		long userId;
		String registrationId;
	}

	private static class Token {
		String email;
		long expires;
	}

	/** An error answer: HTTP status plus the app's error portions. */
	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final int code;
		final String type;
		final String cause;

		Failure(int status, int code, String type, String message, String cause) {
			super(message);
			this.status = status;
			this.code = code;
			this.type = type;
			this.cause = cause;
		}
	}

	/** One request: path segments after the base path, params (query, form or multipart) and the decrypted json. */
	private static class Request {
		HttpExchange exchange;
		List<String> segments;
		Map<String, String> params = new HashMap<String, String>();
		JsonObject json = new JsonObject();
		byte[] file;
	}

	/* running */

	public static void main(String[] args) throws IOException {
		CloudServer cloud = new CloudServer();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
		cloud.start(port);
		System.out.println("CloudServer: listening on http://localhost:" + port + cloud.basePath);
	}

	/**
	 * The port of the app's base URL setting (api_base_url in the project's strings.xml, read
	 * from the working directory), or that of the built-in default when the file is not there.
	 */
	public static int settingsPort() {
		return URI.create(settingsBaseUrl()).getPort();
	}

	private static String settingsBaseUrl() {
		File settings = new File(SETTINGS);
		if (settings.exists()) {
			try {
				Matcher m = Pattern.compile("<string name=\"api_base_url\"[^>]*>([^<]+)</string>")
						.matcher(new String(Files.readAllBytes(settings.toPath()), UTF8));
				if (m.find()) {
					return m.group(1).trim();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return DEFAULT_BASE_URL;
	}

	/** Starts on the port of the app's base URL setting. */
	public void start() throws IOException {
		start(settingsPort());
	}

	/** Starts on localhost at the given port, under the path of the base URL setting. */
	public void start(int port) throws IOException {
		basePath = URI.create(settingsBaseUrl()).getPath();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/* read-outs for tests and runs */

	/**
	 * Copies of the user's rows of a table (api_user, tags, safe_zone, time_zone, discovered_tags,
	 * sos; helper: both sides of the user's helper rows, as the download hands them).
	 */
	public synchronized List<Map<String, String>> rows(String email, String table) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table.equals("helper") ? helperRows(email) : table(email, table)) {
			copy.add(new LinkedHashMap<String, String>(row));
		}
		return copy;
	}

	/** The push registration id the account's device sent, or null. */
	public synchronized String registrationId(String email) {
		Account account = accounts.get(email);
		return account == null ? null : account.registrationId;
	}

	/** E-mails a password reminder went out to, oldest first. */
	public synchronized List<String> remindersSent() {
		return new ArrayList<String>(reminders);
	}

	/** The plain bytes of an uploaded file, or null. */
	public synchronized byte[] file(String name) {
		return files.get(name);
	}

	/** Ends the account's access tokens now, as their expiry would; refresh tokens stay valid. */
	public synchronized void expireAccessTokens(String email) {
		for (Iterator<Token> it = accessTokens.values().iterator(); it.hasNext();) {
			if (it.next().email.equals(email)) {
				it.remove();
			}
		}
	}

	/* HTTP */

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		try {
			Request request = read(exchange);
			synchronized (this) {
				body = dispatch(request);
			}
		} catch (Failure f) {
			status = f.status;
			body = error(f);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(UTF8);
		}
		System.out.println("CloudServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.exchange = exchange;
		String path = exchange.getRequestURI().getPath();
		if (!path.startsWith(basePath)) {
			throw new Failure(404, 400, "request", "Unknown path", path);
		}
		request.segments = Arrays.asList(path.substring(basePath.length()).split("/"));
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);

		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), request);
		} else if (body.length > 0) {
			parseForm(new String(body, UTF8), request.params);
		}

		String json = request.params.get("json");
		if (json != null) {
			try {
				request.json = JsonParser.parseString(SimpleCipher.decrypt(json)).getAsJsonObject();
			} catch (Exception e) {
				throw new Failure(400, 400, "request", "Unreadable request", String.valueOf(e));
			}
		}
		return request;
	}

	private byte[] dispatch(Request request) {
		List<String> s = request.segments;
		if (s.size() == 2 && s.get(0).equals("user")) {
			if (s.get(1).equals("login")) {
				return login(request.json);
			} else if (s.get(1).equals("signup")) {
				return signUp(request.json);
			} else if (s.get(1).equals("remind")) {
				return remind(request.json);
			}
		}
		if (s.size() < 3 || !s.get(0).equals("user")) {
			throw new Failure(404, 400, "request", "Unknown request", join(s));
		}
		String account = s.get(1);
		String call = join(s.subList(2, s.size()));
		if (call.equals("token/refresh")) {
			return refresh(account, request.json);
		}

		String email = authorize(request.exchange, account);
		if (call.equals("password")) {
			accounts.get(email).password = required(request.json, "password");
			return answer(new JsonObject());
		} else if (call.equals("device")) {
			accounts.get(email).registrationId = required(request.json, "registration_id");
			return answer(new JsonObject());
		} else if (call.equals("helpers")) {
			return answer(helps(email, true));
		} else if (call.equals("helpees")) {
			return answer(helps(email, false));
		} else if (call.equals("syncdata/upload")) {
			return upload(email, request.json);
		} else if (call.equals("syncdata/download")) {
			return download(email);
		} else if (call.equals("file/upload")) {
			return fileUpload(request);
		} else if (call.equals("file/download")) {
			return fileDownload(request);
		} else if (call.equals("notifications")) {
			return answer(handOut(email, Integer.parseInt(required(request.params, "start_id"))));
		} else if (call.equals("notifications/sos")) {
			return answer(handOut(email, TYPE_SOS));
		}
		throw new Failure(404, 400, "request", "Unknown request", call);
	}

	/* accounts */

	private byte[] signUp(JsonObject json) {
		String email = required(json, "email");
		String password = required(json, "password");
		if (!password.equals(string(json, "vpassword"))) {
			throw new Failure(400, 400, "signup", "Passwords differ", "vpassword does not match password");
		}
		if (accounts.containsKey(email)) {
			throw new Failure(400, 409, "signup", "E-mail taken", email + " already has an account");
		}
		Account account = new Account();
		account.email = email;
		account.password = password;
		account.userId = ++lastUserId;
		accounts.put(email, account);

		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("user_id", String.valueOf(account.userId));
		user.put("email", email);
		user.put("lastname", secretKey());
		table(email, "api_user").add(user);
		return answer(new JsonObject());
	}

	private byte[] login(JsonObject json) {
		Account account = accounts.get(required(json, "email"));
		if (account == null || !account.password.equals(required(json, "password"))) {
			throw new Failure(401, 401, "auth", "Sign-in failed", "Unknown e-mail or wrong password");
		}
		return answer(session(account.email));
	}

	private byte[] remind(JsonObject json) {
		String email = required(json, "email");
		if (!accounts.containsKey(email)) {
			throw new Failure(400, 400, "remind", "Unknown e-mail", email + " has no account");
		}
		reminders.add(email);
		System.out.println("CloudServer: password reminder sent to " + email);
		return answer(new JsonObject());
	}

	/** Trades a refresh token of the account for new tokens; the access token sent along is not looked at. */
	private byte[] refresh(String email, JsonObject json) {
		String token = string(json, "refresh_token");
		if (token == null || !email.equals(refreshTokens.get(token))) {
			throw new Failure(401, CODE_UNAUTHORIZED, "auth", "Unauthorized", "Unknown refresh token");
		}
		refreshTokens.remove(token);
		return answer(session(email));
	}

	/** New tokens for the account, as a Session answer. */
	private Map<String, Object> session(String email) {
		Token access = new Token();
		access.email = email;
		access.expires = now() + TOKEN_LIFETIME;
		String accessToken = newToken();
		String refreshToken = newToken();
		accessTokens.put(accessToken, access);
		refreshTokens.put(refreshToken, email);

		Map<String, Object> session = new LinkedHashMap<String, Object>();
		session.put("access_token", accessToken);
		session.put("refresh_token", refreshToken);
		session.put("expire_in", TOKEN_LIFETIME);
		session.put("token_type", "Bearer");
		return session;
	}

	/** The e-mail of a live bearer token that belongs to the account in the path. */
	private String authorize(HttpExchange exchange, String account) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Token token = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
		if (token == null || token.expires <= now() || !token.email.equals(account)) {
			throw new Failure(401, CODE_UNAUTHORIZED, "auth", "Unauthorized", "Missing, expired or foreign access token");
		}
		return token.email;
	}

	/* change logs */

	private byte[] upload(String email, JsonObject json) {
		JsonArray logs = json.has("applogs") ? json.getAsJsonArray("applogs") : new JsonArray();
		// read every row first, so a broken batch changes nothing and the app may send it again
		List<JsonObject[]> parsed = new ArrayList<JsonObject[]>();
		for (JsonElement element : logs) {
			JsonObject log = element.getAsJsonObject();
			try {
				parsed.add(new JsonObject[] { log, decode(string(log, "jvalues")), decode(string(log, "jconditions")) });
			} catch (Exception e) {
				throw new Failure(400, 400, "sync", "Unreadable change log", String.valueOf(e));
			}
		}
		for (JsonObject[] log : parsed) {
			String table = string(log[0], "table_name");
			String action = string(log[0], "action");
			if ("helper".equals(table)) {
				applyHelper(email, action, flat(log[1]));
			} else if (UPLOAD_TABLES.contains(table)) {
				apply(email, table, action, log[1], log[2]);
			}
		}
		return answer(new JsonObject());
	}

	/** Applies one change-log row to the user's rows of the table, then the service's effects. */
	private void apply(String email, String table, String action, JsonObject values, JsonObject conditions) {
		List<Map<String, String>> rows = table(email, table);
		Map<String, String> row = flat(values);
		Map<String, String> where = flat(conditions);
		if (where.isEmpty() && table.equals("discovered_tags") && row.containsKey("dt_airpair")) {
			// a sighting update names its tag by the airpair in its values
			where.put("dt_airpair", row.get("dt_airpair"));
		}

		if ("Insert".equalsIgnoreCase(action)) {
			rows.add(row);
		} else if ("Update".equalsIgnoreCase(action)) {
			for (Map<String, String> r : rows) {
				if (matches(r, where)) {
					r.putAll(row);
				}
			}
		} else if ("Delete".equalsIgnoreCase(action)) {
			for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
				if (matches(it.next(), where)) {
					it.remove();
				}
			}
			return;
		}

		if (table.equals("sos")) {
			sos(email, values);
		} else if (table.equals("discovered_tags")) {
			sighting(email, values);
		}
	}

	/**
	 * Helper rows: the inviter (t_email) inserts, edits (2), resends (3) and removes (7) them; the
	 * invited helper (h_email) accepts (4), rejects (5) or cancels (6) them. Each side hears of
	 * the other's step through a notification.
	 */
	private void applyHelper(String email, String logAction, Map<String, String> values) {
		String tEmail = values.get("t_email");
		String hEmail = values.get("h_email");
		Map<String, String> row = helper(tEmail, hEmail);
		int action = values.containsKey("action") ? Integer.parseInt(values.get("action")) : ("Insert".equalsIgnoreCase(logAction) ? ACTION_INSERT : ACTION_UPDATE);

		if (action == ACTION_INSERT) {
			if (!email.equals(tEmail)) {
				return;
			}
			if (row != null) {
				helpers.remove(row);
			}
			row = new LinkedHashMap<String, String>(values);
			row.put("status", STATUS_PENDING);
			helpers.add(row);
			notifyHelper(row, ACTION_INSERT);
			return;
		}
		if (row == null) {
			return;
		}

		if (email.equals(tEmail) && action <= ACTION_RESEND) {
			String newEmail = values.get("nw_email");
			row.putAll(values);
			row.remove("nw_email");
			if (newEmail != null && !newEmail.equals(hEmail)) {
				row.put("h_email", newEmail);
				row.put("status", STATUS_PENDING);
				notifyHelper(row, ACTION_INSERT);
			} else if (action == ACTION_RESEND) {
				row.put("status", STATUS_PENDING);
				notifyHelper(row, ACTION_RESEND);
			}
		} else if (email.equals(tEmail) && action == ACTION_REMOVE) {
			helpers.remove(row);
			notifyHelper(row, ACTION_REMOVE);
		} else if (email.equals(hEmail) && action >= ACTION_ACCEPT && action <= ACTION_CANCEL) {
			row.put("action", String.valueOf(action));
			row.put("status", values.get("status"));
			Map<String, Object> data = helperData(row, action);
			notify(tEmail, TYPE_RESPONSE, userId(hEmail), data);
		}
	}

	/** Tells the invited helper of the inviter's step (request, resend, dismissal). */
	private void notifyHelper(Map<String, String> row, int action) {
		notify(row.get("h_email"), TYPE_REQUEST, userId(row.get("t_email")), helperData(row, action));
	}

	private Map<String, Object> helperData(Map<String, String> row, int action) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("action", action);
		data.put("status", Integer.parseInt(row.containsKey("status") ? row.get("status") : STATUS_PENDING));
		data.put("temail", row.get("t_email"));
		data.put("tname", name(row.get("t_email"), null));
		data.put("hemail", row.get("h_email"));
		data.put("hname", name(row.get("h_email"), row.get("nickname")));
		data.put("time", String.valueOf(now()));
		return data;
	}

	/** The sender's accepted helpers hear of the SOS, with where it was sent from and its recording. */
	private void sos(String email, JsonObject values) {
		JsonObject sent = values.has("data") && values.get("data").isJsonObject() ? values.getAsJsonObject("data") : new JsonObject();
		String time = string(sent, "time") != null ? string(sent, "time") : String.valueOf(now());
		for (Map<String, String> row : helpers) {
			if (email.equals(row.get("t_email")) && STATUS_ACCEPTED.equals(row.get("status"))) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("temail", email);
				data.put("tname", name(email, null));
				data.put("message", column(email, "sos_message"));
				data.put("lat", string(sent, "lat"));
				data.put("lng", string(sent, "lng"));
				data.put("accuracy", string(sent, "accuracy"));
				data.put("recfilename", string(sent, "recfilename"));
				data.put("time", time);
				notify(row.get("h_email"), TYPE_SOS, userId(email), data, Long.parseLong(time));
			}
		}
	}

	/**
	 * A sighting of someone else's tag (matched by the end of its airpair): the finder's phone is
	 * told whether to keep reporting it (status 1 while the tag is lost, else 0), and the owner
	 * of a lost tag gets where it was seen.
	 */
	private void sighting(String finder, JsonObject values) {
		String partial = string(values, "dt_airpair");
		if (partial == null || partial.isEmpty()) {
			return;
		}
		JsonObject seen = values.has("dt_data") && values.get("dt_data").isJsonObject() ? values.getAsJsonObject("dt_data") : new JsonObject();
		String time = string(seen, "time") != null ? string(seen, "time") : String.valueOf(now());
		for (Map.Entry<String, Map<String, List<Map<String, String>>>> user : rows.entrySet()) {
			String owner = user.getKey();
			List<Map<String, String>> tags = user.getValue().get("tags");
			if (owner.equals(finder) || tags == null) {
				continue;
			}
			for (Map<String, String> tag : tags) {
				String airpair = tag.get("airpair");
				if (airpair == null || !airpair.endsWith(partial)) {
					continue;
				}
				boolean lost = TAG_LOST.equals(tag.get("is_active"));

				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("airpair", airpair);
				answer.put("mac_address", string(values, "dt_macaddress"));
				answer.put("status", lost ? 1 : 0);
				answer.put("time", time);
				notify(finder, TYPE_LOST, userId(owner), answer);

				if (lost) {
					Map<String, Object> found = new LinkedHashMap<String, Object>();
					found.put("airpair", airpair);
					found.put("mac_address", tag.get("mac_address"));
					found.put("lat", string(seen, "lat"));
					found.put("lng", string(seen, "lng"));
					found.put("accuracy", string(seen, "accuracy"));
					found.put("time", time);
					notify(owner, TYPE_FOUND, userId(finder), found, Long.parseLong(time));
				}
			}
		}
	}

	/** The user's rows of the download tables as inserts, values as strings with " written as |. */
	private byte[] download(String email) {
		String date = utcDateTime();
		List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
		for (String table : DOWNLOAD_TABLES) {
			List<Map<String, String>> source = table.equals("helper") ? helperRows(email) : table(email, table);
			for (Map<String, String> row : source) {
				Map<String, String> log = new LinkedHashMap<String, String>();
				log.put("table_name", table);
				log.put("user_mail", email);
				log.put("action", "Insert");
				log.put("date", date);
				log.put("jvalues", gson.toJson(row).replace("\"", "|"));
				logs.add(log);
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("applogs", logs);
		return answer(answer);
	}

	/** Both sides of the user's helper rows: the helpers they invited and the helpees who invited them. */
	private List<Map<String, String>> helperRows(String email) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : helpers) {
			if (email.equals(row.get("t_email"))) {
				list.add(helperView(row));
			}
			if (email.equals(row.get("h_email"))) {
				list.add(helpeeView(row));
			}
		}
		return list;
	}

	/** Help answer: the user's helpers (rows they invited) or helpees (rows inviting them). */
	private Map<String, Object> helps(String email, boolean asInviter) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : helpers) {
			if (asInviter && email.equals(row.get("t_email"))) {
				list.add(helperView(row));
			} else if (!asInviter && email.equals(row.get("h_email"))) {
				list.add(helpeeView(row));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("helps", list);
		return answer;
	}

	/** The inviter's row, with the helper's current picture. */
	private Map<String, String> helperView(Map<String, String> row) {
		Map<String, String> view = new LinkedHashMap<String, String>(row);
		String picname = column(row.get("h_email"), "picname");
		if (picname != null) {
			view.put("picname", picname);
		}
		view.put("type", "2");
		return view;
	}

	/** The invited helper's row: the inviter's name and picture, type 1. */
	private Map<String, String> helpeeView(Map<String, String> row) {
		Map<String, String> view = new LinkedHashMap<String, String>();
		String name = name(row.get("t_email"), null);
		view.put("t_email", row.get("t_email"));
		view.put("h_email", row.get("h_email"));
		view.put("firstname", name);
		view.put("nickname", name);
		String picname = column(row.get("t_email"), "picname");
		if (picname != null) {
			view.put("picname", picname);
		}
		view.put("status", row.containsKey("status") ? row.get("status") : STATUS_PENDING);
		if (row.containsKey("action")) {
			view.put("action", row.get("action"));
		}
		view.put("type", "1");
		return view;
	}

	/* notifications */

	private void notify(String email, int type, long senderId, Map<String, Object> data) {
		notify(email, type, senderId, data, now());
	}

	private void notify(String email, int type, long senderId, Map<String, Object> data, long time) {
		Map<String, Object> notification = new LinkedHashMap<String, Object>();
		notification.put("sender_id", senderId);
		notification.put("type", type);
		notification.put("time", time);
		notification.put("data", data);
		List<Map<String, Object>> queue = notifications.get(email);
		if (queue == null) {
			queue = new ArrayList<Map<String, Object>>();
			notifications.put(email, queue);
		}
		queue.add(notification);
	}

	/** The user's waiting notifications of the type, oldest first; each is handed out once. */
	private Map<String, Object> handOut(String email, int type) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> queue = notifications.get(email);
		if (queue != null) {
			for (Iterator<Map<String, Object>> it = queue.iterator(); it.hasNext();) {
				Map<String, Object> notification = it.next();
				if (notification.get("type").equals(type)) {
					list.add(notification);
					it.remove();
				}
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("cloudNotifications", list);
		return answer;
	}

	/* files */

	private byte[] fileUpload(Request request) {
		String name = string(request.json, "file_name");
		if (name == null) {
			name = request.params.get("file_name");
		}
		if (name == null || request.file == null) {
			throw new Failure(400, 400, "file", "No file", "file_name and file are needed");
		}
		files.put(name, request.file);
		return answer(new JsonObject());
	}

	/** The stored bytes as raw cipher bytes, as SimpleCipher.decrypt(File) reads them. */
	private byte[] fileDownload(Request request) {
		byte[] plain = files.get(request.params.get("file_name"));
		if (plain == null) {
			throw new Failure(404, 400, "file", "No such file", request.params.get("file_name"));
		}
		request.exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		return fileCipher().doEncrypt(plain);
	}

	/** The cipher SimpleCipher uses: AES/CBC/PKCS5Padding, zero IV, first 16 bytes of SHA-256 of the app secret. */
	private static SimpleCipher.Installer fileCipher() {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest(com.norrarix.utils.Application.APPLICATION_SECRET.getBytes(UTF8)), 16);
			return new SimpleCipher.Installer(key).setTransformation("AES/CBC/PKCS5Padding").setAlgorithm("AES").setIV(new byte[16]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* helpers */

	private byte[] answer(Object payload) {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("data", SimpleCipher.encrypt(gson.toJson(payload)));
		return gson.toJson(envelope).getBytes(UTF8);
	}

	private byte[] error(Failure f) {
		JsonObject message = new JsonObject();
		message.addProperty("root", f.getMessage());
		message.addProperty("cause", f.cause);
		message.addProperty("detail", f.type + " " + f.code + ": " + f.getMessage() + " (" + f.cause + ")");
		JsonObject portions = new JsonObject();
		portions.addProperty("type", f.type);
		portions.addProperty("code", f.code);
		portions.add("message", message);
		JsonObject error = new JsonObject();
		error.add("error", portions);
		return answer(error);
	}

	private List<Map<String, String>> table(String email, String table) {
		Map<String, List<Map<String, String>>> tables = rows.get(email);
		if (tables == null) {
			tables = new HashMap<String, List<Map<String, String>>>();
			rows.put(email, tables);
		}
		List<Map<String, String>> list = tables.get(table);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			tables.put(table, list);
		}
		return list;
	}

	private Map<String, String> helper(String tEmail, String hEmail) {
		for (Map<String, String> row : helpers) {
			if (row.get("t_email").equals(tEmail) && row.get("h_email").equals(hEmail)) {
				return row;
			}
		}
		return null;
	}

	/** A column of the user's api_user row, or null when unset ("0" is the app's empty value). */
	private String column(String email, String column) {
		Map<String, List<Map<String, String>>> tables = rows.get(email);
		if (tables != null && tables.get("api_user") != null) {
			for (Map<String, String> user : tables.get("api_user")) {
				String value = user.get(column);
				if (value != null && !value.isEmpty() && !value.equals("0")) {
					return value;
				}
			}
		}
		return null;
	}

	/** The user's first name, else the given fallback, else the e-mail. */
	private String name(String email, String fallback) {
		String name = column(email, "firstname");
		return name != null ? name : (fallback != null ? fallback : email);
	}

	private long userId(String email) {
		Account account = accounts.get(email);
		return account == null ? 0 : account.userId;
	}

	/** A change-log json (" written as |) as an object; none, "null" or "0" give an empty one. */
	private static JsonObject decode(String encoded) {
		if (encoded == null || !encoded.trim().startsWith("{")) {
			return new JsonObject();
		}
		return JsonParser.parseString(encoded.replace("|", "\"")).getAsJsonObject();
	}

	/** Columns as strings; nested objects keep their json text, nulls are left out. */
	private static Map<String, String> flat(JsonObject object) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : object.entrySet()) {
			if (!e.getValue().isJsonNull()) {
				map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
		}
		return map;
	}

	/** True when the conditions are not empty and the row has each of their values. */
	private static boolean matches(Map<String, String> row, Map<String, String> where) {
		if (where.isEmpty()) {
			return false;
		}
		for (Map.Entry<String, String> condition : where.entrySet()) {
			if (!condition.getValue().equals(row.get(condition.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static String required(JsonObject object, String key) {
		String value = string(object, key);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, 400, "request", "Missing " + key, key + " is needed");
		}
		return value;
	}

	private static String required(Map<String, String> params, String key) {
		String value = params.get(key);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, 400, "request", "Missing " + key, key + " is needed");
		}
		return value;
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** multipart/form-data: text parts become params, the part named "file" the file bytes. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		String all = new String(body, BYTES);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
			if (!name.find()) {
				continue;
			}
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			if (name.group(1).equals("file")) {
				request.file = content.getBytes(BYTES);
			} else {
				request.params.put(name.group(1), new String(content.getBytes(BYTES), UTF8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private static String join(List<String> segments) {
		StringBuilder path = new StringBuilder();
		for (String segment : segments) {
			path.append(path.length() > 0 ? "/" : "").append(segment);
		}
		return path.toString();
	}

	/** 16 letters and digits: the user's key for the tags (api_user.lastname), 16 bytes as the tags' AES takes it. */
	private String secretKey() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			key.append(chars.charAt(random.nextInt(chars.length())));
		}
		return key.toString();
	}

	private String newToken() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static String utcDateTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
