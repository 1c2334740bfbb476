/*
 * Checks, without AppTest's resets, that the login screen opens with visible user name and
 * password fields and a login button that is shown and enabled.
 */
package com.tallavan.efm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tallavan.efm.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@Test
	public void launcherShowsCredentialFieldsAndLoginButton() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText user = login.findViewById(R.id.usernameField);
		EditText pass = login.findViewById(R.id.passwordField);
		ImageButton button = login.findViewById(R.id.loginButton);
		assertEquals(View.VISIBLE, user.getVisibility());
		assertEquals(View.VISIBLE, pass.getVisibility());
		// isShown also requires every parent to be visible, which the field checks do not require.
		assertTrue(button.isShown() && button.isEnabled());
	}
}
