/*
 * 会议系统服务器的替身（stand-in），不是真正的会议系统：只有 CallBackData 用到的登录和回拨两个地址，
 * 发出并记住会话 cookie，回拨时只把要拨的号码写进回复，不拨打任何电话。
 * 启动：java stubs/meet/MeetServer.java 8080
 */
package meet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MeetServer {
	/** 会话 cookie 的名字 */
	static final String COOKIE = "ASP.NET_SessionId";
	/** 已发出的会话 */
	public final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** HTTP 服务 */
	public final HttpServer server;

	/** 在指定端口启动，0 表示任选空闲端口 */
	public MeetServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/home.aspx", this::login);
		server.createContext("/voicesms.ashx", this::dial);
		server.start();
	}

	/** 登录：发出新的会话 cookie */
	void login(HttpExchange exchange) throws IOException {
		String id = UUID.randomUUID().toString();
		sessions.add(id);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; path=/");
		System.out.println("[MeetServer] 登录，会话：" + id);
		reply(exchange, "<html><body>OK</body></html>");
	}

	/** 回拨：会话有效时回复要拨的号码，否则回复 session丢失 */
	void dial(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String id = cookie == null ? "" : cookie.replaceAll(".*" + COOKIE + "=([^;]*).*", "$1");
		if (!sessions.contains(id)) {
			System.out.println("[MeetServer] 未知会话：" + id);
			reply(exchange, "{\"error\":\"session丢失\"}");
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println("[MeetServer] " + form.get("__method") + " 拨号：" + form.get("string"));
		reply(exchange, "{\"__method\":\"" + form.get("__method") + "\",\"ring\":\"" + form.get("string") + "\"}");
	}

	/** 以 UTF-8 回复文本 */
	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = new MeetServer(Integer.parseInt(args[0])).server.getAddress().getPort();
		System.out.println("[MeetServer] 会议系统替身在端口 " + port + " 上运行");
	}
}
