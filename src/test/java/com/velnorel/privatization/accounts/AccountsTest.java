/*
 * Runs the app's account and contact screens under Robolectric against a stub CRM server, walking
 * each job through the activities a user would pass after log-in and then checking both what the
 * screens show and what the server's data holds. Private helpers build the common paths:
 * openAccountList leads to openAccountPage, which in turn leads to openTags, openQuickWordSettings
 * and the Add-menu helper addOnPage, while filterBy, offers and tapFooterAction work the popups,
 * dialogs and footers those screens raise. Robolectric records a startActivity call instead of
 * running the new screen, so each step takes the intent the previous activity asked for and starts
 * that activity itself. The stub server's data, reached as server.data, is both the seed the
 * screens load and the record the tests check afterwards.
 */
package com.velnorel.privatization.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountDetailActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactDetailActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.mycenter.HighSeasListFragment;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.activity.dragsort.CustomAddFilterItemsActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Accounts and contacts against the stub server, each job through the screens as the app opens them
 * after log-in.
 */
public class AccountsTest extends AppTestBase {

	/** The account list, opened from the home page's Account menu, its accounts shown. */
	private CRMActivity openAccountList() {
		// The home page is started from the intent that logIn returns, so this path begins with a
		// logged-in user.
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, "Account");
		// started hands back the intent the home page asked to start after the menu tap, and
		// starting it is the step that actually opens the list.
		CRMActivity crm = start(CRMActivity.class, started(home, CRMActivity.class));
		ExpandableListView accounts = (ExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// The list fills from the server after the screen is up, so rows are read only once an
		// adapter exists and holds at least one group, waiting at most 20000 ms.
		waitFor(() -> accounts.getExpandableListAdapter() != null && accounts.getExpandableListAdapter().getGroupCount() > 0, 20000);
		return crm;
	}

	/** Acme Trading's page, opened from the first row of the account list, its name shown. */
	private AccountHomePageActivity openAccountPage() {
		CRMActivity crm = openAccountList();
		ExpandableListView accounts = (ExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// In a list view, header rows come before the data rows, so the first account sits at the
		// header count: with one header, Acme Trading is flat position 1.
		tapRow(accounts, accounts.getHeaderViewsCount()); // Acme Trading
		AccountHomePageActivity page = start(AccountHomePageActivity.class, started(crm, AccountHomePageActivity.class));
		// The name field starts empty and is filled once the account's record arrives; waiting for
		// any text, not the exact name, leaves that check to the tests.
		waitFor(() -> !"".equals(text(page, R.id.account_home_page_activity_account_contacts_name)), 20000);
		return page;
	}

	/** The tag screen, opened by a finger on the Tags field of Acme Trading's edit screen. */
	private SelectTagActivity openTags() {
		AccountHomePageActivity page = openAccountPage();
		View decor = page.getWindow().getDecorView();
		// The Edit entry is found by its localized label text, and the tap goes to its parent, the
		// view holding the label.
		Predicate<View> edit = v -> v instanceof TextView && LocaleStrings.getString("edit").equals(((TextView) v).getText().toString());
		waitFor(() -> find(decor, edit) != null, 20000);
		tap((View) find(decor, edit).getParent());
		AccountDetailActivity form = start(AccountDetailActivity.class, started(page, AccountDetailActivity.class));
		// The Tags row is found by its label, and its input is then looked up inside the label's
		// parent so that only this row's field is taken.
		Predicate<View> label = v -> v instanceof TextView && "Tags".equals(((TextView) v).getText().toString());
		waitFor(() -> find(form.getWindow().getDecorView(), label) != null, 20000);
		TextView tags = (TextView) ((View) find(form.getWindow().getDecorView(), label).getParent())
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		// The field reads the account's current tag once the record has loaded; touching it
		// earlier would open the tag screen without the selection.
		waitFor(() -> "VIP".equals(tags.getText().toString()), 20000); // the account's tag
		// Checks that the field is on screen before touch events are sent to it.
		assertTrue(tags.isShown());
		// A DOWN and an UP at the same point, 50 ms apart, make a tap through the view's own touch
		// handling instead of calling performClick.
		long now = SystemClock.uptimeMillis();
		tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tags.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// The tag screen is the one the edit form asked to start after that touch.
		return start(SelectTagActivity.class, started(form, SelectTagActivity.class));
	}

	/**
	 * Waits for a toast with exactly this text; if waitFor gives up with an AssertionError, it is
	 * rethrown with the latest toast's text so a failure shows what appeared instead.
	 */
	private static void waitForToast(String text) {
		try {
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
		} catch (AssertionError e) {
			throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast(), e);
		}
	}

	// ---- tags ----

	@Test
	public void aNewTagIsCreatedOnTheServerAndReturnedToTheCaller() {
		// The tag screen reached through the account's edit form, with "VIP" as the account's
		// current tag.
		final SelectTagActivity tags = openTags();
		final ListView all = (ListView) tags.findViewById(R.id.select_tag_activity_all_tag_listview);
		// The seed holds two tags; the count is checked before adding so the new one cannot be
		// mistaken for a seeded one.
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2, 20000);

		((EditText) tags.findViewById(R.id.select_tag_activity_add_tag_edittext)).setText("Supplier");
		// The add button puts the typed tag into the selection; the confirm button then closes the
		// screen with its result.
		tap(tags.findViewById(R.id.select_tag_activity_add_tag_btn));
		tap(tags.findViewById(R.id.select_tag_activity_comfirm_btn));
		// The result is read only once the screen is finishing, since it is set just before that.
		waitFor(tags::isFinishing, 20000);

