/*
 * Shows a finished or expired inspection task that arrives as a serialized InspectTask in the
 * launching intent, filling its fields from that object and from several content-provider tables.
 * onCreate binds the views, reads the task's goods order row synchronously into the shortage lists
 * and the raw goods JSON, then starts a background task that turns that JSON into the material
 * list. Each onResume runs showLoading again, which recounts the task's devices and inspection
 * records, derives the real sample rate and starts an AttachmentQueryTask that fills the
 * attachment area. The material adapter reads mMaterialNumberMap, which only the material loader
 * fills.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.AppUtils;
import com.talvifen.util.AppConstants;
import com.talvifen.maintain.ui.NumberVariateView;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已处理任务详情
 */
public class InspectDealedOverDetailActivity extends PNBaseActivity implements View.OnClickListener {

	private TextView tvTitle = null;
	/**
	 * Task being shown, read from the "inspectDetail" extra; most methods dereference it without a
	 * null check, so the activity expects that extra to be present.
	 */
	private InspectTask inspectDetail = null;
	private TextView inspectNumber = null;
	private TextView inspectStatus = null;
	private TextView inspectProject = null;
	private TextView inspectPeople = null;
	private TextView startTime = null;
	private TextView endTime = null;
	private TextView ruleName = null;
	private TextView sunEquipAmount = null;
	private TextView standardSampleRate = null;
	private TextView inspectCheckedDevice = null;
	private TextView realitySampleRate = null;
	private LinearLayout attachmentLayout = null;
	private LinearLayout attachmentFile = null;
	private LinearLayout sunEquipAmountLayout = null;
	private LinearLayout standardSampleRateLayout = null;
	private LinearLayout checkDeviceLayout = null;
	private LinearLayout realitySampleRateLayout = null;
	private LinearLayout footLayout = null;
	private TextView lookClick = null;
	private TextView scanClick = null;
	private LayoutInflater inflater = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Set from the "isFromSafe" extra; when true, the rule row is relabelled and shows the task's
	 * location name instead of its rule name.
	 */
	private boolean isFromSafe = false;
	
	private TextView mTvmaterial = null;
	private TextView mTvpeople = null;
	private View mRightMaterialArrow = null;
	private View mRightPeopleArrow = null;

	private View mRepairMaterialContentView;
	private ListView mMaterialListView;
	private View mRepairMaterialButtonView;
	private MaterialAdapter mMaterialAdapter;
	
	/**
	 * One entry per (good, store) pair found in inventory, filled on the background thread and
	 * then handed to the adapter, which shares the same list object.
	 */
	private List<StoreGoodInfor> mGoodInfos = new ArrayList<StoreGoodInfor>();
	/**
	 * Required quantity per key made of storeId followed by goodId, summed over every goods entry
	 * with that key; both the loader and the adapter read it.
	 */
	private Map<String, Integer> mMaterialNumberMap = new HashMap<String, Integer>();
	
	/**
	 * Shortage data kept as three parallel lists: the same index in each refers to one entry, and
	 * the id list holds storeId+goodId keys used with indexOf.
	 */
	private List<String> mShortGoodIds = new ArrayList<String>();
	private List<Integer> mShortGoodNumbers = new ArrayList<Integer>();
	private List<String> mShortGoodInfos = new ArrayList<String>();
	/**
	 * Raw goodsInfo JSON from the task's goods order row; null when no such row exists, in which
	 * case the material list stays empty.
	 */
	private String mGoodInfor;
	
