/*
 * Tests the record-list module and the screens reached from a record against the stub server. Each
 * helper builds an intent with the extras a screen reads (entity name, record id and the like),
 * starts it, and reads lists through their adapters, skipping header and footer views. Several
 * tests put values into the server's records, layouts or tags before opening a screen, so the
 * screen loads the changed data. After an action, a test checks the server's records or waits for
 * the view's new state. Private fields such as the filter container, the record counts and the
 * menu adapter are read by name through ReflectionHelpers, so renaming them in the app breaks
 * these tests.
 */
package com.velnorel.privatization.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.ApprovalFragment;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.activity.customizable.GenericCommentActivity;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.customizable.GenericDetailListActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.ShortcutsActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.activity.customizable.GenericListFragment;
import com.velnorel.privatization.activity.customizable.ViewSharedMembersActivity;
import com.velnorel.privatization.activity.customizable.WaybillOrdersActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Record lists and a record's pages: a module's list (paging, search, filters), opening a record,
 * its home page, sharing, waybill orders, against the stub server.
 */
public class ListsTest extends AppTestBase {

	private static final String SHIPMENT = "e__Shipment";
	/**
	 * Id of the oldest stub shipment, named "Shipment 01" on its home page; the home page,
	 * sharing, detail-list and comment tests all work on it.
	 */
	private static final String FIRST = "120-0000000001";

