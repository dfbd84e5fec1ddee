package net.dorlavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.lib.Preview;
import net.dorlavia.lib.Statistics;
import net.dorlavia.lib.Tools;
import net.dorlavia.util.DatabaseHelper;
import net.dorlavia.view.IconButton;
import net.dorlavia.view.TextButton;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the start and the tests: the camera stand-in, the local server that stands in
 * for the remote feed hosts, the launch through the manifest's launcher entry, the preview surface
 * that Robolectric's SurfaceView does not call back, and the main looper.
 */
public final class Host {

	/** Paths served by the local feed server; "${base}" in a body becomes the server's address. */
	public static final Map<String, String> FEED = new ConcurrentHashMap<>();
	private static HttpServer server;

	private Host() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The server's address, e.g. http://127.0.0.1:40123 */
	public static synchronized String feedBase() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String body = FEED.get(exchange.getRequestURI().getPath());
				byte[] bytes = body == null ? new byte[0]
						: body.replace("${base}", base()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			server.start();
		}
		return base();
	}

	private static String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Clears what the app keeps in static fields between runs in one class loader, points the
	 * config feed at the local server (serving nothing until a test puts a feed), installs the cameras with a picture, and marks the tutorial
	 * as declined unless a test asks for it.
	 */
	public static void reset(boolean offerTutorial) throws Exception {
		setStatic(Statistics.class, "stats", null);
		DatabaseHelper.setHelper(null);
		setStatic(OpenHelperManager.class, "helper", null);
		setStatic(OpenHelperManager.class, "instanceCount", 0);
		FEED.clear();
		Tools.setPreference("configFeedUrl", feedBase() + "/config.json", context());
		CameraDeviceShadow.install();
		CameraDeviceShadow.setPictureFile(writeJpeg("photo.jpg", Color.rgb(200, 40, 40)));
		Statistics.getInstance(context()).tutorialCanceled = !offerTutorial;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A 640x480 JPEG of one colour in the app's cache folder. */
	public static File writeJpeg(String name, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** The activity that the manifest names for MAIN/LAUNCHER. */
	@SuppressWarnings("unchecked")
	public static Class<? extends BaseCameraActivity> launcherClass() throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().queryIntentActivities(main, 0).get(0);
		return (Class<? extends BaseCameraActivity>) Class.forName(info.activityInfo.name);
	}

	/** Builds the launcher to resumed with the given intent (or the launcher's own) and its preview. */
	public static ActivityController<? extends BaseCameraActivity> launch(Intent intent) throws Exception {
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).setClass(context(), launcherClass());
		}
		ActivityController<? extends BaseCameraActivity> controller = Robolectric.buildActivity(launcherClass(), intent)
				.setup();
		startPreview(controller.get());
		return controller;
	}

	/** Plays the preview surface's part: created, then changed to the view's size. */
	public static void startPreview(BaseCameraActivity activity) {
		idle();
		Preview preview = (Preview) activity.viewController.previewLayout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; false after ten seconds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Captions of the buttons shown under root, in view order. */
	public static List<String> captions(View root) {
		List<String> captions = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) {
			return captions;
		}
		if (root instanceof TextButton) {
			captions.add(((TextButton) root).getText());
		} else if (root instanceof IconButton && ((IconButton) root).getCaption() != null) {
			captions.add(((IconButton) root).getCaption());
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				captions.addAll(captions(group.getChildAt(i)));
			}
		}
		return captions;
	}

	/** Draws the activity's window into a bitmap. */
	public static Bitmap screen(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
