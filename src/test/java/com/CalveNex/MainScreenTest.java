/*
 * Each test launches AndroidV2 through AppTest with no DVR reachable, so play never starts and the
 * licence refusal ends each launch. The checks read views, Robolectric shadows and private fields
 * through reflection. They cover the title, status, channel groups and views, the orientation
 * layouts, process ending, the about screen and the history file at launch.
 */
package com.CalveNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.CalveNex.MESourceLayer.StreamData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;

public class MainScreenTest extends AppTest {
	/** Button n + 10 of the layout: channel n, or view n - 64. */
	private Button channel(int n) throws Exception {
		// Looks up R.id.ch<n+10> by reflection. Channel 1 is ch11, and button 65, the first view,
		// is ch75.
		return (Button) activity.findViewById(R.id.class.getField("ch" + (n + 10)).getInt(null));
	}

	private String shownChannels() throws Exception {
		StringBuilder shown = new StringBuilder();
		// Buttons 1 to 64 are channel buttons; only the visible ones are listed, with single
		// spaces between them.
		for (int n = 1; n <= 64; n++)
			if (channel(n).getVisibility() == View.VISIBLE)
				shown.append(channel(n).getText()).append(' ');
		return shown.toString().trim();
	}

	@Test
	public void opensWithTitleStatusAndFirstGroup() throws Exception {
		launch();
		// The first launch creates the history file even with no records.
		assertTrue(new java.io.File(StreamData.RecordXmlname).exists());
		controller.pause().stop().destroy();
		launch(); // the empty history file keeps the settings
		assertEquals("Shop", text(R.id.maintitlebar));
		// The status bar changes only when the status handler runs, so it is polled before being
		// read.
		pollStatus();
		assertEquals("Stopped", text(R.id.statusbar));
		assertEquals("1 2 3 4", shownChannels());
		// Buttons 65 to 71 carry the seven views in this order.
		String[] views = { "1-4", "5-8", "9-12", "13-16", "1-8", "9-16", "1-16" };
		for (int i = 0; i < views.length; i++)
			assertEquals(views[i], channel(65 + i).getText().toString());
	}

	@Test
	public void groupsStepAndWrap() throws Exception {
		launch();
		// group steps forward by four channels and wraps from 13-16 to 1-4. group1 steps backward,
		// wrapping from 1-4 to 13-16.
		click(R.id.group);
		assertEquals("5 6 7 8", shownChannels());
		click(R.id.group);
		click(R.id.group);
		assertEquals("13 14 15 16", shownChannels());
		click(R.id.group);
		assertEquals("1 2 3 4", shownChannels());
		click(R.id.group1);
		assertEquals("13 14 15 16", shownChannels());
		click(R.id.group1);
		assertEquals("9 10 11 12", shownChannels());
	}

	@Test
	public void landscapeFillsTheScreenAndPortraitRestores() throws Exception {
		launch();
		View image = activity.findViewById(R.id.imageview);
		// Kept to check that portrait restores the picture height.
		int portraitHeight = image.getLayoutParams().height;
		Configuration land = new Configuration(activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		assertEquals(View.GONE, activity.findViewById(R.id.statusbar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.maintitlebar).getVisibility());
		LinearLayout.LayoutParams full = (LinearLayout.LayoutParams) image.getLayoutParams();
		// In landscape the picture takes the longer screen side as its width and the shorter side
		// as its height.
		assertEquals(Math.max(activity.screenWidth, activity.screenHeight), full.width);
		assertEquals(Math.min(activity.screenWidth, activity.screenHeight), full.height);

		Configuration portrait = new Configuration(land);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.statusbar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.controllinear).getVisibility());
		assertEquals(portraitHeight, image.getLayoutParams().height);
	}

	@Test
	public void licenceRefusalStopsTheStatusThreadAndTheProcess() throws Exception {
		launch();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The status thread's flag must be cleared and the player left at state 2.
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "ThreadisTrue"));
		assertEquals(2, activity.GetPlayerState());
	}

	@Test
	public void backKeyEndsTheProcess() throws Exception {
		launch();
		// Clears the kill recorded by the launch's licence refusal, so the check below sees only
		// the back key's.
		ShadowProcess.reset();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		launch();
		click(R.id.about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AndroidV2About.class.getName(), about.getComponent().getClassName());
		// Builds the about screen from the captured intent, since Robolectric only records started
		// activities.
		AndroidV2About screen = Robolectric.buildActivity(AndroidV2About.class, about).setup().get();
		assertEquals("CalveNex 1.0", ((android.widget.TextView) screen.findViewById(R.id.abouttext)).getText().toString());
	}

	@Test
	public void firstHistoryRecordIsUsedAtLaunch() throws Exception {
		// Writes two records. The &amp; in the attribute must come back as a plain &.
		try (FileWriter w = new FileWriter(StreamData.RecordXmlname)) {
			w.write("<records><record ad=\"10.1.2.3\" pt=\"6036\" un=\"guest\" pw=\"pw&amp;1\" sn=\"Store\"/>"
					+ "<record ad=\"10.9.9.9\" pt=\"1\" un=\"x\" pw=\"y\" sn=\"Old\"/></records>");
		}
		// Differs from the file's port, so a match proves the file was read.
		StreamData.PORT = 1;
		launch();
		assertEquals("Store", text(R.id.maintitlebar));
		assertEquals("10.1.2.3", StreamData.ADDRESS);
		assertEquals(6036, StreamData.PORT);
		assertEquals("guest", StreamData.USERID);
		assertEquals("pw&1", StreamData.PASSWORD);
		// Both records stay in the list, not just the first.
		assertEquals(2, StreamData.myHistoryRecList.size());
	}
}
