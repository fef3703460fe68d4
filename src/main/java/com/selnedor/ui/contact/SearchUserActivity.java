/*
 * Looks up an account by the entered text and opens its detail screen, or a list screen when the
 * server returns several matches. A stored friend contact matching the text opens
 * UserDetailActivity with "send_message" without a server request. Otherwise a type=0 search
 * requests the first page, and onSuccess keeps the parsed bundle and user list. onTaskStarted
 * builds the contact and flag for a single result, or fills avatars and nicknames for several.
 * onTaskFinished then starts the screen for that case. A RESULT_OK from the detail screen passes
 * through to this activity's caller and closes it.
 */
package com.selnedor.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.ContactItem;
import com.selnedor.model.User;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ServerUrls;
import com.selnedor.util.TaskCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class SearchUserActivity extends PNBaseActivity implements
		OnClickListener, HttpResponseListener, TaskCallback {

	private Button btLeft = null;
	private TextView mTVRight = null;
	private EditText et_search = null;
	private InputMethodManager imm = null;
	private ProgressDialog progressDialog = null;
	private String account = null;
	private CallbackTask asyncTask = null;
	/**
	 * Built in onTaskStarted for a single result and read in onTaskFinished.
	 */
	private ContactItem contact = null;
	// 当前使用的账号名称
	private String currentUser = null;

	/**
	 * Users from the last response; their count selects the branch in both task callbacks.
	 */
	private ArrayList<User> users = null;
	private static final int SEARCH_ACCOUNT_IF_EXIST = 0;
	/**
	 * Parsed response kept so onTaskFinished can pass it to UserListActivity.
	 */
	private Bundle mBundle;
	/**
	 * Detail-screen mode sent as the "flag" extra; searchAccount or onTaskStarted sets it.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user);
		showLoading();
	}

	private void showLoading() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.search_user));
		}
		currentUser = AppUtils.getStringPref(this,
				"account_pn", "");
		et_search = (EditText) findViewById(R.id.et_search);
		// This one-shot Timer toggles the soft keyboard 100 ms after setup, and cancel() inside
		// run ends the timer thread after that single run.
		final Timer keyboardTimer = new Timer();
		keyboardTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				keyboardTimer.cancel();
				imm = (InputMethodManager) et_search.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);

		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);
		mTVRight = (TextView) findViewById(R.id.tvRight);
		mTVRight.setVisibility(View.VISIBLE);
		mTVRight.setText(getString(R.string.look_for));
		mTVRight.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == btLeft) {
			AppUtils.hideKeyboard(getApplicationContext(),
					SearchUserActivity.this);
			finish();
		} else if (v == mTVRight) {
			if (et_search.getText() != null) {
				// The entered text is stored in the field so a multi-result search can pass it on
				// as "keyword".
				account = et_search.getText().toString();
				if (AppUtils.isBlank(account)) {
					Toast.makeText(SearchUserActivity.this,
							getString(R.string.input_not_null),
							Toast.LENGTH_LONG).show();
				} else {
					searchAccount(account);
				}
			}
		}
	}

	private void searchAccount(String account) {
		progressDialog = ProgressDialog.show(this, null,
				getString(R.string.searching_contact), true, false);
		progressDialog.setCancelable(true);
		DatabaseHelper dbHelper = new DatabaseHelper(this, currentUser);
		// This local contact shadows the field, so onTaskFinished only sees a contact that
		// onTaskStarted built.
		ContactItem contact = dbHelper.getFriendContact(account);
		if (contact != null) {
			Intent detailIntent = new Intent(SearchUserActivity.this,
					UserDetailActivity.class);
			detailIntent.putExtra("contact", contact);
			flag = "send_message";
			detailIntent.putExtra("flag", flag);
			progressDialog.dismiss();
			// Request code 11 is the one onActivityResult matches.
			startActivityForResult(detailIntent, 11);
		} else {
			if (AppUtils.checkNetworkAndPrompt(SearchUserActivity.this)) {
				// Example: "alice" gives ?userAccount=alice&type=0&pageSize=12&startIndex=1; only
				// the first page is ever requested here.
				String url = ServerUrls.SEARCH_USER_URL + "?userAccount="
						+ Uri.encode(account) + "&type=0&pageSize=12&startIndex=1";
				NoticeLogger.info("url:" + url);
				new HttpRequestTask(url, this, false, SEARCH_ACCOUNT_IF_EXIST)
						.execute();
			} else {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onSuccess(String response, int flag) {
		NoticeLogger.info("response=" + response);
		switch (flag) {
		case SEARCH_ACCOUNT_IF_EXIST: {
			ApiClient client = new ApiClient();
			mBundle = client.parseUserList(response);
			if (mBundle == null) {
				progressDialog.dismiss();
			} else {
				users = mBundle
						.getParcelableArrayList("userlist");
				// An empty result list shows "user not exist", while an unparsable response only
				// closes the dialog.
				if (users != null && users.size() > 0) {
					asyncTask = new CallbackTask(SearchUserActivity.this);
					asyncTask.execute(-1);
				} else {
					progressDialog.dismiss();
					Toast.makeText(this, getString(R.string.user_not_exist),
							Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(String response, int flag) {
		progressDialog.dismiss();
	}

	@Override
	public void onTaskStarted(Integer progress) {
		// Single result: a stored friend gets "send_message", the own account gets "is_myself",
		// and any other account gets "add_to_contacts" with a contact built from its vCard.
		if (users != null && users.size() == 1) {
			String userAccount = users.get(0).getUserName();
			DatabaseHelper dbHelper = new DatabaseHelper(this, currentUser);
			contact = dbHelper.getFriendContact(userAccount);
			if (contact == null) {
				if (currentUser.equals(userAccount)) {
					flag = "is_myself";
				} else {
					flag = "add_to_contacts";
				}
				VCard vCard = AppUtils.loadVCard(userAccount);
				// Without a vCard the contact gets the user name as its name and nickname.
				contact = new ContactItem();
				contact.setContactName(userAccount);
				contact.setUserNick(userAccount);
				if (vCard != null) {
					String filePath = "";
					// Here the avatar comes from loadAvatarFromServer, whereas the multi-result
					// branch uses saveAvatarFromCard.
					filePath = AppUtils.loadAvatarFromServer(userAccount);
					contact.setHeadImageLocalPath(filePath);
					String userNick = "";
					String uNick = vCard.getNickName();
					if (AppUtils.isBlank(uNick)) {
						userNick = userAccount;
					} else {
						userNick = uNick;
					}
					contact.setUserNick(userNick);
				}
			} else {
				flag = "send_message";
			}
		} else if (users != null && users.size() > 1) {
			// Several results: each user gets an avatar path, and a nickname that falls back to
			// the user name when the vCard is missing or its nickname is blank.
			for (int index = 0; index < users.size(); index++) {
				VCard vCard = AppUtils.loadVCard(users.get(index).getUserName());
				String filePath = AppUtils.saveAvatarFromCard(users.get(index)
						.getUserName(), vCard);
				users.get(index).setHeadImageLocalPath(filePath);
				String userNick = "";
				String uNick = "";
				if (vCard != null) {
					uNick = vCard.getNickName();
				}
				if (AppUtils.isBlank(uNick)) {
					userNick = users.get(index).getUserName();
				} else {
					userNick = uNick;
				}
				users.get(index).setUserNick(userNick);
			}
		}
	}

	@Override
	public void onTaskFinished(Integer result) {
		progressDialog.dismiss();
		// A task only starts for a non-empty list, so exactly one of these branches runs after it.
		if (users != null && users.size() == 1) {
			Intent detailIntent = new Intent(SearchUserActivity.this,
					UserDetailActivity.class);
			detailIntent.putExtra("contact", contact);
			detailIntent.putExtra("flag", flag);
			startActivityForResult(detailIntent, 11);
		} else if (users != null && users.size() > 1) {
			// The parsed bundle, with its user list, gains the search text so UserListActivity
			// receives both.
			mBundle.putString("keyword", account);
			Intent intent = new Intent(SearchUserActivity.this,
					UserListActivity.class);
			intent.putExtras(mBundle);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the detail screen started with code 11 is passed back to this
		// activity's caller before it closes.
		if (resultCode == RESULT_OK
				&& requestCode == 11) {
			setResult(RESULT_OK);
			finish();
		}

	}
}
