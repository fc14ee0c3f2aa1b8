/*
 * Serializes the history list as a standalone UTF-8 XML document: a records root with one record
 * element per entry, holding address, port, user, password and show name as the attributes ad, pt,
 * un, pw and sn.
 */
package com.CalveNex.History;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the history records in the form that ReadXML reads.
 */
public class WriteXML {
	static final String RECORD = "record";

	public static void WriteinXML(List<HistoryRec> list, OutputStream out) throws IOException {
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", true);
		s.startTag(null, "records");
		for (HistoryRec r : list) {
			s.startTag(null, RECORD);
			s.attribute(null, "ad", r.getAddress());
			s.attribute(null, "pt", String.valueOf(r.getPort()));
			s.attribute(null, "un", r.getUserName());
			s.attribute(null, "pw", r.getPassword());
			s.attribute(null, "sn", r.getShowName());
			s.endTag(null, RECORD);
		}
		s.endTag(null, "records");
		s.endDocument();
		// Flushes but leaves the stream open; the caller closes it.
		out.flush();
	}
}
