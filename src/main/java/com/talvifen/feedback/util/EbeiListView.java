/*
 * Makes a ListView report the full height of all its rows instead of a scrollable window, so that
 * it can sit inside a scrolling parent.
 */
package com.talvifen.feedback.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class EbeiListView extends ListView {

    public EbeiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EbeiListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 重写该方法，达到使ListView适应ScrollView的效果
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so shifting right by two gives the
        // largest size that still fits; AT_MOST with that size lets the list measure every child.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
