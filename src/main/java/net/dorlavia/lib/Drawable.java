/*
 * An Android drawable that can also render itself through a supplied matrix.
 */
package net.dorlavia.lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

public abstract class Drawable extends android.graphics.drawable.Drawable {
    public abstract void drawOnCanvas(Canvas viewCanvas, Matrix combinedMatrix);
}
