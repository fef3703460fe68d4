// Stand-in for the Baidu map SDK's SDKInitializer (closed SDK, no registry serves it).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private SDKInitializer() {
    }

    public static void initialize(Context context) {
    }
}