		// The caller gets result code 2005 and the chosen tags joined by commas, the existing
		// "VIP" first and the new "Supplier" after it.
		assertEquals(2005, shadowOf(tags).getResultCode());
		assertEquals("VIP,Supplier", shadowOf(tags).getResultIntent().getStringExtra("tags"));
		// The new tag was also written to the server's tag list, not only returned to the form.
		assertNotNull(Data.find(server.data.list("tags"), "tagName", "Supplier"));
	}

	@Test
	public void aTagInUseIsNotDeletedAndTheServersMessageIsShown() {
		final SelectTagActivity tags = openTags();
		final ListView all = (ListView) tags.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2, 20000);
		// Robolectric does not lay out a list's rows by itself; populateItems makes getChildAt(0)
		// return the first tag's row view.
		shadowOf(all).populateItems();
		// "VIP" is on the seed's Acme Trading
		all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(0), 0, 0);
		// The expected toast is the server's own "tagInUse" text, looked up through the stub's
		// data with no second argument.
		waitForToast(server.data.text("tagInUse", null));
		// The tag is still on the server after the refused delete.
		assertNotNull(Data.find(server.data.list("tags"), "tagName", "VIP"));
	}

	// ---- quick words ----

	@Test
	public void aQuickWordIsAddedToTheUsersListAndAnEmptyOneRefused() {
		// The quick-word screen reached from a new task on Acme Trading's page, its list already
		// loaded.
		final ManageQuickWordActivity words = openQuickWordSettings();
		final ListView list = (ListView) words.findViewById(R.id.select_tag_activity_all_tag_listview);
		// The row count before adding, used to detect exactly one new row.
		int before = list.getAdapter().getCount();

		// With the input still empty, the create button is refused with a toast and nothing
		// reaches the server.
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		assertEquals(server.data.text("shortcutPhraseCannotBeEmpty", null), ShadowToast.getTextOfLatestToast());
		// The server still holds only its two seeded quick words after the refused create.
		assertEquals(2, server.data.records("QuickWord").size());
		((EditText) words.findViewById(R.id.manage_quick_word_activity_new_content_edittext)).setText("Sent samples");
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		// The list grows by exactly one row once the server has saved the phrase.
		waitFor(() -> list.getAdapter().getCount() == before + 1, 20000);

		// The saved record is found by its content in the server's QuickWord records.
		Map<String, Object> saved = Data.find(server.data.records("QuickWord"), "content", "Sent samples");
		assertNotNull(saved);
		// The phrase is stored for the Task entity and as created by the logged-in user's id.
		assertEquals("Task", saved.get("entityName"));
		assertEquals("027-0000000001", saved.get("createdBy"));
	}

	@Test
	public void thePhraseLeftChosenAfterAnotherIsTakenOffIsTheOneUpdated() {
		final ManageQuickWordActivity words = openQuickWordSettings();
		final ListView list = (ListView) words.findViewById(R.id.select_tag_activity_all_tag_listview);
		EditText input = (EditText) words.findViewById(R.id.manage_quick_word_activity_new_content_edittext);
		// Each phrase is added in turn, and its row is waited for before the next, so each pass
		// compares against a fresh count.
		for (String phrase : new String[] { "Call back Monday", "Send the catalogue" }) {
			int before = list.getAdapter().getCount();
			input.setText(phrase);
			tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
			waitFor(() -> list.getAdapter().getCount() == before + 1, 20000);
		}

		// both chosen, then the second taken off: the first alone is chosen, shown for editing and updated
		tapRow(list, 0);
		tapRow(list, 1);
		tapRow(list, 1);
		// The input now shows the one chosen phrase, ready for editing.
		assertEquals("Call back Monday", input.getText().toString());
		input.setText("Call back Tuesday");
		// With a phrase chosen, the create button updates that phrase instead of adding a new one.
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		// The input is cleared once the update has gone through, so an empty field marks its end.
		waitFor(() -> "".equals(input.getText().toString()), 20000);
		// The chosen record now holds the new text, its old text is gone, and the phrase taken off
		// is untouched.
		assertNotNull(Data.find(server.data.records("QuickWord"), "content", "Call back Tuesday"));
		assertNull(Data.find(server.data.records("QuickWord"), "content", "Call back Monday"));
		assertNotNull(Data.find(server.data.records("QuickWord"), "content", "Send the catalogue"));
	}

	/** The quick-word settings of a new task, added from an account's page, once they list the user's words. */
	private ManageQuickWordActivity openQuickWordSettings() {
		// the task form binds the reminder service, whose binder Android would hand it
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
				RuntimeEnvironment.getApplication(), ReminderService.class), Robolectric.buildService(ReminderService.class)
				.create().get().onBind(new Intent()));
		// The task form is the screen that Acme Trading's Add menu opens for the "Task" entry.
		EventActivity task = start(EventActivity.class, addOnPage(openAccountPage(), "Task"));
		// The popup shown before the tap is remembered so that the wait can tell when a new popup
		// has appeared.
		Object shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		tap(task.findViewById(R.id.event_activity_quick_word_btn));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != shown, 20000);
		// The popup's item label is the localized "setting" and "quickPhrase" strings joined
		// together.
		tapPopupItem(LocaleStrings.getJoined("setting", "quickPhrase"));
		ManageQuickWordActivity words = start(ManageQuickWordActivity.class, started(task, ManageQuickWordActivity.class));
		ListView list = (ListView) words.findViewById(R.id.select_tag_activity_all_tag_listview);
		// The list's adapter is set once the user's words have loaded; the tests read its count
		// right after this returns.
		waitFor(() -> list.getAdapter() != null, 20000);
		return words;
	}

	/**
	 * Reads the text of the TextView with this id on the activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> group(ExpandableListAdapter adapter, int position) {
		return (Map<String, String>) adapter.getGroup(position);
	}

	// ---- account list and search ----

	@Test
	public void accountsAreListedByNameWithTheirContactsAndFoundBySearch() {
		// The account list as opened from the home page, its first accounts loaded.
		final CRMActivity list = openAccountList();
		ExpandableListAdapter adapter = ((ExpandableListView) list
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview)).getExpandableListAdapter();
		// Three accounts in the seed are outside any pool; the two pool accounts make up the
		// seed's five.
		assertEquals(3, adapter.getGroupCount()); // the pool's two accounts are not listed
		assertEquals("Acme Trading", group(adapter, 0).get("accountName"));
		// Acme Trading, the first group, has two contacts as its children.
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("Beacon Logistics", group(adapter, 1).get("accountName"));
		// the contacts button shows on a row only when its account has contacts
		ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// The row must be scrolled into view and laid out before its button can be read; rowOf
		// does both.
		assertEquals(View.VISIBLE, contactsButtonOf(rows, 0)); // Acme Trading
		// and its badge reads the account's number of contacts
		assertEquals(String.valueOf(server.data.records("Contact").stream().filter(c -> "002-0000000001".equals(c.get("accountId"))).count()),
				((TextView) rowOf(rows, 0).findViewById(R.id.AccountDLV$tvContactNum)).getText().toString());
		assertEquals("Cobalt Machinery", group(adapter, 2).get("accountName"));
		// Cobalt Machinery has no contacts, and its button is INVISIBLE, keeping its place in the
		// row, rather than GONE.
		assertEquals(View.INVISIBLE, contactsButtonOf(rows, 2));

		// The search button starts the search screen for the Account entity, read from the
		// intent's "entity" extra.
		tap(list.findViewById(R.id.account_contact_list_activity_title_layout_search_btn));
		Intent searchIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("Account", searchIntent.getStringExtra("entity"));
		final AccountContactSearchActivity search = start(AccountContactSearchActivity.class, searchIntent);
		final XExpandableListView found = (XExpandableListView) search
				.findViewById(R.id.account_contact_search_activity_account_search_list)
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// typed once the screen's own empty first load has built the list (its answer would replace the search's)
		waitFor(() -> found.getExpandableListAdapter() != null, 20000);
		((EditText) search.findViewById(R.id.account_contact_search_activity_layout_searchbox)).setText("beac");
		// the search runs once typing has paused for 400 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Only Beacon Logistics matches "beac", so the search answer holds one group.
		waitFor(() -> found.getExpandableListAdapter() != null && found.getExpandableListAdapter().getGroupCount() == 1,
				20000);
		assertEquals("Beacon Logistics", group(found.getExpandableListAdapter(), 0).get("accountName"));

		// the list's contacts tab: a contact row's dial icon offers that contact's own numbers to call (a mobile also to text)
		Map<String, Object> dora = server.data.insert("Contact", CrmStubServer.map("accountId", "002-0000000002",
				"contactName", "Dora Chen", "mobilePhone", "13900000041", "phone", "021-55550041"));
		Map<String, Object> evan = server.data.insert("Contact", CrmStubServer.map("accountId", "002-0000000001",
				"contactName", "Evan Liu", "mobilePhone", "13900000051", "phone", "0755-22220051"));
		// Switching to the contacts tab loads its list; the wait holds until both new contacts are
		// in it.
		tap(list.findViewById(R.id.account_contact_list_activity_viewpager_title_contact));
		ListView contacts = (ListView) list.findViewById(R.id.account_contact_list_activity_contact_listview);
		waitFor(() -> contacts.getAdapter() != null && positionOf(contacts, "contactName", "Dora Chen") >= 0
				&& positionOf(contacts, "contactName", "Evan Liu") >= 0, 20000);
		// The popup's entries are a number followed by two spaces and the localized action name.
		String call = "  " + LocaleStrings.getString("makeCall");
		String text = "  " + LocaleStrings.getString("sendMessage");
		for (Map<String, Object> contact : List.of(dora, evan)) {
			// The popup shown before the tap, so a new one can be told apart from it.
			Object shown = ShadowListPopupWindow.getLatestListPopupWindow();
			tap(rowWith(contacts, "contactName", (String) contact.get("contactName")).findViewById(R.id.ContactDLV$ivDial));
			ListPopupWindow numbers = ShadowListPopupWindow.getLatestListPopupWindow();
			assertTrue(numbers != shown && numbers.isShowing());
			List<Object> offered = new ArrayList<>();
			for (int i = 0; i < numbers.getListView().getAdapter().getCount(); i++) {
				offered.add(numbers.getListView().getAdapter().getItem(i));
			}
			// The numbers come in this order: the landline to call, the mobile to call, then the
			// mobile to text.
			assertEquals(List.of(contact.get("phone") + call, contact.get("mobilePhone") + call, contact.get("mobilePhone") + text),
					offered);
			// the mobile's call dials that number alone (the user has no call-center seat: the phone dials)
			tapRow(numbers.getListView(), 1);
			// the search screen's storage request, started before, is passed over
			waitFor(() -> shadowOf(list).peekNextStartedActivity() != null
					&& shadowOf(list).peekNextStartedActivity().getData() != null, 20000);
			// Row 1, the mobile's call, starts an activity whose data is a "tel:" URI of the
			// mobile number alone.
			assertEquals("tel:" + contact.get("mobilePhone"), shadowOf(list).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void anAccountOpenedFromTheSearchIsOfferedAgainAsItsHistory() {
		// The same account list, this time used only to open the search twice.
		final CRMActivity list = openAccountList();
		tap(list.findViewById(R.id.account_contact_list_activity_title_layout_search_btn));
		final AccountContactSearchActivity search = start(AccountContactSearchActivity.class, shadowOf(list).getNextStartedActivity());
		// the search asks for the storage its history is kept in, and the user allows it
		ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
		assertNotNull(asked);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
		search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		final XExpandableListView found = (XExpandableListView) search
				.findViewById(R.id.account_contact_search_activity_account_search_list)
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// Typing waits for the screen's own first load to set an adapter, so its answer cannot
		// replace the search's.
		waitFor(() -> found.getExpandableListAdapter() != null, 20000);
		((EditText) search.findViewById(R.id.account_contact_search_activity_layout_searchbox)).setText("beac");
		// The search runs once typing has paused for 400 ms, so the main looper is moved 500 ms
		// ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> found.getExpandableListAdapter() != null && found.getExpandableListAdapter().getGroupCount() == 1, 20000);
		// Opening the found account is the step that enters it into the search history.
		tap(rowOf(found, 0));
		assertNotNull(started(search, AccountHomePageActivity.class));

		// the search opened again lists the account under one "clear history" footer, also after switching to contacts and back
		tap(list.findViewById(R.id.account_contact_list_activity_title_layout_search_btn));
		final AccountContactSearchActivity again = start(AccountContactSearchActivity.class, shadowOf(list).getNextStartedActivity());
		final XExpandableListView history = (XExpandableListView) again
				.findViewById(R.id.account_contact_search_activity_account_search_list)
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// With nothing typed, the screen lists the history: the one account opened before.
		waitFor(() -> history.getExpandableListAdapter() != null && history.getExpandableListAdapter().getGroupCount() == 1, 20000);
		assertEquals("Beacon Logistics", group(history.getExpandableListAdapter(), 0).get("accountName"));
		// The footer count before switching entities; the switch must not add a second "clear
		// history" footer.
		int footers = history.getFooterViewsCount();
		// Two taps on the entity selector switch to contacts and back to accounts.
		tap(again.findViewById(R.id.account_contact_search_activity_entity_selector));
		tap(again.findViewById(R.id.account_contact_search_activity_entity_selector));
		// A 100 ms idle lets the switch's redraw run before the list is read again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, history.getExpandableListAdapter().getGroupCount());
		assertEquals(footers, history.getFooterViewsCount());
	}

	/** The row of this account, scrolled to as a finger does. */
	private static View rowOf(ExpandableListView rows, int account) {
		// Selecting the group scrolls the list to it, and idling the main looper lets the layout
		// that follows run.
		rows.setSelectedGroup(account);
		shadowOf(Looper.getMainLooper()).idle();
		// A list's children cover only the visible rows, so the child index is the group's flat
		// position minus the first visible position: group 2 at flat position 3 with position 1
		// first visible is child 2.
		return rows.getChildAt(rows.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(account))
				- rows.getFirstVisiblePosition());
	}

	/** The visibility of the contacts button on the row of this account. */
	private static int contactsButtonOf(ExpandableListView rows, int account) {
		// The visibility read from the row's contacts button, as one of the View constants.
		return rowOf(rows, account).findViewById(R.id.AccountDLV$account_contact_list_activity_account_list_contacts).getVisibility();
	}

	@Test
	public void theAccountListsFilterOffersNoPoolAndNarrowsItByOwner() {
		// the list holds the accounts in no pool, so its filter items offer no Pool; its Owner lookup narrows it
		CRMActivity list = openAccountList();
		// Filters on Owner, choosing Sam Sales once the owner picker lists two records, and keeps
		// the field names the filter items offered.
		List<Object> offered = filterBy(list, R.id.account_contact_list_activity_filter_btn, "Owner", "Sam Sales", 2);
		// The offered names are printed on failure, so the message shows which fields were
		// offered.
		assertFalse(offered.toString(), offered.contains("Pool"));
		ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// Only Cobalt Machinery is owned by Sam Sales, so the filtered list holds one group.
		waitFor(() -> rows.getExpandableListAdapter().getGroupCount() == 1, 20000);
		assertEquals("Cobalt Machinery", group(rows.getExpandableListAdapter(), 0).get("accountName"));
	}

	@Test
	public void theAccountListsFilterFindsANameWithAnApostrophe() {
		// An account whose name holds an apostrophe, added to the server before the list loads.
		server.data.insert("Account", CrmStubServer.map("accountName", "O'Brien Foods", "quickCode", "obrien"));
		CRMActivity list = openAccountList();
		// The filter's "Account name" input, reached from the list's filter button.
		TextView name = filterInput(list.findViewById(R.id.account_contact_list_activity_filter_btn), "Account name");
		name.setText("O'Brien");
		// The apply button is looked up from the input's root view, since it lives in the filter's
		// window and not in the activity's.
		tap(name.getRootView().findViewById(R.id.generic_filter_activity_sure_btn));
		ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> rows.getExpandableListAdapter().getGroupCount() == 1, 20000);
		// The apostrophe survives the filter's query, and only the added account matches.
		assertEquals("O'Brien Foods", group(rows.getExpandableListAdapter(), 0).get("accountName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theAccountListsFilterFindsAChoiceWithAnApostrophe() {
		// a multi-choice field, first among the filter's fields, one of whose choices holds an apostrophe
		((List<Object>) server.data.layout("Account").get("fields")).add(0, CrmStubServer.map("fieldName", "trades",
				"fieldType", "multi", "displayLabel", "Trades", "optionItems", List.of(CrmStubServer.map("label", "Children's wear", "value", "1"))));
		// The only account that holds the choice's label in the new field.
		server.data.insert("Account", CrmStubServer.map("accountName", "Dalton Kids", "trades", "Children's wear"));
		CRMActivity list = openAccountList();
		// The new field comes first among the filter's fields, and its input opens a choice
		// dialog.
		TextView trades = filterInput(list.findViewById(R.id.account_contact_list_activity_filter_btn), "Trades");
		tap(trades);
		// The dialog's only choice is ticked and then confirmed with its positive button.
		tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The filter is applied from the apply button in the filter's own window.
		tap(trades.getRootView().findViewById(R.id.generic_filter_activity_sure_btn));
		ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> rows.getExpandableListAdapter().getGroupCount() == 1, 20000);
		// Only Dalton Kids holds the chosen label, so the filtered list holds one group.
		assertEquals("Dalton Kids", group(rows.getExpandableListAdapter(), 0).get("accountName"));
	}

	// ---- an account's home page ----

	@Test
	public void anAccountsHomePageShowsItsNameAndItsContacts() {
		// Acme Trading's page, opened from the first row of the account list.
		final AccountHomePageActivity home = openAccountPage();
		waitFor(() -> "Acme Trading".equals(text(home, R.id.account_home_page_activity_account_contacts_name)), 20000);
		// the tabs under the account: its contacts
		final HorizontalListView tabs = (HorizontalListView) home.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		// The tab list fills once the page's menus arrive from the server.
		waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() > 0, 20000);
		// The first tab holds a Menu object named "Contact".
		assertEquals("Contact", ((com.velnorel.privatization.model.Menu) tabs.getAdapter().getItem(0)).getMenuName());
		// the account's details are shown first
		final ViewGroup content = (ViewGroup) home.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// The page's content holds at least one child once the account's details are shown.
		waitFor(() -> content.getChildCount() > 0, 20000);
		// The tab's first child is the view that takes the tap.
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
		// The contact list view exists only after the contacts tab has been opened, so it is
		// waited for before the cast.
		waitFor(() -> home.findViewById(R.id.account_home_page_activity_contact_listview) != null, 20000);
		final XListView contacts = (XListView) home.findViewById(R.id.account_home_page_activity_contact_listview);
		// Both of Acme Trading's contacts are in the list, matching the two the server holds for
		// its id.
		waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() >= 2, 20000);
		assertEquals(2, server.data.records("Contact").stream()
				.filter(c -> "002-0000000001".equals(c.get("accountId"))).count());
		// a contact's row opens the contact's page
		int alice = contacts.getHeaderViewsCount();
		while (!"Alice Wang".equals(((Map<?, ?>) contacts.getAdapter().getItem(alice)).get("contactName"))) {
			alice++;
		}
		tapRow(contacts, alice);
		// The contact's page is the screen the account page asked to start after the row tap.
		final ContactHomePageActivity contact = start(ContactHomePageActivity.class, started(home, ContactHomePageActivity.class));
		waitFor(() -> "Alice Wang".equals(text(contact, R.id.contact_home_page_activity_account_contacts_name)), 20000);
	}

	// ---- an account and its contact in one form ----

	private static NewBaseLayoutComponent component(CustomizableLayoutActivity form, String entity, String field)
			throws Exception {
		// findComponent is private on CustomizableLayoutActivity, so it is reached by reflection
		// and made accessible first.
		Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		// Returns the form component for this entity's field, cast to the layout component type.
		return (NewBaseLayoutComponent) find.invoke(form, entity, field);
	}

	/** Waits until the form shows its contact's name field. */
	private static void waitForContactName(CustomizableLayoutActivity form) {
		// The lambda cannot throw the checked exceptions of the reflective call, so they are
		// rethrown as an AssertionError.
		waitFor(() -> {
			try {
				return component(form, "Contact", "contactName") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
	}

	private AccountContactCompositeCreateActivity openNewAccountForm() throws Exception {
		// the classic home page's create menu
		MainGroupActivity home = openClassicHome();
		// The create button on the classic home page opens a popup whose "newAccount" entry,
		// looked up in the server's texts, opens the combined form.
		tap(home.findViewById(R.id.homepage_fragment_new_contact_btn));
		tapPopupItem(server.data.text("newAccount", null));
		final AccountContactCompositeCreateActivity form = start(AccountContactCompositeCreateActivity.class,
				started(home, AccountContactCompositeCreateActivity.class));
		// The form is ready once its contact part shows the name field.
		waitForContactName(form);
		return form;
	}

	@Test
	public void anAccountAndItsContactAreCreatedTogether() throws Exception {
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		// Values are set on the form's components directly rather than typed into their views.
		component(form, "Account", "accountName").setValue("Fjord Shipping");
		component(form, "Account", "phone").setValue("0532-8888");
		component(form, "Contact", "contactName").setValue("Frida Olsen");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		// The form closes once both records are saved.
		waitFor(form::isFinishing, 20000);

		Map<String, Object> account = Data.find(server.data.records("Account"), "accountName", "Fjord Shipping");
		assertNotNull(account);
		Map<String, Object> contact = Data.find(server.data.records("Contact"), "contactName", "Frida Olsen");
		// The new contact is linked to the new account by the account's id.
		assertEquals(account.get("id"), contact.get("accountId"));
		Intent next = shadowOf(form).getNextStartedActivity();
		// After saving, the form starts the new account's page with its id in the "accountId"
		// extra.
		assertEquals(AccountHomePageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(account.get("id"), next.getStringExtra("accountId"));
	}

	/** Taps the account page's Add button, then the entry with this label: the screen it opens. */
	private static Intent addOnPage(AccountHomePageActivity page, String label) {
		tap(page.findViewById(R.id.account_home_page_activity_new_btn));
		// The menu is the latest list popup, the one the Add button opened.
		ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		int i = 0;
		// Entries are matched by their string form; the loop expects the label to be in the menu.
		while (!label.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
			i++;
		}
		menu.setSelection(i); // scrolled to, as a finger would
		tapRow(menu, i);
		// A one-element array lets the lambda hand the found intent back, since it cannot assign a
		// local variable.
		Intent[] screen = new Intent[1];
		waitFor(() -> {
			// other starts (permission requests) are passed over
			for (Intent next; screen[0] == null && (next = shadowOf(page).getNextStartedActivity()) != null;) {
				screen[0] = next.getComponent() != null ? next : null;
			}
			return screen[0] != null;
		}, 20000);
		return screen[0];
	}

	@Test
	public void aNewAccountsAddMenuOpensTheTaskAndContactFormsForIt() throws Exception {
		// A freshly created account, so that its Add menu is checked on an account the seed does
		// not hold.
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		component(form, "Account", "accountName").setValue("Fjord Shipping");
		component(form, "Contact", "contactName").setValue("Frida Olsen");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(form::isFinishing, 20000);
		// The new account's page comes from the intent the form started after saving.
		AccountHomePageActivity page = start(AccountHomePageActivity.class, shadowOf(form).getNextStartedActivity());
		HorizontalListView tabs = (HorizontalListView) page.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		ViewGroup body = (ViewGroup) page.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// ready once its menus have come and its details are shown
		waitFor(() -> tabs.getAdapter() != null && body.getChildCount() > 0, 20000);
		// The new account's id, as the server assigned it.
		String id = String.valueOf(Data.find(server.data.records("Account"), "accountName", "Fjord Shipping").get("id"));

		// The task form is opened with system type code 4 and the new account's id.
		Intent task = addOnPage(page, "Task");
		assertEquals(EventActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(4, task.getIntExtra("systemTypeCode", 0));
		assertEquals(id, task.getStringExtra("accountId"));
		// The contact form is likewise opened with the new account's id.
		Intent contact = addOnPage(page, "Contact");
		assertEquals(ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals(id, contact.getStringExtra("accountId"));
	}

	@Test
	public void aNewContactsDuplicatesScreenRestoredInANewProcessStillShowsThem() throws Exception {
		// A new contact form, opened from Acme Trading's Add menu.
		final ContactDetailActivity form = start(ContactDetailActivity.class, addOnPage(openAccountPage(), "Contact"));
		waitForContactName(form);
		// The name of a contact the seed already holds, so saving finds a duplicate.
		component(form, "Contact", "contactName").setValue("Alice Wang");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));

		// Saving starts the duplicates screen instead of closing the form.
		Intent repeat = started(form, RepeatCustomEntitiesActivity.class);
		// Android restores the screen from its intent in a new process, whose static fields start afresh
		ReflectionHelpers.setStaticField(WiseApplication.class, "lastLogin", "");
		ListView duplicates = (ListView) start(RepeatCustomEntitiesActivity.class,
				repeat).findViewById(R.id.customizable_repeat_activity_listview);
		// One duplicate row, Alice Wang, is listed apart from any headers.
		assertEquals(1, duplicates.getAdapter().getCount() - duplicates.getHeaderViewsCount());
	}

	@Test
	public void anAccountWithoutANameIsNotCreated() throws Exception {
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		// Only the contact's name is set; the account name is left empty.
		component(form, "Contact", "contactName").setValue("Nameless");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		// The toast is waited for since the check may run after the tap returns.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		// The server's "cannotBeEmpty" text with the field's label in quotes fills the message.
		assertEquals(String.format(server.data.text("cannotBeEmpty", null), "'Account name'"),
				ShadowToast.getTextOfLatestToast());
		// The server still holds the seed's five accounts: the three listed and the pool's two.
		assertEquals(5, server.data.records("Account").size());
	}

	// ---- the account pool ----

	@Test
	public void anAccountIsPickedUpFromThePoolAndReleasedBack() {
		// the pool, opened from the home page's menu: its accounts as cards; picking one up claims it for the user
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// The pool's entry is added to the home menu before it is tapped.
		addHomeMenu(home, "AccountPool");
		tapHomeMenu(home, "AccountPool");
		CRMActivity host = start(CRMActivity.class, started(home, CRMActivity.class));
		final ListView cards = (ListView) host.findViewById(R.id.high_seas_fragment_information_lv);
		waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0, 20000);
		// Filters the pool on Pool, picking East China pool once its picker lists two records.
		filterBy(host, R.id.high_seas_fragment_filter_btn, "Pool", "East China pool", 2);
		waitFor(() -> rows(cards) == 1, 20000); // Echo Electronics lies in the South China pool
		// The scan starts at the first data row and stops at account 002-0000000004's card.
		int row = cards.getHeaderViewsCount();
		while (!"002-0000000004".equals(((Map<?, ?>) cards.getAdapter().getItem(row)).get("accountId"))) {
			row++;
		}
		// Robolectric lays out the list's rows only on request; populateItems makes getChildAt
		// work.
		shadowOf(cards).populateItems();
		// The child index is the row minus the first visible position, and the card is that row's
		// first child.
		ViewGroup card = (ViewGroup) ((ViewGroup) cards.getChildAt(row - cards.getFirstVisiblePosition())).getChildAt(0);
		TextView claim = (TextView) card.getChildAt(card.getChildCount() - 1); // the card's claim, added last
		assertEquals(LocaleStrings.getString("claim"), claim.getText().toString());
		tap(claim);
		// The claim asks for confirmation; the positive button confirms.
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The map is polled by the wait, so the check reads the server's record as it is written.
		Map<String, Object> delta = server.data.record("Account", "002-0000000004");
		// Once claimed, the account's applyStatus is "1" and its owning user is the logged-in
		// user's id.
		waitFor(() -> "1".equals(delta.get("applyStatus")), 20000);
		assertEquals("027-0000000001", delta.get("owningUser"));
		// its card, once the list shows it picked up, opens its page, which names its pool and its new owner
		waitFor(() -> positionOf(cards, "applyStatus-value", "1") >= 0, 20000);
		int at = positionOf(cards, "accountId", "002-0000000004");
		cards.setSelection(at);
		shadowOf(Looper.getMainLooper()).idle();
		// The card's clickable RelativeLayout is the part that opens the record's page.
		tap(find(cards.getChildAt(at - cards.getFirstVisiblePosition()), v -> v instanceof RelativeLayout && v.hasOnClickListeners()));
		GenericHomePageActivity page = start(GenericHomePageActivity.class, started(host, GenericHomePageActivity.class));
		// Each text is waited for in turn, so both must be visible before the release part starts.
		for (String shown : List.of("East China pool", "Admin")) {
			waitFor(() -> find(page.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
					&& shown.equals(((TextView) v).getText().toString())) != null, 20000);
		}

		// my picked-up pool accounts (my home page's list, whose tab no screen offers: MyHomePageActivity's
		// tabs are fixed), two more of them mine: releasing one gives it back to the pool
		Map<String, Object> fjord = server.data.insert("Account", CrmStubServer.map("accountName", "Fjord Shipping",
				"phone", "0532-8888", "owningUser", "027-0000000001", "owningHighSea", "031-0000000001", "applyStatus", "1"));
		Map<String, Object> gale = server.data.insert("Account", CrmStubServer.map("accountName", "Gale Textiles",
				"phone", "0571-6666", "owningUser", "027-0000000001", "owningHighSea", "031-0000000002", "applyStatus", "1"));
		// The list and fragment are built by hand and set as the host's content, since no screen
		// shows this tab.
		XListView list = new XListView(host);
		host.setContentView(list);
		HighSeasListFragment mine = new HighSeasListFragment(host, "AccountPool",
				" ( owningUser = '027-0000000001' ) order by modifiedOn desc ", list);
		mine.loadData();
		// Three rows: the account claimed above and the two just inserted.
		waitFor(() -> list.getAdapter() != null && rows(list) == 3, 20000);
		tap(rowWith(list, "accountId", "002-0000000004").findViewById(R.id.high_seas_fragment_list_item_apply));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Released, the account's applyStatus is cleared and its row leaves the list, leaving two.
		waitFor(() -> "".equals(delta.get("applyStatus")) && rows(list) == 2, 20000);
		assertEquals("", delta.get("owningUser"));
		// The released account keeps its pool, with no owner.
		assertEquals("031-0000000001", delta.get("owningHighSea"));

		// a row's transfer moves its account out of the pool into my customers, and the row leaves the list
		for (Map<String, Object> account : List.of(fjord, gale)) {
			String id = String.valueOf(account.get("id"));
			// Each account is still in its pool before its transfer.
			assertFalse(String.valueOf(account.get("owningHighSea")).isEmpty()); // still in its pool
			TextView transfer = (TextView) rowWith(list, "accountId", id).findViewById(R.id.high_seas_fragment_list_item_into_customer);
			assertEquals(LocaleStrings.getString("assignShareType_transAccount"), transfer.getText().toString());
			tap(transfer);
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			// After the transfer the account leaves its pool but keeps its owner.
			waitFor(() -> "".equals(account.get("owningHighSea")), 20000);
			waitFor(() -> positionOf(list, "accountId", id) < 0, 20000);
			assertEquals("027-0000000001", account.get("owningUser"));
		}
		// Both transfers leave no rows in the list.
		assertEquals(0, rows(list));
	}

	@Test
	public void aPoolAccountClaimedOnItsPageIsReleasedFromThere() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		addHomeMenu(home, "AccountPool");
		tapHomeMenu(home, "AccountPool");
		CRMActivity host = start(CRMActivity.class, started(home, CRMActivity.class));
		final ListView cards = (ListView) host.findViewById(R.id.high_seas_fragment_information_lv);
		// The page is opened only once account 002-0000000004's card is in the list.
		waitFor(() -> cards.getAdapter() != null && positionOf(cards, "accountId", "002-0000000004") >= 0, 20000);
		int at = positionOf(cards, "accountId", "002-0000000004");
		cards.setSelection(at);
		shadowOf(Looper.getMainLooper()).idle();
		// The card's clickable RelativeLayout opens the record's page.
		tap(find(cards.getChildAt(at - cards.getFirstVisiblePosition()), v -> v instanceof RelativeLayout && v.hasOnClickListeners()));
		GenericHomePageActivity page = start(GenericHomePageActivity.class, started(host, GenericHomePageActivity.class));

		// the unclaimed account's page offers its claim; claimed, the page reloads and offers its release
		String claim = LocaleStrings.get("claim");
		// The footer's action labels, compared with the page's footer lists by offers.
		String freed = LocaleStrings.get("freed");
		// The unclaimed account's page offers its claim first.
		waitFor(() -> offers(page, claim), 20000);
		tapFooterAction(page, claim);
		Map<String, Object> delta = server.data.record("Account", "002-0000000004");
		// Once claimed, the page reloads and offers its release instead.
		waitFor(() -> offers(page, freed), 20000);
		assertEquals("1", delta.get("applyStatus"));
		tapFooterAction(page, freed);
		// The release clears the account's applyStatus.
		waitFor(() -> "".equals(delta.get("applyStatus")), 20000);
	}

	/** Whether the record page's footer, in its four slots or its "more" list, offers this action. */
	private static boolean offers(GenericHomePageActivity page, String label) {
		// The footer lists are private fields on the page, read by reflection; either may still be
		// null before the page loads.
		List<String> slots = ReflectionHelpers.getField(page, "footerItems");
		List<String> more = ReflectionHelpers.getField(page, "moreMenuItems");
		// The "more" list is matched exactly, while a slot is matched by its ending, since a
		// slot's text may carry a prefix before the label.
		return (more != null && more.contains(label))
				|| (slots != null && slots.stream().anyMatch(item -> item.endsWith(label)));
	}

	/** Taps the footer's slot showing this action, or picks it in the footer's "more" list. */
	private static void tapFooterAction(GenericHomePageActivity page, String label) {
		// This expects the page to have loaded its footer, since the "more" list is not checked
		// for null here.
		List<String> more = ReflectionHelpers.getField(page, "moreMenuItems");
		if (more.contains(label)) {
			// The fifth footer slot opens the "more" list, where the action is picked from the
			// popup.
			tap(page.findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_lay));
			tapPopupItem(label);
		} else {
			// The visible TextView with this label is found, and its parent is tapped as the slot.
			tap((View) find(page.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
					&& label.equals(((TextView) v).getText().toString())).getParent());
		}
	}

	@Test
	public void releasingAnAccountPickedUpBySomeoneElseIsRefused() {
		// Logs in without starting the home page; the fragment only needs the user's session.
		logIn();
		// a bare host for the pool list of my home page, a tab no screen offers (MyHomePageActivity's tabs are fixed)
		Activity host = start(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class));
		// Account 002-0000000005 is marked as claimed by another user, id 027-0000000002.
		server.data.record("Account", "002-0000000005").put("applyStatus", "1");
		server.data.record("Account", "002-0000000005").put("owningUser", "027-0000000002");
		XListView list = new XListView(host);
		host.setContentView(list);
		// The query "(1=1)" selects every account the list's entity holds.
		HighSeasListFragment pool = new HighSeasListFragment(host, "AccountPool", "(1=1)", list);
		pool.loadData();
		// Two rows: the two pool accounts.
		waitFor(() -> list.getAdapter() != null && rows(list) == 2, 20000);
		shadowOf(list).populateItems();
		// Echo Electronics (picked up by the other user) comes second
		tap(list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.high_seas_fragment_list_item_apply));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The release is refused with the server's "noPrivilegeOperation" text, and the record
		// keeps applyStatus "1".
		waitForToast(server.data.text("noPrivilegeOperation", null));
		assertEquals("1", server.data.record("Account", "002-0000000005").get("applyStatus"));
	}

	/**
	 * Opens a list's filter with this button, adds the field of this label through its filter items, picks this choice in
	 * its picker (once it lists this many records) and applies the filter; returns the fields the filter items offered.
	 */
	private static List<Object> filterBy(CRMActivity host, int filterButton, String label, String choice, int listed) {
		tap(host.findViewById(filterButton));
		// The filter opens in a popup window, whose content view holds the filter's buttons.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		tap(popup.findViewById(R.id.generic_filter_activity_add_filter_items));
		// The filter items screen is started for a result, so its intent is taken from the host's
		// started-for-result record.
		Intent itemsIntent = shadowOf(host).getNextStartedActivityForResult().intent;
		CustomAddFilterItemsActivity items = start(CustomAddFilterItemsActivity.class, itemsIntent);
		// The items screen's list of fields has the id android.R.id.text2.
		ListView others = (ListView) items.findViewById(android.R.id.text2);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < others.getAdapter().getCount(); i++) {
			offered.add(others.getAdapter().getItem(i));
		}
		// The label must be among the offered fields; indexOf returns -1 otherwise.
		others.setSelection(offered.indexOf(label)); // scrolled to, as a finger would
		tapRow(others, offered.indexOf(label));
		// android.R.id.button1 confirms the chosen fields.
		tap(items.findViewById(android.R.id.button1));
		// Robolectric does not deliver results between activities, so the items screen's result is
		// handed to the host by hand.
		shadowOf(host).receiveResult(itemsIntent, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
		// Picks the choice in the added field's picker once the picker lists this many records.
		pickInFilter(host, popup, label, choice, listed);
		// Applying the filter reloads the list the button belongs to.
		tap(popup.findViewById(R.id.generic_filter_activity_sure_btn));
		return offered;
	}

	private static int rows(ListView list) {
		// Counts data rows only: 5 adapter items with one header and one footer give 3.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	// ---- nearby accounts ----

	// ---- an account's Add menu ----

	/** Taps the file of this name in the file picker's list. */
	private static void pick(LocalFilesActivity picker, String name) {
		// The picker's file list has the id android.R.id.list.
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int i = 0;
		// Entries are matched by equality with the file name; the loop expects the name to be in
		// the list.
		while (!name.equals(list.getAdapter().getItem(i))) {
			i++;
		}
		tapRow(list, i);
	}

	@Test
	public void filesAddedFromAnAccountsPageAreListedUnderItsAttachments() throws Exception {
		// Three files on the emulated external storage, one of them empty, for the picker to list.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "quote.txt").toPath(), "Quote: 12 widgets".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(storage, "terms.txt").toPath(), "Net 30".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(storage, "empty.txt").toPath(), new byte[0]);
		AccountHomePageActivity page = openAccountPage();

		for (String name : new String[] { "quote.txt", "terms.txt" }) {
			// Each pass opens a new file picker from the account page's Add menu.
			Intent picking = addOnPage(page, "Attachment");
			LocalFilesActivity picker = start(LocalFilesActivity.class, picking);
			// On the first pass the empty file is tried first: a toast refuses it and the picker
			// stays open.
			if (name.equals("quote.txt")) {
				pick(picker, "empty.txt");
				assertEquals(server.data.text("notUploadEmptyFile", null), ShadowToast.getTextOfLatestToast());
				assertFalse(picker.isFinishing());
			}
			pick(picker, name);
			// The picker finishes once a non-empty file is chosen.
			waitFor(picker::isFinishing, 20000);
			// Robolectric does not deliver results between activities, so the picker's result is
			// handed to the page by hand.
			shadowOf(page).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		View body = page.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// Both files are shown in the page's body, found by their names.
		waitFor(() -> find(body, v -> v instanceof TextView && "terms.txt".equals(((TextView) v).getText().toString())) != null
				&& find(body, v -> v instanceof TextView && "quote.txt".equals(((TextView) v).getText().toString())) != null, 20000);
		// The server holds two attachments for Acme Trading's id.
		assertEquals(2, server.data.records("Attachment").stream().filter(a -> "002-0000000001".equals(a.get("objectId"))).count());
	}

	@Test
	public void theAddMenuOfAnAccountsPageShowsItsGroupsAsSeparators() {
		AccountHomePageActivity account = openAccountPage();
		// The Add button opens the menu as a list popup.
		tap(account.findViewById(R.id.account_home_page_activity_new_btn));

		final ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// Idling the main looper lays out the popup's rows.
		shadowOf(Looper.getMainLooper()).idle();
		// the group headers show as separators, not as items
		int separator = -1;
		// The loop reads the child at each index, which matches the adapter position only while no
		// row is scrolled off.
		for (int i = 0; i < menu.getChildCount(); i++) {
			// A disabled position is a group separator, which is not a TextView.
			if (!menu.getAdapter().isEnabled(i)) {
				separator = i;
				assertFalse(menu.getChildAt(i) instanceof TextView);
			} else {
				// Enabled rows show their text without a "Splitter" suffix.
				assertFalse(((TextView) menu.getChildAt(i)).getText().toString().endsWith("Splitter"));
			}
		}
		// At least one separator is in the menu.
		assertTrue(separator >= 0);
		// a tap on a separator does nothing; the item at the end (a related entity) opens its form
		tapRow(menu, separator);
		// A tap on a separator starts no activity.
		assertNull(shadowOf(account).peekNextStartedActivity());
		// The last entry, a related entity, is scrolled to before it is tapped.
		menu.setSelection(menu.getAdapter().getCount() - 1); // scrolled to its end
		tapRow(menu, menu.getAdapter().getCount() - 1);
		// Its form is started once the tap has gone through.
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null, 20000);
	}
}
