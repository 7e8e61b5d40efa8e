package com.velnorel.privatization.lists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import com.velnorel.privatization.activity.crm.event.EventFilterActivity;
import com.velnorel.privatization.utils.LocaleStrings;

import org.junit.Test;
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
		filter.findViewById(R.id.event_filter_activity_type_lay).performClick(); // not yet tappable: event_filter_activity.xml/event_filter_activity_type_lay
		filter.findViewById(R.id.event_filter_activity_phone_btn).performClick(); // not yet tappable: event_filter_activity.xml/event_filter_activity_phone_btn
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
