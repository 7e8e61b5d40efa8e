package com.velnorel.privatization;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.HomePageFragment;
import com.velnorel.privatization.activity.common.HomePagerSettingActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.AbstractHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Base of the app's tests: a fresh stub CRM server for each test, the app's server-address setting
 * pointed at it, and helpers to wait for the app's HTTP answers and to log in through the real screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The seed's user (stubs/server-data/seed/core.json). */
	protected static final String ACCOUNT = "13800000001";
	protected static final String PASSWORD = "admin123";

	protected CrmStubServer server;

	@Before
	public void startServer() throws Exception {
		server = new CrmStubServer(0).start();
		WiseApplication.getInstance().getPrivateUrlPrefs().setPrivateCloudUrl(server.url());
		WiseApplication.setUserSetting(false, null);
		// loopj shares one HttpContext among its parallel requests; on this host's httpclient 4.5 the
		// proxy-auth step and the user-token lookup read "the" connection from it and can take another
		// request's released one ("Connection has been shut down"), failing the request. Android's own
		// httpclient reads neither; there is no proxy and no per-user connection state here.
		AbstractHttpClient http = (AbstractHttpClient) ((AsyncHttpClient) ReflectionHelpers
				.getStaticField(HttpUtils.class, "client")).getHttpClient();
		http.removeRequestInterceptorByClass(RequestProxyAuthentication.class);
		http.setUserTokenHandler(context -> null);
		// As on a phone, the public folders (DCIM) lie in the external storage that the app's
		// FileProvider shares; Robolectric keeps them apart.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// FileProvider keeps its folders from the first test; each test has folders of its own.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// The log-in button ignores a second tap within 5 s, counted in a static field.
		ReflectionHelpers.setStaticField(MyLoginActivity.class, "lastClick_time", 0L);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive on it). */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The log-in screen as the launcher starts it. */
	protected static MyLoginActivity openLoginScreen() {
		return Robolectric.buildActivity(MyLoginActivity.class).setup().get();
	}

	/**
	 * Types the account and password, ticks the agreement and taps log in. Each log-in starts afresh: a screen opened
	 * after a log-in first logs in by itself with the saved account (AccountStore's auto-login), which a user waits
	 * out till it has started the home shell or, refused, shown a toast (its loading dialog is shared: other screens'
	 * answers close it too); the log-in button ignores a second tap within 5 s (a static field); the screens started before
	 * are passed over.
	 */
	protected static void submitLogin(MyLoginActivity activity, String account, String password) {
		if (new AccountStore(activity).isAutoLogin()) {
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication())
					.getShownToasts().stream().anyMatch(t -> ReflectionHelpers.getField(t, "mContext") == activity), 20000);
		}
		ReflectionHelpers.setStaticField(MyLoginActivity.class, "lastClick_time", 0L);
		shadowOf(activity).clearNextStartedActivities();
		((EditText) activity.findViewById(R.id.mylogin_activity_login_edit_account)).setText(account);
		((EditText) activity.findViewById(R.id.mylogin_activity_login_edit_pwd)).setText(password);
		tap(activity.findViewById(R.id.gth_login_user_service_agreement_agree_iv));
		tap(activity.findViewById(R.id.mylogin_activity_login_btn_login));
	}

	/** Logs in as the seed's user and returns the intent of the screen the app went on to. */
	protected static Intent logIn() {
		final MyLoginActivity activity = openLoginScreen();
		submitLogin(activity, ACCOUNT, PASSWORD);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps a view as a finger does: fails unless it is shown (visible up to its window) with a width and a height. */
	protected static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		String name = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
		assertTrue(name + " is not shown", view.isShown());
		assertTrue(name + " measures " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
		view.performClick();
	}

	/** A finger pulls the list down from its top and lets go; the list library reloads two seconds later. */
	protected static void pullDown(ListView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 320; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 100, 320, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	/**
	 * Taps a list's filter button and returns the input of the pop-up's field with this label, once the pop-up
	 * shows it (the fields are the server's answer of their own).
	 */
	protected static TextView filterInput(View filterButton, String label) {
		tap(filterButton);
		Predicate<View> labelled = v -> v instanceof TextView && label.equals(((TextView) v).getText().toString());
		waitFor(() -> find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), labelled) != null, 20000);
		View labelView = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), labelled);
		return (TextView) ((View) labelView.getParent()).findViewById(R.id.generic_filter_activity_text_type_area_et);
	}

	/**
	 * Touches the lookup field under this label in a list's filter pop-up, picks this choice in the picker it opens
	 * (once the picker lists this many records) and hands it back to the list's screen; returns the field's input.
	 */
	protected static TextView pickInFilter(Activity host, View popup, String label, String choice, int listed) {
		View labelView = find(popup, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
		TextView input = (TextView) ((View) labelView.getParent()).findViewById(R.id.generic_filter_activity_text_type_area_et);
		long now = SystemClock.uptimeMillis();
		input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent pickerIntent = shadowOf(host).getNextStartedActivityForResult().intent;
		LookupEntityListActivity picker = start(LookupEntityListActivity.class, pickerIntent);
		ListView records = (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ListView);
		waitFor(() -> records.getAdapter().getCount() == listed, 20000);
		int i = 0;
		while (!choice.equals(records.getAdapter().getItem(i))) {
			i++;
		}
		tapRow(records, i);
		shadowOf(host).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return input;
	}

	/** Taps the row at this position (headers counted) of a list, as it stands on screen. */
	protected static void tapRow(AdapterView<?> list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " is not on screen", row != null);
		if (row.hasOnClickListeners()) {
			tap(row);
			return;
		}
		assertTrue("row " + position + " is not shown", row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
		// a finger on a disabled row (a list's separator) does nothing
		if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
	}

	/** Taps the entry showing this text in the pop-up list shown last, scrolled to it. */
	protected static void tapPopupItem(String text) {
		ListView list = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.setSelection(i);
				tapRow(list, i);
				return;
			}
		}
		fail("no " + text + " in the pop-up");
	}

	/** The first view under view (itself included, depth first) that passes the test, or null. */
	protected static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the cell of the home page's menu grid that shows this label (or has this name), once the grid is shown. */
	protected static void tapHomeMenu(MainGroupActivity home, String menu) {
		waitFor(() -> home.findViewById(R.id.home_page_individualization_layout_gridview) != null, 20000);
		GridView grid = (GridView) home.findViewById(R.id.home_page_individualization_layout_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			MobileNavMenu m = (MobileNavMenu) grid.getAdapter().getItem(i);
			if (menu.equals(m.getMenuLabel()) || menu.equals(m.getMenuName())) {
				tapRow(grid, i);
				return;
			}
		}
		fail("no menu " + menu);
	}

	/** The intent of the next screen of this type that the activity starts (other starts, as permission requests, are passed over). */
	protected static Intent started(Activity from, Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;) {
				found[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	/** The device stands in Shanghai, near the seed's accounts (the location stand-in's last known place), location allowed. */
	protected static void locatedInShanghai() {
		locatedAt(null, 31.23, 121.47);
	}

	/** The device's location fix (location allowed) is at this address. */
	protected static void locatedAt(String address, double latitude, double longitude) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		BDLocation here = new BDLocation();
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAddrStr(address);
		LocationClient.setLastKnownLocation(here);
	}

	/** Adds the menus of these labels (or names) to the home page's menus in one visit of its settings, opened from the grid's "custom" cell. */
	protected static void addHomeMenu(MainGroupActivity home, String... menus) {
		tapHomeMenu(home, LocaleStrings.get("individualization"));
		Intent settingsIntent = started(home, HomePagerSettingActivity.class);
		HomePagerSettingActivity settings = start(HomePagerSettingActivity.class, settingsIntent);
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		for (String menu : menus) {
			int i = 0;
			for (MobileNavMenu m; !menu.equals((m = (MobileNavMenu) list.getAdapter().getItem(i)).getMenuLabel())
					&& !menu.equals(m.getMenuName());) {
				i++;
			}
			list.setSelection(i); // scrolled to, as a finger does
			tapRow(list, i);
		}
		tap(settings.findViewById(R.id.custom_add_filter_items_activity_save_btn));
		shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
	}

	/** The follow-up list as the home page's "Activity" menu opens it, once it shows its rows. */
	protected static MainWorkActivity openFollowUps(MainGroupActivity home) {
		tapHomeMenu(home, LocaleStrings.getString("activity"));
		MainWorkActivity work = start(MainWorkActivity.class, started(home, MainWorkActivity.class));
		ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		waitFor(() -> events.getAdapter() != null
				&& events.getAdapter().getCount() > events.getHeaderViewsCount() + events.getFooterViewsCount(), 20000);
		return work;
	}

	/** The list of a custom entity's module (Orders, Quotes, Clients), from its home page menu once added in the settings. */
	protected static CustomizeActivity openModule(MainGroupActivity home, String menu) {
		addHomeMenu(home, menu);
		tapHomeMenu(home, menu);
		return start(CustomizeActivity.class, started(home, CustomizeActivity.class));
	}

	/** Taps a module list's add button once the list holds the user's create right (it asks the server): the new form's intent. */
	protected static Intent tapModuleAdd(CustomizeActivity module) {
		Fragment list = module.getSupportFragmentManager().findFragmentById(R.id.customize_activity_fl);
		waitFor(() -> ReflectionHelpers.<Boolean>getField(list, "hasCreatePrivilege"), 20000);
		tap(module.findViewById(R.id.customizable_list_fgmt_add_btn));
		return started(module, GenericActivity.class);
	}

	/** The home shell of the classic home page (the company's useNewLayout off), its counts shown and its create rights in (answers of their own). */
	protected MainGroupActivity openClassicHome() {
		Data.find(server.data.list("companies"), "code", "demo").put("useNewLayout", 0);
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		TextView count = (TextView) home.findViewById(R.id.homepage_fragment_new_account_count);
		Object page = home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomePageFragment).findFirst().get();
		waitFor(() -> count.getText().length() > 0 && ReflectionHelpers.<Boolean>getField(page, "hasAccountPrivilege"), 20000);
		return home;
	}

	/** The entry of this label in the pop-up list that a tap on this add button shows once its types are in. */
	protected static void tapAddMenu(View add, String label) {
		waitFor(() -> {
			tap(add);
			ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
			return popup != null && popup.getListView().getAdapter().getCount() > 0;
		}, 20000);
		ListView types = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			if (label.equals(types.getAdapter().getItem(i))) {
				types.setSelection(i);
				tapRow(types, i);
				return;
			}
		}
		throw new AssertionError("no " + label + " in the add menu");
	}

	/** The form of a new follow-up of this type (its word in the menu) that the follow-up list's new button opens, as Android started it (to be destroyed once finished, as Android does: its place is static). */
	protected static ActivityController<EventActivity> newFollowUpForm(MainWorkActivity work, String type) {
		tap(work.findViewById(R.id.event_list_inform_add_img));
		tapPopupItem(type);
		return Robolectric.buildActivity(EventActivity.class, started(work, EventActivity.class)).setup();
	}

	/** Taps a place (a page's or a row's): the last line of the map screen it opens, its coordinates. */
	protected static String mapOf(Activity from, View place) {
		tap(place);
		ShowAddressOnMapActivity map = start(ShowAddressOnMapActivity.class, started(from, ShowAddressOnMapActivity.class));
		String shown = ((TextView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		return shown.substring(shown.lastIndexOf('\n') + 1);
	}

	/** A report form first asks for the user's superior, its default approver: an approver picked before that answer is lost. */
	protected static void waitForApproverAnswer(Activity form, String type) {
		waitFor(() -> !type.endsWith("report") || ReflectionHelpers.getField(form, "reportApproverId") != null, 20000);
	}

	/** The position of the row whose item holds this value under this key in a list, or -1. */
	protected static int positionOf(ListView list, String key, Object value) {
		for (int row = list.getHeaderViewsCount(); row < list.getAdapter().getCount() - list.getFooterViewsCount(); row++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(row)).get(key))) {
				return row;
			}
		}
		return -1;
	}

	/** The row whose item holds this value under this key in a list, scrolled to as a finger does. */
	protected static View rowWith(ListView list, String key, Object value) {
		int row = positionOf(list, key, value);
		list.setSelection(row);
		shadowOf(list).populateItems();
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** The editor that the page of the follow-up with this content opens from More -> Edit (once it has the edit right, its own answer), as Android started it. */
	protected static ActivityController<EventEditActivity> openEditor(EventViewGraphActivity page, String content) {
		TextView shown = (TextView) page.findViewById(R.id.event_phone_tvContent);
		waitFor(() -> content.equals(shown.getText().toString()) && (Boolean) ReflectionHelpers.getField(page, "canWrite"), 20000);
		tap(page.findViewById(R.id.event_viewgraph_more_bg_lay));
		tapPopupItem(LocaleStrings.get("edit"));
		return Robolectric.buildActivity(EventEditActivity.class, started(page, EventEditActivity.class)).setup();
	}

	/** A custom entity's record page, as its row (showing the name) in the module list opens it. */
	protected static GenericHomePageActivity openRecordPage(MainGroupActivity home, String menu, String name) {
		CustomizeActivity module = openModule(home, menu);
		ListView list = (ListView) module.findViewById(R.id.customizable_list_fgmt_xlistview);
		Predicate<View> named = v -> v instanceof TextView && name.equals(((TextView) v).getText().toString());
		waitFor(() -> list.getAdapter() != null && find(list, named) != null, 20000);
		int row = 0;
		while (find(list.getChildAt(row), named) == null) {
			row++;
		}
		tapRow(list, list.getFirstVisiblePosition() + row);
		return start(GenericHomePageActivity.class, started(module, GenericHomePageActivity.class));
	}

	/** Starts the activity of an intent the app built, as Android would. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
