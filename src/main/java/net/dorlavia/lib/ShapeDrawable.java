/*
 * Each path of the shape is passed through the given matrix, filled with white at alpha 60 under
 * the even-odd rule, and outlined with a 2-pixel white stroke of 10-pixel dashes and gaps. draw()
 * uses the identity matrix, so the paths land at their own coordinates. A caller placing the shape
 * elsewhere calls drawOnCanvas with its own matrix.
 */
package net.dorlavia.lib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.Shape;
import net.dorlavia.util.CG;

/**
 * Draws a shape's paths with a light fill and a dashed outline, as ShapeView does. The bounds have
 * the size of the shape's bounding rectangle; the paths are drawn at their own coordinates.
 */
public class ShapeDrawable extends Drawable {

    private final Shape shape;
    private final Paint fillPaint;
    private final Paint dashedPaint;

    public ShapeDrawable(Shape shape) {
        this.shape = shape;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setARGB(60, 255, 255, 255);
        fillPaint.setStyle(Paint.Style.FILL);

        dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPaint.setARGB(255, 255, 255, 255);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(2);
        dashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

        // The bounds are set once, here, from the intrinsic size.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    public int getIntrinsicWidth() {
        RectF rect = shape.getBoundingRectangle();
        // Rounding up keeps a fractional edge inside the bounds: a width of 10.2 gives 11.
        return (int) Math.ceil(rect.width());
    }

    @Override
    public int getIntrinsicHeight() {
        RectF rect = shape.getBoundingRectangle();
        return (int) Math.ceil(rect.height());
    }

    @Override
    public void drawOnCanvas(Canvas viewCanvas, Matrix combinedMatrix) {
        for (CutoutPath single : shape.getPaths()) {
            Path p = CG.transformPath(single, combinedMatrix);
            // With even-odd filling, a subpath inside another shows as a hole, as in a ring.
            p.setFillType(Path.FillType.EVEN_ODD);
            viewCanvas.drawPath(p, fillPaint);
            viewCanvas.drawPath(p, dashedPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        drawOnCanvas(canvas, new Matrix());
    }

    /**
     * Alpha and colour filters are ignored; the paints keep their fixed colours.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the fill is only partly opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
