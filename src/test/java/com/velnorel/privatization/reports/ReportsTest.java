/*
 * Drives the app's screens under Robolectric against the stub server that AppTestBase provides as
 * server, and checks both what the screens show and what server.data holds afterwards. Each test
 * logs in, opens screens from the intents the previous screen queued and fills their views.
 * Robolectric does not pass results between activities, so each finished screen's result code and
 * intent are handed back to its opener with receiveResult. Waits on asynchronous answers go
 * through waitFor with a condition lambda; lambdas that tap before checking repeat the tap on
 * every evaluation. The private find walks view trees for the text-based helpers at the end.
 */
package com.velnorel.privatization.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalSearchActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.approval.SelectApproverActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.common.CustomizeActivity;
import com.velnorel.privatization.activity.common.GoldRewardActivity;
import com.velnorel.privatization.activity.common.LocalFilesActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.customizable.GenericCommentActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.activity.rongcloud.message.TaskAndApprovalMessage;
import com.velnorel.privatization.activity.rongcloud.message.TaskPluginModule;
import com.velnorel.privatization.activity.rongcloud.message.WorkReportMessage;
import com.velnorel.privatization.activity.rongcloud.message.WorkReportMessageProvider;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.multimedia.PhotoView;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * Work reports, approvals, notifications and the chat plug-ins against the stub server, through the
 * screens as the app opens them.
 */
public class ReportsTest extends AppTestBase {

	/**
	 * Ids of the two seeded users the tests pick as approvers or recipients and look up in
	 * server.data; both are also keys of the userGold map read at the end of the reward test.
	 */
	private static final String ADMIN = "027-0000000001";
	private static final String SALES = "027-0000000002";

