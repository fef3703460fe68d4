/*
 * Lists the floors of one building unit and lets the user pick one floor or all of them. The
 * incoming "floor" LocationInfo fixes the user, project, compound, street, block and unit for a
 * background query that runs on every onResume. Each row becomes a LocationInfo holding the full
 * location path. A floor tap returns that floor as "build" with type "5", and the header row
 * returns the incoming bean with type "4". Both results carry compoundlist back unchanged. When
 * sectype is set, Back reopens EquipUnitFilterActivity, and its successful result is passed
 * straight through.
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

/**
 * 选择楼层界面
 */
public class EquipFloorFilterActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String FLOORRESPONSETYPE = "4";
	private static final int SECFLOOREQUESTCODE = 2;
	private LocationInfo floorBean = null;
	private LinearLayout llt = null;
	private TextView tvs = null;
	private TextView mTvTitle;
	private ListView mListView;
	private ArrayList<LocationInfo> floorList;
	private BaseAdapter mAdapter;
	private TextView grayLine = null;
	private ArrayList<LocationInfo> compoundList;
	private String secType = null;//由单元筛选楼层标志

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent i = getIntent();
		// May be null, in which case queryFloors skips the query and the list stays empty.
		floorBean = (LocationInfo) i.getSerializableExtra("floor");
		compoundList = (ArrayList<LocationInfo>) i.getSerializableExtra("compoundlist");
		secType = i.getStringExtra("sectype");
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (null != mTvTitle) {
			mTvTitle.setText(getString(R.string.filter));
		}
		ImageView myImageView = (ImageView) findViewById(R.id.titleImage);
		myImageView.setBackgroundResource(R.drawable.filter_image_up);
		myImageView.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		mListView = (ListView) findViewById(R.id.listView);
		floorList = new ArrayList<LocationInfo>();
		mListView.setAdapter(mAdapter = new FloorListAdapter(this, floorList));
		mListView.setDivider(this.getResources().getDrawable(R.color.darker_gray));
		mListView.setDividerHeight(1);//设置线的高度
		mListView.setOnItemClickListener(this);
		// The sslayout header acts as the "all floors" choice and is handled in onClick.
		llt = (LinearLayout) findViewById(R.id.sslayout);
		llt.setOnClickListener(this);
		llt.setVisibility(View.VISIBLE);
		tvs = (TextView) findViewById(R.id.tvs);
		tvs.setText(getResources().getString(R.string.equip_all_floor_text));
		grayLine = (TextView) findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
	}

	private void loadFloors() {
		new LoadFloorsTask().execute();
	}

	public void onBtnBackClicked(View v) {
		// With no sectype, Back simply closes and the caller gets RESULT_CANCELED. Otherwise the
		// unit picker is reopened with the same compound list, the current bean as its unit and
		// the same sectype.
		if (AppUtils.isEmpty(secType)) {
			finish();
		} else {
			Intent unitintent = new Intent();
			unitintent.setClass(EquipFloorFilterActivity.this, EquipUnitFilterActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("compoundlist", compoundList);
			bundle.putSerializable("unit", floorBean);
			bundle.putString("sectype", secType);
			unitintent.putExtras(bundle);
			// Request code 2 is the one onActivityResult forwards.
			startActivityForResult(unitintent, SECFLOOREQUESTCODE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume rather than onCreate reruns the query each time the screen comes
		// back to the front, such as after returning from the unit picker.
		loadFloors();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocationInfo bean = floorList.get(position);
		Intent i = new Intent();
		i.putExtra("build", bean);
		// Type "5" marks a single floor, as opposed to the "4" that onClick sends for the header.
		i.putExtra("type", "5");
		i.putExtra("compoundlist", compoundList);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private class LoadFloorsTask extends AsyncTask<Void, Void, Cursor> {

		/**
		 * Taken in the constructor, which runs on the UI thread when the task is created, and then
		 * used by doInBackground.
		 */
		ContentResolver contentResolver;

		LoadFloorsTask() {
			contentResolver = EquipFloorFilterActivity.this.getContentResolver();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryFloors(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showFloors(cursor);
		}

		protected Cursor queryFloors(Void... params) {
			Cursor cursor = null;
			if (floorBean != null) {
				// The six conditions pin the query to the current user and to the bean's exact
				// project, compound, street, block and unit; the argument array lists them in the
				// same order.
				String selection = "userId = ?"
						+ " AND projectId = ? AND "
						+ "compoundId = ? AND "
						+ "streetId = ? AND "
						+ "blockId = ? AND "
						+ "unitId = ?";
				String[] selectionArgs = {
						String.valueOf(QPIApplication.getPreference("userId", "")),
						String.valueOf(floorBean.getProjectId()),
						String.valueOf(floorBean.getCompoundId()),
						String.valueOf(floorBean.getStreetId()),
						String.valueOf(floorBean.getBlockId()),
						String.valueOf(floorBean.getUnitId())};

				// Every column of the location path is read, so each floor bean can be returned on
				// its own with its full hierarchy.
				String[] projection = {"floorId", "floorName",
						"unitId", "unitName", "blockId",
						"blockName", "streetId", "streetName",
						"compoundId", "compoundName", "projectId"};
				cursor = contentResolver.query(QPIPhoneProvider.BUILDING_URI, projection, selection, selectionArgs, null);
			}
			return cursor;
		}

		protected void showFloors(Cursor cursor) {
			super.onPostExecute(cursor);
			// Cleared in place because the adapter holds a reference to floorList, so each reload
			// shows only the latest rows.
			if (floorList == null) {
				floorList = new ArrayList<LocationInfo>();
			} else {
				floorList.removeAll(floorList);
			}
			if (null != cursor) {
				// An empty cursor is already after its last row, so the loop adds nothing.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					LocationInfo bean = new LocationInfo();
					bean.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
					bean.setCompoundId(cursor.getString(cursor.getColumnIndex("compoundId")));
					bean.setCompoundName(cursor.getString(cursor.getColumnIndex("compoundName")));
					bean.setStreetId(cursor.getString(cursor.getColumnIndex("streetId")));
					bean.setStreetName(cursor.getString(cursor.getColumnIndex("streetName")));
					bean.setBlockId(cursor.getString(cursor.getColumnIndex("blockId")));
					bean.setBlockName(cursor.getString(cursor.getColumnIndex("blockName")));
					bean.setUnitId(cursor.getString(cursor.getColumnIndex("unitId")));
					bean.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
					bean.setFloorId(cursor.getString(cursor.getColumnIndex("floorId")));
					bean.setFloorName(cursor.getString(cursor.getColumnIndex("floorName")));
					floorList.add(bean);
					cursor.moveToNext();
				}
				cursor.close();
			}
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 楼层信息适配器
	 */
	private class FloorListAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<LocationInfo> mLists;

		public FloorListAdapter(Context context, ArrayList<LocationInfo> mLists) {
			this.mContext = context;
			this.mLists = mLists;
		}

		@Override
		public int getCount() {
			return (mLists.size() == 0 ? 0 : mLists.size());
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.text_and_image, null);
				holder.name = (TextView) convertView.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView.findViewById(R.id.ivArrow);
				holder.image.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LocationInfo bean = mLists.get(position);
			holder.name.setText(bean.getFloorName());
			return convertView;
		}
	}

	class ViewHolder {
		private TextView name;
		private ImageView image;
	}

	@Override
	public void onClick(View v) {
		// Returns the incoming bean unchanged with type "4", which tells the caller this choice
		// differs from a single floor (type "5").
		if (llt == v) {
			Intent i = new Intent();
			i.putExtra("build", floorBean);
			i.putExtra("type", "4");
			i.putExtra("compoundlist", compoundList);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * 再返回时，关闭本页面。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with data for request code 2 is forwarded; this screen then
		// closes so the unit picker's choice reaches this screen's caller. Any other result leaves
		// the list open, and onResume reloads it.
		if (Activity.RESULT_OK == resultCode && null != data) {
			if (SECFLOOREQUESTCODE == requestCode) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}
}
