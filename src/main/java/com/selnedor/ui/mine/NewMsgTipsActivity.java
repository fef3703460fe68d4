/*
 * Shows the new-message notification settings as a rounded list of checkbox rows backed by three
 * integer flags. loadSettings reads the flags and fills listItems with three rows when
 * notifications are on, or only the first row when they are off. It must run before showLoading,
 * because the adapter is built on that same list and computes row backgrounds from its size in its
 * constructor. Each checkbox change writes its flag through the shared editor and commits it. A
 * change to the first row also rebuilds listItems in place and calls notifyDataSetChanged, which
 * recomputes the backgrounds before the list redraws.
 */
package com.selnedor.ui.mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;

import java.util.ArrayList;

public class NewMsgTipsActivity extends PNBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayList<String> listItems = null;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private Button btLeft = null;
	private SharedPreferences.Editor shareEditor = null;
	/**
	 * Each flag is 1 for on and 0 for off; getView matches rows 0, 1 and 2 to these three in that
	 * order.
	 */
	private int isNewMsgTips = 1;
	private int isVoiceTips = 1;
	private int isVibratorTips = 1;

	@Override
	protected void onCreate(Bundle savedInatanceState) {
		super.onCreate(savedInatanceState);
		setContentView(R.layout.navigation_and_round_list);
		loadSettings();
		showLoading();
	}

	private void showLoading() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.new_message_tips));
		}
		// Toggles write to the application's shared preferences object, while loadSettings reads
		// the same keys through AppUtils.getIntPref.
		SharedPreferences preferences = com.talvifen.application.QPIApplication.sharedPreferences;
		shareEditor = preferences.edit();

		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);
		if (listView != null) {
			adapter = new RoundedListAdapter(listItems, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	private void loadSettings() {
		isNewMsgTips = AppUtils.getIntPref(NewMsgTipsActivity.this,
				"isNewMsgTips", 1);
		isVoiceTips = AppUtils.getIntPref(NewMsgTipsActivity.this,
				"isVoiceTips", 1);
		isVibratorTips = AppUtils.getIntPref(NewMsgTipsActivity.this,
				"isVibratorTips", 1);
		if (listItems == null) {
			listItems = new ArrayList<String>();
		} else {
			// Emptied in place rather than replaced, so the adapter, which holds this same list
			// object, sees the new rows.
			listItems.removeAll(listItems);
		}
		if (isNewMsgTips == 1) {
			listItems.add(getString(R.string.recieve_new_message_notice));
			listItems.add(getString(R.string.sound));
			listItems.add(getString(R.string.vibration));
		} else {
			listItems.add(getString(R.string.recieve_new_message_notice));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View view) {
		if (view == btLeft) {
			finish();
		}
	}

	private class RoundedListAdapter extends BaseAdapter {

		/**
		 * State codes stored in itemState; getView switches on the same literal values 1 to 4 to
		 * pick the background drawable and header visibility.
		 */
		final Integer TOP_CAP = 1, BOTTOM_CAP = 2, NO_CAP = 3,
				TOP_AND_BOTTOM = 4;
		ArrayList<String> mData = null;
		Context mContext;

		/**
		 * Maps a row position to one of the four state codes; computeItemStates fills it and
		 * getView reads it, getting 0 for unset positions.
		 */
		SparseIntArray itemState;

		public RoundedListAdapter(ArrayList<String> data, Context context) {
			mData = data;
			mContext = context;
			itemState = new SparseIntArray();
			computeItemStates();// 处理以后所有项是否需要处理圆角、有无灰色标题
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view is built on every call and convertView is never reused, so each row
			// gets its own checkbox and listener.
			ItemViewHolder holder = new ItemViewHolder();
			holder = ViewHolderFactory.createTextCheckboxItem(mContext);
			String str = mData.get(position);
			holder.textView.setText(str);

			switch (position) {
			case 0:
				if (isNewMsgTips == 1) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				break;
			case 1:
				if (isVoiceTips == 1) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				break;
			case 2:
				if (isVibratorTips == 1) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				break;
			default:
				break;
			}

			// The row position travels in the tag as a string and is parsed back in the listener
			// to pick which flag to change. The checked state is set above, before the listener is
			// attached, so drawing a row writes nothing.
			holder.checkBox.setTag(position + "");
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							int position = Integer.parseInt(buttonView.getTag()
									.toString());
							if (isChecked) {
								NoticeLogger
										.info(buttonView.getTag() + "选中");

								// Turning notifications on restores the sound and vibration rows.
								// Turning them off, below, leaves only the first row, while the
								// stored sound and vibration flags keep their values.
								if (position == 0) {
									shareEditor
											.putInt(
													"isNewMsgTips",
													1);
									isNewMsgTips = 1;
									listItems
											.removeAll(listItems);
									listItems
											.add(getString(R.string.recieve_new_message_notice));
									listItems.add(getString(R.string.sound));
									listItems
											.add(getString(R.string.vibration));
									adapter.notifyDataSetChanged();
								} else if (position == 1) {
									shareEditor.putInt(
											"isVoiceTips", 1);
									isVoiceTips = 1;
								} else if (position == 2) {
									shareEditor
											.putInt(
													"isVibratorTips",
													1);
									isVibratorTips = 1;
								}
							} else {
								NoticeLogger
										.info(buttonView.getTag() + "取消选中");

								if (position == 0) {
									shareEditor
											.putInt(
													"isNewMsgTips",
													0);
									isNewMsgTips = 0;
									listItems
											.removeAll(listItems);
									listItems
											.add(getString(R.string.recieve_new_message_notice));
									adapter.notifyDataSetChanged();

								} else if (position == 1) {
									shareEditor.putInt(
											"isVoiceTips", 0);
									isVoiceTips = 0;
								} else if (position == 2) {
									shareEditor
											.putInt(
													"isVibratorTips",
													0);
									isVibratorTips = 0;
								}
							}
							shareEditor.commit();
						}
					});

			switch (itemState.get(position)) {
			case 1: // TOP_CAP
				holder.linearLayout.setBackgroundResource(R.drawable.top_round);
				holder.textHeader.setVisibility(View.VISIBLE);
				break;
			case 2: // BOTTOM_CAP
				holder.linearLayout
						.setBackgroundResource(R.drawable.bottom_round);
				holder.textHeader.setVisibility(View.GONE);
				break;
			case 3: // NO_CAP
				holder.linearLayout.setBackgroundResource(R.drawable.no_round);
				holder.textHeader.setVisibility(View.GONE);
				break;
			case 4: // TOP_AND_BOTTOM
				holder.linearLayout
						.setBackgroundResource(R.drawable.bottom_and_top_round);
				holder.textHeader.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

			holder.textHeader.setText("");
			return holder.convertView;
		}

		// number of items in the given group
		public int getCapForGroupSize(int g) {
			// Only group 0 is asked for, since getGroupCount returns 1, so this yields NO_CAP,
			// whose value 3 bounds the first pass to three slots.
			int cap = g == 0 || g == 1 ? NO_CAP : g == 2 ? TOP_CAP
					: g == 3 ? TOP_CAP
							: 0;
			return cap;
		}

		public int getGroupCount() {
			return 1;
		}

		/**
		 * With three rows, the first pass stores TOP_CAP at 0, NO_CAP at 1 and BOTTOM_CAP at 2.
		 * The second pass then gives position 3, the extra header slot, TOP_AND_BOTTOM. With one
		 * row, the first pass stops at position 2 (size + 1), having stored TOP_CAP at 0 and
		 * NO_CAP at 1. The NO_CAP at 1 then becomes TOP_AND_BOTTOM, and the second pass does
		 * nothing.
		 */
		public void computeItemStates() {
			int groupCount = getGroupCount(), position = 0;
			if (groupCount != 0) {
				for (int g = 0; g < groupCount; g++) {
					for (int itemCap = getCapForGroupSize(g), firstInGroup = 0; firstInGroup < itemCap; firstInGroup++) {
						int state = 0;

						if (position == mData.size() + 1) {
							break;
						}
						if (firstInGroup == 0 && itemCap == 1) {
							state = TOP_AND_BOTTOM;
							itemState.put(position++, state);
							break;
						}
						if (firstInGroup == 0)
							state = TOP_CAP;
						else if (firstInGroup == itemCap - 1)
							state = BOTTOM_CAP;
						else
							state = NO_CAP;
						itemState.put(position++, state);
					}
				}
				// If the first pass ended on a cap that leaves its block open, that last entry
				// becomes TOP_AND_BOTTOM, and the remaining block must not open with TOP_CAP.
				int previousState = itemState.get(position - 1);
				boolean topDrawComplete = true;
				if (previousState == TOP_CAP || previousState == NO_CAP) {
					topDrawComplete = false;
					itemState.put(position - 1, TOP_AND_BOTTOM);
				} else {
					topDrawComplete = true;
				}

				// fill the states of the remaining items (data plus header)
				int itemsPlusHeader = 0;
				itemsPlusHeader = mData.size() + 1;

				// Runs at most once because of the trailing break. A single leftover slot gets
				// TOP_AND_BOTTOM. Several slots get TOP_CAP first, or NO_CAP when the previous
				// block is still open, then NO_CAP in the middle and BOTTOM_CAP last.
				while (position < itemsPlusHeader) {
					int itemCap = itemsPlusHeader - position;
					int state = 0;
					for (int firstInGroup = 0; firstInGroup < itemCap; firstInGroup++) {
						if (itemCap == 1) {
							state = TOP_AND_BOTTOM;
							itemState.put(position++, state);
							break;
						}
						if (firstInGroup == 0 && topDrawComplete)
							state = TOP_CAP;
						else if (firstInGroup == itemCap - 1)
							state = BOTTOM_CAP;
						else
							state = NO_CAP;
						itemState.put(position++, state);
					}
					break;
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// States are recomputed before the base call, so the redraw uses backgrounds for the
			// new row count. Entries past the current rows keep older values, but getCount keeps
			// them from being read.
			computeItemStates();
			super.notifyDataSetChanged();
		}
	}
}
