/*
 * Robolectric tests for the settings screen. One saves a server and checks StreamData, the order
 * and contents of the history file, how the main activity handles the result and what a relaunch
 * restores. The other checks that an empty address or an unparsable port is refused and nothing
 * changes.
 */
package com.CalveNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.CalveNex.History.HistoryRec;
import com.CalveNex.History.ReadXML;
import com.CalveNex.MESourceLayer.StreamData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SettingsTest extends AppTest {
	private AndroidV2Settings settings;

	/**
	 * Opens settings from the main activity, checks that the started intent targets
	 * AndroidV2Settings, and builds that screen from the same intent so a result can be delivered
	 * for it later.
	 */
	private Intent openSettings() throws Exception {
		launch();
		click(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AndroidV2Settings.class.getName(), intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(AndroidV2Settings.class, intent).setup().get();
		return intent;
	}

	private void enter(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	@Test
	public void savedServerComesFirstAndIsShown() throws Exception {
		Intent intent = openSettings();
		StreamData.myHistoryRecList.add(new HistoryRec("10.0.0.5", 80, "a", "b", "Other"));
		StreamData.myHistoryRecList.add(new HistoryRec("127.0.0.1", 2, "a", "b", "Old"));
		assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.address)).getText().toString());
		enter(R.id.address, "127.0.0.1");
		enter(R.id.port, "2");
		enter(R.id.username, "boss");
		enter(R.id.password, "secret");
		enter(R.id.showname, "Warehouse");
		settings.findViewById(R.id.save).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("Warehouse", StreamData.SHOWNAME);
		assertEquals(2, StreamData.PORT);
		try (FileInputStream in = new FileInputStream(StreamData.RecordXmlname)) {
			List<HistoryRec> saved = ReadXML.ReadoutXML(in);
			assertEquals(2, saved.size());
			assertEquals("10.0.0.5", saved.get(1).getAddress());
			assertEquals("boss", saved.get(0).getUserName());
			assertEquals("secret", saved.get(0).getPassword());
		}

		// Simulates settings returning RESULT_OK to the main activity, which should then show the
		// saved name and start playing.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("Warehouse", text(R.id.maintitlebar));
		assertTrue(AndroidV2.IsinPlayerView);
		waitFor(() -> activity.GetPlayerState() == 3);

		controller.pause().stop().destroy();
		// The name is cleared, so the relaunch has to restore it instead of reusing the static
		// value.
		StreamData.SHOWNAME = "";
		launch();
		assertEquals("Warehouse", text(R.id.maintitlebar));
		assertEquals("boss", StreamData.USERID);
	}

	@Test
	public void emptyAddressOrBadPortIsRefused() throws Exception {
		openSettings();
		enter(R.id.address, "");
		settings.findViewById(R.id.save).performClick();
		assertEquals(settings.getString(R.string.badsettings), ShadowToast.getTextOfLatestToast());
		enter(R.id.address, "10.0.0.9");
		enter(R.id.port, "x1");
		settings.findViewById(R.id.save).performClick();
		assertEquals("127.0.0.1", StreamData.ADDRESS);
		// Neither refused save may write the history file, which the test expects to exist and be
		// empty.
		assertEquals(0, Files.size(Paths.get(StreamData.RecordXmlname)));
		assertTrue(!settings.isFinishing());
	}
}
