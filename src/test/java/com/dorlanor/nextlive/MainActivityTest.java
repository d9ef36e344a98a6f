/*
 * Robolectric tests that drive MainActivity against a SetTopBox on 127.0.0.1. They check the
 * screen, the toasts and the started activities, and which signals and commands the box recorded
 * in received. Each test gets a fresh box from startBox, stopped by stopBox, that streams a
 * temporary file of seeded random bytes. The box answers on its own threads, so checks poll
 * through Start.waitFor, which idles the main looper between 10 ms sleeps for up to 1000 tries.
 */
package com.dorlanor.nextlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.Menu;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stb.SetTopBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Random(1) gives the same 100000 bytes each run; the box sends them as 75 messages of 1316
	 * bytes and a last one of 1300.
	 */
	final byte[] stream = new byte[100000];
	SetTopBox box;

	@Before
	public void startBox() throws Exception {
		new Random(1).nextBytes(stream);
		Path file = folder.newFile().toPath();
		Files.write(file, stream);
		// Returns only after the box's start latch is released, so the activity launched next
		// finds the wss port listening.
		box = Start.startBox(file);
	}

	@After
	public void stopBox() throws Exception {
		box.stop();
	}

	/**
	 * Saves the ID and password the box was built with, then waits for the three sample channels
	 * and the online status.
	 */
	MainActivity signedIn() throws Exception {
		MainActivity activity = Start.launch("ABC123", "4567");
		assertTrue(Start.waitFor(() -> Start.rows(activity).size() == 3));
		assertEquals(activity.getString(R.string.online), Start.status(activity));
		return activity;
	}

	boolean toasted(String text) throws InterruptedException {
		return Start.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	boolean standbyShows(MainActivity activity, int text) throws InterruptedException {
		return Start.waitFor(() -> activity.standbyButton.getText().toString().equals(activity.getString(text)));
	}

	@Test
	public void signIn() throws Exception {
		// The box speaks only wss, so the login name, which holds the password, never travels in the clear.
		// The saved, wrong password is sent when the server's info arrives.
		MainActivity activity = Start.launch("ABC123", "4568");
		// The box expects the name ABC1234567_P, so ABC1234568_P is refused with this text and the
		// app stays offline.
		assertTrue(toasted("Wrong ID or password"));
		assertEquals(activity.getString(R.string.offline), Start.status(activity));

		// The empty-password tap sends nothing: the two logins counted below are the saved wrong
		// one and the second tap.
		Start.signIn(activity, "ab-c1 23", "");
		Start.signIn(activity, "ab-c1 23", "45x67");
		assertTrue(Start.waitFor(() -> Start.rows(activity).size() == 3));
		assertEquals(activity.getString(R.string.online), Start.status(activity));
		// The ID was typed as "ab-c1 23" and the password as "45x67", but ABC123 and 4567 were
		// saved, so dash, space and x are dropped and the ID is upper-cased.
		assertEquals("ABC123", activity.idEditText.getText().toString());
		assertEquals("4567", activity.getSharedPreferences("options", Context.MODE_PRIVATE).getString("password", ""));
		assertEquals(2, Collections.frequency(box.received, "login"));
	}

	@Test
	public void channelListAndOrder() throws Exception {
		MainActivity activity = signedIn();
		// Each order lists the same three channels with a different number and sorts them as
		// numbers: 11 follows 7, where text order would put it before 2.
		assertEquals(Arrays.asList("2 Kids Fun", "7 News 24", "11 Sports One"), Start.rows(activity));
		activity.orderCheckBox.setChecked(true);
		assertEquals(Arrays.asList("1 Sports One", "3 News 24", "12 Kids Fun"), Start.rows(activity));

		// The held cursor lets the wait tell when the channel button's reload has replaced it, and
		// the checked order must survive the reload.
		Cursor shown = ((CursorAdapter) activity.channelListView.getAdapter()).getCursor();
		activity.channelButton.performClick();
		assertTrue(Start.waitFor(() -> ((CursorAdapter) activity.channelListView.getAdapter()).getCursor() != shown));
		assertEquals(Arrays.asList("1 Sports One", "3 News 24", "12 Kids Fun"), Start.rows(activity));
	}

	@Test
	public void standbyAndWakeUp() throws Exception {
		MainActivity activity = signedIn();
		assertEquals(View.VISIBLE, activity.standbyButton.getVisibility());
		activity.standbyButton.performClick();
		assertTrue(standbyShows(activity, R.string.wakeup));
		activity.standbyButton.performClick();
		assertTrue(standbyShows(activity, R.string.standby));
	}

	@Test
	public void refusedInStandby() throws Exception {
		// In standby the box answers every command but standbyquit with fail, which the app shows
		// as this toast.
		MainActivity activity = signedIn();
		activity.standbyButton.performClick();
		assertTrue(standbyShows(activity, R.string.wakeup));
		activity.channelButton.performClick();
		assertTrue(toasted("REQUST FAILED"));
	}

	@Test
	public void reboot() throws Exception {
		MainActivity activity = signedIn();
		activity.rebootButton.performClick();
		// The rebooting toast is checked at once; the offline toast and status come only after the
		// box closes the channel and sends leave.
		assertEquals(activity.getString(R.string.rebooting), ShadowToast.getTextOfLatestToast());
		assertTrue(toasted(activity.getString(R.string.offline)));
		assertEquals(activity.getString(R.string.offline), Start.status(activity));
	}

	@Test
	public void lostLink() throws Exception {
		// With the box stopped before launch, the wss connection fails, and a later standby tap is
		// answered at once with the disconnected toast.
		box.stop();
		MainActivity activity = Start.launch("", "");
		assertTrue(toasted(activity.getString(R.string.wsfail)));
		activity.standbyButton.performClick();
		assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watchChannel() throws Exception {
		MainActivity activity = signedIn();
		View row = activity.channelListView.getAdapter().getView(0, null, activity.channelListView);
		((TextView) row.findViewById(R.id.idReal)).setText("99");
		activity.channelListView.performItemClick(row, 0, 0);
		assertTrue(toasted("Fail to load service. Retry later."));

		row = activity.channelListView.getAdapter().getView(0, null, activity.channelListView);
		activity.channelListView.performItemClick(row, 0, 0);
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(Start.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
		String location = started.intent.getStringExtra("com.dorlanor.webrtccallee.VideoActivity.location");
		assertTrue(location.matches("http://localhost:\\d+"));
		HttpURLConnection http = (HttpURLConnection) new URL(location).openConnection();
		assertEquals(200, http.getResponseCode());
		InputStream in = http.getInputStream();
		assertArrayEquals(stream, in.readNBytes(stream.length));

		// Cancelling the player's result ends the HTTP response, so the next read gives -1, and
		// makes the app send chstop as the box's last command.
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(-1, in.read());
		assertTrue(Start.waitFor(() -> box.received.get(box.received.size() - 1).equals("chstop")));
	}

	@Test
	public void qrSignIn() throws Exception {
		MainActivity activity = Start.launch("", "");
		activity.qrButton.performClick();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
		Camera.Size size = scanner.camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("ABC123|4567", BarcodeFormat.QR_CODE, 200, 200);
		// The frame has NV21 size: the first width*height bytes are luma and half as many again
		// chroma, left at 0; a 640x480 preview takes 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < 200 && y < 200 && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(scanner.camera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		// The decoded "ABC123|4567" splits at '|' into the ID and the password.
		shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("ABC123", activity.idEditText.getText().toString());
		assertEquals("4567", activity.passwordEditText.getText().toString());

		// A code without '|' leaves both fields as they were.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "FF00991234"));
		assertEquals("ABC123", activity.idEditText.getText().toString());
		assertEquals("4567", activity.passwordEditText.getText().toString());
	}

	@Test
	public void menu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = new PopupMenu(activity, activity.statusText).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}
}
