/*
 * Caches the circle and icon in an offscreen bitmap that onDraw rebuilds only when a setter has
 * marked it dirty or it was recycled, then centres that bitmap in the view and draws the caption,
 * turned by currentRotation, below it. Both sides of the measured size come from getTotalWidth. A
 * down event outside the circle ends the gesture for this view; the rest go through View's own
 * press and click handling, and the release listener hears each up or cancel that follows.
 */
package net.dorlavia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.Tools;

/**
 * Round button: a filled circle with an icon, drawn once into mBitmapDefault and again only when
 * dirty, with an optional caption below the circle. rotate turns icon and caption about the
 * centre. Only touches that start inside the circle count, so overlapping buttons stay apart.
 */
public class IconButton extends View {
	private static final int DEFAULT_RADIUS_DIP = 30;
	private static final int DEFAULT_TEXT_SIZE_DIP = 14;
	private static final int ANIMATION_DURATION = 200;

	/**
	 * Whether MenuView.showMenu shows this button.
	 */
	public boolean visibleInMenu = true;

	/**
	 * In pixels; the cached bitmap is exactly twice this on each side.
	 */
	protected int radius;
	/**
	 * Set by each change that alters the cached bitmap; onDraw clears it after redrawing.
	 */
	protected boolean dirty = true;
	/**
	 * Draws into mBitmapDefault and is replaced together with it when the size changes.
	 */
	protected Canvas canvas;
	protected Bitmap mBitmapDefault;
	/**
	 * Degrees; drawDefault turns the icon and onDraw the caption by it.
	 */
	protected int currentRotation = 0;

	private int color = Color.DKGRAY;
	private Drawable icon;
	private String caption;
	private Paint circlePaint;
	private Paint captionPaint;
	private OnClickListener onClickCallback;
	private OnReleaseListener onReleaseListener;

	public interface OnReleaseListener {
		void onRelease(View v);
	}

	public IconButton(Context context) {
		super(context);
		init();
	}

	public IconButton(Context context, int iconDrawableId) {
		super(context);
		init();
		setIcon(iconDrawableId);
	}

