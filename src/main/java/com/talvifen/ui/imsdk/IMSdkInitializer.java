/*
 * Initialises the IM SDK through static calls only: init2 passes straight to initSdk, which builds
 * a config for SDK_APP_ID with log printing always on and hands it to TIMManager with the given
 * context.
 */
package com.talvifen.ui.imsdk;

import android.content.Context;
import android.util.Log;

import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;

/**
 * 通过此接口来初始化IM SDK
 */
public class IMSdkInitializer {
    private final static String TAG = IMSdkInitializer.class.getSimpleName();

    // IM SDK 的 SdkAppId
    private static final int SDK_APP_ID = 0;

    private IMSdkInitializer() {
        
    }

    public static void init2(Context context, int logLevelIndex) {
        initSdk(context, logLevelIndex);
    }
    
    /**
     * 初始化sdk
     */
    private static void initSdk(Context context, int logLevelIndex) {
        TIMSdkConfig config = new TIMSdkConfig(SDK_APP_ID);
        boolean isLogPrintEnabled = true;
        // logLevelIndex is an ordinal into TIMLogLevel.values(); an index outside that array
        // throws ArrayIndexOutOfBoundsException before init runs.
        config.enableLogPrint(isLogPrintEnabled)
                .setLogLevel(TIMLogLevel.values()[logLevelIndex]);

        TIMManager.getInstance().init(context, config);

        Log.d(TAG, "initIMsdk"); //$NON-NLS-1$
    }

}
