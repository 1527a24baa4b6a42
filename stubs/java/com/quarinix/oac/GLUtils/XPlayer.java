package com.quarinix.oac.GLUtils;

/**
 * STAND-IN for the client of an online configuration service that has no server here: d() starts
 * no request, e() says the request is over, the response stays null and the last error code says
 * the service was unreachable.
 */
public class XPlayer {
	private static final int ERROR_UNREACHABLE = -1;
	private static final WHTTP sWHTTP = new WHTTP();

	public static class WHTTP {
		public String response;
	}

	public XPlayer(Device device) {
	}

	public void d() {
	}

	public boolean e() {
		return true;
	}

	public static WHTTP getWHTTP() {
		return sWHTTP;
	}

	public static int getLastErrorCode() {
		return ERROR_UNREACHABLE;
	}
}
