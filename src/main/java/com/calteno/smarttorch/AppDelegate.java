package com.calteno.smarttorch;

/**
 * The app's shared state: call flags, the number in a call and the cloud service's API addresses.
 */
public class AppDelegate {
	public static boolean AddFlag = false;
	public static boolean DP107 = false;
	public static boolean ErrorCall = false;
	public static boolean ImCall = false;
	public static boolean InCalling = false;
	public static boolean OutCall = false;
	public static boolean P2P_Mode = false;
	public static boolean PushCall = false;
	public static boolean Ring = false;
	public static boolean callhasbeenanswer = false;
	public static boolean wifi_setting = false;

	public static String CallNumber = "";
	public static String Push_MAC = "";
	// set from R.string.web_service_url_https when the app starts (ShareClass.onCreate)
	public static String ServerAddress = "";
	// where ScanServer sends WHOIS_AVA_CAM#
	public static String ScanAddress = "255.255.255.255";

	public static String GetLoginApi() {
		return ServerAddress + "Login";
	}

	public static String GetListApi() {
		return ServerAddress + "GetList";
	}

	public static String SetOwnedCamApi() {
		return ServerAddress + "SetOwnedCam";
	}

	public static String SetCamSettingApi() {
		return ServerAddress + "SetCamSetting";
	}

	public static String GetCamSettingApi() {
		return ServerAddress + "GetCamSetting";
	}

	public static String GetViewListApi() {
		return ServerAddress + "GetViewList";
	}

	public static String SetViewListApi() {
		return ServerAddress + "SetViewList";
	}
}
