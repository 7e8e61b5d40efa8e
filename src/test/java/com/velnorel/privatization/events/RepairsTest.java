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
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** The mends of issue 15, each reached from log-in through the screens as the app opens them. */
public class RepairsTest extends AppTestBase {

	private Application app;

	@Before
	public void bindReminderService() {
		app = RuntimeEnvironment.getApplication();
		ReminderService service = Robolectric.buildService(ReminderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReminderService.class),
				service.onBind(new Intent()));
	}

	private static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View text(Activity a, String text) {
		return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	private static ListView popupList() {
		return (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof ListView);
	}

	/** The next screen the app started of this type (null: one with no component), passing over others. */
	private Intent next(Class<?> type) {
		while (true) {
			Intent i = shadowOf(app).getNextStartedActivity();
			assertNotNull(i);
			if (type == null ? i.getComponent() == null : i.getComponent() != null
					&& type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
	}

	/** The follow-up form as the home page's "new" menu opens it, with the content typed in. */
	private EventActivity newFollowUp(String content) {
		EventActivity form = start(EventActivity.class, new Intent(app, EventActivity.class).putExtra("systemTypeCode", 2)
				.putExtra("menuLabel", "Visit").putExtra("pageTransParam", "addEventParam"));
		((EditText) form.findViewById(R.id.event_activity_content_et)).setText(content);
		return form;
	}

	private Map<String, Object> saved(EventActivity form, String content) {
		form.findViewById(R.id.event_activity_save_btn).performClick();
		waitFor(form::isFinishing, 10000);
		return Data.find(server.data.records("Activity"), "content", content);
	}

	/** The follow-up's page as the calendar opens it, once it shows the content. */
	private EventViewGraphActivity page(Map<String, Object> event) {
		EventViewGraphActivity page = start(EventViewGraphActivity.class, new Intent(app, EventViewGraphActivity.class)
				.putExtra("activityId", (String) event.get("id")).putExtra("systemType", 2)
				.putExtra("eventMsgParam", "eventCheckParam"));
		TextView content = (TextView) page.findViewById(R.id.event_phone_tvContent);
		waitFor(() -> event.get("content").equals(content.getText().toString()), 10000);
		return page;
	}

	@Test
	public void aFollowUpMadeInTheAppIsEdited() {
		logIn();
		Map<String, Object> event = saved(newFollowUp("Visit Delta"), "Visit Delta");
		EventViewGraphActivity page = page(event);
		page.findViewById(R.id.event_viewgraph_more_bg_lay).performClick();
		popupList().performItemClick(null, 0, 0); // edit
		EventEditActivity form = start(EventEditActivity.class, next(EventEditActivity.class));
		EditText content = (EditText) form.findViewById(R.id.event_activity_content_et);
		waitFor(() -> "Visit Delta".equals(content.getText().toString()), 10000);
		content.setText("Visit Delta again");
		form.findViewById(R.id.event_activity_save_btn).performClick();
		waitFor(() -> "Visit Delta again".equals(event.get("content")), 10000);
	}

	@Test
	public void aFollowUpsPhotoOpensInTheViewer() throws Exception {
		logIn();
		EventActivity form = newFollowUp("Shelf photo");
		form.findViewById(R.id.event_activity_bottom_tool_bar).findViewWithTag("photo").performClick();
		Intent gallery = next(null);
		File photo = File.createTempFile("shelf", ".png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> ReflectionHelpers.<Boolean>getField(form, "photoUploadFinished"), 10000);
		Map<String, Object> event = saved(form, "Shelf photo");
		assertTrue(String.valueOf(event.get("photoFileUrl")).contains(photo.getName()));

		EventViewGraphActivity page = page(event);
		GridView photos = (GridView) page.findViewById(R.id.event_viewgraph_photo_gridview);
		photos.performItemClick(null, 0, 0);
		EventBigImgsActivity viewer = start(EventBigImgsActivity.class, next(EventBigImgsActivity.class));
		ViewGroup images = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, ((ViewGroup) images.getChildAt(0)).getChildCount());
		assertTrue(((ViewGroup) images.getChildAt(0)).getChildAt(0) instanceof ImageView);
	}

	@Test
	public void aTitledPickerOpensOnTheFollowUpForm() {
		logIn();
		EventActivity form = newFollowUp("Remind me");
		// the text box has the focus (Robolectric's getCurrentFocus reports only what it is told)
		shadowOf(form).setCurrentFocus(form.findViewById(R.id.event_activity_content_et));
		form.findViewById(R.id.event_activity_time_img).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertNotNull(find(popup, v -> v instanceof TextView
				&& LocaleStrings.get("selectReminderTime").equals(((TextView) v).getText().toString())));
		assertEquals(10, popupList().getAdapter().getCount());
	}
}
