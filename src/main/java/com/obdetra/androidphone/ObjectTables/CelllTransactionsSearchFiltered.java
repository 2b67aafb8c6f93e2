/*
 * A plain text row that inflates the alert message layout and shows one label, taken from a string
 * resource or a literal string. All three constructors run commonInit, so the label exists however
 * the view is created.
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

public class CelllTransactionsSearchFiltered extends RelativeLayout {

	private TextView txtName;

	public CelllTransactionsSearchFiltered(Context context) {
		super(context);

		commonInit();
	}
	
	public CelllTransactionsSearchFiltered(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}

	public CelllTransactionsSearchFiltered(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		commonInit();
	}
	
	private void commonInit() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.cell_alert_message, null);
        addView(mainView);
        
        txtName = (TextView) findViewById(R.id.txtName);
        
	    if(!isInEditMode()){
	    	GraphicsHelper.applyCustomFont(getContext(), this);
	    }
	}

	public void setupCell(int txtNameResourceId, int cellRowIndex){
		// The resource id is resolved to text here and handed to the String overload, so both
		// entry points set the label the same way.
		String txtName = getResources().getString(txtNameResourceId);
		
		setupCell(txtName, cellRowIndex);
	}
	
	public void setupCell(String txtNameValue, int cellRowIndex){
		txtName.setText(txtNameValue);
	}
}
