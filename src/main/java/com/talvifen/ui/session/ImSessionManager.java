/*
 * Manages the IM login session for one user. login2 applies the stored debug level to the SDK and
 * reads the saved signature, then loginWithSig builds and applies a user config whose listeners
 * route forced-offline and signature-expiry events to handleForceLogout and route reconnection
 * back into login2. doLogin performs the SDK login and, on failure, schedules a delayed retry
 * tracked in retrySubscription. handleForceLogout clears the push, XMPP and account state on a
 * background thread, then returns the user to the login screen on the main thread. The Context
 * passed in must be an Activity, because the logout path casts it to finish it.
 */
package com.talvifen.ui.session;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.imnotify.IMMessageNotifier;
import com.talvifen.ui.imnotify.ImConfigInitializer;
import com.talvifen.ui.imsdk.IMSdkInitializer;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.util.NoticeLogger;
import com.melvirex.xiaomi.PushController;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * IM 会话管理类。
 *
 * 提供 IM 系统的登录、被踢下线处理、连接后重新登录等会话生命周期管理功能。
 */
public class ImSessionManager {

    // the IM SDK's BaseConstants.ERR_USER_SIG_EXPIRED
    private static final int ERR_USER_SIG_EXPIRED = 6206;

    /**
     * The pending delayed retry, shared by every doLogin call on this instance so that a new login
     * or retry can cancel the old one.
     */
    private Subscription retrySubscription;

    public ImSessionManager() {
    }

    /**
     * 登录 IM 系统。
     *
     * @param context    上下文
     * @param identifier 用户唯一标识
     */
    public void login2(Context context, String identifier) {
        // The debug level is read from the private "data" preferences under "loglvl", and defaults
        // to the ordinal of DEBUG when it was never saved.
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // IM SDK 初始化，设置 IM 调试日志等级
        int imDebugLevel = preferences.getInt("loglvl", TIMLogLevel.DEBUG.ordinal());
        // The SDK is given the application context, not the caller's context.
        IMSdkInitializer.init2(context.getApplicationContext(), imDebugLevel);
        // 使用保存的 userSig 登录 SDK
        String userSig = QPIApplication.getPreference("userSig", "");
        // The signature comes from the application-wide preferences under "userSig", not from the
        // "data" file read above.
        loginWithSig(context, identifier, userSig);
    }

    /**
     * 设置用户状态和连接监听后，使用给定签名登录 IM。
     *
     * @param context    上下文
     * @param identifier 用户标识
     * @param userSig    用户签名
     */
    public void loginWithSig(Context context, String identifier, String userSig) {
        // A new config is built on each call, so its listeners capture this call's context and
        // identifier.
        TIMUserConfig userConfig = new TIMUserConfig();
        // 设置用户状态变更事件监听器
        userConfig.setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        //被其他终端踢下线
                        Log.d("ContentValues", "receive force offline message");
                        // Forced offline and signature expiry both end in the same logout path,
                        // with no retry.
                        handleForceLogout(context);
                    }

