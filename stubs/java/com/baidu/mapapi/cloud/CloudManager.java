// Plain stand-in for the Baidu cloud-search SDK's CloudManager, for the project's callers; the real
// SDK searches Baidu's servers, which are not here, and the callers start no search.
package com.baidu.mapapi.cloud;

public class CloudManager {

	private static final CloudManager INSTANCE = new CloudManager();

	private CloudListener listener;

	public static CloudManager getInstance() {
		return INSTANCE;
	}

	public void init() {
	}

	public void registerListener(CloudListener listener) {
		this.listener = listener;
	}

	public void unregisterListener() {
		listener = null;
	}

	public void destroy() {
	}
}
