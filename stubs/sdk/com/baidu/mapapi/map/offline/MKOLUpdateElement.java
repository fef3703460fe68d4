// Stand-in for the Baidu map SDK's MKOLUpdateElement (closed SDK, no registry serves it).
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    /** 1 downloading, 2 waiting, 3 suspended, 4 finished. */
    public int status;
    public int ratio;
}
