/*
 * Combines an image held by a DraggableBitmap with three knob bitmaps for move, scale and rotate,
 * each a DraggableBitmap of its own. A touch goes first to the scale knob, then to the rotate
 * knob, then to the image. The knob callbacks turn the knob's position into a new scale or
 * rotation on the image and then move the knobs back onto its corners. Drawing maps the image's
 * corners through its transform and the zoom and display matrices to outline it, then draws the
 * knobs. setBitmap must run before the getters, onDrag, onDrop or setRotation, because the image
 * stays null until then.
 */
package net.dorlavia.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPoint;

public class TransformableBitmap {
    private DraggableBitmap draggableBitmap;
    private DraggableBitmap scaleKnob;
    private DraggableBitmap rotateKnob;
    private DraggableBitmap moveKnob;
    private Paint whiteLinePaint;
    private Matrix zoomMatrix;

    private Context context;
    private boolean showControls = true;

    /**
     * Last value passed to setControlScaleFactor. It is not applied to knobs that initControlls
     * builds later, which start again at their default sizes.
     */
    private float controlScaleFactor = 1;
    /**
     * Both matrices are reused on every reposition and are reset first, so no translation or
     * rotation carries over from the last frame.
     */
    private Matrix scaleKnobTranslateMatrix = new Matrix();
    private Matrix rotateKnobTranslateMatrix = new Matrix();

    /**
     * Builds the knobs at once but not the image. Calling updateControlls here would fail until
     * setBitmap has run.
     */
    public TransformableBitmap(Matrix zoomMatrix, Matrix displayMatrix, Context context) {
        this.context =context;
        this.zoomMatrix = zoomMatrix;
        whiteLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setColor(Color.argb(110, 255, 255, 255));
        initControlls(zoomMatrix,displayMatrix);
    }

    public Bitmap getBitmap() {
        return draggableBitmap.getBitmap();
    }
    /**
     * On the first call this creates the image wrapper, whose drag callback keeps the knobs on its
     * corners. Later calls only swap the bitmap. Either way the knobs are decoded and built again,
     * then positioned for the current size and rotation.
     */
    public void setBitmap(Bitmap bitmap,Matrix zoomMatrix, Matrix displayMatrix) {
        if (draggableBitmap == null) {
                draggableBitmap = new DraggableBitmap(bitmap, zoomMatrix, displayMatrix,new Draggable.DraggableCallback() {
                    @Override
                    public void onDrag() {
                        updateControlls();
                    }

                    @Override
                    public void onRelease() {
                    }
                });
        } else {
            draggableBitmap.setBitmap(bitmap);
        }
        initControlls(zoomMatrix, displayMatrix);
        updateControlls();
    }
    public Matrix getTranslateMatrix() {
        return draggableBitmap.getTranslateMatrix();
    }

    public Matrix getTransformMatrix() {
        return draggableBitmap.getTransformMatrix();
    }

    public DraggableBitmap getDraggableBitmap() {
        return draggableBitmap;
    }

    public Matrix getZoomMatrix() {
        return zoomMatrix;
    }

    public void setZoomMatrix(Matrix zoomMatrix) {
        this.zoomMatrix = zoomMatrix;
    }

    /**
     * The knob callbacks read the image and the other knobs through fields when a drag happens, so
     * they act on whatever objects those fields hold at that moment.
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
                // Distance from the image's offset to the knob's offset. The knob sits on a
                // corner, so this distance compared with half the diagonal gives the scale.
                float zeroX = scaleKnob.getOffsetX() - draggableBitmap.getOffsetX();
                float zeroY = scaleKnob.getOffsetY() - draggableBitmap.getOffsetY();
                double currentSize = Math.sqrt(zeroX * zeroX + zeroY * zeroY);
                RectF bounds = draggableBitmap.getBounds();
                double maxSize = Math.sqrt(bounds.width() * bounds.width() + bounds.height() * bounds.height()) / 2;
                // Example: bounds of 300x400 give a diagonal of 500 and a half-diagonal of 250. A
                // knob dragged to 125 from the offset gives a factor of 0.5, and one at 500 gives
                // 2.
                float factor = (float) (currentSize / maxSize);
                draggableBitmap.setScaleFactor(factor );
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
                // Turning the image makes the controls visible again if hideControls had turned
                // them off.
                showControls();
                float yOffset = rotateKnob.getOffsetY() - draggableBitmap.getOffsetY();
                float xOffset = rotateKnob.getOffsetX() - draggableBitmap.getOffsetX();
                // atan only returns values in (-90°, 90°) and loses which side of the offset the
                // knob is on; the xOffset test below puts that side back. An xOffset of zero makes
                // the ratio infinite, which gives ±90°.
                float radian = (float) Math.atan(yOffset/xOffset);
                // Angle of the corner diagonal. Adding it makes the knob's resting spot mean no
                // rotation. Example: a square image has a corner angle of 45°. With the knob at
                // (-w/2, h/2), y/x is -1, atan gives -45°, and the sum is 0°.
                float angle = (float) Math.atan(draggableBitmap.getHeight()/draggableBitmap.getWidth());
                float centerMarkerAngle = (float) ((180 * (radian + angle))/Math.PI);
                if (xOffset > 0) {
                    centerMarkerAngle += 180;
                }
                draggableBitmap.setRotation(centerMarkerAngle);
                // Only the rotate and scale knobs are moved here; the move knob follows the
                // translate matrix alone.
                positionRotateKnob();
                positionScaleKnob();
            }

            @Override
            public void onRelease() {
            }
        });
        // Knobs are marked non-zoomable and shrunk to fixed sizes. setControlScaleFactor later
        // replaces these sizes with one value for all three.
        moveKnob.setZoomable(false);
        moveKnob.setScaleFactor(0.8f);
        scaleKnob.setZoomable(false);
        scaleKnob.setScaleFactor(0.6f);
        rotateKnob.setZoomable(false);
        rotateKnob.setScaleFactor(0.6f);
    }
    private void positionMoveKnob() {
        moveKnob.setTranslateMatrix(draggableBitmap.getTranslateMatrix());
    }
    private void positionScaleKnob() {
        scaleKnobTranslateMatrix.reset();
        // Places the scale knob on the corner at (+w/2, +h/2), turns that point by the image's
        // rotation about the origin, then applies the image's translation. Example: a 200x100
        // image at 90° gives (100,50) → (-50,100) before translation.
        scaleKnobTranslateMatrix.postTranslate(draggableBitmap.getWidth() / 2.0f, draggableBitmap.getHeight() / 2.0f);
        scaleKnobTranslateMatrix.postRotate(draggableBitmap.getRotation());
        scaleKnobTranslateMatrix.postConcat(draggableBitmap.getTranslateMatrix());
        scaleKnob.setTranslateMatrix(scaleKnobTranslateMatrix);
    }
    private void positionRotateKnob() {
        rotateKnobTranslateMatrix.reset();
        // Same steps as the scale knob, but for the corner at (-w/2, +h/2).
        rotateKnobTranslateMatrix.postTranslate(draggableBitmap.getWidth() / -2.0f, draggableBitmap.getHeight() / 2.0f);
        rotateKnobTranslateMatrix.postRotate(draggableBitmap.getRotation());
        rotateKnobTranslateMatrix.postConcat(draggableBitmap.getTranslateMatrix());
        rotateKnob.setTranslateMatrix(rotateKnobTranslateMatrix);
    }
    /**
     * The scale knob is asked first and the rotate knob next. The image only gets a drag that
     * neither knob consumes. The move knob is never asked, so drags over it go to the image.
     */
    public void onDrag(CutoutPoint point, boolean initialTap) {
        boolean consumed = scaleKnob.onDrag(point,initialTap);
        if (!consumed) {
            consumed = rotateKnob.onDrag(point, initialTap);
        }
        if (!consumed) {
            draggableBitmap.onDrag(point, initialTap);
        }
    }

