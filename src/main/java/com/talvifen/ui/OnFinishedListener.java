/*
 * Callback with no arguments, used to signal that some work has finished.
 */
package com.talvifen.ui;

public interface OnFinishedListener {
    public void onFinished();
}