	/**
	 * Reads the extras before initViews, because initViews queries by the task id and checks the
	 * task state; field values are filled later by onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inspect_detail);
		SysApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		inspectDetail = (InspectTask) intent.getSerializableExtra("inspectDetail");
		isFromSafe = intent.getBooleanExtra("isFromSafe", false);
		initViews();
	}
	
	/**
	 * Fills every detail field from inspectDetail and the provider; it is rerun on each resume, so
	 * it first clears the attachment views it later adds to.
	 */
	private void showLoading() {
		if (inspectDetail != null) {
			inspectNumber.setText(inspectDetail.getTaskId());
			// Task state "1" shows finished and "2" shows expired; any other state leaves the
			// status text as the layout set it.
			if ("1".equals(inspectDetail
					.getTaskState())) {
				inspectStatus.setText(getString(R.string.finished));
			} else if ("2".equals(inspectDetail
					.getTaskState())) {
				inspectStatus.setText(getString(R.string.expired));
			}
			inspectProject.setText(inspectDetail.getProjectName());
			inspectPeople.setText(inspectDetail.getUserName());
			startTime.setText(inspectDetail.getFullStartDate());
			endTime.setText(inspectDetail.getFullEndDate());
			if (isFromSafe) {
				((TextView) findViewById(R.id.inspect_rulename_id)).setText(R.string.engineName);
				ruleName.setText(inspectDetail.getLocationName());
			} else {
				ruleName.setText(inspectDetail.getRuleName());
			}
			
			//显示协助人员
			String helpUserInfo = inspectDetail.getHelpUserInfo();
			// Helper names are joined with a comma after each, so a JSON array with userName "A"
			// and "B" yields "A,B,"; malformed JSON keeps whatever names were read before the
			// error.
			String people = "";
			if (!AppUtils.isEmpty(helpUserInfo)) {
				try {
					JSONArray array = new JSONArray(helpUserInfo);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						people += object.optString("userName") + ",";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mTvpeople.setText(people);
			
			String deviceIds = inspectDetail.getDeviceIds();
			
			// A trailing comma is stripped so the list fits inside IN(...), for example "3,5,"
			// becomes "3,5"; only one trailing comma is removed.
			if (!AppUtils.isEmpty(deviceIds)) {
				int lastIndexOfComma = deviceIds.lastIndexOf(",");
				if (deviceIds.length()-1 == lastIndexOfComma) {
					deviceIds = deviceIds.substring(0, lastIndexOfComma);
				}
			}
			String userId = QPIApplication.getPreference("userId", "");
			StringBuffer deivcesArray = new StringBuffer();
			
			// Only devices stored for the current user and listed in the task are counted; each
			// returned row adds one to suinEquipNum and its deviceId to a comma list reused in the
			// record query.
			String equipInfo = "userId ='" + userId + "'"
					+ "  AND "
					+ "deviceId" + " in(" + deviceIds + ") ";
			String[] eqInfoProjection = new String[]{"deviceId", "eLevelId"};
			Cursor equipmentInfor = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI,
					eqInfoProjection, equipInfo, null, null);
			int suinEquipNum = 0;
			String standarLevelId = inspectDetail.getStandardLeveId();
			if (equipmentInfor != null) {
				StringBuffer arr = new StringBuffer();
				// moveToFirst on an empty cursor leaves it after the last row, so the loop body
				// never runs and the count stays 0.
				equipmentInfor.moveToFirst();
				while (!equipmentInfor.isAfterLast()) {
					String deviceId = equipmentInfor.getString(equipmentInfor
							.getColumnIndex("deviceId"));
					String levelIdString = equipmentInfor.getString(equipmentInfor
							.getColumnIndex("eLevelId"));
					suinEquipNum = suinEquipNum + 1;
					if (arr.length() != 0) {
						arr.append("," + deviceId);
					} else {
						arr.append(deviceId);
					}
					equipmentInfor.moveToNext();
				}
				equipmentInfor.close();
				if (arr.length() != 0) {
					deivcesArray.append(arr.toString());
				}
			}

			int realSampleNum = 0;
			// 只有查到设备时才统计巡检记录
			if(deivcesArray.length() != 0){
				// Records are counted only for this user, this task and the devices found above;
				// when no device rows exist the record query is skipped and the checked count
				// stays 0.
				String where = "userId ='" + userId + "'" + "  AND "
						+ "taskId" + " ='"
						+ inspectDetail.getTaskId() + "' ";
				where = where
						+ " AND "
						+ "deviceId" + " IN("
						+ deivcesArray.toString() + ") ";
				
				String whereDateTime = "";
				// For task type "2" the records are further limited to a submitTime between the
				// task's final time and next deal time, compared as strings by the provider.
				if("2".equals(inspectDetail.getTaskType())){
					whereDateTime = " AND "+ "submitTime" + " >='" + inspectDetail.getFinalTime() + "' "
							+ " AND " + "submitTime" + " <='"
							+ inspectDetail.getNextDealTime() + "' ";
				}
				
				Cursor equipInspectRecords = getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null,
						where + whereDateTime,
						null, null);

				if (equipInspectRecords != null) {
					// Each matching record row counts as one checked device, so several records
					// for the same device are each counted.
					realSampleNum = equipInspectRecords.getCount();
					equipInspectRecords.close();
				}
			}

			sunEquipAmount.setText(suinEquipNum + getString(R.string.equip_number));
			standardSampleRate
					.setText(inspectDetail.getStandardSampleRate() + "%");
			inspectCheckedDevice.setText(realSampleNum
					+ getString(R.string.equip_number));

			if ("1".equals(inspectDetail
					.getTaskState())) {
				int userInspect = 0;
				// The real rate is shown only for finished tasks and truncates toward zero: 3
				// records over 8 devices gives 3.0/8.0*100 = 37.5, shown as 37%. With no devices
				// or no records it stays 0%.
				if(suinEquipNum != 0 && realSampleNum >=1){
					userInspect =(int) ( (double)realSampleNum/(double)suinEquipNum *100);
				}
				realitySampleRate.setText(userInspect + "%");
				realitySampleRateLayout.setVisibility(View.VISIBLE);
			}
			// Attachment buttons are added by the async query below, so the container is emptied
			// first to keep a second resume from adding them twice.
			attachmentFile.removeAllViews();
			AttachmentQueryTask queryTask = new AttachmentQueryTask(inspectDetail.getTaskId());
            queryTask.execute();
		}
	}

