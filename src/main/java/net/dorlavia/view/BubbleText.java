/*
 * Builds its background once at construction: the circleColor attribute, dark grey when absent,
 * fills a GradientDrawable whose corner radius is the text size at that moment. show fades in from
 * transparent; hide makes it GONE and, unless told not to, fades out.
 */
package net.dorlavia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import net.dorlavia.cutoutcamPro.R;

/**
 * Text on a rounded bubble of circleColor. show and hide change the visibility at once and fade.
 */
public class BubbleText extends TextView {
	private static final int ANIMATION_DURATION = 300;

	public BubbleText(Context context) {
		super(context);
		init(null);
	}

	public BubbleText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BubbleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.BubbleText);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(array.getColor(R.styleable.BubbleText_circleColor, Color.DKGRAY));
		// Read once here, so a later text size change keeps the old rounding.
		bubble.setCornerRadius(getTextSize());
		array.recycle();
		// The bubble has no padding of its own, so the layout's padding stays.
		setBackgroundDrawable(bubble);
	}

	public void show() {
		if (getVisibility() == VISIBLE) {
			return;
		}
		// Stops a fade-out still running from a hide, whose view is already GONE.
		clearAnimation();
		setVisibility(VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(ANIMATION_DURATION);
		startAnimation(anim);
	}

	public void hide() {
		hide(true);
	}

	public void hide(boolean animated) {
		// Cleared before the visibility check, so hide on an already hidden view still stops a
		// running fade.
		clearAnimation();
		if (getVisibility() != VISIBLE) {
			return;
		}
		// GONE at once, so it leaves the layout now; the fade only plays over the drawing.
		setVisibility(GONE);
		if (animated) {
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(ANIMATION_DURATION);
			startAnimation(anim);
		}
	}
}
