/*
 * Plays scripted tutorial animations in a full-screen popup laid over the app's root layout. Each
 * showcase method calls init to show the popup, builds a list of timed commands and passes it to
 * an AnimationTask. That task's background loop sleeps one frame between messages and posts each
 * frame to a Handler, which calls the command's start or run. The public callbacks pick a showcase
 * from the composition's shot count, and flags let some showcases play only once. Confirming the
 * stop dialog clears active, which halts frame posting; when a task ends, the popup is dismissed,
 * and after the save-image showcase the listener gets onTutorialFinished.
 */
package net.dorlavia.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import java.util.ArrayList;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.lib.Statistics;
import net.dorlavia.lib.Tools;
import net.dorlavia.lib.ViewController;
import net.dorlavia.view.ActionHandView;
import net.dorlavia.view.BubbleText;
import net.dorlavia.view.TextButton;
import net.dorlavia.view.TouchView;

@SuppressLint("ViewConstructor")
public class TutorialPopup extends PopupWindow implements DialogPopup.OnDialogClosedListener {


	private static final int FPS = 24;

	/**
	 * Integer division gives 1000 / 24 = 41 ms, the sleep between frames in AnimationTask.
	 */
	private static final int FRAME_LENGTH = 1000 / FPS;

	private TouchView.OnTouchViewListener touchListener;

	private TutorialPopupListener tutorialListener;

	private ActionHandView pointerView;

	private View helpLayout;

	private BubbleText messageViewLeft;

	private TextButton closeButton;

	private Resources res;

	private ViewController viewController;

	private BubbleText messageViewRight;

	/**
	 * Holds -20 dp in pixels; circle drawing adds it to the pointer's position but not to the
	 * point sent to the touch listener, so the pointer image sits up and left of the traced path.
	 */
	private int pointerOffset;

	/**
	 * Set when a task's background loop begins and cleared in onPostExecute; showcaseShootAgain
	 * and showcaseCutOutAgain do nothing while it is true.
	 */
	private boolean running = false;

	/**
	 * One timed step of a script, counted in frames. For cyclesTotal = n, the first frame calls
	 * start and each of the other n - 1 frames calls run, so progress goes from 1/n up to (n-1)/n
	 * and never reaches 1.
	 */
	private abstract class Command {
		protected int cyclesTotal = 0;
		protected double progress;
		/**
		 * The background loop sets this when it posts the start frame and never clears it, so a
		 * command instance starts at most once.
		 */
		public boolean starting;
		private int currentCycle = 0;

		public void run() {
			currentCycle++;
			progress  = currentCycle / (double)(cyclesTotal);
		}

		public abstract void start();

		public Command(int length) {
			// Converts milliseconds to frames with integer math: 2500 ms gives 60 frames and 400
			// ms gives 9. A length of 0 is raised to 1 frame, which is only the start frame, so
			// run is never called.
			cyclesTotal = length * FPS / 1000;
			if (cyclesTotal == 0) {
				cyclesTotal = 1;
			}
		}
	}

	/**
	 * Moves the pointer once around a circle centred in the layout and sends each point to the
	 * touch listener as a drag, tracing a closed path.
	 */
	private class DrawCircleCommand extends Command {

		private boolean startDrag = true;
		private boolean undoClicked = false;
		private boolean autoUndo;

		public DrawCircleCommand(int length, boolean autoUndo) {
			super(length);
			this.autoUndo = autoUndo;
		}

		public void start() {
			startDrag = true;
		}

		public void run() {
			super.run();
			if (!undoClicked) {
				pointerView.setVisibility(View.VISIBLE);
				// The radius is a quarter of the layout height, truncated by integer division. At
				// angle 0, sin is 0 and cos is 1, so the path starts straight below the centre
				// (screen y grows downward) and then moves right.
				double radius = helpLayout.getHeight() / 4;
				double angle = Math.PI * 2 * progress;
				double x = helpLayout.getWidth()  / 2 + Math.sin(angle) * radius;
				double y = helpLayout.getHeight() / 2 + Math.cos(angle) * radius;
				pointerView.setXY((int)x + pointerOffset, (int)y + pointerOffset);
				// Only the first run passes true, which starts a new drag; later frames extend it.
				touchListener.onDrag(new CutoutPoint(x, y), startDrag);
				startDrag = false;
				// With autoUndo, the undo button is clicked once progress passes 90%, and
				// undoClicked then keeps the pointer still for the remaining frames. For 4500 ms,
				// n = 108, so this happens when progress is 98/108.
				if (progress > 0.9 && autoUndo) {
					viewController.menuView.getUndoButton().performClick();
					undoClicked = true;
				}
			}
		}
	}

