/*
 * Feeds a grid of Module entries to an adapter view, one cell per list element, with three cell
 * styles chosen by the value of getText(). A value of -1 gives a blank white placeholder cell. A
 * value of 0 shows the name with the module's number drawn on a badge. Any other value is used as
 * a text resource, with the module's drawable as the icon. Cells are recycled through a holder
 * kept in the view tag, so each branch resets every property it touches.
 */
package com.selnedor.ui.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.pn.R;

import java.util.List;

public class ModuleGridAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount reports zero; getItem and getView read it without a
	 * check and rely on being asked only for positions below getCount.
	 */
	List<com.talvifen.model.Module>mModulesSelect = null;
	Context mContext;

	public ModuleGridAdapter(List<com.talvifen.model.Module> modulesSelect,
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
		// A fresh holder is built on every call but kept only when a view is inflated; for a
		// recycled view it is replaced by the one stored in the tag.
		ModuleGridViewHolder viewHolder = new ModuleGridViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.module_grid_list_item, null);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.item_text);
			// This is a TextView, so it can carry both a background image and the number text in
			// the name-and-number style.
			viewHolder.imageView = (TextView) convertView.findViewById(R.id.item_image);
			viewHolder.countView = (TextView) convertView.findViewById(R.id.item_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ModuleGridViewHolder) convertView.getTag();
		}

		com.talvifen.model.Module userModule = mModulesSelect.get(position);
		if (userModule.getText() == -1){  
			viewHolder.textView.setText("");
			viewHolder.imageView.setBackgroundResource(R.drawable.maintain_a);
			// INVISIBLE rather than GONE keeps the icon's space, so the placeholder cell keeps the
			// same layout as its neighbours.
			viewHolder.imageView.setVisibility(View.INVISIBLE);
		    	 convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		} else if (userModule.getText() == 0) {
			viewHolder.textView.setText(userModule.getName());
			viewHolder.imageView.setText("" + userModule.getNumber());
			viewHolder.imageView.setBackgroundResource(R.drawable.grid_number_bg);
			viewHolder.imageView.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
		} else {
			// getText() is passed to setText as an int here, so it must be a valid string resource
			// id.
			viewHolder.textView.setText(userModule.getText());
			// Clears any number left behind when this view was recycled from a name-and-number
			// cell.
			viewHolder.imageView.setText("");
			viewHolder.imageView.setBackgroundResource(userModule.getDrawable());
			viewHolder.imageView.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.homepage_module_bg_selector);
		}

		// Example: a Message module with number 3 shows a badge reading 3; with number 0, or with
		// any other index, the badge is GONE, so a recycled cell never keeps an old count.
		if (userModule.getIndex() != null && (com.talvifen.model.Module.ModuleIndex.Message == userModule.getIndex()
				|| com.talvifen.model.Module.ModuleIndex.MaintainOrderPool == userModule.getIndex())) {

			if (userModule.getNumber() != 0) {
				viewHolder.countView.setText("" + userModule.getNumber());
				viewHolder.countView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.countView.setVisibility(View.GONE);
			}
			
		} else {
			viewHolder.countView.setVisibility(View.GONE);
		}

		return convertView;
	}


	class ModuleGridViewHolder {
		private TextView countView;
		private TextView textView,imageView;
	}

}
