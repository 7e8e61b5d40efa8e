/*
 * Process-wide application object that starts analytics, crash reporting, maps, push and RongCloud
 * chat when the process starts. It also holds the signed-in user's session, server, menu and
 * display settings in static fields that the rest of the app reads and writes. onCreate stores the
 * single instance, so static helpers that go through it, such as resolveServerUrl, work only after
 * that point. A lifecycle callback counts started activities and records when the app goes to the
 * background, and a return after 30 seconds or more with the gesture lock switched on opens the
 * gesture check screen. Preference stores for push messages and server addresses are created
 * either in onCreate or on first use, and the server address is read from them by debug mode and
 * cached.
 */
package com.velnorel.privatization.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.pushchat.data.prefs.DraftStore;
import com.velnorel.privatization.activity.rongcloud.RongCloudConfig;
import com.velnorel.privatization.activity.rongcloud.RongCloudInitializer;
import com.velnorel.privatization.activity.rongcloud.message.CustomExtensionModule;
import com.velnorel.privatization.activity.rongcloud.message.GoldAwardMessage;
import com.velnorel.privatization.activity.rongcloud.message.GoldAwardTemplate;
import com.velnorel.privatization.activity.rongcloud.message.ModuleRecordReferenceMessage;
import com.velnorel.privatization.activity.rongcloud.message.ModuleRecordReferenceProvider;
import com.velnorel.privatization.activity.rongcloud.message.TaskAndApprovalMessage;
import com.velnorel.privatization.activity.rongcloud.message.TaskApprovalMessageProvider;
import com.velnorel.privatization.activity.rongcloud.message.WorkReportMessage;
import com.velnorel.privatization.activity.rongcloud.message.WorkReportMessageProvider;
import com.velnorel.privatization.activity.rongcloud.message.file.NewFileMessage;
import com.velnorel.privatization.activity.rongcloud.message.file.NewFileTemplate;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.MobilePanelMenu;
import com.velnorel.privatization.model.generic.MultiLanguageBean;
import com.velnorel.privatization.setting.GestureVerifyActivity;
import com.velnorel.privatization.utils.ActivityTraceLogger;
import com.velnorel.privatization.utils.AppInitUtils;
import com.velnorel.privatization.utils.ConfigManager;
import com.velnorel.privatization.utils.DeviceInfo;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongIM;
import io.rong.imkit.RongExtensionManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WiseApplication extends MultiDexApplication {
	/**
	 * Assigned in onCreate and null before that.
	 */
	private static WiseApplication instance = null;

	/**
	 * Default server address; resolveServerUrl starts from it before a stored address replaces it.
	 */
	public static String baseUrl = "https://app.example";

	/**
	 * getUserId turns a null back into an empty string, so callers of that getter never see null.
	 */
	private static String userId = "";// 用户id
	private static String userAccount = "";// 用户账号

	private static String companyCode = null;// 当前选择的公司Code
	private static String companyName = null;// 当前选择的公司名称
	private static String companyId = null;// 当前选择的公司id
	private static String deviceId = null;// 设备Id
	private static String deviceModel = null;// 设备具体型号

	private static String serverUrl = null;// 当前选择的公司部署的服务器Url
	private static String orgId = null; // 部门code

	/**
	 * 设备标识
	 */
	private static String deviceToken = null;

	/**
	 * 服务器相关
	 */
	private static String appVersion = "1.0";
	private static String appCode = "1";
	private static String appBuild = "1";
	private static String appVersionName = "1.0";
	private static String sessionToken = null;
	private static String refreshToken = null;

	/**
	 * 手势是否已验证
	 */
	private static boolean gestureVerified = false;

	/**
	 * 调试模式
	 */
	private static boolean debugMode = false;

	/**
	 * 消息标识
	 */
	private static String messageTag = "0";

	/**
	 * 消息个数
	 */
	private static int unreadCount = 0;

	/**
	 * 推送开关
	 */
	private static boolean pushEnabled = false;

	/**
	 * 菜单
	 */
	private static List<MobileNavMenu> primaryNavMenus;
	private static List<MobileNavMenu> navMenus;
	private static List<MobileNavMenu> extraNavMenus;

	private static String currentModule;

	/**
	 * Notice
	 */
	private static String pendingTitle;
	private static String pendingBody;

	/**
	 * 首页筛选菜单
	 */
	private static List<MobilePanelMenu> panelMenus;

	/**
	 * 是否使用新版首页
	 */
	private static boolean useNewLayout = false;

	/**
	 * 地理位置共享
	 */
	private static boolean locationEnabled = true;

	/**
	 * 消息订阅号模式
	 */
	private static boolean compactMode = false;

	/**
	 * 列表分页数
	 */
	public static int pageSize = 20;

	private static String searchKeyword = "";
	private static String currentPath = "";

	private static boolean hasUserSetting = false;

	private static String cachedServerUrl = null;

	/**
	 * 横屏
	 */
	private static boolean landscape = false;

	/**
	 * 消息通知
	 */
	private static boolean messageNotify = false;

	/**
	 * Activities registered through addActivity; exitApp finishes each of them.
	 */
	private List<Activity> activities = new LinkedList<Activity>();
	private Map<String, Integer> activityCounts = new HashMap<String, Integer>();
	private boolean firstLaunch = true;
	private Activity currentActivity = null;
	/**
	 * Set to true, and foregroundPending cleared, when an activity starts while activeCount is
	 * zero.
	 */
	private static boolean foreground = false;
	private static boolean foregroundPending = false;

	/**
	 * Timer state for the gesture check: -2 means no background time is known since start or since
	 * a destroy at zero count, -1 means the timer is reset, and any other value is the time in
	 * milliseconds when the last started activity stopped.
	 */
	private long backgroundTime = -2;
	/**
	 * Number of activities started and not yet stopped; zero means none is visible.
	 */
	private int activeCount = 0;

	/**
	 * 多语言
	 */
	private static Map<String, String> languageMap = new HashMap<String, String>();
	private static List<MultiLanguageBean> languageBeans = new ArrayList<MultiLanguageBean>();
	private static boolean aiEnabled = false;

	/**
	 * 上次登录
	 */
	private static String lastLogin = "";
	/**
	 * One preference store per file name, created by the getters below or by initStores.
	 */
	private DraftStore pushMsgPrefs;
	private DraftStore privateUrlPrefs;
	private DraftStore newServerUrlPrefs;

	/**
	 * Synchronized so that concurrent first calls create only one store; onCreate also fills this
	 * field through initStores.
	 */
	public synchronized DraftStore getPushMsgPrefs() {
		if (pushMsgPrefs == null) {
			pushMsgPrefs = new DraftStore(this, "push_msg_sp");
		}
		return pushMsgPrefs;
	}

	public synchronized DraftStore getPrivateUrlPrefs() {
		if (privateUrlPrefs == null) {
			privateUrlPrefs = new DraftStore(this, "privateCloudUrlParam");
		}
		return privateUrlPrefs;
	}

	/**
	 * Created only here, on first call; resolveServerUrl reads it in debug mode.
	 */
	public synchronized DraftStore getNewServerUrlPrefs() {
		if (newServerUrlPrefs == null) {
			newServerUrlPrefs = new DraftStore(this, "newServerUrlParam");
		}
		return newServerUrlPrefs;
	}

	/**
	 * Reads a flag from its own preference file and gives false when it was never written.
	 */
	public static boolean isTeamEdition(Context context) {
		return context.getSharedPreferences("appEditionFlag", Context.MODE_PRIVATE)
				.getBoolean("isTeamEdition", false);
	}

	// MediaPlayer
	private MediaPlayer player;

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Null until onCreate has run.
	 */
	public static WiseApplication getInstance() {
		return instance;
	}

	/**
	 * Opened in onCreate under the file name track_conf.
	 */
	public SharedPreferences trackPrefs = null;

	@Override
	public void onCreate() {
		super.onCreate();
		MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.a(true);
		// The instance is stored before the SDK set-up, initStores and the lifecycle callbacks, so
		// anything that runs after this line and calls getInstance gets this object.
		instance = this;
		ConfigManager.getInstance().init(getApplicationContext());
		initCrashReport();
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		AppInitUtils.init();

		JPushInterface.setDebugMode(false);
		// If push was stopped earlier it is resumed; otherwise the push library is set up from
		// scratch.
		if(JPushInterface.isPushStopped(getApplicationContext())){
			JPushInterface.resumePush(getApplicationContext());
		}else{
			JPushInterface.init(getApplicationContext());
		}
		// The app can run in more than one process: RongIM is set up in the main process and in
		// the io.rong.push process, while message types, templates and the extension swap happen
		// only in the main process. When getProcessName finds no match it returns null, and both
		// checks then fail.
		if(getApplicationInfo().packageName.equals(getProcessName(getApplicationContext())) || "io.rong.push".equals(getProcessName(getApplicationContext()))){
			RongIM.init(this);
			if(getApplicationInfo().packageName.equals(getProcessName(getApplicationContext()))){
				RongCloudConfig.init(this);
				RongCloudInitializer.init(this);
				// A failure in any registration skips the rest of this block, and the exception is
				// only printed, so startup goes on.
				try {
					RongIM.registerMessageType(TaskAndApprovalMessage.class);
					RongIM.registerMessageTemplate(new TaskApprovalMessageProvider());
					RongIM.registerMessageType(ModuleRecordReferenceMessage.class);
					RongIM.registerMessageTemplate(new ModuleRecordReferenceProvider());
					RongIM.registerMessageType(NewFileMessage.class);
					RongIM.registerMessageTemplate(new NewFileTemplate());
					RongIM.registerMessageType(GoldAwardMessage.class);
					RongIM.registerMessageTemplate(new GoldAwardTemplate());
					RongIM.registerMessageType(WorkReportMessage.class);
					RongIM.registerMessageTemplate(new WorkReportMessageProvider());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 用自定义的扩展模块（按会话类型选择插件）替换IM默认的扩展模块
				for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
					// The loop stops at the first default module, so at most one module is swapped
					// and iteration does not go on after the module list has changed.
					if (module instanceof DefaultExtensionModule) {
						RongExtensionManager.getInstance().unregisterExtensionModule(module);
						RongExtensionManager.getInstance().registerExtensionModule(new CustomExtensionModule());
						break;
					}
				}
			}
		}
		// Preferences are opened before the lifecycle callbacks are registered, so they exist
		// before any activity is tracked.
		trackPrefs = getSharedPreferences("track_conf", Context.MODE_PRIVATE);
		initStores();
		registerLifecycleCallbacks();
	}


	/**
	 * Crash reports are uploaded only from the main process, or from any process whose name cannot
	 * be found; other processes still set up the reporter.
	 */
	private void initCrashReport() {
		Context context = getApplicationContext();
		// 获取当前包名
		String packageName = context.getPackageName();
		// 获取当前进程名
		String processName = DeviceInfo.getProcessName(android.os.Process.myPid());
		// 设置是否为上报进程
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		strategy.setAppChannel("ExampleChannel");
		strategy.setUploadProcess(processName == null || processName.equals(packageName));

		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false,strategy);
	}

	/**
	 * 监听Activity生命周期，处理前后台切换及手势验证
	 */
	private void registerLifecycleCallbacks(){
		// The callbacks keep activeCount and backgroundTime in step. Android delivers them on the
		// main thread, so these fields are only touched there.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				LogUtils.debug("ActLifecycleCallbacks", "onActivityStopped()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityStopped() -- " + activity.getLocalClassName(),"");
				// Zero after the decrement means the last started activity has stopped, so the
				// current time is recorded; otherwise another activity is still started and the
				// timer is reset to -1.
				activeCount--;
				if (activeCount == 0) {
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>切到后台  lifecycle");
					ActivityTraceLogger.trace(activity,">>>>>>>>>>>>切到后台  lifecycle","");
					Date nowTime = new Date();
					backgroundTime = nowTime.getTime();
				} else {
					backgroundTime = -1;
				}
			}

			@Override
			public void onActivityStarted(final Activity activity) {
				LogUtils.debug("ActLifecycleCallbacks", "onActivityStarted()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityStarted() -- " + activity.getLocalClassName(),"");
				// Zero before the increment means this start brings the app back from the
				// background or is the first start since launch.
				if (activeCount == 0) {
					foreground = true;
					foregroundPending = false;
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
					ActivityTraceLogger.trace(activity,">>>>>>>>>>>>>>>>>>>切到前台  lifecycle","");

					// With -2 no background time exists yet, so no gesture check is opened.
					if (-2 == backgroundTime) {
						if (isGestureOpen(activity)) {
						}
					} else {
						Date nowTime = new Date();
						long endTime = nowTime.getTime();
						// 在后台超过30秒后，手势验证
						BigDecimal timebg = new BigDecimal(endTime).subtract(new BigDecimal(backgroundTime));
						if (timebg.doubleValue() >=30000.00) {
							if (isGestureOpen(activity)) {
								Intent intent = new Intent(activity,GestureVerifyActivity.class);
								// NEW_TASK is needed because startActivity is called on the
								// Application, not on an activity; CLEAR_TOP brings back an
								// existing gesture screen instead of stacking a second one.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

							}
						} else {
							backgroundTime = -1;
						}
					}
				} else {
					if (-2 == backgroundTime) {
						if (isGestureOpen(activity)) {

						}
					}
					// Another activity was already started, so moving between screens only resets
					// the timer.
					backgroundTime = -1;
				}
				// The count is raised after the checks so that the zero test above sees the value
				// before this activity started.
				activeCount++;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				LogUtils.debug("ActLifecycleCallbacks","onActivitySaveInstanceState()");
				ActivityTraceLogger.trace(activity,"onActivitySaveInstanceState() -- " + activity.getLocalClassName(),"");
			}

			@Override
			public void onActivityResumed(Activity activity) {
				LogUtils.debug("ActLifecycleCallbacks","onActivityResumed()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityResumed() -- " + activity.getLocalClassName(),"");
			}

			@Override
			public void onActivityPaused(Activity activity) {
				LogUtils.debug("ActLifecycleCallbacks","onActivityPaused()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityPaused() -- " + activity.getLocalClassName(),"");
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				DialogUtils2.dismissDialog();
				LogUtils.debug("ActLifecycleCallbacks","onActivityDestroyed()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityDestroyed() -- " + activity.getLocalClassName(),"");
				// A destroy while no activity is started puts the timer back to -2, so the next
				// start opens no gesture check.
				if (activeCount == 0) {
					Log.d("ActLifecycleCallbacks", ">>>>>>>>>>>>进程清理  lifecycle");
					ActivityTraceLogger.trace(activity,">>>>>>>>>>>>进程清理  lifecycle","");
					backgroundTime = -2;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				LogUtils.debug("ActLifecycleCallbacks","onActivityCreated()" + activity.getLocalClassName());
				ActivityTraceLogger.trace(activity,"onActivityCreated() -- " + activity.getLocalClassName(),"");

			}
		});
	}
	/**
	 * multidex支持
	 * @param base
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Loads the secondary dex files before any class in them is used.
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * Reads the gesture switch from the OPEN_GESTRUE preferences and gives false when it was never
	 * set.
	 */
	private boolean isGestureOpen(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences("OPEN_GESTRUE",MODE_PRIVATE);
		return sp.getBoolean("OpenGesture", false);
	}


	/**
	 * Looks up this process id among the running app processes and gives that process's name, or
	 * null when no entry matches.
	 */
	public static String getProcessName(Context cxt) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	/**
	 * Shows msg, then opens the login screen in a new task that clears the back stack, with
	 * isLogoff set to true.
	 */
	public void logout(String msg){
		ToastUtils.showLongToast(getApplicationContext(),msg);
		Intent intent = new Intent(getApplicationContext(),MyLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("isLogoff",true);
		startActivity(intent);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes each registered activity and skips null entries, then kills this process, so code
	 * after this call does not run.
	 */
	public void exitApp() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		// 杀死该application所在的进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 推送ID
	 */
	private String pushRegId;

	/**
	 * 推送alias
	 */
	private String pushAlias;

	public String getPushRegId() {
		return pushRegId;
	}

	public void setPushRegId(String pushRegId) {
		this.pushRegId = pushRegId;
	}

	public String getPushAlias() {
		return pushAlias;
	}

	public void setPushAlias(String pushAlias) {
		this.pushAlias = pushAlias;
	}

	/**
	 * Replaces all eight user fields together and passes the user id to the crash reporter, so
	 * later reports carry it.
	 */
	public static void setUserInfo(String userId, String userAccount,
			String companyCode, String companyName, String companyId,
			String serverUrl, String orgId, String deviceToken) {
		WiseApplication.userId = userId;
		WiseApplication.userAccount = userAccount;
		WiseApplication.companyCode = companyCode;
		WiseApplication.companyName = companyName;
		WiseApplication.companyId = companyId;
		WiseApplication.serverUrl = serverUrl;
		WiseApplication.orgId = orgId;
		WiseApplication.deviceToken = deviceToken;
		//UserId
		CrashReport.setUserId(userId);
	}

	/**
	 * Replaces the version fields and both tokens together.
	 */
	public static void setServerConfig(String appCode, String appVersion,
			String appBuild, String appVersionName, String sessionToken,
			String refreshToken) {
		WiseApplication.appCode = appCode;
		WiseApplication.appVersion = appVersion;
		WiseApplication.appBuild = appBuild;
		WiseApplication.appVersionName = appVersionName;
		WiseApplication.sessionToken = sessionToken;
		WiseApplication.refreshToken = refreshToken;
	}
	/**
	 * Creates two of the three stores directly; the new-server store stays lazy. It also loads the
	 * notification sound from raw resources into player.
	 */
	private void initStores() {
		pushMsgPrefs = new DraftStore(this, "push_msg_sp");
		privateUrlPrefs = new DraftStore(this, "privateCloudUrlParam");
		player=MediaPlayer.create(this, R.raw.office);
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * A null user id is stored back as an empty string, so later reads are empty as well.
	 */
	public static String getUserId() {
		if(userId==null){
			userId = "";
		}
		return userId;
	}

	public static String getUserAccount() {
		return userAccount;
	}

	public static String getCompanyCode() {
		return companyCode;
	}

	public static String getCompanyName() {
		return companyName;
	}

	public static String getDeviceToken() {
		return deviceToken;
	}

	public static String getCompanyId() {
		return companyId;
	}

	public static void setDeviceToken(String deviceToken) {
		WiseApplication.deviceToken = deviceToken;
	}

	public static String getOrgId() {
		return orgId;
	}

	public static void setServerUrl(String serverUrl) {
		WiseApplication.serverUrl = serverUrl;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static String getAppCode() {
		return appCode;
	}

	public static String getAppVersion() {
		return appVersionName;
	}

	public static String getAppBuild() {
		return appBuild;
	}

	public static String getSessionToken() {
		return sessionToken;
	}

	public static String getRefreshToken() {
		return refreshToken;
	}

	public static boolean isGestureVerified() {
		return gestureVerified;
	}

	public static void setGestureVerified(boolean gestureVerified) {
		WiseApplication.gestureVerified = gestureVerified;
	}

	public static List<MobileNavMenu> getPrimaryNavMenus() {
		return primaryNavMenus;
	}

	public static void setPrimaryNavMenus(List<MobileNavMenu> primaryNavMenus) {
		WiseApplication.primaryNavMenus = primaryNavMenus;
	}

	public static List<MobileNavMenu> getNavMenus() {
		return navMenus;
	}

	public static void setNavMenus(List<MobileNavMenu> navMenus) {
		WiseApplication.navMenus = navMenus;
	}

	public static String getMessageTag() {
		return messageTag;
	}

	/**
	 * Stores the tag, then sends the MESSAGE_TAG_UPDATE broadcast. A null context falls back to
	 * the application instance, which needs onCreate to have run.
	 */
	public static void setMessageTag(Context context, String messageTag) {
		WiseApplication.messageTag = messageTag;

		Intent msgTagUpdate = new Intent();
		msgTagUpdate.setAction("MESSAGE_TAG_UPDATE");
		if(context == null) {
			instance.sendBroadcast(msgTagUpdate);
		} else {
			context.sendBroadcast(msgTagUpdate);
		}
	}

	public static int getUnreadCount() {
		return unreadCount;
	}

	public static void setUnreadCount(Context context, int unreadCount) {
		WiseApplication.unreadCount = unreadCount;
	}

	public static boolean isPushEnabled() {
		return pushEnabled;
	}

	public static void setPushEnabled(Context context, boolean pushEnabled) {
		WiseApplication.pushEnabled = pushEnabled;
	}

	public static List<MobileNavMenu> getExtraNavMenus() {
		return extraNavMenus;
	}

	public static void setExtraNavMenus(List<MobileNavMenu> extraNavMenus) {
		WiseApplication.extraNavMenus = extraNavMenus;
	}

	public static String getCurrentModule() {
		return currentModule;
	}

	public static void setCurrentModule(String currentModule) {
		WiseApplication.currentModule = currentModule;
	}

	/**
	 * 调试模式
	 * @return
	 */
	public static boolean isDebugMode() {
		return debugMode;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	private RongIM.LocationProvider.LocationCallback locationCallback;

	public RongIM.LocationProvider.LocationCallback getLocationCallback() {
		return locationCallback;
	}

	public void setLocationCallback(RongIM.LocationProvider.LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
	}

	public void setSearchKeyword(String searchKeyword) {
		WiseApplication.searchKeyword = searchKeyword;
	}

	/**
	 * The fields are static, so the last notice set here is shared across the app and read by the
	 * static getters below.
	 */
	public void setPendingNotice(String pendingTitle, String pendingBody){
		this.pendingTitle = pendingTitle;
		this.pendingBody = pendingBody;
	}
	public static  String getPendingTitle(){

		return pendingTitle;
	}
	public static  String getPendingBody(){
		return pendingBody;
	}


	public void setCurrentPath(String path) {
		currentPath = path;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	/**
	 * 是否横屏
	 */
	public static void setLandscape(boolean landscape) {
		WiseApplication.landscape = landscape;
	}

	public static boolean isLandscape() {
		return landscape;
	}


	/**
	 * 设置是否存在用户设置的服务器地址
	 * @param flag
	 */
	public static void setUserSetting(boolean flag, String serverUrlCached) {
		// A null or empty address here makes getServerUrlCached work out the address again on its
		// next call.
		hasUserSetting = flag;
		cachedServerUrl = serverUrlCached;
	}

	public static boolean hasUserSetting() {
		return hasUserSetting;
	}

	/**
	 * 获取服务器地址
	 * @return
	 */
	public static String getServerUrlCached() {
		// The address is worked out only when nothing is cached, either null or empty, so a cached
		// value stays until setUserSetting replaces it.
		if(cachedServerUrl == null || "".equals(cachedServerUrl)) {
			cachedServerUrl = resolveServerUrl();
		}
		return cachedServerUrl;
	}

	/**
	 * Starts from baseUrl. In debug mode it uses the address from the new-server store, otherwise
	 * the private cloud address; whatever the store gives is returned as is, and baseUrl is kept
	 * only if the store is null. It goes through instance, so onCreate must have run.
	 */
	public static String resolveServerUrl() {
		String serverUrl = getBaseUrl();
		if(isDebugMode()) {
			DraftStore tempPrefs = instance.getNewServerUrlPrefs();
			if(tempPrefs != null) {
				serverUrl = tempPrefs.getNewServerUrl();
			}
		} else {
			DraftStore privateUrlPrefs = instance.getPrivateUrlPrefs();
			if(privateUrlPrefs != null) {
				serverUrl = privateUrlPrefs.getPrivateCloudUrl();
			}
		}

		return serverUrl;
	}

	/**
	 * 设置消息通知
	 * @param msgNotify
	 */
	public void setMessageNotify(boolean msgNotify) {
		messageNotify = msgNotify;
	}

	public static boolean isMessageNotify() {
		return messageNotify;
	}

	/**
	 * Keeps the given map itself rather than a copy of it.
	 */
	public static void setLanguageMap(Map<String, String> languageMap) {
		WiseApplication.languageMap = languageMap;
	}

	public static Map<String, String> getLanguageMap() {
		return languageMap;
	}

	/**
	 * 多语言（完整内容）
	 * @param languageBeans
	 */

	public static void setLanguageBeans(List<MultiLanguageBean> languageBeans) {
		// Keeps the given list itself, so later changes made through it are seen by
		// getLanguageBeans.
		WiseApplication.languageBeans = languageBeans;
	}
	public static List<MultiLanguageBean> getLanguageBeans() {
		return languageBeans;
	}

	/**
	 * 智能AI开关
	 * @param aiEnabled
	 */
	public static void setAiEnabled(boolean aiEnabled) {
		WiseApplication.aiEnabled = aiEnabled;
	}

	public static List<MobilePanelMenu> getPanelMenus() {
		return panelMenus;
	}

	/**
	 * 是否使用新版首页（登录时服务器返回useNewLayout）
	 */
	public static void setUseNewLayout(boolean useNewLayout) {
		WiseApplication.useNewLayout = useNewLayout;
	}

	public static boolean isUseNewLayout() {
		return useNewLayout;
	}

	public static void setPanelMenus(List<MobilePanelMenu> panelMenus) {
		WiseApplication.panelMenus = panelMenus;
	}

	public static boolean isLocationEnabled() {
		return locationEnabled;
	}

	public static void setLocationEnabled(boolean locationEnabled) {
		WiseApplication.locationEnabled = locationEnabled;
	}

	public static void setCompactMode(boolean flag) {
		WiseApplication.compactMode = flag;
	}

	public static boolean isCompactMode() {
		return WiseApplication.compactMode;
	}

	public static String getLastLogin() {
		return lastLogin;
	}

	public static void setLastLogin(String lastLogin) {
		WiseApplication.lastLogin = lastLogin;
	}

	public boolean pushSwitchOn = false;

	public boolean recording = false;

	public boolean online = false;


	/** 当前用户的金币余额（金币打赏后由服务器的最新值更新） */
	private static String userGoldValue;

	public static String getUserGoldValue() {
		return userGoldValue;
	}

	public static void setUserGoldValue(String userGoldValue) {
		WiseApplication.userGoldValue = userGoldValue;
	}
}