	/**
	 * Glides the pointer to a target and, near the end, plays a click there and reports a drop to
	 * the touch listener, acting as one tap of a polygon.
	 */
	private class ClickCommand extends Command {

		private int targetX;
		private int targetY;
		private boolean pressed = false;

		public ClickCommand (int length, int x, int y) {
			super(length);
			targetX = x;
			targetY = y;
		}

		public void start() {
			pointerView.setVisibility(View.VISIBLE);
		}

		public void run() {
			super.run();
			// The distance from the pointer's current offset to the target is scaled by 1 -
			// progress; at progress 0.5, the pointer goes halfway from where it is now to the
			// target.
			int dx = (int)((pointerView.getXOffset() - targetX) * (1-progress));
			int dy = (int)((pointerView.getYOffset() - targetY) * (1-progress));
			int x = targetX + dx;
			int y = targetY + dy;

			// The first frame past 90% snaps the pointer onto the target and fires the drop once;
			// pressed sends later frames back to the glide branch. For 1200 ms, n = 28, so this is
			// the run with progress 26/28.
			if (progress > 0.9 && !pressed) {
				pointerView.setXY(targetX, targetY);
				pointerView.clickAnimation();
				touchListener.onDrop(new CutoutPoint(x, y));
				pressed = true;
			} else {
				pointerView.setXY(x, y);
			}
		}
	}

	/**
	 * Does nothing but use up its frames: a 1000 ms wait is 24 frames of 41 ms each.
	 */
	private class WaitCommand extends Command {

		public WaitCommand(int length) {
			super(length);
		}

		public void start() {

		}

		@Override
		public void run() {
			super.run();
		}
	}

	/**
	 * Hides the given view or bubble in its single start frame. The length-only constructor sets
	 * neither field, so it acts as a plain wait.
	 */
	private class HideCommand extends Command {

		private View view;
		private BubbleText textButton;

		public HideCommand(int length) {
			super(length);
		}

		public HideCommand(View view) {
			super(0);
			this.view = view;
		}

		public HideCommand(BubbleText textButton) {
			super(0);
			this.textButton = textButton;
		}

		public void start() {
			if (view != null)
				view.setVisibility(View.GONE);
			if (textButton != null)
				textButton.setVisibility(View.GONE);
		}

		@Override
		public void run() {
			super.run();


		}
	}

	/**
	 * Shows text in a bubble on start. Given a length, the bubble hides once progress passes 80%.
	 * Built without one, it has a single frame and the text stays until a later HideCommand.
	 */
	private class ShowTextCommand extends Command {


		private String text;
		private BubbleText textView;
		private boolean showing;

		public ShowTextCommand(String text, BubbleText messageView) {
			super(0);
			this.textView = messageView;
			this.text = text;
		}


		public ShowTextCommand(String text, BubbleText messageView, int length) {
			super(length);
			this.textView = messageView;
			this.text = text;
		}

		public void start() {
			this.textView.setText(text);
			this.textView.show();
			showing = true;
		}


		@Override
		public void run() {
			super.run();
			// For 2500 ms, n = 60, and progress first exceeds 0.8 at 49/60. The cyclesTotal > 1
			// check leaves single-frame texts visible.
			if (progress > 0.8 && showing && cyclesTotal > 1) {
				textView.hide();
				showing = false;
			}
		}
	}


	/**
	 * Over a fixed 2500 ms (60 frames), glides the pointer to a button's centre and then plays a
	 * press animation; press decides whether the button's click really fires.
	 */
	private class PressButtonCommand extends Command {


		private double targetX;
		private double targetY;
		private View buttonView;
		private boolean pressed = false;
		private boolean press;

		public PressButtonCommand(View buttonView, boolean press) {
			super(2500);
			this.buttonView = buttonView;
			this.press = press;
		}

		public void start() {
			pointerView.setVisibility(View.VISIBLE);
			int[] pos = new int[] {0, 0};
			// The target is read in start, not in the constructor, so it uses the button's
			// position and size when this step begins. getLocationInWindow gives the top-left
			// corner in window coordinates, and adding half the size gives the centre.
			buttonView.getLocationInWindow(pos);
			targetX = pos[0] + buttonView.getWidth() / 2;
			targetY = pos[1] + buttonView.getHeight() / 2;
		}

