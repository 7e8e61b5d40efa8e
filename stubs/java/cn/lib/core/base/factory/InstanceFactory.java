// Plain stand-in for the cn.lib.core library's InstanceFactory, for the project's callers.
package cn.lib.core.base.factory;

import cn.lib.core.base.api.model.Instance;

public class InstanceFactory {

	public static Instance create() {
		return new Instance();
	}
}
