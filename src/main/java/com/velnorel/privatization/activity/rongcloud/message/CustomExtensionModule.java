/*
 * Customizes which input-panel plugins the RongCloud IM kit offers for each conversation type, by
 * extending its default extension module. Every lifecycle and emoticon hook only forwards to the
 * superclass, so getPluginModules is the one method that changes behavior. Public-service chats
 * get a fresh list with image sending plus an optional voice-recognition plugin. Customer-service
 * chats get the defaults minus the file plugin. Private chats get the defaults plus five task,
 * approval and work-report entries, discussion and group chats get the defaults plus a task
 * plugin, and every other type gets the defaults unchanged.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomExtensionModule extends DefaultExtensionModule {

    @Override
    public void onInit(String appKey) {
        super.onInit(appKey);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
    }

    @Override
    public void onConnect(String token) {
        super.onConnect(token);
    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {
        super.onAttachedToExtension(extension);
    }

    @Override
    public void onDetachedFromExtension() {
        super.onDetachedFromExtension();
    }

    @Override
    public void onReceivedMessage(Message message) {
        super.onReceivedMessage(message);
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // Starts as null and every branch below assigns it, so the result is whatever the chosen
        // branch built or got from the superclass.
        List<IPluginModule> pluginModules = null;
        if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
            // A new list rather than the superclass defaults, so public-service chats show only
            // the plugins added here.
            pluginModules = new ArrayList<IPluginModule>();
            pluginModules.add(new ImagePlugin());
            try {
                // Class.forName throws when the speech library class is not on the classpath, so
                // the recognizer is added only when that library is bundled; the catch below then
                // leaves the list holding just the image plugin.
                if (Class.forName("com.iflytek.cloud.SpeechUtility") != null) {
                    // The recognizer is created by reflection through its public no-argument
                    // constructor, so this class compiles without that module; any reflective
                    // failure lands in the same catch.
                    pluginModules.add((IPluginModule) Class.forName("io.rong.recognizer.RecognizePlugin").getConstructor().newInstance());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (conversationType == Conversation.ConversationType.CUSTOMER_SERVICE) {
            pluginModules = super.getPluginModules(conversationType);
            if (conversationType == Conversation.ConversationType.CUSTOMER_SERVICE) {
                if (pluginModules != null) {
                    Iterator<IPluginModule> it = pluginModules.iterator();
                    while (it.hasNext()) {
                        IPluginModule module = it.next();
                        if (module instanceof FilePlugin) {
                            // remove the file plugin
                            pluginModules.remove(module);
                            // Leaving the loop right after removing through the list instead of
                            // the iterator matters: advancing the iterator after that structural
                            // change would throw ConcurrentModificationException. Only the first
                            // FilePlugin found is removed.
                            break;
                        }
                    }
                }
            }
        } else if (conversationType == Conversation.ConversationType.PRIVATE) {
            pluginModules = super.getPluginModules(conversationType);

            // Each custom plugin is built with the kit's shared RongContext instance and appended
            // after the superclass defaults, in the order added below.
            TaskPlugin taskPlugin = new TaskPlugin(RongContext.getInstance());
            ApprovalPlugin approvalPlugin = new ApprovalPlugin(RongContext.getInstance());
            TaskPluginModule taskPluginModule = new TaskPluginModule(RongContext.getInstance());
            ApprovalPluginModule approvalPluginModule = new ApprovalPluginModule(RongContext.getInstance());
            WorkReportPluginModule workReportPluginModule = new WorkReportPluginModule(RongContext.getInstance());

            pluginModules.add(taskPlugin);
            pluginModules.add(approvalPlugin);
            pluginModules.add(taskPluginModule);
            pluginModules.add(approvalPluginModule);
            pluginModules.add(workReportPluginModule);

        } else if (conversationType == Conversation.ConversationType.DISCUSSION) {
            pluginModules = super.getPluginModules(conversationType);

            // Discussion and group chats add only the task plugin to the defaults.
            TaskPlugin taskPlugin = new TaskPlugin(RongContext.getInstance());

            pluginModules.add(taskPlugin);
        } else if (conversationType == Conversation.ConversationType.GROUP) {
            pluginModules = super.getPluginModules(conversationType);

            TaskPlugin taskPlugin = new TaskPlugin(RongContext.getInstance());

            pluginModules.add(taskPlugin);
        } else {
            // Any other conversation type keeps the superclass defaults as they are.
            pluginModules = super.getPluginModules(conversationType);
        }
        return pluginModules;
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        return super.getEmoticonTabs();
    }
}
