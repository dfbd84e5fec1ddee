package net.dorlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Executors;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.camera.CameraDeviceShadow;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.CutoutPathManager;
import net.dorlavia.lib.Statistics;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.popup.TutorialPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The tutorial, offered at the first start, restarted by Help, and its hooks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDeviceShadow.class, qualifiers = "w800dp-h480dp-land")
public class TutorialTest {

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Answers the yes/no popup on screen after checking its question. */
	private static void answer(Activity activity, int question, boolean yes) {
		DialogPopup dialog = (DialogPopup) popup();
		assertTrue(dialog.isShowing());
		TextView text = dialog.getContentView().findViewById(R.id.popup_dialog_tb_value);
		assertEquals(activity.getString(question), text.getText().toString());
		dialog.getContentView().findViewById(yes ? R.id.popup_dialog_tb_yes : R.id.popup_dialog_tb_no).performClick();
	}

	private static void stop(Activity activity, TutorialPopup tutorial) throws Exception {
		tutorial.getContentView().findViewById(R.id.popup_help_tb_close).performClick();
		answer(activity, R.string.dialog_stop_tutorial, true);
		assertTrue(Host.idleUntil(() -> !tutorial.isShowing()));
	}

	@Test
	public void tutorialOfferedAtFirstStartRunsItsHooksUntilStopped() throws Exception {
		// The welcome showcase sleeps about 17 s on AsyncTask's serial executor; a parallel one
		// lets the showcases that the hooks start run beside it.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		Host.reset(true);
		BaseCameraActivity activity = Host.launch(null).get();
		answer(activity, R.string.dialog_want_to_show_tutorial, true);
		TutorialPopup tutorial = (TutorialPopup) popup();
		assertTrue(tutorial.isShowing());
		CutoutPathManager paths = ShapeTest.composition(activity).getPathManager();

		// After the first shot the tutorial draws a circle on the photo and presses Undo, which
		// takes back at most 72 of its points; the user's Undo takes the rest.
		activity.viewController.menuView.getShootButton().performClick();
		assertTrue(Host.idleUntil(() -> paths.getPaths().size() == 1 && paths.getLastPath().size() > 5));
		assertTrue(Host.idleUntil(() -> !tutorial.isShowing()));
		activity.viewController.menuView.getUndoButton().performClick();
		assertEquals(0, paths.getPaths().size());

		// A closed path asks for the next shot.
		for (float[] p : new float[][] { { 200, 150 }, { 400, 150 }, { 400, 350 }, { 200, 350 }, { 202, 152 } }) {
			ShapeTest.tap(activity, p[0], p[1]);
		}
		assertTrue(tutorial.isShowing());
		TextView left = tutorial.getContentView().findViewById(R.id.popup_help_tb_message_left);
		String again = activity.getString(R.string.tutorial_shoot_a_photo_again);
		assertTrue(Host.idleUntil(() -> again.contentEquals(left.getText())));
		assertTrue(Host.idleUntil(() -> !tutorial.isShowing()));

		// Undo after the second shot (counted here without its showcase) praises and asks again.
		Statistics.getInstance(activity).shotsOfComposition = 2;
		activity.viewController.menuView.getUndoButton().performClick();
		assertEquals(0, paths.getPaths().size());
		assertTrue(tutorial.isShowing());
		String cool = activity.getString(R.string.tutorial_cool);
		assertTrue(Host.idleUntil(() -> cool.contentEquals(left.getText())));

		stop(activity, tutorial);
		assertTrue(Statistics.getInstance(activity).tutorialCanceled);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutorialCanceledSinceVersion3.9", false));
	}

	@Test
	public void helpRestartsTutorialAfterYes() throws Exception {
		Host.reset(false);
		BaseCameraActivity activity = Host.launch(null).get();
		assertNull(popup());
		ShapeTest.shootAndCutSquare(activity);
		CutoutPathManager paths = ShapeTest.composition(activity).getPathManager();

		activity.viewController.menuView.getInstructionsButton().performClick();
		answer(activity, R.string.dialog_clear_composition_and_start_tutorial, false);
		assertEquals(1, paths.getPaths().size());
		assertFalse(popup() instanceof TutorialPopup);

		activity.viewController.menuView.getInstructionsButton().performClick();
		answer(activity, R.string.dialog_clear_composition_and_start_tutorial, true);
		assertEquals(0, paths.getPaths().size());
		TutorialPopup tutorial = (TutorialPopup) popup();
		assertTrue(tutorial.isShowing());
		stop(activity, tutorial);
	}
}
