/*
 * Shows a grid of functions available for a code scanned elsewhere and sends the user to the
 * matching screen. onCreate reads the scanned code from the intent and builds the module list from
 * stored permissions and markers in that code. When exactly one module qualifies it opens at once;
 * otherwise a tap on a grid cell opens it. The grid adapter and the item click handler both index
 * the same mModules list. The equipment-inspection path queries pending tasks for the scanned
 * location through the content provider, sorts them with the comparator and opens the first one if
 * its time window and standards allow.
 */
package com.selnedor.ui.homepage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.ui.QPIDeviceOperationActivity;
import com.talvifen.equipment.record.ui.QPIEquipmentInfoActivity;
import com.talvifen.equipment.ui.InspectScanEquipListActivity;
import com.talvifen.equipment.ui.InspectTaskUtils;
import com.talvifen.model.Module;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.checkobject.QPICheckObjectTaskActivity;
import com.talvifen.ui.checkpoint.QPICheckPointTaskListActivity;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.contact.AddFriendActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AfterScanActivity extends PNBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
    public final static String REQUEST_CUSTOM_MENU_KEY = "request_custom_menu_key";
    
	private TextView mTvTitle;
	private Button mBtnLeft;
	private ImageButton mBtnRight;
	private GridView mGridView;

	private String myAccount;

	private BaseAdapter mAdapter;

	/**
	 * Scanned code from the "banCode" extra; it decides which modules appear and is passed on as
	 * the location, checkpoint or device code.
	 */
	private String mBanCode;

	/**
	 * Created and filled once in loadModules; the adapter holds this same list, so grid positions
	 * match list indexes.
	 */
	private ArrayList<Module> mModules;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mBanCode must be set before showLoading, because loadModules calls contains on it; the
		// size check must come after, because mModules is only created there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_gridview);
		mBanCode = getIntent().getStringExtra("banCode");
		userId = QPIApplication.getPreference("userId", "");
		showLoading();
		// With a single module the grid is skipped; openModule finishes this activity, so the user
		// never sees it.
		if (mModules.size() == 1) {
			openModule(mModules.get(0));
		}
	}

	private void showLoading() {
		myAccount = com.selnedor.util.AppUtils.getStringPref(this, "account_pn", "");
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mTvTitle != null) {
        	mTvTitle.setText(getString(R.string.please_choose_function));
        }
        
        // The list must exist before loadModules adds to it and before the adapter is built around
        // it.
        mModules = new ArrayList<Module>();
        loadModules();
        
        mBtnLeft = (Button) findViewById(R.id.btnLeft);
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setOnClickListener(this);
        mBtnRight = (ImageButton) findViewById(R.id.btnRight_ib);
        mBtnRight.setOnClickListener(this);
        
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setVerticalSpacing(2);
        mGridView.setHorizontalSpacing(2);
        if (mGridView != null) {
        	mAdapter = new ModuleAdapter(mModules, this);
        	mGridView.setAdapter(mAdapter);
        	mGridView.setOnItemClickListener(this);
        }
	}
	
	
	private void loadModules() {
    	final String permission = QPIApplication.sharedPreferences.getString("permission", "");
    	if (permission != null) {
        	
        	Module module = null;

        	if (mBanCode.contains("@05")) {
				if (AppUtils.hasPermission("shebeiweibao")) {
					module = new Module();
					module.setText(R.string.equip_inspect_text);
					module.setDrawable(R.drawable.equip_inspect_a);
					mModules.add(module);
				}
			} else {
				if (AppUtils.hasPermission("shebeiweibao")) {
					module = new Module();
					module.setText(R.string.equip_inspect_text);
					module.setDrawable(R.drawable.equip_inspect_a);
					mModules.add(module);
				}
				if (AppUtils.hasPermission("xiangmu") && mBanCode.contains("@06")) {
					module = new Module();
					module.setText(R.string.check_object);
					module.setDrawable(R.drawable.project_verify_a);
					mModules.add(module);
					
					module = new Module();
					module.setText(R.string.inspecting_address);
					module.setDrawable(R.drawable.project_verify_a);
					mModules.add(module);
				}
			}
        	
        }
    }
	
	/**
	 * Dispatches on the module's text resource id, which serves as the module's identity.
	 */
	private void openModule(Module clickModule) {
		int moduleText = clickModule.getText();
		Intent intent = new Intent();

		if (moduleText == R.string.equip_inspect_text) {
			handleLocationScan(mBanCode);
		} else if (moduleText == R.string.device_recording) {
			boolean shouldDecode = true;
			String qrCode = mBanCode;
			// A code carrying this fixed prefix is reduced to the text after it and opened in the
			// equipment-info screen without decoding; any other code goes to the operation screen
			// with SHOULD_DECODE true.
			if (qrCode.contains("http://m.device-code.example/?sn=")) {
				qrCode = qrCode.replace("http://m.device-code.example/?sn=", "");
				shouldDecode = false;
				if (AppUtils.isEmpty(qrCode)) {
					Toast.makeText(this, R.string.device_code_is_empty,
							Toast.LENGTH_LONG).show();
					// Returning here skips finish(), so the activity stays open after the
					// empty-code toast.
					return;
				}
			}
			if (shouldDecode) {
				intent.setClass(this, QPIDeviceOperationActivity.class);
			} else {
				intent.setClass(this, QPIEquipmentInfoActivity.class);
			}
			intent.putExtra("qr_code", qrCode);
			intent.putExtra("SHOULD_DECODE", shouldDecode);
			startActivity(intent);
		} else if (moduleText == R.string.check_object) {
			intent.setClass(this, QPICheckObjectTaskActivity.class);
			intent.putExtra("LOCATION_ID", mBanCode);
			startActivity(intent);
		} else if (moduleText == R.string.inspecting_address) {
			intent.setClass(this, QPICheckPointTaskListActivity.class);
			intent.putExtra("CHECK_POINT_ID", mBanCode);
			startActivity(intent);
        }
		// Runs after every other branch, including when handleLocationScan only shows a toast, so
		// the activity always closes once a module is handled.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is valid for mModules because the adapter counts and renders that same
		// list.
		openModule(mModules.get(position));
	}

    private class ModuleAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<Module> mData = null;

        /**
         * Keeps a reference to the caller's list, not a copy, so entries added later through
         * mModules are seen here.
         */
        public ModuleAdapter(ArrayList<Module> mData, Context mContext) {
            super();
            this.mData = mData;
            this.mContext = mContext;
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
            // A new holder is built on each call but is replaced by the tagged one when a recycled
            // view is passed in; the tag is what carries the child views between calls.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads the outer mModules rather than mData; both refer to the same list here.
            Module module = mModules.get(position);
            holder.textView.setText(module.getText());
            holder.imageView.setBackgroundResource(module.getDrawable());

            return convertView;
        }

        private class ViewHolder {
            private TextView textView;
            private ImageView imageView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnRight) {
			// Request code 11 identifies this launch in any result callback.
			startActivityForResult(new Intent(this, AddFriendActivity.class), 11);
		} else if (v == mBtnLeft) {
			finish();
		} 
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 处理扫描位置结果
	 * 
	 * @param qrCode
	 */
	public void handleLocationScan(String qrCode) {
		Intent intent;
		if (!AppUtils.isEmpty(qrCode) && qrCode.indexOf("@08") >= 0
				&& !AppUtils.isEmpty(qrCode.substring(0, qrCode.indexOf("@08")))) {
			String checkPoint = qrCode.substring(0, qrCode.indexOf("@08"));
			intent = new Intent();

			// Pending tasks: taskState '0', cycle not '0', for this user and location. userId
			// appears twice, so selectionArgs must list userId, userId, checkPoint in that order.
			String selection = "userId =?"
					+ " " + " AND " + "taskState"
					+ " ='" + "0" + "'" 
					+ "  AND " + "cycle" + " <>" + "'" + "0" + "'" 
					+ " AND " + "userId"
					+ " =?" + " " + " AND "
					+ "locationId" + " =?"
					+ " ";
			String[] selectionArgs = new String[] { userId, userId, checkPoint };

			Cursor tasksCursor = getContentResolver().query(
					QPIPhoneProvider.INSPECT_TASK_URI, null, selection,
					selectionArgs, null);
			if (tasksCursor != null) {
				// An empty result closes the cursor here; the other branch closes it after reading
				// all rows.
				if (tasksCursor.getCount() == 0) {
					tasksCursor.close();
					Toast.makeText(this,
							getString(R.string.equip_nostask),
							Toast.LENGTH_SHORT).show();
				} else {
					Date d = new Date();
					DateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");

					List<InspectTask> list = new ArrayList<InspectTask>();
					tasksCursor.moveToFirst();
					while (!tasksCursor.isAfterLast()) {
						InspectTask inspectTask = new InspectTask();
						inspectTask.setStartTime(tasksCursor
								.getString(tasksCursor.getColumnIndex("startTime")));
						inspectTask.setEndTime(tasksCursor
								.getString(tasksCursor.getColumnIndex("endTime")));
						inspectTask.setDeviceIds(tasksCursor
								.getString(tasksCursor.getColumnIndex("deviceId")));
						inspectTask.setTaskId(tasksCursor
								.getString(tasksCursor.getColumnIndex("taskId")));
						inspectTask.setStandardLeveId(tasksCursor
								.getString(tasksCursor.getColumnIndex("standardLeveId")));
						inspectTask.setTaskType(tasksCursor
								.getString(tasksCursor.getColumnIndex("taskType")));
						inspectTask
								.setStandardSampleRate(tasksCursor
										.getInt(tasksCursor
												.getColumnIndex("sampleRate")));

						inspectTask.setFinalTime(tasksCursor
								.getString(tasksCursor.getColumnIndex("handleTime")));
						inspectTask
								.setIntervalType(tasksCursor
										.getString(tasksCursor
												.getColumnIndex("intervalType")));
						inspectTask
								.setIntervalNum(tasksCursor
										.getString(tasksCursor
												.getColumnIndex("intervalNum")));

						inspectTask.setNextDealTime(tasksCursor
								.getString(tasksCursor.getColumnIndex("nextTime")));
						list.add(inspectTask);
						tasksCursor.moveToNext();
					}
					tasksCursor.close();
					// After sorting, index 0 is the task chosen: type "2" tasks come ahead of
					// others, then the earliest due time.
					Collections.sort(list, comParator);

					InspectTask inspectTask = null;
					if (list != null && list.size() > 0) {
						inspectTask = list.get(0);
					}

					if (inspectTask != null) {
						String type = inspectTask.getTaskType();
						String startTime = inspectTask.getStartTime();
						String endTime = inspectTask.getEndTime();
						if (!AppUtils.isEmpty(startTime)
								&& !AppUtils.isEmpty(endTime)) {
							// Normalises both bounds to the sdf pattern: a time of day gets
							// today's date in front (08:00:00 becomes "<today> 08:00:00"), a bare
							// date gets " 0:0:0" as a start or " 23:59:59" as an end.
							// SimpleDateFormat parsing accepts the single-digit " 0:0:0" fields.
							if (InspectTaskUtils.isTimeOfDay(startTime)) {
								startTime = simpleDateFormat.format(d) + " "
										+ startTime;
							} else if (InspectTaskUtils
									.isDate(startTime)) {
								startTime = startTime + " 0:0:0";
							}

							if (InspectTaskUtils.isTimeOfDay(endTime)) {
								endTime = simpleDateFormat.format(d) + " "
										+ endTime;
							} else if (InspectTaskUtils.isDate(endTime)) {
								endTime = endTime + " 23:59:59";
							}
						}

						if (InspectTaskUtils.hasStandardForDevices(
								inspectTask, this)) {
							// Type "1" tasks open only when the current time falls inside [start,
							// end], both ends included; type "2" tasks open with no time check;
							// other types do nothing.
							if ("1".equals(type) && startTime != null
									&& endTime != null) {
								try {
									Date startTimeDate = sdf.parse(startTime);
									Date endTimeDate = sdf.parse(endTime);

									if (d.getTime() >= startTimeDate.getTime()
											&& d.getTime() <= endTimeDate
													.getTime()) {
										intent.setClass(this,
												InspectScanEquipListActivity.class);
										intent.putExtra("mTaskId",
												inspectTask.getTaskId());
										startActivity(intent);
									} else {
										Toast.makeText(this,
												R.string.task_not_start,
												Toast.LENGTH_SHORT).show();
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}

							} else if ("2".equals(type)) {
								intent.setClass(this,
										InspectScanEquipListActivity.class);
								intent.putExtra("mTaskId",
										inspectTask.getTaskId());
								startActivity(intent);
							}
						} else {
							Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(this,
								getString(R.string.equip_nostask),
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		} else {
			Toast.makeText(this, R.string.device_decode_iserror,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pattern that the normalised start and end strings in handleLocationScan must match to be
	 * parsed.
	 */
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Orders tasks for handleLocationScan. Tasks of different types: o1 comes first when its type
	 * is "2", otherwise o1 comes after. Two type "2" tasks compare nextDealTime, then finalTime,
	 * as strings. Two tasks of any other shared type compare end times after the same
	 * normalisation as handleLocationScan, with a date-only end getting " 23:59:59"; "yyyy-MM-dd
	 * HH:mm:ss" strings sort in time order.
	 */
	Comparator<InspectTask> comParator = new Comparator<InspectTask>() {
		@Override
		public int compare(InspectTask o1, InspectTask o2) {
			int result = 0;
			try {
				String type = o1.getTaskType();
				if (!type.equals(o2.getTaskType())) {
					if ("2".equals(type)) {
						result = -1;
					} else {
						result = 1;
					}
				} else {
					if ("2".equals(type)) {
						result = o1.getNextDealTime().compareTo(
								o2.getNextDealTime());
						if (result == 0) {
							result = o1.getFinalTime().compareTo(
									o2.getFinalTime());
						}
					} else {
						String startTime = o1.getEndTime();
						String endTime = o2.getEndTime();
						Date d = new Date();
						if (InspectTaskUtils.isTimeOfDay(startTime)) {
							startTime = new SimpleDateFormat("yyyy-MM-dd")
									.format(d) + " " + startTime;
						} else if (InspectTaskUtils.isDate(startTime)) {
							startTime = startTime + " 23:59:59";
						}
						if (InspectTaskUtils.isTimeOfDay(endTime)) {
							endTime = new SimpleDateFormat("yyyy-MM-dd")
									.format(d) + " " + endTime;
						} else if (InspectTaskUtils.isDate(endTime)) {
							endTime = endTime + " 23:59:59";
						}
						result = startTime.compareToIgnoreCase(endTime);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = 0;
			}
			return result;
		}
	};

}
