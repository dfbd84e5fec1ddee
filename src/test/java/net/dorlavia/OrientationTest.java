/*
 * Feeds accelerometer readings to the running camera activity. It checks that menu buttons and
 * open popups turn opposite to the device, that a picture saved while the device is turned is
 * stored turned with it, and that dismissed popups stop following. hold turns a clockwise angle
 * into a gravity vector, and deviceAngle removes the display's default orientation so that angles
 * are relative to the content. The camera shadow is given a JPEG that is blue on the left and red
 * on the right, so the saved file's orientation can be read from its pixels. Rotation state is
 * read by reflection from IconButton.currentRotation and RotateLayout.angle.
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.view.IconButton;
import net.dorlavia.view.MenuView;
import net.dorlavia.view.RotateLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The device angle turns the menu buttons and popups against it, and turns saved images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class OrientationTest {

	/**
	 * Holds the sensor manager whose shadow gets the accelerometer in setUp; hold sends its events
	 * to that manager's listeners.
	 */
	private SensorManager sensors;

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
		sensors = (SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager starts with no sensors, so without this getDefaultSensor in
		// hold would return null.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** The accelerometer reading of a device turned clockwise by degrees from its natural position. */
	private void hold(int degrees) {
		// Gravity is split over x and y by the angle. At 0 degrees, a is 90, so x is about 0 and y
		// is 9.81, which is upright. At 90 degrees, a is 0, so x is -9.81 and y is 0.
		double a = Math.toRadians(90 - degrees);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(System.nanoTime())
				.setValues(new float[] {(float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0}).build());
	}

	/** Device angle that is the given angle relative to the screen's content. */
	private static int deviceAngle(SensorImageRotator rotator, int relative) {
		// Adding 360 keeps the value non-negative before the modulo. If the default orientation is
		// 90, a relative 90 gives (90-90+360)%360 = 0, and a relative 0 gives 270.
		return (relative - rotator.getDefaultDisplayOrientation() + 360) % 360;
	}

	@Test
	public void turnsMenuButtonsAndPopupAgainstDeviceAndSavedImageWithIt() throws Exception {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Paints the left half of the 640x480 picture blue (x from 0 to 320), so after a clockwise
		// turn blue should be on top.
		new Canvas(picture).drawRect(0, 0, 320, 480, blue);
		File file = new File(Host.context().getCacheDir(), "halves.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The camera shadow returns this file as the shot picture.
		CameraDeviceShadow.setPictureFile(file);
		BaseCameraActivity activity = Host.launch(null).get();
		MenuView menu = activity.viewController.menuView;
		// currentRotation is private, so it is read by reflection; setAccessible is needed before
		// getInt.
		Field rotation = IconButton.class.getDeclaredField("currentRotation");
		rotation.setAccessible(true);
		// Before any sensor event, the button has no rotation.
		assertEquals(0, rotation.getInt(menu.getMenuButton()));

		// Held turned clockwise by 90 relative to the screen's content.
		hold(deviceAngle(new SensorImageRotator(activity), 90));
		// The device is turned +90 against the content, so the buttons turn -90, opposite to it.
		assertEquals(-90, rotation.getInt(menu.getMenuButton()));
		assertEquals(-90, rotation.getInt(menu.getSaveImageButton()));

		menu.getShootButton().performClick();
		// Waits until the shot has been taken, which is when the shoot button leaves the visible
		// state.
		assertTrue(Host.idleUntil(() -> menu.getShootButton().getVisibility() != View.VISIBLE));
		menu.getMenuButton().performClick();
		menu.getSaveImageButton().performClick();
		// Saved: the preference names the file, and the share offer (a DialogPopup) is shown.
		assertTrue(Host.idleUntil(() -> latestPopup() != null && latestPopup().findViewById(R.id.popup_dialog_tb_value) != null));
		// The empty default fails the prefix check below, so a missing preference fails the test.
		String path = PreferenceManager.getDefaultSharedPreferences(Host.context()).getString("lastCompositionPath", "");
		// The path is the assertion message, so a failure shows where the file went.
		assertTrue(path, path.startsWith(new File(Environment.getExternalStorageDirectory(), "cutoutcam").getPath()) && path.endsWith(".jpg"));
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The 640x480 landscape picture turned by 90 must come out taller than wide.
		assertTrue(saved.getHeight() > saved.getWidth());
		// Turned clockwise: the picture's left half (blue) is on top.
		assertEquals(Color.BLUE, nearest(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4)));
		assertEquals(Color.RED, nearest(saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4)));
		// The yes/no popup turns its buttons while it is shown.
		View ask = latestPopup();
		// The share question's yes button takes the same -90 as the menu buttons while it is
		// shown.
		assertEquals(-90, rotation.getInt(ask.findViewById(R.id.popup_dialog_tb_yes)));
		ask.findViewById(R.id.popup_dialog_tb_no).performClick();
		// Advances the main looper clock by 600 ms, so work delayed by closing the popup runs
		// before the next popup opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		// The popup turns against the device: its top row (the magenta camera buttons) goes to the left.
		menu.getImportImageButton().performClick();
		Host.idle();
		View turned = latestPopup().findViewById(R.id.popup_dialog_import_image__rl_layout);
		// Renders the rotated layout offscreen so its pixels can be searched.
		Bitmap drawn = Bitmap.createBitmap(turned.getWidth(), turned.getHeight(), Bitmap.Config.ARGB_8888);
		turned.draw(new Canvas(drawn));
		long sumX = 0, count = 0;
		for (int y = 0; y < drawn.getHeight(); y++) {
			for (int x = 0; x < drawn.getWidth(); x++) {
				// Counts only pixels of exactly this colour and sums their x values to find where
				// they lie horizontally.
				if (drawn.getPixel(x, y) == 0xFFE0207F) {
					sumX += x;
					count++;
				}
			}
		}
		// The && makes sure the division only runs when count > 0. A mean x left of the middle
		// means the top row was turned to the left.
		assertTrue(count > 0 && sumX / count < drawn.getWidth() / 2);

		// Closed popups no longer follow the device.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		hold(deviceAngle(new SensorImageRotator(activity), 0));
		// The menu button follows the device back to 0.
		assertEquals(0, rotation.getInt(menu.getMenuButton()));
		// The share popup closed earlier keeps its -90, because it no longer gets updates.
		assertEquals(-90, rotation.getInt(ask.findViewById(R.id.popup_dialog_tb_yes)));
		Field angle = RotateLayout.class.getDeclaredField("angle");
		angle.setAccessible(true);
		// The dismissed import layout keeps the angle of 90 it had while shown.
		assertEquals(90, angle.getInt(turned));
	}

	private static View latestPopup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Returns null when no popup has been shown yet, so idleUntil's condition can be checked
		// before the popup exists.
		return popup == null ? null : popup.getContentView();
	}

	private static int nearest(int pixel) {
		// Snaps near-pure colours. For example, (250, 3, 10) becomes RED. Anything else is
		// returned unchanged, so a failed assertEquals shows the real pixel.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
				: Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : pixel;
	}
}
