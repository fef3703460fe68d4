/*
 * Shows a fixed, non-clickable list of four notification settings, each drawn as a slip-button
 * row. loadItems fills listItems, the same list the MessageAdapter receives. The adapter maps each
 * position to a row type through AppUtils.fillRunMap with numberOfRowsInSection, and getView
 * builds a row of that type through ViewHolderFactory. The back button finishes the screen.
 */
package com.selnedor.ui.recent;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.model.MenuItem;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageNoticeActivity extends PNBaseActivity implements View.OnClickListener{
	/**
	 * Ids stored in each MenuItem alongside its name resource.
	 */
	private static final int LIST_ITEM_NEW_NOTICE = 1;
	private static final int LIST_ITEM_SOUND = 2;
	private static final int LIST_ITEM_VIBRATION = 3;
	private static final int LIST_ITEM_PREVENT_DISTURB = 4;

	private ArrayList<MenuItem> listItems = null;
	private MessageAdapter adapter = null;

	private ListView listView = null;
	private TextView tvTitle = null;
	private Button btnLeft = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_list);
		showLoading();
	}


	private void showLoading() {
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.message_notice);

		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		listView = (ListView)findViewById(R.id.listView);
		loadItems();
		if(adapter == null){
			adapter = new MessageAdapter(listItems, this, null);
			listView.setAdapter(adapter);
		}
		// The whole list is disabled, so rows do not respond to item clicks.
		listView.setEnabled(false);
		adapter.notifyDataSetChanged();
	}

	private void loadItems() {
		if(listItems == null){
			listItems = new ArrayList<MenuItem>();
		}else {
			// Removing the list from itself empties it, so repeated calls do not duplicate the
			// four entries.
			listItems.removeAll(listItems);
		}
		MenuItem menuItem = createMenuItem(R.string.new_message_notice, LIST_ITEM_NEW_NOTICE);
		listItems.add(menuItem);

		menuItem = createMenuItem(R.string.sound, LIST_ITEM_SOUND);
		listItems.add(menuItem);

		menuItem = createMenuItem(R.string.vibration, LIST_ITEM_VIBRATION);
		listItems.add(menuItem);

		menuItem = createMenuItem(R.string.night_prevent_disturb, LIST_ITEM_PREVENT_DISTURB);
		listItems.add(menuItem);

	}

	/**
	 * Returns null for resource id -1; every call here passes a real id.
	 */
	private MenuItem createMenuItem(int nameResId, int id){
		MenuItem menuItem = null;
		if(nameResId != -1){
			menuItem = new MenuItem(id, nameResId);
		}
		return menuItem;
	}

	@Override
	public void onClick(View v) {
		if(v == btnLeft){
			finish();
		}
	}
	public class MessageAdapter extends BaseAdapter {

		public static final String ROUND_TEXT_1 = "";
		/**
		 * Section sizes 1+2+1 add up to the four items; fillRunMap gets them with the item count
		 * on construction and on each notifyDataSetChanged.
		 */
		int numberOfRowsInSection[] = {1, 2, 1};
		ArrayList<MenuItem> mData;
		Context mContext;
		Map<Integer, Integer> itemState;
		List<String> itemHeader;

		public MessageAdapter(ArrayList<MenuItem> data,
				Context context,
				List<String> itemHeader2) {
			mData = data;
			mContext = context;
			itemState = new HashMap<Integer, Integer>();
			itemHeader = itemHeader2;

			AppUtils.fillRunMap(mData.size(), itemState, numberOfRowsInSection);
		}

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder and view are made on every call; convertView is never reused.
			ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();

			// itemState needs an entry for each position, since unboxing a missing value throws
			// NullPointerException.
			int type = itemState.get(position);

			holder = ViewHolderFactory.createSlipButtonItem(mContext, type);

			convertView = holder.convertView;

			// Reads the outer listItems, the same list instance passed in as mData.
			MenuItem menuItem = listItems.get(position);
			holder.textView.setText(menuItem.getItemNameResId());
			holder.data = menuItem;
			convertView.setTag(holder);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// The position-to-type map is refilled before the redraw so it matches the current
			// item count.
			AppUtils.fillRunMap(mData.size(), itemState, numberOfRowsInSection);
			super.notifyDataSetChanged();
		}
	}
}
