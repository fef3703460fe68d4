// Stand-in for the Baidu map SDK's OverlayOptions (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
