/*
 * Checks the log-in screen under Robolectric against the stub server: successful log-in by account
 * or e-mail, the refusals and their toasts, the keep-alive alarm, the server-address setting and
 * the links to the other screens. Server answers are awaited with waitFor before asserting. Checks
 * made before any request need no wait.
 */
package com.velnorel.privatization.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.addressbook.SettingsPrivateCloudAddressActivity;
import com.velnorel.privatization.activity.common.FindPwdActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.RegisterCloudActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.utils.LocaleStrings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void rightPasswordOpensHomeWithTheServersLanguageData() {
		Intent next = logIn();

		assertEquals(MainGroupActivity.class.getName(), next.getComponent().getClassName());
		// This key resolves to the English text only after the log-in has loaded the server's
		// language data.
		assertEquals("10 minutes before", LocaleStrings.getString("10minutesInAdvance"));
		assertEquals("027-0000000001", WiseApplication.getUserId());
	}

	@Test
	public void theSeedUsersEmailAddressLogsInToo() {
		MyLoginActivity activity = openLoginScreen();
		submitLogin(activity, "admin@demo.test", PASSWORD);

		// Log-in is asynchronous, so the test waits for a started screen. It peeks first so that
		// the intent remains for the read below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		assertEquals(MainGroupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("027-0000000001", WiseApplication.getUserId());
	}

	@Test
	public void theKeepAliveAlarmSetOnceLoggedInReachesTheServer() {
		logIn();
		java.util.Map<String, Object> user = server.data.user("027-0000000001");
		// lastSeen starts out null, so a value appearing later can only come from the alarm's
		// request.
		assertNull(user.get("lastSeen"));
		// Android starts the reminder service the log-in asked for; the service sets the keep-alive alarm.
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the started service. It is built and given a start command by
		// hand so that its code runs.
		Robolectric.buildService(ReminderService.class, service).create().startCommand(0, 1);

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm keepAlive = alarms.peekNextScheduledAlarm();
		// A positive interval shows the alarm repeats, as a keep-alive must.
		assertTrue(keepAlive.getIntervalMs() > 0);
		// Firing the alarm sends its pending intent, which should lead to the request that writes
		// lastSeen.
		alarms.fireAlarm(keepAlive);

		waitFor(() -> {
			// The stub server writes this map while the test polls, so the read takes the
			// server.data lock.
			synchronized (server.data) {
				return user.get("lastSeen") != null;
			}
		}, 20000);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		MyLoginActivity activity = openLoginScreen();
		submitLogin(activity, ACCOUNT, "not-the-password");

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A refused log-in starts no screen at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefusedBeforeAnyRequest() {
		MyLoginActivity activity = openLoginScreen();
		// No wait is needed: the empty password is rejected before any request, so the toast is
		// already shown.
		submitLogin(activity, ACCOUNT, "");

		assertEquals(activity.getString(R.string.mylogin_activity_account_empty_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountThatIsNeitherMailNorPhoneIsRefused() {
		MyLoginActivity activity = openLoginScreen();
		submitLogin(activity, "admin", PASSWORD);

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("请输入正确的手机号码或邮箱！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void untickedAgreementIsRefused() {
		// Fills the fields directly instead of using submitLogin. The agreement box stays as the
		// screen opened it, so the tap meets the unticked-agreement check.
		MyLoginActivity activity = openLoginScreen();
		((EditText) activity.findViewById(R.id.mylogin_activity_login_edit_account)).setText(ACCOUNT);
		((EditText) activity.findViewById(R.id.mylogin_activity_login_edit_pwd)).setText(PASSWORD);
		tap(activity.findViewById(R.id.mylogin_activity_login_btn_login));

		assertEquals("请阅读并勾选页面协议", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsSaveTheServerAddressThatRequestsGoTo() {
		MyLoginActivity activity = openLoginScreen();
		tap(activity.findViewById(R.id.gth_login_title_setting_btn));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsPrivateCloudAddressActivity.class.getName(), intent.getComponent().getClassName());

		SettingsPrivateCloudAddressActivity settings = start(SettingsPrivateCloudAddressActivity.class, intent);
		ViewGroup content = (ViewGroup) settings.findViewById(android.R.id.content);
		// The settings form has no view ids. The first child of the content view is the form,
		// child 1 of the form is the address field and child 2 is the save button.
		LinearLayout form = (LinearLayout) content.getChildAt(0);
		((EditText) form.getChildAt(1)).setText("http://127.0.0.1:9");
		tap((Button) form.getChildAt(2));

		assertEquals("http://127.0.0.1:9", WiseApplication.resolveServerUrl());
		// Both the resolved and the cached server URL must now return the saved address.
		assertEquals("http://127.0.0.1:9", WiseApplication.getServerUrlCached());
	}

	@Test
	public void findPasswordAndRegisterOpenTheirScreens() {
		MyLoginActivity activity = openLoginScreen();
		tap(activity.findViewById(R.id.gth_login_find_password_tv));
		assertEquals(FindPwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		tap(activity.findViewById(R.id.mylogin_activity_login_btn_register));
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterCloudActivity.class.getName(), register.getComponent().getClassName());
		// The register screen is opened with registerParam set to "register".
		assertEquals("register", register.getStringExtra("registerParam"));
	}
}
