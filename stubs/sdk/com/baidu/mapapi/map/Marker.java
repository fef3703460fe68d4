// Stand-in for the Baidu map SDK's Marker (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private final float anchorY;

    Marker(LatLng position, float anchorY) {
        this.position = position;
        this.anchorY = anchorY;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorY() {
        return anchorY;
    }
}
