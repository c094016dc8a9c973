// Stand-in for the zj btsdk PrintPic: draws pictures on a white canvas of the paper width and turns
// the drawn area into ESC/POS raster bytes (GS v 0, one bit per dot, dark dots set).
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {
	/** Canvas height in dots; drawings below it are cut off. */
	private static final int MAX_HEIGHT = 3000;

	protected Canvas canvas;
	private Paint paint;
	private Bitmap bm;
	private int width;
	/** Height in dots of the drawn area, from the top of the canvas. */
	protected float length = 0.0f;

	public void initCanvas(int w) {
		width = w;
		bm = Bitmap.createBitmap(w, MAX_HEIGHT, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bm);
		canvas.drawColor(Color.WHITE);
		length = 0.0f;
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
	}

	/** Draws the picture file (PNG) with its top left corner at (x, y). */
	public void drawImage(float x, float y, String path) {
		Bitmap btm = BitmapFactory.decodeFile(path);
		if (btm == null) {
			return;
		}
		canvas.drawBitmap(btm, x, y, paint);
		if (length < y + btm.getHeight()) {
			length = y + btm.getHeight();
		}
	}

	/** GS v 0 raster image of the drawn area: 1D 76 30 00 xL xH yL yH, then (width+7)/8 bytes per line. */
	public byte[] printDraw() {
		int rows = Math.min((int) Math.ceil(length), MAX_HEIGHT);
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * rows];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) (rowBytes % 256);
		data[5] = (byte) (rowBytes / 256);
		data[6] = (byte) (rows % 256);
		data[7] = (byte) (rows / 256);
		int[] pixels = new int[width];
		int k = 8;
		for (int y = 0; y < rows; y++) {
			bm.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int c = pixels[x];
				int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
				if (grey < 128) {
					data[k + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			k += rowBytes;
		}
		return data;
	}
}
