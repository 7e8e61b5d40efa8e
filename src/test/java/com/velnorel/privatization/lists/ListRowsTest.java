/*
 * Robolectric tests that open the app's lists the way the app does, starting from log-in, and
 * check their rows against the stub server's records. The tests cover likes, paging, empty tabs,
 * tags, approvals and the row icons. Most tests change server.data before a screen opens, because
 * screens load on start, and then check both the adapter's maps and the live server records. The
 * helpers work by data index: row, shown and data add the header count, and rows gives -1 while a
 * list has no adapter. Screens are chained through started and tapMenu, which wait for the next
 * started intent and take it off the queue.
 */
package com.velnorel.privatization.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactListFragment;
import com.velnorel.privatization.activity.crm.account.AccountDetailActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.map.GoHereActivity;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;
import com.velnorel.stubserver.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The rows the stub server answers for the app's lists (follow-ups, work reports, approvals, an
 * account's contacts and follow-ups, nearby customers) and the likes on them, an account's tags and
 * an order's agreement, each reached from log-in as the app opens it.
 */
public class ListRowsTest extends AppTestBase {

	/**
	 * The user id that inserted records use as owner and creator, and that a new like is expected
	 * to carry as its creator.
	 */
	private static final String ADMIN = "027-0000000001";

	/**
	 * Returns null until the home screen has inflated its grid; home waits on this.
	 */
	private static GridView menuGrid(Activity home) {
		return (GridView) home.findViewById(R.id.home_page_individualization_layout_gridview);
	}

	/** Taps the home grid's menu of the module and returns the intent of the screen it opens. */
	private static Intent tapMenu(MainGroupActivity home, String menuName) {
		tapHomeMenu(home, menuName);
		// peekNextStartedActivity leaves the intent queued, so the wait does not use it up;
		// getNextStartedActivity then takes it off the queue.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		return shadowOf(home).getNextStartedActivity();
	}

	private static MainGroupActivity home() {
		// The grid is waited for, so callers can tap home menus straight away.
		final MainGroupActivity home = start(MainGroupActivity.class, logIn());
		waitFor(() -> menuGrid(home) != null, 20000);
		return home;
	}

