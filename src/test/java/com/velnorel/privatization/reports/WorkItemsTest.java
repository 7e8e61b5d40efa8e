/*
 * Runs task, follow-up, work report, vote, notice and approval flows from log-in under Robolectric
 * against AppTestBase's stub server, then checks both the screens and the records in server.data.
 * Screens are started from the intents their openers queued, and results go back with
 * receiveResult, as Robolectric does not pass them between activities. Some forms are built with
 * ActivityController so they can be paused, stopped and destroyed after finishing. Waits go
 * through waitFor with a lambda, and lambdas that tap before checking repeat the tap on every
 * evaluation for buttons that do nothing until rights arrive. The private helpers find items by
 * adapter position, views by exact text or hint, and the next queued screen.
 */
package com.velnorel.privatization.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.CRMActivity;
import com.velnorel.privatization.activity.common.GoldRewardActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalSearchActivity;
import com.velnorel.privatization.activity.crm.approval.NewApprovalActivity;
import com.velnorel.privatization.activity.crm.approval.SendCommentActivity;
import com.velnorel.privatization.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshEditActivity;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventEditActivity;
import com.velnorel.privatization.activity.crm.event.EventImgFileListActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.HorizontalListView;
import com.velnorel.stubserver.CrmStubServer;
import com.velnorel.stubserver.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/** Tasks, follow-ups deleted from their list, the work reports menu, and the approvers of approvals and reports, each from log-in. */
public class WorkItemsTest extends AppTestBase {

	/**
	 * Content of a seeded task, matched by equality against each row's content field.
	 */
	private static final String ACME_TASK = "Prepare the quote for Acme";
	/**
	 * Id of a seeded work report, matched against rows' activityId and notices' relatedId.
	 */
	private static final String REPORT = "014-00000000-0000-0000-0000-000000000001";

	/** Adds the home menu with this label in the home page's settings, taps it and starts the screen it opens. */
	private static MainWorkActivity openMenu(String label) {
		// Logs in afresh and opens the menu from a new home page.
		return openMenu(start(MainGroupActivity.class, logIn()), label);
	}

	private static MainWorkActivity openMenu(MainGroupActivity home, String label) {
		addHomeMenu(home, label);
		// The added menu is expected at position 0 of the home page's grid; the screen is started
		// from the next intent the home page queued.
		tapRow((GridView) home.findViewById(R.id.home_page_individualization_layout_gridview), 0);
		return start(MainWorkActivity.class, shadowOf(home).getNextStartedActivity());
	}

	/** The position of the first item of the list that matches, once the list has one. */
	private static int position(ListView list, Predicate<Object> match) {
		// A one-element array lets the lambda hand out the index it found; it keeps its initial 0
		// until a match is recorded.
		int[] found = new int[1];
		waitFor(() -> {
			// Each evaluation rescans from 0 and stops at the first match; null items are skipped
			// before the predicate sees them.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) != null && match.test(list.getAdapter().getItem(i))) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, 20000);
		return found[0];
	}

	private static Predicate<Object> content(String text) {
		// Matches rows that are maps whose content equals the text exactly; a row of another type
		// makes the cast throw.
		return row -> text.equals(((Map<?, ?>) row).get("content"));
	}

	/** The first view under root showing exactly this text, or null. */
	private static View viewWithText(View root, String text) {
		// An exact, whole-text match: a longer text holding this one does not count.
		return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** The form's row that this label names, as a finger finds it. */
	private static View rowLabelled(Activity form, String label) {
		// The label's parent is returned because the row around the label takes the tap; a missing
		// label makes this throw.
		return (View) viewWithText(form.getWindow().getDecorView(), label).getParent();
	}

	/** The follow-up and task forms bind the reminder service; Android would hand them the service's binder. */
	private static void bindReminderService() {
		// A real ReminderService is created and its binder registered with the shadow application,
		// so bindService from the forms connects to it.
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ReminderService.class), service.onBind(new Intent()));
	}

	@Test
	public void aTaskMadeInTheTaskListIsListedAndAnAccountsTaskTabListsItsTasks() {
		bindReminderService();
		MainWorkActivity work = openMenu("Tasks");
		// Each evaluation taps add and checks the queue, so the tap is repeated until the list
		// answers it with a started screen.
		waitFor(() -> {
			tap(work.findViewById(R.id.event_list_inform_add_img));
			return shadowOf(work).peekNextStartedActivity() != null;
		}, 20000);
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		EventActivity form = start(EventActivity.class, formIntent);
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText("Ship the samples");
		tap(form.findViewById(R.id.event_activity_principal_content));
		// The principal picker's answer is simulated: RESULT_OK and a JSON list with the sales
		// user.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000002\",\"displayName\":\"Sam Sales\"}]"));
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		// The form's result goes back to the task list so it reloads with the new task.
		shadowOf(work).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// the open tasks: the new one and the seed's one on Acme, whose account page lists it on its Task tab
		ListView tasks = (ListView) work.findViewById(R.id.event_list_information_lv);
		int shipped = position(tasks, content("Ship the samples"));
		// its page names the person in charge
		tap(tasks.getChildAt(shipped - tasks.getFirstVisiblePosition()).findViewById(R.id.event_list_inform_tvContent));
		EventViewGraphActivity page = start(EventViewGraphActivity.class, started(work, EventViewGraphActivity.class));
		TextView principal = (TextView) page.findViewById(R.id.event_phone_tvPrincipalId);
		waitFor(() -> "Sam Sales".equals(principal.getText().toString()), 20000);
		int acme = position(tasks, content(ACME_TASK));
		tasks.setSelection(acme); // scrolled to, as a finger does
		// Idling the main looper lets the list lay out after setSelection, so the scrolled-to row
		// exists as a child.
		shadowOf(Looper.getMainLooper()).idle();
		// The row's account field opens that account's home page.
		tap(tasks.getChildAt(acme - tasks.getFirstVisiblePosition()).findViewById(R.id.event_list_inform_tvAccountId));
		AccountHomePageActivity account = start(AccountHomePageActivity.class, shadowOf(work).getNextStartedActivity());
		HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		ViewGroup body = (ViewGroup) account.findViewById(R.id.account_home_page_activity_viewpager_layout);
		// the page is ready (its loading dialog gone) once the account's details are shown: only then the Task tab
		waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() > 1 && body.getChildCount() > 0, 20000);
		// Taps the second child of the tab strip's first child, taken here as the Task tab.
		tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
		// The tab's list exists once its content is in; position then waits for the seeded task in
		// it.
		waitFor(() -> account.findViewById(R.id.account_contact_content_lv) != null, 20000);
		position((ListView) account.findViewById(R.id.account_contact_content_lv), content(ACME_TASK));
	}

