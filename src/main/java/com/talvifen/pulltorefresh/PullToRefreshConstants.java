/*
 * Enumerates pull-to-refresh states, from NONE and RESET through pulling and refreshing to
 * NO_MORE_DATA.
 */
package com.talvifen.pulltorefresh;

public interface PullToRefreshConstants {
	
    public static enum PullToRefreshState {
    	
    	NONE,
    	
    	RESET,
    	
    	PULL_TO_REFRESH, 
    	
    	RELEASE_TO_REFRESH, 
    	
    	REFRESHING, 
    	
    	@Deprecated
    	LOADING,
    	
    	NO_MORE_DATA

    };
    

}
