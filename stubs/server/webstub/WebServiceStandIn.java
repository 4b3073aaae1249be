/*
 * A stand-in for the app's web service (login, access points, achievements, ping and the portal
 * pages), written for this project's tests and start command. It is not the real service: it
 * serves the calls the app's clients make on one loopback port and computes each answer from the
 * state loaded from seed.json beside it and from the request.
 */
package webstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {

	public static final String SERVER_PROPERTY = "uaccess.server";
	public static final String DEFAULT_SEED = "stubs/server/webstub/seed.json";
	private static final double EARTH_RADIUS_M = 6371000.0;

	private final HttpServer server;
	private final String appKey;
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> accessPoints = new ArrayList<JSONObject>();
	private final List<JSONObject> rules = new ArrayList<JSONObject>();
	private final Set<String> revokedIds = new HashSet<String>();
	private boolean internetOpen = true;

	private WebServiceStandIn(JSONObject seed) throws IOException, JSONException {
		appKey = seed.getString("AppKey");
		addAll(users, seed.getJSONArray("Users"));
		addAll(accessPoints, seed.getJSONArray("AccessPoints"));
		addAll(rules, seed.getJSONArray("Achievements"));
		for (JSONObject user : users)
			user.put("NewTotal", 0).put("EnhancedTotal", 0).put("Earned", new JSONObject());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
	}

	public static WebServiceStandIn start() throws IOException {
		return start(DEFAULT_SEED);
	}

	/** Loads the seed, starts serving and points the app at this server. */
	public static WebServiceStandIn start(String seedPath) throws IOException {
		WebServiceStandIn standIn;
		try {
			String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
			standIn = new WebServiceStandIn(new JSONObject(text));
		} catch (JSONException e) {
			throw new IOException("Bad seed file " + seedPath, e);
		}
		standIn.server.start();
		System.setProperty(SERVER_PROPERTY, standIn.getBaseUrl());
		return standIn;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(SERVER_PROPERTY);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void setInternetOpen(boolean open) {
		internetOpen = open;
	}

	public synchronized int getNewTotal(String userName) {
		return findUserByName(userName).optInt("NewTotal");
	}

	public synchronized int getEnhancedTotal(String userName) {
		return findUserByName(userName).optInt("EnhancedTotal");
	}

	public synchronized boolean hasAccessPoint(String mac) {
		return findApByMac(mac) != null;
	}

	/** Withdraws an AP: it leaves the AP queries and counts as deauthorized. */
	public synchronized void revokeAccessPoint(String id) {
		revokedIds.add(id.toUpperCase());
	}

	/** Moves an AP, as a better fix that someone uploads would. */
	public synchronized void moveAccessPoint(String mac, double latitude, double longitude) throws JSONException {
		findApByMac(mac).put("Latitude", latitude).put("Longitude", longitude);
	}

	/** Leaves an AP's accuracy unknown: the AP queries answer it as null. */
	public synchronized void clearAccuracy(String mac) throws JSONException {
		findApByMac(mac).put("Accuracy", JSONObject.NULL);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String[] parts = path.replaceAll("^/+|/+$", "").split("/+");

			if (path.toLowerCase().endsWith("/ping.ashx")) {
				if (internetOpen)
					sendJson(exchange, 200, new JSONObject().put("Alive", "true"));
				else  // what a captive portal answers instead of the ping
					send(exchange, 200, "text/html", page("Sign in to use this network"));
			} else if (path.toLowerCase().endsWith(".aspx")) {
				send(exchange, 200, "text/html", page(parts[parts.length - 1]));
			} else if (parts.length == 3 && parts[0].equals("Resources") && parts[1].equals("Achievements")
					&& parts[2].endsWith(",48.png") && findRule(parts[2].substring(0, parts[2].length() - 7)) != null) {
				send(exchange, 200, "image/png", icon());
			} else if (parts.length < 2 || !parts[0].equals("v1")) {
				sendJson(exchange, 404, message("No such resource"));
			} else if (!appKey.equals(query.get("apikey"))) {
				sendJson(exchange, 403, message("Unknown application key"));
			} else if (parts[1].equals("users") && parts.length == 4 && parts[3].equals("auth") && method.equals("POST")) {
				login(exchange, parts[2], body);
			} else if (parts[1].equals("accesspoints") && parts.length == 3 && method.equals("POST")) {
				if (parts[2].equals("list"))
					sendJson(exchange, 200, listIds(new JSONArray(body)));
				else if (parts[2].equals("authorized"))
					sendJson(exchange, 200, unauthorized(new JSONArray(body)));
				else
					sendJson(exchange, 404, message("No such resource"));
			} else if (parts[1].equals("accesspoints") && parts.length == 4 && method.equals("GET")) {
				sendJson(exchange, 200, near(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]),
						Double.parseDouble(query.getOrDefault("range", "0"))));
			} else if (parts[1].equals("achievements") && parts.length == 2) {
				JSONObject user = findUserById(query.get("authid"));
				if (user == null)
					sendJson(exchange, 403, message("Unknown user"));
				else if (method.equals("POST"))
					sendJson(exchange, 200, upload(user, new JSONArray(body)));
				else
					sendJson(exchange, 200, achievements(user));
			} else {
				sendJson(exchange, 404, message("No such resource"));
			}
		} catch (JSONException | NumberFormatException e) {
			send(exchange, 400, "application/json", "{\"Message\":\"Bad request\"}");
		}
	}

	private void login(HttpExchange exchange, String name, String body) throws IOException, JSONException {
		// The client posts the password wrapped in quotes, unescaped.
		String password = body.trim();
		if (password.length() >= 2 && password.startsWith("\"") && password.endsWith("\""))
			password = password.substring(1, password.length() - 1);
		JSONObject user = findUserByName(name);
		if (user == null || user.isNull("Password") || !user.getString("Password").equals(password)) {
			sendJson(exchange, 403, message("Invalid user name or password"));
			return;
		}
		JSONObject answer = new JSONObject().put("Id", user.getString("Id")).put("Name", user.getString("Name"));
		sendJson(exchange, 200, answer.put("DefaultProfile", new JSONObject().put("Id", user.getString("ProfileId"))));
	}

	/** The APs that are not revoked within range metres of the point, nearest first. */
	private JSONArray near(double lat, double lon, double range) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject ap : accessPoints)
			if (!revokedIds.contains(ap.getString("Id").toUpperCase()) && distance(lat, lon, ap) <= range)
				found.add(ap);
		found.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
		JSONArray answer = new JSONArray();
		for (JSONObject ap : found) {
			JSONObject item = new JSONObject();
			for (String key : new String[] { "Id", "MACAddress", "SSID", "Name", "VenueDescription",
					"Latitude", "Longitude", "Accuracy", "Metric" })
				item.put(key, ap.get(key));
			item.put("PassPhrase", ap.isNull("PassPhrase") ? JSONObject.NULL : ap.get("PassPhrase"));
			answer.put(item);
		}
		return answer;
	}

	private JSONArray listIds(JSONArray macs) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < macs.length(); i++) {
			JSONObject ap = findApByMac(macs.getString(i));
			if (ap != null)
				answer.put(new JSONObject().put("MACAddress", macs.getString(i)).put("Id", ap.getString("Id")));
		}
		return answer;
	}

	/** The posted AP ids that are unknown or revoked. */
	private JSONArray unauthorized(JSONArray ids) throws JSONException {
		JSONArray answer = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.getString(i);
			boolean known = false;
			for (JSONObject ap : accessPoints)
				known |= ap.getString("Id").equalsIgnoreCase(id);
			if (!known || revokedIds.contains(id.toUpperCase()))
				answer.put(id);
		}
		return answer;
	}

	/** Adds unknown APs, improves known ones whose metric is lower, and credits the user. */
	private JSONObject upload(JSONObject user, JSONArray aps) throws JSONException {
		int added = 0;
		int enhanced = 0;
		for (int i = 0; i < aps.length(); i++) {
			JSONObject in = aps.getJSONObject(i);
			String mac = in.optString("MACAddress").toUpperCase();
			if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") || !in.has("Latitude") || !in.has("Longitude"))
				continue;
			int metric = in.optInt("Metric", Integer.MAX_VALUE);
			JSONObject ap = findApByMac(mac);
			if (ap == null) {
				String ssid = in.optString("SSID");
				ap = new JSONObject().put("Id", UUID.randomUUID().toString().toUpperCase()).put("MACAddress", mac)
						.put("SSID", ssid).put("Name", ssid).put("VenueDescription", "").put("PassPhrase", JSONObject.NULL);
				accessPoints.add(ap);
				added++;
			} else if (metric < ap.getInt("Metric")) {
				enhanced++;
			} else {
				continue;
			}
			ap.put("Latitude", in.getDouble("Latitude")).put("Longitude", in.getDouble("Longitude"))
					.put("Accuracy", in.optInt("Accuracy", 0)).put("Metric", metric);
		}
		user.put("NewTotal", user.getInt("NewTotal") + added);
		user.put("EnhancedTotal", user.getInt("EnhancedTotal") + enhanced);
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		JSONObject earned = user.getJSONObject("Earned");
		for (JSONObject rule : rules) {
			boolean reached = user.getInt("NewTotal") >= rule.optInt("NewAccessPoints", Integer.MAX_VALUE)
					|| user.getInt("EnhancedTotal") >= rule.optInt("EnhancedAccessPoints", Integer.MAX_VALUE);
			if (reached && !earned.has(rule.getString("Name")))
				earned.put(rule.getString("Name"), now);
		}
		return new JSONObject().put("NewAccessPoints", added).put("EnhancedAccessPoints", enhanced)
				.put("NewAccessPointsTotal", user.getInt("NewTotal"))
				.put("EnhancedAccessPointsTotal", user.getInt("EnhancedTotal"));
	}

	/** Every rule, the user's earned ones first; Earned is null for the others. */
	private JSONArray achievements(JSONObject user) throws JSONException {
		JSONObject earned = user.getJSONObject("Earned");
		Map<String, JSONObject> first = new LinkedHashMap<String, JSONObject>();
		List<JSONObject> rest = new ArrayList<JSONObject>();
		for (JSONObject rule : rules) {
			String name = rule.getString("Name");
			JSONObject item = new JSONObject().put("Id", rule.getString("Id")).put("Name", name)
					.put("Description", rule.getString("Description"))
					.put("Earned", earned.has(name) ? earned.get(name) : JSONObject.NULL);
			if (earned.has(name))
				first.put(name, item);
			else
				rest.add(item);
		}
		JSONArray answer = new JSONArray();
		for (JSONObject item : first.values())
			answer.put(item);
		for (JSONObject item : rest)
			answer.put(item);
		return answer;
	}

	private static double distance(double lat, double lon, JSONObject ap) {
		double lat2 = ap.optDouble("Latitude");
		double dLat = Math.toRadians(lat2 - lat);
		double dLon = Math.toRadians(ap.optDouble("Longitude") - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	private JSONObject findUserByName(String name) {
		for (JSONObject user : users)
			if (user.optString("Name").equalsIgnoreCase(name))
				return user;
		return null;
	}

	private JSONObject findUserById(String id) {
		for (JSONObject user : users)
			if (id != null && user.optString("Id").equalsIgnoreCase(id))
				return user;
		return null;
	}

	private JSONObject findApByMac(String mac) {
		for (JSONObject ap : accessPoints)
			if (ap.optString("MACAddress").equalsIgnoreCase(mac))
				return ap;
		return null;
	}

	private JSONObject findRule(String name) {
		for (JSONObject rule : rules)
			if (rule.optString("Name").equals(name))
				return rule;
		return null;
	}

	/** Keys lower-cased, since the clients send both apiKey and apikey. */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					result.put(pair.substring(0, eq).toLowerCase(), pair.substring(eq + 1));
			}
		return result;
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
	}

	private static JSONObject message(String text) throws JSONException {
		return new JSONObject().put("Message", text);
	}

	private static String page(String title) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>";
	}

	private static byte[] icon() throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int blue = new Color(0x1E, 0x6F, 0xD9).getRGB();
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, blue);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
