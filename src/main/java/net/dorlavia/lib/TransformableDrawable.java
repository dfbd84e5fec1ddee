/*
 * Puts move, scale and rotate knobs around a DraggableDrawable, in the same way as
 * TransformableBitmap. Each setDrawable call builds a new DraggableDrawable and a new set of
 * knobs, so knobs and drawable are both null until the first call. Touches go to the scale knob,
 * then the rotate knob, then the drawable. Knob drags set the drawable's scale from the knob's
 * horizontal distance and its rotation from the knob's direction around the drawable's offset, and
 * then the knobs are repositioned. Drawing outlines the drawable's bounds in screen space and then
 * draws the knobs.
 */
package net.dorlavia.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPoint;

public class TransformableDrawable {

    private Context context;
    private Paint whiteLinePaint;
    private DraggableDrawable draggableDrawable;
    private DraggableBitmap scaleKnob;
    private DraggableBitmap rotateKnob;
    private DraggableBitmap moveKnob;
    private boolean showControls = true;
    private Matrix zoomMatrix;
    private Matrix scaleKnobTranslateMatrix = new Matrix();
    private Matrix rotateKnobTranslateMatrix = new Matrix();

    public TransformableDrawable (Context context) {
        this.context =context;
        whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setColor(Color.argb(110, 255, 255, 255));
    }

    /**
     * Replaces any previous drawable wrapper and knobs without recycling the old knobs. Its drag
     * callback moves the knobs along with the drawable.
     */
    public void setDrawable(Drawable drawable,Matrix zoomMatrix, Matrix displayMatrix) {
            draggableDrawable = new DraggableDrawable(drawable, zoomMatrix, displayMatrix,new Draggable.DraggableCallback() {
                @Override
                public void onDrag() {
                    updateControlls();
                }

                @Override
                public void onRelease() {
                }
            });
        initControlls(zoomMatrix, displayMatrix);
        updateControlls();
    }

    public DraggableDrawable getDraggableDrawable() {
        return draggableDrawable;
    }

    /**
     * Only swaps the field. The knob callbacks read this field, so they act on the new object, but
     * the knobs keep their old positions until updateControlls runs.
     */
    public void setDraggableDrawable(DraggableDrawable draggableDrawable) {
        this.draggableDrawable = draggableDrawable;
    }

    public Matrix getTranslateMatrix() {
        return draggableDrawable.getTranslateMatrix();
    }

    public Matrix getTransformMatrix() {
        return draggableDrawable.getTransformMatrix();
    }



    public Matrix getZoomMatrix() { return zoomMatrix; }

    public void setZoomMatrix(Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
    }

    /**
     * Must run after draggableDrawable is set, because updateControlls right after it reads the
     * drawable's size and matrices.
     */
    private void initControlls(Matrix zoomMatrix, Matrix displayMatrix) {
        Bitmap moveBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.move);
        moveKnob = new DraggableBitmap(moveBitmap,zoomMatrix,displayMatrix,new Draggable.DraggableCallback() {
            @Override
            public void onDrag() {
            }
            @Override
            public void onRelease() {
            }
        });

