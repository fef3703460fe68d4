/*
 * Shows one locally stored device record, found by a scanned code or a device code from the
 * starting intent, and lets the user create or edit it. onCreate reads the extras, can split the
 * QR code into level, city, project and number parts, and starts AsyncTasks that query
 * QPIPhoneProvider and fill the shared DeviceInfo in the device field. showDevice then draws that
 * object and switches between the read-only and edit layouts according to shouldEdit. Editable
 * rows open picker activities with request codes, and onActivityResult copies each picked value
 * back into device and its TextView. Submitting runs SaveDeviceTask, which inserts or updates the
 * device row and then writes the scanned relative devices and the new attachments collected during
 * editing.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.model.BrandInfo;
import com.talvifen.model.CityInfo;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.DeviceInfo2;
import com.talvifen.model.LevelPage;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.ModelPage;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIProjectSelectionActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.LocationNameTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the location-name callback so that LocationNameTask, started from loadAddress, can
 * hand the resolved building or spot name back to this screen.
 */
public class QPIEquipmentInfoActivity extends BaseFlingActivity implements
		LocationNameTask.OnLocationNameLoadedListener {

	/**
	 * Intent extra key that carries the most specific known level id to QPIBrandActivity; the next
	 * constant carries the chosen brand id to QPIModelActivity.
	 */
	public static final String DEVICE_LEVEL_ID = "device_level";
	public static final String DEVICE_BRAND_ID = "device_brand";
	/**
	 * Request codes for startActivityForResult, which onActivityResult uses to tell results apart.
	 * Photos come back under the literal 274 and scanned relative devices under the literal 409,
	 * outside this 2321 to 2329 range.
	 */
	private static final int REQUEST_DEVICE_LOCATION = 2321;
	private static final int REQUEST_DEVICE_PARENT = 2322;
	private static final int REQUEST_DEVICE_BRAND = 2323;
	private static final int REQUEST_DEVICE_MODEL = 2324;
	private static final int REQUEST_DEVICE_NAME = 2325;
	private static final int REQUEST_DEVICE_INFO = 2326;
	private static final int REQUEST_PROJECT_ACTIVITY = 2327;
	private static final int REQUEST_CITY_ACTIVITY = 2328;
	private static final int REQUEST_DEVICE_LEVEL_ACTIVITY = 2329;
	private TextView tvDeviceName = null;
	private TextView tvDeviceCode = null;
	private View cityLayout = null;
	private TextView tvCity = null;
	private View ivCity = null;
	private View projectLayout = null;
	private TextView tvProjectName = null;
	private View ivProject = null;
	private TextView tvLocation = null;
	private TextView tvParentDevice = null;
	private TextView tvBrand = null;
	private TextView tvModel = null;
	private TextView tvDescription = null;
	private TextView tvRelativeDevice = null;
	private LinearLayout attachmentLayout = null;
	private View attachmentLayoutParent = null;
	// 可修改页面的相关UI控件,可通过点击对应layout打开相应页面进行修改
	private View deviceLocationLayout = null;
	private View ivLocation = null;
	private View deviceParentLayout = null;
	private View ivParent = null;
	private View deviceLevelLayout = null;
	private TextView tvDeviceLevel = null;
	private View ivDeviceLevel = null;
	private View brandLayout = null;
	private View ivBrand = null;
	private View modelLayout = null;
	private View ivModel = null;
	private View descriptionLayout = null;
	private View ivDescription = null;
	private View relativeDeviceLayout = null;
	private View ivRelativeDevice = null;
	private View deviceNameLayout = null;
	private View ivDeviceName = null;
	/**
	 * The single record that every lookup task, picker result and save reads and writes. It is
	 * created once in onCreate, so tasks running at the same time all change this same instance.
	 */
	private DeviceInfo device = null;
	/**
	 * True while the page is in edit mode. onBtnRightClicked flips it, DeviceLoadTask sets it
	 * false for a stored row and true for a new device, and showDevice picks visibility and
	 * clickability from it.
	 */
	private boolean shouldEdit = false;
	private View bottomBar = null;
	private Button btnRight = null;
	/**
	 * Paths of media added in this session, filled by MediaAttachTask and inserted by
	 * SaveDeviceTask. It is emptied only after a successful save, so a failed save keeps the paths
	 * for the next try.
	 */
	private ArrayList<String> attachments = null;
	/**
	 * Codes scanned under request 409 in this session. SaveDeviceTask inserts one relative-device
	 * row per entry and empties the list after success.
	 */
	private ArrayList<String> relativeDevices = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Raw qr_code extra. In non-decoding mode it is rewritten with underscores before it is used
	 * as the device number.
	 */
	private String qrCode = null;
	private String deviceCode = null;
	/**
	 * Read in initViews from the intent. When false, the Edit/Submit button is hidden, so the page
	 * stays read-only.
	 */
	private boolean shouldShowEditBtn = true;
	/**
	 * When true, the QR code is parsed into four parts and rows are matched on deviceCode. When
	 * false, the raw code is the device number, rows are matched on deviceNumber, and the full
	 * code is built at save time by buildDeviceCode.
	 */
	private boolean shouldDecode = true;
	/**
	 * Set only on the non-decoding path in onCreate. buildDeviceCode appends this field, not
	 * device.getDeviceNumber(), as the last segment.
	 */
	private String deviceNumber = "";

	/**
	 * 项目代码
	 * */
	private String projectCode = "";
	/**
	 * 城市代码
	 * */
	private String cityCode = "";

	/**
	 * Extra key that seeds QPIDeviceInfoInputActivity with the current text of the row being
	 * edited.
	 */
	public static final String EDITEXT_DEFAULT_TEXT = "EDITEXT_DEFAULT_TEXT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews runs before any task starts, because the tasks' onPostExecute methods write
		// into the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_info);
		initViews();
		Intent intent = getIntent();
		// Created before parsing because parseQrCode stores the number and code in it and starts
		// lookup tasks that fill it further.
		device = new DeviceInfo();

		// A qr_code extra takes priority over device_code. When neither is set the screen
		// finishes. With a null intent nothing is loaded.
		if (intent != null) {
			qrCode = intent.getStringExtra("qr_code");
			deviceCode = intent.getStringExtra("device_code");
			shouldDecode = intent.getBooleanExtra("SHOULD_DECODE", true);
			if (!AppUtils.isEmpty(qrCode)) {
				if (shouldDecode) {
					// A code that does not parse closes the screen with a message instead of
					// showing an empty record.
					if (!parseQrCode(qrCode)) {
						Toast.makeText(this, R.string.device_decode_failed,
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						new DeviceLoadTask(qrCode).execute();
					}
				} else {
					// Hyphens become underscores before the deviceNumber lookup, for example "A-B"
					// is matched as "A_B".
					qrCode = qrCode.replace("-", "_");
					deviceNumber = qrCode;
					new DeviceLoadTask(qrCode).execute();
				}
			} else if (!AppUtils.isEmpty(deviceCode)) {
				new DeviceLoadTask(deviceCode).execute();
			} else {
				finish();
			}
		}
	}

	/**
	 * Expects four hyphen-separated parts: top level code, "second/third" level codes,
	 * "city/project" codes and the device number. For example "S-L2/L3-C/P-N" starts a level
	 * lookup with S, L2 and L3, city lookup C and project lookup P, stores N as the number and the
	 * whole string as the code. The method returns true only when every check passes.
	 */
	private boolean parseQrCode(String qrCode) {
		boolean ret = false;
		String[] qrCodeSplit = qrCode.split("-");
		// String.split drops trailing empty parts, so "a-b-c-" gives three parts and fails here.
		// "a-b-c-d-e" fails too.
		if (qrCodeSplit == null || qrCodeSplit.length != 4) {
			// 设备代码解析失败
		} else {
			// An empty inner part, as in "a--c-d", fails the parse.
			for (String str : qrCodeSplit) {
				if (AppUtils.isEmpty(str)) {
					return ret;
				}
			}

			if (qrCodeSplit[1].contains("/")) {
				String[] level = qrCodeSplit[1].split("/");
				// Because of the dropped trailing empties, "L2/" gives a single element and is
				// rejected. The level lookup needs both codes.
				if (level.length < 2) {
					return ret;
				}
				// The level lookup is started as soon as the second part is valid, so it keeps
				// running even if the third part fails afterwards.
				loadDeviceLevels(qrCodeSplit[0], level[0], level[1]);
			} else {
				return ret;
			}

			if (qrCodeSplit[2].contains("/")) {
				String[] projectCodeSplit = qrCodeSplit[2].split("/");
				// ret becomes true only here. A third part without "/", or with more than two
				// pieces, returns false.
				if (projectCodeSplit != null && projectCodeSplit.length == 2
						&& !AppUtils.isEmpty(projectCodeSplit[0])
						&& !AppUtils.isEmpty(projectCodeSplit[1])) {
					// City and project are resolved by code in the background. Their onPostExecute
					// methods copy the id and name into device and the matching TextView.
					new CityLookupTask(projectCodeSplit[0]).execute();
					new ProjectLookupTask(projectCodeSplit[1]).execute();
					device.setDeviceNumber(qrCodeSplit[3]);
					// The whole scanned string is kept as the device code, which SaveDeviceTask
					// and DeviceLoadTask match on in decoding mode.
					device.setDeviceCode(qrCode);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns nothing. The started task writes the level ids, names and codes straight into
	 * device.
	 */
	private void loadDeviceLevels(String systemDeviceLevelCode,
			String device2LevelCode, String device3LevelCode) {
		new DeviceLevelLookupTask(systemDeviceLevelCode, device2LevelCode,
				device3LevelCode).execute();
	}

	/**
	 * Reads shouldShowEditBtn from the intent itself, because onCreate calls this before reading
	 * its other extras. The video and recording rows are hidden on this screen on every call.
	 */
	private void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.device_detail);

		Intent intent = getIntent();
		if (intent != null) {
			shouldShowEditBtn = intent.getBooleanExtra("shouldShowEditBtn",
					true);
		}
		btnRight = (Button) findViewById(R.id.btnRight);
		if (!shouldShowEditBtn) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
		}
		tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
		tvDeviceCode = (TextView) findViewById(R.id.tvDeviceCode);
		cityLayout = findViewById(R.id.cityLayout);
		tvCity = (TextView) findViewById(R.id.tvCity);
		ivCity = findViewById(R.id.ivCity);
		projectLayout = findViewById(R.id.projectLayout);
		tvProjectName = (TextView) findViewById(R.id.tvProjectName);
		ivProject = findViewById(R.id.ivProject);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvParentDevice = (TextView) findViewById(R.id.tvParentDevice);
		tvDeviceLevel = (TextView) findViewById(R.id.tvDeviceLevel);
		tvBrand = (TextView) findViewById(R.id.tvBrand);
		tvModel = (TextView) findViewById(R.id.tvModel);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvRelativeDevice = (TextView) findViewById(R.id.tvRelativeDevice);

		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		attachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);

		deviceLocationLayout = findViewById(R.id.deviceLocationLayout);
		ivLocation = findViewById(R.id.ivLocation);
		deviceParentLayout = findViewById(R.id.deviceParentLayout);
		ivParent = findViewById(R.id.ivParent);
		deviceLevelLayout = findViewById(R.id.deviceLevelLayout);
		ivDeviceLevel = findViewById(R.id.ivDeviceLevel);
		brandLayout = findViewById(R.id.brandLayout);
		ivBrand = findViewById(R.id.ivBrand);
		modelLayout = findViewById(R.id.modelLayout);
		ivModel = findViewById(R.id.ivModel);
		descriptionLayout = findViewById(R.id.descriptionLayout);
		ivDescription = findViewById(R.id.ivDescription);
		relativeDeviceLayout = findViewById(R.id.relativeDeviceLayout);
		ivRelativeDevice = findViewById(R.id.ivRelativeDevice);
		deviceNameLayout = findViewById(R.id.deviceNameLayout);
		ivDeviceName = findViewById(R.id.ivDeviceName);
		findViewById(R.id.videoLayout).setVisibility(View.GONE);
		findViewById(R.id.recordingLayout).setVisibility(View.GONE);
		bottomBar = findViewById(R.id.bottomBar);
	}

	/**
	 * Click handler of the back button. It closes the screen without saving.
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Acts as both Edit and Submit. In edit mode it checks the required fields in order and
	 * returns on the first missing one, which leaves the page in edit mode. When all are present
	 * it starts the save and switches to view mode. Outside edit mode it only switches to edit
	 * mode. showDevice then redraws in the new mode.
	 */
	public void onBtnRightClicked(View view) {
		if (shouldEdit) {
			if (AppUtils.isEmpty(device.getDeviceName())) {

				Toast.makeText(this, R.string.device_name_is_empty,
						Toast.LENGTH_LONG).show();
				return;

			}

			// The code is required only when decoding. Otherwise SaveDeviceTask builds it from
			// level, city, project and number.
			if (shouldDecode && AppUtils.isEmpty(device.getDeviceCode())) {

				Toast.makeText(this, R.string.device_code_is_empty,
						Toast.LENGTH_LONG).show();
				return;

			}

			if (AppUtils.isEmpty(device.getCityId())) {

				Toast.makeText(this, R.string.city_is_empty, Toast.LENGTH_LONG)
						.show();
				return;

			}

			if (AppUtils.isEmpty(device.getProjectId())) {

				Toast.makeText(this, R.string.project_is_empty,
						Toast.LENGTH_LONG).show();
				return;

			}

			if (AppUtils.isEmpty(device.getDeviceLevelId())) {

				Toast.makeText(this, R.string.device_level_is_empty,
						Toast.LENGTH_LONG).show();
				return;

			}

			// Either a spot or a building satisfies the location check.
			if (AppUtils.isEmpty(device.getLocationId())
					&& AppUtils.isEmpty(device.getBuildingId())) {
				Toast.makeText(this, R.string.device_location_is_empty,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (AppUtils.isEmpty(device.getParentId())) {

				Toast.makeText(this, R.string.device_parent_is_empty,
						Toast.LENGTH_LONG).show();
				return;

			}

			// Brand and model are optional. A missing value is stored as an empty string.
			if (AppUtils.isEmpty(device.getBrandId())) {

				device.setBrandId("");

			}

			if (AppUtils.isEmpty(device.getModelId())) {

				device.setModelId("");

			}

			// The save runs in the background while the next lines already switch the page back to
			// view mode.
			new SaveDeviceTask().execute();
		}
		shouldEdit = !shouldEdit;
		showDevice(device);

	}

	/**
	 * A project must be chosen first because the location picker is started from the project. The
	 * project id and name are passed under the projectId key, with step value 2. The result
	 * returns under REQUEST_DEVICE_LOCATION.
	 */
	public void onLocationLayoutClicked(View view) {
		if (AppUtils.isEmpty(device.getProjectId())) {
			Toast.makeText(this, R.string.project_is_empty, Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(this, QPIBuildingSelectionActivity.class);
			intent.putExtra("CURRENT_KEY_EXTRA", "projectId");
			intent.putExtra("CURRENT_VALUE_EXTRA", device.getProjectId());
			intent.putExtra("CURRENT_NAME_EXTRA", device.getProjectName());
			intent.putExtra("CURRENT_STEP_EXTRA", 2);

			startActivityForResult(intent, REQUEST_DEVICE_LOCATION);
		}
	}

	/**
	 * Parent devices are listed for the current project, so a project is required first.
	 */
	public void onDeviceParentLayoutClicked(View view) {
		if (AppUtils.isEmpty(device.getProjectId())) {
			Toast.makeText(this, R.string.project_is_empty, Toast.LENGTH_LONG)
					.show();
		} else {
			Intent intent = new Intent(this, QPIDeviceParentActivity.class);
			intent.putExtra("projectId", device.getProjectId());
			startActivityForResult(intent, REQUEST_DEVICE_PARENT);
		}
	}

	/**
	 * Brands are requested for the most specific level known: child id, then second-level id, then
	 * top-level id. For example, with only deviceLevelId set, that id is sent.
	 */
	public void onBrandLayoutClicked(View view) {
		String deviceLevelId = device.getDeviceChildId();
		if (AppUtils.isEmpty(deviceLevelId)) {
			deviceLevelId = device.getDeviceLevelId2();
		}

		if (AppUtils.isEmpty(deviceLevelId)) {
			deviceLevelId = device.getDeviceLevelId();
		}

		if (AppUtils.isEmpty(deviceLevelId)) {
			Toast.makeText(this, R.string.please_select_device_level_first,
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, QPIBrandActivity.class);
			intent.putExtra(DEVICE_LEVEL_ID, deviceLevelId);
			startActivityForResult(intent, REQUEST_DEVICE_BRAND);
		}
	}

	/**
	 * Models are listed per brand, so a brand must be picked first.
	 */
	public void onModelLayoutClicked(View view) {
		String brandId = device.getBrandId();
		if (AppUtils.isEmpty(brandId)) {
			Toast.makeText(this, R.string.please_select_device_brand_first,
					Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, QPIModelActivity.class);
			intent.putExtra(DEVICE_BRAND_ID, brandId);
			startActivityForResult(intent, REQUEST_DEVICE_MODEL);
		}
	}

	/**
	 * Passes the description and all five detail fields, plus activity_type 273 and the current
	 * edit mode. The result returns under REQUEST_DEVICE_INFO and overwrites all six values on
	 * device.
	 */
	public void onDescriptionLayoutClicked(View view) {
		Intent intent = new Intent(this, QPIDeviceInfoInputActivity.class);
		intent.putExtra(EDITEXT_DEFAULT_TEXT,
				device.getDeviceDescription());
		intent.putExtra("DEVICE_CONSTRUCTION_CONTRATOR",
				device.getDeviceConstructionContrator());
		intent.putExtra("DEVICE_CONTACT_PERSON",
				device.getDeviceContactPerson());
		intent.putExtra("DEVICE_CONTACT_PHONE",
				device.getDeviceContactPersonPhoneNumber());
		intent.putExtra("DEVICE_BEGIN_TIME",
				device.getDeviceInstallationTime());
		intent.putExtra("DEVICE_END_TIME",
				device.getDeviceExpirationTime());
		intent.putExtra("activity_type", 273);
		intent.putExtra("shouldShowEditBtn", shouldEdit);
		startActivityForResult(intent, REQUEST_DEVICE_INFO);
	}

	/**
	 * Seeds the input with the name currently shown. The result returns under REQUEST_DEVICE_NAME.
	 */
	public void onDeviceNameLayoutClicked(View view) {
		Intent intent = new Intent(this, QPIDeviceInfoInputActivity.class);
		intent.putExtra(EDITEXT_DEFAULT_TEXT,
				tvDeviceName.getText().toString());
		intent.putExtra("activity_type", 274);
		intent.putExtra("shouldShowEditBtn", shouldEdit);
		startActivityForResult(intent, REQUEST_DEVICE_NAME);
	}

	/**
	 * Opens the scanner. Its result returns under the literal request code 409 and is appended to
	 * relativeDevices.
	 */
	public void onRelativeDeviceLayoutClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 409);
	}

	/**
	 * Draws the fields of the given record, or skips them when it is null as for a new device,
	 * then applies the edit or view layout for shouldEdit. Every call with a record that has a
	 * code starts fresh attachment and relative-device loads, so the redraw from onBtnRightClicked
	 * queries both lists again.
	 */
	public void showDevice(DeviceInfo device) {
		if (device != null) {
			String deviceCode = device.getDeviceCode();
			if (!AppUtils.isEmpty(deviceCode)) {
				new AttachmentsLoadTask(deviceCode).execute();
				new RelativeDevicesLoadTask(deviceCode).execute();
			}

			tvDeviceName.setText(device.getDeviceName());
			// Decoding mode shows the full code; otherwise the bare device number is shown.
			if (shouldDecode) {
				tvDeviceCode.setText(deviceCode);
			} else {
				tvDeviceCode.setText(device.getDeviceNumber());
			}
			tvCity.setText(device.getCityName());
			tvProjectName.setText(device.getProjectName());
			tvParentDevice.setText(device.getParentName());

			// Shows the most specific level name available: child, then second level, then top
			// level.
			String deviceLevel = device.getDeviceChildName();
			if (AppUtils.isEmpty(deviceLevel)) {
				deviceLevel = device.getDeviceName2();
			}
			if (AppUtils.isEmpty(deviceLevel)) {
				deviceLevel = device.getDeviceLevelName();
			}
			tvDeviceLevel.setText(deviceLevel);
			tvBrand.setText(device.getBrandName());
			tvModel.setText(device.getModelName());
			tvDescription.setText(device.getDeviceDescription());
		}

		if (shouldEdit) {
			// A decoded QR code has already set city, project and level, so those rows stay
			// read-only and the level row is hidden.
			if (shouldDecode) {
				ivCity.setVisibility(View.GONE);
				ivProject.setVisibility(View.GONE);
				cityLayout.setClickable(false);
				projectLayout.setClickable(false);

				deviceLevelLayout.setVisibility(View.GONE);
			} else {
				ivCity.setVisibility(View.VISIBLE);
				ivProject.setVisibility(View.VISIBLE);
				cityLayout.setClickable(true);
				projectLayout.setClickable(true);

				deviceLevelLayout.setVisibility(View.VISIBLE);
				deviceLevelLayout.setClickable(true);

				// The listeners are set on every redraw in non-decoding edit mode. Setting one
				// again replaces the previous listener.
				cityLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(QPIEquipmentInfoActivity.this,
								QPICitySelectionActivity.class);
						startActivityForResult(intent,
								REQUEST_CITY_ACTIVITY);
					}
				});

				projectLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(QPIEquipmentInfoActivity.this,
								QPIProjectSelectionActivity.class);
						startActivityForResult(intent,
								REQUEST_PROJECT_ACTIVITY);
					}
				});

				deviceLevelLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(QPIEquipmentInfoActivity.this,
								QPIDeviceLevelSeletionActivity.class);
						startActivityForResult(intent,
								REQUEST_DEVICE_LEVEL_ACTIVITY);
					}
				});
			}
			btnRight.setText(R.string.submit);
			bottomBar.setVisibility(View.VISIBLE);

			ivLocation.setVisibility(View.VISIBLE);
			deviceLocationLayout.setClickable(true);

			ivParent.setVisibility(View.VISIBLE);
			deviceParentLayout.setClickable(true);

			ivDeviceLevel.setVisibility(View.VISIBLE);
			deviceLevelLayout.setClickable(true);

			ivBrand.setVisibility(View.VISIBLE);
			brandLayout.setClickable(true);

			ivModel.setVisibility(View.VISIBLE);
			modelLayout.setClickable(true);

			ivDescription.setVisibility(View.VISIBLE);
			descriptionLayout.setClickable(true);

			ivRelativeDevice.setVisibility(View.VISIBLE);
			relativeDeviceLayout.setClickable(true);

			ivDeviceName.setVisibility(View.VISIBLE);
			deviceNameLayout.setClickable(true);
			// These rows may have been hidden in view mode when they were empty. They are shown
			// again so that entries can be added.
			relativeDeviceLayout.setVisibility(View.VISIBLE);
			attachmentLayoutParent.setVisibility(View.VISIBLE);

		} else {
			// View mode hides the edit markers and turns off clicks. The description row is left
			// clickable with its marker unchanged, so the detail screen can still open and
			// receives shouldEdit as false.
			ivCity.setVisibility(View.GONE);
			ivProject.setVisibility(View.GONE);
			cityLayout.setClickable(false);
			projectLayout.setClickable(false);

			btnRight.setText(R.string.edit);
			bottomBar.setVisibility(View.GONE);

			ivLocation.setVisibility(View.GONE);
			deviceLocationLayout.setClickable(false);

			ivParent.setVisibility(View.GONE);
			deviceParentLayout.setClickable(false);

			ivDeviceLevel.setVisibility(View.GONE);
			deviceLevelLayout.setClickable(false);

			ivBrand.setVisibility(View.GONE);
			brandLayout.setClickable(false);

			ivModel.setVisibility(View.GONE);
			modelLayout.setClickable(false);

			ivRelativeDevice.setVisibility(View.GONE);
			relativeDeviceLayout.setClickable(false);

			ivDeviceName.setVisibility(View.GONE);
			deviceNameLayout.setClickable(false);
		}
	}

	/**
	 * Resolves the name of a building (281) or spot (282) off the UI thread. The name arrives in
	 * onLocationNameLoaded, and the project name is passed along.
	 */
	private void loadAddress(int addressType, String addressId) {
		new LocationNameTask(this, addressType, addressId,
				device.getProjectName(), this).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every branch runs only for RESULT_OK, so a cancelled picker leaves device unchanged.
		// Each branch copies the picked value into device and the matching TextView, so the next
		// save carries it.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_DEVICE_LOCATION) {
				int addressType = data.getIntExtra(
						"CURRENT_ADDRESS_TYPE_EXTRA", -1);
				String addressId = data
						.getStringExtra("CURRENT_VALUE_EXTRA");
				data.getStringExtra("CURRENT_NAME_EXTRA");

				// 281: building, 282: spot
				if (281 == addressType) {
					// Picking a building clears any spot, so the save stores only the building.
					// Picking a spot keeps the building id that was already set.
					device.setBuildingId(addressId);
					device.setLocationId(null);
				} else if (282 == addressType) {
					device.setLocationId(addressId);
				}

				// The shown name is resolved again from the id instead of being read from the
				// result.
				loadAddress(addressType, addressId);
			} else if (requestCode == REQUEST_DEVICE_PARENT) {
				DeviceInfo2 deviceInfo2 = (DeviceInfo2) data
						.getSerializableExtra("device_parent");
				if (deviceInfo2 != null) {
					device.setParentId(deviceInfo2.getDeviceId());
					device.setParentName(deviceInfo2.getDeviceName());
					tvParentDevice.setText(deviceInfo2.getDeviceName());
				}
			} else if (REQUEST_DEVICE_BRAND == requestCode) {
				BrandInfo brandInfo = (BrandInfo) data
						.getSerializableExtra("device_brand");
				if (brandInfo != null) {
					device.setBrandId(brandInfo.getBrandId());
					device.setBrandName(brandInfo.getBrandName());
					tvBrand.setText(brandInfo.getBrandName());
				}
			} else if (REQUEST_DEVICE_MODEL == requestCode) {
				ModelPage modelPage = (ModelPage) data
						.getSerializableExtra("device_model");
				if (modelPage != null) {
					device.setModelId(modelPage.getModelId());
					device.setModelName(modelPage.getModelName());
					tvModel.setText(modelPage.getModelName());
				}
			} else if (requestCode == REQUEST_DEVICE_INFO) {
				String deviceDescription = data.getStringExtra("device_description");
				device.setDeviceDescription(deviceDescription);
				tvDescription.setText(deviceDescription);

				String constractor = data
						.getStringExtra("DEVICE_CONSTRUCTION_CONTRATOR");
				device.setDeviceConstructionContrator(constractor);

				String person = data
						.getStringExtra("DEVICE_CONTACT_PERSON");
				device.setDeviceContactPerson(person);

				String phone = data
						.getStringExtra("DEVICE_CONTACT_PHONE");
				device.setDeviceContactPersonPhoneNumber(phone);

				String beginDate = data.getStringExtra("DEVICE_BEGIN_TIME");
				device.setDeviceInstallationTime(beginDate);

				String endDate = data.getStringExtra("DEVICE_END_TIME");
				device.setDeviceExpirationTime(endDate);
			} else if (requestCode == REQUEST_DEVICE_NAME) {
				String deviceName = data.getStringExtra("device_name");
				device.setDeviceName(deviceName);
				tvDeviceName.setText(deviceName);
			} else if (409 == requestCode) {
				// Each scan is appended to the list and the label. For example, shown text "A"
				// plus scan "B" becomes "A, B".
				String barcodeResult = data.getExtras().getString("barcoderesult");
				if (!AppUtils.isEmpty(barcodeResult)) {
					if (relativeDevices == null) {
						relativeDevices = new ArrayList<String>();
					}
					relativeDevices.add(barcodeResult);
					String relativeDevice = tvRelativeDevice.getText().toString();
					if (!AppUtils.isEmpty(relativeDevice)) {
						relativeDevice = relativeDevice + ", " + barcodeResult;
					} else {
						relativeDevice = barcodeResult;
					}
					tvRelativeDevice.setText(relativeDevice);
				}

			} else if (274 == requestCode) {
				// 274 is the photo request. A progress dialog is shown before MediaAttachTask
				// turns the result into files.
				mProgressDialog = AppUtils.showProgressDialogById(this,
						-1, R.string.please_wait_for_a_sec, true, false,
						mProgressDialog);
				new MediaAttachTask(requestCode, data).execute();
			} else if (REQUEST_PROJECT_ACTIVITY == requestCode) {
				if (data != null) {
					ProjectInfo project = (ProjectInfo) data
							.getSerializableExtra("QPI SELECTED PROJECT LIST ID EXTRA NAME");
					if (project != null) {
						String oldProjectId = device.getProjectId();
						String projectId = project.getProjectId();
						device.setProjectId(projectId);
						String projectName = project.getProjectName();
						device.setProjectName(projectName);
						tvProjectName.setText(projectName);
						projectCode = project.getProjectCode();
						// Changing to a different project clears location and parent device, which
						// were picked within the old project. The first pick, with no previous
						// project, clears nothing.
						if (!AppUtils.isEmpty(oldProjectId)
								&& !oldProjectId.equals(projectId)) {
							// location
							device.setLocationId(null);
							device.setBuildingId(null);
							tvLocation.setText("");
							// parent device
							device.setParentId(null);
							device.setParentName(null);
							tvParentDevice.setText("");
						}
						// With a level already set, a default parent device is looked up for the
						// new project in the background.
						String deviceLevelId = device.getDeviceLevelId();
						if (!AppUtils.isEmpty(deviceLevelId)) {
							new Thread(new ParentDeviceLookup(deviceLevelId,
									device.getProjectId())).start();
						}
					}
				}
			} else if (REQUEST_CITY_ACTIVITY == requestCode) {
				if (data != null) {
					CityInfo city = (CityInfo) data
							.getSerializableExtra("CITY_SELECTED");
					if (city != null) {
						device.setCityId(city.getCityId());
						device.setCityName(city.getCityName());
						tvCity.setText(city.getCityName());
						cityCode = city.getCityCode();
					}
				}
			} else if (REQUEST_DEVICE_LEVEL_ACTIVITY == requestCode) {
				LevelPage devLevel = (LevelPage) data
						.getSerializableExtra("DEVICE_LEVEL_RESULT");
				if (devLevel != null) {
					String oldId = device.getDeviceLevelId();
					String deviceLevelId = devLevel.getLevelId();
					// The check uses the old id, so a first pick with oldId null keeps brand and
					// model.
					if (oldId != null && !oldId.equals(deviceLevelId)) {
						// clear brand and model, if device level is modified
						device.setBrandId(null);
						device.setBrandName(null);
						tvBrand.setText("");
						device.setModelId(null);
						device.setModelName(null);
						tvModel.setText("");

						// need to re-lookup the parent device if device level is
						// modified
						if (!AppUtils.isEmpty(device.getProjectId())) {
							new Thread(new ParentDeviceLookup(deviceLevelId,
									device.getProjectId())).start();
						}
					}
					// The new id is stored only after the comparison above, which needs the old
					// value.
					device.setDeviceLevelId(deviceLevelId);
					device.setDeviceLevelName(devLevel.getLevelName());
					tvDeviceLevel.setText(devLevel.getLevelName());
				}
			}
		}
	}

	@Override
	public void onLocationNameLoaded(String id, String name) {
		tvLocation.setText(name);
	}

	/**
	 * Inserts or updates the device row, then inserts relative-device and attachment rows. Any
	 * exception from the provider calls makes the result false, which onPostExecute reports with a
	 * failure message.
	 */
	private class SaveDeviceTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			// Without decoding, the code is built first on this background thread, since building
			// it queries three tables and every later step reads it.
			if (!shouldDecode) {
				String code = buildDeviceCode();
				device.setDeviceCode(code);
			}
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
			values.put("deviceConstructionContrator",
					device.getDeviceConstructionContrator());
			values.put("deviceContactPerson",
					device.getDeviceContactPerson());
			values.put("deviceContactPersonPhoneNumber",
					device.getDeviceContactPersonPhoneNumber());
			values.put("deviceInstallationTimes",
					device.getDeviceInstallationTime());
			values.put("deviceExpirationTime",
					device.getDeviceExpirationTime());
			// Every save marks the row as not yet synced with "0".
			values.put("sync", "0");
			String userId = QPIApplication.getPreference("userId", "");
			values.put("userId", userId);

			try {
				String deviceCode = device.getDeviceCode();
				String deviceNumber = device.getDeviceNumber();
				String queryString = "deviceCode=? AND userId=?";
				// The key matches the one DeviceLoadTask used: deviceCode in decoding mode,
				// deviceNumber otherwise.
				if (!shouldDecode) {
					queryString = "deviceNumber=? AND userId=?";
				}
				String[] whereArgs = null;
				if (shouldDecode) {
					whereArgs = new String[] { deviceCode, userId };
				} else {
					whereArgs = new String[] { deviceNumber, userId };
					// In non-decoding mode the generated code is written on update too, since it
					// changes when level, city or project change.
					values.put("deviceCode", device.getDeviceCode());
				}

				Cursor cursor = resolver.query(
						QPIPhoneProvider.DEVICE_URI, null, queryString,
						whereArgs, null);

				// The level breakdown, code and number are written only for a new row. An update
				// keeps the stored values of these columns.
				if (cursor.getCount() <= 0) {
					values.put("deviceName2", device.getDeviceName2());
					values.put("deviceNameCode", device.getDeviceNameCode());
					values.put("deviceLevelId2", device.getDeviceLevelId2());
					values.put("deviceChildName", device.getDeviceChildName());
					values.put("deviceChildNameCode",
							device.getDeviceChildNameCode());
					values.put("deviceChildId", device.getDeviceChildId());
					values.put("deviceCode", device.getDeviceCode());
					values.put("deviceNumber", device.getDeviceNumber());
					resolver.insert(
							QPIPhoneProvider.DEVICE_URI, values);
				} else {
					resolver.update(
							QPIPhoneProvider.DEVICE_URI, values,
							queryString, whereArgs);
				}
				cursor.close();

				// Each scanned code is inserted as a new row of type "1", linked by the device
				// code read above.
				if (relativeDevices != null && relativeDevices.size() > 0) {
					for (String code : relativeDevices) {
						ContentValues relativeDeviceValues = new ContentValues();
						relativeDeviceValues.put("relativeDeviceCode", code);
						relativeDeviceValues.put("relativeType", "1");
						relativeDeviceValues.put("deviceCode", deviceCode);
						relativeDeviceValues.put("userId", userId);
						relativeDeviceValues.put("sync", "0");
						resolver.insert(QPIPhoneProvider.RELATIVE_DEVICE_URI, relativeDeviceValues);
					}
				}

				// Attachments are linked by the device code in serverTaskDetailId, which is the
				// column AttachmentsLoadTask queries. Paths for which getMediaType returns 0 are
				// skipped. Paths containing "self_modified_" get doModified "1".
				if (attachments != null && attachments.size() > 0) {
					String userAccount = QPIApplication.getPreference("userAccount", "");
					for (int i = 0; i < attachments.size(); i++) {
						String path = attachments.get(i);
						int type = AppUtils.getMediaType(path);
						if (type != 0) {
							ContentValues attachValues = new ContentValues();
							attachValues.put("serverTaskDetailId",
									deviceCode);
							// 设备 巡检记录的附件类型
							attachValues.put("attachmentType",
									"DEVICE_RECORDING");
							attachValues.put("userAccount",
									userAccount);
							attachValues.put("localPath",
									path);
							attachValues.put("status",
									"3");
							attachValues.put("type",
									String.valueOf(type));
							attachValues.put("fileId",
									AppUtils.generateUuid());
							attachValues.put("size",
									"0");
							attachValues.put("doModified",
									path.contains("self_modified_") ? "1" : "0");
							resolver.insert(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
									attachValues);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		/**
		 * Builds levelPath-city/project-number, the same layout that parseQrCode reads. For
		 * example, level path "S-L2/L3", city "C", project "P" and number "N" give
		 * "S-L2/L3-C/P-N". City and project codes that are still empty are queried and kept in the
		 * activity fields.
		 */
		private String buildDeviceCode() {
			StringBuilder deviceCodeBuilder = new StringBuilder();
			String systemDeviceLevelCode = buildLevelPath(device.getDeviceLevelId());
			deviceCodeBuilder.append(systemDeviceLevelCode).append("-");
			if (AppUtils.isEmpty(projectCode)) {
				projectCode = queryProjectCode(device.getProjectId());
			}
			if (AppUtils.isEmpty(cityCode)) {
				cityCode = queryCityCode(device.getCityId());
			}
			// A code that could not be found stays empty, so a missing city gives a middle part of
			// "/P".
			deviceCodeBuilder.append(cityCode + "/" + projectCode).append("-")
					.append(deviceNumber);
			return deviceCodeBuilder.toString();
		}

		/**
		 * Returns the cityCode for the id, or "" when there is no row or the value is empty. The
		 * cursor is closed here.
		 */
		private String queryCityCode(String cityId) {
			String cityCode = "";

			String[] whereArgs = new String[1];
			whereArgs[0] = cityId;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver
					.query(QPIPhoneProvider.CITY_URI,
							new String[] { "cityId", "cityCode" },
							"cityId=?", whereArgs,
							null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					cityCode = cursor.getString(cursor
							.getColumnIndex("cityCode"));
					if (AppUtils.isEmpty(cityCode)) {
						cityCode = "";
					}
				}
				cursor.close();
			}
			return cityCode;
		}

		/**
		 * Returns the projectCode for the id, or "" when there is no row or the value is empty.
		 * The cursor is closed here.
		 */
		private String queryProjectCode(String projectId) {
			String projectCode = "";

			String[] whereArgs = new String[1];
			whereArgs[0] = projectId;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver
					.query(QPIPhoneProvider.PROJECT_TABLE_URI,
							new String[] { "projectId", "projectCode" },
							"projectId=?",
							whereArgs, null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					projectCode = cursor
							.getString(cursor
									.getColumnIndex("projectCode"));
					if (AppUtils.isEmpty(projectCode)) {
						projectCode = "";
					}
				}
				cursor.close();
			}
			return projectCode;
		}

		/**
		 * Walks up at most two parents from the given level. A top-level id gives its own code, a
		 * second-level id gives "top-second", a third-level id gives "top-second/third", and an
		 * unknown id gives "". For example, leaf L3 under L2 under S gives "L2/L3" first and then
		 * "S-L2/L3".
		 */
		private String buildLevelPath(String deviceLevelId) {
			String systemDeviceLevelCode = "";

			String[] whereArgs = new String[1];
			whereArgs[0] = deviceLevelId;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(QPIPhoneProvider.DEVICE_LEVEL_URI,
					null, "deviceLevelId=?",
					whereArgs, null);
			LevelPage deviceLevel = readDeviceLevel(cursor);

			if (deviceLevel != null) {
				String deviceLevelParentId = deviceLevel.getLevelParentId();
				systemDeviceLevelCode = deviceLevel.getLevelCode();
				if (!AppUtils.isEmpty(deviceLevelParentId)) {
					whereArgs = new String[1];
					whereArgs[0] = deviceLevelParentId;
					cursor = resolver.query(QPIPhoneProvider.DEVICE_LEVEL_URI,
							null,
							"deviceLevelId=?", whereArgs, null);
					deviceLevel = readDeviceLevel(cursor);
					if (deviceLevel != null) {
						String deviceLevelParentIdTmp = deviceLevel
								.getLevelParentId();
						String systemDeviceLevelCodeTmp = deviceLevel
								.getLevelCode();

						// The middle level has a parent, so the given level is third: "/" joins
						// second and third, and the top code is prefixed with "-".
						if (!AppUtils.isEmpty(deviceLevelParentIdTmp)) {
							String tmpCode = systemDeviceLevelCodeTmp;
							systemDeviceLevelCode = tmpCode + "/"
									+ systemDeviceLevelCode;
							whereArgs = new String[1];
							whereArgs[0] = deviceLevelParentIdTmp;
							cursor = resolver
									.query(QPIPhoneProvider.DEVICE_LEVEL_URI,
											null,
											"deviceLevelId=?", whereArgs, null);
							deviceLevel = readDeviceLevel(cursor);
							if (deviceLevel != null) {
								systemDeviceLevelCode = deviceLevel
										.getLevelCode()
										+ "-"
										+ systemDeviceLevelCode;
							}
						} else {
							// The parent is the top level, so the given level is second and is
							// joined as "top-second".
							String tmpCode = systemDeviceLevelCodeTmp;
							systemDeviceLevelCode = tmpCode + "-"
									+ systemDeviceLevelCode;
						}
					}
				}
			} else {
				systemDeviceLevelCode = "";
			}
			return systemDeviceLevelCode;
		}

		/**
		 * Reads the first row into a LevelPage and closes the cursor in every outcome. It returns
		 * null for a null or empty cursor.
		 */
		private LevelPage readDeviceLevel(Cursor cursor) {
			LevelPage d = null;
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					d = new LevelPage();
					d.setLevelCode(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelCode")));
					d.setLevelId(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelId")));
					d.setLevelName(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelName")));
					d.setLevelParentId(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelParentId")));
					cursor.close();
					return d;
				}
				cursor.close();
			}
			return null;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// RESULT_OK is set for the calling activity. The session lists are then emptied,
				// since removeAll with the list itself leaves it empty.
				QPIEquipmentInfoActivity.this.setResult(RESULT_OK);
				Toast.makeText(QPIEquipmentInfoActivity.this,
						R.string.device_save_successfully,
						Toast.LENGTH_LONG).show();
				if (attachments != null) {
					attachments.removeAll(attachments);
				}
				if (relativeDevices != null) {
					relativeDevices.removeAll(relativeDevices);
				}
			} else {
				Toast.makeText(QPIEquipmentInfoActivity.this, R.string.device_save_failed,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Loads the relative-device codes linked to a device code. The cursor is handed to the UI
	 * thread and closed there.
	 */
	private class RelativeDevicesLoadTask extends
			AsyncTask<Void, Void, Cursor> {
		private String deviceCode = null;

		public RelativeDevicesLoadTask(String deviceCode) {
			this.deviceCode = deviceCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String whereClause = "deviceCode=?";
			String[] whereArgs = new String[1];
			whereArgs[0] = deviceCode;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(
					QPIPhoneProvider.RELATIVE_DEVICE_URI, null, whereClause,
					whereArgs, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {

				String deviceCodes = "";
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String code = cursor
							.getString(cursor
									.getColumnIndex("relativeDeviceCode"));
					// Codes are joined with commas, for example rows A and B give "A,B".
					if (!AppUtils.isEmpty(code)) {
						if (!cursor.isFirst()) {
							deviceCodes += ",";
							deviceCodes += code;
						} else {
							deviceCodes = code;
						}
					}
					cursor.moveToNext();
				}

				tvRelativeDevice.setText(deviceCodes);

				// With no rows, the row is hidden in view mode but stays visible while editing, so
				// codes can still be scanned.
				if (cursor.getCount() <= 0) {
					if (!shouldEdit) {
						relativeDeviceLayout.setVisibility(View.GONE);
					}
				}
				cursor.close();
			}
		}

	}

	/**
	 * Queries attachments whose serverTaskDetailId equals the device code, as SaveDeviceTask
	 * stores them. AppUtils.renderAttachButtons then draws them into attachmentLayout with the
	 * shared click listener.
	 */
	private class AttachmentsLoadTask extends AsyncTask<Void, Void, Cursor> {

		private String deviceCode = null;
		private LayoutInflater inflater = null;

		public AttachmentsLoadTask(String deviceCode) {
			this.deviceCode = deviceCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String whereClause = "serverTaskDetailId=?";
			String[] whereArgs = new String[1];
			whereArgs[0] = deviceCode;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, whereClause, whereArgs,
					null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				if (inflater == null) {
					inflater = (LayoutInflater) QPIEquipmentInfoActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Looks the layout up again if the field was not set.
				if (attachmentLayout == null) {
					attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
				}
				AppUtils.renderAttachButtons(cursor, inflater,
						7, 4, listener,
						attachmentLayout, attachmentLayoutParent);

				// An empty result hides the attachment section in view mode only, so edit mode
				// keeps room for new media.
				if (cursor.getCount() <= 0) {
					if (!shouldEdit) {
						attachmentLayoutParent.setVisibility(View.GONE);
					}
				}

				cursor.close();
			}
		}
	}

	/**
	 * Finds the current user's row by code or number, depending on shouldDecode. A found row fills
	 * device, starts the location-name lookup and shows the record read-only. No row means a new
	 * device: the key is stored on device and the page opens straight in edit mode.
	 */
	private class DeviceLoadTask extends AsyncTask<Void, Void, Cursor> {

		private String deviceQrCode = null;

		public DeviceLoadTask(String deviceQrCode) {
			this.deviceQrCode = deviceQrCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String deviceCode = "deviceCode=? AND userId=?";
			if (!shouldDecode) {
				deviceCode = "deviceNumber=? AND userId=?";
			}
			// userId comes from preferences, "" when absent, so rows are looked up per user.
			String userId = QPIApplication.getPreference("userId", "");
			String[] whereArgs = { deviceQrCode, userId };

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(
					QPIPhoneProvider.DEVICE_URI, null, deviceCode,
					whereArgs, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					device.setDeviceNumber(cursor
							.getString(cursor
									.getColumnIndex("deviceNumber")));
					device.setDeviceCode(cursor
							.getString(cursor
									.getColumnIndex("deviceCode")));
					device.setCityId(cursor
							.getString(cursor
									.getColumnIndex("cityId")));
					device.setCityName(cursor
							.getString(cursor
									.getColumnIndex("cityName")));
					device.setDeviceName(cursor
							.getString(cursor
									.getColumnIndex("deviceName")));
					device.setDeviceDescription(cursor
							.getString(cursor
									.getColumnIndex("deviceDescription")));
					device.setDeviceLocation(cursor
							.getString(cursor
									.getColumnIndex("deviceLocation")));
					device.setParentId(cursor
							.getString(cursor
									.getColumnIndex("deviceParentId")));
					device.setParentName(cursor
							.getString(cursor
									.getColumnIndex("deviceParentName")));
					device.setDeviceLevelId(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelId")));
					device.setDeviceLevelName(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelName")));
					device.setBrandId(cursor
							.getString(cursor
									.getColumnIndex("brandId")));
					device.setBrandName(cursor
							.getString(cursor
									.getColumnIndex("brandName")));
					device.setModelId(cursor
							.getString(cursor
									.getColumnIndex("deviceModelId")));
					device.setModelName(cursor
							.getString(cursor
									.getColumnIndex("deviceModelName")));
					device.setProjectId(cursor
							.getString(cursor
									.getColumnIndex("projectId")));
					device.setProjectName(cursor
							.getString(cursor
									.getColumnIndex("projectName")));

					device.setDeviceLevelId2(cursor
							.getString(cursor
									.getColumnIndex("deviceLevelId2")));
					device.setDeviceName2(cursor
							.getString(cursor
									.getColumnIndex("deviceName2")));
					device.setDeviceNameCode(cursor
							.getString(cursor
									.getColumnIndex("deviceNameCode")));
					device.setDeviceChildId(cursor
							.getString(cursor
									.getColumnIndex("deviceChildId")));
					device.setDeviceChildName(cursor
							.getString(cursor
									.getColumnIndex("deviceChildName")));
					device.setDeviceChildNameCode(cursor
							.getString(cursor
									.getColumnIndex("deviceChildNameCode")));

					device.setBuildingId(cursor
							.getString(cursor
									.getColumnIndex("deviceAddressId")));
					device.setLocationId(cursor
							.getString(cursor
									.getColumnIndex("deviceSpot")));

					device.setDeviceConstructionContrator(cursor
							.getString(cursor
									.getColumnIndex("deviceConstructionContrator")));
					device.setDeviceContactPerson(cursor
							.getString(cursor
									.getColumnIndex("deviceContactPerson")));
					device.setDeviceContactPersonPhoneNumber(cursor
							.getString(cursor
									.getColumnIndex("deviceContactPersonPhoneNumber")));
					device.setDeviceInstallationTime(cursor
							.getString(cursor
									.getColumnIndex("deviceInstallationTimes")));
					device.setDeviceExpirationTime(cursor
							.getString(cursor
									.getColumnIndex("deviceExpirationTime")));

					// prefer the spot (282), fall back to the building (281)
					int naviType = 282;
					String naviId = device.getLocationId();
					if (AppUtils.isEmpty(naviId)) {
						naviId = device.getBuildingId();
						naviType = 281;
					}

					loadAddress(naviType, naviId);
					cursor.getString(cursor.getColumnIndex("sync"));
				}
				// Set before showDevice so that the redraw uses view mode.
				shouldEdit = false;
				showDevice(device);
			} else {
				shouldEdit = true;
				// The key is stored in the field that the save will later match on.
				if (shouldDecode) {
					device.setDeviceCode(deviceQrCode);
				} else {
					device.setDeviceNumber(deviceQrCode);
				}
				tvDeviceCode.setText(deviceQrCode);
				showDevice(null);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Turns returned media into files with AppUtils helpers off the UI thread, adds their paths to
	 * attachments, then adds one button per file to attachmentLayout on the UI thread.
	 */
	private class MediaAttachTask extends AsyncTask<Void, Void, Void> {
		private int requestCode = -1;
		private Intent data = null;
		private ArrayList<File> mediaFiles = null;
		private LayoutInflater inflater = null;

		public MediaAttachTask(int requestCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
			inflater = getLayoutInflater();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtils.showProgressDialogById(
					QPIEquipmentInfoActivity.this,
					R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... params) {
			mediaFiles = new ArrayList<File>();

			// The fileType extra replaces the request code, with default 0. Code 0 matches no
			// case, so such a result adds nothing.
			if (data != null) {
				requestCode = data
						.getIntExtra("fileType", 0);
			}

			switch (requestCode) {
			// 274 brings a list of photo paths under PHOTOS_KEY, each turned into a file. 275 and
			// 277 each give one file from the intent.
			case 274: {
				ArrayList<String> paths = data
						.getStringArrayListExtra("PHOTOS_KEY");
				if (paths != null && paths.size() > 0) {
					for (String tmpPath : paths) {
						File file = AppUtils.lockMediaFile(tmpPath);
						mediaFiles.add(file);
					}
				}
				break;
			}
			case 275: {
				File file = AppUtils.lockCapturedMedia(data);
				mediaFiles.add(file);
				break;
			}
			case 277: {
				File file = AppUtils.lockRecordedMedia(data);
				mediaFiles.add(file);
				break;
			}
			}

			// mediaFiles was assigned above, so only the size test matters. attachments is created
			// on first use.
			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachments == null) {
					attachments = new ArrayList<String>();
				}
				for (File file : mediaFiles) {
					attachments.add(file.getPath());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			AppUtils.dismissDialog(mProgressDialog);
			if (inflater == null) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			if (mediaFiles != null && mediaFiles.size() > 0) {
				if (attachmentLayoutParent.getVisibility() != View.VISIBLE) {
					attachmentLayoutParent.setVisibility(View.VISIBLE);
				}
				View v = null;
				for (File file : mediaFiles) {
					MediaAttachment attachment = new MediaAttachment();
					// The layout and attachment type follow the request code: photo 274 gives type
					// 272, video 275 gives 273, audio 277 gives 274. Photo paths containing
					// "self_modified_" use the modified-image layout.
					switch (requestCode) {
					case 274: {
						if (file.getPath().contains(
								"self_modified_")) {
							v = inflater
									.inflate(
											R.layout.image_attach_modified_button_downloaded,
											null);
						} else {
							v = inflater.inflate(R.layout.image_attach_button,
									null);
						}
						attachment.type = 272;
						break;
					}
					case 275: {
						v = inflater.inflate(R.layout.video_attach_button, null);
						attachment.type = 273;
						break;
					}
					case 277: {
						v = inflater.inflate(R.layout.audio_attach_button, null);
						attachment.type = 274;
						break;
					}

					}
					// A null file from the helpers gets no button. v is reset, so a later file
					// that matches no case cannot reuse the previous view.
					if (v != null && file != null) {
						attachment.mediaFile = file;
						v.setTag(attachment);
						v.setClickable(true);
						v.setOnClickListener(listener);
						attachmentLayout.addView(v);
						v = null;
					}
				}

				// With continuous shooting on, the camera is opened again after the photos are
				// added. This check runs once for each batch of added files.
				boolean shouldContinuousShooting = QPIApplication.sharedPreferences
						.getBoolean(
								"SHOULD_CONTINUOUS_SHOOTING",
								false);
				if (requestCode == 274
						&& shouldContinuousShooting) {
					AppUtils.takePhoto(QPIEquipmentInfoActivity.this,
							274);

				}
			}

			// References are dropped once the buttons are built.
			mediaFiles = null;
			data = null;
			inflater = null;

		}

	}

	/**
	 * Shared by the buttons from AppUtils.renderAttachButtons and from MediaAttachTask. The view's
	 * tag carries its MediaAttachment.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final MediaAttachment attachment = (MediaAttachment) v.getTag();
			if (attachment != null) {
				// Attachments with pathType 277 are fetched by fileId first. When the download
				// completes, the device is reloaded by its code or number, which redraws the attachments.
				// All other attachments are opened from the local path.
				if (attachment.pathType != 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							QPIEquipmentInfoActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(attachment.mediaFile.getPath(), 
							QPIEquipmentInfoActivity.this, mProgressDialog);
				} else if (attachment.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							QPIEquipmentInfoActivity.this, -1,
							R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener downloadListener = new DownloadListener() {

						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
							// Reloads with the key that matches the current mode: code when
							// decoding, number otherwise.
							new DeviceLoadTask(shouldDecode ? device.getDeviceCode()
									: device.getDeviceNumber()).execute();
						}
					};
					DownloadTask task = new DownloadTask(QPIEquipmentInfoActivity.this);
					task.setListener(downloadListener);
					task.execute(attachment.fileId);
				}
			}
		}
	};

	/**
	 * Maps a city code from the QR code to its id and name. No match leaves device unchanged.
	 */
	private class CityLookupTask extends AsyncTask<Void, Void, Cursor> {

		private String cityCode = null;

		public CityLookupTask(String cityCode) {
			this.cityCode = cityCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {

			String[] whereArgs = new String[1];
			whereArgs[0] = cityCode;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(QPIPhoneProvider.CITY_URI, null,
					"cityCode=?", whereArgs, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					String cityId = cursor
							.getString(cursor
									.getColumnIndex("cityId"));
					String cityName = cursor
							.getString(cursor
									.getColumnIndex("cityName"));
					tvCity.setText(cityName);
					device.setCityId(cityId);
					device.setCityName(cityName);
				}

				cursor.close();
			}
		}
	}

	/**
	 * Maps a project code from the QR code to its id and name. When no parent is set and the
	 * second-level id is known, it starts a default parent lookup. DeviceLevelLookupTask makes the
	 * same check, so whichever of the two sees both values may start it.
	 */
	private class ProjectLookupTask extends AsyncTask<Void, Void, Cursor> {

		private String projectCode = null;

		public ProjectLookupTask(String projectCode) {
			this.projectCode = projectCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {

			String[] whereArgs = new String[1];
			whereArgs[0] = projectCode;

			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver
					.query(QPIPhoneProvider.PROJECT_TABLE_URI,
							null,
							"projectCode=?", whereArgs, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					String projectId = cursor
							.getString(cursor
									.getColumnIndex("projectId"));
					String projectName = cursor
							.getString(cursor
									.getColumnIndex("projectName"));
					device.setProjectId(projectId);
					device.setProjectName(projectName);
					tvProjectName.setText(projectName);

					if (AppUtils.isEmpty(device.getParentId())
							&& !AppUtils.isEmpty(device.getDeviceLevelId2())) {
						if (!AppUtils.isEmpty(projectId)) {
							new Thread(new ParentDeviceLookup(
									device.getDeviceLevelId2(), projectId))
									.start();
						}
					}
				}

				cursor.close();
			}
		}
	}

	/**
	 * Resolves the level codes in order: the top code among rows without a parent, the second code
	 * under that id, then the third code under the second id. Results go straight into device from
	 * the background thread, and null is returned.
	 */
	private class DeviceLevelLookupTask extends
			AsyncTask<Void, Void, Cursor> {

		private String systemDeviceLevelCode = null;
		private String device2LevelCode = null;
		private String device3LevelCode = null;

		public DeviceLevelLookupTask(String systemDeviceLevelCode,
				String device2LevelCode, String device3LevelCode) {
			this.systemDeviceLevelCode = systemDeviceLevelCode;
			this.device2LevelCode = device2LevelCode;
			this.device3LevelCode = device3LevelCode;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			String deviceLevl1Id = null;
			String queryString = "deviceLevelCode =? AND (deviceLevelParentId IS NULL OR deviceLevelParentId='')";
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(
					QPIPhoneProvider.DEVICE_LEVEL_URI, null, queryString,
					new String[] { systemDeviceLevelCode }, null);

			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					String code = cursor.getString(cursor
							.getColumnIndex("deviceLevelCode"));
					String id = cursor.getString(cursor
							.getColumnIndex("deviceLevelId"));
					deviceLevl1Id = id;
					String name = cursor.getString(cursor
							.getColumnIndex("deviceLevelName"));
					device.setDeviceLevelId(id);
					device.setDeviceLevelName(name);
				}
				cursor.close();
			}

			// a missing parent id is matched as the text "null"
			String queryString2 = "deviceLevelCode =? AND deviceLevelParentId = ?";
			Cursor cursor2 = resolver.query(
					QPIPhoneProvider.DEVICE_LEVEL_URI, null, queryString2,
					new String[] { device2LevelCode, String.valueOf(deviceLevl1Id) },
					null);

			// falls back to the first level id when the second level is not found
			String deviceLevelId2 = deviceLevl1Id;
			if (cursor2 != null) {
				cursor2.moveToFirst();
				if (!cursor2.isAfterLast()) {
					String code = cursor2.getString(cursor2
							.getColumnIndex("deviceLevelCode"));
					String id = cursor2.getString(cursor2
							.getColumnIndex("deviceLevelId"));
					deviceLevelId2 = id;
					String name = cursor2.getString(cursor2
							.getColumnIndex("deviceLevelName"));
					device.setDeviceName2(name);
					device.setDeviceNameCode(code);
					device.setDeviceLevelId2(id);
				}
				cursor2.close();
			}
			// The third level is optional. Without it, the child fields stay as they were.
			if (!AppUtils.isEmpty(device3LevelCode)) {
				String queryString3 = "deviceLevelCode =? AND deviceLevelParentId = ?";
				Cursor cursor3 = resolver.query(
						QPIPhoneProvider.DEVICE_LEVEL_URI, null, queryString3,
						new String[] { device3LevelCode, String.valueOf(deviceLevelId2) },
						null);
				if (cursor3 != null) {
					cursor3.moveToFirst();
					if (!cursor3.isAfterLast()) {
						String code = cursor3
								.getString(cursor3
										.getColumnIndex("deviceLevelCode"));
						String id = cursor3
								.getString(cursor3
										.getColumnIndex("deviceLevelId"));
						String name = cursor3
								.getString(cursor3
										.getColumnIndex("deviceLevelName"));
						device.setDeviceChildName(name);
						device.setDeviceChildNameCode(code);
						device.setDeviceChildId(id);
					}
					cursor3.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			// The device name defaults to the most specific level name, child or else second
			// level. For example, with no third level the second-level name is used.
			String name = device.getDeviceName2();
			String childName = device.getDeviceChildName();
			if (AppUtils.isEmpty(childName)) {
				childName = name;
			}
			device.setDeviceName(childName);
			tvDeviceName.setText(childName);

			// A parent is looked up only when none is set yet and both the second-level id and the
			// project id are known.
			if (AppUtils.isEmpty(device.getParentId())) {
				String deviceLevelId2 = device.getDeviceLevelId2();
				String projectId = device.getProjectId();

				if (!AppUtils.isEmpty(deviceLevelId2)) {
					if (!AppUtils.isEmpty(projectId)) {
						new Thread(new ParentDeviceLookup(
								device.getDeviceLevelId2(), projectId)).start();
					}
				}
			}
		}
	}

	/**
	 * Runs on a plain thread. It queries the first matching equipment row for the user, level and
	 * project, then applies it on the UI thread, because applying it writes to tvParentDevice.
	 */
	private class ParentDeviceLookup implements Runnable {
		private String deviceLevelId = null;
		private String projectId = null;

		public ParentDeviceLookup(String deviceLevelId, String projectId) {
			this.deviceLevelId = deviceLevelId;
			this.projectId = projectId;
		}

		@Override
		public void run() {
			final DeviceInfo2 deviceInfo2 = queryParentDevice();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					applyParentDevice(deviceInfo2);
				}
			});
		}

		protected DeviceInfo2 queryParentDevice() {
			DeviceInfo2 d = null;

			ContentResolver resolver = getContentResolver();
			String userId = QPIApplication.getPreference("userId", "");
			String[] whereArgs = { userId };
			// userId is bound as an argument, while the level and project ids are placed into the
			// text of the clause.
			String queryString = "userId=? AND " + "(parentId IS NOT NULL)";
			if (!AppUtils.isEmpty(deviceLevelId)) {
				queryString += " AND eLevelId='"
						+ deviceLevelId + "' ";
			}
			if (!AppUtils.isEmpty(projectId)) {
				queryString += " AND projectId='"
						+ projectId + "' ";
			}

			String[] projection = new String[] { "deviceId",
					"deviceCode", "deviceName", "parentId" };

			// The sort string "_id LIMIT 1" returns at most the row with the lowest _id.
			Cursor cursor = resolver.query(
					QPIPhoneProvider.EQUIPMENT_INFOR_URI, projection,
					queryString, whereArgs, "_id LIMIT 1 ");

			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					d = (cursor.isAfterLast() == true ? null : new DeviceInfo2());
					if (d != null) {
						d.setDeviceId(cursor.getString(cursor
								.getColumnIndex("deviceId")));

						d.setDeviceCode(cursor.getString(cursor
								.getColumnIndex("deviceCode")));

						d.setDeviceName(cursor.getString(cursor
								.getColumnIndex("deviceName")));

						d.setParentId(cursor.getString(cursor
								.getColumnIndex("parentId")));
					}
				}
				cursor.close();
			}
			return d;
		}

		/**
		 * Uses the found row as the parent only when AppUtils.isEmpty reports its own parentId
		 * empty. The query already excludes NULL, so this means an empty value. Otherwise nothing
		 * changes.
		 */
		private void applyParentDevice(DeviceInfo2 d) {
			if (d != null) {
				String parentId = d.getParentId();
				if (AppUtils.isEmpty(parentId)) {
					device.setParentId(d.getDeviceId());
					device.setParentName(d.getDeviceName());
					tvParentDevice.setText(d.getDeviceName());
				}
			}
		}
	}
}
