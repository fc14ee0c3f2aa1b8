package com.CalveNex.MESourceLayer;

import android.content.Context;

import com.CalveNex.AndroidV2;
import com.CalveNex.History.HistoryRec;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection settings in use, the history records they came from and the context that
 * broadcasts snapshots.
 */
public final class StreamData {
	/** The history file, on the SD card beside the snapshots. */
	public static String RecordXmlname = "/sdcard/CalveNexRecord.xml";
	public static List<HistoryRec> myHistoryRecList = new ArrayList<HistoryRec>();

	public static String ADDRESS = AndroidV2.DEF_ADDRESS;
	public static int PORT = 8000;
	public static String USERID = "admin";
	public static String PASSWORD = "";
	public static String SHOWNAME = "DVR";

	public static Context mContext = null;
}
