/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server on localhost that
 * keeps users, SMS codes, sessions (by the cookie "sid"), profiles, avatar files, update info,
 * records and recharge orders in memory, and answers each call of DsdHttpClient as the app reads
 * it: {"code":0,...} or another code with "msg". Each SMS code is printed to its log in place of
 * an SMS gateway. It does not check "sign".
 *
 * Start: BackendServer PORT [SEED_FILE [APK_FILE VERSION_CODE CHANGELOG]]
 * SEED_FILE holds lottery and winning records by mobile (see stubs/server/seed.txt); the APK
 * file, its versionCode and changelog are the latest version that checkUpdate reports ("0"
 * without one).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer implements HttpHandler {

	private static final String[][] RECORD_STATUS = {{"dbgoon", "进行中"}, {"dbyjx", "已揭晓"}, {"zjjl", "已中奖"}};

	private static class User {
		long uid;
		String mobile, password, nickname, realname = "", addrdetail = "", postcode = "", avatar = "";
		int credits;
	}

	private static class Sms {
		String mobile, type, code;
	}

	private static class Order {
		String orderid;
		long uid;
		int amount;
		boolean paid;
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<Long, Sms> smsById = new HashMap<Long, Sms>();
	private final List<String[]> seedRecords = new ArrayList<String[]>();
	private final List<Order> orders = new ArrayList<Order>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final int latestVersion;
	private final String changelog;
	private final String apkName;
	private long nextId = 1;

	/**
	 * seed, apk and changelog may be null; latestVersion 0 means there is no newer version.
	 */
	public BackendServer(int port, File seed, File apk, int latestVersion, String changelog) throws IOException {
		if (seed != null) {
			for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
				if (!line.startsWith("#") && line.contains("|")) {
					seedRecords.add(line.split("\\|"));
				}
			}
		}
		if (apk != null) {
			files.put(apk.getName(), Files.readAllBytes(apk.toPath()));
		}
		this.latestVersion = apk == null ? 0 : latestVersion;
		this.changelog = changelog == null ? "" : changelog;
		this.apkName = apk == null ? null : apk.getName();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The code last sent by SMS to mobile, as a person reads it on the phone. */
	public synchronized String lastSmsCode(String mobile) {
		String code = null;
		for (Sms sms : smsById.values()) {
			if (sms.mobile.equals(mobile)) {
				code = sms.code;
			}
		}
		return code;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				body = files.get(path.substring("/files/".length()));
				if (body == null) {
					status = 404;
					body = new byte[0];
				}
			} else {
				Map<String, Object> params = readParams(exchange);
				JSONObject answer;
				synchronized (this) {
					answer = answer(path, params, exchange);
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String path, Map<String, Object> params, HttpExchange exchange) throws JSONException {
		String mobile = text(params, "mobile");
		User user = sessionUser(exchange);
		if (path.equals("/app/checkUpdate")) {
			JSONObject answer = ok().put("success", true).put("version", String.valueOf(latestVersion));
			if (latestVersion > 0) {
				answer.put("updateurl", fileUrl(exchange, apkName)).put("changelog", changelog);
			}
			return answer;
		} else if (path.equals("/user/validateMobile")) {
			String type = text(params, "type");
			if (type.equals("1") && users.containsKey(mobile)) {
				return error(2, "该手机号已注册");
			}
			if (type.equals("2") && !users.containsKey(mobile)) {
				return error(3, "该手机号未注册");
			}
			Sms sms = new Sms();
			sms.mobile = mobile;
			sms.type = type;
			sms.code = String.format("%06d", random.nextInt(1000000));
			long smsid = nextId++;
			smsById.put(smsid, sms);
			System.out.println("[SMS] to " + mobile + ": code " + sms.code + " (smsid " + smsid + ")");
			return ok().put("smsid", smsid);
		} else if (path.equals("/user/regedit")) {
			if (users.containsKey(mobile)) {
				return error(2, "该手机号已注册");
			}
			if (!takeSms(params, "1")) {
				return error(4, "验证码错误");
			}
			user = new User();
			user.uid = nextId++;
			user.mobile = mobile;
			user.password = text(params, "userpwd");
			user.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
			users.put(mobile, user);
			return signIn(user, exchange);
		} else if (path.equals("/user/login")) {
			user = users.get(mobile);
			if (user == null || !user.password.equals(text(params, "userpwd"))) {
				return error(1, "手机号或密码错误");
			}
			return signIn(user, exchange);
		} else if (path.equals("/user/resetpwd")) {
			if (!users.containsKey(mobile)) {
				return error(3, "该手机号未注册");
			}
			if (!takeSms(params, "2")) {
				return error(4, "验证码错误");
			}
			users.get(mobile).password = text(params, "password");
			return ok();
		} else if (user == null) {
			return error(9, "请先登录");
		} else if (path.equals("/user/getProfile")) {
			return ok().put("user", toJson(user));
		} else if (path.equals("/user/changePwd")) {
			if (!user.password.equals(text(params, "oldpwd"))) {
				return error(5, "原密码错误");
			}
			user.password = text(params, "password");
			return ok();
		} else if (path.equals("/user/saveProfile")) {
			user.nickname = text(params, "nickname");
			user.realname = text(params, "realname");
			user.addrdetail = text(params, "addrdetail");
			user.postcode = text(params, "postcode");
			return ok();
		} else if (path.equals("/user/uploadAvatar")) {
			if (!(params.get("img") instanceof byte[])) {
				return error(6, "没有图片");
			}
			String name = "avatar_" + user.uid + "_" + (nextId++) + ".jpg";
			files.put(name, (byte[]) params.get("img"));
			user.avatar = fileUrl(exchange, name);
			return ok().put("imgUrl", user.avatar);
		} else if (path.equals("/user/records")) {
			return ok().put("list", records(user, text(params, "type")));
		} else if (path.equals("/user/charge")) {
			int amount;
			try {
				amount = Integer.parseInt(text(params, "amount"));
			} catch (NumberFormatException e) {
				amount = 0;
			}
			if (amount <= 0) {
				return error(7, "充值金额错误");
			}
			Order order = new Order();
			order.orderid = "CZ" + (nextId++);
			order.uid = user.uid;
			order.amount = amount;
			orders.add(order);
			return ok().put("orderid", order.orderid);
		} else if (path.equals("/user/chargePaid")) {
			for (Order order : orders) {
				if (order.orderid.equals(text(params, "orderid")) && order.uid == user.uid && !order.paid) {
					order.paid = true;
					user.credits += order.amount;
					return ok().put("credits", user.credits);
				}
			}
			return error(8, "订单不存在");
		}
		return error(404, "未知接口 " + path);
	}

	private JSONArray records(User user, String type) throws JSONException {
		JSONArray list = new JSONArray();
		if (type.equals("czjl")) {
			for (Order order : orders) {
				if (order.uid == user.uid) {
					list.put(new JSONObject().put("title", "充值" + order.amount + "元")
							.put("status", order.paid ? "已支付" : "未支付"));
				}
			}
			return list;
		}
		for (String[] record : seedRecords) {
			boolean lottery = !record[1].equals("zjjl");
			if (record[0].equals(user.mobile) && (record[1].equals(type) || (type.equals("all") && lottery))) {
				for (String[] status : RECORD_STATUS) {
					if (status[0].equals(record[1])) {
						list.put(new JSONObject().put("title", record[2]).put("status", status[1]));
					}
				}
			}
		}
		return list;
	}

	/** Takes the SMS code of params' smsid when it was sent for this mobile and purpose. */
	private boolean takeSms(Map<String, Object> params, String type) {
		Long smsid;
		try {
			smsid = Long.valueOf(text(params, "smsid"));
		} catch (NumberFormatException e) {
			return false;
		}
		Sms sms = smsById.get(smsid);
		if (sms == null || !sms.type.equals(type) || !sms.mobile.equals(text(params, "mobile"))
				|| !sms.code.equals(text(params, "valcode"))) {
			return false;
		}
		smsById.remove(smsid);
		return true;
	}

	private JSONObject signIn(User user, HttpExchange exchange) throws JSONException {
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, user);
		exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
		return ok().put("user", toJson(user));
	}

	private User sessionUser(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("sid") && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		return null;
	}

	private static JSONObject toJson(User user) throws JSONException {
		return new JSONObject().put("userid", String.valueOf(user.uid)).put("uid", user.uid)
				.put("mobile", user.mobile).put("nickname", user.nickname).put("realname", user.realname)
				.put("addrdetail", user.addrdetail).put("postcode", user.postcode)
				.put("avatar", user.avatar).put("credits", user.credits);
	}

	private static String fileUrl(HttpExchange exchange, String name) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private static String text(Map<String, Object> params, String name) {
		Object value = params.get(name);
		return value instanceof String ? (String) value : "";
	}

	/** Form fields as strings; in a multipart body, file parts as bytes. */
	private static Map<String, Object> readParams(HttpExchange exchange) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
			return params;
		}
		String form = new String(body, StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getRawQuery() != null) {
			form = form + "&" + exchange.getRequestURI().getRawQuery();
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void readMultipart(byte[] body, String boundary, Map<String, Object> params) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				return;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				params.put(name, headers.contains("filename=\"") ? content : new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File seed = args.length > 1 ? new File(args[1]) : null;
		File apk = args.length > 2 ? new File(args[2]) : null;
		int version = args.length > 3 ? Integer.parseInt(args[3]) : 0;
		String changelog = args.length > 4 ? args[4] : "";
		new BackendServer(port, seed, apk, version, changelog).start();
		System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
	}
}
