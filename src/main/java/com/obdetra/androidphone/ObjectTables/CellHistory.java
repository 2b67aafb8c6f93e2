/*
 * A history list cell that shows the name part of a file path on one of two row backgrounds chosen
 * by row parity. setupCell stores the row index so that setSelected can later switch between the
 * selected background and the row's own alternating one.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

import java.io.File;

public class CellHistory extends RelativeLayout {

	private RelativeLayout parentView;
	private TextView txtName;
	
	private int cellRowIndex;

	public CellHistory(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.cell_history, null);
        addView(mainView);
        
        parentView = (RelativeLayout) findViewById(R.id.parentView);
        
        txtName = (TextView) findViewById(R.id.txtName);
        
	    if(!isInEditMode()) {
	    	GraphicsHelper.applyCustomFont(getContext(), this);
	    }
	}
	
	public CellHistory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CellHistory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setupCell(String filePath, int cellRowIndex){
		File historyFile = new File(filePath);
		
		// Only the last path segment is shown; building a File does not touch the disk, so a path
		// to a missing file still yields a name.
		txtName.setText(historyFile.getName());
		
		this.cellRowIndex = cellRowIndex;
		// Even rows get alternative1 and odd rows alternative2; for row 3, 3 % 2 is 1, giving
		// alternative2, and a negative odd index gives -1, also alternative2.
		if (cellRowIndex % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
		} else {
			// Deselecting restores the parity background from the stored cellRowIndex, which stays
			// 0 until setupCell runs and so gives alternative1.
			if (cellRowIndex % 2 == 0) {
				parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
			} else {
				parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
			}
		}
		parentView.requestLayout();
	}
}
