package net.dorlavia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loading, cropping and rotating of bitmaps.
 */
public class BitmapTools {

	/**
	 * Decodes a content: or file: image, sampled down by powers of two until it fits into
	 * width x height, as a mutable ARGB_8888 bitmap. Returns null when it cannot be read.
	 */
	public static Bitmap loadImageFromUri(Context context, Uri uri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = openStream(context, uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = 1;
			while (options.outWidth / options.inSampleSize > width
					|| options.outHeight / options.inSampleSize > height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inMutable = true;

			in = openStream(context, uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();

			if (bitmap != null && (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
				Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				bitmap.recycle();
				bitmap = copy;
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static InputStream openStream(Context context, Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * The smallest Rect holding every pixel whose alpha is not 0; the whole bitmap when every
	 * pixel is transparent.
	 */
	public static Rect getBoundingBoxOfNonTransparentArea(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] row = new int[width];
		int left = width, top = height, right = -1, bottom = -1;

		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				if ((row[x] >>> 24) != 0) {
					if (x < left) left = x;
					if (x > right) right = x;
					if (y < top) top = y;
					bottom = y;
				}
			}
		}

		if (right < 0) {
			return new Rect(0, 0, width, height);
		}
		return new Rect(left, top, right + 1, bottom + 1);
	}

	/**
	 * A new bitmap of the rect's area, turned clockwise by degrees.
	 */
	public static Bitmap cropAndRotateBitmap(Bitmap bitmap, Rect rect, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
	}
}
