// Stand-in for the Baidu document reader SDK's BDocView (closed SDK, no registry serves it).
package com.baidu.bdocreader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A plain FrameLayout. There is no document render service: a load of a complete BDocInfo shows the document's
 * title and page count as text and reports completion; an incomplete one reports BDOCINFO_CHECK_FAILED.
 */
public class BDocView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDocLoadStateListener listener;

    public interface OnDocLoadStateListener {
        void onDocLoadComplete();

        void onDocLoadFailed(String message);

        void onCurrentPageChanged(int page);
    }

    public BDocView(Context context) {
        super(context);
    }

    public BDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDocLoadStateListener(OnDocLoadStateListener listener) {
        this.listener = listener;
    }

    public void setFontSize(float size) {
    }

    public void loadDoc(final BDocInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (info == null || info.docId == null || info.docId.length() == 0 || info.token == null) {
                    listener.onDocLoadFailed("BDOCINFO_CHECK_FAILED: no document");
                } else {
                    removeAllViews();
                    TextView page = new TextView(getContext());
                    page.setText(info.docTitle + " (" + Math.max(1, info.startPage) + "/" + info.totalPage + ")");
                    addView(page);
                    listener.onDocLoadComplete();
                    listener.onCurrentPageChanged(Math.max(1, info.startPage));
                }
            }
        });
    }
}
