/*
 * Lets the signed-in user split a task's 100-point workload between themself and people picked in
 * AddPeopleActivity, then returns the split to the caller. defaultManNum holds the user's own
 * share and mPeopleNumberMap holds each added person's share. onCreate and initViews seed both
 * from intent extras, and onActivityResult resets them when the picked set changes. The adapter's
 * plus and minus handlers move points between a person and the user, and onBtnRightClicked checks
 * the shares and packs them into a JSON array extra before finishing with RESULT_OK.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.UserInfo2;
import com.talvifen.pn.R;
import com.selnedor.view.InnerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentManActivity extends BaseActivity {	
	private Context mContext;
	private Button back;
	private TextView mTvTitle,oneself;
	private RelativeLayout add;
	private InnerListView addPeople;
	private LayoutInflater mInflater;
	private PeopleAdapter mPeopleAdapter;
	private static final int REQUEST_CODE=1;
	private TextView percentDefault;
	/**
	 * The signed-in user's own share. Every handler below changes it by the same amount it takes
	 * from or gives to a person, so it plus the map values stays 100 after each step.
	 */
	private int defaultManNum=100;	
	/**
	 * Share per added person, keyed by userId; read by the adapter rows and by onBtnRightClicked.
	 */
	private Map<String, Integer> mPeopleNumberMap;	
	private ArrayList<UserInfo2> mAddPeopleList;
	private String mUserId, mUserName, mRepairOrderId, mProjectId;
	private RepairOrder mRepairOrder;
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_people);
		mContext = this;
		mInflater = LayoutInflater.from(mContext);
		SharedPreferences preferences = QPIApplication.sharedPreferences;
		mUserId = preferences.getString("userId", "");
		mUserName = preferences.getString("userName", "");
		mPeopleNumberMap = new HashMap<String, Integer>();
		// Expects the launching intent to carry extras holding these keys as Strings; the casts
		// fail otherwise.
		mRepairOrderId = (String) getIntent().getExtras().get("repairOrderId");
		mProjectId = (String) getIntent().getExtras().get("projectId");
		mRepairOrder = (RepairOrder) getIntent().getSerializableExtra("repairOrder");
		mAddPeopleList = (ArrayList<UserInfo2>) getIntent().getSerializableExtra("selectedList");
		if(null == mAddPeopleList){
			mAddPeopleList = new ArrayList<UserInfo2>();
		}
		initViews();
	}
	@SuppressLint("ResourceAsColor")
	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.task_people);
		}
		back = (Button) findViewById(R.id.btnRight);
		back.setText("提交");
		oneself = (TextView) findViewById(R.id.people);
		oneself.setText(mUserName);
		add = (RelativeLayout) findViewById(R.id.addPeople);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddPeopleActivity.class);
				intent.putExtra("projectId", mProjectId);
				intent.putExtra("repairOrderId", mRepairOrderId);
				intent.putExtra("selectedPeople", mAddPeopleList);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		percentDefault = (TextView) findViewById(R.id.percent);
		addPeople = (InnerListView) findViewById(R.id.list_people);
		mPeopleAdapter = new PeopleAdapter(mContext, mAddPeopleList);
		addPeople.setAdapter(mPeopleAdapter);
		// Each preselected user's percent must be an integer string; the user keeps 100 minus
		// their sum, e.g. 30 and 20 leave 50.
		for (int i = 0; i < mAddPeopleList.size(); i++) {
			UserInfo2 user = mAddPeopleList.get(i);
			String userId = user.getUserId();
			String percent = user.getPercent();
			defaultManNum -= Integer.valueOf(percent);
			mPeopleNumberMap.put(userId, Integer.valueOf(percent));
		}
		
		percentDefault.setText(defaultManNum + "");
	}

	/**
	 * The user is written first with type "1", then each added person with type "2". The user's
	 * share is checked only inside the loop, so it is checked only when at least one person was
	 * added. Either failed check shows a toast and returns without finishing.
	 */
	public void onBtnRightClicked(View view) throws JSONException{
		JSONObject curObj = new JSONObject();
		JSONArray User_lList = new JSONArray();		
		curObj.put("userId", mUserId);
		curObj.put("userName", mUserName);
		curObj.put("rate",AppUtils.fenToYuan(defaultManNum+""));
		curObj.put("type", "1");
		User_lList.put(curObj);
		for (int i = 0; i < mAddPeopleList.size(); i++) {
			UserInfo2 user = mAddPeopleList.get(i);
			if(defaultManNum == 0){
				//本人
				Toast.makeText(mContext, "本人不能为0，请给本人添加工时", Toast.LENGTH_SHORT).show();
				return;
			}
			if(mPeopleNumberMap.get(user.getUserId()) == 0){
				//被添加人
				Toast.makeText(mContext, "人员的工时不能为0，请添加工时", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jobj = new JSONObject();
			jobj.put("userId", user.getUserId());
			jobj.put("userName",user.getUserName());
			jobj.put("rate",AppUtils.fenToYuan(mPeopleNumberMap.get(user.getUserId())+""));
			
			jobj.put("type", "2");
			User_lList.put(jobj);
		}
		String userOrderList=User_lList.toString();		
		Intent intent = new Intent();		
		intent.putExtra("peopleOrderList", userOrderList);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	public void onBtnBackClicked(View view) {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddPeopleActivity reports a selection with result code 2; other codes leave the shares
		// untouched.
		if(requestCode == REQUEST_CODE && resultCode == 2){
			List<UserInfo2> curPeopleList = (List<UserInfo2>) data.getSerializableExtra("selectedList");
			if(curPeopleList == null){
				curPeopleList = new ArrayList<UserInfo2>();
			}
			// Captured before the clear below, since afterwards the old count is gone.
			int oldPeopleNum = mAddPeopleList.size();
			// Compared before the refill, because afterwards both lists would hold the same people
			// and this would report no change.
			boolean changed = isPeopleListChanged(curPeopleList, mAddPeopleList);
			// Cleared and refilled instead of reassigned, because the adapter holds this same list
			// object.
			mAddPeopleList.clear();
			mAddPeopleList.addAll(curPeopleList);
			int partNum = 0;
			// First pick shares points evenly. With 2 people, average is 100 / 3 = 33 each and the
			// user keeps 100 - 66 = 34, taking the remainder.
			if(oldPeopleNum == 0){
				int average = 100 / (curPeopleList.size() + 1);
				partNum = average;
				defaultManNum = 100 - curPeopleList.size() * average;
			}else{
				// A changed pick after the first one gives the user all 100 and every person 0,
				// since partNum stays 0.
				if(changed){
					defaultManNum = 100;
				}
			}
			if(changed){
				
				percentDefault.setText(defaultManNum + "");
				mPeopleNumberMap.clear();
				for (int i = 0; i < mAddPeopleList.size(); i++) {
					UserInfo2 user = mAddPeopleList.get(i);
					mPeopleNumberMap.put(user.getUserId(), partNum);
				}
				mPeopleAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reports a change when the sizes differ or any old entry is missing from the new list;
	 * membership uses contains, so it rests on UserInfo2's equals.
	 */
	private boolean isPeopleListChanged(List<UserInfo2> list1, List<UserInfo2> list2){
		if(list2.size() == 0 && list1.size() == 0){
			return false;
		}
		if(list2.size() != list1.size()){
			return true;
		}
		for(int i = 0; i < list2.size(); i++){
			UserInfo2 user2 = list2.get(i);
			if(!list1.contains(user2)){
				return true;
			}
		}
		return false;
	}
	/**
	 * mUsers is the activity's mAddPeopleList, so a removal here also changes what is submitted
	 * and what is passed back to AddPeopleActivity.
	 */
	class PeopleAdapter extends BaseAdapter {
		private Context mContext;
		private List<UserInfo2> mUsers;
		public PeopleAdapter(Context context, List<UserInfo2> users){
			mContext = context;
			mUsers = users;
		}
		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return mUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.addpeople_item, null);
			}
			NumberVariatePercentView manDefault = (NumberVariatePercentView) convertView.findViewById(R.id.count_num);
			TextView choosenName = (TextView) convertView.findViewById(R.id.choosen_name);
			final UserInfo2 user = mUsers.get(position);
			choosenName.setText(user.getUserName());
			manDefault.setNumber(mPeopleNumberMap.get(user.getUserId()));
			manDefault.setOnNumberVariateListener(new NumberVariatePercentView.NumberVariatePercentListener() {
				
				@Override
				public void onValueChanged(boolean isZero, View editText, int preNum) {
					Integer num = mPeopleNumberMap.get(user.getUserId());
					if(num == null){
						num = 0;
					}
					if(isZero == true){
						mUsers.remove(user);
						mPeopleNumberMap.remove(user.getUserId());
						defaultManNum = defaultManNum + num;
					}else{
						mPeopleNumberMap.put(user.getUserId(), num - 5);
						defaultManNum = defaultManNum + 5;
					}
					percentDefault.setText(defaultManNum + "");
					mPeopleAdapter.notifyDataSetChanged();
				}

				@Override
				public void onAdd(View editText) {
					Integer num = mPeopleNumberMap.get(user.getUserId());
					if(num == null){
						num = 0;
					}
					// Example: user 3 and person 20 become user 0 and person 23, so the user never
					// goes below 0.
					if(defaultManNum - 5 < 0){
						mPeopleNumberMap.put(user.getUserId(), num + defaultManNum);
						defaultManNum = 0;
					}else{
						mPeopleNumberMap.put(user.getUserId(), num + 5);
						defaultManNum = defaultManNum - 5;
					}
					percentDefault.setText(defaultManNum + "");
					mPeopleAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
	}
}
