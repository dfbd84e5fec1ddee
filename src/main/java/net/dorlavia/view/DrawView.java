/*
 * Draws the cutout path still being traced over the image, and only while the path manager's last
 * path is open. onDraw maps each stored point through transformMatrix. It marks the first point
 * with a white disc holding a black one and the last point with the reverse. It then strokes the
 * path as a 2 px black line under a white 10-on, 10-off dash. setDisplayMatrix must come before
 * setZoomMatrix, and transformMatrix must be set before an open path is drawn.
 */
package net.dorlavia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.lib.CutoutPathManager;

@SuppressLint("ViewConstructor")
public class DrawView extends ImageView {
    private Matrix displayMatrix;

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    public void setDisplayMatrix(Matrix matrix) {
        this.displayMatrix = matrix;
    }

    public void setZoomMatrix(Matrix matrix) {
        // Copies the zoom matrix, and postConcat then applies the display matrix after it, so a
        // point is first zoomed and then mapped to the screen. Later changes to either source
        // matrix do not reach transformMatrix.
        this.transformMatrix = new Matrix(matrix);
        this.transformMatrix.postConcat(displayMatrix);
    }

    private CutoutPathManager pathManager;
    private Paint whitePaint;
    private Paint blackPaint;
    private Paint blackLinePaint;
    private Paint transparentPaint;
    private Paint dashedPaint;
    private Path path;
    private int radius1;
    private int radius2;
    private CutoutPoint lastPoint;
    private Matrix transformMatrix;

    public DrawView(Context context, CutoutPathManager pathManager) {
        super(context);
        this.pathManager = pathManager;
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Style.FILL);
        whitePaint.setColor(Color.WHITE);

        this.blackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.blackLinePaint.setStyle(Style.STROKE);
        this.blackLinePaint.setColor(Color.BLACK);
        blackLinePaint.setStrokeWidth(2.0f);

        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Style.FILL);
        blackPaint.setColor(Color.BLACK);

        this.dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPaint.setARGB(255, 255, 255, 255);
        this.dashedPaint.setStyle(Style.STROKE);
        dashedPaint.setStrokeWidth(2.0f);
        dashedPaint.setPathEffect(new DashPathEffect(
                new float[] { 10, 10 }, 0));

        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        transparentPaint.setStyle(Style.FILL);
        transparentPaint.setColor(0);

        path = new Path();

        // Pixel radii of the outer and inner marker discs; radius1 also pads the dirty rectangle
        // in invalidate.
        radius1 = getContext().getResources().getDimensionPixelOffset(
                R.dimen.cutout_pointer_radius1);
        radius2 = getContext().getResources().getDimensionPixelOffset(
                R.dimen.cutout_pointer_radius2);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The Path object is reused, so it is cleared before being rebuilt from the points on
        // every draw.
        path.reset();
        if (pathManager.getLastPath() != null
                && pathManager.getLastPath().isOpen()) {
            CutoutPath cutoutPath = pathManager.getLastPath();

            int pointNum = cutoutPath.getPoints().size();

            for (int i = 0; i < pointNum; i++) {
                CutoutPoint point = cutoutPath.getPoints().get(i);
                float[] xy = new float[] { point.x, point.y };
                transformMatrix.mapPoints(xy);
                float x = xy[0];
                float y = xy[1];
                if (i == 0) {
                    path.moveTo(x, y);
                    canvas.drawCircle(x, y, radius1, whitePaint);
                    canvas.drawCircle(x, y, radius2, blackPaint);
                } else {
                    if (cutoutPath.isSmoothingEnabled()) {

                        // With smoothing, each point carries the two control points of the curve
                        // arriving at it. All three pairs are mapped in one call, and the curve
                        // starts where the previous point ended.
                        xy = new float[] { point.x1, point.y1, point.x2,
                                point.y2, point.x, point.y };
                        transformMatrix.mapPoints(xy);
                        path.cubicTo(xy[0], xy[1], xy[2], xy[3], xy[4],
                                xy[5]);

                    } else {
                        path.lineTo(x, y);
                    }
                }

                // This also runs when there is only one point, so a lone point shows the end
                // marker drawn over the start marker.
                if (i == pointNum - 1) {
                    canvas.drawCircle(x, y, radius1, blackPaint);
                    canvas.drawCircle(x, y, radius2, whitePaint);

                }
            }

            canvas.drawPath(path, blackLinePaint);
            canvas.drawPath(path, dashedPaint);
        }
        // Called after the overlay, so the ImageView's own drawable is painted on top of it.
        super.onDraw(canvas);
    }

    public void invalidate(CutoutPoint point) {

        // The first call has no previous point and redraws the whole view.
        if (lastPoint != null) {

            // Box spanning the previous and new points, padded by radius1. From (100, 50) to (120,
            // 40) with r = 10 it is left 90, top 30, right 130, bottom 60. The raw point
            // coordinates are used, not ones mapped through transformMatrix.
            int r = radius1;
            int left = (int) (point.x < lastPoint.x ? point.x : lastPoint.x)
                    - r;
            int top = (int) (point.y < lastPoint.y ? point.y : lastPoint.y)
                    - r;
            int right = (int) (point.x > lastPoint.x ? point.x : lastPoint.x)
                    + r;
            int bottom = (int) (point.y > lastPoint.y ? point.y : lastPoint.y)
                    + r;

            this.invalidate(left, top, right, bottom);
        } else {
            invalidate();
        }
        lastPoint = point;

    }
}
