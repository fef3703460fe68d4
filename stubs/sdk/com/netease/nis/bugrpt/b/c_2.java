// Stand-in for the NetEase crash reporter SDK's b.c_2 (pending report store) (closed SDK, no registry serves it): it keeps nothing.
package com.netease.nis.bugrpt.b;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    /** Saves a report body for a later send; the stand-in has nowhere to send, so it saves nothing. */
    public boolean a(String body, String key) {
        return false;
    }
}
