/*
 * Lists one day's scan records (sign-in, sign-out, duty-location scan, device scan) for the
 * current user and lets the user open the task page behind a scanned checkpoint or device. Each
 * resume, date pick or order toggle calls loadTraceList, which hands a time window and sort order
 * to DutyLocationLoader; its callback refills traceList and refreshes the adapter. The day shown
 * comes from the static QPIAttendanceTraceActivity.queryDate, so this screen and that activity
 * share the picked date. For each row, getView looks up display names through the content
 * provider, then tags the row with the id that the item click listener later reads to choose where
 * to navigate.
 */
package com.talvifen.attendance.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.ui.InspectTaskCheckPointActivity;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.security.ui.SafeTaskCheckPointActivity;
import com.talvifen.ui.task.DutyLocationLoader;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QPIAttendanceListActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * format builds the loader's begin/end strings and also parses each record's scanTime;
	 * formatHm re-renders that time for display, so a scanTime ending in "08:05:30" shows as
	 * "08:05".
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
	private SimpleDateFormat formatyMd = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
	private SimpleDateFormat formatMd = new SimpleDateFormat("MM-dd",Locale.CHINA);
	private SimpleDateFormat formatHm = new SimpleDateFormat("HH:mm",Locale.CHINA);
	/**
	 * Cleared just before the picker opens and set on the first onDateSet, so each opening of the
	 * picker triggers at most one reload.
	 */
	private boolean isDatePicked = false;
	
	private ProgressDialog progressDialog;
	/**
	 * The adapter's backing list. The loader callback clears and refills it in place, so the
	 * adapter always holds the same reference, and the click listener indexes it by row position.
	 */
	private List<ScanRecord> traceList;
	
	View traceView;
	private ListView lstQPIAttendance;
	private BaseAdapter attendanceListAdapter;
	private LayoutInflater mInflater;
	/**
	 * Replaced on every load; getView reads it for duty-location rows, keyed by the resolved
	 * location name.
	 */
	private Map<String,PatrolPoint> mLocationMap;
	
	private TextView mTvTitle;
	
	/**
	 * Holds "desc" or "asc"; the loader receives it, and the right button flips it.
	 */
	private String list_order="desc";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qpiattendance_list);
		
		traceList = new ArrayList<ScanRecord>();
		
		mTvTitle = (TextView)findViewById(R.id.tvTitle);
		if(null != mTvTitle){

    		// queryDate is static and outlives this activity, so a date picked earlier already
    		// appears in the title as MM-dd.
    		if(null==QPIAttendanceTraceActivity.queryDate){
    			mTvTitle.setText(R.string.sign_trace);
    		}else{
    			mTvTitle.setText(getResources().getString(R.string.sign_trace)+"("+formatMd.format(QPIAttendanceTraceActivity.queryDate)+")");
    		}
        }
        
		lstQPIAttendance = (ListView)findViewById(R.id.lst_qpi_attendance);
		attendanceListAdapter = new AttendanceListAdapter();
		lstQPIAttendance.setAdapter(attendanceListAdapter);
		lstQPIAttendance.setOnItemClickListener(onItemClickListener);
		
		Button btnMid=(Button) this.findViewById(R.id.btnMid);
    	btnMid.setBackgroundResource(R.drawable.icon_trace_time);
    	btnMid.setVisibility(View.VISIBLE);
    	btnMid.setOnClickListener(this);
    	
    	
    	Button btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.icon_trace_switch);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		
		// Assigned after the adapter is attached; getView needs it, and no row is inflated before
		// this because traceList stays empty until the loader calls back.
		mInflater = getLayoutInflater();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloads on every resume with the current order, so records made while the screen was
		// hidden appear.
		loadTraceList(list_order);
	}
			
	public void onBtnBackClicked(View v){
		finish();
	}
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// getView sets this tag: an empty string for rows with no target, the checkpoint id
			// for duty-location rows, and the locus device id for device rows. An empty tag means
			// the click does nothing.
			final String checkPointId = (String)v.getTag(R.id.list_item_position);
			if(!AppUtils.isEmpty(checkPointId)){
				// Device scans (type "7") open the inspection page for device type "1" or the
				// security page for "2"; any other device type does nothing. All other rows with a
				// tag open the checkpoint task list, with the id sent with "@06" appended and
				// saving disabled.
				if(String.valueOf(7).equals(traceList.get(position).getLocusType())){
					Intent intent = new Intent();
					if("1".equals(traceList.get(position).getLocusDeviceType())){//巡检
						intent.setClass(QPIAttendanceListActivity.this, InspectTaskCheckPointActivity.class);
						intent.putExtra("deviceId", checkPointId);
						intent.putExtra("deviceName", traceList.get(position).getCheckPointName());
						startActivity(intent);
					}else if("2".equals(traceList.get(position).getLocusDeviceType())){//安防
						intent.setClass(QPIAttendanceListActivity.this, SafeTaskCheckPointActivity.class);
						intent.putExtra("deviceId", checkPointId);
						intent.putExtra("deviceName", traceList.get(position).getCheckPointName());
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent(QPIAttendanceListActivity.this,QPICheckPointTaskListActivity.class);
					intent.putExtra("CHECK_POINT_ID", checkPointId+"@06");
					intent.putExtra("IS_SAVE_ENABLE", false);
					startActivity(intent);
				}
			}
		}
	};
	
	public void loadTraceList(String query_order) {
		// Default window runs from today's midnight to now; at 14:20 it is today 00:00:00 to today
		// 14:20:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String endTime = format.format(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String beginTime = format.format(calendar.getTime());
		// A picked date replaces this with a whole day, from that day's midnight to the next
		// midnight. Adding DAY_OF_YEAR rolls over into the next month or year as needed.
		if(null!=QPIAttendanceTraceActivity.queryDate){
			calendar.setTime(QPIAttendanceTraceActivity.queryDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			beginTime = format.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			endTime = format.format(calendar.getTime());
		}
		new DutyLocationLoader(QPIAttendanceListActivity.this, new DutyLocationLoader.LocationLoadListener() {
			
			@Override
			public void onLocationsLoaded(List<ScanRecord> scanRecords,
					Set<String> locations, Map<String, PatrolPoint> mLocationsMap) {
			     // The list is cleared even when no records arrive, so rows from a previously
			     // shown day disappear.
			     traceList.clear();
			     mLocationMap = mLocationsMap;
			     if(null != scanRecords && scanRecords.size()>0){
			    	 traceList.addAll(scanRecords);
			     }
			     if(null!=locations && locations.size()>0){
			     }
			     attendanceListAdapter.notifyDataSetChanged();
			}
		}, beginTime, endTime, query_order).execute();
		
	
	}
	
	public class AttendanceListAdapter extends BaseAdapter {

		public int getCount() {
			// Returns 0 while traceList is null, so the list shows nothing rather than failing.
			return traceList == null ? 0 : traceList.size();
		}

		public Object getItem(int position) {
			return traceList == null ? null : traceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ScanRecord trace =  traceList.get(position);
			TraceViewHolder holder = null;
			// Holder pattern: the row is inflated only when no recycled view is offered. Its child
			// views are stored in the tag, so reused rows skip the findViewById calls.
			if (convertView == null) {
				holder = new TraceViewHolder();
				holder.llLocationInfo = (LinearLayout) mInflater.inflate(R.layout.list_todo_list_item, null);
				holder.txtLocationName = (TextView) holder.llLocationInfo.findViewById(R.id.txt_location_name);
				holder.txtScantime = (TextView) holder.llLocationInfo.findViewById(R.id.txt_location_time);
				holder.tvBuilding = (TextView)holder.llLocationInfo.findViewById(R.id.txt_location_detail);
				convertView = holder.llLocationInfo;
				convertView.setTag(holder);
			} else {
				holder = (TraceViewHolder) convertView.getTag();
			}
			
			
			String projectName = "",dutyLocationName = "";
			
			// Every field is reset first, because a recycled view may still carry the previous
			// row's text, tag, building line or icon.
			holder.llLocationInfo.setTag(R.id.list_item_position, "");
			holder.tvBuilding.setVisibility(View.GONE);
			holder.txtLocationName.setText("");
			holder.txtScantime.setText("");
			holder.txtLocationName.setCompoundDrawables(null, null, null, null);
			
			// A row with no locus type stays blank. The row also stays blank for a non-numeric
			// type, which throws before anything is set and is caught below, and for an unknown
			// number, which falls to default.
			if(AppUtils.isEmpty(trace.getLocusType())){
				return convertView;
			}
			
			try {
				switch (Integer.parseInt(trace.getLocusType())) {
				case 1:
					// sign in
					String selection = "projectId = ?";
					// The project name comes from the first matching project row; the while loop
					// breaks at once, so it acts as a single if. With no match projectName stays
					// "" and the text is just the prefix.
					Cursor cursorProject = getContentResolver().query(
							QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
							new String[]{String.valueOf(trace.getProjectId())}, null);
					if (cursorProject != null) {
						while (cursorProject.moveToFirst()) {
							projectName = cursorProject
									.getString(cursorProject
											.getColumnIndex("projectName"));
							break;
						}
					}
					if (cursorProject != null) {
						cursorProject.close();
						cursorProject = null;
					}
					
					holder.txtLocationName.setText("签到—"+projectName);
					try {
						// A scanTime that does not match format leaves the time blank; the
						// exception is only printed.
						holder.txtScantime.setText(formatHm.format(format.parse(trace.getScanTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Drawable sign = getResources().getDrawable(R.drawable.map_pin_sign);
					// setCompoundDrawables draws nothing unless bounds are set, so the icon is
					// sized to its minimum width and height first.
					sign.setBounds(0, 0, sign.getMinimumWidth(), sign.getMinimumHeight());
					holder.txtLocationName.setCompoundDrawables(sign, null, null, null);
					break;
				// Same as sign-in except for the sign-out prefix on the text.
				case 5:
					// sign out
					selection = "projectId = ?";
					cursorProject = getContentResolver().query(
							QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
							new String[]{String.valueOf(trace.getProjectId())}, null);
					if (cursorProject != null) {
						while (cursorProject.moveToFirst()) {
							projectName = cursorProject
									.getString(cursorProject
											.getColumnIndex("projectName"));
							break;
						}
					}
					if (cursorProject != null) {
						cursorProject.close();
						cursorProject = null;
					}
					
					holder.txtLocationName.setText("签退—"+projectName);
					try {
						holder.txtScantime.setText(formatHm.format(format.parse(trace.getScanTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sign = getResources().getDrawable(R.drawable.map_pin_sign);
					sign.setBounds(0, 0, sign.getMinimumWidth(), sign.getMinimumHeight());
					holder.txtLocationName.setCompoundDrawables(sign, null, null, null);
					break;
			    // The name comes from the duty-location table, matched by current user and
			    // checkpoint id. If that is empty, it falls back to the route table's
			    // devicePartrolName, and the row is tagged with the checkpoint id for navigation.
			    case 3:
					// duty location scan
					selection = "projectId = ?";
					cursorProject = getContentResolver().query(
							QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
							new String[]{String.valueOf(trace.getProjectId())}, null);
					if (cursorProject != null) {
						while (cursorProject.moveToFirst()) {
							projectName = cursorProject
									.getString(cursorProject
											.getColumnIndex("projectName"));
							break;
						}
					}
					if (cursorProject != null) {
						cursorProject.close();
						cursorProject = null;
					}
					
					String dutyLocationNameWhere = "userId=? AND dutyLocationId=?";
					String[] tempWhereValues = new String[2];
					tempWhereValues[0] = QPIApplication.getPreference("userId", "");
					tempWhereValues[1] = trace.getCheckPointId();
					Cursor cursorDutyLocationName = getContentResolver().query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI,
	        				null, dutyLocationNameWhere, tempWhereValues, null);
					dutyLocationName = "";
	        		if (cursorDutyLocationName != null) {
	        			// On an empty cursor moveToFirst leaves it after the last row, so the loop
	        			// is skipped and the name stays "".
	        			cursorDutyLocationName.moveToFirst();
	        			while (!cursorDutyLocationName.isAfterLast()){
	        				dutyLocationName = cursorDutyLocationName.getString(cursorDutyLocationName.getColumnIndex("dutyLocationName"));
	        				break;
	        			}
	        			cursorDutyLocationName.close();
	        		}
	        		
	        		if(AppUtils.isEmpty(dutyLocationName)){
	        			String checkPointName = "";
		        		String equipWhere = "userId=? AND devicePartrolId=?";
		        		String[] equipValues = new String[2];
		        		equipValues[0] = QPIApplication.getPreference("userId", "");
		        		equipValues[1] = trace.getCheckPointId();
	    				Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null, equipWhere, equipValues, null);
	    				if(cursor != null){
	    					cursor.moveToFirst();
	    					while (!cursor.isAfterLast()){
	    						checkPointName = cursor.getString(cursor.getColumnIndex("devicePartrolName"));
	    						break;
	    					}
	    					cursor.close();
	    				}
	    				dutyLocationName = checkPointName;
	        		}
	        		holder.txtLocationName.setText(dutyLocationName);
	        		holder.llLocationInfo.setTag(R.id.list_item_position, trace.getCheckPointId());
	        		
	        		// Appends the task count when the loaded map has an entry under this exact
	        		// name; a location named "Gate" with taskQuantity 3 shows "Gate(3)".
	        		if(mLocationMap != null){
	        			PatrolPoint patrolPoint = mLocationMap.get(dutyLocationName);
		        		if(patrolPoint!=null){
		        			holder.txtLocationName.setText(dutyLocationName+"("+patrolPoint.getTaskQuantity()+")");
		        		}
	        		}
	        		
	        		// The building line appears only when the record has building info, shown as
	        		// projectName:buildingInfo.
	        		if(!AppUtils.isEmpty(trace.getBuildingInfo())){
	        			holder.tvBuilding.setVisibility(View.VISIBLE);
	        			holder.tvBuilding.setText(projectName+":"+trace.getBuildingInfo());
	        		}

					try {
						holder.txtScantime.setText(formatHm.format(format.parse(trace.getScanTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Drawable location = getResources().getDrawable(R.drawable.map_pin_scan);
					location.setBounds(0, 0, location.getMinimumWidth(), location.getMinimumHeight());
					holder.txtLocationName.setCompoundDrawables(location, null, null, null);
			    	break;
			    case 7:
					// device scan
			    	selection = "projectId = ?";
					cursorProject = getContentResolver().query(
							QPIPhoneProvider.PROJECT_TABLE_URI, null, selection,
							new String[]{String.valueOf(trace.getProjectId())}, null);
					if (cursorProject != null) {
						while (cursorProject.moveToFirst()) {
							projectName = cursorProject
									.getString(cursorProject
											.getColumnIndex("projectName"));
							break;
						}
					}
					if (cursorProject != null) {
						cursorProject.close();
						cursorProject = null;
					}
					
			    	String deviceName = "";
			    	String deviceId = trace.getLocusDeviceId();
	        		String[] values = new String[2];
	        		String where = "userId=? AND deviceId=?";
	        		values[0] = QPIApplication.getPreference("userId", "");
	        		values[1] = trace.getCheckPointId();
			    	// The record's own checkPointName is used first. The equipment table is
			    	// queried, by user and checkPointId, only when that is empty.
			    	deviceName = trace.getCheckPointName();
			    	if(AppUtils.isEmpty(deviceName)){
			    		Cursor cursor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI,
						        null, where, values, null);
		        		if (cursor != null) {
		        			cursor.moveToFirst();
		        			while (!cursor.isAfterLast()){
		        				deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
		        				break;
		        			}
		        			cursor.close();
		        		}
			    	}
			    	// Counts tasks not in state 3 whose comma-separated deviceId field contains
			    	// the locus device id, using the three LIKE patterns. For id 12 these are
			    	// "%,12,", "12,%" and "%,12,%", so a field "5,12," matches the first. Device
			    	// type "1" limits the count to task categories 1 and 2, and type "2" to
			    	// category 4. An empty name skips the query and shows "(0)".
			    	int issueNum = 0;
			    	if(!AppUtils.isEmpty(deviceName)){
						where = "userId="+QPIApplication.getPreference("userId", "") + " AND taskState NOT IN (3) "+ " AND (deviceId LIKE ? or deviceId LIKE ?" + "  or deviceId LIKE ?) ";
						String[] likeValues = new String[]{"%," + trace.getLocusDeviceId() + ",", trace.getLocusDeviceId() + ",%", "%," + trace.getLocusDeviceId() + ",%"};
						if("1".equals(trace.getLocusDeviceType())){//巡查
							where = where + " AND taskCategory IN ('1','2') ";
						}else if("2".equals(trace.getLocusDeviceType())){//安防
							where = where + " AND taskCategory='4'";
						}
						Cursor inspectTaskCursor = getContentResolver().query(QPIPhoneProvider.INSPECT_TASK_URI,
								null, where, likeValues, null);
						if(inspectTaskCursor!=null){
							issueNum = inspectTaskCursor.getCount();
							inspectTaskCursor.close();
						}
				    }
			    	
			    	// Writes the resolved name back into the record, so the click listener can
			    	// pass it as the deviceName extra.
			    	trace.setCheckPointName(deviceName);
	        		holder.txtLocationName.setText(deviceName+"("+issueNum+")");
					try {
						holder.txtScantime.setText(formatHm.format(format.parse(trace.getScanTime())));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Drawable divice = getResources().getDrawable(R.drawable.map_pin_scan);
					divice.setBounds(0, 0, divice.getMinimumWidth(), divice.getMinimumHeight());
					holder.txtLocationName.setCompoundDrawables(divice, null, null, null);
			    	// Device rows are tagged with the locus device id, which the click listener
			    	// sends as deviceId.
			    	holder.llLocationInfo.setTag(R.id.list_item_position, deviceId);
			    	break;
			    default:
			    	break;
				}
			} catch (NumberFormatException e) {
			}
			return convertView;
		}

	}
	
	/**
	 * Caches one row's child views; stored as the tag of llLocationInfo, the row's root view.
	 */
	class TraceViewHolder {
		public TextView txtLocationName;
		public TextView txtScantime;
		public LinearLayout llLocationInfo;
		public TextView tvBuilding;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMid: {

			isDatePicked = false;

			Calendar calendar = Calendar.getInstance();
			// The picker always opens on today, not on the previously picked date.
			AppUtils.showCancelableDatePicker(this, listener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			
			break;
		}
		
		case R.id.btnRight: {
			// Each press flips the order and reloads at once, with the same date window.
			if(list_order.equals("desc"))
			{
				list_order = "asc";
			}
			else
			{
				list_order = "desc";
			}
			loadTraceList(list_order);
			break;
		}

		default:
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the first callback after the picker opened is handled; any later ones are
			// ignored until btnMid resets the flag.
			if (!isDatePicked) {
				isDatePicked = true;

				// monthOfYear is zero-based, hence +1. Fields are not zero-padded, so index 2 and
				// day 5 give "-3-5", which formatyMd still parses.
				String dateSelect = String.format("%1$d-%2$d-%3$d", year,
						(monthOfYear + 1), dayOfMonth);
				try {
					// Writing the shared static makes the picked day apply here and in
					// QPIAttendanceTraceActivity, and it persists across later onCreate and resume
					// loads.
					QPIAttendanceTraceActivity.queryDate = formatyMd.parse(dateSelect);
					
					mTvTitle.setText(getResources().getString(R.string.sign_trace)+"("+formatMd.format(QPIAttendanceTraceActivity.queryDate)+")");
					loadTraceList(list_order);
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		}
	};
	

}
