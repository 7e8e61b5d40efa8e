/*
 * Robolectric UI tests that log in against a stub server, walk the app's screens by tapping views
 * found by their visible text or ids, and then check what the screens show and what the stub
 * server's data holds. The helpers chain: openHome logs in and starts the main screen, and
 * openShipmentPage, openCustomers, openBeacon and openAccountEdit each go one or more screens
 * further. next turns the intent a screen started into a running activity of the wanted type. When
 * a child screen finishes with a result, the test hands it to the parent with receiveResult before
 * checking what the parent does next. Every wait polls a condition with a limit of 20 seconds.
 */
package com.velnorel.privatization.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageFragment;
import com.velnorel.privatization.activity.crm.MultiUpdateRecordListActivity;
import com.velnorel.privatization.activity.crm.account.AccountDetailActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.AccountOrContactListActivity;
import com.velnorel.privatization.activity.crm.account.AssignAndShareInitDataActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericAuditFlowListActivity;
import com.velnorel.privatization.activity.customizable.GenericCommentActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.WorkFlowHomePageActivity;
import com.velnorel.privatization.activity.statisticanalysis.chart.ChartViewFullScreenActivity;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Record pages from log-in against the stub server: a record's page and its work-flow step, a home
 * chart's drill-down for "me", a colleague's page, the customer list's preset filters and an
 * account's edit screen.
 */
public class RecordPagesTest extends AppTestBase {

