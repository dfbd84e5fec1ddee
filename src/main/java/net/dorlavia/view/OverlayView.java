/*
 * Renders the photo editing surface. It draws the composition's photo with its cutout paths, an
 * optional loaded bitmap and a transformable shape layered over or under that photo, and on top of
 * it all the path point handles and a border around the photo area. Drawing goes through two
 * offscreen buffers created at the first measure. One is view-sized and drawn in view coordinates;
 * the other is a third of that size, drawn in photo coordinates scaled to fit, and stretched back
 * onto the view for fast redraws. The renderHQ flag picks between them: redrawHQ sets it and each
 * small buffer render clears it. Drag, release and drop events are passed on to the loaded bitmap
 * and the shape.
 */
package net.dorlavia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.widget.ImageView;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.CutoutPoint;
import net.dorlavia.lib.CutoutComposition;
import net.dorlavia.lib.DraggableDrawable;
import net.dorlavia.lib.TransformableBitmap;
import net.dorlavia.lib.TransformableDrawable;
import net.dorlavia.util.CG;

public class OverlayView extends ImageView {

		private Context context;
		/**
		 * Holds the photo, the cutout paths and the invert selection flag that every render pass
		 * reads.
		 */
		private CutoutComposition composition;
		
		/**
		 * Top offset of the photo display area in screen coordinates.
		 */
		private int offsetTop = 0;
		/**
		 * Left offset of the photo display area in screen coordinates.
		 */
		private int offsetLeft = 0;
		/**
		 * Width of the display area of the urrent photo in the view. Use this to determine if a point is inside the photo.
		 */
		private int displayWidth;

		/**
		 * Height of the display area of the current photo in the view. Use this to determine if a point is inside the photo.
		 */
		private int displayHeight;
		/**
		 * Zoom transformation of the photo. Combined with the display matrix it maps photo coordinates
		 * onto this view.
		 */
		private Matrix zoomMatrix;
	
		/**
		 * Indicates if View is dirty and has to be redrawn
		 */
		private boolean renderHQ = true;
	
		/**
		 * Photo-to-view mapping: zoom applied first, then display. It stays null until
		 * setZoomMatrix or setDisplayMatrix runs, so one of them must be called before a full
		 * render or before path handles are drawn.
		 */
		private Matrix transformMatrix;
		private Matrix displayMatrix;

		/**
		 * Draws into fullResBitmap, which has the view's measured size, so its content is in view
		 * coordinates.
		 */
		private Canvas fullResCanvas;
	
		/**
		 * Bitmap with small resolution of before and after is kept in memory for faster drawing.
		 */
		private Bitmap smallResBitmap;
		/**
		 * Loaded image placed over the photo; null when none is loaded.
		 */
		private TransformableBitmap transformableBitmap;
		/**
		 * Bitmap with full resolution of before and after.
		 */
		private Bitmap fullResBitmap;
		/**
		 * Canvas that is used to draw into the small resolution bitmap.
		 */
		private Canvas smallResCanvas;
		private TransformableDrawable transformableShape;
		
		private Paint whitePaint;
		private Paint borderLinePaint;
		private Paint semiTransparentPaint;
		private Paint blackLinePaint;
		/**
		 * DST_IN keeps the destination only where the source alpha is non-zero, so with a
		 * transparent colour any fill clears the pixels it covers; it is used both to wipe the
		 * buffers and to punch cutout holes.
		 */
		private Paint transparentPaint;
		private Paint blackPaint;
		private Paint dashedPaint;
		/**
		 * When false, the loaded image and the shape are drawn with DST_OVER, so they sit beneath
		 * the photo and show only where it is transparent.
		 */
		private boolean putLoadedImageOnTop = true;
		private int label;
		

		/**
		 * Null leaves the paint with the default source-over blending.
		 */
		private PorterDuffXfermode blendMode = null;
		/**
		 * Starts as an identity colour matrix, so it changes nothing until setBrightness replaces
		 * it.
		 */
		private ColorMatrixColorFilter transformableBitmapColorFilter;
		private int brightness;
		/**
		 * Reused instance returned by getZoomTransformMatrix; each call resets it.
		 */
		private final Matrix zoomTransformMatrix;
		private final Matrix smallResTransformMatrix;
		private int borderColor;

