/*
 * Each test launches the camera screen through Host, shoots through the camera shadow, cuts by
 * tapping screen pixels on the touch view, then clicks Save and pumps the looper until the save
 * has called back. Saved files are then decoded and compared by channel with a tolerance, since
 * JPEG changes colours slightly. The last test drives CompositionSaver directly on a small
 * composition to check PNG output, and builds paths by hand to check SVG export.
 */
package net.dorlavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.dorlavia.Host;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.data.Shape;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.Tools;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.task.CompositionSaver;
import net.dorlavia.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Saving, also for an IMAGE_CAPTURE caller, sharing the saved image, and CompositionSaver's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class SaveTest {

	/**
	 * Colour a shot gives unless setPictureFile names another picture; only ever compared within
	 * assertColor's tolerance.
	 */
	static final int RED = Color.rgb(200, 40, 40);

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
	}

	// Helpers shared with AddImageTest. The 1280x960 picture shows at (80,0) scaled by 1/2.

	static void touch(BaseCameraActivity a, int action, float x, float y) {
		// Coordinates are raw touch-view pixels, with no mapping from picture pixels.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		a.viewController.touchView.dispatchTouchEvent(event);
		// dispatchTouchEvent handles the event before returning, so it can be recycled at once.
		event.recycle();
	}

	static void tap(BaseCameraActivity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		Host.idle();
	}

	/** A drag whose first reported point (past the touch slop) is (x0,y0). */
	static void drag(BaseCameraActivity a, float x0, float y0, float x1, float y1) {
		// The down point sits 20 px left of (x0,y0), so the first move leaves the touch slop and
		// the path starts at (x0,y0), not at the down point.
		touch(a, MotionEvent.ACTION_DOWN, x0 - 20, y0);
		touch(a, MotionEvent.ACTION_MOVE, x0, y0);
		touch(a, MotionEvent.ACTION_MOVE, x1, y1);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
		Host.idle();
	}

	/** Taps the closed square (400,300)-(800,700) in picture pixels. */
	static void cutSquare(BaseCameraActivity a) {
		// Each point is a picture corner mapped as x/2+80, y/2: (400,300) becomes (280,150) and
		// (800,700) becomes (480,350); the fifth tap repeats the first corner.
		for (float[] p : new float[][] { { 280, 150 }, { 480, 150 }, { 480, 350 }, { 280, 350 }, { 280, 150 } }) {
			tap(a, p[0], p[1]);
		}
		// Fails here, before any save, if the mapping no longer closes the path.
		assertTrue(a.composition.getPathManager().lastPathClosed());
	}

	static void shoot(BaseCameraActivity a) throws Exception {
		a.viewController.menuView.getShootButton().performClick();
		// saving must already be true after the click, proving the shot started before the wait.
		assertTrue(a.saving);
		assertTrue(Host.idleUntil(() -> !a.saving));
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void assertColor(int expected, int actual) {
		// Alpha is compared too, so a transparent pixel fails against an opaque expected colour;
		// each channel may differ by up to 12.
		int[] e = { Color.alpha(expected), Color.red(expected), Color.green(expected), Color.blue(expected) };
		int[] g = { Color.alpha(actual), Color.red(actual), Color.green(actual), Color.blue(actual) };
		for (int i = 0; i < 4; i++) {
			assertTrue("expected " + Arrays.toString(e) + " got " + Arrays.toString(g), Math.abs(e[i] - g[i]) <= 12);
		}
	}

	/** Clicks Save and waits until the saver has called back: the offer to share, or finished. */
	static String save(BaseCameraActivity a) throws Exception {
		a.viewController.menuView.getSaveImageButton().performClick();
		// Waits for either outcome: a normal launch shows the share DialogPopup, an IMAGE_CAPTURE
		// launch finishes instead.
		assertTrue(Host.idleUntil(() -> popup() instanceof DialogPopup || a.isFinishing()));
		// Gives an empty string if the saver wrote no path.
		return Tools.getPreference("lastCompositionPath", "", a);
	}

	@Test
	public void saveWritesJpegSvgAndPreference() throws Exception {
		BaseCameraActivity a = Host.launch(null).get();
		shoot(a);
		cutSquare(a);
		// The second shot fills only the cut square, so the saved JPEG is green at (600,500)
		// inside it and red at (100,100) outside.
		CameraDeviceShadow.setPictureFile(Host.writeJpeg("green.jpg", Color.GREEN));
		shoot(a);
		String path = save(a);

		assertTrue(path, path.matches(Globals.getCompositionDirectoryPath() + "cutoutCam_\\d+\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		assertEquals(1280, saved.getWidth());
		assertColor(Color.GREEN, saved.getPixel(600, 500));
		assertColor(RED, saved.getPixel(100, 100));
		File[] svgs = new File(Globals.getCompositionDirectoryPath() + "svg").listFiles();
		assertEquals(1, svgs.length);
		String svg = new String(Files.readAllBytes(svgs[0].toPath()));
		// The path starts with M at the square's first corner in picture pixels, then one or more
		// C segments, then z.
		assertTrue(svg, svg.matches("(?s).*<svg>\\s*<path class=\"path\" d=\"M400\\.0,300\\.0( C[-\\d., ]+)+z\"/>.*"));
		// Saved, the launcher offers sharing; "no" starts nothing.
		popup().getContentView().findViewById(R.id.popup_dialog_tb_no).performClick();
		// Declining the offer must start no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void imageCaptureCallerGetsTheImage() throws Exception {
		File out = new File(Host.context().getCacheDir(), "out.jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(Host.context(), Host.launcherClass());
		// With EXTRA_OUTPUT the image goes to that file, which is decoded below.
		BaseCameraActivity a = Host.launch(new Intent(capture).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out))).get();
		shoot(a);
		save(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// (640,480) is the centre of the 1280x960 picture.
		assertColor(RED, BitmapFactory.decodeFile(out.getPath()).getPixel(640, 480));

		// The same capture without EXTRA_OUTPUT: the image comes back as a full 1280-wide bitmap
		// in the result's data extra.
		a = Host.launch(capture).get();
		shoot(a);
		save(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Bitmap data = shadowOf(a).getResultIntent().getParcelableExtra("data");
		assertEquals(1280, data.getWidth());
		assertColor(RED, data.getPixel(640, 480));
	}

	@Test
	public void shareSavedCutout() throws Exception {
		BaseCameraActivity a = Host.launch(null).get();
		shoot(a);
		cutSquare(a);
		// Inverting keeps the inside of the square, so the save becomes a PNG in the cutout
		// directory.
		a.viewController.menuView.getInvertSelectionButton().performClick();
		String path = save(a);

		// Only the inside of the square is kept, so the PNG is cropped to it.
		assertTrue(path, path.matches(Globals.getCutoutDirectoryPath() + "cutoutCam_\\d+\\.png"));
		Bitmap png = BitmapFactory.decodeFile(path);
		// The square is 400 picture pixels wide, so 380 to 480 allows for the edge and any padding
		// of the crop.
		assertTrue(png.getWidth() < 480 && png.getWidth() > 380 && png.getHeight() < 480);
		assertColor(RED, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));

		popup().getContentView().findViewById(R.id.popup_dialog_tb_yes).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The share points at the saved file itself through a file-scheme URI.
		assertEquals("file", stream.getScheme());
		assertEquals(new File(path), new File(stream.getPath()));
	}

	@Test
	public void saverFormatsAndSvg() throws Exception {
		BaseCameraActivity a = Host.launch(null).get();
		CompositionSaver saver = new CompositionSaver(a, null);
		CutoutComposition composition = new CutoutComposition(a, a);
		// A 40x30 composition filled blue and holding no paths, so nothing in it is transparent.
		composition.init(40, 30);
		composition.getBitmap().eraseColor(Color.BLUE);
		// PNG by preference: opaque, so into cutoutcam/ itself, uncropped.
		saver.setDefaultImageFormat("PNG");
		saver.saveImageAsync(composition);
		// The preference is written once the file is.
		assertTrue(Host.idleUntil(() -> !Tools.getPreference("lastCompositionPath", "", a).isEmpty()));
		String path = saver.getLastCompositionPath();
		assertTrue(path, path.matches(Globals.getCompositionDirectoryPath() + "cutoutCam_\\d+\\.png"));
		Bitmap png = BitmapFactory.decodeFile(path);
		assertEquals(40, png.getWidth());
		// (20,15) is the centre of the 40x30 image.
		assertColor(Color.BLUE, png.getPixel(20, 15));

		// SVG: shapes without paths are left out; M for the first point, C with controls after.
		CutoutPath path1 = new CutoutPath();
		path1.addPoint(new CutoutPoint(1, 2));
		CutoutPoint second = new CutoutPoint(7, 8);
		// x1,y1 and x2,y2 on the second point are its two curve controls, written before its end
		// point, hence C3.0,4.0 5.0,6.0 7.0,8.0.
		second.x1 = 3;
		second.y1 = 4;
		second.x2 = 5;
		second.y2 = 6;
		path1.addPoint(second);
		Shape shape = new Shape();
		shape.addPaths(new ArrayList<>(Arrays.asList(path1)));
		String svg = saver.exportToSvg(new ArrayList<>(Arrays.asList(new Shape(), shape)));
		// The empty Shape comes first and must add nothing; split with limit -1 counts exactly one
		// <svg> tag.
		assertEquals(1, svg.split("<svg>", -1).length - 1);
		assertTrue(svg, svg.contains("d=\"M1.0,2.0 C3.0,4.0 5.0,6.0 7.0,8.0z\""));
		// An empty list still gives a document, only without any path element.
		assertFalse(saver.exportToSvg(new ArrayList<>()).contains("<path"));
	}
}
