/*
 * Drives the app under Robolectric from log-in through the screens that the app itself opens, and
 * checks each repaired screen against what it shows or what the stub server's records hold. It
 * covers follow-ups, custom records, a record page's footer, the to-do tile, the end-of-call flow
 * and quote lines. Each screen is built with start from an intent taken off the application's
 * queue of started activities, found with next or started, so the steps must follow the app's own
 * order. The app field is set before every test and is used by next and by the broadcasts. Views
 * are found by their shown text or their resource id.
 */
package com.velnorel.privatization.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.event.EndingCallByMismatchPhoneActivity;
import com.velnorel.privatization.activity.crm.phone.VelnoRelCallReceiver;
import com.velnorel.privatization.activity.customizable.GenericActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.customizable.GenericSingleDetailActivity;
import com.velnorel.privatization.activity.customizable.GenericSingleDetailEidtActivity;
import com.velnorel.privatization.activity.pushchat.CommissionEventMsgActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Repairs of the follow-up, record-page, call and line-item screens, each reached from log-in through the screens as the app opens them. */
public class RepairsTest extends AppTestBase {

	/**
	 * Set before each test and shared by next, the popup lookup and the call broadcasts.
	 */
	private Application app;

	@Before
	public void bindReminderService() {
		// Runs before every test, so any screen that binds ReminderService gets the binder of this
		// one service instance.
		app = RuntimeEnvironment.getApplication();
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		// Robolectric hands this binder to bindService calls for this component name; without it
		// the bind would not connect to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReminderService.class),
				service.onBind(new Intent()));
	}

	private static View text(Activity a, String text) {
		// Searches the whole window from the decor view and compares the full shown text, so a
		// label with extra text around it does not match.
		return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** Taps the view, or the nearest view around it that takes taps. */
	private static void tapAround(View view) {
		// Walks up one parent at a time until a view with a click listener is found, so a tap on a
		// label inside a tile reaches the tile.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		tap(view);
	}

	private static ListView popupList() {
		// Reads the content of the application's most recent popup window, so it must be called
		// after the tap that opens the popup.
		return (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof ListView);
	}

	/** The next screen the app started of this type (null: one with no component), passing over others. */
	private Intent next(Class<?> type) {
		// Takes intents off the started-activity queue one by one, so any non-matching intents
		// before the match are dropped for later calls. For example, if A and then B were started
		// and B is asked for, A is lost.
		while (true) {
			Intent i = shadowOf(app).getNextStartedActivity();
			// The test fails here when the queue runs out before a match.
			assertNotNull(i);
			// The conditional binds first: with a null type only an intent with no component
			// matches; otherwise the component's class name must equal the type's name.
			if (type == null ? i.getComponent() == null : i.getComponent() != null
					&& type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
	}

	private static MainGroupActivity home() {
		// Each call logs in again and builds a fresh home screen.
		return start(MainGroupActivity.class, logIn());
	}

	/** A new visit's form as the follow-up list's "new" button opens it, with the content typed in. */
	private EventActivity newFollowUp(MainGroupActivity home, String content) {
		MainWorkActivity work = openFollowUps(home);
		// The add image opens a popup whose "Visit" item starts the form.
		tap(work.findViewById(R.id.event_list_inform_add_img));
		tapPopupItem("Visit");
		EventActivity form = start(EventActivity.class, started(work, EventActivity.class));
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
		return form;
	}

	private Map<String, Object> saved(EventActivity form, String content) {
		tap(form.findViewById(R.id.event_activity_save_btn));
		// The form finishing is the sign that the save went through; only then is the server's
		// Activity record looked up by its content.
		waitFor(form::isFinishing, 10000);
		// Data.find matches on the content field, so the content strings differ between tests.
		return Data.find(server.data.records("Activity"), "content", content);
	}

	/** The follow-up's page as its row in the follow-up list opens it, once it shows the content. */
	private EventViewGraphActivity page(MainGroupActivity home, Map<String, Object> event) {
		MainWorkActivity work = openFollowUps(home);
		ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		Predicate<View> row = v -> v instanceof TextView && event.get("content").equals(((TextView) v).getText().toString());
		// Waits until the list has a row whose text equals the content, because the list loads
		// after the screen opens.
		waitFor(() -> find(events, row) != null, 20000);
		tap(find(events, row));
		EventViewGraphActivity page = start(EventViewGraphActivity.class, started(work, EventViewGraphActivity.class));
		TextView content = (TextView) page.findViewById(R.id.event_phone_tvContent);
		// The page fills its content view later, so waiting for it keeps later steps from reading
		// an empty page.
		waitFor(() -> event.get("content").equals(content.getText().toString()), 10000);
		return page;
	}

	@Test
	public void aFollowUpMadeInTheAppIsEdited() {
		MainGroupActivity home = home();
		Map<String, Object> event = saved(newFollowUp(home, "Visit Delta"), "Visit Delta");
		// Saves the follow-up through the app first, so the editor opens a record the app itself
		// made.
		EventEditActivity form = openEditor(page(home, event), "Visit Delta").get();
		EditText content = (EditText) form.findViewById(R.id.event_activity_content_et);
		// The editor loads the content after it opens, so the new text is only typed once the old
		// text has arrived; otherwise the loaded value could replace it.
		waitFor(() -> "Visit Delta".equals(content.getText().toString()), 10000);
		content.setText("Visit Delta again");
		tap(form.findViewById(R.id.event_activity_save_btn));
		// Polls the same map that saved returned, so the change shows in that record.
		waitFor(() -> "Visit Delta again".equals(event.get("content")), 10000);
	}

	@Test
	public void aFollowUpsPhotoOpensInTheViewer() throws Exception {
		MainGroupActivity home = home();
		EventActivity form = newFollowUp(home, "Shelf photo");
		tap(form.findViewById(R.id.event_activity_bottom_tool_bar).findViewWithTag("photo"));
		// A null type picks the first started intent that has no component, which is the photo
		// chooser the photo button launched.
		Intent gallery = next(null);
		File photo = File.createTempFile("shelf", ".png");
		// A real 4 by 4 RGB PNG is written so the app gets a file that decodes as an image.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
		// Hands the chooser's request back to the form as a successful result whose data is the
		// temp file's Uri, as a picked photo would come back.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Reads the form's private photoUploadFinished flag, since saving before the upload ends
		// would store no photo.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(form, "photoUploadFinished"), 10000);
		Map<String, Object> event = saved(form, "Shelf photo");
		// The stored photo URL must contain the temp file's name, so the saved record points at
		// the uploaded file.
		assertTrue(String.valueOf(event.get("photoFileUrl")).contains(photo.getName()));

		EventViewGraphActivity page = page(home, event);
		GridView photos = (GridView) page.findViewById(R.id.event_viewgraph_photo_gridview);
		// Taps the first cell of the photo grid on the follow-up's page.
		tapRow(photos, 0);
		EventBigImgsActivity viewer = start(EventBigImgsActivity.class, next(EventBigImgsActivity.class));
		// Takes the first child of the viewer's content frame and then that view's first child,
		// which must hold exactly one ImageView for the single photo.
		ViewGroup images = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, ((ViewGroup) images.getChildAt(0)).getChildCount());
		assertTrue(((ViewGroup) images.getChildAt(0)).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void aTitledPickerOpensOnTheFollowUpForm() {
		EventActivity form = newFollowUp(home(), "Remind me");
		// the text box has the focus (Robolectric's getCurrentFocus reports only what it is told)
		shadowOf(form).setCurrentFocus(form.findViewById(R.id.event_activity_content_et));
		// Tapping the status sets the follow-up to to-do, and only then does the time image lead
		// to the reminder picker.
		tap(form.findViewById(R.id.event_activity_status)); // to do: a reminder is offered
		tap(form.findViewById(R.id.event_activity_time_img));
		// The picker is checked both by its localized title and by its list of 10 choices.
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertNotNull(find(popup, v -> v instanceof TextView
				&& LocaleStrings.get("selectReminderTime").equals(((TextView) v).getText().toString())));
		assertEquals(10, popupList().getAdapter().getCount());
	}

	/** The new form of a custom entity, as the module list's add button opens it (once the list holds the user's create right). */
	private static GenericActivity newRecord(String menu) {
		GenericActivity form = start(GenericActivity.class, tapModuleAdd(openModule(home(), menu)));
		// The save button is only looked for once the form's layout has been built, which happens
		// after the screen opens.
		waitFor(() -> form.findViewById(R.id.customizable_layout_header_saveBtn) != null, 20000);
		return form;
	}

	private static EditText input(Activity a, String label) {
		// EditText is itself a TextView, so it is excluded to keep an input holding the label's
		// text from matching. The label's parent row is then searched for its input.
		View row = (View) find(a.getWindow().getDecorView(), v -> v instanceof TextView && !(v instanceof EditText)
				&& label.equals(((TextView) v).getText().toString())).getParent();
		return (EditText) row.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
	}

	@Test
	public void aCustomerWithNotesInATextAreaIsSaved() {
		GenericActivity form = newRecord("Clients");
		input(form, "Name").setText("Delta Farms");
		// The embedded line break must reach the server unchanged, which the equality check below
		// confirms.
		input(form, "Notes").setText("Prefers calls\nafter 10 am");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(() -> Data.find(server.data.records("e__Customer"), "name", "Delta Farms") != null, 20000);
		assertEquals("Prefers calls\nafter 10 am", Data.find(server.data.records("e__Customer"), "name", "Delta Farms").get("notes"));
	}

	@Test
	public void theRecordPagesFooterButtonsAreTapped() {
		GenericHomePageActivity page = openRecordPage(home(), "Orders", "Spring restock");
		// The footer appears only once the record has loaded, so the test waits for its Edit
		// label.
		waitFor(() -> text(page, LocaleStrings.get("edit")) != null, 20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the footer out
		View label = text(page, LocaleStrings.get("edit"));
		int[] at = new int[2];
		// The label's window coordinates let the touch land on it through the window's own hit
		// testing, so whatever view takes taps at that point gets the press.
		label.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = page.getWindow().getDecorView();
		// Down and up at the same point 2 pixels inside the label's top-left corner, 50 apart in
		// event time, form one tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
		// Runs the work the tap posted to the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = next(GenericActivity.class);
		assertEquals("EDITPAGE", edit.getStringExtra("pageStatus"));
		assertEquals("101-0000000001", edit.getStringExtra("entityId"));
	}

	@Test
	public void theToDoTileListsTheOpenFollowUpsAndOpensOne() {
		MainGroupActivity shell = home();
		EventActivity form = newFollowUp(shell, "Call Delta back");
		tap(form.findViewById(R.id.event_activity_status)); // to do, not done
		Map<String, Object> event = saved(form, "Call Delta back");
		// Counts the server's Activity records that belong to this owning user and are not marked
		// finished with "1". The list must show exactly that many rows.
		long open = server.data.records("Activity").stream()
				.filter(a -> "027-0000000001".equals(a.get("owningUser")) && !"1".equals(a.get("finished"))).count();
		waitFor(() -> text(shell, "My to-dos") != null, 20000);
		// The tile's label does not take taps itself, so tapAround climbs to the tile.
		tapAround(text(shell, "My to-dos"));
		CommissionEventMsgActivity list = start(CommissionEventMsgActivity.class, next(CommissionEventMsgActivity.class));
		final ListView rows = (ListView) find(list.getWindow().getDecorView(), v -> v instanceof ListView);
		// Header and footer views are taken off the adapter's count so that only data rows are
		// compared.
		waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == open, 10000);
		// The first data row sits right after the headers, and it must be the follow-up just
		// saved.
		tapRow(rows, rows.getHeaderViewsCount());
		Intent opened = next(EventViewGraphActivity.class);
		assertEquals(event.get("id"), opened.getStringExtra("activityId"));
	}

	private static Intent phoneState(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	@Test
	public void anEndedCallFromAnUnknownNumberMakesANewAccountAndItsFollowUp() {
		logIn();
		// Ringing, off-hook and idle, in that order, make an answered call that then ends. Only
		// the ringing broadcast carries the caller's number.
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13700000099"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		// The receiver keeps its end-of-call window in a static field, which the test reads by
		// reflection once it is set.
		waitFor(() -> ReflectionHelpers.getStaticField(VelnoRelCallReceiver.class, "endCallWindowView") != null, 10000);
		View window = ReflectionHelpers.getStaticField(VelnoRelCallReceiver.class, "endCallWindowView");
		// The window must offer a Skip choice next to the create-account choice that is tapped
		// below.
		assertEquals("Skip", ((TextView) window.findViewById(R.id.fecw_skipCreateNewAccount_tv)).getText().toString());
		tap(window.findViewById(R.id.fecw_createNewAccount_tv));

		EndingCallByMismatchPhoneActivity ended = start(EndingCallByMismatchPhoneActivity.class,
				next(EndingCallByMismatchPhoneActivity.class));
		tap(text(ended, LocaleStrings.get("newAccount")));
		Intent create = next(AccountContactCompositeCreateActivity.class);
		AccountContactCompositeCreateActivity form = start(AccountContactCompositeCreateActivity.class, create);
		waitFor(() -> text(form, "Account name") != null, 10000);
		// The caller's number must already be in the Phone field when the form opens.
		assertEquals("13700000099", input(form, "Phone").getText().toString());
		input(form, "Account name").setText("Caller Co");
		input(form, "Contact name").setText("Carl Caller");
		tap(form.findViewById(R.id.customizable_layout_header_saveBtn));
		waitFor(form::isFinishing, 10000);
		Map<String, Object> account = Data.find(server.data.records("Account"), "accountName", "Caller Co");
		assertEquals("13700000099", account.get("phone"));

		// Hands the create form's result code and intent back to the end-of-call screen as if the
		// form had returned to it. That is what starts the follow-up form.
		shadowOf(ended).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Intent followUp = next(EventActivity.class);
		assertEquals(account.get("id"), followUp.getStringExtra("accountId"));
		assertEquals("13700000099", followUp.getStringExtra("phoneNumber"));
		// getIntExtra falls back to 0, so a missing extra also fails the check for 1.
		assertEquals(1, followUp.getIntExtra("systemTypeCode", 0));
	}

	@Test
	public void aQuoteLinesAmountIsWorkedOutAgainAfterItsQuantityIsEdited() {
		// the quote's page, as its list opens it, with its lines
		GenericHomePageActivity quote = openRecordPage(home(), "Quotes", "Q-1");
		// The quote's lines load after the page opens, so the line's label is waited for before it
		// is tapped.
		waitFor(() -> text(quote, "Office chair") != null, 20000);
		tapAround(text(quote, "Office chair"));
		GenericSingleDetailActivity detail = start(GenericSingleDetailActivity.class, next(GenericSingleDetailActivity.class));
		tap(detail.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn));
		GenericSingleDetailEidtActivity edit = start(GenericSingleDetailEidtActivity.class, next(GenericSingleDetailEidtActivity.class));
		waitFor(() -> text(edit, "Qty") != null, 20000);
		EditText qty = input(edit, "Qty");
		// The quantity is typed while the field has focus and then the focus is taken away. The
		// amount is then waited for, not read at once.
		qty.requestFocus();
		qty.setText("3");
		qty.clearFocus();
		// 240 is the amount expected for the line once its quantity is 3, and the saved record
		// must carry the same value.
		waitFor(() -> "240".equals(input(edit, "Amount").getText().toString()), 10000);
		tap(edit.findViewById(R.id.generic_single_detail_edit_act_edit_and_save_btn));
		waitFor(edit::isFinishing, 10000);
		assertEquals("240", server.data.record("e__QuoteLine", "105-0000000001").get("amount"));
	}
}
