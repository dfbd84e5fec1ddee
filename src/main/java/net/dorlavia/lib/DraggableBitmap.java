/*
 * Places a Bitmap as a draggable item; its bounds are its pixel size and it is drawn with the
 * combined item, zoom and display matrix.
 */
package net.dorlavia.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class DraggableBitmap extends Draggable<Bitmap> {

    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Bitmap getBitmap() {
        return drawable;
    }

    public void setBitmap(Bitmap b) {
        drawable = b;
    }

    public DraggableBitmap(Bitmap bitmap, Matrix zoomMatrix, Matrix matrix, DraggableCallback callback) {
        super(bitmap, zoomMatrix, matrix, callback);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
    }

    @Override
    protected RectF getBounds() {
        // A new rectangle on each call, from the bitmap's current width and height.
        return new RectF(0,0, drawable.getWidth(), drawable.getHeight());
    }

    @Override
    protected void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix matrix, Paint paint) {
        if (drawable != null) {
            viewCanvas.drawBitmap(drawable, getCombinedMatrix(zoomMatrix, matrix), paint);
        }
    }

    /**
     * Afterwards drawing is skipped and the hit box is empty, as both check for a null bitmap.
     */
    public void recycle() {
        if(drawable != null) {
            drawable.recycle();
            drawable = null;
        }
    }
}
