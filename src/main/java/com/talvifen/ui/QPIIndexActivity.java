/*
 * Shows a grid of feature tiles for the signed-in user and opens the matching screen when a tile
 * is tapped. loadModules rebuilds the tile list from stored permission flags on every onResume,
 * and the adapter reads it through the shared mModules list. onItemClick maps the tapped tile's
 * text resource back to a target screen. A broadcast receiver, registered while the views are set
 * up and unregistered in onDestroy, either finishes the screen or rebuilds the tiles when a new
 * maintenance task arrives. A 405 result from a child screen is passed up and closes this one too.
 */
package com.talvifen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.equipment.ui.EquipmentSelectProjectActivity;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.storehouse.ui.ChooseStoreHouseListActivity;
import com.talvifen.storehouse.ui.StorePleaseMaterialRecordActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.distribution.activity.QPIPaiFaMainActivity;
import com.talvifen.leave.ui.QPILeaveRequestListActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;

import java.util.ArrayList;
import java.util.List;

public class QPIIndexActivity extends BaseFlingActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request codes for child screens started for a result; onActivityResult reacts only to the
	 * result code, not to which of these came back.
	 */
	private static final int START_SETTING_ACTIVITY = 0x110;
	private static final int START_QPI_TASK_ACTIVITY = 0x112;
	private static final int START_COMPANY_MISSION_ACTIVITY = 0x111;
	private static final int START_MISSION_DISTRIBUTION_ACTIVITY = 0x113;
	private static final int START_LEAVE_REQUEST_ACTIVITY = 0x114;
	private static final int START_DEVICE_RECORDING_ACTIVITY = 0x115;

	/**
	 * Parallel arrays of extra tiles appended after the permission-based ones. loadModules reads
	 * mDrawables[i] for each index of mTexts, so mDrawables must be at least as long as mTexts.
	 * With mTexts empty, no extra tile is added.
	 */
	private int[] mTexts = new int[]{
	};
	private int[] mDrawables = new int[]{
			R.drawable.index_setting_bg,
	};

	private GridView mGridView;
	private BaseAdapter mAdapter;

	private Button mBtnLeft;

	/**
	 * Public so other screens can broadcast it; the receiver below finishes this activity when it
	 * arrives.
	 */
	public static final String EXIT_APP_ACTION = "EXIT APP ACTION";
	private String mPermission;
	/**
	 * Backing list of the grid; ModuleAdapter reads it directly, so any change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Module> mModules;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_gridview);
		// The grid starts empty here; loadModules fills it in onResume, which runs after onCreate.
		initViews();
	}

	private void initViews() {
		TextView mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.more_function);

		mModules = new ArrayList<Module>();
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new ModuleAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setFocusable(true);
		mGridView.setOnItemClickListener(this);

		mBtnLeft = (Button) findViewById(R.id.btnLeft);
		mBtnLeft.setVisibility(View.VISIBLE);
		mBtnLeft.setOnClickListener(this);

		// Registered here and unregistered in onDestroy, so the receiver lives for the activity's
		// lifetime.
		registerExitReceiver();
	}

	/**
	 * Rebuilds the tile list in display order. The storehouse and repair-material tiles always
	 * come first, then one tile per granted permission in a fixed order, then any entries of
	 * mTexts. Example: a user with only "gongsi" and "weixiu" sees storehouse, repair material,
	 * company inspect, maintain.
	 */
	private void loadModules() {
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mPermission = sp.getString("permission", "");
		// Clears the list in place so that repeated onResume calls do not stack duplicate tiles
		// and the adapter keeps the same list reference.
		mModules.removeAll(mModules);
		Module m7 = new Module();
		m7.setText(R.string.storehouse_goods_title);
		m7.setDrawable(R.drawable.store_house_bg);
		mModules.add(m7);

		Module m1 = new Module();
		m1.setText(R.string.repair_matter_title);
		m1.setDrawable(R.drawable.repair_materal_bg);
		mModules.add(m1);

		if (mPermission != null) {
			if(AppUtils.hasPermission("xiangmu")) {
				Module m = new Module();
				m.setText(R.string.project_inspect);
				m.setDrawable(R.drawable.index_qpi_bg);
				mModules.add(m);
			}
			if(AppUtils.hasPermission("gongsi")){
				Module m = new Module();
				m.setText(R.string.company_inspect);
				m.setDrawable(R.drawable.index_company_mission_bg);
				mModules.add(m);
			}
			// One tile covers either of two permissions, so a user holding both still sees a
			// single distribution tile.
			if(AppUtils.hasPermission("renwu")|| AppUtils.hasPermission("baoshi")){
				Module m = new Module();
				m.setText(R.string.distribution_task);
				m.setDrawable(R.drawable.index_task_distribution_bg);
				mModules.add(m);
			}
			if(AppUtils.hasPermission("xiujia")){
				Module m = new Module();
				m.setText(R.string.leave_request);
				m.setDrawable(R.drawable.index_leave_request_bg);
				mModules.add(m);
			}
			if(AppUtils.hasPermission("weixiu")){
				Module m = new Module();
				m.setText(R.string.maintain);
				m.setDrawable(R.drawable.maintain_bg);
				// The maintain tile's badge follows the stored new-task flag; onItemClick clears
				// that flag when the tile is tapped.
				m.setTips(sp.getBoolean(AppConstants.NEW_MAINTAN_TASK, false));
				mModules.add(m);
			}
			if(AppUtils.hasPermission("xunjian")){
				Module m = new Module();
				m.setText(R.string.patrol_task);
				m.setDrawable(R.drawable.patrol_task_bg);
				mModules.add(m);
			}
			if(AppUtils.hasPermission("shebeiweibao")){
				Module m = new Module();
				m.setText(R.string.equip_inspect_text);
				m.setDrawable(R.drawable.equip_inspect_xml);
				mModules.add(m);
			}
		}

		for (int i = 0; i < mTexts.length; i++) {
			Module m = new Module();
			m.setText(mTexts[i]);
			m.setDrawable(mDrawables[i]);
			mModules.add(m);
		}

		// Must run after the list is refilled so the grid re-queries getCount and redraws.
		mAdapter.notifyDataSetChanged();
	}

	private class ModuleAdapter extends BaseAdapter {
		Context mContext;

		public ModuleAdapter(Context pContext) {
			this.mContext = pContext;
		}

		@Override
		public int getCount() {
			return mModules.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled tile view through its tag holder when one is passed in; otherwise it
		 * inflates a new view and stores the holder on it.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.qpi_index, null);
				holder.textView = (TextView) view.findViewById(R.id.tv_maintain);
				holder.imageView = (ImageView) view.findViewById(R.id.iv_maintain);
				holder.tips = (TextView) view.findViewById(R.id.tv_message);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Module m = mModules.get(position);
			holder.imageView.setImageResource(m.getDrawable());
			holder.textView.setText(m.getText());
			// Visibility is set in both branches because a recycled view may still show the badge
			// from a tile it displayed before.
			if(m.isTips()){
				holder.tips.setVisibility(View.VISIBLE);
			}else{
				holder.tips.setVisibility(View.GONE);
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		private class ViewHolder {
			private TextView textView;
			private ImageView imageView;
			private TextView tips;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadModules();
	}

	/**
	 * Dispatches on the tapped tile's text resource id, so each tile's text id must be unique for
	 * the right screen to open. Only the first five branches use startActivityForResult; the other
	 * screens return no result here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int text = mModules.get(position).getText();
		Intent intent = new Intent();

		if (text == R.string.project_inspect) {
			intent.setClass(QPIIndexActivity.this, QPIMainActivity.class);
			startActivityForResult(intent, START_QPI_TASK_ACTIVITY);

		} else if (text == R.string.company_inspect) {
			intent.setClass(QPIIndexActivity.this, CompanyTaskMainActivity.class);
			startActivityForResult(intent, START_COMPANY_MISSION_ACTIVITY);

		} else if (text == R.string.distribution_task) {
			intent.setClass(QPIIndexActivity.this, QPIPaiFaMainActivity.class);
			startActivityForResult(intent, START_MISSION_DISTRIBUTION_ACTIVITY);

		} else if (text == R.string.set_up) {
			intent.setClass(QPIIndexActivity.this, QPISettingActivity.class);
			startActivityForResult(intent, START_SETTING_ACTIVITY);

		} else if (text == R.string.leave_request) {
			intent.setClass(QPIIndexActivity.this, QPILeaveRequestListActivity.class);
			startActivityForResult(intent, START_LEAVE_REQUEST_ACTIVITY);

		} else if (text == R.string.maintain) {
			SharedPreferences sp = QPIApplication.sharedPreferences;
			SharedPreferences.Editor editor = sp.edit();
			// The flag is cleared and committed before the maintain screen opens, so the badge is
			// gone when onResume reloads the tiles.
			editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, false);
			editor.commit();
			intent.setClass(QPIIndexActivity.this, QPIMaintainActivity.class);
			startActivity(intent);
		} else if (text == R.string.equip_inspect_text) {
			intent.setClass(QPIIndexActivity.this, EquipmentSelectProjectActivity.class);
			startActivity(intent);
		} else if (text == R.string.storehouse_goods_title) {
			intent.setClass(QPIIndexActivity.this, ChooseStoreHouseListActivity.class);
			startActivity(intent);
		}else if (text == R.string.repair_matter_title) {
			intent.setClass(QPIIndexActivity.this, StorePleaseMaterialRecordActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Two actions finish this screen. The new maintenance task action instead rebuilds the tiles,
	 * so the maintain badge can appear while the screen is open.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (EXIT_APP_ACTION.equals(action)
					|| "FINISH ACTIVITY BROADCAST ACTION".equals(action)) {
				QPIIndexActivity.this.finish();
			} else if ("new_maintain_task_action".equals(action)) {
				loadModules();
			}
		}
	};

	private void registerExitReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(EXIT_APP_ACTION);
		filter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		filter.addAction("new_maintain_task_action");
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 405) {
			setResult(405);
			finish();
		} else if (406 == resultCode) {
			initViews();
		}
	}

	/**
	 * Only the left title button is wired to this listener, and it closes the screen.
	 */
	@Override
	public void onClick(View v) {
		if (v == mBtnLeft) {
			finish();
		}
	}
}
