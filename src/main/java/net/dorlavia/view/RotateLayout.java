/*
 * Measures children in an unturned frame and lays them out centred in it. onLayout then builds one
 * matrix that turns the frame about its centre and puts that centre on the view's centre.
 * dispatchDraw applies the matrix and dispatchTouchEvent its inverse, so both use the matrix from
 * the last layout, which is why setAngle requests one.
 */
package net.dorlavia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.dorlavia.cutoutcamPro.R;

/**
 * Turns its children counter-clockwise by 0, 90, 180 or 270 degrees, so that a SensorImageRotator
 * angle keeps them upright (as IconButton.rotate(-angle) does). At 90 and 270 they are measured and
 * laid out with width and height swapped, centred; drawing is turned and touches are turned back.
 * The angle starts at the first child's layout_angle.
 */
public class RotateLayout extends ViewGroup {
	/**
	 * setAngle keeps it in 0..359; only 90 and 270 swap the sides, and other values turn the
	 * drawing without swapping.
	 */
	private int angle = 0;
	/**
	 * Maps the children's unturned frame onto this view.
	 */
	private final Matrix rotateMatrix = new Matrix();
	/**
	 * Maps this view's touch points back into the children's frame.
	 */
	private final Matrix inverseMatrix = new Matrix();

	public RotateLayout(Context context) {
		super(context);
	}

	public RotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAngle(int degrees) {
		// Folds negative and large values: -90 gives -90 + 360 = 270, and 450 gives 90.
		angle = ((degrees % 360) + 360) % 360;
		requestLayout();
		invalidate();
	}

	private boolean swapped() {
		return angle == 90 || angle == 270;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			// Takes the angle of the first child alone; the cast relies on generateLayoutParams
			// having made this class's params.
			setAngle(((LayoutParams) getChildAt(0).getLayoutParams()).angle);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0;
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				if (swapped()) {
					// The child's width will lie along this view's height, so the specs are passed
					// swapped.
					measureChild(child, heightMeasureSpec, widthMeasureSpec);
				} else {
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
				}
				w = Math.max(w, child.getMeasuredWidth());
				h = Math.max(h, child.getMeasuredHeight());
			}
		}
		// Children's sizes are in the frame, so they are swapped back for this view's own size.
		setMeasuredDimension(resolveSize(swapped() ? h : w, widthMeasureSpec),
				resolveSize(swapped() ? w : h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		int frameW = swapped() ? h : w;
		int frameH = swapped() ? w : h;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// A view 800×480 at 90 gives a 480×800 frame; a child 400 wide and 300 tall sits
				// at left 40, top 250.
				int left = (frameW - child.getMeasuredWidth()) / 2;
				int top = (frameH - child.getMeasuredHeight()) / 2;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		rotateMatrix.setTranslate(-frameW / 2f, -frameH / 2f);
		rotateMatrix.postRotate(-angle);
		// Moves the frame's centre to the origin, turns it counter-clockwise and moves it to the
		// view's centre: at 90, the 480×800 frame's centre 240,400 lands on 400,240.
		rotateMatrix.postTranslate(w / 2f, h / 2f);
		// Rebuilt on each layout so touches always undo the current turn.
		rotateMatrix.invert(inverseMatrix);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(rotateMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Transforms a copy, so the caller's event is left unchanged; the copy is recycled after
		// dispatch.
		MotionEvent turned = MotionEvent.obtain(event);
		turned.transform(inverseMatrix);
		boolean handled = super.dispatchTouchEvent(turned);
		turned.recycle();
		return handled;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Copies width and height only; angle stays 0.
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int angle;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RotateLayout_Layout);
			// Defaults to 0; only the first child's value is read, in onFinishInflate.
			angle = array.getInt(R.styleable.RotateLayout_Layout_layout_angle, 0);
			array.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
