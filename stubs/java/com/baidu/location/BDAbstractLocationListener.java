// Plain stand-in for the Baidu location SDK's BDAbstractLocationListener, for the project's callers.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

	public abstract void onReceiveLocation(BDLocation location);
}
