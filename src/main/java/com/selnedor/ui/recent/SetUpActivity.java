/*
 * Shows a fixed settings menu of seven entries in rounded sections and opens the matching screen
 * when certain entries are tapped. onCreate calls showLoading, which wires the title bar, fills
 * listItems through loadItems, and then builds or refreshes SetUpAdapter over that list. The
 * adapter picks a row layout by position and takes a section run value from itemState. It tags
 * each row with its holder so that onItemClick can read back the MenuItem's id and switch on it.
 */
package com.selnedor.ui.recent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.model.MenuItem;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;
import com.selnedor.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetUpActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	

	private ArrayList<MenuItem> 	listItems 			= 	null;
	private SetUpAdapter			adapter				= 	null;
	private ListView				listView 			= 	null;
	private TextView 				tvTitle  			= 	null;
	private Button					btnLeft				=	null;

	/**
	 * Item ids 1 to 7 follow the order in which loadItems adds the entries, so id n sits at list
	 * position n minus 1.
	 */
	private static final int	LIST_ITEM_CURRENT_ACCOUNT = 1;
	private static final int	LIST_ITEM_MODIFY_PASSWORD = 2;
	private static final int 	LIST_ITEM_MESSAGE_NOTICE = 3;

	private static final int    LIST_ITEM_EMPTY_RECORD = 4;
	private static final int    LIST_ITEM_ABOUT = 5;
	private static final int	LIST_ITEM_OPINION_FEEDBACK = 6;
	private static final int    LIST_ITEM_QUIT_LOGIN = 7;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_list);
		showLoading();
	}

	private void showLoading() {
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.set_up);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		loadItems();
		// The adapter is created only on the first call. Later calls reuse it and just notify it,
		// which also recomputes its run map.
		if (adapter == null) {
			// loadItems has already run, so the list passed in is non-null and holds seven items
			// when the constructor reads its size.
			adapter = new SetUpAdapter(listItems, this, null);
			listView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	private void loadItems() {
		if (listItems == null) {
			listItems = new ArrayList<MenuItem>();
		} else {
			// Cleared in place so an existing adapter still holds the same list.
			listItems.removeAll(listItems);
		}
		MenuItem msgCurrentAccount = sendDownloadMessage(R.string.current_account, LIST_ITEM_CURRENT_ACCOUNT);
		listItems.add(msgCurrentAccount);
		MenuItem msgModiPsw = sendDownloadMessage(R.string.modify_password, LIST_ITEM_MODIFY_PASSWORD);
		listItems.add(msgModiPsw);
		MenuItem msgNotice = sendDownloadMessage(R.string.message_notice, LIST_ITEM_MESSAGE_NOTICE);
		listItems.add(msgNotice);
		MenuItem msgEmptyRecord = sendDownloadMessage(R.string.empty_message_record, LIST_ITEM_EMPTY_RECORD);
		listItems.add(msgEmptyRecord);
		MenuItem msgAbout = sendDownloadMessage(R.string.about, LIST_ITEM_ABOUT);
		listItems.add(msgAbout);
		MenuItem msgOpinionFeedBack = sendDownloadMessage(R.string.opinion_feedback, LIST_ITEM_OPINION_FEEDBACK);
		listItems.add(msgOpinionFeedBack);
		MenuItem msgQuitLogin = sendDownloadMessage(R.string.quit_login, LIST_ITEM_QUIT_LOGIN);
		listItems.add(msgQuitLogin);
	}
	
	/**
	 * Wraps a string resource and an item id into a MenuItem; it returns null only when msgId is
	 * -1.
	 */
	private MenuItem sendDownloadMessage(int msgId, int what) {
		if (msgId != -1) {
			return new MenuItem(what, msgId);
		}
		return null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ItemViewHolder set in getView, and its data field holds the MenuItem for
		// the row.
		ItemViewHolder viewHolder  = (ItemViewHolder)view.getTag();
		if (viewHolder != null) {
			MenuItem item = (MenuItem)viewHolder.data;
			if (item != null) {
				int itemIndex = (item).getItemId();
				// Only modify password, message notice and opinion feedback start another
				// activity; the other four ids fall through with no action.
				switch (itemIndex) {
					case LIST_ITEM_CURRENT_ACCOUNT:
						
						break;
					case LIST_ITEM_MODIFY_PASSWORD:
						Intent modifyPSW = new Intent(SetUpActivity.this, ModifyPasswordActivity.class);
						startActivity(modifyPSW);
						break;
					case LIST_ITEM_MESSAGE_NOTICE:
						Intent notice = new Intent(SetUpActivity.this, MessageNoticeActivity.class);
						startActivity(notice);
						break;
					case  LIST_ITEM_EMPTY_RECORD:
						break;
					case LIST_ITEM_ABOUT:
						break;
					case LIST_ITEM_OPINION_FEEDBACK:
						Intent itFeedBack = new Intent(SetUpActivity.this,
								OpinionFeedbackActivity.class);
						startActivity(itFeedBack);
						break;
					case LIST_ITEM_QUIT_LOGIN:
						break;
				}
			}
		}
	}


	@Override
	public void onClick(View view) {
		if (view == btnLeft) {
			SetUpActivity.this.finish();
		}
	}

	public class SetUpAdapter extends BaseAdapter {

		ArrayList<MenuItem> mData;
		Context mContext;
		/**
		 * Maps a list position to the run value handed to ViewHolderFactory when that row is
		 * built. It is filled by AppUtils.fillRunMap from the list size and the section sizes.
		 */
		Map<Integer,Integer>	itemState;
		List<String> itemHeader;
		// rows per rounded section of the list
		int numberOfRowsInSection[] ={1,3,2,1};

		public final static String ROUND_TEXT_1 = "";

		public SetUpAdapter(ArrayList<MenuItem> mData, Context mContext,
							List<String> itemHeader) {
			this.mData = mData;
			this.mContext = mContext;
			itemState = new HashMap<Integer, Integer>();
			this.itemHeader = itemHeader;
			// The section sizes 1, 3, 2 and 1 add up to 7, the number of items loadItems adds. The
			// sections are: current account; modify password, notice and empty record; about and
			// feedback; quit login.
			AppUtils.fillRunMap(mData.size(), itemState, numberOfRowsInSection);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position instead of the MenuItem; clicks use the view tag.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemViewHolder = new ItemViewHolder();
			View returnView = null;
			// Position 0 is the current account row, which uses a layout with text on the right.
			if (position == 0) {
				// Unboxing to int needs an entry for this position in itemState, so the map must
				// be filled for the current list size before rows are drawn.
				int run = itemState.get(position);
				itemViewHolder = ViewHolderFactory.createRightTextRoundItem(mContext,run);
			returnView = itemViewHolder.convertView;
				itemViewHolder.rightText.setText("aaa");
			} else if (position == 6){
				itemViewHolder = ViewHolderFactory.createMidTextRoundItem(mContext,-1);
				returnView = itemViewHolder.convertView;
				itemViewHolder.relativeLayout.setBackgroundResource(R.drawable.btn_quit_bg);
				}else {
				int run = itemState.get(position);
				itemViewHolder = ViewHolderFactory.createFriendItem(mContext,run);
				returnView = itemViewHolder.convertView;
			}
			// Reads the activity's listItems, the same list object that was passed in as mData.
			MenuItem item = listItems.get(position);
			itemViewHolder.textView.setText(item.getItemNameResId());
			itemViewHolder.data = item;
			// The whole holder is the tag here, unlike rows that tag only their data; onItemClick
			// casts accordingly.
			returnView.setTag(itemViewHolder);
			return returnView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Recomputes itemState before the list view redraws, so positions stay matched to
			// sections if the item count changes.
			AppUtils.fillRunMap(mData.size(), itemState, numberOfRowsInSection);
			super.notifyDataSetChanged();
		}

	}

}
