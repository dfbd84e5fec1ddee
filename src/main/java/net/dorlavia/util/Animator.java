/*
 * Static helpers that show or hide Android views with view animations. Each entry point loads an
 * animation resource or builds an Animation, then passes it to startShowAnimation or
 * startHideAnimation. Those two set the duration and start offset, attach a listener that forwards
 * the end event to an optional AnimationEndListener, and start the animation on the view. The show
 * path makes the view VISIBLE before starting, while the hide path sets it GONE only once the
 * animation ends. The child helpers stagger the visible children of a group by 100 ms each.
 */
package net.dorlavia.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

import net.dorlavia.cutoutcamPro.R;

public class Animator {

	public static void fadeInChildrenFromTop(ViewGroup v) {

		// Only visible children advance the counter, so hidden ones leave no gap in the stagger:
		// for children visible, gone and visible, the delays are 0 and 100 ms.
		int counter = 0;
		for (int i = 0, l = v.getChildCount(); i < l; i++) {
			View c = v.getChildAt(i);
			if (c.getVisibility() == View.VISIBLE) {
				// The stagger step is 100 ms against a 200 ms duration, so consecutive children
				// overlap by half their run.
				int delay = counter * 100;
				Animation startAnimation = AnimationUtils.loadAnimation(
						c.getContext(), R.anim.slide_and_fade_in_top);
				startShowAnimation(startAnimation, c, null, 200, delay);
				counter++;
			}
		}
	}

