package com.talvifen.equipment.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.model.DeviceState2;
import com.talvifen.pn.R;

import java.util.List;

/**
 * The rows of the "device state" popup of the inspection forms (lv_dialog in btnset), one state
 * name a row; the forms read the clicked state from their own list by position.
 */
public class DeviceStateAdapter extends BaseAdapter {

	private Context mContext;
	private List<DeviceState2> mStates;

	public DeviceStateAdapter(Context context, List<DeviceState2> states) {
		mContext = context;
		mStates = states;
	}

	@Override
	public int getCount() {
		return mStates == null ? 0 : mStates.size();
	}

	@Override
	public Object getItem(int position) {
		return mStates.get(position);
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
		}
		TextView textView = (TextView) view.findViewById(R.id.tv_text);
		textView.setText(mStates.get(position).getDeviceStateName());
		return view;
	}
}
