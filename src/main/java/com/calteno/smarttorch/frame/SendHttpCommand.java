package com.calteno.smarttorch.frame;

import com.calteno.smarttorch.HttpConnect;

import java.util.Map;

public class SendHttpCommand {
	private static final int TIMEOUT = 10000;

	/**
	 * Posts the fields as a form to url; returns the body, null on failure.
	 */
	public static String DG_Http(String url, Map<String, String> params) {
		String[] in = new String[1 + params.size() * 2];
		in[0] = url;
		int i = 1;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			in[i++] = entry.getKey();
			in[i++] = entry.getValue();
		}
		return new HttpConnect(null).getResponse(HttpConnect.Method.POST, in, TIMEOUT);
	}
}