        Bitmap scaleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scale);
        scaleKnob = new DraggableBitmap(scaleBitmap,zoomMatrix,displayMatrix,new Draggable.DraggableCallback() {

            @Override
            public void onDrag() {
                // Twice the horizontal distance from the drawable's offset to the knob is taken as
                // the new full width. Vertical knob movement does not change the scale.
                float newBarWidth = (scaleKnob.getOffsetX() - draggableDrawable.getOffsetX())*2;
                // Example: bounds 200 wide with the knob 150 to the right give 300 / 200 = 1.5.
                float factor = newBarWidth / draggableDrawable.getDrawable().getBounds().width();
                // A knob left of the offset gives a negative width, so the factor stops at 0 and
                // does not flip the drawable.
                if(factor < 0) {
                    factor = 0;
                }
                draggableDrawable.setScaleFactor(factor);
                updateControlls();
            }
            @Override
            public void onRelease() {
            }
        });

        Bitmap rotateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate);
        rotateKnob = new DraggableBitmap(rotateBitmap,zoomMatrix,displayMatrix,new Draggable.DraggableCallback() {
            @Override
            public void onDrag() {
                float yOffset = rotateKnob.getOffsetY() - draggableDrawable.getOffsetY();
                float xOffset = rotateKnob.getOffsetX() - draggableDrawable.getOffsetX();
                // atan alone covers (-90°, 90°). Adding 180° when xOffset is negative extends this
                // to the whole circle. A zero xOffset gives an infinite ratio and ±90°.
                float radian = (float) Math.atan(yOffset/xOffset);
                float centerMarkerAngle = (float) ((180 * (radian))/Math.PI);
                if (xOffset < 0) {
                    centerMarkerAngle += 180;
                }
                // Moves the angle so that a knob at its resting corner means no rotation. Example:
                // on a square, (-w/2, h/2) gives y/x = -1 → -45°, +180° → 135°, -135° → 0°.
                centerMarkerAngle -= 135;
                draggableDrawable.setRotation(centerMarkerAngle);
                updateControlls();
            }

            @Override
            public void onRelease() {
            }
        });

        // Knobs are marked non-zoomable and given fixed sizes, slightly larger than in
        // TransformableBitmap.
        moveKnob.setZoomable(false);
        moveKnob.setScaleFactor(0.8f);
        scaleKnob.setZoomable(false);
        scaleKnob.setScaleFactor(0.7f);
        rotateKnob.setZoomable(false);
        rotateKnob.setScaleFactor(0.7f);
    }
    private void positionMoveKnob() {
        moveKnob.setTranslateMatrix(draggableDrawable.getTranslateMatrix());
    }
    private void positionScaleKnob() {
            scaleKnobTranslateMatrix.reset();
            // Scale knob corner (+w/2, +h/2) is turned by the drawable's rotation about the origin
            // and then moved by its translate matrix, so it stays on the rotated corner.
            scaleKnobTranslateMatrix.postTranslate(draggableDrawable.getWidth() / 2.0f, draggableDrawable.getHeight() / 2.0f);
            scaleKnobTranslateMatrix.postRotate(draggableDrawable.getRotation());
            scaleKnobTranslateMatrix.postConcat(draggableDrawable.getTranslateMatrix());
            scaleKnob.setTranslateMatrix(scaleKnobTranslateMatrix);
    }
    private void positionRotateKnob() {
            rotateKnobTranslateMatrix.reset();
            // Same steps for the corner at (-w/2, +h/2).
            rotateKnobTranslateMatrix.postTranslate(draggableDrawable.getWidth() / -2.0f, draggableDrawable.getHeight() / 2.0f);
            rotateKnobTranslateMatrix.postRotate(draggableDrawable.getRotation());
            rotateKnobTranslateMatrix.postConcat(draggableDrawable.getTranslateMatrix());
            rotateKnob.setTranslateMatrix(rotateKnobTranslateMatrix);
    }

    /**
     * The order matters: a knob that consumes the touch keeps it from reaching the drawable. The
     * move knob is never asked.
     */
    public void onDrag(CutoutPoint point, boolean initialTap) {
        boolean consumed = scaleKnob.onDrag(point,initialTap);
        if (!consumed) {
            consumed = rotateKnob.onDrag(point, initialTap);
        }
        if (!consumed) {
                draggableDrawable.onDrag(point, initialTap);
        }
    }

    /**
     * All three get the drop so none keeps a drag that has ended.
     */
    public void onDrop(CutoutPoint point){
        scaleKnob.onDrop(point);
        rotateKnob.onDrop(point);
        draggableDrawable.onDrop(point);
    }
    public  void onRelease(CutoutPoint point) {
    }

    public void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix displayMatrix,Paint paint) {
        if ((draggableDrawable != null)&&(draggableDrawable.getDrawable()!=null)){
            draggableDrawable.drawOnCanvas(viewCanvas, zoomMatrix, displayMatrix, paint);
        }
        if (showControls) {
            drawControls(viewCanvas,zoomMatrix,displayMatrix,paint);
        }
    }

    public void drawControls(Canvas viewCanvas, Matrix zoomMatrix, Matrix displayMatrix, Paint whitePaint) {
        if ((draggableDrawable != null) && (draggableDrawable.getDrawable() != null)) {
            // Uses the wrapper's bounds instead of a bitmap size. The corners are mapped with the
            // same transform, zoom and display order as the image.
            float width = draggableDrawable.getBounds().width();
            float height = draggableDrawable.getBounds().height();
            float[] dst = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            float[] src = new float[]{0, 0, width, 0, width, height, 0, height};
            Matrix transformPipeline = new Matrix(draggableDrawable.getTransformMatrix());
            transformPipeline.postConcat(zoomMatrix);
            transformPipeline.postConcat(displayMatrix);
            transformPipeline.mapPoints(dst, src);
            // Drawn with whiteLinePaint; the whitePaint parameter plays no part in the outline.
            viewCanvas.drawLine(dst[0], dst[1], dst[2], dst[3], whiteLinePaint);
            viewCanvas.drawLine(dst[2], dst[3], dst[4], dst[5], whiteLinePaint);
            viewCanvas.drawLine(dst[4], dst[5], dst[6], dst[7], whiteLinePaint);
            viewCanvas.drawLine(dst[6], dst[7], dst[0], dst[1], whiteLinePaint);
        }
        if (scaleKnob != null) {
            scaleKnob.drawOnCanvas(viewCanvas, zoomMatrix, displayMatrix);
        }
        if (rotateKnob != null) {
            rotateKnob.drawOnCanvas(viewCanvas, zoomMatrix, displayMatrix);
        }
        if (moveKnob != null) {
            moveKnob.drawOnCanvas(viewCanvas, zoomMatrix, displayMatrix);
        }
    }

    /**
     * Recycles only the three knobs; draggableDrawable is not touched here.
     */
    public void recycle() {
        if (scaleKnob != null) {
            scaleKnob.recycle();
        }
        if (rotateKnob != null) {
            rotateKnob.recycle();
        }
        if (moveKnob != null) {
            moveKnob.recycle();
        }
    }

    /**
     * Call after any change to the drawable's size, rotation or translation so all three knobs
     * follow.
     */
    public void updateControlls() {
        positionScaleKnob();
        positionRotateKnob();
        positionMoveKnob();
    }

    /**
     * The knobs follow the new rotation.
     */
    public void setRotation(int rotation) {
        this.draggableDrawable.setRotation(rotation);
        updateControlls();
    }

    public void hideControls() {
        showControls = false;
    }

    public void showControls() {
        showControls = true;
    }
}
