package com.CalveNex.History;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file that WriteXML writes: one record element per server, newest first.
 * An empty file gives an empty list.
 */
public class ReadXML {
	public static List<HistoryRec> ReadoutXML(InputStream in) throws IOException {
		List<HistoryRec> list = new ArrayList<HistoryRec>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && WriteXML.RECORD.equals(parser.getName())) {
					list.add(new HistoryRec(parser.getAttributeValue(null, "ad"),
							Integer.parseInt(parser.getAttributeValue(null, "pt")),
							parser.getAttributeValue(null, "un"),
							parser.getAttributeValue(null, "pw"),
							parser.getAttributeValue(null, "sn")));
				}
			}
		} catch (XmlPullParserException e) {
			// An empty or cut-off file keeps the records read so far.
		}
		return list;
	}
}
