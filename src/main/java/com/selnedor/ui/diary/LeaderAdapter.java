/*
 * Shows each Leader as a list row with a colored badge holding the end of the name, beside the
 * full name.
 */
package com.selnedor.ui.diary;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvifen.pn.R;

import java.util.ArrayList;

public class LeaderAdapter extends ArrayAdapter<Leader> {

	private ArrayList<Leader> list;
	private LayoutInflater inflater;
	private Context mContext;

	public LeaderAdapter(Context context, ArrayList<Leader> list) {
		super(context, 0, list);
		this.list = list;
		mContext=context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LeaderViewHolder mHolder;
		// A row is inflated only when no recycled view is passed in; the holder kept in the tag
		// spares repeated view lookups on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_leader, null);
			mHolder = new LeaderViewHolder();
			mHolder.icon=(TextView) convertView.findViewById(R.id.icon);
			mHolder.name=(TextView) convertView.findViewById(R.id.name);
			convertView.setTag(mHolder);
		} else {
			mHolder = (LeaderViewHolder) convertView.getTag();
		}
		Leader info = list.get(position);
		GradientDrawable gd = (GradientDrawable) mHolder.icon.getBackground();
		gd.setColor(mContext.getResources().getColor(R.color.title_bar_bg));
		String str = info.getUserName() == null ? "" : info.getUserName();
		// The badge shows the name's last two characters: "abcd" gives "cd", a one-character name
		// shows whole because the start is clamped to 0, and a null name gives an empty badge.
		mHolder.icon.setText(str.substring(Math.max(0, str.length()-2), str.length()));
		mHolder.name.setText(str);
		return convertView;
	}

	private class LeaderViewHolder {
		TextView	icon,name;
	}

}
