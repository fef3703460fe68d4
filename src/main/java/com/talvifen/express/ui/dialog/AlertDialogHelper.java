/*
 * Builds the app's dialogs: a full-screen, non-cancelable list picker whose rows are drawn by
 * ChoiceAdapter, and two builder-based dialogs that report a positive-button tap through
 * ConfirmListener. The list picker leaves item handling to the caller's listener and returns the
 * dialog so the caller can close it; from inside, only its cancel button closes it. ChoiceAdapter
 * turns each element into row text by checking its runtime type.
 */
package com.talvifen.express.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.model.OwnerInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ReasonItem;
import com.talvifen.model.Express;
import com.talvifen.pn.R;

import java.util.ArrayList;

/**
 * AlertDialog帮助类
 * 
 */
public class AlertDialogHelper {

	/**
	 * Callback run after a confirm dialog has been dismissed by its positive button.
	 */
	public static interface ConfirmListener {
		public void onPositiveButtonClick();
	}

	/**
	 * 弹出选择对话框
	 */
	public static Dialog showListDialog(final Activity activity,
			AdapterView.OnItemClickListener listener, ArrayList<?> mDatas, int resId) {
		// Inflated with no parent, so the root's own layout parameters are not applied; the size
		// is set on the window below instead.
		RelativeLayout mRelative = (RelativeLayout) LayoutInflater.from(
				activity).inflate(R.layout.view_alertdialog_stye1, null);
		final AlertDialog progressDialog = new AlertDialog.Builder(activity).create();
		// Back presses and outside taps do not close the dialog; it closes through the cancel
		// button or when the caller dismisses the returned dialog.
		progressDialog.setCancelable(false);
		// show() must come before setContentView, because AlertDialog installs its own content
		// when first shown and would replace a content view set earlier.
		progressDialog.show();
		progressDialog.getWindow().setContentView(mRelative);
		progressDialog.getWindow().setBackgroundDrawableResource(
				R.drawable.alertdialog_background);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stretches the window to the full display size in pixels.
		progressDialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);

		TextView tv_alertdialog_title = (TextView) mRelative
				.findViewById(R.id.tv_alertdialog_title);
		tv_alertdialog_title.setText(resId);

		ListView lv_alertdialog_list = (ListView) mRelative
				.findViewById(R.id.lv_alertdialog_list);
		ChoiceAdapter mAdapter = new ChoiceAdapter(progressDialog, mDatas,
				activity);
		
		lv_alertdialog_list.setAdapter(mAdapter);
		// Item taps go straight to the caller's listener; nothing here dismisses the dialog when
		// an item is selected.
		lv_alertdialog_list.setOnItemClickListener(listener);
		
		Button btn_alertdialog_cancel = (Button) mRelative
				.findViewById(R.id.btn_alertdialog_cancel);
		btn_alertdialog_cancel.setText(R.string.cancel);
		btn_alertdialog_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
			}
		});
		
		return progressDialog;
	}

	/**
	 * Adapter over a list of mixed element types; getItemId is the row position, and an element of
	 * an unhandled type leaves the row text empty.
	 */
	public static class ChoiceAdapter extends BaseAdapter {

		private Dialog dialog;
		private ArrayList<?> mDatas;
		private Context activity;

		public ChoiceAdapter(Dialog dialog, ArrayList<?> mDatas, Context ctx) {
			super();
			this.dialog = dialog;
			this.mDatas = mDatas;
			this.activity = ctx;
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public TextView tvItem;
			public TextView tvItem2;
			public View iv_solid_line;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// tagged under the item text id, and a reused row gets its holder back from that tag.
			if (convertview == null) {
				convertview = LayoutInflater.from(activity).inflate(
						R.layout.view_alertdialog_item, null);
				holder = new ViewHolder();
				holder.tvItem = (TextView) (convertview
						.findViewById(R.id.view_alertdialog_item_text));
				holder.tvItem2 = (TextView) (convertview
						.findViewById(R.id.view_alertdialog_item_text2));
				holder.iv_solid_line = convertview.findViewById(R.id.iv_solid_line);
				convertview.setTag(R.id.view_alertdialog_item_text, holder);
			} else {
				holder = (ViewHolder) convertview
						.getTag(R.id.view_alertdialog_item_text);
			}
			String text = null;
			Object obj = mDatas.get(position);
			
			if (obj instanceof String) {
				text = (String) mDatas.get(position);
			} else if (obj instanceof Express) {
				text = ((Express) mDatas.get(position)).expressName;
			} else if (obj instanceof ProjectInfo) {
				text = ((ProjectInfo) mDatas.get(position)).getProjectName();
			} else if (obj instanceof OwnerInfo) {
				// Owner rows use the second line for the address and show the divider, with 18sp
				// text like the main line.
				OwnerInfo owner = (OwnerInfo) mDatas.get(position);
				text = owner.getOwerName() + " " + owner.getProjectName();
				holder.iv_solid_line.setVisibility(View.VISIBLE);
				holder.iv_solid_line.setBackgroundColor(activity.getResources().getColor(R.color.white));
				holder.tvItem2.setVisibility(View.VISIBLE);
				holder.tvItem2.setText(owner.getOwerAddr());
				holder.tvItem2.setTextSize(18);
			} else if(obj instanceof ReasonItem){
				text=((ReasonItem)mDatas.get(position)).reasonStr;
			}
			holder.tvItem.setText(text);
			holder.tvItem.setTextSize(18);
			// Every bind stores the owning dialog on the row under the layout id key.
			convertview.setTag(R.layout.view_alertdialog_item, dialog);
			return convertview;
		}
	}

	/**
	 * 弹出确认对话框
	 */
	public static void showMessageDialog(Context context,
			final ConfirmListener lis, int ResId) {
		// Confirm dialog built from a message resource; lis must not be null, because the positive
		// button calls it with no check.
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setMessage(ResId);
		ab.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is already closing when the callback runs.
						dialog.dismiss();
						lis.onPositiveButtonClick();
					}
				});
		ab.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.create().show();
	}

	/**
	 * 弹出带文对话框
	 */
	public static void showTextDialog(Context context,
			final ConfirmListener lis, String text) {
		// Single-button variant that takes a literal message; lis is called after dismissal and
		// must not be null.
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setMessage(text);
		ab.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						lis.onPositiveButtonClick();
					}
				});
		ab.create().show();
	}
}
