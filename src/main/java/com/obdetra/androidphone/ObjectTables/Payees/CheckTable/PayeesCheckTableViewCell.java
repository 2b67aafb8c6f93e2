/*
 * Builds one list row for a payee by inflating the selection cell layout into itself. The row
 * shows the payee's name on an alternating background, with a checkmark that can be toggled.
 */
package com.obdetra.androidphone.ObjectTables.Payees.CheckTable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;

public class PayeesCheckTableViewCell extends RelativeLayout {
	
	private RelativeLayout parentView;
	private TextView txtName;
	private ImageView checkmarkImage;
	private int cellRowIndex = 0;
	
	public PayeesCheckTableViewCell(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View _cellView = inflater.inflate(R.layout.cell_selection, null); 
        
        this.addView(_cellView);
        
        txtName = (TextView) _cellView.findViewById(R.id.txtName);
        checkmarkImage = (ImageView) _cellView.findViewById(R.id.checkmarkImage);
        parentView = (RelativeLayout) _cellView.findViewById(R.id.parentView);
        
	}
	
	public void setPayee(Payee payee, int indexPath)
	{
		txtName.setText(payee.getName());
		cellRowIndex = indexPath;
		// Even positions get the first background and odd ones the second. In the check table with
		// the select-all row shown, the first payee is at position 1 and so gets the second
		// background.
		if(cellRowIndex % 2 == 0)
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else
		{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
		
		// The custom font is skipped in the layout editor's preview mode.
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void showCheckmark(boolean show) {
		if (show) {
			checkmarkImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the space the checkmark takes in the layout, while only hiding the
			// image.
			checkmarkImage.setVisibility(View.INVISIBLE);
		}
	}
}
