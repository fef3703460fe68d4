package com.talvifen.ui.customviews;

import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * An adapter over a list whose rows are {@link BaseViewHolder}s: a row view is reused with its
 * holder, which gets the row's position and data.
 */
public abstract class BaseListAdapter<Data> extends BaseAdapter {

	protected ListView mListView;
	protected List<Data> mData;

	public BaseListAdapter(ListView listView, List<Data> data) {
		mListView = listView;
		mData = data;
	}

	public abstract BaseViewHolder<Data> createViewHolder();

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Data getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseViewHolder<Data> holder;
		if (convertView == null) {
			holder = createViewHolder();
		} else {
			holder = (BaseViewHolder<Data>) convertView.getTag();
		}
		holder.mPosition = position;
		holder.setData(getItem(position));
		return holder.getRootView();
	}
}
