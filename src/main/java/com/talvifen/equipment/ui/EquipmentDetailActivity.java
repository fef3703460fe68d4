/*
 * Lists the patrol tasks of one device, read from the local content provider and filtered by the
 * current user and the device's id as parent. The PatrolTask passed in as "equipmentRecord"
 * supplies the title and that parent id. Each onResume runs QueryRecordsTask, which queries on a
 * background thread and then, on the UI thread, refills list from the cursor and refreshes the
 * adapter. Tapping a row opens the all-records screen for that task. The right button starts
 * barcode capture with request 409, and a non-empty decoded value opens the form list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备详细
 */
public class EquipmentDetailActivity extends BaseFlingActivity  implements View.OnClickListener,MessageRunnable.MessageListener2{
	private ListView listview = null;

	private BaseAdapter adapter = null;
	private List<PatrolTask> list = null;
	private PatrolTask eRecord = null;
	private LinearLayout clickLayout = null;
	private LinearLayout mTitleLayout;
	/**
	 * Filled only the first time a request-1 result carries it; later results leave it unchanged.
	 */
	private ArrayList<LocationInfo> compoundList;//楼栋列表
	private LocationInfo build = null;
	private String type = null;
	private String param = null;
	private DeviceInfo2 mEquipmentTwo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_detail_layout);		
		// The extra is required: initViews and the query both dereference eRecord.
		eRecord = (PatrolTask) getIntent().getSerializableExtra("equipmentRecord");
		initViews();
		list = new ArrayList<PatrolTask>();
		adapter = new RecordAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.color.darker_gray));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Read straight from list, because the adapter's getItem returns the position, not
				// the record.
				final PatrolTask record = list.get(position);
				Intent inspectIntent = new Intent();
				inspectIntent.setClass(EquipmentDetailActivity.this, EquipmentAllRecordsActivity.class);
				final Bundle bu = new Bundle();
				bu.putSerializable("recordEntity", record);
				inspectIntent.putExtras(bu);
				startActivity(inspectIntent);
			}
		});
	}

	private void initViews() {
		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		final TextView name = (TextView) findViewById(R.id.tvTitle);		
		name.setText(eRecord.getEquipName());
		((Button) findViewById(R.id.btnRight)).setBackgroundResource(R.drawable.equip_scan);
		clickLayout = (LinearLayout) findViewById(R.id.click_layout);
		clickLayout.setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.listview);
	}

	private void loadRecords() {
		// Runs on AsyncTask's default executor; it is started from onResume, so it reloads each
		// time the screen returns.
		new QueryRecordsTask().execute();
	}

	private final class RecordViewHolder {
		TextView deviceName;
		TextView deviceNumber;
		TextView dealTime;
		TextView nextTime;
		TextView equipAddress;
	}

	protected class RecordAdapter extends BaseAdapter {

		private LayoutInflater flater;

		RecordAdapter(final Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(final int pos) {
			// Returns the position itself, not the PatrolTask.
			return pos;
		}

		@Override
		public long getItemId(final int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent) {
			RecordViewHolder holder = null;
			if (convertView == null) {
				holder = new RecordViewHolder();
				final View view = flater.inflate(R.layout.equipment_detail_element_layout, null);
				holder.deviceName = (TextView) view.findViewById(R.id.equip_name);
				holder.dealTime = (TextView) view.findViewById(R.id.finally_time);
				holder.deviceNumber = (TextView) view.findViewById(R.id.equip_location);
				holder.nextTime = (TextView) view.findViewById(R.id.next_time);
				holder.equipAddress = (TextView) view.findViewById(R.id.equip_address);
				view.setTag(holder);
				
				convertView = view;
			} else {
				holder = (RecordViewHolder) convertView.getTag();
				
			}

			final PatrolTask record = list.get(pos);
			// Shown as device number and name joined by "-".
			holder.deviceName.setText(record.getDeviceNumber() +"-"+ record.getEquipName());
			holder.dealTime.setText(EquipmentInspectActivity.formatDateTime(record.getFinalTime()));
			holder.deviceNumber.setText(record.getBuildLocation());
			final String time = record.getNextDealTime();
			// An empty next time clears the text so a recycled row does not keep an old value.
			if(!AppUtils.isEmpty(time)){
				final String finallyTime = EquipmentInspectActivity.formatDateTime(time);
				holder.nextTime.setText(finallyTime);
			}else{
				holder.nextTime.setText("");
			}			
			holder.equipAddress.setText(record.getEquipAddress());
			return convertView;
		}

	}
	
	protected class QueryRecordsTask extends AsyncTask<Void, Void, Cursor> {

		/**
		 * The resolver is taken when the task is created on the UI thread, before doInBackground
		 * runs.
		 */
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(final Void... params) {
			return queryRecords();
		}

		@Override
		protected void onPostExecute(final Cursor result) {
			showRecords(result);
		}

		protected Cursor queryRecords() {
			Cursor cursor = null;
			// Rows whose cycle is '0' are left out, and results are ordered by nextTime as sorted
			// by the provider.
			final String where = "userId = ?  AND parentId = ?  AND cycle<>'0' ";
			final String[] whereArgs = new String[] {
					String.valueOf(QPIApplication.getPreference("userId", "")),
					String.valueOf(eRecord.getDeviceId()) };
			cursor = contentResolver.query(QPIPhoneProvider.EQUIPMENT_TASK_URI,
					null, where, whereArgs, "nextTime");
			return cursor;
		}

		protected void showRecords(final Cursor cursor) {
			// Also called from onPostExecute, so the base AsyncTask hook still runs.
			super.onPostExecute(cursor);
			if (list == null) {
				list = new ArrayList<PatrolTask>();
			} else {
				// Empties the list before refilling, so repeated resumes don't add duplicate rows.
				list.removeAll(list);
			}
			addRecords(cursor);
			adapter.notifyDataSetChanged();
		}

	}

	public void onBtnBackClicked(final View v) {
		finish();
	}

	public void onBtnRightClicked(final View v) {
		final Intent it = new Intent(this,CaptureActivity.class);
		startActivityForResult(it, 409);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadRecords();
	}

	private void addRecords(final Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body is
			// skipped and the cursor is just closed.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final PatrolTask record = new PatrolTask();
				record.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				record.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
				record.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
				record.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
				record.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				record.setFinalTime(cursor.getString(cursor.getColumnIndex("finalOperateTime")));
				record.setBuildLocation(cursor.getString(cursor.getColumnIndex("deviceLocation")));
				record.setNextDealTime(cursor.getString(cursor.getColumnIndex("nextTime")));
				// Every row takes the parent device's name from eRecord rather than from the
				// cursor.
				record.setParentDeviceName(eRecord.getEquipName());
				list.add(record);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	@Override
	public void onMessage(int what, String arg1, Object obj) {
	}

	@Override
	public void onClick(View v) {
		if (v == mTitleLayout){
			Intent intent = new Intent(this, EquipInspectSelectIndexActivity.class);
			// The ArrayList is passed as a Serializable extra.
			intent.putExtra("recordlist", (Serializable)list);
			startActivityForResult(intent,1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			if (1 == requestCode){
				if (data != null){
					// On request 1 the picked device, type and building are stored.
					mEquipmentTwo = (DeviceInfo2)data.getSerializableExtra("mEquipmentInfor");
					type = data.getStringExtra("type");
					build = (LocationInfo)data.getSerializableExtra("build");
					if (compoundList == null){
						compoundList = (ArrayList<LocationInfo>)data.getSerializableExtra("compoundlist");
					}
				}
			}else if (requestCode == 409) {
				// The decoded barcode arrives in the "barcoderesult" extra; an empty value shows a
				// toast instead of opening the form list.
				param = data.getExtras().getString("barcoderesult");
				if (AppUtils.isEmpty(param)){
					Toast.makeText(this, R.string.device_decode_isnull, Toast.LENGTH_SHORT).show();
				}else{
					Intent todayFormIntent = new Intent();
					todayFormIntent.setClass(this, EquipmentFormListActivity.class);
					todayFormIntent.putExtra("param", param);
					startActivity(todayFormIntent);
				}
			}
		}
	}

}
