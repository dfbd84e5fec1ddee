/*
 * Drives the camera activity with key presses under Robolectric and checks the order Back works
 * in: it pops an open fragment first, then hides the menu, and only then shows a quit popup whose
 * yes button finishes the activity, while Menu toggles the menu. BackShadow replaces Robolectric's
 * Back handling so the fragment back stack is popped before anything finishes. The press helper
 * sends a down/up pair and then calls Host.idle. The single test is one sequence, because each
 * check depends on the state the previous press left behind.
 */
package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.fragment.ShapeGridFragment;
import net.dorlavia.view.MenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Back closes a fragment, then the menu, then asks to quit; Menu toggles the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraDeviceShadow.class, KeysTest.BackShadow.class}, qualifiers = "w800dp-h480dp-land")
public class KeysTest {

	/**
	 * Robolectric's ShadowActivity.onBackPressed only finishes; the platform's Activity.onBackPressed
	 * first pops the fragment back stack, as here.
	 */
	@Implements(Activity.class)
	public static class BackShadow extends ShadowActivity {
		/**
		 * Robolectric injects the activity being shadowed here; its fragment manager is what Back
		 * must pop.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected void onBackPressed() {
			FragmentManager fragments = real.getFragmentManager();
			// popBackStackImmediate throws once state is saved, so that case goes straight to
			// finishing. The same happens when the stack was empty and nothing was popped.
			if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
				// Reached only when no fragment was popped; it falls back to ShadowActivity's
				// finishing behaviour.
				super.onBackPressed();
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		// Each test starts from Host's reset state, so the earlier test's activity and preferences
		// don't leak in.
		Host.reset(false);
	}

	private static void press(BaseCameraActivity activity, int keyCode) {
		// A full pair is sent because the platform starts tracking Back on key down and acts on
		// key up; a lone event would leave the press incomplete.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Host.idle();
	}

	@Test
	public void backClosesFragmentThenMenuThenQuitsAndMenuKeyToggles() throws Exception {
		BaseCameraActivity activity = Host.launch(null).get();
		MenuView menu = activity.viewController.menuView;

		// Opens the shape grid fragment in the container, which gives the first Back something to
		// pop.
		menu.getLoadShapeButton().performClick();
		Host.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ShapeGridFragment);
		press(activity, KeyEvent.KEYCODE_BACK);
		// The fragment is gone and the activity is still running, which shows the shadow popped
		// the stack instead of finishing.
		assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));

		press(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(menu.menuIsVisible());
		assertEquals(View.VISIBLE, menu.getPreferencesButton().getVisibility());
		press(activity, KeyEvent.KEYCODE_MENU);
		assertFalse(menu.menuIsVisible());
		assertEquals(View.GONE, menu.getPreferencesButton().getVisibility());
		// Opens the menu a third time and records the newest popup, so the next Back can be shown
		// to hide the menu without opening a new popup.
		press(activity, KeyEvent.KEYCODE_MENU);
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		press(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.menuIsVisible());
		assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		// With no fragment and the menu closed, Back now opens a new popup, the quit question
		// checked below.
		press(activity, KeyEvent.KEYCODE_BACK);
		PopupWindow quit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(quit != before && quit.isShowing());
		View content = quit.getContentView();
		assertEquals(activity.getString(R.string.dialog_really_quit),
				((TextView) content.findViewById(R.id.popup_dialog_tb_value)).getText().toString());
		// The activity finishes only after yes is clicked; showing the question alone does not
		// finish it.
		assertFalse(activity.isFinishing());
		content.findViewById(R.id.popup_dialog_tb_yes).performClick();
		assertTrue(activity.isFinishing());
	}
}
