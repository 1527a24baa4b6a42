/*
 * Shared constants: a WIFI_RESTRICTION of 1 and three string settings left null.
 */
package com.quarinix.oac.GLUtils;

public interface Config {
	final static int WIFI_RESTRICTION = 1;
	final static String UPLINK = null;          
	
	final static String CALLING_LINE_ID = null;
	final static String NOKIA_MSISDN = null;
}
