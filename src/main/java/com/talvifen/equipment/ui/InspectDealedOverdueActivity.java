/*
 * Lists the child devices of the device passed in as "inspect", each joined with the current
 * user's record for that device's task. Devices with a record show their submit time; the rest
 * show a blank time and their rows are disabled. Every onResume starts a RecordLoadTask: the query
 * runs in the background through the content provider, then on the UI thread the shared list is
 * cleared, refilled by fillList and the adapter is notified. Tapping a row with a submit time
 * opens InspectDetailRecordActivity with that PatrolTask.
 */
package com.talvifen.equipment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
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
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备巡检，已处理的和过期的设备
 */
public class InspectDealedOverdueActivity extends BaseFlingActivity {
	
	private ListView listview = null;
	private BaseAdapter adapter = null;
	
	/**
	 * Shared by the load task, the adapter and the click listener; its contents are only replaced
	 * on the UI thread, in updateList.
	 */
	private List<PatrolTask> list = null; 
	/**
	 * The device from the "inspect" extra: its deviceId picks child rows through parentId, and its
	 * taskId picks which records are joined.
	 */
	private PatrolTask equipEntity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		equipEntity = (PatrolTask)getIntent().getSerializableExtra("inspect");
		initViews();
		list = new ArrayList<PatrolTask>();
		adapter = new DealedOverdueAdapter(InspectDealedOverdueActivity.this);
		listview.setAdapter(adapter);
		
		// 查看巡检结果
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				PatrolTask record = list.get(position);
				// The same test the adapter uses to disable rows, so only devices with a submitted
				// record open the detail screen.
				if(!AppUtils.isEmpty(record.getFinalTime())){
					Intent intent = new Intent();
					intent.setClass(InspectDealedOverdueActivity.this, InspectDetailRecordActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("inspectRecord", record);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}});
	}
	
	private void initViews(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.inspect_equip_list); // 设备列表
		((Button)findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		listview = (ListView) findViewById(R.id.listView);
	}

	private void loadData() {
		final RecordLoadTask task = new RecordLoadTask();
		task.execute();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The data is reloaded on every resume, so returning from another screen shows the current
		// records.
		loadData();
	}

	protected class RecordLoadTask extends AsyncTask<Void, Void, Cursor> {
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor cursor = queryRecords(params);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			updateList(cursor);
		}

		protected Cursor queryRecords(Void... params) {
			// The user id (empty string if no preference is stored) and the parent id are quoted
			// with sqlEscapeString, which wraps a value in quotes and doubles inner quotes, for
			// example a'b becomes 'a''b'.
			String select = "di.userId =" + DatabaseUtils.sqlEscapeString(String.valueOf(QPIApplication.getPreference("userId", ""))) + "  "
					+ "AND di.parentId =" + DatabaseUtils.sqlEscapeString(String.valueOf(equipEntity.getDeviceId())) + " ";
			// di.* supplies the device columns; the ir columns come from the joined subquery.
			String[] projection = new String[]{"di.*","ir.recordId", "ir.taskId", "ir.submitTime", "ir.extendedResult"};
			Uri uri = QPIPhoneProvider.INSPECT_INFOR_RECORD_URI;
			StringBuilder sBuff = new StringBuilder();
			// A LEFT JOIN keeps every child device even without a record, leaving its ir columns
			// null; the join text is passed as the single selection argument to the provider
			// behind INSPECT_INFOR_RECORD_URI.
			sBuff.append("equipment_infor di LEFT JOIN ")
					.append(" ( SELECT deviceId,taskId,submitTime")
					.append(",recordId,extendedResult")
						.append(" FROM equipment_record")
						.append(" WHERE userId")
						.append(" = " + DatabaseUtils.sqlEscapeString(String.valueOf(QPIApplication.getPreference("userId", ""))) + " ")
						.append(" AND taskId = " + DatabaseUtils.sqlEscapeString(String.valueOf(equipEntity.getTaskId())) + " ")
					.append(") ir ")
					.append(" ON (ir.deviceId = di.deviceId) ");
			
			// SQLite sorts NULL below any value, so in descending order submitted devices come
			// first, newest first, and those without a record come last.
			Cursor cursor = contentResolver.query(uri, projection, select, new String[] {sBuff.toString()},"submitTime desc ");
			
			return cursor;
		}

		protected void updateList(Cursor cursor) {
			super.onPostExecute(cursor);
			if (list == null) {
				list = new ArrayList<PatrolTask>();
			} else {
				// The list is emptied in place, so the adapter keeps reading the same list object.
				list.removeAll(list);
			}
			fillList(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	private void fillList(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
			// and the cursor is still closed.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolTask entity = new PatrolTask();
				
				entity.setSunDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
				entity.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
				// Called once the device and task ids are set on the entity, before the display
				// fields below are filled in.
				InspectTaskUtils.applyStandardToRecord(true, entity, InspectDealedOverdueActivity.this);
				entity.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
				entity.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				entity.setBuildLocation(cursor.getString(cursor.getColumnIndex("buildingLocations")));
				// Null for devices without a record, because of the LEFT JOIN.
				entity.setFinalTime(cursor.getString(cursor.getColumnIndex("submitTime")));
				entity.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
				entity.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
				
				list.add(entity);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	protected class DealedOverdueAdapter extends BaseAdapter {

		private LayoutInflater flater;

		DealedOverdueAdapter(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (list == null ? 0 : list.size());
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the PatrolTask; callers read list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A holder is built once per inflated row and kept in the view's tag, so recycled rows
			// skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = flater.inflate(
						R.layout.dealed_overdue_equip_list_item, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) convertView
						.findViewById(R.id.finally_time);
				holder.deviceNumber = (TextView) convertView
						.findViewById(R.id.equip_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PatrolTask equipEntity = list.get(position);
			holder.deviceName.setText(equipEntity.getEquipName());
			String finalTime = equipEntity.getFinalTime();
			// Rows without a submit time are disabled with a blank time; the others show the time
			// formatted by EquipmentInspectActivity.formatDateTime.
			if (AppUtils.isEmpty(finalTime)) {
				convertView.setEnabled(false);
				holder.dealTime.setText("");
			} else {
				convertView.setEnabled(true);
				holder.dealTime.setText(EquipmentInspectActivity.formatDateTime(finalTime));
			}
			holder.deviceNumber.setText(equipEntity.getDeviceNumber());
			return convertView;
		}
	}

	private static final class ViewHolder {
		TextView deviceName, dealTime;
		TextView deviceNumber;
	}
}
