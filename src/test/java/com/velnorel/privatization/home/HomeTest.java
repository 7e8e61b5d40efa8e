/*
 * Drives the app end to end under Robolectric against an in-process stub server, from log-in into
 * the home shell and on to the screens it opens. Each test seeds or edits records in
 * `server.data`, opens a screen through the same taps a user makes, and then checks both the views
 * and the stub's stored state. Robolectric does not pass results or started activities along on
 * its own, so the tests do it themselves. They read the next started intent from the shadow, start
 * that activity from it, and hand results back with `receiveResult`. Work that finishes later,
 * such as network answers or charts drawn on arrival, is awaited with `waitFor` polling up to
 * twenty seconds before anything is asserted.
 */
package com.velnorel.privatization.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.velnorel.privatization.activity.common.AccountContactNewListFragment;
import com.velnorel.privatization.activity.common.ApprovalFragment;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.EditPersonalInformationActivity;
import com.velnorel.privatization.activity.common.HomePageFragment;
import com.velnorel.privatization.activity.crm.ZxingQRcodeScanActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.common.FileActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.common.NewHomePageFragment;
import com.velnorel.privatization.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.privatization.activity.crm.event.CalendarEventActivity;
import com.velnorel.privatization.activity.statisticanalysis.chart.ChartViewFullScreenActivity;
import com.velnorel.stubserver.Data;
import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.ExchangeMsgActivity;
import com.velnorel.privatization.activity.common.HomePagerSettingActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.common.UpdatePasswordActivity;
import com.velnorel.privatization.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.utils.CalendarDateUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Map;

/**
 * The home area: home-page menu settings, the password change, the confirmation of a web log-in
 * scanned from the app, and the approval of a gold exchange — each from log-in against the stub server.
 */
public class HomeTest extends AppTestBase {

	/**
	 * Prefix the home page treats as a web log-in code; tests append the key of an entry in the
	 * stub's `qrLogins` map, or a key that is not there.
	 */
	private static final String QR_CODE = "acmedesk://login/";

	/**
	 * Reads a view's text by id; it fails with a cast error if the id is not a `TextView`, so it
	 * is only used on labels and edit fields.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The stub's stored record for the user every test logs in as, read directly so tests can
	 * check what the server kept, not what the screen shows.
	 */
	private Map<String, Object> seedUser() {
		return server.data.user("027-0000000001");
	}

	// ---- the home page ----

	/** The home shell the log-in goes on to, with the home page it shows. */
	private MainGroupActivity openHome() {
		return start(MainGroupActivity.class, logIn());
	}

	/** The first view under root showing exactly this text, or null. */
	private static TextView findText(View root, String text) {
		// Depth-first and pre-order: a node is checked before its children, and children are
		// checked in index order, so the first match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null also comes back for views not attached yet, which is why callers poll with
		// `waitFor` before they dereference the result.
		return null;
	}