	private static int rows(ListView list) {
		// A list with no adapter yet gives -1, so a wait on rows(list) >= 0 passes only once an
		// adapter is set, even an empty one.
		return list.getAdapter() == null ? -1
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Row i as the list shows it. */
	private static View row(ListView list, int i) {
		// Builds a fresh view from the adapter, with no view to recycle, so this works for rows
		// that are off screen. The view it returns is not the one on screen and gets no taps the
		// list wires up.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** The row as it stands on screen, once the next frame has laid the list out. */
	private static View shown(ListView list, int i) {
		// Idling 100 ms lets the pending layout pass run. The child index counts from the first
		// visible position: with one header, i = 0 and first visible 0, the result is child 1.
		// getChildAt returns null for a row that is not on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> data(ListView list, int i) {
		// Items are the adapter's row maps; the header count shifts data index i to the adapter's
		// position.
		return (Map<String, String>) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	/** The follow-up list the screen of the intent shows, loaded. */
	private static ListView followUps(Intent intent) {
		// Each call starts a new activity from the intent, so calling it twice gives a second,
		// freshly loaded list.
		MainWorkActivity work = start(MainWorkActivity.class, intent);
		final ListView list = (ListView) work.findViewById(R.id.event_list_information_lv);
		waitFor(() -> rows(list) > 0, 20000);
		return list;
	}

	private static String likes(ListView list) {
		// Reads the first row's like count from a freshly built view, so it reflects the adapter's
		// current data.
		return ((TextView) row(list, 0).findViewById(R.id.event_list_inform_LikeCount)).getText().toString();
	}

	@Test
	public void theFollowUpListFromTheHomeMenuShowsEveryRow() {
		ListView list = followUps(tapMenu(home(), "Activity"));
		for (int i = 0; i < rows(list); i++) {
			assertNotNull(row(list, i));
			// A "0" flag on every row means the user has liked none of the rows the server
			// returns.
			assertEquals("0", data(list, i).get("myLikeFlag"));
		}
	}

	@Test
	public void aLikeIsCountedOnTheFollowUpAndTakenBack() {
		// The intent is kept so the same list can be opened a second time below.
		Intent opened = tapMenu(home(), "Activity");
		final ListView list = followUps(opened);
		// The server's own record map, so later reads see the count the server has changed.
		final Map<String, Object> event = server.data.record("Activity", data(list, 0).get("activityId"));
		// The tap goes to the on-screen view, because listeners are attached to shown rows.
		tap(shown(list, 0).findViewById(R.id.event_list_inform_LikeCount));
		waitFor(() -> "1".equals(data(list, 0).get("likeCount")), 20000);
		assertEquals("1", event.get("likeCount"));
		// The like is stored as a MyLike record created by the logged-in user.
		assertEquals(ADMIN, server.data.records("MyLike").get(0).get("createdBy"));
		assertEquals("1", likes(list));

		// opened again, the row shows the user's like; a second tap takes it back
		final ListView again = followUps(opened);
		assertEquals("1", data(again, 0).get("myLikeFlag"));
		tap(shown(again, 0).findViewById(R.id.event_list_inform_LikeCount));
		waitFor(() -> "0".equals(data(again, 0).get("likeCount")), 20000);
		assertEquals("0", event.get("likeCount"));
		// Taking the like back removes its MyLike record, not just the count.
		assertTrue(server.data.records("MyLike").isEmpty());
		assertEquals("0", likes(again));
	}

	/** The like count of row i as the list shows it on screen. */
	private static TextView likeOnScreen(ListView list, int i) {
		return (TextView) shown(list, i).findViewById(R.id.event_list_inform_LikeCount);
	}

	/** A finger pulls the list down and lets go; returns once the list shows the rows loaded anew. */
	private static void pullToRefresh(ListView list) {
		// Keeps the first row's item object and waits for a different object by reference, because
		// a reload brings new maps even when their contents are equal.
		final Object before = list.getAdapter().getItem(list.getHeaderViewsCount());
		pullDown(list);
		waitFor(() -> list.getAdapter().getItem(list.getHeaderViewsCount()) != before, 20000);
	}

	@Test
	public void aLikeAfterAPullToRefreshIsCountedOnItsRowAndTakenBack() {
		final ListView list = followUps(tapMenu(home(), "Activity"));
		pullToRefresh(list);

		// The record is looked up after the refresh, by the id of the row shown then.
		final Map<String, Object> event = server.data.record("Activity", data(list, 0).get("activityId"));
		// The time of the first tap, used to space out the second one.
		long liked = System.currentTimeMillis();
		tap(likeOnScreen(list, 0));
		waitFor(() -> "1".equals(likeOnScreen(list, 0).getText().toString()), 20000);
		assertEquals("1", event.get("likeCount"));
		// the list takes a second tap only half a second after the first
		waitFor(() -> System.currentTimeMillis() - liked > 600, 2000);
		tap(likeOnScreen(list, 0));
		waitFor(() -> "0".equals(likeOnScreen(list, 0).getText().toString()), 20000);
		assertEquals("0", event.get("likeCount"));
		assertTrue(server.data.records("MyLike").isEmpty());
	}

	@Test
	public void likingAFollowUpDeletedMeanwhileIsRefused() {
		ListView list = followUps(tapMenu(home(), "Activity"));
		// The record is removed from the server after the list has loaded, so the row is still
		// shown when it is liked.
		server.data.records("Activity").remove(server.data.record("Activity", data(list, 0).get("activityId")));
		// Clears earlier toasts, so the wait below sees only the one this tap causes.
		ShadowToast.reset();
		tap(shown(list, 0).findViewById(R.id.event_list_inform_LikeCount));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The expected message comes from the server's own text table under this key.
		assertEquals(server.data.text("recordNotExistOrDelete", null), ShadowToast.getTextOfLatestToast());
		assertEquals("0", likes(list));
		assertTrue(server.data.records("MyLike").isEmpty());
	}

	/** The customer list's first account (Acme Trading), its page shown with its tabs. */
	private static AccountHomePageActivity accountPage(MainGroupActivity home) {
		// The Account menu opens CRMActivity, whose expandable list holds the customers.
		CRMActivity crm = start(CRMActivity.class, tapMenu(home, "Account"));
		final ExpandableListView accounts = (ExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		// The first group sits right after the headers, which is why the header count is the
		// position tapped.
		tapRow(accounts, accounts.getHeaderViewsCount());
		final AccountHomePageActivity account = start(AccountHomePageActivity.class,
				shadowOf(crm).getNextStartedActivity());
		final HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		final ViewGroup content = (ViewGroup) account.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// The page is ready once its tabs have an adapter and its view pager has content.
		waitFor(() -> tabs.getAdapter() != null && content.getChildCount() > 0, 20000);
		return account;
	}

	/** The intent of the next screen the activity starts. */
	private static Intent started(Activity from) {
		// Same wait-then-take pattern as tapMenu, for any activity.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void aVisitAddedOnAnAccountsPageIsListedOnItsFollowUpTab() {
		// the follow-up form binds the reminder service; Android would hand it the service's binder
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ReminderService.class), service.onBind(new Intent()));
		AccountHomePageActivity account = accountPage(home());
		tap(account.findViewById(R.id.account_home_page_activity_new_btn));
		tapPopupItem("Visit");
		// Acme has an open to-do: the page asks whether to end it; a new visit instead
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()), 20000);
		// When nothing has started, the dialog is showing, and its neutral button is the path to a
		// new visit.
		if (shadowOf(account).peekNextStartedActivity() == null) {
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		}
		Intent formIntent = started(account);
		EventActivity form = start(EventActivity.class, formIntent);
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText("Showed Acme the spring catalogue");
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		// Here the form's own result code is passed on.
		shadowOf(account).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// the page turns to its follow-up tab, which lists the visit
		waitFor(() -> {
			// The tab's list is looked up on each poll, because it may not exist yet; null and
			// missing adapters count as not listed.
			ListView list = (ListView) account.findViewById(R.id.account_contact_content_lv);
			for (int i = 0; list != null && list.getAdapter() != null && i < rows(list); i++) {
				if ("Showed Acme the spring catalogue".equals(data(list, i).get("content"))) {
					return true;
				}
			}
			return false;
		}, 20000);
	}

