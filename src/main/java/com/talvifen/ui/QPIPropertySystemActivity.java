/*
 * Builds the home menu from the "permission" string in shared preferences: three entries are shown
 * only when that string contains their keywords, and the leave, maintenance and patrol cells are
 * then packed into two rows of four equal-width cells. onCreate reads the permission, hides the
 * gated views, lays out the rows and registers a receiver that finishes the activity on exit,
 * logout or finish broadcasts; onDestroy unregisters it. Child screens are started for a result,
 * and a result code of 405 sends the user to the login screen while 406 rebuilds the rows from the
 * preference again.
 */
package com.talvifen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.companytask.ui.CompanyTaskMainActivity;
import com.talvifen.leave.ui.QPILeaveRequestListActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.pn.R;
import com.talvifen.verification.distribution.activity.QPIPaiFaMainActivity;

/*
 * 物业质检系统
 * 功能菜单：物业巡查、公司巡查、任务分发下发、请假申请、维修、巡更任务
 */
public class QPIPropertySystemActivity extends BaseActivity {
	// 跳转设置栏，登录页
	private static final int START_SETTING_ACTIVITY = 0x110;
	// 跳转物业巡查页面
	private static final int START_QPI_TASK_ACTIVITY = 0x112;
	// 跳转公司巡查页面
	private static final int START_COMPANY_MISSION_ACTIVITY = 0x111;
	// 跳转任务分发下发页面
	private static final int START_MISSION_DISTRIBUTION_ACTIVITY = 0x113;
	//跳转请假申请
	private static final int START_LEAVE_REQUEST_ACTIVITY = 0x114;

	/**
	 * Broadcast actions that close this screen; the receiver also accepts a literal finish action
	 * string registered beside them.
	 */
	public static final String EXIT_APP_ACTION = "EXIT APP ACTION";
	public static final String LOGOUT_APP_ACTION = "LOGOUT_APP_ACTION";
	// 物业巡检
	private View projectInspectView = null;
	// 公司巡检
	private View companyInspectView = null;
	// 任务分发下发
	private View missionView = null;
	// 用户权限
	private String permission = null;

	/**
	 * Two rows of menu cells filled by updateConfigurationLayout; the second row is made visible
	 * only when the first row reaches four cells.
	 */
	private LinearLayout firstConfigurationLayout = null;
	private LinearLayout secondConfigurationLayout = null;

