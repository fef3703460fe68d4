/*
 * Shows the signed-in user's pending company tasks as a list that is reloaded on every resume. An
 * AsyncTask queries the content provider off the UI thread, builds CompanyTask objects and swaps
 * them into the adapter on the UI thread. Tapping a row opens project selection for a result, and
 * when project selection is enabled that result is passed back to the caller and this activity
 * finishes. A broadcast receiver, registered in onResume and unregistered in onStop, closes the
 * title bar's right menu or reloads the list. onMessage reacts to numeric MessageRunnable ids by
 * driving one shared progress dialog, showing toasts or redirecting to login or authorization.
 */
package com.talvifen.companytask.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.CompanyTask;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.QPIProjectSelectionActivity;
import com.talvifen.ui.customviews.SlidingMenuView;
import com.talvifen.ui.customviews.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class CompanyTaskActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2{

	/**
	 * Request code for the project selection activity; onActivityResult acts only on results
	 * carrying this code.
	 */
	private static final int REQUEST_PROJECT_SELECTION = 0x119;
	
	private TitleBar titleBar =null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Holds the most recently started load; each call to loadCompanyTasks replaces it with a new
	 * task.
	 */
	LoadCompanyTaskTask loadCompanyTask = null;
	
	private String mUserAccount = null;
	private String mUserId = null;
	
	// controls
	private ListView listView = null;
	
	// attributes
	private ArrayList<CompanyTask> taskList = null; 
	private BaseAdapter listViewAdapter = null;
	
	/**
	 * Read from the launching intent: when true the option button stays hidden and a project
	 * selection result is returned to the caller.
	 */
	private boolean isProjectSelectEnabled = false;
	private boolean isSelectProject = false;	//是否已选择项目
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_task);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from project selection also reloads the list.
		loadCompanyTasks();
		IntentFilter intentFilter = new IntentFilter("CLOSE RIGHT BAR BROADCAST ACTION");
		intentFilter.addAction("REFRESH DATA ACTION");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws if the receiver is not registered, and that exception is
		// swallowed here.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}
	
	private void initViews() {
		SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		mUserAccount = sharedPreferences.getString("userAccount", "");
		mUserId = sharedPreferences.getString("userId", "");
		
		isProjectSelectEnabled = getIntent().getBooleanExtra("isProjectSelectEnabled", false);
		isSelectProject = getIntent().getBooleanExtra("isSelectProject", false);
		
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		findViewById(R.id.btnShowMenu).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		if (titleBar != null) {
			titleBar.setTitle(R.string.pending_task);
			// The sliding menu is only wired up when this activity is hosted inside
			// CompanyTaskMainActivity.
			if(getParent() instanceof CompanyTaskMainActivity){
				SlidingMenuView temp = ((CompanyTaskMainActivity)getParent()).getSlidingMenuView();
				titleBar.setSlidingMenuView(temp);
			}
			titleBar.hideCameraButton();
			if(!isProjectSelectEnabled){
				titleBar.showOptionButton();
			}		
		}
		
		listView = (ListView) findViewById(R.id.listView);		
		listViewAdapter = new CompanyTaskAdapter();
		listView.setAdapter(listViewAdapter);		
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	public void onBtnRightClicked(View v) {		
	}
	
	private void refreshData() {
		loadCompanyTasks();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, another request code or a null intent is ignored, as is any result
		// when project selection is disabled.
		if(resultCode == RESULT_OK && 
				REQUEST_PROJECT_SELECTION == requestCode && data != null){
			if (isProjectSelectEnabled) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	private void loadCompanyTasks(){
		loadCompanyTask = new LoadCompanyTaskTask();
		loadCompanyTask.execute();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("CLOSE RIGHT BAR BROADCAST ACTION".equals(action)){
				// The branch assumes the parent is a CompanyTaskMainActivity; the cast fails for
				// any other host.
				if(titleBar == null){
					titleBar = (TitleBar) findViewById(R.id.title_bar);
					titleBar.setSlidingMenuView(((CompanyTaskMainActivity)getParent()).getSlidingMenuView());
				}
				titleBar.closeRightMenu();
			}
			// Both actions are checked independently, so one intent carrying a matching action
			// triggers at most one of them.
			if("REFRESH DATA ACTION".equals(action)){
				refreshData();
			}
		}
	};
	

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tag is the ViewHolder set in getView, whose data field holds the CompanyTask
			// bound to this row.
			Object tag = view.getTag();
			ViewHolder vh = (ViewHolder)tag;
			CompanyTask company = (CompanyTask)vh.data;
			
			Intent intentToCompanyTaskMenberActivity = new Intent(CompanyTaskActivity.this, QPIProjectSelectionActivity.class);
			intentToCompanyTaskMenberActivity.putExtra("COMPANY TASK ID EXTRA NAME", company.getRuleId());
			//添加选择项目的意图码
			intentToCompanyTaskMenberActivity.putExtra("PROJECT SELECTION TYPE EXTRA NAME", "SELECT PROJECT FOR COMPANY TASK");
			intentToCompanyTaskMenberActivity.putExtra("QPI_STANDARD_TEMPLATE_ID", company.getStandardTemplateId());
			// The cast holds for tasks loaded here, because queryCompanyTasks always stores an
			// ArrayList through setProjectIds.
			intentToCompanyTaskMenberActivity.putStringArrayListExtra("projectIds", (ArrayList<String>)company.getProjectIds());
			
			intentToCompanyTaskMenberActivity.putExtra("isProjectSelectEnabled", isProjectSelectEnabled);
			intentToCompanyTaskMenberActivity.putExtra("isSelectProject", isSelectProject);
			
			startActivityForResult(intentToCompanyTaskMenberActivity, REQUEST_PROJECT_SELECTION);
			// When embedded in a parent activity the slide animation is applied to the parent
			// instead of this activity.
			if(getParent() == null){
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}			
		}
	};
	
	/**
	 * doInBackground runs the queries and fills loadedTasks, then onPostExecute hands the open
	 * cursor to onTasksLoaded, which publishes the list and closes the cursor.
	 */
	private class LoadCompanyTaskTask extends AsyncTask<Void, Void, Cursor>{

		// Filled in the background and handed to the adapter in onTasksLoaded.
		private final ArrayList<CompanyTask> loadedTasks = new ArrayList<CompanyTask>();

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryCompanyTasks(params);
		}

		@Override
		protected void onPostExecute(Cursor c) {
			onTasksLoaded(c);
		}
		
		protected Cursor queryCompanyTasks(Void... params) {
			// Only rows for the current user id with status '1' are selected; the user id is
			// concatenated straight into the clause.
			String selection = "companyTaskUserId = '" + mUserId + "' and companyTaskStatus='1'";
			Cursor c = getContentResolver().query(QPIPhoneProvider.COMPANY_TASK_URI,
					new String[] {"companyTaskTitle", 
							"companyTaskContent", 
							"companyTaskStartDate", 
							"companyTaskEndDate",
							"companyTaskId",
							"companyTaskBackup1",
							"companyTaskBackup2"},
							selection, null, null);
			// Each load fills its own list, which replaces taskList on the UI thread once the
			// query returns, so the same tasks are never appended twice.
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and
			// the list ends up empty.
			c.moveToFirst();
			while(!c.isAfterLast()){
				CompanyTask company = new CompanyTask();
				company.setTitle(c.getString(c.getColumnIndex("companyTaskTitle")));
				company.setDetail(c.getString(c.getColumnIndex("companyTaskContent")));
				company.setStartDate(c.getString(c.getColumnIndex("companyTaskStartDate")));
				company.setEndDate(c.getString(c.getColumnIndex("companyTaskEndDate")));
				company.setRuleId(c.getString(c.getColumnIndex("companyTaskId")));
				//公司制度标准模板标识
				company.setStandardTemplateId(c.getString(c.getColumnIndex("companyTaskBackup1")));
				company.setAreaIds(c.getString(c.getColumnIndex("companyTaskBackup2")));
				
				//获取公司制度关联的项目和标准模板
				String selectionMember = 
						"companyTaskId = '" + company.getRuleId() + "'";
				// Each task triggers a second query for its linked rows, so loading n tasks issues
				// n + 1 provider queries.
				Cursor cMember =getContentResolver().query(QPIPhoneProvider.COMPANY_STANDARD_URI,
						null, selectionMember, null, null);
				cMember.moveToFirst();
				// The two lists are filled in step, so index i of each comes from the same linked
				// row.
				List<String> projectIdsList = new ArrayList<String>();
				List<String> qpiStandardTemplateIdList = new ArrayList<String>();
				while(!cMember.isAfterLast()){
					String projectIdItem = cMember.getString(cMember.getColumnIndex("projectId"));
					String qpiStandardTemplateIdItem = cMember.getString(cMember.getColumnIndex("qpiStandardTemplateId"));
					projectIdsList.add(projectIdItem);
					qpiStandardTemplateIdList.add(qpiStandardTemplateIdItem);
					cMember.moveToNext();
				}
				cMember.close();
				company.setStandardTemplateIds(qpiStandardTemplateIdList);
				
				company.setProjectIds(projectIdsList);
				
				loadedTasks.add(company);
				c.moveToNext();
			}
			// The task cursor is returned still open; onTasksLoaded closes it on the UI thread.
			return c;
		}
		
		protected void onTasksLoaded(Cursor c) {
			// This calls AsyncTask's own onPostExecute rather than the override, so onTasksLoaded
			// is not entered again.
			super.onPostExecute(c);
			// The new list is published only when the cursor is non-null and still open; otherwise
			// the previous list stays on screen.
			if (c != null && !c.isClosed()) {
				taskList = loadedTasks;
				listViewAdapter.notifyDataSetChanged();
				c.close();
			}
		}	
	}
	
	private class CompanyTaskAdapter extends BaseAdapter{
		
		private LayoutInflater layoutInflater = null; 
		@Override
		public int getCount() {
			// Before the first load finishes taskList is null, so the list shows zero rows.
			return taskList != null ? taskList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the task; rows reach their task through the
			// ViewHolder tag.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder vh = null;
			// A recycled row already carries its ViewHolder in its tag, so only new rows inflate
			// the layout and look up their views.
			if (v == null) {
				if (layoutInflater == null) {
					layoutInflater = getLayoutInflater();
				}
				vh = new ViewHolder();
				v = layoutInflater.inflate(R.layout.company_task_list_item, null);
				vh.tvContent = (TextView)v.findViewById(R.id.tvContent);
				vh.tvTitle = (TextView)v.findViewById(R.id.tvTitle);
				vh.tvDate = (TextView)v.findViewById(R.id.tvDate);
			} else {
				vh =  (ViewHolder) v.getTag();
			}
			
			CompanyTask company = taskList.get(position);
			vh.data = company;
			vh.tvTitle.setText(company.getTitle());
			vh.tvContent.setText(company.getDetail());
			// 日期只取 yyyy-MM-dd 部分，显示为 yyyy.MM.dd
			String start = company.getStartDate().substring(0, 10).replace('-', '.');
			String end = company.getEndDate().substring(0, 10).replace('-', '.');
			vh.tvDate.setText(start+"-"+end);
			// The tag is set on every bind so that recycling and onItemClick always find the
			// holder of the current task.
			v.setTag(vh);
			return v;
		}	
	}
	
	/**
	 * Caches a row's text views together with the CompanyTask most recently bound to that row.
	 */
	private class ViewHolder{
		public Object data = null;
		public TextView tvTitle = null;
		public TextView tvDate = null;
		public TextView tvContent = null;
	}
	
	/**
	 * Consumes the back key so that it never finishes this activity; onBtnBackClicked finishes it
	 * instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cases 31, 53, 404, 68 and 69 dismiss mProgressDialog without a null check, so they rely on
	 * an earlier message having created the dialog.
	 */
	@Override
	public void onMessage(int msgId, String intentAction, Object response) {
		switch(msgId){
		// Shows the shared progress dialog with the sync failure toast after dismissing it.
		case 31:
			mProgressDialog.dismiss();
			Toast.makeText(CompanyTaskActivity.this, R.string.syc_failed, Toast.LENGTH_LONG).show();
			break;
		case 33:
			Toast.makeText(CompanyTaskActivity.this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
			AppUtils.checkWifiOrPrompt(CompanyTaskActivity.this);
			break;	
		// Only changes the text of the dialog that an earlier message created.
		case 48:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.download_data_in_progress));
			break;
		// AppUtils receives the current dialog and returns the one to keep, so cases 54, 32, 108
		// and 67 reuse or replace the same field.
		case 54:
			mProgressDialog = AppUtils.showProgressDialogById(this,
					R.string.please_wait_for_a_sec,
					R.string.login_in_progress, true, false, mProgressDialog);
			break;
		case 32:
			mProgressDialog = AppUtils.showProgressDialogById(this,
					R.string.please_wait_for_a_sec,
					R.string.syning_company_task, true, false,
					mProgressDialog);
			break;
		case 108:
			mProgressDialog = AppUtils
					.showProgressDialogById(this, -1,
							R.string.download_equip_route_addr_text, true, false,
							mProgressDialog);
			break;
		// Hides any visible dialog, reloads the list and broadcasts a sync request.
		case 52:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			refreshData();
			sendBroadcast(new Intent("DO SYNC ACTION"));		
			break;
		// Cases 53, 404, 68 and 69 share one pattern: dismiss, show a toast, open the login
		// screen, set result code 405 and finish.
		case 53:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, QPILoginActivity.class);
			this.startActivity(intent);
			setResult(405);
			this.finish();
			break;
		case 404:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			Intent intent1 = new Intent(this, QPILoginActivity.class);
			this.startActivity(intent1);
			setResult(405);
			this.finish();
			break;
		// Opens the authorization screen instead of login, then sets result 405 and finishes like
		// the login cases.
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class)); 
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(405);
			finish();
			break;
		case 67:
			mProgressDialog = AppUtils
					.showProgressDialogById(this,
							R.string.please_wait_for_a_sec,
							R.string.begin_authorize, true, false,
							mProgressDialog);
			break;
		case 68:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			Intent intents0 = new Intent(this, QPILoginActivity.class);
			this.startActivity(intents0);
			setResult(405);
			this.finish();
			break;
		case 69:
			mProgressDialog.dismiss();
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			Intent intents1 = new Intent(this, QPILoginActivity.class);
			this.startActivity(intents1);
			setResult(405);
			this.finish();
			break;		
		// Unlike most cases this one keeps the activity open and only reports the server problem.
		case 70:
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

}
