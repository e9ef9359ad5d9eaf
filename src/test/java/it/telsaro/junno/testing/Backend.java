package it.telsaro.junno.testing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** Puts test data into the project's Parse Server through its REST API, with the master key. */
public final class Backend {

	public static final String URL = "http://127.0.0.1:1337/parse";
	private static final String APP_ID = "junno";
	private static final String MASTER_KEY = "junno-master-key";

	private Backend() {}

	/** A name no other test uses. */
	public static String unique(String prefix) {
		return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
	}

	public static JSONObject request(String method, String path, JSONObject body) {
		return request(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static JSONObject request(String method, String path, byte[] body, String contentType) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("X-Parse-Application-Id", APP_ID);
			connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			if (code >= 400) {
				throw new IllegalStateException(method + " " + path + " -> " + code + " " + text);
			}
			return new JSONObject(text);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates an object; the fields are key, value pairs. Returns its objectId. */
	public static String create(String className, Object... fields) {
		return request("POST", "/classes/" + className, json(fields)).optString("objectId");
	}

	public static void update(String className, String objectId, Object... fields) {
		request("PUT", "/classes/" + className + "/" + objectId, json(fields));
	}

	public static JSONObject get(String className, String objectId) {
		return request("GET", "/classes/" + className + "/" + objectId, (JSONObject) null);
	}

	/** The objects of a class that match a where clause (key, value pairs). */
	public static JSONArray find(String className, Object... where) {
		try {
			String query = URLEncoder.encode(json(where).toString(), "UTF-8");
			return request("GET", "/classes/" + className + "?where=" + query, (JSONObject) null).getJSONArray("results");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Empties the classes, so that a test's screens show its own data alone. */
	public static void purge(String... classNames) {
		for (String className : classNames) {
			request("DELETE", "/purge/" + className, (JSONObject) null);
		}
	}

	/** Signs up a user with the given password; extra fields as key, value pairs. Returns its objectId. */
	public static String signUp(String username, String password, Object... fields) {
		JSONObject body = json(fields);
		try {
			body.put("username", username).put("password", password);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return request("POST", "/users", body).optString("objectId");
	}

	/** Makes the user a merchant of the dealer: a member of the role named after the dealer. */
	public static void addMerchant(String dealerId, String userId) {
		JSONObject acl = json("*", json("read", true));
		JSONObject users = json("__op", "AddRelation", "objects", new JSONArray().put(pointer("_User", userId)));
		request("POST", "/roles", json("name", dealerId, "ACL", acl, "users", users));
	}

	/** Uploads a small file; returns the File value to store in a field. */
	public static JSONObject file(String name, byte[] content, String contentType) {
		JSONObject saved = request("POST", "/files/" + name, content, contentType);
		return json("__type", "File", "name", saved.optString("name"), "url", saved.optString("url"));
	}

	public static JSONObject pointer(String className, String objectId) {
		return json("__type", "Pointer", "className", className, "objectId", objectId);
	}

	public static JSONObject geo(double latitude, double longitude) {
		return json("__type", "GeoPoint", "latitude", latitude, "longitude", longitude);
	}

	public static JSONObject date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return json("__type", "Date", "iso", format.format(date));
	}

	public static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			array.put(value);
		}
		return array;
	}

	public static JSONObject json(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				object.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}
}
