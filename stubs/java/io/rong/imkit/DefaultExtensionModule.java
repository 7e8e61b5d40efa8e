// Plain stand-in for the RongCloud IM kit's DefaultExtensionModule (what the chat input bar offers
// by default), for the project's callers: the picture and file buttons, no emoticon tabs.
package io.rong.imkit;

import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class DefaultExtensionModule implements IExtensionModule {

	public void onInit(String appKey) {
	}

	public void onConnect(String token) {
	}

	public void onDisconnect() {
	}

	public void onAttachedToExtension(RongExtension extension) {
	}

	public void onDetachedFromExtension() {
	}

	public void onReceivedMessage(Message message) {
	}

	public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
		List<IPluginModule> modules = new ArrayList<IPluginModule>();
		modules.add(new ImagePlugin());
		modules.add(new FilePlugin());
		return modules;
	}

	public List<IEmoticonTab> getEmoticonTabs() {
		return new ArrayList<IEmoticonTab>();
	}
}
