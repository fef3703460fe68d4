/*
 * Lets the user pick a storehouse for a repair order's materials and carries the running material
 * selection between the caller and ChooseMaterialActivity. On start it downloads inventory data on
 * a worker thread behind a progress dialog. It then queries the local join of inventory and
 * project goods and lists each store once. Stores holding any selected goods are flagged through
 * mSecondOptionStatus. Tapping a store opens ChooseMaterialActivity with the current selection,
 * and the list it returns replaces mSelectGoods and rebuilds the flags; the submit button returns
 * that selection to the caller under "selectGoods".
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseMaterialStoreActivity extends BaseActivity
		implements View.OnClickListener {
	private static final int REQUEST_REPAIR_MATERIAL = 1;
	private Context mContext;
	private Button mBtnRight;
	private TextView mTvTitle;
	/**
	 * Replaced by the incoming extra in initViews, then edited in place by onActivityResult, so
	 * later intents carry the latest picks.
	 */
	private ArrayList<StoreGoodInfor> mSelectGoods = new ArrayList<StoreGoodInfor>();
	private BaseAdapter mRightAdapter;
	/**
	 * Backs the store list; LoadStoreTask fills it in place, so the adapter keeps the same
	 * instance.
	 */
	private List<StoreGoodInfor> mRightGoods;
	private ListView mRightListView;
	private String mRepairOrderId;
	private String mUserId;
	private String mUserAccount;
	private String mProjectId;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Maps a store id to TRUE when that store holds at least one selected good; an absent id means
	 * no flag.
	 */
	private Map<String, Boolean> mSecondOptionStatus = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_cate);
		initViews();
	}

	private void initViews() {
		mContext = this;
		mUserId = QPIApplication.getPreference("userId", "");
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		Intent comingIntent = getIntent();
		mRepairOrderId = comingIntent.getStringExtra("repairOrderId");
		mProjectId = comingIntent.getStringExtra("projectId");
		// Null when the caller sends no selection; it is replaced with an empty list below, so
		// later code can add to it and iterate it without null checks.
		mSelectGoods = comingIntent.getParcelableArrayListExtra("selectGoods");
		mRightGoods = new ArrayList<StoreGoodInfor>();
		if (mSelectGoods == null) {
			mSelectGoods = new ArrayList<StoreGoodInfor>();
		}
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		View ivBack = findViewById(R.id.btnBack);
		mBtnRight = (Button) findViewById(R.id.btnTextRight);
		mRightListView = (ListView) findViewById(R.id.secondList);

		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.select_storehouse));
		}
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		mBtnRight.setText(R.string.submit);
		mBtnRight.setOnClickListener(this);
		mBtnRight.setVisibility(View.VISIBLE);

		ivBack.setOnClickListener(this);

		// Hides the confirm view and the first list, so only the store list shows.
		findViewById(R.id.view_confirm).setVisibility(View.GONE);
		findViewById(R.id.firstList).setVisibility(View.GONE);

		mRightAdapter = new StoreGoodAdapter(this, mRightGoods);
		mRightListView.setAdapter(mRightAdapter);

		mRightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent goodsInStore = new Intent(mContext, ChooseMaterialActivity.class);
				goodsInStore.putParcelableArrayListExtra("selectGoods",
						mSelectGoods);
				goodsInStore.putExtra("repairOrderId", mRepairOrderId);
				goodsInStore.putExtra("projectId", mProjectId);
				// Sends the tapped store together with the current selection, so the material
				// screen starts from the existing picks.
				goodsInStore.putExtra("store", (Parcelable) mRightGoods.get(position));
				startActivityForResult(goodsInStore, REQUEST_REPAIR_MATERIAL);
			}
		});

		// The store list stays empty until the download finishes and the query runs.
		syncStorehouse();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnTextRight: {
			Intent result = new Intent();
			// Returns the selection most recently sent back by a material screen, or the incoming
			// one if none came back.
			result.putExtra("selectGoods", mSelectGoods);
			setResult(RESULT_OK, result);
			finish();
			break;
		}
		default:
			break;
		}
	}

	/*
	 * StoreGoodAdapter列表项中的控件
	 */
	class ItemViewHolder {
		private CheckBox mCheckBox;
		private TextView mNameText;
		private View mFlagView;
	}

	/*
	 * 物料adapter
	 */
	private class StoreGoodAdapter extends BaseAdapter {

		private Context mContext;
		private List<StoreGoodInfor> goodInfos;

		public StoreGoodAdapter(Context mContext, List<StoreGoodInfor> goodInfos) {
			super();
			this.mContext = mContext;
			this.goodInfos = goodInfos;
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
			ItemViewHolder itemViewHolder;
			if (convertView == null) {
				itemViewHolder = new ItemViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.list_right_item, null);
				itemViewHolder.mNameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				itemViewHolder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.chkbox_filter_option);
				itemViewHolder.mFlagView = convertView.findViewById(R.id.iv_flag);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (ItemViewHolder) convertView.getTag();
			}

			StoreGoodInfor info = goodInfos.get(position);
			itemViewHolder.mCheckBox.setVisibility(View.GONE);
			// get returns null for an unflagged store, which is not equal to Boolean.TRUE, so the
			// flag stays invisible. Values stored by put(id, true) are autoboxed to Boolean.TRUE,
			// so the reference comparison matches them.
			itemViewHolder.mFlagView.setVisibility(mSecondOptionStatus.get(info
					.getStoreId()) == Boolean.TRUE ? View.VISIBLE : View.INVISIBLE);

			itemViewHolder.mNameText.setText(info.getStoreName());
			return convertView;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_REPAIR_MATERIAL: {
			if (resultCode == RESULT_OK && data != null) {
				// Both are cleared before the result is read, so the returned list fully replaces
				// the selection; if the extra is missing, the selection becomes empty.
				mSecondOptionStatus.clear();
				mSelectGoods.clear();
				ArrayList<StoreGoodInfor> goods = data
						.getParcelableArrayListExtra("selectGoods");
				if (goods != null) {
					mSelectGoods.addAll(goods);
				}

				// Flags are rebuilt from the new selection only, so a store whose goods were all
				// deselected loses its marker.
				for (StoreGoodInfor info : mSelectGoods) {
					String optionId = info.getStoreId();
					mSecondOptionStatus.put(optionId, true);
				}
				mRightAdapter.notifyDataSetChanged();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 同步数据
	 */
	private void syncStorehouse() {
		// Keeps the dialog returned by AppUtils so the listener can dismiss it when the download
		// ends.
		mProgressDialog = AppUtils.showProgressDialogById(mContext, -1,
				R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		new Thread() {
			@Override
			public void run() {
				// 同步数据
				StoreHouseSyncTool storeHouseSyncTool = new StoreHouseSyncTool(mContext,
						mSyncMessageReceivedListener);
				// These calls run in sequence on the worker thread, and the completion message is
				// posted only after all of them have returned.
				storeHouseSyncTool.downloadInventoryCategories();
				storeHouseSyncTool.downloadInventoryGoods();
				storeHouseSyncTool.downloadProjectGoods();
				//有维修订单时同步其物料明细
				if (!AppUtils.isEmpty(mRepairOrderId)) {
					storeHouseSyncTool.downloadGoodsOrderDetails(
							Arrays.asList(new String[]{mRepairOrderId}));
				}
				// 52: 同步完成
				runOnUiThread(new MessageRunnable(52, null, null,
						mSyncMessageReceivedListener));
			}
		}.start();
	}

	/**
	 * Receives id 52 once the download thread finishes, and ignores other ids.
	 */
	private MessageRunnable.MessageListener2 mSyncMessageReceivedListener = new MessageRunnable.MessageListener2() {

		@Override
		public void onMessage(int messageId, String message, Object data) {
			switch (messageId) {
			case 52:
				// Dismisses the dialog only if it is showing and the activity is not finishing;
				// the store query runs in either case.
				if (mProgressDialog != null && mProgressDialog.isShowing()
						&& !isFinishing()) {
					mProgressDialog.dismiss();
				}
				loadStoreGoods();
				break;
			default:
				break;
			}
		}
	};

	private void loadStoreGoods() {
		LoadStoreTask task = new LoadStoreTask();
		task.execute();
	}

	/**
	 * doInBackground builds the store list off the UI thread, and onPostExecute copies it into
	 * mRightGoods on the UI thread.
	 */
	private class LoadStoreTask extends AsyncTask<Void, Void, List<StoreGoodInfor>> {

		@Override
		protected List<StoreGoodInfor> doInBackground(Void... params) {
			return queryStoreGoods(params);
		}

		@Override
		protected void onPostExecute(List<StoreGoodInfor> result) {
			showStoreGoods(result);
		}

		protected List<StoreGoodInfor> queryStoreGoods(Void... params) {
			List<StoreGoodInfor> goodInfos = new ArrayList<StoreGoodInfor>();
			List<String> storeidList = new ArrayList<String>();
			// ig.* brings every inventory column, while storeId and storeName come from
			// project_good.
			String[] projection = new String[]{"ig.*",
					"pg.projectId",
					"pg.projectName",
					"pg.number",
					"pg.storeId",
					"pg.storeName",
			};
			// Builds the join of inventory_good and project_good on goodId, limited to the current
			// user's rows; the user id is quoted and escaped with sqlEscapeString.
			StringBuilder tablename = new StringBuilder();
			tablename.append("inventory_good").append(" ig INNER JOIN project_good pg ")
					.append(" ON (ig.goodId=")
					.append(" pg.goodId").append(" AND ")
					.append(" pg.userId")
					.append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(mUserId))).append(")");
			// The join text travels in the selection-argument array for this URI, while the
			// selection filters on projectId; String.valueOf turns a null project id into the
			// quoted text null.
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI, projection,
					"projectId=" + DatabaseUtils.sqlEscapeString(String.valueOf(mProjectId)),
					new String[]{tablename.toString()}, null);

			if (cursor != null) {
				// Starts before the first row so that moveToNext visits each row, including when
				// there are none.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String storeId = cursor
							.getString(cursor.getColumnIndex("storeId"));
					// Keeps one entry per store, named from its first row; rows for stores A, B, A
					// give two entries, A then B.
					if (!storeidList.contains(storeId)) {
						storeidList.add(storeId);
						String storeName = cursor
								.getString(cursor.getColumnIndex("storeName"));
						StoreGoodInfor info = new StoreGoodInfor();
						info.setStoreId(storeId);
						info.setStoreName(storeName);
						goodInfos.add(info);
					}
				}
				cursor.close();
			}

			// Flags each listed store that has a selected good. Removing the id means a second
			// selected good from the same store skips the put, since its flag already holds true.
			for (StoreGoodInfor info : mSelectGoods) {
				String optionId = info.getStoreId();
				if (storeidList.contains(optionId)) {
					mSecondOptionStatus.put(optionId, true);
					storeidList.remove(optionId);
				}
			}

			return goodInfos;
		}

		protected void showStoreGoods(List<StoreGoodInfor> result) {
			super.onPostExecute(result);
			// Replaces the shown stores in place with the new result.
			mRightGoods.clear();
			mRightGoods.addAll(result);
			mRightAdapter.notifyDataSetChanged();
		}
	}
}
