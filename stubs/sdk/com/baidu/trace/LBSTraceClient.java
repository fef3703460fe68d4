// Stand-in for the Baidu trace SDK's LBSTraceClient (closed SDK, no registry serves it).
package com.baidu.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;

/** Each call succeeds at once, answered on the main thread; nothing is gathered or sent anywhere. */
public class LBSTraceClient {
    private static final int SUCCESS = 0;
    private static final String OK = "success";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LBSTraceClient(Context context) {
    }

    public void setInterval(int gatherInterval, int packInterval) {
    }

    public void setProtocolType(ProtocolType type) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
    }

    public void startTrace(Trace trace, final OnTraceListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onBindServiceCallback(SUCCESS, OK);
                listener.onStartTraceCallback(SUCCESS, OK);
            }
        }, listener);
    }

    public void stopTrace(Trace trace, final OnTraceListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onStopTraceCallback(SUCCESS, OK);
            }
        }, listener);
    }

    public void startGather(final OnTraceListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onStartGatherCallback(SUCCESS, OK);
            }
        }, listener);
    }

    public void stopGather(final OnTraceListener listener) {
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onStopGatherCallback(SUCCESS, OK);
            }
        }, listener);
    }

    private void answer(Runnable callback, OnTraceListener listener) {
        if (listener != null) {
            handler.post(callback);
        }
    }
}
