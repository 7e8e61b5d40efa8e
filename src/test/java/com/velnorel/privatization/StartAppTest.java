/*
 * Checks that the running application is the app's own and that its cached server address is this
 * test's stub server, which the base class's setup set before the test runs. It then opens the
 * log-in screen, lays its window out at phone size, draws it into a PNG under target and prints
 * every non-empty text in the view tree.
 */
package com.velnorel.privatization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the application and the launcher screen come up, pointed at the stub server; the first
 * screen is written to target/first-screen.png and its texts are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

	@Test
	public void applicationAndLauncherComeUp() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WiseApplication);
		assertEquals(server.url(), WiseApplication.getServerUrlCached());

		MyLoginActivity activity = openLoginScreen();
		View root = activity.getWindow().getDecorView();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mylogin_activity_login_btn_login).getVisibility());

		// The decor view has no size until it is measured and laid out; exact specs equal to the
		// bitmap's size make the drawing fill it.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/first-screen.png");
		// try-with-resources closes the stream before the file's length is checked below.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
		System.out.println("First screen: " + png.getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Depth first: prints each TextView with text, subclasses such as buttons and inputs included,
	 * and recurses only into ViewGroups.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
