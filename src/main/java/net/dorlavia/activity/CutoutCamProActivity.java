/*
 * Builds the camera screen with the full menu unless stats.crashed is set, starts loading the
 * config feed and then the shape feed, and offers the tutorial until it has been finished or
 * declined. While the tutorial runs, it is held in tutorialPopup, and path-closed and undo events
 * are passed on to it with stats. onClose or onTutorialFinished records the outcome in stats,
 * saves it and drops the popup. After a composition is saved, the user is offered a share, and an
 * analytics session spans onStart to onStop.
 */
package net.dorlavia.activity;

import android.os.Bundle;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.popup.TutorialPopup;
import net.dorlavia.task.ConfigFeed;
import net.dorlavia.task.SvgFeedImporter;
import net.dorlavia.util.Tracker;
import net.dorlavia.view.MenuView;

/**
 * The launcher: the camera screen with the full menu, the tutorial, the shape feed and the offer to
 * share a saved image.
 */
public class CutoutCamProActivity extends BaseCameraActivity implements TutorialPopup.TutorialPopupListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With stats.crashed set, this call builds no content view, loads no feed and offers no
		// tutorial.
		if (!stats.crashed) {
			MenuView menuView = new MenuView(this, this, composition.getPathManager());
			setContentView(viewController.createContentView(this, composition, menuView, this));
			// addOrientationChangedListener tells menuView the current angle at once, so the menu
			// starts upright.
			imageSaver.getSensorImageRotator().addOrientationChangedListener(menuView);

			ConfigFeed.loadFeedAndCreateInstance(this, new ConfigFeed.ConfigFeedListener() {
				@Override
				public void onConfigFeedLoaded(ConfigFeed config) {
					// The import-finished callback is empty, so nothing on this screen waits for
					// the shape feed.
					new SvgFeedImporter(CutoutCamProActivity.this, config.getSvgFeedUrlBasic(),
							new SvgFeedImporter.SvgFeedImporterListener() {
						@Override
						public void onSvgFeedImported() {
						}
					});
				}
			});

			// Declining the offer sets tutorialCanceled and saves it, so the offer depends on the
			// saved flags.
			if (!stats.tutorialFinished && !stats.tutorialCanceled) {
				// The popup needs the window of the root layout, so it is shown once that is
				// attached.
				viewController.getRootLayout().post(new Runnable() {
					@Override
					public void run() {
						new DialogPopup(CutoutCamProActivity.this, viewController.getRootLayout(),
								R.string.dialog_want_to_show_tutorial, new DialogPopup.OnDialogClosedListener() {
							@Override
							public void onDialogClosed(boolean yes) {
								if (yes) {
									startTutorial();
								} else {
									stats.tutorialCanceled = true;
									stats.save(CutoutCamProActivity.this);
								}
							}
						}).show();
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with Tracker.onEndSession in onStop, so a session covers the visible time.
		Tracker.onStartSession(this, getString(R.string.flurry_ali_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onEndSession(this);
	}

	/**
	 * tutorialPopup stays non-null from here until onClose or onTutorialFinished clears it, and
	 * the forwarding in onPathClosed and onUndoButtonClicked only happens while it is set.
	 */
	private void startTutorial() {
		tutorialPopup = new TutorialPopup(this, viewController, this, this);
		tutorialPopup.onStart();
	}

	@Override
	public void onInstructionsButtonClicked() {
		new DialogPopup(this, viewController.getRootLayout(), R.string.dialog_clear_composition_and_start_tutorial,
				new DialogPopup.OnDialogClosedListener() {
			@Override
			public void onDialogClosed(boolean yes) {
				if (yes) {
					// The composition is cleared before the tutorial starts, and only after the
					// user agrees.
					clearComposition();
					startTutorial();
				}
			}
		}).show();
	}

	@Override
	public void onPathClosed() {
		// The base handling runs first; the tutorial, if running, then hears of the closed path
		// with stats.
		super.onPathClosed();
		if (tutorialPopup != null) {
			tutorialPopup.onPathClosed(stats);
		}
	}

	@Override
	public void onUndoButtonClicked() {
		super.onUndoButtonClicked();
		if (tutorialPopup != null) {
			tutorialPopup.onUndoButtonClicked(stats);
		}
	}

	@Override
	public void onClose() {
		// Closing the tutorial early counts as declining it.
		stats.tutorialCanceled = true;
		stats.save(this);
		tutorialPopup = null;
	}

	@Override
	public void onTutorialFinished() {
		stats.tutorialFinished = true;
		stats.save(this);
		tutorialPopup = null;
	}

	@Override
	public void onCompositionSaved() {
		super.onCompositionSaved();
		// Started for IMAGE_CAPTURE, the saver has returned the image and finished the activity.
		if (!isFinishing()) {
			new DialogPopup(this, viewController.getRootLayout(), R.string.dialog_want_to_share,
					new DialogPopup.OnDialogClosedListener() {
				@Override
				public void onDialogClosed(boolean yes) {
					if (yes) {
						shareImage();
					}
				}
			}).show();
		}
	}
}
