package com.talvifen.maintain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.model.ActionInfo;
import com.talvifen.pn.R;

import java.util.ArrayList;

/**
 * The rows of OrderDetailActivity's "more actions" popup, one action a row (the shape of
 * FeedbackRecordActivity.OperationAdapter). Each row view's tag is its ActionInfo, which the
 * popup's item click reads.
 */
public class ActionPopupAdapter extends BaseAdapter {

	private ArrayList<ActionInfo> mActions;
	private Context mContext;

	public ActionPopupAdapter(Context context, ArrayList<ActionInfo> actions) {
		mContext = context;
		mActions = actions;
	}

	@Override
	public int getCount() {
		return mActions == null ? 0 : mActions.size();
	}

	@Override
	public Object getItem(int position) {
		return mActions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.btnset_item, null);
			int height = (int) mContext.getResources().getDimension(R.dimen.bottom_bar_height);
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
		TextView textView = (TextView) view.findViewById(R.id.tv_text);
		textView.setText(mActions.get(position).getActionName());
		view.setTag(mActions.get(position));
		return view;
	}
}
