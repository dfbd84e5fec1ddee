/*
 * Abstract panel with plus, minus and icon buttons around a value label, leaving subclasses to
 * define what increment and decrement change. Taps on plus or minus call increment or decrement
 * once. A long press sets a flag and starts a self-rescheduling runnable that repeats the step
 * every 50 ms until release clears the flag. The icon hides the panel, the container can be
 * dragged sideways, and subclasses report new values through setValue, which updates the label and
 * the registered listener.
 */
package net.dorlavia.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.util.Animator;

public abstract class TwoButtonControl extends FrameLayout {

    private TextButton btnIcon;
    private TextButton btnMinus;
    private TextButton btnPlus;
    private ViewGroup rootLayout;
    protected TextView valueLabel;
    
    OnValueChangedListener listener;
    // FIELDS
    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    private boolean visible = false;
    
    // CONSTRUCTORS
    public TwoButtonControl(Context context) {
        super(context);
        init(context, 0);
    }

    public TwoButtonControl(Context context, int layoutResourceId) {
        super(context);
        init(context, layoutResourceId);
    }

    public TwoButtonControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 0);
    }

    public TwoButtonControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, 0);
    }

    // METHODS
    protected abstract void increment();

    protected abstract void decrement();

    protected abstract void reset();

    protected abstract String getPreferenceId();


    /**
     * Each run performs one step and posts a fresh instance while a flag is set, so clearing both
     * flags ends the chain after at most one more step. If both flags were set, increment wins.
     */
    class RptUpdater implements Runnable {
        private final static long REP_DELAY = 50;

        public void run() {
            if (mAutoIncrement) {
                increment();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            } else if (mAutoDecrement) {
                decrement();
                repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
            }
        }
    }

    public interface OnValueChangedListener {
        void onValueChanged(String value);
    }

    private int _xDelta;
    private int _yDelta;
    /**
     * Drag handler for the container: on DOWN it stores the distance between the raw finger x and
     * the left margin, and on MOVE it restores that distance. Example: finger at 300 with margin
     * 40 stores 260, and a move to 350 sets the margin to 90. The casts require the container's
     * layout params to be RelativeLayout.LayoutParams.
     */
    private OnTouchListener onPanelTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                _xDelta = X - lParams.leftMargin;
                _yDelta = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // the panel is dragged horizontally only
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = X - _xDelta;
                view.setLayoutParams(layoutParams);
                break;
            }
            ((View) view.getParent()).invalidate();
            // Consuming every event is what keeps the MOVE events coming to this listener after
            // DOWN.
            return true;
        }
    };
    

    protected void init(Context context, int layoutResourceId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Resource id 0 selects the default layout. Because the layout is attached to this view,
        // inflate returns this control itself, so the slide animations act on the whole panel.
        rootLayout = (ViewGroup) inflater.inflate(layoutResourceId == 0 ? R.layout.view_control_brightness : layoutResourceId, this, true);

        
        View container = rootLayout.findViewById(R.id.view_control_rl_container);
        btnIcon = (TextButton) container.findViewById(R.id.popup_dialog_tb_icon);
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        container.setLayoutParams(layoutParams);
        valueLabel = (TextView) rootLayout.findViewById(R.id.popup_dialog_tb_value);
        btnPlus = (TextButton) rootLayout.findViewById(R.id.popup_dialog_tb_plus);
        btnMinus = (TextButton) rootLayout.findViewById(R.id.popup_dialog_tb_minus);
        
        container.setOnTouchListener(onPanelTouchListener);
        btnPlus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                increment();
            }
        });

        btnMinus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                decrement();
            }
        });

        btnMinus.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Auto-repeat starts here and continues until the release listener clears the
                // flag. Returning false leaves the long press unconsumed.
                mAutoDecrement = true;
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });

        btnMinus.setOnReleaseListener(new IconButton.OnReleaseListener() {
            public void onRelease(View v) {
                if (mAutoDecrement) {
                    // Clearing the flag lets the runnable already queued end the repeat chain on
                    // its next run.
                    mAutoDecrement = false;
                }
            }
        });

        btnPlus.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mAutoIncrement = true;
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            }
        });
        
        btnPlus.setOnReleaseListener(new IconButton.OnReleaseListener() {
            public void onRelease(View v) {
                if (mAutoIncrement) {
                    mAutoIncrement = false;
                }
            }
        });

        btnIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
        
        // The panel starts gone, and show() runs from the view's message queue 100 ms later.
        setVisibility(View.GONE);
        postDelayed(new Runnable() {
            
            @Override
            public void run() {
               show();
            }
        }, 100);
    }

    // GETTER & SETTER

    private void toggleVisibility() {
        if (visible) {
            hide();
        } else {
            show();
        }
    }

    public void hide() {
        // hide animates only when the panel is marked visible, while show always animates and sets
        // the flag, even when the panel is already shown.
        if (visible) {
            Animator.slideOutLeft(rootLayout, null);
            visible = false;
        }
    }

    public void show() {
        Animator.slideInLeft(rootLayout, null);
        visible = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public OnValueChangedListener getListener() {
        return listener;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    protected void setValue(int i) {
        // Converts the number to its decimal text, so 5 becomes "5" for both the label and the
        // listener.
        setValue("" + i);
    }

    protected void setValue(String value) {
        valueLabel.setText(value);
        // The listener is optional and receives exactly the string that was placed in the label.
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

}