	@Test
	public void aTaskCompletedFromTheTaskListLeavesItsOpenTasks() {
		bindReminderService();
		MainWorkActivity work = openMenu("Tasks");
		ListView tasks = (ListView) work.findViewById(R.id.event_list_information_lv);
		waitFor(() -> tasks.getAdapter() != null, 20000); // the done tasks, none
		// The title tap changes which tasks the list shows; the seeded task is then looked for in
		// it.
		tap(work.findViewById(R.id.event_list_information_title_memo));
		int acme = position(tasks, content(ACME_TASK));
		// its box ticks once the list knows the user's rights
		waitFor(() -> {
			// Ticking the status box opens the edit form; it is tapped again on each evaluation
			// until a screen is queued.
			tap(tasks.getChildAt(acme - tasks.getFirstVisiblePosition()).findViewById(R.id.event_list_infrom_status_img));
			return shadowOf(work).peekNextStartedActivity() != null;
		}, 20000);
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		EventEditActivity form = start(EventEditActivity.class, formIntent);
		// The form is ready once it shows the task's content; the principal is checked before
		// saving.
		waitFor(() -> ACME_TASK.equals(((TextView) form.findViewById(R.id.event_activity_content_et)).getText().toString()), 20000);
		assertEquals("Sam Sales", ((TextView) form.findViewById(R.id.event_activity_principal_content)).getText().toString());
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// the open tasks reloaded: none left
		waitFor(() -> tasks.getAdapter().getCount() == tasks.getHeaderViewsCount() + tasks.getFooterViewsCount(), 20000);
		Map<String, Object> task = server.data.record("Activity", "004-00000000-0000-0000-0000-000000000003");
		// The seeded task with this id is stored finished ("1"), its principal unchanged.
		assertEquals(Arrays.asList("1", "027-0000000002"), Arrays.asList(task.get("finished"), task.get("principalId")));
	}

	@Test
	public void aFollowUpDeletedOnItsPageLeavesTheFollowUpList() {
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		ListView list = (ListView) work.findViewById(R.id.event_list_information_lv);
		int visit = position(list, content("Visit Beacon's new plant"));
		tap(list.getChildAt(visit - list.getFirstVisiblePosition()).findViewById(R.id.event_list_inform_tvContent));
		Intent pageIntent = started(work, EventViewGraphActivity.class);
		EventViewGraphActivity page = start(EventViewGraphActivity.class, pageIntent);
		// the page asks to confirm once it knows the user's rights
		waitFor(() -> {
			tap(page.findViewById(R.id.event_viewgraph_more_bg_lay));
			tapPopupItem(LocaleStrings.get("delete"));
			return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		}, 20000);
		// Confirming the deletion finishes the page, whose result goes back to the list.
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(page::isFinishing, 20000);
		shadowOf(work).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

		// The list reloads without the row, and the record with this id is gone from server.data.
		waitFor(() -> viewWithText(list, "Visit Beacon's new plant") == null, 20000);
		assertEquals(null, server.data.record("Activity", "004-00000000-0000-0000-0000-000000000002"));
	}

	/** A visit written at this place with this tag from the follow-up list's new button, saved, its result back in the list, and closed. */
	private static void visitAt(MainWorkActivity work, String content, String address, double latitude, double longitude, String tag) {
		// The fix is set before the form is built, so the form finds it when it starts.
		locatedAt(address, latitude, longitude);
		// The form comes as an ActivityController so it can be taken through pause, stop and
		// destroy at the end.
		ActivityController<EventActivity> opened = newFollowUpForm(work, "Visit");
		EventActivity form = opened.get();
		TextView place = (TextView) form.findViewById(R.id.event_activity_select_position);
		waitFor(() -> address.equals(place.getText().toString()), 20000); // a visit locates at once
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
		// The tag button is looked up in the form's bottom toolbar.
		tagWith(form, form.findViewById(R.id.event_activity_bottom_tool_bar), tag);
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		// The form's own launch intent is the request the list gets the result for.
		shadowOf(work).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		opened.pause().stop().destroy(); // as Android does with a finished screen
	}

