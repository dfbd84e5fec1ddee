package net.dorlavia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.task.BitmapSaveTask;
import net.dorlavia.util.BitmapTools;
import net.dorlavia.util.Static;
import net.dorlavia.view.EditLayerMenuView;

/**
 * Cuts out the image given in Static.EXTRA_LOAD_IMAGE. Done saves what the screen shows as a PNG
 * and returns its path in EXTRA_IMAGE_TO_LOAD_PATH.
 */
public class EditLayerActivity extends BaseCameraActivity {

	private int imageWidth;
	private int imageHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!stats.crashed) {
			EditLayerMenuView menuView = new EditLayerMenuView(this, this, composition.getPathManager());
			setContentView(viewController.createContentView(this, composition, menuView, this));
			imageSaver.getSensorImageRotator().addOrientationChangedListener(menuView);
			viewController.enableCutoutOnlyMode();
			viewController.setLabel(R.string.activity_edit_layer_label);
		}
	}

	/**
	 * The image is worked on at the size that the launcher holds it in (the same bounds), and
	 * shown at its own aspect ratio, centred in the preview's area.
	 */
	@Override
	public void onPreviewReady(int x, int y, int width, int height, int realPictureWidth, int realPictureHeight, int scalingDivisor) {
		Bitmap image = null;
		if (imageWidth == 0) {
			Uri uri = getIntent().getParcelableExtra(Static.EXTRA_LOAD_IMAGE);
			image = BitmapTools.loadImageFromUri(this, uri, realPictureWidth / scalingDivisor, realPictureHeight / scalingDivisor);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		int portWidth = Math.min(width, height * imageWidth / imageHeight);
		int portHeight = portWidth * imageHeight / imageWidth;
		super.onPreviewReady(x + (width - portWidth) / 2, y + (height - portHeight) / 2, portWidth, portHeight,
				imageWidth, imageHeight, 1);

		// The image goes into the composition once, as a shot does.
		if (image != null) {
			onBitmapDecoded(image, null, null);
		}
	}

	@Override
	public void onDoneButtonClicked() {
		if (getCurrentMode() == MODE_CUTOUT && composition.getPathManager().getPaths().size() > 0
				&& composition.getPathManager().lastPathClosed()) {
			viewController.showProgressBar();
			composition.drawCutoutAreasTransparent();

			new BitmapSaveTask(this, new BitmapSaveTask.OnBitmapSaveListener() {
				@Override
				public void onBitmapSaved(String imagePath) {
					viewController.hideProgressBar();
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_TO_LOAD_PATH, imagePath));
					finish();
				}
			}).execute(composition.getBitmap());
		} else {
			super.onDoneButtonClicked();
		}
	}
}
