/*
 * Shows a single hand image that can be placed at a pixel offset inside this layout and briefly
 * pulsed on a click. The image is pinned to the bottom-right corner, so setXY turns a left/top
 * offset into right and bottom margins; init adds the image and then calls setXY(0, 0).
 */
package net.dorlavia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.dorlavia.cutoutcamPro.R;

public class ActionHandView extends RelativeLayout{

	private RelativeLayout.LayoutParams layoutParams;
	private ImageView pointer;
	private int xOffset;
	private int yOffset;
	

	public View getPointerView() {
		return pointer;
	}

	public void setXY(int x, int y) {
		this.xOffset = x;
		this.yOffset = y;
		// Right margin that leaves the pointer's left side at x. With a 1080 px wide view, an 80
		// px pointer and x = 100 this gives 900, then 902 after the shift below.
		int rightMargin = getWidth() - (pointer.getWidth() + x);
		int bottomMargin = getHeight() - (pointer.getHeight() + y);
		// Adding a fortieth of the size to the margins moves the pointer that far left and up: 2 px
		// for a 80 px pointer.
		rightMargin += pointer.getWidth()/40; //shift by a fortieth of the pointer size
		bottomMargin += pointer.getHeight()/40;  //shift by a fortieth of the pointer size
		layoutParams.setMargins(0, 0, rightMargin, bottomMargin);
		pointer.setLayoutParams(layoutParams);
	}

	public ActionHandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ActionHandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionHandView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		pointer = new ImageView(context);
		pointer.setImageResource(R.drawable.hand);
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(pointer, layoutParams);
		setXY(0, 0);
	}

	public int getXOffset() {
		return xOffset;
	}

	public double getYOffset() {
		return yOffset;
	}

    public void clickAnimation() {
        // Grows from 80% to full size over 200 ms around a pivot an eighth of the pointer's width
        // and height from its top-left corner, given in pixels. The end state is not kept.
        ScaleAnimation anim = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                pointer.getWidth()/8, pointer.getHeight()/8);
                                            
        anim.setDuration(200);
        anim.setFillAfter(false);
        pointer.startAnimation(anim);   
    }
}
