/*
 * Sends HTTP GET or POST requests through one shared Apache DefaultHttpClient and returns the body
 * of a 200 response as a string or as a stream, or null. Each request takes a flat array: element
 * 0 is the URL, then name/value pairs alternate. setKeyStore can first register an https scheme
 * whose sockets trust only the certificates in a raw-resource trust store, and every later request
 * on the same instance uses it. Each request also replaces the client's timeout params and stores
 * its result in the shared httpResponse field before the status is checked.
 */
package com.calteno.smarttorch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect
{
	public enum Method
	{
		GET,
		POST
	}

	/**
	 * Class simple name, used as the log tag for non-200 status lines.
	 */
	private String				TAG						= this.getClass().getSimpleName();
	private Context				context;
	/**
	 * Created once per instance, so an https scheme registered by setKeyStore applies to every
	 * later request made through it.
	 */
	private DefaultHttpClient	httpClient;
	/**
	 * Overwritten by every request; the status check and body read always use the response of the
	 * current call.
	 */
	private BasicHttpResponse	httpResponse;
	HttpURLConnection httpURLConnection;

	public HttpConnect(Context context)
	{
		this.context = context;
		this.httpClient = new DefaultHttpClient();
	}

	/**
	 * Loads the trust store from raw resource certId and registers it for "https" on httpsPort;
	 * any exception is printed and swallowed, and if it occurs before the register step the scheme
	 * registry is left unchanged.
	 */
	public void setKeyStore(int certId, String certPwd, int httpsPort)
	{
		try
		{
			// 建立 KeyStore 物件, 並取得 TrustStore 類型的 Instance
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// 開啟 TrustStore 檔案
			InputStream instream = context.getResources().openRawResource(certId);
			// A null password loads the store without checking its integrity.
			if (certPwd != null)
			{
				trustStore.load(instream, certPwd.toCharArray());
			}
			else
			{
				trustStore.load(instream, null);
			}

			// 關閉檔案
			instream.close();

			// 建立 SSLSocketFactory
			SSLSocketFactory factory;
			// From ICS on, the stock factory is given the trust store; older releases go through
			// SSLSocketFactoryEx.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{// ICS 以上版本
				factory = new SSLSocketFactory(trustStore);
			}
			else
			{
				factory = new SSLSocketFactoryEx(trustStore);
			}
			// Certificate host names are matched with the browser-compatible rules, which accept
			// wildcard names.
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// 註冊為預設值
			Scheme sch = new Scheme("https", factory, httpsPort);
			// Registering under "https" replaces any scheme earlier registered with that name.
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds its sockets from a TLS context whose trust managers come from the given trust store;
	 * both createSocket overrides delegate to that context's socket factory.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory
	{
		/**
		 * This initializer runs after super(truststore) returns and before the constructor body,
		 * so the context exists when init is called below.
		 */
		SSLContext	sslContext	= SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
				UnrecoverableKeyException
		{
			super(truststore);

			// 以 TrustStore 驗證伺服器憑證
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			// No key managers, so no client certificate is offered; a null random source selects
			// the default.
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
		{
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Returns the response body on status 200, or null on any other status (after logging the
	 * status line) or on any exception; timeout is in milliseconds and is used for both connecting
	 * and reading.
	 */
	public String getResponse(Method method, String[] in, int timeout)
	{
		try
		{
			String strResult = null;
			if (method.equals(Method.GET))
			{
				StringBuffer params = new StringBuffer("");
				for (int i = 1; i < in.length; i++)
				{
					if (i % 2 != 0)
					{
						params.append(in[i]);
						params.append("=");
						params.append(URLEncoder.encode(in[i + 1], "UTF-8"));
						// The separator is skipped after the pair that starts at length - 2, the
						// last full pair, so no trailing '&' is added.
						if (i != in.length - 2)
						{
							params.append("&");
						}
					}
				}

				// 建立 HttpGet 物件
				HttpGet httpRequest = new HttpGet(in[0] + "?" + params.toString());

				// 設定 HTTP Timeout
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				// setParams replaces the client's whole parameter set, so these timeouts hold
				// until the next request sets its own.
				httpClient.setParams(httpParameters);

				// 執行要求
				httpResponse = (BasicHttpResponse) httpClient.execute(httpRequest);
			}
			else if (method.equals(Method.POST))
			{
				// 設定欲傳遞參數數值
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 1; i < in.length; i++)
				{
					if (i % 2 != 0)
					{
						// Values stay raw here; UrlEncodedFormEntity form-encodes names and values
						// as UTF-8 when building the body.
						params.add(new BasicNameValuePair(in[i], in[i + 1]));
					}
				}

				// 建立 HttpPost 物件
				HttpPost httpRequest = new HttpPost(in[0]);

				// 設定資料格式
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 設定 HTTP Timeout
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				// 執行要求
				httpResponse = (BasicHttpResponse) httpClient.execute(httpRequest);
			}

			// 確認是否正確回應
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// 取得回應字串
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			else
			{
				Log.d(TAG, httpResponse.getStatusLine().toString());
			}

			// EntityUtils.toString has already consumed the body, so the connection is free and is
			// closed at once as idle.
			httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);

			return strResult;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds and sends the request exactly as getResponse does, but hands back the unread body
	 * stream; idle connections are not closed here, and the caller reads and closes the stream.
	 */
	public InputStream getResponseStream(Method method, String[] in, int timeout)
	{
		try
		{
			InputStream inputStream = null;
			if (method.equals(Method.GET))
			{
				StringBuffer params = new StringBuffer("");
				for (int i = 1; i < in.length; i++)
				{
					if (i % 2 != 0)
					{
						params.append(in[i]);
						params.append("=");
						params.append(URLEncoder.encode(in[i + 1], "UTF-8"));
						if (i != in.length - 2)
						{
							params.append("&");
						}
					}
				}

				// 建立 HttpGet 物件
				HttpGet httpRequest = new HttpGet(in[0] + "?" + params.toString());

				// 設定 HTTP Timeout
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				// 執行要求
				httpResponse = (BasicHttpResponse) httpClient.execute(httpRequest);
			}
			else if (method.equals(Method.POST))
			{
				// 設定欲傳遞參數數值
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 1; i < in.length; i++)
				{
					if (i % 2 != 0)
					{
						params.add(new BasicNameValuePair(in[i], in[i + 1]));
					}
				}

				// 建立 HttpPost 物件
				HttpPost httpRequest = new HttpPost(in[0]);

				// 設定資料格式
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				// 設定 HTTP Timeout
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				httpClient.setParams(httpParameters);

				// 執行要求
				httpResponse = (BasicHttpResponse) httpClient.execute(httpRequest);
			}

			// 確認是否正確回應
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// 取得串流
				inputStream = httpResponse.getEntity().getContent();
			}
			else
			{
				Log.d(TAG, httpResponse.getStatusLine().toString());
			}

			return inputStream;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
