// Plain stand-in for the Baidu map SDK's OverlayOptions (what BaiduMap.addOverlay is given), for the
// project's callers.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay(BaiduMap map);
}
