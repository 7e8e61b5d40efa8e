/*
 * Drives account features from log-in against the stub server: card scanning, card-case search,
 * covering a duplicate, business information, moving an account to a pool, the nearby map and
 * list, and waybills with their create privilege. Each test reaches its screen through the base
 * class's helpers, starting every activity from the intent the previous screen recorded. Results
 * between screens are handed back by hand with receiveResult. Assertions check what the app shows
 * (toasts, intent extras, texts) and, where the app writes, the stub server's records. The private
 * searches below match views by type or by exact text, alongside the base class's predicate
 * search.
 */
package com.velnorel.privatization.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.HomePagerSettingActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.crm.account.AccountBusinessInfomationActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.account.CardcaseListActivity;
import com.velnorel.privatization.activity.crm.listview.XExpandableListView;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.GoHereActivity;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.activity.customizable.WaybillOrdersActivity;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.SerializableMap;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Business cards, covering duplicates, business information, the pool, waybills and create
 * privileges, each reached from log-in as the app opens it, against the stub server.
 */
public class AccountServicesTest extends AppTestBase {

	/** The first view under view (itself included) of the type, or null. */
	private static <T extends View> T find(View view, Class<T> type) {
		// The view itself counts first, then its children in order, so the shallowest first match
		// wins; for example, a row's CheckBox is found wherever it sits.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first text view (not an input) under view showing exactly this text, or null. */
	private static TextView findText(View view, String text) {
		// EditText is a TextView, so it is excluded: an input whose typed value equals a label
		// would otherwise match before the label.
		if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The input of the form's first field with this label. */
	private static EditText input(Activity form, String label) {
		// The input is the first EditText under the label's parent, so label and input must share
		// a parent; a label that is not shown makes findText return null and this throws
		// NullPointerException.
		return find((View) findText(form.getWindow().getDecorView(), label).getParent(), EditText.class);
	}

	// ---- business cards ----

	@Test
	public void aCardScannedFromTheCreateMenuFillsTheNewCustomerForm() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		CamcardScanningByBaiduActivity scan = openCardScan();
		// The vCard lines follow the JPEG data in the photo file, giving one card with
		// organisation, name, title and mobile number.
		takeCardPhoto(scan, "BEGIN:VCARD\nFN:Gina Park\nTITLE:Buyer\nORG:Harbor Goods\nTEL;TYPE=cell:13700000009\nEND:VCARD\n");

		// The organisation arrives as its own accountName extra; the other card fields arrive in a
		// SerializableMap under initData.
		Intent form = started(scan, AccountContactCompositeCreateActivity.class);
		assertEquals("Harbor Goods", form.getStringExtra("accountName"));
		Map<String, String> card = ((SerializableMap) form.getExtras().getSerializable("initData")).getMap();
		assertEquals("Gina Park", card.get("contactName"));
		assertEquals("Buyer", card.get("jobTitle"));
		assertEquals("13700000009", card.get("mobilePhone"));
	}

	@Test
	public void aChosenFileThatIsNoPictureEndsTheScanWithAFailureToast() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		CamcardScanningByBaiduActivity scan = openCardScan();
		tap(scan.findViewById(R.id.camcard_scanning_activity_upload_business_card));
		// The gallery request the upload button recorded; the result below is answered against
		// this same intent.
		Intent gallery = shadowOf(scan).getNextStartedActivity();
		// the user picks a file the picture decoder can't read: no picture, as a device decodes it
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The .jpg suffix is kept, so only the file's contents make it unreadable as a picture.
		File chosen = File.createTempFile("card", ".jpg");
		Files.write(chosen.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
		shadowOf(scan).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

		assertEquals(LocaleStrings.getString("cardParsingFailedTaketry"), ShadowToast.getTextOfLatestToast());
		// The dialog shown last must be closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The card scan screen, from the classic home page's create menu. */
	private CamcardScanningByBaiduActivity openCardScan() {
		MainGroupActivity home = openClassicHome();
		tap(home.findViewById(R.id.homepage_fragment_new_contact_btn));
		// The entry's text is read from the stub server's strings, so it matches what the pop-up
		// shows.
		tapPopupItem(server.data.text("businessCardScanning", null));
		return start(CamcardScanningByBaiduActivity.class,
				started(home, CamcardScanningByBaiduActivity.class));
	}

	/** Takes a card photo on the scan screen: the camera writes a picture of the card, carrying its text (a vCard, if any). */
	private static void takeCardPhoto(Activity scan, String text) throws Exception {
		tap(scan.findViewById(R.id.camcard_scanning_activity_take_business_card));
		Intent camera = shadowOf(scan).getNextStartedActivity();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 320x200 RGB image encoded as JPEG; the card text is written after it in the same
		// stream.
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		jpeg.write(text.getBytes(StandardCharsets.UTF_8));
		// The photo goes to the Uri the app put in EXTRA_OUTPUT, where the app reads it back once
		// the result arrives.
		try (OutputStream out = scan.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(jpeg.toByteArray());
		}
		// The result carries no data: the photo is already in the EXTRA_OUTPUT file.
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void aSecondCardThatIsNotRecognizedShowsTheFailureNotTheFirstCard() throws Exception {
		start(MainGroupActivity.class, logIn());
		// no screen of the app opens the older scan screen (README: screens that nothing opens)
		CamcardScanningActivity scan = start(CamcardScanningActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CamcardScanningActivity.class));
		// A first, recognised card must open the form, so the second card below starts from a
		// screen that has already read one.
		takeCardPhoto(scan, "BEGIN:VCARD\nFN:Gina Park\nORG:Harbor Goods\nEND:VCARD\n");
		assertEquals("Harbor Goods", started(scan, AccountContactCompositeCreateActivity.class).getStringExtra("accountName"));

		// Only the blank image is written, with no card text after it.
		takeCardPhoto(scan, ""); // a card the service can't read
		String failed = LocaleStrings.getString("businessCardIdentificationFailed");
		// Waits for either outcome, so a form started with the first card's data also ends the
		// wait and then fails the check below.
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) || shadowOf(scan).peekNextStartedActivity() != null, 20000);
		assertNull(shadowOf(scan).peekNextStartedActivity());
	}

