// Plain stand-in for the Baidu map SDK's MapPoi (a place tapped on the base map), for the project's
// callers; there is no base map here to tap.
package com.baidu.mapapi.map;

public class MapPoi {
}
