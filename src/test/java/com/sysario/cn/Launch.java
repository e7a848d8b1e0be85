/*
 * Runs the app under Robolectric the way a user would meet it and prints what appears, with no
 * assertions. It sets up the main activity, prints its view tree, taps main2 and reports any
 * dialog that tap raised. It then follows each started activity in turn, printing each one's
 * views.
 */
package com.sysario.cn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app under Robolectric as a phone would: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(ZzzmainActivity.class).setup().get();
		show(activity);
		System.out.println("tap on main2");
		activity.findViewById(R.id.main2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}
		// Each intent is built into a fresh activity of the class it names, and the loop then
		// reads starts from that new activity, so a chain such as main activity, Injection, game
		// is followed until one starts nothing.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Polls up to 20 times at 100 ms, about 2 seconds, idling the main looper each time,
			// so an activity that finishes after background work records its next start before the
			// loop reads it.
			for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			show(activity);
		}
	}

	private static void show(Activity activity) {
		System.out.println("started " + activity.getClass().getName());
		// Starts from the content frame, so window decor views are left out.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// TextViews add their text in quotes and views with a positive id add their resource entry
		// name; children print two spaces deeper.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
