/*
 * Typed getters and setters over the private "SETTING" SharedPreferences file for account, SIP and
 * camera data and two flags. Missing keys read as "" for strings, 0 for the SIP port and true for
 * both flags. Each setter writes one key and commits at once, returning whether the write
 * succeeded.
 */
package com.calteno.smarttorch;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettingPREF
{
	private SharedPreferences	setting;
	/**
	 * One editor is reused by every setter; each setter commits only the key it has just put.
	 */
	private SharedPreferences.Editor	editor;

	public UserSettingPREF(Context context)
	{
		this.setting = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
		this.editor = setting.edit();
	}

	public String getUserAcc()
	{
		return setting.getString("USER_ACC", "");
	}
	
	public String getUserID()
	{
		return setting.getString("USER_ID", "");
	}

	public String getUserPwd()
	{
		return setting.getString("USER_PWD", "");
	}
	
	public String getSip_account()
	{
		return setting.getString("SIP_ACC", "");
	}
	
	public String getSip_pwd()
	{
		return setting.getString("SIP_PWD", "");
	}

	/**
	 * A value of 0 means no port has been saved.
	 */
	public int getSip_port()
	{
		return setting.getInt("SIP_PORT", 0);
	}
	
	public String getSip_server()
	{
		return setting.getString("SIP_SERVER", "");
	}
	
	public String getCamData()
	{
		return setting.getString("CAM_DATA", "");
	}
	
	/**
	 * Returns a boxed Boolean, true when never saved.
	 */
	public Boolean getRemember() {
		return setting.getBoolean("REMEMBER", true);
	}
	
	public boolean getShowEnableAlarmHint() {
		return setting.getBoolean("ENABLE_ALARM_HINT", true);
	} 
	
	public boolean setUserAcc(String acc)
	{
		editor.putString("USER_ACC", acc);
		// commit writes synchronously and returns false if the write to storage fails.
		return editor.commit();
	}
	
	public boolean setUserID(String uid)
	{
		editor.putString("USER_ID", uid);
		return editor.commit();
	}

	public boolean setUserPwd(String pwd)
	{
		editor.putString("USER_PWD", pwd);
		return editor.commit();
	}
	
	public boolean setSip_account(String account)
	{
		editor.putString("SIP_ACC", account);
		return editor.commit();
	}

	public boolean setSip_pwd(String pwd)
	{
		editor.putString("SIP_PWD", pwd);
		return editor.commit();
	}

	public boolean setSip_port(int port)
	{
		editor.putInt("SIP_PORT", port);
		return editor.commit();
	}
	
	public boolean setSip_server(String server)
	{
		editor.putString("SIP_SERVER", server);
		return editor.commit();
	}
	
	public boolean setCamData(String JAData)
	{
		editor.putString("CAM_DATA", JAData);
		return editor.commit();
	}

	public boolean setRemember(boolean remember) {
		editor.putBoolean("REMEMBER", remember);
		return editor.commit();
	}
	
	public boolean setShowEnableAlarmHint(boolean show) {
		editor.putBoolean("ENABLE_ALARM_HINT", show);
		return editor.commit();
	}
	
}
