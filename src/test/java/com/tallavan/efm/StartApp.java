/*
 * Runs a sign-in through the login screen, then builds the screen that LoginActivity started from
 * the started intent, and prints both screens as indented view trees. If no screen was started, it
 * prints the alert's message instead.
 */
package com.tallavan.efm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallavan.efm.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, the way the launcher does: the stand-in back end runs
 * on this machine, LoginActivity signs in with a driver of its data (-Defm.user, -Defm.password)
 * and the screen that follows is printed. Left out of the default test run; README.md gives the
 * command.
 */
public class StartApp extends AppTest {
	@Test
	public void start() throws ClassNotFoundException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		print(login);
		// Credentials come from system properties, with dsmith and Fleet2026 used when none are
		// given.
		typeAndLogin(login, System.getProperty("efm.user", "dsmith"), System.getProperty("efm.password", "Fleet2026"));
		// Either outcome ends the wait: login finishing on success, or an alert appearing on
		// failure.
		waitUntil(() -> login.isFinishing() || alert() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login Error: " + alertMessage());
			return;
		}
		// The class is loaded by the name in the intent and built with that same intent, so it
		// receives the extras the login passed.
		print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	static void print(Activity screen) {
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		print(screen.getWindow().getDecorView(), "");
	}

	/**
	 * Prints a line for each visible view that has an app id or non-empty text, using the content
	 * description for views that are not TextViews; an invisible or gone view is skipped with all
	 * its children.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only ids whose top byte is 0x7f, the app's own resources, are named, so framework
		// container ids are left out.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (id != null || (text != null && text.length() > 0))
			System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " #" + id) + (text == null || text.length() == 0 ? "" : ": " + text));
		// Children get one more indent step only under a view with an id, so unnamed layout
		// wrappers add no depth.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), id == null ? indent : indent + "  ");
		}
	}
}