	@Test
	public void theCardCaseSearchFindsANameWithAnApostrophe() {
		// A contact whose surname contains an apostrophe, attached to the seed's first account.
		server.data.insert("Contact", CrmStubServer.map("accountId", "002-0000000001", "contactName", "Fiona O'Brien",
				"mobilePhone", "13900000061", "businessCard", "files/card-fiona.png"));
		logIn();
		// no screen of the app opens the card case list (only the manifest names it), so its Intent is built here
		CardcaseListActivity cards = start(CardcaseListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CardcaseListActivity.class));
		ListView list = (ListView) cards.findViewById(R.id.casecard_list_view_activity_listview);
		// A seed contact is listed first, so its leaving the list later shows the search's answer
		// has arrived.
		waitFor(() -> list.getAdapter() != null && positionOf(list, "contactName", "Carol Zhang") >= 0, 20000);
		((EditText) cards.findViewById(R.id.casecard_list_activity_filter_edit_search)).setText("O'Brien");
		// the search runs once typing has paused for 400 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The apostrophe must reach the server's search intact for the inserted contact to be
		// found.
		waitFor(() -> positionOf(list, "contactName", "Carol Zhang") < 0, 20000);
		assertTrue(positionOf(list, "contactName", "Fiona O'Brien") >= 0);
	}

	// ---- covering a duplicate ----

	@Test
	public void aNewCustomerCoversItsDuplicateFromTheDuplicatesScreen() {
		MainGroupActivity home = openClassicHome();
		tap(home.findViewById(R.id.homepage_fragment_new_contact_btn));
		tapPopupItem(server.data.text("newAccount", null));
		AccountContactCompositeCreateActivity form = start(AccountContactCompositeCreateActivity.class,
				started(home, AccountContactCompositeCreateActivity.class));
		// The form's fields come from the server's layout, so their labels appear only after that
		// answer.
		waitFor(() -> findText(form.getWindow().getDecorView(), "Contact name") != null, 20000);
		input(form, "Account name").setText("Acme Trading");
		input(form, "Phone").setText("021-55559999");
		input(form, "Contact name").setText("Gina Park");
		// The account name is one the seed already holds, which leads the save to the duplicates
		// screen asserted next.
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));

		Intent repeat = started(form, RepeatCustomEntitiesActivity.class);
		RepeatCustomEntitiesActivity duplicates = start(RepeatCustomEntitiesActivity.class, repeat);
		ListView list = (ListView) duplicates.findViewById(R.id.customizable_repeat_activity_listview);
		find(list.getAdapter().getView(0, null, list), CheckBox.class).setChecked(true);
		tap(duplicates.findViewById(R.id.customizable_repeat_activity_cover_btn));
		// Robolectric does not pass results between activities, so the duplicates screen's result
		// is handed to the form here.
		shadowOf(form).receiveResult(repeat, shadowOf(duplicates).getResultCode(), shadowOf(duplicates).getResultIntent());

		waitFor(form::isFinishing, 20000);
		// The three reads run under server.data's monitor, together against any other code that
		// locks the same object.
		synchronized (server.data) {
			// Still five accounts: the existing one was overwritten rather than a new one added,
			// its phone replaced and the new contact attached to it.
			assertEquals(5, server.data.records("Account").size());
			assertEquals("021-55559999", server.data.record("Account", "002-0000000001").get("phone"));
			assertEquals("002-0000000001", Data.find(server.data.records("Contact"), "contactName", "Gina Park").get("accountId"));
		}
	}

	// ---- an account's page ----


	/** An account's page, opened from the customer list that the home page's Customers menu opens. */
	private AccountHomePageActivity openAccountPage(String name) {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, LocaleStrings.getString("account"));
		CRMActivity crm = start(CRMActivity.class, started(home, CRMActivity.class));
		XExpandableListView list = (XExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		// The adapter is set and filled only after the server's answer.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0, 20000);
		ExpandableListAdapter accounts = list.getExpandableListAdapter();
		// The loop does not stop at a match; each group with this name is tapped, and the page
		// opened last is taken below.
		for (int i = 0; i < accounts.getGroupCount(); i++) {
			if (name.equals(((Map<?, ?>) accounts.getGroup(i)).get("accountName"))) {
				// Flat list positions count the header views, so the group index is offset by them
				// before scrolling and tapping.
				list.setSelection(list.getHeaderViewsCount() + i); // scrolled to, as a finger does
				tapRow(list, list.getHeaderViewsCount() + i);
			}
		}
		return start(AccountHomePageActivity.class, started(crm, AccountHomePageActivity.class));
	}

	@Test
	public void theAccountNamesBusinessInformationIsShown() {
		AccountHomePageActivity page = openAccountPage("Acme Trading");
		waitFor(() -> findText(page.getWindow().getDecorView(), "Account name") != null, 20000);
		View icon = ((View) findText(page.getWindow().getDecorView(), "Account name").getParent())
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_ic_iv);
		// The icon beside the account name becomes visible only after a later answer, so it is
		// waited for before the tap.
		waitFor(() -> icon.getVisibility() == View.VISIBLE, 20000);
		tap(icon);

		AccountBusinessInfomationActivity info = start(AccountBusinessInfomationActivity.class,
				started(page, AccountBusinessInfomationActivity.class));
		TextView text = find(info.getWindow().getDecorView(), TextView.class);
		// The screen's first TextView carries the whole information text; the wait ends once the
		// legal representative line from the stub server is in it.
		waitFor(() -> text.getText().toString().contains("Legal representative: Wang Jian\n"), 20000);
	}

	@Test
	public void movingAnAccountToAPoolShowsWhereItWent() {
		AccountHomePageActivity page = openAccountPage("Beacon Logistics");
		// The footer's fifth menu slot opens the More pop-up, and its listener is set only once
		// the page has loaded.
		View more = page.findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_lay);
		waitFor(more::hasOnClickListeners, 20000);
		tap(more);
		tapPopupItem(LocaleStrings.getString("btnTransAccountPool"));
		// Picks the second pool listed in the dialog, then confirms with the positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		waitFor(page::isFinishing, 20000);
		assertEquals("Moved into South China pool", ShadowToast.getTextOfLatestToast());
		// The account's owningHighSea now holds the id of the chosen pool, matching the pool named
		// in the toast.
		assertEquals("031-0000000002", server.data.record("Account", "002-0000000002").get("owningHighSea"));
	}

	// ---- nearby accounts ----

	/** Swipes the map's cards (the pager's setCurrentItem) till the one shown names this account: that card as it stands on screen. */
	private static View swipeToCard(ViewPager cards, String name) {
		for (int i = 0; i < cards.getAdapter().getCount(); i++) {
			cards.setCurrentItem(i, false); // settled at once: no frames are drawn here to run the settling scroll
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < cards.getChildCount(); c++) {
				View card = cards.getChildAt(c);
				// ViewPager keeps neighbouring pages as children too, so only the child whose left
				// edge equals the scroll offset is the card in view; a text match alone could pick
				// an off-screen card.
				if (card.getLeft() == cards.getScrollX() && findText(card, name) != null) {
					return card;
				}
			}
		}
		// Every page was tried and none in view showed the name.
		throw new AssertionError("no card shows " + name);
	}

	/** The control showing this word on a card. */
	private static View control(View card, String word) {
		View control = findText(card, word);
		assertNotNull("no " + word + " on the card", control);
		return control;
	}

	@Test
	public void theNearbyMapsCardsAndListsRowsShowEachAccountAndTheirButtonsWork() {
		// two accounts of our own, 4 and 4.4 km away (the search reaches 5 km): the cards after Acme's and Beacon's
		server.data.insert("Account", CrmStubServer.map("accountName", "Harbor Goods", "phone", "021-55550011",
				"address", "7 Fuzhou Road, Shanghai", "location", "121.5050,31.2500", "owningUser", "027-0000000001"));
		server.data.insert("Account", CrmStubServer.map("accountName", "Indigo Textiles", "phone", "021-55550012",
				"address", "45 Xizang Road, Shanghai", "location", "121.4300,31.2100", "owningUser", "027-0000000001"));
		// Places the device near the seed's accounts so the search around it finds them.
		locatedInShanghai();
		MainGroupActivity home = openClassicHome();
		tap(home.findViewById(R.id.homepage_fragment_nearby_contact_btn));
		NewNearbyLocationActivity nearby = start(NewNearbyLocationActivity.class,
				started(home, NewNearbyLocationActivity.class));
		// the map view: one card per nearby account, each card's go here and call act on its own account (the
		// nearest's, shown first, before any swipe)
		ViewPager cards = (ViewPager) nearby.findViewById(R.id.nearby_location_viewPager);
		// Waits for a card of the account inserted above, whose cards come after the seed's.
		waitFor(() -> findText(cards, "Indigo Textiles") != null, 20000);
		// Each row holds name, address, phone, latitude and longitude; coordinates are written as
		// Java prints a double, for example 31.2500 stored as "31.25", because the check below
		// joins two doubles into a string.
		String[][] accounts = { { "Acme Trading", "88 Nanjing Road, Shanghai", "021-55550001", "31.2304", "121.4737" }, { "Harbor Goods", "7 Fuzhou Road, Shanghai", "021-55550011", "31.25", "121.505" },
				{ "Indigo Textiles", "45 Xizang Road, Shanghai", "021-55550012", "31.21", "121.43" } };
		for (String[] account : accounts) {
			View card = swipeToCard(cards, account[0]);
			tap(control(card, "Go here"));
			Intent route = started(nearby, GoHereActivity.class);
			assertEquals(account[1], route.getStringExtra("endAddress"));
			assertEquals(account[3] + "," + account[4], route.getDoubleExtra("endLatitude", 0) + ","
					+ route.getDoubleExtra("endLongitude", 0));
			tap(control(card, "Call"));
			// The call dialog's entry is the phone number, two spaces, then the localised
			// make-call word.
			tap(findText(nearby.getWindow().getDecorView(), account[2] + "  " + LocaleStrings.getString("makeCall")));
			// The call starts an intent whose data is the tel: URI of that number.
			assertEquals("tel:" + account[2], shadowOf(nearby).getNextStartedActivity().getDataString());
		}

		View listing = nearby.findViewById(R.id.show_account_nearby_with_list);
		// The list button becomes visible only after the nearby answer.
		waitFor(() -> listing.getVisibility() == View.VISIBLE, 20000);
		tap(listing);
		View list = nearby.findViewById(R.id.route_plan_activity_account_nearby_listview);
		waitFor(() -> findText(list, "Beacon Logistics") != null, 20000);
		// a row as it stands on screen now (the list may have laid its rows out again)
		Function<String, View> row = name -> {
			shadowOf(Looper.getMainLooper()).idle();
			return (View) findText(list, name).getParent();
		};
		assertEquals("12 Century Avenue, Shanghai", ((TextView) row.apply("Beacon Logistics")
				.findViewById(R.id.account_nearby_listview_address)).getText().toString());

		tap(row.apply("Acme Trading").findViewById(R.id.account_nearby_listview_gohere));
		assertEquals("88 Nanjing Road, Shanghai", started(nearby, GoHereActivity.class).getStringExtra("endAddress"));
		tap(row.apply("Beacon Logistics").findViewById(R.id.account_nearby_listview_call));
		tap(findText(nearby.getWindow().getDecorView(), "021-55550002  " + LocaleStrings.getString("makeCall")));
		assertEquals("tel:021-55550002", shadowOf(nearby).getNextStartedActivity().getDataString());
		// no contacts came with the nearby accounts: the contacts button says so
		tap(row.apply("Acme Trading").findViewById(R.id.account_nearby_listview_contacts));
		assertEquals(LocaleStrings.getString("noRelatedContact"), ShadowToast.getTextOfLatestToast());
	}

	// ---- waybills and create privileges ----

	/** The Waybill list, added to the home page's menus in its settings and opened from there. */
	private CustomizeActivity openWaybills(String account, String password) {
		MyLoginActivity login = openLoginScreen();
		submitLogin(login, account, password);
		// Log-in itself starts the home shell, so its intent is read from the log-in screen.
		MainGroupActivity home = start(MainGroupActivity.class, started(login, MainGroupActivity.class));
		tapHomeMenu(home, LocaleStrings.getString("individualization"));
		Intent settingsIntent = started(home, HomePagerSettingActivity.class);
		HomePagerSettingActivity settings = start(HomePagerSettingActivity.class, settingsIntent);
		ListView menus = (ListView) settings.findViewById(R.id.dslvList);
		// Every menu labelled Waybills is ticked; matching goes by label only.
		for (int i = 0; i < menus.getAdapter().getCount(); i++) {
			if ("Waybills".equals(((MobileNavMenu) menus.getAdapter().getItem(i)).getMenuLabel())) {
				menus.setSelection(i); // scrolled to, as a finger does
				tapRow(menus, i);
			}
		}
		tap(settings.findViewById(R.id.custom_add_filter_items_activity_save_btn));
		// The settings' result is handed to the home shell by hand so it reloads its menus before
		// the grid is tapped.
		shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		tapHomeMenu(home, "Waybills");
		CustomizeActivity list = start(CustomizeActivity.class, started(home, CustomizeActivity.class));
		XListView rows = (XListView) list.findViewById(R.id.customizable_list_fgmt_xlistview);
		// Waits until rows beyond the list's header and footer views are present, so the list has
		// its data.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount()
				+ rows.getFooterViewsCount(), 20000);
		return list;
	}

	@Test
	public void aNewWaybillIsOrderedFromItsPage() {
		CustomizeActivity list = openWaybills(ACCOUNT, PASSWORD);
		// tapModuleAdd waits for the create privilege's answer before tapping, so the form's
		// intent is always there.
		GenericActivity form = start(GenericActivity.class, tapModuleAdd(list));
		waitFor(() -> findText(form.getWindow().getDecorView(), "Waybill name") != null, 20000);
		input(form, "Waybill name").setText("WB-2026-0002");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		// plain Save (not "save and place an order")
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 20000);
		// The pop-up entry text is the localised save word.
		tapPopupItem(LocaleStrings.getString("save"));
		GenericHomePageActivity page = start(GenericHomePageActivity.class, started(form, GenericHomePageActivity.class));
		View more = page.findViewById(R.id.generic_home_page_footer_menus_lay_five_menu_lay);
		waitFor(more::hasOnClickListeners, 20000);
		tap(more);
		// More lists the order action only for a saved record, so it is reached from the new
		// record's page.
		tapPopupItem(LocaleStrings.getString("mobileWaybillOrder"));

		WaybillOrdersActivity order = start(WaybillOrdersActivity.class, started(page, WaybillOrdersActivity.class));
		tap(order.findViewById(R.id.waybill_order_info_activity_save_btn));
		waitFor(order::isFinishing, 20000);
		// The stub server stores the status as the string "1" once the order is placed.
		assertEquals("1", Data.find(server.data.records("Waybill"), "waybillName", "WB-2026-0002").get("waybillStatus"));
	}

	@Test
	public void aUserWhoseRoleMayNotCreateWaybillsIsRefusedANewOne() {
		// The second seed user, whose role lacks the waybill create right.
		CustomizeActivity list = openWaybills("13800000002", "sales123");
		// Counting toasts before the tap shows that exactly one toast was added, and the text
		// check below shows that it is the refusal.
		int toasts = ShadowToast.shownToastCount();
		tap(list.findViewById(R.id.customizable_list_fgmt_add_btn));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(server.data.text("noPrivilegeOperation", null), ShadowToast.getTextOfLatestToast());
		// The refusal starts no form.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
