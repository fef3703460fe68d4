/*
 * Lists the blocks of one street as a filter screen and hands the chosen filter back to the screen
 * that opened it. The street comes in the "building" extra. Each onResume starts
 * BuildingQueryTask, which queries the provider off the UI thread and then refills buildList for
 * BuildingAdapter on the UI thread. Tapping a row opens EquipUnitFilterActivity for that block,
 * and the select-all row returns type "2" with the street itself. Any OK result from a child
 * screen is passed up unchanged, while compoundList is never read here, only forwarded.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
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
import com.talvifen.model.LocationInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class EquipBuildingFilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private TextView mTvTitle;
	private ListView mListView;
	private BaseAdapter mAdapter;
	/**
	 * Request codes tell the unit screen (1) apart from the street screen opened by back (2);
	 * onActivityResult handles both the same way.
	 */
	private static final int BUILDEQUESTCODE = 1;//请求楼栋
	private static final int SECBUILDEQUESTCODE = 2;
	/**
	 * Value of the "type" result extra when the whole street is chosen rather than one block.
	 */
	private static final String BUILDRESPONSETYPE = "2";
	
	/**
	 * Street whose blocks are listed; it must be non-null once the query runs, because
	 * queryBuildings reads its project, compound and street ids.
	 */
	private LocationInfo bundingBean = null;
	/**
	 * Rows shown by BuildingAdapter; created in initViews so getCount never sees null before the
	 * first query finishes.
	 */
	private ArrayList<LocationInfo> buildList = null;
	private LinearLayout selectAllLayout = null;
	private TextView subtitleText;
	private TextView grayLine;
	private ArrayList<LocationInfo> compoundList = null;
	private String secType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		bundingBean = (LocationInfo) intent.getSerializableExtra("building");
		compoundList = (ArrayList<LocationInfo>) intent.getSerializableExtra("compoundlist");
		// A non-empty sectype makes back reopen EquipStreetFilterActivity instead of just closing.
		secType = intent.getStringExtra("sectype");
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
		buildList = new ArrayList<LocationInfo>();
		mAdapter = new BuildingAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.color.darker_gray));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);
		selectAllLayout = (LinearLayout) findViewById(R.id.sslayout);
		selectAllLayout.setOnClickListener(this);
		selectAllLayout.setVisibility(View.VISIBLE);
		subtitleText = (TextView) findViewById(R.id.tvs);
		subtitleText.setText(getResources().getString(R.string.equip_all_block_text));
		grayLine = (TextView) findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
	}
	
	private void loadBuildings() {
		new BuildingQueryTask().execute();
	}
	
	/**
	 * With no secType the screen closes without a result; otherwise it opens the street filter for
	 * the same street and list, and onActivityResult forwards that screen's OK result.
	 */
	public void onBtnBackClicked(View view) {
		if (AppUtils.isEmpty(secType)) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, EquipStreetFilterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("compoundlist", compoundList);
			bundle.putSerializable("street", bundingBean);
			bundle.putString("sectype", secType);
			intent.putExtras(bundle);
			startActivityForResult(intent, SECBUILDEQUESTCODE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from a child screen that gave no result, so the
		// rows are rebuilt from current provider data.
		loadBuildings();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes buildList directly because the adapter shows one row per entry, in list
		// order.
		LocationInfo object = buildList.get(position);
		Intent intent = new Intent(EquipBuildingFilterActivity.this, EquipUnitFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("unit", object);
		bundle.putSerializable("compoundlist", compoundList);
		intent.putExtras(bundle);
		startActivityForResult(intent, BUILDEQUESTCODE);
	}

	@Override
	public void onClick(View v) {
		// Only the select-all row is registered with this listener; its result carries the street
		// rather than a single block.
		if (selectAllLayout == v) {
			Intent intent = new Intent();
			intent.putExtra("type", BUILDRESPONSETYPE);
			intent.putExtra("build", bundingBean);
			intent.putExtra("compoundlist", compoundList);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Fetches the street's blocks off the UI thread and rebuilds buildList back on it; a new
	 * instance runs on each onResume.
	 */
	private class BuildingQueryTask extends AsyncTask<Void, Void, Cursor> {
		ContentResolver contentResolver;
		public BuildingQueryTask() {
			contentResolver = getContentResolver();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryBuildings(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			updateBuildingList(cursor);
		}

		protected Cursor queryBuildings(Void... params){
			// The current user from preferences plus the street's three ids; for example, user u1,
			// project p1, compound c1 and street s1 return only the blocks of s1 under c1 in p1
			// for u1.
			String selection = "userId = ? AND projectId = ? AND compoundId = ? AND streetId = ?";
			String[] selectionArgs = new String[]{
				    String.valueOf(QPIApplication.getPreference("userId", "")),
				    String.valueOf(bundingBean.getProjectId()),
				    String.valueOf(bundingBean.getCompoundId()),
				    String.valueOf(bundingBean.getStreetId())
            };
			String[] projection = new String[]{
				    "blockId",
				    "blockName",
				    "streetId",
				    "streetName",
				    "compoundId",
				    "compoundName",
				    "projectId"
            };
			Cursor cursor = contentResolver.query(QPIPhoneProvider.BUILDING_URI, projection, selection, selectionArgs, null);
			return cursor;
		}
		
		protected void updateBuildingList(Cursor cursor) {
			super.onPostExecute(cursor);
			if (buildList == null) {
				buildList = new ArrayList<LocationInfo>();
			} else {
				// Emptied in place before refilling, so repeated resumes rebuild the rows instead
				// of appending duplicates.
				buildList.removeAll(buildList);
			}
			// A null cursor leaves the list empty, but the adapter is still notified below, so the
			// list shows no rows.
			if (cursor != null) {
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					LocationInfo taskObject = new LocationInfo();
					taskObject.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					taskObject.setCompoundId(cursor.getString(cursor.getColumnIndex("compoundId")));
					taskObject.setCompoundName(cursor.getString(cursor.getColumnIndex("compoundName")));
					taskObject.setStreetId(cursor.getString(cursor.getColumnIndex("streetId")));
					taskObject.setStreetName(cursor.getString(cursor.getColumnIndex("streetName")));
					taskObject.setBlockId(cursor.getString(cursor.getColumnIndex("blockId")));
					taskObject.setBlockName(cursor.getString(cursor.getColumnIndex("blockName")));
					buildList.add(taskObject);
					cursor.moveToNext();
				}
				// Closed only after every row has been copied into LocationInfo objects, which no
				// longer depend on the cursor.
				cursor.close();
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class BuildingAdapter extends BaseAdapter{
		private Context mContext;
		
		public BuildingAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Always equals size(): an empty list gives 0 rows.
			return buildList.size() == 0 ? 0 : buildList.size();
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
			BuildingViewHolder holder;
			// Recycled rows reuse the holder kept in their tag; only the block name changes per
			// position.
			if (convertView == null) {
				holder = new BuildingViewHolder();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
		        holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (BuildingViewHolder) convertView.getTag();
			}
			LocationInfo bean = buildList.get(position);
			holder.name.setText(bean.getBlockName());
			return convertView;
		}
	}
	
	class BuildingViewHolder{
        private TextView name;
        private ImageView image;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty child result leaves this screen open, and onResume reloads the
		// list.
		if ( Activity.RESULT_OK != resultCode || data == null) {
			return;
		}
		// Passes the child's intent up unchanged, so a selection made on a deeper screen reaches
		// whoever opened this one.
		if (BUILDEQUESTCODE == requestCode || SECBUILDEQUESTCODE == requestCode) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
