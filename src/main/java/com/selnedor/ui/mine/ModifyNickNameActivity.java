/*
 * Lets the user edit their nickname. The field is prefilled from the "nickname" intent extra and
 * the soft keyboard is raised shortly after start. Tapping save runs a CallbackTask, but only when
 * the network check passes and the text is not blank. That task calls onTaskStarted, which loads
 * the current account's vCard, sets the new nickname and saves it over the shared XMPP connection.
 * It then calls onTaskFinished, which reads the isSuccess flag left behind and either returns the
 * nickname to the caller with RESULT_OK and closes, or shows a failure toast so the user can
 * retry.
 */
package com.selnedor.ui.mine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.util.AppUtils;
import com.selnedor.model.User;
import com.selnedor.model.ContactItem;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.PNBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ModifyNickNameActivity extends PNBaseActivity implements android.view.View.OnClickListener, TaskCallback {

	private Button btLeft = null;
	private TextView mTVRight = null;
	private EditText et_search = null;
	private InputMethodManager imm = null;
	private ProgressDialog progressDialog = null;

	private String account = null;
	private CallbackTask asyncTask = null;
	private ContactItem contact = null;
	private String currentUser = null;
	private ArrayList<User> users = null;
	private TextView text = null;

	private String nickname = null;
	/**
	 * Set by onTaskStarted and read by onTaskFinished; it is the only result handed between the
	 * two callbacks.
	 */
	private boolean isSuccess = false;

	@Override
	protected void onCreate(Bundle savedInatanceState) {
		super.onCreate(savedInatanceState);
		setContentView(R.layout.search_user);
		showLoading();
	}

	private void showLoading() {
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.modify_nickname));
		}

		// Account whose vCard is loaded and saved; an empty string is used when the preference is
		// missing.
		currentUser = AppUtils.getStringPref(this, "account_pn", "");

		et_search = (EditText) findViewById(R.id.et_search);
		text = (TextView) findViewById(R.id.text);
		text.setVisibility(View.INVISIBLE);

		nickname = getIntent().getStringExtra("nickname");
		if (nickname != null) {
			et_search.setText(nickname);
		}

		// One-shot timer: the task cancels the timer before doing anything else, so it runs only
		// once and toggles the soft keyboard about 100 ms after the views are set up.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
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
		mTVRight.setText(getString(R.string.save));
		mTVRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == btLeft) {
			AppUtils.hideKeyboard(this, view);
			finish();
		} else if (view == mTVRight) {
			if (AppUtils.checkNetworkAndPrompt(this)) {
				if (et_search.getText() != null) {
					nickname = et_search.getText().toString();

					if (AppUtils.isBlank(nickname)) {
						Toast.makeText(this,
								getString(R.string.input_not_null),
								Toast.LENGTH_LONG).show();
					} else {
						asyncTask = new CallbackTask(this);
						// The id -1 is handed back to both callbacks, which do not use it.
						asyncTask.execute(new Integer[] { Integer.valueOf(-1) });
					}
				}
			}
		}
	}

	@Override
	public void onTaskStarted(Integer taskId) {
		// A null vCard or any of the three caught save exceptions leaves isSuccess false, so
		// onTaskFinished shows the failure toast.
		VCard vCard = AppUtils.loadVCard(currentUser);
		if (vCard != null) {
			vCard.setNickName(nickname);
			if (XmppManager.mXMPPConnection != null) {
				try {
					vCard.save(XmppManager.mXMPPConnection);// 将改动后的名片信息上传到服务器
					isSuccess = true;
				} catch (XMPPException e) {
					e.printStackTrace();
					isSuccess = false;
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
					isSuccess = false;
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					isSuccess = false;
				}
			}
		} else {
			isSuccess = false;
		}
	}

	@Override
	public void onTaskFinished(Integer taskId) {
		if (isSuccess) {
			// Returns the text exactly as typed, untrimmed, under the same "nickname" key this
			// screen reads on start.
			Intent intent = new Intent();
			intent.putExtra("nickname", nickname);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, R.string.modify_fail, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
