/*
 * Lets the user pick a fault code from a tree of codes stored in the content provider, showing one
 * level per screen. onCreate reads the parent id extra, builds the list and an empty item list
 * that the adapter shares, then starts a background query whose rows are appended on the UI
 * thread. Tapping a leaf code returns it as this activity's result. Tapping any other code opens a
 * new instance of this activity for that code's children. When a child level returns OK, its
 * result is passed up and this level finishes too, so the whole chain closes back to the first
 * caller.
 */
package com.talvifen.maintain.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.model.CodeItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FaultCodesActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	protected List<CodeItem> mItems;
	
	private PullToRefreshListView mPListView;
	private ListView mListView;
	private FaultCodeAdapter mAdapter;

	private View mRootLayout, mLoadingLayout;
	
	private TextView mTvTitle;
	
	private String mUserId;
	
	private String mParentId;
	
	/**
	 * Request code 256 marks the child-level screen; onActivityResult passes a result up only when
	 * it carries this code.
	 */
	private final int REQ_CODE = 0x100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// A null or empty parent id makes the query load the top level of codes.
		mParentId = getIntent().getStringExtra("mParentId");
		// Must run before loadFaultCodes, because it creates mItems and mAdapter, which
		// showFaultCodes writes into when the query finishes.
		showLoading();
		loadFaultCodes();
	}
	
	private void showLoading(){
		mUserId = AppUtils.getStringPref(this, "userId", "");
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.choose_fault_code));
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		Button btnSettings = (Button) findViewById(R.id.btnRight);
		btnSettings.setVisibility(View.INVISIBLE);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		
		// The adapter keeps this same list object, so items added to mItems show up after
		// notifyDataSetChanged without handing the adapter a new list.
		mItems = new ArrayList<CodeItem>();
		mAdapter = new FaultCodeAdapter(this,mItems);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	private void loadFaultCodes() {
		FaultCodeLoader loader = new FaultCodeLoader();
		loader.execute();
	}

	class FaultCodeLoader extends AsyncTask<Integer, Void, Cursor> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Cursor doInBackground(Integer... params) {
			return queryFaultCodes(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showFaultCodes(cursor);
		}

		protected Cursor queryFaultCodes(Integer... params) {
			// Top-level codes have a parentId that is null or an empty string. With a parent id,
			// the query instead binds that id as an argument.
			String selection="parentId is null or parentId= ''";
			String[] selectionArgs = null;
			if(mParentId !=null && !TextUtils.isEmpty(mParentId)){
				selection ="parentId = ? ";
				selectionArgs = new String[] { mParentId };
			}
			NoticeLogger.info("selection:" + selection);
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(QPIPhoneProvider.FAULT_CODE_URI, null, selection, selectionArgs, null);
			return cursor;
		}
		

		/**
		 * Runs on the UI thread through onPostExecute. It reads the cursor from first row to last,
		 * then closes it. A null cursor adds nothing. Rows are appended to mItems, not swapped in.
		 */
		protected void showFaultCodes(Cursor cursor) {
			super.onPostExecute(cursor);
			List<CodeItem> faultCodes = new ArrayList<CodeItem>();
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					CodeItem app = new CodeItem();
					app.setCodeId(cursor.getString(cursor.getColumnIndex("fcodeId")));
					app.setCodeName(cursor.getString(cursor.getColumnIndex("fcodeName")));
					app.setParentId(cursor.getString(cursor.getColumnIndex("parentId")));
					app.setIsLastLevel(cursor.getInt(cursor.getColumnIndex("isLastLevel")));
					faultCodes.add(app);
					cursor.moveToNext();
				}
				cursor.close();
			}
			mItems.addAll(faultCodes);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	public void btnLeftClicked(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CodeItem code = (CodeItem) parent.getAdapter().getItem(position);
		Intent intent = new Intent();
		// isLastLevel equal to 1 marks a leaf. A leaf goes back to the caller as the "faultCode"
		// extra; any other value drills down one level.
		if(code.getIsLastLevel()==1){
			intent.putExtra("faultCode", code);
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// Open the next level of codes below the chosen one
			intent.setClass(FaultCodesActivity.this, FaultCodesActivity.class);
			intent.putExtra("mParentId", code.getCodeId());
			startActivityForResult(intent,REQ_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child level that was cancelled, or that returned no OK, leaves this level on screen so
		// the user can choose again.
		if (RESULT_OK == resultCode && requestCode == REQ_CODE) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	class FaultCodeAdapter extends BaseAdapter{

		private List<CodeItem> mItems;
		private LayoutInflater mInflater;

		public FaultCodeAdapter(Context context, List<CodeItem> items) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FaultCodeViewHolder viewHolder = null;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.module_item,null);
				viewHolder = new FaultCodeViewHolder();
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.ibArrow = (ImageButton) convertView.findViewById(R.id.ibArrow);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (FaultCodeViewHolder) convertView.getTag();
			}
			CodeItem item = mItems.get(position);
			// The arrow is shown only on codes that open a further level, which matches the branch
			// taken in onItemClick.
			if(item.getIsLastLevel()==1){
				viewHolder.ibArrow.setVisibility(View.GONE);
			}else{
				viewHolder.ibArrow.setVisibility(View.VISIBLE);
			}
			viewHolder.tvName.setText(item.getCodeName());
			return convertView;
		}
		
		class FaultCodeViewHolder {
			public TextView tvName;
			public ImageButton ibArrow;
		}
	}
}
