/*
 * Static helpers for an Android chat client that talks XMPP through Smack: they cover avatars,
 * preferences, network and screen state, dialogs, notifications, dates and bitmap shaping. Avatars
 * flow from the server into local files: a VCard is loaded over the shared XmppManager connection,
 * its avatar bytes are decoded into a Bitmap, and the bitmap is written under
 * AppConstants.AVATAR_ALBUM_PATH, named after the account. Jids are built from an account plus the
 * "service_name" string preference. The preference helpers all go through the shared
 * QPIApplication.sharedPreferences, so that object must be set up before any of them is called.
 */
package com.selnedor.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.selnedor.ui.ChatActivity;
import com.selnedor.openfire.xmpp.XmppManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class AppUtils {

    /**
     * Walks the run lengths in request and tags each consecutive index from 0 with its place in
     * its run: 4 for a run of one, 1 for the first slot, 3 for a middle slot and 2 for the last
     * slot. It stops as soon as end indexes are filled. For request {1,3} and a large end, the map
     * gets 0→4, 1→1, 2→3, 3→2. An empty request, or runs of zero or less, add nothing.
     */
    public static void fillRunMap(int end, Map<Integer, Integer> runMap, int[] request) {
        int len = request.length;
        if (0 != len) {
            int i = 0;
            for (int j : request) {
                for (int k = 0; k < j; k++) {
                    // Checked before every put, so no index at or past end is ever written, even
                    // in the middle of a run.
                    if (i == end) {
                        return;
                    } else if (k == 0 && j == 1) {
                        // A one-slot run is both first and last, so it gets its own tag and leaves
                        // the inner loop at once.
                        runMap.put(i++, 4);
                        break;
                    } else if (k == 0) {
                        runMap.put(i++, 1);
                    } else if (k == j - 1) {
                        runMap.put(i++, 2);
                    } else {
                        runMap.put(i++, 3);
                    }
                }
            }
        }
    }

    /**
     * Hides the soft keyboard from the activity's focused view. When nothing has focus,
     * getCurrentFocus returns null; the resulting exception is caught and ignored, so the call
     * does nothing.
     */
    public static void hideKeyboard(Context context, Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the Activity overload, nothing is caught here, so the view must be non-null and
     * attached for its window token to be valid.
     */
    public static void hideKeyboard(Context context, View view) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * toggleSoftInput flips the keyboard state, so it shows the keyboard only when it is currently
     * hidden and hides it otherwise.
     */
    public static void showKeyboard(Context context, Activity view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reuses the passed dialog when it is non-null, otherwise creates a new one, then shows it as
     * indeterminate. The caller keeps the returned instance and later passes it to dismissDialog.
     */
    public static ProgressDialog showProgressDialog(Context context, int titleResId, int msgResId, ProgressDialog progressDialog) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        // A title id of 0 means no title; a non-zero id must name an existing string resource.
        if (titleResId != 0) {
            progressDialog.setTitle(titleResId);
        }
        progressDialog.setMessage(getString(context, msgResId));

        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.setIndeterminate(true);

        progressDialog.show();
        return progressDialog;
    }

    /**
     * Unlike getString, a null context gives null instead of an exception.
     */
    public static String getStringOrNull(Context context, int id) {
        if (context == null) {
            return null;
        }
        return context.getResources().getString(id);
    }

    /**
     * Accepts null, so a caller can dismiss a dialog that may never have been created.
     */
    public static void dismissDialog(Dialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static String getString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * Fetches the VCard for a full jid over the current connection and decodes its avatar bytes
     * into a Bitmap. It returns null when there is no connection or the card carries no avatar
     * bytes.
     */
    public static Bitmap loadAvatarBitmap(String jid) {
        byte[] imageBytes;
        VCard vCard = new VCard();
        vCard.setJabberId(jid);
        Bitmap bitmap = null;
        try {
            if (XmppManager.getConnection() == null) {
                return null;
            }
            // XMPP and Smack failures are only logged. The method then still reads whatever avatar
            // the VCard holds, so a failed load usually ends in a null result.
            vCard.load(XmppManager.getConnection(), jid);
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        imageBytes = vCard.getAvatar();
        if (null != imageBytes && imageBytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        return bitmap;
    }


    /**
     * Builds the jid as account + "@" + the service_name preference (for example "user1" with
     * "svc" gives "user1@svc"), fetches the avatar and saves it. It returns the local file path,
     * or null when no bitmap was obtained or the save failed.
     */
    public static String loadAvatarFromServer(String account) {
        String jid = account + "@"
                + getStringPref(QPIApplication.context, "service_name", "");
        Bitmap bitmap = loadAvatarBitmap(jid);
        String localPath = null;
        if (bitmap != null) {
            localPath = saveAvatarBitmap(bitmap, account);
        }
        return localPath;
    }

    /**
     * Same save path as loadAvatarFromServer but for a VCard the caller already holds. It returns
     * null for a null card, empty avatar bytes, undecodable bytes or a failed write.
     */
    public static String saveAvatarFromCard(String account, VCard vCard) {
        String localPath = null;
        if (vCard != null) {
            byte[] imageBytes = vCard.getAvatar();
            Bitmap bitmap = null;
            if (null != imageBytes && imageBytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
            if (bitmap != null) {
                localPath = saveAvatarBitmap(bitmap, account);
            }
        }
        return localPath;
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to AVATAR_ALBUM_PATH + account + ".bmp". The
     * directory is created first when missing. It returns that path, or null if any IOException
     * occurs.
     */
    public static String saveAvatarBitmap(Bitmap bitmap, String account) {
        String picPath = AppConstants.AVATAR_ALBUM_PATH + account + ".bmp";
        try {
            File apkDir = new File(AppConstants.AVATAR_ALBUM_PATH);
            if (!apkDir.exists()) {
                apkDir.mkdirs();
            }
            File file = new File(AppConstants.AVATAR_ALBUM_PATH, account + ".bmp");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } finally {
                bos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            picPath = null;
        }
        return picPath;
    }

    /**
     * True for null, empty or whitespace-only input; for example "  " trims to "" and counts as
     * blank.
     */
    public static boolean isBlank(String str) {
        return (null == str || "".equals(str.trim()) || TextUtils.isEmpty(str.trim()));
    }

    /**
     * Unlike loadAvatarBitmap, this needs the connection to exist and be authenticated before
     * loading. It returns the loaded card, or null when offline or when the load throws.
     */
    public static VCard loadVCard(String account) {
        String jid = account + "@" + AppUtils.getStringPref(QPIApplication.context, "service_name", "");
        VCard vCard = new VCard();
        vCard.setJabberId(jid);
        try {
            if (XmppManager.getConnection() != null && XmppManager.mXMPPConnection.isAuthenticated()) {
                vCard.load(XmppManager.getConnection(), jid);
                return vCard;
            } else {
                return null;
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires a regular file, so a directory at that path gives false.
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() && file.isFile();
    }


    /**
     * Looks up AVATAR_ALBUM_PATH + userAccount exactly as given, adding no extension, and returns
     * that path only when a regular file exists there.
     */
    public static String getAvatarPathIfExists(String userAccount) {
        String path = AppConstants.AVATAR_ALBUM_PATH + userAccount;
        return fileExists(path) ? path : null;
    }

    /**
     * Returns true as soon as any network reports connected. Otherwise it shows a dialog offering
     * Wi-Fi settings and returns false at once; show does not block, so the result never depends
     * on the user's choice.
     */
    public static boolean checkNetworkAndPrompt(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (int i = 0; i < netInfos.length; i++) {
                    if (netInfos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.network_connectivity);
        builder.setMessage(R.string.has_not_connect_to_wifi);
        builder.setPositiveButton(R.string.wifi_setting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Launched from the passed context; a non-Activity context may need
                // FLAG_ACTIVITY_NEW_TASK for this start to succeed.
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
        return false;
    }

    // 检查是否有任一网络已连接
    public static boolean isNetworkConnected(Context context) {
        // Same scan as checkNetworkAndPrompt but without any UI, so it is usable where no dialog
        // can be shown.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (int i = 0; i < netInfos.length; i++) {
                    if (netInfos[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return 对应文件名为property-notice文件夹的绝对路径
     */
    public static String getNoticeDirectory() {
        // Prefers external storage when it is mounted, otherwise falls back to the system root
        // directory. Either way the path ends in "/property-notice/", so callers can append a file
        // name directly.
        String path = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath();
            path = path + "/property-notice/";
        } else {
            path = Environment.getRootDirectory().getPath();
            path = path + "/property-notice/";
        }
        NoticeLogger.info("文件路径：" + path);
        File dirFile = new File(path);
        // mkdirs also creates missing parents; its result is not checked, so the path is returned
        // even if creation failed.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
            NoticeLogger.info("路径创建成功");
        } else {
            NoticeLogger.info("路径存在");
        }
        return path;
    }

    /**
     * parseBareAddress strips the resource, so "user1@svc/res" becomes "user1@svc". There must be
     * a live connection, or the call throws.
     */
    public static String getCurrentJid() {
        return org.jivesoftware.smack.util.StringUtils.parseBareAddress(XmppManager.getConnection().getUser());
    }

    /**
     * Saves the user's own avatar as PNG at quality 100 to AVATAR_ALBUM_PATH + the "account_pn"
     * preference + ".bmp", replacing any existing file. The path is returned even when writing
     * failed.
     */
    public static String saveOwnAvatar(Bitmap bitmap) {
        String account = AppUtils.getStringPref(QPIApplication.context,
                "account_pn", "");
        String dirPath = AppConstants.AVATAR_ALBUM_PATH;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = dirPath + account;
        String path = filePath + ".bmp";

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // A null or recycled bitmap is skipped, which leaves an empty file behind at the
                // returned path.
                if (bitmap != null && !bitmap.isRecycled() && fos != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package.
     */
    public static int getVersionCode(Context context) {
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Posts a chat notification whose tap opens ChatActivity with a ContactItem named after
     * messageBody and the user's account as extras. The content text is messageBody followed by
     * the de_message string.
     */
    public static void showNotification(String messageBody, Context context, String userAccount) {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String tickerText = context.getString(R.string.push_notice_title);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.notice_icon,
                tickerText, when);
        String title = context.getString(R.string.push_notice_title);
        String detail = messageBody + context.getString(R.string.de_message);
        Intent intent = new Intent(context, ChatActivity.class);
        com.selnedor.model.ContactItem contact = new com.selnedor.model.ContactItem();
        contact.setContactName(messageBody);
        intent.putExtra("friend_name_key", contact);
        intent.putExtra("my_account_key", userAccount);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
        // overwrites its extras with the latest contact.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title)
                .setContentText(detail)
                .setSmallIcon(R.drawable.notice_icon)
                .setTicker(tickerText).setWhen(when)
                .setContentIntent(pendingIntent);
        notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 开启notification
        mNM.notify(1990, notification);
    }


    /**
     * @return 正在运行的最上层app包名
     */
    public static String getTopPackageName(Context context) {
        // Reads only the topmost running task; the result is null when the list is empty.
        String packageName = null;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        if (rti.size() > 0) {
            NoticeLogger.info("---------------包名-----------class"
                    + rti.get(0).topActivity.getPackageName());
            packageName = rti.get(0).topActivity.getPackageName();
        }
        return packageName;
    }


    public static String getPresenceFrom(String from) {
        // When connected, replaces the given address with the sender address of the roster's
        // current presence for it. Otherwise the input comes back unchanged.
        if (null != XmppManager.mXMPPConnection && XmppManager.mXMPPConnection.isConnected()) {
            from = XmppManager.getConnection().getRoster().getPresence(from).getFrom();
        }
        return from;
    }

    /**
     * Resizes the ImageView as a share of the display width; a proportion of exactly -1 keeps the
     * current layout value. Both sizes scale the width: on a 1080-px-wide display, 0.5 and 0.25
     * give 540 by 270.
     */
    public static void scaleViewToScreen(Activity activity, ImageView imageView, double widthProportion, double heightProportion) {
        WindowManager wm = activity.getWindowManager();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        if (widthProportion != -1d) {
            width = (int) (wm.getDefaultDisplay().getWidth() * widthProportion);
        }
        if (heightProportion != -1d) {
            NoticeLogger.info("wm.getDefaultDisplay().getWidth()" +
                    wm.getDefaultDisplay().getWidth());
            // Height also multiplies the display width, which keeps the view's aspect ratio tied
            // to width alone.
            height = (int) (wm.getDefaultDisplay().getWidth() * heightProportion);
        }
        NoticeLogger.info("width = " + width + "height = " + height);
        layoutParams.width = width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * All preference getters and setters read and write the single
     * QPIApplication.sharedPreferences instance; commit writes synchronously on the calling
     * thread.
     */
    public static String getStringPref(Context context, String key, String defaultValue) {
        return QPIApplication.sharedPreferences.getString(key, defaultValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        QPIApplication.sharedPreferences.edit().putString(key, value).commit();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return QPIApplication.sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        QPIApplication.sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static void putIntPref(Context context, String key, int value) {
        QPIApplication.sharedPreferences.edit().putInt(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return QPIApplication.sharedPreferences.getInt(key, defaultValue);
    }

    public static void putLongPref(Context context, String key, long value) {
        QPIApplication.sharedPreferences.edit().putLong(key, value).commit();
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        return QPIApplication.sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Compares this app's package with the package of the top activity in the topmost running
     * task.
     */
    public static boolean isAppInForeground() {
        List<ActivityManager.RunningTaskInfo> appTask = ((ActivityManager) QPIApplication.context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return appTask.size() > 0 && TextUtils
                .equals(QPIApplication.context.getPackageName(), appTask.get(0).topActivity.getPackageName());
    }

    /**
     * inKeyguardRestrictedInputMode is true while the lock screen is shown.
     */
    public static boolean isScreenLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) QPIApplication.context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener timeSetListener, int hour, int minute) {
        // The final true selects 24-hour mode; because the dialog is not cancelable, back or an
        // outside tap will not dismiss it.
        TimePickerDialog tpd = new TimePickerDialog(context, timeSetListener, hour, minute, true);
        tpd.setCancelable(false);
        tpd.show();
    }

    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener dataSetListener, int year, int month, int day) {
        // month is passed straight to DatePickerDialog, which counts months from 0.
        DatePickerDialog dpd = new DatePickerDialog(context, dataSetListener, year, month, day);
        dpd.setCancelable(false);
        dpd.show();
    }

    /**
     * Returns null for a blank input or text that does not match the format. A blank or null
     * format falls back to "yyyy-MM-dd HH:mm".
     */
    public static Date parseDate(String dateTimeStr, String format) {
        Date date = null;
        if (!isBlank(dateTimeStr)) {
            if (isBlank(format)) {
                format = "yyyy-MM-dd HH:mm";
            }
            SimpleDateFormat simpleFormat = new SimpleDateFormat(format);
            try {
                date = simpleFormat.parse(dateTimeStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static String formatDate(long currentTimeMillis, String format) {
        Date date = new Date(currentTimeMillis);
        // Unlike parseDate, only null selects the default pattern; an empty or whitespace format
        // is passed on as it is.
        if (null == format) {
            format = "yyyy-MM-dd HH:mm";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS disabled.
        return alm == null ? false : alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens location source settings for a result. If no activity handles that action, it retries
     * with the general settings screen on the same intent, and a second failure is only logged.
     */
    public static void openLocationSettings(Activity context, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
                context.startActivityForResult(intent, requestCode);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size with rounded corners, leaving the input
     * untouched. The corner radius is an eighth of the shorter side using integer division, so
     * 100x60 gives 60/8 = 7.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        Bitmap roundBitmap = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        if (width <= height) {
            roundPx = width / 8;
        } else {
            roundPx = height / 8;
        }

        roundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);

        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setColor(Color.WHITE);

        final RectF rectF = new RectF(0, 0, width, height);
        // The shader paints the source pixels inside the rounded rectangle, and the cut-off
        // corners stay transparent in the new bitmap.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        return roundBitmap;
    }
}
