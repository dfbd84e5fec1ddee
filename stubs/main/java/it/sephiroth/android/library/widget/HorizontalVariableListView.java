// A small stand-in for the horizontal list view of it.sephiroth.android.library: it shows its
// adapter's views side by side in a horizontally scrolling row.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Makes every view of the adapter at once (no recycling); setAdapter replaces them all.
 */
public class HorizontalVariableListView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;

    public HorizontalVariableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
        scrollTo(0, 0);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }
}
