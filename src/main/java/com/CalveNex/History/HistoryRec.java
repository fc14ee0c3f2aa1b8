package com.CalveNex.History;

/**
 * One server of the history file: address, port, user name, password and show name.
 */
public class HistoryRec {
	private final String ad;
	private final int pt;
	private final String un;
	private final String pw;
	private final String sn;

	public HistoryRec(String ad, int pt, String un, String pw, String sn) {
		this.ad = ad;
		this.pt = pt;
		this.un = un;
		this.pw = pw;
		this.sn = sn;
	}

	public String getAd() { return ad; }
	public int getPt() { return pt; }
	public String getUn() { return un; }
	public String getPw() { return pw; }
	public String getSn() { return sn; }
}
