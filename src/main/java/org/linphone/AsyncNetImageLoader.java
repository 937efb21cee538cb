/*
 * Fetches call pictures from the server on background threads and keeps the decoded bitmaps in an
 * LRU memory cache limited to a quarter of the app's memory class. Each result goes back through
 * NetImageCallback on the thread that called loadBitmap. The downloading vector, checked and
 * updated by the synchronized isDownloading, lets the first request for a key do the download
 * while later requests for that key poll the cache until the bitmap appears. A failed fetch caches
 * the item_error drawable, so those waiting requests still get a bitmap. HttpCommandTask is an
 * AsyncTask that posts key/value pairs through SendHttpCommand and parses the JSON reply.
 */
package org.linphone;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.calteno.smarttorch.AppDelegate;
import com.calteno.smarttorch.CusPreference;
import com.calteno.smarttorch.HttpConnect;
import com.calteno.smarttorch.R;
import com.calteno.smarttorch.frame.SendHttpCommand;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AsyncNetImageLoader {

	private static String TAG = "AsyncImageFileLoader";
	private HttpCommandTask mHttpCommandTask = null;
	/**
	 * Keys being fetched now; isDownloading adds them, and they are removed once their bitmap is
	 * in the cache.
	 */
	private Vector<String> downloading = new Vector<String>();
	private Context context;
	/**
	 * Decoded bitmaps keyed by the imageFile string given to loadBitmap, limited by total bitmap
	 * bytes rather than by entry count.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	public AsyncNetImageLoader(Context context) {
		// 应用可用的内存等级（MB）
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// 用其1/4作为我们的缓存
		final int cacheSize = 1024 * 1024 * memClass / 4;
		// With a memory class of 64 MB the limit is 1024*1024*64/4 = 16777216 bytes.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs each entry by its pixel data in bytes, so the limit above is measured in
				// bytes.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		mMemoryCache.remove(TAG);
		this.context = context;
	}

	public Bitmap loadBitmap(final String imageFile, final String tag,
			final int show_width, final int show_height,
			final NetImageCallback imageCallback) {
		// The no-argument Handler binds to the calling thread's Looper, so the caller must run on
		// a thread that has one, and the callback runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.netImageCallback((Bitmap) message.obj, tag);
			}
		};
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The first caller for a key marks it and downloads it, and any caller arriving
				// while the key is still marked waits instead.
				if (isDownloading(imageFile)) {
					// 等待其他线程下载完成
					while (mMemoryCache.get(imageFile) == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Reached only after the downloading thread has stored a bitmap for this key,
					// which the loop above polls for once a second.
					Bitmap bmp = mMemoryCache.get(imageFile);
					Message message = handler.obtainMessage(0, bmp);
					handler.sendMessage(message);
				} else {
					Bitmap bmp = loadImageFromNet(imageFile, show_width,
							show_height);
					// On any request or decode failure the item_error drawable is cached instead,
					// so waiting threads still stop polling.
					if (bmp == null) {
						bmp = BitmapFactory.decodeResource(
								AsyncNetImageLoader.this.context.getResources(),
								R.drawable.item_error);
					}
					// Cached before the key is unmarked, so a request that arrives between the two
					// steps waits and finds the bitmap at once.
					mMemoryCache.put(imageFile, bmp);
					downloading.remove(imageFile);
					Message message = handler.obtainMessage(0, bmp);
					handler.sendMessage(message);
				}
			}
		}.start();

		// The bitmap is delivered only through the callback, and this method always returns null.
		return null;
	}

	public interface NetImageCallback {
		public void netImageCallback(Bitmap mBitmap, String tag);
	}

	/**
	 * The check and the add happen under one lock, so two threads asking for the same key cannot
	 * both get false.
	 */
	private synchronized boolean isDownloading(String imageFile) {
		if (!downloading.contains(imageFile)) {
			downloading.add(imageFile);
			return false;
		} else {
			return true;
		}

	}

	/**
	 * readBitmap sends only the width to the server, and display_height is not used after this
	 * call.
	 */
	public Bitmap loadImageFromNet(String file, int display_width,
			int display_height) {
		return readBitmap(file, display_width, display_height);
	}

	private static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Sizes up to 8 are rounded up to a power of two, e.g. 5 becomes 8, and larger sizes round
		// up to a multiple of 8, e.g. 12 gives (12+7)/8*8 = 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		Log.d(TAG, "roundedSize = " + roundedSize);
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
		// upperBound is the largest that keeps both sides at least minSideLength. For example,
		// 1000x800 with maxNumOfPixels 200000 and minSideLength 100 gives ceil(sqrt(4)) = 2 and
		// min(10, 8) = 8, so 8 is returned.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (maxNumOfPixels == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		// A value of -1 marks that limit as unset, and the bound from the limit that is set
		// decides.
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	private Bitmap readBitmap(String url, int show_width, int show_height) {
		Log.d(TAG, "readBitmap");
		Bitmap bmp = null;
		try {
			InputStream is = getCallPicStream(url, show_width);
			// Decodes at full size, and any exception from the request, the decode or close is
			// logged and gives null.
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			if (bmp != null) {
				Log.d(TAG, "decodeFile success");
			} else {
				Log.d(TAG, "bmp == null");
			}
		} catch (Exception e) {
			bmp = null;
			e.printStackTrace();
		}
		return bmp;
	}

	private InputStream getStream(String alarmId, int show_width) {
		CusPreference cp = new CusPreference(context);
		String[] input = {
				context.getString(R.string.web_service_url_https)
						+ "GetAlarmPic", 
				"lang",
				context.getString(R.string.web_service_lang),
				"alarmId",
				alarmId,
				"userId", 
				cp.getId(),
				"userPwd",
				cp.getPwd(),
				"width",
				String.valueOf(show_width)};
		 
		 HttpConnect httpConnect = new HttpConnect(context);
		httpConnect.setKeyStore(R.raw.qualia, null, 8443);
		return httpConnect.getResponseStream(HttpConnect.Method.POST, input,
				5000)
		;
	}

	private InputStream getCallPicStream(String mac, int show_width) {
		CusPreference cp = new CusPreference(context);
		// The picture is chosen by the MAC stored in CusPreference with the saved credentials and
		// the width, and is posted over HTTPS using the qualia keystore on port 8443 with a 5000
		// timeout argument.
		String[] input = {
				AppDelegate.ServerAddress + "GetCallPic",
				"lang", context.getString(R.string.web_service_lang),
				"mac", cp.getMac(),
				"userId", cp.getId(), 
				"userPwd", cp.getPwd(), 
				"width",String.valueOf(show_width)
		};
		Log.v("getcallpic", cp.getMac());
		 HttpConnect httpConnect = new HttpConnect(context);
		httpConnect.setKeyStore(R.raw.qualia, null, 8443);
		return httpConnect.getResponseStream(HttpConnect.Method.POST, input,
				5000)
		;
	}
	private InputStream getStreammm(String mac, int show_width) {
		CusPreference cp = new CusPreference(context);
		String[] input = {
				AppDelegate.ServerAddress+ "GetCallPic",
				"lang", context.getString(R.string.web_service_lang), 
				"mac", cp.getMac(),
				"userId", cp.getId(), 
				"userPwd", cp.getPwd(), 
				"width",String.valueOf(show_width)
		};
		Log.v("getcallpic", cp.getMac());
		 HttpConnect httpConnect = new HttpConnect(context);
		httpConnect.setKeyStore(R.raw.qualia, null, 8443);
		return httpConnect.getResponseStream(HttpConnect.Method.POST, input,
				5000)
		;
	}

	private void Getcallpic(int show_width) {
		// Only one task runs at a time, and onPostExecute clears the field so that a later call
		// can start another.
		if (mHttpCommandTask == null) {
			CusPreference cp = new CusPreference(context);
			mHttpCommandTask = new HttpCommandTask();
			// Argument 0 is the URL, and the rest are key/value pairs that doInBackground reads
			// back.
			mHttpCommandTask
					.execute(AppDelegate.ServerAddress + "GetCallPic",
							"lang", context.getString(R.string.web_service_lang),
							"mac", cp.getMac(),
							"userId", cp.getId(), "userPwd", cp.getPwd(),
							"width", String.valueOf(show_width));
			Log.v(TAG, "Run Getcallpic");
		}
	}
	private class HttpCommandTask extends AsyncTask<String, Void, Boolean> {

		String fun = "";
		String result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess = false;
			Map<String, String> map = new HashMap<String, String>();
			fun = params[0];
			// 参数按 键,值 成对排列在URL之后
			for (int jLoop = 2; jLoop < params.length; jLoop = jLoop + 2) {
				// With Getcallpic's 11 arguments this maps params[1] to params[2] through
				// params[9] to params[10], and an unpaired trailing key would be dropped.
				map.put(params[jLoop - 1], params[(jLoop)]);
			}
			try {
				// An exception leaves result null, which is reported below as failure.
				result = SendHttpCommand.DG_Http(fun, map);
			} catch (Exception e) {
				Log.v(TAG, "Catch");
			}

			if (result != null) {
				isSuccess = true;
				Log.v(TAG, "");
			}
			return isSuccess;

		}

		protected void onPostExecute(final Boolean success) {
			// Cleared first, so Getcallpic can start a new task even if the parsing below fails.
			mHttpCommandTask = null;
			Log.v(TAG, "success=" + success);
			if (success) {
				JSONParser parser = new JSONParser();
				String code = "";
				try {
					Map map = (Map) parser.parse(result);
					HashMap<?, ?> result_map = (HashMap<?, ?>) map.get("result");
					// The code field is read only for the login call, and for other URLs the
					// parsed reply is not inspected further.
					if (fun.equalsIgnoreCase(AppDelegate.GetLoginApi())) {

						Log.v(TAG, "result_map=" + result_map);

						code = result_map.get("code").toString();
						if (code.equals("C_ERx0000")) {
							Log.v(TAG, "Login success");
						}
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

		}

	}
}
