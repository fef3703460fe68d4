// Stand-in for the Huawei push SDK's PushEventReceiver (closed SDK, no registry serves it).
package com.huawei.android.pushagent.api;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends PushReceiver {
}
