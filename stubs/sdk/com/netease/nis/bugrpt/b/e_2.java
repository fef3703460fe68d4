// Stand-in for the NetEase crash reporter SDK's b.e_2 (string helpers) (closed SDK, no registry serves it).
package com.netease.nis.bugrpt.b;

public class e_2 {
    /** Whether the text is null or empty. */
    public static boolean c(String text) {
        return text == null || text.length() == 0;
    }

    /** The text cut to at most max characters. */
    public static String a(String text, int max) {
        if (text == null) {
            return "";
        }
        return text.length() > max ? text.substring(0, max) : text;
    }

    /** The report body as sent; the stand-in leaves it as is. */
    public static String b(String text) {
        return text;
    }
}
