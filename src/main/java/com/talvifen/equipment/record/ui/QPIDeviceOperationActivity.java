/*
 * Resolves a scanned device QR code of the form system-level/sub-level-city/project-number, then
 * leads to the equipment info screen. onCreate parses the code. Parsing starts three background
 * lookups: device levels, city and project. Each one fills the shared device object and a label
 * when it finishes, in no fixed order. The view button runs DeviceInsertTask, which checks the
 * local device table for this user; if the device is absent, it loads it through DeviceLoader and
 * inserts it before opening QPIEquipmentInfoActivity. The record button opens that screen
 * directly, and both paths use request code 561, whose OK result is passed up and closes this
 * screen.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.sync.DeviceLoader;
import com.talvifen.model.DeviceInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

/**
 * 设备运维入口 
 */
public class QPIDeviceOperationActivity extends BaseFlingActivity {
	/**扫描二维码得到的设备信息*/
	private DeviceInfo device = null;
	private TextView tvDeviceName = null;
	private TextView tvDeviceCode = null;
	private TextView tvCity = null;
	private TextView tvProjectName = null;
	/**
	 * Raw QR text from the qr_code extra, reused unchanged by the view and record buttons.
	 */
	private String deviceCode = null;
	
	/**带有“设备编辑”按钮*/
	public static final String SHOULD_SHOW_EDIT_BUTTON = "shouldShowEditBtn";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_operation);
		initViews();
		// A fresh DeviceInfo must exist before parsing, because parseDeviceCode and the query
		// tasks it starts write into it.
		device = new DeviceInfo();
		Intent intent = getIntent();
		if (intent != null) {
			deviceCode = intent.getStringExtra("qr_code");
			tvDeviceCode.setText(deviceCode);
			if (!AppUtils.isEmpty(deviceCode)) {
				// parseDeviceCode may already have started the level query before returning false,
				// so that task can still run after finish().
				if (!parseDeviceCode(deviceCode)) {
					Toast.makeText(this, R.string.device_decode_failed, Toast.LENGTH_LONG).show();
					finish();
				} 
			} else {
				Toast.makeText(this, R.string.device_decode_failed, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.scan_result);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.GONE);
		
		tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		tvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
		tvCity = (TextView) findViewById(R.id.tvCity);
		tvProjectName = (TextView) findViewById(R.id.tvProjectName);
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	/**解析二维码，对设备信息进行初始化
	 */
	private boolean parseDeviceCode(String code) {
		boolean flag = false;
		String level = null;
		String project = null;
		String number = null;
		// Example: S01-B/C-021/P7-0005 splits into four parts: levels S01, B and C, city 021,
		// project P7, number 0005. split drops trailing empty strings, so A-B/C-D/E- yields three
		// parts and fails the length check. A doubled dash, as in A--B/C-D/E, yields an empty part
		// that the loop below rejects.
		String[] array = code.split("-");
		if (array != null && array.length == 4) {
			boolean shouldParse = true;
			for (String s : array) {
				if (AppUtils.isEmpty(s)) {
					shouldParse = false;
					break;
				}
			}
			if (shouldParse) {
				// A level part without a slash, such as S01-B-021/P7-0005, leaves flag false.
				if (array[1].contains("/")) {
					level = array[1];
					String[] l = level.split("/");
					// "B/" or "/" leaves no sublevel: a decode failure, as in QPIEquipmentInfoActivity.
					if (l.length < 2) {
						return flag;
					}
					// The level lookup starts here, before the city/project part is validated, so
					// it runs even when this method later returns false. With B/C/X, l has three
					// entries and only B and C are used.
					loadDeviceLevels(array[0], l[0], l[1]);
					// 城市号/项目号、编号
					if (array[2].contains("/")) {
						project = array[2];
						String[] p = project.split("/");
						// Exactly one slash with non-empty codes on both sides is required:
						// 021/P7/Q, 021/ and /P7 all fail.
						if (p != null && p.length == 2 && !AppUtils.isEmpty(p[0]) && !AppUtils.isEmpty(p[1])) {
							// These run alongside the level query, and their results reach device
							// whenever each one finishes.
							new CityQueryTask(p[0]).execute();
							new ProjectQueryTask(p[1]).execute();
							// The fourth part is stored verbatim as the device number and is not
							// looked up.
							number = array[3];
							device.setDeviceNumber(number);
							device.setDeviceCode(code);
							flag = true;
						}
					}
				}
			}
		}
		return flag;
	}
	
	/**获取设备分类信息
	 */
	private void loadDeviceLevels(String level1, String level2, String level3) {
		new DeviceLevelQueryTask(level1, level2, level3).execute();
	}
	
	/**二维码扫描结果，查看设备
	 * 已建档——》运维界面
	 * 未建档——》获取设备的建档信息，插入本地库，运维界面
	 */
	public void onViewDeviceClicked(View v) {
		// Passes the raw QR text. The task checks the local table and may replace device with the
		// loaded record.
		new DeviceInsertTask(deviceCode).execute();
	}
	
	/**二维码扫描结果，编辑/创建设备建档信息
	 */
	public void onRecordDeviceClicked(View v) {
		Intent intent = new Intent(this, QPIEquipmentInfoActivity.class);
		intent.putExtra("qr_code", deviceCode);
		// 561 is also used when DeviceInsertTask opens the info screen, so onActivityResult treats
		// both launches the same.
		startActivityForResult(intent, 561);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the info screen closes this one and reports OK upward; a cancel
		// leaves this screen open.
		if (RESULT_OK == resultCode && 561 == requestCode) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**设备信息插入操作
	 */
	private class DeviceInsertTask extends AsyncTask<Void, Void, Boolean> {
		private String deviceQrCode = null;
		private ProgressDialog mProgressDialog = null;
		
		public DeviceInsertTask(String code) {
			deviceQrCode = code;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is dismissed in handleInsertResult on both outcomes.
			mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceOperationActivity.this, -1, 
					R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return insertDevice();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleInsertResult(result);
		}
		
		/**设备信息插入操作
		 * 登录用户下查询设备二维码字段;如果不存在，获取设备信息,插入本地库
		 */
		protected Boolean insertDevice() {
			boolean flag = false;
			String userId = QPIApplication.getPreference("userId", "");
			String[] selectionArgs = new String[] {deviceQrCode, userId};
			ContentResolver cr = QPIDeviceOperationActivity.this.getContentResolver();
			// The row must match both the QR code and the userId from preferences, so another
			// user's copy does not count as recorded.
			Cursor c = cr.query(QPIPhoneProvider.DEVICE_URI, null, "deviceCode=? AND userId=?", selectionArgs, null);
			// Any existing row means success without loading or writing anything.
			if (c.getCount() > 0) {
				flag = true;
				c.close();
			} else {
				c.close();
				DeviceLoader loader = new DeviceLoader(QPIDeviceOperationActivity.this, null);
				// deviceCode equals deviceQrCode, since the task is built from it. The loaded
				// object replaces the activity's device field and drops the city, project and
				// level values that the query tasks wrote. A null result leaves the field null and
				// flag false.
				device = loader.loadDevice(deviceCode);
				if (device != null) {
					ContentValues values = new ContentValues();
					values.put("deviceName", device.getDeviceName());
					values.put("cityId", device.getCityId());
					values.put("cityName", device.getCityName());
					values.put("deviceLocation", device.getDeviceLocation());
					values.put("deviceParentId", device.getDeviceParentId());
					values.put("deviceParentName", device.getDeviceParentName());
					values.put("brandId", device.getBrandId());
					values.put("brandName", device.getBrandName());
					values.put("deviceModelId", device.getDeviceModelId());
					values.put("deviceModelName", device.getDeviceModelName());
					values.put("deviceDescription", device.getDeviceDescription());
					values.put("deviceLevelId", device.getDeviceLevelId());
					values.put("deviceLevelName", device.getDeviceLevelName());
					values.put("deviceSpot", device.getDeviceSpot());
					values.put("deviceAddressId", device.getDeviceAddressId());
					values.put("deviceConstructionContrator", device.getDeviceConstructionContractor());
					values.put("deviceContactPerson", device.getDeviceContactPerson());
					values.put("deviceContactPersonPhoneNumber", device.getDeviceContactPersonPhoneNumber());
					values.put("deviceInstallationTimes", device.getDeviceInstallationTimes());
					values.put("deviceExpirationTime", device.getDeviceExpirationTime());
					// sync is set to 1, and userId ties the row to the current user so that the
					// lookup above finds it next time.
					values.put("sync", "1");
					values.put("userId", userId);
					// Only the second group of puts and the insert are inside the try; an
					// exception there reports failure instead of ending the task.
					try {
						values.put("projectId", device.getProjectId());
						values.put("projectName", device.getProjectName());
						values.put("deviceName2", device.getDeviceName2());
						values.put("deviceNameCode", device.getDeviceNameCode());
						values.put("deviceLevelId2", device.getDeviceLevelId2());
						values.put("deviceChildName", device.getDeviceChildName());
						values.put("deviceChildNameCode", device.getDeviceChildNameCode());
						values.put("deviceChildId", device.getDeviceChildId());
						values.put("deviceCode", device.getDeviceCode());
						values.put("deviceNumber", device.getDeviceNumber());
						cr.insert(QPIPhoneProvider.DEVICE_URI, values);
						flag = true;
					} catch (Exception e) {
						flag = false;
					}
				}
				
			}
			return flag;
		}
		protected void handleInsertResult(Boolean result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (result) {
				Intent intent = new Intent(QPIDeviceOperationActivity.this, QPIEquipmentInfoActivity.class);
				intent.putExtra("qr_code", deviceCode);
				intent.putExtra(QPIDeviceOperationActivity.SHOULD_SHOW_EDIT_BUTTON, false);
				// The edit button is hidden on this path, and the shared request code means a
				// later OK result also closes this screen.
				startActivityForResult(intent, 561);
				// RESULT_OK is set before the info screen returns, so the caller sees OK even if
				// the user backs out of it.
				setResult(RESULT_OK);
			} else {
				// The not-recorded toast appears only when checkNetworkOrPrompt returns true.
				if (AppUtils.checkNetworkOrPrompt(QPIDeviceOperationActivity.this)) {
					Toast.makeText(QPIDeviceOperationActivity.this, R.string.device_not_record, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**城市信息初始化
	 */
	private class CityQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String cityCode = null;
		
		public CityQueryTask(String code) {
			cityCode = code;
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryCity();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			applyCity(result);
		}
		
		protected Cursor queryCity() {
			String[] selectionArgs = new String[] {cityCode};
			// Runs on the background thread; the cursor is handed to applyCity on the UI thread,
			// which closes it.
			return QPIDeviceOperationActivity.this.getContentResolver().query(QPIPhoneProvider.CITY_URI, 
					null, "cityCode=?", selectionArgs, null);
		}
		
		protected void applyCity(Cursor c) {
			super.onPostExecute(c);
			// Only the first matching row is used. No match or a null cursor leaves device and the
			// label unchanged.
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					String cityId = c.getString(c.getColumnIndex("cityId"));
					String cityName = c.getString(c.getColumnIndex("cityName"));
					tvCity.setText(cityName);
					device.setCityId(cityId);
					device.setCityName(cityName);
				}
				c.close();
			}
		}
	}
	
	/**项目信息初始化
	 */
	private class ProjectQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String projectCode = null;
		
		public ProjectQueryTask(String code) {
			projectCode = code;
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryProject();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			applyProject(result);
		}
		
		protected Cursor queryProject() {
			String[] selectionArgs = new String[] {projectCode};
			// Same pattern as queryCity, keyed by the project code from the QR text.
			return QPIDeviceOperationActivity.this.getContentResolver().query(QPIPhoneProvider.PROJECT_TABLE_URI, 
					null, "projectCode=?", selectionArgs, null);
		}
		
		protected void applyProject(Cursor c) {
			super.onPostExecute(c);
			if (c != null) {
				c.moveToFirst();
				// Same first-row rule as applyCity.
				if (!c.isAfterLast()) {
					String id = c.getString(c.getColumnIndex("projectId"));
					String name = c.getString(c.getColumnIndex("projectName"));
					device.setProjectId(id);
					device.setProjectName(name);
					tvProjectName.setText(name);
				}
				c.close();
			}
		}
	}
	
	/**设备分级信息初始化
	 */
	private class DeviceLevelQueryTask extends AsyncTask<Void, Void, Cursor> {
		private String systemLevelCode = null;
		private String levelCode = null;
		private String subLevelCode = null;
		
		public DeviceLevelQueryTask(String level1, String level2, String level3) {
			systemLevelCode = level1;
			levelCode = level2;
			subLevelCode = level3;
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDeviceLevels();
		}

		@Override
		protected void onPostExecute(Cursor result) {
			applyDeviceLevels(result);
		}
		
		/**
		 * Walks three levels of the device-level table, finding each by its code under the
		 * previous level's id. It writes the results into device straight from the background
		 * thread. It returns null, because applyDeviceLevels reads device instead of a cursor.
		 */
		protected Cursor queryDeviceLevels() {
			String deviceLevelId = null;
			//系统级
			String where = "deviceLevelCode =? AND (deviceLevelParentId IS NULL OR deviceLevelParentId='')";
			ContentResolver cr = QPIDeviceOperationActivity.this.getContentResolver();
			Cursor c = cr.query(QPIPhoneProvider.DEVICE_LEVEL_URI, null, where, new String[] {systemLevelCode}, null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					String deviceLevelCode = c.getString(c.getColumnIndex("deviceLevelCode"));
					deviceLevelId = c.getString(c.getColumnIndex("deviceLevelId"));
					String deviceLevelName = c.getString(c.getColumnIndex("deviceLevelName"));
					device.setDeviceLevelId(deviceLevelId);
					device.setDeviceLevelName(deviceLevelName);
				}
				c.close();
			}
			//一级
			where = "deviceLevelCode =? AND deviceLevelParentId = ?";
			c = cr.query(QPIPhoneProvider.DEVICE_LEVEL_URI, null, where,
					new String[] {levelCode, String.valueOf(deviceLevelId)}, null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					String deviceLevelCode = c.getString(c.getColumnIndex("deviceLevelCode"));
					deviceLevelId = c.getString(c.getColumnIndex("deviceLevelId"));
					String deviceLevelName = c.getString(c.getColumnIndex("deviceLevelName"));
					device.setDeviceName2(deviceLevelName);
					device.setDeviceNameCode(deviceLevelCode);
					device.setDeviceLevelId2(deviceLevelId);
				}
				c.close();
			}
			//二级
			if (!AppUtils.isEmpty(subLevelCode)) {
				where = "deviceLevelCode =? AND deviceLevelParentId = ?";
				// deviceLevelId changes only on a match, so if the first level was not found, the
				// sub level is searched under the system level's id. subLevelCode is empty when
				// the level part has a doubled slash such as B//C, and then this step is skipped.
				c = cr.query(QPIPhoneProvider.DEVICE_LEVEL_URI, null, where,
						new String[] {subLevelCode, String.valueOf(deviceLevelId)}, null);
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						String deviceLevelCode = c.getString(c.getColumnIndex("deviceLevelCode"));
						deviceLevelId = c.getString(c.getColumnIndex("deviceLevelId"));
						String deviceLevelName = c.getString(c.getColumnIndex("deviceLevelName"));
						device.setDeviceChildName(deviceLevelName);
						device.setDeviceChildNameCode(deviceLevelCode);
						device.setDeviceChildId(deviceLevelId);
					}
					c.close();
				}
			}
			return null;
		}
		
		protected void applyDeviceLevels(Cursor c) {
			super.onPostExecute(c);
			// Example: if first level B is named Pump and sub level C is named Motor, Motor is
			// shown. If C had no match or an empty name, Pump is shown.
			String deviceLevelName = device.getDeviceName2();
			String deviceLevelName3 = device.getDeviceChildName();
			if (AppUtils.isEmpty(deviceLevelName3)) {
				deviceLevelName3 = deviceLevelName;
			}
			device.setDeviceName(deviceLevelName3);
			tvDeviceName.setText(deviceLevelName3);
		}
	}
}
