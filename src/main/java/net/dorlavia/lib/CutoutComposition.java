/*
 * Builds one ARGB_8888 composite bitmap from successive camera frames and loaded images. Each new
 * source is drawn into it either through the closed cutout paths of the owned CutoutPathManager,
 * or over the whole area behind existing pixels (DST_OVER) when there are no paths or the
 * selection is inverted. init must create the bitmap before any drawing method runs. Every method
 * that draws a source recycles that source and resets the cached transparency flag.
 */
package net.dorlavia.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.util.CG;
import net.dorlavia.util.Static;

public class CutoutComposition {

    private Bitmap image;
    private CutoutPathManager pathManager;
    private Paint transparentPaint;
    /**
     * hasTransparency holds three states: this sentinel for unknown, 0 for no transparent sample
     * found, 1 for found. Each drawing change resets it so that the next query samples the image
     * again.
     */
    public static int TRANSPARENCY_UNKNOWN = -1;
    private int hasTransparency = TRANSPARENCY_UNKNOWN;
    private boolean invertSelection;
    /**
     * Read only by addBitmap, which divides 1 by it, so it must be set to a non-zero value before
     * a frame is added.
     */
    private float imageToPortRatio;

    public void switchMode(PorterDuff.Mode mode) {
    }

    public CutoutPathManager getPathManager() {
        return pathManager;
    }

    public boolean isInvertSelection() {
        return invertSelection;
    }

    public void setInvertSelection(boolean invertSelection) {
        this.invertSelection = invertSelection;
    }

    public void toggleInvertSelection() {
        invertSelection = !invertSelection;
    }

    /**
     * A DST_IN paint whose colour has alpha 0 multiplies the destination by zero alpha, so any
     * area filled with it becomes fully transparent.
     */
    public CutoutComposition(Context context, CutoutPathManager.CutoutPathManagerCallback cutoutPathManagerCallback) {
        this.pathManager = new CutoutPathManager(cutoutPathManagerCallback, context.getResources().getDimension(R.dimen.path_manager_snap_tolerance));
        transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        transparentPaint.setStyle(Paint.Style.FILL);
        transparentPaint.setColor(0);
    }

    public Bitmap getBitmap() {
        return image;
    }

