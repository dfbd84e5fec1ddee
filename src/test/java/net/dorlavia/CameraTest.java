package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.lib.Preview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** Job 13: the menu's Switch camera button shows the other camera's preview, and back again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class CameraTest {

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
	}

	@Test
	public void switchCameraButtonTogglesBetweenBackAndFrontPreview() throws Exception {
		BaseCameraActivity activity = Host.launch(null).get();
		Preview preview = (Preview) activity.viewController.previewLayout.getChildAt(0);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraType());
		Camera back = preview.camera;

		activity.viewController.menuView.getMenuButton().performClick();
		activity.viewController.menuView.getSwitchCameraButton().performClick();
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
}
