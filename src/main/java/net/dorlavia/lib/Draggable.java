/*
 * Positions one item of type T on a zoomable view and lets it be dragged. getTransformMatrix
 * builds the item's placement from its scale, flips, rotation and translation, centred on the
 * item's middle, and getCombinedMatrix adds the zoom and display matrices for the subclass to draw
 * with. A drag is onDrag with startNew set, then onDrag for each move, then onDrop. The start
 * point and the saved translation carry state between these calls, and the callback hears of each
 * applied move and of releases inside the item.
 */
package net.dorlavia.lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import net.dorlavia.data.CutoutPoint;

public abstract class Draggable<T> {

    /**
     * Called by onDrag after each applied move, and by onRelease when the release point lies
     * inside the item's box.
     */
    public static interface DraggableCallback {

        public void onDrag();
        public void onRelease();

    }

    /**
     * Null means no drag is active; set when a new drag starts inside the item and cleared by
     * onDrop.
     */
    private CutoutPoint startDragPoint = null; // touch point for dragging
    /**
     * Each move is replayed from this copy, so offsets never pile up across calls.
     */
    private Matrix savedTranslateMatrix; // translate matrix at drag start

    protected Matrix zoomMatrix;    // current zoom of the view

    /**
     * Reused and returned by getCombinedMatrix, so callers get the same instance each time.
     */
    private Matrix imageToPreviewPipeline = new Matrix();  // transform, zoom and display matrix combined
    private float scaleFactor = 1;
    private float rotation = 0f;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;
    private boolean isZoomable = true;

    Matrix transformMatrix = new Matrix();

    private boolean dragDropEnabled = true;

    private DraggableCallback callback;

    protected T drawable;

    private RectF boundingBox;
    private Matrix translateMatrix;

    private Paint whitePaint, whiteLinePaint;


    /**
     * The box is sized from getBounds here, and the subclasses shown read their drawable there, so
     * it must be non-null at construction.
     */
    public Draggable(T drawable,
                     Matrix zoomMatrix,
                     Matrix displayMatrix,
                     DraggableCallback callback) {

        this.drawable = drawable;
        this.callback = callback;
        this.zoomMatrix = zoomMatrix;

        boundingBox = new RectF();
        boundingBox.set(0, 0, getBounds().width(), getBounds().height());

        translateMatrix = new Matrix();

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);

        whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setColor(Color.argb(170,255,255,255));
    }

    public T getDrawable() {
        return drawable;
    }

    public void setDrawable(T drawable) {
        this.drawable = drawable;
    }

    public Matrix getTranslateMatrix() {
        return translateMatrix;
    }

    public void setTranslateMatrix(Matrix translateMatrix) {
        this.translateMatrix = translateMatrix;
    }

    public boolean isDragDropEnabled() {
        return dragDropEnabled;
    }

    public void setDragDropEnabled(boolean enabled) {
        dragDropEnabled = enabled;
    }

    public Matrix getZoomMatrix() {
        return zoomMatrix;
    }

    public void setZoomMatrix(Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
    }

    /**
     * Order matters: scale, shift the scaled centre to the origin, flip and rotate about it, undo
     * zoom if needed, then translate. Example: a 200x100 item at scale 2 covers -200..200 by
     * -100..100 after the shift.
     */
    public Matrix getTransformMatrix() {
        transformMatrix.reset();
        transformMatrix.postScale(scaleFactor, scaleFactor);
        transformMatrix.postTranslate(getWidth() / -2f, getHeight() / -2f);
        if(flipHorizontal) {
            transformMatrix.postScale(-1,1);
        }
        if(flipVertical) {
            transformMatrix.postScale(1,-1);
        }
        transformMatrix.postRotate(rotation);

        // cancel out the zoom so the item keeps its size on screen
        if(!isZoomable) {
            // At 2x zoom a length of 100 maps to 200, so t is 0.5 and the two cancel.
            float currentRadius = zoomMatrix.mapRadius(100);
            float t = 100f/currentRadius;
            transformMatrix.postScale(t,t);
        }

        transformMatrix.postConcat(translateMatrix);
        return transformMatrix;
    }

    public void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix matrix) {
        drawOnCanvas(viewCanvas, zoomMatrix, matrix, whitePaint);
    }

    protected abstract void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix matrix, Paint paint);



    /**
     * Also stores zoomMatrix, so later getTransformMatrix calls undo the zoom of the last draw.
     */
    protected Matrix getCombinedMatrix(Matrix zoomMatrix, Matrix matrix) {
        this.zoomMatrix = zoomMatrix;

        imageToPreviewPipeline.set(getTransformMatrix());
        imageToPreviewPipeline.postConcat(zoomMatrix);
        imageToPreviewPipeline.postConcat(matrix);
        return imageToPreviewPipeline;
    }

    public float getOffsetX(float centerX) {
        return getOffsetX() - centerX;
    }


    public float getOffsetX() {
        float values[] = {0f, 0f};
        translateMatrix.mapPoints(values);
        return values[0];
    }

    public float getOffsetY(float centerY) {
        return getOffsetY()- centerY;
    }


    public float getOffsetY() {
        float values[] = {0f, 0f};
        translateMatrix.mapPoints(values);
        return values[1];
    }

    protected abstract RectF getBounds();

    /**
     * Axis-aligned box of the transformed item before zoom and display matrices, so a rotated item
     * gets a larger box; with no drawable the box is empty.
     */
    private RectF calcBoundingBox() {
        if (drawable == null) {
            boundingBox.set(0, 0, 0, 0);
        } else {
            boundingBox.set(0, 0, getBounds().width(), getBounds().height());
            getTransformMatrix().mapRect(boundingBox);
        }
        return boundingBox;
    }

    /**
     * Returns true only while a drag is active and enabled. A new start outside the box leaves any
     * earlier start point in place. Example: start (10,10) and current (25,4) move the saved
     * translation by (15,-6).
     */
    public boolean onDrag(CutoutPoint currentPoint, boolean startNew) {

        if (startNew) {
            if (currentPoint.isInsideOf(calcBoundingBox())) {
                savedTranslateMatrix = new Matrix(translateMatrix);
                startDragPoint = currentPoint;
            }
        }

        if (startDragPoint == null || !dragDropEnabled) {
            return false;
        }

        // Restoring first keeps the offset measured from the drag start.
        translateMatrix.set(savedTranslateMatrix);

        float dragX = currentPoint.x - startDragPoint.x;
        float dragY = currentPoint.y - startDragPoint.y;

        translateMatrix.postTranslate(dragX, dragY);

        callback.onDrag();

        return true;
    }


    public void onRelease(CutoutPoint currentPoint) {
        if (currentPoint.isInsideOf(calcBoundingBox())) {
            callback.onRelease();
        }
    }

    /**
     * After this, onDrag returns false until a new drag starts inside the item.
     */
    public void onDrop(CutoutPoint currentPoint) {
        startDragPoint = null;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getHeight() {
        return getBounds().height() * scaleFactor;
    }

    public float getWidth() {
        return getBounds().width() * scaleFactor;
    }

    public boolean isZoomable() {
        return isZoomable;
    }

    public void setZoomable(boolean e) {
        isZoomable = e;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void toggleFlipHorizontal() {
        flipHorizontal = !flipHorizontal;
    }

    public void toggleFlipVertical() {
        flipVertical = !flipVertical;
    }

    // snaps an angle to 0, 90, 180 or 270 degrees
    private int quantizeDegrees(int degrees) {
        // Any angle is first brought into 0..359. Values from 315 upward give 0.
        int result = 0;

        // Example: -30 becomes -30, then 330, then 330, which lands in the last range and snaps to
        // 0.
        degrees = (degrees % 360 + 360) % 360;

        if (degrees < 315 && degrees >= 45) {
            if (degrees < 135) {
                result = 90;
            } else if (degrees >= 135 && degrees < 225) {
                result = 180;
            } else {
                result = 270;
            }
        }
        return result;
    }

    /**
     * The item's own rotation is added and the cast drops fractions. Flips apply before rotation,
     * so at 90 or 270 degrees a vertical flip mirrors the item left to right on screen. Example:
     * 80 plus 20 snaps to 90 and toggles the vertical flip.
     */
    public void toggleFlip(int rotation) {
        int quantizeDegrees = quantizeDegrees((int) (rotation + this.rotation));
        if (quantizeDegrees == 0 || quantizeDegrees == 180) {
            this.toggleFlipHorizontal();
        } else {
            this.toggleFlipVertical();
        }
    }
}
