package com.talvifen.ui.vistors.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices sliding up from the bottom of the screen, with a cancel row under them. Items
 * are numbered from 1 in the order added; a click closes the sheet and passes the number.
 */
public class ActionSheet {

	public interface SheetItemClickListener {
		void onItemClick(int which);
	}

	public enum SheetColor {
		Blue("#037BFF");

		private final String name;

		SheetColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final Context mContext;
	private Dialog mDialog;
	private LinearLayout mItemsLayout;
	private int mItemCount;

	public ActionSheet(Context context) {
		mContext = context;
	}

	public ActionSheet build() {
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		mItemsLayout = new LinearLayout(mContext);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(mItemsLayout);
		TextView cancel = createRow(mContext.getString(android.R.string.cancel), Color.DKGRAY);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		root.addView(cancel);

		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(root);
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheet setCancelable(boolean cancel) {
		mDialog.setCancelable(cancel);
		return this;
	}

	public ActionSheet setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheet addItem(String text, SheetColor color, final SheetItemClickListener listener) {
		final int which = ++mItemCount;
		TextView row = createRow(text, Color.parseColor(color.getName()));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null) {
					listener.onItemClick(which);
				}
			}
		});
		mItemsLayout.addView(row);
		return this;
	}

	public void show() {
		mDialog.show();
	}

	private TextView createRow(String text, int color) {
		TextView row = new TextView(mContext);
		int padding = (int) (14 * mContext.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setGravity(Gravity.CENTER);
		row.setTextColor(color);
		row.setText(text);
		return row;
	}
}
