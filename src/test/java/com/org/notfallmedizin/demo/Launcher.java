/*
 * These are shared test helpers. start() launches the manifest's launcher activity, and next()
 * builds whatever activity a given one started. joinBackground and finishBackground alternate
 * main-looper runs with joins on worker threads, so results posted from those threads are in place
 * before assertions. press() and dialog() act on dialogs that are already shown.
 */
package com.org.notfallmedizin.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does and runs what its background threads hand to the main thread. */
final class Launcher {
	private Launcher() {
	}

	/** The launcher activity that the manifest names, driven through its lifecycle. */
	static Activity start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so tests follow the manifest if its launcher
		// activity changes.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		finishBackground();
		return activity;
	}

	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's recorded queue, so each
		// started activity can be built only once.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Waits for the threads the app started (they carry Java's default names); false when there were none. */
	static boolean joinBackground() throws InterruptedException {
		boolean found = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matching is by name alone, and only live threads are listed. Each one is joined for
			// at most 20 s, and found is set even if that join times out.
			if (t.getName().startsWith("Thread-")) {
				t.join(20000);
				found = true;
			}
		}
		return found;
	}

	/** Until no app thread is left and nothing they posted waits: runs the posts, then waits for the threads. */
	static void finishBackground() throws InterruptedException {
		// The loop repeats while a thread was found or posts are pending, because a joined thread
		// may have posted new work and a post may start another thread.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (joinBackground() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without this idle, the button's listener would not yet have run when press returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown alert dialog with this title, or null. */
	static AlertDialog dialog(int title) {
		String text = RuntimeEnvironment.getApplication().getString(title);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The shadow returns a CharSequence, so titles are compared as strings; String.valueOf
			// turns a null title into "null" instead of throwing. Only the first match is
			// returned.
			if (d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}
}
