/*
 * Shows one inspection task passed in the launching Intent and lets the user scan codes, hand the
 * task over, choose helper staff and keep a material order tied to the task. onCreate reads the
 * task and user preferences, showLoading binds the views and loads the locally saved order row,
 * then loadMaterials turns that row's goods JSON into StoreGoodInfor items on a background thread,
 * while fillTaskDetail fills the header fields. mGoodInfos and mMaterialNumberMap are shared by
 * the adapter, the JSON builders and removeEmptyGoods, all keyed by store ID followed by good ID.
 * Every quantity change is written back to the local order table through updateGoodOrder.
 * submitGoodsOrder uploads the order and stores either a synced flag or the shortage list it gets
 * back.
 */
package com.talvifen.equipment.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.maintain.ui.ChooseMaterialStoreActivity;
import com.talvifen.maintain.ui.CurrentManActivity;
import com.talvifen.maintain.ui.NumberVariateView;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.ui.customviews.MessageDialog;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentInspectDetailActivity extends PNBaseActivity implements View.OnClickListener {
	private TextView tvTitle = null;
	private TextView inspectNumber = null;
	private TextView inspectStatus = null;
	private TextView inspectProject = null;
	private TextView inspectPeople = null;
	private TextView startTime = null;
	private TextView endTime = null;
	private TextView ruleName = null;
	private LinearLayout attachmentLayout = null;
	private TextView relayClick = null;
	private TextView lookClick = null;
	private TextView scanClick = null;
	private LinearLayout relayArea = null;
	private TextView relaySubTime = null;
	private TextView relaySubMen = null;
	private TextView relayFolMen = null;
	private InspectTask mTask;
	/**
	 * Read from the "mTaskCategory" extra, where getInt gives 0 if the key is absent;
	 * handleScanResult uses it only to choose the wrong-task message (1 or 2) and shows none for
	 * any other value.
	 */
	private int mTaskCategory;
	private static final int REQUEST_SUNDEVICE_CODE = 17;
	private static final int REQUEST_EQUIP_RELAY_CODE = 18;
	private TextView mTvmaterial = null;
	private TextView mTvpeople = null;
	private View mRightMaterialArrow = null;
	private View mRightPeopleArrow = null;
	private List<StoreGoodInfor> mGoodInfos = new ArrayList<StoreGoodInfor>();
	/**
	 * Quantity per material, keyed by the store ID followed by the good ID (store "s1" and good
	 * "g9" give "s1g9"); the shortage lists, the adapter and buildGoodsInfoJson build the key the
	 * same way, so any change to the key must be made in every place.
	 */
	private Map<String, Integer> mMaterialNumberMap = new HashMap<String, Integer>();
	/**
	 * These three lists are parallel: index i in each describes the same shortage entry, so a
	 * removal must take the same index from all three, as onLimitReached does.
	 */
	private List<String> mShortGoodIds = new ArrayList<String>();	//缺料商品ID列表
	private List<Integer> mShortGoodNumbers = new ArrayList<Integer>();	//缺料商品数量列表
	private List<String> mShortGoodInfos = new ArrayList<String>();	//缺料商品信息列表
	/**
	 * Helper staff parsed from the help-user JSON, leaving out entries whose type is "1"; sent to
	 * CurrentManActivity as the current selection.
	 */
	private ArrayList<UserInfo2> mAddPeopleList = new ArrayList<UserInfo2>();
	/**
	 * Set before submitGoodsOrder starts and cleared in its onPostExecute, so further taps on the
	 * confirm dialog cannot start a second upload while one is running.
	 */
	private boolean isUploadGoodsOrder = false;
	
	private ListView mMaterialListView;
	private MaterialAdapter mMaterialAdapter;
	private String mUserId = null;
	private String mUserName = null;
	private String taskid = null;
	private View mFootView;
	private View mRepairMaterialButtonView;
	private View mRepairMaterialContentView;
	private String mGoodInfor;
	/**
	 * When true the footer is hidden and loadMaterials removes the material and people click
	 * handlers once loading ends.
	 */
	private boolean mViewOnly = false;
	private static final int REQUEST_REPAIR_MATERIAL = 1;
	private static final int REQUEST_STAFF = 2;
	private TextView mTvInspectCheckedDevice;
	private TextView mTvEquipAmount;
	private TextView mTvRealitySamplerate;
	private TextView mTvStandardSampleRate;
	/**
	 * Device count from InspectTaskUtils, set in fillTaskDetail; handleScanResult lets a location
	 * scan go ahead when it is zero even if no standard exists.
	 */
	private int deviceNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspect_detail);
		SysApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// mTask is null when the extra is missing; fillTaskDetail then leaves the header empty and
		// handleScanResult shows a wrong-task message.
		mTask = (InspectTask) intent.getSerializableExtra("inspectDetail");
		mTaskCategory = intent.getExtras().getInt("mTaskCategory");
		mViewOnly = intent.getBooleanExtra("mViewOnly", false);
		mUserId = QPIApplication.getPreference("userId", "");
		mUserName = QPIApplication.getPreference("userName", "");
		// taskid must be set before showLoading, because loadGoodOrder looks up the order row by
		// taskid and user.
		taskid = (mTask == null ? null : mTask.getTaskId());
		// Created once here and reused by submitGoodsOrder as its progress dialog.
		dialog = new ProgressDialog(this);
		// showLoading must come first: it binds the views that fillTaskDetail writes to.
		showLoading();
		fillTaskDetail();
	}
	
	private void showLoading() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.inspect_task_detail);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		inspectNumber = (TextView) findViewById(R.id.inspect_number_value);
		inspectStatus = (TextView) findViewById(R.id.inspect_status_value);
		inspectProject = (TextView) findViewById(R.id.inspect_project_value);
		inspectPeople = (TextView) findViewById(R.id.inspect_people_value);
		startTime = (TextView) findViewById(R.id.inspect_starttime_value);
		endTime = (TextView) findViewById(R.id.inspect_endtime_value);
		ruleName = (TextView) findViewById(R.id.inspect_rulename_value);
		mTvEquipAmount = (TextView) findViewById(R.id.sun_equipamount_value);
		mTvStandardSampleRate = (TextView) findViewById(R.id.standard_samplerate_value);
		mTvInspectCheckedDevice = (TextView) findViewById(R.id.checkeddevice_value);
		mTvRealitySamplerate = (TextView) findViewById(R.id.reality_samplerate_value);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		attachmentLayout.setVisibility(View.GONE);
		relayClick = (TextView) findViewById(R.id.relay_detail);
		relayClick.setOnClickListener(this);
		lookClick = (TextView) findViewById(R.id.look);
		lookClick.setOnClickListener(this);
		scanClick = (TextView) findViewById(R.id.scan);
		scanClick.setOnClickListener(this);
		relayArea = (LinearLayout) findViewById(R.id.relay_area);
		relaySubTime = (TextView) findViewById(R.id.relay_subtime);
		relaySubMen = (TextView) findViewById(R.id.relay_subman);
		relayFolMen = (TextView) findViewById(R.id.relay_folname);
		mFootView = findViewById(R.id.inspect_foot_layout);
		mTvmaterial = (TextView)findViewById(R.id.inspect_material_value);
		mTvpeople = (TextView)findViewById(R.id.inspect_assist_people_value);
		mRightMaterialArrow = findViewById(R.id.ib_material);
		mRightPeopleArrow = findViewById(R.id.ib_assist_people);
		mRepairMaterialContentView = findViewById(R.id.view_repair_material);
		mRepairMaterialButtonView = findViewById(R.id.button_repair_material);
		mMaterialListView = (ListView) findViewById(R.id.list_material);
		
		findViewById(R.id.view_repair_material_add).setOnClickListener(this);
		findViewById(R.id.view_repair_material_confirm).setOnClickListener(this);
		
		//初始化物料信息
		loadGoodOrder();
		loadMaterials();
		
		if (mViewOnly) {
			mFootView.setVisibility(View.GONE);
		} else {
			mFootView.setVisibility(View.VISIBLE);
		}
		// The material text opens the chooser only for task state "0", or for category 2 tasks in
		// state "2"; loadMaterials' onPostExecute sets this listener again later, based on whether
		// any materials were found.
		if (mTask != null && ("0".equals(mTask.getTaskState()) || (2 == mTask.getTaskCategory() && "2".equals(mTask.getTaskState())))) {
			mTvmaterial.setOnClickListener(this);
			mRightMaterialArrow.setVisibility(View.VISIBLE);
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}
	
	private void fillTaskDetail() {
		if (mTask != null) {
			taskid = mTask.getTaskId();
			inspectNumber.setText(mTask.getTaskId());
			// Only state "1" shows as finished; every other value, null included, shows as undone.
			inspectStatus.setText("1".equals(mTask.getTaskState()) ? getString(R.string.finished) : getString(R.string.undone));
			inspectProject.setText(mTask.getProjectName());
			// 人员显示
			inspectPeople.setText(mTask.getCurrName());
			startTime.setText(mTask.getFullStartDate());
			endTime.setText(mTask.getFullEndDate());

			ruleName.setText(mTask.getRuleName());

			mTvStandardSampleRate.setText(mTask.getStandardSampleRate() + "%");
			// The return value is ignored; the two counts below are read right after through
			// InspectTaskUtils' static getters.
			InspectTaskUtils.isTaskCompleted(mTask, this);
			deviceNum = InspectTaskUtils.getSunAmount();
			int checkedCount = InspectTaskUtils.getCheckedAmount();
			mTvEquipAmount.setText(deviceNum + getString(R.string.equip_number));
			mTvInspectCheckedDevice.setText(checkedCount + getString(R.string.equip_number));
			// Integer percentage, truncated: 7 of 9 devices checked gives 700 / 9 = 77%, and zero
			// devices shows 0% so there is no division by zero.
			mTvRealitySamplerate.setText((deviceNum == 0 ? 0 : ((checkedCount * 100 / deviceNum))) + "%");
			// Only the user who currently holds the task sees the relay action; mUserId defaults
			// to "" from preferences, so equals is never called on null.
			if (mUserId.equals(mTask.getCurrId())) {
				relayClick.setVisibility(View.VISIBLE);
			} else {
				relayClick.setVisibility(View.GONE);
			}
			// Each array entry whose type is not "1" becomes a UserInfo2, with its rate passed
			// through AppUtils.yuanToFen, and its name is added with a trailing comma, so helpers
			// A and B give "A,B,". A parse error is swallowed after the list was cleared, which
			// leaves only the entries added before it and the text unchanged.
			String helpUserInfo = mTask.getHelpUserInfo();
			try {
				if (!AppUtils.isEmpty(helpUserInfo)) {
					mAddPeopleList.clear();
					String name = "";
					JSONArray array = new JSONArray(helpUserInfo);
					for (int i = 0; i < array.length(); i++) {
						UserInfo2 userInfo = new UserInfo2();
						if (!"1".equals(array.getJSONObject(i).optString("type"))) {
							userInfo.setUserId(array.getJSONObject(i).optString("userId"));
							userInfo.setUserName(array.getJSONObject(i).optString("userName"));
							userInfo.setPercent(AppUtils.yuanToFen(array.getJSONObject(i).optString("rate")));
							name = name + array.getJSONObject(i).optString("userName") + ",";
							mAddPeopleList.add(userInfo);
						}
					}
					mTvpeople.setText(name);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The first five branches compare the clicked view by identity; the last two match it by
		// resource ID.
		if (v == lookClick) {
			Intent intent = new Intent();
			intent.setClass(EquipmentInspectDetailActivity.this, InspectScanEquipListActivity.class);
			intent.putExtra("mTaskId", mTask.getTaskId());
			startActivity(intent);
		} else if (v == scanClick) {
			Intent intent = new Intent(this, CaptureActivity.class);
			// 409 is the request code that onActivityResult checks to read the "barcoderesult"
			// extra.
			startActivityForResult(intent, 409);
		} else if (v == relayClick) {
			Intent intent = new Intent(this, InspectRelayActivity.class);
			intent.putExtra("task", mTask);
			startActivityForResult(intent, REQUEST_EQUIP_RELAY_CODE);
		} else if (v == mTvmaterial) {
			Intent intent = new Intent(this, ChooseMaterialStoreActivity.class);
			intent.setAction("fromWeb");
			// The current selection is passed so the chooser starts from it; the new selection
			// comes back under REQUEST_REPAIR_MATERIAL. The cast works because mGoodInfos is
			// always created as an ArrayList.
			intent.putParcelableArrayListExtra("selectGoods", (ArrayList<? extends Parcelable>) mGoodInfos);
			intent.putExtra("repairOrderId", mTask.getTaskId());
			intent.putExtra("projectId", mTask.getProjectId());
			startActivityForResult(intent, REQUEST_REPAIR_MATERIAL);
		} else if (v == mTvpeople) {
			Intent intent = new Intent(this, CurrentManActivity.class);
			intent.putExtra("projectId", mTask.getProjectId());
			intent.putExtra("repairOrderId", mTask.getTaskId());
			// The existing helper list is passed so CurrentManActivity can show it; the reply
			// comes back as the "peopleOrderList" extra under REQUEST_STAFF.
			intent.putExtra("selectedList", mAddPeopleList);
			startActivityForResult(intent, REQUEST_STAFF);
		} else if (v.getId() == R.id.view_repair_material_add) {// 添加维修物料线上订单
			// 打开物料选择界面
			Intent intent = new Intent(this, ChooseMaterialStoreActivity.class);
			intent.setAction("fromWeb");
			intent.putParcelableArrayListExtra("selectGoods", (ArrayList<? extends Parcelable>) mGoodInfos);
			intent.putExtra("repairOrderId", taskid);
			intent.putExtra("projectId", mTask.getProjectId());
			startActivityForResult(intent, REQUEST_REPAIR_MATERIAL);
		} else if (v.getId() == R.id.view_repair_material_confirm) {// 确认提交物料
			// Zero-quantity items are dropped first, and the local order row is rewritten only
			// when some were removed, so the stored JSON matches the list before the user
			// confirms.
			int size = mGoodInfos.size();
			removeEmptyGoods(null);
			if(size != mGoodInfos.size()) {
				updateGoodOrder(taskid, null);
			}

			// 提醒确认所有物料的添加或删除
			new MessageDialog(this, getString(R.string.confirm_before_commit),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag blocks a second upload when the dialog's button is tapped
							// again before the first one ends.
							if(!isUploadGoodsOrder) {
								isUploadGoodsOrder = true;
								submitGoodsOrder();
							}
						}
					}).show();
		}
	}

	/**
	 * 查询本地保存的订单的基本信息 和缺料商品列表
	 */
	private void loadGoodOrder() {
		// Only the first matching row is read. With no row, mGoodInfor keeps its previous value
		// while the three shortage lists are still cleared below.
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
				"taskId=? AND userId=?", new String[] { taskid, mUserId }, null);
		String shortIds = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mGoodInfor = cursor.getString(cursor.getColumnIndex("goodsInfo"));
				shortIds = cursor.getString(cursor.getColumnIndex("shortIds"));
			}
			cursor.close();
		}
		mShortGoodIds.clear();
		mShortGoodNumbers.clear();
		mShortGoodInfos.clear();
		// Each shortage entry holds goodId, availNumber and houseId; the key houseId + goodId
		// matches the mMaterialNumberMap key, an empty availNumber counts as 0, and a
		// JSONException stops parsing at the bad entry and keeps the entries before it.
		if (!AppUtils.isEmpty(shortIds)) {
			try {
				JSONArray array = new JSONArray(shortIds);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String goodId = obj.getString("goodId");
					String availNumber = obj.getString("availNumber");
					String houseId = obj.getString("houseId");
					mShortGoodIds.add(houseId + goodId);
					mShortGoodNumbers.add(AppUtils.isEmpty(availNumber) ? 0 : Integer.valueOf(availNumber));
					mShortGoodInfos.add(obj.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored in both blocks of this method.
		if (RESULT_OK == resultCode) {
			if (requestCode == 409) {
				Bundle b = data.getExtras();
				String result = b.getString("barcoderesult");
				handleScanResult(result);
			} else if (requestCode == REQUEST_SUNDEVICE_CODE) {

			} else if (REQUEST_EQUIP_RELAY_CODE == requestCode) {
				// A successful relay means the task has been handed on, so the detail screen
				// closes.
				Toast.makeText(this, getString(R.string.relay_success),
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (REQUEST_REPAIR_MATERIAL == requestCode) {// 选择物料返回刷新维修物料
				// Reloads the shortage lists from the stored row before the returned selection
				// replaces mGoodInfos.
				loadGoodOrder();
				if (data != null) {
					mGoodInfos.clear();
					ArrayList<StoreGoodInfor> goodInfors = data
							.getParcelableArrayListExtra("selectGoods");
					if (goodInfors != null) {
						mGoodInfos.addAll(goodInfors);
					}
					if (mMaterialAdapter == null) {
						mMaterialAdapter = new MaterialAdapter(this, mGoodInfos);
						mMaterialListView.setAdapter(mMaterialAdapter);
					} else {
						mMaterialAdapter.notifyDataSetChanged();
					}
					// Newly chosen goods start at quantity 1, while keys already present keep
					// their value, so a good already at 3 stays at 3; entries for goods that were
					// deselected stay in the map.
					for (StoreGoodInfor goodInfor : mGoodInfos) {
						if (!mMaterialNumberMap.containsKey(goodInfor.getStoreId() + goodInfor.getGoodId())) {
							mMaterialNumberMap.put(goodInfor.getStoreId() + goodInfor.getGoodId(), 1);
						}
					}
					// 判断有无物料显示对应布局
					if (mGoodInfos.size() == 0) {
						mTvmaterial.setOnClickListener(this);
						mRightMaterialArrow.setVisibility(View.VISIBLE);
						mRepairMaterialContentView.setVisibility(View.GONE);
						mTvmaterial.setText("无");
					} else {
						mTvmaterial.setOnClickListener(null);
						mRightMaterialArrow.setVisibility(View.GONE);
						mRepairMaterialContentView.setVisibility(View.VISIBLE);
						mTvmaterial.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
					}
					// Whether a row exists for this task and user decides between updating it and
					// inserting a new order row.
					boolean isLocalExists = false;
					Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
							"taskId=? AND userId=?", new String[] { taskid, mUserId }, null);
					if (cursor != null) {
						isLocalExists = cursor.getCount() > 0;
						cursor.close();
					}
					if (isLocalExists) {// 更新订单
						updateGoodOrder(taskid, null);
					} else {// 生成新订单
						insertGoodOrder(null);
					}
				}
			}
		}
		// The staff result is handled outside the block above and parsed the same way as in
		// fillTaskDetail; the raw string is stored on the task and saved through
		// updateHelpUserInfo even when parsing fails.
		if(RESULT_OK == resultCode && requestCode == REQUEST_STAFF && data != null) {
			String peoples = (String) data.getSerializableExtra("peopleOrderList");
			mTask.setHelpUserInfo(peoples);
			try {
				if (!AppUtils.isEmpty(peoples)) {
					mAddPeopleList.clear();
					String name = "";
					JSONArray array = new JSONArray(peoples);
					for (int i = 0; i < array.length(); i++) {
						UserInfo2 userInfo = new UserInfo2();
						if (!"1".equals(array.getJSONObject(i).optString("type"))) {
							userInfo.setUserId(array.getJSONObject(i).optString("userId"));
							userInfo.setUserName(array.getJSONObject(i).optString("userName"));
							userInfo.setPercent(AppUtils.yuanToFen(array.getJSONObject(i).optString("rate")));
							name = name + array.getJSONObject(i).optString("userName") + ",";
							mAddPeopleList.add(userInfo);
						}
					}
					mTvpeople.setText(name);
				}
			} catch (Exception e) {
			}
			updateHelpUserInfo(peoples);
		}
	}

	/**
	 * The provider update runs on a plain background thread and logs how many task rows for this
	 * user and task were changed.
	 */
	private void updateHelpUserInfo(final String peoples) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("helpUserInfo", peoples);
				int count = getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values,
						"userId=? AND taskId=?", new String[] { mUserId, taskid });
				NoticeLogger.info("影响了" + count + "条");
			}
		}).start();
	}


	/**
	 * 根据物料商品ID查询出物料信息
	 */
	private void loadMaterials() {
		// Entries in the stored goods JSON that share a house and good are added together, so
		// numbers 2 and 3 for the same key become 5. housesMap records each distinct house per
		// good in the order first seen, and that order decides which house the main item gets.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// The shared collections are cleared and refilled off the main thread; the adapter
				// hears about it only in onPostExecute.
				mMaterialNumberMap.clear();	//保存物料对应的数量
				mGoodInfos.clear();
				if(!AppUtils.isEmpty(mGoodInfor)) {
					List<String> goodIds = new ArrayList<String>();	//物料商品ID列表
					List<String> houseIds = new ArrayList<String>();	//仓库ID列表
					Map<String, List<String>> housesMap = new HashMap<String, List<String>>();	//物料对应仓库
					Map<String, StoreGoodInfor> storesMap = new HashMap<String, StoreGoodInfor>();	//仓库信息
					try {
						JSONArray array = new JSONArray(mGoodInfor);
						for(int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							String goodId = obj.getString("goodId");
							String number = obj.getString("number");
							String houseId = obj.getString("houseId");
							if (mMaterialNumberMap.containsKey(houseId + goodId)) {
								mMaterialNumberMap.put(houseId + goodId, mMaterialNumberMap.get(houseId + goodId) + Integer.valueOf(number));
							} else {
								mMaterialNumberMap.put(houseId + goodId, Integer.valueOf(number));
								List<String> hoIds = housesMap.get(goodId);
								if (hoIds == null) {
									hoIds = new ArrayList<String>();
								}
								hoIds.add(houseId);
								housesMap.put(goodId, hoIds);
								if (!goodIds.contains(goodId)) {
									goodIds.add(goodId);
								}
								if (!houseIds.contains(houseId)) {
									houseIds.add(houseId);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// storesMap maps each store ID to a StoreGoodInfor holding only the store ID
					// and name, used below to label each item's house.
					if(houseIds.size() > 0) {
						Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, null,
								"storeId IN (" + AppUtils.joinQuoted(houseIds) + ")", null, null);
						if(cursor != null) {
							cursor.moveToPosition(-1);
							StoreGoodInfor goodInfor;
							while (cursor.moveToNext()) {
								goodInfor = new StoreGoodInfor();
								String storeId = cursor.getString(cursor.getColumnIndex("storeId"));
								goodInfor.setStoreId(storeId);
								goodInfor.setStoreName(cursor.getString(cursor.getColumnIndex("storeName")));
								storesMap.put(storeId, goodInfor);
							}
							cursor.close();
						}
					}
					// Each inventory row gives one list item per house: the first house fills the
					// row's own object and each further house gets a copy, so good g stored in
					// houses h1 and h2 becomes two items keyed "h1g" and "h2g".
					Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, null,
							"goodId IN (" + AppUtils.joinQuoted(goodIds) + ")", null, null);
					if(cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							StoreGoodInfor goodInfor = new StoreGoodInfor();
							String goodId = cursor.getString(cursor.getColumnIndex("goodId"));
							goodInfor.setGoodId(goodId);
							String goodNo = cursor.getString(cursor.getColumnIndex("goodNo"));
							goodInfor.setGoodNo(goodNo);
							String goodName = cursor.getString(cursor.getColumnIndex("goodName"));
							goodInfor.setGoodName(goodName);
							String categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
							goodInfor.setCategoryId(categoryId);
							String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
							goodInfor.setCategoryName(categoryName);
							String place = cursor.getString(cursor.getColumnIndex("place"));
							goodInfor.setPlace(place);
							String standard = cursor.getString(cursor.getColumnIndex("standard"));
							goodInfor.setStandard(standard);
							String comments = cursor.getString(cursor.getColumnIndex("comments"));
							goodInfor.setComments(comments);
							String unit = cursor.getString(cursor.getColumnIndex("unit"));
							goodInfor.setUnit(unit);
							String price = cursor.getString(cursor.getColumnIndex("price"));
							goodInfor.setPrice(price);
							// Moving the cursor here is fine because every column value for this
							// row has already been read into locals.
							cursor.moveToNext();
							mGoodInfos.add(goodInfor);
							List<String> hoIds = housesMap.get(goodInfor.getGoodId());
							if(hoIds.size() > 0) {
								goodInfor.setStoreId(hoIds.get(0));
								goodInfor.setStoreName(storesMap.get(hoIds.get(0)).getStoreName());
								// 标记上面只缺料未提交的物料
								if(mShortGoodIds.size() > 0) {
									int index = mShortGoodIds.indexOf(goodInfor.getStoreId() + goodId);
									if(index > -1) {
										goodInfor.setGoodNumber(mShortGoodNumbers.get(index) + "");
									}
								}
							}
							for(int i = 1; i < hoIds.size(); i++) {
								StoreGoodInfor g = storesMap.get(hoIds.get(i));

								StoreGoodInfor tmp = new StoreGoodInfor();
								tmp.setGoodId(goodId);
								tmp.setGoodNo(goodNo);
								tmp.setGoodName(goodName);
								tmp.setCategoryId(categoryId);
								tmp.setCategoryName(categoryName);
								tmp.setPlace(place);
								tmp.setStandard(standard);
								tmp.setComments(comments);
								tmp.setUnit(unit);
								tmp.setPrice(price);
								tmp.setStoreId(g.getStoreId());
								tmp.setStoreName(g.getStoreName());
								if(mShortGoodIds.size() > 0) {	// 不为0说明有缺料物料被标记，做缺料标记
									int index = mShortGoodIds.indexOf(tmp.getStoreId() + goodId);
									if(index > -1) {
										tmp.setGoodNumber(mShortGoodNumbers.get(index) + "");
									}
								}
								mGoodInfos.add(tmp);
							}
						}
						cursor.close();
					}
				
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(mGoodInfos.size() > 0) {
					if(mMaterialAdapter == null) {
						mMaterialAdapter = new MaterialAdapter(EquipmentInspectDetailActivity.this, mGoodInfos);
						// The adapter is created only once. If the stored order is already synced
						// ("isSyncStatus" is "1"), the list becomes read-only and the add and
						// confirm buttons are hidden.
						boolean isLocalExists = false;
						Cursor cursor = getContentResolver().query(
								QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
								"taskId=? AND userId=?",
								new String[] { taskid, mUserId }, null);
						if (cursor != null) {
							isLocalExists = cursor
									.moveToFirst() ? "1"
											.equals(cursor
													.getString(cursor
															.getColumnIndex("isSyncStatus"))) : false;
							cursor.close();
						}
						// 订单已经提交,不能修改
						if (isLocalExists) {
							mMaterialAdapter.setCanModified(false);
							mRepairMaterialButtonView.setVisibility(View.GONE);
						}
						mMaterialListView.setAdapter(mMaterialAdapter);
					} else {
						mMaterialAdapter.notifyDataSetChanged();
					}
					// Any task state other than "0" also locks the list, and this check runs on
					// every load, whether or not the adapter was just created.
					if(!"0".equals(mTask.getTaskState())){
						mMaterialAdapter.setCanModified(false);
						mRepairMaterialButtonView.setVisibility(View.GONE);
					}
					mTvmaterial.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
					mRepairMaterialContentView.setVisibility(View.VISIBLE);
					
					mTvmaterial.setOnClickListener(null);
					mRightMaterialArrow.setVisibility(View.GONE);
				} else {
					mTvmaterial.setText("无");
					mRepairMaterialContentView.setVisibility(View.GONE);
					
					mTvmaterial.setOnClickListener(EquipmentInspectDetailActivity.this);
					mRightMaterialArrow.setVisibility(View.VISIBLE);
				}
				// View-only mode is applied last, so it overrides the listeners and arrows set
				// above.
				if(mViewOnly){
					mTvmaterial.setOnClickListener(null);
					mTvpeople.setOnClickListener(null);
					mRightPeopleArrow.setVisibility(View.GONE);
					mRightMaterialArrow.setVisibility(View.GONE);
				}
			};
		}.execute();
	}

	/**
	 * 内部类，商品列表的适配器
	 */
	class MaterialAdapter extends BaseAdapter {

		private Context mContext;
		/**
		 * This is the activity's own mGoodInfos list, not a copy, so removals made by the activity
		 * show here after notifyDataSetChanged.
		 */
		private List<StoreGoodInfor> goodInfos;
		/**
		 * Switches each row between the editable NumberVariateView and plain number text.
		 */
		private boolean isCanModified = true;	//是否可修改物料

		public MaterialAdapter(Context context, List<StoreGoodInfor> goodInfors) {
			this.mContext = context;
			this.goodInfos = goodInfors;
		}

		public void setCanModified(boolean isCanModified) {
			this.isCanModified = isCanModified;
		}

		@Override
		public int getCount() {
			return goodInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return goodInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.view_order_finish_service_item, null);
				mHolder = new ViewHolder();
				mHolder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				mHolder.numberVariateView = (NumberVariateView) convertView
						.findViewById(R.id.numberVariateView);
				mHolder.numberText = (TextView) convertView
						.findViewById(R.id.tv_number);
				mHolder.descriptionText = (TextView) convertView
						.findViewById(R.id.tv_description);
				convertView.setTag(mHolder);
				// The four-character limit is set only when a row view is first inflated; recycled
				// views keep it.
				mHolder.numberVariateView.setMaxLength(4);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			if(isCanModified) {
				mHolder.numberVariateView.setVisibility(View.VISIBLE);
				mHolder.numberText.setVisibility(View.GONE);
			} else {
				mHolder.numberVariateView.setVisibility(View.GONE);
				mHolder.numberText.setVisibility(View.VISIBLE);
			}

			final StoreGoodInfor goodInfor = goodInfos.get(position);

			// A remark appears only when editing is allowed and the stock left is below the chosen
			// quantity: stock 2 with quantity 5 shows it, and quantity 2 hides it.
			boolean isNeedRemark = false;	//是否需要备注
			if(isCanModified && !AppUtils.isEmpty(goodInfor.getGoodNumber())) {
				int shortNumber = Integer.valueOf(goodInfor.getGoodNumber());
				Integer currentNumber = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
				isNeedRemark = shortNumber < (currentNumber == null ? 0 : currentNumber);
			}
			if(isNeedRemark) {
				mHolder.descriptionText.setVisibility(View.VISIBLE);
			} else {
				mHolder.descriptionText.setVisibility(View.GONE);
			}
			mHolder.nameText.setText(goodInfor.getGoodName()
					+ (AppUtils.isEmpty(goodInfor.getStandard()) ? "" : goodInfor.getStandard()));

			mHolder.numberText.setText(String.valueOf(mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId())));

			Integer number = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
			if(number == null) {
				number = 0;
			}

			mHolder.numberVariateView.setNumber(number);

			// Rows are recycled, so the listener is replaced on every bind and captures this
			// bind's position and item.
			mHolder.numberVariateView.setOnNumberVariateListener(new NumberVariateView.NumberVariateListener() {
				@Override
				public void onValueChanged(int value) {
					Integer number = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
					if (number == null) {
						number = 0;
					}
					mMaterialNumberMap.put(goodInfor.getStoreId() + goodInfor.getGoodId(), value);
					// Each change is saved at once; passing this good's ID as exceptId stops
					// removeEmptyGoods from dropping the item while its value is 0.
					updateGoodOrder(taskid, goodInfor.getGoodId());
					if(mGoodInfos.size() == 0) {
						mTvmaterial.setOnClickListener(EquipmentInspectDetailActivity.this);
						mRightMaterialArrow.setVisibility(View.VISIBLE);
						mRepairMaterialContentView.setVisibility(View.GONE);
						mTvmaterial.setText("无");
					} else {
						mTvmaterial.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
					}
				}
				
				@Override
				public void onAdd() {
				}

				@Override
				public void onLimitReached(boolean isDeleteToZero) {
					// Going down to zero removes the item at this position, its quantity and any
					// shortage entry, then rewrites the local order and the material summary.
					if(isDeleteToZero) {
						mGoodInfos.remove(position);
						Integer number = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
						if(number == null) {
							number = 0;
						}
						mMaterialNumberMap.remove(goodInfor.getStoreId() + goodInfor.getGoodId());
						mMaterialAdapter.notifyDataSetChanged();
						int index = mShortGoodIds.indexOf(goodInfor.getStoreId() + goodInfor.getGoodId());
						if(index > -1) {
							mShortGoodIds.remove(index);
							mShortGoodNumbers.remove(index);
							mShortGoodInfos.remove(index);
						}
						updateGoodOrder(taskid, null);
						if(mGoodInfos.size() == 0) {
							mTvmaterial.setOnClickListener(EquipmentInspectDetailActivity.this);
							mRightMaterialArrow.setVisibility(View.VISIBLE);
							mRepairMaterialContentView.setVisibility(View.GONE);
							mTvmaterial.setText("无");
						} else {
							mTvmaterial.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
						}
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
			TextView descriptionText;
		}
	}

	private ProgressDialog dialog;
	/**
	 * executeOnExecutor with THREAD_POOL_EXECUTOR needs API level 11 (Honeycomb), which this
	 * annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void submitGoodsOrder() {
		new AsyncTask<Void, Void, Void>() {
			// Stays 0 when the upload response cannot be parsed, and then the order row is left
			// untouched.
			private int result;// 1同步成功 2物料缺料
			private String shortIds;	//缺料商品ID列表

			@Override
			protected Void doInBackground(Void... params) {
				StoreHouseSyncTool tool = new StoreHouseSyncTool(EquipmentInspectDetailActivity.this, null);
				try {
					String resultJson = tool.uploadStoreOrders("1");
					try {
						JSONObject obj = new JSONObject(resultJson);
						result = obj.getInt("result");
						shortIds = obj.getString("shortIds");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A positive result updates the order row: 1 marks it synced, 2 stores the
					// returned shortage JSON for loadGoodOrder to read.
					if (result > 0) {
						ContentValues values = new ContentValues();
						if(result == 1) {
							values.put("isSyncStatus", "1");
						} else if(result == 2) {
							values.put("shortIds", shortIds);
						}
						getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, values,
								"taskId=? AND userId=?", new String[] {taskid, mUserId});
					}
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				dialog.setTitle(getString(R.string.dealing_with_data));
				dialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
				// On success the list is locked. On a shortage, the available numbers are copied
				// onto the matching items and loadGoodOrder reloads the shortage lists from the
				// row written in the background.
				if(this.result == 1) {
					mMaterialAdapter.setCanModified(false);
					mMaterialAdapter.notifyDataSetChanged();
					mRepairMaterialButtonView.setVisibility(View.GONE);
				} else if(this.result == 2) {
					List<String> shortIds = new ArrayList<String>();
					List<Integer> shortNumbers = new ArrayList<Integer>();
					try {
						JSONArray array = new JSONArray(this.shortIds);
						for(int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							String goodId = obj.getString("goodId");
							String availNumber = obj.getString("availNumber");
							String houseId = obj.getString("houseId");
							shortIds.add(houseId + goodId);
							shortNumbers.add(AppUtils.isEmpty(availNumber) ? 0 : Integer.valueOf(availNumber));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					for(StoreGoodInfor goodInfor : mGoodInfos) {
						int index = shortIds.indexOf(goodInfor.getStoreId() + goodInfor.getGoodId());
						if(index > -1) {
							goodInfor.setGoodNumber("" + shortNumbers.get(index));
						}
					}
					loadGoodOrder();
					mMaterialAdapter.notifyDataSetChanged();
				}
				// Cleared whatever the result, so the user can submit again.
				isUploadGoodsOrder = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops empty items except exceptId, then writes one object per item with goodId, number and
	 * houseId; a missing quantity leaves out "number", because JSONObject.put with a null value
	 * removes the key.
	 */
	private String buildGoodsInfoJson(String exceptId) {
		removeEmptyGoods(exceptId);
		JSONArray array = new JSONArray();
		for(int i = 0; i < mGoodInfos.size(); i++) {
			StoreGoodInfor goodInfor = mGoodInfos.get(i);
			Integer number = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
			JSONObject obj = new JSONObject();
			try {
				obj.put("goodId", goodInfor.getGoodId());
				obj.put("number", number);
				obj.put("houseId", goodInfor.getStoreId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * Rebuilt from the stored shortage strings; removeEmptyGoods runs again here but changes only
	 * the goods list and the quantity map.
	 */
	private String buildShortGoodsJson(String exceptId) {
		removeEmptyGoods(exceptId);
		JSONArray array = new JSONArray();
		for(int i = 0; i < mShortGoodInfos.size(); i++) {
			String shortGoods = mShortGoodInfos.get(i);
			try {
				array.put(new JSONObject(shortGoods));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array.toString();
	}

	/**
	 * 本地插入新的物料订单
	 */
	private void insertGoodOrder(String exceptId) {
		// A new row gets a generated order ID, sync status "0" and order type "1"; shortIds is not
		// written here.
		ContentValues values = new ContentValues();
		values.put("goodsInfo", buildGoodsInfoJson(exceptId));// 保存旧物料
		values.put("userId", mUserId);
		values.put("userName", mUserName);
		values.put("orderId", AppUtils.generateUniqueId());
		values.put("taskId", taskid);
		values.put("projectId", mTask.getProjectId());
		values.put("submitTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("comments", "");
		values.put("otherGoods", "");
		values.put("isSyncStatus", "0");
		values.put("storeId", "");
		values.put("orderType", "1");
		values.put("orderState", getResources().getString(R.string.please_material_text));
		getContentResolver().insert(QPIPhoneProvider.STORE_GOOD_ORDER_URI,
				values);
	}

	/**
	 * 本地更新物料订单信息
	 */
	private void updateGoodOrder(String taskId, String exceptId) {
		// Rewrites the goods and shortage JSON and sets sync status back to "0" for this task and
		// user.
		ContentValues values = new ContentValues();
		values.put("goodsInfo", buildGoodsInfoJson(exceptId));// 保存旧物料
		values.put("shortIds", buildShortGoodsJson(exceptId));
		values.put("submitTime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		values.put("isSyncStatus", "0");
		getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI,
				values, "taskId=? AND userId=?", new String[] { taskId, mUserId });
	}

	/**
	 * 删掉数量为 0或者null的 物料
	 */
	private void removeEmptyGoods(String exceptId) {
		// The scan runs only when some quantity is 0 or null. It walks backwards so removing an
		// item does not shift the indices still to be visited.
		if(mMaterialNumberMap.containsValue(null) || mMaterialNumberMap.containsValue(0)) {
			int size = mGoodInfos.size();
			for(int i = mGoodInfos.size() - 1; i > -1; i--) {
				StoreGoodInfor goodInfor = mGoodInfos.get(i);
				Integer number = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getGoodId());
				if(number == null) {
					number = 0;
				}
				if(number < 1 && !goodInfor.getGoodId().equals(exceptId)) {
					mMaterialNumberMap.remove(goodInfor.getStoreId() + goodInfor.getGoodId());
					mGoodInfos.remove(goodInfor);
				}
			}
			if(size != mGoodInfos.size()) {
				mMaterialAdapter.notifyDataSetChanged();
			}
		}
	}

	private void handleScanResult(String result) {
		if (AppUtils.isEmpty(result)) {
			Toast.makeText(this, R.string.device_decode_iserror,
					Toast.LENGTH_SHORT).show();
		} else {
			// 对扫码获得的信息做处理得到设备ID
			Intent intent = new Intent();
			// Text after the last "@" is dropped, so "ABC@x" becomes "ABC"; a code with no "@" is
			// kept whole, and one that starts with "@" becomes empty and shows the error toast.
			int index = result.lastIndexOf("@");
			if (index != -1){
				result = result.substring(0, index);
			}
			if (AppUtils.isEmpty(result)) {
				Toast.makeText(this, R.string.device_decode_iserror,
					Toast.LENGTH_SHORT).show();
			} else if (mTask == null) {
				if (mTaskCategory == 1) {
					Toast.makeText(this, getString(R.string.not_the_right_inspect_task),
							Toast.LENGTH_SHORT).show();
				} else if (mTaskCategory == 2) {
					Toast.makeText(
							this,
							getString(R.string.not_the_right_weibao_task),
							Toast.LENGTH_SHORT).show();
				}
			} else if (result.equals(mTask.getLocationId())) { //二维码判断
				// A match with the task's location ID marks the task scanned in memory and in
				// storage, then opens the device list, as long as some device has a standard or
				// the task has no devices.
				if (InspectTaskUtils.hasStandardForDevices(mTask, this) || deviceNum == 0) {
					mTask.setIsScan(1);
					markTaskScanned(mTask.getTaskId());
					intent.setClass(this, InspectScanEquipListActivity.class);
					intent.putExtra("mTaskId",
							mTask.getTaskId());
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
				}
			} else { 
				//设备二维码判断
				String deviceId = InspectTaskUtils.findDeviceIdByNumber(result, this);
				if (!AppUtils.isEmpty(deviceId) && (mTask == null || Arrays.asList(mTask.getDeviceIds().split(",")).contains(deviceId))){
					openDeviceRecord(mTask, deviceId);
				} else {
					if (mTaskCategory == 1) {
						Toast.makeText(this, getString(R.string.not_the_right_inspect_task),
								Toast.LENGTH_SHORT).show();
					} else if (mTaskCategory == 2) {
						Toast.makeText(
								this,
								getString(R.string.not_the_right_weibao_task),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Updates every task row with this taskId, with no filter on user, unlike the other updates
	 * here.
	 */
	private void markTaskScanned(String taskId){
		ContentValues values = new ContentValues();
		values.put("isScan", Integer.valueOf(1));
		String where = "taskId = ?";
		getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where, new String[] { taskId });
	}
	
	private void openDeviceRecord(InspectTask task, String deviceId) {
		// 查看巡检点的设备信息
		String taskId = task.getTaskId();
		// Values are quoted with sqlLiteral; the joined table expression built below is passed as
		// the only selection argument.
		String selection = "info.userId =" + sqlLiteral(mUserId) + "  AND info.deviceId =" + sqlLiteral(deviceId) + " ";
		String[] columns = new String[] { "info.*", "record.taskId", "record.submitTime", "record.recordId",
				"record.extendedResult", "record.deviceStateId", "record.deviceStateName",
				"record.isSyncStatus", "record.roadId" };
		StringBuilder sqlSB = new StringBuilder();
		sqlSB.append("equipment_infor").append(" info LEFT JOIN ").append("equipment_record record ");
		sqlSB.append(" ON (info.deviceId = record.deviceId");
		sqlSB.append(" AND record.taskId = " + sqlLiteral(taskId) + " ");
		sqlSB.append(" AND record.userId = " + sqlLiteral(mUserId) + " ");
		// For task types other than "1", only records submitted at or after the task's final time
		// join, so older records leave the record columns null.
		if (!"1".equals(task.getTaskType())) {
			sqlSB.append(" AND record.submitTime >= " + sqlLiteral(task.getFinalTime()) + " ");
		}
		sqlSB.append(") ");
		NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
		NoticeLogger.info("selection:" + selection);
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, columns, selection,
				new String[] { sqlSB.toString() }, "record.submitTime asc ");
		InspectDeviceRecord device = null;
		if (cursor != null && cursor.moveToFirst()) {
			device = new InspectDeviceRecord();
			device.setTaskId(taskId);
			device.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
			device.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
			device.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
			device.setBuildLocation(cursor.getString(cursor.getColumnIndex("buildingLocations")));
			InspectTaskUtils.applyStandard(device, this);
			device.setDeviceStateId(cursor.getString(cursor.getColumnIndex("deviceStateId")));
			device.setDeviceStateName(cursor.getString(cursor.getColumnIndex("deviceStateName")));
			device.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
			device.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
			device.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
			device.setIsSync(cursor.getInt(cursor.getColumnIndex("isSyncStatus")));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (device != null) {
			List<InspectDeviceRecord> deviceList = new ArrayList<InspectDeviceRecord>();
			deviceList.add(device);
			Intent intent = new Intent();
			// A device with no submit time opens a new inspection form if applyStandard succeeds;
			// otherwise its existing record opens in InspectDetailRecordActivity.
			if (AppUtils.isEmpty(device.getSubmitTime())) {// 没有生成过 巡检记录
				if (InspectTaskUtils.applyStandard(device, this)) {
					intent.putExtra("deviceList", (Serializable) deviceList);
					intent.putExtra("InspectTask", task);
					intent.putExtra("isScan", true);
					intent.setClass(EquipmentInspectDetailActivity.this, InspectFormRecordActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(EquipmentInspectDetailActivity.this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				intent.setClass(EquipmentInspectDetailActivity.this, InspectDetailRecordActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("inspectRecord", device);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			Toast.makeText(EquipmentInspectDetailActivity.this, "设备不存在", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Escapes and quotes the value as an SQL string literal; a null becomes the quoted text 'null'
	 * through String.valueOf.
	 */
	private static String sqlLiteral(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
