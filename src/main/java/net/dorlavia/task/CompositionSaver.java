/*
 * Saves a CutoutComposition on a background task: the shape history goes to an SVG file, the
 * bitmap to an image file, and the listener is told afterwards. saveImage rotates the bitmap with
 * sensorImageRotator, first cropping it to its non-transparent bounds when the composition has
 * transparency. If the hosting Activity was started with ACTION_IMAGE_CAPTURE, the image goes back
 * to the caller and the Activity finishes. Otherwise it is written as PNG to the cutout or
 * composition directory, or as JPEG at imageQuality, and the returned path is stored as the
 * lastCompositionPath preference.
 */
package net.dorlavia.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.lib.SingleFileScanner;
import net.dorlavia.lib.Tools;
import net.dorlavia.util.BitmapTools;
import net.dorlavia.util.Globals;

public class CompositionSaver {
	private Activity context;
	private static final String TAG = "ImageSaver";

	private OnCompositionSaverListener listener;
	/**
	 * Any value other than "PNG" makes compositions without transparency save as JPEG.
	 */
	private String defaultImageFormat = "JPEG";
	/**
	 * Passed as the JPEG quality, 0 to 100; as an int field it is 0 until setImageQuality is
	 * called.
	 */
	private int imageQuality;
	private SensorImageRotator sensorImageRotator;
	private String lastCompositionPath;

	public CompositionSaver(Activity _context, OnCompositionSaverListener _listener) {
		context = _context;
		listener = _listener;
		sensorImageRotator = new SensorImageRotator(context);
		lastCompositionPath = "";
	}

	public String getDefaultImageFormat() {
		return defaultImageFormat;
	}

