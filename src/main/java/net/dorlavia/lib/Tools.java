package net.dorlavia.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small static helpers: units, preferences, stack traces, files and memory.
 */
public class Tools {

	public static int dip2Pixels(int dip, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	public static String stacktraceToString(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getPreference(String key, String defaultValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPreference(String key, String value, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Writes a copy of the image whose longer side is at most maxSize into the cache directory,
	 * named maxSize_filename; PNGs stay PNG, anything else becomes JPEG. Returns its path, or ""
	 * when the image could not be read or written.
	 */
	public static String getUploadImage(String path, Context context, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longerSide = Math.max(options.outWidth, options.outHeight);

		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longerSide / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return "";
		}

		float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

		File file = new File(context.getCacheDir(), maxSize + "_" + new File(path).getName());
		boolean png = path.toLowerCase().endsWith(".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static byte[] getByteArrayFromFile(String path) {
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(bytes);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bytes;
	}

	/**
	 * Bytes the Java heap can still grow by: maximum minus what is in use.
	 */
	public static long getHeapPad() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
}
