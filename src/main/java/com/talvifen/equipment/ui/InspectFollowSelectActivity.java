/*
 * Lets the user pick one colleague from a locally stored list and returns the choice to the caller
 * as the activity result. onCreate shows the name passed in as followName, builds a single-entry
 * relation list and starts a search. Each search runs a PersonSearchTask, which queries the
 * colleague provider on a background thread and refills personList on the main thread. Both
 * adapters read the activity's list fields directly, so refilling a list and calling
 * notifyDataSetChanged is all a redraw needs. Typing in the keyword box, clearing it or choosing a
 * relation starts a new search; tapping a person ends the activity with RESULT_OK.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.UserInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;

import java.util.ArrayList;

public class InspectFollowSelectActivity extends BaseFlingActivity implements
		AdapterView.OnItemClickListener{

	private TextView tvTitle = null;
	private TextView personName = null;
	private EditText deleteValue = null;
	private ListView relationView = null;
	private ListView personView = null;
	private BaseAdapter relAdapter = null;
	private BaseAdapter perAdapter = null;
	private ArrayList<String> relationList = null;
	private ArrayList<UserInfo> personList = null;
	/**
	 * Index into relationList of the highlighted row; while it is 0 the query also keeps only the
	 * three listed relationship values.
	 */
	private int relationSelected = 0;
	private String followName = null;
	private String userId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.inspect_follow_person_select);
		// The stored userId scopes every colleague query to the logged-in user and defaults to an
		// empty string when unset.
		userId = QPIApplication.getPreference("userId", "");
		followName = getIntent().getStringExtra("followName");
		relationList = new ArrayList<String>();
		// The relation list holds one entry, so position 0 is the only choice and relationSelected
		// stays at its default.
		relationList.add(getString(R.string.inspect_relation));
		// initViews must run before loadPersons, because the search task reads deleteValue and
		// notifies perAdapter.
		initViews();
		
		// A missing or empty followName shows as an empty label.
		if(AppUtils.isEmpty(followName)){
			personName.setText("");
		}else{
			personName.setText(followName);
		}
		loadPersons();
	}
	
	private void initViews(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.inspect_follow_select_title);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		
		personName = (TextView) findViewById(R.id.follow_name);
		deleteValue = (EditText) findViewById(R.id.delete_value);
		// textWatcher is a field initialised when the activity is constructed, so it already
		// exists when this runs.
		deleteValue.addTextChangedListener(textWatcher);
		
		relationView = (ListView) findViewById(R.id.relation_list);
		personView = (ListView) findViewById(R.id.person_list);
		
		personList = new ArrayList<UserInfo>();
		
		relAdapter = new RelationAdapter();
		relationView.setAdapter(relAdapter);
		relationView.setOnItemClickListener(this);
		
		perAdapter = new PersonAdapter(this);
		personView.setAdapter(perAdapter);
		personView.setOnItemClickListener(this);
	}
	
	/**
	 * Back
	 * @param view
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	/**
	 * Clears the search keyword and reloads the list
	 * @param view
	 */
	public void onSearchCancelClicked(View view){
		AppUtils.hideKeyboard(this, deleteValue);
		deleteValue.setText("");
		// The task reads the box's text when it runs, so clearing it first makes this reload the
		// unfiltered list.
		new PersonSearchTask().execute();
	}
	
	public void loadPersons(){
		new PersonSearchTask().execute();
	}
	
	/**
	 * Starts a search only when the text really changed, compared with the snapshot taken in
	 * beforeTextChanged; replacing "ab" with "ab" runs no query.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String deleteString = s.toString();
			if (deleteString != null
					&& !deleteString.equals(textBeforeChanged)) {
				new PersonSearchTask().execute();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private class PersonViewHolder{
		private TextView name;
		private ImageView image;
	}
	
	class PersonAdapter extends BaseAdapter {
		
		private Context context = null;

		public PersonAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Equal to personList.size(); the field is read on each call, so a refilled list shows
			// after notifyDataSetChanged.
			return personList.size() == 0 ? 0 : personList.size();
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
			PersonViewHolder personView = null;
			// New rows are inflated once and keep their holder in the tag, with the arrow image
			// hidden; recycled rows reuse that holder, so only the text is rebound below.
			if (convertView == null) {
				personView = new PersonViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.text_and_image, null);
				personView.name = ((TextView) convertView.findViewById(R.id.tvContent));
				personView.image = ((ImageView) convertView.findViewById(R.id.ivArrow));
				personView.image.setVisibility(View.GONE);
				convertView.setTag(personView);
			} else {
				personView = (PersonViewHolder) convertView.getTag();
			}
			UserInfo user = personList.get(position);
			personView.name.setTextColor(getResources().getColor(R.color.black));
			personView.name.setText(user.getUserName());
			return convertView;
		}
	}
	
	class RelationAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return relationList.size() == 0 ? 0 : relationList.size();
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
			TextView textView = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.inspect_textview, null);
				textView = (TextView) convertView.findViewById(R.id.inspect_content);
			} else {
				// A recycled row's tag holds the TextView stored at the end of its previous bind.
				textView = (TextView) convertView.getTag();
			}
			String name = relationList.get(position);
			textView.setText(name);
			textView.setTag(name);
			convertView.setTag(textView);
			// Only the row at relationSelected gets the selected background; every other row is
			// reset to the normal item drawable on each bind.
			if(relationSelected == position){
				convertView.setBackgroundResource(R.color.project_list_view_selected_bg_color);
			}else{
				convertView.setBackgroundResource(R.drawable.qpi_person_project_text_item_bg);
			}
			return convertView;
		}
		
	}
	
	private class PersonSearchTask extends AsyncTask<Void, Void, Cursor>{

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryPersons(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showPersons(result);
		}

		protected Cursor queryPersons(Void... params) {
			// With relationSelected 0 and keyword "li", the selection adds the relationship filter
			// and "userName LIKE ?", and the args are {userId, "%li%"}, so names containing "li"
			// anywhere match.
			String selection = "userId=? ";
			if(relationSelected == 0){
				selection = selection + " AND relationship  IN ('1','2','3') ";
			}
			// The keyword is read when the task runs, so the latest text decides the filter.
			String keywork = deleteValue.getText().toString();
			String[] selectionArgs = null;
			if (!AppUtils.isEmpty(keywork)) {
				selection += " AND userName LIKE ?";
				selectionArgs = new String[] { String.valueOf(userId), "%" + keywork + "%" };
			} else {
				selectionArgs = new String[] { String.valueOf(userId) };
			}
			
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.COLLEAGUE_URI, 
					new String[]{"userName", "colleagueUserId", "userAccount"},
					selection, selectionArgs, null);
			return cursor;
		}

		protected void showPersons(Cursor cursor) {
			// A null or closed cursor leaves the current list and display untouched.
			if (cursor == null || cursor.isClosed()) {
				return;
			}
			if (personList == null) {
				personList = new ArrayList<UserInfo>();
			}
			// removeAll on the list itself empties it in place, keeping the instance the adapter
			// reads.
			personList.removeAll(personList);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				UserInfo user = new UserInfo();
				user.setUserid(cursor.getString(cursor
						.getColumnIndex("colleagueUserId")));
				user.setUserName(cursor.getString(cursor
						.getColumnIndex("userName")));
				user.setUserAccount(cursor.getString(cursor
						.getColumnIndex("userAccount")));

				personList.add(user);
				cursor.moveToNext();
			}
			// The cursor is closed after its rows are copied into UserInfo objects, which the
			// adapter reads from then on.
			cursor.close();
			perAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Both lists share this listener, and the parent tells which one was tapped. Tapping the
		// relation that is already selected does nothing.
		if(relationView == parent){
			if(relationSelected != position){
				relationSelected = position;
				relAdapter.notifyDataSetChanged();
				loadPersons();
			}
		}else if(personView == parent){
			// The chosen colleague's id and name go back to the caller as personId and personName.
			UserInfo userInfo = personList.get(position);
			Intent intent = new Intent();
			intent.putExtra("personId", userInfo.getUserid());
			intent.putExtra("personName", userInfo.getUserName());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