	/**
	 * Binds every view once and hides the footer and scan entry; the displayed values are filled
	 * in onResume.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.inspect_task_detail);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		
		inspectNumber = (TextView) findViewById(R.id.inspect_number_value);
		inspectStatus = (TextView) findViewById(R.id.inspect_status_value);
		inspectProject = (TextView) findViewById(R.id.inspect_project_value);
		inspectPeople = (TextView) findViewById(R.id.inspect_people_value);
		startTime = (TextView) findViewById(R.id.inspect_starttime_value);
		endTime = (TextView) findViewById(R.id.inspect_endtime_value);
		ruleName = (TextView) findViewById(R.id.inspect_rulename_value);
		sunEquipAmount = (TextView) findViewById(R.id.sun_equipamount_value);
		standardSampleRate = (TextView) findViewById(R.id.standard_samplerate_value);
		inspectCheckedDevice = (TextView) findViewById(R.id.checkeddevice_value);
		realitySampleRate = (TextView) findViewById(R.id.reality_samplerate_value);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		attachmentFile = (LinearLayout) findViewById(R.id.attachment_value);
		sunEquipAmountLayout = (LinearLayout) findViewById(R.id.sun_equipamount_layout);
		standardSampleRateLayout = (LinearLayout) findViewById(R.id.standard_samplerate_layout);
		checkDeviceLayout = (LinearLayout) findViewById(R.id.checked_device_layout);
		realitySampleRateLayout = (LinearLayout) findViewById(R.id.reality_samplerate_layout);
		footLayout = (LinearLayout) findViewById(R.id.inspect_foot_layout);
		footLayout.setVisibility(View.GONE);
		lookClick = (TextView) findViewById(R.id.look);
		scanClick = (TextView) findViewById(R.id.scan);
		scanClick.setVisibility(View.GONE);
		mTvmaterial = (TextView) findViewById(R.id.inspect_material_value);
		mTvpeople = (TextView) findViewById(R.id.inspect_assist_people_value);
		mRightMaterialArrow = findViewById(R.id.ib_material);
		mRightPeopleArrow = findViewById(R.id.ib_assist_people);
		mRepairMaterialContentView = findViewById(R.id.view_repair_material);
		mRepairMaterialButtonView = findViewById(R.id.button_repair_material);
		mMaterialListView = (ListView)findViewById(R.id.list_material);
		
		// loadShortGoods must run before loadMaterials: it synchronously sets mGoodInfor and the
		// shortage lists, which the material task's background thread reads.
		loadShortGoods();
		loadMaterials();
		// Only tasks in state "0" get click listeners and arrows on the material and helper rows;
		// onClick itself does nothing.
		if("0".equals(inspectDetail.getTaskState())){
			mTvmaterial.setOnClickListener(this);
			mTvpeople.setOnClickListener(this);
			
			mRightPeopleArrow.setVisibility(View.VISIBLE);
			mRightMaterialArrow.setVisibility(View.VISIBLE);
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Called from onResume, so the counts and attachments are rebuilt each time the activity comes
	 * back to the foreground.
	 */
	private void reloadDetail() {
		showLoading();
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Reads the task's goods order row for the current user with bound parameters, keeping only
	 * the first row's goodsInfo and shortIds.
	 */
	private void loadShortGoods(){
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, 
				"taskId=? AND userId=?", 
				new String[]{inspectDetail.getTaskId(),QPIApplication.getPreference("userId", "")}, null);
		String shortIds = null;
		if(cursor != null){
			if(cursor.moveToFirst()){
				mGoodInfor = cursor.getString(cursor.getColumnIndex("goodsInfo"));
				shortIds = cursor.getString(cursor.getColumnIndex("shortIds"));
			}
			cursor.close();
		}
		
		// Lists are cleared before parsing so a rerun never keeps entries from an earlier read; a
		// JSON error keeps the entries parsed before it.
		mShortGoodIds.clear();
		mShortGoodNumbers.clear();
		mShortGoodInfos.clear();
		if(!AppUtils.isEmpty(shortIds)){
			try {
				JSONArray array = new JSONArray(shortIds);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String goodId = object.getString("goodId");
					String availNumber = object.getString("availNumber");
					String storeId = object.getString("houseId");
					// Key is houseId then goodId with no separator, for example "H1" and "G7" give
					// "H1G7", matching the keys in mMaterialNumberMap.
					mShortGoodIds.add(storeId+goodId);
					// An empty availNumber counts as 0; a non-numeric one throws
					// NumberFormatException, which the JSONException handler does not catch.
					mShortGoodNumbers.add(AppUtils.isEmpty(availNumber)? 0: Integer.valueOf(availNumber));
					mShortGoodInfos.add(object.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds mGoodInfos off the UI thread from mGoodInfor, then updates the list and material row
	 * on the UI thread in onPostExecute.
	 */
	private void loadMaterials(){
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Both shared collections are cleared first, so a later run rebuilds them rather
				// than appending.
				mMaterialNumberMap.clear();
				mGoodInfos.clear();
				if(!AppUtils.isEmpty(mGoodInfor)){
					List<String> gIds = new ArrayList<String>();
					List<String> sIds = new ArrayList<String>();
					Map<String, List<String>> idMap = new HashMap<String, List<String>>();
					Map<String, StoreGoodInfor> sgMap = new HashMap<String, StoreGoodInfor>();
					try {
						JSONArray array = new JSONArray(mGoodInfor);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							String goodId = object.getString("goodId");
							String availNumber = object.getString("number");
							String storeId = object.getString("houseId");
							// Repeated store and good pairs only add to the total, for example
							// numbers 2 and 3 for "H1G7" give 5; only the first occurrence records
							// the store under idMap, gIds and sIds.
							if(mMaterialNumberMap.containsKey(storeId+goodId)){
								mMaterialNumberMap.put(storeId+goodId, mMaterialNumberMap.get(storeId+goodId)+Integer.valueOf(availNumber));
							}else{
								mMaterialNumberMap.put(storeId+goodId,Integer.valueOf(availNumber));
								List<String> sids = idMap.get(goodId);
								if(sids == null){
									sids = new ArrayList<String>();
								}
								sids.add(storeId);
								idMap.put(goodId, sids);
								if(!gIds.contains(goodId)){
									gIds.add(goodId);
								}
								
								if(!sIds.contains(storeId)){
									sIds.add(storeId);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Store names are loaded only for stores that appear in the goods JSON, keyed
					// by storeId for the lookup below.
					if(sIds.size()>0){
						Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, null, 
								"storeId IN ("+AppUtils.joinQuoted(sIds) + ")", null, null);
						if(cursor != null){
							cursor.moveToPosition(-1);
							while (cursor.moveToNext()) {
								StoreGoodInfor store = new StoreGoodInfor();
								String storeId = cursor.getString(cursor.getColumnIndex("storeId"));
								store.setStoreId(storeId);
								String storeName = cursor.getString(cursor.getColumnIndex("storeName"));
								store.setStoreName(storeName);
								sgMap.put(storeId,store);
							}
							cursor.close();
						}
					}
					
					// One inventory row per requested good id; each row produces one item per
					// store listed for that good in idMap, in first-seen order.
					Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI, null, 
							"goodId IN ("+AppUtils.joinQuoted(gIds) + ")", null, null);
					if(cursor != null){
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							StoreGoodInfor store = new StoreGoodInfor();
							String goodId = cursor.getString(cursor.getColumnIndex("goodId"));
							store.setGoodId(goodId);
							String goodNo = cursor.getString(cursor.getColumnIndex("goodNo"));
							store.setGoodNo(goodNo);
							String goodName = cursor.getString(cursor.getColumnIndex("goodName"));
							store.setGoodName(goodName);
							String categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
							store.setCategoryId(categoryId);
							String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
							store.setCategoryName(categoryName);
							String place = cursor.getString(cursor.getColumnIndex("place"));
							store.setPlace(place);
							String standard = cursor.getString(cursor.getColumnIndex("standard"));
							store.setStandard(standard);
							String comments = cursor.getString(cursor.getColumnIndex("comments"));
							store.setComments(comments);
							String unit = cursor.getString(cursor.getColumnIndex("unit"));
							store.setUnit(unit);
							String price = cursor.getString(cursor.getColumnIndex("price"));
							store.setPrice(price);
							cursor.moveToNext();
							mGoodInfos.add(store);
							
							// The first store is written onto the item built from the cursor row;
							// its shown good number comes from the shortage entry whose key
							// matches, when one exists.
							List<String> sids = idMap.get(goodId);
							if(sids.size()>0){
								store.setStoreId(sids.get(0));
								store.setStoreName(sgMap.get(sids.get(0)).getStoreName());
								if(mShortGoodIds.size()>0){
									int index = mShortGoodIds.indexOf(store.getStoreId()+goodId);
									if(index >-1){
										store.setGoodNumber(mShortGoodNumbers.get(index)+"");
									}
								}
							}
							
							// Every further store gets a full copy of the good's fields with its
							// own store id and name, so a good ordered from two stores appears as
							// two list rows.
							for (int i = 1; i < sids.size(); i++) {
								StoreGoodInfor sGoodInfor = sgMap.get(sids.get(i));
								StoreGoodInfor gInfor = new StoreGoodInfor();
								gInfor.setGoodId(goodId);
								gInfor.setGoodNo(goodNo);
								gInfor.setGoodName(goodName);
								gInfor.setCategoryId(categoryId);
								gInfor.setCategoryName(categoryName);
								gInfor.setPlace(place);
								gInfor.setStandard(standard);
								gInfor.setComments(comments);
								gInfor.setUnit(unit);
								gInfor.setPrice(price);
								gInfor.setStoreId(sGoodInfor.getStoreId());
								gInfor.setStoreName(sGoodInfor.getStoreName());
								if(mShortGoodIds.size()>0){
									int index = mShortGoodIds.indexOf(gInfor.getStoreId()+goodId);
									if(index >-1){
										gInfor.setGoodNumber(mShortGoodNumbers.get(index)+"");
									}
								}
								mGoodInfos.add(gInfor);
							}
						}
						cursor.close();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The adapter is created once and keeps a reference to mGoodInfos; later runs only
				// notify it because the list object is reused.
				if(mGoodInfos.size()>0){
					if(mMaterialAdapter == null){
						mMaterialAdapter = new MaterialAdapter(InspectDealedOverDetailActivity.this, mGoodInfos);
						boolean isSynced = false;
						// An order row whose isSyncStatus is "1" makes the list read-only and
						// hides the edit button; this check runs only when the adapter is first
						// created.
						Cursor cursor = InspectDealedOverDetailActivity.this.getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, 
								"taskId=? AND userId=?", 
								new String[]{inspectDetail.getTaskId(),QPIApplication.getPreference("userId", "")}, null);
						if(cursor != null){
							if(cursor.moveToFirst()){
								String status = cursor.getString(cursor.getColumnIndex("isSyncStatus"));
								if("1".equals(status))
									isSynced = true;
							}
							cursor.close();
						}
						if(isSynced){
							mMaterialAdapter.setCanModified(false);
							mRepairMaterialButtonView.setVisibility(View.GONE);
						}
						mMaterialListView.setAdapter(mMaterialAdapter);
					}else{
						mMaterialAdapter.notifyDataSetChanged();
					}
					// Any task not in state "0" is also shown read-only, whether or not the order
					// was synced.
					if(!"0".equals(inspectDetail.getTaskState())){
						mMaterialAdapter.setCanModified(false);
						mRepairMaterialButtonView.setVisibility(View.GONE);
					}
					mTvmaterial.setText(mGoodInfos.size()+getString(R.string.piece_unit_name));
					mRepairMaterialContentView.setVisibility(View.VISIBLE);
					mTvmaterial.setOnClickListener(null);
					mRightMaterialArrow.setVisibility(View.GONE);
				}else{
					// No materials shows "无" and hides the list; the material row keeps a click
					// listener, but onClick ignores it.
					mTvmaterial.setText("无");
					mRepairMaterialContentView.setVisibility(View.GONE);
					mTvmaterial.setOnClickListener(InspectDealedOverDetailActivity.this);
					mRightMaterialArrow.setVisibility(View.GONE);
				}
			}
		};	
		task.execute();
	}
	
	/**
	 * Lists material items either as editable quantity controls or as plain numbers, depending on
	 * isCanModified, which the loader sets before or after attaching it.
	 */
	class MaterialAdapter extends BaseAdapter {
		private Context mContext;
		private List<StoreGoodInfor> goodInfos;
		/**
		 * Starts editable; the loader turns it off for synced orders or tasks not in state "0".
		 */
		private boolean isCanModified = true;

		public MaterialAdapter(Context context, List<StoreGoodInfor> goodInfos) {
			this.mContext = context;
			this.goodInfos = goodInfos;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and their views cached in a ViewHolder tag, so recycled rows
			// skip the findViewById calls; the four-digit limit is set only on creation.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.numberVariateView = (NumberVariateView) convertView.findViewById(R.id.numberVariateView);
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				convertView.setTag(holder);
				holder.numberVariateView.setMaxLength(4);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(isCanModified){
				holder.numberVariateView.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			}else{
				holder.numberVariateView.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			}
			StoreGoodInfor info = goodInfos.get(position);
			final boolean isLess;
			// The shortage note appears only in editable mode when the shortage's available number
			// is below the required total, for example available "2" against a required 5.
			if(isCanModified && !AppUtils.isEmpty(info.getGoodNumber())){
				int current = Integer.valueOf(info.getGoodNumber());
				Integer standard = mMaterialNumberMap.get(info.getStoreId()+info.getGoodId());
				if(standard == null) standard = 0;
				isLess = current<standard? true:false;
			}else{
				isLess = false;
			}
			
			if(isLess){
				holder.descriptionText.setVisibility(View.VISIBLE);
			}else{
				holder.descriptionText.setVisibility(View.GONE);
			}
			final String goodName = info.getGoodName();
			String standerName = AppUtils.isEmpty(info.getStandard())?"":info.getStandard();
			holder.nameText.setText(goodName+standerName);
			// The plain text and the editable control both show the required total from
			// mMaterialNumberMap, not the shortage's available number.
			holder.numberText.setText(mMaterialNumberMap.get(info.getStoreId()+info.getGoodId())+"");
			Integer freshResult = mMaterialNumberMap.get(info.getStoreId()+info.getGoodId());
			if(freshResult == null) freshResult = 0;
			holder.numberVariateView.setNumber(freshResult);
			return convertView;
		}
		
		class ViewHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
			TextView descriptionText;
		}
	}
	
	/**
	 * Runs after onCreate and after each return to the activity, so the detail fields are first
	 * filled here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		reloadDetail();
	}
	
	/**
	 * Queries the attachments for one task id off the UI thread and renders them as buttons on the
	 * UI thread; the cursor is closed after rendering.
	 */
	private class AttachmentQueryTask extends AsyncTask<Void, Void, Cursor> {
	        private String recordId = null;
	        public AttachmentQueryTask(String recordId) {
	            this.recordId = recordId;
	        }
	        @Override
	        protected Cursor doInBackground(Void... params) {
	            Cursor cursor = null;
	            cursor = queryAttachments();
	            return cursor;
	        }
	        protected Cursor queryAttachments() {
	            // recordId holds the task id, matched against the attachments' serverTaskDetailId
	            // column.
	            String where = " serverTaskDetailId = '" + recordId + "' ";
	            ContentResolver contentResolver = getContentResolver();
	            Cursor cursor = contentResolver.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, where, null, null);
	            return cursor;
	        }

	        @Override
	        protected void onPostExecute(Cursor cursor) {
	            showAttachments(cursor);
	        }

	        protected void showAttachments(Cursor cursor) {
	            // A null, closed or empty result hides the whole attachment section; a cursor that
	            // was returned is closed before returning.
	            if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
	            	attachmentLayout.setVisibility(View.GONE);
	            	if (cursor != null) {
	            		cursor.close();
	            	}
	                return;
	            }
	            if (inflater == null) {
	                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            }
	            // Each rendered button is given listener as its click handler, and the buttons are
	            // added to attachmentFile.
	            AppUtils.renderAttachButtons(cursor, inflater, 7, 4, listener, attachmentFile,null);
	            cursor.close();
	        }
	    }
	
