// Stand-in for the P2P licence service (a licence server is not rebuilt here): it always
// refuses, so the licence check in AndroidV2 stays in force.
package com.CalveNex;

public final class P2plicense {
	/** The code the service gives for a refused licence. */
	public static final int REFUSED = -1;

	public static int Getp2pLicense() {
		return REFUSED;
	}
}