		public OverlayView(Context context, CutoutComposition composition) {
			super(context);
			// Without this the view would not receive click handling.
			super.setClickable(true);
	
			this.context = context;
			this.composition = composition;
			zoomMatrix = new Matrix();
			displayMatrix = new Matrix();
			smallResTransformMatrix = new Matrix();
			transformableBitmap = null;
			whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			whitePaint.setStyle(Paint.Style.FILL);
			whitePaint.setColor(Color.WHITE);
	
			semiTransparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			semiTransparentPaint.setStyle(Paint.Style.FILL);
			semiTransparentPaint.setColor(Color.argb(112, 255, 255, 255));
	
			borderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderLinePaint.setStyle(Paint.Style.STROKE);
			borderLinePaint.setColor(Color.argb(112, 255, 255, 255));
			borderLinePaint.setStrokeWidth(5);
	
			blackLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			blackLinePaint.setStyle(Paint.Style.STROKE);
			blackLinePaint.setColor(Color.BLACK);
			blackLinePaint.setStrokeWidth(2);
	
			transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			transparentPaint.setStyle(Paint.Style.FILL);
			transparentPaint.setColor(Color.TRANSPARENT);
	
			blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			blackPaint.setStyle(Paint.Style.FILL);
			blackPaint.setColor(Color.BLACK);
			dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedPaint.setARGB(255, 255, 255, 255);
			dashedPaint.setStyle(Paint.Style.STROKE);
			dashedPaint.setStrokeWidth(2);
			dashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			
			transformableBitmapColorFilter = new ColorMatrixColorFilter(new ColorMatrix());
			
			zoomTransformMatrix = new Matrix();

		}
		
		
		public TransformableDrawable getTransformableShape() {
			return transformableShape;
		}

		public void setTransformableShape(TransformableDrawable transformableShape) {
			this.transformableShape = transformableShape;
			if (this.transformableShape != null) {
				//init translation matrix to center of the composition
				this.transformableShape.getTranslateMatrix().postTranslate(composition.getWidth() / 2, composition.getHeight() / 2);
		
				//set correct scale
				float scale;
				DraggableDrawable dd = this.transformableShape.getDraggableDrawable();
				// The longer side of the drawable spans two thirds of the matching composition
				// side: a 300 x 200 drawable on a 900 wide composition gets scale 600 / 300 = 2.
				if (dd.getWidth()> dd.getHeight()) {
					scale = (2f / 3 * composition.getWidth()) / dd.getWidth(); 
				}else{
					scale = (2f / 3 * composition.getHeight()) / dd.getHeight();
				}
				dd.setScaleFactor(scale);
		
				// Runs after translation and scale are set, so the controls are placed for the
				// final position.
				this.transformableShape.updateControlls();
			}
			
		}
		public void resetTransformableShape() {
			// Requires a shape to be set, otherwise this dereferences null.
			transformableShape.recycle();
			transformableShape = null;
		}


		public int getOffsetTop() {
			return offsetTop;
		}

		public int getOffsetLeft() {
			return offsetLeft;
		}


		public void setDisplayMatrix(Matrix displayMatrix) {
			this.displayMatrix = displayMatrix;
			// Rebuilt from the new matrices on each call, so the cached product never mixes an old
			// zoom with a new display matrix.
			transformMatrix = new Matrix(zoomMatrix);
			transformMatrix.postConcat(displayMatrix);
		}
		
		public void setZoomMatrix(Matrix zoomMatrix) {
			this.zoomMatrix = zoomMatrix;
			transformMatrix = new Matrix(zoomMatrix);
			transformMatrix.postConcat(displayMatrix);
		}

		public boolean isInvertSelection() {
			return composition.getInvertSelection();
		}

		public void setInvertSelection(boolean invertSelection) {
			composition.setInvertSelection(invertSelection);
		}

		public void toggleInvertSelection() {
			composition.toggleInvertSelection();
		}

		public void init(int offsetLeft, int offsetTop, int photoWidth, int photoHeight) {
			this.offsetLeft = offsetLeft;
			this.offsetTop = offsetTop;
			this.displayWidth = photoWidth;
			this.displayHeight = photoHeight;
		}


		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measured size is what the size specs resolve to, with the suggested minimum as
			// the fallback.
			int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	
			setMeasuredDimension(w, h);
	
			// The buffers are created only at the first measure, sized to that measurement; later
			// measures keep them. The small buffer is one third per side, so 1080 x 1440 gives 360
			// x 480.
			if (smallResCanvas == null) {
				smallResCanvas = new Canvas();
				smallResBitmap = Bitmap.createBitmap(w / 3, h / 3, Bitmap.Config.ARGB_8888);
				smallResCanvas.setBitmap(smallResBitmap);
				fullResBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				fullResCanvas = new Canvas(fullResBitmap);
			}
	
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		public void setDisplayWidth(int displayWidth) {
			this.displayWidth = displayWidth;
		}
	
