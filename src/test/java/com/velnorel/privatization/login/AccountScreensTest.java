/*
 * Drives the account screens end to end under Robolectric against the stub server of the base
 * class. Helpers open a screen, tap a view, take the intent that the tap recorded, check which
 * class it names and start that class, so each test follows the path a user would. Server answers
 * arrive asynchronously and are awaited with waitFor on a finishing screen or a filled-in view.
 * Results are then checked both on screen and in the stub server's data.
 */
package com.velnorel.privatization.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.FindPwdActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.RegisterCloudActivity;
import com.velnorel.privatization.activity.common.UpdatePasswordActivity;
import com.velnorel.privatization.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.privatization.activity.common.mycenter.MyHomePageActivity;
import com.velnorel.privatization.activity.crm.ZxingQRcodeScanActivity;
import com.velnorel.privatization.activity.customizable.ShortcutsActivity;
import com.velnorel.privatization.activity.customizable.DraftRecordListActivity;
import com.velnorel.privatization.activity.rongcloud.message.CustomExtensionModule;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import io.rong.imkit.RongExtensionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Register and find password from the log-in screen; the own page from the home shell with the
 * password change, the drafts box and log-out; the chat extension module registered at start.
 */
public class AccountScreensTest extends AppTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Reads the text of any TextView subclass by id; callers compare it with expected strings or
	 * check it for emptiness.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen that a tap on a view of the log-in screen opens. */
	private static <T extends Activity> T openFromLogin(Class<T> type, int viewId) {
		MyLoginActivity login = openLoginScreen();
		tap(login.findViewById(viewId));
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call
		// would not return it again.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/**
	 * Fills all four fields and taps OK, but does not wait. Callers wait for finishing on success
	 * or check the toast at once on refusal.
	 */
	private static RegisterCloudActivity register(String company, String name, String account, String password) {
		RegisterCloudActivity a = openFromLogin(RegisterCloudActivity.class, R.id.mylogin_activity_login_btn_register);
		type(a, R.id.register_cloud_activity_company, company);
		type(a, R.id.register_cloud_activity_name, name);
		type(a, R.id.register_cloud_activity_account, account);
		type(a, R.id.register_cloud_activity_password, password);
		tap(a.findViewById(R.id.register_cloud_activity_ok_btn));
		return a;
	}

	/** Logs in again on a new log-in screen; returns the screen it went on to. */
	private static String logInAs(String account, String password) throws Exception {
		final MyLoginActivity login = openLoginScreen();
		submitLogin(login, account, password);
		// The wait uses peek, not get, so the intent stays queued for the read on the next line.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		return shadowOf(login).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aRegisteredCompanysUserLogsIn() throws Exception {
		final RegisterCloudActivity a = register("Nova Ltd", "Nina Nova", "nina@nova.cn", "nova123");
		// The register screen finishing marks the server's answer. Logging in before that could
		// fail because the account may not exist yet.
		waitFor(a::isFinishing, 20000);

		assertEquals(MainGroupActivity.class.getName(), logInAs("nina@nova.cn", "nova123"));
		Map<String, Object> user = Data.find(server.data.list("users"), "emailAddress", "nina@nova.cn");
		// The application's stored user id must be the id the stub server gave the new user, not
		// the seed user's id.
		assertEquals(user.get("id"), WiseApplication.getUserId());
		// The user's companyCode is the company record's id. Following it confirms the company
		// typed on the form was stored with the user.
		assertEquals("Nova Ltd", Data.find(server.data.list("companies"), "id", user.get("companyCode")).get("name"));
	}

	@Test
	public void anEmptyFieldIsRefusedOnTheRegisterScreen() {
		RegisterCloudActivity a = register("Nova Ltd", "", "nina@nova.cn", "nova123");

		// The refusal comes as a toast, shown without a server round trip, so no wait is needed.
		assertEquals("请填写公司、姓名、手机号码或邮箱和密码", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The user list still holds two entries, so the refused form created no account.
		assertEquals(2, server.data.list("users").size());
	}

	private static FindPwdActivity findPassword(String account) {
		final FindPwdActivity a = openFromLogin(FindPwdActivity.class, R.id.gth_login_find_password_tv);
		type(a, R.id.find_pwd_activity_account, account);
		tap(a.findViewById(R.id.find_pwd_activity_ok_btn));
		// The result text starts empty and is filled only when the server answers. Waiting for
		// non-empty text covers both the success and the refusal reply.
		waitFor(() -> !text(a, R.id.find_pwd_activity_result_tv).isEmpty(), 20000);
		return a;
	}

	@Test
	public void findPasswordAnswersForAKnownAccount() {
		FindPwdActivity a = findPassword(ACCOUNT);

		assertEquals("重置密码的邮件已发送至 admin@demo.test", text(a, R.id.find_pwd_activity_result_tv));
		// The seed user's id is the one whose e-mail appears in the message above. The server
		// records the reset request on that user.
		assertTrue(server.data.user("027-0000000001").containsKey("passwordResetOn"));
	}

	@Test
	public void findPasswordRefusesAnUnknownAccount() {
		assertEquals("账号不存在", text(findPassword("13900000009"), R.id.find_pwd_activity_result_tv));
	}

	/** The own page, opened from the home shell after log-in. */
	private MyHomePageActivity openOwnPage() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tap(home.findViewById(R.id.main_group_activity_my_home_iv));
		MyHomePageActivity page = start(MyHomePageActivity.class, shadowOf(home).getNextStartedActivity());
		// Checking that the own-page layout is visible makes sure the page opened in the mode that
		// has the account buttons used by the tests below.
		assertEquals(View.VISIBLE, page.findViewById(R.id.my_home_page_own_layout).getVisibility());
		return page;
	}

	/** The screen that a tap on a button of the own page opens. */
	private <T extends Activity> T openFromOwnPage(Class<T> type, int buttonId) {
		MyHomePageActivity page = openOwnPage();
		tap(page.findViewById(buttonId));
		// Assumes the tap started the requested screen. Unlike openFromLogin, it does not check
		// the class name first.
		return start(type, shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void theOwnPageChangesThePassword() throws Exception {
		final UpdatePasswordActivity a = openFromOwnPage(UpdatePasswordActivity.class,
				R.id.my_home_page_update_password_btn);
		type(a, R.id.update_password_activity_init_password, PASSWORD);
		type(a, R.id.update_password_activity_new_password, "Newpass1");
		type(a, R.id.update_password_activity_re_new_password, "Newpass1");
		tap(a.findViewById(R.id.update_password_activity_ok_btn));
		// Waits until the server has accepted the change. Without this, the log-in below could
		// still meet the old password.
		waitFor(a::isFinishing, 20000);

		// Reaching the home shell with the new password shows that the server stored it.
		assertEquals(MainGroupActivity.class.getName(), logInAs(ACCOUNT, "Newpass1"));
	}

	@Test
	public void theOwnPageOpensTheDraftsBox() {
		DraftRecordListActivity box = openFromOwnPage(DraftRecordListActivity.class, R.id.my_home_page_draft_btn);

		assertEquals(LocaleStrings.get("draftBox"), text(box, R.id.draft_record_list_view_activity_title_tv));
	}

	@Test
	public void theOwnPageLogsOutToTheLogInScreen() {
		MyHomePageActivity page = openOwnPage();
		tap(page.findViewById(R.id.my_home_page_logout_btn));

		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(MyLoginActivity.class.getName(), next.getComponent().getClassName());
		// The log-in screen is started with isLogoff set to true. The default of false makes a
		// missing extra fail the check.
		assertTrue(next.getBooleanExtra("isLogoff", false));
		assertEquals("You have logged out", ShadowToast.getTextOfLatestToast());
		MyLoginActivity login = start(MyLoginActivity.class, next);
		// After log-out, the account field is pre-filled with the account that just logged out.
		assertEquals(ACCOUNT, text(login, R.id.mylogin_activity_login_edit_account));
	}

	/** The launcher's "scan to log in" shortcut, as Android starts it after log-in; it opens the scanner. */
	private static ShortcutsActivity openScanShortcut() {
		// The shortcut runs with a logged-in session, as it would when launched after log-in.
		logIn();
		return start(ShortcutsActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("crm://shortcut?flag=4"), RuntimeEnvironment.getApplication(), ShortcutsActivity.class));
	}

	@Test
	public void theScanShortcutClosesWhenTheScannerIsLeftWithoutScanning() {
		ShortcutsActivity shortcut = openScanShortcut();
		Intent scan = shadowOf(shortcut).getNextStartedActivity();
		ZxingQRcodeScanActivity scanner = start(ZxingQRcodeScanActivity.class, scan);
		// The shortcut stays open while the scanner runs, waiting for its result.
		assertFalse(shortcut.isFinishing());

		// Both the down and the up event are sent, so the back key is handled as a full press.
		scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(scanner.isFinishing());
		// Robolectric does not return results by itself. The scanner's result code and intent are
		// handed back by hand, and on this result the shortcut finishes too.
		shadowOf(shortcut).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(shortcut.isFinishing());
	}

	@Test
	public void aWebLogInScannedThroughTheShortcutIsConfirmed() {
		// Seeds a pending web log-in under the key that the typed code refers to, with status
		// waiting.
		server.data.map("qrLogins").put("web-1", CrmStubServer.map("status", "waiting"));
		ShortcutsActivity shortcut = openScanShortcut();
		Intent scan = started(shortcut, ZxingQRcodeScanActivity.class);
		ZxingQRcodeScanActivity scanner = start(ZxingQRcodeScanActivity.class, scan);
		// Finds the first EditText anywhere in the scanner's view tree. The code is typed into it
		// instead of being read from a camera.
		EditText code = (EditText) find(scanner.getWindow().getDecorView(), v -> v instanceof EditText);
		code.setText("acmedesk://login/web-1");
		// The OK button is found by its label, since the lookup uses no view id.
		tap(find(scanner.getWindow().getDecorView(), v -> v instanceof Button && "OK".equals(((Button) v).getText().toString())));
		shadowOf(shortcut).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		final AuthorizedLoginActivity a = start(AuthorizedLoginActivity.class, started(shortcut, AuthorizedLoginActivity.class));
		tap(a.findViewById(R.id.authorized_login_activity_authorized_login));
		waitFor(a::isFinishing, 20000);

		assertEquals("Web log-in authorised", ShadowToast.getTextOfLatestToast());
		Map<?, ?> qr = (Map<?, ?>) server.data.map("qrLogins").get("web-1");
		// Authorising changes the seeded record from waiting to confirmed and stamps it with the
		// logged-in seed user's id.
		assertEquals("confirmed", qr.get("status"));
		assertEquals("027-0000000001", qr.get("userId"));
	}

	@Test
	public void theChatExtensionModuleIsRegisteredAtStart() {
		// Exactly one module must be registered, and it must be the custom one, so a second
		// registration would also fail this test.
		assertEquals(1, RongExtensionManager.getInstance().getExtensionModules().size());
		assertTrue(RongExtensionManager.getInstance().getExtensionModules().get(0) instanceof CustomExtensionModule);
	}
}
