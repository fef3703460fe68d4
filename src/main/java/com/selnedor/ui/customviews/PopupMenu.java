package com.selnedor.ui.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnedor.model.NamedResource;

/**
 * A menu of custom items popped up above a view. Each item view carries a {@link ViewHolder} as
 * its tag; clicking it closes the menu and passes the view to the listener.
 */
public class PopupMenu {

	public interface OnMenuItemClickListener {
		void onItemClick(View item);
	}

	public static class ViewHolder {
		public NamedResource customMenu;
	}

	private final Context mContext;
	private final LinearLayout mItemsLayout;
	private final PopupWindow mPopupWindow;
	private OnMenuItemClickListener mListener;

	public PopupMenu(Context context) {
		mContext = context;
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		mItemsLayout.setBackgroundColor(Color.WHITE);
		mPopupWindow = new PopupWindow(mItemsLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	public void addItem(NamedResource customMenu) {
		TextView item = new TextView(mContext);
		int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		item.setPadding(padding, padding, padding, padding);
		item.setTextColor(Color.BLACK);
		item.setText(customMenu.getName());
		ViewHolder holder = new ViewHolder();
		holder.customMenu = customMenu;
		item.setTag(holder);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(v);
				}
			}
		});
		mItemsLayout.addView(item, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Shows the menu just above the anchor, left-aligned with it. */
	public void showAt(View anchor) {
		mItemsLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		mPopupWindow.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, location[0],
				location[1] - mItemsLayout.getMeasuredHeight());
	}
}
