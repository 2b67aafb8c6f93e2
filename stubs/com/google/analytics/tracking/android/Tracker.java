// Plain stand-in for the Google Analytics v3 SDK, which no registry serves. It sends nothing; it
// only keeps the last hit in memory.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private Map<String, String> lastSent;

	public void send(Map<String, String> params) {
		lastSent = new HashMap<String, String>(params);
	}
}
