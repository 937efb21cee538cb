/*
 * Reads the ENCODE_DATA extra, shows it as text, and renders it with ZXing's QRCodeWriter into a
 * 300 by 300 bitmap, one pixel per matrix cell. If encoding fails, the error is logged and the
 * image stays unset.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Answers com.google.zxing.my.ENCODE: shows ENCODE_DATA as a QR code.
 */
public class QRCodeView extends Activity {
	private static final int SIZE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode);
		String data = getIntent().getStringExtra("ENCODE_DATA");
		((TextView) findViewById(R.id.qr_text)).setText(data);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, SIZE, SIZE);
			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					// BitMatrix is indexed (x, y) while the pixel array is row-major, so cell (x,
					// y) goes to y * 300 + x; for example, (5, 2) lands at index 605.
					pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.qr_image)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			Log.e("QRCodeView", "no QR code for " + data, e);
		}
	}
}
