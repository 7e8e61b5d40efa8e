/*
 * Robolectric tests that drive the follow-up list's Custom filter and a custom record page's tab
 * against the stub server, each starting from a logged-in home screen. Rows come either from
 * addVisit, which goes through the list's own Add form, or from records written into server.data
 * before the list first loads. Each screen is reached by hand: the test takes the intent the
 * previous screen started, starts that screen, taps its controls, and feeds its result intent back
 * with receiveResult. The list is then polled with waitFor, whose limit here is 20000. listIn and
 * rows read whatever list is shown, leaving headers and footers out.
 */
package com.velnorel.privatization.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventFilterActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.CrmStubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Screens that first-commit menus offer but nothing joined: the follow-up list's custom filter, a
 * record page's related tab.
 */
public class JoinedScreensTest extends AppTestBase {

	/**
	 * Depth-first search that checks v itself before its children and returns the first ListView
	 * it meets, or null when the tree has none. The popup's content view is searched this way
	 * because the list may be nested inside it.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// The instanceof test sits in the loop condition, so a plain View ends the loop at once
		// and the cast is reached only for a ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Counts data rows only. For example, 5 adapter items with one header and one footer give 3.
	 * The adapter is read directly, so the list must already have one.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCustomFiltersTodayFindsAFollowUpMadeToday() {
		// The list is opened first and the visit added next, so the row is created through the
		// form and carries this run's time.
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		addVisit(work, "Visited Beacon this morning");

		// A single option: Today alone.
		filterByDate(work, R.id.event_filter_activity_tody_btn);

		// the seed's follow-ups were made on other days
		waitFor(() -> rows(events) == 1 && "Visited Beacon this morning".equals(
				((Map<String, String>) events.getAdapter().getItem(events.getHeaderViewsCount())).get("content")), 20000);
	}

	@Test
	public void theCustomFiltersLastWeekPickedAfterTodayLeavesOutAFollowUpMadeToday() {
		// The same setup as the test above, with the visit saved through the form.
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		addVisit(work, "Visited Beacon this morning");
		// Waiting until the visit is listed means the zero rows expected later come from the
		// filter, not from a list that has not loaded yet.
		waitFor(() -> rows(events) > 0, 20000);

		// the option shown checked last
		filterByDate(work, R.id.event_filter_activity_tody_btn, R.id.event_filter_activity_last_week_btn);

		// last week holds neither today's follow-up nor the seed's, made in January
		waitFor(() -> rows(events) == 0, 20000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCustomFiltersTodayLeavesOutAFollowUpMadeLateYesterday() {
		// Locale.US keeps ASCII digits and the hyphenated pattern whatever locale the device has.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar yesterday = Calendar.getInstance();
		// Calendar.add rolls across month and year ends, so on the first of a month this gives the
		// last day of the month before.
		yesterday.add(Calendar.DATE, -1);
		// A time half an hour before today's midnight, in the "yyyy-MM-dd HH:mm:ss" shape that
		// visit copies into every time field.
		server.data.insert("Activity", visit("Visited Beacon late last night", day.format(yesterday.getTime()) + " 23:30:00"));
		// The earliest moment that still counts as today, so it pins the start of the range.
		server.data.insert("Activity", visit("Visited Beacon at midnight", day.format(new Date()) + " 00:00:00"));
		// Both records are inserted before the list opens, so they are in its first load.
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);

		filterByDate(work, R.id.event_filter_activity_tody_btn);

		// today starts at this day's midnight on the phone's clock
		waitFor(() -> rows(events) == 1 && "Visited Beacon at midnight".equals(
				((Map<String, String>) events.getAdapter().getItem(events.getHeaderViewsCount())).get("content")), 20000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCustomFilterOfTheTypeMenuShowsOnlyTheMatchingFollowUps() {
		// The seed's rows alone are used here; no visit is added.
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		tap(work.findViewById(R.id.event_list_inform_check_lay));
		// The check bar opens its menu as a popup window, and the menu's list is found inside the
		// latest popup's content.
		ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		// Custom filter is expected as the menu's last data row. With 4 rows, for example, custom
		// is index 3.
		int custom = rows(menu) - 1;
		assertEquals("Custom filter", menu.getAdapter().getItem(custom));
		tapRow(menu, custom);

		// getNextStartedActivity takes the intent off the queue; the same intent is later handed
		// back with the result.
		Intent filterIntent = shadowOf(work).getNextStartedActivity();
		EventFilterActivity filter = start(EventFilterActivity.class, filterIntent);
		// Opens the type section before its phone option is tapped.
		tap(filter.findViewById(R.id.event_filter_activity_type_lay));
		tap(filter.findViewById(R.id.event_filter_activity_phone_btn));
		((EditText) filter.findViewById(R.id.event_filter_activity_custom_et)).setText("Acme");
		tap(filter.findViewById(R.id.event_filter_activity_sure_btn));
		// The filter's result intent is delivered with 1006 as its result code.
		shadowOf(work).receiveResult(filterIntent, 1006, shadowOf(filter).getResultIntent());

		// the finished visit shown first gives way to Acme's open phone call
		waitFor(() -> rows(events) == 1 && "Call Alice about the spring order".equals(
				((Map<String, String>) events.getAdapter().getItem(events.getHeaderViewsCount())).get("content")), 20000);
		// After filtering, the check bar's label reads the chosen menu entry instead of its
		// earlier value.
		assertEquals("Custom filter",
				((TextView) work.findViewById(R.id.event_list_inform_check_content_tv)).getText().toString());
	}

	/** Saves a visit with this content through the follow-up list's Add. */
	private static void addVisit(MainWorkActivity work, String content) {
		// the follow-up form binds the reminder service; Android would hand it the service's binder
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ReminderService.class), service.onBind(new Intent()));
		// The Add image opens a popup, and Visit starts the follow-up form.
		tap(work.findViewById(R.id.event_list_inform_add_img));
		tapPopupItem("Visit");
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		EventActivity form = start(EventActivity.class, formIntent);
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
		tap(form.findViewById(R.id.event_activity_save_btn));
		// The result intent is read only after the form finishes, once save has set it.
		waitFor(form::isFinishing, 20000);
		// The form's result is handed back with 1106 as its result code, not with the form's own
		// code.
		shadowOf(work).receiveResult(formIntent, 1106, shadowOf(form).getResultIntent());
	}

	/** Filters the follow-ups through the list's Custom filter by the date options, tapped in this order. */
	private static void filterByDate(MainWorkActivity work, int... options) {
		// The same menu path as the type test, reached through the popup item's label.
		tap(work.findViewById(R.id.event_list_inform_check_lay));
		tapPopupItem("Custom filter");
		Intent filterIntent = shadowOf(work).getNextStartedActivity();
		EventFilterActivity filter = start(EventFilterActivity.class, filterIntent);
		// Opens the date section before any option is tapped.
		tap(filter.findViewById(R.id.event_filter_activity_date_lay));
		// The options are tapped in the order given; the test that passes Today and then Last week
		// relies on this order.
		for (int option : options) {
			tap(filter.findViewById(option));
		}
		// Confirm sets the filter's result intent, which is handed to the list right after.
		tap(filter.findViewById(R.id.event_filter_activity_sure_btn));
		shadowOf(work).receiveResult(filterIntent, 1006, shadowOf(filter).getResultIntent());
	}

	/** A finished visit of the user's, made at the given time, with the fields the server keeps for one. */
	private static Map<String, Object> visit(String content, String createdOn) {
		// CrmStubServer.map takes alternating keys and values. The same createdOn string goes into
		// begin, end, created and modified, so any of these times the filter reads gives the same
		// day. Every count field starts at "0".
		return CrmStubServer.map("content", content, "systemTypeCode", "2", "finished", "1", "beginTime", createdOn,
				"endTime", createdOn, "accountId", "002-0000000002", "isPrivate", "0", "owningUser", "027-0000000001",
				"createdBy", "027-0000000001", "createdOn", createdOn, "modifiedOn", createdOn, "commentCount", "0",
				"likeCount", "0", "todoCount", "0", "taskCount", "0", "attachmentCount", "0", "sharingCount", "0",
				"goldRewardCount", "0", "historyCount", "0");
	}

	/** The next screen of this type that the activity starts (permission requests passed over). */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// started, from the test base, finds the intent of the given type, and start opens that
		// screen.
		return start(type, started(from, type));
	}

	private static View text(Activity a, String text) {
		// Searches the whole decor view for the first TextView whose text equals the given text
		// exactly; the result is null while none is shown yet.
		return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** Types the value into the form's field of this label and saves: the record's page the form goes on to. */
	private static GenericHomePageActivity saved(GenericActivity form, String label, String value) {
		// The form builds its fields after loading the layout, so the label is waited for before
		// it is used.
		waitFor(() -> text(form, label) != null, 20000);
		((EditText) find((View) text(form, label).getParent(), v -> v instanceof EditText)).setText(value);
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		// Saving makes the form start the record's page, which is what this method returns.
		return next(form, GenericHomePageActivity.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void twoPackagesAddedOnANewShipmentsPageAreListedInItsPackageTab() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// The home screen builds its menu cells after log-in, so the label is waited for first.
		waitFor(() -> text(home, "Shipments") != null, 20000);
		// The label's parent is tapped, so the tap lands on the whole menu cell.
		tap((View) text(home, "Shipments").getParent());
		CustomizeActivity module = next(home, CustomizeActivity.class);
		// tapModuleAdd gives the intent of the new-record form, which is filled in and saved in
		// one step.
		GenericHomePageActivity page = saved(start(GenericActivity.class, tapModuleAdd(module)), "Shipment name", "To Bergen");
		// the page's tabs and its add menu come with its menus
		HorizontalListView tabs = (HorizontalListView) page.findViewById(R.id.generic_home_page_activity_menus_hsl_lay);
		// The tabs have an adapter only once the page has loaded its menus.
		waitFor(() -> tabs.getAdapter() != null, 20000);
		for (String box : new String[] { "Crate one", "Crate two" }) {
			// Each package goes through the page's new button and its popup; the page that saved
			// returns is not needed.
			tap(page.findViewById(R.id.generic_home_page_activity_new_btn));
			tapPopupItem("Package");
			saved(next(page, GenericActivity.class), "Package name", box);
		}

		// The first child of tabs holds the tab views, and its first child is the first tab.
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
		waitFor(() -> page.findViewById(R.id.account_home_page_activity_contact_listview) != null, 20000);
		ListView packages = (ListView) page.findViewById(R.id.account_home_page_activity_contact_listview);
		// Both the adapter and the count are waited for, because the tab loads its rows after the
		// list appears.
		waitFor(() -> packages.getAdapter() != null && rows(packages) == 2, 20000);
		// A TreeSet sorts the names, so the check does not depend on row order; toString gives
		// "[Crate one, Crate two]".
		Set<String> names = new TreeSet<>();
		for (int i = 0; i < 2; i++) {
			names.add(((Map<String, String>) packages.getAdapter().getItem(packages.getHeaderViewsCount() + i)).get("packageName"));
		}
		assertEquals("[Crate one, Crate two]", names.toString());
	}
}
