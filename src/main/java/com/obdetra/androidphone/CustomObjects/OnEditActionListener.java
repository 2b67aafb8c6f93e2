/*
 * Receives a committed edit for the row at rowIndex; delete is the only edit style.
 */
package com.obdetra.androidphone.CustomObjects;

public interface OnEditActionListener {

	public enum TableViewCellEditStyle {
		TableViewCellEditingStyleDelete
	}

	public void commitEdit(TableViewCellEditStyle editStyle, int rowIndex);
}
