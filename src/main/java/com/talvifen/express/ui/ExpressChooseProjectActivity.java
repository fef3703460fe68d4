/*
 * Lets the user pick a project and returns it as the "project" extra with RESULT_OK. Loading is
 * indirect: onCreate registers a receiver for the "REFREASH_EXPRESS_DATA" broadcast. loadProjects
 * then asks ExpressDataLoader for data using the stored user id and the "flag" and "isNewOrder"
 * extras, and shows a progress dialog. The receiver dismisses the dialog. For a "PROJECT_LIST"
 * flag it filters the delivered list into projectList and binds the adapter and click handler. The
 * receiver is unregistered in onDestroy.
 */
package com.talvifen.express.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.express.ui.dialog.ExpressDataLoader;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ExpressChooseProjectActivity extends BaseActivity {
	private TextView tvTitle;
	private ListView mLvChooseProject;
	/**
	 * Holds only projects whose name and id are both non-empty; the adapter and the click handler
	 * both index into it.
	 */
	private ArrayList<ProjectInfo> projectList=new ArrayList<ProjectInfo>();
	private ProgressDialog mProgressDialog;
	private ProjectAdapter mAdapter;
	private ProjectListReceiver receiver;
	private String userId;
	private String flag;
	
	private boolean isNewOrder = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_project);
		// Registered before loadProjects runs, so a broadcast sent in reply to the load request
		// can be received.
		receiver=new ProjectListReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("REFREASH_EXPRESS_DATA");
		registerReceiver(receiver, filter);	
		
		flag = getIntent().getStringExtra("flag");
		isNewOrder = getIntent().getBooleanExtra("isNewOrder",false);
		
		initViews();
		loadProjects();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset keep unregisterReceiver from running a second time for the same
		// receiver.
		if(receiver!=null){
			unregisterReceiver(receiver);
			receiver=null;
		}
	}
	
	private void initViews() {
		mLvChooseProject=(ListView)findViewById(R.id.lv_choose_project);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("选择项目");
	}
	
	private void loadProjects() {
		SharedPreferences preferences=getSharedPreferences("user_info", MODE_PRIVATE);
		userId = preferences.getString("userId", "");
		ExpressDataLoader loader=new ExpressDataLoader();
		loader.loadProjects(userId, flag, this,isNewOrder);
		// The dialog is shown after the load request is issued, and any broadcast with this action
		// dismisses it, whatever its FLAG.
		mProgressDialog = AppUtils.showProgressDialogById(ExpressChooseProjectActivity.this, R.string.please_wait_for_a_sec,
				R.string.please_wait_for_a_sec, true, true, mProgressDialog);
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}
	
	private class ProjectListReceiver extends BroadcastReceiver{

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// This local flag shadows the activity's field and comes from the broadcast's "FLAG"
			// extra.
			String flag=intent.getStringExtra("FLAG");
			if("REFREASH_EXPRESS_DATA".equals(intent.getAction())){
				if(mProgressDialog!=null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if("PROJECT_LIST".equals(flag)){
					ArrayList<ProjectInfo> projects=new ArrayList<ProjectInfo>();
					projects=(ArrayList<ProjectInfo>)intent.getSerializableExtra("EXPRESS_DATA");
					// A null or empty list shows a toast and leaves the screen without items.
					if(projects==null || projects.size()==0){
						Toast.makeText(ExpressChooseProjectActivity.this, "没有查询到项目",Toast.LENGTH_SHORT).show();	
					}else{
						//只保留名称和编号都不为空的项目
						for(ProjectInfo p : projects){
							if(! AppUtils.isEmpty(p.getProjectName())
									&& !AppUtils.isEmpty(p.getProjectId())){
								// Projects are appended, so a second "PROJECT_LIST" broadcast adds
								// to the entries already listed.
								projectList.add(p);
							}
						}	
						mAdapter=new ProjectAdapter();
						mLvChooseProject.setAdapter(mAdapter);
						mLvChooseProject.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								Intent intent=new Intent();
								// The position indexes the filtered projectList, which is the same
								// list the adapter shows.
								intent.putExtra("project",(Serializable)projectList.get(position));
								ExpressChooseProjectActivity.this.setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				}
			}
		}
	}
	
	private class ProjectAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return projectList.size();
		}

		@Override
		public Object getItem(int position) {
			return projectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectViewHolder holder;
			// A new row is inflated and given a holder only when no recycled view is offered;
			// otherwise the cached holder is reused.
			if(convertView==null){
				holder=new ProjectViewHolder();
				convertView=View.inflate(ExpressChooseProjectActivity.this, R.layout.community_item, null);
				holder.projectName=(TextView)convertView.findViewById(R.id.projectName);
				convertView.setTag(holder);
			}else{
				holder=(ProjectViewHolder)convertView.getTag();
			}
			holder.projectName.setText(projectList.get(position).getProjectName());
			return convertView;
		}
		class ProjectViewHolder{
			TextView projectName;
		}
	}
}
