/*
 * Shows the top level of a three-level category picker and hands the chosen path back to the
 * caller. onCreate reads the launch extras, and initViews looks up the support category code from
 * the service table before starting CateOneLoadTask. That task's background query walks from
 * matching rows up through their parents to top-level categories, and its main-thread step refills
 * mCates, the same list the adapter holds. With type 2 a tap either opens CateTwoActivity for the
 * next level or returns at once; the child's list comes back through onActivityResult, is appended
 * after the tapped item and returned as the "cate" extra. Any other type returns the tapped Cate
 * alone.
 */
package com.talvifen.maintain.ui;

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
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.Cate;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CateOneActivity extends BaseFlingActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView mTvTitle;
	private Button mBtnTextRight;

	private BaseAdapter mAdapter;

	/**
	 * Mode from the "type" extra, 2 when absent; only 2 shows the row arrow, checks for a next
	 * level and returns a list of picks.
	 */
	private int mType;

	private String mProjectId;
	private String mSupportCategoryId;
	private String mSupportCategoryCode;
	private String mField;
	private String mArea;
	/**
	 * Distinct parent ids gathered by queryCates; the same list is cleared and refilled for each
	 * step of the walk up the levels.
	 */
	private List<String> mCateParentIds;
	/**
	 * mCates backs the adapter and is refilled in place; mBackedCates holds the picked path, first
	 * the tapped top-level item, then whatever the next level returns.
	 */
	private ArrayList<Cate> mCates, mBackedCates;
	private ArrayList<String> mUserNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		Intent intent = getIntent();
		mType = intent.getIntExtra("type", 2);
		mSupportCategoryId = intent.getStringExtra("supportCategoryId");
		mProjectId = intent.getStringExtra("projectId");
		mCateParentIds = new ArrayList<String>();
		initViews();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.first_classification));
			mTvTitle.setOnClickListener(this);
		}
		mField = getString(R.string.all_field);
		mArea = getString(R.string.all_area);
		mCates = new ArrayList<Cate>();
		if(null == mBackedCates) {
			mBackedCates = new ArrayList<Cate>();
		}

		if(null == mUserNames) {
			mUserNames = new ArrayList<String>();
		}
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter keeps this same list object, so fillCates has to change mCates in place
		// rather than assign a new list.
		mListView.setAdapter(mAdapter = new CateOneAdapter(this, mCates));
		mListView.setOnItemClickListener(this);

		// Looked up synchronously before loadCates because queryCates reads mSupportCategoryCode;
		// if no service row matches, the code stays null and no supportCategory filter is applied.
		if(!AppUtils.isEmpty(mSupportCategoryId)) {
			Cursor categoryCursor = getContentResolver().query(QPIPhoneProvider.SERVICE_URI, null, "serviceId=?", new String[]{mSupportCategoryId}, null);
			if(categoryCursor != null) {
				if(categoryCursor.moveToFirst()) {
					mSupportCategoryCode = categoryCursor.getString(categoryCursor.getColumnIndex("serviceCode"));
				}
				categoryCursor.close();
			}
		}

		loadCates();
	}


	private void loadCates() {
		new CateOneLoadTask().execute();
	}

	/**
	 * Builds the placeholder list for an IN clause: a count of 3 gives "?,?,?", a count of 0 gives
	 * an empty string.
	 */
	private String buildPlaceholders(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append("?");
		}
		return builder.toString();
	}

	public void onBtnBackClicked(View v) {
		this.finish();
	}

	protected void onResume() {
		super.onResume();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cate mCate = mCates.get(position);
		// Type 2 keeps the tapped item as the start of the path; an item with children opens level
		// two and waits for its result, otherwise the one-item list is returned.
		if(2 == mType) {
			mBackedCates.clear();
			mBackedCates.add(mCate);
			if(null != mCate && mCate.isHasNextLevel()) {
				Intent intent = new Intent(CateOneActivity.this, CateTwoActivity.class);
				intent.putExtra("cateId", mCate.getCateId());
				startActivityForResult(intent, 1);
			}else {
				Intent intent = new Intent();
				intent.putExtra("cate", mBackedCates);
				setResult(RESULT_OK, intent);
				finish();
			}
		}else {
			// Other types return just the tapped Cate as a single parcelable, not a list.
			Intent intent = new Intent();
			intent.putExtra("cate", mCate);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	class CateOneItemHolder {
		private ImageView image;
		private TextView name;
	}

	private class CateOneAdapter extends BaseAdapter {
		private Context mContext;
		private List<Cate> mCates;

		public CateOneAdapter(Context context, List<Cate> cates) {
			mContext = context;
			mCates = cates;
		}

		@Override
		public int getCount() {
			return mCates.size();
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
			CateOneItemHolder item;
			if (convertView == null) {
				item = new CateOneItemHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.text_and_image, null);
				item.name = (TextView) convertView
						.findViewById(R.id.tvContent);
				item.image = (ImageView) convertView
						.findViewById(R.id.ivArrow);
				convertView.setTag(item);
			} else {
				item = (CateOneItemHolder) convertView.getTag();
			}
			// Set on every bind because rows are recycled: the arrow shows for every row in type 2
			// and is hidden otherwise.
			if(2 == mType) {
				item.image.setVisibility(View.VISIBLE);
			} else {
				item.image.setVisibility(View.GONE);
			}
			Cate cate = mCates.get(position);
			item.name.setText(cate.getCateName());
			return convertView;
		}
	}

	private class CateOneLoadTask extends AsyncTask<String, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {
			// Runs on a worker thread; the cursor returned here is handed to onPostExecute on the
			// main thread.
			return queryCates(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			fillCates(cursor);
		}

		/**
		 * Walks up two parent levels. Rows for the project that match the code give a set of
		 * parent ids, those parents give a second set, and the top-level rows (empty cateParentId)
		 * in that set are returned. Example: matching rows with parents P1, P1, P2 give [P1, P2];
		 * if both have parent T, only T is listed.
		 */
		protected Cursor queryCates(String... params) {
			Cursor cursor = null;
			String selection = "";
			List<String> selectionArgs = new ArrayList<String>();

			if (!AppUtils.isEmpty(mProjectId)) {
				selection = "projectId = ?";
				selectionArgs.add(mProjectId);
			}

			// The pattern is wrapped in % on both ends, so the code matches anywhere in the
			// column, e.g. code "AB" matches "X,AB,Y".
			if (!AppUtils.isEmpty(mSupportCategoryCode)) {
				if(selection.length() > 0) {
					selection += " AND ";
				}
				selection += "supportCategory LIKE ?";
				selectionArgs.add("%" + mSupportCategoryCode + "%");
			}


			cursor = getContentResolver().query(QPIPhoneProvider.CATE_WITH_PROJECT_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "qpi_cate.cateName asc ");

			mCateParentIds.clear();
			// Collects distinct, non-empty parent ids; contains() keeps duplicates out with a
			// linear scan.
			if(cursor != null) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					String parentId =  cursor.getString(cursor.getColumnIndex("cateParentId"));
					if(!AppUtils.isEmpty(parentId) && !mCateParentIds.contains(parentId)) {
						mCateParentIds.add(parentId);
					}
				}
				cursor.close();
				// Set to null so that, when no parent id was found, null is returned and fillCates
				// leaves the list empty.
				cursor = null;
			}


			if(mCateParentIds.size() != 0) {

				//查找标准三级联动,查询出三级位置所属的分类id
				selection = "";
				selectionArgs.clear();
				if (!AppUtils.isEmpty(mSupportCategoryCode)) {
					selection = "supportCategory LIKE ?";
					selectionArgs.add("%" + mSupportCategoryCode + "%");
				}
				if (mCateParentIds.size() > 0) {
					if(selection.length() > 0) {
						selection += " AND ";
					}
					selection += "cateId IN (" + buildPlaceholders(mCateParentIds.size()) + ")";
					selectionArgs.addAll(mCateParentIds);
				}

				cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "qpi_cate.cateName asc ");

				//查询三级分类对应在二级中的分类id
				mCateParentIds.clear();
				if(cursor != null) {
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						String parentId =  cursor.getString(cursor.getColumnIndex("cateParentId"));
						if(!AppUtils.isEmpty(parentId) && !mCateParentIds.contains(parentId)) {
							mCateParentIds.add(parentId);
						}
					}
					cursor.close();
				}

				//查找标准二级联动,查询出二级位置所属的分类id
				selection = "cateParentId = ''";
				selectionArgs.clear();
				if (!AppUtils.isEmpty(mSupportCategoryCode)) {
					selection = "cateParentId = '' AND supportCategory LIKE ?";
					selectionArgs.add("%" + mSupportCategoryCode + "%");
				}
				// If the middle step found no parent ids the IN clause is left out, so every
				// top-level row matching the code is returned.
				if (mCateParentIds.size() > 0) {
					selection += " AND cateId IN (" + buildPlaceholders(mCateParentIds.size()) + ")";
					selectionArgs.addAll(mCateParentIds);
				}

				// This cursor stays open; fillCates reads and closes it.
				cursor = getContentResolver().query(QPIPhoneProvider.CATE_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "cateName asc ");
			}

			return cursor;
		}


		/**
		 * Called from onPostExecute, so it and the per-row child queries run on the main thread.
		 * It empties mCates in place and copies each row through fillFromCursor. In type 2 it also
		 * sets hasNextLevel when any row names this cateId as its parent.
		 */
		protected void fillCates(Cursor cursor) {
			super.onPostExecute(cursor);
			mCates.removeAll(mCates);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Cate cate = new Cate();
					String cateId = cursor.getString(cursor
							.getColumnIndex("cateId"));
					cate.fillFromCursor(cursor);
					if(2 == mType) {
						String selection = "qpi_cate.cateParentId = ?";
						Cursor mCursor = getContentResolver().query(QPIPhoneProvider.CATE_WITH_PROJECT_URI, null, selection, new String[]{String.valueOf(cateId)}, "cateName asc ");
						if(null != mCursor && mCursor.getCount() > 0) {
							cate.setHasNextLevel(true);
						}else {
							cate.setHasNextLevel(false);
						}

						if(null != mCursor && !mCursor.isClosed()) {
							mCursor.close();
						}
					}
					mCates.add(cate);
					cursor.moveToNext();
				}
				cursor.close();
			}
			// Needed after the in-place refill so the ListView redraws from the new contents.
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		if(v == mBtnTextRight) {
			Intent intent = new Intent();
			intent.putExtra("userids", mBackedCates);
			intent.putExtra("usernames", mUserNames);
			setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or data-less return leaves this screen open with the tapped item still in
		// mBackedCates; the next tap clears it.
		if(RESULT_OK == resultCode) {
			if(data != null) {
				// the second level returns its chosen categories as a list
				ArrayList<Cate> temps = data.getParcelableArrayListExtra("cate");
				// Appends the child's path after the tapped top-level item, giving for example
				// [level one, level two, level three].
				mBackedCates.addAll(mBackedCates.size(), temps);
				Intent intent = new Intent();
				intent.putExtra("cate", mBackedCates);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
