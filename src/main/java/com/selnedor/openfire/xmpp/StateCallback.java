/*
 * Declares the callback type for reporting a state change as an integer.
 */
package com.selnedor.openfire.xmpp;

public interface StateCallback {

    void onStateChanged(int state);
}
