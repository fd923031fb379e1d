/*
 * Logs in to a meeting system over HTTP and then posts a multi-party call request to its callUrl
 * handler. calling() drives the flow: when the static cookie is missing or not yet marked valid it
 * calls Login(), which sends a GET to loginUrl and keeps the first cookie from the client state.
 * It then posts a fixed form with that cookie attached and scans the reply text. The per-instance
 * isCookiesValid flag decides whether the next call on the same instance logs in again. callData
 * builds a URL-encoded string of the same fields from two IDs.
 */
package com.lx.callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class CallBackData {
	/** 会议系统的地址，可用系统属性 meet.url 指定 */
	public String meetUrl = System.getProperty("meet.url", "http://meet.example");
	/** 登录用的URL地址 */
	public final String loginUrl = meetUrl + "/home.aspx?uid=&r=YOUR_R_TOKEN&r1=YOUR_R1_TOKEN&backURL=" + meetUrl + "/main.aspx";
	/** 登录页面返回的cookies */
	public static Cookie callCookies;
	/** 回拨用的URL地址 */
	public String callUrl = meetUrl + "/voicesms.ashx";
	public int isSuccess = -1;

	/**
	 * Prefixes each ID with 0 and joins them with an encoded comma, e.g. fromId 123 and toId 456
	 * give string=0123%2C0456; every other field is a fixed, already-encoded value naming
	 * AddMultiTalk and its parameter list.
	 */
	public String callData(String fromId, String toId) {
		fromId = "0" + fromId;
		toId = "0" + toId;
		String callData = "__JSON=true"
				+ "&__type=json"
				+ "&string="
				+ fromId
				+ "%2C"
				+ toId
				+ "&string%3A1="
				+ "&string%3A2="
				+ "&string%3A3="
				+ "&string%3A4="
				+ "&string%3A5="
				+ "&string%3A6=meeting"
				+ "&int=0"
				+ "&string%3A7%24S=user.StaffId"
				+ "&string%3A8%24S=user.StaffName"
				+ "&int%3A1%24S=user.AcctId"
				+ "&__method=AddMultiTalk"
				+ "&__parameters=string%3Bstring%3A1%3Bstring%3A2%3Bstring%3A3%3Bstring%3A4%3Bstring%3A5%3Bstring%3A6%3Bint%3Bstring%3A7%24S%3Bstring%3A8%24S%3Bint%3A1%24S";

		return callData;

	}

	/** 登录该系统 */
	public void Login() {
		// A fresh client per login, so the cookies read below are only those set by this one GET.
		HttpClient httpclient = new HttpClient();
		GetMethod getMethod = new GetMethod(loginUrl);

		//设置请求重试处理机制
		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		// The client stops at the first reply; a non-200 status such as a redirect is only
		// reported, and processing continues to the cookie check.
		getMethod.setFollowRedirects(false); // 不重定向

		try {
			// 执行 getMehotd,返回一个状态码
			int statusCode = httpclient.executeMethod(getMethod);
			
			// 对返回的状态码进行判断,以确定下一步要进行的操作.
			if (statusCode != HttpStatus.SC_OK)// 判断返回的状态码是否是 OK.
			{
				System.err.println("Method failed: " + getMethod.getStatusLine());
			}

			System.out.println("返回的状态：" + getMethod.getStatusLine());
			// Rebuilds the body from its GBK bytes using the platform default charset; the result
			// is only printed.
			String responseString = new String(getMethod.getResponseBodyAsString().getBytes("GBK"));
			System.out.println("内容：" + responseString);
			// getResponseBodyAsString()是直接返回一个string类型的.
			// 另外多提一下,如果不是 string 类型的,而是二进制类型的对象,如图片,就要用到
			// getResponseBodyAsStream()了.(当然也可以用OutputStream流来输出了.)
			
			Cookie cookies[] = httpclient.getState().getCookies(); // 获取cookies，返回的cookie可能有多个，但是目前只要一个就行
			// Only the first cookie is kept; if none came back, callCookies keeps its previous
			// value, which may still be null.
			if (cookies.length != 0) {
				callCookies = cookies[0];
				System.out.println("登录成功，返回的cookies是：" + cookies[0].getName());
			}
		} 
		catch (HttpException e) {
			// 发生致命的异常,可能是协议不对或者返回的内容有问题
			System.out.println("Please check your provided http address!");
			e.printStackTrace();
		} catch (IOException e) {
			// 发生网络异常
			e.printStackTrace();
		} finally {
			// 释放连接.
			getMethod.releaseConnection();
		}
	}

	/**
	 * Per instance and starts false, so the first calling() on each instance always logs in first.
	 */
	boolean isCookiesValid = false;
	/** 拨号 */
	public void calling() {

		/** 如果cookies失效则重新登录 */
		if (callCookies == null || !isCookiesValid) {
			System.out.println("正在登录......");
			Login();
		}
		// Login leaves callCookies null when the server sets no cookie or the request fails, so
		// the call stops here before posting.
		if (callCookies == null) {
			System.out.println("登录失败，没有取得cookies！");
			return;
		}
		System.out.println(isCookiesValid+"当前所使用的cookies是：" + callCookies.getName());

		String responseString = "";

		PostMethod postMethod = new PostMethod(callUrl);

		postMethod.addRequestHeader("Content-Type", "text/html; charset=UTF-8");

		try {

			HttpClient client = new HttpClient();
			// Only the connection timeout is set here, at 5000 ms.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);//设置连接超时

			NameValuePair param1 = new NameValuePair("__JSON", "true");
			NameValuePair param2 = new NameValuePair("__method", "AddMultiTalk");
			NameValuePair param3 = new NameValuePair("__parameters", "string;string:1;string:2;string:3;string:4;string:5;string:6;int;string:7$S;string:8$S;int:1$S");
			NameValuePair param4 = new NameValuePair("__type", "json");
			NameValuePair param5 = new NameValuePair("int", "0");
			NameValuePair param6 = new NameValuePair("int:1$S", "user.AcctId");
			// The two numbers are fixed, comma-separated and each begin with 0, the same shape
			// callData produces from fromId and toId.
			NameValuePair param7 = new NameValuePair("string", "01500000001,01300000002");
			NameValuePair param8 = new NameValuePair("string:1", "");
			NameValuePair param9 = new NameValuePair("string:2", "");
			NameValuePair param10 = new NameValuePair("string:3", "");
			NameValuePair param11 = new NameValuePair("string:4", "");
			NameValuePair param12 = new NameValuePair("string:5", "");
			NameValuePair param13 = new NameValuePair("string:6", "meeting");
			NameValuePair param14 = new NameValuePair("string:7$S", "user.StaffId");
			NameValuePair param15 = new NameValuePair("string:8$S", "user.StaffName");
			// param4 不在提交的参数内
			NameValuePair[] data = { param1, param2, param3, param5, param6, param7, param8, param9, param10, param11,
					param12, param13, param14, param15 };

			// The pairs are form-encoded into the body, so names such as string:1 are sent
			// URL-encoded.
			postMethod.setRequestBody(data);
			// The shared login cookie is added to this new client's state so the post runs in the
			// logged-in session.
			client.getState().addCookie(callCookies);
			
			int statusCode = client.executeMethod(postMethod);
			
			// The condition holds for every status code, so the reply body is always read and
			// checked.
			if (statusCode == HttpStatus.SC_OK || statusCode != HttpStatus.SC_OK) {
				InputStream responseStream = postMethod.getResponseBodyAsStream();

				// InputStreamReader uses the platform default charset, and lines are joined
				// without separators.
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				responseString = new String(buffer.toString().getBytes("UTF-8"));

				System.out.println("回拨提交返回的文本：" + responseString);
				
				// Any reply lacking the session-lost text, including an error page, marks the
				// cookie valid, so the next call skips login.
				if (responseString.indexOf("session丢失")!= -1 ) {
					isCookiesValid = false;
				} 
				else
					isCookiesValid = true;
			}
		} catch (Exception e) {
			// Any failure, including a read error, leaves isCookiesValid as it was.
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}

		

	}

}