	public IconButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconButton, defStyle, 0);
		// The android:textColor attribute overrides the white that init set.
		captionPaint.setColor(array.getColor(R.styleable.IconButton_android_textColor, Color.WHITE));
		color = array.getColor(R.styleable.IconButton_circleColor, color);
		// Falls back to the dip default init already set, so init must run first.
		radius = array.getDimensionPixelSize(R.styleable.IconButton_circleRadius, radius);
		// 0 when the attribute is absent, which setIcon takes as no icon.
		setIcon(array.getResourceId(R.styleable.IconButton_icon, 0));
		array.recycle();
	}

	private void init() {
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		captionPaint.setColor(Color.WHITE);
		captionPaint.setTextAlign(Align.CENTER);
		captionPaint.setTextSize(Tools.dip2Pixels(DEFAULT_TEXT_SIZE_DIP, getContext()));
		radius = Tools.dip2Pixels(DEFAULT_RADIUS_DIP, getContext());
	}

	private void setIcon(int iconDrawableId) {
		// Id 0 clears the icon.
		icon = iconDrawableId == 0 ? null : getResources().getDrawable(iconDrawableId);
		dirty = true;
	}

	public void setRadiusDip(int dip) {
		radius = Tools.dip2Pixels(dip, getContext());
		dirty = true;
		// The measured size depends on radius, so layout must run again.
		requestLayout();
		invalidate();
	}

	public int getRadius() {
		return radius;
	}

	public void setColor(int color) {
		this.color = color;
		dirty = true;
		invalidate();
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * The caption is not in the cached bitmap, so dirty stays as it is; only size and drawing
	 * change.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
		requestLayout();
		invalidate();
	}

	/**
	 * Caption size in dip.
	 */
	public void setTextSize(int dip) {
		captionPaint.setTextSize(Tools.dip2Pixels(dip, getContext()));
		requestLayout();
		invalidate();
	}

	/**
	 * The box is square, so the caption still fits when rotate turns it beside the circle.
	 */
	public int getTotalWidth() {
		if (caption == null) {
			return radius * 2;
		}
		// Adds 1.5 text sizes on each side of the circle so the caption, whose baseline is 1.2
		// text sizes below the circle, fits when turned to any side. Radius 60 with text size 28
		// gives 2 × (60 + 42) = 204; a caption measuring 250 widens it to 250.
		int side = (int) (2 * (radius + captionPaint.getTextSize() * 1.5f));
		return Math.max(side, (int) captionPaint.measureText(caption));
	}

	public int getTotalHeight() {
		// Square, matching getTotalWidth.
		return getTotalWidth();
	}

	/**
	 * Centre of the circle in mBitmapDefault.
	 */
	protected Point getCenter() {
		return new Point(radius, radius);
	}

	public void rotate(int degrees) {
		// Replaces the angle rather than adding to it; the icon's turn is baked into the cached
		// bitmap, hence dirty.
		currentRotation = degrees;
		dirty = true;
		invalidate();
	}

	public void show() {
		show(true);
	}

	/**
	 * Visible at once; animated, it grows in from its centre.
	 */
	public void show(boolean animated) {
		if (getVisibility() == VISIBLE) {
			return;
		}
		clearAnimation();
		setVisibility(VISIBLE);
		if (animated) {
			ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// The overshoot scales briefly past full size before settling.
			anim.setInterpolator(new OvershootInterpolator());
			anim.setDuration(ANIMATION_DURATION);
			startAnimation(anim);
		}
	}

	public void hide() {
		hide(true);
	}

	/**
	 * GONE at once; animated, it is still drawn shrinking while the animation runs.
	 */
	public void hide(boolean animated) {
		// Before the check, so a shrink still running from an earlier hide is stopped.
		clearAnimation();
		if (getVisibility() != VISIBLE) {
			return;
		}
		setVisibility(GONE);
		if (animated) {
			ScaleAnimation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(ANIMATION_DURATION);
			startAnimation(anim);
		}
	}

	/**
	 * The next onDraw rebuilds the bitmap, because it is null and dirty is set.
	 */
	public void recycle() {
		if (mBitmapDefault != null) {
			mBitmapDefault.recycle();
			mBitmapDefault = null;
		}
		dirty = true;
	}

	public void setOnClickCallback(OnClickListener callback) {
		onClickCallback = callback;
		// Needed so View's touch handling turns a tap into performClick.
		setClickable(true);
	}

	public void setOnReleaseListener(OnReleaseListener listener) {
		onReleaseListener = listener;
	}

	/**
	 * Draws the circle in its colour with the icon, fitted into half the diameter and turned by
	 * currentRotation, into mBitmapDefault.
	 */
	protected Bitmap drawDefault() {
		int size = radius * 2;
		// Compares the width only; the bitmap is always square.
		if (mBitmapDefault == null || mBitmapDefault.getWidth() != size) {
			if (mBitmapDefault != null) {
				mBitmapDefault.recycle();
			}
			mBitmapDefault = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(mBitmapDefault);
		} else {
			// On reuse the old pixels are cleared so the previous circle edge and icon don't show
			// through.
			mBitmapDefault.eraseColor(Color.TRANSPARENT);
		}
		circlePaint.setColor(color);
		canvas.drawCircle(radius, radius, radius, circlePaint);
		if (icon != null) {
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				// Drawables without an intrinsic size are treated as square.
				w = h = radius;
			}
			// Fits the longer side to the radius, that is half the diameter. A 48×24 icon with
			// radius 60 gets scale 1.25, half sizes 30 and 15, and bounds 30,45 to 90,75.
			float scale = radius / (float) Math.max(w, h);
			int halfW = (int) (w * scale / 2);
			int halfH = (int) (h * scale / 2);
			icon.setBounds(radius - halfW, radius - halfH, radius + halfW, radius + halfH);
			canvas.save();
			// Turns about the circle's centre; save and restore keep the cached canvas unturned
			// for the next redraw.
			canvas.rotate(currentRotation, radius, radius);
			icon.draw(canvas);
			canvas.restore();
		}
		return mBitmapDefault;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(getTotalWidth(), widthMeasureSpec),
				resolveSize(getTotalHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas c) {
		// The null check covers the first draw.
		if (dirty || mBitmapDefault == null) {
			drawDefault();
			dirty = false;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Centred in the view, which is larger than the circle when a caption adds margin.
		c.drawBitmap(mBitmapDefault, cx - radius, cy - radius, null);
		if (caption != null) {
			c.save();
			c.rotate(currentRotation, cx, cy);
			// The baseline sits 1.2 text sizes below the circle, inside the 1.5 margin
			// getTotalWidth reserves; turning the canvas about the centre carries the caption
			// around the circle.
			c.drawText(caption, cx, cy + radius + captionPaint.getTextSize() * 1.2f, captionPaint);
			c.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A hidden button may still be animating out; it lets touches pass to the buttons below.
		if (getVisibility() != VISIBLE) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// A down in the square's corners or caption margin returns false, so this view gets no
			// later events of that gesture and a view beneath it can take them.
			if (dx * dx + dy * dy > radius * radius) {
				return false;
			}
		}
		// Runs View's press and click handling, which ends in performClick on a tap.
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		// Fires on each up or cancel of a gesture that began inside the circle, whether or not it
		// clicked.
		if (onReleaseListener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			onReleaseListener.onRelease(this);
		}
		return handled;
	}

	@Override
	public boolean performClick() {
		// The callback runs in addition to any OnClickListener set the standard way, and makes the
		// click count as handled.
		boolean handled = super.performClick();
		if (onClickCallback != null) {
			onClickCallback.onClick(this);
			handled = true;
		}
		return handled;
	}
}
