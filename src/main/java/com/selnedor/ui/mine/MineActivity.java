/*
 * Shows the "mine" screen: a list of rounded groups whose first row holds the user's avatar and
 * nickname, then text menu rows, then a logout button as the last row. onCreate must build the
 * menu strings before showLoading creates the adapter. showLoading must also open the per-user
 * database before the background load rebuilds the stored user from the XMPP vCard and refreshes
 * the list. A version check goes through HttpRequestTask into onSuccess or onFailure. It may start
 * an APK download on a worker thread, which reports to the main-thread handler, and it sets the
 * "has_new_version" flag behind the "new" badge. Logout and a RESULT_OK from the privacy screen
 * both return to the login screen and broadcast a finish action.
 */
package com.selnedor.ui.mine;

import com.talvifen.net.ServerAddress;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.sync2.DataSync;
import com.talvifen.ui.QPILoginActivity;
import com.selnedor.model.User;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.TaskCallback;
import com.selnedor.openfire.xmpp.XmppManager;
import com.melvirex.xiaomi.PushController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 我主界面
 */
public class MineActivity extends PNBaseActivity implements AdapterView.OnItemClickListener, HttpResponseListener, TaskCallback {

    /**
     * Last download percentage written by the handler; being static, it is shared by every
     * instance.
     */
    public static int loading_process = 0;
    /**
     * Request code given to HttpRequestTask and matched in onSuccess and onFailure to recognise
     * the version check.
     */
    private static final int CHECK_VERSION = 1;
    private TextView tvTitle = null;
    private ArrayList<String> listItems = null;
    private User user = null;
    private ListView listView = null;
    private BaseAdapter adapter = null;
    private DatabaseHelper mSqLiteManage;
    private String currentUser = null;
    private String response = "";
    /**
     * Used for both the version check and logout; the previous instance is handed back to
     * AppUtils.showProgressDialog each time.
     */
    private ProgressDialog progressDialog = null;

