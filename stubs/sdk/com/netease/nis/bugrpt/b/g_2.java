// Stand-in for the NetEase crash reporter SDK's b.g_2 (machine information) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.b;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class g_2 {
    public static JSONObject a(Context context, long startTime) {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("runTime", System.currentTimeMillis() - startTime);
        } catch (JSONException e) {
        }
        return info;
    }
}
