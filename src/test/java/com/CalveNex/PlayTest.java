package com.CalveNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.CalveNex.MESourceLayer.StreamData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import dvr.DvrStandIn;

public class PlayTest extends AppTest {
	private Bitmap picture() {
		// Null until the first decoded frame has been drawn.
		BitmapDrawable d = (BitmapDrawable) AndroidV2.mImageView.getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** Whether the picture at x, y shows the camera's colour. */
	private boolean shows(int camera, int x, int y) {
		Bitmap bm = picture();
		if (bm == null)
			return false;
		int p = bm.getPixel(x, y), c = DvrStandIn.cameraColor(camera);
		// Compares the three low bytes of the ARGB pixel, ignoring alpha. Each may differ by up to
		// 24 levels; for example, 0x808080 matches 0x909090, a difference of 16 each.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((p >> shift & 0xFF) - (c >> shift & 0xFF)) > 24)
				return false;
		return true;
	}

	private void press(int id) {
		// A down and then an up touch; the PTZ test shows these as a move and then a stop.
		View v = activity.findViewById(id);
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	@Test
	public void playShowsTheCameraAndPauseStops() throws Exception {
		startDvr();
		launch();
		play();
		assertEquals("Playing", text(R.id.statusbar));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// Point 176, 200 of the picture must show camera 0's colour.
		waitFor(() -> shows(0, 176, 200));
		assertEquals(DvrStandIn.WIDTH, picture().getWidth());
		assertEquals(DvrStandIn.HEIGHT, picture().getHeight());
		assertEquals(0, (int) dvr.servedChannels.get(0));

		click(R.id.pause);
		// Pause stops the player at once; the status text follows only after a poll.
		assertEquals(2, activity.GetPlayerState());
		pollStatus();
		assertEquals("Stopped", text(R.id.statusbar));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void channelAndViewButtonsPlayWhatTheyShow() throws Exception {
		launch();
		// With no DVR the player never plays, and the release must not start it again.
		View ch12 = activity.findViewById(R.id.ch12);
		touch(ch12, MotionEvent.ACTION_DOWN);
		// If the source is the same object after the up touch, the release did not restart play.
		Object source = ReflectionHelpers.getField(AndroidV2.mPlayerCore, "mSource");
		touch(ch12, MotionEvent.ACTION_UP);
		assertSame(source, ReflectionHelpers.getField(AndroidV2.mPlayerCore, "mSource"));
		startDvr();
		press(R.id.ch12);
		// ch12 is channel button 2, which plays channel index 1.
		assertEquals(1, AndroidV2.CurrentChannel);
		waitFor(() -> activity.GetPlayerState() == 1 && shows(1, 176, 200));
		assertTrue(dvr.servedChannels.contains(1));

		press(R.id.ch75);
		// ch75 is the first view button, 1-4, which plays as channel 64.
		assertEquals(64, AndroidV2.CurrentChannel);
		// The view 1-4 shows camera 2 as its lower left tile.
		waitFor(() -> shows(2, 88, 250) && shows(1, 264, 100));
		assertTrue(dvr.servedChannels.contains(64));
	}

	@Test
	public void ptzKeyMovesWhileHeld() throws Exception {
		startDvr();
		launch();
		play();
		press(R.id.ch1);
		// The wait lets the sending thread deliver both the down's MD_UP and the up's MD_STOP.
		waitFor(() -> dvr.ptzCommands.size() == 2);
		assertArrayEquals(new Object[] { (int) AndroidV2.MD_UP, (int) AndroidV2.MD_STOP }, dvr.ptzCommands.toArray());
	}

	@Test
	public void snapshotSavesTheNextPicture() throws Exception {
		File album = new File("/sdcard/snapshot");
		// Empties the album so the one saved file can be found.
		for (File f : album.exists() ? album.listFiles() : new File[0])
			f.delete();
		startDvr();
		launch();
		play();
		waitFor(() -> picture() != null);
		click(R.id.snap);
		// The tip shows on the click. The file comes later, once mSnapPicture is back to false.
		assertEquals(activity.getString(R.string.savetips), ShadowToast.getTextOfLatestToast());
		waitFor(() -> !AndroidV2.mSnapPicture);
		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		// The name is cam, the channel index plus one, a dash, 14 digits and .jpeg.
		assertTrue(saved[0].getName().matches("cam1-\\d{14}\\.jpeg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// The app broadcasts a media scan for the saved file's path.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved[0].getPath(), scan.getData().getPath());

		// With the card removed, and then with the player paused, snap shows a toast instead.
		ShadowEnvironment.setExternalStorageState("removed");
		click(R.id.snap);
		assertEquals("No SDcard install!", ShadowToast.getTextOfLatestToast());
		click(R.id.pause);
		pollStatus();
		click(R.id.snap);
		assertEquals("The player is not on!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adClickStopsAndResumePlaysAgain() throws Exception {
		startDvr();
		launch();
		play();
		int height = AndroidV2.mImageView.getLayoutParams().height;
		// The ad click stops play at once.
		activity.findViewById(R.id.ad).performClick();
		assertEquals(2, activity.GetPlayerState());
		// Shrinks the picture so that the resume can be seen restoring its layout height.
		AndroidV2.mImageView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
		controller.pause().resume();
		assertEquals(height, AndroidV2.mImageView.getLayoutParams().height);
		// The resume also plays again.
		waitFor(() -> activity.GetPlayerState() == 1);
	}

	@Test
	public void connectFailureIsShownAndReconnects() throws Exception {
		launch();
		click(R.id.play);
		// No DVR listens on port 1, so the connect fails and the state becomes 3.
		waitFor(() -> activity.GetPlayerState() == 3);
		pollStatus();
		assertEquals(activity.getString(R.string.connectserverfail), text(R.id.statusbar));
		startDvr();
		((Handler) ReflectionHelpers.getField(activity, "myhandler1")).sendEmptyMessage(3);
		waitFor(() -> activity.GetPlayerState() == 1);
	}

	/** Plays and returns the refusal state, once the status handler has shown it. */
	private int refusal() throws Exception {
		click(R.id.play);
		// The state is read before the poll, since the test expects the player at 2 after it.
		waitFor(() -> activity.GetPlayerState() < 0);
		int state = activity.GetPlayerState();
		pollStatus();
		return state;
	}

	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void refusalsAreShown() throws Exception {
		startDvr();
		launch();
		// Session reads the user and password at each connect, so changing StreamData between
		// plays is enough.
		StreamData.PASSWORD = "bad";
		assertEquals(-1, refusal());
		assertEquals(activity.getString(R.string.passworderro), dialog());
		assertEquals(activity.getString(R.string.passworderro), text(R.id.statusbar));
		assertEquals(2, activity.GetPlayerState());

		StreamData.USERID = "nobody";
		assertEquals(-2, refusal());
		assertEquals(activity.getString(R.string.usererro), text(R.id.statusbar));

		StreamData.USERID = "admin";
		// After three wrong passwords for admin, the right one is refused as locked, -5.
		assertEquals(-1, refusal());
		assertEquals(-1, refusal());
		StreamData.PASSWORD = "1234";
		assertEquals(-5, refusal());
		assertEquals("Locked user", text(R.id.statusbar));

		dvr.close();
		startDvr();
		AndroidV2.CurrentChannel = 16;
		assertEquals(-13, refusal());
		assertEquals("Beyond the max channel!", dialog());
		dvr.versionMajor = 2;
		assertEquals(-12, refusal());
		assertEquals(activity.getString(R.string.invaliddevice), dialog());
	}
}
