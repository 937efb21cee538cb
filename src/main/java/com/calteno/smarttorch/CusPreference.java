/*
 * Wraps UserSettingPREF. The account and SIP getters and setters forward to its methods under
 * shorter names. The help, do-not-disturb, MAC, IP, model, alarm id and login flag are read from
 * and written to the app-private preferences file "SETTING". Each setter commits synchronously and
 * returns whether the write succeeded. Each getter returns false or "" for a key that was never
 * written.
 */
package com.calteno.smarttorch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the account and SIP settings of UserSettingPREF under the names the screens
 * use, and the app's own, in the same SharedPreferences.
 */
public class CusPreference extends UserSettingPREF
{
	/**
	 * Preferences file "SETTING", opened in MODE_PRIVATE; the keys LOGIN_FLAG, HELP, DISTURB, MAC,
	 * IP, MODEL and ALARM_ID are stored here.
	 */
	private SharedPreferences	setting;

	public CusPreference(Context context)
	{
		super(context);
		this.setting = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
	}

	public String getAcc()
	{
		return getUserAcc();
	}

	public String getId()
	{
		return getUserID();
	}

	public boolean setId(String uid)
	{
		return setUserID(uid);
	}

	public String getPwd()
	{
		return getUserPwd();
	}

	public boolean setSipId(String id)
	{
		return setSip_account(id);
	}

	public boolean setSipPwd(String pwd)
	{
		return setSip_pwd(pwd);
	}

	public boolean setSipAddr(String addr)
	{
		return setSip_server(addr);
	}

	/**
	 * True when the stored SIP account id is non-empty, as it is after DoorGuardRLView's login has
	 * stored sipId.
	 */
	public boolean getSipAccHave()
	{
		return getSip_account().length() > 0;
	}

	public boolean setLoginFlag(boolean flag)
	{
		// commit writes on the calling thread and returns the outcome, so a caller can act on a
		// failed write.
		return setting.edit().putBoolean("LOGIN_FLAG", flag).commit();
	}

	public boolean getHelp()
	{
		return setting.getBoolean("HELP", false);
	}

	public boolean setHelp(boolean shown)
	{
		return setting.edit().putBoolean("HELP", shown).commit();
	}

	public boolean getDisturb()
	{
		return setting.getBoolean("DISTURB", false);
	}

	public boolean setDisturb(boolean disturb)
	{
		return setting.edit().putBoolean("DISTURB", disturb).commit();
	}

	public String getMac()
	{
		return setting.getString("MAC", "");
	}

	public boolean setMac(String mac)
	{
		return setting.edit().putString("MAC", mac).commit();
	}

	public String getIp()
	{
		return setting.getString("IP", "");
	}

	public boolean setIp(String ip)
	{
		return setting.edit().putString("IP", ip).commit();
	}

	public String getmodel()
	{
		return setting.getString("MODEL", "");
	}

	public boolean setmodel(String model)
	{
		return setting.edit().putString("MODEL", model).commit();
	}

	public String getalarmId()
	{
		return setting.getString("ALARM_ID", "");
	}

	public boolean setalarmId(String id)
	{
		return setting.edit().putString("ALARM_ID", id).commit();
	}
}
