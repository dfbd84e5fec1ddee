/*
 * Robolectric test of starting the launcher and of crash handling. The first launch shows the
 * camera screen and installs a default uncaught exception handler. Calling that handler with an
 * exception stores a "crashed" preference. After the cached Statistics are cleared to mimic a new
 * process, the next start shows only a dialog whose message begins with the exception's message.
 * Its negative button clears the flag and recreates the activity with a working camera screen.
 * Destroying that activity hands the default handler back.
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Field;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.lib.Preview;
import net.dorlavia.lib.Statistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher opens on the camera screen; after a crash the next start shows the crash dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
	}

	/** The camera screen: an open camera's preview, the shoot button and the menu button. */
	static void assertCameraScreen(BaseCameraActivity activity) {
		// The preview is the first child of previewLayout. A non-null camera means it was opened.
		Preview preview = (Preview) activity.viewController.previewLayout.getChildAt(0);
		assertTrue(preview.camera != null && preview.isShown());
		assertEquals(View.VISIBLE, activity.viewController.menuView.getShootButton().getVisibility());
		assertEquals(View.VISIBLE, activity.viewController.menuView.getMenuButton().getVisibility());
	}

	@Test
	public void startsOnCameraScreenAndAfterCrashShowsCrashDialogOnce() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler is cleared so that the one invoked next is the handler the launch
		// installed, and the finally block restores the runner's handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			assertCameraScreen(Host.launch(null).get());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new RuntimeException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.context()).getBoolean("crashed", false));

		// Next start, as a new process: the statistics are read again from the preferences.
		Field stats = Statistics.class.getDeclaredField("stats");
		stats.setAccessible(true);
		// Statistics keeps its instance in the static stats field. Setting it to null makes the
		// next start read the preferences again, as a fresh process would.
		stats.set(null, null);
		Intent main = new Intent(Intent.ACTION_MAIN).setClass(Host.context(), Host.launcherClass());
		ActivityController<? extends BaseCameraActivity> controller = Robolectric.buildActivity(Host.launcherClass(), main).setup();
		Host.idle();
		BaseCameraActivity crashedStart = controller.get();
		// A start after a crash builds no viewController and shows only the crash dialog.
		assertNull(crashedStart.viewController);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("boom"));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// The default here is true, so a false result proves the flag was written as false rather
		// than removed.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.context()).getBoolean("crashed", true));
		BaseCameraActivity recreated = controller.get();
		// The negative button recreates the activity, so the controller now returns a new
		// instance.
		assertTrue(recreated != crashedStart && recreated.viewController != null);
		Host.startPreview(recreated);
		assertCameraScreen(recreated);
		// Gone, it no longer takes the crashes.
		controller.pause().stop().destroy();
		// Once destroyed, the activity is no longer the default uncaught exception handler.
		assertNotSame(recreated, Thread.getDefaultUncaughtExceptionHandler());
	}
}
