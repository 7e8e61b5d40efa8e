/*
 * Drives the customizable record form through a simulated Android runtime from log-in to save,
 * checking what reaches the stub server. Helpers open each screen the way the app does (home page,
 * module list, add button or a record's page, then the form) and find a field's views by its
 * visible label. Screens the form starts for a result do not run by themselves, so each test
 * starts them from the recorded intent and hands their result back with receiveResult. The stub
 * server's data is shared with its answering thread, so every read or change of server.data here
 * outside a bare size count is done inside synchronized (server.data). Tests that add fields
 * change the layout before the form is opened.
 */
package com.velnorel.privatization.customizable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.account.AccountBusinessInfomationListActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.SelectAccountFromBusinessInfoActivity;
import com.velnorel.privatization.activity.crm.lookup.LookupEntityListActivity;
import com.velnorel.privatization.activity.crm.lookup.MultipleReferenceListActiviry;
import com.velnorel.privatization.activity.customizable.DraftRecordListActivity;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericDetailEditListActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.RepeatCustomEntitiesActivity;
import com.velnorel.privatization.activity.customizable.SignatureBoardActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Customizable records: the layout engine's form (GenericActivity) against the stub server's e__Order
 * entity (stubs/server-data/seed/customizable.json), from log-in: create, edit, delete, drafts,
 * duplicates and required fields.
 */
public class CustomizableRecordTest extends AppTestBase {

	/**
	 * Entity name under which the server's order records and layout are kept; SEED_ORDER is the id
	 * of the seeded order named "Spring restock", as the edit and cover tests show.
	 */
	private static final String ORDER = "e__Order";
	private static final String SEED_ORDER = "101-0000000001";

	// ---- the screens as the app opens them ----

	/** The home page, after logging in. */
	private static MainGroupActivity openHome() {
		// logIn() returns the intent the home page is started with, so every screen here runs
		// under a logged-in session.
		return start(MainGroupActivity.class, logIn());
	}

	/** The new form, as the module list's add button opens it (once the list holds the user's create right). */
	private static GenericActivity openNewForm(MainGroupActivity home, String menu) {
		// The add button is tapped on the module screen opened from the named menu, and the intent
		// it starts becomes the form.
		return openForm(tapModuleAdd(openModule(home, menu)));
	}

	/**
	 * Defaults to the "Orders" menu, whose form edits ORDER records.
	 */
	private static GenericActivity openNewForm() {
		return openNewForm(openHome(), "Orders");
	}

	/** A record's form, from its row in the module's list, then its page's "edit". */
	private static GenericActivity openRecord(String menu, String name) {
		// The page loads the record from the server, so the "edit" label is waited for for up to
		// 20 seconds before it is tapped.
		GenericHomePageActivity page = openRecordPage(openHome(), menu, name);
		waitFor(() -> findText(page.getWindow().getDecorView(), LocaleStrings.get("edit")) != null, 20000);
		// The tap goes to the label's parent, the container that takes the click, not to the label
		// itself.
		tap((View) findText(page.getWindow().getDecorView(), LocaleStrings.get("edit")).getParent());
		// started() yields the intent the page launched for the form, which openForm then starts.
		return openForm(started(page, GenericActivity.class));
	}

	private static GenericActivity openForm(Intent intent) {
		// Waits until the save button exists or the form is already closing, so a form that shuts
		// on a failed load ends the wait at once instead of running to the timeout.
		final GenericActivity form = start(GenericActivity.class, intent);
		waitFor(() -> form.findViewById(R.id.customizable_layout_header_saveBtn) != null || form.isFinishing(), 20000);
		// screens started before this one (the home page after log-in) are not the form's
		while (shadowOf(form).getNextStartedActivityForResult() != null) {
		}
		// The drain loop above it has emptied the queue, so startedFrom later sees only screens
		// this form opens.
		return form;
	}

	// ---- finding a field's views by its label ----

	private static TextView findText(View view, String text) {
		// EditText is a subclass of TextView, so it is excluded: a typed value equal to a label
		// would otherwise be taken for the label.
		return (TextView) find(view, v -> v instanceof TextView && !(v instanceof EditText)
				&& text.equals(((TextView) v).getText().toString()));
	}

	/** The row of the field with the given label (the label's parent). */
	private static View field(Activity a, String label) {
		// Labels are matched by exact text; a label shown twice resolves to whichever view find
		// reaches first.
		TextView labelView = findText(a.getWindow().getDecorView(), label);
		assertNotNull("no field " + label, labelView);
		// scrolled to as a finger would: a field the form shows nowhere cannot be reached
		labelView.requestRectangleOnScreen(new Rect(0, 0, labelView.getWidth(), labelView.getHeight()), true);
		// Idling the main looper lets the scroll requested above take effect before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// getGlobalVisibleRect returns false when no part of the label is on screen, so a field
		// hidden by the layout fails here with its label named.
		assertTrue(label + " is off screen", labelView.getGlobalVisibleRect(new Rect()));
		// The field row is returned so the lookups below search by id only inside this row, since
		// every field of a kind shares the same view ids.
		return (View) labelView.getParent();
	}

	private static EditText input(Activity a, String label) {
		// The text input inside the field's row; it is null for fields of a kind without it.
		return (EditText) field(a, label).findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
	}

	private static Spinner pickList(Activity a, String label) {
		// The pick list's Spinner inside the field's row.
		return (Spinner) field(a, label).findViewById(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_input_sp);
	}

	private static void save(Activity a) {
		// Taps the header's save button; the caller waits for whatever follows (toast, started
		// screen or finish).
		tap(a.findViewById(R.id.customizable_layout_header_saveBtn));
	}

	private static Button button(Dialog dialog, String text) {
		// Dialog buttons are matched by their shown text, which is why callers pass LocaleStrings
		// values.
		View found = findText(dialog.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, found);
		// The cast fails if the matched text belongs to a view that is not a Button.
		return (Button) found;
	}

	private Map<String, Object> order(String name) {
		// The stub server writes records on its own thread, so the scan holds the same lock the
		// server data is guarded by here.
		synchronized (server.data) {
			for (Map<String, Object> rec : server.data.records(ORDER)) {
				// Exact comparison, trailing spaces and case included: "spring restock " and
				// "Spring restock" are different orders here.
				if (name.equals(rec.get("orderName"))) {
					return rec;
				}
			}
		}
		// Null means no order with that name reached the server, which the duplicate and
		// required-field tests rely on.
		return null;
	}

	/** Waits for a toast after the given number of toasts and returns the text of the latest. */
	private static String toastAfter(int shownBefore) {
		// The caller counts toasts before acting, so a toast from an earlier step with the same
		// text is never mistaken for the new one.
		waitFor(() -> ShadowToast.shownToastCount() > shownBefore, 20000);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Runs the main looper until the form has started a screen for a result; Android's permission
	 * requests (the form asks for location on opening) are passed over.
	 */
	private static ActivityStarted startedFrom(Activity a) {
		while (true) {
			// Peeks first, so the entry is only removed once one is known to be there.
			waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 20000);
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			// Intents without a component (such as the permission requests the form makes on
			// opening) are consumed and the loop waits for the next one.
			if (next.intent.getComponent() != null) {
				return new ActivityStarted(next);
			}
		}
	}

