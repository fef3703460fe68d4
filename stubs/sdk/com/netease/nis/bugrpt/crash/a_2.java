// Stand-in for the NetEase crash reporter SDK's crash.a_2 (one crash's details) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.crash;

public class a_2 {
    private final String crashInfo;
    private final String tag;
    private final String exceptionType;

    public a_2(String crashInfo, String tag, String exceptionType) {
        this.crashInfo = crashInfo;
        this.tag = tag;
        this.exceptionType = exceptionType;
    }

    /** The stack trace text. */
    public String a() {
        return crashInfo;
    }

    public String b() {
        return tag;
    }

    public String c() {
        return exceptionType;
    }

    /** ANR message; empty for a crash. */
    public String d() {
        return "";
    }

    /** ANR trace; empty for a crash. */
    public String e() {
        return "";
    }

    /** Thread information. */
    public String f() {
        return "";
    }
}
