// Stand-in for the Baidu map SDK's MapStatusUpdateFactory (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
