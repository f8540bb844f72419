/*
 * Lets another object react once the list's children have been positioned, through one settable
 * listener that runs after every layout pass.
 */
package com.welnolix.view;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.androidalliance.edgeeffectoverride.ListView;

/**
 * A ListView that tells its listener each time it has been laid out.
 */
public class ListViewWithLayoutListener extends ListView {

    public interface OnLayoutListener {
        void onLayout(ListViewWithLayoutListener view);
    }

    private OnLayoutListener onLayoutListener;

    public ListViewWithLayoutListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        // Replaces any earlier listener; null stops the callbacks.
        onLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super, so the children already have their final bounds, and it runs on every
        // pass whether changed is true or not.
        if (onLayoutListener != null) {
            onLayoutListener.onLayout(this);
        }
    }
}
