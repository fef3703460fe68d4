/*
 * Single-method callback that hands an Intent to its implementer.
 */
package com.selnedor.util;

import android.content.Intent;

/**
 * 回调接口
 *
 */
public interface IntentCallback {  
    void onIntent(Intent intent);  
}
