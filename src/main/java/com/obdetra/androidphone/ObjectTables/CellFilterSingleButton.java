/*
 * A table cell holding one inflated button whose taps are passed to an OnCellFiltersListener as
 * filter index 0. The owner sets the label with setBtnActionText and registers the listener; taps
 * made before a listener is set are dropped.
 */
package com.obdetra.androidphone.ObjectTables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class CellFilterSingleButton extends RelativeLayout implements View.OnClickListener {

	private OnCellFiltersListener mOnCellFiltersListener;
	
	private Button btnAction;
	
	public CellFilterSingleButton(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.cell_filter_single_button, null);
        addView(mainView);
        
        // Only this constructor inflates the layout and assigns btnAction, so setBtnActionText
        // needs a cell built through it.
        btnAction = (Button) mainView.findViewById(R.id.btnAction);
        btnAction.setOnClickListener(this);
        
        if(!isInEditMode()) {
        	GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public CellFilterSingleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBtnActionText(String txt, boolean isSelected) {
		btnAction.setText(txt);
	}

	public CellFilterSingleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnCellFiltersListener(OnCellFiltersListener onCellFiltersListener){
		mOnCellFiltersListener = onCellFiltersListener;
	}
	
	@Override
	public void onClick(View view) {
		// Every tap reports index 0, since the cell holds a single button.
		if (mOnCellFiltersListener != null) {
			mOnCellFiltersListener.onFilterClicked(0);
		}
	}
}
