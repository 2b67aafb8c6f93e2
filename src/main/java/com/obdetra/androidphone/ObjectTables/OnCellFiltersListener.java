/*
 * Callbacks for a cell's filters: the index of a tapped filter, and a value change from one index
 * to another.
 */
package com.obdetra.androidphone.ObjectTables;

public interface OnCellFiltersListener {
	public void onFilterClicked(int index);
	public void onFilterValueChanged(int fromIndex, int toIndex);
}
