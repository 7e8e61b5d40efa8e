// Plain stand-in for the RongCloud IM kit's RongExtensionManager (the extension modules the chat
// input bar uses), for the project's callers: RongIM.init starts it with the kit's default module.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {

	private static final RongExtensionManager INSTANCE = new RongExtensionManager();

	private final List<IExtensionModule> modules = new ArrayList<IExtensionModule>();

	static void init() {
		INSTANCE.modules.clear();
		INSTANCE.modules.add(new DefaultExtensionModule());
	}

	public static RongExtensionManager getInstance() {
		return INSTANCE;
	}

	public List<IExtensionModule> getExtensionModules() {
		return modules;
	}

	public void registerExtensionModule(IExtensionModule module) {
		modules.add(module);
	}

	public void unregisterExtensionModule(IExtensionModule module) {
		modules.remove(module);
	}
}
