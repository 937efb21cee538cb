/*
 * Supplies a new Apache DefaultHttpClient on each call.
 */
package com.calteno.smarttorch.frame;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHelper {
	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
