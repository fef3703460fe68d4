package com.selnedor.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the contact screens; its owners take more rows through {@link OnLoadMoreListener}.
 */
public class TalviFenListView extends ListView {

	public interface OnLoadMoreListener {
		void onRefresh();
	}

	public TalviFenListView(Context context) {
		super(context);
	}

	public TalviFenListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
