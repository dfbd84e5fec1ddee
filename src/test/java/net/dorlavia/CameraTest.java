/*
 * Launches the launcher activity under Robolectric with the camera shadow on a landscape screen
 * and drives the main looper by hand. One test switches cameras through the menu and checks which
 * camera id the shadow last opened, that the old camera was released and that the new one
 * previews. The other focuses once, pauses, lets time pass and resumes, then checks that the next
 * focus request counts from the resumed focus and not the first one.
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import java.time.Duration;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.lib.Preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** The menu's Switch camera button shows the other camera's preview, and back again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class CameraTest {

	@Before
	public void setUp() throws Exception {
		// false marks the tutorial as declined.
		Host.reset(false);
	}

	@Test
	public void switchCameraButtonTogglesBetweenBackAndFrontPreview() throws Exception {
		BaseCameraActivity activity = Host.launch(null).get();
		Preview preview = (Preview) activity.viewController.previewLayout.getChildAt(0);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraType());
		// Kept so its release can be checked after the switch.
		Camera back = preview.camera;

		// Opens the menu before its switch button is clicked.
		activity.viewController.menuView.getMenuButton().performClick();
		activity.viewController.menuView.getSwitchCameraButton().performClick();
		// Runs the work the switch posted on the main looper before the asserts.
		Host.idle();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, preview.getCameraType());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased() && shadowOf(preview.camera).isPreviewing());
		assertEquals(640, preview.getBestPictureSize().width);

		activity.viewController.menuView.getSwitchCameraButton().performClick();
		Host.idle();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraType());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(preview.camera).isPreviewing());
	}

	/** Focuses the camera that the preview has now, as the device answers. */
	private static Camera focused(BaseCameraActivity activity) {
		Camera camera = ((Preview) activity.viewController.previewLayout.getChildAt(0)).camera;
		// Fails unless the preview has asked for focus, then answers success as the device would.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		return camera;
	}

	@Test
	public void refocusTimerRunsOnceAfterPauseAndResume() throws Exception {
		// Set before launch, so the activity starts on a device that reports autofocus.
		shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		ActivityController<? extends BaseCameraActivity> controller = Host.launch(null);
		focused(controller.get());
		controller.pause();
		// Two seconds pass while paused, moving a timer left from the first focus along by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.resume();
		// The resume's surface callbacks are not called by Robolectric, so they are replayed here.
		Host.startPreview(controller.get());
		Camera camera = focused(controller.get());
		// The timer of the first start is gone: the next focus comes 4 s after the resume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// A 4 s timer surviving from the first focus would have fired at 2 s in this window.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// 4 s after the resumed focus in all, the new timer asks again.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}
}
