/*
 * Shows a transparent, focusable popup with four actions for one list item: collect, cancel
 * collect, top up and cancel top up. Before showing it, the caller sets the item with setItemId
 * and picks which buttons appear with the visibility setters. A tap starts an ItemActionTask with
 * the button's view id and the current item id, then dismisses the popup. The task writes the
 * localCollectStatus column through the content resolver off the UI thread. Back on the UI thread
 * it shows a toast and, on success, calls the hosting context through OnActionListener.
 */
package com.talvifen.ui.customviews;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

public class ItemActionPopup extends PopupWindow {

	private Button btnCollect = null;
	private Button btnTopUp = null;
	private Button btnDelete;

	private Button btnCancelCollect = null;
	private Button btnCancelTopUp = null;
	private Button btnCancel;

	/**
	 * -1 means no item has been chosen; updateStatus treats -1 as failure and returns -1 without
	 * touching the provider.
	 */
	private long mItemId = -1;

	private LayoutInflater inflater;
	private Context context;
	private View popupView;

	public ItemActionPopup(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public void initView() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout params are set on the view explicitly below.
		popupView = inflater.inflate(R.layout.popup_item_long_click, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupView.setLayoutParams(layoutParams);

		setContentView(popupView);

		btnCollect = (Button) popupView.findViewById(R.id.btnCollect);
		btnTopUp = (Button) popupView.findViewById(R.id.btnTopUp);
		btnCancelCollect = (Button) popupView.findViewById(R.id.btnCancelCollect);
		btnCancelTopUp = (Button) popupView
				.findViewById(R.id.btnCancelTopUp);

		// Each button gets its own listener instance, but all of them go through the same switch
		// on view id.
		btnCollect.setOnClickListener(new ActionClickListener());
		btnTopUp.setOnClickListener(new ActionClickListener());
		btnCancelCollect.setOnClickListener(new ActionClickListener());
		btnCancelTopUp.setOnClickListener(new ActionClickListener());

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		ColorDrawable drawable = new ColorDrawable(
				android.graphics.Color.TRANSPARENT);
		setBackgroundDrawable(drawable);

		// Focusable plus outside-touchable lets a tap outside the popup dismiss it and lets the
		// popup take key events such as back.
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE; the null check only matters if the layout lacks the
	 * button id.
	 */
	public void setCollectVisible(int visibility) {
		if (null != btnCollect) {
			btnCollect.setVisibility(visibility);
		}
	}
	public void setCancelCollectVisible(int visibility) {
		if (null != btnCancelCollect) {
			btnCancelCollect.setVisibility(visibility);
		}
	}

	public void setTopUpVisible(int visibility) {
		if (null != btnTopUp) {
			btnTopUp.setVisibility(visibility);
		}
	}
	public void setCancelTopUpVisible(int visibility) {
		if (null != btnCancelTopUp) {
			btnCancelTopUp.setVisibility(visibility);
		}
	}

	/**
	 * The id is read when a button is tapped and copied into the task, so a later call does not
	 * change a task already started.
	 */
	public void setItemId(long id) {
		mItemId = id;
	}

	public class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// An id that matches no case starts no task, but the popup is still dismissed below.
			switch (v.getId()) {
				case R.id.btnCollect:
					new ItemActionTask(R.id.btnCollect, mItemId).execute();
					break;
				case R.id.btnCancelCollect:
					new ItemActionTask(R.id.btnCancelCollect, mItemId).execute();
					break;
				case R.id.btnTopUp:
					new ItemActionTask(R.id.btnTopUp, mItemId).execute();
					break;
				case R.id.btnCancelTopUp:
					new ItemActionTask(R.id.btnCancelTopUp, mItemId).execute();
					break;
			}
			// Dismissing after execute is harmless to the task, which holds its own copies of view
			// id and item id.
			if (isShowing()) {
				dismiss();
			}
		}

	}

	/**
	 * Takes no parameters; the Integer result is -1 for a missing item, otherwise the view id of
	 * the action that was written.
	 */
	private class ItemActionTask extends AsyncTask<Void, Void, Integer> {

		private int viewId = 0;
		private long mId = -1;

		public ItemActionTask(int viewId, long id) {
			this.viewId = viewId;
			mId = id;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return updateStatus();
		}

		public Integer updateStatus() {
			Integer result = null;
			if (mItemId == -1) {
				result = -1;
			} else {
				// The id is quoted as a string, so id 42 gives the clause _id = '42'.
				String where = "_id = " + "'" + String.valueOf(mId)
						+ "'";
				ContentValues values = new ContentValues();
				// Collect variants update QPI_LIST_URI and top-up variants update TASK_URI, both
				// in the same column; "1" sets the mark and putNull clears it.
				if (viewId == R.id.btnCollect) {
					values.put("localCollectStatus", "1");
					context.getContentResolver().update(QPIPhoneProvider.QPI_LIST_URI,
							values, where, null);
					result = R.id.btnCollect;
				} else if (viewId == R.id.btnCancelCollect) {
					values.putNull("localCollectStatus");
					context.getContentResolver().update(QPIPhoneProvider.QPI_LIST_URI,
							values, where, null);
					result = R.id.btnCancelCollect;
				}else if (viewId == R.id.btnTopUp) {
					values.put("localCollectStatus", "1");
					context.getContentResolver().update(QPIPhoneProvider.TASK_URI,
							values, where, null);
					result = R.id.btnTopUp;
				} else if (viewId == R.id.btnCancelTopUp) {
					values.putNull("localCollectStatus");
					context.getContentResolver().update(QPIPhoneProvider.TASK_URI,
							values, where, null);
					result = R.id.btnCancelTopUp;
				} 
			}
			// Stays null if viewId matched none of the four actions.
			return result;
		}

		/**
		 * Runs on the UI thread, where the toast and the listener callback take place.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected void showResult(Integer result) {
			super.onPostExecute(result);
			// -1 is the result when no item id was set.
			if (result == -1) {
				Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT)
						.show();
			} else {
				// The message joins the action label and the success text; the context is then
				// cast to OnActionListener, so a host that does not implement it gets a
				// ClassCastException.
				if (viewId == R.id.btnCollect) {
					Toast.makeText(context,
							AppUtils.getResString(context, R.string.collect)
									+ AppUtils.getResString(context, R.string.success),
							Toast.LENGTH_SHORT).show();
					((OnActionListener) context).onActionDone();
				} else if (viewId == R.id.btnCancelCollect) {
					Toast.makeText(context,
							AppUtils.getResString(context, R.string.cancel_collect)
									+ AppUtils.getResString(context, R.string.success),
							Toast.LENGTH_SHORT).show();
					((OnActionListener) context).onActionDone();
				} else if (viewId == R.id.btnTopUp) {
					Toast.makeText(context,
							AppUtils.getResString(context, R.string.top_up)
									+ AppUtils.getResString(context, R.string.success),
							Toast.LENGTH_SHORT).show();
					((OnActionListener) context).onActionDone();
				} else if (viewId == R.id.btnCancelTopUp) {
					Toast.makeText(context,
							AppUtils.getResString(context, R.string.cancel_top_up)
									+ AppUtils.getResString(context, R.string.success),
							Toast.LENGTH_SHORT).show();
					((OnActionListener) context).onActionDone();
				} else {
					Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	/**
	 * Implemented by the hosting context and called after each successful action, so the host can
	 * refresh its list.
	 */
	public interface OnActionListener {
		public void onActionDone();
	}
}
