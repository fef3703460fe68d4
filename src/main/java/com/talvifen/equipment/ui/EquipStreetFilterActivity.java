/*
 * Lists the streets that belong to one compound and passes the user's choice back up a chain of
 * filter screens. onCreate reads the scoping entry, the compound list and the optional sectype
 * from the intent, and initViews binds the adapter to streetList. Each onResume starts a new
 * LoadStreetsTask, which queries the building provider on a background thread and refills
 * streetList on the main thread. Tapping a street opens EquipBuildingFilterActivity for a result.
 * Any OK result from that screen, or from the back route, is forwarded unchanged and this screen
 * closes, so a choice made further down reaches the screen that started the chain.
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
 * 按街道筛选：列出所选小区下的街道
 */
public class EquipStreetFilterActivity extends BaseFlingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * onActivityResult handles both request codes the same way: an OK result is forwarded as this
	 * screen's own result.
	 */
	private static final int STREETEQUESTCODE = 1;
	private static final int SECSTREETEQUESTCODE = 2;
	/**
	 * Sent as "type" when the "all streets" row is chosen, so the receiver can tell that a whole
	 * compound was picked rather than one street.
	 */
	private static final String STREETRESPONSETYPE = "1";

	/**
	 * streetList is the instance the adapter holds, so it is refilled in place. compoundList is
	 * only passed through to every screen opened from here and to every result returned.
	 */
	private ArrayList<LocationInfo> streetList, compoundList;
	private BaseAdapter mAdapter;
	private ListView mListView;
	private TextView mTvTitle, tvs,grayLine;
	/**
	 * Supplies the projectId and compoundId that scope the query, so the "street" extra must be
	 * present before onResume runs. It is also returned as "build" and sent as "compound" on the
	 * back route.
	 */
	private LocationInfo streetBean = null;
	/**
	 * An empty value makes back simply close the screen; any other value makes back reopen the
	 * compound screen instead.
	 */
	private String secType = null;
	private LinearLayout llt = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		Intent intent = getIntent();
		streetBean = (LocationInfo) intent.getSerializableExtra("street");
		// Unchecked cast; the list is never read here, only forwarded.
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
		streetList = new ArrayList<LocationInfo>();
		// The adapter keeps a reference to this list, which is why fillStreetList clears and
		// refills it instead of assigning a new one.
		mAdapter = new StreetAdapter(this, streetList);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(getResources().getDrawable(R.color.darker_gray));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);

		// This is the "all streets" row above the list; onClick reacts only to clicks on this
		// view.
		llt = (LinearLayout) findViewById(R.id.sslayout);
		llt.setOnClickListener(this);
		llt.setVisibility(View.VISIBLE);

		tvs = (TextView) findViewById(R.id.tvs);
		tvs.setText(getResources().getString(R.string.equip_all_street_text));
		grayLine=(TextView)findViewById(R.id.gray_line);
		grayLine.setVisibility(View.VISIBLE);
	}

	/**
	 * 从本地数据库加载数据
	 */
	private void loadStreets() {
		// An AsyncTask instance can execute only once, so each load creates a new task.
		new LoadStreetsTask().execute();
	}

	public void onBtnBackClicked(View view) {
		// With no sectype the screen just closes. Otherwise it opens the compound screen with
		// request code 2, and that screen's OK result is forwarded in onActivityResult.
		if(AppUtils.isEmpty(secType)){
			finish();
		}else{
		    Intent intent = new Intent();
			intent.setClass(this, EquipCompoundFilterActivity.class);
			intent.putExtra("compoundlist", compoundList);
			intent.putExtra("sectype", secType);
			intent.putExtra("compound", streetBean);
			startActivityForResult(intent, SECSTREETEQUESTCODE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume also refreshes the list after returning from a child screen
		// that was cancelled.
		loadStreets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This local shadows the field. The tapped row, not the entry passed in, is sent on as
		// "building".
		LocationInfo streetBean = streetList.get(position);
		Intent intent = new Intent(EquipStreetFilterActivity.this,
				EquipBuildingFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("building", streetBean);
		bundle.putSerializable("compoundlist", compoundList);
		intent.putExtras(bundle);
		startActivityForResult(intent, STREETEQUESTCODE);
	}

	@Override
	public void onClick(View v) {
		if (llt == v) {
			Intent data = new Intent();
			data.putExtra("type", STREETRESPONSETYPE);
			// Returns the entry passed in (the compound scope), not a list row, together with type
			// "1".
			data.putExtra("build", streetBean);
			data.putExtra("compoundlist", compoundList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result, or one without data, leaves this screen open so another street can
		// be picked.
		if (RESULT_OK == resultCode && data != null) {
			if (STREETEQUESTCODE == requestCode
					|| SECSTREETEQUESTCODE == requestCode) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private class StreetAdapter extends BaseAdapter {

		private ArrayList<LocationInfo> mLists;
		private Context mContext;

		public StreetAdapter(Context context, ArrayList<LocationInfo> lists) {
			this.mContext = context;
			this.mLists = lists;
		}

		@Override
		public int getCount() {
			// Both branches give the list size; for an empty list that is 0.
			return mLists.size() == 0 ? 0 : mLists.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; onItemClick reads streetList directly, so
			// nothing depends on this value.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StreetViewHolder holder = null;
			// Rows are inflated once and then recycled; the holder saves repeated findViewById
			// calls on reused views.
			if (convertView == null) {
				holder = new StreetViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.image = (ImageView) convertView
						.findViewById(R.id.ivArrow);
				convertView.setTag(holder);
			} else {
				holder = (StreetViewHolder) convertView.getTag();
			}

			LocationInfo streetBean = mLists.get(position);
			// Only the street name is bound; the arrow image is left as inflated.
			holder.name.setText(streetBean.getStreetName());
			return convertView;
		}
	}

	class StreetViewHolder {
		private TextView name;
		private ImageView image;
	}

	private class LoadStreetsTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * The resolver is fetched when the task is constructed, on the thread that calls
		 * loadStreets.
		 */
		ContentResolver contentResolver = getContentResolver();

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryStreets(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillStreetList(result);
		}

		protected Cursor queryStreets(Void... params) {
			// Each "?" is bound in order to selectionArgs: user, project, compound.
			String selection = "userId = ?" // 用户ID
					+ "  AND projectId = ?" // 项目ID
					+ " AND compoundId = ?"; // 小区ID
			String[] selectionArgs = {
					String.valueOf(QPIApplication.getPreference("userId", "")),
					String.valueOf(streetBean.getProjectId()),
					String.valueOf(streetBean.getCompoundId()) };
			String[] projection = { "streetId",// 街道ID
					"streetName",// 街道名称
					"compoundId",// 小区ID
					"compoundName",// 小区名称
					"projectId" };// 项目ID
			// No sort order is given, so rows appear in the order the provider returns them.
			return contentResolver.query(QPIPhoneProvider.BUILDING_URI,
					projection, selection, selectionArgs, null);
		}

		protected void fillStreetList(Cursor result) {

			super.onPostExecute(result);

			if (null == streetList)
				streetList = new ArrayList<LocationInfo>();
			else
				streetList.removeAll(streetList);

			if (null != result) {
				LocationInfo streetBean = null;
				// On an empty cursor isAfterLast is true right after moveToFirst, so the loop adds
				// nothing.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					streetBean = new LocationInfo();
					streetBean.setProjectId(result.getString(result
							.getColumnIndex("projectId")));
					streetBean
							.setCompoundId(result.getString(result
									.getColumnIndex("compoundId")));
					streetBean
							.setCompoundName(result.getString(result
									.getColumnIndex("compoundName")));
					streetBean.setStreetId(result.getString(result
							.getColumnIndex("streetId")));
					streetBean.setStreetName(result.getString(result
							.getColumnIndex("streetName")));
					streetList.add(streetBean);
					result.moveToNext();
				}
				// The cursor is closed after every row has been copied into LocationInfo objects.
				result.close();
			}
			// This is called even when the cursor is null, so a failed query shows an empty list.
			mAdapter.notifyDataSetChanged();
		}
	}
}
