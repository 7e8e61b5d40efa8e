// Plain stand-in for the Baidu location SDK's LocationClientOption, for the project's callers; there
// is no GPS or Baidu server here for its settings to steer, so they are taken and dropped.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
