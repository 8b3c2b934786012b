/*
 * STAND-IN for the SDK's account and payment server, a sign-in and billing service that is not
 * rebuilt here. JDK only, in memory, on a loopback port. It checks each request's sign with the
 * game's key, keeps users, tokens, SMS codes, ID cards, gift codes and role reports, and takes no
 * money: platform-balance pay ("1") answers unpaid unless a test's own call to credit() has given
 * the user a balance; its WeChat page reports nothing by itself.
 * It speaks HTTPS with a certificate of its own (made by the JDK's keytool, for the SDK's server
 * host and 127.0.0.1). The SDK reaches it through the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=PORT): PORT tunnels every CONNECT to its TLS port, whose loopback address its
 * /api.html then hands out.
 * Alone: java -cp target/test-classes com.raldator.sdk.server.StandInServer PORT GAME KEY
 *        [realname] [version=N] [force=0|1]
 */
package com.raldator.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer implements HttpHandler {

	/** each signed page and the fields its sign joins before the key; other pages are plain */
	private static final String[] SIGNS = { "/api.html game time inv", "/sign.html game userid time device token",
			"/tourist.html game time device inv", "/login.html game user time device",
			"/register.html game user time device inv", "/verify.html game time mobile", "/note.html game mobile time",
			"/mobile.html game mobile code time device inv", "/bind.html game userid mobile code time device",
			"/card.html game userid name card time", "/package.html game time", "/gift.html game user gift time",
			"/spay.html game userid server money pay order time", "/role.html game user server role level less time" };
	private static final String[] PAGES = { "/resetpass.html", "/service.html", "/policy.html", "/login/sign.html",
			"/wxpay.html", "/download.html" };
	private static final String[][] PACKS = { { "1", "新手礼包", "金币x1000，体力x50" }, { "2", "每日礼包", "钻石x20" } };

	private final String game;
	private final String key;
	private final Random random = new Random();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> giftCodes = new HashMap<String, String>();
	private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
	/** the SDK's fixed server host (BaseAPI.API_SERVER), named in the certificate */
	private static final String SDK_HOST = "api.gamesdk.example";
	/** keystore of the certificate; its password */
	public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "raldator-stand-in.p12");
	public static final String STOREPASS = "stand-in";
	private static SSLContext tls;
	private HttpsServer https;
	private ServerSocket proxy;

	/** auth 1 for a user with no ID card */
	public boolean realName;
	public int version = 123;
	public String force = "0";
	/** shown after a stored-token login */
	public String notice;

	private static class User {
		String id, name, pass, mobile, device, card, token;
		int balance;
	}

	public StandInServer(String game, String key) {
		this.game = game;
		this.key = key;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args[1], args[2]);
		for (int i = 3; i < args.length; i++) {
			server.realName |= args[i].equals("realname");
			if (args[i].startsWith("version=")) {
				server.version = Integer.parseInt(args[i].substring(8));
			} else if (args[i].startsWith("force=")) {
				server.force = args[i].substring(6);
			}
		}
		server.start(Integer.parseInt(args[0]));
		System.out.println("stand-in server at " + server.baseUrl() + ", proxy port " + server.port()
				+ ", certificate in " + KEYSTORE + " (password " + STOREPASS + ")");
	}

	/** the TLS context of the stand-in's certificate, made once per JVM; it also trusts that certificate */
	public static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KEYSTORE.delete();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stand-in",
					"-keyalg", "RSA", "-dname", "CN=" + SDK_HOST, "-ext", "SAN=dns:" + SDK_HOST + ",ip:127.0.0.1",
					"-validity", "30", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(), "-storepass", STOREPASS)
					.inheritIO().start().waitFor();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				store.load(in, STOREPASS.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, STOREPASS.toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		}
		return tls;
	}

	public StandInServer start(int port) throws Exception {
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", this);
		https.start();
		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		return this;
	}

	/** answers a CONNECT, whatever host it names, and joins the client to the TLS port */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int last = 0; last != 0x0d0a0d0a;) { // the request's head ends with an empty line
				int b = in.read();
				if (b < 0) {
					return;
				}
				last = last << 8 | b;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> {
				try {
					in.transferTo(target.getOutputStream());
				} catch (IOException closed) {
				}
			}).start();
			target.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException closed) {
		}
	}

	public void stop() throws IOException {
		proxy.close();
		https.stop(0);
	}

	/** the proxy port */
	public int port() {
		return proxy.getLocalPort();
	}

	public String baseUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	/** the SMS code last sent to that number, as a tester reads it off the console */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** test hook: platform balance for the user */
	public synchronized void credit(String userid, int money) {
		byId(userid).balance += money;
	}

	/** the fields of the last request to that page whose sign was accepted */
	public synchronized Map<String, String> last(String path) {
		return lastRequests.get(path);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String answer;
		synchronized (this) {
			answer = answer(path, p);
		}
		String type = "application/json; charset=UTF-8";
		int status = 200;
		if (answer == null) {
			type = "text/html; charset=UTF-8";
			boolean known = List.of(PAGES).contains(path);
			status = known ? 200 : 404;
			answer = "<html><body><h1>" + (known ? path : "404") + "</h1></body></html>";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String path, Map<String, String> p) {
		String fields = null;
		for (String sign : SIGNS) {
			if (sign.startsWith(path + " ")) {
				fields = sign.substring(path.length() + 1);
			}
		}
		if (fields == null) {
			return null;
		}
		String device = device(p);
		StringBuilder joined = new StringBuilder();
		for (String field : fields.split(" ")) {
			joined.append(field.equals("device") ? device : p.getOrDefault(field, ""));
		}
		if (!game.equals(p.get("game")) || !md5(joined + key).equals(p.get("sign"))) {
			return error("签名错误");
		}
		lastRequests.put(path, p);
		String mobile = p.get("mobile");
		User user = byId(p.get("userid"));
		switch (path) {
		case "/api.html":
			return json("code", "success", "msg", baseUrl(), "name", "游戏助手@800800800@4008008000");
		case "/register.html":
			if (byName(p.get("user")) != null) {
				return error("用户名已存在");
			}
			user = add(p.get("user"));
			user.pass = p.get("pass");
			return login(user, false);
		case "/login.html":
			user = byName(p.get("user"));
			if (user == null) {
				return error("用户不存在");
			}
			return p.get("pass").equals(user.pass) ? login(user, false) : error("密码错误");
		case "/tourist.html":
			for (User u : users) {
				if (device.equals(u.device)) {
					return login(u, false);
				}
			}
			user = add(null);
			user.name = "游客" + user.id;
			user.device = device;
			return login(user, false);
		case "/sign.html":
			if (user == null || !p.get("token").equals(user.token)) {
				return error("登录已过期，请重新登录");
			}
			return login(user, true);
		case "/verify.html":
			user = byName(mobile);
			return json("code", "success", "msg", user == null ? "register" : user.pass != null ? "pwd" : "code");
		case "/note.html":
			if ("1".equals(p.get("bind")) && byName(mobile) != null) {
				return error("该手机号已绑定其他账号");
			}
			smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
			System.out.println("SMS code for " + mobile + ": " + smsCodes.get(mobile));
			return json("code", "success", "msg", "验证码已发送");
		case "/mobile.html":
			if (!p.get("code").equals(smsCodes.remove(mobile))) {
				return error("验证码错误");
			}
			user = byName(mobile);
			if (user == null) {
				user = add(mobile);
				user.mobile = mobile;
			}
			return login(user, false);
		case "/bind.html":
			if (user == null) {
				return error("用户不存在");
			}
			if (!p.get("code").equals(smsCodes.remove(mobile))) {
				return error("验证码错误");
			}
			user.mobile = mobile;
			return login(user, false);
		case "/card.html":
			if (user == null) {
				return error("用户不存在");
			}
			user.card = p.get("name") + "/" + p.get("card");
			return json("code", "success", "msg", "认证成功");
		case "/package.html":
			StringBuilder list = new StringBuilder("[");
			for (String[] pack : PACKS) {
				list.append(list.length() > 1 ? "," : "").append(json("gift", pack[0], "name", pack[1], "info", pack[2]));
			}
			return json("code", "success", "list", list.append(']'));
		case "/gift.html":
			for (String[] pack : PACKS) {
				if (pack[0].equals(p.get("gift")) && p.get("user") != null) {
					String number = giftCodes.computeIfAbsent(p.get("user") + "/" + pack[0],
							k -> Long.toString(Math.abs(random.nextLong()) % 100000000000L, 36).toUpperCase());
					return json("code", "success", "info", pack[1] + "：" + pack[2], "methods", "在游戏设置中输入兑换码领取",
							"number", number);
				}
			}
			return error(p.get("user") == null ? "请先登录" : "礼包不存在");
		case "/spay.html":
			if (user == null) {
				return error("用户不存在");
			}
			int auth = auth(user);
			if (auth != 0) {
				return json("code", "success", "auth", auth);
			}
			if (p.get("pay").equals("1")) {
				int money = Integer.parseInt(p.get("money"));
				if (user.balance < money) {
					return error("平台币余额不足");
				}
				user.balance -= money;
				return json("code", "success", "auth", 0);
			}
			String url = p.get("pay").equals("52") ? baseUrl() + "/wxpay.html?order=" + p.get("order")
					: "out_trade_no=" + p.get("order") + "&total_amount=" + p.get("money");
			return json("code", "success", "auth", 0, "url", url);
		default: // "/role.html": kept as the last request
			return json("code", "success");
		}
	}

	private User add(String name) {
		User user = new User();
		user.id = String.valueOf(10000 + users.size());
		user.name = name;
		users.add(user);
		return user;
	}

	private User byId(String id) {
		for (User u : users) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	/** by account name or bound phone number */
	private User byName(String name) {
		for (User u : users) {
			if (name != null && (name.equals(u.name) || name.equals(u.mobile))) {
				return u;
			}
		}
		return null;
	}

	private int auth(User user) {
		return realName && user.card == null ? 1 : user.mobile == null ? 2 : 0;
	}

	private String login(User user, boolean withNotice) {
		user.token = md5(user.id + random.nextLong());
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		return json("code", "success", "userid", user.id, "msg", user.token, "time", time, "sign",
				md5(user.id + user.token + time + key), "version", version, "download", baseUrl() + "/download.html",
				"edition", "v" + version, "force", force, "user", user.name, "auth", auth(user), "notice",
				withNotice ? notice : null);
	}

	/** the device id inside the AES-encrypted "device" field */
	private String device(Map<String, String> p) {
		String hex = p.get("device");
		if (hex == null) {
			return "";
		}
		try {
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key).getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(md5(game).substring(8, 24).getBytes(StandardCharsets.UTF_8)));
			Matcher m = Pattern.compile("\"device\":\"([^\"]*)\"")
					.matcher(new String(cipher.doFinal(bytes), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : "";
		} catch (Exception e) {
			return "";
		}
	}

	private static String error(String msg) {
		return json("code", "error", "msg", msg);
	}

	/** pairs of name and value; a String value is quoted, others (numbers, nested JSON) are not; null is left out */
	private static String json(Object... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				sb.append(sb.length() > 1 ? "," : "").append(quote(pairs[i])).append(':')
						.append(pairs[i + 1] instanceof String ? quote(pairs[i + 1]) : pairs[i + 1]);
			}
		}
		return sb.append('}').toString();
	}

	private static String quote(Object s) {
		return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
