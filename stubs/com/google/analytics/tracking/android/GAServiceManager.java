// Plain stand-in for the Google Analytics v3 SDK, which no registry serves. It sends nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	private int localDispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		localDispatchPeriod = dispatchPeriodInSeconds;
	}
}
