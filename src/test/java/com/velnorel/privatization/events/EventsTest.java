/*
 * Drives follow-up events, the calendar, phone-call handling and check-in reminders under
 * Robolectric against the stub server. Each screen is started from the intent the previous one
 * launched, or by delivering the broadcast the app listens for. Before each test the reminder
 * service is created and its binder registered, so the follow-up forms that bind it get one. The
 * openEventPage, openNewFollowUp and openNewVisit overloads chain log-in, home, the follow-up list
 * and a row or new-form tap; pickProgress, pickToMention and assertMapShows act on a screen
 * already open. Results are checked in server.data records, in the toasts and dialogs the shadows
 * record, and in private fields read by reflection.
 */
package com.velnorel.privatization.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.event.CalendarEventActivity;
import com.velnorel.privatization.activity.crm.account.ManageQuickWordActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.event.EventShareActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.phone.VelnoRelCallReceiver;
import com.velnorel.privatization.activity.crm.signin.AlarmReceiver;
import com.velnorel.privatization.activity.crm.signin.AlarmService;
import com.velnorel.privatization.activity.crm.signin.SignFragmentSignInActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.adapter.crm.fresh.CalendarEventAdapter;
import com.velnorel.privatization.model.CalendarEventModel;
import com.velnorel.privatization.utils.CalendarDateUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Follow-up events, the calendar, call follow-ups and check-in reminders against the stub server,
 * each started by the intent or broadcast the app uses.
 */
public class EventsTest extends AppTestBase {

	/**
	 * Expected owningUser of saved follow-ups, and the id the mention picker returns for its first
	 * row.
	 */
	private static final String ADMIN = "027-0000000001";

	/**
	 * Application the shadows are queried on; set again before each test.
	 */
	private Application app;