	/**
	 * Shared by the image and the container of the maintenance and leave cells, so tapping either
	 * starts the same screen; the leave screen is started for a result so its result code reaches
	 * onActivityResult.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.maintain:
			case R.id.iv_maintain:
				intent = new Intent(QPIPropertySystemActivity.this, QPIMaintainActivity.class);
				startActivity(intent);
				break;
			case R.id.leave_request:
			case R.id.iv_leave_request:
				intent = new Intent(QPIPropertySystemActivity.this, QPILeaveRequestListActivity.class);
				startActivityForResult(intent,START_LEAVE_REQUEST_ACTIVITY);
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_system);

		permission = QPIApplication.sharedPreferences.getString("permission", "");
		initViews();
		// Runs the configuration-change path once with the current configuration, so start-up goes
		// through the same handling as a later change.
		onConfigurationChanged(getResources().getConfiguration());

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerExitReceiver();
	}

	private void initViews() {
		projectInspectView = findViewById(R.id.project_inspect);
		companyInspectView = findViewById(R.id.company_inspect);
		missionView = findViewById(R.id.distribution_task);
		// All three gated entries start hidden; updateConfigurationLayout shows the ones the
		// permission string allows.
		projectInspectView.setVisibility(View.GONE);
		companyInspectView.setVisibility(View.GONE);
		missionView.setVisibility(View.GONE);
		
		firstConfigurationLayout = (LinearLayout)findViewById(R.id.configuration_control);
		secondConfigurationLayout = (LinearLayout)findViewById(R.id.second_configuration_control);
		updateConfigurationLayout();
	}
	
	/**
	 * Re-reads the permission on every call because it also runs after a child screen returns 406.
	 * iconCount starts at 1 and gains one per granted entry, so it is 1 to 4 before the leave,
	 * maintenance and patrol cells are placed.
	 */
	private void updateConfigurationLayout(){
		permission = QPIApplication.sharedPreferences.getString("permission", "");
		int iconCount = 1;
		if (permission != null) {
			if (permission.contains("xiangmu")) {
				//物业管理
				projectInspectView.setVisibility(View.VISIBLE);
				iconCount++;
			}else{
				projectInspectView.setVisibility(View.GONE);
			}
			if (permission.contains("gongsi")) {
				//公司检查
				companyInspectView.setVisibility(View.VISIBLE);
				iconCount++;
			}else{
				companyInspectView.setVisibility(View.GONE);
			}
			// The task distribution entry is shown for either keyword but counts only once.
			if (permission.contains("renwu")||permission.contains("baoshi")) {
				missionView.setVisibility(View.VISIBLE);
				iconCount++;
			}else{
				missionView.setVisibility(View.GONE);
			}
		}
		
		//Leave request
		LinearLayout leaveView = inflateLayout(R.layout.qpi_leave_request_index_btn,R.id.leave_request);
		leaveView.findViewById(R.id.iv_leave_request).setOnClickListener(onClickListener);
		// On a rebuild, a leave cell from an earlier pass is found by id and every child after it
		// is dropped; the leave cell itself is also removed when iconCount is 4, otherwise it is
		// kept and isFirst stops a second leave cell from being added.
		boolean isFirst = true;
		int count = firstConfigurationLayout.getChildCount();
		for(int i=0;i<count;i++){
			View view = firstConfigurationLayout.getChildAt(i);
			if(view.getId() == R.id.leave_request){
				if(iconCount%4 == 0){
					firstConfigurationLayout.removeViews(i, count - i);
				}else{
					firstConfigurationLayout.removeViews(i + 1, count - i - 1);
					isFirst = false;
				}
				break;
			}
		}
		// Placement by iconCount: 1 puts leave, maintenance and patrol all in the first row; 2
		// puts leave and maintenance first and patrol in the second row with three blanks; 3 puts
		// leave first and maintenance plus patrol in the second row with two blanks. Example:
		// "xiangmu" and "gongsi" give 3, leave becomes the fourth cell and the second row reads
		// maintenance, patrol, blank, blank.
		if(iconCount%4>0){
			if(isFirst){
				firstConfigurationLayout.addView(leaveView);
				secondConfigurationLayout.setVisibility(View.GONE);
				configureItemLayout(leaveView);
			}
			iconCount++;
			if(iconCount%4 == 0){
				LinearLayout maintainView = inflateLayout(R.layout.qpi_index,R.id.maintain);
				maintainView.findViewById(R.id.iv_maintain).setOnClickListener(onClickListener);
				secondConfigurationLayout.removeAllViews();
				secondConfigurationLayout.addView(maintainView);
				secondConfigurationLayout.setVisibility(View.VISIBLE);
				configureItemLayout(maintainView);
				LinearLayout patrolTaskView = inflateLayout(R.layout.patrol_task,R.id.patrolTask);
				patrolTaskView.findViewById(R.id.iv_patrolTask).setOnClickListener(onClickListener);
				secondConfigurationLayout.addView(patrolTaskView);
				configureItemLayout(patrolTaskView);
				addEmptyLayouts(2);
			}else if(iconCount%4 > 0){
				LinearLayout maintainView = inflateLayout(R.layout.qpi_index,R.id.maintain);
				maintainView.findViewById(R.id.iv_maintain).setOnClickListener(onClickListener);
				firstConfigurationLayout.addView(maintainView);
				secondConfigurationLayout.setVisibility(View.GONE);
				configureItemLayout(maintainView);
				iconCount++;
				if(iconCount%4 == 0){
					LinearLayout patrolTaskView = inflateLayout(R.layout.patrol_task,R.id.patrolTask);
					patrolTaskView.findViewById(R.id.iv_patrolTask).setOnClickListener(onClickListener);
					secondConfigurationLayout.removeAllViews();
					secondConfigurationLayout.addView(patrolTaskView);
					secondConfigurationLayout.setVisibility(View.VISIBLE);
					configureItemLayout(patrolTaskView);
					addEmptyLayouts(3);
				}else if(iconCount%4 > 0){
					LinearLayout patrolTaskView = inflateLayout(R.layout.patrol_task,R.id.patrolTask);
					patrolTaskView.findViewById(R.id.iv_patrolTask).setOnClickListener(onClickListener);
					firstConfigurationLayout.addView(patrolTaskView);
					secondConfigurationLayout.setVisibility(View.GONE);
					configureItemLayout(patrolTaskView);
				}
			}
		}else{
			// All three gated entries are granted, so the first row is full and the second row is
			// rebuilt from scratch with leave, maintenance, patrol and two blanks.
			secondConfigurationLayout.removeAllViews();
			secondConfigurationLayout.addView(leaveView);
			secondConfigurationLayout.setVisibility(View.VISIBLE);
			configureItemLayout(leaveView);
			LinearLayout maintainView = inflateLayout(R.layout.qpi_index,R.id.maintain);
			maintainView.findViewById(R.id.iv_maintain).setOnClickListener(onClickListener);
			secondConfigurationLayout.addView(maintainView);
			configureItemLayout(maintainView);
			LinearLayout patrolTaskView = inflateLayout(R.layout.patrol_task,R.id.patrolTask);
			patrolTaskView.findViewById(R.id.iv_patrolTask).setOnClickListener(onClickListener);
			secondConfigurationLayout.addView(patrolTaskView);
			configureItemLayout(patrolTaskView);
			addEmptyLayouts(2);
		}
		
	}

