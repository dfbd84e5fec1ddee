/*
 * Cycles through a fixed, ordered list of named blend modes with the two buttons, wrapping at
 * either end. The map key is the name shown as the value. getCurrentMode maps the current index
 * back to its name and then to the mode, and the "Normal" entry maps to null. Only the constructor
 * taking a layout id fills the map.
 */
package net.dorlavia.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BlendModeControl extends TwoButtonControl {

    public LinkedHashMap<String, Mode> getModes() {
        return modes;
    }
    
    public Mode getCurrentMode(){
        return modes.get(getModeTitle(currentIndex));
    }

    /**
     * Position in the map's insertion order, from 0 to modes.size() - 1.
     */
    private int currentIndex;

    LinkedHashMap<String, Mode> modes;

    @Override
    protected String getPreferenceId() {
        return "BlendMode";
    }

    public BlendModeControl(Context context,int layoutid) {
        super(context,layoutid);
        modes = new LinkedHashMap<String, PorterDuff.Mode>();
        modes.put("Normal", null);
        modes.put("Screen", Mode.SCREEN);       
        modes.put("Add", Mode.ADD);
        modes.put("Darken", Mode.DARKEN);
        modes.put("Lighten", Mode.LIGHTEN);
        modes.put("Overlay", Mode.OVERLAY);
        modes.put("Xor", Mode.XOR);
        modes.put("On Top", Mode.DST_ATOP);     
    }
    
    
    public BlendModeControl(Context context) {
        super(context);
    }

    public BlendModeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlendModeControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    @Override
    protected void init(Context context, int layoutid) {
        super.init(context,layoutid);
    }
    
    @Override
    protected void increment() {
        // Wraps forward. From 7 ("On Top", the last of eight entries) the index becomes 8, which
        // equals the size, so it returns to 0 ("Normal").
        currentIndex++;
        if(currentIndex>=modes.size())
        {
            currentIndex=0;
        }
        setValue(getModeTitle(currentIndex));
    }

    private String getModeTitle(int index) {
        // LinkedHashMap keeps insertion order, so copying its keys gives a list that currentIndex
        // can index. The copy is made on every call.
        List<String> keys = new ArrayList<String>(modes.keySet());
        return keys.get(index);
    }

    @Override
    protected void decrement() {
        currentIndex--;
        if(currentIndex<0)
        {
            currentIndex=modes.size()-1;
        }
        setValue(getModeTitle(currentIndex));
    }

    @Override
    public void reset() {
        currentIndex=0;
        setValue(getModeTitle(currentIndex));
    }   
}
