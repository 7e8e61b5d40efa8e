package com.velnorel.privatization.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.ExchangeMsgActivity;
import com.velnorel.privatization.activity.common.HomePagerSettingActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.UpdatePasswordActivity;
import com.velnorel.privatization.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.stubserver.CrmStubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home area: home-page menu settings, the password change, the confirmation of a web log-in
 * scanned from the app, and the approval of a gold exchange — each from log-in against the stub server.
 */
public class HomeTest extends AppTestBase {

	private static final String QR_CODE = "acmedesk://login/";

	private static Intent intentOf(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The log-in button ignores a second tap within 5 s (a static field); a new log-in starts afresh. */
	private static void allowNextLogIn() throws Exception {
		Field lastClick = MyLoginActivity.class.getDeclaredField("lastClick_time");
		lastClick.setAccessible(true);
		lastClick.setLong(null, 0L);
	}

	private Map<String, Object> seedUser() {
		return server.data.user("027-0000000001");
	}

	// ---- home-page menu settings ----

	/** The settings screen as the home page's "customize" tile opens it when nothing is saved yet. */
	private HomePagerSettingActivity openMenuSettings() {
		List<MobileNavMenu> unchosen = new ArrayList<MobileNavMenu>(WiseApplication.getPrimaryNavMenus());
		Bundle bundle = new Bundle();
		bundle.putSerializable("noSearchFieldsList", (Serializable) unchosen);
		bundle.putSerializable("searchFieldsList", new ArrayList<MobileNavMenu>());
		return start(HomePagerSettingActivity.class, intentOf(HomePagerSettingActivity.class).putExtras(bundle));
	}

	@Test
	public void menusAddedInTheSettingsComeBackInTheOrderChosen() {
		logIn();
		HomePagerSettingActivity settings = openMenuSettings();
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		// row 0 is the "not added" header, then the server's menus; tapping one adds it at the end of
		// the added ones
		MobileNavMenu second = (MobileNavMenu) list.getAdapter().getItem(2);
		list.performItemClick(null, 2, 2);
		MobileNavMenu first = (MobileNavMenu) list.getAdapter().getItem(2);
		list.performItemClick(null, 2, 2);

		settings.findViewById(R.id.custom_add_filter_items_activity_save_btn).performClick();

		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		@SuppressWarnings("unchecked")
		List<MobileNavMenu> chosen = (List<MobileNavMenu>) shadowOf(settings).getResultIntent()
				.getSerializableExtra("backFieldsList");
		assertEquals(2, chosen.size());
		assertEquals(second.getMenuName(), chosen.get(0).getMenuName());
		assertEquals(first.getMenuName(), chosen.get(1).getMenuName());
	}

	@Test
	public void tappingTheNotAddedHeaderChangesNothing() {
		logIn();
		HomePagerSettingActivity settings = openMenuSettings();
		DragSortListView list = (DragSortListView) settings.findViewById(R.id.dslvList);
		list.performItemClick(null, 0, 0);

		settings.findViewById(R.id.custom_add_filter_items_activity_save_btn).performClick();

		List<?> chosen = (List<?>) shadowOf(settings).getResultIntent().getSerializableExtra("backFieldsList");
		assertTrue(chosen.isEmpty());
	}

	// ---- password ----

	private static UpdatePasswordActivity changePassword(String oldPassword, String newPassword, String again) {
		UpdatePasswordActivity a = start(UpdatePasswordActivity.class, intentOf(UpdatePasswordActivity.class));
		((EditText) a.findViewById(R.id.update_password_activity_init_password)).setText(oldPassword);
		((EditText) a.findViewById(R.id.update_password_activity_new_password)).setText(newPassword);
		((EditText) a.findViewById(R.id.update_password_activity_re_new_password)).setText(again);
		a.findViewById(R.id.update_password_activity_ok_btn).performClick();
		return a;
	}

	@Test
	public void afterAPasswordChangeOnlyTheNewPasswordLogsIn() throws Exception {
		logIn();
		final UpdatePasswordActivity a = changePassword(PASSWORD, "Newpass1", "Newpass1");
		waitFor(a::isFinishing, 20000);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		allowNextLogIn();
		ShadowToast.reset();
		MyLoginActivity oldOne = openLoginScreen();
		submitLogin(oldOne, ACCOUNT, PASSWORD);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		allowNextLogIn();
		final MyLoginActivity newOne = openLoginScreen();
		submitLogin(newOne, ACCOUNT, "Newpass1");
		waitFor(() -> shadowOf(newOne).peekNextStartedActivity() != null, 20000);
		assertEquals(MainGroupActivity.class.getName(),
				shadowOf(newOne).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongOldPasswordIsReportedAndNothingChanges() {
		logIn();
		UpdatePasswordActivity a = changePassword("Wrong123", "Newpass1", "Newpass1");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("密码修改失败,原始密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(PASSWORD, seedUser().get("password"));
	}

	@Test
	public void aPasswordTheServerRefusesIsReported() {
		logIn();
		// passes the screen's own rule (first character a letter or digit) but holds a sign
		changePassword(PASSWORD, "Abc12!x", "Abc12!x");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("密码不符合规则", ShadowToast.getTextOfLatestToast());
		assertEquals(PASSWORD, seedUser().get("password"));
	}

	@Test
	public void aDifferentConfirmationIsRefusedOnTheScreen() {
		logIn();
		UpdatePasswordActivity a = changePassword(PASSWORD, "Newpass1", "Newpass2");

		assertEquals("新密码与确认密码不相同", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aPasswordWithoutCapitalsAndDigitsIsRefusedOnTheScreen() {
		logIn();
		changePassword(PASSWORD, "abcdefg", "abcdefg");

		assertEquals("请确保新密码长度在6-18位，必须包含大小写及数字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyOldPasswordIsRefusedOnTheScreen() {
		logIn();
		changePassword("", "Newpass1", "Newpass1");

		assertEquals("原始密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	// ---- scanned web log-in ----

	/** The confirmation screen as the home page opens it once the server took the scanned code. */
	private static AuthorizedLoginActivity openConfirmation(String code, boolean isLogInCode) {
		Intent intent = intentOf(AuthorizedLoginActivity.class);
		intent.putExtra("qrCodeValue", code);
		intent.putExtra("isAuthorizedLogin", isLogInCode);
		return start(AuthorizedLoginActivity.class, intent);
	}

	@Test
	public void aScannedWebLogInIsConfirmed() {
		logIn();
		server.data.map("qrLogins").put("web-1",
				CrmStubServer.map("status", "scanned", "scannedBy", "027-0000000001"));
		final AuthorizedLoginActivity a = openConfirmation(QR_CODE + "web-1", true);
		assertEquals(LocaleStrings.getString("authorizedLogin"), text(a, R.id.authorized_login_activity_top_title_tv));

		a.findViewById(R.id.authorized_login_activity_authorized_login).performClick();
		waitFor(a::isFinishing, 20000);

		assertEquals("Web log-in authorised", ShadowToast.getTextOfLatestToast());
		@SuppressWarnings("unchecked")
		Map<String, Object> qr = (Map<String, Object>) server.data.map("qrLogins").get("web-1");
		assertEquals("confirmed", qr.get("status"));
		assertEquals("027-0000000001", qr.get("userId"));
	}

	@Test
	public void anExpiredCodeIsReportedAndTheScreenStays() {
		logIn();
		final AuthorizedLoginActivity a = openConfirmation(QR_CODE + "gone", true);
		a.findViewById(R.id.authorized_login_activity_authorized_login).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("The code has expired, refresh the web page and scan again", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aCodeThatIsNoLogInIsShownAsText() {
		logIn();
		AuthorizedLoginActivity a = openConfirmation("just some text", false);

		assertEquals(LocaleStrings.getString("scaningCodeContent"), text(a, R.id.authorized_login_activity_top_title_tv));
		assertEquals("just some text", text(a, R.id.authorized_login_activity_plain_text_tv));
		assertEquals(View.GONE, a.findViewById(R.id.authorized_login_activity_authorized_login_layout).getVisibility());
	}

	// ---- gold exchange approval ----

	private static ExchangeMsgActivity openExchange(String id) {
		return start(ExchangeMsgActivity.class, intentOf(ExchangeMsgActivity.class).putExtra("exchangeId", id));
	}

	@Test
	public void aPendingGoldExchangeIsApprovedWithTheRemark() {
		logIn();
		final ExchangeMsgActivity a = openExchange("gx-0000000001");
		waitFor(() -> "Coffee voucher".equals(text(a, R.id.exchange_msg_activity_goods_name_tv)), 20000);
		assertEquals("60", text(a, R.id.exchange_msg_activity_goods_sum_value));
		assertEquals("Sam Sales", text(a, R.id.exchange_msg_activity_goods_apply_for_value));
		assertEquals(View.VISIBLE, a.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility());

		((EditText) a.findViewById(R.id.exchange_msg_activity_goods_remark_value)).setText("enjoy");
		a.findViewById(R.id.exchange_msg_activity_pass_btn).performClick();
		waitFor(() -> a.findViewById(R.id.exchange_msg_activity_footer_layout).getVisibility() == View.GONE, 20000);

		assertEquals(LocaleStrings.getString("auditAgree"), text(a, R.id.exchange_msg_activity_goods_result_value));
		Map<String, Object> log = server.data.find(server.data.list("goldExchangeLogs"), "id", "gx-0000000001");
		assertEquals("1", log.get("status"));
		assertEquals("enjoy", log.get("remark"));
	}

	@Test
	public void aDecidedGoldExchangeIsShownReadOnly() {
		Map<String, Object> log = server.data.find(server.data.list("goldExchangeLogs"), "id", "gx-0000000001");
		log.put("status", "2");
		log.put("remark", "not this month");
		logIn();
		final ExchangeMsgActivity a = openExchange("gx-0000000001");
		waitFor(() -> LocaleStrings.getString("auditRefuse").equals(text(a, R.id.exchange_msg_activity_goods_result_value)), 20000);

		assertEquals("not this month", text(a, R.id.exchange_msg_activity_goods_read_remark_value));
		assertEquals(View.GONE, a.findViewById(R.id.exchange_msg_activity_goods_remark_value).getVisibility());
	}

	@Test
	public void anUnknownGoldExchangeShowsTheServersError() {
		logIn();
		openExchange("gx-missing");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);

		assertEquals("记录不存在", ShadowToast.getTextOfLatestToast());
	}
}
