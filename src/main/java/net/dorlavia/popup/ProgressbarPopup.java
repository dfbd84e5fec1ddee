/*
 * The spinner layout is inflated once. show() places it at the centre and starts the rotate
 * animation on its image. dismiss() stops that animation before closing the window, so show and
 * dismiss can alternate on one instance.
 */
package net.dorlavia.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import net.dorlavia.cutoutcamPro.R;

/**
 * A turning spinner centred over the parent view while something is being done.
 */
public class ProgressbarPopup extends PopupWindow {

    private final Context context;
    private final View parentView;
    private final ImageView spinner;

    public ProgressbarPopup(Context context, View parent) {
        super(context);
        this.context = context;
        parentView = parent;
        View layout = LayoutInflater.from(context).inflate(R.layout.popup_progressbar, null);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background instead of the theme's popup frame.
        setBackgroundDrawable(new ColorDrawable());
        spinner = (ImageView) layout.findViewById(R.id.popup_progressbar_iv);
    }

    /**
     * Does nothing while already showing.
     */
    public void show() {
        // Returning here keeps a second call from starting the animation again.
        if (isShowing()) {
            return;
        }
        // Gravity.CENTER with zero offsets centres the popup in the window that parentView belongs
        // to; the view itself only supplies that window.
        showAtLocation(parentView, Gravity.CENTER, 0, 0);
        spinner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
    }

    @Override
    public void dismiss() {
        // The animation is cleared first, so it does not keep running on the hidden image.
        spinner.clearAnimation();
        super.dismiss();
    }
}
