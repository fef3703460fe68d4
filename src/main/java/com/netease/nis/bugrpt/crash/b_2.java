/*
 * Worker thread that builds a crash report for one a_2 object and tries to send it. The chained
 * a(...) setters must supply the Context and UserStrategy before start(), because run() and the
 * report builders read d and c. run() holds a lock shared by every instance, classifies the
 * network, and builds form data along b(a_2), then a(a_2), then the JSON helpers. It hands the
 * result to i.a and, when that returns false, falls back to a(). Status strings gathered in list a
 * are replayed as breadcrumbs when the crash text contains both java.lang.OutOfMemoryError and
 * bugrpt.
 */
package com.netease.nis.bugrpt.crash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nis.bugrpt.CrashHandler;
import com.netease.nis.bugrpt.b.c_2;
import com.netease.nis.bugrpt.b.e_2;
import com.netease.nis.bugrpt.b.g_2;
import com.netease.nis.bugrpt.b.h;
import com.netease.nis.bugrpt.b.i;
import com.netease.nis.bugrpt.b.k;
import com.netease.nis.bugrpt.b.n;
import com.netease.nis.bugrpt.user.UserStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class b_2 extends Thread implements Runnable {
  /**
   * Static, so the bodies of run() in all instances execute one at a time, in whatever order the
   * threads acquire the lock.
   */
  private static ReentrantLock j = new ReentrantLock();
  /**
   * Collects status strings through b(String); c(String) replays them.
   */
  private LinkedList a = new LinkedList();
  private a_2 b = null;
  private UserStrategy c = null;
  private Context d = null;
  private JSONObject e = new JSONObject(); //外来参数
  private String f = "";
  /**
   * Stays true until a send succeeds, either in run() or through a(); while it is true, a() may
   * try again.
   */
  private boolean g = true;
  /**
   * Form data built by run(); it is empty until then, so calling a() earlier does nothing.
   */
  private String h_3 = "";
  private boolean i_2 = true;

  public b_2(a_2 crashDetail) {
    this.b = crashDetail;
  }

  public final b_2 a(Context context) {
    this.d = context;
    return this;
  }

  public final b_2 a(UserStrategy strategy) {
    this.c = strategy;
    return this;
  }

  public final b_2 a(String key) {
    this.f = key;
    return this;
  }

  public final b_2 a(JSONObject params) {
    this.e = params;
    return this;
  }

  public final b_2 a(boolean compress) {
    this.i_2 = compress;
    return this;
  }

  @Override
  public final void run() {
    // Unlocked in finally, which also covers the early return below.
    j.lock();
    try {
      // 网络类型：0 不可用，1 WIFI，3 移动网络
      int netType = 0;
      ConnectivityManager connectivityManager = null;
      NetworkInfo info = null;
      // An active network that is neither WIFI nor MOBILE, an unavailable one, or no network at
      // all leaves netType at 0.
      connectivityManager = (ConnectivityManager)d.getSystemService("connectivity");
      if (connectivityManager != null) {
        info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
          int type = info.getType();
          if (type == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
          } else if (type == ConnectivityManager.TYPE_MOBILE) {
            netType = 3;
          }
        }
      }
      n reportStore = new n(d);
      // Only on a mobile network does a true result from reportStore.a() skip this report
      // entirely.
      if ((netType == 3) && reportStore.a()) {
        return;
      }
      if (!reportStore.a(b)) {
        new StringBuilder().append(Thread.currentThread().getName()).append(" is runing");
        h_3 = b(b);
        // i_2 is passed as the third argument; a false result sends the same h_3 to the a()
        // fallback.
        if (!i.a(h_3, k.a, i_2)) {
          a();
        } else {
          // Marks success so that a later a() call does not send again.
          g = false;
          reportStore.b(b);
          if (netType == 3) {
            // The data length is passed to reportStore only for mobile sends.
            reportStore.a(h_3.length());
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      j.unlock();
    }
  }

  /**
   * If filling throws, the method returns the keys put before that point.
   */
  private static JSONObject a(Context ctx, a_2 crashDetail) {
    JSONObject jo = new JSONObject();
    try {
      jo.put("ThreadInfo", crashDetail.f());
      jo.put("Syslog", h.a(ctx));
      jo.put("AnrMessage", crashDetail.d());
      jo.put("AnrTrace", crashDetail.e());
    } catch (Exception ex) {
    }
    return jo;
  }

  /**
   * Looks up three channel keys in fixed order and returns the first value for which e_2.c is
   * false, or the empty string when none qualifies.
   */
  private static String b(Context context) {
    String channel = "";
    String[] channelIds = new String[] { "UMENG_CHANNEL", "TD_CHANNEL_ID", "CHANNEL" };
    for (int index = 0; index < channelIds.length; index++) {
      channel = com.netease.nis.bugrpt.b.b_2.a(context, channelIds[index]);
      if (!e_2.c(channel)) {
        return channel;
      }
    }
    return "";
  }

  /**
   * With no strategy set, every user field defaults to the empty string and Focus defaults to 1.
   * When a monitor is present, Focus is 0 if monitor.a() is true and 1 otherwise.
   */
  private JSONObject c(Context context) {
    String userId = "";
    String channel = "";
    String tag = "";
    String scene = "";
    String userLog = "";
    if (c != null) {
      channel = c.getChannel();
      userId = c.getUserId();
      tag = c.getUserTag();
      scene = c.getScene();
      userLog = c.getTrackLog();
    }
    
    //应用前后台状态
    int runInBackground = 1;
    com.netease.nis.bugrpt.a.a_2 activityStatusMonitor =
        CrashHandler.getInstance().getActivityStatusMonitor();    
    if (activityStatusMonitor != null) {
      runInBackground = activityStatusMonitor.a() ? 0 : 1;
      com.netease.nis.bugrpt.a.a_2.a(d);
    }

    // The strategy's channel is kept unless e_2.c flags it; only then is the three-key lookup
    // used.
    if (e_2.c(channel)) {
      channel = b(context);
    }
    JSONObject jo = new JSONObject();
    try {
      jo.put("Channel", channel);
      jo.put("UserId", userId);
      jo.put("UserTag", tag);
      jo.put("Scene", scene);
      jo.put("UserLog", userLog);
      jo.put("Focus", runInBackground);
    } catch (Exception ex) {
    }
    new StringBuilder("jsonboject:").append(jo.toString());
    return jo;
  }

  private JSONObject b() {
    JSONObject param = new JSONObject();
    if (c != null) {
      param = c.getUserDefineParam();
    }
    return param;
  }

  /**
   * Needs both d and c. If either is null the call throws, the exception is swallowed and the
   * empty string comes back, which b(a_2) treats as having no report body.
   */
  private String a(a_2 crashDetails) {
    String data = "";
    JSONObject reportData = new JSONObject();
    try {
      Context ctx = d;
      new com.netease.nis.bugrpt.b.b_2();
      String appname = com.netease.nis.bugrpt.b.b_2.b(ctx);
      String version = c.getAppVersion(ctx);
      String packagename = ctx.getPackageName();
      String crashinfo = e_2.a(crashDetails.a(), 96 * 1024);
      reportData.put("crashinfo", crashinfo);
      reportData.put("appname", appname);
      reportData.put("version", version);
      reportData.put("packagename", packagename);
      reportData.put("tag", crashDetails.b());
      reportData.put("exceptiontype", crashDetails.c());
      reportData.put("crashinfoExtends", a(ctx, crashDetails));
      reportData.put("machineInfo",  g_2.a(ctx,
              CrashHandler.getInstance().getStartTime()));
      c(crashinfo);
      reportData.put("extraInfo", c(ctx));
      reportData.put(
          "userParam",
          (c != null) ? c.getUserDefineParam()
              : new JSONObject());
      // Carries the string entries of e, each value prefixed by its key.
      reportData.put("sdkversion", c());
      data = e_2.b(reportData.toString());
    } catch (Exception ex) {
    }
    return data;
  }

  /**
   * Returns the empty string when the report body is empty or any step throws, and run() passes
   * that value on unchanged.
   */
  private String b(a_2 crashDetail) {
    boolean effective = true;
    String postData = "";
    try {
      Map valuePair = new HashMap();
      String head =
          i.a(c.getAppID(this.d), true);
      valuePair.put("head", head);
      b(("head:" + head.length()));
      // At this point list a holds only the head entry, so that entry is all c(String) can replay
      // during this call.
      String data = a(crashDetail);
      if (!data.equals("")) {
        valuePair.put("data", data);
        b(("data:" + data.length()));
      } else {
        effective = false;
      }
      if (effective) {
        postData = i.a(valuePair, "UTF-8");
      }
    } catch (Exception ex) {
    }
    return postData;
  }

  /**
   * Non-string values are skipped. For key v with value 1.0, the output maps v to "v:1.0".
   */
  private JSONObject c() {
    JSONObject data = new JSONObject();
    Iterator iter = this.e.keys();
    try {
      while (iter.hasNext()) {
        String attr = (String)iter.next();
        Object value = this.e.get(attr);
        if ((value instanceof String)) {
          data.put(attr, (attr + ":" + (String)value));
        }
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return data;
  }

  private void b(String message) {
    try {
      if (a != null)
        a.add(message);
    } catch (Exception ex) {
    }
  }

  /**
   * Both substrings must appear; the entries go to CrashHandler.leaveBreadcrumb in insertion
   * order.
   */
  private void c(String crashInfo) {
    try {
      if ((crashInfo.contains("java.lang.OutOfMemoryError"))
          && (crashInfo.contains("bugrpt"))) {
        Iterator iter = a.iterator();
        while (iter.hasNext())
          CrashHandler.leaveBreadcrumb((String)iter.next());
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Synchronized so that concurrent callers read and update g one at a time. A true result from
   * c_2.a().a(h_3, f) clears g, which turns later calls into no-ops.
   */
  public final synchronized void a(){
    if(this.g){
      if(!h_3.equals("")){
        g = !c_2.a().a(h_3, f);
      }
    }
  }
}