	/**
	 * Opens the list screen for the shipment entity; the screen picks the module from the
	 * "entityName" extra.
	 */
	private CustomizeActivity openModule() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizeActivity.class);
		intent.putExtra("entityName", SHIPMENT);
		return start(CustomizeActivity.class, intent);
	}

	/**
	 * The record list sits in the list fragment's layout, but findViewById on the activity reaches
	 * it because the fragment's view is part of the activity's tree.
	 */
	private static XListView listOf(Activity a) {
		return (XListView) a.findViewById(R.id.customizable_list_fgmt_xlistview);
	}

	/** Rows of the list (without the list's header and footer). */
	private static int rows(XListView list) {
		// A null adapter gives -1, not 0, so a wait for "more than zero rows" keeps waiting until
		// the list is first filled, and a wait for exactly zero rows is only met once an adapter
		// exists.
		ListAdapter adapter = list.getAdapter();
		// Example: 20 records plus one header and one footer give an adapter count of 22, and 22 -
		// 1 - 1 = 20 rows.
		return adapter == null ? -1 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static GenericListFragment fragmentOf(CustomizeActivity a) {
		// The list fragment is the one placed in the activity's customize container; the cast
		// fails if another fragment is shown there.
		return (GenericListFragment) a.getSupportFragmentManager().findFragmentById(R.id.customize_activity_fl);
	}

	@SuppressWarnings("unchecked")
	private static String rowValue(XListView list, int row, String field) {
		// Row indexes count data rows only, so the header count is added first: with one header,
		// row 0 is adapter item 1. Each item is read as a map of field name to display text.
		return ((Map<String, String>) list.getAdapter().getItem(row + list.getHeaderViewsCount())).get(field);
	}

	private Map<String, Object> record(String id) {
		// Returns the server's map for a shipment. Tests put values into it before opening a
		// screen, and read it after an action to see what the screen sent.
		return server.data.record(SHIPMENT, id);
	}

	/** A loaded list of the module, first page shown. */
	private CustomizeActivity loadedModule() {
		logIn();
		CustomizeActivity a = openModule();
		final XListView list = listOf(a);
		// Waits until the first page has arrived from the server, so every test that starts here
		// sees a filled list.
		waitFor(() -> rows(list) > 0, 20000);
		return a;
	}

	@Test
	public void aModuleListPagesThroughItsRecordsNewestFirst() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		// The stub server holds 25 shipments and a page holds 20, so the first load shows 20 and
		// the newest, "Shipment 25", comes first.
		assertEquals(20, rows(list));
		assertEquals("Shipment 25", rowValue(list, 0, "shipmentName"));
		String title = ((TextView) a.findViewById(R.id.customizable_list_fgmt_inform_check_content_tv)).getText().toString();
		assertTrue(title, title.endsWith("Shipment"));

		// Loading more appends the remaining five, so the 25th row (index 24) is the oldest,
		// "Shipment 01".
		fragmentOf(a).onLoadMore();
		waitFor(() -> rows(list) == 25, 20000);
		assertEquals("Shipment 01", rowValue(list, 24, "shipmentName"));
		// a short last page ends paging
		ShadowToast.reset();
		fragmentOf(a).onLoadMore();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(25, rows(list));
	}

	@Test
	public void aKeywordSearchShowsOnlyTheMatchingRecords() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		// The search button only reveals the search bar; the query is sent by the second button,
		// after the keyword is typed.
		tap(a.findViewById(R.id.customizable_list_fgmt_search_btn));
		assertEquals(View.VISIBLE, a.findViewById(R.id.customizable_list_fgmt_search_rel).getVisibility());
		((EditText) a.findViewById(R.id.customizable_list_fgmt_new_searchbox)).setText("Chengdu");
		tap(a.findViewById(R.id.customizable_list_fgmt_new_search_btn));
		// Five of the stub shipments go to Chengdu, and each listed row must show that
		// destination.
		waitFor(() -> rows(list) == 5, 20000);
		for (int i = 0; i < 5; i++) {
			assertEquals("Chengdu", rowValue(list, i, "destination"));
		}
	}

	@Test
	public void aSearchThatMatchesNothingShowsAnEmptyList() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		tap(a.findViewById(R.id.customizable_list_fgmt_search_btn));
		((EditText) a.findViewById(R.id.customizable_list_fgmt_new_searchbox)).setText("Atlantis");
		tap(a.findViewById(R.id.customizable_list_fgmt_new_search_btn));
		// With no match the adapter stays in place with zero rows, which is what rows() reports as
		// 0 rather than -1.
		waitFor(() -> rows(list) == 0, 20000);
	}

	/** The filter panel's content, once the entity's search fields have come. */
	private LinearLayout filterPanel(GenericListFragment f) {
		// The filter fields come from the server after the list loads, so the container is empty
		// until they arrive; the wait makes later lookups by tag or label reliable.
		final LinearLayout content = ReflectionHelpers.getField(f, "filterContainer");
		waitFor(() -> content.getChildCount() > 0, 20000);
		return content;
	}

	@Test
	public void aPickListFilterShowsTheRecordsWithTheChosenValue() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		GenericListFragment f = fragmentOf(a);
		LinearLayout panel = filterPanel(f);
		// the "Shipped" entry of the status pick list (tag "<field>,<value>")
		View shipped = panel.findViewWithTag("status,2");
		assertNotNull(shipped);
		// The filter button opens the pop-up that holds the panel; the tap on the "Shipped" entry
		// selects it, and the climb below finds the pop-up's root so its confirm button can be
		// found.
		tap(a.findViewById(R.id.customizable_list_fgmt_filter_btn));
		tap(shipped);
		View popupView = (View) panel.getParent();
		// The panel lives in the pop-up's own view tree, not in the activity's, so the buttons are
		// searched from the topmost parent.
		while (popupView.getParent() instanceof View) {
			popupView = (View) popupView.getParent();
		}
		tap(popupView.findViewById(R.id.generic_filter_activity_sure_btn));
		// Eight stub shipments have status 2, shown as "Shipped"; each of them must carry that
		// status.
		waitFor(() -> rows(list) == 8, 20000);
		for (int i = 0; i < 8; i++) {
			assertEquals("Shipped", rowValue(list, i, "status"));
		}
	}

	@Test
	public void aTextFilterWithAnApostropheShowsTheRecordsThatHoldIt() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		// Only this record is given a destination with an apostrophe, so exactly one row must come
		// back once the quote reaches the query intact.
		record(FIRST).put("destination", "Xi'an");
		LinearLayout panel = filterPanel(fragmentOf(a));
		View popupView = panel;
		while (popupView.getParent() instanceof View) {
			popupView = (View) popupView.getParent();
		}
		tap(a.findViewById(R.id.customizable_list_fgmt_filter_btn));
		// The destination input has no id of its own in the panel; it is found next to its
		// "Destination" label, inside the label's parent.
		View label = find(popupView, v -> v instanceof TextView && "Destination".equals(((TextView) v).getText().toString()));
		((EditText) ((View) label.getParent()).findViewById(R.id.generic_filter_activity_text_type_area_et)).setText("Xi'an");
		tap(popupView.findViewById(R.id.generic_filter_activity_sure_btn));
		waitFor(() -> rows(list) == 1, 20000);
		assertEquals("Xi'an", rowValue(list, 0, "destination"));
	}

	@Test
	public void clearingAShortFilteredListLetsTheFullListLoadItsNextPage() {
		CustomizeActivity a = loadedModule();
		final XListView list = listOf(a);
		LinearLayout panel = filterPanel(fragmentOf(a));
		View popupView = panel;
		while (popupView.getParent() instanceof View) {
			popupView = (View) popupView.getParent();
		}
		tap(a.findViewById(R.id.customizable_list_fgmt_filter_btn));
		tap(panel.findViewWithTag("status,2"));
		tap(popupView.findViewById(R.id.generic_filter_activity_sure_btn));
		// Eight rows is a short page (fewer than 20), which ends paging for the filtered list.
		waitFor(() -> rows(list) == 8, 20000);

		tap(a.findViewById(R.id.customizable_list_fgmt_filter_btn));
		// Clearing the filter reloads the whole list, whose first page again has 20 rows.
		tap(popupView.findViewById(R.id.generic_filter_activity_clear_btn));
		waitFor(() -> rows(list) == 20, 20000);
		// scrolled to its end, the full list offers its next page again
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(list).populateItems();
		// The footer's label text view is found by its text, and its parent is tapped because the
		// tap is handled by the footer row.
		View more = find(list, v -> v instanceof TextView && "查看更多".equals(((TextView) v).getText().toString()));
		assertNotNull(more);
		tap((View) more.getParent());
		// The next page arrives only if clearing undid the end of paging set by the short filtered
		// page.
		waitFor(() -> rows(list) == 25, 20000);
		assertEquals("Shipment 01", rowValue(list, 24, "shipmentName"));
	}

	@Test
	public void applyingNoFilterIsRefusedWithTheCodesMessage() {
		CustomizeActivity a = loadedModule();
		GenericListFragment f = fragmentOf(a);
		filterPanel(f);
		ShadowToast.reset();
		// The filter is applied with no value chosen; the panel wait above makes sure the fields
		// exist, so the refusal comes from the empty choice and not from a missing panel.
		f.applyFilters();
		// The expected message is the server's text for the "pleaseSelectFilter" code, so the test
		// follows whatever text the stub server supplies.
		assertEquals(server.data.text("pleaseSelectFilter", null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowOpensTheRecordsHomePage() {
		CustomizeActivity a = loadedModule();
		XListView list = listOf(a);
		// The first data row sits after the header views; it is the newest record, so the started
		// home page gets id 025.
		tapRow(list, list.getHeaderViewsCount());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(SHIPMENT, next.getStringExtra("entityName"));
		assertEquals("120-0000000025", next.getStringExtra("entityId"));
	}

	/**
	 * Opens a shipment's home page directly; it reads the entity name and the record id from the
	 * extras.
	 */
	private GenericHomePageActivity openHomePage(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericHomePageActivity.class);
		intent.putExtra("entityName", SHIPMENT);
		intent.putExtra("entityId", id);
		return start(GenericHomePageActivity.class, intent);
	}

	@Test
	public void aRecordsHomePageShowsItsNameAndRelatedTabs() {
		logIn();
		final GenericHomePageActivity h = openHomePage(FIRST);
		final TextView name = (TextView) h.findViewById(R.id.generic_home_page_activity_account_contacts_name);
		// The name is filled in when the record arrives, so the test waits for it instead of
		// reading it at once.
		waitFor(() -> "Shipment 01".equals(name.getText().toString()), 20000);
		// The title is the entity label followed by the server's text for "particulars".
		assertEquals("Shipment" + server.data.text("particulars", null), ((TextView) h.findViewById(R.id.generic_home_page_title)).getText().toString());
		// the related packages tab counts the record's two packages
		waitFor(() -> ((Map<?, ?>) ReflectionHelpers.getField(h, "recordCounts")).containsKey("e__Package"), 20000);
		Map<String, Integer> c = ReflectionHelpers.getField(h, "recordCounts");
		assertEquals(Integer.valueOf(2), c.get("e__Package"));
	}

	@Test
	public void sharingAndAssigningFromTheHomePageChangeTheRecord() {
		logIn();
		final GenericHomePageActivity h = openHomePage("120-0000000002");
		// The menu adapter is set once the page has loaded; results delivered before that could
		// find the page not ready.
		waitFor(() -> ReflectionHelpers.getField(h, "menuAdapter") != null, 20000);
		// the user picker returns the chosen user to the home page
		Intent picked = new Intent().putExtra("ids", "027-0000000002").putExtra("sendMessage", false)
				.putExtra("relationShareEntities", "");
		// onActivityResult is protected on Activity, so it is called through reflection; request
		// code 2220 is the one that must lead to a share.
		ReflectionHelpers.callInstanceMethod(h, "onActivityResult", ClassParameter.from(int.class, 2220),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, picked));
		waitFor(() -> ((List<?>) record("120-0000000002").get("sharedUsers")).contains("027-0000000002"), 20000);

		Intent owner = new Intent().putExtra("ids", "027-0000000002").putExtra("sendMessage", false)
				.putExtra("relationShareEntities", "").putExtra("relationAssignEntities", "");
		// Request code 2040, with the extra assign-entities value, must make the chosen user the
		// record's owner instead of adding a share.
		ReflectionHelpers.callInstanceMethod(h, "onActivityResult", ClassParameter.from(int.class, 2040),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, owner));
		waitFor(() -> "027-0000000002".equals(record("120-0000000002").get("owningUser")), 20000);
	}

	private ViewSharedMembersActivity openSharedMembers() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewSharedMembersActivity.class);
		intent.putExtra("entityId", FIRST);
		return start(ViewSharedMembersActivity.class, intent);
	}

	@Test
	public void aShareIsRevokedFromTheSharedMembersScreen() {
		logIn();
		// The first shipment starts with one shared user, so the list shows one member.
		ViewSharedMembersActivity v = openSharedMembers();
		final ListView list = (ListView) v.findViewById(R.id.view_share_member_activity_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 20000);
		// Tapping the row selects the member; the submit button then asks for confirmation in a
		// dialog, and only its positive button sends the revoke.
		tapRow(list, 0);
		tap(v.findViewById(R.id.view_share_member_activity_submit_btn));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Both waits are needed: the server's list empties first, and the toast follows once the
		// screen has handled the reply.
		waitFor(() -> ((List<?>) record(FIRST).get("sharedUsers")).isEmpty(), 20000);
		waitFor(() -> "Share revoked".equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	@Test
	public void revokingWithNobodyChosenIsRefused() {
		logIn();
		ViewSharedMembersActivity v = openSharedMembers();
		final ListView list = (ListView) v.findViewById(R.id.view_share_member_activity_listview);
		waitFor(() -> list.getAdapter() != null, 20000);
		// Nothing is selected, so the screen must refuse before sending anything; the server still
		// holds the one share afterwards.
		tap(v.findViewById(R.id.view_share_member_activity_submit_btn));
		assertEquals(server.data.text("pleaseChooseToCancelSharingUsersFirst", null), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((List<?>) record(FIRST).get("sharedUsers")).size());
	}

	private WaybillOrdersActivity openWaybill(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaybillOrdersActivity.class);
		intent.putExtra("entityId", id);
		intent.putExtra("entityName", SHIPMENT);
		return start(WaybillOrdersActivity.class, intent);
	}

	@Test
	public void aWaybillIsOrderedFromItsOrderScreen() {
		logIn();
		final WaybillOrdersActivity w = openWaybill("120-0000000003");
		// The order address section is built from the server's answer; two children mean it has
		// been filled in before saving.
		final LinearLayout address = (LinearLayout) w.findViewById(R.id.waybill_order_info_activity_order_address_layout);
		waitFor(() -> address.getChildCount() == 2, 20000);
		tap(w.findViewById(R.id.waybill_order_info_activity_save_btn));
		waitFor(w::isFinishing, 20000);
		// The screen finishes with result code 6606 after a successful order, and the server marks
		// the waybill status as "1".
		assertEquals(6606, shadowOf(w).getResultCode());
		assertEquals("1", record("120-0000000003").get("waybillStatus"));
	}

	@Test
	public void anOrderedWaybillCannotBeOrderedAgain() {
		logIn();
		// The status is set to "1" before the screen opens, so the screen loads a waybill that is
		// already ordered.
		record("120-0000000004").put("waybillStatus", "1");
		final WaybillOrdersActivity w = openWaybill("120-0000000004");
		ShadowToast.reset();
		tap(w.findViewById(R.id.waybill_order_info_activity_save_btn));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("This waybill is already ordered", ShadowToast.getTextOfLatestToast());
		// The refusal keeps the screen open, unlike a successful order, which finishes it.
		assertFalse(w.isFinishing());
	}

	@Test
	public void aRecordsDetailListShowsItsDetailsAndReturnsThem() {
		logIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericDetailListActivity.class);
		intent.putExtra("entityName", "e__Package");
		intent.putExtra("masterEntityName", SHIPMENT);
		intent.putExtra("masterIdValue", FIRST);
		// Lists the packages of the first shipment, given as the master entity and id; the stub
		// data holds two of them.
		final GenericDetailListActivity d = start(GenericDetailListActivity.class, intent);
		final ListView list = (ListView) d.findViewById(R.id.customizable_list_act_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20000);
		assertTrue(((TextView) d.findViewById(R.id.customizable_list_act_title_tv)).getText().toString().startsWith("Package"));

		// The back button finishes the screen with result code 3103 and hands back the loaded
		// details under "dataList".
		tap(d.findViewById(R.id.customizable_list_act_back_btn));
		assertTrue(d.isFinishing());
		assertEquals(3103, shadowOf(d).getResultCode());
		assertEquals(2, ((List<?>) shadowOf(d).getResultIntent().getSerializableExtra("dataList")).size());
	}

	private static ShortcutsActivity openShortcut(String flag) {
		// The shortcut is told apart by the "flag" query parameter of the intent's data.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("crm://shortcut?flag=" + flag));
		intent.setClass(RuntimeEnvironment.getApplication(), ShortcutsActivity.class);
		return start(ShortcutsActivity.class, intent);
	}

	@Test
	public void aShortcutOpensItsScreenWhenLoggedIn() {
		logIn();
		assertTrue(new AccountStore(RuntimeEnvironment.getApplication()).isLoggedIn());
		// With a session in place, flag 3 leads to the message screen, and the shortcut screen
		// finishes at once.
		ShortcutsActivity s = openShortcut("3");
		assertEquals(MyMessageActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void aShortcutAsksToLogInFirst() {
		ShortcutsActivity s = openShortcut("3");
		// Without a session, the shortcut sends the user to log in and marks the login as coming
		// from a static shortcut.
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MyLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromStaticShortcut", false));

		// after logging in there, the home shell resumes the shortcut
		final MyLoginActivity login = start(MyLoginActivity.class, next);
		// Logging in starts the next screen, which the test then starts by hand as the home shell.
		submitLogin(login, ACCOUNT, PASSWORD);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		MainGroupActivity home = start(MainGroupActivity.class, shadowOf(login).getNextStartedActivity());
		Intent resumed = shadowOf(home).getNextStartedActivity();
		assertEquals(ShortcutsActivity.class.getName(), resumed.getComponent().getClassName());
		// The home shell restarts the shortcut screen with the same data, so the original flag
		// survives the detour through login.
		assertEquals(next.getData(), resumed.getData());
	}

	/** The work-flow steps shown on a record's home page, once loaded. */
	private static ViewGroup workFlowSteps(GenericHomePageActivity h) {
		// The work-flow steps are shown in a horizontal list that the page fills after loading.
		final HorizontalListView steps = (HorizontalListView) h
				.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
		// The first shipment's work flow has two steps; the wait lasts until both are in the
		// adapter.
		waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 2, 20000);
		// The steps are tapped as children of the horizontal list's first child view.
		return (ViewGroup) steps.getChildAt(0);
	}

	@Test
	public void aLaterWorkFlowStepWaitsForTheOneBefore() {
		logIn();
		final GenericHomePageActivity h = openHomePage(FIRST);
		waitFor(() -> ReflectionHelpers.getField(h, "menuAdapter") != null, 20000);
		ShadowToast.reset();
		// Tapping the second step before the first is done must only show the server's "complete
		// the previous step" text and start no screen.
		tap(workFlowSteps(h).getChildAt(1));
		assertEquals(server.data.text("pleaseCompleteThePreviousStepFirst", null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(h).peekNextStartedActivity());
	}

	private GenericCommentActivity openComments() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericCommentActivity.class);
		intent.putExtra("objectId", FIRST);
		intent.putExtra("entityName", SHIPMENT);
		// The comment screen takes the record as "objectId"; the "noComment" extra is passed as
		// "no".
		intent.putExtra("noComment", "no");
		return start(GenericCommentActivity.class, intent);
	}

	@Test
	public void aCommentPostedOnARecordIsListedUnderIt() {
		logIn();
		GenericCommentActivity c = openComments();
		final ListView list = (ListView) c.findViewById(R.id.generic_comment_list_item_activity_lv);
		waitFor(() -> list.getAdapter() != null, 20000);
		// The first shipment starts with no comments.
		assertEquals(0, list.getAdapter().getCount());
		((EditText) c.findViewById(R.id.generic_comment_list_item_activity_comment_describe)).setText("Loaded on the truck");
		tap(c.findViewById(R.id.generic_comment_list_item_activity_save_btn));
		// After saving, the list reloads with the new comment, which the server records as written
		// by the logged-in "Admin".
		waitFor(() -> list.getAdapter().getCount() == 1, 20000);
		@SuppressWarnings("unchecked")
		Map<String, String> comment = (Map<String, String>) list.getAdapter().getItem(0);
		assertEquals("Loaded on the truck", comment.get("content"));
		assertEquals("Admin", comment.get("createdBy"));
	}

	@Test
	public void anEmptyCommentIsNotPosted() {
		logIn();
		GenericCommentActivity c = openComments();
		tap(c.findViewById(R.id.generic_comment_list_item_activity_save_btn));
		// An empty text is refused on the screen with the server's "contentCannotEmpty" text, and
		// the server holds no Comment record afterwards.
		assertEquals(server.data.text("contentCannotEmpty", null), ShadowToast.getTextOfLatestToast());
		assertTrue(server.data.records("Comment").isEmpty());
	}

	@Test
	public void aFilterItemAddedInTheSettingsJoinsTheFilterPanel() {
		CustomizeActivity a = loadedModule();
		GenericListFragment f = fragmentOf(a);
		LinearLayout panel = filterPanel(f);
		// The panel's child count before the change, so the test can show that exactly one field
		// was added.
		int before = panel.getChildCount();
		View popupView = panel;
		while (popupView.getParent() instanceof View) {
			popupView = (View) popupView.getParent();
		}
		tap(a.findViewById(R.id.customizable_list_fgmt_filter_btn));
		// The add button in the filter pop-up starts the settings screen for filter items.
		tap(popupView.findViewById(R.id.generic_filter_activity_add_filter_items));
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(CustomAddFilterItemsActivity.class.getName(), settings.getComponent().getClassName());

		CustomAddFilterItemsActivity s = start(CustomAddFilterItemsActivity.class, settings);
		// The settings screen lists the fields not yet in the filter; "Receiver address" is the
		// first of them.
		ListView others = (ListView) s.findViewById(android.R.id.text2);
		assertEquals("Receiver address", others.getAdapter().getItem(0));
		tapRow(others, 0);
		// Confirming returns RESULT_OK with the chosen items in the result intent.
		tap(s.findViewById(android.R.id.button1));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		// Robolectric does not route a result back to the caller, so the result is handed to the
		// fragment under request code 1001 by hand.
		f.onActivityResult(1001, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals(before + 1, panel.getChildCount());
	}

	@Test
	public void aContentFilterWithAnApostropheListsTheWorkReportThatHoldsIt() {
		// Gives the only work report a content with an apostrophe, so the filter must pass the
		// quote through to find it.
		server.data.record("Activity", "014-00000000-0000-0000-0000-000000000001")
				.put("content", "{\"sumUp\": \"Visited O'Brien.\", \"plan\": \"Send the Acme quote.\"}");
		MainWorkActivity work = openFeed();
		XListView reports = (XListView) work.findViewById(R.id.fresh_fragment_lv);
		waitFor(() -> rows(reports) == 1, 20000);
		// The reload after filtering swaps the adapter. Both lists have one row, so a new adapter
		// is the only sign that the filtered answer has come.
		ListAdapter all = reports.getAdapter();

		// The filter input is looked up by its "Content" label, and its root view holds the
		// pop-up's confirm button.
		TextView content = filterInput(work.findViewById(R.id.fresh_fragment_information_filter_btn), "Content");
		content.setText("O'Brien");
		tap(content.getRootView().findViewById(R.id.generic_filter_activity_sure_btn));
		waitFor(() -> reports.getAdapter() != all && rows(reports) == 1, 20000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTagPickedForTheWorkReportFilterFillsItsTagFieldAndListsOnlyTheTaggedReport() {
		Map<String, Object> tagged = server.data.record("Activity", "014-00000000-0000-0000-0000-000000000001");
		tagged.put("tags", "Site visit");
		// A second report is built from the first, without tags, with other content and its own
		// id, so the filter has one report to drop.
		Map<String, Object> other = Data.copy(tagged);
		other.remove("tags");
		other.put("content", "{\"sumUp\": \"Stayed in the office.\", \"plan\": \"\"}");
		other.put("id", "014-00000000-0000-0000-0000-000000000002");
		other.put("activityId", other.get("id"));
		server.data.insert("Activity", other);
		// Registers the tag for the Activity entity, so the tag picker has exactly one tag to
		// offer.
		server.data.list("tags").add(CrmStubServer.map("entityName", "Activity", "tagName", "Site visit"));
		// a Chinese server labels the tags field "标签"; first in the layout, it is among the five fields the filter shows
		List<Map<String, Object>> fields = (List<Map<String, Object>>) server.data.layout("Fresh").get("fields");
		fields.remove(Data.find(fields, "fieldName", "tags"));
		fields.add(0, CrmStubServer.map("entityName", "Fresh", "fieldName", "tags", "fieldType", "Text", "displayLabel", "标签"));
		MainWorkActivity work = openFeed();
		XListView reports = (XListView) work.findViewById(R.id.fresh_fragment_lv);
		// Both reports are listed before filtering.
		waitFor(() -> rows(reports) == 2, 20000);
		ListAdapter all = reports.getAdapter();

		TextView tags = filterInput(work.findViewById(R.id.fresh_fragment_information_filter_btn), "标签");
		long now = SystemClock.uptimeMillis();
		// The tags field opens the tag picker on touch, not on click, so a raw ACTION_DOWN is sent
		// at a point inside it.
		tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent tagIntent = started(work, SelectTagActivity.class);
		SelectTagActivity pick = start(SelectTagActivity.class, tagIntent);
		ListView served = (ListView) pick.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> served.getAdapter() != null && served.getAdapter().getCount() == 1, 20000);
		tapRow(served, 0);
		tap(pick.findViewById(R.id.select_tag_activity_comfirm_btn));
		waitFor(pick::isFinishing, 20000);
		// The picker's result is handed back to the work screen by hand, under the intent that
		// started the picker; the tags field then shows the picked tag.
		shadowOf(work).receiveResult(tagIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("Site visit", tags.getText().toString());

		tap(tags.getRootView().findViewById(R.id.generic_filter_activity_sure_btn));
		// Only the tagged report must remain, as its content shows.
		waitFor(() -> reports.getAdapter() != all && rows(reports) == 1, 20000);
		assertEquals(tagged.get("content"), rowValue(reports, 0, "content"));
	}

	/** The work-report feed, added to the home page's menus in its settings and opened there. */
	private static MainWorkActivity openFeed() {
		// Starts the home shell with what logIn() returns, so the feed is opened with a session.
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		addHomeMenu(home, "Fresh");
		tapHomeMenu(home, "Fresh");
		// The feed is added as a home menu and tapped there, and the screen it starts is then
		// started by the test.
		return start(MainWorkActivity.class, started(home, MainWorkActivity.class));
	}

	/** The approvals list, added to the home page's menus in its settings and opened there, once it lists its approval. */
	private static MainWorkActivity openApprovals() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		addHomeMenu(home, "Approval");
		tapHomeMenu(home, "Approval");
		// Unlike openFeed, the started screen is taken as whatever the home shell started next.
		MainWorkActivity work = start(MainWorkActivity.class, shadowOf(home).getNextStartedActivity());
		XListView approvals = (XListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		// The stub data holds one approval, so one row shows that the list has loaded.
		waitFor(() -> rows(approvals) == 1, 20000);
		return work;
	}

	/** Opens the approval filter and returns its pop-up once it shows the field with this label. */
	private static View approvalFilter(MainWorkActivity work, String label) {
		tap(work.findViewById(R.id.approval_fragment_information_filter_btn));
		Predicate<View> labelled = v -> v instanceof TextView && label.equals(((TextView) v).getText().toString());
		// the filter's fields are the server's answer of their own
		waitFor(() -> find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), labelled) != null, 20000);
		// The pop-up is looked up again after the wait, as the latest pop-up window at that point.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Touches the approval filter's type field, picks the type with this label in the picker it opens and applies the filter. */
	private static void filterApprovalsByType(MainWorkActivity work, String type) {
		View popup = approvalFilter(work, "Approval type");
		// The picked entry's text must match the asked type before the filter is applied.
		assertEquals(type, pickInFilter(work, popup, "Approval type", type, 7).getText().toString());
		tap(popup.findViewById(R.id.generic_filter_activity_sure_btn));
	}

	@Test
	public void anApprovalTypePickedInTheFilterListsOnlyApprovalsOfThatType() {
		MainWorkActivity work = openApprovals();
		XListView approvals = (XListView) work.findViewById(R.id.approval_fragment_approval_information_lv);

		// No approval is of the "Overtime" type, so the list empties; filtering again by "Leave"
		// brings back the one leave approval.
		filterApprovalsByType(work, "Overtime");
		waitFor(() -> rows(approvals) == 0, 20000);
		filterApprovalsByType(work, "Leave");
		waitFor(() -> rows(approvals) == 1, 20000);
		assertEquals("Leave on Friday for a family matter", rowValue(approvals, 0, "content"));
	}

	@Test
	public void aContentFilterOnMyApprovalsListsOnlyMatchingApprovalsAndARefreshKeepsIt() {
		MainWorkActivity work = openApprovals();
		XListView approvals = (XListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		ListAdapter all = approvals.getAdapter();
		// Switching to "my approvals" reloads the list with a new adapter; the one approval is
		// still listed there.
		tap(work.findViewById(R.id.approval_fragment_my_approval_rl));
		waitFor(() -> approvals.getAdapter() != all && rows(approvals) == 1, 20000);

		View popup = approvalFilter(work, "Content");
		View label = find(popup, v -> v instanceof TextView && "Content".equals(((TextView) v).getText().toString()));
		((EditText) ((View) label.getParent()).findViewById(R.id.generic_filter_activity_text_type_area_et)).setText("Overtime");
		tap(popup.findViewById(R.id.generic_filter_activity_sure_btn));
		waitFor(() -> rows(approvals) == 0, 20000);

		// a pull to refresh asks again with the filter
		ShadowToast.reset();
		((ApprovalFragment) work.getSupportFragmentManager().findFragmentById(R.id.main_work_activity_content)).onRefresh();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(0, rows(approvals));
	}
}
