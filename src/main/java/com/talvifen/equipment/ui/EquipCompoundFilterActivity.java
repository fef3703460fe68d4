/*
 * Lists compounds as the top level of a location filter and returns the chosen filter to the
 * screen that opened it. In onResume the rows come either from a provider query for each patrol
 * task in "buildlist" or, when there are no tasks, from the "compoundlist" passed in; the adapter
 * is refreshed afterwards. Tapping a compound opens EquipStreetFilterActivity, the select-all row
 * returns type "0", and any OK child result is passed up unchanged. The provider queries here run
 * on the UI thread.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class EquipCompoundFilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private TextView mTvTitle;
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Key of the result extra that tells the caller which level was picked; this screen sends "0",
	 * the building screen sends "2".
	 */
	public static final String ADDRTYPE = "type";
	private static final int COMPOUNDEQUESTCODE = 1;// 请求小区标志
	private static final String COMPOUNDRESPONSETYPE = "0";//返回类型总
	
	/**
	 * Rows for CompoundAdapter; created in initViews, then either filled by
	 * loadCompoundsForBuilding or replaced by the passed-in list.
	 */
	private ArrayList<LocationInfo> compoundList = null;

	/**
	 * Patrol tasks whose project and receipts ids decide which compounds appear; may be null.
	 */
	private List<PatrolTask> list = null;
	private LinearLayout selectAllLayout = null;
	private ArrayList<LocationInfo> secCompoundList = null;
	private TextView subtitleText;
	private TextView grayLine;
	/**
	 * When non-empty, back returns the current selection as an OK result instead of closing
	 * without one.
	 */
	private String secType = null;
	/**
	 * Read only on back with a secType, where it is returned as the "build" extra.
	 */
	private LocationInfo compoundBean = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		list = (List<PatrolTask>) intent.getSerializableExtra("buildlist");
		secType = intent.getStringExtra("sectype");
		compoundBean = (LocationInfo) intent.getSerializableExtra("compound");
		secCompoundList = (ArrayList<LocationInfo>) intent.getSerializableExtra("compoundlist");
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.filter));
		}
		ImageView imageView = (ImageView) findViewById(R.id.titleImage);
		imageView.setBackgroundResource(R.drawable.filter_image_up);
		imageView.setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		mListView = (ListView) findViewById(R.id.listView);
		compoundList = new ArrayList<LocationInfo>();
		mAdapter = new CompoundAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.color.darker_gray));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);
		selectAllLayout = (LinearLayout) findViewById(R.id.sslayout);
		selectAllLayout.setOnClickListener(this);
		selectAllLayout.setVisibility(View.VISIBLE);
		subtitleText = (TextView) findViewById(R.id.tvs);
		subtitleText.setText(getResources().getString(R.string.equip_all_addr_text));
		grayLine = (TextView) findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 根据巡检计划中的址获取地址信息
	 */
	private void loadCompounds() {
		// Tasks take priority; the passed-in list is used only when there are none.
		if (null != list && list.size() > 0) {
			for(PatrolTask task : list) {
				String projectId = task.getProjectId();
				String locationId = task.getReceiptsId();
				// A task missing either id is skipped and adds no compounds.
				if(!AppUtils.isEmpty(projectId) && !AppUtils.isEmpty(locationId)) {
					loadCompoundsForBuilding(projectId, locationId);
				}
			}
		} else {
			if (null != secCompoundList) {
				// Assigns the same list object the intent delivered; every resume repeats this
				// assignment.
				compoundList = secCompoundList;
			}
		}
	}
	
	/**
	 * Adds to compoundList the compounds that contain one location id, whatever level that id
	 * belongs to.
	 */
	private void loadCompoundsForBuilding(String projectId, String locationId) {
		ContentResolver contentResolver = getContentResolver();
		// The same id is bound to all five level columns, so it matches at any level; for example,
		// locationId "b7" equal to a row's blockId yields that row's compound id and name.
		String selection = "userId = ? AND projectId = ? AND " +
				"(compoundId = ?" + 
				" OR streetId = ?" + 
				" OR blockId = ?" + 
				" OR unitId = ?" + 
				" OR floorId = ?)";
		String[] selectionArgs = new String[]{
		    String.valueOf(QPIApplication.getPreference("userId", "")),
		    projectId,
		    locationId,
		    locationId,
		    locationId,
		    locationId,
		    locationId
        };
		String[] projection = new String[]{
		    "compoundId",
		    "projectId",
		    "compoundName"
        };
		// Runs on the calling thread, which is the UI thread when reached from onResume.
		Cursor cursor = contentResolver.query(QPIPhoneProvider.BUILDING_URI, projection, selection, selectionArgs, null);
		if (null != cursor) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				LocationInfo bean = new LocationInfo();
				bean.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				bean.setCompoundId(cursor.getString(cursor.getColumnIndex("compoundId")));
				bean.setCompoundName(cursor.getString(cursor.getColumnIndex("compoundName")));
				// List.contains relies on LocationInfo.equals; as far as equals matches, this
				// keeps one row per compound across tasks and across repeated resumes.
				if (!compoundList.contains(bean)) {
					compoundList.add(bean);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	public void onBtnBackClicked(View view) {
		// Without secType back just closes; with it, the result carries secType as the type, plus
		// compoundBean and the current list.
		if (AppUtils.isEmpty(secType)) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.putExtra("build", compoundBean);
			intent.putExtra("type", secType);
			intent.putExtra("compoundlist", compoundList);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loaded before notifying, so the adapter redraws from the filled list.
		loadCompounds();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position maps straight to compoundList because rows follow list order.
		LocationInfo object = compoundList.get(position);
		Intent intent = new Intent(EquipCompoundFilterActivity.this, EquipStreetFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("street", object);
		bundle.putSerializable("compoundlist", compoundList);
		intent.putExtras(bundle);
		startActivityForResult(intent, COMPOUNDEQUESTCODE);
	}

	@Override
	public void onClick(View v) {
		// Only the select-all row uses this listener; its result names no single compound, only
		// type "0" and the list.
		if (selectAllLayout == v) {
			Intent intent = new Intent();
			intent.putExtra(ADDRTYPE, COMPOUNDRESPONSETYPE);
			intent.putExtra("compoundlist", compoundList);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	private class CompoundAdapter extends BaseAdapter{
		private Context mContext;
		
		public CompoundAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Always equals size(): an empty list gives 0 rows.
			return compoundList.size() == 0 ? 0 : compoundList.size();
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
			CompoundViewHolder holder;
			if (convertView == null) {
				holder = new CompoundViewHolder();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
		        holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (CompoundViewHolder) convertView.getTag();
			}
			LocationInfo bean = compoundList.get(position);
			holder.name.setText(bean.getCompoundName());
			return convertView;
		}
	}
	
	class CompoundViewHolder{
        private TextView name;
        private ImageView image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty child result keeps this screen open.
		if ( Activity.RESULT_OK != resultCode || data == null) {
			return;
		}
		// Forwards the street screen's selection unchanged, so the choice reaches the original
		// caller.
		if (COMPOUNDEQUESTCODE == requestCode) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
