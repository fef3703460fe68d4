/*
 * Wraps LinearLayout so that a single registered OnResizeListener is told the new and old size
 * every time the view's size changes; setting a new listener replaces the old one.
 */
package com.talvifen.equipment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * LinearLayout with resize listener
 */
public class ResizeLayout extends LinearLayout {
    private OnResizeListener mListener;

    public void setOnResizeListener(OnResizeListener l) {
        mListener = l;
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass runs first, then the listener, if any, receives the same four values.
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != mListener) {
            mListener.onResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        /**
         * resize event
         */
        void onResize(int w, int h, int oldw, int oldh);
    }
}
