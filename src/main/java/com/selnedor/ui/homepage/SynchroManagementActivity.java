/*
 * Shows a checklist of the modules the current user has permission for and lets the user tick them
 * on and off. mModules holds the string resource ids of the listed modules and is filled by
 * loadBusinessData from AppUtils.hasPermission checks. mModuleIds holds the ids currently ticked,
 * and the inner adapter shows the tick mark for any listed id found there. Item clicks flip an
 * id's membership in mModuleIds and redraw the list. The text button on the right runs
 * rebuildSelectedModules, which appends the recognised ticked ids onto mModules.
 */
package com.selnedor.ui.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.List;

public class SynchroManagementActivity extends BaseFlingActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {
	
	private ListView mListView;
	private BaseAdapter mAdapter;
	private TextView mTvTitle;
	private Button mBtnTextRight;
	
	/**
	 * Both lists hold string resource ids, and each id serves both as the module key and as the
	 * label shown through getString.
	 */
	private ArrayList<Integer> mModuleIds, mModules;
	/**
	 * Read from the "usernames" intent extra and replaced by an empty list when that extra is
	 * absent.
	 */
	private ArrayList<String> mUserNames;

	private TextView mTvSearch;
	private EditText mEtSearch;
	private LinearLayout mSearchLayout;
	/**
	 * mField and mArea start as the all-field and all-area labels and are replaced from a result
	 * intent in onActivityResult.
	 */
	private String mField;
	private String mArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		initViews();
	}

	private void initViews() {
		
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.choose_module));
		}
					
		Intent intent = getIntent();		
		mField = getString(R.string.all_field);
		mArea = getString(R.string.all_area);
		
		mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		mTvSearch = (TextView) findViewById(R.id.tvSearch);
		mTvSearch.setOnClickListener(this);
		
		mEtSearch = (EditText) findViewById(R.id.etSearch);
		mModules = new ArrayList<Integer>();
		mUserNames = intent.getStringArrayListExtra("usernames");
		if (null == mModuleIds) {
			mModuleIds = new ArrayList<Integer>();
		}
		if (null == mUserNames) {
			mUserNames = new ArrayList<String>();
		}
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.synchronization);
		mBtnTextRight.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter keeps a reference to mModules itself, so the loadBusinessData call after
		// this fills the same list the adapter reads.
		mListView.setAdapter(mAdapter = new SelectableModuleAdapter(this,
				mModules));
		mListView.setOnItemClickListener(this);
		
		loadBusinessData();
	}

	/**
	 * Fills the module list with the modules the user has permission for.
	 */
	private void loadBusinessData() {
		String  permission = QPIApplication.sharedPreferences.getString("permission", "");
		// removeAll on itself empties the list in place, keeping the reference the adapter holds.
		mModules.removeAll(mModules);
		if (permission != null) {
			// The order of these checks sets the order of the rows; for example, a user holding
			// only the first two permissions sees project inspection and then company inspection.
			if (AppUtils.hasPermission("xiangmu")) {
				mModules.add(R.string.project_inspect);
			}
			if (AppUtils.hasPermission("gongsi")) {
				mModules.add(R.string.company_inspect);
			}
			// Either of these two permissions is enough, and the entry is added once even when
			// both are held.
			if (AppUtils.hasPermission("renwu")
					|| AppUtils.hasPermission("baoshi")) {
				mModules.add(R.string.distribution_task);
			}
			if (AppUtils.hasPermission("weixiu")) {
				mModules.add(R.string.maintain);
			}
			if (AppUtils.hasPermission("xunjian")) {
				mModules.add(R.string.patrol_task);
			}
			if (AppUtils.hasPermission("shebeiweibao")) {
				mModules.add(R.string.equip_inspect_text);
			}
			if (AppUtils.hasPermission("qiandao")) {
				mModules.add(R.string.my_attendance_title);
			}
			if(AppUtils.hasPermission("cangku")){
				mModules.add(R.string.storehouse_goods_title);
			}
			if(AppUtils.hasPermission("qingliao")){
				mModules.add(R.string.repair_matter_title);
			}
			if(AppUtils.hasPermission("xiujia")){
				mModules.add(R.string.leave_request);
			}
		}
	}
	
	
	public void onBtnBackClicked(View view) {
		finish();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	class SelectableModuleViewHolder {
		private ImageView isSelected;
		private TextView userName;
	}

	private class SelectableModuleAdapter extends BaseAdapter {

		private Context mContext;
		private List<Integer> mUsers;

		public SelectableModuleAdapter(Context context, List<Integer> users) {
			mContext = context;
			mUsers = users;
		}

		public int getCount() {
			return mUsers.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the module id; onItemClick reads the id from
			// mModules by position.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			SelectableModuleViewHolder viewHolder = null;

			if (convertView == null) {
				viewHolder = new SelectableModuleViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.follow_item, null);
				viewHolder.userName = (TextView) convertView
						.findViewById(R.id.tvContent);
				viewHolder.isSelected = (ImageView) convertView
						.findViewById(R.id.ivSelected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SelectableModuleViewHolder) convertView.getTag();
			}

			int moduleId = mUsers.get(position);
			// Reads the activity's mModuleIds, so the tick state follows each change made in
			// onItemClick once the list is redrawn.
			if (mModuleIds.contains(moduleId)) {
				viewHolder.isSelected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.isSelected.setVisibility(View.GONE);
			}
			// getString(moduleId) requires every entry to be a string resource id.
			viewHolder.userName.setText(getString (moduleId));
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// module is an Integer, so remove(module) removes by value; passing an int would instead
		// remove by index.
		Integer module = mModules.get(position);
		if (mModuleIds.contains(module)) {
			mModuleIds.remove(module);
		} else {
			mModuleIds.add(module);
		}
		// Redraws the rows so the tick mark for the clicked module appears or disappears.
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onMessage(int msgWhat, String errCode, Object message) {
	}

	@Override
	public void onClick(View view) {
		 if(view == mTvSearch){			
		 }else if(view == mBtnTextRight){        	 
			rebuildSelectedModules();
            }
	}

	/**
	 * Appends each recognised ticked id to mModules in the same fixed order as loadBusinessData,
	 * without clearing the list first, so mModules can hold an id more than once afterwards.
	 */
	private void rebuildSelectedModules() {
		if (mModuleIds != null) {
			if (mModuleIds.contains(R.string.project_inspect)) {

			}
			if (mModuleIds.contains(R.string.company_inspect)) {
				mModules.add(R.string.company_inspect);
			}
			if (mModuleIds.contains(R.string.distribution_task)) {
				mModules.add(R.string.distribution_task);
			}
			if (mModuleIds.contains(R.string.maintain)) {
				mModules.add(R.string.maintain);
			}
			if (mModuleIds.contains(R.string.patrol_task)) {
				mModules.add(R.string.patrol_task);
			}
			if (mModuleIds.contains(R.string.equip_inspect_text)) {
				mModules.add(R.string.equip_inspect_text);
			}
			if (mModuleIds.contains(R.string.my_attendance_title)) {
				mModules.add(R.string.my_attendance_title);
			}
			if (mModuleIds.contains(R.string.storehouse_goods_title)) {
				mModules.add(R.string.storehouse_goods_title);
			}
			if (mModuleIds.contains(R.string.repair_matter_title)) {
				mModules.add(R.string.repair_matter_title);
			}
			if (mModuleIds.contains(R.string.leave_request)) {
				mModules.add(R.string.leave_request);
			}
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {   
	   super.onActivityResult(requestCode, resultCode, data);
	   // Only a successful result with data replaces the labels; the extras are keyed by the
	   // localized all-field and all-area strings, and a missing extra sets the field to null.
	   if (RESULT_OK == resultCode && data != null) {
			mField = data.getStringExtra(getString(R.string.all_field));
			mArea = data.getStringExtra(getString(R.string.all_area));
		}
	}
}