	/**
	 * Blank cells pad the second row to four so each real cell keeps a quarter of the width.
	 */
	private void addEmptyLayouts(int count){
		for(int i=0;i<count;i++){
			LinearLayout layout = inflateLayout(R.layout.qpi_empty_layout,R.id.empty_layout);
			secondConfigurationLayout.addView(layout);
			configureItemLayout(layout);
		}
	}
	
	/**
	 * Inflates without a parent and returns the LinearLayout with the given id from the new tree.
	 */
	private LinearLayout inflateLayout(int layoutId,int viewId){
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(layoutId, null);
		LinearLayout mLayout = (LinearLayout)view.findViewById(viewId);
		return mLayout;
	}
	
	/**
	 * Called after addView, so the cast relies on the parent LinearLayout having given the view
	 * its params; zero width with weight 1 makes every cell in a row share the width equally. A
	 * null layout is ignored.
	 */
	private void configureItemLayout(LinearLayout layout){
		if(layout != null){
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)layout.getLayoutParams();
			param.weight = 1;
			param.width = 0;
			layout.setLayoutParams(param);
			layout.setOnClickListener(onClickListener);
		}
	}
	
	
	/**
	 * 系统设置
	 * 
	 * @param v
	 */
	public void onSetUpClicked(View v) {
		Intent intent = new Intent(this, QPISettingActivity.class);
		startActivityForResult(intent, START_SETTING_ACTIVITY);
	}

	/**
	 * 物业巡检
	 * 
	 * @param v
	 */
	public void onProjectInspectClicked(View v) {
		Intent intent = new Intent(this, QPIMainActivity.class);
		startActivityForResult(intent, START_QPI_TASK_ACTIVITY);
	}

	
	/**
	 * 任务分发
	 * 
	 * @param v
	 */
	public void onDistributionTaskClicked(View v) {
		Intent intent = new Intent(this, QPIPaiFaMainActivity.class);
		startActivityForResult(intent, START_MISSION_DISTRIBUTION_ACTIVITY);
	}

	
	/**
	 * 公司检查
	 * 
	 * @param v
	 */
	public void onCompanyInspectClicked(View v) {
		Intent intent = new Intent(this, CompanyTaskMainActivity.class);
		startActivityForResult(intent, START_COMPANY_MISSION_ACTIVITY);
	}
	
	/**
	 * 承接查验（无操作）
	 * 
	 * @param v
	 */
	public void onUndertakeCheckClicked(View v) {
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The finish action is matched by its literal string, the same one added to the filter
			// in registerExitReceiver.
			if (EXIT_APP_ACTION.equals(action) || "FINISH ACTIVITY BROADCAST ACTION".equals(action) || LOGOUT_APP_ACTION.equals(action)) {
				finish();
			}
		}

	};

	private void registerExitReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(EXIT_APP_ACTION);
		intentFilter.addAction("FINISH ACTIVITY BROADCAST ACTION");
		intentFilter.addAction(LOGOUT_APP_ACTION);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 405 from any child screen ends this screen and opens the login screen; 406 rebuilds the
		// menu rows so a changed permission preference is reflected.
		if (resultCode == 405) {
			Intent intent = new Intent(this, QPILoginActivity.class);
			startActivity(intent);
			finish();
		}else if(406 == resultCode){
			updateConfigurationLayout();
		}
	}

}