	/** The follow-up tab (the third) of an account's page: its list, whose rows come later. */
	private static ListView followUpTab(AccountHomePageActivity account) {
		HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		// Index 2 under the tab strip's first child is the third tab.
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(2));
		waitFor(() -> account.findViewById(R.id.account_contact_content_lv) != null, 20000);
		return (ListView) account.findViewById(R.id.account_contact_content_lv);
	}

	/** Acme Trading gets this many more follow-ups, made a minute ago. */
	private void addAcmeFollowUps(int count) {
		// Each record gets a numbered content and a created time a minute before now, so a record
		// inserted later with Data.now() is newer. A count of 0 inserts nothing.
		for (int i = 0; i < count; i++) {
			server.data.insert("Activity", CrmStubServer.map("content", "Follow-up " + i, "systemTypeCode", "1", "finished", "0",
					"owningUser", ADMIN, "createdBy", ADMIN, "accountId", "002-0000000001",
					"createdOn", Data.time(System.currentTimeMillis() - 60000)));
		}
	}

	/** Taps the "more" footer of a list, scrolled to its end as a finger does; the list library loads two seconds later. */
	private static void loadMore(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the list out
		list.setSelection(list.getCount() - 2); // the last row; the footer can't be selected
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Scrolling by the list's own height carries it past its last row, so the footer comes
		// into view as a finger would bring it.
		list.scrollListBy(list.getHeight());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getCount includes headers and footers, so its last position is the footer itself.
		tapRow(list, list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aFullPageOfAnAccountsFollowUpsLoadsTheRestOnRequest() {
		addAcmeFollowUps(500); // with the seed's visit, one more than the tab's page of 500
		ListView list = followUpTab(accountPage(home()));
		// The first load stops at 500, leaving one row for load-more.
		waitFor(() -> rows(list) == 500, 20000);
		loadMore(list);
		// 500 plus the one remaining row.
		waitFor(() -> rows(list) == 501, 20000);
	}

	@Test
	public void aLoadMoreOfAnAccountsFollowUpsAnsweredWithAnErrorStopsLoadingAndTheNextOneLoadsTheRest() {
		addAcmeFollowUps(500);
		ListView list = followUpTab(accountPage(home()));
		waitFor(() -> rows(list) == 500, 20000);
		// A copy of the sessions is kept so they can be restored after the failed load.
		Map<String, String> sessions = new java.util.LinkedHashMap<String, String>(server.data.sessions);
		server.data.sessions.clear(); // the session is gone for one load-more: the server answers its error
		ShadowToast.reset();
		loadMore(list);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The toast text matches the server's session-expired answer.
		assertEquals(Request.SESSION_EXPIRED, ShadowToast.getTextOfLatestToast());
		// Sessions are restored before the second load-more, which must succeed.
		server.data.sessions.putAll(sessions);
		// The footer's label is still found in the list, so it can be tapped again.
		assertNotNull("the footer still loads",
				find(list, v -> v instanceof TextView && "查看更多".equals(((TextView) v).getText().toString())));
		loadMore(list);
		waitFor(() -> rows(list) == 501, 20000);
	}

	@Test
	public void anAccountsFollowUpsRefreshedAndThenLoadedFurtherShowTheRefreshedRows() {
		addAcmeFollowUps(500);
		ListView list = followUpTab(accountPage(home()));
		waitFor(() -> rows(list) == 500, 20000);
		// A follow-up created now is added after the first page has loaded; a refresh has to bring
		// it in at the top.
		server.data.insert("Activity", CrmStubServer.map("content", "Called Acme just now", "systemTypeCode", "1", "finished", "0",
				"owningUser", ADMIN, "createdBy", ADMIN, "accountId", "002-0000000001", "createdOn", Data.now()));
		pullDown(list);
		waitFor(() -> "Called Acme just now".equals(data(list, 0).get("content")), 20000);
		loadMore(list);
		// 500 rows, plus the one left over, plus the new one, make 502.
		waitFor(() -> rows(list) == 502, 20000);
		assertEquals("Called Acme just now", data(list, 0).get("content"));
		java.util.Set<String> ids = new java.util.HashSet<String>();
		for (int i = 0; i < rows(list); i++) {
			// HashSet.add returns false for an id already seen, so any row listed twice fails with
			// its index.
			assertTrue("row " + i + " twice", ids.add(data(list, i).get("activityId")));
		}
	}

	@Test
	public void anAccountWithoutFollowUpsSaysSoOnItsFollowUpTab() {
		// Removes this record before the page opens, so the tab's first load has no rows.
		server.data.records("Activity").remove(server.data.record("Activity", "004-00000000-0000-0000-0000-000000000001"));
		AccountHomePageActivity account = accountPage(home());
		followUpTab(account);
		String none = LocaleStrings.getString("forTheTimeBeingTheresNothingDear");
		Supplier<View> note = () -> find(account.getWindow().getDecorView(),
				v -> v instanceof TextView && none.equals(((TextView) v).getText().toString()));
		waitFor(() -> note.get() != null, 20000);
		// isShown checks that the note and its parents are visible, not just that it is in the
		// tree.
		assertTrue(note.get().isShown());
	}

	@Test
	public void anAccountWithoutContactsTasksFilesApprovalsOrSubAccountsSaysSoOnEachOfTheseTabs() {
		// The record removal, the contact filter on accountId and the dropped parentAccountId are
		// all made before the page loads, so every tab below finds no rows.
		server.data.records("Activity").remove(server.data.record("Activity", "004-00000000-0000-0000-0000-000000000003"));
		server.data.records("Contact").removeIf(c -> "002-0000000001".equals(c.get("accountId")));
		server.data.record("Account", "002-0000000002").remove("parentAccountId");
		AccountHomePageActivity account = accountPage(home());
		HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		// Contact, Task, Attachment, Approval and Account, each with the note its tab gives
		String[][] tabNotes = { { "0", "temporarilyNoData" }, { "1", "forTheTimeBeingTheresNothingDear" },
				{ "3", "forTheTimeBeingTheresNothingDear" }, { "4", "temporarilyNoData" }, { "5", "temporarilyNoData" } };
		// Each pair gives a tab index and the LocaleStrings key of its note. Index 2, the
		// follow-up tab, is not in the list.
		for (String[] tabNote : tabNotes) {
			// The content is looked up again on each pass, because each tap changes what it holds.
			ViewGroup content = (ViewGroup) account.findViewById(R.id.account_home_page_activity_viewpager_layout);
			tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(Integer.parseInt(tabNote[0])));
			String none = LocaleStrings.getString(tabNote[1]);
			Supplier<View> note = () -> find(content,
					v -> v instanceof TextView && none.equals(((TextView) v).getText().toString()));
			// The note has to be both found and shown before the next tab is tapped.
			waitFor(() -> note.get() != null && note.get().isShown(), 20000);
		}
	}

	@Test
	public void tagsPickedAndTypedOnAnAccountsEditScreenAreSaved() {
		AccountHomePageActivity account = accountPage(home());
		// The tap goes to the parent of the TextView labelled with the localized edit word.
		tap((View) find(account.getWindow().getDecorView(), TextView.class, LocaleStrings.get("edit")).getParent());
		AccountDetailActivity edit = start(AccountDetailActivity.class, started(account));
		waitFor(() -> find(edit.getWindow().getDecorView(), TextView.class, "Tags") != null, 20000);
		// The input sits under the parent of the Tags label, found by its component id.
		final EditText tags = (EditText) ((View) find(edit.getWindow().getDecorView(), TextView.class, "Tags").getParent())
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		// The account's existing tags are shown first.
		assertEquals("VIP", tags.getText().toString());
		// a finger on the field opens the tag screen
		assertTrue(tags.isShown());
		// A down event and then an up event 50 ms later, at the same point, are dispatched
		// straight to the field.
		long now = SystemClock.uptimeMillis();
		tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tags.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent tagIntent = started(edit);
		SelectTagActivity pick = start(SelectTagActivity.class, tagIntent);
		ShadowToast.reset();
		tap(pick.findViewById(R.id.select_tag_activity_add_tag_btn));
		// Adding with an empty input only shows the toast; the tag list is unchanged.
		assertEquals(LocaleStrings.get("cannotAddEmptyTag"), ShadowToast.getTextOfLatestToast());
		((EditText) pick.findViewById(R.id.select_tag_activity_add_tag_edittext)).setText("Export");
		tap(pick.findViewById(R.id.select_tag_activity_add_tag_btn));
		tap(pick.findViewById(R.id.select_tag_activity_comfirm_btn));
		waitFor(pick::isFinishing, 20000);
		// The pick screen's own result code and intent are passed to the edit screen.
		shadowOf(edit).receiveResult(tagIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// A typed tag is appended after the existing ones, separated by a comma.
		assertEquals("VIP,Export", tags.getText().toString());

		tap(edit.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(edit::isFinishing, 20000);
		// The server's record holds the same comma-joined string after the save.
		assertEquals("VIP,Export", server.data.record("Account", "002-0000000001").get("tags"));
	}

	@Test
	public void theHomePagesNearbyCustomersComeNearestFirst() {
		locatedInShanghai();
		MainGroupActivity home = home();
		waitFor(() -> find(home.getWindow().getDecorView(), TextView.class, "Nearby customers") != null, 20000);
		tap((View) find(home.getWindow().getDecorView(), TextView.class, "Nearby customers").getParent());
		NewNearbyLocationActivity nearby = start(NewNearbyLocationActivity.class, started(home));
		final ExpandableListView list = (ExpandableListView) nearby.findViewById(R.id.route_plan_activity_account_nearby_listview);
		// Both groups are waited for, so the order checks below see the full list.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2, 20000);
		assertEquals("Acme Trading", ((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("accountName"));
		assertEquals("Beacon Logistics", ((Map<?, ?>) list.getExpandableListAdapter().getGroup(1)).get("accountName"));
	}

	/**
	 * Returns null while the view is absent, so a waited equals check just stays false.
	 */
	private static String text(Activity a, int id) {
		TextView view = (TextView) a.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	@Test
	public void anOrderAgreedOnTheApprovalsListShowsTheAgreementOnItsPage() {
		MainGroupActivity home = home();
		// Both menus are added to home, because the order list and the approvals list are each
		// opened from it.
		addHomeMenu(home, "Orders", "Approval");
		// the new-order form, as the order list's add button opens it (once the list holds the user's create right)
		CustomizeActivity orders = start(CustomizeActivity.class, tapMenu(home, "Orders"));
		GenericActivity form = start(GenericActivity.class, tapModuleAdd(orders));
		waitFor(() -> find(form.getWindow().getDecorView(), TextView.class, "Order name") != null, 20000);
		((EditText) ((View) find(form.getWindow().getDecorView(), TextView.class, "Order name").getParent())
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv)).setText("Harbour order");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		// Asks for the page's intent by type, so any other intent started on the way is passed
		// over.
		Intent pageIntent = started(form, GenericHomePageActivity.class);
		GenericHomePageActivity page = start(GenericHomePageActivity.class, pageIntent);
		// The order page opens a popup after loading, and its approval entry is chosen.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 20000);
		tapPopupItem("Order approval");
		// Once submitted, the page names the approver on its flow result.
		waitFor(() -> "Admin".equals(text(page, R.id.custom_audit_flow_result_layout_auditers_name)), 20000);

		// the approver agrees on the approvals list
		tapHomeMenu(home, "Approval");
		MainWorkActivity work = start(MainWorkActivity.class, started(home, MainWorkActivity.class));
		final ListView list = (ListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		// Both ids are read from the server: first the order by its name, then the approval whose
		// relateId is that order.
		String order = String.valueOf(Data.find(server.data.records("e__Order"), "orderName", "Harbour order").get("id"));
		String approval = String.valueOf(Data.find(server.data.records("Approval"), "relateId", order).get("id"));
		waitFor(() -> rows(list) > 0, 20000);
		int row = 0;
		// Scans the data rows from index 0 until the row with this approval's id.
		while (!approval.equals(data(list, row).get("approvalId"))) {
			row++;
		}
		// Selecting the row scrolls it into view, so shown can return its on-screen view.
		list.setSelection(list.getHeaderViewsCount() + row);
		tap(shown(list, row).findViewById(R.id.approval_fragment_item_approval_state));
		tapPopupItem(LocaleStrings.getString("approval.status.agree"));
		Intent decideIntent = started(work);
		SendToNextApproverActivity decide = start(SendToNextApproverActivity.class, decideIntent);
		tap(find(decide.getWindow().getDecorView(), TextView.class, LocaleStrings.get("confirm")));
		waitFor(decide::isFinishing, 20000);
		shadowOf(work).receiveResult(decideIntent, shadowOf(decide).getResultCode(), shadowOf(decide).getResultIntent());
		// Once agreed, the server marks the approval finished with "1".
		assertEquals("1", server.data.record("Approval", approval).get("finished"));
		// the order's page, opened again, shows who agreed
		GenericHomePageActivity again = start(GenericHomePageActivity.class, pageIntent);
		waitFor(() -> LocaleStrings.get("auditAgree").equals(text(again, R.id.custom_audit_flow_result_layout_next_audit_state)), 20000);
		assertEquals("Admin", text(again, R.id.custom_audit_flow_result_layout_auditers_name));
	}

	@Test
	public void aContactsPhoneIconOnAnAccountsContactsTabOffersItsNumbers() {
		final AccountHomePageActivity account = accountPage(home());
		HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
		waitFor(() -> account.findViewById(R.id.account_home_page_activity_contact_listview) != null, 20000);
		final ListView contacts = (ListView) account.findViewById(R.id.account_home_page_activity_contact_listview);
		// The contacts tab lists two rows for this account.
		waitFor(() -> rows(contacts) == 2, 20000);

		assertEquals("Alice Wang", data(contacts, 0).get("contactName"));
		tap(shown(contacts, 0).findViewById(R.id.AccountHomePageDLV$ivCallPhone));
		// The fragment stores the phone menu's labels in this static list, which is read through
		// reflection.
		List<String> labels = ReflectionHelpers.getStaticField(AccountContactListFragment.class, "phoneActionLabels");
		// startsWith is used, so the label may carry text after the number.
		assertTrue(labels.get(0), labels.get(0).startsWith("021-55550011"));
		assertTrue(labels.get(1), labels.get(1).startsWith("13900000001"));
	}

	/** An app of this package is installed that opens the intents of the action on this scheme. */
	private static void installed(String pkg, String action, String scheme) {
		// The activity's class name is formed by adding ".Main" to the package name.
		ComponentName app = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// CATEGORY_DEFAULT is needed for an implicit startActivity intent to resolve to this
		// activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The activity is registered first, so its filter can be added to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** Taps the phone, mail, QQ and map icons of the account's row on the page's Account tab, and the map's card: each leads to the account's own. */
	private static void rowIconsLeadToItsAccount(AccountHomePageActivity page, ListView list, Map<String, Object> account) {
		Object name = account.get("accountName");
		String phone = (String) account.get("phone");
		// a mobile is offered a call and a message, a desk phone a call; each dials or texts that number
		String[] actions = phone.startsWith("1") ? new String[] { "makeCall", "sendMessage" } : new String[] { "makeCall" };
		for (int i = 0; i < actions.length; i++) {
			// The row is looked up again on each pass, because the list may rebind after each
			// action.
			tap(rowWith(list, "accountName", name).findViewById(R.id.AccountHomePageDLV$ivCallPhone));
			ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
			assertEquals(actions.length, menu.getListView().getAdapter().getCount());
			// Each label is the number, two spaces, and the localized action.
			assertEquals(phone + "  " + LocaleStrings.get(actions[i]), menu.getListView().getAdapter().getItem(i));
			tapRow(menu.getListView(), i);
			// Entry 0 dials with tel:, and entry 1 texts with smsto:.
			assertEquals((i == 0 ? "tel:" : "smsto:") + phone, started(page).getDataString());
		}
		tap(rowWith(list, "accountName", name).findViewById(R.id.AccountHomePageDLV$ivEmaliImg));
		assertEquals("mailto:" + account.get("email"), started(page).getDataString());
		tap(rowWith(list, "accountName", name).findViewById(R.id.AccountHomePageDLV$ivQQImg));
		assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + account.get("QQ"), started(page).getDataString());

		tap(rowWith(list, "accountName", name).findViewById(R.id.AccountHomePageDLV$ivEventMap));
		// The map screen is taken by type, so other started intents are passed over; it receives
		// the account's address as an extra.
		NewNearbyLocationActivity map = start(NewNearbyLocationActivity.class, started(page, NewNearbyLocationActivity.class));
		assertEquals(account.get("address"), map.getIntent().getStringExtra("address"));
		final ViewPager cards = (ViewPager) map.findViewById(R.id.nearby_location_viewPager);
		// Exactly one card, for this account.
		waitFor(() -> cards.getChildCount() == 1, 20000);
		// the card's buttons, as their words show them
		View card = cards.getChildAt(0);
		assertEquals(name, ((TextView) card.findViewById(R.id.map_poi_card_item_title)).getText().toString());
		// Go-here starts the route screen with the account's address as its end address.
		tap(find(card, TextView.class, map.getString(R.string.account_nearby_listview_gohere)));
		assertEquals(account.get("address"), started(map, GoHereActivity.class).getStringExtra("endAddress"));
		tap(find(card, TextView.class, map.getString(R.string.account_nearby_listview_call)));
		// The call button opens a menu, and its call entry is tapped by its label.
		tap(find(map.getWindow().getDecorView(), TextView.class, phone + "  " + LocaleStrings.getString("makeCall")));
		assertEquals("tel:" + phone, started(map).getDataString());
		tap(find(card, TextView.class, "Nearby"));
		// the nearby search comes back with the accounts round the device, and the list button shows
		ExpandableListView nearby = (ExpandableListView) map.findViewById(R.id.route_plan_activity_account_nearby_listview);
		waitFor(() -> nearby.getExpandableListAdapter() != null && nearby.getExpandableListAdapter().getGroupCount() > 0, 20000);
		// The list button is checked to be shown, not just present.
		assertTrue(map.findViewById(R.id.show_account_nearby_with_list).isShown());
	}

	@Test
	public void theAccountTabsRowsCallMailChatAndMapTheirOwnAccount() {
		locatedInShanghai();
		installed("com.example.mail", Intent.ACTION_SENDTO, "mailto");
		installed("com.tencent.mobileqq", Intent.ACTION_VIEW, "mqqwpa");
		// Granted up front, so calls start without asking for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE); // calls allowed
		// two subsidiaries of Acme Trading, whose names sort after its own: it stays the customer list's first row
		Map<String, Object> yangpu = server.data.insert("Account", CrmStubServer.map("accountName", "Yangpu Trading",
				"phone", "021-55551101", "email", "yangpu@acme.example", "QQ", "10001101", "address", "1 Huaihai Road, Shanghai",
				"location", "121.4700,31.2200", "parentAccountId", "002-0000000001", "owningUser", ADMIN));
		Map<String, Object> zhabei = server.data.insert("Account", CrmStubServer.map("accountName", "Zhabei Trading",
				"phone", "13900002202", "email", "zhabei@acme.example", "QQ", "20002202", "address", "9 Xujiahui Road, Shanghai",
				"location", "121.4400,31.1900", "parentAccountId", "002-0000000001", "owningUser", ADMIN));
		for (Map<String, Object> account : List.of(yangpu, zhabei)) {
			// where Baidu's geocoder finds the address
			String[] lngLat = ((String) account.get("location")).split(",");
			GeoCoder.setKnownPlace((String) account.get("address"), new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
		}
		AccountHomePageActivity page = accountPage(home());
		HorizontalListView tabs = (HorizontalListView) page.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		// the tab of the related accounts, labelled as the Account entity is
		tap((View) find(tabs, TextView.class, (String) server.data.layout("Account").get("entityLabel")).getParent());
		final ListView list = (ListView) page.findViewById(R.id.account_home_page_activity_contact_listview);
		// Three rows, among them the two subsidiaries inserted above.
		waitFor(() -> rows(list) == 3, 20000);
		rowIconsLeadToItsAccount(page, list, yangpu);
		rowIconsLeadToItsAccount(page, list, zhabei);
	}

	/** The home page's menu of the module, added to the home page in its settings: the intent of the screen it opens. */
	private static Intent addedMenu(MainGroupActivity home, String menuName) {
		// The menu has to be added to home before tapMenu can find it.
		addHomeMenu(home, menuName);
		return tapMenu(home, menuName);
	}

	@Test
	public void aLikeOnTheWorkReportsAfterAPullToRefreshIsCountedOnItsRowAndTakenBack() {
		MainWorkActivity work = start(MainWorkActivity.class, addedMenu(home(), "Fresh"));
		final ListView list = (ListView) work.findViewById(R.id.fresh_fragment_lv);
		waitFor(() -> rows(list) > 0, 20000);
		pullToRefresh(list);

		final Map<String, Object> report = server.data.record("Activity", data(list, 0).get("activityId"));
		// The row is looked up on each call, because the shown view can change once the list
		// rebinds.
		final Supplier<TextView> like = () -> (TextView) shown(list, 0).findViewById(R.id.fresh_list_inform_LikeCount);
		long liked = System.currentTimeMillis();
		tap(like.get());
		waitFor(() -> "1".equals(like.get().getText().toString()), 20000);
		assertEquals("1", report.get("likeCount"));
		assertEquals(1, server.data.records("MyLike").size());
		// the list takes a second tap only a second after the first: it takes the like back
		waitFor(() -> System.currentTimeMillis() - liked > 1100, 2000);
		tap(like.get());
		waitFor(() -> "0".equals(like.get().getText().toString()), 20000);
		assertEquals("0", report.get("likeCount"));
		assertTrue(server.data.records("MyLike").isEmpty());
	}

	@Test
	public void anApprovalCreatedOnItsScreenIsListedWithItsCountsAtZero() {
		MainWorkActivity work = start(MainWorkActivity.class, addedMenu(home(), "Approval"));
		final ListView list = (ListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		// Passes once the list has an adapter, even with no rows, because rows gives -1 until
		// then.
		waitFor(() -> rows(list) >= 0, 20000);
		// The count before adding, because the new approval should add exactly one row.
		int before = rows(list);

		// a new leave request from the list's add menu
		tapAddMenu(work.findViewById(R.id.approval_fragment_add_img), "Leave");
		Intent newApproval = shadowOf(work).getNextStartedActivity();
		NewApprovalActivity form = start(NewApprovalActivity.class, newApproval);
		View screen = form.getWindow().getDecorView();
		// A null text matches any EditText, so this is the first one on the form.
		find(screen, EditText.class, null).setText("Half a day off");
		tap(find(screen, TextView.class, LocaleStrings.get("selectApprover")));
		Intent picker = shadowOf(form).getNextStartedActivity();
		// Answers the approver picker with RESULT_OK and a JSON list naming the logged-in user.
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"" + ADMIN + "\",\"displayName\":\"Admin\"}]"));
		tap(find(screen, TextView.class, LocaleStrings.get("submit")));
		waitFor(form::isFinishing, 20000);
		// The form's result is delivered with 1106 as its result code.
		shadowOf(work).receiveResult(newApproval, 1106, shadowOf(form).getResultIntent());
		waitFor(() -> rows(list) == before + 1, 20000);
		// The new record's id is read from the form's result, under entityId.
		String id = shadowOf(form).getResultIntent().getStringExtra("entityId");
		int row = 0;
		while (!id.equals(data(list, row).get("approvalId"))) {
			row++;
		}
		// Building the row's view succeeds for the new record.
		assertNotNull(row(list, row));
		assertEquals("0", data(list, row).get("commentCount"));
		assertEquals("0", data(list, row).get("historyCount"));
		assertEquals("0", data(list, row).get("sharingCount"));
	}

	/** The first view under root of the type (showing the text, when given). */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first, with the view itself checked first. When a text is given, the view is cast
		// to TextView, so the type must then be a TextView kind; a null text matches any view of
		// the type.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
