/*
 * Tests CallBackData and the console entry point com.lx.callback.Test against a MeetServer started
 * once per class, whose address reaches the code under test through the meet.url system property.
 * The tests share the static CallBackData.callCookies field and the server's session set, so each
 * test that depends on login state first sets callCookies itself.
 */
package com.lx.callback;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.Cookie;
import org.junit.BeforeClass;
import org.junit.Test;

import meet.MeetServer;

public class CallBackDataTest {
	/** 会议系统替身 */
	static MeetServer meet;

	@BeforeClass
	public static void startMeet() throws Exception {
		// Port 0 lets the operating system choose a free port, and the next line reads the real
		// port back.
		meet = new MeetServer(0);
		System.setProperty("meet.url", "http://localhost:" + meet.server.getAddress().getPort());
	}

	/** 回拨请求体带上两个号码和方法名 */
	@Test
	public void callDataCarriesNumbersAndMethod() {
		String body = new CallBackData().callData("1500000001", "1300000002");
		// Each number gains a leading 0, e.g. 1500000001 becomes 01500000001, and the comma
		// joining the two numbers is URL-encoded as %2C.
		assertTrue(body.contains("&string=01500000001%2C01300000002&"));
		assertTrue(body.contains("&__method=AddMultiTalk&"));
	}

	/** 控制台程序：0 拨号两次只登录一次，其他数字退出 */
	@Test
	public void consoleDialsTwiceThenQuits() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Two 0 lines dial twice, then 1 quits.
			System.setIn(new ByteArrayInputStream("0\n0\n1\n".getBytes()));
			// Autoflush on, so every line printed reaches the buffer.
			System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
			com.lx.callback.Test.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = buffer.toString(StandardCharsets.UTF_8);
		// Limit -1 keeps trailing empty pieces, so pieces minus one equals matches, even when a
		// match ends the text.
		assertEquals(1, text.split("\\[MeetServer\\] 登录", -1).length - 1);
		assertEquals(2, text.split("\\[MeetServer\\] AddMultiTalk 拨号：01500000001,01300000002", -1).length - 1);
		assertTrue(text.trim().endsWith("退出系统！"));
	}

	/** 登录后保存替身发出的 cookie */
	@Test
	public void loginKeepsIssuedCookie() {
		CallBackData.callCookies = null;
		new CallBackData().Login();
		assertTrue(meet.sessions.contains(CallBackData.callCookies.getValue()));
	}

	/** 登录失败（连不上）时不拨号，也不抛出异常 */
	@Test
	public void failedLoginSkipsDial() {
		String url = System.getProperty("meet.url");
		// Port 1 is set only while the constructor runs, so the test relies on the URL being read
		// at construction; restoring it at once keeps later tests on the working server.
		System.setProperty("meet.url", "http://localhost:1");
		CallBackData cd = new CallBackData();
		System.setProperty("meet.url", url);
		CallBackData.callCookies = null;
		cd.calling();
		assertNull(CallBackData.callCookies);
	}

	/** 会话丢失后下一次拨号重新登录 */
	@Test
	public void lostSessionLogsInAgain() {
		CallBackData cd = new CallBackData();
		// The server never issued this value, so its dial reply is the session-lost error.
		CallBackData.callCookies = new Cookie("localhost", "ASP.NET_SessionId", "never-issued", "/", null, false);
		cd.isCookiesValid = true;
		cd.calling();
		assertFalse(cd.isCookiesValid);
		// The first call only marks the session invalid; this second call must log in again and
		// store a cookie the server knows.
		cd.calling();
		assertTrue(cd.isCookiesValid);
		assertTrue(meet.sessions.contains(CallBackData.callCookies.getValue()));
	}
}