	/**
	 * Opens the attachment stored in the clicked button's tag; clicks on views without a
	 * MediaAttachment tag are ignored.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MediaAttachment attach = (MediaAttachment) v.getTag();
            if (attach != null) {
                // pathType 277 is downloaded by fileId through DownloadTask; any other pathType
                // opens the local media file after decryption, with the progress dialog passed
                // along.
                if (attach.pathType != 277) {
                    File file = attach.mediaFile;
                    progressDialog = AppUtils.showProgressDialogById(InspectDealedOverDetailActivity.this, -1, R.string.please_wait_for_a_sec, true, false, progressDialog);
                    AppUtils.decryptAndOpenFile(file.getPath(),InspectDealedOverDetailActivity.this, progressDialog);
                } else if (attach.pathType == 277) {
                    progressDialog = AppUtils.showProgressDialogById(InspectDealedOverDetailActivity.this, -1, R.string.download_in_progress, true, false, progressDialog);
                    // The download listener dismisses the shared progressDialog when the download
                    // completes.
                    DownloadListener dl = new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            progressDialog.dismiss();
                        }
                    };
                    DownloadTask task = new DownloadTask(InspectDealedOverDetailActivity.this);
                    task.setListener(dl);
                    task.execute(attach.fileId);
                }
            }
        }
    };	

}
