/*
 * Shows a privacy screen with one row, which opens ChangePasswordActivity; each row gets a
 * rounded-corner background chosen by its position. onCreate fills the labels, then showLoading
 * sets the title and back button and binds PrivacyListAdapter to the list. A successful password
 * change is passed on to this screen's caller as RESULT_OK, and the screen closes.
 */
package com.selnedor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;

public class PrivacyActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ArrayList<String> listItems = null;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private Button btLeft = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_round_list);
		
		initListItems();
		showLoading();
	}
	
	private void showLoading() {
		TextView title = (TextView) findViewById(R.id.tvTitle);
		if (title != null) {
			title.setText(getString(R.string.privacy));
		}
		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);
		if (listView != null) {
			adapter = new PrivacyListAdapter(listItems, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);	
		}
	}
	
	private void initListItems() {
		if (listItems == null) {
			listItems = new ArrayList<String>();
		} else {
			// Removing the list from itself empties it, so repeated calls do not duplicate the
			// label.
			listItems.removeAll(listItems);
		}
		
		listItems.add(getString(R.string.modify_password));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0: //修改密码
				Intent pwd_intent = new Intent(this, ChangePasswordActivity.class);
				// The same request code 11 is checked in onActivityResult.
				this.startActivityForResult(pwd_intent, 11);
				break;
		}
	}
	@Override
	public void onClick(View v) {
		if (v == btLeft) {
			this.finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoticeLogger.info("PrivacyActivity onDestroy");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful password change closes this screen, and it reports RESULT_OK to
		// whatever started it.
		if (resultCode == RESULT_OK && requestCode == 11) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class PrivacyListAdapter extends BaseAdapter {
		/**
		 * Rounding codes 1 to 4; getView switches on the same literal values.
		 */
		final Integer TOP_CAP = 1;
		final Integer BOTTOM_CAP = 2;
		final Integer NO_CAP = 3;
		final Integer TOP_AND_BOTTOM = 4;
		

		ArrayList<String> mData = null;
		Context mContext = null;
		SparseIntArray itemState;
		
		public PrivacyListAdapter(ArrayList<String> data, Context context) {
			mData = data;
			mContext = context;
			itemState = new SparseIntArray();
			
			this.computeItemStates();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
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
			// A fresh row is built on every call; convertView is not reused.
			ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
			holder = ViewHolderFactory.createCompanyItem(mContext);
			holder.imageView.setVisibility(View.GONE);

			String text = mData.get(position);
			holder.textView.setText(text);
			
			// A position with no stored state reads as 0 from the SparseIntArray, matches no case
			// and keeps the layout's own background.
			switch (itemState.get(position)) {
				case 1: {
					holder.linearLayout.setBackgroundResource(R.drawable.top_round);
					holder.textHeader.setVisibility(View.VISIBLE);
				}
					break;
				case 2: {
					holder.linearLayout.setBackgroundResource(R.drawable.bottom_round);
					holder.textHeader.setVisibility(View.GONE);
				}
					break;
				case 3: {
					holder.linearLayout.setBackgroundResource(R.drawable.no_round);
					holder.textHeader.setVisibility(View.GONE);
				}
					break;
				case 4: {
					holder.linearLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
					holder.textHeader.setVisibility(View.VISIBLE);
				}
					break;
			}
			holder.textHeader.setText("");

			return holder.convertView;
		}


		/**
		 * Rows per section: sections 0, 2 and 3 have 1, section 1 has 3, and any other section has
		 * 0.
		 */
		public int getItemCap(int section) {
			int count = 0;
			switch (section) {
				case 0: {
					count = 1;
					break;
				}
				case 1: {
					count = 3;
					break;
				}
				case 2:
				case 3: {
					count = 1;
					break;
				}
			}
			return count;
		}

		public int getSectionCount() {	
			return 1;
		}
		
		/**
		 * Assigns rounding codes as the list grows from section sizes, filling up to one past the
		 * row count. With one row the limit is 2: section 0 has cap 1, so position 0 gets
		 * TOP_AND_BOTTOM and offset becomes 1. That state is not open, so capTop stays true, and n
		 * is 1, so position 1 also gets TOP_AND_BOTTOM. The only row therefore draws
		 * bottom_and_top_round with its header visible.
		 */
		public void computeItemStates() {
			int sectionCount = getSectionCount();
			
			if (sectionCount == 0) {
				return;
			}
			
			/* offset will be the global section number of the 
			 * first section within the group. 
			 */
			int offset = 0;
			
			for (int i = 0; i < sectionCount; i++) {
				int cap = getItemCap(i);
				
				for (int j = 0; j < cap; j++) {
					
					/* If we have more sections in the container
					 * than we have data for, then break
					 */
					if (offset == mData.size() + 1) {
						break;
					}
					if (j == 0 && cap == 1) {  // Top and Bottom
						itemState.put(offset++, TOP_AND_BOTTOM);
					} else if (j == 0) {  // Top Cap
						itemState.put(offset++, TOP_CAP);
					} else if (j == cap - 1) {  // Bottom Cap
						itemState.put(offset++, BOTTOM_CAP);
					} else {	// No Cap
						itemState.put(offset++, NO_CAP);
					}
				}
			}
			
			/* The following code is for guaranteeing the items when
			 * the number in mData is exceeded the number from the sections
			 * of the container.
			 */
			boolean capTop = true;
			// An entry left open at the bottom is closed, and capTop is cleared so the next row
			// continues with NO_CAP.
			int state = itemState.get(offset - 1);
			
			if (state == TOP_CAP || state == NO_CAP) {
				itemState.put(offset - 1, TOP_AND_BOTTOM);
				capTop = false;
			}
			
			// n counts the positions still unfilled up to one past the row count; a single one
			// becomes TOP_AND_BOTTOM.
			int n = mData.size() + 1 - offset;
			if (offset < mData.size() + 1) {
				for (int i = 0; i < n; i++) {
					if (n == 1) {
						itemState.put(offset++, TOP_AND_BOTTOM);
						break;
					}
				
					if (i == 0) {
						if (capTop) {
							itemState.put(offset++, TOP_CAP);
						} else {
							itemState.put(offset++, NO_CAP);
						}
					} else if (i == n -1) {
						itemState.put(offset++, BOTTOM_CAP);
					} else {
						itemState.put(offset++, NO_CAP);
					}
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// States are recomputed before super so the redraw uses codes that match the current
			// data.
			this.computeItemStates();
			super.notifyDataSetChanged();
		}
	}
	
}