	/**
	 * Collects every view of the type in pre-order into the given list and returns that same list,
	 * so callers can write `findAll(...).get(0)`.
	 */
	private static <T extends View> List<T> findAll(View root, Class<T> type, List<T> into) {
		if (type.isInstance(root)) {
			into.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				findAll(((ViewGroup) root).getChildAt(i), type, into);
			}
		}
		return into;
	}

	private static View root(Activity a) {
		// Searching from the decor view covers the whole window, including fragment views that
		// `findViewById` on a nested container might not reach.
		return a.getWindow().getDecorView();
	}

	/** The number a home-page component shows, found by the component's name. */
	private static String numberOf(Activity home, String componentName) {
		// Finds the component by its visible name. The count is then looked up inside the name's
		// parent, which assumes the name and its number share one container; if the name is absent
		// this throws, so callers wait for it first.
		TextView name = findText(root(home), componentName);
		return ((TextView) ((View) name.getParent()).findViewById(R.id.home_page_component_layout_number_count))
				.getText().toString();
	}

	/** The menu grid of the home page's "customize" component. */
	private static GridView menuGrid(Activity home) {
		// This is null until the home fragment has inflated the component, hence the
		// `menuGrid(home) != null` waits before any use.
		return (GridView) home.findViewById(R.id.home_page_individualization_layout_gridview);
	}

	private static List<String> gridLabels(GridView grid) {
		List<String> labels = new ArrayList<String>();
		// Reads labels from the adapter, not from the cells, so cells that are scrolled out or not
		// yet laid out still count. Every item must be a `MobileNavMenu`, or the cast fails.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add(((MobileNavMenu) grid.getAdapter().getItem(i)).getMenuLabel());
		}
		return labels;
	}

	/** Taps the grid cell of a menu as the user would. */
	private static void tapMenu(GridView grid, String label) {
		// The position comes from the adapter labels, so the tap lands on the cell holding that
		// menu, wherever the server placed it.
		int position = gridLabels(grid).indexOf(label);
		tapRow(grid, position);
	}

	@Test
	public void theHomePageShowsThePanelWithCountsFromTheRecords() {
		// Adds one unfinished follow-up owned by the logged-in user. The expected counts below are
		// worked out from all stub records, seed data included, so they still hold if the seed
		// changes.
		server.data.insert("Activity", CrmStubServer.map("content", "Send the price list", "systemTypeCode", "1",
				"finished", "0", "owningUser", "027-0000000001", "createdOn", Data.now()));
		final MainGroupActivity home = openHome();
		// With the company's default settings, the shell's content area holds the new home layout.
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_group_activity_content)
				instanceof NewHomePageFragment);
		assertEquals("My workbench", text(home, R.id.new_homepage_fragment_check_content_tv));

		long open = 0;
		long mine = 0;
		for (Map<String, Object> a : server.data.records("Activity")) {
			// A missing `finished` value becomes "null". It is then neither "0" nor "1": such a
			// record is left out of the open count but counted in "mine" when the owner matches.
			boolean finished = "1".equals(String.valueOf(a.get("finished")));
			// follow-ups: not tasks (4) nor reports (6) and the like
			open += "0".equals(String.valueOf(a.get("finished")))
					&& !"3456".contains(String.valueOf(a.get("systemTypeCode"))) ? 1 : 0;
			// Example: the record inserted above has finished "0" and type "1", which is not in
			// "3456", and it is owned by the seed user, so it adds one to both counters. A type
			// "4" record adds only to `mine`.
			mine += !finished && "027-0000000001".equals(a.get("owningUser")) ? 1 : 0;
		}
		final String openCount = String.valueOf(open);
		// The name check comes first because `numberOf` throws while the component is not drawn.
		// The counts arrive later from the server, so both are polled.
		waitFor(() -> findText(root(home), "Open follow-ups") != null
				&& openCount.equals(numberOf(home, "Open follow-ups")), 20000);
		final String mineCount = String.valueOf(mine);
		waitFor(() -> mineCount.equals(numberOf(home, "My to-dos")), 20000);
		// The customer tile shows every stub account, not only the user's own. It is read right
		// after the waits, because the earlier answers imply the page has loaded.
		assertEquals(String.valueOf(server.data.records("Account").size()), numberOf(home, "Customers"));
		// without saved menus the customize component offers customers, follow-ups and itself
		assertEquals(Arrays.asList(LocaleStrings.getString("account"), LocaleStrings.getString("activity"),
				LocaleStrings.getString("individualization")), gridLabels(menuGrid(home)));
	}

	@Test
	public void theOpenFollowUpsTileCountsTheFollowUpsItsListShows() {
		final MainGroupActivity home = openHome();
		// Waiting for a non-zero count makes sure the list opened next has rows to compare
		// against.
		waitFor(() -> findText(root(home), "Open follow-ups") != null && !"0".equals(numberOf(home, "Open follow-ups")), 20000);
		String count = numberOf(home, "Open follow-ups");
		// The tap goes to the label's parent, the component container that reacts to taps, not to
		// the label itself.
		tap((View) findText(root(home), "Open follow-ups").getParent());
		MainWorkActivity work = start(MainWorkActivity.class, shadowOf(home).getNextStartedActivity());
		ListView list = (ListView) work.findViewById(R.id.event_list_information_lv);
		// Header and footer rows are adapter items too, so the wait is for more items than those
		// before any data row counts.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount(), 20000);
		// The data row count, adapter size minus headers and footers, must equal the number the
		// tile showed.
		assertEquals(count, String.valueOf(list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()));
	}

	@Test
	public void theHomeCalendarListsTodaysEventsAndItsViewMoreOpensTheCalendar() {
		// Only the first event is dated today. The second, fixed in the past, checks that the home
		// calendar filters by day and does not just list open events.
		server.data.insert("Activity", CrmStubServer.map("content", "Demo for Beacon", "systemTypeCode", "2", "finished", "0",
				"beginTime", CalendarDateUtils.getTodayString(false) + " 15:00:00", "owningUser", "027-0000000001"));
		server.data.insert("Activity", CrmStubServer.map("content", "Not today", "systemTypeCode", "2", "finished", "0",
				"beginTime", "2020-01-01 15:00:00", "owningUser", "027-0000000001"));
		final MainGroupActivity home = openHome();
		waitFor(() -> home.findViewById(R.id.calendar_event_week_view_listview) != null
				&& findText(home.findViewById(R.id.calendar_event_week_view_listview), "Demo for Beacon") != null, 20000);
		// Searched over the whole window, so the past event must appear nowhere on the page, not
		// only in the week list.
		assertNull(findText(root(home), "Not today"));
		tap(home.findViewById(R.id.calendar_event_week_view_more_layout));
		// Tapping the "more" layout must start the full calendar screen.
		started(home, CalendarEventActivity.class);
	}

	@Test
	public void withoutTheNewLayoutTheHomePageShowsThisWeeksCounts() {
		// Switching this flag off on the stub's company record makes the shell show the older home
		// fragment, checked just below.
		Data.find(server.data.list("companies"), "code", "demo").put("useNewLayout", 0);
		server.data.insert("Account", CrmStubServer.map("accountName", "Week Co", "owningUser", "027-0000000001",
				"createdOn", Data.now()));
		final MainGroupActivity home = openHome();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_group_activity_content)
				instanceof HomePageFragment);

		// The count view starts empty and is filled when the server answers, so the test waits for
		// any text before it checks the value.
		waitFor(() -> !"".equals(text(home, R.id.homepage_fragment_new_account_count)), 20000);
		// One account is expected: the one inserted above with today's creation time. Seed
		// accounts are expected not to fall in this week's count.
		assertEquals("1", text(home, R.id.homepage_fragment_new_account_count));
	}

	@Test
	public void aMenuTapOpensItsModule() {
		final MainGroupActivity home = openHome();
		waitFor(() -> menuGrid(home) != null, 20000);
		tapMenu(menuGrid(home), LocaleStrings.getString("activity"));

		// `getNextStartedActivity` consumes the intent, so a second call would return the next one
		// or null.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MainWorkActivity.class.getName(), next.getComponent().getClassName());
		// The work screen picks which fragment to host from this string extra.
		assertEquals("EventListInformation", next.getStringExtra("fragment"));

		final MainWorkActivity work = start(MainWorkActivity.class, next);
		final android.widget.ListView events = (android.widget.ListView) work.findViewById(R.id.event_list_information_lv);
		// Waits until the event list holds a data row beyond headers and footers, showing the
		// hosted fragment loaded its records.
		waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() > events.getHeaderViewsCount()
				+ events.getFooterViewsCount(), 20000);
	}

	@Test
	public void theCustomersMenuOpensTheCustomerListAfterThePrivilegeCheck() {
		final MainGroupActivity home = openHome();
		waitFor(() -> menuGrid(home) != null, 20000);
		tapMenu(menuGrid(home), LocaleStrings.getString("account"));
		// The customer menu checks privileges with the server before it starts anything, so the
		// start is awaited. `peek` leaves the intent in place for the read below.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CRMActivity.class.getName(), next.getComponent().getClassName());
		// These extras tell the CRM screen to open in customer mode with contacts readable, which
		// then decides the fragment it hosts.
		assertEquals("client", next.getStringExtra("flag"));
		assertTrue(next.getBooleanExtra("isReadContact", false));
		CRMActivity crm = start(CRMActivity.class, next);
		assertTrue(crm.getSupportFragmentManager().findFragmentById(R.id.crm_activity_content)
				instanceof AccountContactNewListFragment);
	}

	@Test
	public void theWorkScreenHostsTheFragmentItsCallerAsksFor() {
		MainGroupActivity home = openHome();
		addHomeMenu(home, "Approval");
		tapHomeMenu(home, "Approval");
		MainWorkActivity work = start(MainWorkActivity.class, started(home, MainWorkActivity.class));
		// The work screen must have put the approval fragment into its content container, as its
		// caller asked.
		assertTrue(work.getSupportFragmentManager().findFragmentById(R.id.main_work_activity_content)
				instanceof ApprovalFragment);
	}

	@Test
	public void aModuleComponentOpensItsScreen() {
		final MainGroupActivity home = openHome();
		// Module components are drawn from the server's answer, so the label is awaited before it
		// is tapped.
		waitFor(() -> findText(root(home), "Files") != null, 20000);
		tap((View) findText(root(home), "Files").getParent());

		assertEquals(FileActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeMenusChosenInTheSettingsAreSavedAndShownAgain() {
		final MainGroupActivity home = openHome();
		waitFor(() -> menuGrid(home) != null, 20000);
		tapMenu(menuGrid(home), LocaleStrings.getString("individualization"));
		Intent settingsIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(HomePagerSettingActivity.class.getName(), settingsIntent.getComponent().getClassName());

		HomePagerSettingActivity settings = start(HomePagerSettingActivity.class, settingsIntent);
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		// The item is read before the tap, because adding it reorders the adapter and row 1 then
		// holds something else.
		MobileNavMenu added = (MobileNavMenu) list.getAdapter().getItem(1);
		tapRow(list, 1);
		tap(settings.findViewById(R.id.custom_add_filter_items_activity_save_btn));
		// Hands the settings result back to the home shell as the system would, which makes it
		// rebuild the grid from the returned menus.
		shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

		// The grid is expected to show the added menu, then the customize entry, then a cell with
		// an empty label.
		List<String> expected = Arrays.asList(added.getMenuLabel(), LocaleStrings.getString("individualization"), "");
		assertEquals(expected, gridLabels(menuGrid(home)));

		// the next time the home page is shown, it shows the saved menus
		final MainGroupActivity again = openHome();
		waitFor(() -> menuGrid(again) != null, 20000);
		assertEquals(expected, gridLabels(menuGrid(again)));
	}

	/** The home page's "Customers by tag" chart, once the page has drawn it (each chart is drawn as its answer arrives). */
	private static AAChartView customersByTag(MainGroupActivity home) {
		// The chart is matched by its component id, not its title. Since `waitFor` returns
		// nothing, the view is found a second time once it exists.
		waitFor(() -> find(root(home), v -> v instanceof AAChartView
				&& "hc-0000000008".equals(((AAChartView) v).getComponentId())) != null, 20000);
		return (AAChartView) find(root(home), v -> v instanceof AAChartView
				&& "hc-0000000008".equals(((AAChartView) v).getComponentId()));
	}

	/** Taps the middle of the first bar of a chart. */
	private static void tapFirstBar(AAChartView chart) {
		// Gives the chart a 1000 by 600 size, so the touch at x 10, y 300 lands near the left edge
		// at half height, on the first bar.
		chart.layout(0, 0, 1000, 600);
		// A down event followed by an up event at the same point is a tap. Both are sent to the
		// chart view directly, without going through its parents.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
	}

	@Test
	public void theChartIsDrawnFromTheRecordsAndOpensFullScreen() {
		server.data.insert("Account", CrmStubServer.map("accountName", "Zeta Ltd", "tags", "Zeta-tag",
				"owningUser", "027-0000000001", "createdOn", Data.now()));
		server.data.insert("Account", CrmStubServer.map("accountName", "Zeta Two", "tags", "Zeta-tag",
				"owningUser", "027-0000000001", "createdOn", Data.now()));
		final MainGroupActivity home = openHome();
		AAChartView chart = customersByTag(home);
		// Categories are the tag names, and series 0 holds the customer count for each one at the
		// same index.
		List<String> categories = Arrays.asList(chart.getChartModel().categories);
		int zeta = categories.indexOf("Zeta-tag");
		assertTrue(zeta >= 0);
		// Two accounts are inserted with the same tag, so that tag's bar must be exactly 2.0; the
		// delta of 0 allows no rounding.
		assertEquals(2.0, ((Number) chart.getChartModel().series.get(0).data[zeta]).doubleValue(), 0);

		// The full-screen icon sits in the chart's card, three parents up from the chart view.
		ImageView fullScreen = (ImageView) ((View) chart.getParent().getParent().getParent())
				.findViewById(R.id.new_home_page_chart_layout_full_screen_iv);
		tap(fullScreen);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ChartViewFullScreenActivity.class.getName(), next.getComponent().getClassName());

		ChartViewFullScreenActivity full = start(ChartViewFullScreenActivity.class, next);
		// The full-screen screen is expected to hold one chart, taken as the first found.
		AAChartView big = findAll(root(full), AAChartView.class, new ArrayList<AAChartView>()).get(0);
		// The enlarged chart must carry the same categories in the same order as the home chart.
		assertEquals(categories, Arrays.asList(big.getChartModel().categories));
		assertEquals("Customers by tag", text(full, R.id.home_page_chart_table_title_tv));
	}

	@Test
	public void aTappedBarOpensTheRecordsBehindIt() {
		final MainGroupActivity home = openHome();
		AAChartView chart = customersByTag(home);
		// Category 0 is the first bar, the one `tapFirstBar` touches.
		String firstTag = chart.getChartModel().categories[0];
		tap(((View) chart.getParent().getParent().getParent())
				.findViewById(R.id.new_home_page_chart_layout_full_screen_iv));
		final ChartViewFullScreenActivity full = start(ChartViewFullScreenActivity.class,
				shadowOf(home).getNextStartedActivity());

		AAChartView big = findAll(root(full), AAChartView.class, new ArrayList<AAChartView>()).get(0);
		tapFirstBar(big);
		// The list is opened after the records behind the bar are fetched, so the start is
		// awaited.
		waitFor(() -> shadowOf(full).peekNextStartedActivity() != null, 20000);

		Intent list = shadowOf(full).getNextStartedActivity();
		assertEquals(AccountOrContactListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("Account", list.getStringExtra("entityName"));
		// The filter is the tag in quotes. With a first tag of `T`, the extra is `tags='T'`.
		assertEquals("tags='" + firstTag + "'", list.getStringExtra("homeFilterSql"));

		// back on the chart, the same bar opens its records once more
		tapFirstBar(big);
		waitFor(() -> shadowOf(full).peekNextStartedActivity() != null, 20000);
		Intent again = shadowOf(full).getNextStartedActivity();
		assertEquals(AccountOrContactListActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("tags='" + firstTag + "'", again.getStringExtra("homeFilterSql"));
	}

	/** Touches a chart as a finger does, at this share of its width, scrolled to its top. */
	private static void touchChart(Activity home, View chart, float share) {
		// Asks the scrolling parents to bring the chart's top 100 pixels on screen, then idles the
		// main looper so the scroll is applied before positions are read.
		chart.requestRectangleOnScreen(new Rect(0, 0, chart.getWidth(), 100), true);
		shadowOf(Looper.getMainLooper()).idle();
		Rect shown = new Rect();
		// `getGlobalVisibleRect` returns false when no part of the chart is visible, so the touch
		// below would miss.
		assertTrue(chart.getGlobalVisibleRect(shown));
		// Example: with the chart's visible left edge at 0, a width of 1000 and a share of 0.75, x
		// is 750. The y value is the middle of the part on screen.
		float x = shown.left + share * chart.getWidth();
		// Sent through the activity so the touch passes through every parent, scroll containers
		// included, as a finger's would; the up event is 50 ms after the down event.
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, shown.centerY(), 0));
		home.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, shown.centerY(), 0));
	}

	@Test
	public void theHomeChartAndMenusSpanTheRowAndABarOpensItsRecordsInDrillMode() {
		final MainGroupActivity home = openHome();
		AAChartView chart = customersByTag(home);
		waitFor(() -> menuGrid(home) != null, 20000);
		// The chart's width equals that of the row container four levels up, so it fills the row.
		assertEquals(((View) chart.getParent().getParent().getParent().getParent()).getWidth(), chart.getWidth());
		GridView grid = menuGrid(home);
		// Cells 0 and 2 share a top edge, so the first three menu cells sit in a single row.
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
		// The first menu label must fit on one line at that cell width.
		assertEquals(1, ((TextView) grid.getChildAt(0).findViewById(R.id.sliding_main_gridview_font)).getLineCount());

		// out of drill mode a bar opens nothing
		touchChart(home, chart, 0.75f);
		// Lets any work started by the touch run, so a start that happens late would still be
		// caught by the null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		// Turns on drill mode. The same touch at three quarters of the width is then expected to
		// open records.
		tap(home.findViewById(R.id.new_homepage_fragment_check_data_drilling_btn));
		touchChart(home, chart, 0.75f);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		Intent list = shadowOf(home).getNextStartedActivity();
		assertEquals(AccountOrContactListActivity.class.getName(), list.getComponent().getClassName());
		// The expected filter names category 1, the bar this test expects at three quarters of the
		// chart's width.
		assertEquals("tags='" + chart.getChartModel().categories[1] + "'", list.getStringExtra("homeFilterSql"));
	}

	// ---- my centre ----

	/** The own page, opened from the home shell's "my home" button. */
	private MyHomePageActivity openOwnPage() {
		MainGroupActivity home = openHome();
		// The own page is reached from the shell's "my home" button, so the shell must be open
		// first.
		tap(home.findViewById(R.id.main_group_activity_my_home_iv));
		return start(MyHomePageActivity.class, started(home, MyHomePageActivity.class));
	}

	@Test
	public void aUsersHomePageShowsTheProfileAndTheOwnProfileCanBeEdited() {
		final MyHomePageActivity page = openOwnPage();
		// The profile loads from the server, so the name is awaited before anything else is
		// checked.
		waitFor(() -> "Admin".equals(text(page, R.id.my_home_page_name)), 20000);
		// the department by its name
		assertEquals("Head office", text(page, R.id.my_home_page_department));
		// The edit button shows only on the viewer's own page.
		assertEquals(View.VISIBLE, page.findViewById(R.id.my_home_page_editbtn).getVisibility());

		tap(page.findViewById(R.id.my_home_page_editbtn));
		Intent editIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(EditPersonalInformationActivity.class.getName(), editIntent.getComponent().getClassName());
		final EditPersonalInformationActivity edit = start(EditPersonalInformationActivity.class, editIntent);
		assertEquals("Admin", text(edit, R.id.edit_personal_information_name));
		// an empty name is refused on the screen
		((EditText) edit.findViewById(R.id.edit_personal_information_name)).setText(" ");
		tap(edit.findViewById(R.id.edit_personal_information_save_btn));
		assertEquals(LocaleStrings.getString("nameCannotBeEmpty"), ShadowToast.getTextOfLatestToast());
		// A refused save leaves the screen open and sends nothing: the stored name is still the
		// seed value.
		assertFalse(edit.isFinishing());
		assertEquals("Admin", seedUser().get("name"));

		((EditText) edit.findViewById(R.id.edit_personal_information_name)).setText("Ada Admin");
		((EditText) edit.findViewById(R.id.edit_personal_information_qq)).setText("10001");
		tap(edit.findViewById(R.id.edit_personal_information_save_btn));
		// The screen closes only after the server has saved, so finishing means the save went
		// through.
		waitFor(edit::isFinishing, 20000);

		// The edit result is passed back by hand, which makes the own page refresh its name from
		// it.
		shadowOf(page).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Ada Admin", text(page, R.id.my_home_page_name));
		assertEquals("Ada Admin", seedUser().get("name"));
		// The stub stores this field under the key "QQ".
		assertEquals("10001", seedUser().get("QQ"));
	}

	// ---- home-page menu settings ----

	/** The settings screen as the home page's "customize" tile opens it when nothing is saved yet. */
	private HomePagerSettingActivity openMenuSettings() {
		MainGroupActivity home = openHome();
		waitFor(() -> menuGrid(home) != null, 20000);
		// Nothing has been saved yet, so the customize entry is the third menu, as the first home
		// test checks.
		tapMenu(menuGrid(home), LocaleStrings.getString("individualization"));
		return start(HomePagerSettingActivity.class, started(home, HomePagerSettingActivity.class));
	}

	@Test
	public void menusAddedInTheSettingsComeBackInTheOrderChosen() {
		HomePagerSettingActivity settings = openMenuSettings();
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		// row 0 is the "not added" header, then the server's menus; tapping one adds it at the end of
		// the added ones
		MobileNavMenu second = (MobileNavMenu) list.getAdapter().getItem(2);
		tapRow(list, 2);
		MobileNavMenu first = (MobileNavMenu) list.getAdapter().getItem(2);
		tapRow(list, 2);

		tap(settings.findViewById(R.id.custom_add_filter_items_activity_save_btn));

		assertTrue(settings.isFinishing());
		// Saving finishes with RESULT_OK and returns the chosen menus as a serializable list under
		// "backFieldsList".
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		@SuppressWarnings("unchecked")
		List<MobileNavMenu> chosen = (List<MobileNavMenu>) shadowOf(settings).getResultIntent()
				.getSerializableExtra("backFieldsList");
		assertEquals(2, chosen.size());
		// The returned order is the tap order, the first menu tapped first, whatever the variable
		// names say.
		assertEquals(second.getMenuName(), chosen.get(0).getMenuName());
		assertEquals(first.getMenuName(), chosen.get(1).getMenuName());
	}

	@Test
	public void tappingTheNotAddedHeaderChangesNothing() {
		HomePagerSettingActivity settings = openMenuSettings();
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		// Row 0 is the "not added" header. Tapping it must add nothing.
		tapRow(list, 0);

		tap(settings.findViewById(R.id.custom_add_filter_items_activity_save_btn));

		List<?> chosen = (List<?>) shadowOf(settings).getResultIntent().getSerializableExtra("backFieldsList");
		// Saving with nothing chosen still returns a result, with an empty list rather than no
		// extra.
		assertTrue(chosen.isEmpty());
	}

	// ---- password ----

	/** Changes the password on the screen the own page's button opens. */
	private UpdatePasswordActivity changePassword(String oldPassword, String newPassword, String again) {
		// Returns without waiting. Callers wait for a toast or for the screen to finish, because
		// some refusals are made on the screen and others by the server.
		MyHomePageActivity page = openOwnPage();
		tap(page.findViewById(R.id.my_home_page_update_password_btn));
		UpdatePasswordActivity a = start(UpdatePasswordActivity.class, started(page, UpdatePasswordActivity.class));
		((EditText) a.findViewById(R.id.update_password_activity_init_password)).setText(oldPassword);
		((EditText) a.findViewById(R.id.update_password_activity_new_password)).setText(newPassword);
		((EditText) a.findViewById(R.id.update_password_activity_re_new_password)).setText(again);
		tap(a.findViewById(R.id.update_password_activity_ok_btn));
		return a;
	}

	@Test
	public void afterAPasswordChangeOnlyTheNewPasswordLogsIn() throws Exception {
		final UpdatePasswordActivity a = changePassword(PASSWORD, "Newpass1", "Newpass1");
		// The screen closes only when the server accepted the change; the toast then carries the
		// screen's success message.
		waitFor(a::isFinishing, 20000);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		// The success toast is cleared, so the wait below sees only the toast raised by this
		// log-in.
		ShadowToast.reset();
		MyLoginActivity oldOne = openLoginScreen();
		submitLogin(oldOne, ACCOUNT, PASSWORD);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The old password is now refused with the log-in screen's wrong-credentials message.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		final MyLoginActivity newOne = openLoginScreen();
		submitLogin(newOne, ACCOUNT, "Newpass1");
		waitFor(() -> shadowOf(newOne).peekNextStartedActivity() != null, 20000);
		// The new password gets through log-in to the home shell.
		assertEquals(MainGroupActivity.class.getName(),
				shadowOf(newOne).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongOldPasswordIsReportedAndNothingChanges() {
		UpdatePasswordActivity a = changePassword("Wrong123", "Newpass1", "Newpass1");
		// A wrong old password can only be found by the server, so the toast is awaited.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("密码修改失败,原始密码错误", ShadowToast.getTextOfLatestToast());
		// The stored password is still the original after a refused change.
		assertEquals(PASSWORD, seedUser().get("password"));
	}

	@Test
	public void aPasswordTheServerRefusesIsReported() {
		// passes the screen's own rule (first character a letter or digit) but holds a sign
		changePassword(PASSWORD, "Abc12!x", "Abc12!x");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("密码不符合规则", ShadowToast.getTextOfLatestToast());
		// A change the server rejects leaves the stored password as it was.
		assertEquals(PASSWORD, seedUser().get("password"));
	}

	@Test
	public void aDifferentConfirmationIsRefusedOnTheScreen() {
		UpdatePasswordActivity a = changePassword(PASSWORD, "Newpass1", "Newpass2");

		// No wait is needed: the two new entries are compared on the screen before any request, so
		// the toast is already there after the tap.
		assertEquals("新密码与确认密码不相同", ShadowToast.getTextOfLatestToast());
		// The screen stays open after this refusal.
		assertFalse(a.isFinishing());
	}

	@Test
	public void aPasswordWithoutCapitalsAndDigitsIsRefusedOnTheScreen() {
		changePassword(PASSWORD, "abcdefg", "abcdefg");

		// The length and character rule is checked on the screen too, so this toast also appears
		// right after the tap.
		assertEquals("请确保新密码长度在6-18位，必须包含大小写及数字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyOldPasswordIsRefusedOnTheScreen() {
		changePassword("", "Newpass1", "Newpass1");

		// An empty old password is refused before any request is sent.
		assertEquals("原始密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	// ---- scanned web log-in ----

	/** Taps the home page's scan component and hands the scanner's text back to the home page. */
	private static void scanFromHome(MainGroupActivity home, String code) {
		// The scan component is drawn from the server's answer, so its label is awaited.
		waitFor(() -> findText(root(home), "Scan") != null, 20000);
		tap((View) findText(root(home), "Scan").getParent());
		Intent scanIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(ZxingQRcodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());
		ZxingQRcodeScanActivity scanner = start(ZxingQRcodeScanActivity.class, scanIntent);
		// Types the code into the scanner's first text field instead of reading a camera, then
		// confirms with the view labelled "OK".
		findAll(root(scanner), EditText.class, new ArrayList<EditText>()).get(0).setText(code);
		tap(findText(root(scanner), "OK"));
		// The scanner's result goes back to the home page by hand, which then checks the code with
		// the server.
		shadowOf(home).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	@Test
	public void aWebLogInScannedOnTheHomePageIsConfirmed() {
		// The entry starts out waiting. The scan should move it to scanned, and the confirmation
		// should move it to confirmed and record the user.
		server.data.map("qrLogins").put("web-1", CrmStubServer.map("status", "waiting"));
		final MainGroupActivity home = openHome();
		scanFromHome(home, QR_CODE + "web-1");
		// The home page checks the code with the server before it opens the confirmation screen,
		// so the start is awaited.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		@SuppressWarnings("unchecked")
		Map<String, Object> qr = (Map<String, Object>) server.data.map("qrLogins").get("web-1");
		assertEquals("scanned", qr.get("status"));

		Intent confirm = shadowOf(home).getNextStartedActivity();
		assertEquals(AuthorizedLoginActivity.class.getName(), confirm.getComponent().getClassName());
		final AuthorizedLoginActivity a = start(AuthorizedLoginActivity.class, confirm);
		// A real log-in code opens the screen with the authorize title.
		assertEquals(LocaleStrings.getString("authorizedLogin"), text(a, R.id.authorized_login_activity_top_title_tv));
		tap(a.findViewById(R.id.authorized_login_activity_authorized_login));
		waitFor(a::isFinishing, 20000);

		assertEquals("Web log-in authorised", ShadowToast.getTextOfLatestToast());
		assertEquals("confirmed", qr.get("status"));
		// The confirmation stores the id of the user who authorised it on the entry.
		assertEquals("027-0000000001", qr.get("userId"));
	}

	@Test
	public void anExpiredLogInCodeIsReportedByTheHomePage() {
		final MainGroupActivity home = openHome();
		// Clears any earlier toast, so the wait below catches the one raised for this scan.
		ShadowToast.reset();
		// "gone" is not a key in `qrLogins`, so the server treats the code as expired.
		scanFromHome(home, QR_CODE + "gone");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("The code has expired, refresh the web page and scan again", ShadowToast.getTextOfLatestToast());
		// After an expired code no confirmation screen is started.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aScannedTextThatIsNoLogInIsShownAsText() {
		final MainGroupActivity home = openHome();
		scanFromHome(home, "just some text");

		AuthorizedLoginActivity a = start(AuthorizedLoginActivity.class, shadowOf(home).getNextStartedActivity());
		// Text that does not start with the log-in prefix opens the same screen as plain content:
		// another title, the text shown as is, and no authorize button.
		assertEquals(LocaleStrings.getString("scaningCodeContent"), text(a, R.id.authorized_login_activity_top_title_tv));
		assertEquals("just some text", text(a, R.id.authorized_login_activity_plain_text_tv));
		assertEquals(View.GONE, a.findViewById(R.id.authorized_login_activity_authorized_login_layout).getVisibility());
	}

	@Test
	public void confirmingWithAnotherUsersScanIsRefused() {
		// The test keeps its own reference to the map it stores, so it can change the stub's entry
		// after the confirmation screen has opened.
		Map<String, Object> qr = CrmStubServer.map("status", "waiting");
		server.data.map("qrLogins").put("web-2", qr);
		final MainGroupActivity home = openHome();
		scanFromHome(home, QR_CODE + "web-2");
		final AuthorizedLoginActivity a = start(AuthorizedLoginActivity.class, started(home, AuthorizedLoginActivity.class));
		qr.put("scannedBy", "027-0000000002"); // another user's phone scans the code meanwhile
		tap(a.findViewById(R.id.authorized_login_activity_authorized_login));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		// The server refuses the confirmation when another user has scanned the code, with the
		// same message as an expired code.
		assertEquals("The code has expired, refresh the web page and scan again", ShadowToast.getTextOfLatestToast());
		// After the refusal the confirmation screen stays open.
		assertFalse(a.isFinishing());
	}

	// ---- gold exchange approval ----

	private static final String EXCHANGE = "225-00000000-0000-0000-0000-000000000001";

	/** The exchange request as its approver opens it: from the home page's work notices, its notice. */
	private ExchangeMsgActivity openExchange() {
		MainGroupActivity home = openHome();
		// The work notices component is drawn from the server's answer, so its label is awaited.
		waitFor(() -> findText(root(home), "Work notices") != null, 20000);
		tap((View) findText(root(home), "Work notices").getParent());
		MyMessageActivity messages = start(MyMessageActivity.class, started(home, MyMessageActivity.class));
		ListView notices = (ListView) find(root(messages), v -> v instanceof ListView);
		// A one-element array holds the row index, because a lambda can only capture effectively
		// final locals.
		int[] row = { -1 };
		waitFor(() -> {
			// The adapter is checked for null inside the loop condition, because the list gets it
			// only after the notices load.
			for (int i = 0; notices.getAdapter() != null && i < notices.getAdapter().getCount(); i++) {
				Object n = notices.getAdapter().getItem(i);
				// Keeps the last row whose related id is the exchange, and leaves the index
				// unchanged for other rows.
				row[0] = n instanceof MessageNotifyEntityItem && EXCHANGE.equals(((MessageNotifyEntityItem) n).getRelatedId()) ? i : row[0];
			}
			return row[0] >= 0;
		}, 20000);
		// Scrolls the row into view so it has a cell for `tapRow` to click.
		notices.setSelection(row[0]); // scrolled to, as a finger does
		tapRow(notices, row[0]);
		return start(ExchangeMsgActivity.class, started(messages, ExchangeMsgActivity.class));
	}

	@Test
	public void aPendingGoldExchangeIsApprovedWithTheRemark() {
		final ExchangeMsgActivity a = openExchange();
		waitFor(() -> "Coffee voucher".equals(text(a, R.id.exchange_msg_activity_goods_name_tv)), 20000);
		// The amount and applicant come from the stub's seeded exchange record.
		assertEquals("60", text(a, R.id.exchange_msg_activity_goods_sum_value));
		assertEquals("Sam Sales", text(a, R.id.exchange_msg_activity_goods_apply_for_value));
		// The approve and refuse footer shows only while the request is pending.
		assertEquals(View.VISIBLE, a.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility());

		((EditText) a.findViewById(R.id.exchange_msg_activity_goods_remark_value)).setText("enjoy");
		tap(a.findViewById(R.id.exchange_msg_activity_pass_btn));
		// The footer hides once the server has recorded the decision, which marks the end of the
		// request.
		waitFor(() -> a.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility() == View.GONE, 20000);

		assertEquals(LocaleStrings.getString("auditAgree"), text(a, R.id.exchange_msg_activity_goods_result_value));
		Map<String, Object> log = server.data.find(server.data.list("goldExchangeLogs"), "id", EXCHANGE);
		// Approval is stored as status "1", with the remark typed on the screen.
		assertEquals("1", log.get("status"));
		assertEquals("enjoy", log.get("remark"));
	}

	@Test
	public void aDecidedGoldExchangeIsShownReadOnly() {
		Map<String, Object> log = server.data.find(server.data.list("goldExchangeLogs"), "id", EXCHANGE);
		// Status "2" is shown as refused, as the wait below checks, and no footer is offered.
		log.put("status", "2");
		log.put("remark", "not this month");
		final ExchangeMsgActivity a = openExchange();
		waitFor(() -> LocaleStrings.getString("auditRefuse").equals(text(a, R.id.exchange_msg_activity_goods_result_value)), 20000);

		assertEquals("not this month", text(a, R.id.exchange_msg_activity_goods_read_remark_value));
		// A decided request shows its remark read-only, and the editable remark field is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.exchange_msg_activity_goods_remark_value).getVisibility());
	}

	@Test
	public void aRemovedGoldExchangeShowsTheServersError() {
		// Emptying the list leaves no record behind the notice's id. The notice is expected to
		// still be listed, so the exchange screen opens and asks the server for a record it no
		// longer has.
		server.data.list("goldExchangeLogs").clear();
		openExchange();
		// Only the server's error toast is checked.
		waitFor(() -> "记录不存在".equals(ShadowToast.getTextOfLatestToast()), 20000);
	}
}
