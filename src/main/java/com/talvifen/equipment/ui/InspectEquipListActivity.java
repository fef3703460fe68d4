/*
 * Shows the inspection devices of one task, each with the time its inspection was submitted, and
 * opens the detail screen for submitted ones. onCreate reads the task from the intent and builds
 * the list view. onResume starts LoadEquipTask, which queries the provider off the main thread.
 * Its result is then copied into the shared list field by fillList, and the adapter is told to
 * redraw. The adapter and the click listener both read that same list field by position.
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

import com.talvifen.application.QPIApplication;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class InspectEquipListActivity extends PNBaseActivity {

	private ListView listview = null;
	private BaseAdapter adapter = null;
	private List<InspectDeviceRecord> list = null;
	
	/**
	 * Task passed in under "inspectObj"; its device ids, task id, task type, start time and
	 * standard level shape the query.
	 */
	private InspectTask mEquipmentRecord = null;
	
	private boolean isQuery = true;
	
	/**
	 * Falls back to an empty string when no user id is stored, and filters both the device rows
	 * and the record rows.
	 */
	private String userId = null;
	private TextView tvRuleInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		mEquipmentRecord = (InspectTask) getIntent().getSerializableExtra("inspectObj");
		userId = QPIApplication.getPreference("userId", "");
		
		tvRuleInfo = (TextView)findViewById(R.id.tvRuleInfo);
		// Rule text is replaced only when a task arrived and its rule info is non-empty; otherwise
		// the layout's own text stays.
		if(mEquipmentRecord != null){
			if(!AppUtils.isEmpty(mEquipmentRecord.getRuleInfo())){
				tvRuleInfo.setText(mEquipmentRecord.getRuleInfo());
			}
		}
		
		// Must run before the adapter is set, because it is where listview is looked up and list
		// is created.
		showLoading();
		
		adapter = new EquipListAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
				
				// pos maps straight into list because the adapter draws its rows from the same
				// list in the same order.
				InspectDeviceRecord inspectRecord = list.get(pos);
				
				String submitTime = inspectRecord.getSubmitTime();
				// Rows without a submit time do nothing on click; getView also disables them.
				if (!AppUtils.isEmpty(submitTime)) { // 已经处理
					Intent intent = new Intent();
					intent.setClass(InspectEquipListActivity.this, InspectDetailRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("inspectRecord", inspectRecord);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Sets the title, hides the right button, styles the divider and starts with an empty list
	 * until the first query returns.
	 */
	private void showLoading() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.inspect_equip_list);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		
		listview = (ListView) findViewById(R.id.listView);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		
		list = new ArrayList<InspectDeviceRecord>();
	}
	
	private void loadData() {
		
		new LoadEquipTask().execute();
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on each resume also refreshes the list after returning from the detail screen;
		// the first load happens here too, right after onCreate.
		loadData();
	}
	
	private final class ViewHolder {
		TextView deviceName;
		TextView dealTime;
		TextView deviceNumber;
		TextView equipAddress;
	}
	
	/**
	 * Binds each InspectDeviceRecord in list to one row layout, reusing recycled rows through
	 * ViewHolder.
	 */
	protected class EquipListAdapter extends BaseAdapter {

		private LayoutInflater flater;

		EquipListAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 while list is null, so the view can be drawn before any data exists.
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
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered, and its child views are
			// cached in the tag for later reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(R.layout.inspect_equip_list_item, null);
				holder.deviceName = (TextView) convertView.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) convertView.findViewById(R.id.finally_time);
				holder.deviceNumber = (TextView) convertView.findViewById(R.id.equip_number);
				holder.equipAddress = (TextView) convertView.findViewById(R.id.equip_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			InspectDeviceRecord inspectRecord = list.get(position);
			holder.deviceName.setText(inspectRecord.getEquipName());
			
			String submitTime = inspectRecord.getSubmitTime();
			// Each branch sets both the enabled state and the time text, so a recycled row never
			// keeps a previous record's values.
			if (AppUtils.isEmpty(submitTime)) {
				convertView.setEnabled(false);
				holder.dealTime.setText("");
			} else {
				convertView.setEnabled(true);
				holder.dealTime.setText(EquipmentInspectActivity.formatDateTime(submitTime));
			}
			
			// A null device number shows as blank; otherwise surrounding spaces are trimmed.
			holder.deviceNumber.setText(
					inspectRecord.getDeviceNumber() == null ? "" : inspectRecord.getDeviceNumber().trim());
			holder.equipAddress.setText(
					inspectRecord.getBuildLocation());
			return convertView;
		}
	}
	
	protected class LoadEquipTask extends AsyncTask<Void, Void, Cursor> {
		
		ContentResolver contentResolver = getContentResolver();
		
		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs on a worker thread, so the provider query stays off the main thread.
			return queryRecords(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// Runs on the main thread, where list and the adapter may be changed.
			refreshList(cursor);
		}
		
		protected Cursor queryRecords(Void... params) {
			String deviceIds = mEquipmentRecord.getDeviceIds();
			
			// 去掉末尾的逗号
			if(!AppUtils.isEmpty(deviceIds) && deviceIds.length() - 1 == deviceIds.lastIndexOf(",")){
				// Drops only a trailing comma, so "12,34," becomes "12,34" for the IN list, while
				// "12,34" is left alone because its last comma is at index 2, not 4.
				deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(",")) ;
			}
			mEquipmentRecord.getStandardLeveId();
			
			StringBuilder sqlSB = new StringBuilder();
			// Keeps only devices whose level has a standard and whose id is in the task's list,
			// and groups the rows by info.deviceId, giving one row per device.
			String selection = "info.userId ='" + userId + "'"
					// 保证项目级别有标准
					+ " AND standard.eLevelId IS NOT NULL AND info.deviceId in("
					+ deviceIds 
					+ ") ) group by (info.deviceId";
			
			String[] columns = {
				"info.*", // 设备计划表的全部字段
				"record.recordId", // 设备执行表的记录编号
				"record.submitTime", // 设备执行表的提交时间
				"record.extendedResult", // 检查结果评分的扩展字段
				"standard.standardDetail", // 检查标准的检查条文
				"standard.extendedCol", // 检查标准评分所需要数据json格式
				"standard.standardId", // 检查标准id
			};
			
			// The join keeps every device and attaches records of this task and user. For task
			// types other than "2", only records submitted at or after the task start time are
			// attached.
			sqlSB.append("equipment_infor" + " info")
				// info和执行表的关联
				.append(" LEFT JOIN ").append("equipment_record record ")
				.append(" ON (info.deviceId").append(" = record.").append("deviceId")
				.append(" AND record.taskId = '" + mEquipmentRecord.getTaskId() + "' ")
				.append(" AND record.userId = '" + userId + "' ")
				.append("2".equals(mEquipmentRecord.getTaskType()) ? "" : " AND record.submitTime >= '" + mEquipmentRecord.getStartTime() + "' ")
				.append(") ")
				// info和检查标准的关联
				.append(" LEFT JOIN ").append("inspect_standard standard ")
				.append(" ON (info.eLevelId").append(" = standard.").append("eLevelId")
				.append(" AND standard.standardLeveId = '" + mEquipmentRecord.getStandardLeveId() + "' ")
				.append(") ");
			// Logs the join text and the selection so the built query can be checked.
			NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
			NoticeLogger.info("selection:" + selection);
			
			// 表连接语句通过 selectionArgs 传给 provider
			return getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, columns, selection, new String[]{sqlSB.toString()}, "record.submitTime" + " asc ");
		}
		protected void refreshList(Cursor cursor) {
			super.onPostExecute(cursor);
			
			// Reuses the existing list object, because the adapter reads this same field.
			if (list == null) {
				list = new ArrayList<InspectDeviceRecord>();
			} else {
				list.clear();
			}
			fillList(cursor);
			// Must follow fillList so the adapter redraws from the refilled list.
			adapter.notifyDataSetChanged();
		}
	}

	private void fillList(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
			// the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				InspectDeviceRecord inspectRecord = new InspectDeviceRecord();
				
				inspectRecord.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
				inspectRecord.setDeviceInfo(inspectRecord.getDeviceInfo());
				inspectRecord.setStandardDetail(cursor.getString(cursor.getColumnIndex("standardDetail"))); // standard
				inspectRecord.setExtendedCol(cursor.getString(cursor.getColumnIndex("extendedCol")));
				inspectRecord.setStandardId(cursor.getString(cursor.getColumnIndex("standardId")));
				inspectRecord.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName"))); // info
				inspectRecord.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				inspectRecord.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
				inspectRecord.setBuildLocation(cursor.getString(cursor.getColumnIndex("buildingLocations"))); // info
				inspectRecord.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime"))); // record
				inspectRecord.setRecordId(cursor.getString(cursor.getColumnIndex("recordId"))); // record
				inspectRecord.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult"))); // record
				
				list.add(inspectRecord);
				cursor.moveToNext();
			}
			// The cursor is closed here after the last row is copied; a null cursor just leaves
			// the list empty.
			cursor.close();
		}
	}
	
}
