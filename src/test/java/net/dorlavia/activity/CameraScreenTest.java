package net.dorlavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import java.io.File;
import java.time.Duration;

import net.dorlavia.Host;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.lib.CutoutPathManager;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.popup.ImportImageDialogPopup;
import net.dorlavia.view.IconButton;
import net.dorlavia.view.MenuView;
import net.dorlavia.view.OverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Shooting, cutting out, editing a path, a new image and copying a region, as a user does them on
 * the launcher: buttons, touches on the touch view, popups. Places are given in composition pixels
 * (1280x960, shown at half size) and turned into touches the way the screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class CameraScreenTest {

	private static final int RED = Color.rgb(200, 40, 40);
	private static final float[] SQUARE = { 400, 300, 800, 300, 800, 600, 400, 600 };

	private BaseCameraActivity a;
	private MenuView menu;
	private CutoutPathManager paths;

	@Before
	public void start() throws Exception {
		Host.reset(false);
		a = Host.launch(null).get();
		menu = a.viewController.menuView;
		paths = a.composition.getPathManager();
	}

	@Test
	public void shootFillsCompositionThenOnlyTheCutArea() throws Exception {
		shoot();
		assertColor(RED, a.composition.getBitmap().getPixel(20, 20));
		assertColor(RED, a.composition.getBitmap().getPixel(1260, 940));

		polygon(SQUARE);
		// A picture that fails leaves the camera ready for the next press.
		CameraDeviceShadow.setPictureFile(new File(Host.context().getCacheDir(), "missing.jpg"));
		click(menu.getShootButton());
		assertFalse(a.saving);
		CameraDeviceShadow.setPictureFile(Host.writeJpeg("green.jpg", Color.GREEN));
		shoot();
		assertColor(Color.GREEN, a.composition.getBitmap().getPixel(600, 450));
		assertColor(RED, a.composition.getBitmap().getPixel(300, 450));
		assertColor(RED, a.composition.getBitmap().getPixel(600, 700));
		assertTrue(paths.getPaths().isEmpty());
	}

	@Test
	public void cutOutByDragAndTapsWithUndoAndInvert() throws Exception {
		shoot();
		// Freehand: the first point is where the drag leaves the touch slop, (280, 200).
		drag(200, 200, 600, 200, 600, 500, 200, 500, 200, 200, 300, 200);
		CutoutPath freehand = paths.getLastPath();
		assertTrue(freehand.isClosed());
		assertTrue(freehand.isSmoothingEnabled());
		assertTrue(freehand.size() + " points", freehand.size() > 2 && freehand.size() < 18);
		Bitmap screen = shown();
		assertEquals(0, Color.alpha(shownAt(screen, 400, 350)));
		assertColor(RED, shownAt(screen, 900, 700));

		click(menu.getInvertSelectionButton());
		screen = shown();
		assertColor(RED, shownAt(screen, 400, 350));
		assertEquals(0, Color.alpha(shownAt(screen, 900, 700)));

		click(menu.getUndoButton());
		assertTrue(paths.getPaths().isEmpty());
		assertFalse(a.viewController.overlayView.isInvertSelection());
		assertColor(RED, shownAt(shown(), 400, 350));

		// Polygon by taps; undo takes back the last tap only.
		taps(400, 300, 800, 300, 900, 900);
		click(menu.getUndoButton());
		assertEquals(2, paths.getLastPath().size());
		taps(800, 600);
		// The new point follows the point left, not the one taken back.
		assertSame(paths.getLastPath().getPoint(1), paths.getLastPath().getPoint(2).prevPoint);
		assertSame(paths.getLastPath().getPoint(2), paths.getLastPath().getPoint(1).nextPoint);
		taps(400, 600, 410, 310);
		assertTrue(paths.getLastPath().isClosed());
		assertEquals(4, paths.getLastPath().size());
		a.composition.drawCutoutAreasTransparent();
		assertEquals(0, a.composition.getBitmap().getPixel(600, 450));
		assertColor(RED, a.composition.getBitmap().getPixel(600, 700));
	}

	@Test
	public void longPressEditsThePathUntilDone() throws Exception {
		shoot();
		polygon(SQUARE);
		longPress(420, 320);
		assertEquals(BaseCameraActivity.MODE_EDITPATH, a.getCurrentMode());
		assertEquals(View.VISIBLE, menu.getDoneButton().getVisibility());

		// The corner near the finger follows it; the others stay.
		touch(MotionEvent.ACTION_MOVE, 450, 350);
		touch(MotionEvent.ACTION_MOVE, 350, 250);
		// While dragging, the quick view shows the whole photo, down to its bottom, and no more.
		Bitmap quick = shown();
		assertColor(RED, shownAt(quick, 1000, 940));
		assertEquals(0, Color.alpha(shownAt(quick, 1300, 500)));
		touch(MotionEvent.ACTION_UP, 350, 250);
		CutoutPath path = paths.getLastPath();
		assertPoint(300, 200, path.getPoint(0));
		assertPoint(800, 300, path.getPoint(1));
		assertEquals(0, Color.alpha(shownAt(shown(), 340, 250)));

		click(menu.getDoneButton());
		assertEquals(BaseCameraActivity.MODE_CUTOUT, a.getCurrentMode());
		assertEquals(View.GONE, menu.getDoneButton().getVisibility());
		assertFalse(paths.hasSelectedPath());
	}

	@Test
	public void newImageAsksUnlessSaved() throws Exception {
		shoot();
		polygon(SQUARE);
		click(menu.getMenuButton());
		click(menu.getNewImageButton());
		DialogPopup ask = (DialogPopup) latestPopup();
		ask.getContentView().findViewById(R.id.popup_dialog_tb_no).performClick();
		assertColor(RED, a.composition.getBitmap().getPixel(600, 450));
		assertEquals(1, paths.getPaths().size());

		click(menu.getMenuButton());
		click(menu.getNewImageButton());
		DialogPopup askAgain = (DialogPopup) latestPopup();
		assertNotSame(ask, askAgain);
		askAgain.getContentView().findViewById(R.id.popup_dialog_tb_yes).performClick();
		assertEquals(0, a.composition.getBitmap().getPixel(600, 450));
		assertTrue(paths.getPaths().isEmpty());
		taps(600, 450);
		assertTrue("touches wait for the next shot", paths.getPaths().isEmpty());

		// Saved (the share offer shows then): cleared without asking.
		shoot();
		// The cleared path is gone from the history too: a long press where it was edits nothing.
		longPress(600, 450);
		assertEquals(BaseCameraActivity.MODE_CUTOUT, a.getCurrentMode());
		touch(MotionEvent.ACTION_UP, 600, 450);
		click(menu.getMenuButton());
		click(menu.getSaveImageButton());
		assertTrue(Host.idleUntil(() -> latestPopup() instanceof DialogPopup && latestPopup() != askAgain));
		PopupWindow share = latestPopup();
		click(menu.getMenuButton());
		click(menu.getNewImageButton());
		assertSame(share, latestPopup());
		assertEquals(0, a.composition.getBitmap().getPixel(600, 450));
	}

	@Test
	public void copiedRegionIsPastedForTransforming() throws Exception {
		shoot();
		// A picture added from the gallery and cancelled is forgotten.
		click(menu.getImportImageButton());
		latestPopup().getContentView().findViewById(R.id.popup_dialog_import_image_btn_gallery).performClick();
		Uri picked = Uri.fromFile(Host.writeJpeg("green.jpg", Color.GREEN));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		Host.startPreview(a);
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE, a.getCurrentMode());
		click(menu.getCancelButton());
		polygon(SQUARE);
		click(menu.getCopyButton());
		assertEquals(a.getString(R.string.region_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

		click(menu.getImportImageButton());
		ImportImageDialogPopup dialog = (ImportImageDialogPopup) latestPopup();
		assertEquals(View.VISIBLE, dialog.btnClipboard.getVisibility());
		dialog.btnClipboard.performClick();
		assertEquals(BaseCameraActivity.MODE_TRANSFORM_LOAD_IMAGE, a.getCurrentMode());
		assertNotNull(a.viewController.overlayView.getLoadedTransformableBitmap());
		// The square with 20 px padding: the region inside, transparent around it.
		Bitmap pasted = a.viewController.overlayView.getLoadedTransformableBitmap().getBitmap();
		assertEquals(440, pasted.getWidth());
		assertEquals(340, pasted.getHeight());
		assertColor(RED, pasted.getPixel(220, 170));
		assertEquals(0, pasted.getPixel(5, 5));
		// Cut out hands the editor the pasted region, not the cancelled picture.
		click(menu.getCutoutButton());
		assertTrue(Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertNotEquals(picked, shadowOf(a).getNextStartedActivity().getParcelableExtra("load_image"));
	}

	private void shoot() throws InterruptedException {
		click(menu.getShootButton());
		assertTrue(Host.idleUntil(() -> !a.saving));
	}

	private void longPress(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
	}

	private static void click(IconButton button) {
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Host.idle();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps each point in turn. */
	private void taps(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			touch(MotionEvent.ACTION_DOWN, xy[i], xy[i + 1]);
			touch(MotionEvent.ACTION_UP, xy[i], xy[i + 1]);
		}
	}

	/** Taps the corners, then the first again, which closes the path. */
	private void polygon(float... xy) {
		taps(xy);
		taps(xy[0], xy[1]);
	}

	/** A freehand stroke along the corners in fifths of each side, 40 ms apart (smoothing keeps points by time). */
	private void drag(float... corners) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, corners[0], corners[1]);
		for (int c = 2; c < corners.length; c += 2) {
			for (int s = 1; s <= 5; s++) {
				touch(MotionEvent.ACTION_MOVE, corners[c - 2] + (corners[c] - corners[c - 2]) * s / 5,
						corners[c - 1] + (corners[c + 1] - corners[c - 1]) * s / 5);
				Thread.sleep(40);
			}
		}
		touch(MotionEvent.ACTION_UP, corners[corners.length - 2], corners[corners.length - 1]);
	}

	/** A touch at the composition point (x, y) where the screen shows it. */
	private void touch(int action, float x, float y) {
		float[] p = view(x, y);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		a.viewController.touchView.dispatchTouchEvent(event);
		event.recycle();
		Host.idle();
	}

	private float[] view(float x, float y) {
		OverlayView overlay = a.viewController.overlayView;
		float[] p = { x, y };
		a.viewController.touchView.getZoomMatrix().mapPoints(p);
		return new float[] { p[0] + overlay.getOffsetLeft(), p[1] + overlay.getOffsetTop() };
	}

	/** What the overlay view draws over the preview. */
	private Bitmap shown() {
		OverlayView overlay = a.viewController.overlayView;
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		return bitmap;
	}

	private int shownAt(Bitmap screen, float x, float y) {
		float[] p = view(x, y);
		return screen.getPixel((int) p[0], (int) p[1]);
	}

	private static void assertPoint(float x, float y, CutoutPoint point) {
		assertEquals(x, point.x, 1);
		assertEquals(y, point.y, 1);
	}

	/** Opaque and within JPEG tolerance of the expected colour. */
	static void assertColor(int expected, int actual) {
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		assertEquals(message, 255, Color.alpha(actual));
		assertEquals(message, Color.red(expected), Color.red(actual), 12);
		assertEquals(message, Color.green(expected), Color.green(actual), 12);
		assertEquals(message, Color.blue(expected), Color.blue(actual), 12);
	}
}
