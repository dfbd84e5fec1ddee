/*
 * Saves a bitmap as a PNG in the cutout directory on a background thread and reports the saved
 * path to a listener. doInBackground names the file from the current time and calls saveImage,
 * which crops the bitmap to the bounding box of its non-transparent pixels, writes it, and hands
 * the path to a SingleFileScanner. The result is kept in lastImagePath, which onPostExecute then
 * passes to the listener.
 */
package net.dorlavia.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.dorlavia.lib.SingleFileScanner;
import net.dorlavia.util.BitmapTools;
import net.dorlavia.util.Globals;

public class BitmapSaveTask extends AsyncTask<Object, Integer, Long> {
	private static final String TAG = "BitmapSaveTask";
	private final OnBitmapSaveListener listener;
	private final Context context;
	private String lastImagePath;

	public BitmapSaveTask(Context _context, OnBitmapSaveListener _listener) {
		listener = _listener;
		context = _context;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected Long doInBackground(Object... params) {
		Bitmap bitmap = (Bitmap) params[0];

		long currentTime = System.currentTimeMillis();
		String imageFilename = "cutoutCam_" + currentTime + ".png";

		// lastImagePath is written here on the worker thread and read in onPostExecute, which
		// AsyncTask runs only after this method returns.
		lastImagePath = saveImage(imageFilename, bitmap, true);

		return null;
	}

	private String saveImage(String filename, Bitmap _image, boolean _hasTransparency) {
		OutputStream fout = null;
		try {

			String cutoutDir = Globals.getCutoutDirectoryPath();

			File cutoutDirectory = new File(cutoutDir);
			cutoutDirectory.mkdirs();

			
			// Cropping to the non-transparent bounds drops fully transparent margins around the
			// cutout before it is written.
			Rect size = BitmapTools.getBoundingBoxOfNonTransparentArea(_image);
			Bitmap image = BitmapTools.cropAndRotateBitmap(_image, size, 0);

			// The directory path is joined to the filename with no separator added, so the
			// directory path is expected to end with one.
			String path = Globals.getCutoutDirectoryPath() + filename;
			fout = new FileOutputStream(path);
			image.compress(Bitmap.CompressFormat.PNG, 100, fout);

			Log.v(TAG, "image saved to " + path);

			fout.flush();
			fout.close();

			new SingleFileScanner(context, path);

			return path;

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// A failed write leaves no stream open.
			try {
				if (fout != null) fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after a caught IOException, so the listener then gets an empty string
		// rather than null.
		return "";
	}

	@Override
	protected void onPostExecute(Long result) {
		if (listener != null) {
			listener.onBitmapSaved(lastImagePath);
		}
	}

	public interface OnBitmapSaveListener {
		public void onBitmapSaved(String imagePath);
	}
}
