/*
 * Names the states a pull-to-refresh view can be in, from idle through refreshing to no more data.
 */
package com.selnedor.ui.customviews.refresh;

public interface RefreshConstants {

    public enum RefreshState {
        NONE,
        RESET,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        @Deprecated
        LOADING,
        NO_MORE_DATA;
    }

}
