/*
 * Drives the attendance screens end to end under Robolectric, checking results against the stub
 * server's data. A check-in is made by calling the reminder receiver and starting the check-in
 * screen from the intent inside the notification it posts. The home page's Attendance menu, its
 * search, results, late list and appeal screens are reached by starting each activity from the
 * intent the previous one launched. openHome logs in and waits for the menu grid, openMenu adds
 * and taps an entry, and next checks each started intent's class before starting it. Several tests
 * change the server's attendance rules before checking in, so the record comes out late or on
 * time.
 */
package com.velnorel.privatization.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.FragmentsStorageActivity;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.RegisterCloudActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.signin.AlarmReceiver;
import com.velnorel.privatization.activity.crm.signin.AttendanceAppealActivity;
import com.velnorel.privatization.activity.crm.signin.SignFragmentSearchActivity;
import com.velnorel.privatization.activity.crm.signin.SignFragmentSearchResultActivity;
import com.velnorel.privatization.activity.crm.signin.SignFragmentSignInActivity;
import com.velnorel.privatization.activity.crm.signin.SignOutAlarmReceiver;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.utils.LocaleStrings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Attendance (the home menu's page, its search, results and appeal), the check-in the reminder opens
 * and the colleagues list, each screen started by the intent the app builds.
 */
public class AttendanceTest extends AppTestBase {

	/**
	 * User id expected as createdBy of the check-in record made after logIn().
	 */
	private static final String ADMIN = "027-0000000001";
	/**
	 * Id of the colleague the approver picker hands back; the saved appeal must carry it as
	 * approverId.
	 */
	private static final String SALES = "027-0000000002";

	/**
	 * Consumes the most recent started intent, which must exist, fails unless it names the given
	 * class, and starts that class from the same intent so its extras arrive.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Adds the menu in the home page's menu settings, as a user does, and taps it in the menu grid. */
	private static FragmentsStorageActivity openMenu(MainGroupActivity home, String menuName) {
		addHomeMenu(home, menuName);
		tapMenu((GridView) home.findViewById(R.id.home_page_individualization_layout_gridview), menuName);
		// A grid entry opens a FragmentsStorageActivity hosting the menu's page, so that is the
		// class next checks for.
		return next(home, FragmentsStorageActivity.class);
	}

	/**
	 * Taps the first entry whose MobileNavMenu name matches; with no match it returns quietly and
	 * the failure shows later, when next finds no started activity.
	 */
	private static void tapMenu(GridView grid, String menuName) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (menuName.equals(((MobileNavMenu) grid.getAdapter().getItem(i)).getMenuName())) {
				tapRow(grid, i);
				return;
			}
		}
	}

	private static MainGroupActivity openHome() {
		final MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// The grid is polled by id for up to 20 seconds while the home page builds it after
		// log-in.
		waitFor(() -> home.findViewById(R.id.home_page_individualization_layout_gridview) != null, 20000);
		return home;
	}

	private static void checkInFromReminder() {
		// The check-in reminder posts under notification id 100; the check-out one is read under
		// 101.
		signFromReminder(new AlarmReceiver(), 100);
	}

	/** A reminder goes off; its notification opens the check-in (check-out) screen, where the user signs. */
	private static void signFromReminder(BroadcastReceiver reminder, int notificationId) {
		// A fixed last-known location makes the shown address and the saved coordinates
		// predictable; records later carry them as longitude,latitude, "121.47,31.23".
		BDLocation here = new BDLocation();
		here.setLongitude(121.47);
		here.setLatitude(31.23);
		here.setAddrStr("1 Bund Road");
		LocationClient.setLastKnownLocation(here);
		Context app = RuntimeEnvironment.getApplication();
		// The receiver is called directly with the alarm action instead of waiting for a real
		// alarm.
		reminder.onReceive(app, new Intent("ALARM_ACTION"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent saved inside the notification's PendingIntent is what a tap on the
		// notification would deliver.
		final SignFragmentSignInActivity screen = start(SignFragmentSignInActivity.class,
				shadowOf(shadowOf(nm).getNotification(notificationId).contentIntent).getSavedIntent());
		// The sign button is tapped only once it is enabled, after up to 10 seconds.
		waitFor(() -> screen.findViewById(R.id.sign_in_activity_btn).isEnabled(), 10000);
		assertEquals("1 Bund Road", ((TextView) screen.findViewById(R.id.sign_in_activity_position)).getText().toString());
		tap(screen.findViewById(R.id.sign_in_activity_btn));
		waitFor(screen::isFinishing, 10000);
	}

	private static ListView records(FragmentsStorageActivity page) {
		return waitForRows((ListView) page.findViewById(R.id.sign_fragment_listview));
	}

	/**
	 * Passes once the adapter counts more items than the header and footer views it includes, i.e.
	 * one real row; with one header and no footer, a count of 2 passes and 1 does not.
	 */
	private static ListView waitForRows(final ListView list) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
				+ list.getFooterViewsCount(), 10000);
		return list;
	}

	/** Check-in after the start of work; attendance page, search, results, its appeal entry and the late record's appeal. */
	private AttendanceAppealActivity openAppeal() {
		MainGroupActivity home = openHome();
		// A work start of 00:00 puts any check-in after the start of work, so the record is late
		// and lands in the appeal list.
		server.data.map("attendanceRules").put("workStart", "00:00");
		checkInFromReminder();
		FragmentsStorageActivity page = openMenu(home, "Attendance");
		// Exactly one record: the check-in just made.
		assertEquals(1, records(page).getCount());
		tap(page.findViewById(R.id.sign_fragment_search_btn));
		SignFragmentSearchActivity search = next(page, SignFragmentSearchActivity.class);
		tap(search.findViewById(R.id.sign_search_activity_search_btn));
		SignFragmentSearchResultActivity results = next(search, SignFragmentSearchResultActivity.class);
		waitForRows((ListView) results.findViewById(R.id.sign_search_result_activity_listview));
		tap(results.findViewById(R.id.sign_search_result_activity_attendance_appeal_tv));
		// The appeal entry opens a second results screen of the same class, listing late records.
		SignFragmentSearchResultActivity late = next(results, SignFragmentSearchResultActivity.class);
		ListView lateList = waitForRows((ListView) late.findViewById(R.id.sign_search_result_activity_listview));
		// The first row after the headers is the late check-in.
		tapRow(lateList, lateList.getHeaderViewsCount());
		AttendanceAppealActivity appeal = next(late, AttendanceAppealActivity.class);
		pickTime(appeal, R.id.attendance_appeal_activity_appeal_start_work_time_tv);
		pickTime(appeal, R.id.attendance_appeal_activity_appeal_end_work_time_tv);
		tap(appeal.findViewById(R.id.attendance_appeal_activity_appeal_approver_tv));
		// The approver picker is never started; its result is handed straight back as a JSON list
		// holding the colleague's id and display name.
		Intent picker = shadowOf(appeal).getNextStartedActivity();
		shadowOf(appeal).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"" + SALES + "\",\"displayName\":\"Sam Sales\"}]"));
		return appeal;
	}

	/**
	 * Taps the field and confirms each of its two dialogs with the positive button, keeping the
	 * preset date and time; idling the looper lets the time dialog appear before the second pass.
	 */
	private static void pickTime(Activity screen, int id) {
		tap(screen.findViewById(id));
		for (int dialog = 0; dialog < 2; dialog++) { // the date, then the time
			tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theAttendancePageLeadsThroughSearchToAnAppealTheServerKeeps() {
		AttendanceAppealActivity appeal = openAppeal();
		((EditText) appeal.findViewById(R.id.attendance_appeal_activity_appeal_reason_et)).setText("Train delayed");
		tap(appeal.findViewById(R.id.attendance_appeal_activity_save_tv));
		waitFor(appeal::isFinishing, 10000);

		// The first saved appeal must point at the only attendance record and carry the typed
		// reason and the picked approver.
		Map<String, Object> saved = server.data.records("AttendanceAppeal").get(0);
		assertEquals(server.data.records("Attendance").get(0).get("id"), saved.get("attendanceId"));
		assertEquals("Train delayed", saved.get("reason"));
		assertEquals(SALES, saved.get("approverId"));
	}

	@Test
	public void anAppealWithoutAReasonIsRefused() {
		AttendanceAppealActivity appeal = openAppeal();
		tap(appeal.findViewById(R.id.attendance_appeal_activity_save_tv));

		// Refusal shows the localized noReason toast, keeps the screen open and stores no appeal.
		assertEquals(LocaleStrings.getString("noReason"), ShadowToast.getTextOfLatestToast());
		assertFalse(appeal.isFinishing());
		assertTrue(server.data.records("AttendanceAppeal").isEmpty());
	}

	@Test
	public void theReminderOpensCheckInAndTheRecordIsListed() {
		MainGroupActivity home = openHome();
		checkInFromReminder();

		// The record holds the logged-in creator, the planted address and the coordinates as
		// longitude,latitude.
		Map<String, Object> rec = server.data.records("Attendance").get(0);
		assertEquals(ADMIN, rec.get("createdBy"));
		assertEquals("1 Bund Road", rec.get("workOnPosition"));
		assertEquals("121.47,31.23", rec.get("workOnLngLat"));
		ListView list = records(openMenu(home, "Attendance"));
		// The list's first item is matched to the record by start time, and the row view the
		// adapter builds shows the address.
		assertEquals(rec.get("startWorkTime"), ((Map<?, ?>) list.getAdapter().getItem(0)).get("startWorkTime"));
		assertEquals("1 Bund Road", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.sign_search_result_item_sign_in_position)).getText().toString());
	}

	@Test
	public void theCheckOutReminderCompletesTheDaysRecord() {
		// No home page is needed: both signings start from their reminders.
		logIn();
		// on time whenever the test runs, and gone before the end of work
		server.data.map("attendanceRules").put("workStart", "24:00");
		server.data.map("attendanceRules").put("workEnd", "24:00");
		checkInFromReminder();
		// The check-out reminder's notification is read under id 101.
		signFromReminder(new SignOutAlarmReceiver(), 101);

		Map<String, Object> rec = server.data.records("Attendance").get(0);
		// Still one record: the check-out completes the day's record rather than adding one.
		assertEquals(1, server.data.records("Attendance").size());
		assertEquals("1 Bund Road", rec.get("workOffPosition"));
		// Both signings happen moments apart within the run, so the work time is 0.0.
		assertEquals("0.0", rec.get("workTime"));
		assertEquals("2", rec.get("status"));
	}

	@Test
	public void theUserMenuListsColleaguesOfTheOwnCompanyThatOpenTheirPage() {
		// another company registered from the log-in screen: its user is no colleague
		MyLoginActivity login = openLoginScreen();
		// The register link on the log-in screen opens the cloud registration form.
		tap(login.findViewById(R.id.mylogin_activity_login_btn_register));
		RegisterCloudActivity register = next(login, RegisterCloudActivity.class);
		((EditText) register.findViewById(R.id.register_cloud_activity_company)).setText("Nova Ltd");
		((EditText) register.findViewById(R.id.register_cloud_activity_name)).setText("Nina Nova");
		((EditText) register.findViewById(R.id.register_cloud_activity_account)).setText("nina@nova.cn");
		((EditText) register.findViewById(R.id.register_cloud_activity_password)).setText("nova123");
		tap(register.findViewById(R.id.register_cloud_activity_ok_btn));
		waitFor(register::isFinishing, 10000);

		// The User menu's page is a fragment whose root view is the list itself, reached through
		// the fragment manager.
		final ListView users = (ListView) openMenu(openHome(), "User").getSupportFragmentManager()
				.findFragmentById(R.id.fragments_storage_activity_content).getView();
		waitFor(() -> users.getAdapter() != null, 10000);
		// The list must hold exactly the server's users whose companyCode is demo, so the newly
		// registered company's user is left out.
		assertEquals(server.data.list("users").stream().filter(u -> "demo".equals(u.get("companyCode"))).count(),
				users.getAdapter().getCount());
		// The scan has no bound, so the colleague's row must exist in the list.
		int sam = 0;
		while (!"Sam Sales".equals(((Map<?, ?>) users.getAdapter().getItem(sam)).get("userName"))) {
			sam++;
		}
		tapRow(users, sam);

		// The list's context is the hosting activity, whose next started intent must open the
		// colleague's home page.
		final MyHomePageActivity page = next((Activity) users.getContext(), MyHomePageActivity.class);
		waitFor(() -> "Sam Sales".equals(((TextView) page.findViewById(R.id.my_home_page_name)).getText().toString()), 10000);
	}
}
