/*
 * Holds the endpoint addresses of a remote service, each built by appending an action name to one
 * shared base URL.
 */
package com.lx.httpurl;

public class AllUrl {

	/**
	 * Every public URL below is concatenated from this base when the class is initialised, so
	 * changing it moves them all.
	 */
	private static final String url = "http://10.0.2.2:8080/lxvoip/";

	/** 登录URL */
	public static final String LOGINURL = url + "person_login.action";

	/** 显示用户信息的 */
	public static final String SHOWINFOURL = url + "person_showinfo.action";

	/** 注册用户使用 */
	public static final String REGURL = url + "person_reg.action";

	/** 更新用户信息时使用 */
	public static final String UPDATEPERSONURL = url + "person_updatePerson.action";

	/** 添加积分时使用 */
	public static final String ADDSCOREURL = url + "person_addScore.action";

	/** 显示应用程序时使用 */
	public static final String SHOWAPPURL = url + "app_show.action";

}
