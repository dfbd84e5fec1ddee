/*
 * Each animation frame writes the view's layout-params width from the interpolated time and asks
 * for a new layout, so neighbouring views reflow as it changes.
 */
package net.dorlavia.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width from 0 to width (grow) or from width to 0.
 */
public class WidthAnimation extends Animation {
	private final View view;
	private final int width;
	private final boolean grow;

	public WidthAnimation(View _view, int _width, boolean _grow) {
		view = _view;
		width = _width;
		grow = _grow;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float fraction = grow ? interpolatedTime : 1 - interpolatedTime;
		// Truncates toward zero: width 200 at fraction 0.333 gives 66.
		view.getLayoutParams().width = (int) (width * fraction);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the framework the bounds change each frame.
		return true;
	}
}
