/*
 * Callback interface that delivers a single int value to its implementer.
 */
package com.selnedor.util;

public interface ValueCallback {
	void onValue(int value);
}