    /**
     * The shader matrix ends up as inverse(zoom) · scale(1/imageToPortRatio) ·
     * scale(canvasToBitmapRatio). A frame pixel is first scaled to image width, then by the port
     * ratio, then mapped through the inverse zoom. For example, a 1000 px wide frame on a 2000 px
     * image gives a ratio of 2.
     */
    public void addBitmap(Bitmap bitmap, Matrix zoomMatrix) {
        Canvas c = new Canvas(image);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();


        // apply the zoom matrix
        {
            Matrix inverseMatrix = new Matrix();
            zoomMatrix.invert(inverseMatrix);
            float s = 1 / imageToPortRatio;
            inverseMatrix.preScale(s, s);
            m.postConcat(inverseMatrix);
            float canvasToBitmapRatio = (float) image.getWidth() / bitmap.getWidth();
            m.preScale(canvasToBitmapRatio, canvasToBitmapRatio);
        }

        shader.setLocalMatrix(m);

        Paint transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transferPaint.setShader(shader);

        // With paths and no inversion, the frame is painted inside each closed path and covers old
        // content there. With inversion, or with no paths, the frame goes behind existing pixels,
        // so it shows only where the image is transparent.
        if (pathManager.getPaths().size() > 0) {
            if (invertSelection) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                paint.setShader(shader);
                c.drawRect(new Rect(0, 0, image.getWidth(), image.getHeight()), paint);
            } else {
                drawPaths(pathManager.getPaths(), c, transferPaint);
            }
        } else {
            transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            c.drawRect(new Rect(0, 0, image.getWidth(), image.getHeight()), transferPaint);
        }
        hasTransparency = TRANSPARENCY_UNKNOWN;
        // The caller's frame is recycled here and must not be used after this call.
        bitmap.recycle();
    }

    /**
     * Open paths are skipped, so only closed paths contribute area.
     */
    public void drawPaths(ArrayList<CutoutPath> paths, Canvas canvas, Paint paint) {
        for (CutoutPath cutoutPath : paths) {
            if (cutoutPath.isClosed()) {
                drawPath(cutoutPath, canvas, paint);
            }
        }
    }

    public void drawPath(CutoutPath cutoutPath, Canvas canvas, Paint paint) {
        // An identity matrix keeps path coordinates in image pixels. EVEN_ODD makes regions that
        // the path encloses an even number of times, such as self-overlaps, come out as holes.
        Path path = CG.transformPath(cutoutPath, new Matrix());
        path.setFillType(Path.FillType.EVEN_ODD);

        canvas.drawPath(path, paint);
    }

    /**
     * Any existing path makes this true without sampling. Otherwise pixels are checked on a 10 px
     * grid that stops before the last 10 px in each direction, and only an exact 0 (fully
     * transparent black) counts. A 25×25 image checks x and y in {0, 10}. The result is cached
     * until the next reset.
     */
    public boolean hasTransparency() {
        if (pathManager.getPaths().size() <= 0) {
            if (hasTransparency == TRANSPARENCY_UNKNOWN) {
                hasTransparency = 0;
                int stepSize = 10;
                for (int x = 0; x < image.getWidth() - stepSize; x = x + stepSize) {
                    for (int y = 0; y < image.getHeight() - stepSize; y = y + stepSize) {
                        int color = image.getPixel(x, y);
                        if (color == 0) {
                            hasTransparency = 1;
                            return true;
                        }
                    }
                }
            }
            if (hasTransparency == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing without an image or without paths. When not inverted, the inside of each closed
     * path is cleared. When inverted, only the path interiors are copied into a new transparent
     * bitmap that replaces the image, so everything outside becomes transparent.
     */
    public void drawCutoutAreasTransparent() {
        if (image != null && pathManager.getPaths().size() > 0) {

            if (invertSelection) {
                Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                c.drawRect(new Rect(0, 0, result.getWidth(), result.getHeight()), transparentPaint);

                BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(shader);
                drawPaths(pathManager.getPaths(), c, paint);

                // The old image is recycled only after its pixels have been drawn into result
                // through the shader.
                image.recycle();
                image = null;
                image = result;
            } else {
                Canvas c = new Canvas(image);
                drawPaths(pathManager.getPaths(), c, transparentPaint);
            }
            hasTransparency = TRANSPARENCY_UNKNOWN;
        }
    }

    /**
     * Creates a blank, fully transparent canvas at picture size; the other drawing methods write
     * into this bitmap.
     */
    public void init(int pictureWidth, int pictureHeight) {
        image = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
    }

    public void recycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    /**
     * Keeps the current size but starts over with a transparent bitmap. The old bitmap is recycled
     * first so that both need not be held at once.
     */
    public void clearView() {
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            image.recycle();
            image = null;

            System.gc();
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            hasTransparency = TRANSPARENCY_UNKNOWN;
        }
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * On top, the loaded image is drawn with its transform and the given blend mode, ignoring
     * paths. Otherwise, with inversion or no paths, the cutout areas are cleared first and the
     * image is drawn behind what remains. With paths and no inversion, it fills the closed paths.
     * Both bitmaps are recycled and inversion is switched off afterwards.
     */
    public void addLoadedImageBitmap(TransformableBitmap transformableBitmap, boolean putLoadedImageOnTop, ColorFilter colorFilter, PorterDuffXfermode blendMode) {
        Bitmap bitmap = transformableBitmap.getBitmap();

        Canvas canvas = new Canvas(image);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(transformableBitmap.getTransformMatrix());
        Paint transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        transferPaint.setColorFilter(colorFilter);

        if (putLoadedImageOnTop) {
            transferPaint.setXfermode(blendMode);
            canvas.drawBitmap(bitmap, transformableBitmap.getTransformMatrix(), transferPaint);
        } else {
            transferPaint.setShader(shader);
            if (invertSelection || pathManager.getPaths().size() == 0) {
                transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                drawCutoutAreasTransparent();
                // A new canvas is needed because drawCutoutAreasTransparent may have replaced
                // image when inversion is on.
                canvas = new Canvas(image);
                canvas.drawRect(new Rect(0, 0, image.getWidth(), image.getHeight()), transferPaint);
            } else {
                drawPaths(pathManager.getPaths(), canvas, transferPaint);
            }
        }

        hasTransparency = TRANSPARENCY_UNKNOWN;
        bitmap.recycle();
        transformableBitmap.recycle();
        setInvertSelection(false);
    }

    public boolean getInvertSelection() {
        return invertSelection;
    }

    public void setImageToPortRatio(float imageToPortRatio) {
        this.imageToPortRatio = imageToPortRatio;
    }

    /**
     * The output covers the padded bounding box of all paths, truncated to whole pixels. The
     * shader and copied path points are shifted by the same offset, so image point (left, top)
     * lands at (0, 0). For example, left 50 maps x 120 to 70. The original paths are left
     * untouched.
     */
    public Bitmap getSelectedRegionAsBitmap() {
        Paint transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF rect = pathManager.getBoundingRectangle(Static.COPY_COMPOSITION_REGION_PADDING);
        Bitmap bmp = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Matrix m = new Matrix();
        m.postTranslate(-rect.left, -rect.top);
        BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);

        ArrayList<CutoutPath> allPaths = new ArrayList<CutoutPath>();
        for (CutoutPath path : pathManager.getPaths()) {
            CutoutPath copy = path.copy();
            for (CutoutPoint point : copy.getPoints()) {
                point.x -= rect.left;
                point.y -= rect.top;
                // Control coordinates equal to 0 are treated as unset and are not shifted.
                if (point.x1 != 0f) point.x1 -= rect.left;
                if (point.x2 != 0f) point.x2 -= rect.left;
                if (point.y1 != 0f) point.y1 -= rect.top;
                if (point.y2 != 0f) point.y2 -= rect.top;
            }
            allPaths.add(copy);
        }

        transferPaint.setShader(shader);
        drawPaths(allPaths, c, transferPaint);

        return bmp;
    }

}