	/** Taps the form's toolbar tag button; on the tag screen types this tag, adds it and confirms. */
	private static void tagWith(Activity form, View toolbar, String tag) {
		// The toolbar's tag button is found by its view tag "tag"; started() then takes the tag
		// screen's intent, passing over starts with no component.
		tap(toolbar.findViewWithTag("tag"));
		Intent tagIntent = started(form);
		SelectTagActivity pick = start(SelectTagActivity.class, tagIntent);
		// The tag screen is ready once its all-tags list has an adapter; the typed tag is added
		// and the choice confirmed.
		waitFor(() -> ((ListView) pick.findViewById(R.id.select_tag_activity_all_tag_listview)).getAdapter() != null, 20000);
		((EditText) pick.findViewById(R.id.select_tag_activity_add_tag_edittext)).setText(tag);
		tap(pick.findViewById(R.id.select_tag_activity_add_tag_btn));
		tap(pick.findViewById(R.id.select_tag_activity_comfirm_btn));
		waitFor(pick::isFinishing, 20000);
		// The tag screen's result returns to the form, which then shows the tag.
		shadowOf(form).receiveResult(tagIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
	}

	/** The row of the list's first item that matches, scrolled to as a finger does. */
	private static View row(ListView list, Predicate<Object> match) {
		// After setSelection the row is waited for as a child, since the list lays out
		// asynchronously; it is then fetched at the same child index.
		int at = position(list, match);
		list.setSelection(at);
		waitFor(() -> list.getChildAt(at - list.getFirstVisiblePosition()) != null, 20000);
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	/**
	 * Text of the TextView with this id inside a row; the id must name a TextView there.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void followUpRowsShowTheirPlaceAndTagsAndTheirPlaceOpensTheMapThere() {
		bindReminderService();
		MainWorkActivity work = openFollowUps(start(MainGroupActivity.class, logIn()));
		// Coordinates are passed as latitude, longitude, the order visitAt hands them to
		// locatedAt; the map check expects them back as "latitude,longitude".
		visitAt(work, "Visited Fjord's dock", "1 Bund Road", 31.23, 121.47, "Harbour");
		visitAt(work, "Visited Beacon's depot", "88 Century Avenue", 31.24, 121.51, "Depot");
		ListView list = (ListView) work.findViewById(R.id.event_list_information_lv);
		// the latest first: once it is listed, the list's reload after it has come (the rows may move)
		for (String[] visit : new String[][] { { "Visited Beacon's depot", "88 Century Avenue", "Depot", "31.24,121.51" },
				{ "Visited Fjord's dock", "1 Bund Road", "Harbour", "31.23,121.47" } }) {
			// Each visit's row is looked up afresh by its content, so rows that move between
			// checks are still found.
			View row = row(list, content(visit[0]));
			assertEquals(visit[1], text(row, R.id.event_list_inform_tvLocation));
			assertEquals(visit[2], text(row, R.id.event_list_inform_tvTags));
			// The value mapOf gives for the row's place view must be latitude then longitude, for
			// example 31.24,121.51 for the second visit.
			assertEquals(visit[3], mapOf(work, row.findViewById(R.id.event_list_inform_visit_lay)));
		}
	}

	@Test
	public void theWorkReportsMenuListsTheReports() {
		MainWorkActivity work = openMenu("Work reports");
		// The seeded report must appear among the rows; position's wait is the whole check, ended
		// by a row whose activityId is REPORT.
		position((ListView) work.findViewById(R.id.fresh_fragment_lv),
				row -> row != null && REPORT.equals(((Map<?, ?>) row).get("activityId")));
	}

	@Test
	public void theApproverApprovesOnTheApprovalsPage() {
		MainWorkActivity work = openMenu("Approvals");
		// The search screen's form is the content view's first child, with the query, the button
		// and the results as children 0, 1 and 2.
		tap(work.findViewById(R.id.approval_fragment_search_img));
		ApprovalSearchActivity search = start(ApprovalSearchActivity.class, shadowOf(work).getNextStartedActivity());
		ViewGroup form = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText("Leave");
		tap(form.getChildAt(1));
		ListView found = (ListView) form.getChildAt(2);
		// Search results are matched by equality with the content string itself.
		tapRow(found, position(found, "Leave on Friday for a family matter"::equals));

		ApprovalDetailActivity page = start(ApprovalDetailActivity.class, shadowOf(search).getNextStartedActivity());
		View shown = page.getWindow().getDecorView();
		// ready once both answers are in: the decision buttons and the audit history (content, fields, status, history, actions)
		ViewGroup history = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0)).getChildAt(3);
		// Both the refuse label and at least one history entry must be shown before agreeing.
		waitFor(() -> viewWithText(shown, LocaleStrings.get("approval.status.refuse")) != null
				&& history.getChildCount() > 0, 20000);
		tap(viewWithText(shown, LocaleStrings.get("approval.status.agree")));
		Intent decideIntent = shadowOf(page).getNextStartedActivity();
		SendToNextApproverActivity decide = start(SendToNextApproverActivity.class, decideIntent);
		tap(viewWithText(decide.getWindow().getDecorView(), "Confirm")); // its button, labelled from the language data
		waitFor(decide::isFinishing, 20000);
		// The result goes back to the page so it reloads; the agreed label then appears and the
		// seeded approval is stored finished "1".
		shadowOf(page).receiveResult(decideIntent, shadowOf(decide).getResultCode(), shadowOf(decide).getResultIntent());
		waitFor(() -> viewWithText(shown, LocaleStrings.get("auditAgree")) != null, 20000);
		assertEquals("1", server.data.record("Approval", "011-00000000-0000-0000-0000-000000000001").get("finished"));
	}

	/** The report as the approver opens it: from the home page's work notices, its notice. */
	private static FreshDetailActivity openReport(String reportId) {
		// Logs in, opens Work notices from the home page by tapping the label's parent, and opens
		// the notice whose relatedId is the report's id.
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		waitFor(() -> viewWithText(home.getWindow().getDecorView(), "Work notices") != null, 20000);
		tap((View) viewWithText(home.getWindow().getDecorView(), "Work notices").getParent());
		MyMessageActivity messages = start(MyMessageActivity.class, shadowOf(home).getNextStartedActivity());
		// The message list is the content view's first child, which has no id.
		ListView notices = (ListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
		tapRow(notices, position(notices,
				n -> n instanceof MessageNotifyEntityItem && reportId.equals(((MessageNotifyEntityItem) n).getRelatedId())));
		waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null, 20000);
		return start(FreshDetailActivity.class, shadowOf(messages).getNextStartedActivity());
	}

	@Test
	public void theReportPageShowsItsApproversName() {
		FreshDetailActivity report = openReport(REPORT);
		TextView approver = (TextView) report.findViewById(R.id.fresh_detail_activity_item_user_tv);
		// The page names the approver once the report has loaded.
		waitFor(() -> "Admin".equals(approver.getText().toString()), 20000);
	}

	/** The report page's comment button, once its rights are in; the comment screen it opens. */
	private static SendCommentActivity openCommentScreen(FreshDetailActivity page) {
		// The comment button does nothing until the page knows the rights; it is tapped on each
		// evaluation until a screen is queued.
		waitFor(() -> {
			tap(page.findViewById(R.id.fresh_detail_activity_comment_bg_lay));
			return shadowOf(page).peekNextStartedActivity() != null;
		}, 20000);
		return start(SendCommentActivity.class, started(page));
	}

	/** The comment's photo button, its phone-photos entry, and these files as the photo picker hands them back. */
	private static void pickPhotos(SendCommentActivity comment, File... photos) {
		// Permissions are granted first, so the photo button's picker can open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// The photo button's menu entry is found by its text; started() passes over queued starts
		// that have no component.
		tap(comment.findViewById(R.id.send_comment_activity_photo_btn));
		tap(viewWithText(comment.getWindow().getDecorView(), LocaleStrings.get("uploadMobilePhonePhotos")));
		Intent picker = started(comment);
		// The queued screen must be the image file list; its answer is simulated with result code
		// 1112 and the files' absolute paths under "files".
		assertEquals(EventImgFileListActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		for (File photo : photos) {
			files.add(photo.getAbsolutePath());
		}
		shadowOf(comment).receiveResult(picker, 1112, new Intent().putStringArrayListExtra("files", files));
	}

	/** A small JPEG, as the phone's camera keeps. */
	private static File photoFile(String name) throws Exception {
		// A 40×30 RGB image saved as JPEG in a temporary file whose name starts with the given
		// prefix.
		File photo = File.createTempFile(name, ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	@Test
	public void aPhotoThatCannotBeUploadedForACommentIsReportedOnce() throws Exception {
		SendCommentActivity comment = openCommentScreen(openReport(REPORT));
		// With the server stopped the upload fails; the toast count is taken before picking, so
		// the wait spots the new toast.
		server.stop(); // the network is gone
		int toasts = ShadowToast.shownToastCount();
		pickPhotos(comment, photoFile("shelf"));
		waitFor(() -> ShadowToast.shownToastCount() > toasts, 20000);
		assertEquals(LocaleStrings.get("uploadFail"), ShadowToast.getTextOfLatestToast());
		// Three seconds pass after the first failure toast; the count must then have grown by
		// exactly one, so the failure was shown once.
		long later = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > later, 10000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void aPhotoDeletedFromACommentIsNotSentAndTheOtherIs() throws Exception {
		SendCommentActivity comment = openCommentScreen(openReport(REPORT));
		File crate = photoFile("crate");
		File shelf = photoFile("shelf");
		int toasts = ShadowToast.shownToastCount();
		pickPhotos(comment, crate, shelf);
		// Each picked photo yields one toast, so two new toasts mean both uploads have answered
		// before one is deleted.
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2, 20000);
		// the first, deleted by a long press on it
		ViewGroup photos = (ViewGroup) comment.findViewById(R.id.send_comment_activity_photo_container_layout);
		// The first photo view is shown, then a long press removes it from the container.
		assertTrue(photos.getChildAt(0).isShown());
		photos.getChildAt(0).performLongClick();
		assertEquals(1, photos.getChildCount());
		((EditText) comment.findViewById(R.id.send_comment_activity_comment_content)).setText("The shelf, see the photo");
		tap(comment.findViewById(R.id.send_comment_activity_save_btn));
		waitFor(comment::isFinishing, 20000);
		String sent = String.valueOf(Data.find(server.data.records("Comment"), "content", "The shelf, see the photo").get("photoFileUrl"));
		// The stored photoFileUrl names the kept file and not the deleted one.
		assertTrue(sent, sent.contains(shelf.getName()) && !sent.contains(crate.getName()));
	}

	@Test
	public void theReportsEditScreenKeepsItsApprover() {
		FreshEditActivity edit = openEditScreen(openReport(REPORT));
		TextView approver = (TextView) edit.findViewById(R.id.dynamic_activity_answer_user_content_tv);
		// The edit screen's approver field shows the approver the report was saved with.
		waitFor(() -> "Admin".equals(approver.getText().toString()), 20000);
	}

	/** The report page's More, edit, once the page shows its approver and the server's answer on the edit right has come. */
	private static FreshEditActivity openEditScreen(FreshDetailActivity page) {
		// Waits for the approver row to be visible and for the private hasEditPrivilege field,
		// read by reflection, to be true; only then is More tapped.
		waitFor(() -> page.findViewById(R.id.fresh_detail_activity_item_report_approver).getVisibility() == View.VISIBLE
				&& ReflectionHelpers.<Boolean>getField(page, "hasEditPrivilege"), 20000);
		tap(page.findViewById(R.id.fresh_detail_activity_more_bg_lay));
		tapRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0); // edit
		return start(FreshEditActivity.class, started(page));
	}

	@Test
	public void aQuestionsEditScreenTakesANewReward() {
		MainWorkActivity work = openMenu("Work reports");
		// A question has no approver to pick, so its save goes through with the content alone.
		NewFreshActivity form = newFresh(work, "Question");
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText("Who buys for Fjord?");
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// The saved record is kept so its askRewardValue can be read after the edit.
		Map<String, Object> question = Data.find(server.data.records("Activity"), "content", "Who buys for Fjord?");

		// its page, from the list, and its edit screen, from its More
		ListView list = (ListView) work.findViewById(R.id.fresh_fragment_lv);
		waitFor(() -> viewWithText(list, "Who buys for Fjord?") != null, 20000);
		// The newest row, right after the headers, is the question just listed.
		tap(list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.fresh_list_inform_item_click));
		FreshDetailActivity page = start(FreshDetailActivity.class, started(work));
		// More is tapped only once hasEditPrivilege, read by reflection, is true.
		waitFor(() -> ReflectionHelpers.<Boolean>getField(page, "hasEditPrivilege"), 20000);
		tap(page.findViewById(R.id.fresh_detail_activity_more_bg_lay));
		tapRow(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0); // edit
		FreshEditActivity edit = start(FreshEditActivity.class, started(page));

		// its reward row opens the reward screen, and the amount picked there is saved
		View reward = edit.findViewById(R.id.dynamic_activity_question_and_answer_reward_layout);
		waitFor(() -> {
			if (reward.isShown()) { // once the question has loaded
				tap(reward);
			}
			return shadowOf(edit).peekNextStartedActivity() != null;
		}, 20000);
		Intent offer = started(edit);
		// The reward screen's first EditText takes the amount; confirm sets its result, which is
		// handed to the edit screen.
		GoldRewardActivity picker = start(GoldRewardActivity.class, offer);
		((EditText) find(picker.getWindow().getDecorView(), v -> v instanceof EditText)).setText("30");
		tap(viewWithText(picker.getWindow().getDecorView(), LocaleStrings.get("confirm")));
		shadowOf(edit).receiveResult(offer, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The edit screen shows 30 and, once saved, the record's askRewardValue is "30".
		assertEquals("30", ((TextView) edit.findViewById(R.id.dynamic_activity_question_and_answer_reward_integrate)).getText().toString());
		tap(edit.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(edit::isFinishing, 20000);
		assertEquals("30", question.get("askRewardValue"));
	}

	/** The next screen the activity starts (other starts, as permission requests, are passed over). */
	private static Intent started(Activity from) {
		// A one-element array carries the found intent out of the lambda.
		Intent[] screen = new Intent[1];
		waitFor(() -> {
			// Drains queued starts in order: an intent with no component, such as an implicit
			// permission request, is dropped and the loop goes on; the first with a component ends
			// it. A queue of a permission intent then a picker intent yields the picker and leaves
			// neither queued.
			for (Intent next; screen[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null;) {
				screen[0] = next.getComponent() != null ? next : null;
			}
			return screen[0] != null;
		}, 20000);
		// Stays null if no intent with a component was found.
		return screen[0];
	}

	@Test
	public void aDailyReportKeepsItsPickedDayWhenEdited() {
		MainWorkActivity work = openMenu("Work reports");
		NewFreshActivity form = newFresh(work, "Daily report");
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText("Met Fjord Shipping");
		((EditText) form.findViewById(R.id.dynamic_activity_second_content_et)).setText("Send Fjord the quote");
		// The toolbar's privacy toggle, found by its view tag, makes the report private, stored as
		// isPrivate "1".
		tap(form.findViewById(R.id.dynamic_activity_bottom_tool_bar).findViewWithTag("private"));
		tap(form.findViewById(R.id.dynamic_activity_answer_user_layout));
		shadowOf(form).receiveResult(started(form), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000001\",\"displayName\":\"Admin\"}]"));
		tap(form.findViewById(R.id.dynamic_activity_report_time_laytout));
		// The report-time row opens a DatePickerDialog; updateDate counts months from 0, so month
		// 11 is the twelfth, matching the -12- in the stored time and in the day shown later.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, 11, 1);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		// The record is found by a substring of its content, since the saved content holds both
		// the summary and the plan.
		Map<String, Object> report = server.data.records("Activity").stream()
				.filter(r -> String.valueOf(r.get("content")).contains("Met Fjord Shipping")).findFirst().get();
		// The picked day is stored in reportStartTime at midnight.
		assertEquals(Arrays.asList("2026-12-01 00:00:00", "1"), Arrays.asList(report.get("reportStartTime"), report.get("isPrivate")));

		// its edit screen shows the picked day and the privacy, and saves with them
		FreshDetailActivity page = openReport(String.valueOf(report.get("id")));
		FreshEditActivity edit = openEditScreen(page);
		TextView day = (TextView) edit.findViewById(R.id.dynamic_activity_report_time_tv);
		// The edit screen shows the stored day in yyyy-MM-dd form, and the privacy toggle reads
		// Private.
		waitFor(() -> "2026-12-01".equals(day.getText().toString()), 20000);
		assertEquals("Private", ((TextView) edit.findViewById(R.id.dynamic_activity_bottom_tool_bar).findViewWithTag("private")).getText().toString());
		((EditText) edit.findViewById(R.id.dynamic_activity_first_content_et)).setText("Met Fjord Shipping twice");
		tap(edit.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(edit::isFinishing, 20000);
		// The new content and the unchanged day and privacy are all read from the map fetched
		// after the first save.
		assertTrue(report.get("content").toString().contains("Met Fjord Shipping twice"));
		assertEquals(Arrays.asList("2026-12-01 00:00:00", "1"), Arrays.asList(report.get("reportStartTime"), report.get("isPrivate")));
	}

	@Test
	public void aVoteMadeInTheWorkReportsIsVotedOnItsPage() {
		MainWorkActivity work = openMenu("Work reports");
		NewFreshActivity form = newFresh(work, "Vote");
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText("Lunch on Friday?");
		((EditText) form.findViewById(R.id.vote_option_first_item_layout).findViewById(R.id.vote_option_item_content_et)).setText("Pizza");
		((EditText) form.findViewById(R.id.vote_option_second_item_layout).findViewById(R.id.vote_option_item_content_et)).setText("Sushi");
		// a third option, added and then deleted by its icon
		tap(form.findViewById(R.id.vote_option_add_item_layout));
		// The added option is the options layout's third child, index 2, after the two first
		// options; its delete icon removes it, so "Tacos" is never stored.
		View added = ((ViewGroup) form.findViewById(R.id.vote_options_layout)).getChildAt(2);
		((EditText) added.findViewById(R.id.vote_option_item_content_et)).setText("Tacos");
		tap(added.findViewById(R.id.vote_option_item_delete_icon));
		// anonymous, with no limit on the choices, each set on its row
		tap(rowLabelled(form, "Vote type"));
		// Each row opens a list dialog; index 2 of the vote-type list and index 1 of the anonymous
		// list are picked, stored as voteType "1" and votePrivate "1".
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
		tap(rowLabelled(form, "Anonymous vote"));
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
		tap(rowLabelled(form, "End time"));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate counts months from 0, so 0 is the first month, in a year far enough ahead for
		// the vote to be open.
		date.updateDate(2099, 0, 1);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		// Idling lets the dialog shown after the date's OK appear; its positive button confirms
		// the end time, and idling again applies it.
		shadowOf(Looper.getMainLooper()).idle();
		tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		shadowOf(Looper.getMainLooper()).idle();
		tap(rowLabelled(form, "Voting range"));
		// The voting range screen's answer, code 1100, lists both users' ids under "userIdsList".
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), 1100, new Intent()
				.putStringArrayListExtra("userIdsList", new ArrayList<>(Arrays.asList("027-0000000001", "027-0000000002"))));
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);

		Map<String, Object> vote = Data.find(server.data.records("Activity"), "content", "Lunch on Friday?");
		assertEquals(Arrays.asList("1", "2", "1"), Arrays.asList(vote.get("voteType"), vote.get("voteMultLimit"), vote.get("votePrivate")));

		// the voter, told of it in the home page's work notices, votes on its page
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		shadowOf(home).clearNextStartedActivities();
		waitFor(() -> viewWithText(home.getWindow().getDecorView(), "Work notices") != null, 20000);
		tap((View) viewWithText(home.getWindow().getDecorView(), "Work notices").getParent());
		MyMessageActivity messages = start(MyMessageActivity.class, shadowOf(home).getNextStartedActivity());
		ListView notices = (ListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
		tapRow(notices, position(notices, n -> n instanceof MessageNotifyEntityItem
				&& vote.get("id").equals(((MessageNotifyEntityItem) n).getRelatedId())));
		waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null, 20000);
		FreshDetailActivity page = start(FreshDetailActivity.class, shadowOf(messages).getNextStartedActivity());
		ListView options = (ListView) page.findViewById(R.id.fresh_detail_activity_vote_option_no_scroll_list_view);
		// Options are FreshVoteOptionEntity items matched by content; the chosen one is tapped and
		// the vote button pressed.
		tapRow(options, position(options, o -> "Sushi".equals(((FreshVoteOptionEntity) o).getContent())));
		tap(page.findViewById(R.id.fresh_detail_activity_vote_btn));
		TextView voted = (TextView) page.findViewById(R.id.fresh_detail_activity_voted_users_value);
		// The voter list shows the voter once the vote is in; the other user in range is listed as
		// not voted, giving 1 of 2.
		waitFor(() -> "Admin".equals(voted.getText().toString()), 20000);
		// the voter who has not voted yet is named, and the count line counts both
		assertEquals("Sam Sales", ((TextView) page.findViewById(R.id.fresh_detail_activity_not_vote_users_value)).getText().toString());
		assertEquals("Voted 1 of 2", ((TextView) page.findViewById(R.id.fresh_detail_activity_item_state_personnel_num_label)).getText().toString());
		// The server keeps the voter in voteSuccessUserAndUnit and counts one vote on the chosen
		// option in voteOptions' JSON.
		assertEquals("027-0000000001", vote.get("voteSuccessUserAndUnit"));
		assertTrue(vote.get("voteOptions").toString().contains("\"Sushi\",\"count\":1"));
		assertFalse(vote.get("voteOptions").toString().contains("Tacos"));
	}

	@Test
	public void aDailyReportMadeInTheWorkReportsIsListedInWordsAndOpensWithItsApprover() {
		MainWorkActivity work = openMenu("Work reports");
		final ListView list = (ListView) work.findViewById(R.id.fresh_fragment_lv);
		waitFor(() -> list.getAdapter() != null, 20000);
		// The add button is tapped on each evaluation until a popup list with entries is up.
		waitFor(() -> {
			tap(work.findViewById(R.id.fresh_fragment_add_img));
			return ShadowListPopupWindow.getLatestListPopupWindow() != null
					&& ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount() > 0;
		}, 20000);
		ListView types = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		// The type list's items are the labels themselves.
		tapRow(types, position(types, t -> "Daily report".equals(t)));
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		NewFreshActivity form = start(NewFreshActivity.class, formIntent);
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText("Closed the Acme order");
		((EditText) form.findViewById(R.id.dynamic_activity_second_content_et)).setText("Visit Beacon");
		tap(form.findViewById(R.id.dynamic_activity_answer_user_layout));
		// The next queued start is the approver picker; its answer is simulated with one user.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000002\",\"displayName\":\"Sam Sales\"}]"));
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// listed first, its summary and plan in words under their labels
		waitFor(() -> viewWithText(list, "Closed the Acme order") != null, 20000);
		// Summary and plan are shown as separate texts in the list row.
		assertTrue(viewWithText(list, "Visit Beacon").isShown());
		tap(list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.fresh_list_inform_item_click));
		FreshDetailActivity page = start(FreshDetailActivity.class, shadowOf(work).getNextStartedActivity());
		TextView approver = (TextView) page.findViewById(R.id.fresh_detail_activity_item_user_tv);
		// The page names the approver picked in the form.
		waitFor(() -> "Sam Sales".equals(approver.getText().toString()), 20000);
		assertTrue(approver.isShown());
	}

	/** Taps the form's toolbar location button; the place row shows the fix once it arrives. */
	private static void insertPlace(Activity form, String address) {
		// The location button is found by its view tag in the bottom toolbar; the place row shows
		// the address once the fix set by locatedAt is read.
		tap(form.findViewById(R.id.dynamic_activity_bottom_tool_bar).findViewWithTag("location"));
		TextView place = (TextView) form.findViewById(R.id.dynamic_activity_select_position);
		waitFor(() -> address.equals(place.getText().toString()), 20000);
	}

	/** A daily report to Admin written at this place with this tag from the Work reports list, saved, its result back in the list, and closed. */
	private Map<String, Object> reportAt(MainWorkActivity work, String summary, String address, double longitude, double latitude,
			String tag) {
		// The form comes as a controller so it can be destroyed after finishing.
		ActivityController<NewFreshActivity> opened = newFreshForm(work, "Daily report");
		NewFreshActivity form = opened.get();
		((EditText) form.findViewById(R.id.dynamic_activity_first_content_et)).setText(summary);
		tap(form.findViewById(R.id.dynamic_activity_answer_user_layout));
		shadowOf(form).receiveResult(started(form), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000001\",\"displayName\":\"Admin\"}]"));
		// no place or tags rows (with their Remove) until a place and tags are set
		assertFalse(form.findViewById(R.id.dynamic_activity_position_lay).isShown() || form.findViewById(R.id.dynamic_activity_tags_lay).isShown());
		// reportAt takes longitude before latitude but passes them to locatedAt as latitude,
		// longitude; with 121.47 and 31.23 the record's locationData is "121.47,31.23", longitude
		// first, while the map shows "31.23,121.47".
		locatedAt(address, latitude, longitude);
		insertPlace(form, address);
		tagWith(form, form.findViewById(R.id.dynamic_activity_bottom_tool_bar), tag);
		tap(form.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		opened.pause().stop().destroy(); // as Android does with a finished screen
		return server.data.records("Activity").stream()
				.filter(r -> String.valueOf(r.get("content")).contains(summary)).findFirst().get();
	}

	@Test
	public void eachWorkReportKeepsThePlaceItsLocationButtonFoundAndItsEditScreenTakesANewOne() {
		MainWorkActivity work = openMenu("Work reports");
		Map<String, Object> first = reportAt(work, "Met Fjord Shipping", "1 Bund Road", 121.47, 31.23, "Harbour");
		Map<String, Object> second = reportAt(work, "Met Beacon", "88 Century Avenue", 121.51, 31.24, "Depot");
		assertEquals("1 Bund Road", first.get("location"));
		assertEquals("121.47,31.23", first.get("locationData"));
		assertEquals("88 Century Avenue", second.get("location"));
		assertEquals("121.51,31.24", second.get("locationData"));

		// their rows show their place and tags; a tap on the place shows it on the map
		ListView list = (ListView) work.findViewById(R.id.fresh_fragment_lv);
		// Rows are matched by activityId, the second report's first.
		for (String[] report : new String[][] { { second.get("id").toString(), "88 Century Avenue", "Depot", "31.24,121.51" },
				{ first.get("id").toString(), "1 Bund Road", "Harbour", "31.23,121.47" } }) { // the latest first, as above
			View row = row(list, r -> r != null && report[0].equals(((Map<?, ?>) r).get("activityId")));
			assertEquals(report[1], text(row, R.id.fresh_list_inform_tvLocation));
			assertEquals(report[2], text(row, R.id.fresh_list_inform_tvTags));
			assertEquals(report[3], mapOf(work, row.findViewById(R.id.fresh_list_inform_visit_lay)));
		}

		// the second one, from its row, its page's More, edit: its place cleared and a new one found
		tap(row(list, r -> r != null && second.get("id").equals(((Map<?, ?>) r).get("activityId")))
				.findViewById(R.id.fresh_list_inform_item_click));
		FreshDetailActivity page = start(FreshDetailActivity.class, started(work));
		FreshEditActivity edit = openEditScreen(page);
		TextView place = (TextView) edit.findViewById(R.id.dynamic_activity_select_position);
		waitFor(() -> "88 Century Avenue".equals(place.getText().toString()), 20000);
		// The place's close button clears it; a new fix is then set and inserted.
		tap(edit.findViewById(R.id.dynamic_activity_position_close));
		// locatedAt takes latitude then longitude, so 31.235 and 121.48 are stored as locationData
		// "121.48,31.235".
		locatedAt("5 Nanjing Road", 31.235, 121.48);
		insertPlace(edit, "5 Nanjing Road");
		tap(edit.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(edit::isFinishing, 20000);
		assertEquals("5 Nanjing Road", second.get("location"));
		assertEquals("121.48,31.235", second.get("locationData"));
	}

	/** Taps the Fresh list's add, then the type with this label; the form it opens. */
	private static NewFreshActivity newFresh(MainWorkActivity work, String type) {
		// The form without its controller, for callers that leave it running.
		return newFreshForm(work, type).get();
	}

	/** Taps the Fresh list's add, then the type with this label; the form it opens, as Android started it. */
	private static ActivityController<NewFreshActivity> newFreshForm(MainWorkActivity work, String type) {
		tapAddMenu(work.findViewById(R.id.fresh_fragment_add_img), type);
		// setup() takes the activity through create, start and resume with the intent the work
		// list queued; waitForApproverAnswer runs with the type before returning.
		ActivityController<NewFreshActivity> opened = Robolectric.buildActivity(NewFreshActivity.class, started(work)).setup();
		waitForApproverAnswer(opened.get(), type);
		return opened;
	}

	@Test
	public void theHomeNoticesMoreListsTheNoticesOnly() {
		// The login intent is kept to start the home page again after both forms are saved.
		Intent loggedIn = logIn();
		MainWorkActivity work = openMenu(start(MainGroupActivity.class, loggedIn), "Work reports");
		NewFreshActivity notice = newFresh(work, "Notice");
		((EditText) notice.findViewById(R.id.dynamic_activity_first_content_et)).setText("Office closed on Friday");
		// receipts on, from Admin and Sam
		tap(notice.findViewById(R.id.notice_return_img));
		tap(notice.findViewById(R.id.notice_return_range_layout));
		shadowOf(notice).receiveResult(shadowOf(notice).getNextStartedActivity(), 1100, new Intent()
				.putStringArrayListExtra("userIdsList", new ArrayList<>(Arrays.asList("027-0000000001", "027-0000000002"))));
		tap(rowLabelled(notice, "Notice date"));
		// The clock is read just before and just after the pick, bracketing the moment the form
		// took as now.
		long from = System.currentTimeMillis();
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // one day
		long to = System.currentTimeMillis();
		// its deadline: a day after the pick, shown to the minute (which may turn during the pick)
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Predicate<View> byTheDeadline = v -> v.isShown() && Stream.of(from, to).anyMatch(t ->
				((TextView) v).getText().toString().startsWith("by the end of " + minute.format(new Date(t + 86400000L))));
		tap(notice.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(notice::isFinishing, 20000);
		// A daily report is saved too, so the notices list can be shown to hold no report.
		NewFreshActivity report = newFresh(work, "Daily report");
		((EditText) report.findViewById(R.id.dynamic_activity_first_content_et)).setText("Met Fjord Shipping");
		tap(report.findViewById(R.id.dynamic_activity_answer_user_layout));
		shadowOf(report).receiveResult(started(report), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000001\",\"displayName\":\"Admin\"}]"));
		tap(report.findViewById(R.id.dynamic_activity_save_btn));
		waitFor(report::isFinishing, 20000);

		// the home page shows the notice; its "more" lists it, the only notice, and no report
		MainGroupActivity home = start(MainGroupActivity.class, loggedIn);
		waitFor(() -> viewWithText(home.getWindow().getDecorView(), "Office closed on Friday") != null, 20000);
		TextView homeDeadline = (TextView) home.findViewById(R.id.item_notice_data_view_end_time);
		assertTrue(homeDeadline.getText().toString(), byTheDeadline.test(homeDeadline));
		tap(home.findViewById(R.id.new_home_page_notice_component_more_notice));
		MainWorkActivity notices = start(MainWorkActivity.class, started(home));
		ListView list = (ListView) notices.findViewById(R.id.fresh_fragment_lv);
		waitFor(() -> viewWithText(list, "Office closed on Friday") != null, 20000);
		// Exactly one data row: the adapter count less headers and footers.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		TextView rowDeadline = (TextView) list.findViewById(R.id.fresh_list_inform_notice_end_time);
		assertTrue(rowDeadline.getText().toString(), byTheDeadline.test(rowDeadline));
		// its count line opens the names of those who have not returned a receipt
		TextView receipts = (TextView) list.findViewById(R.id.fresh_list_inform_item_state_personnel_num_label);
		// Neither user in range has returned a receipt; tapping the count line fills in the names
		// not returned, joined with the 、 separator.
		assertEquals("Receipts returned 0 of 2", receipts.getText().toString());
		tap(receipts);
		assertEquals("Admin、Sam Sales", ((TextView) list.findViewById(R.id.fresh_list_inform_not_vote_users_value)).getText().toString());
	}

	@Test
	public void anExpenseAskedForItsAmountIsListedWithIt() {
		MainWorkActivity work = openMenu("Approvals");
		final ListView list = (ListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		waitFor(() -> list.getAdapter() != null, 20000);
		tapAddMenu(work.findViewById(R.id.approval_fragment_add_img), "Expense");
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		NewApprovalActivity form = askForExpense(formIntent);
		// The list gets code 1106 and the form's result intent.
		shadowOf(work).receiveResult(formIntent, 1106, shadowOf(form).getResultIntent());

		waitFor(() -> viewWithText(list, "Booth at the trade fair") != null, 20000);
		// The row at the expense's position shows the amount in its expense field.
		View row = list.getChildAt(position(list, a -> a != null && "Booth at the trade fair".equals(((Map<?, ?>) a).get("content")))
				- list.getFirstVisiblePosition());
		TextView amount = (TextView) row.findViewById(R.id.approval_fragment_item_approval_expense);
		assertTrue(amount.isShown());
		assertEquals("350", amount.getText().toString());
	}

	/** The expense form of this intent: a booth for 350, refused once without an approver, then sent to Admin. */
	private static NewApprovalActivity askForExpense(Intent formIntent) {
		// Fields are found by their hints; the content and amount are typed before the first
		// submit.
		NewApprovalActivity form = start(NewApprovalActivity.class, formIntent);
		View screen = form.getWindow().getDecorView();
		((EditText) viewWithHint(screen, LocaleStrings.get("enterContent"))).setText("Booth at the trade fair");
		((EditText) viewWithHint(screen, "Amount")).setText("350");
		// no approver chosen yet: refused
		tap(viewWithText(screen, LocaleStrings.get("submit")));
		// The refusal's toast text equals the select-approver label.
		assertEquals(LocaleStrings.get("selectApprover"), ShadowToast.getTextOfLatestToast());
		tap(viewWithText(screen, LocaleStrings.get("selectApprover")));
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000001\",\"displayName\":\"Admin\"}]"));
		tap(viewWithText(screen, LocaleStrings.get("submit")));
		waitFor(form::isFinishing, 20000);
		return form;
	}

	@Test
	public void anExpenseSentWhileTheNetworkIsGoneIsSentByTheNextTap() throws Exception {
		MainWorkActivity work = openMenu("Approvals");
		ListView list = (ListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		waitFor(() -> list.getAdapter() != null, 20000);
		tapAddMenu(work.findViewById(R.id.approval_fragment_add_img), "Expense");
		NewApprovalActivity form = start(NewApprovalActivity.class, shadowOf(work).getNextStartedActivity());
		View screen = form.getWindow().getDecorView();
		((EditText) viewWithHint(screen, LocaleStrings.get("enterContent"))).setText("Booth at the trade fair");
		tap(viewWithText(screen, LocaleStrings.get("selectApprover")));
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("list", "[{\"userId\":\"027-0000000001\",\"displayName\":\"Admin\"}]"));
		// The stopped server and its port are kept: the new one listens on the same port, and the
		// stopped one's sessions are copied in, so the login session still counts.
		CrmStubServer down = server;
		int port = down.port();
		down.stop(); // the network is gone
		// The HTTP client's log entries are counted before the tap; a new entry shows the failed
		// request was made.
		int failures = ShadowLog.getLogsForTag("AsyncHttpClient").size();
		tap(viewWithText(screen, LocaleStrings.get("submit")));
		waitFor(() -> ShadowLog.getLogsForTag("AsyncHttpClient").size() > failures, 30000);

		server = new CrmStubServer(port).start(); // and back
		server.data.sessions.putAll(down.data.sessions);
		// The form stays open after the failure, so the next tap on the same screen sends it.
		tap(viewWithText(screen, LocaleStrings.get("submit")));
		waitFor(form::isFinishing, 20000);
		assertNotNull(Data.find(server.data.records("Approval"), "content", "Booth at the trade fair"));
	}

	@Test
	public void anExpenseAskedForOnAnAccountsPageIsListedOnItsApprovalTab() {
		MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, "Account");
		CRMActivity crm = start(CRMActivity.class, started(home));
		ExpandableListView accounts = (ExpandableListView) crm.findViewById(R.id.account_contact_list_activity_account_expandablelistview);
		waitFor(() -> accounts.getExpandableListAdapter() != null, 20000);
		// The first account, right after the header views.
		tapRow(accounts, accounts.getHeaderViewsCount());
		AccountHomePageActivity account = start(AccountHomePageActivity.class, started(crm));
		HorizontalListView tabs = (HorizontalListView) account.findViewById(R.id.account_home_page_activity_menus_hsl_lay);
		ViewGroup body = (ViewGroup) account.findViewById(R.id.account_home_page_activity_viewpager_layout);
		waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() > 1 && body.getChildCount() > 0, 20000);
		tap(account.findViewById(R.id.account_home_page_activity_new_btn));
		// The account page's new button opens a popup, from which Expense is picked; askForExpense
		// fills and sends the form.
		tapPopupItem("Expense");
		Intent formIntent = started(account);
		NewApprovalActivity form = askForExpense(formIntent);
		shadowOf(account).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		// the page turns to its Approval tab, which lists the expense; a tap on it opens its page
		waitFor(() -> viewWithText(body, "Booth at the trade fair") != null, 20000);
		// The expense text's parent takes the tap, which must queue the approval page.
		tap((View) viewWithText(body, "Booth at the trade fair").getParent());
		assertEquals(ApprovalDetailActivity.class.getName(), started(account).getComponent().getClassName());
	}

