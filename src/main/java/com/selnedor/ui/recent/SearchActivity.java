/*
 * Lets the user search contacts by typing and open a chat with a chosen result. Each text change
 * in the search field starts a SearchTask. The task queries a DatabaseHelper opened for the stored
 * account on a background thread. Its onPostExecute then refills the shared contacts list that
 * ContactAdapter draws, and notifies the adapter. Clearing the field empties that list at once.
 * Tapping a row reads the ContactItem stored as the row's tag and passes it, with the account and
 * avatar path, to ChatActivity.
 */
package com.selnedor.ui.recent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.model.ContactItem;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;

import java.util.ArrayList;

public class SearchActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Static, so every instance of this activity shares it. initViews overwrites it from
	 * preferences each time, and both the background search and the chat intent read it.
	 */
	private static String myAccount = null;

	private RelativeLayout searchBar = null;
	private TextView tvTitle = null;
	private Button btnLeft = null;
	private ListView listView = null;
	private ArrayList<ContactItem> contacts = null;
	private ContactAdapter adapter = null;
	private EditText etSearchEdit = null;
	private Button btSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
	}

	private void initViews() {
		// Defaults to an empty string when no account has been saved, so later readers get ""
		// rather than null.
		myAccount = AppUtils.getStringPref(SearchActivity.this, "account_pn", "");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.search);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btSearch = (Button) findViewById(R.id.search_button);
		// Hidden because searching is driven by text changes, not by a button press.
		btSearch.setVisibility(View.GONE);
		searchBar = (RelativeLayout) findViewById(R.id.searchBar);
		searchBar.setVisibility(View.VISIBLE);
		etSearchEdit = (EditText) findViewById(R.id.search_edit);
		etSearchEdit.addTextChangedListener(new SearchTextWatcher());
		contacts = new ArrayList<ContactItem>();
		listView = (ListView) findViewById(R.id.listView);
		if (listView != null) {
			// The adapter gets the same list object that contacts holds, so later code refills
			// that list in place instead of replacing it.
			if (adapter == null) {
				adapter = new ContactAdapter(contacts, SearchActivity.this);
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke that leaves text in the field starts a new SearchTask. Several may
			// be in flight, and each one that finishes overwrites the list with its own results.
			if (s.length() > 0) {
				if (etSearchEdit.getText() != null) {
					String searchContent = etSearchEdit.getText().toString();
					searchContacts(searchContent);
				}
			} else {
				if (contacts == null) {
					contacts = new ArrayList<ContactItem>();
				} else {
					// Emptying the list in place keeps the adapter pointed at the same list. If
					// the field goes from one character to empty, the rows disappear without any
					// database query.
					contacts.removeAll(contacts);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	@Override
	public void onClick(View v) {
		if (v == btnLeft) {
			AppUtils.hideKeyboard(SearchActivity.this, SearchActivity.this);
			finish();
		}
	}

	private void searchContacts(String keyWord){
		SearchTask task = new SearchTask();
		task.execute(new String[] {keyWord});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ContactItem that getView stored on the row, so the click needs no lookup
		// by position.
		ContactItem contactItem = (ContactItem) (view.getTag());
		if (contactItem != null) {
			String contactName = contactItem.getContactName();
			Intent it = new Intent(SearchActivity.this, ChatActivity.class);
			it.putExtra("friend_name_key", contactItem);
			it.putExtra("my_account_key", myAccount);
			it.putExtra("friend_avatar_key", contactItem.getHeadImageLocalPath());
			startActivity(it);
		}
	}

	/**
	 * Builds every row fresh from ViewHolderFactory on each getView call and never reuses
	 * convertView.
	 */
	private class ContactAdapter extends BaseAdapter {

		ArrayList<ContactItem> mData;
		Context mContext;

		public ContactAdapter(ArrayList<ContactItem> mData, Context mContext) {
			this.mData = mData;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the ContactItem; the click handler reads the
			// item from the view tag instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = ViewHolderFactory.createCompactContactItem(mContext);
			View returnView = holder.convertView;
			// Reads the activity's contacts list, which is the same object as mData when the
			// adapter was built in initViews.
			ContactItem item = contacts.get(position);
			String name;
			// Shows the nickname when it is present; a blank nick falls back to the contact name.
			if (AppUtils.isBlank(item.getUserNick())) {
				name = item.getContactName();
			} else {
				name = item.getUserNick();
			}
			holder.textView.setText(name);
			String avatarPath = item.getHeadImageLocalPath();
			// Both the "no_avatar" marker and a null path fall back to the bundled default avatar.
			// Any other path is decoded from local storage on the UI thread.
			if ("no_avatar".equals(avatarPath) || avatarPath == null) {
				holder.imageView.setImageResource(R.drawable.normal_avatar);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
				holder.imageView.setImageBitmap(bitmap);
			}
			holder.data = item;
			// Stores the ContactItem as the row's tag, which onItemClick depends on.
			returnView.setTag(holder.data);
			return returnView;
		}
	}

	private class SearchTask extends AsyncTask<String,Void,Void> {

		/**
		 * Holds the query results between doInBackground and onPostExecute. It is written on the
		 * worker thread and read on the UI thread after that work finishes.
		 */
		private ArrayList<ContactItem> found = null;

		@Override
		protected Void doInBackground(String... params) {
			String searchContent = null;
			if (params != null && params.length > 0) {
				searchContent = params[0];
			}
			// A new DatabaseHelper is opened for each search, for the account read in initViews.
			DatabaseHelper db = new DatabaseHelper(SearchActivity.this, myAccount);
			found = db.searchContacts(searchContent);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Drops the results if the field was cleared while the query ran, so a late search
			// cannot refill the list that the text watcher just emptied.
			if (etSearchEdit.getText() == null || etSearchEdit.getText().length() == 0) {
				return;
			}
			if (contacts == null) {
				contacts = new ArrayList<ContactItem>();
			} else {
				// The list is cleared and refilled here on the UI thread, then the adapter is
				// notified.
				contacts.removeAll(contacts);
			}
			contacts.addAll(found);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

}
