// Stand-in for the Baidu map SDK's MKOfflineMapListener (closed SDK, no registry serves it).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
