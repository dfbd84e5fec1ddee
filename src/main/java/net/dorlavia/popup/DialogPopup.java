/*
 * Shows a full-screen yes/no prompt over a parent view and reports the answer through an optional
 * listener. A click calls the listener at once and hides the text and both buttons. The window is
 * then dismissed 500 ms later through the parent's message queue. While shown, the popup listens
 * to the host activity's sensor rotator so its buttons stay upright, and it unregisters on
 * dismiss.
 */
package net.dorlavia.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.SensorImageRotator;
import net.dorlavia.util.Animator;
import net.dorlavia.view.BubbleText;
import net.dorlavia.view.TextButton;

@SuppressLint("ViewConstructor")
public class DialogPopup extends PopupWindow implements SensorImageRotator.OrientationChangedListener {

    private ViewGroup dialogLayout;
    private View parentView;
    private TextButton yesButton;
    private TextButton noButton;
    private BubbleText textButton;

    public static interface OnDialogClosedListener {
        public void onDialogClosed(boolean yes);
    }

    /**
     * callback may be null; the prompt text comes from the textRessourceId string resource.
     */
    public DialogPopup(Context context, View parent, int textRessourceId, final OnDialogClosedListener callback) {
        super(context);
        parentView = parent;
        dialogLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.popup_dialog, null);
        setContentView(dialogLayout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable());
        // Focusable lets the popup take key events such as Back while it is shown.
        setFocusable(true);

        textButton = (BubbleText) dialogLayout.findViewById(R.id.popup_dialog_tb_value);
        textButton.setText(textRessourceId);

        yesButton = (TextButton) dialogLayout.findViewById(R.id.popup_dialog_tb_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDialogClosed(true);
                }
                dismissWithDelay();
            }
        });
        noButton = (TextButton) dialogLayout.findViewById(R.id.popup_dialog_tb_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDialogClosed(false);
                }
                dismissWithDelay();
            }
        });
    }

    /**
     * The hidden content makes the 500 ms wait look like the dialog is already closing. The
     * callback has already run by then.
     */
    private void dismissWithDelay() {
        textButton.hide();
        noButton.hide();
        yesButton.hide();
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    /**
     * Precondition: the parent view's context must be a BaseCameraActivity, or the cast below
     * fails. The dismiss listener is replaced on each call, so it always unregisters the rotator
     * from the latest show.
     */
    public void show() {
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        Animator.zoomInChildren(dialogLayout);
        // While shown, the buttons follow the angle of the activity's rotator.
        final SensorImageRotator rotator = ((BaseCameraActivity) parentView.getContext()).getSensorImageRotator();
        rotator.addOrientationChangedListener(this);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                rotator.removeOrientationChangedListener(DialogPopup.this);
            }
        });
    }

    @Override
    public void orientationChanged(int newDegree) {
        // Turns each button by the opposite angle to counter the device turn, so a reading of 90
        // rotates them by -90.
        yesButton.rotate(newDegree * -1);
        noButton.rotate(newDegree * -1);
    }
}
