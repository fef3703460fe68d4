/*
 * Lists the inspection rules of one check point for the current user and opens a rule's forms on
 * tap. onCreate takes the check point id from the "param" extra, looks up the point's name
 * synchronously for the title, and attaches an adapter over the list field. Each onResume starts a
 * RuleLoadTask that queries the content provider in the background. Back on the main thread, the
 * task clears and refills that same list and refreshes the adapter. The adapter, the click
 * listener and the task all read that one list.
 */
package com.talvifen.equipment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.CheckRule;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;
import java.util.List;

public class EquipAddrRuleListActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2 {

	private ListView listview = null;
	private BaseAdapter adapter = null;
	private List<CheckRule> list = null;
	private String param = null;
	private String checkPointName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_detail_layout);
		param = (String) getIntent().getSerializableExtra("param");
		// Must run before initViews, which puts checkPointName into the title.
		queryCheckPointName(param);
		initViews();
		list = new ArrayList<CheckRule>();
		adapter = new RuleAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns only the position, so the rule is taken straight from list.
				CheckRule item = list.get(position);
				Intent intent = new Intent();
				intent.setClass(EquipAddrRuleListActivity.this, EquipmentFormListActivity.class);
				// The rule id is sent with an "@05" suffix, so rule "R7" becomes "R7@05".
				intent.putExtra("param", item.getRuleId() + "@05");
				startActivity(intent);
			}
		});
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(checkPointName);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		listview = (ListView) findViewById(R.id.listview);
	}

	private void loadRules() {
		RuleLoadTask ruleAsyncTask = new RuleLoadTask();
		ruleAsyncTask.execute();
	}

	public void onBtnBackClicked(View view) {
		finish();
	};

	/**
	 * Required by MessageListener2; messages are ignored here.
	 */
	@Override
	public void onMessage(int what, String from, Object obj) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up task times changed on screens opened from this list.
		loadRules();
	}

	private final class RuleViewHolder {
		TextView ruleId;
		TextView ruleName;
		TextView frequency;
		TextView dealTime;
	}

	protected class RuleAdapter extends BaseAdapter {
		private LayoutInflater flater;

		RuleAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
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
			RuleViewHolder viewHolder = null;

			if (convertView == null) {
				viewHolder = new RuleViewHolder();
				// Inflated without a parent. Recycled rows reuse the holder stored in the tag, so
				// findViewById runs once per row view.
				convertView = flater.inflate(R.layout.equipment_index_element, null);
				viewHolder.ruleId 	= (TextView) convertView.findViewById(R.id.id);
				viewHolder.ruleName = (TextView) convertView.findViewById(R.id.sys_name);
				viewHolder.frequency= (TextView) convertView.findViewById(R.id.equip_location);
				viewHolder.dealTime  = (TextView) convertView.findViewById(R.id.deal_time);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (RuleViewHolder) convertView.getTag();
			}

			CheckRule item = list.get(position);
			viewHolder.ruleId.setText(item.getRuleId());
			viewHolder.ruleName.setText(item.getRuleName());

			String frequency = item.getFrequency();
			if (!AppUtils.isEmpty(frequency)) {
				// Frequency codes map as "1" day, "2" hour and "3" month. Any other non-empty
				// value, such as "4", shows as week, and an empty value clears the cell.
				if ("1".equals(frequency)) {
					viewHolder.frequency.setText(getResources().getString(R.string.an_day));
				} else if ("2".equals(frequency)) {
					viewHolder.frequency.setText(getResources().getString(R.string.an_hour));
				} else if ("3".equals(frequency)) {
					viewHolder.frequency.setText(getResources().getString(R.string.an_month));
				}else {
					viewHolder.frequency.setText(getResources().getString(R.string.an_week));
				}
			} else {
				viewHolder.frequency.setText("");
			}

			// Empty cells are set to "" explicitly because a recycled row may still show the
			// previous rule's time.
			if(!AppUtils.isEmpty(item.getDealTime())) {
				viewHolder.dealTime.setText(EquipmentInspectActivity.formatNextTime(item.getDealTime()));
			} else {
				viewHolder.dealTime.setText("");
			}
			return convertView;
		}
	}

	protected class RuleLoadTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * Captured when the task is created on the main thread, before doInBackground runs.
		 */
		ContentResolver contentResolver = getContentResolver();
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRules(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			applyRules(cursor);
		}

		/**
		 * Joins each rule of the check point to a subquery that groups equipment_task by ruleId
		 * and keeps the latest finalOperateTime, so each rule appears once with its newest task
		 * time. Because it is an inner join, rules with no task rows are left out.
		 */
		protected Cursor queryRules(Void... params) {
			// 提供者把 selectionArgs[0] 作为联表查询的表名
			String table = "equipaddr_ruleinfor" + " ar" +
					" INNER JOIN " + " ( SELECT " + "ruleId" +
					"," + "finalOperateTime" +
					" FROM " + "equipment_task" +
					" GROUP BY " + "ruleId" +
					" having " + "finalOperateTime" +
					" =max(" + "finalOperateTime" +
					")) et " + " ON ar."+ "ruleId" +
					" = et." + "ruleId";

			// User id and check point id are inlined as quoted literals with each ' doubled, so
			// a'b becomes 'a''b'. A null param becomes the text "null".
			String selection = "ar." + "userId" + " ='"
					+ String.valueOf(QPIApplication.getPreference("userId", "")).replace("'", "''") + "'  AND ar." +
					"checkPointId" + " ='" + String.valueOf(param).replace("'", "''") + "'";

			String[] projection = {"ar.*",
					"et." + "finalOperateTime"};
			// Newest task time first.
			String sortOrder = "et." + "finalOperateTime" + " desc ";
			return contentResolver.query(QPIPhoneProvider.EQUIPMENT_TASK_ADDRRULE_URI,
					projection, selection, new String[] { table }, sortOrder);
		}

		protected void applyRules(Cursor cursor) {
			// Calls AsyncTask's own onPostExecute, which does nothing by default.
			super.onPostExecute(cursor);
			if (list == null) {
				list = new ArrayList<CheckRule>();
			} else {
				// removeAll(list) empties the list while keeping the same instance the adapter and
				// click listener hold.
				list.removeAll(list);
			}
			applyRuleCursor(cursor);
			// Must follow the refill so the ListView redraws from the new contents.
			adapter.notifyDataSetChanged();
		}
	}

	private void applyRuleCursor(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it past the last row, so the loop adds
			// nothing. A null cursor leaves the list empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				CheckRule item = new CheckRule();
				item.setRuleId(cursor.getString(cursor.getColumnIndex("ruleId")));
				item.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
				item.setDealTime(cursor.getString(cursor.getColumnIndex("finalOperateTime")));
				item.setFrequency(cursor.getString(cursor.getColumnIndex("frequency")));
				list.add(item);

				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Runs on the main thread, unlike the rule query.
	 */
	private void queryCheckPointName(String checkPointId) {
		String selection = "checkPointId" + " ='"	+ String.valueOf(checkPointId).replace("'", "''")
				+ "'" + " AND " + "userId" + " ='"
				+ String.valueOf(QPIApplication.getPreference("userId", "")).replace("'", "''") + "' ";

		Cursor cursor = this.getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_ADDR_RULE_URI, null, selection, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			// Only the first matching row's name is used; with no match, checkPointName stays
			// null.
			if (cursor.getCount() != 0) {
				checkPointName = cursor.getString(cursor.getColumnIndex("checkPointName"));
			}
			cursor.close();
		}
	}
}
