package com.tallavan.efm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallavan.efm.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, the way the launcher does, and prints what the screen
 * shows. Left out of the default test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		print(screen);
	}

	static void print(Activity screen) {
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (id != null || (text != null && text.length() > 0))
			System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id) + (text == null || text.length() == 0 ? "" : ": " + text));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), id == null ? indent : indent + "  ");
		}
	}
}