	@Test
	public void aLeaveRefusedOnItsPageShowsRefusedInTheApprovalsList() {
		MainWorkActivity work = openMenu("Approvals");
		ListView list = (ListView) work.findViewById(R.id.approval_fragment_approval_information_lv);
		int leave = position(list, content("Leave on Friday for a family matter"));
		tap(list.getChildAt(leave - list.getFirstVisiblePosition()).findViewById(R.id.approval_fragment_item_layout));
		Intent pageIntent = shadowOf(work).getNextStartedActivity();
		ApprovalDetailActivity page = start(ApprovalDetailActivity.class, pageIntent);
		View shown = page.getWindow().getDecorView();
		// the leave's time and hours, and the decision buttons
		waitFor(() -> viewWithText(shown, "Hours: 8") != null
				&& viewWithText(shown, LocaleStrings.get("approval.status.refuse")) != null, 20000);
		assertTrue(viewWithText(shown, "Begin time: 2026-01-16 09:00:00").isShown());
		tap(viewWithText(shown, LocaleStrings.get("approval.status.refuse")));
		Intent decideIntent = shadowOf(page).getNextStartedActivity();
		SendToNextApproverActivity decide = start(SendToNextApproverActivity.class, decideIntent);
		((EditText) find(decide.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Not this week");
		tap(viewWithText(decide.getWindow().getDecorView(), LocaleStrings.get("confirm")));
		waitFor(decide::isFinishing, 20000);
		shadowOf(page).receiveResult(decideIntent, shadowOf(decide).getResultCode(), shadowOf(decide).getResultIntent());
		waitFor(() -> viewWithText(shown, LocaleStrings.get("auditRefuse")) != null, 20000);
		// Back finishes the page; its result goes to the list, which then shows the refused label
		// for the leave, and the record is stored finished "-1".
		page.onBackPressed();
		shadowOf(work).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

		waitFor(() -> viewWithText(list, LocaleStrings.get("auditRefuse")) != null, 20000);
		assertEquals("-1", server.data.record("Approval", "011-00000000-0000-0000-0000-000000000001").get("finished"));
	}

	/** The first view under root whose hint is exactly this text, or null. */
	private static View viewWithHint(View root, String hint) {
		// Exact match on the hint; TextViews without a hint are passed over.
		return find(root, v -> v instanceof TextView && ((TextView) v).getHint() != null
				&& hint.equals(((TextView) v).getHint().toString()));
	}
}
