/*
 * A Thread subclass that holds a per-thread map of values, one free object slot, a stop-request
 * flag and a sync-running flag.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.HashMap;

public class NSThread extends Thread {
	
	public HashMap<String, Object> threadDictionary = new HashMap<String, Object>();

	public Object object;
	
	/**
	 * Volatile, so a stop request set from another thread is seen by the loop that checks
	 * needsToStop().
	 */
	public volatile boolean needsToStop = false;

	public boolean isSyncRunning = false;
	
	public boolean needsToStop() {
		return needsToStop;
	}

	public NSThread() {
		super();
		
		needsToStop = false;
		threadDictionary = new HashMap<String, Object>();
	}

}
