/*
 * Shows one equipment record named by a device code from the launching intent, lets the user edit
 * it, and saves it through the app's content provider. onCreate splits the code into level, city,
 * project and number parts. LoadDeviceTask then reads the current user's row for that code, or,
 * when there is none, builds a new record from the city, project, level and system tables. Each
 * row on screen opens a picker or input activity, and onActivityResult copies the returned value
 * into the shared device object and its label. Submitting checks the required fields in a fixed
 * order, then SaveDeviceTask inserts or updates the row and closes the screen on success.
 */
package com.talvifen.equipment.record.ui;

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

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.BrandInfo;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.LocationRecord;
import com.talvifen.model.ModelPage;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.SystemInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

public class QPIDeviceRecordingActivity extends BaseActivity {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult has branches only for the name,
	 * brand, model, info, system and engine room codes.
	 */
	private static final int REQUEST_CITY_ACTIVITY = 2328;
	private static final int REQUEST_DEVICE_BRAND = 2323;
	private static final int REQUEST_DEVICE_INFO = 2326;
	private static final int REQUEST_DEVICE_LEVEL_ACTIVITY = 2329;
	private static final int REQUEST_DEVICE_MODEL = 2324;
	private static final int REQUEST_DEVICE_NAME = 2325;
	public static final int REQUEST_DEVICE_SYSTEM = 2322;
	public static final int REQUEST_ENGINE_ROOM = 2321;
	private static final int REQUEST_PROJECT_ACTIVITY = 2327;
	/**
	 * Intent extra keys shared with the other screens: the brand id for the model picker, the
	 * level id for the brand picker, the device code read in onCreate, prefilled text for the
	 * input screen, and the request type sent to pickers.
	 */
	public static final String DEVICE_BRAND_ID = "device_brand";
	public static final String DEVICE_LEVEL_ID = "device_level";
	public static final String DEVICE_CODE = "device_code";
	public static final String EDITEXT_DEFAULT_TEXT = "EDITEXT_DEFAULT_TEXT";
	public static final String REQUEST_TYPE = "request_type";
	/**
	 * LoadDeviceTask sets these on its background thread, and picker results replace them later.
	 * project is sent to the engine room picker, and deviceSystem and engineRoom must both be
	 * non-null before onBtnRightClicked starts a save.
	 */
	private ProjectInfo project = null;
	private SystemInfo deviceSystem = null;
	private LocationRecord engineRoom = null;
	/**
	 * Full code from the intent. The four fields below are its parts, set by parseDeviceCode;
	 * LoadDeviceTask uses them to look up the city, project and level rows and to number a new
	 * device.
	 */
	private String deviceCode = null;
	private String levelCode = null;
	private String cityCode = null;
	private String projectCode = null;
	private String deviceNumber = null;
	/**
	 * initViews reads this to show or hide the submit button.
	 */
	private boolean shouldShowEditBtn = true;
	private Button btnRight = null;
	private TextView tvProjectName = null;
	private View deviceNameLayout = null;
	private TextView tvDeviceName = null;
	private TextView tvDeviceCode = null;
	private TextView tvCity = null;
	/**
	 * Starts as an empty DeviceInfo so click handlers have an object before LoadDeviceTask's
	 * result replaces it in handleLoaded.
	 */
	private DeviceInfo device = new DeviceInfo();
	private View deviceSystemLayout = null;
	private View ivDeviceSystem = null;
	private TextView tvDeviceSystem = null;
	private View engineRoomLayout = null;
	private View ivEngineRoom = null;
	private TextView tvEngineRoom = null;
	private View brandLayout = null;
	private TextView tvBrand = null;
	private View modelLayout = null;
	private TextView tvModel = null;
	private View descriptionLayout = null;
	private TextView tvDescription = null;
	private View relativeDeviceLayout = null;
	private TextView tvRelativeDevice = null;
	/**
	 * Passed to the input activity under the key shouldShowEditBtn.
	 */
	private boolean shouldEdit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_recording);
		Intent it = getIntent();
		// Views are bound only after the code parses, because the load result is written into
		// them. A missing intent and an unparseable code both show the same failure toast and
		// finish the screen.
		if (it != null ){
			deviceCode = it.getStringExtra(DEVICE_CODE);
			if (parseDeviceCode(deviceCode)){
				initViews();
				loadDevice();
			}else{
				Toast.makeText(this, R.string.device_decode_failed, Toast.LENGTH_LONG).show();
				finish();
			}
		}else{
			Toast.makeText(this, R.string.device_decode_failed, Toast.LENGTH_LONG).show();
			finish();
		}
		
	}

	/**
	 * Binds every view that showDevice and onActivityResult write to. It must run before
	 * loadDevice, whose result is written into these fields on the main thread.
	 */
	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.device_detail);
		btnRight = (Button) findViewById(R.id.btnRight);
		tvProjectName = (TextView) findViewById(R.id.tvProjectName);
		if (!shouldShowEditBtn){
			btnRight.setVisibility(View.GONE);
		}else{
			btnRight.setVisibility(View.VISIBLE);
		}
		// The right button is always labelled submit; only its visibility depends on
		// shouldShowEditBtn.
		btnRight.setText(R.string.submit);
		deviceNameLayout = findViewById(R.id.deviceNameLayout);
		tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		tvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
		tvCity = (TextView) findViewById(R.id.tvCity);
		deviceSystemLayout = findViewById(R.id.deviceSystemLayout);
		tvDeviceSystem = (TextView) findViewById(R.id.tvDeviceSystem);
		ivDeviceSystem = findViewById(R.id.ivDeviceSysem);
		engineRoomLayout = findViewById(R.id.engineRoomLayout);
		tvEngineRoom = (TextView) findViewById(R.id.tvEngineRoom);
		ivEngineRoom = findViewById(R.id.ivEngineRoom);
		brandLayout = findViewById(R.id.brandLayout);
		tvBrand = (TextView) findViewById(R.id.tvBrand);
		
		modelLayout = findViewById(R.id.modelLayout);
		tvModel = (TextView) findViewById(R.id.tvModel);
		descriptionLayout = findViewById(R.id.descriptionLayout);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		relativeDeviceLayout = findViewById(R.id.relativeDeviceLayout);
		tvRelativeDevice = (TextView) findViewById(R.id.tvRelativeDevice);
	}
	
	public void onBtnBackClicked(View v) {
		// Back returns RESULT_CANCELED without saving anything.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBtnRightClicked(View v) {
		// The checks run in this order: name, city, project, level, system, engine room. Only the
		// first missing one gets a toast. Pickers set the name, system and engine room, but city,
		// project and level come only from LoadDeviceTask, so a failed lookup there blocks the
		// save.
		if (AppUtils.isEmpty(device.getDeviceName())){
			Toast.makeText(this, R.string.device_name_is_empty, Toast.LENGTH_LONG).show();
		} else if (AppUtils.isEmpty(device.getCityId())){
			Toast.makeText(this, R.string.city_is_empty, Toast.LENGTH_LONG).show();
		} else if (AppUtils.isEmpty(device.getProjectId())){
			Toast.makeText(this, R.string.project_is_empty, Toast.LENGTH_LONG).show();
		} else if (AppUtils.isEmpty(device.getDeviceLevelId())){
			Toast.makeText(this, R.string.device_level_is_empty, Toast.LENGTH_LONG).show();
		} else if (deviceSystem == null){
			Toast.makeText(this, R.string.please_select_device_system_first, Toast.LENGTH_LONG).show();
		} else if (engineRoom == null){
			Toast.makeText(this, R.string.engine_room_is_empty, Toast.LENGTH_LONG).show();
		} else {
			// An empty brand or model id, as AppUtils.isEmpty judges it, is stored as an empty
			// string before the values are written.
			if (AppUtils.isEmpty(device.getBrandId())){
				device.setBrandId("");
			}
			if (AppUtils.isEmpty(device.getModelId())){
				device.setModelId("");
			}
			saveDevice();
		}
	}
	
	private void saveDevice(){
		// Runs the insert or update off the main thread; SaveDeviceTask reads device, deviceSystem
		// and engineRoom from this activity.
		new SaveDeviceTask().execute();
	}
	
	public void onDeviceNameLayoutClicked(View v) {
		// Opens the shared input activity prefilled with the shown name, with activity_type 274
		// here and 273 in onDescriptionLayoutClicked. The returned device_name is applied under
		// REQUEST_DEVICE_NAME.
		Intent it = new Intent(this, QPIDeviceInfoInputActivity.class);
		it.putExtra(EDITEXT_DEFAULT_TEXT, tvDeviceName.getText().toString());
		it.putExtra("activity_type", 274);
		it.putExtra("shouldShowEditBtn", shouldEdit);
		startActivityForResult(it, REQUEST_DEVICE_NAME);
	}

	public void onDeviceSystemLayoutClicked(View v) {
		// The chosen SystemInfo comes back as QPIDeviceSystem, and that branch also clears the
		// engine room.
		Intent it = new Intent(this, QPIDeviceSystemSelectionActivity.class);
		it.putExtra(REQUEST_TYPE, REQUEST_DEVICE_SYSTEM);
		startActivityForResult(it, REQUEST_DEVICE_SYSTEM);
	}

	public void onEnginRoomLayoutClicked(View v) {
		// The intent is built before the check but started only when a system exists, since the
		// system and the loaded project are passed to the engine room picker as extras.
		Intent it = new Intent(this, QPIEngineRoomSelectionActivity.class);
		if (deviceSystem == null){
			Toast.makeText(this, R.string.please_select_device_system_first, Toast.LENGTH_SHORT).show();
		}else{
			it.putExtra("PROJECT_EXTRA", project);
			it.putExtra("QPIDeviceSystem", deviceSystem);
			it.putExtra(REQUEST_TYPE, REQUEST_ENGINE_ROOM);
			startActivityForResult(it, REQUEST_ENGINE_ROOM);
		}
	}
	public void onBrandLayoutClicked(View v) {
		// Uses the most specific level that is set: the child id first, then level id 2, then the
		// level id. Example: child id empty and level id 2 "L2" sends "L2"; all three empty shows
		// a toast instead.
		String levelId = device.getDeviceChildId();
		if (AppUtils.isEmpty(levelId)){
			levelId = device.getDeviceLevelId2();
		}
		if (AppUtils.isEmpty(levelId)){
			levelId = device.getDeviceLevelId();
		}
		if (AppUtils.isEmpty(levelId)){
			Toast.makeText(this, R.string.please_select_device_level_first, Toast.LENGTH_LONG).show();
		}else{
			Intent it = new Intent(this, QPIBrandActivity.class);
			it.putExtra(DEVICE_LEVEL_ID, levelId);
			startActivityForResult(it, REQUEST_DEVICE_BRAND);
		}
	}
	
	public void onModelLayoutClicked(View v) {
		// A model can be picked only after a brand, because the model picker is given the brand
		// id.
		String brandId = device.getBrandId();
		if (AppUtils.isEmpty(brandId)){
			Toast.makeText(this, R.string.please_select_device_brand_first, Toast.LENGTH_LONG).show();
		}else{
			Intent it = new Intent(this, QPIModelActivity.class);
			it.putExtra(DEVICE_BRAND_ID, brandId);
			startActivityForResult(it, REQUEST_DEVICE_MODEL);
		}
	}
	public void onDescriptionLayoutClicked(View v) {
		// Prefills the input screen with the description plus contractor, contact, phone and both
		// times; all six come back together under REQUEST_DEVICE_INFO.
		Intent it = new Intent(this, QPIDeviceInfoInputActivity.class);
		it.putExtra(EDITEXT_DEFAULT_TEXT, device.getDeviceDescription());
		it.putExtra("DEVICE_CONSTRUCTION_CONTRATOR", device.getDeviceConstructionContrator());
		it.putExtra("DEVICE_CONTACT_PERSON", device.getDeviceContactPerson());
		it.putExtra("DEVICE_CONTACT_PHONE", device.getDeviceContactPersonPhoneNumber());
		it.putExtra("DEVICE_BEGIN_TIME", device.getDeviceInstallationTime());
		it.putExtra("DEVICE_END_TIME", device.getDeviceExpirationTime());
		it.putExtra("activity_type", 273);
		it.putExtra("shouldShowEditBtn", shouldEdit);
		startActivityForResult(it, REQUEST_DEVICE_INFO);
	}
	public void onRelativeDeviceLayoutClicked(View v) {
		// Starts the capture screen with request code 409 and the system request type as its
		// extra.
		Intent it = new Intent(this, CaptureActivity.class);
		it.putExtra(REQUEST_TYPE, REQUEST_DEVICE_SYSTEM);
		startActivityForResult(it, 409);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are applied; a cancelled picker leaves the device and labels
		// unchanged.
		if (RESULT_OK == resultCode){
			if (requestCode == REQUEST_DEVICE_NAME){
				String deviceName = data.getStringExtra("device_name");
				device.setDeviceName(deviceName);
				tvDeviceName.setText(deviceName);
			} else if (REQUEST_DEVICE_BRAND == requestCode){
				BrandInfo brand = (BrandInfo) data.getSerializableExtra("device_brand");
				if (brand != null){
					String oldBrandId = device.getBrandId();
					// A different brand, or no brand before, clears the model id, name and label,
					// because the model was picked for the old brand. Example: old "B1" and new
					// "B2" clears the model; picking "B1" again keeps it.
					if (oldBrandId == null || !oldBrandId.equals(brand.getBrandId())){
						device.setModelId("");
						device.setModelName("");
						tvModel.setText("");
					}
					device.setBrandId(brand.getBrandId());
					device.setBrandName(brand.getBrandName());
					tvBrand.setText(brand.getBrandName());
				}
			} else if (REQUEST_DEVICE_MODEL == requestCode){
				ModelPage model = (ModelPage) data.getSerializableExtra("device_model");
				if (model != null){
					device.setModelId(model.getModelId());
					device.setModelName(model.getModelName());
					tvModel.setText(model.getModelName());
				}
			} else if (requestCode == REQUEST_DEVICE_INFO){
				// All six values are overwritten from the result; getStringExtra returns null for
				// a key the result lacks. Only the description has a label here.
				String description = data.getStringExtra("device_description");
				device.setDeviceDescription(description);
				tvDescription.setText(description);
				String constructionContrator = data.getStringExtra("DEVICE_CONSTRUCTION_CONTRATOR");
				device.setDeviceConstructionContrator(constructionContrator);
				String contactPerson = data.getStringExtra("DEVICE_CONTACT_PERSON");
				device.setDeviceContactPerson(contactPerson);
				String contactPhone = data.getStringExtra("DEVICE_CONTACT_PHONE");
				device.setDeviceContactPersonPhoneNumber(contactPhone);
				String beginTime = data.getStringExtra("DEVICE_BEGIN_TIME");
				device.setDeviceInstallationTime(beginTime);
				String endTime = data.getStringExtra("DEVICE_END_TIME");
				device.setDeviceExpirationTime(endTime);
			} else if (REQUEST_DEVICE_SYSTEM == requestCode){
				deviceSystem = (SystemInfo) data.getSerializableExtra("QPIDeviceSystem");
				// A new system clears the engine room, because the room was chosen with the old
				// system passed to its picker. Save stays blocked until a room is picked again.
				if (deviceSystem != null){
					device.setDeviceSystemId(deviceSystem.getSystemId());
					tvDeviceSystem.setText(deviceSystem.getSystemName());
					engineRoom = null;
					tvEngineRoom.setText("");
				}
			} else if (REQUEST_ENGINE_ROOM == requestCode){
				engineRoom = (LocationRecord) data.getSerializableExtra("engine_room");
				if (engineRoom != null){
					// Sets the device's room id from the picked location; SaveDeviceTask writes
					// engineRoom's id.
					device.setEngioneRoomId(engineRoom.getLocationId());
					tvEngineRoom.setText(engineRoom.getLocationName());
				}
			}
		}
	}
	
	/**
	 * Returns true only for a code with at least three '-' parts, none empty, whose second-to-last
	 * part is exactly two non-empty pieces around '/'. Example: "A-B-C/P-007" splits into A, B,
	 * C/P, 007; the suffix is "-C/P-007", so levelCode is "A-B", cityCode "C", projectCode "P" and
	 * deviceNumber "007".
	 */
	private boolean parseDeviceCode(String deviceCode){
		boolean isSucc = false;
		if (!AppUtils.isEmpty(deviceCode)){
			// String.split drops trailing empty strings, so "A-B-" yields two parts and fails the
			// length check; a leading or inner empty part is kept and rejected by the loop below.
			String[] deviceCodePart = deviceCode.split("-");
			if (deviceCodePart != null && 3 <= deviceCodePart.length){
				for (String codePart : deviceCodePart) {
					if (AppUtils.isEmpty(codePart)){
						return isSucc;
					}
				}
				String lastPart = "-" + deviceCodePart[deviceCodePart.length - 2];
				String codeSuffix = lastPart + "-" + deviceCodePart[deviceCodePart.length - 1];
				// replace removes every occurrence of the suffix, not just the last. levelCode is
				// set here even if the project part later fails to parse.
				levelCode = deviceCode.replace(codeSuffix, "");
				//解析projectCode和cityCode
				String projectPart = deviceCodePart[deviceCodePart.length - 2];
				// With no '/' or with a piece count other than two, isSucc stays false and
				// onCreate finishes the screen.
				if (projectPart.contains("/")){
					String[] projectParts = projectPart.split("/");
					if (projectParts != null && 2 == projectParts.length){
						for (String string : projectParts) {
							if (AppUtils.isEmpty(string)){
								return isSucc;
							}
						}
						cityCode = projectParts[0];
						projectCode = projectParts[1];
						deviceNumber = deviceCodePart[deviceCodePart.length - 1];
						isSucc = true;
					}
				}
				/* deviceNumber - 余下字符串分割最后一部分
				 * projectCode - 倒数第二部分中‘/’后部分
				 * levelCode - 拼接deviceNumber-projectCode前部分
				 * cityCode - 倒数第二部分中‘/’前部分 */
			}
		}
		return isSucc;
	}

	private void loadDevice() {
		// Passes the full code, though loadInBackground reads the parsed fields and deviceCode
		// from the activity, not params.
		new LoadDeviceTask().execute(deviceCode);
	}

	/**
	 * Fills the labels from the loaded device and from the deviceSystem and engineRoom fields the
	 * load set. Once a system is known, its row is locked (not clickable, arrow hidden), so the
	 * system can be picked only when none was found. The engine room row always stays editable.
	 */
	private void showDevice(DeviceInfo device) {
		tvDeviceName.setText(device.getDeviceName());
		tvDeviceCode.setText(device.getDeviceCode());
		tvCity.setText(device.getCityName());
		tvProjectName.setText(device.getProjectName());
		tvBrand.setText(device.getBrandName());
		tvModel.setText(device.getModelName());
		tvDescription.setText(device.getDeviceDescription());
		
		deviceSystemLayout.setClickable(true);
		ivDeviceSystem.setVisibility(View.VISIBLE);
		if (deviceSystem != null){
			tvDeviceSystem.setText(deviceSystem.getSystemName());
		}
		engineRoomLayout.setClickable(true);
		ivEngineRoom.setVisibility(View.VISIBLE);
		if (engineRoom != null ){
			tvEngineRoom.setText(engineRoom.getLocationName());
		}
		if (deviceSystem != null){
			tvDeviceSystem.setText(deviceSystem.getSystemName());
			deviceSystemLayout.setClickable(false);
			ivDeviceSystem.setVisibility(View.GONE);
		}else{
			deviceSystemLayout.setClickable(true);
			ivDeviceSystem.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Result type is the loaded or newly built DeviceInfo; the progress type is not used.
	 */
	private class LoadDeviceTask extends AsyncTask<String, String, DeviceInfo>{

		@Override
		protected DeviceInfo doInBackground(String... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(DeviceInfo result) {
			super.onPostExecute(result);
			handleLoaded(result);
		}

		protected void handleLoaded(DeviceInfo result) {
			// loadInBackground builds a new object and returns it; the device field takes it here on
			// the main thread.
			device = result;
			showDevice(device);
		}

		/**
		 * Runs off the main thread, returns a new device and assigns the project, engineRoom and
		 * deviceSystem fields, which the main thread reads afterwards.
		 */
		protected DeviceInfo loadInBackground(String... params) {
			ContentResolver resolver = getContentResolver();
			DeviceInfo device = new DeviceInfo();
			
			Cursor cursor = null;
			String selection = null;
			String[] selectionArgs = null;
			//获取下区域id等信息
			selection = "cityCode=?";
			selectionArgs = new String[]{cityCode};
			cursor = resolver.query(QPIPhoneProvider.CITY_URI, null, selection, selectionArgs, null);
			if (cursor != null){
				cursor.moveToFirst();
				if (!cursor.isAfterLast()){
					String cityId = cursor.getString(cursor.getColumnIndex("cityId"));
					String cityName = cursor.getString(cursor.getColumnIndex("cityName"));
					device.setCityId(cityId);
					device.setCityName(cityName);
				}
				cursor.close();
			}
			// The device lookup is scoped to the userId preference, defaulting to an empty string,
			// so each user has its own row for a code.
			String userId = QPIApplication.getPreference("userId", "");
			selection = "deviceCode=? AND userId=?";
			selectionArgs = new String[]{deviceCode,userId};
			cursor = resolver.query(QPIPhoneProvider.DEVICE_URI, null, selection, selectionArgs, null);
			// Set before the lookup so a new device keeps the code from the intent; an existing
			// row overwrites it with the stored value.
			device.setDeviceCode(deviceCode);
			if (cursor.getCount() >0 ){
				cursor.moveToFirst();
				device.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
				device.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
				device.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
				device.setDeviceDescription(cursor.getString(cursor.getColumnIndex("deviceDescription")));
				device.setDeviceLocation(cursor.getString(cursor.getColumnIndex("deviceLocation")));
				device.setDeviceLevelId(cursor.getString(cursor.getColumnIndex("deviceLevelId")));
				device.setDeviceLevelName(cursor.getString(cursor.getColumnIndex("deviceLevelName")));
				device.setBrandId(cursor.getString(cursor.getColumnIndex("brandId")));
				device.setBrandName(cursor.getString(cursor.getColumnIndex("brandName")));
				device.setModelId(cursor.getString(cursor.getColumnIndex("deviceModelId")));
				device.setModelName(cursor.getString(cursor.getColumnIndex("deviceModelName")));
				String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
				device.setProjectId(projectId);
				String projectName = cursor.getString(cursor.getColumnIndex("projectName"));
				device.setProjectName(projectName);
				// Built from the device row so onEnginRoomLayoutClicked can pass the project to
				// the engine room picker.
				project = new ProjectInfo();
				project.setProjectId(projectId);
				project.setProjectName(projectName);
				device.setDeviceConstructionContrator(cursor.getString(cursor.getColumnIndex("deviceConstructionContrator")));
				device.setDeviceContactPerson(cursor.getString(cursor.getColumnIndex("deviceContactPerson")));
				device.setDeviceContactPersonPhoneNumber(cursor.getString(cursor.getColumnIndex("deviceContactPersonPhoneNumber")));
				device.setDeviceInstallationTime(cursor.getString(cursor.getColumnIndex("deviceInstallationTimes")));
				device.setDeviceExpirationTime(cursor.getString(cursor.getColumnIndex("deviceExpirationTime")));
				String deviceSystemId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_ID));
				device.setDeviceSystemId(deviceSystemId);
				String engineRoomId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_ID));
				device.setEngioneRoomId(engineRoomId);
				cursor.close();
				// If the stored room id has no matching row, engineRoom stays as it was, null on
				// first load, and submit requires picking a room.
				if (!AppUtils.isEmpty(engineRoomId)){
					selection = ProviderKeys.CN_ENGINE_ROOM_ID + "=?";
					selectionArgs = new String[]{engineRoomId};
					cursor = resolver.query(QPIPhoneProvider.ENGINE_ROOM_URI, null, selection, selectionArgs, null);
					if (cursor != null){
						cursor.moveToFirst();
						if (!cursor.isAfterLast()){
							engineRoom = new LocationRecord();
							String engineRoomCode = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_CODE));
							engineRoom.setLocationCode(engineRoomCode);
							engineRoom.setLocationId(engineRoomId);
							String engineRoomName = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_NAME));
							engineRoom.setLocationName(engineRoomName);
							device.setEngioneRoomId(engineRoomId);
						}
						cursor.close();
					}
				}
				// A matched system row sets deviceSystem, which makes showDevice lock the system
				// row.
				if (!AppUtils.isEmpty(deviceSystemId)){
					selection = ProviderKeys.CN_DEVICE_SYSTEM_ID + "=?";
					selectionArgs = new String[]{deviceSystemId};
					cursor = resolver.query(QPIPhoneProvider.DEVICE_SYSTEM_URI, null, selection, selectionArgs, null);
					if (cursor != null){
						cursor.moveToFirst();
						if (!cursor.isAfterLast()){
							deviceSystem = new SystemInfo();
							deviceSystem.setSystemId(deviceSystemId);
							String systemCode = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_CODE));
							deviceSystem.setSystemCode(systemCode);
							String systemName = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_NAME));
							deviceSystem.setSystemName(systemName);
							device.setDeviceSystemId(deviceSystemId);
						}
						cursor.close();
					}
				}
			}else{
				// No row for this code and user: build a new record from the parsed parts instead.
				cursor.close();
				
				selection = "projectCode=?";
				selectionArgs = new String[]{projectCode};
				cursor = resolver.query(QPIPhoneProvider.PROJECT_TABLE_URI, null, selection, selectionArgs, null);
				if (cursor != null){
					cursor.moveToFirst();
					if (!cursor.isAfterLast()){
						String projectId = cursor.getString(cursor.getColumnIndex("projectId"));
						String projectName = cursor.getString(cursor.getColumnIndex("projectName"));
						project = new ProjectInfo();
						project.setProjectId(projectId);
						project.setProjectName(projectName);
						device.setProjectId(projectId);
						device.setProjectName(projectName);
					}
					cursor.close();
				}
				
				
				// deviceLevelId starts as an empty string, so a level code with no match leaves
				// the level id empty and submit stops at the level check.
				String deviceLevelName = null,deviceLevelId = "";
				String deviceSystemId  = null;
				selection = "deviceLevelCode=?";
				selectionArgs = new String[]{levelCode};
				cursor = resolver.query(QPIPhoneProvider.DEVICE_LEVEL_URI, null, selection, selectionArgs, null);
				if (cursor != null){
					cursor.moveToFirst();
					if (!cursor.isAfterLast()){
						String levelCode = cursor.getString(cursor.getColumnIndex("deviceLevelCode"));
						deviceLevelId = cursor.getString(cursor.getColumnIndex("deviceLevelId"));
						deviceLevelName = cursor.getString(cursor.getColumnIndex("deviceLevelName"));
						deviceSystemId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_ID));
					}
					cursor.close();
				}
				device.setDeviceLevelId(deviceLevelId);
				device.setDeviceLevelName(deviceLevelName);
				// A new device is named after its level by default; the user can rename it in the
				// name input.
				device.setDeviceName(deviceLevelName);
				
				// The level row's system id decides the device system for a new device, so
				// showDevice shows that system locked.
				if (!AppUtils.isEmpty(deviceSystemId)){
					selection = ProviderKeys.CN_DEVICE_SYSTEM_ID + "=?";
					selectionArgs = new String[]{deviceSystemId};
					cursor = resolver.query(QPIPhoneProvider.DEVICE_SYSTEM_URI, null, selection, selectionArgs, null);
					if (cursor != null){
						cursor.moveToFirst();
						if (!cursor.isAfterLast()){
							String deviceSystemCode = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_CODE));
							String deviceSystemName = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_DEVICE_SYSTEM_NAME));
							deviceSystem = new SystemInfo();
							deviceSystem.setSystemCode(deviceSystemCode);
							deviceSystem.setSystemId(deviceSystemId);
							deviceSystem.setSystemName(deviceSystemName);
						}
						cursor.close();
					}
				}
				// The number comes from the last part of the parsed code, such as "007" in
				// "A-B-C/P-007".
				device.setDeviceNumber(deviceNumber);
			}
			return device;
		}
	}


	/**
	 * Writes the current device to the device table, then reports true or false back to the main
	 * thread.
	 */
	private class SaveDeviceTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleSaveResult(result);
		}

		/**
		 * Reads device, deviceSystem and engineRoom from the activity. onBtnRightClicked has
		 * already checked that the last two are non-null, so their ids can be read directly.
		 */
		protected Boolean saveInBackground(Void... params) {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("deviceName", device.getDeviceName());
			values.put("cityId", device.getCityId());
			values.put("cityName", device.getCityName());
			values.put("projectId", device.getProjectId());
			values.put("projectName", device.getProjectName());
			values.put("deviceLocation", device.getDeviceLocation());
			values.put("deviceParentId", device.getParentId());
			values.put("deviceParentName", device.getParentName());
			values.put("brandId", device.getBrandId());
			values.put("brandName", device.getBrandName());
			values.put("deviceModelId", device.getModelId());
			values.put("deviceModelName", device.getModelName());
			values.put("deviceDescription", device.getDeviceDescription());
			values.put("deviceLevelId", device.getDeviceLevelId());
			values.put("deviceLevelName", device.getDeviceLevelName());
			values.put("deviceSpot", device.getLocationId());
			values.put("deviceAddressId", device.getBuildingId());
			values.put("deviceConstructionContrator", device.getDeviceConstructionContrator());
			values.put("deviceContactPerson", device.getDeviceContactPerson());
			values.put("deviceContactPersonPhoneNumber", device.getDeviceContactPersonPhoneNumber());
			values.put("deviceInstallationTimes", device.getDeviceInstallationTime());
			values.put("deviceExpirationTime", device.getDeviceExpirationTime());
			values.put(ProviderKeys.CN_DEVICE_SYSTEM_ID, deviceSystem.getSystemId());
			values.put(ProviderKeys.CN_ENGINE_ROOM_ID, engineRoom.getLocationId());
			// Every save, insert or update, stores sync as "0".
			values.put("sync", "0");
			values.put("userId", QPIApplication.getPreference("userId", ""));
			
			// Any exception from the query, insert or update makes the task return false, which
			// keeps the screen open with the failure toast.
			try {
				String selection = "deviceCode=? AND userId=?";
				String[] selectionArgs = new String[]{device.getDeviceCode(), QPIApplication.getPreference("userId", "")};
				//deviceCode需要唯一
				Cursor cursor = resolver.query(QPIPhoneProvider.DEVICE_URI, null, selection, selectionArgs, null);
				// The existence check and the update match on deviceCode and the current user, as the
				// load does, so another user's row with this code is left as it is.
				if (cursor.getCount() <= 0){
					// Only a new row gets these hierarchy and identity columns, including
					// deviceCode and deviceNumber; an update rewrites the columns above and leaves
					// these as stored.
					values.put("deviceName2", device.getDeviceName2());
					values.put("deviceNameCode", device.getDeviceNameCode());
					values.put("deviceLevelId2", device.getDeviceLevelId2());
					values.put("deviceChildName", device.getDeviceChildName());
					values.put("deviceChildNameCode", device.getDeviceChildNameCode());
					values.put("deviceChildId", device.getDeviceChildId());
					values.put("deviceCode", device.getDeviceCode());
					values.put("deviceNumber", device.getDeviceNumber());
					resolver.insert(QPIPhoneProvider.DEVICE_URI, values);
				}else{
					// The update uses the same code-and-user selection as the existence check, so
					// it touches only the current user's row.
					resolver.update(QPIPhoneProvider.DEVICE_URI, values, selection, selectionArgs);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * On success, returns RESULT_OK, shows the saved toast and finishes; on failure, only
		 * shows the failure toast, so the user can try again.
		 */
		protected void handleSaveResult(Boolean result){
			super.onPostExecute(result);
			if (result){
				setResult(RESULT_OK);
				Toast.makeText(QPIDeviceRecordingActivity.this, R.string.device_save_successfully, Toast.LENGTH_LONG).show();
				finish();
			}else{
				Toast.makeText(QPIDeviceRecordingActivity.this, R.string.device_save_failed, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	
}
