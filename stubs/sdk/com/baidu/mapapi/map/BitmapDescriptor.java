// Stand-in for the Baidu map SDK's BitmapDescriptor (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