	@Before
	public void bindReminderService() {
		app = RuntimeEnvironment.getApplication();
		// The follow-up form binds the reminder service; Android would hand it the service's binder.
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		// The service's own onBind result is what a bind to this component gets back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReminderService.class),
				service.onBind(new Intent()));
	}

	/** The page of the follow-up showing this content, as its row in the follow-up list (its done or to-do tab) opens it. */
	private EventViewGraphActivity openEventPage(String content, boolean toDo) {
		// Each overload adds one step: this one logs in and starts the home page.
		return openEventPage(start(MainGroupActivity.class, logIn()), content, toDo);
	}

	private EventViewGraphActivity openEventPage(MainGroupActivity home, String content, boolean toDo) {
		return openEventPage(openFollowUps(home), content, toDo);
	}

	/**
	 * Switches to the to-do tab if asked, then polls the adapter; at holds the last matching index
	 * and stays -1 until a match appears.
	 */
	private EventViewGraphActivity openEventPage(MainWorkActivity work, String content, boolean toDo) {
		ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		if (toDo) {
			tap(work.findViewById(R.id.event_list_information_title_memo));
		}
		int[] at = { -1 };
		// An array carries the index out of the lambda, since captured locals must be effectively
		// final.
		waitFor(() -> {
			for (int i = 0; events.getAdapter() != null && i < events.getAdapter().getCount(); i++) {
				Object item = events.getAdapter().getItem(i);
				at[0] = item instanceof Map && content.equals(((Map<?, ?>) item).get("content")) ? i : at[0];
			}
			return at[0] >= 0;
		}, 20000);
		// Selecting the position brings its row on screen so find can reach the text view showing
		// the content.
		events.setSelection(at[0]); // scrolled to, as a finger does
		Predicate<View> row = v -> v instanceof TextView && content.equals(((TextView) v).getText().toString());
		waitFor(() -> find(events, row) != null, 20000);
		tap(find(events, row));
		// started checks the intent the list launched, and the page is started from it.
		return start(EventViewGraphActivity.class, started(work, EventViewGraphActivity.class));
	}

	/** Logs in and opens a new visit's form from the follow-up list's "new" button. */
	private EventActivity openNewFollowUp() {
		return openNewFollowUp(start(MainGroupActivity.class, logIn()));
	}

	private EventActivity openNewFollowUp(MainGroupActivity home) {
		// Returns the running form; openNewVisit keeps the controller for callers that must finish
		// the form's lifecycle.
		return openNewVisit(home).get();
	}

	private ActivityController<EventActivity> openNewVisit(MainGroupActivity home) {
		return newFollowUpForm(openFollowUps(home), "Visit");
	}

	/**
	 * Looks up the Activity record saved with exactly this content; tests assert it is not null.
	 */
	private Map<String, Object> activityWithContent(String content) {
		return Data.find(server.data.records("Activity"), "content", content);
	}

	@Test
	public void aNewFollowUpIsSavedOnTheServerWithItsPlaceAndItsEditorTakesANewPlace() {
		// A planted location, so the visit form shows a known address.
		locatedAt("1 Bund Road", 31.23, 121.47);
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		ActivityController<EventActivity> opened = openNewVisit(home);
		final EventActivity form = opened.get();
		// a visit locates at once: its place row shows the address
		TextView place = (TextView) form.findViewById(R.id.event_activity_select_position);
		waitFor(() -> "1 Bund Road".equals(place.getText().toString()), 10000);
		assertTrue(place.isShown());
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText("Visited Acme's warehouse");
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 10000);
		// The finished form is taken through the rest of its lifecycle.
		opened.pause().stop().destroy();

		Map<String, Object> saved = activityWithContent("Visited Acme's warehouse");
		assertNotNull(saved);
		// Planted at latitude 31.23, longitude 121.47, the record stores "121.47,31.23" (longitude
		// first), while the map at 394 shows "31.23,121.47".
		assertEquals("2", saved.get("systemTypeCode"));
		assertEquals(ADMIN, saved.get("owningUser"));
		assertEquals(40, saved.get("id").toString().length());
		assertEquals("1 Bund Road", saved.get("location"));
		assertEquals("121.47,31.23", saved.get("locationData"));
		assertEquals(1106, shadowOf(form).getResultCode());

		// its page's place opens the map there; its More -> Edit shows the place; cleared with its close icon, a tap on the row locates anew
		EventViewGraphActivity page = openEventPage(home, "Visited Acme's warehouse", false);
		assertMapShows(page, "1 Bund Road", "31.23,121.47");
		EventEditActivity editor = openEditor(page, "Visited Acme's warehouse").get();
		TextView editorPlace = (TextView) editor.findViewById(R.id.event_activity_select_position);
		waitFor(() -> "1 Bund Road".equals(editorPlace.getText().toString()), 20000);
		// The new location is planted before the close icon clears the old one, so the tap on the
		// row locates to it.
		locatedAt("88 Century Avenue", 31.24, 121.51);
		tap(editor.findViewById(R.id.event_activity_position_close));
		tap(editor.findViewById(R.id.event_activity_position_lay));
		waitFor(() -> "88 Century Avenue".equals(editorPlace.getText().toString()), 10000);
		tap(editor.findViewById(R.id.event_activity_save_btn));
		waitFor(editor::isFinishing, 10000);
		// Same id, so the edit updated the record in place.
		Map<String, Object> edited = server.data.record("Activity", saved.get("id").toString());
		assertEquals("88 Century Avenue", edited.get("location"));
		assertEquals("121.51,31.24", edited.get("locationData"));

		// opened again, with no progress and nothing changed, back closes it without asking
		EventEditActivity unchanged = openEditor(openEventPage(home, "Visited Acme's warehouse", false), "Visited Acme's warehouse").get();
		TextView unchangedPlace = (TextView) unchanged.findViewById(R.id.event_activity_select_position);
		// Back is pressed only once the progress choices are loaded, so the untouched editor
		// counts as unchanged.
		waitFor(() -> "88 Century Avenue".equals(unchangedPlace.getText().toString())
				&& ReflectionHelpers.getField(unchanged, "progressLabelArray") != null, 20000);
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
	}

	/** Taps the screen's progress row, once its choices came from the server, then the choice showing this text. */
	private void pickProgress(Activity screen, String choice) {
		// The popup shown before tapping is remembered; the tap repeats inside waitFor until a
		// different popup replaces it.
		Object menu = shadowOf(app).getLatestPopupWindow();
		waitFor(() -> {
			tap(screen.findViewById(R.id.event_activity_event_schedule_lay));
			return shadowOf(app).getLatestPopupWindow() != menu;
		}, 10000);
		tapPopupItem(choice);
	}

	/** A follow-up of this type with this content and this progress picked on its form, saved from the follow-up list's new form. */
	private void newFollowUp(MainGroupActivity home, String type, String content, String progress) {
		ActivityController<EventActivity> opened = newFollowUpForm(openFollowUps(home), type);
		EventActivity form = opened.get();
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
		pickProgress(form, progress);
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 10000);
		opened.pause().stop().destroy();
	}

	/** Taps the page's place, once it shows this address: the map screen it opens shows these coordinates. */
	private void assertMapShows(EventViewGraphActivity page, String address, String latLng) {
		TextView place = (TextView) page.findViewById(R.id.event_phone_tvLocation);
		waitFor(() -> address.equals(place.getText().toString()), 20000);
		// mapOf taps the view and returns a description of the map screen it opens; assertTrue
		// prints it on failure.
		String shown = mapOf(page, page.findViewById(R.id.event_viewgraph_visit_lay));
		assertTrue(shown, shown.contains(latLng));
	}

	@Test
	public void aFollowUpsProgressShowsOnItsPageAndEditorAndAnEditorLeftUnchangedClosesKeepingItsPlaceToItself() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		newFollowUp(home, "Phone", "Called Beacon about the quote", "Quote sent"); // location not allowed yet: no place
		locatedAt("5 Nanjing Road", 31.235, 121.48);
		newFollowUp(home, "Visit", "Visited Fjord's office", "Closing");
		// Only the visit, saved after a location was planted, keeps an address.
		assertEquals("5 Nanjing Road", activityWithContent("Visited Fjord's office").get("location"));

		// each row, page and editor names its type; each page shows its progress, its editor opens on it and, nothing changed, back closes it
		// (the first by the system back, the second, with no place, by the arrow, though the first left its place unsaved)
		for (String[] f : new String[][] { { "Visited Fjord's office", "Closing", "Visit" }, { "Called Beacon about the quote", "Quote sent", "Phone call" } }) {
			MainWorkActivity work = openFollowUps(home);
			ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
			// The row must exist before its type label is read.
			waitFor(() -> events.getAdapter() != null && positionOf(events, "content", f[0]) >= 0, 20000);
			assertEquals(f[2], ((TextView) rowWith(events, "content", f[0]).findViewById(R.id.event_list_systemTypeCode)).getText().toString());
			EventViewGraphActivity page = openEventPage(work, f[0], false);
			TextView progress = (TextView) page.findViewById(R.id.event_phone_tvTrackProgress);
			waitFor(() -> f[1].equals(progress.getText().toString()), 20000);
			assertEquals(f[2], ((TextView) page.findViewById(R.id.event_viewgraph_title_tv)).getText().toString());
			assertEquals(f[2], ((TextView) page.findViewById(R.id.event_viewgraph_systemCode_btn)).getText().toString());
			if (f[1].equals("Closing")) {
				assertMapShows(page, "5 Nanjing Road", "31.235,121.48");
			}
			ActivityController<EventEditActivity> opened = openEditor(page, f[0]);
			EventEditActivity editor = opened.get();
			TextView editorProgress = (TextView) editor.findViewById(R.id.event_activity_event_schedule_content);
			waitFor(() -> f[1].equals(editorProgress.getText().toString()), 20000);
			assertEquals(LocaleStrings.get("edit") + f[2], ((TextView) editor.findViewById(R.id.event_activity_type_title_tv)).getText().toString());
			// The latest dialog before going back; if back asked for confirmation, getLatestDialog
			// would return a new one.
			Object dialog = ShadowDialog.getLatestDialog();
			if (f[1].equals("Closing")) {
				editor.onBackPressed();
			} else {
				tap(editor.findViewById(R.id.event_activity_back_btn));
			}
			assertTrue(editor.isFinishing());
			// Same dialog as before: leaving unchanged asked nothing.
			assertTrue(ShadowDialog.getLatestDialog() == dialog);
			opened.pause().stop().destroy(); // as Android does with a finished screen
		}

		// changed, back asks before leaving; saved from there, it keeps no place
		EventViewGraphActivity page = openEventPage(home, "Called Beacon about the quote", false);
		EventEditActivity editor = openEditor(page, "Called Beacon about the quote").get();
		EditText content = (EditText) editor.findViewById(R.id.event_activity_content_et);
		waitFor(() -> "Called Beacon about the quote".equals(content.getText().toString()), 20000);
		content.setText("Called Beacon: quote accepted");
		// With the content edited, the back arrow raises the confirmation instead of finishing.
		tap(editor.findViewById(R.id.event_activity_back_btn));
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The dialog's views are searched for the localized not-saved warning, then for the Button
		// labelled save.
		assertNotNull(find(confirm.getWindow().getDecorView(), v -> v instanceof TextView
				&& LocaleStrings.get("ExitEditorWillNotSave").equals(((TextView) v).getText().toString())));
		tap(find(confirm.getWindow().getDecorView(), v -> v instanceof Button
				&& LocaleStrings.get("save").equals(((Button) v).getText().toString())));
		waitFor(editor::isFinishing, 10000);
		Map<String, Object> saved = activityWithContent("Called Beacon: quote accepted");
		// The phone follow-up never had a place; null or empty both pass.
		assertTrue(saved.get("location") == null || "".equals(saved.get("location")));
	}

	/** The seed to-do's editor, from its page, once it shows its 30-minute reminder and has its progress choices. */
	private EventEditActivity toDoEditor(MainGroupActivity home) {
		EventEditActivity editor = openEditor(openEventPage(home, "Call Alice about the spring order", true),
				"Call Alice about the spring order").get();
		TextView reminder = (TextView) editor.findViewById(R.id.event_activity_time_content);
		// The wait requires both the 30-minute reminder text and the progress choices, so the
		// editor is fully loaded before it is judged unchanged.
		waitFor(() -> reminder.getText().toString().startsWith("30")
				&& ReflectionHelpers.getField(editor, "progressLabelArray") != null, 20000);
		return editor;
	}

	@Test
	public void aToDosEditorKeepsItsReminder() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// left unchanged, back closes the editor without asking
		EventEditActivity unchanged = toDoEditor(home);
		Object dialog = ShadowDialog.getLatestDialog();
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);

		// saved with new content only, the to-do keeps its reminder
		EventEditActivity editor = toDoEditor(home);
		((EditText) editor.findViewById(R.id.event_activity_content_et)).setText("Call Alice about the summer order");
		tap(editor.findViewById(R.id.event_activity_save_btn));
		waitFor(editor::isFinishing, 10000);
		// String.valueOf lets a number or a string stored as reminderMinutes compare equal to
		// "30".
		assertEquals("30", String.valueOf(activityWithContent("Call Alice about the summer order").get("reminderMinutes")));
	}

	@Test
	public void aTimeTheVisitsFormRefusesIsNotSaved() {
		EventActivity form = openNewFollowUp();
		// a done visit takes no time after now: a pick in 2099 is refused
		tap(form.findViewById(R.id.event_activity_current_time));
		// Month 0 is January, so the pick is 1 January 2099.
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2099, 0, 1);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog, 10000);
		android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
		// The refusal toast's text comes from the stub server's localized strings.
		waitFor(() -> server.data.text("setTimeNotGreaterThanCurrentTime", null).equals(ShadowToast.getTextOfLatestToast()), 10000);
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText("Visited Beacon's depot");
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 10000);
		String endTime = String.valueOf(activityWithContent("Visited Beacon's depot").get("endTime"));
		// The end time kept today's date, so the refused pick never reached the record.
		assertTrue(endTime, endTime.startsWith(CalendarDateUtils.getTodayString(false)));
	}

	@Test
	public void aFollowUpWithoutContentIsRefused() {
		EventActivity form = openNewFollowUp();
		// Count before the attempt, to prove nothing was added.
		int before = server.data.records("Activity").size();
		tap(form.findViewById(R.id.event_activity_save_btn));

		assertEquals(server.data.text("contentCannotEmpty", null), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(before, server.data.records("Activity").size());
	}

	@Test
	public void anEventsPageShowsItAndTakesAComment() {
		// Id of the seeded to-do; the comment's objectId and that record's commentCount are
		// checked against it.
		String eventId = "004-00000000-0000-0000-0000-000000000001";
		final EventViewGraphActivity page = openEventPage("Call Alice about the spring order", true);
		final TextView content = (TextView) page.findViewById(R.id.event_phone_tvContent);
		// canComment is a private flag read by reflection; the comment bar is tapped only once it
		// is true.
		waitFor(() -> "Call Alice about the spring order".equals(content.getText().toString())
				&& (Boolean) ReflectionHelpers.getField(page, "canComment"), 20000);

		tap(page.findViewById(R.id.event_viewgraph_comment_bg_lay));
		Intent commentIntent = started(page, SendCommentActivity.class);
		final SendCommentActivity comment = start(SendCommentActivity.class, commentIntent);
		((EditText) comment.findViewById(R.id.send_comment_activity_comment_content)).setText("Alice wants 200 units");
		tap(comment.findViewById(R.id.send_comment_activity_save_btn));
		waitFor(comment::isFinishing, 20000);
		// The page receives the comment screen's own result code and intent, as it would on
		// return.
		shadowOf(page).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

		Map<String, Object> saved = Data.find(server.data.records("Comment"), "content", "Alice wants 200 units");
		assertNotNull(saved);
		assertEquals(eventId, saved.get("objectId"));
		assertEquals("1", server.data.record("Activity", eventId).get("commentCount"));
	}

	/** Taps the screen's @ and confirms the people tapped (ticked or unticked) in the picker it opens; the screen gets its answer. */
	private EventShareActivity pickToMention(Activity screen, View at, int... rows) {
		tap(at);
		// The @ view starts the picker for a result; its intent both starts the picker and routes
		// the answer back.
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		EventShareActivity picker = start(EventShareActivity.class, opened.intent);
		// The picker's list and confirm button are the first ListView and first Button found in
		// its window.
		ListView users = (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ListView);
		waitFor(() -> users.getAdapter() != null, 10000);
		// Each listed row is tapped once, toggling it; with no rows the picker confirms its picks
		// unchanged.
		for (int row : rows) {
			tapRow(users, row);
		}
		tap(find(picker.getWindow().getDecorView(), v -> v instanceof Button));
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return picker;
	}

	@Test
	public void theAtPickerPutsTheChosenColleaguesIntoTheEventsComment() {
		EventViewGraphActivity page = openEventPage("Visit Beacon's new plant", false);
		EditText comment = (EditText) page.findViewById(R.id.event_comment_content_et);
		View at = page.findViewById(R.id.event_comment_share_img);

		pickToMention(page, at, 0, 1);
		// Each picked user is inserted as an at sign, the name and a trailing space.
		assertEquals("@Admin @Sam Sales ", comment.getText().toString());
		// opened again, both show as chosen; taking Sam off leaves Admin alone chosen
		EventShareActivity again = pickToMention(page, at, 1);
		// Tapping row 1 again unticks it, so only the first user's id is returned.
		assertEquals(Arrays.asList(ADMIN), shadowOf(again).getResultIntent().getStringArrayListExtra("userIdsList"));
	}

	@Test
	public void theAtPickerPutsTheChosenColleaguesIntoTheFollowUpOnce() {
		EventActivity form = openNewFollowUp();
		EditText content = (EditText) form.findViewById(R.id.event_activity_content_et);
		View at = form.findViewById(R.id.event_activity_bottom_tool_bar).findViewWithTag("share");
		content.setText("Met the buyers ");

		pickToMention(form, at); // nobody chosen: the text stays as it was
		assertEquals("Met the buyers ", content.getText().toString());

		pickToMention(form, at, 0, 1);
		assertEquals("Met the buyers @Admin @Sam Sales ", content.getText().toString());

		// opened again, both show as chosen; taking Sam off leaves Admin alone chosen, and named once
		EventShareActivity again = pickToMention(form, at, 1);
		assertEquals(Arrays.asList(ADMIN), shadowOf(again).getResultIntent().getStringArrayListExtra("userIdsList"));
		// The remaining mention is not repeated and the dropped one is removed, leaving a single
		// mention.
		assertEquals("Met the buyers @Admin ", content.getText().toString());
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		assertNotNull(activityWithContent("Met the buyers @Admin "));
	}

	@Test
	public void quickPhrasesSetUpFromTheFollowUpFormAreOfferedThere() {
		EventActivity form = openNewFollowUp();
		// The quick phrase menu is a popup; a new latest popup means it opened.
		Object menu = shadowOf(app).getLatestPopupWindow();
		tap(form.findViewById(R.id.event_activity_quick_word_btn));
		waitFor(() -> shadowOf(app).getLatestPopupWindow() != menu, 10000);
		// The settings entry is labelled with the localized setting and quickPhrase words joined.
		tapPopupItem(LocaleStrings.getJoined("setting", "quickPhrase"));
		Intent settings = shadowOf(form).getNextStartedActivity();
		assertEquals(ManageQuickWordActivity.class.getName(), settings.getComponent().getClassName());
		ManageQuickWordActivity words = start(ManageQuickWordActivity.class, settings);
		ListView list = (ListView) words.findViewById(R.id.select_tag_activity_all_tag_listview);
		waitFor(() -> list.getAdapter() != null, 10000);
		tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
		// Creating with the input empty is refused with the server-text toast.
		assertEquals(server.data.text("shortcutPhraseCannotBeEmpty", null), ShadowToast.getTextOfLatestToast());
		EditText input = (EditText) words.findViewById(R.id.manage_quick_word_activity_new_content_edittext);
		for (String phrase : new String[] { "Brought samples", "Quoted 200 units at list price" }) {
			int before = list.getAdapter().getCount();
			input.setText(phrase);
			tap(words.findViewById(R.id.manage_quick_word_activity_create_btn));
			// Each create must grow the list by exactly one.
			waitFor(() -> list.getAdapter().getCount() == before + 1, 10000);
		}
		// Phrases made from this form are stored with entity name Activity.
		assertEquals("Activity", Data.find(server.data.records("QuickWord"), "content", "Quoted 200 units at list price").get("entityName"));
		tap(words.findViewById(R.id.manage_quick_word_activity_back_img));
		assertTrue(words.isFinishing());

		// back on the form, its menu offers both, the longer cut to 16 characters but inserted whole
		for (String phrase : new String[] { "Quoted 200 units", "Brought samples" }) {
			// The long phrase's entry is tapped by its 16-character label, "Quoted 200 units", yet
			// the full phrase is inserted; the second is appended with no separator.
			Object shown = shadowOf(app).getLatestPopupWindow();
			tap(form.findViewById(R.id.event_activity_quick_word_btn));
			waitFor(() -> shadowOf(app).getLatestPopupWindow() != shown, 10000);
			tapPopupItem(phrase);
		}
		assertEquals("Quoted 200 units at list priceBrought samples",
				((EditText) form.findViewById(R.id.event_activity_content_et)).getText().toString());
	}

	/**
	 * Reads the private dayAdapter field by reflection; it stays null until the calendar builds
	 * its day view.
	 */
	private CalendarEventAdapter dayAdapter(CalendarEventActivity calendar) throws Exception {
		Field field = CalendarEventActivity.class.getDeclaredField("dayAdapter");
		field.setAccessible(true);
		return (CalendarEventAdapter) field.get(calendar);
	}

	@Test
	public void theCalendarShowsTheDaysEvents() throws Exception {
		String today = CalendarDateUtils.getTodayString(false);
		// The events are inserted straight into the server data: one today at 15:00 and a copy on
		// another day that must not show.
		Map<String, Object> event = new LinkedHashMap<String, Object>();
		event.put("content", "Demo for Beacon");
		event.put("systemTypeCode", "2");
		event.put("finished", "0");
		event.put("beginTime", today + " 15:00:00");
		event.put("owningUser", ADMIN);
		server.data.insert("Activity", event);
		Map<String, Object> otherDay = new LinkedHashMap<String, Object>(event);
		// Any id the first insert put into the map is dropped so the copy is inserted as its own
		// record.
		otherDay.remove("id");
		otherDay.put("content", "Not today");
		otherDay.put("beginTime", "2020-01-01 15:00:00");
		server.data.insert("Activity", otherDay);

		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		addHomeMenu(home, "EventCalendar");
		tapHomeMenu(home, "EventCalendar");
		final CalendarEventActivity calendar = start(CalendarEventActivity.class, started(home, CalendarEventActivity.class));
		waitFor(() -> {
			try {
				return dayAdapter(calendar) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);

		ListAdapter adapter = dayAdapter(calendar);
		// Only today's event is in the day adapter.
		assertEquals(1, adapter.getCount());
		assertEquals("Demo for Beacon", ((CalendarEventModel) adapter.getItem(0)).getTitle());
		waitFor(() -> calendar.findViewById(R.id.calendar_event_day_view_listview) != null, 10000);
		// getChildAt(0) takes the row the list laid out rather than one built from the adapter.
		View row = ((ListView) calendar.findViewById(R.id.calendar_event_day_view_listview)).getChildAt(0); // as on screen
		TextView title = (TextView) row.findViewById(R.id.calendar_event_day_view_info_list_content);
		assertEquals("Demo for Beacon", title.getText().toString());

		// ticking the event finishes it, at the time picked in the dialog
		tap(row.findViewById(R.id.calendar_event_day_view_info_list_upcoming));
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The inserted map itself is polled, and finishing the event is expected to set its
		// finished flag and endTime.
		waitFor(() -> "1".equals(event.get("finished")), 10000);
		assertTrue(event.get("endTime").toString().startsWith(today));
	}

	@Test
	public void anEndedCallWithAKnownContactOpensItsFollowUp() {
		logIn();
		// Alice Wang's mobile in the seed, as the phone reports it, to the receiver the manifest registers
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+8613900000001"));
		// Ringing must reach a session and set the receiver's looked-up contact before the call
		// goes off-hook and idle.
		waitFor(() -> server.data.sessions.size() > 0 && lookedUp(), 10000);
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);

		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
		// The follow-up form gets the contact and account ids, type 1 and the page parameter of
		// the call flow.
		assertEquals("003-0000000001", next.getStringExtra("contactId"));
		assertEquals("002-0000000001", next.getStringExtra("accountId"));
		assertEquals(1, next.getIntExtra("systemTypeCode", 0));
		assertEquals("phoneDroupPage", next.getStringExtra("pageTransParam"));
	}

	@Test
	public void anEndedCallWithAnUnknownNumberOffersANewFollowUp() {
		logIn();
		// The receiver is called directly with ringing, off-hook and idle for a number not in the
		// seed.
		VelnoRelCallReceiver receiver = new VelnoRelCallReceiver();
		receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13700000099"));
		receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));

		// no contact: the end-of-call window offers a new customer instead of opening a follow-up
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theOutgoingCallWindowOpensTheCalledCustomer() {
		logIn();
		// Carol Zhang's mobile (Beacon Logistics) is dialled: the number, then the line off-hook
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13900000003"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		try {
			waitFor(() -> {
				// The call window is a static field of the receiver, polled until it shows the
				// seeded contact's name.
				View window = ReflectionHelpers.getStaticField(VelnoRelCallReceiver.class, "floatWindowView");
				return window != null && window.isShown() && "Carol Zhang".equals(
						((TextView) window.findViewById(R.id.fcw_contact_name_tv)).getText().toString());
			}, 10000);
			View window = ReflectionHelpers.getStaticField(VelnoRelCallReceiver.class, "floatWindowView");
			tap(window.findViewById(R.id.fcw_openAccountDetail_btn));

			Intent opened = shadowOf(app).getNextStartedActivity();
			assertNotNull(opened);
			assertEquals(AccountHomePageActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals("002-0000000002", opened.getStringExtra("accountId"));
		} finally {
			// Runs even when an assertion fails, so the receiver always sees the call end.
			app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)); // the call ends
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * True once the receiver's static incomingContactId is set; reflection errors become test
	 * failures.
	 */
	private boolean lookedUp() {
		try {
			Field field = VelnoRelCallReceiver.class.getDeclaredField("incomingContactId");
			field.setAccessible(true);
			return field.get(null) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The number extra is set only when given, so the off-hook and idle broadcasts carry none.
	 */
	private static Intent phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		return intent;
	}

	@Test
	public void theDailyCheckInAndCheckOutRemindersGoOffOnTimeEachDay() {
		logIn();
		// One second ahead, so the set time is not yet past when the service arms the alarms.
		long soon = System.currentTimeMillis() + 1000;
		// Both reminders are switched on in the noteSwitchDate preferences, the check-out at a
		// point in time.
		app.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE).edit().putBoolean("isSave", true)
				.putString("signInRemind", "true").putLong("signInLongAlarmTime", soon).putString("signOutRemind", "true")
				.putString("signOutType", "pointTime").putLong("signOutLongAlarmTime", soon).commit();
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Copied, because firing an alarm reschedules it and changes the shadow's list.
		java.util.List<ShadowAlarmManager.ScheduledAlarm> set = new java.util.ArrayList<>(alarms.getScheduledAlarms());
		assertEquals(2, set.size());
		waitFor(() -> System.currentTimeMillis() > soon, 5000); // the set time comes
		for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
			// each goes off within minutes of its time, not at any time of the day
			assertTrue(alarm.getWindowLengthMs() <= 10 * 60 * 1000);
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			// and is set again for the same time the next day
			assertEquals(soon + 24 * 60 * 60 * 1000, alarms.getScheduledAlarms().stream()
					.filter(a -> alarm.operation.equals(a.operation)).findFirst().orElseThrow(AssertionError::new).getTriggerAtMs());
		}
	}

	@Test
	public void theCheckInAlarmPostsAReminderThatOpensCheckIn() {
		logIn();
		SharedPreferences prefs = app.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
		// The check-in time is an hour in the past, with shake on and voice off.
		prefs.edit().putBoolean("isSave", true).putString("signInRemind", "true")
				.putLong("signInLongAlarmTime", System.currentTimeMillis() - 60 * 60 * 1000)
				.putString("shakeRemind", "true").putString("voiceRemind", "false").commit();

		// The service arms the alarm from the saved settings: a time already past moves to tomorrow.
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());

		// The alarm goes off.
		new AlarmReceiver().onReceive(app, new Intent("ALARM_ACTION"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The check-in reminder posts under notification id 100.
		Notification reminder = shadowOf(nm).getNotification(100);
		assertNotNull(reminder);
		// The title is the server's localized check-in reminder text.
		assertEquals(server.data.text("checkInReminderAtWork", null),
				shadowOf(reminder).getContentTitle().toString());
		Intent opens = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(SignFragmentSignInActivity.class.getName(), opens.getComponent().getClassName());
		// The notification opens check-in with signType signIn.
		assertEquals("signIn", opens.getStringExtra("signType"));
	}
}
