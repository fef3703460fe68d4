// Stand-in for the NetEase crash reporter SDK's b.i (report sender) (closed SDK, no registry serves it): it sends nothing.
package com.netease.nis.bugrpt.b;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class i {
    /** Posts a report body; with no report server it sends nothing and answers false. */
    public static boolean a(String body, String url, boolean compress) {
        return false;
    }

    /** The report head for an app id. */
    public static String a(String appId, boolean compress) {
        return appId == null ? "" : appId;
    }

    /** A form body "k1=v1&k2=v2" in the given encoding. */
    public static String a(Map values, String encoding) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        Iterator iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(String.valueOf(entry.getKey()), encoding)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
        }
        return body.toString();
    }
}