	/**
	 * Searches the window's whole view tree for a TextView whose text equals the given string
	 * exactly, and callers treat null as no match; a label that differs only by case or spacing is
	 * not found.
	 */
	private static TextView findText(Activity a, String text) {
		return (TextView) find(a.getWindow().getDecorView(),
				v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** The next screen of this type that the activity starts (other starts, as permission requests, are passed over). */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// started picks the intent for this activity type out of what the source screen launched,
		// and start builds and runs that activity from it.
		return start(type, started(from, type));
	}

	/** The footer entry of a record's page showing this label, or null. */
	private static View footer(Activity page, String label) {
		// The ids come in pairs, each footer slot's label followed by the layout holding it, for
		// four slots.
		int[] ids = { R.id.generic_home_page_footer_menus_lay_one_menu_label, R.id.generic_home_page_footer_menus_lay_one_menu_lay,
				R.id.generic_home_page_footer_menus_lay_two_menu_label, R.id.generic_home_page_footer_menus_lay_two_menu_lay,
				R.id.generic_home_page_footer_menus_lay_third_menu_label, R.id.generic_home_page_footer_menus_lay_third_menu_lay,
				R.id.generic_home_page_footer_menus_lay_four_menu_label, R.id.generic_home_page_footer_menus_lay_four_menu_lay };
		// The loop steps by two so that i always points at a label and i + 1 at its slot; the
		// slot's layout is returned because that is the tappable part. Returning null lets callers
		// poll until the footer has been filled in.
		for (int i = 0; i < ids.length; i += 2) {
			if (label.equals(((TextView) page.findViewById(ids[i])).getText().toString())) {
				return page.findViewById(ids[i + 1]);
			}
		}
		return null;
	}

	private static MainGroupActivity openHome() {
		// logIn supplies the intent that starts the main screen as a logged-in user.
		return start(MainGroupActivity.class, logIn());
	}

	/** The home page's "Shipments" module, then the newest shipment's page (Shipment 25). */
	private static GenericHomePageActivity openShipmentPage() {
		// No keyword means no search, so the first row, the newest shipment, is opened.
		return openShipmentPage(null);
	}

	/** The home page's "Shipments" module, searched for the keyword where one is given, then the first shipment's page. */
	private static GenericHomePageActivity openShipmentPage(String keyword) {
		MainGroupActivity home = openHome();
		// The module entry is found by its label, and its parent, the entry holding the label, is
		// what gets tapped.
		waitFor(() -> findText(home, "Shipments") != null, 20000);
		tap((View) findText(home, "Shipments").getParent());
		CustomizeActivity module = next(home, CustomizeActivity.class);
		ListView list = (ListView) module.findViewById(R.id.customizable_list_fgmt_xlistview);
		// The adapter's count includes header and footer views, so the list has loaded only once
		// it holds more rows than those.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
				+ list.getFooterViewsCount(), 20000);
		if (keyword != null) {
			// Opens the search box, types the keyword and runs the search, then waits until
			// exactly one data row is left, so the first row is the match.
			tap(module.findViewById(R.id.customizable_list_fgmt_search_btn));
			((EditText) module.findViewById(R.id.customizable_list_fgmt_new_searchbox)).setText(keyword);
			tap(module.findViewById(R.id.customizable_list_fgmt_new_search_btn));
			waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1, 20000);
		}
		// Header views come first in the adapter, so the first data row sits at the header count.
		tapRow(list, list.getHeaderViewsCount());
		return next(module, GenericHomePageActivity.class);
	}

	@Test
	public void aRecordsPageOffersCommentsWhenItsEntityUsesThem() {
		GenericHomePageActivity page = openShipmentPage();
		waitFor(() -> footer(page, LocaleStrings.get("comment")) != null, 20000);
		tap(footer(page, LocaleStrings.get("comment")));
		// getNextStartedActivity hands over the intent the comment footer launched; objectId
		// carries the id of Shipment 25.
		Intent comments = shadowOf(page).getNextStartedActivity();
		assertEquals(GenericCommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("120-0000000025", comments.getStringExtra("objectId"));
	}

	@Test
	public void aCompleteWorkFlowStepShowsItsRecord() {
		GenericHomePageActivity page = openShipmentPage();
		HorizontalListView steps = (HorizontalListView) page
				.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
		// The flow is shown as two steps; the list's first child holds their views, index 0 being
		// "Pack" and index 1 "Check".
		waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 2, 20000);
		// "Check" has its inspection; the step page shows it
		tap(((ViewGroup) steps.getChildAt(0)).getChildAt(1));
		WorkFlowHomePageActivity step = next(page, WorkFlowHomePageActivity.class);
		waitFor(() -> findText(step, "Seal check") != null, 20000);
	}

	@Test
	public void aWorkFlowStepWithSeveralRecordsEditsThePickedOne() {
		GenericHomePageActivity page = openShipmentPage("Shipment 01");
		HorizontalListView steps = (HorizontalListView) page
				.findViewById(R.id.generic_home_page_activity_work_flow_layout_horizontal_listview);
		waitFor(() -> steps.getAdapter() != null && steps.getAdapter().getCount() == 2, 20000);
		// "Pack" holds two packages of the shipment: the user picks the one to edit
		tap(((ViewGroup) steps.getChildAt(0)).getChildAt(0));
		MultiUpdateRecordListActivity pick = next(page, MultiUpdateRecordListActivity.class);
		ListView rows = (ListView) pick.findViewById(android.R.id.list);
		// The toast record is cleared so that the latest toast must come from the next tap:
		// confirming with no row picked shows the pleaseSelect message.
		ShadowToast.reset();
		tap(pick.findViewById(android.R.id.button1));
		assertEquals(LocaleStrings.getString("pleaseSelect"), ShadowToast.getTextOfLatestToast());
		// Row 0 and then row 1 are tapped; the editor then opens for package 121-0000000002, so
		// the second tap decides the pick.
		tapRow(rows, 0);
		tapRow(rows, 1);
		tap(pick.findViewById(android.R.id.button1));
		// The picker's result code and intent are delivered to the record's page by hand, which
		// makes the page start the editor.
		shadowOf(page).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

		// the page opens the picked package's editor for its step, and reloads its steps once it is saved
		GenericActivity edit = next(page, GenericActivity.class);
		// entityId names the picked package and workFlowRelativeId the shipment whose step is
		// edited.
		assertEquals("121-0000000002", edit.getIntent().getStringExtra("entityId"));
		assertEquals("120-0000000001", edit.getIntent().getStringExtra("workFlowRelativeId"));
		waitFor(() -> findText(edit, "Package name") != null, 20000);
		input(edit, "Package name").setText("Box B, sealed");
		tap(edit.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(edit::isFinishing, 20000);
		assertEquals("Box B, sealed", server.data.record("e__Package", "121-0000000002").get("packageName"));
		// The adapter object shown before saving is kept, so the wait below sees the reload as a
		// different adapter instance.
		Object shownSteps = steps.getAdapter();
		shadowOf(page).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> steps.getAdapter() != shownSteps, 20000);
	}

	@Test
	public void aTappedBarOfAChartForMeListsMyRecords() {
		MainGroupActivity home = openHome();
		List<AAChartView> charts = new ArrayList<AAChartView>();
		// Each poll clears the list and collects matching chart views as a side effect of the
		// search predicate; add returns true, so a match also satisfies the predicate.
		waitFor(() -> {
			charts.clear();
			find(home.getWindow().getDecorView(), v -> v instanceof AAChartView
					&& "My customers by tag".equals(((AAChartView) v).getChartModel().title) && charts.add((AAChartView) v));
			return !charts.isEmpty();
		}, 20000);
		// The chart's first category is VIP, the category the tap below hits.
		assertEquals("VIP", charts.get(0).getChartModel().categories[0]);
		// The full-screen icon belongs to the chart's card, three parents up from the chart view.
		tap(((View) charts.get(0).getParent().getParent().getParent())
				.findViewById(R.id.new_home_page_chart_layout_full_screen_iv));
		ChartViewFullScreenActivity full = next(home, ChartViewFullScreenActivity.class);
		AAChartView big = (AAChartView) find(full.getWindow().getDecorView(), v -> v instanceof AAChartView);
		// The full-screen chart has no size in the test, so it is laid out at 1000 by 600; the
		// touch at x 10, y 300 then lands inside it, at its left edge, the first category's side.
		big.layout(0, 0, 1000, 600);
		// A down followed by an up at the same point makes a tap.
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));

		AccountOrContactListActivity list = next(full, AccountOrContactListActivity.class);
		XExpandableListView accounts = (XExpandableListView) list
				.findViewById(R.id.account_or_contact_list_activity_account_listview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		// The drill-down list holds only the one account tagged VIP for the current user.
		assertEquals(1, accounts.getExpandableListAdapter().getGroupCount());
		assertEquals("Acme Trading", group(accounts.getExpandableListAdapter(), 0).get("accountName"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> group(ExpandableListAdapter adapter, int position) {
		// Groups of these account lists are maps from field names to string values, so the cast is
		// unchecked.
		return (Map<String, String>) adapter.getGroup(position);
	}

	private static Fragment fragment(MyHomePageActivity page, Predicate<Fragment> test) {
		// Returns the first fragment the test accepts, in the manager's order, or null when none
		// does.
		for (Fragment f : page.getSupportFragmentManager().getFragments()) {
			if (test.test(f)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void aColleaguesPageShowsTheirOrdersAndStatistics() throws Exception {
		MainGroupActivity home = openHome();
		waitFor(() -> findText(home, "Work notices") != null, 20000);
		tap((View) findText(home, "Work notices").getParent());
		MyMessageActivity messages = next(home, MyMessageActivity.class);
		ListView list = (ListView) find(messages.getWindow().getDecorView(), v -> v instanceof ListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
				+ list.getFooterViewsCount(), 20000);
		// the newest notice: a comment on Sam Sales' follow-up; his avatar there opens his page
		tapRow(list, list.getHeaderViewsCount());
		EventViewGraphActivity event = next(messages, EventViewGraphActivity.class);
		TextView content = (TextView) event.findViewById(R.id.event_phone_tvContent);
		// The event's content is waited for before the avatar is tapped, so the tap acts on a
		// loaded event.
		waitFor(() -> !content.getText().toString().isEmpty(), 20000);
		tap(event.findViewById(R.id.event_phone_head));
		MyHomePageActivity page = next(event, MyHomePageActivity.class);

		// The orders tab's fragment appears after the tap, and its view may still be null for a
		// while, so the predicate asks for both.
		tap(findText(page, LocaleStrings.getString("order")));
		Predicate<Fragment> salesOrders = f -> f instanceof MyHomePageFragment
				&& "SalesOrder".equals(((MyHomePageFragment) f).getEntityName()) && f.getView() != null;
		waitFor(() -> fragment(page, salesOrders) != null, 20000);
		ListView orders = (ListView) find(fragment(page, salesOrders).getView(), v -> v instanceof ListView);
		waitFor(() -> orders.getAdapter() != null, 20000);
		ListAdapter rows = orders.getAdapter();
		// Exactly one data row once header and footer views are taken off the count.
		assertEquals(1, rows.getCount() - orders.getHeaderViewsCount() - orders.getFooterViewsCount());
		assertEquals("Cobalt spare parts", ((Map<?, ?>) rows.getItem(orders.getHeaderViewsCount())).get("orderName"));

		tap(findText(page, LocaleStrings.getString("statisticalAnalysis")));
		waitFor(() -> fragment(page, f -> f.getView() instanceof WebView) != null, 20000);
		// The statistics tab loads a WebView; the URL it loaded is fetched directly and the
		// returned HTML is checked for the count of each entity in its table.
		String url = shadowOf((WebView) fragment(page, f -> f.getView() instanceof WebView).getView()).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The HTML is the assertion message, so a failure shows the page that came back.
			assertTrue(html, html.contains("<td>Sales order</td><td>1</td>") && html.contains("<td>Account</td><td>1</td>"));
		}
	}

	private static ListView popupList() {
		// The latest popup window the application shows is searched for its list view.
		return (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof ListView);
	}

	/** The customer list as the home page's customers menu opens it, loaded. */
	private static CRMActivity openCustomers() {
		MainGroupActivity home = openHome();
		// The home page's customers menu is tapped by its localized label.
		tapHomeMenu(home, LocaleStrings.getString("account"));
		CRMActivity crm = next(home, CRMActivity.class);
		XExpandableListView accounts = (XExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		return crm;
	}

	@Test
	public void aPresetFilterOfTheCustomerListShowsItsAccounts() {
		CRMActivity crm = openCustomers();
		XExpandableListView accounts = (XExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		View condition = crm.findViewById(R.id.account_contact_list_activity_title_layout_query_condition_lay);
		// "All" and the account's two preset filters, once these have come (the menu is tapped again till then)
		waitFor(() -> {
			tap(condition);
			return popupList().getAdapter().getCount() == 3;
		}, 20000);
		ListView menu = popupList();
		// Entry 1 is the VIP filter; the text is only checked at its end, since the entry's string
		// form may carry more before the name.
		assertTrue(String.valueOf(menu.getAdapter().getItem(1)).endsWith("VIP customers"));
		tapRow(menu, 1);
		// Picking the filter reloads the list; it is done when one group, Acme Trading, is left.
		waitFor(() -> accounts.getExpandableListAdapter().getGroupCount() == 1, 20000);
		assertEquals("Acme Trading", group(accounts.getExpandableListAdapter(), 0).get("accountName"));
	}

	/** Beacon Logistics' page, from the customer list. */
	private static AccountHomePageActivity openBeacon() {
		CRMActivity crm = openCustomers();
		XExpandableListView list = (XExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Each group is checked for the account name; setSelection scrolls the row into view so
		// that it has a view to tap.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if ("Beacon Logistics".equals(group(adapter, i).get("accountName"))) {
				list.setSelection(list.getHeaderViewsCount() + i); // scrolled to, as a finger does
				tapRow(list, list.getHeaderViewsCount() + i);
			}
		}
		return next(crm, AccountHomePageActivity.class);
	}

	/** Beacon Logistics' edit screen, from the customer list through the account's page. */
	private AccountDetailActivity openAccountEdit() {
		AccountHomePageActivity account = openBeacon();
		// The edit entry of the account page's footer appears once the page has loaded.
		waitFor(() -> footer(account, LocaleStrings.get("edit")) != null, 20000);
		tap(footer(account, LocaleStrings.get("edit")));
		AccountDetailActivity edit = next(account, AccountDetailActivity.class);
		waitFor(() -> findText(edit, "Account name") != null, 20000);
		return edit;
	}

	private static EditText input(Activity a, String label) {
		// The input field is looked up inside the label's parent, the row that holds both label
		// and field.
		return (EditText) ((View) findText(a, label).getParent())
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
	}

	@Test
	public void anAccountsEditedFieldIsSaved() {
		AccountDetailActivity edit = openAccountEdit();
		// the account alone: the contact part belongs to the form that creates both
		assertNull(findText(edit, "Contact name"));
		input(edit, "Phone").setText("021-55559999");
		tap(edit.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(edit::isFinishing, 20000);
		// The stub server's stored account has the new phone number.
		assertEquals("021-55559999", server.data.record("Account", "002-0000000002").get("phone"));
	}

	@Test
	public void anAccountWithItsNameClearedIsNotSaved() {
		AccountDetailActivity edit = openAccountEdit();
		input(edit, "Account name").setText("");
		ShadowToast.reset();
		tap(edit.findViewById(R.id.customizable_layout_header_saveBtn));
		// An empty required name stops the save; the toast text is the server's "cannotBeEmpty"
		// pattern filled with the quoted label.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(String.format(server.data.text("cannotBeEmpty", null), "'Account name'"),
				ShadowToast.getTextOfLatestToast());
		// The stored name is unchanged, so nothing was sent.
		assertEquals("Beacon Logistics", server.data.record("Account", "002-0000000002").get("accountName"));
	}

	@Test
	public void anAccountAssignedWithItsContactsAndAMessage() {
		AccountHomePageActivity account = openBeacon();
		waitFor(() -> footer(account, LocaleStrings.get("assign")) != null, 20000);
		tap(footer(account, LocaleStrings.get("assign")));
		AssignAndShareInitDataActivity pick = next(account, AssignAndShareInitDataActivity.class);
		ListView users = (ListView) find(pick.getWindow().getDecorView(), v -> v instanceof ListView);
		waitFor(() -> users.getAdapter() != null && findText(pick, "Contact") != null && findText(pick, "Task") != null, 20000);
		// one owner: Admin, then Sam Sales instead; the account's contacts and tasks go along, and he is told
		tapRow(users, 0);
		tapRow(users, 1);
		assertEquals("Sam Sales", users.getAdapter().getItem(users.getCheckedItemPosition()));
		// The contact and task options make those related records change owner too, and the
		// message option tells the new owner.
		tap(findText(pick, "Contact"));
		tap(findText(pick, "Task"));
		tap(findText(pick, LocaleStrings.getString("sendMessage")));
		ShadowToast.reset();
		tap(findText(pick, LocaleStrings.getString("btnConfirm")));
		// The picker's result goes back to the account page, which then performs the assignment
		// and shows the success toast.
		shadowOf(account).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(LocaleStrings.get("assign", "success"), ShadowToast.getTextOfLatestToast());
		// Account and contact now both belong to user 027-0000000002, the user picked above.
		assertEquals("027-0000000002", server.data.record("Account", "002-0000000002").get("owningUser"));
		assertEquals("027-0000000002", server.data.record("Contact", "003-0000000003").get("owningUser"));
		// The notification is found by its related account id; its recipient must be the new
		// owner.
		Map<String, Object> told = Data.find(server.data.list("notifications"), "relatedId", "002-0000000002");
		assertEquals("027-0000000002", told.get("userId"));
	}

	/** A new record typed into the entity's form (the field with this label), saved: the page the form goes on to. */
	private static GenericHomePageActivity savedRecordsPage(GenericActivity form, String label, String value) {
		// Waits for the labelled field, fills it, saves, and returns the page the form opens for
		// the saved record.
		waitFor(() -> findText(form, label) != null, 20000);
		input(form, label).setText(value);
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		return next(form, GenericHomePageActivity.class);
	}

	@Test
	public void aPackageAddedOnANewShipmentsPageIsLinkedToIt() {
		MainGroupActivity home = openHome();
		waitFor(() -> findText(home, "Shipments") != null, 20000);
		tap((View) findText(home, "Shipments").getParent());
		// tapModuleAdd gives the intent of the module's add form; saving it leads to the new
		// shipment's page.
		GenericHomePageActivity page = savedRecordsPage(start(GenericActivity.class, tapModuleAdd(next(home, CustomizeActivity.class))), "Shipment name", "To Oslo");
		waitFor(() -> footer(page, LocaleStrings.get("add")) != null, 20000);
		// The page's new button opens a popup of entities that can be added; "Package" is picked
		// from it.
		tap(page.findViewById(R.id.generic_home_page_activity_new_btn));
		tapPopupItem("Package");
		savedRecordsPage(next(page, GenericActivity.class), "Package name", "Box one");

		Map<String, Object> shipment = Data.find(server.data.records("e__Shipment"), "shipmentName", "To Oslo");
		// The new package's shipment field holds the id of the shipment created above, which shows
		// the link.
		assertEquals(shipment.get("id"), Data.find(server.data.records("e__Package"), "packageName", "Box one").get("shipment"));
	}

	@Test
	public void aNewOrderSubmittedToItsAuditFlowShowsItsApproverAndHistory() {
		MainGroupActivity home = openHome();
		// The Orders module is first added to the home menu, then opened.
		addHomeMenu(home, "Orders");
		tapHomeMenu(home, "Orders");
		GenericHomePageActivity page = savedRecordsPage(start(GenericActivity.class, tapModuleAdd(next(home, CustomizeActivity.class))), "Order name", "Fjord order");
		// a new record's page offers its audit flows at once
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& popupList().getAdapter().getCount() == 1, 20000);
		tapPopupItem("Order approval");
		// the audit bar: the step waiting for its approver
		waitFor(() -> "Order approval".equals(shownText(page, R.id.custom_audit_flow_result_layout_flow_step_name)), 20000);
		assertEquals("Admin", shownText(page, R.id.custom_audit_flow_result_layout_auditers_name));
		assertEquals(LocaleStrings.get("toBeAudited"), shownText(page, R.id.custom_audit_flow_result_layout_next_audit_state));

		tap(page.findViewById(R.id.generic_home_page_activity_audit_flow_layout));
		GenericAuditFlowListActivity history = next(page, GenericAuditFlowListActivity.class);
		// The history screen's list is the first child of the content root.
		ListView steps = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
		// The first history entry starts with the approver's name, two spaces and "submitted".
		assertTrue(String.valueOf(steps.getAdapter().getItem(0)).startsWith("Admin  submitted"));
	}

	/** The text of a view of the activity, or null while it has none. */
	private static String shownText(Activity a, int id) {
		// The view may not exist yet, in which case null is returned instead of failing, so
		// callers can poll.
		TextView view = (TextView) a.findViewById(id);
		return view == null ? null : view.getText().toString();
	}
}
