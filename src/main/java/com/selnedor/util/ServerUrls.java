/*
 * Holds the HTTP endpoint URLs the app calls, all on one host, with the port varying by service.
 */
package com.selnedor.util;

public class ServerUrls
{
	/**
	 * These seven are not final, so code can reassign them at run time; the two final ones below
	 * cannot change.
	 */
	public static String	LOGIN_AND_LOGOUT				= "http://203.0.113.10:9090/plugins/chatlogs/loginstatus";
	public static String	SEARCH_USER_URL					= "http://203.0.113.10:9090/plugins/queryusers/queryservlet";
	public static String	UPLOAD_AND_DOWNLOAD_FILE		= "http://203.0.113.10:9090/yixin/FileUploadAndDownloadServlet";
	public static String	SEARCH_PUBLIC_ACCOUNT_URL		= "http://203.0.113.10:9090/plugins/selectusers/servlet";
	/**
	 * Ends in "userAccount=", and the next one ends in "?", so callers append the parameter text
	 * directly.
	 */
	public static String	WAKE_UP_PUBLIC_ACCOUNT_URL		= "http://203.0.113.10:9090/yixin/page/corp/openfire_Openfire_openfireNotifyWakeUp.do?userAccount=";
	public static String	TAKE_CUSTOM_MENU				= "http://203.0.113.10:9090/plugins/menuoperate/menuqueryservlet?";
	public static String	LOAD_PUBLIC_ACCOUNT				= "http://203.0.113.10:9090/plugins/publicaccountlist/publicaccountservlet";

	public static final String	CHECK_VERSION_MANUALLY	= "http://203.0.113.10:5903/filemanager/ProductVersionServlet?method=selectVersionInfo";
	public static final String	CHECK_VERSION_OTHER		= "http://203.0.113.10:5902/qpi/sync_SyncBasicData_checkAppVersionTI.do";

}
