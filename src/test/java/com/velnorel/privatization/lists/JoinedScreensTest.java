package com.velnorel.privatization.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.AppTestBase;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MainWorkActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.event.EventFilterActivity;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.utils.LocaleStrings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Screens that first-commit menus offer but nothing joined: the follow-up list's custom filter.
 */
public class JoinedScreensTest extends AppTestBase {

	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The follow-up list as the home page's "Activity" menu opens it, its first load done. */
	private MainWorkActivity openFollowUps() {
		final MainGroupActivity home = start(MainGroupActivity.class, logIn());
		tapHomeMenu(home, LocaleStrings.getString("activity"));
		MainWorkActivity work = start(MainWorkActivity.class, shadowOf(home).getNextStartedActivity());
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		waitFor(() -> events.getAdapter() != null && rows(events) > 0, 20000);
		return work;
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCustomFiltersTodayFindsAFollowUpMadeToday() {
		// the follow-up form binds the reminder service; Android would hand it the service's binder
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ReminderService.class), service.onBind(new Intent()));
		MainWorkActivity work = openFollowUps();
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		tap(work.findViewById(R.id.event_list_inform_add_img));
		tapPopupItem("Visit");
		Intent formIntent = shadowOf(work).getNextStartedActivity();
		EventActivity form = start(EventActivity.class, formIntent);
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText("Visited Beacon this morning");
		tap(form.findViewById(R.id.event_activity_save_btn));
		waitFor(form::isFinishing, 20000);
		shadowOf(work).receiveResult(formIntent, 1106, shadowOf(form).getResultIntent());

		tap(work.findViewById(R.id.event_list_inform_check_lay));
		tapPopupItem("Custom filter");
		Intent filterIntent = shadowOf(work).getNextStartedActivity();
		EventFilterActivity filter = start(EventFilterActivity.class, filterIntent);
		tap(filter.findViewById(R.id.event_filter_activity_date_lay));
		tap(filter.findViewById(R.id.event_filter_activity_tody_btn));
		tap(filter.findViewById(R.id.event_filter_activity_sure_btn));
		shadowOf(work).receiveResult(filterIntent, 1006, shadowOf(filter).getResultIntent());

		// the seed's follow-ups were made on other days
		waitFor(() -> rows(events) == 1 && "Visited Beacon this morning".equals(
				((Map<String, String>) events.getAdapter().getItem(events.getHeaderViewsCount())).get("content")), 20000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCustomFilterOfTheTypeMenuShowsOnlyTheMatchingFollowUps() {
		MainWorkActivity work = openFollowUps();
		final ListView events = (ListView) work.findViewById(R.id.event_list_information_lv);
		tap(work.findViewById(R.id.event_list_inform_check_lay));
		ListView menu = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		int custom = rows(menu) - 1;
		assertEquals("Custom filter", menu.getAdapter().getItem(custom));
		tapRow(menu, custom);

		Intent filterIntent = shadowOf(work).getNextStartedActivity();
		EventFilterActivity filter = start(EventFilterActivity.class, filterIntent);
		tap(filter.findViewById(R.id.event_filter_activity_type_lay));
		tap(filter.findViewById(R.id.event_filter_activity_phone_btn));
		((EditText) filter.findViewById(R.id.event_filter_activity_custom_et)).setText("Acme");
		tap(filter.findViewById(R.id.event_filter_activity_sure_btn));
		shadowOf(work).receiveResult(filterIntent, 1006, shadowOf(filter).getResultIntent());

		// the finished visit shown first gives way to Acme's open phone call
		waitFor(() -> rows(events) == 1 && "Call Alice about the spring order".equals(
				((Map<String, String>) events.getAdapter().getItem(events.getHeaderViewsCount())).get("content")), 20000);
		assertEquals("Custom filter",
				((TextView) work.findViewById(R.id.event_list_inform_check_content_tv)).getText().toString());
	}
}
