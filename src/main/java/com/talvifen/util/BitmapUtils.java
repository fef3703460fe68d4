/*
 * Static bitmap helpers: JPEG encoding at quality 40, saving a signature image through that
 * encoder, sampled decoding of large photos, and copying pixels into a new bitmap. recycleBitmaps
 * frees whatever the two private static bitmap fields hold.
 */
package com.talvifen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtils {

	private static Bitmap bitmap = null;
	private static Bitmap lastBitmap = null;
	private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	static byte[] data;

	/**
	 * Returns null for a null bitmap, or when closing the stream throws.
	 */
	public static byte[] compressToJpeg(Bitmap bitmap) {
		byte[] bytes = null;
		if (bitmap != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
				bytes = out.toByteArray();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Always writes FILE_DIR/sign.jpg, replacing any earlier signature. Returns that path, or null
	 * when the bitmap is null or the file cannot be opened or written.
	 */
	public static String saveSignImage(Bitmap bitmap) {
		String savePath = null;
		if (bitmap != null) {
			try {
				File dir = new File(AppConstants.FILE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				savePath = AppConstants.FILE_DIR + "/sign.jpg";
				File signImg = new File(savePath);
				FileOutputStream outStream = new FileOutputStream(signImg);
				try {
					byte[] bytes = BitmapUtils.compressToJpeg(bitmap);
					outStream.write(bytes);
				} finally {
					outStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				savePath = null;
			} catch (IOException e) {
				e.printStackTrace();
				savePath = null;
			}

		}
		return savePath;
	}

	/**
	 * Decodes twice. The first pass reads only the dimensions. The second uses an integer sample
	 * size: the longer side divided by 580 for landscape or square images, or by 410 for portrait
	 * ones, truncated. A 2320x1740 photo gives 2320/580 = 4 and decodes at 580x435; a 1230x1640
	 * photo gives 1640/410 = 4.
	 */
	public static Bitmap decodeSampled(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inJustDecodeBounds = false;

		int sampleSize = 1;
		int photoW = options.outWidth;
		int photoH = options.outHeight;
		float scaleThreshW = 580.0f;
		float scaleThreshH = 410.0f;
		if (photoW >= photoH && photoW > scaleThreshW) {
			sampleSize = (int) (options.outWidth / scaleThreshW);
		} else if (photoW < photoH && photoH > scaleThreshH) {
			sampleSize = (int) (options.outHeight / scaleThreshH);
		}

		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;

		return BitmapFactory.decodeFile(filePath, options);

	}

	public static void recycleBitmaps() {
		if (lastBitmap != null && !lastBitmap.isRecycled()) {
			lastBitmap.recycle();
			System.gc();
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}

	}

	public static Bitmap copyBitmap(Bitmap oldBitmap) {
		Bitmap bitmap = null;
		if (oldBitmap != null) {
			int bitmapW = oldBitmap.getWidth();
			int bitmapH = oldBitmap.getHeight();
			// ARGB_4444 keeps only four bits per channel, so the copy loses colour depth. It holds
			// its own pixels, so the original can be recycled afterwards.
			bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_4444);
			if (bitmap != null) {
				Canvas canvas = new Canvas(bitmap);
				Rect rect = new Rect(0, 0, bitmapW, bitmapH);
				canvas.drawBitmap(oldBitmap, rect, rect, null);
			}
		}

		return bitmap;
	}
}
