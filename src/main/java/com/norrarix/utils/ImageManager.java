package com.norrarix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Loads photos at a size fit for the screen.
 */
public class ImageManager {

	/**
	 * Longest side, in pixels, that a loaded photo is brought down to (or just under).
	 */
	private static final int MAX_SIDE = 512;

	/**
	 * Decodes the image file, down-sampled by a power of two until its longer side is at most
	 * MAX_SIDE.
	 */
	public static Bitmap scaleBitmap(String absolutePath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absolutePath, options);

		// An unreadable file gives no positive size, so sampleSize stays 1 and the null decode
		// below reports it.
		int side = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// For 3000x2000: 3000, 1500 and 750 are over 512, so sampleSize ends at 8 and the longer
		// side comes out at 375.
		while (side / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}

		// Fresh options, so inJustDecodeBounds is off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
		if (bitmap == null) {
			throw new IOException("Not an image: " + absolutePath);
		}
		return bitmap;
	}
}
