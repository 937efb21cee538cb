/*
 * Application object that sets AppDelegate.ServerAddress from a string resource at startup and
 * holds the last device list published by ScanServer, which callers copy into a list of their own.
 */
package com.calteno.smarttorch;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareClass extends Application {
	private ArrayList<HashMap<String,String>> dps;

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppDelegate.ServerAddress = getString(R.string.web_service_url_https);
	}
	
	public void setDoorPhones(ArrayList<HashMap<String,String>> Data)
	{
		// Stores a new list, so later changes to the caller's list do not reach this one; the maps
		// themselves are shared.
		dps = new ArrayList<HashMap<String,String>>(Data);
	}
	
	public void getDoorPhones(ArrayList<HashMap<String,String>> Data)
	{
		// Requires setDoorPhones to have run first, since dps starts null.
		Data.clear();
		
		for(HashMap<String,String> map : dps)
		{
			Data.add(map);
		}
	}
}
