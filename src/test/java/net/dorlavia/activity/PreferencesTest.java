/*
 * The camera screen's lifecycle is stepped by hand through its ActivityController, so the test can
 * leave it stopped while the preference activity runs and then bring it back. Defaults are checked
 * first, three values are changed through the preference objects, and the same screen instance is
 * then restarted and checked again. The assertions after the restart only prove something because
 * each new value differs from its default.
 */
package net.dorlavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;

import net.dorlavia.Host;
import net.dorlavia.camera.CameraDeviceShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The menu's Setup button opens the preference screen; the camera screen reads it again in onStart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class PreferencesTest {

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void setupButtonOpensPreferencesThatApplyOnReturn() throws Exception {
		ActivityController<? extends BaseCameraActivity> controller = Host.launch(null);
		BaseCameraActivity camera = controller.get();
		// Defaults before any preference is written: JPEG at quality 70, with the developer log
		// view hidden.
		assertEquals("JPEG", camera.imageSaver.getDefaultImageFormat());
		assertEquals(70, camera.imageSaver.getImageQuality());
		assertEquals(View.GONE, camera.viewController.logInfo.getVisibility());

		// The menu button is clicked first, as a user opens the menu before choosing Setup.
		camera.viewController.menuView.getMenuButton().performClick();
		camera.viewController.menuView.getPreferencesButton().performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so it is read once and
		// kept for building the preference screen.
		Intent started = shadowOf(camera).getNextStartedActivity();
		assertEquals(PreferenceActivity.class.getName(), started.getComponent().getClassName());
		// Pausing and stopping the camera here is what makes the later restart and start run
		// onStart again, where the values are reread.
		controller.pause().stop();

		// Built from the very intent the camera started, so any extras it carries reach the
		// preference screen.
		PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, started).setup().get();
		// List values are strings, so quality goes in as "90" and must come back from the image
		// saver as the int 90.
		assertNotNull(preferences.findPreference("smoothPathPref"));
		((ListPreference) preferences.findPreference("imageFormatPref")).setValue("PNG");
		((ListPreference) preferences.findPreference("imageQualityPref")).setValue("90");
		((CheckBoxPreference) preferences.findPreference("enableDevLog")).setChecked(true);
		preferences.finish();

		// Robolectric runs onRestart, onStart and onResume in that order, as when the user returns
		// to the camera.
		controller.restart().start().resume();
		assertEquals("PNG", camera.imageSaver.getDefaultImageFormat());
		assertEquals(90, camera.imageSaver.getImageQuality());
		assertEquals(View.VISIBLE, camera.viewController.logInfo.getVisibility());
	}
}
