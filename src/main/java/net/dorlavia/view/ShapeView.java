/*
 * Shows a shape preview as a square tile. It fills a background colour, draws the text turned 45
 * degrees counterclockwise around the centre, then fills and dash-outlines each of the shape's
 * paths, fitted into the tile. setShape sets the title, the background colour and the cached fit
 * matrix; getTransformMatrix computes that matrix lazily on the next draw. A light mode draws the
 * paths with lower alpha.
 */
package net.dorlavia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.dorlavia.data.CutoutPath;
import net.dorlavia.data.Shape;
import net.dorlavia.util.CG;
import net.dorlavia.util.Static;

public class ShapeView extends TextView {

		/**
		 * Null shows only the background and text.
		 */
		private Shape shape = null;
		private Paint shapeFillPaint;
		private Paint lightShapeFillPaint;
		private Paint backgroundPaint;
		private Paint dashedPaint;
		private Paint lightDashedPaint;
		private boolean drawLight = false;
		/**
		 * Cached fit matrix; setShape nulls it so the next draw recomputes it for the new shape.
		 */
		private Matrix transformMatrix;
		private Typeface font;

		public ShapeView(Context context) {
			super(context);
			init(context);
		}

		public ShapeView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public ShapeView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		private void init(Context context) {
			dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedPaint.setARGB(255, 255, 255, 255);
			dashedPaint.setStyle(Paint.Style.STROKE);
			dashedPaint.setStrokeWidth(2);
			dashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			
			shapeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shapeFillPaint.setARGB(60, 255, 255, 255);
			shapeFillPaint.setStyle(Paint.Style.FILL);
			
			lightShapeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			lightShapeFillPaint.setARGB(30, 255, 255, 255);
			lightShapeFillPaint.setStyle(Paint.Style.FILL);

			backgroundPaint = new Paint();
			backgroundPaint.setStyle(Paint.Style.FILL);
			
			
			lightDashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			lightDashedPaint.setARGB(120, 255, 255, 255);
			lightDashedPaint.setStyle(Paint.Style.STROKE);
			lightDashedPaint.setStrokeWidth(2);
			lightDashedPaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

			// The layout editor gets placeholder text and no font; at runtime the font is loaded
			// from assets.
			if (isInEditMode()) {
				if(getText() == null || getText().equals("")) {
					setText("Bubbleitius test text for displaying");
				}

			} else {
				font = Typeface.createFromAsset(context.getAssets(), Static.CAPSUULA_FONT_PATH);
			}
			if (font != null) {
				setTypeface(font);
			}
		}

		public Shape getShape() {
			return shape;
		}

		public void setShape(Shape shape) {
			this.shape = shape;
			// Text and background reset first, so a shape without a title or colour shows nothing
			// on black.
			setText("");
			backgroundPaint.setColor(Color.BLACK);
			if (shape != null) {
				if (shape.getTitle() != null) {
					setText(shape.getTitle());
				}
				if (shape.getBackgroundColor() != null) {
					try {
					backgroundPaint.setColor(Color.parseColor(shape.getBackgroundColor()));
					}catch(Exception e) {
						// invalid color string, keep the black background
					}
				}
			}
			transformMatrix = null;
			invalidate();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Only the height size is used; the width spec and the specs' modes are ignored.
			int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
			// the view is always square, sized by the available height
			setMeasuredDimension(heightSize, heightSize);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			
			// The background is drawn before the text, so the text stays visible on top of it.
			canvas.drawRect(0, 0,canvas.getWidth(), canvas.getHeight(), backgroundPaint);
			canvas.save();
			canvas.rotate(-45, getWidth() / 2, getHeight() / 2);
			super.onDraw(canvas);
			// Restoring here keeps the rotation off the shape paths drawn below.
			canvas.restore();
	
			if (shape == null) {
				return;
			}
			for (CutoutPath single : shape.getPaths()) {
				Path p = CG.transformPath(single, getTransformMatrix());
				p.setFillType(Path.FillType.EVEN_ODD);
				// The light paints use alpha 30 for the fill and 120 for the dashes, against 60
				// and 255 for the normal ones.
				if (isDrawLight()) {
					canvas.drawPath(p, lightShapeFillPaint);
					canvas.drawPath(p, lightDashedPaint);
				}else{
				canvas.drawPath(p, shapeFillPaint);
				canvas.drawPath(p, dashedPaint);
				}
			}
		}

		private Matrix getTransformMatrix() {
			if (transformMatrix == null && shape != null) {
	
				transformMatrix = new Matrix();
				float width = shape.getBoundingRectangle().width();
				float height = shape.getBoundingRectangle().height();
				float left = shape.getBoundingRectangle().left;
				float top = shape.getBoundingRectangle().top;
				// The bounding box is moved to the origin, scaled so its longer side times 1.3
				// spans the view width, and then centred. For a 100 x 50 box in a 260 view: scale
				// 260 / 130 = 2, scaled size 200 x 100, offsets 30 and 80.
				transformMatrix.postTranslate(-left, -top);
				float longerSite = width > height ? width : height;
				longerSite *= 1.3;
				float scale = getWidth() / longerSite;
				transformMatrix.postScale(scale, scale);
				
	
				float leftOffset = getWidth() - shape.getBoundingRectangle().width() * scale;
				float topOffset = getHeight() - shape.getBoundingRectangle().height() * scale;
	
				leftOffset /= 2;
				topOffset /= 2;
	
				transformMatrix.postTranslate(leftOffset, topOffset);
			}
	
			return transformMatrix;
		}

		public boolean isDrawLight() {
			return drawLight;
		}

		public void setDrawLight(boolean drawLight) {
			// This does not invalidate, so the change appears on the next draw.
			this.drawLight = drawLight;
		}

}