    private Dialog mDialog;
    private TextView percentText;
    private ProgressBar progressBar;
    private SharedPreferences sharedPreferences = null;
    /**
     * Created once, registered in showLoading and unregistered in onDestroy.
     */
    private MineBroadcastReceiver mineReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_and_round_list);
        // Order matters: the adapter built in showLoading reads listItems, and the load task uses
        // the database helper that showLoading opens.
        initMenuItems();
        showLoading();
        loadUserInfo();
    }

    private void showLoading() {
        // The account name keys both the per-user database and the vCard lookup in the load task.
        currentUser = QPIApplication.sharedPreferences.getString("userAccount", "");
        mSqLiteManage = new DatabaseHelper(this, currentUser);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setText(getString(R.string.mine));
        }
        if (mineReceiver == null) {
            mineReceiver = new MineBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnedor.ui.has.new.version.unread");
        // Whenever the "unread" action arrives, the receiver redraws the list, which re-reads the
        // "has_new_version" flag.
        com.talvifen.util.AppUtils.registerAppReceiver(this, mineReceiver, filter);
        user = getCurrentUser();
        listView = (ListView) findViewById(R.id.listView);
        if (listView != null) {
            // The adapter keeps the same list object as listItems, so changes to it show after
            // notifyDataSetChanged.
            adapter = new MineListAdapter(listItems, this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    private void loadUserInfo() {
        new UserInfoLoadTask().execute(new String[0]);
    }

    // 用户信息加载异步任务
    private class UserInfoLoadTask extends AsyncTask<String, Integer, Void> {

        /**
         * Timestamps used only to log how long the load took.
         */
        long start = 0L;
        long end = 0L;

        @Override
        protected Void doInBackground(String... params) {
            start = System.currentTimeMillis();
            // 加载本人名片,先清空，在插入
            mSqLiteManage.clearTable("user_table");

            User u = new User();
            u.setUserName(currentUser);
            // The nickname falls back to the account name when no vCard is loaded.
            String userNick = currentUser;
            VCard vCard = AppUtils.loadVCard(currentUser);
            if (vCard != null) {
                userNick = vCard.getNickName();
            }
            u.setUserNick(userNick);
            // 从服务器加载头像保存本地，更新数据库
            String headImageLocalPath = AppUtils.saveAvatarFromCard(currentUser, vCard);
            u.setHeadImageLocalPath(headImageLocalPath);

            mSqLiteManage.insertUser(u);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Elapsed time is logged in whole seconds: 2500 ms logs as 2s.
            end = System.currentTimeMillis();
            NoticeLogger.info("loadVCards :" + (end - start) / 1000 + "s");
            // 刷新个人名片界面
            user = getCurrentUser();
            // The adapter stays null when the layout has no listView.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Reads the stored user back from the per-user database; called after each load and after a
     * profile edit to refresh the avatar row.
     */
    private User getCurrentUser() {
        return mSqLiteManage.getCurrentUser();
    }

    /**
     * An existing list is emptied in place, keeping the reference the adapter holds. Of the four
     * entries, the first three appear as text rows after the avatar row, and the fourth's row is
     * drawn as the logout button.
     */
    private void initMenuItems() {
        if (listItems == null) {
            listItems = new ArrayList<String>();
        } else {
            listItems.removeAll(listItems);
        }
        listItems.add(getString(R.string.new_message_tips)); // 新消息通知
        listItems.add(getString(R.string.privacy));
        listItems.add(getString(R.string.check_new_version));// 检查版本
        listItems.add(getString(R.string.logout));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the avatar row: position k shows listItems.get(k - 1), so 1 is message
        // tips, 2 privacy and 3 the version check. Requests 11 and 12 come back through
        // onActivityResult, and the logout row at position 4 handles its own button click.
        if (position == 0) {
            startActivityForResult(new Intent(MineActivity.this, PersonalInfoActivity.class), 11);
        } else if (position == 1) {
            startActivity(new Intent(MineActivity.this, NewMsgTipsActivity.class));
        } else if (position == 2) {
            startActivityForResult(new Intent(MineActivity.this, PrivacyActivity.class), 12);
        } else if (position == 3) {
            checkNewVersion();
        }
    }

    // 检查更新版本
    private void checkNewVersion() {
        if (!AppUtils.isNetworkConnected(MineActivity.this)) {
            Toast.makeText(MineActivity.this, R.string.has_not_connect_to_network, Toast.LENGTH_LONG).show();
            return;
        }
        // The answer arrives later in onSuccess or onFailure, and both dismiss this dialog.
        progressDialog = AppUtils.showProgressDialog(MineActivity.this, R.string.login_app_name, R.string.checking_new_version, progressDialog);
        HttpRequestTask task = new HttpRequestTask("http://203.0.113.1:5903/filemanager/ProductVersionServlet?method=selectVersionInfo", this, false, CHECK_VERSION);
        task.execute();
    }

    // 退出登录，发送通知
    @Override
    public void onTaskStarted(Integer taskId) {
        // TaskCallback hook for the logout task started from the button row: stops push, sends
        // XMPP state "1" and clears the saved account.
        PushController.stopPush(this);
        XmppManager.sendState("1");
        XmppManager.clearSavedAccount();
    }

    @Override
    public void onTaskFinished(Integer taskId) {
        NoticeLogger.info("发送登出状态结果:" + response);
        // Clears the shared connection reference, dismisses the dialog and closes the database,
        // then broadcasts the finish action, opens the login screen and closes this one.
        XmppManager.mXMPPConnection = null;
        AppUtils.dismissDialog(progressDialog);
        mSqLiteManage.close();
        Intent intent = new Intent(MineActivity.this, QPILoginActivity.class);
        sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in showLoading; the null check covers a helper that was
        // never opened.
        unregisterReceiver(mineReceiver);
        if (mSqLiteManage != null) {
            mSqLiteManage.close();
        }
        super.onDestroy();
        NoticeLogger.info("MineActivity onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts: request 11 (profile) reloads the avatar row, and request 12
        // (privacy) returns to the login screen the way logout does.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11) {
                user = getCurrentUser();
                adapter.notifyDataSetChanged();
            } else if (requestCode == 12) {
                startActivity(new Intent(MineActivity.this, QPILoginActivity.class));
                sendBroadcast(new Intent("FINISH ACTIVITY BROADCAST ACTION"));
                finish();
            }
        }
    }

    @Override
    public void onSuccess(String serverResponse, int requestCode) {
        if (CHECK_VERSION == requestCode) {
            progressDialog.dismiss();
            ApiClient uc = new ApiClient();
            Bundle bundle = uc.parseVersionInfo(serverResponse);
            // Version codes are compared as integers: server 12 against local 11 offers the
            // update, while an equal or lower code clears the flag and reports that the app is
            // current.
            int serverVersion = bundle.getInt("version");
            final String androidUrl = bundle.getString("androidUrl");
            final int localVersion = AppUtils.getVersionCode(this);
            NoticeLogger.info("服务器版本：" + serverVersion);
            NoticeLogger.info("本地版本：" + localVersion);
            if (serverVersion > localVersion) {
                new AlertDialog.Builder(this).setTitle(getString(R.string.updated_content_of_version))
                        .setPositiveButton(getString(R.string.download_right_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUpdateDownload(androidUrl);
                            }
                        }).setNegativeButton(getString(R.string.download_later), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Postponing records the pending update, so the version row shows the
                        // "new" badge after the refresh; the without_voice action is broadcast as
                        // well.
                        AppUtils.putBooleanPref(MineActivity.this, "has_new_version", true);
                        adapter.notifyDataSetChanged();

                        Intent i = new Intent();
                        i.setAction("com.selnedor.ui.has.new.version.without_voice");
                        sendBroadcast(i);
                    }
                }).create().show();
            } else {
                AppUtils.putBooleanPref(this, "has_new_version", false);
                Toast.makeText(this, getString(R.string.current_version_is_latest), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class MineListAdapter extends BaseAdapter {
        /**
         * The same list as listItems; getCount adds one row for the avatar.
         */
        ArrayList<String> mData = null;
        Context mContext;
        /**
         * Maps each row position to a cap state from updateItemStates: 1 top, 2 bottom, 3 none, 4
         * top and bottom.
         */
        SparseIntArray itemState;
        final Integer TOP_CAP = 1;
        final Integer BOTTOM_CAP = 2;
        final Integer NO_CAP = 3;
        final Integer TOP_AND_BOTTOM = 4;

        public MineListAdapter(ArrayList<String> data, Context context) {
            this.mData = data;
            this.mContext = context;
            itemState = new SparseIntArray();
            updateItemStates();
        }

        @Override
        public int getCount() {
            // Four menu strings give five rows: avatar, three text rows and the logout button.
            return mData == null ? 0 : mData.size() + 1; // 多加1 为头像行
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
            ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();

            holder = ViewHolderFactory.createCompanyItem(mContext);
            if (position == 0) {
                Bitmap bitmap = null;
                String userNick = "";
                if (user != null) {
                    String headImageLocalPath = user.getHeadImageLocalPath();
                    if (headImageLocalPath != null) {
                        // A missing or undecodable file leaves bitmap null, and the default avatar
                        // is shown.
                        bitmap = BitmapFactory.decodeFile(headImageLocalPath);
                    }
                    // A blank nickname falls back to the account name.
                    userNick = AppUtils.isBlank(user.getUserNick()) ? user.getUserName() : user.getUserNick();
                }
                if (bitmap == null) {
                    holder.imageView.setImageResource(R.drawable.normal_avatar);
                } else {
                    holder.imageView.setImageBitmap(bitmap);
                }
                holder.textView.setText(userNick);
            } else if (position == mData.size()) {
                holder = ViewHolderFactory.createUserDetailButton(MineActivity.this, -1);
                holder.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_logout_selector));
                holder.button.setText(getString(R.string.logout));
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the exiting dialog and starts a CallbackTask with this activity as
                        // its TaskCallback, whose hooks above carry out the logout steps.
                        progressDialog = AppUtils.showProgressDialog(MineActivity.this, R.string.login_app_name, R.string.exiting, progressDialog);
                        CallbackTask task = new CallbackTask(MineActivity.this);
                        task.execute(-1);
                    }
                });
            } else {
                holder.imageView.setVisibility(View.GONE);
                String title = mData.get(position - 1);
                holder.textView.setText(title);
                // Position mData.size() - 1 is the version-check row, showing mData.get(size - 2);
                // the badge appears while "has_new_version" is true.
                if ((position == mData.size() - 1) && AppUtils.getBooleanPref(MineActivity.this, "has_new_version", false)) {
                    holder.textView2.setText("new");
                    holder.textView2.setVisibility(View.VISIBLE);
                }
            }
            // The background follows the state from updateItemStates; a position with no entry
            // reads 0 and matches no case.
            switch (itemState.get(position)) {
                case 1: // 最顶上的CapType
                    holder.linearLayout.setBackgroundResource(R.drawable.top_round);
                    holder.textHeader.setVisibility(View.VISIBLE);
                    break;
                case 2: // 底下的capType
                    holder.linearLayout.setBackgroundResource(R.drawable.bottom_round);
                    holder.textHeader.setVisibility(View.GONE);
                    break;
                case 3: // 不带圆角的capType
                    holder.linearLayout.setBackgroundResource(R.drawable.no_round);
                    holder.textHeader.setVisibility(View.GONE);
                    break;
                case 4:
                    // The logout row keeps the background already set for its button.
                    if (position != mData.size()) // 如果不是最后一行退出按钮，就把背景设置为带圆角的
                        holder.linearLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
                    holder.textHeader.setVisibility(View.VISIBLE);
                    break;
            } // switch
            holder.textHeader.setText("");

            return holder.convertView;
        } // getView

        /**
         * Gives the sizes of the consecutive round groups: index 0 gives 1 row, 1 gives 2, 2 gives
         * 1 and 3 gives 1; only the first getCapTypeCount() indices are read.
         */
        public int getCapType(int capTypeIndex) {
            switch (capTypeIndex) {
                case 0:
                case 2:
                case 3:
                    return 1;
                case 1:
                    return 2;
                default:
                    return 0;
            }
        }

        /**
         * With 3 groups of sizes 1, 2 and 1, the fixed groups cover the first four rows.
         */
        public int getCapTypeCount() {
            return 3;
        }

        /**
         * With four menu strings (five rows), group 0 makes row 0 TOP_AND_BOTTOM, group 1 makes
         * row 1 TOP_CAP and row 2 BOTTOM_CAP, and group 2 makes row 3 TOP_AND_BOTTOM. The leftover
         * row 4 forms a one-row group and also gets TOP_AND_BOTTOM.
         */
        public void updateItemStates() {
            int i = 0;
            int capTypeCount = getCapTypeCount();

            if (capTypeCount == 0)
                return;

            int itemIndex = 0;
            int capType;

            for (i = 0; i < capTypeCount; i++) {
                capType = getCapType(i);

                for (int j = 0; j < capType; j++) {
                    // Filling stops once every row, mData.size() + 1 of them, has a state.
                    if (itemIndex == mData.size() + 1) // 超出数据范围
                        break;
                    if (j == 0 && capType == 1) // 这个CapType组只有一个项目
                    {
                        itemState.put(itemIndex++, TOP_AND_BOTTOM);
                        break;
                    }

                    if (j == 0) // 是第一个， 我们注意到把capType为1的从前面开头排除了
                        itemState.put(itemIndex++, TOP_CAP);
                    else if (j == capType - 1) // 是最后一个
                        itemState.put(itemIndex++, BOTTOM_CAP);
                    else
                        itemState.put(itemIndex++, NO_CAP);
                }
            }

            // 如果最后一个项目顶部有顶角则把底部也加上
            int topCount = 0;

            // If the last grouped row would be left open (top cap or none), it is closed with both
            // corners. Otherwise topCount is raised, so the leftover rows start a new group with a
            // top cap.
            int lastIndex = itemState.get(itemIndex - 1);
            if (lastIndex == TOP_CAP.intValue() || lastIndex == NO_CAP.intValue())
                itemState.put(itemIndex - 1, TOP_AND_BOTTOM);
            else
                topCount++;

            // 以下计算不在圆形范围内的item
            capType = mData.size() + 1 - itemIndex;
            // Rows past the fixed groups form one more group: a single row gets both corners;
            // otherwise there is a top cap (when topCount is set), then middle rows, then a bottom
            // cap.
            if (itemIndex < mData.size() + 1) {
                for (i = 0; i < capType; i++) {
                    if (capType == 1) // 这个CapType组只有一个项目
                    {
                        itemState.put(itemIndex++, TOP_AND_BOTTOM);
                        break;
                    }

                    if (i == 0 && topCount != 0)
                        itemState.put(itemIndex++, TOP_CAP);
                    else if (i == capType - 1)
                        // 是最后一个
                        itemState.put(itemIndex++, BOTTOM_CAP);
                    else
                        itemState.put(itemIndex++, NO_CAP);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // States are recomputed before the base notification, so the redraw reads states that
            // match the current mData size.
            updateItemStates();
            super.notifyDataSetChanged();
        }

    }

    @Override
    public void startUpdateDownload(final String url) {
        // Builds a non-cancelable progress dialog whose only button hands the URL to
        // VersionService and dismisses the dialog; the download on the worker thread below starts
        // either way.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_loadapk, null);
        progressBar = (ProgressBar) linearLayout.findViewById(R.id.down_pb);
        percentText = (TextView) linearLayout.findViewById(R.id.tv);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.updating_progress));
        builder.setNegativeButton(getString(R.string.download_in_background), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MineActivity.this, VersionService.class);
                intent.putExtra("url", url);
                startService(intent);
                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
        // Network and file I/O run off the main thread; progress reaches the views through
        // handler.
        new Thread() {
            public void run() {
                downloadApk(url);
            }

            ;
        }.start();
    }

    @Override
    public void downloadApk(String url) {
        // Runs on the worker thread; every view update is posted to handler as a Message.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(ServerAddress.resolve(url));
        HttpResponse response;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        try {
            response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // The length is a float so the percentage is a fraction times 100: 512000 of 1024000
            // bytes sends 50.
            float length = (float) entity.getContentLength();
            is = entity.getContent();
            if (is != null) {
                // Fixed file in the external storage root; handler case 2 opens the same path.
                File file = new File(Environment.getExternalStorageDirectory(), "PropertyNotice_NEW.apk");
                NoticeLogger.info("路径：" + file.getAbsolutePath());
                fileOutputStream = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int charb = -1;
                float count = 0.0F;
                while ((charb = is.read(b)) != -1) {
                    fileOutputStream.write(b, 0, charb);
                    count += charb;
                    // Progress is posted after every chunk of up to 1024 bytes.
                    sendDownloadMessage(1, (int) (100.0F * count / length));
                }
            }
            // only a package signed as this app is handed to the installer
            sendDownloadMessage(new DataSync(this, null).isSignedAsInstalledApp(new File(Environment.getExternalStorageDirectory(), "PropertyNotice_NEW.apk").getPath()) ? 2 : -1, 0);
            mDialog.dismiss();
            fileOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            // Any exception reports -1, with the exception text under "error".
            Message msg = new Message();
            msg.what = -1;
            Bundle data = new Bundle();
            data.putString("error", e.toString());
            msg.setData(data);
            handler.sendMessage(msg);
        } finally {
            // The streams are closed here as well, so they are released on the failure path too.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Posts to handler, which was created along with the activity and so handles messages on that
     * thread.
     */
    private void sendDownloadMessage(int message, int count) {
        Message msg = new Message();
        msg.what = message;
        msg.arg1 = count;
        handler.sendMessage(msg);
    }

    /**
     * Message codes: 1 carries a progress percent in arg1, 2 installs the downloaded file, and -1
     * is a failure with optional "error" text.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 1:
                        progressBar.setProgress(msg.arg1);
                        loading_process = msg.arg1;
                        percentText.setText(getString(R.string.load_percent) + loading_process + "%");
                        break;
                    case 2:
                        // The flag is cleared before the installer opens, which removes the "new"
                        // badge.
                        AppUtils.putBooleanPref(MineActivity.this, "has_new_version", false);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the installer view start as its own task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "PropertyNotice_NEW.apk")), "application/vnd.android.package-archive");
                        startActivity(i);
                        break;
                    case -1:
                        Bundle bundle = msg.getData();
                        // A -1 sent after the signature check carries no data, so the
                        // download_failed text is used; exceptions supply their own text.
                        String error = bundle.getString("error", getString(R.string.download_failed));
                        mDialog.dismiss();
                        Toast.makeText(MineActivity.this, error, Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onFailure(String errorResponse, int requestCode) {
        // A failed version check dismisses the progress dialog and shows the no-network toast,
        // whatever the error.
        if (CHECK_VERSION == requestCode) {
            progressDialog.dismiss();
            NoticeLogger.info("失败：" + errorResponse);
            Toast.makeText(this, getString(R.string.has_not_connect_to_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the list on the "unread" action so row states and the badge are redrawn.
     */
    private class MineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.selnedor.ui.has.new.version.unread".equals(intent.getAction())) {
                NoticeLogger.info("我界面接收到版本更新广播！");
                adapter.notifyDataSetChanged();
            }
        }
    }

}
