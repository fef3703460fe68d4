/*
 * Carries a code, text and payload to a listener so the call can be posted to another thread, such
 * as through runOnUiThread; a null listener makes run do nothing.
 */
package com.talvifen.util;

public class MessageRunnable implements Runnable {

    private int what = -1;
    private String message = null;
    private Object data = null;
    private MessageListener2 listener = null;

    public MessageRunnable(int what, String message, Object data, MessageListener2 listener) {
        this.what = what;
        this.message = message;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onMessage(what, message, data);
        }
    }

    public static interface MessageListener2 {

        public void onMessage(int what, String message, Object data);
    }
}
