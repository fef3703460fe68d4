/*
 * Lists the units within one block (building) and passes the user's choice back up a chain of
 * filter screens. onCreate reads the scoping entry, the compound list and the optional sectype.
 * Each onResume starts a new LoadUnitsTask, which queries the building provider by five keys on a
 * background thread and refills unitList on the main thread. Tapping a unit opens
 * EquipFloorFilterActivity for a result. An OK result from that screen, or from the back route to
 * EquipBuildingFilterActivity, is forwarded unchanged and this screen closes.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.LocationInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

/**
 * 按单元筛选：列出所选栋下的单元
 */
public class EquipUnitFilterActivity extends BaseFlingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Both request codes are treated alike in onActivityResult: an OK result is forwarded as this
	 * screen's own result.
	 */
	private static final int UNITEQUESTCODE = 1;
	private static final int SECUNITEQUESTCODE = 2;
	/**
	 * Sent as "type" when the "all units" row is chosen, so the receiver knows a whole block was
	 * picked; the street screen sends "1".
	 */
	private static final String UNITRESPONSETYPE = "3";

	/**
	 * unitList is the instance the adapter holds and is refilled in place. compoundList is only
	 * forwarded to every screen opened from here and to every result returned.
	 */
	private ArrayList<LocationInfo> unitList, compoundList;
	private BaseAdapter mAdapter;
	private ListView mListView;
	private TextView mTvTitle, tvs,grayLine;
	/**
	 * Supplies the project, compound, street and block ids that scope the query, so the "unit"
	 * extra must be present before onResume. It is also returned as "build" and sent as "building"
	 * on the back route.
	 */
	private LocationInfo unitBean = null;
	private LinearLayout llt = null;
	/**
	 * An empty value makes back just close the screen; any other value makes back reopen the
	 * building screen.
	 */
	private String secType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		Intent intent = getIntent();
		unitBean = (LocationInfo) intent.getSerializableExtra("unit");
		compoundList = (ArrayList<LocationInfo>) intent
				.getSerializableExtra("compoundlist");
		secType = intent.getStringExtra("sectype");

		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
		}
		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		titleImage.setBackgroundResource(R.drawable.filter_image_up);
		titleImage.setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.listView);
		unitList = new ArrayList<LocationInfo>();
		// The adapter keeps this exact list, which is why fillUnitList clears it instead of
		// replacing it.
		mAdapter = new UnitAdapter(this, unitList);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.color.darker_gray));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);

		// This is the "all units" row; it is the only view onClick responds to.
		llt = (LinearLayout) findViewById(R.id.sslayout);
		llt.setOnClickListener(this);
		llt.setVisibility(View.VISIBLE);

		tvs = (TextView) findViewById(R.id.tvs);
		tvs.setText(getResources().getString(R.string.equip_all_unit_text));
		grayLine=(TextView)findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);

	}

	/**
	 * 从本地数据库加载数据
	 */
	private void loadUnits() {
		// A fresh task is needed on each call because an AsyncTask instance executes only once.
		new LoadUnitsTask().execute();
	}

	public void onBtnBackClicked(View view) {
		// With a sectype, back opens the building screen with request code 2. Its OK result then
		// travels back through onActivityResult.
		if(AppUtils.isEmpty(secType)){
			finish();
		}else{
		 Intent intent = new Intent();
		 intent.setClass(this, EquipBuildingFilterActivity.class);
		 Bundle bundle = new Bundle();
		 bundle.putSerializable("compoundlist", compoundList);
		 bundle.putSerializable("building", unitBean);
		 bundle.putString("sectype", secType);
		 intent.putExtras(bundle);
		 startActivityForResult(intent, SECUNITEQUESTCODE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume also refreshes the list when a child screen returns cancelled.
		loadUnits();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This local shadows the field. The tapped unit row, carrying all of its ids, is what the
		// floor screen receives.
		LocationInfo unitBean = unitList.get(position);
		Intent intent = new Intent(EquipUnitFilterActivity.this,
				EquipFloorFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("floor", unitBean);// 单元
		bundle.putSerializable("compoundlist", compoundList);// 小区
		intent.putExtras(bundle);
		startActivityForResult(intent, UNITEQUESTCODE);
	}

	@Override
	public void onClick(View v) {
		if (llt == v) {
			Intent data = new Intent();
			data.putExtra("type", UNITRESPONSETYPE);
			// Returns the entry passed in (the block scope), not a row, together with type "3".
			data.putExtra("build", unitBean);
			data.putExtra("compoundlist", compoundList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result, or one without data, keeps this screen open so the user can choose
		// again.
		if (RESULT_OK == resultCode && data != null) {
			if (UNITEQUESTCODE == requestCode
					|| SECUNITEQUESTCODE == requestCode) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private class UnitAdapter extends BaseAdapter {

		private ArrayList<LocationInfo> mLists;
		private Context mContext;

		public UnitAdapter(Context context, ArrayList<LocationInfo> lists) {
			this.mContext = context;
			this.mLists = lists;
		}

		@Override
		public int getCount() {
			// Both branches evaluate to the list size, 0 when the list is empty.
			return mLists.size() == 0 ? 0 : mLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; onItemClick indexes unitList directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UnitViewHolder holder = null;
			// Views are inflated once and reused afterwards; the holder avoids repeated
			// findViewById calls.
			if (convertView == null) {
				holder = new UnitViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView
						.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (UnitViewHolder) convertView.getTag();
			}

			LocationInfo unitBean = mLists.get(position);
			// Only the unit name is shown; the arrow image is left as inflated.
			holder.name.setText(unitBean.getUnitName());
			return convertView;
		}
	}

	class UnitViewHolder {
		private TextView name;
		private ImageView image;
	}

	private class LoadUnitsTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * The resolver is obtained when the task is constructed, on the thread that calls
		 * loadUnits.
		 */
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryUnits(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillUnitList(result);
		}

		protected Cursor queryUnits(Void... params) {
			// The five "?" placeholders bind in order to selectionArgs: user, project, compound,
			// street, block.
			String selection = "userId = ?" // 用户ID
					+ " AND projectId = ?" // 项目ID
					+ " AND compoundId = ?" // 小区ID
					+ " AND streetId = ?" // 街道ID
					+ " AND blockId = ?"; // 栋
			String[] selectionArgs = {
					String.valueOf(QPIApplication.getPreference("userId", "")),
					String.valueOf(unitBean.getProjectId()),
					String.valueOf(unitBean.getCompoundId()),
					String.valueOf(unitBean.getStreetId()),
					String.valueOf(unitBean.getBlockId()) };
			// The columns for the parent levels are read back so that each row carries its full
			// location down to the floor screen.
			String[] projection = { "unitId",// 单元ID
					"unitName",// 单元名称
					"blockId",// 栋ID
					"blockName",// 栋名称
					"streetId",// 街道ID
					"streetName",// 街道名称
					"compoundId",// 小区ID
					"compoundName",// 小区名称
					"projectId" };// 项目ID
			// No sort order is given, so units appear in the order the provider returns them.
			return contentResolver.query(QPIPhoneProvider.BUILDING_URI,
					projection, selection, selectionArgs, null);
		}

		protected void fillUnitList(Cursor result) {

			super.onPostExecute(result);

			if (null == unitList)
				unitList = new ArrayList<LocationInfo>();
			else
				unitList.removeAll(unitList);

			if (null != result) {
				LocationInfo unitBean = null;
				// For an empty cursor isAfterLast is already true after moveToFirst, so no rows
				// are added.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					unitBean = new LocationInfo();
					unitBean.setProjectId(result.getString(result
							.getColumnIndex("projectId")));
					unitBean.setCompoundId(result.getString(result
							.getColumnIndex("compoundId")));
					unitBean.setCompoundName(result.getString(result
							.getColumnIndex("compoundName")));
					unitBean.setStreetId(result.getString(result
							.getColumnIndex("streetId")));
					unitBean.setStreetName(result.getString(result
							.getColumnIndex("streetName")));
					unitBean.setBlockId(result.getString(result
							.getColumnIndex("blockId")));
					unitBean.setBlockName(result.getString(result
							.getColumnIndex("blockName")));
					unitBean.setUnitId(result.getString(result
							.getColumnIndex("unitId")));
					unitBean.setUnitName(result.getString(result
							.getColumnIndex("unitName")));
					unitList.add(unitBean);
					result.moveToNext();
				}
				// The cursor is closed once every row has been copied into LocationInfo objects.
				result.close();
			}
			// This runs even for a null cursor, so a failed query leaves the list visibly empty.
			mAdapter.notifyDataSetChanged();
		}
	}
}