		@Override
		public void run() {
			super.run();
			int dx = (int)((pointerView.getXOffset() - targetX) * (1-progress));
			int dy = (int)((pointerView.getYOffset() - targetY) * (1-progress));
			int x = (int) targetX + dx;
			int y = (int) targetY + dy;
			pointerView.setXY(x, y);
			if (progress > 0.9 && !pressed) {
				OvershootInterpolator inter = new OvershootInterpolator();
				// Scales the button from 1.5x back to 1x around its centre in 200 ms, with an
				// overshoot interpolator; fill-after is off, so the view ends at normal size.
				ScaleAnimation anim = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, buttonView.getWidth()/2, buttonView.getHeight()/2);
				anim.setInterpolator(inter);
				anim.setDuration(200);
				anim.setFillAfter(false);
				buttonView.startAnimation(anim);
				pointerView.clickAnimation();
				pressed = true;
				if (press)
					buttonView.performClick();
			}
		}

	}

	/**
	 * Only onDialogClosed clears this, when the user confirms stopping. The background loop checks
	 * it before posting each frame, and nothing here sets it back to true.
	 */
	private boolean active = false;

	private class AnimationTask extends AsyncTask<Object, Integer, Void> {

		private static final int START_NOW = 1;
		private static final int RUN = 2;
		private ArrayList<Command> commands;

		/**
		 * The no-argument Handler is bound to the looper of the thread that creates the task, so
		 * start and run execute there, not on the background thread; msg.arg1 is the command's
		 * index in the list.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Command command = commands.get(msg.arg1);

				// the first frame of a command only starts it
				if (msg.what == START_NOW) {
					command.start();
				} else {
					command.run();
				}
			}
		};

		public AnimationTask(ArrayList<Command> commands) {
			this.commands = commands;
		}

		@Override
		protected Void doInBackground(Object... params) {

			running = true;

			// Commands run in list order, each for cyclesTotal frames 41 ms apart, so a script
			// lasts about the sum of its frame counts times 41 ms.
			for (int i = 0; i < commands.size(); i++) {
				Command command = commands.get(i);
				for (int j = 0; j < command.cyclesTotal; j++) {
					Message msg = new Message();
					if (!command.starting) {
						command.starting = true;
						msg.what = START_NOW;
					} else {
						msg.what = RUN;
					}
					msg.arg1 = i;
					// Once active is false, the break leaves only the inner loop. Each remaining
					// command then breaks on its first frame without sleeping, so the task ends
					// quickly.
					if (!active) {
						break;
					} else {
						handler.sendMessage(msg);
					}
					try {
						Thread.sleep(FRAME_LENGTH);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after the loop ends, whether finished or stopped. It clears running so the
			// guarded showcases may play again, dismisses the popup, and reports completion only
			// when lastShowcase is set.
			handler = null;
			running = false;
			dismiss();
			if (lastShowcase)
				tutorialListener.onTutorialFinished();
		}
	}

	/**
	 * Resets the overlay before each script: hides the pointer and both bubbles, shows the popup
	 * at (0, 0) over the root layout, and parks the pointer at (2000, 2000), so the first click or
	 * press glide starts from there.
	 */
	private void init() {
		pointerView.setVisibility(View.INVISIBLE);
		messageViewRight.hide(false);
		messageViewLeft.hide(false);
		showAtLocation(viewController.getRootLayout(), Gravity.NO_GRAVITY, 0, 0);
		pointerView.setXY(2000, 2000);
	}

	public TutorialPopup(final Context context, ViewController viewController, TouchView.OnTouchViewListener touchListener, TutorialPopupListener listener) {
		super(context);

		this.touchListener = touchListener;
		this.tutorialListener = listener;

		LayoutInflater inflater = LayoutInflater.from(context);
		this.helpLayout = inflater.inflate(R.layout.popup_help, null);
		setContentView(helpLayout);
		res = context.getResources();
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		// A ColorDrawable with no colour set gives the popup a transparent background.
		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		pointerOffset = Tools.dip2Pixels(-20, context);
		pointerView = (ActionHandView) helpLayout.findViewById(R.id.popup_help_hv_pointer);

		messageViewLeft = (BubbleText) helpLayout.findViewById(R.id.popup_help_tb_message_left);
		messageViewLeft.hide(false);

		messageViewRight = (BubbleText) helpLayout.findViewById(R.id.popup_help_tb_message_right);
		messageViewRight.hide(false);

		closeButton = (TextButton) helpLayout.findViewById(R.id.popup_help_tb_close);
		closeButton.setOnClickCallback(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog reports back through onDialogClosed, which stops the
				// tutorial only on a positive answer.
				new DialogPopup(context, TutorialPopup.this.viewController.getRootLayout() , R.string.dialog_stop_tutorial, TutorialPopup.this).show();
			}
		});


		active = true;
		lastShowcase = false;

		this.viewController = viewController;

	}


	/**
	 * Every script starts with this 400 ms (9-frame) pause.
	 */
	private ArrayList<Command> createCommandList() {
		ArrayList<Command> commands = new ArrayList<Command>();
		commands.add(new WaitCommand(400));
		return commands;
	}

	private void showWelcome() {
		init();
		ArrayList<Command> commands = createCommandList();
		commands.add(new WaitCommand(1000));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_welcome1), messageViewRight, 2500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_welcome2), messageViewRight, 2500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_welcome3), messageViewRight, 2500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_welcome4), messageViewRight, 3500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_welcome5), messageViewRight, 2500));
		commands.add(new HideCommand(messageViewRight));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_shoot_a_photo), messageViewLeft, 2500));
		commands.add(new HideCommand(messageViewLeft));
		(new AnimationTask(commands)).execute();
	}



	private void showcaseCuttingOut() {
		init();
		ArrayList<Command> commands = createCommandList();
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_after_shoot), messageViewLeft, 2500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_now_draw_a_closed_path), messageViewLeft));
		commands.add(new DrawCircleCommand(4500, true));
		commands.add(new HideCommand(messageViewLeft));
		commands.add(new HideCommand(pointerView));
		(new AnimationTask(commands)).execute();
	}

	private void showcaseShootAgain() {
		// Plays only once, and not while another script is running; the flag is set right after
		// the task starts.
		if (!running && !shootAgainShown) {
			init();
			ArrayList<Command> commands = createCommandList();
			commands.add(new WaitCommand(200));
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_shoot_a_photo_again), messageViewLeft, 3500));
			commands.add(new HideCommand(messageViewLeft));
			(new AnimationTask(commands)).execute();
			shootAgainShown = true;
		}
	}


	/**
	 * Draws a circle without autoUndo and then only animates a press on undo, so the drawn path
	 * stays on screen.
	 */
	private void showcaseUndo() {
		init();
		ArrayList<Command> commands = createCommandList();
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_undo1), messageViewLeft));
		commands.add(new DrawCircleCommand(1500, false));
		commands.add(new WaitCommand(2500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_undo2), messageViewLeft));
		commands.add(new PressButtonCommand(viewController.menuView.getUndoButton(), false));
		commands.add(new WaitCommand(1000));
		commands.add(new HideCommand(messageViewLeft));
		(new AnimationTask(commands)).execute();
	}

	private void showcaseCutOutAgain() {
		if (!running && !cutoutAgainShown) {
			init();
			ArrayList<Command> commands = createCommandList();
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cool), messageViewLeft,
					2000));
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cut_out_again1), messageViewLeft,
					3500));
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cut_out_again2), messageViewLeft,
					3500));
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cut_out_again3), messageViewLeft,
					4000));
			commands.add(new HideCommand(messageViewLeft));
			(new AnimationTask(commands)).execute();
			cutoutAgainShown = true;
		}
	}

	private void showcaseLoadShape() {
		init();
		ArrayList<Command> commands = createCommandList();
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_load_predefined_shape), messageViewRight));
		commands.add(new PressButtonCommand(viewController.menuView.getLoadShapeButton(), false));
		commands.add(new WaitCommand(2000));
		(new AnimationTask(commands)).execute();
	}

	private void showcaseCuttingPolygon() {
		init();
		int clickLength = 1200;
		int cX = viewController.getRootLayout().getWidth() / 2;
		int cY = viewController.getRootLayout().getHeight() / 2;
		// Four taps trace a triangle of side s = 200 dp and return to its top vertex to close it.
		// With s = 400 px and centre (540, 960), the taps land at (540, 760), (340, 1160), (740,
		// 1160) and (540, 760).
		int s = Tools.dip2Pixels(200, getContentView().getContext());

		ArrayList<Command> commands = createCommandList();
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cut_out_polygon1), messageViewLeft,
				3500));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_cut_out_polygon2), messageViewLeft));

		commands.add(new ClickCommand(clickLength, cX, cY - s/2));
		commands.add(new ClickCommand(clickLength, cX - s/2, s/2 + cY));
		commands.add(new ClickCommand(clickLength, s/2 + cX, s/2 + cY));
		commands.add(new ClickCommand(clickLength, cX, cY - s/2));

		commands.add(new PressButtonCommand(viewController.menuView.getUndoButton(), true));
		commands.add(new WaitCommand(1000));
		commands.add(new HideCommand(messageViewLeft));
		(new AnimationTask(commands)).execute();


	}

	/**
	 * One-shot flags: once set, the matching showcase is skipped on later calls.
	 */
	private boolean invertSelectionShown = false;

	private boolean shootAgainShown = false;

	private boolean cutoutAgainShown = false;

	public void showcaseZoom() {
		init();

	}

	private void showcaseInvertSelection() {
		// onPathClosed calls this on both the second and third shot; the flag lets only the first
		// of those play. The four steps click the invert button four times.
		if (!invertSelectionShown) {
			init();
			ArrayList<Command> commands = createCommandList();
			commands.add(new ShowTextCommand(res.getString(R.string.tutorial_invert_selection), messageViewRight));
			commands.add(new PressButtonCommand(viewController.menuView.getInvertSelectionButton(), true));
			commands.add(new PressButtonCommand(viewController.menuView.getInvertSelectionButton(), true));
			commands.add(new PressButtonCommand(viewController.menuView.getInvertSelectionButton(), true));
			commands.add(new PressButtonCommand(viewController.menuView.getInvertSelectionButton(), true));
			commands.add(new HideCommand(messageViewRight));
			(new AnimationTask(commands)).execute();
			invertSelectionShown = true;
		}
	}

	private void showcaseSaveImage() {
		init();
		ArrayList<Command> commands = createCommandList();
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_save_image1), messageViewLeft, 4000));
		commands.add(new ShowTextCommand(res.getString(R.string.tutorial_save_image2), messageViewLeft));
		// Clicks the menu button for real, then only animates a press on the save image button
		// without clicking it.
		commands.add(new PressButtonCommand(viewController.menuView.getMenuButton(), true));
		commands.add(new PressButtonCommand(viewController.menuView.getSaveImageButton(), false));
		commands.add(new HideCommand(messageViewLeft));
		(new AnimationTask(commands)).execute();
	}

	/**
	 * Set only by onAfterShoot for the fifth shot; onPostExecute checks it to decide whether to
	 * send onTutorialFinished.
	 */
	private boolean lastShowcase = false;

	public void onStart() {
		showWelcome();
	}

	public void onPathClosed(Statistics stats) {

		// Shot 1 offers shooting again; shots 2 and 3 both ask for invert selection, which its
		// flag limits to one showing.
		if (stats.shotsOfComposition == 1)
			showcaseShootAgain();
		if (stats.shotsOfComposition == 2)
			showcaseInvertSelection();
		if (stats.shotsOfComposition == 3)
			showcaseInvertSelection();

	}

	public void onAfterShoot(Statistics stats) {

		// Shot counts 1 to 5 each start a different showcase, and any other count does nothing.
		// Case 5 sets lastShowcase before starting, so that task's end sends onTutorialFinished.
		switch (stats.shotsOfComposition) {
		case 1:
			showcaseCuttingOut();
			break;
		case 2:
			showcaseUndo();
			break;
		case 3:
			showcaseLoadShape();
			break;
		case 4:
			showcaseCuttingPolygon();
			break;
		case 5:
			lastShowcase = true;
			showcaseSaveImage();
			break;
		}
	}

	public void onUndoButtonClicked(Statistics stats) {
		// Only on the second shot, which showcaseUndo prepares by leaving a path drawn.
		if (stats.shotsOfComposition == 2)
			showcaseCutOutAgain();
	}

	@Override
	public void onDialogClosed(boolean returnValue) {
		// A negative answer changes nothing. A positive one stops frame posting in the running
		// task, so its onPostExecute dismisses the popup soon after, and the listener gets
		// onClose.
		if (tutorialListener != null && returnValue) {
			active = false;
			tutorialListener.onClose();
		}
	}

	public interface TutorialPopupListener {

		public void onClose();

		public void onTutorialFinished();

	}
}
