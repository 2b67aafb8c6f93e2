/*
 * Callbacks through which a control reports that its loading has started and has finished.
 */
package com.obdetra.androidphone.CustomObjects;

public interface OnDataLoaderListener {
	public void controlStartedLoading(Object ctrl);
	public void controlFinishedLoading(Object ctrl);
}
