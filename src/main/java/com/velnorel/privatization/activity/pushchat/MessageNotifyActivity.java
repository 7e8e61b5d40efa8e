package com.velnorel.privatization.activity.pushchat;

import com.velnorel.privatization.activity.common.MyMessageActivity;

/**
 * 消息提醒：从快捷方式和首页打开的工作通知列表，即"我的消息"界面
 */
public class MessageNotifyActivity extends MyMessageActivity {
}
