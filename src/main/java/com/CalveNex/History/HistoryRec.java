package com.CalveNex.History;

/**
 * One server of the history file: address, port, user name, password and show name.
 */
public class HistoryRec {
	private final String address;
	private final int port;
	private final String userName;
	private final String password;
	private final String showName;

	public HistoryRec(String address, int port, String userName, String password, String showName) {
		this.address = address;
		this.port = port;
		this.userName = userName;
		this.password = password;
		this.showName = showName;
	}

	public String getAddress() { return address; }
	public int getPort() { return port; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
	public String getShowName() { return showName; }
}
