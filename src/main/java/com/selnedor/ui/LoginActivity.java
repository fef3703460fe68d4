/*
 * Drives the login screen: it checks the two input fields, runs the XMPP connect-and-login on a
 * background thread, and then loads the user's public accounts over HTTP before opening
 * MainActivity. The click handler reads the fields and starts LoginThread, which stores the
 * credentials in preferences, joins saved group rooms and posts a result code to MessageHandler on
 * the UI thread. On success the handler sends an HTTP request, and its onSuccess or onFailure
 * callback refreshes the public account table, dismisses the progress dialog and finishes the
 * activity. When accounts were parsed, a CallbackTask then fills in each account's nickname and
 * avatar from its vCard and reports completion by broadcast.
 */
package com.selnedor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.FriendSuggestion;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppConstants;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ServerUrls;
import com.selnedor.util.TaskCallback;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The activity is its own click listener, HTTP response listener and task callback, so HTTP and
 * task results come back here and are told apart by the integer task id passed when each request
 * or task was created.
 */
public class LoginActivity extends Activity implements View.OnClickListener, HttpResponseListener, TaskCallback {

    private EditText etTop = null;
    private EditText etBottom = null;
    private TextView midTextImage = null;
    private ImageView login_image = null;
    private ImageView topDeleteBtn = null;
    private ImageView bottomDeleteBtn = null;
    private ImageView topImageName = null;
    private ImageView bottomImageName = null;
    private LinearLayout llMidTextImage = null;

    /**
     * Set from the input fields in onClick; userName is also read later, after the login thread
     * finishes, to name the per-user DatabaseHelper and as the nickname for joining rooms.
     */
    private String userName = null;
    private String passWord = null;
    /**
     * Shown as non-cancelable when login starts; it is closed only by MessageHandler on an error
     * code, or by onSuccess/onFailure of the public-account request.
     */
    private ProgressDialog progressDialog = null;
    private HttpRequestTask loadTask = null;

    /**
     * Codes in this group are Message.what values that LoginThread posts to MessageHandler; they
     * only need to be distinct from one another.
     */
    private static final int LOGIN_FAIL = 0x114;
    private static final int LOGIN_SUCCESS = 0x113;
    private static final int ALREADY_LOGIN = 0x115;
    private static final int AUTHORIZED_ERROR = 0x116;
    private static final int NETWORK_ERROR = 0x117;

    /**
     * Thread types passed to LoginThread to pick which branch of run() executes.
     */
    private static final int LOGIN_REQUIRE_ID = 0x118;
    private static final int THREAD_CHECK_USER = 0x119;

    private static final int THREAD_CHECK_IS_LOGGED = 0x120;

    /**
     * Task ids given to HttpRequestTask and matched in onSuccess/onFailure to route the response.
     */
    private static final int SEND_MY_STATE = 0x121;
    private static final int LOAD_PUBLIC_ACCOUNT = 0x122;

    private Handler myHandler;