	/**
	 * The Robolectric application, used to build intents for screens started directly and to grant
	 * runtime permissions.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Answers the screen's last request for a user with the one the picker would return. */
	private static void pickUser(Activity screen, String userId, String name) {
		// Takes the next queued start from the screen, so it must be called right after the tap
		// that opens the picker and before anything else is started; the assertion fails if that
		// start is not the approver picker.
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectApproverActivity.class.getName(), picker.getComponent().getClassName());
		// The result copies the shape of the picker's answer: a JSON array holding one user with
		// userId and displayName under the extra "list"; receiveResult then calls the screen's
		// onActivityResult with RESULT_OK as if the picker had finished.
		Intent chosen = new Intent().putExtra("list",
				"[{\"userId\":\"" + userId + "\",\"displayName\":\"" + name + "\"}]");
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, chosen);
	}

	/**
	 * Scans every Activity record in server.data and returns the first whose content contains the
	 * text, or null when none does; String.valueOf turns a missing content into the text "null",
	 * so a record without content does not throw.
	 */
	private Map<String, Object> freshContaining(String text) {
		for (Map<String, Object> rec : server.data.records("Activity")) {
			if (String.valueOf(rec.get("content")).contains(text)) {
				return rec;
			}
		}
		return null;
	}

	/** The list a home page's menu opens (Work reports, Approvals), the menu added to the home page first. */
	private static MainWorkActivity openMenu(MainGroupActivity home, String label) {
		// The menu is added in the home page's settings before it is tapped, so a fresh login's
		// home page gets the entry; the MainWorkActivity intent is the one that tap queued on the
		// home screen.
		addHomeMenu(home, label);
		tapHomeMenu(home, label);
		return start(MainWorkActivity.class, started(home, MainWorkActivity.class));
	}

	/** A new feed of this type, from the work reports list's add button. */
	private static NewFreshActivity newFresh(MainWorkActivity work, String type) {
		// The add button opens a menu of types and tapAddMenu picks the entry with this label; the
		// form is started from the intent the work list queued, and waitForApproverAnswer runs on
		// it with the type before the form is handed back.
		tapAddMenu(work.findViewById(R.id.fresh_fragment_add_img), type);
		NewFreshActivity form = start(NewFreshActivity.class, started(work, NewFreshActivity.class));
		waitForApproverAnswer(form, type);
		return form;
	}

	// ---- work reports ----

	@Test
	public void aDailyReportIsWrittenListedOpenedAndCommented() {
		MainWorkActivity work = openMenu(start(MainGroupActivity.class, logIn()), "Work reports");
		final NewFreshActivity form = newFresh(work, "Daily report");
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText("Closed the Acme order");
		((EditText) form.findViewById(R.id.dynamic_activity_second_content_et)).setText("Visit Beacon");
		// no approver chosen yet: refused
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		// The refusal is checked three ways: the toast carries the server's text for that key, the
		// form stays open, and no Activity record with the content exists yet.
		assertEquals(server.data.text("pleaseSelectReportApprover", null), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(null, freshContaining("Closed the Acme order"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the save button ignores a tap within a second
		// After the one-second idle the approver row opens the picker, whose answer pickUser
		// supplies; the second save then goes through.
		tap(form.findViewById(R.id.dynamic_activity_answer_user_layout));
		pickUser(form, SALES, "Sam Sales");
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		// The form has finished, but its result reaches nobody unless passed on, so the work list
		// gets the form's code and intent here; the list's reload checked below follows from that.
		shadowOf(work).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		final Map<String, Object> report = freshContaining("Closed the Acme order");
		assertNotNull(report);
		// The stored record is the one the form built: a daily report is saved with freshType "6",
		// the chosen approver's id, and a content that holds both the summary and the plan text.
		assertEquals("6", report.get("freshType"));
		assertEquals(SALES, report.get("reportApprover"));
		assertTrue(report.get("content").toString().contains("Visit Beacon"));
		String reportId = report.get("id").toString();

		// listed among the feeds, first as the newest, and opened from its row
		final ListView list = (ListView) work.findViewById(R.id.fresh_fragment_lv);
		// The newest row sits at adapter position getHeaderViewsCount(), right after the header
		// views; the wait ends once the adapter exists, holds more items than headers, and that
		// first data item's activityId is the new report's id.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
				&& reportId.equals(((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("activityId")), 20000);
		// ListView children are only the rows on screen, so adapter position p is child p -
		// getFirstVisiblePosition(); with the list at the top that is child getHeaderViewsCount().
		tap(list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition())
				.findViewById(R.id.fresh_list_inform_item_click));
		final FreshDetailActivity detail = start(FreshDetailActivity.class, started(work, FreshDetailActivity.class));
		// the like, count and detail answers all fill listData: ready once the report's text is shown
		waitFor(() -> textShown(detail, "Closed the Acme order"), 20000);
		assertFalse(detail.isFinishing());

		// commented, from its comment button once its rights are in
		waitFor(() -> {
			// The lambda taps and then checks the queue, so every evaluation repeats the tap; taps
			// made before the page has its rights leave the queue empty and are simply retried.
			tap(detail.findViewById(R.id.fresh_detail_activity_comment_bg_lay));
			return shadowOf(detail).peekNextStartedActivity() != null;
		}, 20000);
		// The SendCommentActivity intent is kept, because the same intent is the request the page
		// receives the comment's result for.
		Intent commentIntent = started(detail, SendCommentActivity.class);
		final SendCommentActivity comment = start(SendCommentActivity.class, commentIntent);
		((EditText) comment.findViewById(R.id.send_comment_activity_comment_content)).setText("Well done");
		tap(comment.findViewById(R.id.send_comment_activity_save_btn));
		waitFor(comment::isFinishing, 20000);
		shadowOf(detail).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

		// 2010 is the result code this test expects the comment screen to finish with; the
		// server's Comment records are checked after it.
		assertEquals(2010, shadowOf(comment).getResultCode());
		Map<String, Object> saved = Data.find(server.data.records("Comment"), "content", "Well done");
		assertNotNull(saved);
		// The comment is linked to the report through objectId, and the report map fetched before
		// commenting is read again, so the last check depends on that map showing the commentCount
		// the server stored after the comment.
		assertEquals(reportId, saved.get("objectId"));
		assertEquals("1", report.get("commentCount"));
	}

	// ---- approvals ----

	/** The page of the approval of this content, as the approvals list's search finds it. */
	private static ApprovalDetailActivity openApproval(MainWorkActivity work, String content) {
		// The search screen's views are built in code without ids: the content view's first child
		// is a layout whose children are, in order, the query field, the search button and the
		// result list.
		tap(work.findViewById(R.id.approval_fragment_search_img));
		ApprovalSearchActivity search = start(ApprovalSearchActivity.class, started(work, ApprovalSearchActivity.class));
		ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(content);
		tap(form.getChildAt(1));
		ListView found = (ListView) form.getChildAt(2);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0, 20000);
		// The first result is opened, so callers pass a content that only the wanted approval
		// matches.
		tapRow(found, 0);
		ApprovalDetailActivity page = start(ApprovalDetailActivity.class, started(search, ApprovalDetailActivity.class));
		// The detail page counts as ready once some TextView in it contains the approval's
		// content.
		waitFor(() -> textShown(page, content), 20000);
		return page;
	}

	@Test
	public void anApprovalIsSubmittedApprovedWithACommentAndShowsItsHistory() {
		MainWorkActivity work = openMenu(start(MainGroupActivity.class, logIn()), "Approvals");
		tapAddMenu(work.findViewById(R.id.approval_fragment_add_img), "Leave");
		Intent formIntent = started(work, NewApprovalActivity.class);
		final NewApprovalActivity form = start(NewApprovalActivity.class, formIntent);
		findEdit(form).setText("Two days off");
		// clickText matches by substring and takes the first match in depth-first order, so the
		// label must not be part of an earlier view's text.
		clickText(form, LocaleStrings.get("selectApprover"));
		pickUser(form, ADMIN, "Admin");
		clickText(form, LocaleStrings.get("submit"));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// The form's result code and its entityId extra identify the new approval; the record
		// starts unfinished ("0") with the admin user, picked above, as approver.
		assertEquals(1106, shadowOf(form).getResultCode());
		String approvalId = shadowOf(form).getResultIntent().getStringExtra("entityId");
		Map<String, Object> approval = server.data.record("Approval", approvalId);
		assertEquals("0", approval.get("finished"));
		assertEquals(ADMIN, approval.get("approverId"));

		// the approver agrees on its page, with a comment
		final ApprovalDetailActivity detail = openApproval(work, "Two days off");
		// Agreeing opens the decision screen; the comment typed there and its confirm complete the
		// decision.
		clickText(detail, LocaleStrings.get("approval.status.agree"));
		Intent decideIntent = started(detail, SendToNextApproverActivity.class);
		final SendToNextApproverActivity decide = start(SendToNextApproverActivity.class, decideIntent);
		findEdit(decide).setText("Enjoy the days off");
		clickText(decide, LocaleStrings.get("confirm"));
		waitFor(decide::isFinishing, 20000);
		assertEquals(2008, shadowOf(decide).getResultCode());
		// The approval map fetched before the decision is read again; its finished field is "1"
		// once the decision screen has finished.
		assertEquals("1", approval.get("finished"));
		shadowOf(detail).receiveResult(decideIntent, shadowOf(decide).getResultCode(), shadowOf(decide).getResultIntent());

		// its page shows the state and the history with the comment
		waitFor(() -> textShown(detail, "Enjoy the days off") && textShown(detail, LocaleStrings.get("auditAgree")),
				20000);
		assertTrue(textShown(detail, "Two days off"));
	}

	@Test
	public void onlyTheApproverMayDecide() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// The approval is inserted straight into server.data with the sales user as approver, so
		// the logged-in admin is not its approver.
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("content", "Expense for the fair");
		values.put("finished", "0");
		values.put("approverId", SALES);
		server.data.insert("Approval", values);

		// Sam Sales decides it: Admin's page of it, waiting, offers no decision
		ApprovalDetailActivity page = openApproval(openMenu(home, "Approvals"), "Expense for the fair");
		// The waiting status is shown without the agree or refuse labels, and the inserted values
		// still hold finished "0".
		assertTrue(textShown(page, LocaleStrings.get("toBeAudited")));
		assertFalse(textShown(page, LocaleStrings.get("approval.status.agree")));
		assertFalse(textShown(page, LocaleStrings.get("approval.status.refuse")));
		assertEquals("0", values.get("finished"));
	}

	// ---- notifications ----

	@Test
	public void notificationsAreListedAndOneOpensItsRecord() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		// The home page fills its modules from the server, so the Work notices entry is waited
		// for; its label's parent is tapped, being the row that takes the click.
		waitFor(() -> textShown(home, "Work notices"), 20000);
		tap((View) find(home.getWindow().getDecorView(), TextView.class, "Work notices").getParent());
		final MyMessageActivity host = start(MyMessageActivity.class, shadowOf(home).getNextStartedActivity());
		// MyMessageActivity's list is the first child of its content view, which has no id to find
		// it by.
		final XListView list = (XListView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		// The seed holds three notifications; the adapter count also includes the list's header
		// and footer views, so the wait is for exactly 3 plus both.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 + list.getHeaderViewsCount()
				+ list.getFooterViewsCount(), 10000);

		// the first row (after the list's header) is the newest: the comment on a follow-up
		tapRow(list, 1);
		waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 10000);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(EventViewGraphActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("004-00000000-0000-0000-0000-000000000001", opened.getStringExtra("activityId"));
		// Opening the notification marks it read on the server: its entry with msgId msg-0001 in
		// the notifications list then has unRead false.
		assertEquals(Boolean.FALSE, Data.find(server.data.list("notifications"), "msgId", "msg-0001").get("unRead"));
	}

	// ---- chat plug-ins ----

	/** A chat screen with its input bar, in a private conversation with the sales user. */
	private static RongExtension chatWithSales(FragmentActivity chat) {
		// The extension is built on the chat activity and given a private conversation whose
		// target id is the one the sent message is later checked against.
		RongExtension extension = new RongExtension(chat);
		extension.setConversation(Conversation.ConversationType.PRIVATE, "0000000002");
		return extension;
	}

	@Test
	public void theTaskPluginOpensTheNewTaskAndSendsTheCreatedTask() {
		logIn();
		// A plain FragmentActivity hosts the chat; the plug-in's click receives an empty Fragment
		// added with commitNow, which commits synchronously, so the fragment is attached before
		// onClick runs.
		FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment conversation = new Fragment();
		chat.getSupportFragmentManager().beginTransaction().add(conversation, "conversation").commitNow();
		RongExtension extension = chatWithSales(chat);
		TaskPluginModule plugin = new TaskPluginModule(RongContext.getInstance());

		plugin.onClick(conversation, extension);
		Intent opened = shadowOf(chat).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
		// The task screen is opened for system type 4 with the conversation's other user as
		// principal.
		assertEquals(4, opened.getIntExtra("systemTypeCode", 0));
		assertEquals("027-0000000002", opened.getStringExtra("principalId"));

		// the task was created; the plug-in sends it into the conversation
		RongIM.getInstance().setCurrentConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
		// sent is read live: its size before the result is kept, and the wait ends when a message
		// has been added to it.
		final List<Message> sent = RongIM.getInstance().getSentMessages();
		int before = sent.size();
		// The result carries what a saved task form returns: the new entity's id, its system type
		// and its text; the plug-in builds the chat message from these extras.
		plugin.onActivityResult(20, 1106, new Intent().putExtra("entityId", "004-new-task").putExtra("systemType", 4)
				.putExtra("message", "Send the quote"));
		waitFor(() -> sent.size() > before, 10000);
		RongIM.getInstance().setCurrentConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);

		// The newest sent message must target the conversation's user and carry a
		// TaskAndApprovalMessage with the entity id and text from the result; for a task
		// isApproval is the string "false".
		Message message = sent.get(sent.size() - 1);
		assertEquals("0000000002", message.getTargetId());
		TaskAndApprovalMessage task = (TaskAndApprovalMessage) message.getContent();
		assertEquals("004-new-task", task.getEntityId());
		assertEquals("Send the quote", task.getContent());
		assertEquals("false", task.getIsApproval());
	}

	@Test
	public void aReceivedWorkReportIsShownWithItsSummaryAndPlan() {
		logIn();
		FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The provider is used as the chat list would use it: newView inflates the item with no
		// parent, and bindView fills it for position 0 from the message content and its wrapping
		// UIMessage.
		WorkReportMessageProvider provider = new WorkReportMessageProvider();
		// The third argument is the JSON whose sumUp and plan texts the item displays.
		WorkReportMessage report = WorkReportMessage.obtain("014-x", "4",
				"{\"sumUp\":\"Two orders\",\"plan\":\"Three visits\"}");
		View item = provider.newView(chat, null);
		provider.bindView(item, 0, report,
				UIMessage.obtain(Message.obtain("0000000002", Conversation.ConversationType.PRIVATE, report)));

		String shown = ((TextView) item.findViewById(R.id.rong_event_approval_message_content)).getText().toString();
		// Expected texts go through the provider's own toFullWidth, so the assertions match the
		// width conversion the item applies; the shown content starts with the converted
		// week-summary label.
		assertTrue(shown.contains(WorkReportMessageProvider.toFullWidth("Two orders")));
		assertTrue(shown.contains(WorkReportMessageProvider.toFullWidth("Three visits")));
		assertTrue(shown.startsWith(WorkReportMessageProvider.toFullWidth(LocaleStrings.getString("summaryThisWeek"))));
	}

	// ---- gold rewards ----

	/** The gold-reward screen the page opened, its amount typed and confirmed. */
	private static GoldRewardActivity offerGold(Intent opened, String amount) {
		// The page's intent must name the reward screen; the screen is started from it, its first
		// Button must read Confirm, the amount goes into its first EditText and the confirm label
		// is tapped.
		assertEquals(GoldRewardActivity.class.getName(), opened.getComponent().getClassName());
		GoldRewardActivity reward = start(GoldRewardActivity.class, opened);
		assertEquals("Confirm", ((TextView) find(reward.getWindow().getDecorView(), Button.class, null)).getText().toString());
		findEdit(reward).setText(amount);
		clickText(reward, LocaleStrings.get("confirm"));
		// The screen is returned without waiting: a refused amount leaves it open and an accepted
		// one finishes it, which callers check.
		return reward;
	}

	@Test
	public void aRewardIsOfferedWithAQuestionAndGivenOnAReportFromThePoolFirst() {
		// the admin's daily report goes to Sam Sales, whose role has a pool of 200 and who holds 120 gold
		NewFreshActivity daily = newFresh(openMenu(start(MainGroupActivity.class, logIn()), "Work reports"), "Daily report");
		((EditText) daily.findViewById(R.id.dynamic_activity_first_content_et)).setText("Signed Fjord Shipping");
		tap(daily.findViewById(R.id.dynamic_activity_answer_user_layout));
		pickUser(daily, SALES, "Sam Sales");
		tap(daily.findViewById(R.id.dynamic_activity_save_btn));
		// The report's id is read from server.data once the form has finished; the sales user
		// later finds the report through its work notice.
		waitFor(daily::isFinishing, 10000);
		String reportId = freshContaining("Signed Fjord Shipping").get("id").toString();

		// The second part logs in as the sales user through the login screen; the home page is
		// started from the intent the login queues once accepted.
		MyLoginActivity login = openLoginScreen();
		submitLogin(login, "13800000002", "sales123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		MainGroupActivity home = start(MainGroupActivity.class, shadowOf(login).getNextStartedActivity());

		// a question offered with 250 gold: 400 is more than pool and gold hold, refused
		// (started as is: the sales role has no Work reports menu, nor any other way in to a new question)
		NewFreshActivity ask = start(NewFreshActivity.class,
				new Intent(app(), NewFreshActivity.class).putExtra("dynamic_type", 1));
		// Earlier queued starts are dropped, so the peek below sees only what the reward row's tap
		// starts.
		shadowOf(ask).clearNextStartedActivities();
		waitFor(() -> {
			tap(ask.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout));
			return shadowOf(ask).peekNextStartedActivity() != null;
		}, 10000);
		Intent offerIntent = shadowOf(ask).getNextStartedActivity();
		// With a pool of 200 and 120 gold, at most 200 + 120 = 320 can be offered, so 400 is
		// refused: the toast carries the server's text and the screen stays open.
		GoldRewardActivity offer = offerGold(offerIntent, "400");
		assertEquals(server.data.text("currentUserHasInsufficientGoldCoins", null), ShadowToast.getTextOfLatestToast());
		assertFalse(offer.isFinishing());
		findEdit(offer).setText("250");
		clickText(offer, LocaleStrings.get("confirm"));
		// 250 is accepted and taken from the pool first: 200 from the pool and the remaining 50
		// from the user's gold, as the two extras show; the question form gets that result and
		// shows 250.
		assertEquals(5002, shadowOf(offer).getResultCode());
		assertEquals(200, shadowOf(offer).getResultIntent().getIntExtra("costPoolValue", 0));
		assertEquals(50, shadowOf(offer).getResultIntent().getIntExtra("costUserValue", 0));
		shadowOf(ask).receiveResult(offerIntent, 5002, shadowOf(offer).getResultIntent());
		assertEquals("250", ((TextView) ask.findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate))
				.getText().toString());
		((EditText) ask.findViewById(R.id.dynamic_activity_first_content_et)).setText("Who buys for Fjord?");
		tap(ask.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(ask::isFinishing, 10000);
		// The saved question keeps the reward as askRewardValue "250".
		assertEquals("250", freshContaining("Who buys for Fjord?").get("askRewardValue"));

		// the report, from its work notice: 250 gold given on its reward tab
		waitFor(() -> textShown(home, "Work notices"), 20000);
		shadowOf(home).clearNextStartedActivities();
		tap((View) find(home.getWindow().getDecorView(), TextView.class, "Work notices").getParent());
		MyMessageActivity messages = start(MyMessageActivity.class, shadowOf(home).getNextStartedActivity());
		XListView notices = (XListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
		// A one-element array lets the lambda record the index; each pass scans every item and
		// keeps the last notice whose relatedId is the report's id, so -1 means none has arrived
		// yet.
		int[] notice = { -1 };
		waitFor(() -> {
			for (int i = 0; notices.getAdapter() != null && i < notices.getAdapter().getCount(); i++) {
				Object n = notices.getAdapter().getItem(i);
				notice[0] = n instanceof MessageNotifyEntityItem
						&& reportId.equals(((MessageNotifyEntityItem) n).getRelatedId()) ? i : notice[0];
			}
			return notice[0] >= 0;
		}, 10000);
		tapRow(notices, notice[0]);
		waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null, 10000);
		FreshDetailActivity page = start(FreshDetailActivity.class, shadowOf(messages).getNextStartedActivity());
		// its text and its author, the admin
		TextView author = (TextView) page.findViewById(R.id.fresh_detail_activity_tvOwningUser);
		waitFor(() -> textShown(page, "Signed Fjord Shipping") && "Admin".equals(author.getText().toString()), 20000);
		// The reward tab is opened first; its give button is then waited for until shown, and
		// tapped.
		tap(page.findViewById(R.id.fresh_detail_activity_reward_lay));
		View give = page.findViewById(R.id.fresh_detail_activity_gold_reward);
		waitFor(give::isShown, 10000);
		tap(give);
		Intent giveIntent = shadowOf(page).getNextStartedActivity();
		GoldRewardActivity reward = offerGold(giveIntent, "250");
		// The reward screen names the report's author as the one receiving it.
		assertTrue(textShown(reward, "Admin"));
		waitFor(reward::isFinishing, 10000);
		shadowOf(page).receiveResult(giveIntent, shadowOf(reward).getResultCode(), shadowOf(reward).getResultIntent());
		// the row names the giver; the count comes from a request of its own
		TextView rewardCount = (TextView) page.findViewById(R.id.fresh_detail_activity_rewardCount);
		waitFor(() -> textShown(page, "Sam Sales  +250") && "1".equals(rewardCount.getText().toString()), 20000);
		// userGold maps user ids to gold: the sales user ends with 120 - 50 = 70, since only 50 of
		// the 250 came from their own gold, and the admin's count reads 750 after receiving the
		// reward.
		Map<String, Object> gold = server.data.map("userGold");
		assertEquals("70", String.valueOf(gold.get(SALES)));
		assertEquals("750", String.valueOf(gold.get(ADMIN)));
		// The reward record created by the sales user points at the report through activityId.
		assertEquals(reportId, Data.find(server.data.list("goldRewards"), "createdBy", SALES).get("activityId"));
	}

	// ---- a photo taken for a comment ----

	@Test
	public void aPhotoTakenForACommentIsShownAndSentWithIt() throws Exception {
		// a shipment's page, from the home page's module, and its comments; the camera takes a photo
		GenericCommentActivity comments = openShipmentComments();
		// The photo button opens a popup; its take-picture entry queues a camera intent.
		tap(comments.findViewById(R.id.generic_comment_list_item_activity_photo_img));
		tapPopupItem(LocaleStrings.get("takePictureAndUpload"));
		Intent camera = shadowOf(comments).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera, another app, is handed a content Uri and writes the photo through it
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", photo.getScheme());
		try (OutputStream out = comments.getContentResolver().openOutputStream(photo)) {
			// A 40×30 RGB image written as JPEG; its width 40 is checked on the viewer.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		shadowOf(comments).receiveResult(camera, Activity.RESULT_OK, null);

		// the viewer shows it; kept as the original and done
		Intent viewerIntent = shadowOf(comments).getNextStartedActivity();
		EventBigImgsActivity viewer = start(EventBigImgsActivity.class, viewerIntent);
		ImageView shown = (ImageView) find(viewer.getWindow().getDecorView(), ImageView.class, null);
		assertEquals(40, shown.getDrawable().getIntrinsicWidth());
		// The original-image checkbox is found by its label and ticked before Complete; the viewer
		// finishes with 1114, handed back to the comment screen with its result intent.
		tap(find(viewer.getWindow().getDecorView(), CheckBox.class, LocaleStrings.get("originalImage")));
		clickText(viewer, LocaleStrings.get("btnComplete"));
		assertEquals(1114, shadowOf(viewer).getResultCode());
		shadowOf(comments).receiveResult(viewerIntent, 1114, shadowOf(viewer).getResultIntent());
		ViewGroup photos = (ViewGroup) comments.findViewById(R.id.generic_comment_list_item_activity_photo_container_layout);
		// The accepted photo becomes one child of the comment's photo container.
		waitFor(() -> photos.getChildCount() == 1, 10000);

		findEdit(comments).setText("Loaded, see the photo");
		tap(comments.findViewById(R.id.generic_comment_list_item_activity_save_btn));
		waitFor(() -> Data.find(server.data.records("Comment"), "content", "Loaded, see the photo") != null, 10000);
		// The uploaded photo keeps the name from the Uri: the comment's photoFileUrl contains the
		// Uri's last path segment.
		assertTrue(String.valueOf(Data.find(server.data.records("Comment"), "content", "Loaded, see the photo")
				.get("photoFileUrl")).contains(photo.getLastPathSegment()));
	}

	/** A shipment's page, from the home page's module, and its comment screen. */
	private static GenericCommentActivity openShipmentComments() {
		// Logs in, waits for the home page's Shipments module and taps its row, the label's
		// parent.
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		waitFor(() -> textShown(home, "Shipments"), 20000);
		tap((View) find(home.getWindow().getDecorView(), TextView.class, "Shipments").getParent());
		CustomizeActivity module = start(CustomizeActivity.class, shadowOf(home).getNextStartedActivity());
		ListView records = (ListView) module.findViewById(R.id.customizable_list_fgmt_xlistview);
		waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() > records.getHeaderViewsCount()
				+ records.getFooterViewsCount(), 20000);
		// Opens the first record, at the adapter position right after the header views.
		tapRow(records, records.getHeaderViewsCount());
		GenericHomePageActivity page = start(GenericHomePageActivity.class, shadowOf(module).getNextStartedActivity());
		waitFor(() -> textShown(page, LocaleStrings.get("comment")), 20000);
		tap((View) find(page.getWindow().getDecorView(), TextView.class, LocaleStrings.get("comment")).getParent());
		// Storage and camera permissions are granted before the comment screen starts, so the
		// screen finds them granted.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		return start(GenericCommentActivity.class, shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void aPhotoDeletedFromARecordsCommentIsNotSentAndTheOtherIs() throws Exception {
		GenericCommentActivity comments = openShipmentComments();
		// Two temporary 40×30 JPEG files for the simulated phone-photos picker to return.
		File crate = File.createTempFile("crate", ".jpg");
		File shelf = File.createTempFile("shelf", ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", crate);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shelf);
		tap(comments.findViewById(R.id.generic_comment_list_item_activity_photo_img));
		tapPopupItem(LocaleStrings.get("uploadMobilePhonePhotos"));
		Intent picker = shadowOf(comments).getNextStartedActivity();
		// The picker's answer is simulated with result code 1112 and a "files" list holding both
		// absolute paths.
		shadowOf(comments).receiveResult(picker, 1112, new Intent().putStringArrayListExtra("files",
				new java.util.ArrayList<String>(List.of(crate.getAbsolutePath(), shelf.getAbsolutePath()))));
		ViewGroup photos = (ViewGroup) comments.findViewById(R.id.generic_comment_list_item_activity_photo_container_layout);
		waitFor(() -> photos.getChildCount() == 2, 20000);

		// the first, deleted by a long press on it
		String deleted = ((PhotoView) photos.getChildAt(0)).getImageUrl();
		String kept = ((PhotoView) photos.getChildAt(1)).getImageUrl();
		photos.getChildAt(0).performLongClick();
		assertEquals(1, photos.getChildCount());
		findEdit(comments).setText("Crates, see the photo");
		tap(comments.findViewById(R.id.generic_comment_list_item_activity_save_btn));
		waitFor(() -> Data.find(server.data.records("Comment"), "content", "Crates, see the photo") != null, 10000);
		String sent = String.valueOf(Data.find(server.data.records("Comment"), "content", "Crates, see the photo").get("photoFileUrl"));
		// The sent value is the assertion's message, so a failure shows what was uploaded.
		assertTrue(sent, sent.contains(kept) && !sent.contains(deleted));
	}

	@Test
	public void anAttachmentDeletedWhileItUploadsIsNotSentAndTheOtherIs() throws Exception {
		GenericCommentActivity comments = openShipmentComments();
		// A small text file and a 2 MiB file of zeros, whose upload lasts long enough for it to be
		// deleted while still in progress.
		File list = File.createTempFile("list", ".txt");
		File plan = File.createTempFile("plan", ".txt");
		java.nio.file.Files.write(list.toPath(), "Crates 12".getBytes());
		java.nio.file.Files.write(plan.toPath(), new byte[2 * 1024 * 1024]);
		// Each file is attached the same way: the attachment button queues LocalFilesActivity,
		// whose answer, code 1004, carries the chosen path under "filepath".
		for (File file : new File[] { list, plan }) {
			tap(comments.findViewById(R.id.generic_comment_list_item_activity_attachment_img));
			shadowOf(comments).receiveResult(started(comments, LocalFilesActivity.class), 1004,
					new Intent().putExtra("filepath", file.getAbsolutePath()));
		}
		// the plan, deleted at once, while it uploads
		ViewGroup attachments = (ViewGroup) comments.findViewById(R.id.generic_comment_list_item_activity_attach_container_layout);
		// The second attachment row's remove label is tapped, and its view leaves the container at
		// once.
		tap(find(attachments.getChildAt(1), TextView.class, "\u00d7"));
		assertEquals(1, attachments.getChildCount());
		// Three seconds of wall-clock time pass before saving, so an upload still running has time
		// to come back; waitFor's limit of 10000 is above the 3000 waited.
		long later = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > later, 10000);
		findEdit(comments).setText("The crate list");
		tap(comments.findViewById(R.id.generic_comment_list_item_activity_save_btn));
		waitFor(() -> Data.find(server.data.records("Comment"), "content", "The crate list") != null, 10000);
		String sent = String.valueOf(Data.find(server.data.records("Comment"), "content", "The crate list").get("attachmentFileUrl"));
		// The attachment list sent with the comment names the small file and not the deleted large
		// one.
		assertTrue(sent, sent.contains(list.getName()) && !sent.contains(plan.getName()));
	}

	// ---- helpers for the screens built in code ----

	private static EditText findEdit(Activity screen) {
		// The first EditText in the window, in depth-first order.
		return (EditText) find(screen.getWindow().getDecorView(), EditText.class, null);
	}

	private static void clickText(Activity screen, String text) {
		// Matches by substring, the first in depth-first order; the assertion names the missing
		// text when nothing matches.
		View view = find(screen.getWindow().getDecorView(), TextView.class, text);
		assertNotNull("no view with text " + text, view);
		tap(view);
	}

	/**
	 * True when any TextView in the window, Buttons and EditTexts included as TextView subclasses,
	 * contains the text.
	 */
	private static boolean textShown(Activity screen, String text) {
		return find(screen.getWindow().getDecorView(), TextView.class, text) != null;
	}

	/**
	 * Depth-first, pre-order search: the view itself is tested before its children and the first
	 * match is returned. A non-null textPart casts the view to TextView, so type must then be
	 * TextView or a subclass; a null textPart matches any view of the type.
	 */
	private static View find(View view, Class<?> type, String textPart) {
		if (type.isInstance(view) && (textPart == null
				|| ((TextView) view).getText().toString().contains(textPart))) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), type, textPart);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when neither the view nor any descendant matches; callers that tap the result rely
		// on a match existing.
		return null;
	}
}
