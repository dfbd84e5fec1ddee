package net.dorlavia;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import net.dorlavia.activity.BaseCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dorlavia.camera.CameraDeviceShadow;

/**
 * Starts the app as the launcher does, with Robolectric as the host: prints the buttons on screen
 * and writes the screen to target/screen.png. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.reset(true);
		BaseCameraActivity activity = Host.launch(null).get();
		Host.idle();
		System.out.println("Started " + activity.getClass().getName());
		System.out.println("Buttons on screen: " + Host.captions(activity.getWindow().getDecorView()));
		File screen = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(screen)) {
			Host.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + screen.getAbsolutePath());
	}
}
