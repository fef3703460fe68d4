package com.selnedor.ui.diary;

import android.view.View;

/**
 * Callback for a click on a list item, given the item's position and its view.
 */
public interface ItemClickListener {
	void onItemClick(int position,View view);
}
