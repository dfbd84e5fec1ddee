/*
 * Places one of this package's Drawable items as a draggable; sizing comes from the drawable's own
 * bounds and drawing goes to its drawOnCanvas with the combined matrix.
 */
package net.dorlavia.lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class DraggableDrawable extends Draggable<Drawable> {

    public DraggableDrawable(Drawable drawable, Matrix zoomMatrix, Matrix matrix, DraggableCallback callback) {
        super(drawable, zoomMatrix, matrix, callback);
    }

    @Override
    protected RectF getBounds() {
        // Copied into a new float rectangle taken from the drawable's current bounds.
        return new RectF(drawable.getBounds());
    }

    @Override
    protected void drawOnCanvas(Canvas viewCanvas, Matrix zoomMatrix, Matrix matrix, Paint paint) {
        if (drawable != null) {
            drawable.drawOnCanvas(viewCanvas, getCombinedMatrix(zoomMatrix, matrix));
        }
    }

}