	public void setDefaultImageFormat(String _defaultImageFormat) {
		defaultImageFormat = _defaultImageFormat;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	public void setImageQuality(int _imageQuality) {
		imageQuality = _imageQuality;
	}

	public SensorImageRotator getSensorImageRotator() {
		return sensorImageRotator;
	}

	public void setSensorImageRotator(SensorImageRotator _sensorImageRotator) {
		sensorImageRotator = _sensorImageRotator;
	}

	/**
	 * Returns at once; the listener is notified on the UI thread after both the SVG and the image
	 * step have run.
	 */
	public void saveImageAsync(CutoutComposition _composition) {
		SaveCompositionTask task = new SaveCompositionTask();
		task.execute(_composition);
	}

	/**
	 * private class used to save compositions asynchronally
	 *
	 */
	private class SaveCompositionTask extends AsyncTask<Object, Integer, Long> {
		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected Long doInBackground(Object... params) {
			CutoutComposition composition = (CutoutComposition) params[0];

			long currentTime = System.currentTimeMillis();
			// Both names share one timestamp, e.g. cutoutCam_123.png and cutoutCam_123.svg, so the
			// files of one save can be paired.
			String imageFilename = "cutoutCam_" + currentTime + ".png";
			String svgFilename = "cutoutCam_" + currentTime + ".svg";

			// The SVG is written first; its own failures are caught inside savePathsToSvg and do
			// not stop the image save.
			savePathsToSvg(svgFilename, composition);
			String lastCompositionPath = saveImage(imageFilename, composition.getBitmap(), composition.hasTransparency());
			// The stored value is "" after a failed write, and a content URI string or "" in
			// capture mode.
			Tools.setPreference("lastCompositionPath", lastCompositionPath, context);

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (listener != null) {
				listener.onCompositionSaved();
			}
		}
	}

	private String saveImage(String filename, Bitmap _image, boolean _hasTransparency) {
		OutputStream os = null;
		OutputStream fout = null;
		try {
			String dir = Globals.getCompositionDirectoryPath();

			String cutoutDir = Globals.getCutoutDirectoryPath();

			File cutoutDirectory = new File(cutoutDir);
			cutoutDirectory.mkdirs();

			// delete the .nomedia file in the composition directory
			File noMediaFile = new File(dir + ".nomedia");
			// Android's media scanner skips directories holding a .nomedia file, so removing it
			// lets saved images be indexed.
			noMediaFile.delete();

			printFreeRam();

			Bitmap image;

			if (_hasTransparency)
			{
				Rect size = BitmapTools.getBoundingBoxOfNonTransparentArea(_image);
				Log.v(TAG, "saving image with transparency: " + size);
				image = sensorImageRotator.cropAndRotateBitmap(_image, size);
			}
			else
			{
				Log.v(TAG, "saving image without transparency");
				image = sensorImageRotator.rotateBitmap(_image);
			}

			printFreeRam();

			// For a capture request, the JPEG goes to the caller's EXTRA_OUTPUT uri, or, without
			// one, the bitmap itself is returned in the "data" extra; the Activity finishes either
			// way and no file path is kept.
			if (context.getIntent().getAction() != null
					&& context.getIntent().getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
				Uri imageUri = context.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (imageUri != null) {
					os = context.getContentResolver().openOutputStream(imageUri);
					image.compress(Bitmap.CompressFormat.JPEG, imageQuality, os);

					Log.v(TAG, "returning via reference");
					context.setResult(Activity.RESULT_OK);
					os.flush();
					os.close();
				} else {
					Log.v(TAG, "returning via putExtra()");
					context.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", image));
				}
				context.finish();
				return imageUri != null ? imageUri.toString() : "";
			}

			// Transparent images are always PNG, since JPEG has no alpha channel, and go to the
			// cutout directory; an opaque PNG goes to the composition directory.
			if (getDefaultImageFormat().equals("PNG") || _hasTransparency) {
				if (_hasTransparency) {
					lastCompositionPath = cutoutDir + filename;
				}
				else {
					lastCompositionPath = dir + filename;
				}

				fout = new FileOutputStream(lastCompositionPath);
				image.compress(Bitmap.CompressFormat.PNG, 100, fout);
			} else {
				// The JPEG name takes a fresh timestamp and ignores filename, so it can differ
				// from the SVG's timestamp.
				lastCompositionPath = String.format(dir + "cutoutCam_%d.jpg",
						System.currentTimeMillis());
				fout = new FileOutputStream(lastCompositionPath);
				image.compress(Bitmap.CompressFormat.JPEG, imageQuality, fout);
			}

			Log.v(TAG, "image saved to " + lastCompositionPath);

			fout.flush();
			fout.close();

			// The rotated image is recycled only after compress has finished; it must not be drawn
			// or written after this line.
			image.recycle();

			new SingleFileScanner(context, lastCompositionPath);
			return lastCompositionPath;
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
				if (os != null) os.close();
				if (fout != null) fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Nothing was written, so no path is kept, as in the preference.
		lastCompositionPath = "";
		return "";
	}

	/**
	 * Writes into an svg/ subdirectory of the composition directory; closing the PrintStream also
	 * closes the underlying file stream.
	 */
	private void savePathsToSvg(String filename, CutoutComposition composition) {
		try {
			String dir = Globals.getCompositionDirectoryPath();
			String svgDirPath = dir + "svg/";

			File svgDir = new File(svgDirPath);
			svgDir.mkdirs();

			FileOutputStream out = new FileOutputStream(svgDirPath + filename);

			PrintStream printStream = new PrintStream(out);

			String svg = exportToSvg(composition.getPathManager().getHistory());

			printStream.print(svg);
			printStream.close();

		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each Shape with at least one path becomes a nested svg element holding one path element per
	 * CutoutPath; shapes without paths are skipped entirely.
	 */
	public String exportToSvg(ArrayList<Shape> _shapes) {
		String string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		string += "<!-- Generator: CutoutCam  -->\n";
		string += "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n";

		string += "<svg version=\"1.1\" id=\"Layer_1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" y=\"0px\">\n";

		for (Shape shape : _shapes) {
			if (shape.getPaths().size() > 0) {
				string += "  <svg>";
				for (CutoutPath path : shape.getPaths())
				{
					string += "    " + exportSvgPath(path) + "\n";
				}
				string += "  </svg>\n";
			}
		}

		string += "</svg>";

		// Logs the whole document, so the log line grows with the number of points.
		Log.v(TAG, string);

		return string;
	}

	/**
	 * The first point becomes a move-to and every later point a cubic curve with control points
	 * (x1,y1), (x2,y2) ending at (x,y); z closes the outline. For points (1,2) and then x1,y1=3,4,
	 * x2,y2=5,6, x,y=7,8 the data is "M1,2 C3,4 5,6 7,8z".
	 */
	private String exportSvgPath(CutoutPath _path)
	{
		int i = 0;
		String string = "    <path class=\"path\" d=\"";
		for (CutoutPoint point : _path.getPoints())
		{
			if (i == 0)
			{
				string += "M" + point.x + "," + point.y;
			}
			else
			{
				string += " C" + point.x1 + "," + point.y1 + " " + point.x2 + "," + point.y2 + " " + point.x + "," + point.y;
			}
			i++;
		}
		string += "z\"/>";

		return string;
	}

	private void printFreeRam() {
	}

	/**
	 * gets the path to which the composition was saved before
	 * @return empty string if composition was not saved yet
	 */
	public String getLastCompositionPath() {
		return lastCompositionPath;
	}

	public interface OnCompositionSaverListener {
		public void onCompositionSaved();
	}
}