    /**
     * Every drop reaches all three, so none of them is left holding a drag after the finger lifts.
     */
    public void onDrop(CutoutPoint point){
        scaleKnob.onDrop(point);
        rotateKnob.onDrop(point);
        draggableBitmap.onDrop(point);
    }
    public  void onRelease(CutoutPoint point) {
    }

    public void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix displayMatrix, Paint paint) {
        // The knobs are still drawn when there is no image, as long as controls are shown.
        if ((draggableBitmap != null) && (draggableBitmap.getBitmap()!=null)){
            draggableBitmap.drawOnCanvas(viewCanvas, zoomMatrix, displayMatrix,paint);
        }
        if (showControls) {
            drawControls(viewCanvas, zoomMatrix, displayMatrix, paint);
        }
    }

    public void drawControls(Canvas viewCanvas, Matrix zoomMatrix, Matrix displayMatrix, Paint paint) {
    // The outline needs an image, but the knob drawing below does not and runs either way.
    if ((draggableBitmap != null) && (draggableBitmap.getBitmap() != null)) {
        float width =  draggableBitmap.getBitmap().getWidth();
        float height = draggableBitmap.getBitmap().getHeight();
        float[] dst = new float[]{0,0,0,0,0,0,0,0};
        // Image corners in its own pixels, listed clockwise from the top-left, as x,y pairs.
        float[] src = new float[]{0,0,width,0,width,height,0,height};
        // Copying keeps the image's own matrix unchanged. postConcat applies the image transform
        // first, then zoom, then display, which yields screen coordinates.
        Matrix transformPipeline = new Matrix(draggableBitmap.getTransformMatrix());
        transformPipeline.postConcat(zoomMatrix);
        transformPipeline.postConcat(displayMatrix);
        transformPipeline.mapPoints(dst, src);
        // The four lines join corners 0→1→2→3→0. They use whiteLinePaint (alpha 110 of 255), not
        // the paint argument.
        viewCanvas.drawLine(dst[0],dst[1],dst[2],dst[3], whiteLinePaint);
        viewCanvas.drawLine(dst[2],dst[3],dst[4],dst[5], whiteLinePaint);
        viewCanvas.drawLine(dst[4],dst[5],dst[6],dst[7],whiteLinePaint);
        viewCanvas.drawLine(dst[6],dst[7],dst[0],dst[1], whiteLinePaint);
    }
        // Drawn after the outline so the knobs sit on top of its lines.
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
     * Hands each existing DraggableBitmap its recycle call, including the image.
     */
    public void recycle() {
        if (draggableBitmap != null) {
            draggableBitmap.recycle();
        }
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
     * Each knob is placed from the image's current size, rotation and translate matrix, so call
     * this after any change to them.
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
        draggableBitmap.setRotation(rotation);
        updateControlls();
    }

    public void hideControls() {
        showControls = false;
    }

    public void showControls() {
        showControls = true;
    }

    /**
     * Scale knob, rotate knob and move knob all take this single value, which replaces their
     * separate defaults.
     */
    public void setControlScaleFactor(float scaleFactor) {
        this.controlScaleFactor = scaleFactor;
        scaleKnob.setScaleFactor(controlScaleFactor);
        rotateKnob.setScaleFactor(controlScaleFactor);
        moveKnob.setScaleFactor(controlScaleFactor);
    }

    public float getControlScaleFactor() {
        return controlScaleFactor;
    }
}
