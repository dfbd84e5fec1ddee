/*
 * Robolectric tests that add an image to a shot photo, transform it, and check the merged result
 * by its pixel colours. setUp launches the activity and shoots, using helpers from SaveTest.
 * Images from the gallery or a camera app come back through startActivityForResult. The test
 * answers these itself with receiveResult while the launcher is paused and stopped, then resumes
 * it with a new preview. Drags and the brightness and blend mode panels change the image before
 * Done merges it. Other tests run a cut-out round trip through EditLayerActivity, check the editor
 * label's size, a mirror matrix, and the limits and wrapping of the control panels.
 */
package net.dorlavia.activity;

import static net.dorlavia.activity.SaveTest.RED;
import static net.dorlavia.activity.SaveTest.assertColor;
import static net.dorlavia.activity.SaveTest.cutSquare;
import static net.dorlavia.activity.SaveTest.drag;
import static net.dorlavia.activity.SaveTest.popup;
import static net.dorlavia.activity.SaveTest.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.dorlavia.Host;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.DraggableBitmap;
import net.dorlavia.lib.TransformableBitmap;
import net.dorlavia.lib.ViewController;
import net.dorlavia.util.Globals;
import net.dorlavia.view.BlendModeControl;
import net.dorlavia.view.BrightnessControl;
import net.dorlavia.view.MenuView;
import net.dorlavia.view.TwoButtonControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Adding an image and transforming it, cutting it out in EditLayerActivity, and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class AddImageTest {

	/**
	 * The controller and activity are rebuilt for each test in setUp and are shared by the helpers
	 * below.
	 */
	private ActivityController<? extends BaseCameraActivity> controller;
	private BaseCameraActivity a;

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
		controller = Host.launch(null);
		a = controller.get();
		// Every test starts with a photo in the composition. Untouched pixels read as
		// SaveTest.RED.
		shoot(a);
	}

	/** A JPEG, top half green, bottom half blue. */
	private static File twoColourJpeg(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The whole bitmap is erased to blue first, then the clip limits the green fill to the top
		// half.
		bitmap.eraseColor(Color.BLUE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width, height / 2);
		canvas.drawColor(Color.GREEN);
		// Every call writes the same cache file and overwrites the previous one.
		File file = new File(Host.context().getCacheDir(), "two.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** Add image, then the popup's button; returns what the launcher started for a result. */
	private IntentForResult addImageFrom(int buttonId) {
		a.viewController.menuView.getImportImageButton().performClick();
		// Nothing was copied, so the clipboard's icon and words are hidden.
		assertFalse(popup().getContentView().findViewById(R.id.popup_dialog_import_image_tb_clipboard).isShown());
		popup().getContentView().findViewById(buttonId).performClick();
		// The result is null if the button started no activity for a result.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The launcher pauses for the other activity, gets its result and resumes with a new preview. */
	private void returnResult(IntentForResult started, Intent data) {
		// Pausing and stopping before receiveResult, then restarting and resuming, follows
		// Android's order of delivering a result before onResume. A new preview must be started
		// afterwards.
		controller.pause().stop();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
		controller.restart().resume();
		Host.startPreview(a);
	}

	private IntentForResult addFromGallery(File file) {
		IntentForResult pick = addImageFrom(R.id.popup_dialog_import_image_btn_gallery);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(BaseCameraActivity.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY, pick.requestCode);
		// The gallery result carries the picked file as a file Uri in the intent's data.
		returnResult(pick, new Intent().setData(Uri.fromFile(file)));
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE, a.getCurrentMode());
		return pick;
	}

	/**
	 * Only direct children of the root layout are searched. The first view of the type is
	 * returned, or null when there is none.
	 */
	private <T extends View> T find(Class<T> type) {
		ViewGroup root = (ViewGroup) a.viewController.getRootLayout();
		for (int i = 0; i < root.getChildCount(); i++) {
			if (type.isInstance(root.getChildAt(i))) {
				return type.cast(root.getChildAt(i));
			}
		}
		return null;
	}

	private static void press(TwoButtonControl control, int buttonId, int times) {
		for (int i = 0; i < times; i++) {
			// Each press is a separate click, so range limits and wrapping apply step by step.
			control.findViewById(buttonId).performClick();
		}
	}

	private static String value(TwoButtonControl control) {
		return ((TextView) control.findViewById(R.id.popup_dialog_tb_value)).getText().toString();
	}

	@Test
	public void addFromGalleryTransformAndMerge() throws Exception {
		addFromGallery(twoColourJpeg(640, 480));
		MenuView menu = a.viewController.menuView;
		TransformableBitmap image = a.viewController.overlayView.getLoadedTransformableBitmap();
		// The loaded bitmap keeps the JPEG's own 640-pixel width.
		assertEquals(640, image.getBitmap().getWidth());
		// The picture (1280x960) shows at (80,0) at half size; the image sits at its centre.
		drag(a, 400, 240, 450, 240);
		drag(a, 610, 360, 530, 300);
		drag(a, 370, 300, 390, 160);
		// At half size the first drag's 50 screen pixels are 100 picture pixels, which moves the
		// image from x 640 to 740. The next two drags leave it 320 wide and turned by 90 degrees.
		assertEquals(740, image.getDraggableBitmap().getOffsetX(), 0.5);
		assertEquals(320, image.getDraggableBitmap().getWidth(), 0.5);
		assertEquals(90, image.getDraggableBitmap().getRotation(), 0.5);
		menu.getMirrorButton().performClick();
		menu.getSwitchLayersButton().performClick();
		assertFalse(a.viewController.overlayView.isLoadedImageOnTop());
		// A second switch puts the image back on top before merging.
		menu.getSwitchLayersButton().performClick();
		menu.getBrightnessButton().performClick();
		press(find(BrightnessControl.class), R.id.popup_dialog_tb_minus, 5);
		menu.getBlendModeButton().performClick();
		press(find(BlendModeControl.class), R.id.popup_dialog_tb_plus, 1);
		// One plus press from Normal selects Screen.
		assertEquals("Screen", value(find(BlendModeControl.class)));
		menu.getDoneButton().performClick();
		Host.idle();

		assertEquals(BaseCameraActivity.MODE_CUTOUT, a.getCurrentMode());
		Bitmap composition = a.composition.getBitmap();
		// Centre (740,480), 240 wide and 320 high once turned; mirrored, green is left. Dimmed
		// (factor e^-0.25) and screened over the red photo.
		int greenScreened = Color.rgb(200, 208, 40);
		// Turned by 90 degrees, the 320x240 image spans x 620 to 860 and y 320 to 640 around
		// (740,480). Being mirrored, x 680 is green and x 800 is blue, both screened. Points x 560
		// and 880 lie outside, so they keep the photo's red.
		assertColor(greenScreened, composition.getPixel(680, 480));
		assertColor(greenScreened, composition.getPixel(700, 625));
		assertColor(Color.rgb(200, 40, 208), composition.getPixel(800, 480));
		assertColor(RED, composition.getPixel(560, 480));
		assertColor(RED, composition.getPixel(880, 480));
	}

	@Test
	public void cameraAppImageCancelOrUnderTheCut() throws Exception {
		// The photo gets the closed square (400,300)-(800,700) cut into it.
		cutSquare(a);
		File blue = Host.writeJpeg("blue.jpg", Color.BLUE);
		// Round 0 adds an image and cancels it, and round 1 adds it again and keeps it.
		for (int round = 0; round < 2; round++) {
			IntentForResult capture = addImageFrom(R.id.popup_dialog_import_image_btn_camera);
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			assertEquals(BaseCameraActivity.REQUEST_CODE_PICK_IMAGE_FROM_CAMERA, capture.requestCode);
			Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertEquals(new File(Globals.getTempFilePath()), new File(output.getPath()));
			// The test plays the camera app by writing the blue JPEG to the EXTRA_OUTPUT file. The
			// result intent is null because the image is read from that file.
			Files.copy(blue.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			returnResult(capture, null);
			assertEquals(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE, a.getCurrentMode());
			if (round == 0) {
				a.viewController.menuView.getCancelButton().performClick();
				assertNull(a.viewController.overlayView.getLoadedTransformableBitmap());
				assertEquals(BaseCameraActivity.MODE_CUTOUT, a.getCurrentMode());
				// Cancelling leaves the composition untouched, so the centre of the square is
				// still red.
				assertColor(RED, a.composition.getBitmap().getPixel(600, 500));
			}
		}
		// Invert selection gives its place to the blend mode button.
		assertEquals(View.VISIBLE, a.viewController.menuView.getBlendModeButton().getVisibility());
		// The invert selection button is hidden while the blend mode button shows in its place.
		assertEquals(View.GONE, a.viewController.menuView.getInvertSelectionButton().getVisibility());
		// Under the photo, the image fills only the cut square (400,300)-(800,700).
		a.viewController.menuView.getSwitchLayersButton().performClick();
		a.viewController.menuView.getDoneButton().performClick();
		Bitmap composition = a.composition.getBitmap();
		// Placed under the photo, the image shows only through the cut square: (600,500) inside is
		// blue, and the points outside stay red.
		assertColor(Color.BLUE, composition.getPixel(600, 500));
		assertColor(RED, composition.getPixel(900, 500));
		assertColor(RED, composition.getPixel(100, 100));
	}

	@Test
	public void cutOutTheAddedImage() throws Exception {
		// A portrait picture, held at its own size.
		File picture = twoColourJpeg(300, 400);
		addFromGallery(picture);
		drag(a, 400, 240, 450, 240);
		// The shown width is recorded so it can be checked to survive the cut-out round trip.
		float shownWidth = a.viewController.overlayView.getLoadedTransformableBitmap().getDraggableBitmap().getWidth();
		a.viewController.menuView.getCutoutButton().performClick();
		IntentForResult cutout = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EditLayerActivity.class.getName(), cutout.intent.getComponent().getClassName());
		assertEquals(BaseCameraActivity.REQUEST_CODE_CUTOUT, cutout.requestCode);
		// EditLayerActivity receives the original picture's Uri, so it works on the full-size file
		// rather than on the shown copy.
		assertEquals(Uri.fromFile(picture), cutout.intent.getParcelableExtra("load_image"));

		controller.pause().stop();
		// The editor is built from the very intent the launcher started, while the launcher is
		// stopped.
		EditLayerActivity edit = Robolectric.buildActivity(EditLayerActivity.class, cutout.intent).setup().get();
		Host.startPreview(edit);
		cutSquare(edit);
		edit.viewController.menuView.getDoneButton().performClick();
		assertTrue(Host.idleUntil(edit::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		String path = result.getStringExtra(BaseCameraActivity.EXTRA_IMAGE_TO_LOAD_PATH);
		// The cut-out is written as cutoutCam_ followed by digits and .png, in the cutout
		// directory.
		assertTrue(path, path.matches(Globals.getCutoutDirectoryPath() + "cutoutCam_\\d+\\.png"));
		// The picture's size and whole; shown 360x480 at (220,0), the square is (50,125)-(217,292).
		Bitmap png = BitmapFactory.decodeFile(path);
		assertEquals(300, png.getWidth());
		assertEquals(400, png.getHeight());
		// Inside the cut square the pixels are transparent, and outside them the picture keeps
		// green on top and blue at the bottom.
		assertEquals(0, Color.alpha(png.getPixel(130, 200)));
		assertColor(Color.GREEN, png.getPixel(20, 20));
		assertColor(Color.BLUE, png.getPixel(150, 390));

		// The result is fed back in the same pause, result and resume order as returnResult.
		shadowOf(a).receiveResult(cutout.intent, Activity.RESULT_OK, result);
		controller.restart().resume();
		Host.startPreview(a);
		// The cut-out image replaces the one being transformed, which keeps its place.
		TransformableBitmap image = a.viewController.overlayView.getLoadedTransformableBitmap();
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE, a.getCurrentMode());
		assertEquals(0, Color.alpha(image.getBitmap().getPixel(130, 200)));
		// Only the bitmap is swapped: the width and the 740 offset from before the cut-out remain.
		assertEquals(shownWidth, image.getDraggableBitmap().getWidth(), 0.5);
		assertEquals(740, image.getDraggableBitmap().getOffsetX(), 0.5);
	}

	@Test
	@Config(qualifiers = "+xhdpi")
	public void editorLabelIsAsLargeAsItsDimension() throws Exception {
		// The editor is built without an intent. Under xhdpi, getDimension gives pixels, so the
		// label's pixel text size must match it within 0.5.
		EditLayerActivity edit = Robolectric.buildActivity(EditLayerActivity.class).setup().get();
		Field label = ViewController.class.getDeclaredField("labelView");
		label.setAccessible(true);
		assertEquals(edit.getResources().getDimension(R.dimen.activity_label_text_size),
				((TextView) label.get(edit.viewController)).getTextSize(), 0.5);
	}

	@Test
	public void mirrorFlipsTheImageAxisThatLiesAcrossTheScreen() {
		// Turned by 180 on a device at 270, 450 in all: the image's vertical axis lies across.
		DraggableBitmap image = new DraggableBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888),
				new Matrix(), new Matrix(), null);
		image.setRotation(180);
		// The image's rotation of 180 plus the device's 270 makes 450 degrees, which is 90 modulo
		// 360. The flip therefore acts on the image axis that lies across the screen.
		image.toggleFlip(270);
		float[] corner = { 0, 0 };
		image.getTransformMatrix().mapPoints(corner);
		assertEquals(50, corner[0], 0.01);
		// With both matrices starting as identity, the corner (0,0) must map to (50,-25).
		assertEquals(-25, corner[1], 0.01);
	}

	@Test
	public void controlPanelLimitsAndWrap() throws Exception {
		addFromGallery(Host.writeJpeg("green.jpg", Color.GREEN));
		a.viewController.menuView.getBrightnessButton().performClick();
		BrightnessControl brightness = find(BrightnessControl.class);
		// 55 plus presses stop at the upper limit of 50.
		press(brightness, R.id.popup_dialog_tb_plus, 55);
		assertEquals("50", value(brightness));
		// 105 minus presses from 50 would reach -55, but the value stops at -50.
		press(brightness, R.id.popup_dialog_tb_minus, 105);
		assertEquals("-50", value(brightness));

		a.viewController.menuView.getBlendModeButton().performClick();
		BlendModeControl blend = find(BlendModeControl.class);
		press(blend, R.id.popup_dialog_tb_minus, 1);
		// One minus press from Normal wraps to the last mode, On Top, which is PorterDuff
		// DST_ATOP.
		assertEquals("On Top", value(blend));
		assertEquals(PorterDuff.Mode.DST_ATOP, blend.getCurrentMode());
		press(blend, R.id.popup_dialog_tb_plus, 1);
		assertEquals("Normal", value(blend));
		// One plus press from On Top wraps back to Normal, which leaves the overlay with a null
		// blend mode.
		assertNull(a.viewController.overlayView.getBlendMode());

		// Done resets both panels for the next image.
		a.viewController.menuView.getDoneButton().performClick();
		// The same BrightnessControl instance reads 0 after Done, because Done resets it.
		assertEquals("0", value(brightness));
	}
}
