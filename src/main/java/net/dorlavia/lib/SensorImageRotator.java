package net.dorlavia.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.util.ArrayList;

import net.dorlavia.util.BitmapTools;

/**
 * Follows the angle at which the device is held. The quantized angle (0, 90, 180 or 270) is
 * clockwise relative to the screen's content: views turned by minus that angle stand upright,
 * and saved images are turned by it.
 */
public class SensorImageRotator {
	private final WindowManager windowManager;
	private final OrientationEventListener orientationEventListener;
	private final ArrayList<OrientationChangedListener> listeners = new ArrayList<OrientationChangedListener>();
	private int orientation = 0;
	private int degreesQuantized = 0;

	public interface OrientationChangedListener {
		void orientationChanged(int newDegree);
	}

	public SensorImageRotator(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		orientationEventListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int _orientation) {
				if (_orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				orientation = _orientation;
				// The sensor's 0 is the device's natural position; adding the display rotation
				// makes the angle relative to the screen's content.
				int relative = (orientation + getDefaultDisplayOrientation()) % 360;
				int quantized = ((relative + 45) / 90 * 90) % 360;
				if (quantized != degreesQuantized) {
					degreesQuantized = quantized;
					for (OrientationChangedListener listener : listeners) {
						listener.orientationChanged(degreesQuantized);
					}
				}
			}
		};
	}

	public void enable() {
		orientationEventListener.enable();
	}

	public void disable() {
		orientationEventListener.disable();
	}

	/**
	 * The last angle the sensor reported, 0 to 359, 0 before any report.
	 */
	public int getOrientation() {
		return orientation;
	}

	public int getDegreesQuantized() {
		return degreesQuantized;
	}

	/**
	 * The rotation of the default display in degrees (0, 90, 180 or 270).
	 */
	public int getDefaultDisplayOrientation() {
		return windowManager.getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * The listener is told the current angle at once, so it is turned right from the start.
	 */
	public void addOrientationChangedListener(OrientationChangedListener listener) {
		listeners.add(listener);
		listener.orientationChanged(degreesQuantized);
	}

	public void removeOrientationChangedListener(OrientationChangedListener listener) {
		listeners.remove(listener);
	}

	public Bitmap cropAndRotateBitmap(Bitmap bitmap, Rect rect) {
		return BitmapTools.cropAndRotateBitmap(bitmap, rect, degreesQuantized);
	}

	public Bitmap rotateBitmap(Bitmap bitmap) {
		return BitmapTools.cropAndRotateBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), degreesQuantized);
	}
}
