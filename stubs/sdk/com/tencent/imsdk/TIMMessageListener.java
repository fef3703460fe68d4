// Stand-in for the Tencent IM SDK's TIMMessageListener (closed SDK, no registry serves it).
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> messages);
}
