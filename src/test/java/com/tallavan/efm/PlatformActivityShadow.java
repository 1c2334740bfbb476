/*
 * Caches each managed dialog by id in a map. showDialog builds a dialog once through the screen's
 * onCreateDialog(int, Bundle) and calls onPrepareDialog on every show; dismissDialog and
 * removeDialog act only on ids already in the map.
 */
package com.tallavan.efm;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Managed dialogs and the back key as the platform runs them: Robolectric's own shadow builds a
 * dialog with onCreateDialog(int), so it never reaches the onCreateDialog(int, Bundle) that the
 * app's screens override, and it finishes a screen on back without calling the screen's finish().
 */
@Implements(Activity.class)
public class PlatformActivityShadow extends ShadowActivity {
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// Reflection lets a screen's override run. A null result caches nothing and returns
			// false, so a later call tries again.
			dialog = (Dialog) call("onCreateDialog", new Class<?>[] { int.class, Bundle.class }, id, args);
			if (dialog == null)
				return false;
			dialogs.put(id, dialog);
		}
		// Runs for cached dialogs too, so a screen can refresh a reused dialog each time it is
		// shown.
		call("onPrepareDialog", new Class<?>[] { int.class, Dialog.class, Bundle.class }, id, dialog, args);
		dialog.show();
		return true;
	}

	@Implementation
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null)
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
		dialog.dismiss();
	}

	@Implementation
	protected void removeDialog(int id) {
		// Drops the cached dialog, so the next showDialog with this id builds a new one.
		Dialog dialog = dialogs.remove(id);
		if (dialog != null)
			dialog.dismiss();
	}

	@Implementation
	protected void onBackPressed() {
		// Goes through finish(), so a screen's own finish() override runs on back.
		realActivity.finish();
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			// Looked up on Activity, but invoke dispatches to the subclass override.
			Method m = Activity.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(realActivity, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the test sees the screen's own exception.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