                    @Override
                    public void onUserSigExpired() {
                        // 票据过期
                        handleForceLogout(context);
                    }
                })
                // 设置连接状态事件监听器
                .setConnectionListener(new TIMConnListener() {
                    @Override
                    public void onConnected() {
                        Log.i("ContentValues", "onConnected");
                        // Each reconnection re-runs login2 in full: the SDK is initialised again
                        // and the saved signature is re-read, instead of reusing the userSig
                        // passed to this method.
                        login2(context, identifier);
                    }

                    @Override
                    public void onDisconnected(int code, String desc) {
                        Log.i("ContentValues", "onDisconnected");
                    }

                    @Override
                    public void onWifiNeedAuth(String name) {
                        Log.i("ContentValues", "onWifiNeedAuth");
                    }
                });
        // ImConfigInitializer configures the object first. The object returned by wrapConfig then
        // replaces the local one, and that returned config is the one applied to TIMManager.
        ImConfigInitializer.getInstance().init(userConfig);
        userConfig = IMMessageNotifier.getInstance().wrapConfig(userConfig);
        // 应用用户配置
        TIMManager.getInstance().setUserConfig(userConfig);

        doLogin(context, identifier, userSig);
    }

    /**
     * 执行 IM 登录操作，登录失败时延时 5 秒后重新登录。
     *
     * @param context    上下文
     * @param identifier 用户标识
     * @param userSig    用户签名
     */
    private void doLogin(final Context context, final String identifier, final String userSig) {
        // Every failed login schedules exactly one retry 5 seconds later, replacing any pending
        // retry. An expired signature ends in the logout path instead of a retry.
        if (retrySubscription != null) {
            retrySubscription.unsubscribe();
        }
        // On success the SDK callback only forwards to ImLoginEvents.
        TIMManager.getInstance().login(
                identifier, userSig, new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e("ContentValues", "login error : code " + code + " " + desc);
                        // Error 6206 is the expired-signature code; retrying with the same
                        // signature cannot succeed, so the user is logged out instead.
                        if (code == ERR_USER_SIG_EXPIRED) {
                            handleForceLogout(context);
                            return;
                        }
                        // Cancels any retry that was scheduled while this login was in flight,
                        // before replacing it.
                        if (retrySubscription != null) {
                            retrySubscription.unsubscribe();
                        }
                        // 延时后重新登录
                        retrySubscription = Observable.just(1)
                                .delay(5L, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                                // The retry fires from onCompleted, after Observable.just(1) has
                                // been delayed 5 seconds and delivered on the main thread. It
                                // reuses the same userSig rather than reading preferences again.
                                doLogin(context, identifier, userSig);
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Integer integer) {

                            }
                        });
                        // Every code other than the expired signature reaches this default and
                        // returns once the retry is scheduled.
                        switch (code) {
                            default:
                                return;
                        }
                    }

                    @Override
                    public void onSuccess() {
                        ImLoginEvents.onLoginSuccess();
                    }
                });

    }

    /**
     * 处理强制下线（其他设备登录）逻辑。
     *
     * @param context 上下文
     */
    private void handleForceLogout(final Context context) {
        NoticeLogger.info("QQIM挤下线");
        // doInBackground2 clears the account state off the main thread. onPostExecute2 then
        // handles the UI part, which needs the Activity.
        new BackgroundTask<Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {

                PushController.stopPush(context);

                XmppManager.sendState("1");
                //清除帐号
                XmppManager.clearSavedAccount();
                ContentValues values = new ContentValues();
                values.put("loginStatus", "0");
                // Builds a selection that matches the user row whose userId equals the saved
                // preference value.
                String selection = new StringBuilder().append("userId").append("='").append(QPIApplication.getPreference("userId", "")).append("'").toString();
                context.getContentResolver().update(QPIPhoneProvider.USERS_URI, values, selection, null);
                // 关闭自动登录
                QPIApplication.sharedPreferences.edit().putBoolean("autoLoginStatus", false).commit();

                return null;
            }

            @Override
            protected void onPostExecute2(Void result) {
                // isDidLogout is set here and not cleared in this class. Only the first forced
                // logout shows the toast, interrupts sync and opens the login screen; later ones
                // just finish the current activity.
                if (!QPIApplication.getBoolean("isDidLogout", false)) {
                    QPIApplication.saveBoolean("isDidLogout", true);
                    // 提示被踢
                    Toast.makeText(context, R.string.login_with_another_client,
                            Toast.LENGTH_LONG).show();
                    // 发送广播中断同步线程
                    context.sendBroadcast(new Intent("SYNC_THREAD_INTERRUPT"));
                    // 打开登录界面
                    Intent intent = new Intent(context, QPILoginActivity.class);
                    // This cast, and the one in the else branch, require the context to be an
                    // Activity.
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } else {
                    // 不提示被踢
                    ((Activity) context).finish();
                }
            }

            @Override
            protected void onPreExecute2() {

            }
        }.execute2();
    }
}