	public static void zoomInChildren(ViewGroup v) {

		int counter = 0;
		for (int i = 0, l = v.getChildCount(); i < l; i++) {
			View c = v.getChildAt(i);
			if (c.getVisibility() == View.VISIBLE) {
				int delay = counter * 100;
				// Scales from nothing to full size around the child's centre, since both pivots
				// are 0.5 relative to the view itself; the overshoot interpolator briefly grows it
				// past full size before it settles.
				ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f,
						1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);

				anim.setInterpolator(v.getContext(),
						android.R.anim.overshoot_interpolator);
				startShowAnimation(anim, c, null, 200, delay);
				counter++;
			}
		}
	}

	public static void fadeOut(Context _context, View _view) {
		fadeOut(_context, _view, null);
	}

	public static void fadeOut(Context _context, final View _view,
			AnimationEndListener _listener) {
		// The context argument is not used here; the resource is loaded from the view's own
		// context, with a 600 ms duration and no delay.
		fadeOut(_view, _listener, 600, 0);
	}

	public static void fadeOut(View _view, AnimationEndListener listener,
			int duration, int startOffset) {
		Animation hideAnimation = AnimationUtils.loadAnimation(
				_view.getContext(), android.R.anim.fade_out);

		startHideAnimation(hideAnimation, _view, listener, duration,
				startOffset);

	}

	/**
	 * Show a view.
	 * 
	 * @param _view
	 */
	public static void fadeIn(View _view, AnimationEndListener listener) {
		fadeIn(_view, listener, 600, 0);
	}

	public static void fadeIn(View _view, AnimationEndListener listener,
			int duration, int startOffset) {
		Animation showAnimation = AnimationUtils.loadAnimation(
				_view.getContext(), android.R.anim.fade_in);

		startShowAnimation(showAnimation, _view, listener, duration, startOffset);
	}

	public static void slideOutLeft(View _view, AnimationEndListener _listener) {

		Animation a = AnimationUtils.loadAnimation(_view.getContext(),
				R.anim.slide_out_left);

		startHideAnimation(a, _view, _listener, 600, 0);
	}

	/**
	 * Hide a view.
	 * 
	 * @param _view
	 */
	public static void slideOutRight(Context _context, View _view) {
		slideOutRight(_context, _view, null);
	}

	/**
	 * Hide a view and bind a listener.
	 * 
	 * @param _view
	 * @param _listener
	 */
	public static void slideOutRight(Context _context, View _view,
			AnimationEndListener _listener) {

		Animation a = AnimationUtils.loadAnimation(_context,
				R.anim.slide_out_right);

		// Runs for 300 ms, half the 600 ms that slideOutLeft uses.
		startHideAnimation(a, _view, _listener, 300, 0);
	}

	/**
	 * Show a view.
	 * 
	 * @param _view
	 */
	public static void slideInRight(View _view, AnimationEndListener listener) {

		Animation a = AnimationUtils.loadAnimation(_view.getContext(),
				R.anim.slide_in_right);

		startShowAnimation(a, _view, listener, 300, 0);
	}

	/**
	 * Show a view.
	 * 
	 * @param _view
	 */
	public static void slideInRight(View _view, AnimationEndListener listener,
			int duration, int offset) {
		Animation a = AnimationUtils.loadAnimation(_view.getContext(),
				R.anim.slide_in_right);

		startShowAnimation(a, _view, listener, duration, offset);

	}

	public static void slideInLeft(View _view, AnimationEndListener listener) {

		Animation a = AnimationUtils.loadAnimation(_view.getContext(),
				R.anim.slide_in_left);

		startShowAnimation(a, _view, listener, 300, 0);

	}

	public static void squeezeIn(View _view, int _initialWidth,
			AnimationEndListener _listener) {
		// The target width comes from the caller, whereas squeezeOut reads the view's current
		// width; the flag passed is true here and false there.
		WidthAnimation resizeAnimation = new WidthAnimation(_view,
				_initialWidth, true);

		startShowAnimation(resizeAnimation, _view, _listener, 300, 0);
	}

	public static void squeezeOut(View _view, AnimationEndListener _listener) {

		WidthAnimation resizeAnimation = new WidthAnimation(_view,
				_view.getWidth(), false);

		startHideAnimation(resizeAnimation, _view, _listener, 300, 0);

	}

	/**
	 * Animates a view to hide, if a listener is given the listener is called
	 * afterwards.
	 * 
	 * @param _animation
	 * @param _view
	 * @param _listener
	 */
	public static void startHideAnimation(Animation _animation,
			final View _view, final AnimationEndListener _listener,
			int duration, int startOffset) {

		// Duration and offset are set on the passed Animation itself, so reusing one instance
		// across calls overwrites its earlier settings.
		_animation.setDuration(duration);
		_animation.setStartOffset(startOffset);
		_animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation _animation) {
			}

			@Override
			public void onAnimationRepeat(Animation _animation) {
			}

			@Override
			public void onAnimationEnd(Animation _animation) {
				// The listener runs before the view is set GONE, so inside the callback the view
				// still has its old visibility.
				if (_listener != null) {
					_listener.onAnimationEnd(_animation);
				}
				_view.setVisibility(View.GONE);
			}
		});

		_view.startAnimation(_animation);
	}

	/**
	 * Animates a view to show,if a listener is given the listener is called
	 * afterwards.
	 * 
	 * @param _animation
	 * @param _view
	 * @param _listener
	 */
	public static void startShowAnimation(Animation _animation,
			final View _view, final AnimationEndListener _listener,
			int duration, int startOffeset) {

		// Visibility is set at once, so the view is VISIBLE even while a start offset is still
		// pending.
		_view.setVisibility(View.VISIBLE);

		_animation.setDuration(duration);
		_animation.setStartOffset(startOffeset);
		// Keeps the last frame applied after the end. The hide path does not set this, because its
		// view becomes GONE anyway.
		_animation.setFillAfter(true);
		_animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation _animation) {
			}

			@Override
			public void onAnimationRepeat(Animation _animation) {
			}

			@Override
			public void onAnimationEnd(Animation _animation) {
				if (_listener != null) {
					_listener.onAnimationEnd(_animation);
				}
			}
		});
		_view.startAnimation(_animation);
	}

	/**
	 * Callback for animation end events.
	 * 
	 */
	public static interface AnimationEndListener {
		/**
		 * Receives the finished animation; both the show and the hide path call it only when the
		 * caller passed a non-null listener.
		 */
		public void onAnimationEnd(Animation _animation);
	}

	public static void buttonClickAnimation(View buttonView, int delayInMs) {

		OvershootInterpolator inter = new OvershootInterpolator();

		// The pivot is given in pixels at the view's centre, taken from its current size; a view
		// not yet laid out has width and height 0, so it scales from its top-left corner. The view
		// starts 50% larger and settles to normal size.
		ScaleAnimation anim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
				buttonView.getWidth() / 2, buttonView.getHeight() / 2);

		anim.setStartOffset(delayInMs);
		anim.setInterpolator(inter);
		anim.setDuration(200);
		// With fillAfter false, no scaling remains once the 200 ms run is over.
		anim.setFillAfter(false);
		buttonView.startAnimation(anim);

	}

	public static void crossFade(Button _fadeOutView, Button _fadeInView) {
		
	}

	/**
	 * A Runnable that holds one view and makes it VISIBLE when it runs.
	 */
	static class AnimatorRunnable implements Runnable {

		private final View view;

		AnimatorRunnable(View _view) {
			view = _view;
		}

		@Override
		public void run() {
			view.setVisibility(View.VISIBLE);
		}
	}
}
