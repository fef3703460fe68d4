// Stand-in for the Baidu trace SDK's OnCustomAttributeListener (closed SDK, no registry serves it).
package com.baidu.trace.model;

import java.util.Map;

public interface OnCustomAttributeListener {
    Map<String, String> onTrackAttributeCallback();
}
