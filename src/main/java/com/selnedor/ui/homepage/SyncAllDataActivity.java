/*
 * Shows one progress row per module to sync and runs a sync of the selected modules, tracking it
 * through broadcasts. onCreate fills mModules and syncModuleList through
 * DataSyncManager.collectModules and builds the rows. With nothing selected, the right button
 * opens the sync settings screen. Otherwise it checks the network and posts handler message 1 to
 * start the sync. SyncStatusProgressReceiver is registered in onResume and removed in onDestroy.
 * It maps each broadcast's moduleId to a row through syncModuleList and counts finished modules.
 * While the title spinner is visible, both back paths are refused.
 */
package com.selnedor.ui.homepage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.data.net.DataSyncManager;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.ui.QPISyncManagerActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.model2.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SyncAllDataActivity extends BaseActivity implements View.OnClickListener {
	
	private static final int LOGIN_FAILED = 0;
	private static final int LOGIN_SUCCESS = 1;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private TextView mTvTitle;
	private ProgressBar mTitleProgressBar;
	private TextView  btnRight = null;
	private Button btnBack = null;
	/**
	 * A progress bar this wide stands for 100 percent. Partial widths are scaled from it.
	 */
	private int mTotalWidth;
	private ArrayList<Module> mModules;
	private LinearLayout llContentLayout;
	/**
	 * The receiver turns a module id into its index here and uses that index as the row index in
	 * listContent. Row i is built from mModules at i, so the two lists must line up.
	 */
	private ArrayList<Integer> syncModuleList = null;
	private List<View> listContent;
	/**
	 * This receiver is created once. syncReceiverRegistered keeps repeated onResume calls from
	 * registering it again.
	 */
	private SyncStatusProgressReceiver  syncStatusProgressReceiver = new SyncStatusProgressReceiver();
	/**
	 * Counts progress broadcasts reporting 100 or -1. It is reset to 0 whenever handler message 1
	 * starts a sync.
	 */
	private int finishCount=0;
	private boolean syncReceiverRegistered = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syncalldata);
		mContext = this;

		mTotalWidth = AppUtils.getScreenSize(this).width;
		mModules = new ArrayList<Module>();
		syncModuleList = new ArrayList<Integer>();
		DataSyncManager.collectModules(mContext, mModules, syncModuleList);
		initViews();
		buildSyncRows();
	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(getString(R.string.update_data));
		}
		mTitleProgressBar = (ProgressBar) findViewById(R.id.ivTitleProgress);
		btnRight = (TextView)findViewById(R.id.tvRight);
		btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		// This is the same emptiness test that onBtnRightClicked uses to choose between opening
		// settings and starting a sync.
		if(syncModuleList!=null&&syncModuleList.size()!=0){
			btnRight.setText(R.string.synchronization);
		}else{
			btnRight.setText(R.string.setting);
		}
		btnRight.setClickable(true);
		btnRight.setOnClickListener(this);
		btnBack = (Button)findViewById(R.id.btnLeft);
		btnBack.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		llContentLayout = (LinearLayout) findViewById(R.id.llContentLayout);
	}
	
	private void buildSyncRows() {
		listContent = new ArrayList<View>();
		// Old rows are removed and listContent is replaced, so rebuilding never duplicates rows or
		// leaves stale row views.
		llContentLayout.removeAllViews();
		View view = null;
		RowViewHolder holder;
		for (Module m : mModules) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_item_syncdata, null);
			holder = new RowViewHolder();
			holder.tvModuleName = (TextView) view.findViewById(R.id.sync_module_name);
			holder.tvSyncStatus = (TextView) view.findViewById(R.id.sync_status);
			holder.tvSyncSpeed = (TextView) view.findViewById(R.id.sync_speed);
			holder.llDetailProgress = (LinearLayout) view.findViewById(R.id.llDetailProgress);
			holder.tvDetailProgress = (TextView) view.findViewById(R.id.tvDetailProgress);
			holder.ivDetailProgress = (ImageView) view.findViewById(R.id.ivProgress);
			view.setTag(holder);
			holder.tvModuleName.setText(m.getName());
			// A module that already has a sync status is drawn as complete, with a full-width bar.
			if (!AppUtils.isEmpty(m.getSyncStatus())) {
				holder.tvSyncStatus.setText(m.getSyncStatus());
				holder.tvDetailProgress.setText(getResources().getString(R.string.syc_successfully)+String.valueOf(100)+"%");
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivDetailProgress.getLayoutParams();
				params.width = mTotalWidth;
				holder.ivDetailProgress.setLayoutParams(params);
			} else {
				holder.tvSyncStatus.setText(R.string.sync_waited);
			}

			llContentLayout.addView(view);
			listContent.add(view);
		}
	}
	
	private void updateProgress(int position, String submoduleName, int progress) {
		RowViewHolder holder = (RowViewHolder) listContent.get(position).getTag();
		// -1 marks a failed module: the status shows failure, the speed is cleared and the bar is
		// left unchanged.
		if (progress == -1) {
			holder.tvSyncStatus.setText(R.string.sync_failure);
			updateSpeed(position, "");
		} else {
			if (progress < 0) {
				progress = 0;
			} else if (progress > 100) {
				progress = 100;
			}
			// Multiplying before dividing keeps integer precision. For example, width 1080 at 45
			// percent gives 1080 * 45 / 100 = 486.
			int progressWidth = mTotalWidth * progress / 100;
			holder.tvDetailProgress.setText(submoduleName+String.valueOf(progress)+"%");
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ivDetailProgress.getLayoutParams();
			params.width = progressWidth;
			holder.ivDetailProgress.setLayoutParams(params);
			// Only a clamped value of 100 marks the row finished. updateSpeed then sees the
			// finished text and blanks the speed.
			if(progress>=100){
				holder.tvSyncStatus.setText(R.string.sync_finished);
				updateSpeed(position, "");
			}else{
				holder.tvSyncStatus.setText(R.string.sync_doing);
			}
		}
	}
	
	private void updateSpeed(int position, String speed) {
		RowViewHolder holder = (RowViewHolder) listContent.get(position).getTag();
		// The speed is written only while the status text differs from the finished string. A
		// finished row always shows an empty speed.
		if(!SyncAllDataActivity.this.getResources().getString(R.string.sync_finished).equals(holder.tvSyncStatus.getText())){
			holder.tvSyncSpeed.setText(speed);
		}else{
			holder.tvSyncSpeed.setText("");
		}
	}

	public void onBtnBackClicked(View view) {
		// The spinner's visibility serves as the "sync running" flag for both the back button and
		// onBackPressed.
		if(mTitleProgressBar.getVisibility()==View.VISIBLE){
			Toast.makeText(this, getResources().getString(R.string.sync_back_unable), Toast.LENGTH_SHORT).show();
		}else{
			finish();
		}
	}
	
	public void onBtnRightClicked(View view) {
		// With no modules selected, the settings screen is opened with request code 16, which
		// onActivityResult handles.
		if (syncModuleList == null || syncModuleList.size() == 0) {
			Intent intent = new Intent(SyncAllDataActivity.this,QPISyncManagerActivity.class);
			startActivityForResult(intent, 16);
			return;
		}
		if (!AppUtils.isNetworkConnected(mContext)) {
			UserActionLog.log("XMHC", "Sync", "同步时检测到未连接网络,同步结束");
			// Message 33 dismisses the dialog, shows a no-network toast and closes the screen.
			mHandler.sendEmptyMessage(33);
			return;
		}
		// The dialog stays up until a base-data success or failure broadcast arrives, or a handler
		// failure path dismisses it.
		mProgressDialog = AppUtils.showProgressDialogById(this, -1, R.string.login_in_prepare, true, false, mProgressDialog);
		mHandler.sendEmptyMessage(1);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the settings screen returns OK, the selection is collected again. Rows and the
		// label change only if some modules are now selected.
		if ((resultCode == Activity.RESULT_OK)&&requestCode==16) {
			DataSyncManager.collectModules(mContext,mModules,syncModuleList);
			if(syncModuleList.size()!=0)
			{
				btnRight.setText(R.string.synchronization);
				buildSyncRows();
			}
			
		}
	}
	
	private void registerSyncReceiver(){
		if (syncReceiverRegistered) {
			return;
		}
		final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SYNC_DATA_PROGRESS");
        filter.addAction("SYNC_DATA_NETWORK_UNAVAILABLE_ACTION");
        filter.addAction("SYNC_DATA_BASE_SUCCESS_ACTION");
        filter.addAction("SYNC_DATA_BASE_FAILURE_ACTION");
        registerReceiver(syncStatusProgressReceiver, filter);
        syncReceiverRegistered = true;
	}
	
	@Override
	protected void onResume() {
		// Registration happens on resume but is guarded, so it happens once per activity and pairs
		// with the single unregister in onDestroy.
		registerSyncReceiver();
		super.onResume();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(syncStatusProgressReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View tabView) {
		
		if (tabView == btnRight) {
			onBtnRightClicked(tabView);
		} else if(tabView == btnBack){
			onBtnBackClicked(tabView);
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			// Message 1 resets the finish count, starts the sync, shows the spinner (which locks
			// back) and hides the start button.
			if (what == 1) {
				// 开始同步
				finishCount = 0;
				DataSyncManager.syncSelectedModules(mContext, syncModuleList);
				mTitleProgressBar.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.GONE);
			} else if (what == 33) {
				// 无网络
				if (!isFinishing()) {
					AppUtils.dismissDialog(mProgressDialog);
				}
				ToastUtil.showToast(SyncAllDataActivity.this,
						getString(R.string.no_network));
				finish();
			} else {
				if (!isFinishing()) {
					AppUtils.dismissDialog(mProgressDialog);
				}
				ToastUtil.showToast(SyncAllDataActivity.this,
						getString(R.string.syn_fail));
				finish();
			}
		}
	};

	private class RowViewHolder {
		public TextView tvModuleName;
		public TextView tvSyncStatus;
		public TextView tvSyncSpeed;
		public LinearLayout llDetailProgress;
		public TextView tvDetailProgress;
		public ImageView ivDetailProgress;
	}
	@Override
	public void onBackPressed() {
		if(mTitleProgressBar.getVisibility()==View.VISIBLE){
			Toast.makeText(this, getResources().getString(R.string.sync_back_unable), Toast.LENGTH_SHORT).show();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * 同步状态变化的广播接收
	 */
	public class SyncStatusProgressReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if("ACTION_SYNC_DATA_PROGRESS".equals(action)){
				int moduleId=intent.getIntExtra("moduleId", -1);
				String subModuleName = intent.getStringExtra("subModuleName");
				// A progress broadcast without a progress extra defaults to 100 and therefore
				// counts as a finished module.
				int progress = intent.getIntExtra("progress", 100);
				
				// Finishes are counted per broadcast, not per module, so the same module reporting
				// 100 twice adds 2.
				if(progress==100||progress==-1){
					finishCount++;
				}
				// This is a linear id-to-index search. An id not in the list updates no row but is
				// still counted above.
				for(int i=0;i<syncModuleList.size();i++)
				{
					if(moduleId==syncModuleList.get(i))
					{
						updateProgress(i, subModuleName, progress);
						break;
					}
				}
				// When the count reaches the number of selected modules, the spinner is hidden,
				// which re-enables back. The start button stays hidden.
				if(finishCount>=syncModuleList.size())
				{
					mTitleProgressBar.setVisibility(View.GONE);
					Toast.makeText(context, getResources().getString(R.string.sync_end), Toast.LENGTH_SHORT).show();
					
				}
			}else if("SYNC_DATA_NETWORK_UNAVAILABLE_ACTION".equals(action)){
				Toast.makeText(context, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				// Rebuilding the rows resets their display, and showing the right button lets the
				// user start again.
				buildSyncRows();
				mTitleProgressBar.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
			}else if("SYNC_DATA_BASE_SUCCESS_ACTION".equals(action)){
				// Base-data success only closes the preparation dialog. Module progress arrives
				// through the progress action.
				if (!isFinishing()) {
					AppUtils.dismissDialog(mProgressDialog);
				}
			}else if("SYNC_DATA_BASE_FAILURE_ACTION".equals(action)){
				if (!isFinishing()) {
					AppUtils.dismissDialog(mProgressDialog);
				}
				Toast.makeText(context, getResources().getString(R.string.syc_base_data_failed), Toast.LENGTH_SHORT).show();
				buildSyncRows();
				mTitleProgressBar.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
				
			}
		}
	}
}
