package com.talvifen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.Module;
import com.talvifen.net.ServerAddress;

import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: text, time, preferences, dialogs, network, files,
 * the media lock (encrypted copies of photos, videos and voice notes) and module navigation.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /** Preference file that login writes (same as QPIApplication.sharedPreferences). */
    private static final String PREFS_NAME = "user_info";

    /** Key of the media lock. Every lock and unlock of a media file goes through it. */
    public static final String MEDIA_LOCK_KEY = "YOUR_FILE_LOCK_KEY";

    /** Suffix that marks a locked (encrypted) media file. */
    public static final String LOCK_SUFFIX = "_lock";

    /** Attachment types used in the attachment tables and the media screens. */
    public static final int MEDIA_PHOTO = 274;
    public static final int MEDIA_VIDEO = 275;
    public static final int MEDIA_AUDIO = 277;
    public static final int MEDIA_OTHER = 0;

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static long lastClickTime = 0;

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static String getOrDefault(String s, String def) {
        return isEmpty(s) || "null".equals(s) ? def : s;
    }

    /** Value for a request parameter: null and "null" become "". */
    public static String toParamValue(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    public static boolean isDigitsOnly(String s) {
        return !isEmpty(s) && s.matches("\\d+");
    }

    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("^(1\\d{10}|0\\d{2,3}-?\\d{7,8})$");
    }

    public static boolean isValidUrl(String s) {
        return s != null && s.matches("^(https?|ftp)://\\S+$");
    }

    public static String urlDecode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Removes the characters that XML 1.0 does not allow. */
    public static String removeInvalidXmlChars(String s) {
        if (s == null) {
            return null;
        }
        return s.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD]", "");
    }

    /** True when the name contains the search term, ignoring case. */
    public static boolean matchesNameOrPinyin(String name, String term) {
        if (isEmpty(term)) {
            return true;
        }
        if (name == null) {
            return false;
        }
        return name.toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT));
    }

    /** 'a','b' for an SQL IN list. */
    public static String joinQuoted(Collection<String> items) {
        return wrapEach(items, "'");
    }

    public static String joinQuoted(String[] items) {
        return items == null ? "" : wrapEach(Arrays.asList(items), "'");
    }

    public static String joinQuoted(Collection<String> items, String quote) {
        return wrapEach(items, quote);
    }

    /** Each item wrapped in the quote, joined by commas. */
    public static String wrapEach(Collection<String> items, String quote) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(quote).append(item).append(quote);
            }
        }
        return sb.toString();
    }

    public static ArrayList<String> splitToList(String s) {
        ArrayList<String> list = new ArrayList<String>();
        if (!isEmpty(s)) {
            for (String part : s.split(",")) {
                if (!isEmpty(part)) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getShortUuid() {
        return generateUniqueId().substring(0, 8);
    }

    // ---------------------------------------------------------------- json

    public static String getJsonString(String json, String key) {
        if (isEmpty(json) || key == null) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(json);
            return obj.isNull(key) ? "" : obj.optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getJsonStringOrEmpty(JSONObject obj, String key) {
        if (obj == null || key == null || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    /** A property that the sender put on an XMPP message, as text; null when absent. */
    public static String getMessageProperty(org.jivesoftware.smack.packet.Message message, String name) {
        if (message == null) {
            return null;
        }
        Object value = JivePropertiesManager.getProperty(message, name);
        return value == null ? null : value.toString();
    }

    // ---------------------------------------------------------------- numbers

    private static BigDecimal decimal(String s) {
        if (isEmpty(s) || "null".equals(s)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String scaled(BigDecimal d, int scale) {
        return d.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String add(String a, String b) {
        return decimal(a).add(decimal(b)).stripTrailingZeros().toPlainString();
    }

    public static String multiply(String a, Integer n) {
        return decimal(a).multiply(new BigDecimal(n == null ? 0 : n)).stripTrailingZeros().toPlainString();
    }

    public static String addDecimal1(String a, String b) {
        return scaled(decimal(a).add(decimal(b)), 1);
    }

    public static String addDecimal2(String a, String b) {
        return scaled(decimal(a).add(decimal(b)), 2);
    }

    public static String multiplyDecimal1(String a, Integer n) {
        return scaled(decimal(a).multiply(new BigDecimal(n == null ? 0 : n)), 1);
    }

    public static String multiplyDecimal2(String a, Integer n) {
        return scaled(decimal(a).multiply(new BigDecimal(n == null ? 0 : n)), 2);
    }

    public static String formatDecimal1(String s) {
        return scaled(decimal(s), 1);
    }

    public static String formatDecimal2(String s) {
        return scaled(decimal(s), 2);
    }

    /** Percent (0-100) to a rate with two decimals: "50" gives "0.50". */
    public static String fenToYuan(String s) {
        return scaled(decimal(s).divide(new BigDecimal(100)), 2);
    }

    /** Rate to percent: "0.5" gives "50". */
    public static String yuanToFen(String s) {
        return decimal(s).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /** True when actual is below rate times planned. */
    public static boolean isLessThanRate(String planned, String actual, float rate) {
        return decimal(actual).compareTo(decimal(planned).multiply(new BigDecimal(Float.toString(rate)))) < 0;
    }

    /** done out of total as "NN%" (total 0 counts as done). */
    public static String getPercent(int total, int done) {
        return (total <= 0 ? 100 : done * 100 / total) + "%";
    }

    /** Like getPercent, kept within 0%..100%. */
    public static String getClampedPercent(int total, int done) {
        int p = total <= 0 ? 100 : done * 100 / total;
        return Math.max(0, Math.min(100, p)) + "%";
    }

    /** Decimal degrees to degrees, minutes and seconds. */
    public static String toDms(String degrees) {
        double d = decimal(degrees).abs().doubleValue();
        int deg = (int) d;
        double minutes = (d - deg) * 60;
        int min = (int) minutes;
        double sec = (minutes - min) * 60;
        return deg + "°" + min + "′" + String.format(Locale.US, "%.2f", sec) + "″";
    }

    // ---------------------------------------------------------------- time

    public static String formatMillis(long millis, String format) {
        return new SimpleDateFormat(format == null ? TIME_FORMAT : format, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis, String format) {
        return formatMillis(millis, format);
    }

    public static String formatUnixTime(long millis, String format) {
        return formatMillis(millis, format);
    }

    public static String formatCurrentTime(String format) {
        return formatMillis(System.currentTimeMillis(), format);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTime() {
        return formatCurrentTime(TIME_FORMAT);
    }

    public static String getCurrentTime(String format) {
        return formatCurrentTime(format);
    }

    /** Whole minutes between two instants given in milliseconds. */
    public static long minutesBetween(long millis1, long millis2) {
        return Math.abs(millis1 - millis2) / 60000L;
    }

    public static Date parseDate(String text, String format) {
        if (isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(isEmpty(format) ? "yyyy-MM-dd HH:mm" : format, Locale.getDefault()).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd". */
    public static Date parseTime(String text) {
        if (isEmpty(text)) {
            return null;
        }
        String t = text.trim();
        for (String f : new String[] { TIME_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.getDefault());
                sdf.setLenient(false);
                return sdf.parse(t);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    public static String convertDateFormat(String text, String format) {
        Date d = parseTime(text);
        return d == null ? nullToEmpty(text) : formatMillis(d.getTime(), format);
    }

    public static String formatDate(String text, String format) {
        return convertDateFormat(text, format);
    }

    public static String formatDate(long millis, String format) {
        return formatMillis(millis, format == null ? "yyyy-MM-dd HH:mm" : format);
    }

    private static boolean sameField(String text, int field) {
        Date d = parseTime(text);
        if (d == null) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && (field == Calendar.YEAR || c.get(field) == now.get(field));
    }

    public static boolean isToday(String text) {
        return sameField(text, Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(String text) {
        return sameField(text, Calendar.YEAR);
    }

    public static boolean isThisYear(String text) {
        return isSameYear(text);
    }

    public static boolean isBeforeNow(String text) {
        Date d = parseTime(text);
        return d != null && d.getTime() < System.currentTimeMillis();
    }

    /** "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd". */
    public static String formatSmartTime(String text) {
        Date d = parseTime(text);
        if (d == null) {
            return nullToEmpty(text);
        }
        if (isToday(text)) {
            return formatMillis(d.getTime(), "HH:mm");
        }
        return formatMillis(d.getTime(), isSameYear(text) ? "MM-dd HH:mm" : "yyyy-MM-dd");
    }

    /** "start ~ end", the end without its date when both fall on the same day. */
    public static String combineTimeRange(String start, String end) {
        Date s = parseTime(start);
        Date e = parseTime(end);
        if (s == null || e == null) {
            return nullToEmpty(start) + " ~ " + nullToEmpty(end);
        }
        String day = formatMillis(s.getTime(), "yyyy-MM-dd");
        String endText = day.equals(formatMillis(e.getTime(), "yyyy-MM-dd"))
                ? formatMillis(e.getTime(), "HH:mm") : formatMillis(e.getTime(), "yyyy-MM-dd HH:mm");
        return formatMillis(s.getTime(), "yyyy-MM-dd HH:mm") + " ~ " + endText;
    }

    /** Difference end - start in "day", "hour", "minute" or (else) seconds. */
    public static int getTimeDiff(String start, String end, String unit) {
        Date s = parseTime(start);
        Date e = parseTime(end);
        if (s == null || e == null) {
            return 0;
        }
        long diff = (e.getTime() - s.getTime()) / 1000L;
        if ("day".equals(unit)) {
            diff /= 86400L;
        } else if ("hour".equals(unit)) {
            diff /= 3600L;
        } else if ("minute".equals(unit)) {
            diff /= 60L;
        }
        return (int) diff;
    }

    /** True when the two ranges share any time. */
    public static boolean isDateRangeOverlap(String start1, String end1, String start2, String end2) {
        Date s1 = parseTime(start1), e1 = parseTime(end1), s2 = parseTime(start2), e2 = parseTime(end2);
        if (s1 == null || e1 == null || s2 == null || e2 == null) {
            return false;
        }
        return s1.getTime() <= e2.getTime() && s2.getTime() <= e1.getTime();
    }

    /** Start of the day that is the given number of days from today, as "yyyy-MM-dd HH:mm:ss:SSS". */
    public static String getDayStartOffset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return formatMillis(c.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss:SSS");
    }

    public static String getChineseWeekday() {
        String[] days = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        return days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    // ---------------------------------------------------------------- preferences and permissions

    private static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        Context c = context != null ? context : appContext();
        return c == null ? null : c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean inCommaList(String list, String code) {
        if (isEmpty(list) || isEmpty(code)) {
            return false;
        }
        for (String item : list.split(",")) {
            if (code.trim().equals(item.trim())) {
                return true;
            }
        }
        return false;
    }

    /** True when the comma list that login stores under "permission" holds the code. */
    public static boolean hasPermission(String code) {
        SharedPreferences sp = prefs(null);
        return sp != null && inCommaList(sp.getString("permission", ""), code);
    }

    /** True when the module is among those chosen for sync ("syncPermission", a comma list). */
    public static boolean hasSyncPermission(String code) {
        SharedPreferences sp = prefs(null);
        return sp != null && inCommaList(sp.getString("syncPermission", ""), code);
    }

    /** True when the user's role list ("userRole") holds the role. */
    public static boolean hasRole(String role) {
        SharedPreferences sp = prefs(null);
        return sp != null && inCommaList(sp.getString("userRole", ""), role);
    }

    public static String getStringPref(Context context, String key, String def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getString(key, def);
    }

    public static void putStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getBoolean(key, def);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getInt(key, def);
    }

    public static void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLongPref(Context context, String key, long def) {
        SharedPreferences sp = prefs(context);
        return sp == null ? def : sp.getLong(key, def);
    }

    public static void putLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    // ---------------------------------------------------------------- resources and screen

    public static String getResString(Context context, int resId) {
        return context == null || resId <= 0 ? "" : context.getString(resId);
    }

    public static String getResourceString(Context context, int resId) {
        return getResString(context, resId);
    }

    public static int getColorRes(Context context, int resId) {
        return context.getResources().getColor(resId);
    }

    public static Size getScreenSize(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** Point at which text drawn with the paint is centred in the rectangle. */
    public static Point centerTextPoint(RectF rect, Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = (int) (rect.centerX() - paint.measureText(text) / 2);
        int y = (int) (rect.centerY() + bounds.height() / 2f);
        return new Point(x, y);
    }

    public static void setRotationCompat(View view, float degrees) {
        if (view != null) {
            view.setRotation(degrees);
        }
    }

    public static void rotateView(View view, int degrees) {
        if (view != null) {
            view.animate().rotation(degrees).setDuration(200).start();
        }
    }

    // ---------------------------------------------------------------- dialogs and keyboard

    /** Shows (creating when null) a progress dialog; a resource id of -1 or 0 leaves that text out. */
    public static ProgressDialog showProgressDialogById(Context context, int titleId, int messageId,
            boolean indeterminate, boolean cancelable, ProgressDialog dialog) {
        return showProgressDialog(context, titleId > 0 ? context.getString(titleId) : null,
                messageId > 0 ? context.getString(messageId) : null, indeterminate, cancelable, dialog);
    }

    public static ProgressDialog showProgressDialog(Context context, int titleId, int messageId,
            boolean indeterminate, boolean cancelable, ProgressDialog dialog) {
        return showProgressDialogById(context, titleId, messageId, indeterminate, cancelable, dialog);
    }

    public static ProgressDialog showProgressDialog(Context context, String title, String message,
            boolean indeterminate, boolean cancelable, ProgressDialog dialog) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        if (!(context instanceof Activity && ((Activity) context).isFinishing()) && !dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "dialog no longer attached", e);
            }
        }
    }

    public static void dismissProgressDialog(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static void clearProgressState(Context context) {
        putBooleanPref(context, "IS_SYNC_IN_PROGRESS", false);
    }

    private static void showInfoDialog(Context context, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Sync result 75: the device clock differs from the server's by more than ten minutes. */
    public static void showTimeErrorDialog(Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("手机时间与服务器时间相差超过10分钟，请校准时间后重试")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.getClass();
                            Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialog.dismiss();
                            ((Dialog) dialog).getContext().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "no date settings screen", e);
                        }
                    }
                }).show();
    }

    public static void showSyncSuccessDialog(Context context) {
        showInfoDialog(context, "同步成功");
    }

    public static void showSyncSucceeded(Context context) {
        showSyncSuccessDialog(context);
    }

    public static void showSyncFailedDialog(Context context) {
        showInfoDialog(context, "同步失败，请稍后重试");
    }

    /** Asks whether to sync again; yes is reported to the listener as message 0. */
    public static void showSyncResultDialog(Context context, final MessageRunnable.MessageListener2 listener) {
        new AlertDialog.Builder(context).setMessage("同步失败，是否重新同步？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMessage(0, null, null);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void showStatusDialog(Context context) {
        showInfoDialog(context, isNetworkConnected(context) ? "同步完成" : "网络不可用");
    }

    /** Session no longer valid: say so; the caller's screen ends the session. */
    public static void showLogoutDialog(Context context) {
        showInfoDialog(context, "登录已失效，请重新登录");
    }

    private static void connectError(Context context) {
        if (context != null) {
            Toast.makeText(context, "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    public static void handleConnectError(Context context) {
        connectError(context);
    }

    public static void handleConnectFailure(Context context) {
        connectError(context);
    }

    public static void handleConnectionError(Context context) {
        connectError(context);
    }

    public static void handleConnectionFailure(Context context) {
        connectError(context);
    }

    public static void handleNetworkError(Context context) {
        connectError(context);
    }

    public static void notifyConnectionFailed(Context context) {
        connectError(context);
    }

    public static void handleSyncError(Context context) {
        if (context != null) {
            Toast.makeText(context, "同步失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showCancelableDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);
        dialog.setCancelable(true);
        dialog.show();
    }

    public static void showTimePicker(Context context, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        TimePickerDialog dialog = new TimePickerDialog(context, listener, hour, minute, true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static PopupWindow showPopupWindow(View content, View anchor, int width, int height, int gravity, int x, int y) {
        PopupWindow window = new PopupWindow(content, width, height, true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        window.showAtLocation(anchor, gravity, x, y);
        return window;
    }

    /** Shows the view and keeps the screen in its current orientation while it is up. */
    public static void showAndCenterView(Activity activity, View view) {
        activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public static void hideAndUnlockOrientation(Activity activity, View view) {
        view.setVisibility(View.GONE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    /** Ignores a second tap within 1.5 s: true when this tap should be handled. */
    public static boolean isDoubleClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1500) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public static boolean isSingleClick(View v) {
        return isDoubleClick(v);
    }

    public static boolean isValidClick(View v) {
        return isDoubleClick(v);
    }

    public static boolean isClickValid(View v) {
        return isDoubleClick(v);
    }

    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- network

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when Wi-Fi is connected, or when the user allowed sync over mobile data. */
    public static boolean isWifiReady(Context context) {
        return isWifiConnected(context)
                || (isNetworkConnected(context) && getBooleanPref(context, "uploadTask3GPermission", false));
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getTypeName();
    }

    /** When offline, tells the user; returns whether the network is up. */
    public static boolean checkNetworkOrPrompt(Context context) {
        boolean ok = isNetworkConnected(context);
        if (!ok) {
            Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /** When not on Wi-Fi, tells the user; returns whether Wi-Fi is connected. */
    public static boolean checkWifiOrPrompt(Context context) {
        boolean ok = isWifiConnected(context);
        if (!ok) {
            Toast.makeText(context, "当前未连接WiFi，请检查网络设置", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void openLocationSettings(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), requestCode);
        }
    }

    /** VPN login is wanted when a VPN user is set in the preferences. */
    public static boolean checkVpnServer(Context context) {
        return !isEmpty(getStringPref(context, "VPN_USER_NAME", ""));
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null ? "" : nullToEmpty(info.getMacAddress());
    }

    public static void dialPhone(Context context, String phone) {
        if (isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, phone, Toast.LENGTH_LONG).show();
        }
    }

    public static String getCpuInfo() {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new java.io.FileReader("/proc/cpuinfo"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Serial") || line.startsWith("Hardware")) {
                    sb.append(line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cpuinfo", e);
        } finally {
            closeQuietly(br);
        }
        return sb.toString();
    }

    /** Form POST; the answer's body, or null when the server cannot be reached. */
    public static InputStream httpPost(String url, Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(nullToEmpty(e.getValue()), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerAddress.resolve(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "POST " + url + " -> " + conn.getResponseCode());
                return null;
            }
            return conn.getInputStream();
        } catch (IOException e) {
            Log.w(TAG, "POST " + url, e);
            return null;
        }
    }

    public static InputStream postForStream(String url, Map<String, String> params) {
        return httpPost(url, params);
    }

    public static String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------- broadcasts and handlers

    /** Progress of one sync module for the sync screens ("ACTION_SYNC_DATA_PROGRESS"). */
    public static void sendSyncProgress(Context context, int moduleId, String subModuleName, Integer progress) {
        Intent intent = new Intent("ACTION_SYNC_DATA_PROGRESS");
        intent.putExtra("moduleId", moduleId);
        intent.putExtra("subModuleName", subModuleName);
        if (progress != null) {
            intent.putExtra("progress", progress.intValue());
        }
        context.sendBroadcast(intent);
    }

    /** Version check result for the login screen: what -1 failed, 0 latest, 3 new version (arg1 detail). */
    public static void sendVersionUpdateStatus(Context context, int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        Intent intent = new Intent("com.selnedor.ui.has.new.version");
        intent.putExtra("VERSION_UPATAE_STATUS_KEY", msg);
        context.sendBroadcast(intent);
    }

    /** Registers a receiver of the app's own broadcasts, not exported from Android 13 on, so other apps can't send them. */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void sendRefreshTaskBroadcast(Context context) {
        context.sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
    }

    /** A main-thread handler that hands each message to the listener (what, null, obj). */
    public static Handler createMessageHandler(Context context, final MessageRunnable.MessageListener2 listener) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    listener.onMessage(msg.what, null, msg.obj);
                }
            }
        };
    }

    public static Handler createChildHandler(Context context, MessageRunnable.MessageListener2 listener) {
        return createMessageHandler(context, listener);
    }

    public static Handler createSyncHandler(Context context, MessageRunnable.MessageListener2 listener) {
        return createMessageHandler(context, listener);
    }

    public static Handler startMessageRunnable(Context context, MessageRunnable.MessageListener2 listener) {
        return createMessageHandler(context, listener);
    }

    public static Handler startUploadAttachments(Context context, MessageRunnable.MessageListener2 listener) {
        return createMessageHandler(context, listener);
    }

    // ---------------------------------------------------------------- media lock and files

    private static Cipher lockCipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Writes an encrypted copy of source to target (random IV first, then AES-CTR data). */
    public static boolean encryptCopy(String source, String target, String key) {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] iv = new byte[16];
            new java.security.SecureRandom().nextBytes(iv);
            Cipher cipher = lockCipher(Cipher.ENCRYPT_MODE, key, iv);
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            out.write(iv);
            out = new javax.crypto.CipherOutputStream(out, cipher);
            copy(in, out);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "encryptCopy " + source, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Writes the plain copy of a file that encryptCopy made with the same key. */
    public static boolean decryptCopy(String source, String target, String key) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            byte[] iv = new byte[16];
            int read = 0;
            while (read < 16) {
                int n = in.read(iv, read, 16 - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
            in = new CipherInputStream(in, lockCipher(Cipher.DECRYPT_MODE, key, iv));
            out = new FileOutputStream(target);
            copy(in, out);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "decryptCopy " + source, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Locks a media file: encrypted copy at path + "_lock", plain file removed. */
    public static File lockMediaFile(String path) {
        if (isEmpty(path)) {
            return null;
        }
        if (path.endsWith(LOCK_SUFFIX)) {
            return new File(path);
        }
        String locked = path + LOCK_SUFFIX;
        if (encryptCopy(path, locked, MEDIA_LOCK_KEY)) {
            new File(path).delete();
            return new File(locked);
        }
        return new File(path);
    }

    /** Encrypts the plain file into lockedPath and removes the plain one. */
    public static File writeLockedFile(String plainPath, String lockedPath) {
        if (encryptCopy(plainPath, lockedPath, MEDIA_LOCK_KEY)) {
            new File(plainPath).delete();
            return new File(lockedPath);
        }
        return new File(plainPath);
    }

    /** The plain copy of a locked file, beside it without "_lock"; the path itself when not locked. */
    public static String unlockToTemp(String path) {
        if (path == null || !path.endsWith(LOCK_SUFFIX)) {
            return path;
        }
        String plain = path.substring(0, path.length() - LOCK_SUFFIX.length());
        int slash = plain.lastIndexOf('/');
        plain = plain.substring(0, slash + 1) + "unlock_" + plain.substring(slash + 1);
        return decryptCopy(path, plain, MEDIA_LOCK_KEY) ? plain : null;
    }

    private static String mediaPathExtra(Intent data) {
        return data == null ? null : data.getStringExtra("mediapath");
    }

    /** Locks the video that the capture screen returned ("mediapath"). */
    public static File lockCapturedMedia(Intent data) {
        return lockMediaFile(mediaPathExtra(data));
    }

    /** Locks the voice note that the recorder returned ("mediapath"). */
    public static File lockRecordedMedia(Intent data) {
        return lockMediaFile(mediaPathExtra(data));
    }

    public static File getVideoFile(Intent data) {
        String path = mediaPathExtra(data);
        return path == null ? null : new File(path);
    }

    public static File getAudioFile(Intent data) {
        return getVideoFile(data);
    }

    public static File getFileByPath(String path) {
        return isEmpty(path) ? null : new File(path);
    }

    private static String extension(String path) {
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (p.endsWith(LOCK_SUFFIX)) {
            p = p.substring(0, p.length() - LOCK_SUFFIX.length());
        }
        int dot = p.lastIndexOf('.');
        return dot < 0 ? "" : p.substring(dot + 1);
    }

    /** 1 image, 2 video, 3 audio, 0 anything else (by file name; "_lock" ignored). */
    public static int getMediaType(String path) {
        String ext = extension(path);
        if (Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp").contains(ext)) {
            return 1;
        }
        if (Arrays.asList("mp4", "3gp", "avi", "mov", "mkv").contains(ext)) {
            return 2;
        }
        if (Arrays.asList("amr", "mp3", "wav", "aac", "m4a", "ogg").contains(ext)) {
            return 3;
        }
        return 0;
    }

    private static String mimeType(String path) {
        String ext = extension(path);
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            int type = getMediaType(path);
            mime = type == 1 ? "image/*" : type == 2 ? "video/*" : type == 3 ? "audio/*" : "*/*";
        }
        return mime;
    }

    /** Opens a plain file in the app that handles its type. */
    public static void openFile(String path, Context context) {
        if (isEmpty(path) || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType(path));
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(String path, Context context, ProgressDialog dialog) {
        openFile(path, context);
        dismissDialog(dialog);
    }

    /** Opens a media file, unlocking it first when it is locked. */
    public static void decryptAndOpenFile(String path, Context context, ProgressDialog dialog) {
        String plain = unlockToTemp(path);
        if (plain == null) {
            Toast.makeText(context, "文件无法打开", Toast.LENGTH_SHORT).show();
        } else {
            openFile(plain, context);
        }
        dismissDialog(dialog);
    }

    public static void openLockedFile(String path, Context context, boolean locked, ProgressDialog dialog) {
        if (locked) {
            decryptAndOpenFile(path, context, dialog);
        } else {
            openFile(path, context, dialog);
        }
    }

    public static void openAttachment(String path, Context context, ProgressDialog dialog) {
        decryptAndOpenFile(path, context, dialog);
    }

    public static void openMediaFile(String path, Context context, ProgressDialog dialog) {
        decryptAndOpenFile(path, context, dialog);
    }

    public static void playAudio(String path, Context context) {
        String plain = unlockToTemp(path);
        if (plain == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(plain);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (IOException e) {
            player.release();
            Log.w(TAG, "playAudio " + path, e);
        }
    }

    /** Starts the app's camera screen (which returns PHOTOS_KEY). */
    public static void takePhoto(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.talvifen.camera.QPICameraActivity");
        activity.startActivityForResult(intent, requestCode);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getPathFromUri " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uri.getPath();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdCardAvailable() {
        return isExternalStorageMounted();
    }

    public static boolean fileExists(String dir, String name) {
        return new File(dir, name).exists();
    }

    public static boolean deleteFile(String path) {
        return !isEmpty(path) && new File(path).delete();
    }

    public static void deleteFiles(List<String> paths) {
        if (paths != null) {
            for (String p : paths) {
                deleteFile(p);
            }
        }
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || isEmpty(path)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File f = new File(path);
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            out = new FileOutputStream(f);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (reqWidth > 0 && reqHeight > 0 && (opts.outWidth / (sample * 2) >= reqWidth || opts.outHeight / (sample * 2) >= reqHeight)) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Appends a line to the app's log file under the files directory. */
    public static void writeLog(String text) {
        Context c = appContext();
        File dir = c == null ? null : c.getExternalFilesDir(null);
        if (dir == null) {
            Log.i(TAG, text);
            return;
        }
        FileWriter w = null;
        try {
            w = new FileWriter(new File(dir, "qpi_log.txt"), true);
            w.write(getCurrentTime() + " " + text + "\n");
        } catch (IOException e) {
            Log.i(TAG, text);
        } finally {
            closeQuietly(w);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    // ---------------------------------------------------------------- attachments on screen

    /** One tappable cell per attachment row (ATTACH_PROJECTION), at most max, perRow to a row. */
    public static void renderAttachButtons(Cursor cursor, LayoutInflater inflater, int max, int perRow,
            View.OnClickListener listener, LinearLayout layout, View parent) {
        if (cursor == null || layout == null) {
            return;
        }
        Context context = layout.getContext();
        layout.removeAllViews();
        LinearLayout row = null;
        int count = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast() && count < max) {
            String localPath = cursor.getString(cursor.getColumnIndex("localPath"));
            String savePath = cursor.getString(cursor.getColumnIndex("savePath"));
            MediaAttachment attachment = new MediaAttachment();
            attachment.attachId = cursor.getInt(cursor.getColumnIndex("_id"));
            attachment.fileId = cursor.getString(cursor.getColumnIndex("fileId"));
            String name = !isEmpty(localPath) ? localPath : savePath;
            if (!isEmpty(localPath)) {
                attachment.mediaFile = new File(localPath);
                attachment.pathType = 275;
            } else if (!isEmpty(savePath)) {
                attachment.mediaFile = new File(savePath);
                attachment.pathType = 276;
            } else {
                attachment.pathType = 277;
            }
            int mediaType = getMediaType(name);
            attachment.type = mediaType == 2 ? 273 : mediaType == 3 ? 274 : 272;
            if (row == null || row.getChildCount() >= perRow) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(row);
            }
            ImageView cell = new ImageView(context);
            int size = dp2px(context, 60);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(4, 4, 4, 4);
            cell.setLayoutParams(lp);
            cell.setBackgroundColor(mediaType == 2 ? 0xFF5C6BC0 : mediaType == 3 ? 0xFF26A69A : 0xFF78909C);
            cell.setContentDescription(name);
            cell.setTag(attachment);
            cell.setOnClickListener(listener);
            row.addView(cell);
            count++;
            cursor.moveToNext();
        }
        if (parent != null) {
            parent.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** Grid form: the rows go into the adapter's data (see fillAttachmentList). */
    public static void renderAttachButtons(Cursor cursor, int max, int perRow, android.widget.BaseAdapter adapter,
            android.widget.AdapterView.OnItemClickListener listener, List<MediaAttachment> holder, MediaAttachment addButton) {
        fillAttachmentList(cursor, max, perRow, adapter, listener, holder, addButton);
    }

    public static void addAttachmentViews(Cursor cursor, LayoutInflater inflater, int max, int perRow,
            View.OnClickListener listener, LinearLayout layout, View parent) {
        renderAttachButtons(cursor, inflater, max, perRow, listener, layout, parent);
    }

    /** Adds the attachment rows to a grid's data, before the add button, up to max items. */
    public static void fillAttachmentList(Cursor cursor, int max, int perRow, android.widget.BaseAdapter adapter,
            android.widget.AdapterView.OnItemClickListener listener, List<MediaAttachment> holder, MediaAttachment addButton) {
        if (cursor == null || holder == null) {
            return;
        }
        holder.remove(addButton);
        cursor.moveToFirst();
        while (!cursor.isAfterLast() && holder.size() < max) {
            String path = cursor.getString(cursor.getColumnIndex("localPath"));
            MediaAttachment a = new MediaAttachment();
            a.attachId = cursor.getInt(cursor.getColumnIndex("_id"));
            a.fileId = cursor.getString(cursor.getColumnIndex("fileId"));
            if (!isEmpty(path)) {
                a.mediaFile = new File(path);
                a.filePath = path;
                a.pathType = 275;
            } else {
                a.pathType = 277;
            }
            int mediaType = getMediaType(path);
            a.type = mediaType == 2 ? 273 : mediaType == 3 ? 274 : 272;
            holder.add(a);
            cursor.moveToNext();
        }
        if (addButton != null && holder.size() < max) {
            holder.add(addButton);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public static void fillAttachments(Cursor cursor, int max, int perRow, android.widget.BaseAdapter adapter,
            android.widget.AdapterView.OnItemClickListener listener, List<MediaAttachment> holder, MediaAttachment addButton) {
        fillAttachmentList(cursor, max, perRow, adapter, listener, holder, addButton);
    }

    /** The user of the project (qpi_user) with that id and type; null when none. */
    public static com.talvifen.model.UserInfo2 getUserInfoByType(Context context, String userId, String projectId, String userType) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    Uri.parse("content://com.talvifen.provider.qpiprovider.phone/qpi_user"),
                    new String[] { "userId", "userName", "userAccount" },
                    "userId = ? AND projectId = ? AND userType = ?",
                    new String[] { userId, projectId, nullToEmpty(userType) }, null);
            if (c != null && c.moveToFirst()) {
                com.talvifen.model.UserInfo2 user = new com.talvifen.model.UserInfo2();
                user.setUserId(c.getString(0));
                user.setUserName(c.getString(1));
                user.setUserAccount(c.getString(2));
                return user;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getUserInfoByType", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- notifications

    public static void vibrate2(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(new long[] { 0, 200, 100, 200 }, -1);
        }
    }

    public static void playNotificationSound(Context context) {
        Ringtone r = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (r != null) {
            r.play();
        }
    }

    // ---------------------------------------------------------------- QR code

    /** QR code of the text as a bitmap; saved as PNG when savePath is given. */
    public static Bitmap createQrCode(String text, int width, int height, Bitmap logo, String savePath) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            if (logo != null) {
                Bitmap withLogo = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                android.graphics.Canvas canvas = new android.graphics.Canvas(withLogo);
                int w = width / 5;
                int h = height / 5;
                canvas.drawBitmap(logo, null, new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
                bitmap = withLogo;
            }
            if (savePath != null) {
                saveBitmap(bitmap, savePath, Bitmap.CompressFormat.PNG, 100);
            }
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "createQrCode", e);
            return null;
        }
    }

    // ---------------------------------------------------------------- home modules

    /** Screens of the home grid's modules, by the name of the module's title string. */
    private static final String[][] MODULE_SCREENS = {
            { "diary_of_person", "com.selnedor.ui.diary.DiaryActivity", "person" },
            { "diary_of_project", "com.selnedor.ui.diary.DiaryActivity", "project" },
            { "project_inspect", "com.talvifen.ui.QPIMainActivity", null },
            { "company_inspect", "com.talvifen.companytask.ui.CompanyTaskMainActivity", null },
            { "distribution_task", "com.talvifen.verification.distribution.activity.QPIPaiFaMainActivity", null },
            { "deal_with_feedback", "com.talvifen.feedback.ui.FeedbackActivity", null },
            { "problem_track", "com.talvifen.verification.problem.activitys.QPIProblemMainActivity", null },
            { "maintain", "com.talvifen.maintain.ui.QPIMaintainActivity", null },
            { "xunjianweibao", "com.talvifen.equipment.ui.InspectHomeActivity", null },
            { "storehouse_goods_title", "com.talvifen.storehouse.ui.ChooseStoreHouseListActivity", null },
            { "repair_matter_title", "com.talvifen.storehouse.ui.StorePleaseMaterialRecordActivity", null },
            { "leave_request", "com.talvifen.leave.ui.QPILeaveRequestListActivity", null },
            { "security_and_patrol", "com.talvifen.security.ui.SafeHomeActivity", null },
            { "vistors", "com.talvifen.ui.vistors.VistorsActivity", null },
            { "device_view", "com.talvifen.equipment.ui.DeviceViewActivity", null },
            { "document_online", "com.talvifen.document.DocumentOnlineCategoryActivity", null },
            { "delivery_send", "com.talvifen.express.ui.ExpressSendListActivity", null, "SEND_EXPRESS" },
            { "delivery_coll", "com.talvifen.express.ui.ExpressSendListActivity", null, "COLLECTION_EXPRESS" },
    };

    /** Opens the screen of a home grid module; false when the module has none. */
    public static boolean openModule(Activity activity, Module module) {
        if (activity == null || module == null || module.getText() == 0) {
            return false;
        }
        String name;
        try {
            name = activity.getResources().getResourceEntryName(module.getText());
        } catch (RuntimeException e) {
            return false;
        }
        for (String[] entry : MODULE_SCREENS) {
            if (entry[0].equals(name)) {
                Intent intent = new Intent().setClassName(activity, entry[1]);
                if (entry[2] != null) {
                    intent.putExtra("type", entry[2]);
                }
                if (entry.length > 3) {
                    intent.setAction(entry[3]);
                }
                if ("maintain".equals(name)) {
                    putBooleanPref(activity, AppConstants.NEW_MAINTAN_TASK, false);
                }
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "no screen for module " + name, e);
                    return false;
                }
            }
        }
        return false;
    }
}
