package net.dorlavia.lib;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera's live preview. openCamera() opens the current camera (the back one first) with its
 * largest picture size; once the surface is there and has a size, the preview runs and the
 * callback hears where the picture shows in the view and the divisor that brings the picture down
 * to the working size (the composition's size is the picture size / divisor).
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "Preview";

	/**
	 * Layers of working-image size that the screen holds at once: the composition, the decoded
	 * photo, an image being transformed and the copy made when saving.
	 */
	private static final int WORKING_IMAGE_LAYERS = 4;

	public interface PreviewCallback {
		public void onPreviewReady(int x, int y, int width, int height, int realPictureWidth, int realPictureHeight, int scalingDivisor);

		public void onPreviewStart();
	}

	public Camera camera;

	private final PreviewCallback callback;
	private int cameraId;
	private boolean hasSurface = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	private Camera.Size highestCameraSize;
	private Camera.Size bestPictureSize;
	private Camera.Size bestPreviewSize;
	private int previewLeft;
	private int previewTop;
	private int downscalingFactor = 1;

	public Preview(Context context, PreviewCallback callback) {
		super(context);
		this.callback = callback;
		cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		if (cameraId < 0) {
			cameraId = 0;
		}
		getHolder().addCallback(this);
	}

	/**
	 * The id of the first camera facing that way, or -1.
	 */
	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Opens the current camera with its largest picture size and the largest preview size of the
	 * same aspect (else the largest one). If the camera cannot be opened, camera stays null. If
	 * the surface is already there, the preview starts and is reported at once.
	 */
	public void openCamera() {
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e(TAG, "camera " + cameraId + " could not be opened", e);
			camera = null;
			return;
		}

		Camera.Parameters parameters = camera.getParameters();
		highestCameraSize = getLargest(parameters.getSupportedPictureSizes());
		bestPictureSize = highestCameraSize;

		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		bestPreviewSize = null;
		for (Camera.Size size : previewSizes) {
			// Same aspect: width / height equal, compared without division.
			if ((long) size.width * bestPictureSize.height == (long) size.height * bestPictureSize.width
					&& (bestPreviewSize == null || size.width * size.height > bestPreviewSize.width * bestPreviewSize.height)) {
				bestPreviewSize = size;
			}
		}
		if (bestPreviewSize == null) {
			bestPreviewSize = getLargest(previewSizes);
		}

		parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
		parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		camera.setParameters(parameters);

		if (hasSurface) {
			startPreview();
			if (surfaceWidth > 0 && surfaceHeight > 0) {
				reportPreview();
			}
		}
	}

	private static Camera.Size getLargest(List<Camera.Size> sizes) {
		Camera.Size largest = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		return largest;
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e(TAG, "preview display could not be set", e);
		}
		camera.startPreview();
	}

	/**
	 * Fits the picture's aspect into the surface, centred, and works out the divisor: the smallest
	 * power of two with which WORKING_IMAGE_LAYERS layers of the divided picture (4 bytes a pixel)
	 * take at most half of the heap. For example, a 3264x2448 picture with a 64 MB heap gets 2
	 * (4 layers of 1632x1224 take 32 MB).
	 */
	private void reportPreview() {
		if (camera == null) {
			return;
		}
		int pictureWidth = bestPictureSize.width;
		int pictureHeight = bestPictureSize.height;

		int width;
		int height;
		if ((long) surfaceWidth * pictureHeight > (long) surfaceHeight * pictureWidth) {
			// The surface is wider than the picture: full height, bars left and right.
			height = surfaceHeight;
			width = surfaceHeight * pictureWidth / pictureHeight;
		} else {
			width = surfaceWidth;
			height = surfaceWidth * pictureHeight / pictureWidth;
		}
		previewLeft = (surfaceWidth - width) / 2;
		previewTop = (surfaceHeight - height) / 2;

		long budget = Runtime.getRuntime().maxMemory() / 2;
		downscalingFactor = 1;
		while ((long) (pictureWidth / downscalingFactor) * (pictureHeight / downscalingFactor) * 4 * WORKING_IMAGE_LAYERS > budget) {
			downscalingFactor *= 2;
		}

		callback.onPreviewReady(previewLeft, previewTop, width, height, pictureWidth, pictureHeight, downscalingFactor);
		callback.onPreviewStart();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		reportPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Reopens with the camera facing the other way, if there is one.
	 */
	public void switchCamera() {
		int otherId = findCamera(getCameraType() == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		if (otherId < 0) {
			return;
		}
		releaseCamera();
		cameraId = otherId;
		openCamera();
	}

	/**
	 * Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
	 */
	public int getCameraType() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing;
	}

	public int getPreviewLeft() {
		return previewLeft;
	}

	public int getPreviewTop() {
		return previewTop;
	}

	public Camera.Size getBestPictureSize() {
		return bestPictureSize;
	}

	public Camera.Size getBestPreviewSize() {
		return bestPreviewSize;
	}

	/**
	 * The largest picture size the camera offers.
	 */
	public Camera.Size getHighestCameraSize() {
		return highestCameraSize;
	}

	public int getWorkingImageWidth() {
		return bestPictureSize.width / downscalingFactor;
	}

	public int getWorkingImageHeight() {
		return bestPictureSize.height / downscalingFactor;
	}

	public int getDownscalingFactor() {
		return downscalingFactor;
	}
}
