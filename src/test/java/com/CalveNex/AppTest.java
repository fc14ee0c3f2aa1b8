package com.CalveNex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import com.CalveNex.MESourceLayer.StreamData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import dvr.DvrStandIn;

/** Launches AndroidV2 as a user does, with /sdcard as the SD card, and waits behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<AndroidV2> controller;
	protected AndroidV2 activity;
	protected DvrStandIn dvr;

	@Before
	public void insertCard() {
		new File("/sdcard").mkdirs();
		new File(StreamData.RecordXmlname).delete();
		ShadowEnvironment.setExternalStorageState("mounted");
		StreamData.myHistoryRecList.clear();
		StreamData.ADDRESS = "127.0.0.1";
		StreamData.PORT = 1;
		StreamData.USERID = "admin";
		StreamData.PASSWORD = "1234";
		StreamData.SHOWNAME = "Shop";
		AndroidV2.CurrentChannel = 0;
		AndroidV2.IsinPlayerView = true;
		AndroidV2.RESULT_AD = false;
		AndroidV2.mSnapPicture = false;
	}

	@After
	public void stopAll() throws Exception {
		if (activity != null)
			controller.pause().stop().destroy();
		if (dvr != null)
			dvr.close();
	}

	/** Launches AndroidV2 and waits for the licence refusal, which stops play and ends the process. */
	protected void launch() throws Exception {
		controller = Robolectric.buildActivity(AndroidV2.class).setup();
		activity = controller.get();
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()) && activity.GetPlayerState() == 2);
		idle();
	}

	/** Starts the DVR stand-in on a free port with 16 cameras, and points the app at it. */
	protected void startDvr() throws Exception {
		dvr = new DvrStandIn(0, "admin", "1234", 16);
		StreamData.PORT = dvr.getPort();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** Runs AndroidV2's status handler once, as its poll thread does. */
	protected void pollStatus() {
		((Handler) ReflectionHelpers.getField(activity, "myhandler")).sendEmptyMessage(0);
		idle();
	}

	protected void play() throws Exception {
		click(R.id.play);
		waitFor(() -> activity.GetPlayerState() == 1);
		pollStatus();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle();
	}

	protected String text(int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