		public void setDisplayHeight(int displayHeight) {
			this.displayHeight = displayHeight;		}
		public void beforeShoot() {
			// In inverted mode the cutout areas are made transparent in the composition before
			// capture.
			if (composition.getInvertSelection()) {
				composition.drawCutoutAreasTransparent();
			}
		}

		public void recycle() {
			composition.recycle();
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().recycle();
			}
		}

		public void clearView() {
			composition.clearView();
		}
		
		/**
		 * Each closed path is drawn with the clearing paint, so its area becomes transparent; open
		 * paths are skipped.
		 */
		public void cutoutPreviewPaths(Canvas c, Matrix m) {
			for (CutoutPath path : composition.getPathManager().getPaths()) {
				if (path.isClosed()) {
					drawArea(path, c, m, transparentPaint);
				}
			}
		}

		public void drawAreas(Canvas c, Matrix m, Paint p) {
			for (CutoutPath path : composition.getPathManager().getPaths()) {
				if (path.isClosed()) {
					drawArea(path, c, m, p);
				}
			}
		}

		public void drawArea(CutoutPath path, Canvas c, Matrix m, Paint p) {
			Path t = CG.transformPath(path, m);
			// With even-odd filling, a region covered by overlapping subpaths an even number of
			// times is left unfilled.
			t.setFillType(Path.FillType.EVEN_ODD);
			c.drawPath(t, p);
		}

		private void renderPathControls(CutoutPath path, Canvas c) {
			// Both radii are read from resources on every call. A selected point gets the larger
			// white disc behind it, and each point gets a black disc with a white centre of
			// two-thirds its radius.
			float selectedRadius = getResources().getDimension(R.dimen.path_point_radius_selected);
			float radius = getResources().getDimension(R.dimen.path_point_radius);
			for (CutoutPoint point : path.getPoints()) {
				float[] p = { point.x, point.y };
				// Point coordinates are in photo space and are mapped to view space here.
				transformMatrix.mapPoints(p);
				float x = p[0];
				float y = p[1];
				if (point.isSelected) {
					c.drawCircle(x, y, selectedRadius, whitePaint);
				}
	
				c.drawCircle(x, y, radius, blackPaint);
				c.drawCircle(x, y, (radius / 3) * 2, whitePaint);
			}
		}

		private Bitmap renderSmallResBitmap() {
			smallResTransformMatrix.reset();
			// Photo to buffer, for example 360 / 3000 = 0.12, by the smaller of the width and
			// height ratios, so the whole photo fits into the buffer whatever its aspect ratio.
			float scale = Math.min((float) smallResBitmap.getWidth() / composition.getBitmap().getWidth(),
					(float) smallResBitmap.getHeight() / composition.getBitmap().getHeight());
			smallResTransformMatrix.setScale(scale, scale);
			// Clears the whole buffer before repainting it.
			smallResCanvas.drawRect(new Rect(0, 0, smallResBitmap.getWidth(), smallResBitmap.getHeight()), transparentPaint);
	
			if (composition.getInvertSelection() && composition.getPathManager().getPaths().size() > 0) {
				// only the cutout areas are filled with the photo
				BitmapShader shader = new BitmapShader(composition.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				Matrix drawMatrix = new Matrix();
				drawMatrix.postConcat(smallResTransformMatrix);
				// The shader uses the same matrix as the paths, so each filled area shows the
				// photo pixels that lie beneath it.
				shader.setLocalMatrix(drawMatrix);
				paint.setAntiAlias(true);
				paint.setShader(shader);
				drawAreas(smallResCanvas, smallResTransformMatrix, paint);
			} else {
				smallResCanvas.drawBitmap(composition.getBitmap(), smallResTransformMatrix, whitePaint);
				cutoutPreviewPaths(smallResCanvas, smallResTransformMatrix);
			}
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			paint.setColorFilter(transformableBitmapColorFilter);
			
			// With the image on top, the chosen blend mode applies; otherwise DST_OVER puts the
			// overlays behind the photo.
			if (putLoadedImageOnTop) {
				paint.setXfermode(blendMode);
			}else{
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			}
			if (getTransformableBitmap() != null) {
				float zoomF = zoomMatrix.mapRadius(0.5f);
				Log.v("Overlayview", "zoomFactor: "+zoomF);
				getTransformableBitmap().hideControls();
				// The small buffer is in scaled photo space, so only the buffer scale is passed,
				// with an identity second matrix.
				getTransformableBitmap().drawOnCanvas(smallResCanvas, smallResTransformMatrix, new Matrix(), paint);
			}
			if(transformableShape != null){
				transformableShape.hideControls();
				transformableShape.drawOnCanvas(smallResCanvas, smallResTransformMatrix, new Matrix(), paint);
				transformableShape.showControls();
			}
			// Clearing the flag here means the next onDraw stretches this buffer instead of
			// rendering at full quality.
			renderHQ = false;
			return smallResBitmap;
		}

		private void renderFullResBitmap() {
	
			if (composition.getBitmap() != null) {
	
				// When the composition has no bitmap, this clear is skipped and only the overlays
				// are drawn onto the previous buffer content.
				fullResCanvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), transparentPaint);
	
				if (composition.getInvertSelection() && composition.getPathManager().getPaths().size() > 0) {
					BitmapShader shader = new BitmapShader(composition.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Paint p = new Paint();
					Matrix m = new Matrix();
					m.postConcat(transformMatrix);
					shader.setLocalMatrix(m);
					p.setAntiAlias(true);
					p.setShader(shader);
					drawAreas(fullResCanvas, transformMatrix, p);
				} else {
					fullResCanvas.drawBitmap(composition.getBitmap(), transformMatrix, whitePaint);
					cutoutPreviewPaths(fullResCanvas, transformMatrix);
				}
			}
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			paint.setColorFilter(transformableBitmapColorFilter);
			
			if (putLoadedImageOnTop) {
				paint.setXfermode(blendMode);
			}else{
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			}
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().hideControls();
				// The full buffer is in view space, so the overlays get the zoom and display
				// matrices rather than the buffer scale.
				getTransformableBitmap().drawOnCanvas(fullResCanvas, zoomMatrix, displayMatrix, paint);
			}
			if(transformableShape != null){
				transformableShape.hideControls();
				transformableShape.drawOnCanvas(fullResCanvas, zoomMatrix, displayMatrix, paint);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The ImageView drawable is painted first, beneath the buffers.
			super.onDraw(canvas);
			if (smallResCanvas != null) {
				if (renderHQ) {
					
					Log.v("overlayview", "isDirty!");
					// The small buffer is refreshed here as well, so later fast redraws show the
					// same state as this full one.
					renderSmallResBitmap();
					renderFullResBitmap();
					canvas.drawBitmap(fullResBitmap, 0, 0, whitePaint);
					
				} else {
					// The small buffer is drawn through getZoomTransformMatrix, which undoes the
					// buffer scale and then applies zoom and display, so it lines up with the full
					// render.
					canvas.drawBitmap(smallResBitmap, getZoomTransformMatrix(), whitePaint);
					
				}
				// Controls and handles are drawn straight onto the view canvas after the buffer,
				// so they stay at screen resolution and above the content.
				if (getTransformableBitmap() != null) {
					getTransformableBitmap().drawControls(canvas, zoomMatrix, displayMatrix, whitePaint);
				}
				if (transformableShape != null) {
					transformableShape.drawControls(canvas, zoomMatrix, displayMatrix, whitePaint);
				}
				if (composition.getPathManager().hasSelectedPath()) {
					renderPathControls(composition.getPathManager().getSelectedPath(), canvas);
				}
	
				// line marking photo size
				Path p = new Path();
				p.moveTo(getOffsetLeft(), getOffsetTop());
				p.lineTo(getOffsetLeft(), getOffsetTop() + displayHeight);
				p.lineTo(getOffsetLeft() + displayWidth, getOffsetTop() + displayHeight);
				p.lineTo(getOffsetLeft() + displayWidth, getOffsetTop());
				p.lineTo(getOffsetLeft(), getOffsetTop());
	
				canvas.drawPath(p, borderLinePaint);
			}
		}

		public void createAndSetTransformableBitmap(Bitmap bitmap) {
			createAndSetTransformableBitmap(bitmap, null);
		}public void createAndSetTransformableBitmap(Bitmap bitmap, RectF initPos) {
			// Each newly loaded image starts on top, and any previous one is recycled before it is
			// replaced.
			putLoadedImageOnTop = true;
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().recycle();
			}
			setTransformableBitmap(new TransformableBitmap(zoomMatrix, displayMatrix, context));
			getTransformableBitmap().setBitmap(bitmap, zoomMatrix, displayMatrix);
			if (initPos == null ) {
				// With no initPos the image is centred on the composition; otherwise on the
				// rectangle's centre, so (100, 200, 300, 400) gives (200, 300).
				getTransformableBitmap().getTranslateMatrix().postTranslate(composition.getWidth() / 2, composition.getHeight() / 2);
			}else{
				getTransformableBitmap().getTranslateMatrix().postTranslate(
						initPos.left + initPos.width()/2, 
						initPos.top + initPos.height()/2
						);
			}
	
			getTransformableBitmap().updateControlls();
		}

		public void updateTransformableBitmap(Bitmap bitmap) {
			// Requires a loaded image, otherwise this dereferences null.
			getTransformableBitmap().setBitmap(bitmap, zoomMatrix, displayMatrix);
		}

		public void autoRotate() {
			Bitmap b = getTransformableBitmap().getBitmap();
			// Portrait bitmaps, such as 600 x 800, are turned by -90; landscape and square ones
			// are left as they are.
			if (b.getWidth() < b.getHeight()) {
				getTransformableBitmap().setRotation(-90);
			}
		}

		public void resetTransformableBitmap() {
			// Requires a loaded image, otherwise this dereferences null.
			transformableBitmap.recycle();
			transformableBitmap = null;
		}

		public void onDrag(CutoutPoint point, boolean onlyClosed) {
			// The image gets each event first, then the shape; whichever is null is skipped.
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().onDrag(point, onlyClosed);
			}
			if (transformableShape != null) {
				transformableShape.onDrag(point, onlyClosed);
			}
		}

		public void onRelease(CutoutPoint point) {
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().onRelease(point);
			}
			if (transformableShape != null) {
				transformableShape.onRelease(point);
			}
			
		}

		public void onDrop(CutoutPoint point) {
			if (getTransformableBitmap() != null) {
				getTransformableBitmap().onDrop(point);
			}
			if (transformableShape != null) {
				transformableShape.onDrop(point);
			}
		}

		@Override
		public void invalidate() {
			super.invalidate();
		}

		public void redrawHQ() {
			renderHQ = true;
			invalidate();
		}
		

		public void redrawLQ() {
			// Renders only the small buffer and clears renderHQ, so the invalidated draw shows the
			// stretched low-resolution version.
			renderSmallResBitmap();		
			invalidate();
		}

		public float getPortWidth() {
			
			return displayWidth;
		}

		public void switchLayers() {
			// The flag picks between the blend mode and DST_OVER in both render passes, so a full
			// redraw follows.
			putLoadedImageOnTop = !putLoadedImageOnTop;
			redrawHQ();
		}
		public boolean isLoadedImageOnTop() {
			return putLoadedImageOnTop;
		}


		public TransformableBitmap getLoadedTransformableBitmap() {
			return getTransformableBitmap();
		}
		public TransformableBitmap getTransformableBitmap() {
			return transformableBitmap;
		}

		public void setTransformableBitmap(TransformableBitmap transformableBitmap) {
			this.transformableBitmap = transformableBitmap;
		}

		public void setBrightness(int progress) {
			// The exponential makes each step a constant ratio: 0 keeps colours, 20 multiplies RGB
			// by about 2.72 and -20 by about 0.37.
			float brightnessFactor = (float) Math.exp(progress / 20.0);
	  		
	  		// The diagonal scales red, green and blue; alpha keeps factor 1 and every offset
	  		// column is 0.
	  		float[] array = {brightnessFactor,0,0,0,0,  0,brightnessFactor,0,0,0,  0,0,brightnessFactor,0,0,  0,0,0,1,0};
	  		transformableBitmapColorFilter = new ColorMatrixColorFilter(new ColorMatrix(array));
			redrawHQ();
		}

		public ColorMatrixColorFilter getTransformableBitmapColorFilter() {
			return transformableBitmapColorFilter;
		}
		public void setBlendMode(PorterDuff.Mode blendModeValue) {
			if (blendModeValue == null) {
				blendMode = null;
			}else{
				// The mode only takes effect while the loaded image is on top.
				blendMode = new PorterDuffXfermode(blendModeValue);
			}
			redrawHQ();
		}
		
		public PorterDuffXfermode getBlendMode() {
			return blendMode;
		}


		public Matrix getZoomTransformMatrix() {
			zoomTransformMatrix.reset();
			// the inverse of the scale in renderSmallResBitmap
			float scale = Math.max((float) composition.getBitmap().getWidth() / smallResBitmap.getWidth(),
					(float) composition.getBitmap().getHeight() / smallResBitmap.getHeight());
			// For a 3000 x 4000 photo in a 360 x 480 buffer, the scale is 3000 / 360 ≈ 8.33, which
			// returns buffer pixels to photo coordinates before zoom and display apply.
			zoomTransformMatrix.setScale(scale, scale);
			zoomTransformMatrix.postConcat(zoomMatrix);
			zoomTransformMatrix.postConcat(displayMatrix);
			return zoomTransformMatrix;
		}
		public void setBorderColor(int color) {
			// It applies from the next draw.
			borderLinePaint.setColor(color);
		}


}
