/*
 * Supplies a list view with one row per Module, showing the module's drawable as the icon
 * background, its name and its description. Rows are recycled through a holder kept in the view
 * tag, so each inflated row looks up its three views only once.
 */
package com.selnedor.ui.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;

import java.util.List;

public class ModuleListAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount returns zero; getItem and getView read it without a
	 * check.
	 */
	List<com.talvifen.model.Module> mModulesSelect = null;
	Context mContext;

	public ModuleListAdapter(List<com.talvifen.model.Module> modulesSelect,
							Context context) {
		mModulesSelect = modulesSelect;
		mContext = context;
	}

	public int getCount() {
		return mModulesSelect == null ? 0 : mModulesSelect.size();
	}

	public Object getItem(int position) {
		return mModulesSelect.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ModuleListViewHolder viewHolder = new ModuleListViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_function, null);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			viewHolder.tvModuleName = (TextView) convertView.findViewById(R.id.tvModuleName);
			viewHolder.tvModuleDesc = (TextView) convertView.findViewById(R.id.tvModuleDesc);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ModuleListViewHolder) convertView.getTag();
		}

		com.talvifen.model.Module userModule = mModulesSelect.get(position);
		// All three views are set on every call, so a recycled row never shows values from the
		// module it held before.
		viewHolder.ivIcon.setBackgroundResource(userModule.getDrawable());
		viewHolder.tvModuleName.setText(userModule.getName());
		viewHolder.tvModuleDesc.setText(userModule.getDesc());
		
		return convertView;
	}


	class ModuleListViewHolder {
		private ImageView ivIcon;
		private TextView tvModuleName,tvModuleDesc;
	}

}
