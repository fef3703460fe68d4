// Stand-in for the NetEase crash reporter SDK's b.k (report address) (closed SDK, no registry serves it): there is no report server, so it is empty.
package com.netease.nis.bugrpt.b;

public class k {
    public static String a = "";
}
