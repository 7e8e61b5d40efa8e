package com.velnorel.privatization.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactListActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactSearchActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningActivity;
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
import com.velnorel.privatization.activity.common.HighSeasFragment;
import com.velnorel.privatization.activity.common.mycenter.HighSeasListFragment;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Accounts and contacts against the stub server, each job through the screens as the app opens them
 * after log-in.
 */
public class AccountsTest extends AppTestBase {

	private static Intent intentOf(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static void waitForToast(String text) {
		try {
			waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
		} catch (AssertionError e) {
			throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast(), e);
		}
	}

	// ---- tags ----

	@Test
	public void aNewTagIsCreatedOnTheServerAndReturnedToTheCaller() {
		logIn();
		final SelectTagActivity tags = start(SelectTagActivity.class,
				intentOf(SelectTagActivity.class).putExtra("entityName", "Account"));
		final ListView all = (ListView) tags.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2, 10000);

		((EditText) tags.findViewById(R.id.select_tag_activity_add_tag_edittext)).setText("Supplier");
		tap(tags.findViewById(R.id.select_tag_activity_add_tag_btn));
		tap(tags.findViewById(R.id.select_tag_activity_comfirm_btn));
		waitFor(tags::isFinishing, 10000);

		assertEquals(2005, shadowOf(tags).getResultCode());
		assertEquals("Supplier", shadowOf(tags).getResultIntent().getStringExtra("tags"));
		assertNotNull(Data.find(server.data.list("tags"), "tagName", "Supplier"));
	}

	@Test
	public void aTagInUseIsNotDeletedAndTheServersMessageIsShown() {
		logIn();
		final SelectTagActivity tags = start(SelectTagActivity.class,
				intentOf(SelectTagActivity.class).putExtra("entityName", "Account"));
		final ListView all = (ListView) tags.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2, 10000);
		shadowOf(all).populateItems();
		// "VIP" is on the seed's Acme Trading
		all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(0), 0, 0);
		waitForToast(server.data.text("tagInUse", null));
		assertNotNull(Data.find(server.data.list("tags"), "tagName", "VIP"));
	}

	// ---- quick words ----

	@Test
	public void aQuickWordIsAddedToTheUsersList() {
		logIn();
		final ManageQuickWordActivity words = start(ManageQuickWordActivity.class,
				intentOf(ManageQuickWordActivity.class).putExtra("entityName", "Account"));
		final ListView list = (ListView) words.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);

		((EditText) words.findViewById(R.id.manage_quick_word_activity_new_content_edittext)).setText("Sent samples");
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		waitFor(() -> list.getAdapter().getCount() == 3, 10000);

		Map<String, Object> saved = Data.find(server.data.records("QuickWord"), "content", "Sent samples");
		assertNotNull(saved);
		assertEquals("Account", saved.get("entityName"));
		assertEquals("027-0000000001", saved.get("createdBy"));
	}

	@Test
	public void anEmptyQuickWordIsRefused() {
		logIn();
		ManageQuickWordActivity words = start(ManageQuickWordActivity.class,
				intentOf(ManageQuickWordActivity.class).putExtra("entityName", "Account"));
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		assertEquals(server.data.text("shortcutPhraseCannotBeEmpty", null), ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.data.records("QuickWord").size());
	}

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
		logIn();
		final AccountContactListActivity list = start(AccountContactListActivity.class,
				intentOf(AccountContactListActivity.class).putExtra("page", "campany"));
		// the pager adds its account page as it lays out: ready once that page's list has its rows
		View pager = list.findViewById(R.id.account_contact_list_activity_viewpager);
		waitFor(() -> pager.findViewById(R.id.account_contact_list_activity_account_expandablelistview) != null
				&& ((XExpandableListView) pager.findViewById(R.id.account_contact_list_activity_account_expandablelistview))
						.getExpandableListAdapter() != null, 10000);
		ExpandableListAdapter adapter = ((XExpandableListView) pager.findViewById(
				R.id.account_contact_list_activity_account_expandablelistview)).getExpandableListAdapter();
		assertEquals(5, adapter.getGroupCount());
		assertEquals("Acme Trading", group(adapter, 0).get("accountName"));
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("Beacon Logistics", group(adapter, 1).get("accountName"));

		tap(list.findViewById(R.id.account_contact_list_activity_title_layout_search_btn));
		Intent searchIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("Account", searchIntent.getStringExtra("entity"));
		final AccountContactSearchActivity search = start(AccountContactSearchActivity.class, searchIntent);
		((EditText) search.findViewById(R.id.account_contact_search_activity_layout_searchbox)).setText("beac");
		// the search runs once typing has paused for 400 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final XExpandableListView found = (XExpandableListView) search
				.findViewById(R.id.account_contact_search_activity_account_search_list)
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> found.getExpandableListAdapter() != null && found.getExpandableListAdapter().getGroupCount() == 1,
				10000);
		assertEquals("Beacon Logistics", group(found.getExpandableListAdapter(), 0).get("accountName"));
	}

	// ---- an account's home page ----

	@Test
	public void anAccountsHomePageShowsItsNameAndItsContacts() {
		logIn();
		final AccountHomePageActivity home = start(AccountHomePageActivity.class,
				intentOf(AccountHomePageActivity.class).putExtra("accountId", "002-0000000001"));
		waitFor(() -> "Acme Trading".equals(text(home, R.id.account_home_page_activity_account_contacts_name)), 10000);
		// the tabs under the account: its contacts
		final HorizontalListView tabs = (HorizontalListView) home.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() > 0, 10000);
		assertEquals("Contact", ((com.velnorel.privatization.model.Menu) tabs.getAdapter().getItem(0)).getMenuName());
		// the account's details are shown first
		final ViewGroup content = (ViewGroup) home.findViewById(R.id.account_home_page_activity_viewpager_layout);
		waitFor(() -> content.getChildCount() > 0, 10000);
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
		waitFor(() -> home.findViewById(R.id.account_home_page_activity_contact_listview) != null, 10000);
		final XListView contacts = (XListView) home.findViewById(R.id.account_home_page_activity_contact_listview);
		waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() >= 2, 10000);
		assertEquals(2, server.data.records("Contact").stream()
				.filter(c -> "002-0000000001".equals(c.get("accountId"))).count());
	}

	// ---- an account and its contact in one form ----

	private static NewBaseLayoutComponent component(CustomizableLayoutActivity form, String entity, String field)
			throws Exception {
		Method find = CustomizableLayoutActivity.class.getDeclaredMethod("findComponent", String.class, String.class);
		find.setAccessible(true);
		return (NewBaseLayoutComponent) find.invoke(form, entity, field);
	}

	private AccountContactCompositeCreateActivity openNewAccountForm() throws Exception {
		logIn();
		final AccountContactCompositeCreateActivity form = start(AccountContactCompositeCreateActivity.class,
				intentOf(AccountContactCompositeCreateActivity.class).putExtra("pageStatus", "NEWPAGE"));
		waitFor(() -> {
			try {
				return component(form, "Contact", "contactName") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		return form;
	}

	@Test
	public void anAccountAndItsContactAreCreatedTogether() throws Exception {
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		component(form, "Account", "accountName").setValue("Fjord Shipping");
		component(form, "Account", "phone").setValue("0532-8888");
		component(form, "Contact", "contactName").setValue("Frida Olsen");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(form::isFinishing, 10000);

		Map<String, Object> account = Data.find(server.data.records("Account"), "accountName", "Fjord Shipping");
		assertNotNull(account);
		Map<String, Object> contact = Data.find(server.data.records("Contact"), "contactName", "Frida Olsen");
		assertEquals(account.get("id"), contact.get("accountId"));
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(AccountHomePageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(account.get("id"), next.getStringExtra("accountId"));
	}

	/** Taps the account page's Add button, then the entry with this label: the screen it opens. */
	private static Intent addOnPage(AccountHomePageActivity page, String label) {
		tap(page.findViewById(R.id.account_home_page_activity_new_btn));
		ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		int i = 0;
		while (!label.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
			i++;
		}
		menu.setSelection(i); // scrolled to, as a finger would
		tapRow(menu, i);
		Intent[] screen = new Intent[1];
		waitFor(() -> {
			// other starts (permission requests) are passed over
			for (Intent next; screen[0] == null && (next = shadowOf(page).getNextStartedActivity()) != null;) {
				screen[0] = next.getComponent() != null ? next : null;
			}
			return screen[0] != null;
		}, 10000);
		return screen[0];
	}

	@Test
	public void aNewAccountsAddMenuOpensTheTaskAndContactFormsForIt() throws Exception {
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		component(form, "Account", "accountName").setValue("Fjord Shipping");
		component(form, "Contact", "contactName").setValue("Frida Olsen");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(form::isFinishing, 10000);
		AccountHomePageActivity page = start(AccountHomePageActivity.class, shadowOf(form).getNextStartedActivity());
		HorizontalListView tabs = (HorizontalListView) page.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		ViewGroup body = (ViewGroup) page.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// ready once its menus have come and its details are shown
		waitFor(() -> tabs.getAdapter() != null && body.getChildCount() > 0, 10000);
		String id = String.valueOf(Data.find(server.data.records("Account"), "accountName", "Fjord Shipping").get("id"));

		Intent task = addOnPage(page, "Task");
		assertEquals(EventActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(4, task.getIntExtra("systemTypeCode", 0));
		assertEquals(id, task.getStringExtra("accountId"));
		Intent contact = addOnPage(page, "Contact");
		assertEquals(ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals(id, contact.getStringExtra("accountId"));
	}

	@Test
	public void anAccountWithoutANameIsNotCreated() throws Exception {
		final AccountContactCompositeCreateActivity form = openNewAccountForm();
		component(form, "Contact", "contactName").setValue("Nameless");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(String.format(server.data.text("cannotBeEmpty", null), "'Account name'"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.data.records("Account").size());
	}

	// ---- contacts ----

	@Test
	public void aContactsHomePageShowsTheContact() {
		logIn();
		final ContactHomePageActivity home = start(ContactHomePageActivity.class,
				intentOf(ContactHomePageActivity.class).putExtra("contactId", "003-0000000001")
						.putExtra("contactName", "Alice Wang").putExtra("accountId", "002-0000000001"));
		waitFor(() -> "Alice Wang".equals(text(home, R.id.contact_home_page_activity_account_contacts_name)), 10000);
	}

	// ---- business cards ----

	@Test
	public void aScannedCardFillsANewContact() throws Exception {
		logIn();
		final CamcardScanningActivity scan = start(CamcardScanningActivity.class, intentOf(CamcardScanningActivity.class));
		tap(scan.findViewById(R.id.camcard_scanning_activity_take_business_card));
		Intent camera = shadowOf(scan).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes the picture; this card carries its text as a vCard
		Field photoUri = CamcardScanningActivity.class.getDeclaredField("photoUri");
		photoUri.setAccessible(true);
		File picture = new File(((android.net.Uri) photoUri.get(scan)).getPath());
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), ("BEGIN:VCARD\nFN:Gina Park\nTITLE:Buyer\nORG:Harbor Goods\n"
				+ "TEL;TYPE=cell,voice:13700000009\nEMAIL:gina@harbor.example\nEND:VCARD\n").getBytes(StandardCharsets.UTF_8));
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);

		waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null, 10000);
		Intent form = shadowOf(scan).getNextStartedActivity();
		assertEquals(AccountContactCompositeCreateActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("Harbor Goods", form.getStringExtra("accountName"));
		Map<String, String> card = ((SerializableMap) form.getExtras().getSerializable("initData")).getMap();
		assertEquals("Gina Park", card.get("contactName"));
		assertEquals("Buyer", card.get("jobTitle"));
		assertEquals("13700000009", card.get("mobilePhone"));
	}

	// ---- the account pool ----

	@Test
	public void anAccountIsPickedUpFromThePoolAndReleasedBack() {
		logIn();
		// the pool: its accounts as cards; picking one up claims it for the user
		CRMActivity host = start(CRMActivity.class, intentOf(CRMActivity.class));
		final HighSeasFragment poolPage = new HighSeasFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, poolPage).commitNow();
		final ListView cards = (ListView) poolPage.getView().findViewById(R.id.high_seas_fragment_information_lv);
		waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0, 10000);
		int row = cards.getHeaderViewsCount();
		while (!"002-0000000004".equals(((Map<?, ?>) cards.getAdapter().getItem(row)).get("accountId"))) {
			row++;
		}
		shadowOf(cards).populateItems();
		ViewGroup card = (ViewGroup) ((ViewGroup) cards.getChildAt(row - cards.getFirstVisiblePosition())).getChildAt(0);
		TextView claim = (TextView) card.getChildAt(card.getChildCount() - 1); // the card's claim, added last
		assertEquals(LocaleStrings.getString("claim"), claim.getText().toString());
		tap(claim);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Map<String, Object> delta = server.data.record("Account", "002-0000000004");
		waitFor(() -> "1".equals(delta.get("applyStatus")), 10000);
		assertEquals("027-0000000001", delta.get("owningUser"));

		// my picked-up pool accounts (my home page's list): releasing one gives it back to the pool
		XListView list = new XListView(host);
		host.setContentView(list);
		HighSeasListFragment mine = new HighSeasListFragment(host, "AccountPool",
				" ( owningUser = '027-0000000001' ) order by modifiedOn desc ", list);
		mine.loadData();
		waitFor(() -> list.getAdapter() != null && rows(list) == 1, 10000);
		shadowOf(list).populateItems();
		tap(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.high_seas_fragment_list_item_apply));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> "".equals(delta.get("applyStatus")) && rows(list) == 0, 10000);
		assertEquals("", delta.get("owningUser"));
		assertEquals("031-0000000001", delta.get("owningHighSea"));
	}

	@Test
	public void releasingAnAccountPickedUpBySomeoneElseIsRefused() {
		logIn();
		Activity host = start(Activity.class, intentOf(Activity.class));
		server.data.record("Account", "002-0000000005").put("applyStatus", "1");
		server.data.record("Account", "002-0000000005").put("owningUser", "027-0000000002");
		XListView list = new XListView(host);
		host.setContentView(list);
		HighSeasListFragment pool = new HighSeasListFragment(host, "AccountPool", "(1=1)", list);
		pool.loadData();
		waitFor(() -> list.getAdapter() != null && rows(list) == 2, 10000);
		shadowOf(list).populateItems();
		// Echo Electronics (picked up by the other user) comes second
		tap(list.getChildAt(list.getHeaderViewsCount() + 1).findViewById(R.id.high_seas_fragment_list_item_apply));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitForToast(server.data.text("noPrivilegeOperation", null));
		assertEquals("1", server.data.record("Account", "002-0000000005").get("applyStatus"));
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	// ---- nearby accounts ----

	// ---- an account's Add menu ----

	/** Taps the file of this name in the file picker's list. */
	private static void pick(LocalFilesActivity picker, String name) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		int i = 0;
		while (!name.equals(list.getAdapter().getItem(i))) {
			i++;
		}
		tapRow(list, i);
	}

	@Test
	public void filesAddedFromAnAccountsPageAreListedUnderItsAttachments() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "quote.txt").toPath(), "Quote: 12 widgets".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(storage, "terms.txt").toPath(), "Net 30".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(storage, "empty.txt").toPath(), new byte[0]);
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, "Account");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		CRMActivity crm = start(CRMActivity.class, shadowOf(home).getNextStartedActivity());
		ExpandableListView accounts = (ExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		tapRow(accounts, accounts.getHeaderViewsCount()); // Acme Trading
		AccountHomePageActivity page = start(AccountHomePageActivity.class, shadowOf(crm).getNextStartedActivity());
		waitFor(() -> !"".equals(text(page, R.id.account_home_page_activity_account_contacts_name)), 20000);

		for (String name : new String[] { "quote.txt", "terms.txt" }) {
			Intent picking = addOnPage(page, "Attachment");
			LocalFilesActivity picker = start(LocalFilesActivity.class, picking);
			if (name.equals("quote.txt")) {
				pick(picker, "empty.txt");
				assertEquals(server.data.text("notUploadEmptyFile", null), ShadowToast.getTextOfLatestToast());
				assertFalse(picker.isFinishing());
			}
			pick(picker, name);
			waitFor(picker::isFinishing, 20000);
			shadowOf(page).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		View body = page.findViewById(R.id.account_home_page_activity_viewpager_layout);
		waitFor(() -> find(body, v -> v instanceof TextView && "terms.txt".equals(((TextView) v).getText().toString())) != null
				&& find(body, v -> v instanceof TextView && "quote.txt".equals(((TextView) v).getText().toString())) != null, 20000);
		assertEquals(2, server.data.records("Attachment").stream().filter(a -> "002-0000000001".equals(a.get("objectId"))).count());
	}

	@Test
	public void theAddMenuOfAnAccountsPageShowsItsGroupsAsSeparators() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, "Account");
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		CRMActivity crm = start(CRMActivity.class, shadowOf(home).getNextStartedActivity());
		final ExpandableListView accounts = (ExpandableListView) crm
				.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		tapRow(accounts, accounts.getHeaderViewsCount());
		AccountHomePageActivity account = start(AccountHomePageActivity.class, shadowOf(crm).getNextStartedActivity());
		waitFor(() -> !"".equals(text(account, R.id.account_home_page_activity_account_contacts_name)), 20000);
		tap(account.findViewById(R.id.account_home_page_activity_new_btn));

		final ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// the group headers show as separators, not as items
		int separator = -1;
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (!menu.getAdapter().isEnabled(i)) {
				separator = i;
				assertFalse(menu.getChildAt(i) instanceof TextView);
			} else {
				assertFalse(((TextView) menu.getChildAt(i)).getText().toString().endsWith("Splitter"));
			}
		}
		assertTrue(separator >= 0);
		// a tap on a separator does nothing; the item at the end (a related entity) opens its form
		tapRow(menu, separator);
		assertNull(shadowOf(account).peekNextStartedActivity());
		menu.setSelection(menu.getAdapter().getCount() - 1); // scrolled to its end
		tapRow(menu, menu.getAdapter().getCount() - 1);
		waitFor(() -> shadowOf(account).peekNextStartedActivity() != null, 20000);
	}
}
