// Stand-in for the NetEase crash reporter SDK's UserStrategy (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.user;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class UserStrategy {
    private String userId = "";
    private String userTag = "";
    private String versionSuffix = "";

    public UserStrategy(Context context) {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public void setVersionSuffix(String versionSuffix) {
        this.versionSuffix = versionSuffix;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserTag() {
        return userTag;
    }

    public String getChannel() {
        return "";
    }

    public String getScene() {
        return "";
    }

    public String getTrackLog() {
        return "";
    }

    public JSONObject getUserDefineParam() {
        return new JSONObject();
    }

    /** The manifest's versionName followed by the suffix. */
    public String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (info.versionName == null ? "" : info.versionName) + versionSuffix;
        } catch (PackageManager.NameNotFoundException e) {
            return versionSuffix;
        }
    }

    /** The manifest's meta-data BUGRPT_APPID, or "" without it. */
    public String getAppID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : String.valueOf(info.metaData.get("BUGRPT_APPID"));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
