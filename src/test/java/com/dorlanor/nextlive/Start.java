package com.dorlanor.nextlive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stb.SetTopBox;

// Starts the stand-in box (ID ABC123, password 4567) on the sample channels, launches MainActivity,
// signs in with -Did and -Dpassword as a user would, and prints what the screen then shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The channels path is relative, so tests must run from the project folder that holds stubs.
	 */
	static SetTopBox startBox(Path stream) throws Exception {
		SetTopBox box = new SetTopBox("ABC123", "4567", Paths.get("stubs/channels.csv"), stream);
		box.open();
		return box;
	}

	// Launches MainActivity against the box on this machine, with the id and password already saved.
	static MainActivity launch(String id, String password) {
		// The values are stored before the activity is built, so it starts with them.
		RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE).edit()
				.putString("server", "127.0.0.1").putString("id", id).putString("password", password).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Tries up to 1000 times, 10 ms apart, so about 10 s; each try first runs the work posted to
	 * the main looper. It gives false on timeout, and callers assert the result.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	static void signIn(MainActivity activity, String id, String password) {
		activity.idEditText.setText(id);
		activity.passwordEditText.setText(password);
		activity.authButton.performClick();
	}

	static String status(MainActivity activity) {
		return activity.statusText.getText().toString();
	}

	// The rows that the list shows, each as "number name".
	static List<String> rows(MainActivity activity) {
		ListAdapter adapter = activity.channelListView.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null view makes the adapter build a fresh row each time.
			View row = adapter.getView(i, null, activity.channelListView);
			rows.add(((TextView) row.findViewById(R.id.number)).getText() + " "
					+ ((TextView) row.findViewById(R.id.name)).getText());
		}
		return rows;
	}

	@Test
	public void run() throws Exception {
		// Nothing is watched here, so any file serves as the stream.
		SetTopBox box = startBox(Paths.get("stubs/channels.csv"));
		try {
			MainActivity activity = launch("", "");
			// Lets the app take the server's info before the tap, as a user's tap would come later.
			waitFor(() -> box.getConnections().size() == 1);
			Thread.sleep(200);
			signIn(activity, System.getProperty("id", ""), System.getProperty("password", ""));
			String offline = activity.getString(R.string.offline);
			// Ends on offline, on a listed channel, or after the timeout; the result is only
			// printed.
			waitFor(() -> status(activity).equals(offline) || !rows(activity).isEmpty());
			System.out.println("Status: " + status(activity));
			System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
			for (String row : rows(activity)) {
				System.out.println(row);
			}
		} finally {
			box.stop();
		}
	}
}
