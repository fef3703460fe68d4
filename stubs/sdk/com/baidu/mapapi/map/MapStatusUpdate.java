// Stand-in for the Baidu map SDK's MapStatusUpdate (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
