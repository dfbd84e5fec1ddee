/*
 * Covers two screens. ShareActivity is started after a saved composition's path is stored in
 * preferences; clicking share must finish with a result URL and leave scaled JPEG copies in the
 * cache. WebViewFragment2 is placed in the camera activity's container, and its WebViewClient is
 * called directly with several URLs to see which stay in the view and which start other
 * activities. The image helper writes a solid blue file into the composition directory, and size
 * reads a file's dimensions and type without decoding its pixels.
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.activity.ShareActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.fragment.WebViewFragment2;
import net.dorlavia.lib.Tools;
import net.dorlavia.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The share screen and its upload copies, and the web view fragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Host.reset(false);
	}

	private static File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(Globals.getCompositionDirectoryPath(), name);
		// The composition directory may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
		return file;
	}

	/** "width x height type" of an image file. */
	private static String size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag, decodeFile returns no bitmap and only fills the out fields read below.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth + "x" + options.outHeight + " " + options.outMimeType;
	}

	@Test
	public void shareUploadsScaledCopiesAndReturnsUrl() throws Exception {
		File saved = image("composition.jpg", 2000, 1500, Bitmap.CompressFormat.JPEG);
		Tools.setPreference("lastCompositionPath", saved.getPath(), Host.context());
		Activity activity = Robolectric.buildActivity(ShareActivity.class,
				new Intent(Host.context(), ShareActivity.class)).setup().get();
		ImageView preview = activity.findViewById(R.id.ivPreview);
		// The 2000x1500 composition is shown as a 500 px wide preview.
		assertEquals(500, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.bShare).performClick();
		Host.idle();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The dots in BASE_URL are escaped so they match literally, followed by "#pic/" and an id
		// of word characters.
		assertTrue(shadow.getResultIntent().getStringExtra("url").matches(ShareActivity.BASE_URL.replace(".", "\\.") + "#pic/\\w+"));
		File cache = Host.context().getCacheDir();
		// The 2000x1500 original is copied at widths 1200 and 400 with its 4:3 ratio kept, and
		// each cache name is prefixed with its width.
		assertEquals("1200x900 image/jpeg", size(new File(cache, "1200_composition.jpg").getPath()));
		assertEquals("400x300 image/jpeg", size(new File(cache, "400_composition.jpg").getPath()));
	}

	@Test
	public void webViewKeepsInternalLinksAndHandsOthersOn() throws Exception {
		BaseCameraActivity activity = Host.launch(null).get();
		String page = "http://www.cutoutcam.example/help";
		WebViewFragment2 fragment = WebViewFragment2.createInstance(page);
		activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		Host.idle();
		WebView web = fragment.getWebView();
		// The web view sits directly in the fragment container.
		assertEquals(R.id.fragment_container, ((View) web.getParent()).getId());
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowActivity shadow = shadowOf(activity);

		// Links to the same site are loaded in the web view itself and return true.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://cutoutcam.example/faq"));
		assertEquals("https://cutoutcam.example/faq", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/about.html"));
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		// Neither internal link started an activity.
		assertNull(shadow.getNextStartedActivity());

		// Any other web link is handed to an ACTION_VIEW intent with the URL as its data.
		client.shouldOverrideUrlLoading(web, "http://other.example/page");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://other.example/page"), intent.getData());
		client.shouldOverrideUrlLoading(web, "mailto:support@mail.example");
		intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("support@mail.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The query after "?" is not part of the address put in EXTRA_EMAIL.
		client.shouldOverrideUrlLoading(web, "mailto:support@mail.example?subject=Hello");
		assertEquals("support@mail.example", shadow.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		client.shouldOverrideUrlLoading(web, "tel:+123456");
		intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals(Uri.parse("tel:+123456"), intent.getData());
		// External links leave the web view's last loaded page unchanged.
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
	}
}
