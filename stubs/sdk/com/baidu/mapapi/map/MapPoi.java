// Stand-in for the Baidu map SDK's MapPoi (closed SDK, no registry serves it).
package com.baidu.mapapi.map;

public class MapPoi {
}
