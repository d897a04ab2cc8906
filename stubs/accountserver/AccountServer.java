/*
 * Stand-in for the account server that Account talks to: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps users, codes, tokens and files in memory and answers
 * from them. Mail goes to no mail server: each one is printed on the console, and the last
 * one to each address is kept in MAILS.
 * Start: AccountServer <port>
 */
package accountserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Dispatches each request under /account/ on its method and path: POST upload.php has its
 * multipart body split on the boundary directly, and every other route reads URL-decoded form
 * fields from the POST body or the GET query. Users, verification codes and mailed delete and
 * password tokens live in static maps shared by all handlers. Users are looked up by name or by a
 * uid counted up from one. Each reply sends its status and body and then closes the exchange.
 */
public class AccountServer{
	public static final Map<String, String> MAILS = new ConcurrentHashMap<>();

	private static final Map<String, User> users = new HashMap<>();
	private static final Map<String, User> deleteTokens = new HashMap<>();
	private static final Map<String, User> passwordTokens = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static int lastUid;

	private static class User{
		String uid, username, email, password, code;
		boolean verified;
		Map<String, byte[]> files = new HashMap<>();
	}

	public static void main(String[] args) throws IOException{
		start(Integer.parseInt(args[0]));
		System.out.println("account server stand-in on port " + args[0]);
	}

	public static HttpServer start(int port) throws IOException{
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/account/", AccountServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException{
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/account/".length());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (route.equals("POST upload.php")){
			upload(ex, body);
			return;
		}
		Map<String, String> q = parse(route.startsWith("POST") ? new String(body, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
		User user;
		switch (route){
			case "GET user_data.php":
				userData(ex, q.get("method"), q.get("param"));
				return;
			case "POST create_account.php":
				// A taken name, or an address that no mail can reach, is refused
				if (users.containsKey(q.get("username")) || !q.getOrDefault("email", "").contains("@")){
					reply(ex, 403, "");
					return;
				}
				user = new User();
				user.uid = String.valueOf(++lastUid);
				user.username = q.get("username");
				user.email = q.get("email");
				user.password = q.get("password");
				users.put(user.username, user);
				reply(ex, 200, "");
				return;
			case "GET verify.php":
				user = users.get(q.get("user"));
				if (user == null){
					reply(ex, 404, "");
					return;
				}
				user.code = String.valueOf(100000 + random.nextInt(900000));
				mail(user, "verification code " + user.code);
				reply(ex, 200, "");
				return;
			case "POST verify.php":
				user = users.get(q.get("user"));
				boolean right = user != null && user.code != null && user.code.equals(q.get("inputCode"));
				if (right) user.verified = true;
				reply(ex, right ? 200 : 403, "");
				return;
			case "POST account.php":
				user = users.get(q.get("username"));
				if (user == null || !user.password.equals(q.get("password"))) reply(ex, 401, "");
				else if (!user.verified) reply(ex, 400, "");
				else reply(ex, 200, "logged in\nuid: " + user.uid + " - " + user.username + "\n");
				return;
			case "GET delete.php":
				if (q.containsKey("token")){
					user = deleteTokens.remove(q.get("token"));
					if (user != null) users.remove(user.username);
					reply(ex, user == null ? 403 : 200, "");
					return;
				}
				sendToken(ex, byUid(q.get("uid")), deleteTokens, "delete token ");
				return;
			case "GET forgot/password.php":
				if (q.containsKey("token")) reply(ex, passwordTokens.containsKey(q.get("token")) ? 200 : 403, "");
				else sendToken(ex, users.get(q.get("user")), passwordTokens, "password token ");
				return;
			case "POST forgot/password.php":
				user = passwordTokens.get(q.get("token"));
				if (user == null || !user.username.equals(q.get("username"))){
					reply(ex, 403, "");
					return;
				}
				user.password = q.get("p1");
				passwordTokens.remove(q.get("token"));
				reply(ex, 200, "");
				return;
			case "GET download.php":
				user = byUid(q.get("uid"));
				byte[] data = user == null ? null : user.files.get(q.get("fileName"));
				if (data == null) reply(ex, 404, "");
				else reply(ex, 200, data);
				return;
			default:
				reply(ex, 404, "");
		}
	}

	private static void userData(HttpExchange ex, String method, String param) throws IOException{
		User user = users.get(param);
		switch (method == null ? "" : method){
			case "user":
				reply(ex, 200, "user=\"" + (user != null) + "\"\n");
				return;
			case "email":
				boolean taken = users.values().stream().anyMatch(u -> u.email.equals(param));
				reply(ex, 200, "email=\"" + taken + "\"\n");
				return;
			case "password":
				// Account joins username and password with a literal '+', which decodes to a space
				String[] pair = param.split(" ", 2);
				user = users.get(pair[0]);
				boolean right = user != null && pair.length == 2 && user.password.equals(pair[1]);
				reply(ex, 200, "password=\"" + right + "\"\n");
				return;
			case "userData":
				user = byUid(param);
				reply(ex, 200, (user == null ? "{}" : profile(user).put("email", user.email).toString()) + "\n");
				return;
			case "profileData":
				reply(ex, 200, (user == null ? "{}" : profile(user).toString()) + "\n");
				return;
			default:
				reply(ex, 404, "");
		}
	}

	private static JSONObject profile(User user){
		return new JSONObject().put("uid", user.uid).put("username", user.username);
	}

	private static void sendToken(HttpExchange ex, User user, Map<String, User> tokens, String text) throws IOException{
		if (user == null){
			reply(ex, 404, "");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		mail(user, text + token);
		reply(ex, 200, "");
	}

	private static void upload(HttpExchange ex, byte[] body) throws IOException{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String uid = null, fileName = null;
		byte[] data = null;
		// Bytes are read as ISO-8859-1 so that the file's content keeps every byte
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))){
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end), content = part.substring(end + 4, part.length() - 2);
			if (head.contains("name=\"uid\"")) uid = content;
			if (head.contains("name=\"upFile\"")){
				int start = head.indexOf("filename=\"") + "filename=\"".length();
				fileName = new String(head.substring(start, head.indexOf('"', start)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				data = content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		User user = byUid(uid);
		if (user == null || data == null){
			reply(ex, 403, "");
			return;
		}
		user.files.put(fileName, data);
		reply(ex, 200, "");
	}

	private static User byUid(String uid){
		return users.values().stream().filter(u -> u.uid.equals(uid)).findFirst().orElse(null);
	}

	private static void mail(User user, String text){
		System.out.println("mail to " + user.email + ": " + text);
		MAILS.put(user.email, text);
	}

	private static Map<String, String> parse(String query){
		Map<String, String> values = new HashMap<>();
		if (query == null) return values;
		for (String pair : query.split("&")){
			String[] kv = pair.split("=", 2);
			values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException{
		reply(ex, code, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, byte[] bytes) throws IOException{
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