	/** Lets the answers still on their way arrive (there is nothing on screen to wait for). */
	private static void settle() {
		// The condition becomes true one second after the call; the 5000 ms bound only caps the
		// wait.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end, 5000);
	}

	private static void idle() {
		// Runs every task already queued on the main looper, such as handlers posted by a dialog
		// button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A screen the form started for a result. */
	private static final class ActivityStarted {
		/**
		 * Only the intent is kept, since callers need just its component and extras and hand it
		 * back to receiveResult.
		 */
		final Intent intent;

		ActivityStarted(org.robolectric.shadows.ShadowActivity.IntentForResult started) {
			this.intent = started.intent;
		}
	}

	private static void touch(View view) {
		// Both events share one down time, as a single gesture does.
		long now = SystemClock.uptimeMillis();
		// A down then an up at (5, 5) 10 ms apart reaches fields that react to touch events rather
		// than to clicks, such as the lookup fields.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	// ---- jobs ----

	@Test
	public void newRecordWithEveryFieldTypeIsSavedOnTheServer() throws Exception {
		// Opens the Orders form through the home page and the module list's add button.
		GenericActivity form = openNewForm();
		// A new form's title is the "newAdd" string followed by the entity's label.
		assertEquals(LocaleStrings.get("newAdd") + "Order",
				((TextView) form.findViewById(R.id.customizable_layout_header_title_tv)).getText().toString());

		input(form, "Order name").setText("Autumn launch");
		input(form, "Quantity").setText("40");
		pickList(form, "Status").setSelection(3); // row 0 is "nothing selected"

		// multi-option: a checklist dialog
		tap(input(form, "Channels"));
		// The multi-option field shows its checklist as the latest dialog.
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView optionList = options.getListView();
		// Rows 1 and 2 are checked; the saved value below joins those rows' options with a comma.
		optionList.setItemChecked(1, true);
		optionList.setItemChecked(2, true);
		tap(options.getButton(DialogInterface.BUTTON_POSITIVE));
		// Lets the positive button's handler fill the field before the next field is looked up.
		idle();

		// date: the date picker
		tap(input(form, "Order date"));
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May and the field shows 2024-05-20.
		datePicker.updateDate(2024, 4, 20);
		tap(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
		idle();
		assertEquals("2024-05-20", input(form, "Order date").getText().toString());

		// lookup: the picker lists the server's customers
		Intent picker = pickLookup(form, "Customer", "Blue Sky Foods");
		assertEquals(LookupEntityListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("Blue Sky Foods", input(form, "Customer").getText().toString());

		// picture: from the phone's photos, uploaded to the server
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(field(form, "Photos").findViewById(R.id.picture_input_field_layout_photo_container_add));
		ListView sources = latestPopupList();
		// Row 0 of the source pop-up opens the phone's photo list, as the class check on the next
		// line confirms.
		tapRow(sources, 0);
		ActivityStarted photos = startedFrom(form);
		assertEquals(EventImgFileListActivity.class.getName(), photos.intent.getComponent().getClassName());
		// A temporary file whose generated name is later looked for in the saved photo addresses.
		File photo = File.createTempFile("shelf", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4 });
		}
		ArrayList<String> files = new ArrayList<String>();
		files.add(photo.getAbsolutePath());
		// The photo list screen is not run; its answer is built by hand: result code 1112 with the
		// file paths under "files".
		shadowOf(form).receiveResult(photos.intent, 1112,
				new Intent().putStringArrayListExtra("files", files).putExtra("isOriginal", true));
		final android.widget.GridView grid = (android.widget.GridView) field(form, "Photos")
				.findViewById(R.id.picture_input_field_layout_photo_container_layout);
		// The field uploads the picked file, and its grid showing exactly one item marks the photo
		// as taken in.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 20000);

		// signature: drawn on the board, uploaded, handed back to the form
		tap(field(form, "Signature").findViewById(R.id.zwise_base_layout_component_horizontal_vertical_signature_view_input_tv));
		// The signature field starts the board for a result; the board is started from that same
		// intent so the form recognises its answer.
		ActivityStarted signing = startedFrom(form);
		final SignatureBoardActivity board = start(SignatureBoardActivity.class, signing.intent);
		View pad = board.findViewById(R.id.ll_sign_panel);
		long now = SystemClock.uptimeMillis();
		// A down, a move and an up draw one stroke, so the board has something to confirm.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 80, 40, 0));
		board.onConfirmClick(pad);
		waitFor(board::isFinishing, 20000);
		// The board closes with result code 8004, and that code and result intent are handed to
		// the form unchanged.
		assertEquals(8004, shadowOf(board).getResultCode());
		shadowOf(form).receiveResult(signing.intent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());

		// Counted now so toastAfter waits for the toast of this save and not an earlier one.
		int toasts = ShadowToast.shownToastCount();
		save(form);

		assertEquals(LocaleStrings.getJoined("save", "success"), toastAfter(toasts));
		Map<String, Object> saved = order("Autumn launch");
		assertNotNull(saved);
		// The server keeps every field value as a string.
		assertEquals("40", saved.get("quantity"));
		assertEquals("3", saved.get("status"));
		assertEquals("Web,Store", saved.get("channels"));
		assertEquals("2024-05-20", saved.get("orderDate"));
		// The lookup stores the picked customer's id, not its name shown in the field.
		assertEquals("102-0000000002", saved.get("customer"));
		// the files were uploaded; the record keeps their addresses
		assertTrue(String.valueOf(saved.get("photos")), String.valueOf(saved.get("photos")).startsWith("mobileFile/download?fileUrl="));
		assertTrue(String.valueOf(saved.get("photos")).contains(photo.getName()));
		// The uploaded signature is kept under the file name the board produced.
		assertTrue(String.valueOf(saved.get("signature")).contains("audit_flow_signature.png"));
		// then the new record's home page opens
		Intent home = shadowOf(form).getNextStartedActivity();
		assertEquals(GenericHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(saved.get("id"), home.getStringExtra("entityId"));
	}

	/** The list of the pop-up menu shown last. */
	private static ListView latestPopupList() {
		// The application's latest pop-up window, searched for its list of menu rows.
		return findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
	}

	private static ListView findList(View view) {
		// The first ListView that find reaches under the given view.
		return (ListView) find(view, v -> v instanceof ListView);
	}

	@Test
	public void editedFieldIsSavedAndHandedBack() {
		// Opened from the record's page through "edit", so the form comes filled from the server.
		GenericActivity form = openRecord("Orders", "Spring restock");
		assertEquals("Spring restock", input(form, "Order name").getText().toString());
		assertEquals("Acme Ltd.", input(form, "Customer").getText().toString());
		// The pick list shows the option's label while the server holds its code, "2" as checked
		// below.
		assertEquals("Confirmed", pickList(form, "Status").getSelectedItem());

		input(form, "Quantity").setText("15");
		save(form);

		// Saving an edited record closes the form instead of opening a page.
		waitFor(form::isFinishing, 20000);
		// An edited record is handed back with result code 3108 and its values under "entityData".
		assertEquals(3108, shadowOf(form).getResultCode());
		@SuppressWarnings("unchecked")
		Map<String, String> handedBack = (Map<String, String>) shadowOf(form).getResultIntent().getSerializableExtra("entityData");
		assertEquals("15", handedBack.get("quantity"));
		// Only Quantity changed; customer and status stay as they were, so saving one field leaves
		// the others.
		synchronized (server.data) {
			Map<String, Object> rec = server.data.record(ORDER, SEED_ORDER);
			assertEquals("15", rec.get("quantity"));
			assertEquals("102-0000000001", rec.get("customer"));
			assertEquals("2", rec.get("status"));
		}
	}

	@Test
	public void aPoolAccountAddedFromTheCustomerPoolKeepsItsPoolAndOwnerAndIsListedThere() {
		// the Customer pool's add, from the home page's menu: the new account with its pool and owner picked opens its page
		MainGroupActivity home = openHome();
		// The AccountPool entry is put on the home menu, then tapped like any other entry.
		addHomeMenu(home, "AccountPool");
		tapHomeMenu(home, "AccountPool");
		CRMActivity pool = start(CRMActivity.class, started(home, CRMActivity.class));
		View add = pool.findViewById(R.id.high_seas_fragment_title_layout_add_btn);
		// The add button appears only once the pool screen has loaded, so it is waited for before
		// tapping.
		waitFor(add::isShown, 20000);
		tap(add);
		// The pool's add starts the generic form, which is started from that intent.
		GenericActivity form = openForm(started(pool, GenericActivity.class));
		input(form, "Account name").setText("Harbor Paints");
		pickLookup(form, "Pool", "South China pool");
		pickLookup(form, "Owner", "Sam Sales");
		save(form);
		// Saving a new record starts its home page, which is followed here.
		GenericHomePageActivity page = start(GenericHomePageActivity.class, started(form, GenericHomePageActivity.class));
		// Each of the three values must become visible on the page, proving the pool and owner
		// picked were kept.
		for (String shown : List.of("Harbor Paints", "South China pool", "Sam Sales")) {
			waitFor(() -> find(page.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
					&& shown.equals(((TextView) v).getText().toString())) != null, 20000);
		}

		// the pool, opened again, lists it
		tapHomeMenu(home, "AccountPool");
		CRMActivity again = start(CRMActivity.class, started(home, CRMActivity.class));
		ListView cards = (ListView) again.findViewById(R.id.high_seas_fragment_information_lv);
		// positionOf looks the card up by its "accountName", so its order in the list does not
		// matter.
		waitFor(() -> cards.getAdapter() != null && positionOf(cards, "accountName", "Harbor Paints") >= 0, 20000);
	}

	@Test
	public void viewedRecordIsDeletedAfterConfirming() {
		// Only the session matters here; the home page intent logIn returns is not used.
		logIn();
		// no screen opens a custom record's form read-only (its list's rows open the record's page), so the test starts it
		GenericActivity form = openForm(new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class)
				.putExtra("entityName", ORDER).putExtra("entityId", SEED_ORDER).putExtra("pageStatus", "READONLYPAGE"));
		// A read-only form hides its save button.
		assertEquals(View.GONE, form.findViewById(R.id.customizable_layout_header_saveBtn).getVisibility());

		// The footer's delete asks first; the confirm dialog is the latest one shown.
		tap(form.findViewById(R.id.customizable_layout_footer_delete_btn));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		// Runs the positive button's handler, which sends the delete.
		idle();

		waitFor(form::isFinishing, 20000);
		// A deleted record is handed back with result code 3106 and its id under "entityId".
		assertEquals(3106, shadowOf(form).getResultCode());
		assertEquals(SEED_ORDER, shadowOf(form).getResultIntent().getStringExtra("entityId"));
		synchronized (server.data) {
			// The record is gone from the server's data.
			assertNull(server.data.record(ORDER, SEED_ORDER));
		}
	}

	@Test
	public void leftFormIsKeptAsDraftThenReopenedAndRemoved() {
		MainGroupActivity home = openHome();
		// The home page is kept, because the draft box is reached from it later.
		GenericActivity form = openNewForm(home, "Orders");
		input(form, "Order name").setText("Half-typed order");
		// Back on a form with typed text asks what to do instead of closing.
		tap(form.findViewById(R.id.customizable_layout_header_back_btn));
		Dialog ask = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		// The ask dialog's button is matched by its localized text.
		tap(button(ask, LocaleStrings.get("saveToDraftBox")));

		assertEquals(LocaleStrings.get("draftSaveSuccess"), toastAfter(toasts));
		// Saving a draft closes the form, and exactly one draft reaches the server.
		assertTrue(form.isFinishing());
		synchronized (server.data) {
			assertEquals(1, server.data.list("drafts").size());
		}

		// the draft box, on the user's own page, lists it; "edit" reopens the form filled from it
		tap(home.findViewById(R.id.main_group_activity_my_home_iv));
		MyHomePageActivity me = start(MyHomePageActivity.class, started(home, MyHomePageActivity.class));
		waitFor(() -> me.findViewById(R.id.my_home_page_draft_btn).isShown(), 20000);
		tap(me.findViewById(R.id.my_home_page_draft_btn));
		final DraftRecordListActivity box = start(DraftRecordListActivity.class, started(me, DraftRecordListActivity.class));
		final ListView drafts = (ListView) box.findViewById(R.id.draft_record_list_view_activity_listview);
		// draftCount leaves header and footer rows out, so 1 means exactly the draft just saved.
		waitFor(() -> drafts.getAdapter() != null && draftCount(drafts) == 1, 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the rows out
		// Child views are counted from the first visible row, so the first draft row is at the
		// header count less that position: with one header and nothing scrolled, child 1.
		View row = drafts.getChildAt(headerCount(drafts) - drafts.getFirstVisiblePosition());
		// The row's first clickable view opens a pop-up menu whose row 0 reopens the draft.
		clickFirstClickable(row);
		tapRow(latestPopupList(), 0);
		// The draft box starts the generic form with the draft's values.
		Intent reopen = shadowOf(box).getNextStartedActivity();
		assertEquals(GenericActivity.class.getName(), reopen.getComponent().getClassName());
		GenericActivity fromDraft = openForm(reopen);
		// The reopened form is filled from the draft.
		assertEquals("Half-typed order", input(fromDraft, "Order name").getText().toString());

		// "delete" removes it after confirming
		clickFirstClickable(row);
		tapRow(latestPopupList(), 1);
		tap(button(ShadowDialog.getLatestDialog(), LocaleStrings.get("btnConfirm")));
		// The server's draft list empties first, then the box's list follows.
		waitFor(() -> {
			synchronized (server.data) {
				return server.data.list("drafts").isEmpty();
			}
		}, 20000);
		waitFor(() -> draftCount(drafts) == 0, 20000);
	}

	private static int headerCount(ListView list) {
		// Header rows sit before the first data row both in the adapter and among the list's
		// children.
		return list.getHeaderViewsCount();
	}

	private static int draftCount(ListView list) {
		// A ListView with headers or footers wraps its adapter, whose count includes them: 3 rows
		// with one header and one footer leaves 1 draft.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static boolean clickFirstClickable(View view) {
		// The first view under the given one that has a click listener; the result is false when
		// there is none.
		View clickable = find(view, View::hasOnClickListeners);
		if (clickable == null) {
			return false;
		}
		tap(clickable);
		return true;
	}

	@Test
	public void duplicateNameIsCaughtAndSavedOnlyWhenTheUserGoesOn() {
		GenericActivity form = openNewForm();
		// Lower case and a trailing space still match the seeded "Spring restock", so the server
		// reports a duplicate.
		input(form, "Order name").setText("spring restock ");
		save(form);

		// A duplicate makes the form start the duplicates screen for a result instead of saving.
		ActivityStarted repeat = startedFrom(form);
		assertEquals(RepeatCustomEntitiesActivity.class.getName(), repeat.intent.getComponent().getClassName());
		// Nothing is saved while the duplicates are shown.
		assertNull(order("spring restock "));
		RepeatCustomEntitiesActivity list = start(RepeatCustomEntitiesActivity.class, repeat.intent);
		ListView duplicates = (ListView) list.findViewById(R.id.customizable_repeat_activity_listview);
		// Exactly one duplicate row once the header is left out.
		assertEquals(1, duplicates.getAdapter().getCount() - duplicates.getHeaderViewsCount());

		tap(list.findViewById(R.id.customizable_repeat_activity_continue_save_btn));
		// "Go on saving" closes the duplicates screen with result code 4071.
		assertEquals(4071, shadowOf(list).getResultCode());
		int toasts = ShadowToast.shownToastCount();
		// Handing that result back makes the form save the record after all.
		shadowOf(form).receiveResult(repeat.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		assertEquals(LocaleStrings.getJoined("save", "success"), toastAfter(toasts));
		assertNotNull(order("spring restock "));
		// the new form started on the pick list's default entry
		assertEquals("1", order("spring restock ").get("status"));
	}

	@Test
	public void duplicatesScreenRestoredInANewProcessStillShowsTheDuplicates() {
		GenericActivity form = openNewForm();
		// The exact seeded name, which the server reports as a duplicate.
		input(form, "Order name").setText("Spring restock");
		save(form);

		Intent repeat = startedFrom(form).intent;
		// Android restores the screen from its intent in a new process, whose static fields start afresh
		ReflectionHelpers.setStaticField(WiseApplication.class, "lastLogin", "");
		RepeatCustomEntitiesActivity list = start(RepeatCustomEntitiesActivity.class, repeat);
		ListView duplicates = (ListView) list.findViewById(R.id.customizable_repeat_activity_listview);
		// The screen still shows the one duplicate, so the intent carries all it needs.
		assertEquals(1, duplicates.getAdapter().getCount() - duplicates.getHeaderViewsCount());
	}

	@Test
	public void emptyRequiredFieldIsNamedAndNothingIsSaved() {
		// Counted before the form opens, so any new record would show up as a change in size.
		int before = server.data.records(ORDER).size();
		GenericActivity form = openNewForm();
		// Only Quantity is filled, leaving the required order name empty.
		input(form, "Quantity").setText("3");
		int toasts = ShadowToast.shownToastCount();
		save(form);

		// The message names the missing field in single quotes, formatted into the "cannotBeEmpty"
		// string.
		assertEquals(String.format(LocaleStrings.getString("cannotBeEmpty"), "'Order name'"), toastAfter(toasts));
		// The form stays open and the server's record count is unchanged.
		assertFalse(form.isFinishing());
		assertEquals(before, server.data.records(ORDER).size());
	}

	/** Touches a lookup field and returns the picker it opens, once the picker shows its records. */
	private static LookupEntityListActivity openLookup(GenericActivity form, String label) {
		// Lookup fields react to a touch, not to a click.
		touch(input(form, label));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the field opens its picker after 200 ms
		// The picker is started from the intent the form recorded, and its list waited for until
		// it holds records.
		LookupEntityListActivity picker = start(LookupEntityListActivity.class, startedFrom(form).intent);
		final ListView records = findList(picker.getWindow().getDecorView());
		waitFor(() -> records.getAdapter().getCount() > 0, 20000);
		return picker;
	}

	/** The names a lookup picker offers. */
	private static List<String> choices(LookupEntityListActivity picker) {
		// Every adapter item is a String (the record's shown name), read in list order.
		ListView records = findList(picker.getWindow().getDecorView());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < records.getAdapter().getCount(); i++) {
			names.add((String) records.getAdapter().getItem(i));
		}
		return names;
	}

	/** Picks a record in a lookup field's picker, searched for in lower case, and hands the choice back to the form; returns the picker's intent. */
	private static Intent pickLookup(GenericActivity form, String label, String choice) {
		// Opens the field's picker and waits for its first records.
		LookupEntityListActivity picker = openLookup(form, label);
		((EditText) find(picker.getWindow().getDecorView(), v -> v instanceof EditText)).setText(choice.toLowerCase());
		// Waits until the list holds exactly the choice, so a query matching other records as well
		// never ends the wait.
		waitFor(() -> choices(picker).equals(java.util.Arrays.asList(choice)), 20000);
		tapRow(findList(picker.getWindow().getDecorView()), 0);
		// The picker's own result code and intent are handed back unchanged.
		shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Returned so callers can check which picker the field opened.
		return picker.getIntent();
	}

	// ---- the engine's rules and error paths ----

	@Test
	public void pickedCustomerFillsItsMappedFieldsAndNarrowsTheContacts() {
		final GenericActivity form = openNewForm();
		// Picking a customer makes the form ask the server for that customer's mapped fields.
		pickLookup(form, "Customer", "Blue Sky Foods");

		// The mapped Delivery city arrives from the server, so it is waited for.
		waitFor(() -> "Hangzhou".equals(input(form, "Delivery city").getText().toString()), 20000);
		settle(); // the cascade's answer comes after the mapping's
		// The contact picker now lists only the one contact of the picked customer.
		assertEquals(java.util.Arrays.asList("Chen Jing"), choices(openLookup(form, "Contact")));
	}

	@Test
	public void pickedContactFillsInItsCustomer() {
		final GenericActivity form = openNewForm();
		// Picking a contact sets its customer, and through that customer the mapped city.
		pickLookup(form, "Contact", "Zhang Min");

		waitFor(() -> "Acme Ltd.".equals(input(form, "Customer").getText().toString()), 20000);
		waitFor(() -> "Shanghai".equals(input(form, "Delivery city").getText().toString()), 20000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aReferenceListReturnsOnlyTheRecordsCheckedInTheListShownAfterASearch() {
		// The layout and field list are changed under the lock before the form is opened, so the
		// form is built with the new field.
		synchronized (server.data) {
			Map<String, Object> order = server.data.layout(ORDER);
			Map<String, Object> section = ((List<Map<String, Object>>) ((Map<String, Object>) order.get("layout")).get("sections")).get(0);
			((List<Object>) section.get("rows")).add(CrmStubServer.map("cells", new ArrayList<Object>(List.of(
					CrmStubServer.map("name", "signers", "entity", ORDER, "type", "referencelist", "length", 0)))));
			((List<Object>) order.get("fields")).add(CrmStubServer.map("entityName", ORDER, "fieldName", "signers",
					"fieldType", "referencelist", "displayLabel", "Signers", "lookupEntity", "e__Contact", "lookupShowFields", "name"));
		}
		GenericActivity form = openNewForm();
		// The reference field opens its picker on a touch, like the lookup fields.
		touch(input(form, "Signers"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the field opens its picker after 200 ms
		ActivityStarted started = startedFrom(form);
		assertEquals(MultipleReferenceListActiviry.class.getName(), started.intent.getComponent().getClassName());
		MultipleReferenceListActiviry picker = start(MultipleReferenceListActiviry.class, started.intent);
		ListView records = findList(picker.getWindow().getDecorView());
		// All three contacts are listed before anything is checked.
		waitFor(() -> choices(picker).equals(List.of("Li Wei", "Zhang Min", "Chen Jing")), 20000);
		settle(); // the screen asks for its records twice
		// Row 0 is checked before the search.
		tapRow(records, 0);
		assertTrue(records.isItemChecked(0));

		// the search lists other records, the first where Li Wei stood
		((EditText) find(picker.getWindow().getDecorView(), v -> v instanceof EditText)).setText("n");
		waitFor(() -> choices(picker).equals(List.of("Zhang Min", "Chen Jing")), 20000);
		// Row 1 of the narrowed list is checked, then the picker is confirmed.
		tapRow(records, 1);
		tap(findText(picker.getWindow().getDecorView(), LocaleStrings.getString("btnConfirm")));
		shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// Only the record checked in the narrowed list comes back, its name followed by a comma.
		assertEquals("Chen Jing,", input(form, "Signers").getText().toString());
	}

	@Test
	public void fieldRequiredOnlyForAStatusIsNamedWhenThatStatusIsChosen() {
		GenericActivity form = openNewForm();
		input(form, "Order name").setText("Big shipment");
		pickList(form, "Status").setSelection(3); // Shipped: the server's rule makes Quantity required
		int toasts = ShadowToast.shownToastCount();
		save(form);

		// The status-dependent rule names Quantity as missing, and nothing reaches the server.
		assertEquals(String.format(LocaleStrings.getString("cannotBeEmpty"), "'Quantity'"), toastAfter(toasts));
		assertNull(order("Big shipment"));
	}

	@Test
	public void coveringTheDuplicateUpdatesTheExistingRecordInstead() {
		int before = server.data.records(ORDER).size();
		GenericActivity form = openNewForm();
		input(form, "Order name").setText("Spring restock");
		// A changed quantity on a new order whose name matches the seeded one.
		input(form, "Quantity").setText("99");
		save(form);

		ActivityStarted repeat = startedFrom(form);
		RepeatCustomEntitiesActivity list = start(RepeatCustomEntitiesActivity.class, repeat.intent);
		ListView duplicates = (ListView) list.findViewById(R.id.customizable_repeat_activity_listview);
		// The first data row's view is built from the adapter, just after any header rows, so its
		// checkbox can be checked.
		View row = duplicates.getAdapter().getView(duplicates.getHeaderViewsCount(), null, duplicates);
		findCheckBox(row).setChecked(true);
		tap(list.findViewById(R.id.customizable_repeat_activity_cover_btn));
		// "Cover" closes with result code 4072 and the id of the checked duplicate under "ids".
		assertEquals(4072, shadowOf(list).getResultCode());
		assertEquals(SEED_ORDER, shadowOf(list).getResultIntent().getStringExtra("ids"));
		// Handing that result back makes the form update the checked record.
		shadowOf(form).receiveResult(repeat.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		waitFor(form::isFinishing, 20000);
		synchronized (server.data) {
			// The record count is unchanged and the seeded record now holds 99.
			assertEquals(before, server.data.records(ORDER).size());
			assertEquals("99", server.data.record(ORDER, SEED_ORDER).get("quantity"));
		}
	}

	private static android.widget.CheckBox findCheckBox(View view) {
		// The first CheckBox under the given view.
		return (android.widget.CheckBox) find(view, v -> v instanceof android.widget.CheckBox);
	}

	@Test
	public void duplicateOfAnEntityThatForbidsThemCanBeNeitherSavedNorCovered() {
		synchronized (server.data) {
			// The flag is set on the order layout before the form is opened.
			server.data.layout(ORDER).put("forbidRepeatSave", true);
		}
		GenericActivity form = openNewForm();
		input(form, "Order name").setText("Spring restock");
		save(form);

		RepeatCustomEntitiesActivity list = start(RepeatCustomEntitiesActivity.class, startedFrom(form).intent);
		// Both ways past the duplicate are disabled on its duplicates screen.
		assertFalse(list.findViewById(R.id.customizable_repeat_activity_continue_save_btn).isEnabled());
		assertFalse(list.findViewById(R.id.customizable_repeat_activity_cover_btn).isEnabled());
	}

	@Test
	public void untouchedNewFormClosesWithoutOfferingADraft() {
		// The Clients form, opened and left with nothing typed.
		GenericActivity form = openNewForm(openHome(), "Clients");
		// Kept so a dialog shown by back can be told from one shown before.
		Dialog before = ShadowDialog.getLatestDialog();

		tap(form.findViewById(R.id.customizable_layout_header_back_btn));

		assertTrue(form.isFinishing());
		// Either no new dialog appeared or the latest is no longer showing; no draft reaches the
		// server.
		assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
		synchronized (server.data) {
			assertTrue(server.data.list("drafts").isEmpty());
		}
	}

	@Test
	public void untouchedNewOrderShowingItsDefaultStatusClosesWithoutOfferingADraft() {
		GenericActivity form = openNewForm();
		Spinner status = (Spinner) field(form, "Status").findViewById(
				R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_input_sp);
		// The default status is filled in by the form itself, which is waited for before leaving.
		waitFor(() -> "Draft".equals(status.getSelectedItem()), 20000);
		Dialog before = ShadowDialog.getLatestDialog();

		tap(form.findViewById(R.id.customizable_layout_header_back_btn));

		assertTrue(form.isFinishing());
		// A default value filled in by the form alone does not count as a change.
		assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void entityWithoutLayoutShowsTheServersMessage() {
		logIn();
		// no menu or screen names an entity without a layout, so the test starts its form
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class);
		// An entity name the server has no layout for, opened as a new form.
		intent.putExtra("entityName", "e__Unknown");
		intent.putExtra("pageStatus", "NEWPAGE");
		int toasts = ShadowToast.shownToastCount();
		GenericActivity form = start(GenericActivity.class, intent);

		// The form shows the "checkIfThelayoutComplted" message and never builds its save button.
		assertEquals(LocaleStrings.get("checkIfThelayoutComplted"), toastAfter(toasts));
		assertNull(form.findViewById(R.id.customizable_layout_header_saveBtn));
	}

	@Test
	public void savingARecordDeletedMeanwhileShowsTheServersMessage() {
		GenericActivity form = openRecord("Orders", "Spring restock");
		synchronized (server.data) {
			// The record is removed on the server after the form has loaded it.
			server.data.records(ORDER).remove(server.data.record(ORDER, SEED_ORDER));
		}
		int toasts = ShadowToast.shownToastCount();
		save(form);

		// The server's answer is shown and the form stays open.
		assertEquals(LocaleStrings.get("recordNotExistOrDelete"), toastAfter(toasts));
		assertFalse(form.isFinishing());
	}

	@Test
	public void quoteWithALineIsSavedWithTheLineTotalTheServerWorkedOut() {
		final GenericActivity form = openNewForm(openHome(), "Quotes");
		// the detail section comes with one empty line
		waitFor(() -> findText(form.getWindow().getDecorView(), "Product") != null, 20000);

		input(form, "Quote name").setText("Q-7");
		input(form, "Product").setText("Desk lamp");
		// type() moves focus off the field, which is what sends the line to the server for its
		// total.
		type(input(form, "Price"), "12.5");
		// each field left asks the server for the line total: the answer for the price alone comes first
		waitFor(() -> "0".equals(input(form, "Amount").getText().toString()), 20000);
		type(input(form, "Qty"), "4");
		// With 4 as the quantity, the total is 12.5 times 4, shown as "50".
		waitFor(() -> "50".equals(input(form, "Amount").getText().toString()), 20000);

		int toasts = ShadowToast.shownToastCount();
		save(form);

		assertEquals(LocaleStrings.getJoined("save", "success"), toastAfter(toasts));
		synchronized (server.data) {
			Map<String, Object> quote = Data.find(server.data.records("e__Quote"), "quoteName", "Q-7");
			assertNotNull(quote);
			// The quote's lines are found through their masterDetailId.
			List<Map<String, Object>> lines = linesOf(quote.get("id"));
			assertEquals(1, lines.size());
			assertEquals("Desk lamp", lines.get(0).get("product"));
			// The amount saved is the one the server worked out.
			assertEquals("50", lines.get(0).get("amount"));
		}
	}

	@Test
	public void eachOfALinesTwoPictureFieldsKeepsItsPhotos() throws Exception {
		// Two picture fields, each in a row of its own, are added to the line layout before the
		// form opens.
		addQuoteLineField(CrmStubServer.map("name", "front", "entity", "e__QuoteLine", "type", "picture"), "Picture", "Front");
		addQuoteLineField(CrmStubServer.map("name", "back", "entity", "e__QuoteLine", "type", "picture"), "Picture", "Back");
		final GenericActivity form = openNewForm(openHome(), "Quotes");
		// The form is used once both new fields have been laid out.
		waitFor(() -> findText(form.getWindow().getDecorView(), "Back") != null, 20000);
		input(form, "Quote name").setText("Q-8");
		input(form, "Product").setText("Desk lamp");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File front = photoFile("front");
		File back = photoFile("back");
		File more = photoFile("more");
		pickPhoto(form, "Front", front);
		pickPhoto(form, "Back", back);
		// the front, opened again after the back, hands the picker its photo
		Intent again = pickPhoto(form, "Front", more);
		assertTrue(again.getStringArrayListExtra("photolists").toString().contains(front.getName()));

		int toasts = ShadowToast.shownToastCount();
		save(form);

		assertEquals(LocaleStrings.getJoined("save", "success"), toastAfter(toasts));
		synchronized (server.data) {
			Map<String, Object> line = linesOf(Data.find(server.data.records("e__Quote"), "quoteName", "Q-8").get("id")).get(0);
			assertTrue(String.valueOf(line.get("front")), String.valueOf(line.get("front")).contains(front.getName()));
			assertTrue(String.valueOf(line.get("front")).contains(more.getName()));
			// each photo once
			assertEquals(2, String.valueOf(line.get("front")).split(",").length);
			assertTrue(String.valueOf(line.get("back")), String.valueOf(line.get("back")).contains(back.getName()));
		}
	}

	@Test
	public void aRemovedOrClosedLineTakesNoLaterLocation() {
		// An auto-located field, so each new line fills it from the device's location.
		addQuoteLineField(CrmStubServer.map("name", "site", "entity", "e__QuoteLine", "type", "location", "autoLocation", true),
				"Location", "Site");
		locatedAt("North gate", 31.23, 121.47);
		CustomizeActivity module = openModule(openHome(), "Quotes");
		// Built through a controller so this form can be taken through pause, stop and destroy
		// below.
		ActivityController<GenericActivity> first = Robolectric.buildActivity(GenericActivity.class, tapModuleAdd(module)).setup();
		final GenericActivity form = first.get();
		waitFor(() -> findText(form.getWindow().getDecorView(), "Site") != null && "North gate".equals(input(form, "Site").getText().toString()), 20000);
		// The first line's field, kept to check it is never filled with a later location.
		EditText removed = input(form, "Site");

		// the line is removed, then one added where the device now stands
		tap(form.findViewById(R.id.customizable_edit_list_section_remove_btn));
		tap(button(ShadowDialog.getLatestDialog(), LocaleStrings.get("btnConfirm")));
		locatedAt("South gate", 31.24, 121.48);
		// The "additionDetails" text adds a new line, which takes the location set just before it.
		tap(findText(form.getWindow().getDecorView(), LocaleStrings.get("additionDetails")));
		waitFor(() -> findText(form.getWindow().getDecorView(), "Site") != null && "South gate".equals(input(form, "Site").getText().toString()), 20000);
		// The removed line's field still holds the first location.
		assertEquals("North gate", removed.getText().toString());

		// the form is left, as Android destroys it, and another opened where the device stands next
		EditText closed = input(form, "Site");
		tap(form.findViewById(R.id.customizable_layout_header_back_btn));
		assertTrue(form.isFinishing());
		// Takes the closed form through its remaining lifecycle, as Android would.
		first.pause().stop().destroy();
		locatedAt("East gate", 31.25, 121.49);
		final GenericActivity next = openForm(tapModuleAdd(module));
		waitFor(() -> findText(next.getWindow().getDecorView(), "Site") != null && "East gate".equals(input(next, "Site").getText().toString()), 20000);
		// The destroyed form's field keeps the location it had.
		assertEquals("South gate", closed.getText().toString());
	}

	/** Types into a field the way a user does: focus, text, then on to the next field. */
	private static void type(EditText field, String text) {
		// Focus is set first so that clearing it afterwards is a real focus loss.
		field.requestFocus();
		field.setText(text);
		// Losing focus runs the field's focus listeners, which send the line for its total.
		field.clearFocus();
		// Runs what those listeners posted on the main looper.
		idle();
	}

	private List<Map<String, Object>> linesOf(Object quoteId) {
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		// Not locked itself; every call here is made inside synchronized (server.data).
		for (Map<String, Object> line : server.data.records("e__QuoteLine")) {
			// Lines belong to a quote through their masterDetailId; an empty list means none.
			if (quoteId.equals(line.get("masterDetailId"))) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** Opens the seeded quote read-only (as no screen does: see viewedRecordIsDeletedAfterConfirming), then its lines editor from the footer's detail button. */
	private GenericDetailEditListActivity openSeedQuoteLines() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericActivity.class);
		intent.putExtra("entityName", "e__Quote");
		// The seeded quote's id, which the lines checks below use too.
		intent.putExtra("entityId", "104-0000000001");
		intent.putExtra("pageStatus", "READONLYPAGE");
		GenericActivity quote = openForm(intent);
		// The read-only quote's footer detail button starts the lines editor for a result.
		tap(quote.findViewById(R.id.customizable_layout_footer_show_detail_btn));
		ActivityStarted editing = startedFrom(quote);
		assertEquals(GenericDetailEditListActivity.class.getName(), editing.intent.getComponent().getClassName());
		final GenericDetailEditListActivity lines = start(GenericDetailEditListActivity.class, editing.intent);
		// the quote's line comes from the server
		waitFor(() -> findText(lines.getWindow().getDecorView(), "Product") != null, 20000);
		return lines;
	}

	@Test
	public void quoteLinesOpenedFromTheQuotesPageAreEditedAndSaved() {
		logIn();
		GenericDetailEditListActivity lines = openSeedQuoteLines();
		// The seeded line's product, loaded from the server.
		assertEquals("Office chair", input(lines, "Product").getText().toString());
		type(input(lines, "Qty"), "3");
		// Leaving the quantity field makes the server work out the line total, 240 for 3.
		waitFor(() -> "240".equals(input(lines, "Amount").getText().toString()), 20000);

		tap(lines.findViewById(R.id.customizable_edit_list_act_save_btn));

		waitFor(lines::isFinishing, 20000);
		// The saved lines editor closes with result code 3104.
		assertEquals(3104, shadowOf(lines).getResultCode());
		synchronized (server.data) {
			List<Map<String, Object>> saved = linesOf("104-0000000001");
			// Still one line, now holding the new quantity and amount.
			assertEquals(1, saved.size());
			assertEquals("3", saved.get(0).get("qty"));
			assertEquals("240", saved.get(0).get("amount"));
		}
	}

	@Test
	public void quoteLineWithoutItsRequiredProductIsRefusedBeforeSending() {
		logIn();
		GenericDetailEditListActivity lines = openSeedQuoteLines();

		// A single space counts as empty.
		input(lines, "Product").setText(" ");
		tap(lines.findViewById(R.id.customizable_edit_list_act_save_btn));

		// The check runs before anything is sent, so the latest toast is read at once; here the
		// label is not quoted.
		assertEquals(String.format(LocaleStrings.getString("cannotBeEmpty"), "Product"), ShadowToast.getTextOfLatestToast());
		assertFalse(lines.isFinishing());
		synchronized (server.data) {
			// The server's line keeps its product.
			assertEquals("Office chair", linesOf("104-0000000001").get(0).get("product"));
		}
	}

	@Test
	public void aPhotoChosenToBeTakenBeforeStorageIsAllowedOpensTheCamera() {
		addQuoteLineField(CrmStubServer.map("name", "front", "entity", "e__QuoteLine", "type", "picture"), "Picture", "Front");
		logIn();
		GenericDetailEditListActivity lines = openSeedQuoteLines();
		// Only the camera is allowed, so choosing to take a photo makes the screen ask for
		// storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tap(field(lines, "Front").findViewById(R.id.picture_input_field_layout_photo_container_add));
		// The pop-up row is matched by its localized text.
		tapPopupItem(LocaleStrings.get("takePictureAndUpload"));
		// the user allows the storage the screen asks for
		ShadowActivity.PermissionsRequest asked = shadowOf(lines).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// The answer is delivered by calling the screen's callback directly with every requested
		// permission granted.
		lines.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

		// Once storage is allowed the camera capture intent is started.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(lines).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aLinesPhotoIsSavedOnceWhenAnotherIsPicked() throws Exception {
		// The line already holds one Back photo before another is picked.
		GenericDetailEditListActivity lines = openSeedQuoteLinesWithABackPhoto();
		File more = photoFile("more");
		pickPhoto(lines, "Back", more);

		tap(lines.findViewById(R.id.customizable_edit_list_act_save_btn));

		waitFor(lines::isFinishing, 20000);
		synchronized (server.data) {
			String back = String.valueOf(linesOf("104-0000000001").get(0).get("back"));
			// Two entries: the seeded photo once and the new one, so the existing photo is not
			// saved twice.
			assertEquals(back, 2, back.split(",").length);
			assertTrue(back, back.contains("back-seed.jpg") && back.contains(more.getName()));
		}
	}

	@Test
	public void eachOfALinesTwoPictureFieldsHandsThePickerItsOwnPhotos() throws Exception {
		// A Front field is added as well, so the line has two picture fields.
		addQuoteLineField(CrmStubServer.map("name", "front", "entity", "e__QuoteLine", "type", "picture"), "Picture", "Front");
		GenericDetailEditListActivity lines = openSeedQuoteLinesWithABackPhoto();
		File front = photoFile("front");
		pickPhoto(lines, "Front", front);
		// the back, opened after the front, hands the picker its own photo; the front, opened again, its photo
		Intent back = pickPhoto(lines, "Back", photoFile("back"));
		// The back field hands the picker its own seeded photo.
		assertTrue(String.valueOf(back.getStringArrayListExtra("photolists")),
				back.getStringArrayListExtra("photolists").toString().contains("back-seed.jpg"));
		Intent again = pickPhoto(lines, "Front", photoFile("more"));
		// The front, opened again, hands the picker its photo.
		assertTrue(String.valueOf(again.getStringArrayListExtra("photolists")),
				again.getStringArrayListExtra("photolists").toString().contains(front.getName()));
	}

	/** The seed quote's lines editor, its line holding a photo in a Back picture field, with storage allowed. */
	private GenericDetailEditListActivity openSeedQuoteLinesWithABackPhoto() {
		// Adds the Back picture field to the line layout.
		addQuoteLineField(CrmStubServer.map("name", "back", "entity", "e__QuoteLine", "type", "picture"), "Picture", "Back");
		synchronized (server.data) {
			// The seeded line gets a stored Back photo before the editor opens.
			linesOf("104-0000000001").get(0).put("back", "mobileFile/download?fileUrl=back-seed.jpg");
		}
		logIn();
		GenericDetailEditListActivity lines = openSeedQuoteLines();
		// Storage is allowed so picking photos proceeds straight to the photo list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return lines;
	}

	/** Adds a field to the quote lines' layout, in a row of its own. */
	@SuppressWarnings("unchecked")
	private void addQuoteLineField(Map<String, Object> cell, String fieldType, String label) {
		synchronized (server.data) {
			// The layout and field list are changed under the lock, before any form or editor
			// opens.
			Map<String, Object> lines = server.data.layout("e__QuoteLine");
			Map<String, Object> section = ((List<Map<String, Object>>) ((Map<String, Object>) lines.get("layout")).get("sections")).get(0);
			((List<Object>) section.get("rows")).add(CrmStubServer.map("cells", new ArrayList<Object>(List.of(cell))));
			((List<Object>) lines.get("fields")).add(CrmStubServer.map("entityName", "e__QuoteLine", "fieldName", cell.get("name"),
					"fieldType", fieldType, "displayLabel", label));
		}
	}

	private static File photoFile(String name) throws Exception {
		// The temporary file's name begins with the given name, which is then looked for in saved
		// values.
		File photo = File.createTempFile(name, ".jpg");
		// An 8 by 8 RGB image written as a real JPEG, so the app can read it as a picture.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	/**
	 * Picks a photo for a picture field from the phone's photos: the picker hands back the photos it was given
	 * (shown as chosen) with the new one, which the form uploads. Returns the picker's intent.
	 */
	private static Intent pickPhoto(Activity form, String label, File photo) {
		View picture = field(form, label);
		// The field's add button opens the photo source pop-up; row 0 goes to the phone's photos.
		tap(picture.findViewById(R.id.picture_input_field_layout_photo_container_add));
		tapRow(latestPopupList(), 0);
		ActivityStarted picker = startedFrom(form);
		assertEquals(EventImgFileListActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The photos the form handed the picker are copied and kept, then the new one is added, as
		// the real picker returns them.
		ArrayList<String> files = new ArrayList<String>(picker.intent.getStringArrayListExtra("photolists"));
		files.add(photo.getAbsolutePath());
		// Handed back with result code 1112 and the full list under "files".
		shadowOf(form).receiveResult(picker.intent, 1112,
				new Intent().putStringArrayListExtra("files", files).putExtra("isOriginal", true));
		final android.widget.GridView grid = (android.widget.GridView) picture
				.findViewById(R.id.picture_input_field_layout_photo_container_layout);
		// Waits until some grid item's text contains the new file's name, which marks it as taken
		// in.
		waitFor(() -> grid.getAdapter() != null && java.util.stream.IntStream.range(0, grid.getAdapter().getCount())
						.anyMatch(i -> String.valueOf(grid.getAdapter().getItem(i)).contains(photo.getName())), 20000);
		// Returned so callers can check which photos the form handed the picker.
		return picker.intent;
	}

	// ---- the business registry on the new customer form ----

	/**
	 * The new customer form, from the home page's customers and their create menu. The form looks
	 * businesses up while the app's message-notify setting is on, which no screen of the app sets.
	 */
	private static AccountContactCompositeCreateActivity openNewCustomerForm() {
		// The setting is switched on directly, before the customer form is opened.
		WiseApplication.getInstance().setMessageNotify(true);
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, "Account");
		// Waits until the home page has started the customers screen.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		CRMActivity crm = start(CRMActivity.class, shadowOf(home).getNextStartedActivity());
		settle(); // the create privileges come
		// The create button shows a pop-up whose "newAccount" row starts the customer form.
		tap(crm.findViewById(R.id.account_contact_list_activity_title_layout_create_btn));
		tapPopupItem(LocaleStrings.getString("newAccount"));
		// The customer form is started from the intent the customers screen recorded.
		AccountContactCompositeCreateActivity form = start(AccountContactCompositeCreateActivity.class, startedFrom(crm).intent);
		// Waits for the form's fields to be laid out.
		waitFor(() -> findText(form.getWindow().getDecorView(), "Account name") != null, 20000);
		// screens started before this one are not the form's
		while (shadowOf(form).getNextStartedActivityForResult() != null) {
		}
		// The drain loop above it leaves only screens this form starts for startedFrom.
		return form;
	}

	@Test
	public void aCompanyPickedFromTheRegistryFillsTheCustomersNameAndAddress() {
		AccountContactCompositeCreateActivity form = openNewCustomerForm();
		// The registry icon inside the Account name row.
		ImageView registry = (ImageView) field(form, "Account name")
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_ic_iv);
		int toasts = ShadowToast.shownToastCount();
		tap(registry);
		// With no name typed, the icon only shows the "customerNameIsEmpty" message.
		assertEquals(LocaleStrings.getString("customerNameIsEmpty"), toastAfter(toasts));

		input(form, "Account name").setText("co");
		tap(registry);
		// With a name typed, the icon starts the company list for a result.
		ActivityStarted started = startedFrom(form);
		AccountBusinessInfomationListActivity list = start(AccountBusinessInfomationListActivity.class, started.intent);
		ListView companies = findList(list.getWindow().getDecorView());
		// Two companies match; row 1 is the one picked.
		assertEquals(2, companies.getAdapter().getCount());
		assertEquals("Cobalt Machinery Group", companies.getAdapter().getItem(1));
		tapRow(companies, 1);
		// Picking a company closes the list, whose result is then handed back.
		waitFor(list::isFinishing, 20000);
		shadowOf(form).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// The company's name and address fill the form's fields.
		assertEquals("Cobalt Machinery Group", input(form, "Account name").getText().toString());
		assertEquals("5 Chang'an Street, Beijing", input(form, "Address").getText().toString());
	}

	@Test
	public void aCompanyPickedForTheTypedNameBecomesTheCustomersName() {
		AccountContactCompositeCreateActivity form = openNewCustomerForm();
		EditText name = input(form, "Account name");
		name.setText("co");
		// Touching the name field with text typed starts the company search for that name.
		touch(name);
		ActivityStarted started = startedFrom(form);
		SelectAccountFromBusinessInfoActivity list = start(SelectAccountFromBusinessInfoActivity.class, started.intent);
		ListView companies = findList(list.getWindow().getDecorView());
		// The search answer arrives from the server, so its two rows are waited for.
		waitFor(() -> companies.getAdapter().getCount() == 2, 20000);
		tapRow(companies, 0);
		shadowOf(form).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// The company in row 0 replaces the typed name.
		assertEquals("Acme Trading Co., Ltd.", name.getText().toString());
	}
}
