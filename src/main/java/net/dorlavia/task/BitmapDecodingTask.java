package net.dorlavia.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Decodes the camera's JPEG off the UI thread into a mutable ARGB_8888 bitmap of exactly width x
 * height (the composition's size) and hands it to the listener on the UI thread. The picture keeps
 * the camera's orientation, as the preview and the composition do; the front camera's picture is
 * mirrored left to right, as its preview shows it. When decoding fails the listener still gets a
 * blank bitmap of that size, with the exception and its message.
 */
public class BitmapDecodingTask extends AsyncTask<byte[], Integer, Bitmap> {
	private static final String TAG = "BitmapDecodingTask";

	private final int width;
	private final int height;
	private final BitmapDecodingListener listener;
	private final int cameraType;
	private Exception exception = null;

	public interface BitmapDecodingListener {
		public void onBitmapDecoded(Bitmap photo, Exception exception, String exceptionText);
	}

	/**
	 * @param _cameraType Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT
	 */
	public BitmapDecodingTask(int _width, int _height, BitmapDecodingListener _listener, int _cameraType) {
		width = _width;
		height = _height;
		listener = _listener;
		cameraType = _cameraType;
	}

	@Override
	protected Bitmap doInBackground(byte[]... params) {
		byte[] jpeg = params[0];
		try {
			if (jpeg == null || jpeg.length == 0) {
				throw new IOException("The camera delivered no picture.");
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				throw new IOException("The camera's picture could not be read.");
			}

			// The largest power of two that still leaves the picture at least width x height.
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			if (decoded == null) {
				throw new IOException("The camera's picture could not be decoded.");
			}

			Matrix matrix = new Matrix();
			matrix.setScale((float) width / decoded.getWidth(), (float) height / decoded.getHeight());
			if (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				matrix.postScale(-1, 1, width / 2f, 0);
			}
			Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(photo).drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
			decoded.recycle();
			return photo;

		} catch (Exception e) {
			Log.e(TAG, "decoding failed", e);
			exception = e;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decoding failed", e);
			exception = new Exception("Not enough memory to decode the picture.", e);
		}
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onPostExecute(Bitmap photo) {
		listener.onBitmapDecoded(photo, exception, exception == null ? null : exception.getMessage());
	}
}
