// Plain stand-in for the RongCloud IM kit's IExtensionModule (a module the chat input bar asks for
// its plug-ins), for the project's callers.
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
	List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
