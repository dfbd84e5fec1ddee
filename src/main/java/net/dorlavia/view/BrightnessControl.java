/*
 * Steps an integer brightness between -50 and 50, keeping the text of valueLabel as its only
 * stored value.
 */
package net.dorlavia.view;

import android.content.Context;
import android.util.AttributeSet;

public class BrightnessControl extends TwoButtonControl {
 

    @Override
    protected String getPreferenceId() {
        return "Brightness";
    }
    
    public BrightnessControl(Context context, int layoutid) {
        super(context);
        init(context,layoutid);
    }
    
    
    public BrightnessControl(Context context) {
        super(context);
    }

    public BrightnessControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightnessControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
        
    @Override
    protected void increment() {
        // Reads back the shown text each time, so the label must hold a plain integer, or
        // Integer.parseInt throws NumberFormatException. At 50 nothing changes.
        int currentAmount = Integer.parseInt(valueLabel.getText().toString());
        if(currentAmount<50)
        {
            setValue(currentAmount+1);
        }
    }

    @Override
    protected void decrement() {
        int currentAmount = Integer.parseInt(valueLabel.getText().toString());
        // Mirror of increment: at -50 the value stays put.
        if(currentAmount>-50)
        {
            setValue(currentAmount-1);
        }
    }

    @Override
    public void reset() {
        setValue(0);
    }

}
