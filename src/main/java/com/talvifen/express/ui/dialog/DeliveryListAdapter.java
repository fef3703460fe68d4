package com.talvifen.express.ui.dialog;

import android.widget.BaseAdapter;

import com.talvifen.model.ExpressDelivery;

import java.util.ArrayList;

/**
 * List adapter over express deliveries; the screens that extend it build the rows in getView.
 */
public abstract class DeliveryListAdapter extends BaseAdapter {
	protected ArrayList<ExpressDelivery> deliveryList;

	public DeliveryListAdapter(ArrayList<ExpressDelivery> deliveryList) {
		this.deliveryList = deliveryList;
	}

	@Override
	public int getCount() {
		return deliveryList == null ? 0 : deliveryList.size();
	}

	@Override
	public Object getItem(int position) {
		return deliveryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