    /**
     * Filled only by a successful LOAD_PUBLIC_ACCOUNT response; it stays null if parsing returns
     * null or that request fails first.
     */
    private List<FriendSuggestion> mPublicAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    private void initViews() {

        // Records in preferences that the app is in the foreground as soon as the login screen is
        // built.
        AppUtils.putBooleanPref(this, "isRunningForeground", true);

        login_image = (ImageView) findViewById(R.id.login_image);
        etTop = (EditText) findViewById(R.id.topEditText);
        etBottom = (EditText) findViewById(R.id.bottomEditText);

        // top img
        topImageName = (ImageView) findViewById(R.id.topImageName);
        // The field icons start disabled and are enabled by AccountTextWatcher once their field
        // holds non-blank text.
        topImageName.setEnabled(false);
        
        // bottom img
        bottomImageName = (ImageView) findViewById(R.id.bottomImageName);
        bottomImageName.setEnabled(false);
        
        midTextImage = (TextView) findViewById(R.id.midTextImage);
        midTextImage.setText(R.string.login);

        topDeleteBtn = (ImageView) findViewById(R.id.topDeleteBtn);

        bottomDeleteBtn = (ImageView) findViewById(R.id.bottomDeleteBtn);

        llMidTextImage = (LinearLayout) findViewById(R.id.llMidTextImage);

        llMidTextImage.setBackgroundResource(R.drawable.btn_login_bg);
        llMidTextImage.setOnClickListener(this);

        etTop.addTextChangedListener(new AccountTextWatcher());
        etBottom.addTextChangedListener(new AccountTextWatcher());

        // Combining the text class with the password variation masks the password as it is typed.
        etBottom.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        // Prefills the last used account and its cached avatar; for account "alice" the file
        // checked is AVATAR_ALBUM_PATH + "alice.bmp", and the launcher icon is used when that file
        // is absent.
        String lastAccount = AppUtils.getStringPref(this, "last_account", "");
        if (!"".equals(lastAccount)) {
            etTop.setText(lastAccount);
            String path = AppConstants.AVATAR_ALBUM_PATH + lastAccount + ".bmp";
            if (!AppUtils.fileExists(path)) {
                login_image.setImageResource(R.drawable.ic_launcher);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                login_image.setImageBitmap(bitmap);
            }
        }

        // A stored conflict flag shows a one-time notice; the flag is reset to false only when the
        // dialog's button is pressed.
        if (AppUtils.getBooleanPref(this, "is_conflict", false)) {
            AlertDialog.Builder builder_offOnNet = new AlertDialog.Builder(this);
            builder_offOnNet.setTitle(getString(R.string.tips));
            builder_offOnNet.setMessage(getString(R.string.login_conflictly));
            builder_offOnNet.setNegativeButton(getString(R.string.certain), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppUtils.putBooleanPref(LoginActivity.this, "is_conflict", false);
                }
            });
            builder_offOnNet.create().show();
        }
        // Created here, on the UI thread inside onCreate, so the handler is bound to the main
        // looper and its dispatchMessage can touch views for messages posted from LoginThread.
        myHandler = new MessageHandler();
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.this.llMidTextImage == v) {
            // These three preference values are only logged here and do not affect the login.
            int isNewMsgTips = AppUtils.getIntPref(this, "isNewMsgTips", 0);
            int isVoiceTips = AppUtils.getIntPref(this, "isVoiceTips", 0);
            int isVibratorTips = AppUtils.getIntPref(this, "isVibratorTips", 0);
            NoticeLogger.info("isNewMsgTips=" + isNewMsgTips);
            NoticeLogger.info("isVoiceTips=" + isVoiceTips);
            NoticeLogger.info("isVibratorTips=" + isVibratorTips);
            // Nothing happens unless the network check passes; then an empty account is rejected
            // before the password is read, so only one toast shows per click.
            if (AppUtils.checkNetworkAndPrompt(this)) {
                userName = etTop.getText().toString();
                if ("".equals(userName)) {
                    Toast.makeText(LoginActivity.this, R.string.account_is_empty, Toast.LENGTH_LONG).show();
                } else {
                    passWord = etBottom.getText().toString();
                    if ("".equals(passWord)) {
                        Toast.makeText(LoginActivity.this, R.string.password_is_empty, Toast.LENGTH_LONG).show();
                    } else {
                        AppUtils.hideKeyboard(LoginActivity.this, LoginActivity.this);
                        // Indeterminate and not cancelable, so the user cannot dismiss it; it
                        // stays up until a result path calls AppUtils.dismissDialog.
                        progressDialog = ProgressDialog.show(LoginActivity.this, AppUtils.getStringOrNull(LoginActivity.this, R.string.login_app_name), AppUtils.getStringOrNull(LoginActivity.this, R.string.please_wait), true, false);
                        startLoginThread(userName, passWord);
                    }
                }
            }
        }

    }

    /**
     * Runs the blocking connect and login off the UI thread; the result returns only through
     * myHandler messages.
     */
    private void startLoginThread(String user, String passWord) {
        Thread loginThread = new LoginThread(user, passWord, THREAD_CHECK_USER);
        loginThread.start();
    }

    public void topDeleteClick(View v) {
        etTop.setText("");
    }

    public void bottomDeleteClick(View v) {
        etBottom.setText("");
    }

    /**
     * True only when both the stored account and password are non-empty.
     */
    private boolean hasSavedAccount() {
        String account = AppUtils.getStringPref(this, "account_pn", "");
        String password = AppUtils.getStringPref(this, "password_pn", "");
        return !"".equals(account) && !"".equals(password);
    }

    /**
     * One instance is attached to each field, and both run the same logic, so an edit in either
     * field refreshes the avatar and both fields' delete buttons and icons.
     */
    private class AccountTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Both values are trimmed here, while onClick reads the raw text, so " bob" looks up
            // the avatar "bob.bmp" but logs in with " bob".
            String userName = etTop.getText().toString().trim();
            String pwd = etBottom.getText().toString().trim();

            // The avatar file is looked up again on every keystroke, switching to the launcher
            // icon whenever no file matches the partial name.
            String path = AppConstants.AVATAR_ALBUM_PATH + userName + ".bmp";
            if (!AppUtils.fileExists(path)) {
                login_image.setImageResource(R.drawable.ic_launcher);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                login_image.setImageBitmap(bitmap);
            }
            if ("".equals(userName)) {
                topDeleteBtn.setVisibility(View.INVISIBLE);
                topImageName.setEnabled(false);
            } else {
                topDeleteBtn.setVisibility(View.VISIBLE);
                topImageName.setEnabled(true);
            }
            if ("".equals(pwd)) {
                bottomDeleteBtn.setVisibility(View.INVISIBLE);
                bottomImageName.setEnabled(false);
            } else {
                bottomDeleteBtn.setVisibility(View.VISIBLE);
                bottomImageName.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Holds its own copies of the credentials so the values read at click time are used even if
     * the fields change while the thread runs.
     */
    private class LoginThread extends Thread {

        private String threadUsernName = null;
        private String threadPassWord = null;
        private int threadType = -1;

        public LoginThread(String name, String password, int type) {
            this.threadUsernName = name;
            this.threadPassWord = password;
            this.threadType = type;
        }

        @Override
        public void run() {
            if (threadType == THREAD_CHECK_USER) {
                String alreadyLogin = "logout";
                if ("logout".equals(alreadyLogin)) {
                    // The connection is initialised before the push service starts and before
                    // connectAndLogin is called.
                    XmppManager.initConnection();
                    // The account is written before the attempt and cleared again on "fail" or
                    // "authorized_wrong"; the password is stored only after a "success" result.
                    AppUtils.putStringPref(LoginActivity.this, "account_pn", threadUsernName);
                    XmppHelper.startPushService(LoginActivity.this, 1);

                    String result = XmppManager.connectAndLogin(threadUsernName, threadPassWord);
                    if ("success".equals(result)) {
                        AppUtils.putStringPref(LoginActivity.this, "account_pn", threadUsernName);
                        AppUtils.putStringPref(LoginActivity.this, "password_pn", threadPassWord);
                        // The service name is read from the connection that just logged in, so it
                        // must be saved before anything else uses or replaces that connection.
                        AppUtils.putStringPref(LoginActivity.this, "service_name", XmppManager.getConnection().getServiceName());
                        // Rooms are joined on this background thread before LOGIN_SUCCESS is
                        // posted, so the UI only moves on after every join attempt has finished.
                        joinChatRooms();
                        Message msg = myHandler.obtainMessage();
                        msg.what = LOGIN_SUCCESS;
                        myHandler.sendMessage(msg);
                    } else if ("fail".equals(result)) {
                        AppUtils.putStringPref(LoginActivity.this, "account_pn", "");
                        Message msg = myHandler.obtainMessage();
                        msg.what = LOGIN_FAIL;
                        myHandler.sendMessage(msg);
                    } else if ("authorized_wrong".equals(result)) {
                        AppUtils.putStringPref(LoginActivity.this, "account_pn", "");
                        Message msg = myHandler.obtainMessage();
                        msg.what = AUTHORIZED_ERROR;
                        myHandler.sendMessage(msg);
                    }
                } else if ("login".equals(alreadyLogin)) {
                    Message msg = myHandler.obtainMessage();
                    msg.what = ALREADY_LOGIN;
                    myHandler.sendMessage(msg);
                } else if ("error".equals(alreadyLogin)) {
                    Message msg = myHandler.obtainMessage();
                    msg.what = NETWORK_ERROR;
                    myHandler.sendMessage(msg);
                }

            } else if (threadType == THREAD_CHECK_IS_LOGGED) {
                // Opens MainActivity and closes the login screen only when both saved credentials
                // are present; otherwise the thread ends without doing anything.
                if (hasSavedAccount()) {
                    Intent itIndex = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(itIndex);
                    finish();
                }
            }

        }
    }

    /**
     * Loads the group room JIDs stored for the current userName and joins each one with userName
     * as the room nickname.
     */
    private void joinChatRooms() {
        DatabaseHelper dbHelper = new DatabaseHelper(this, userName);
        ArrayList<String> groupRoomJids = dbHelper.getGroupRoomJids();
        for (int i = 0; i < groupRoomJids.size(); i++) {
            MultiUserChat mu = new MultiUserChat(XmppManager.getConnection(), groupRoomJids.get(i));
            // A failure for one room is logged and the loop goes on, so a room that cannot be
            // joined does not stop the login.
            try {
                mu.join(userName);
                NoticeLogger.info("成功加入房间：" + groupRoomJids.get(i));
            } catch (XMPPException e) {
                NoticeLogger.info("加入房间：" + groupRoomJids.get(i) + "失败");
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                NoticeLogger.info("加入房间：" + groupRoomJids.get(i) + "失败");
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                NoticeLogger.info("加入房间：" + groupRoomJids.get(i) + "失败");
                e.printStackTrace();
            }
        }
    }

    private class MessageHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    // After the XMPP login succeeds, the public accounts for this user are
                    // requested; the dialog stays open until onSuccess or onFailure handles task
                    // LOAD_PUBLIC_ACCOUNT.
                    String url = ServerUrls.LOAD_PUBLIC_ACCOUNT + "?userAccount=" + userName;
                    new HttpRequestTask(url, LoginActivity.this, false, LOAD_PUBLIC_ACCOUNT).execute();
                    break;

                // Each error code closes the progress dialog and shows its own toast, leaving the
                // user on the login screen to try again.
                case ALREADY_LOGIN:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(LoginActivity.this, R.string.logged, Toast.LENGTH_LONG).show();
                    break;
                case LOGIN_FAIL:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(LoginActivity.this, R.string.log_mistake, Toast.LENGTH_LONG).show();
                    break;
                case AUTHORIZED_ERROR:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(LoginActivity.this, R.string.authorized_error, Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    AppUtils.dismissDialog(progressDialog);
                    Toast.makeText(LoginActivity.this, R.string.log_error, Toast.LENGTH_LONG).show();
                    break;
                default:
                    NoticeLogger.info("nothing to do");
                    break;
            }
        }

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoticeLogger.info("login onDestroy");
    }

	@Override
	public void onSuccess(String responseMsg, int taskId) {
        // The SEND_MY_STATE response is only logged.
        if (SEND_MY_STATE == taskId) {
            NoticeLogger.info(responseMsg);
        } else if (LOAD_PUBLIC_ACCOUNT == taskId) {

            NoticeLogger.info("response:" + responseMsg);
            ApiClient apiclient = new ApiClient();
            // A null result skips the database update, and it also stops the vCard task from being
            // started below.
            mPublicAccounts = apiclient.parseUserAccounts(responseMsg);
            if (mPublicAccounts != null) {
                DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this, userName);
                // The table is cleared before the inserts, so the stored list is replaced by the
                // server's list; a parsed empty list leaves the table empty.
                dbHelper.clearTable("public_account_table");
                for (int i = 0; i < mPublicAccounts.size(); i++) {
                    dbHelper.insertPublicAccount(mPublicAccounts.get(i));
                }
            }

            AppUtils.dismissDialog(progressDialog);
            // The activity is finished before the vCard task starts, so that task's callbacks run
            // after this screen has closed.
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            if (mPublicAccounts != null) {
                new CallbackTask(LoginActivity.this).execute(-1);
            }
        }
	}

	@Override
	public void onFailure(String responseMsg, int taskId) {
		// A failed public-account request still continues to MainActivity; mPublicAccounts is
		// non-null here only if an earlier response in this activity set it.
		if (LOAD_PUBLIC_ACCOUNT == taskId) {
			AppUtils.dismissDialog(progressDialog);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            if (mPublicAccounts != null) {
                new CallbackTask(LoginActivity.this).execute(-1);
            }
		}
	}

	@Override
	public void onTaskStarted(Integer taskId) {
        // Needs mPublicAccounts to be non-null; every CallbackTask launched in this class is
        // started only after that check.
        DatabaseHelper dBHelper = new DatabaseHelper(this, userName);
        ContentValues values = new ContentValues();
        for (int i = 0; i < mPublicAccounts.size(); i++) {
            String account = mPublicAccounts.get(i).getAccount();
            // The nickname comes from the vCard; when the vCard is missing or its nickname is
            // blank, the account itself is used, so the account "news" with no vCard nickname is
            // stored with nick_name "news".
            String nickName = "";
            VCard vcard = AppUtils.loadVCard(account);
            if (vcard != null) {
                nickName = vcard.getNickName();
            }
            if (AppUtils.isBlank(nickName)) {
                nickName = account;
            }
            String avaterPath = AppUtils.saveAvatarFromCard(account, vcard);

            // The values object is reused, so it is cleared on each pass; without this an avatar
            // path from one account would be written onto the next account that has none.
            values.clear();
            values.put("nick_name", nickName);
            // avater_path is written only when an avatar was saved, so an account's existing path
            // is kept when there is nothing new.
            if (!AppUtils.isBlank(avaterPath)) {
                values.put("avater_path", avaterPath);
            }
            dBHelper.updatePublicAccount(values, account);
        }
	}

	@Override
	public void onTaskFinished(Integer taskId) {
        // Broadcasts the action "load_public_account_vcard_done" once the vCard task finishes, so
        // receivers can reload the updated public accounts.
        Intent braodCast = new Intent();
        braodCast.setAction("load_public_account_vcard_done");
        sendBroadcast(braodCast);
	}
}
