package net.dorlavia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.dorlavia.data.CutoutPoint;

/**
 * Transparent view that turns touches into listener calls, with points in its own coordinates.
 * One finger: a move beyond the touch slop starts a drag, lifting drops and releases, holding
 * still is a long press. Two fingers pinch and move the zoom matrix; the rest of that gesture
 * reports nothing else.
 */
@SuppressLint("ViewConstructor")
public class TouchView extends View {

	public interface OnTouchViewListener {
		public void onDrag(CutoutPoint xy, boolean first);
		public void onDrop(CutoutPoint xy);
		public void onRelease(CutoutPoint xy);
		public void onLongPress(CutoutPoint xy);
		public void onZoomModeEnabled();
		public void zoomModeDisabled();
		public void onZoomChanged(Matrix before, Matrix current);
		public void onZoomEnd();
	}

	public Matrix zoomMatrix = new Matrix();

	private OnTouchViewListener listener;
	private boolean active = true;
	private PointF offset = new PointF();
	private final int touchSlop;

	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;
	private boolean longPressed;
	private boolean zooming;
	/**
	 * Set once a zoom ended, until the last finger lifts.
	 */
	private boolean zoomed;
	private Matrix zoomStartMatrix;
	private float zoomStartDistance;
	private PointF zoomStartMid;

	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			listener.onLongPress(new CutoutPoint(lastX, lastY));
		}
	};

	public TouchView(Context context, OnTouchViewListener listener) {
		super(context);
		this.listener = listener;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomMatrix(Matrix matrix) {
		zoomMatrix = matrix;
	}

	public Matrix getZoomMatrix() {
		return zoomMatrix;
	}

	public Matrix getInverseZoomMatrix() {
		Matrix inverse = new Matrix();
		zoomMatrix.invert(inverse);
		return inverse;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Where the zoomed picture starts in this view; pinches zoom about the fingers' midpoint taken
	 * relative to it.
	 */
	public void setOffset(PointF offset) {
		this.offset = offset;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!active) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			longPressed = false;
			zooming = false;
			zoomed = false;
			postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!zooming && !zoomed && event.getPointerCount() == 2) {
				removeCallbacks(longPressRunnable);
				zooming = true;
				zoomStartMatrix = new Matrix(zoomMatrix);
				zoomStartDistance = distance(event);
				zoomStartMid = midpoint(event);
				listener.onZoomModeEnabled();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming) {
				float scale = distance(event) / zoomStartDistance;
				PointF mid = midpoint(event);
				Matrix current = new Matrix(zoomStartMatrix);
				current.postScale(scale, scale, zoomStartMid.x - offset.x, zoomStartMid.y - offset.y);
				current.postTranslate(mid.x - zoomStartMid.x, mid.y - zoomStartMid.y);
				listener.onZoomChanged(zoomStartMatrix, current);
			} else if (!zoomed) {
				lastX = event.getX();
				lastY = event.getY();
				if (dragging) {
					listener.onDrag(new CutoutPoint(lastX, lastY), false);
				} else if (Math.hypot(lastX - downX, lastY - downY) > touchSlop) {
					removeCallbacks(longPressRunnable);
					dragging = true;
					listener.onDrag(new CutoutPoint(lastX, lastY), true);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (zooming) {
				endZoom();
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPressRunnable);
			if (zooming) {
				endZoom();
			} else if (!zoomed) {
				CutoutPoint point = new CutoutPoint(event.getX(), event.getY());
				// After a long press only a drag that followed it is dropped, so the press itself
				// adds no point.
				if (!longPressed || dragging) {
					listener.onDrop(point);
				}
				listener.onRelease(point);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressRunnable);
			if (zooming) {
				endZoom();
			}
			break;
		}
		return true;
	}

	private void endZoom() {
		zooming = false;
		zoomed = true;
		listener.onZoomEnd();
		listener.zoomModeDisabled();
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static PointF midpoint(MotionEvent event) {
		return new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}
}
