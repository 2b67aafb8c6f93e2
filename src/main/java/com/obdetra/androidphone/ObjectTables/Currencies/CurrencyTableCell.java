/*
 * A list row that inflates a selection layout into itself, shows a currency name, shows or hides a
 * checkmark for the chosen entry, and alternates between two backgrounds by row index. All three
 * constructors run commonInit, which looks up the label, checkmark and background views that
 * setCurrency later writes to, so setCurrency can only work after construction has finished.
 */
package com.obdetra.androidphone.ObjectTables.Currencies;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class CurrencyTableCell extends RelativeLayout {
	
	private TextView currencyNameLabel;
	private View checkmarkImage;
	private View parentView;
	
	public CurrencyTableCell(Context context) {
        super(context);
        commonInit();
    }

    public CurrencyTableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CurrencyTableCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.cell_selection, null);
        addView(inflatedView);
        
        this.currencyNameLabel = (TextView)findViewById(R.id.txtName);
        this.checkmarkImage = findViewById(R.id.checkmarkImage);
        this.parentView = findViewById(R.id.parentView);
        
        // The custom font is applied only at run time, not in the layout editor preview.
        if(!isInEditMode()){
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
    }
	
	public void setCurrency(String currencyName, int indexPath, boolean isSelected){
		currencyNameLabel.setText(currencyName);
		
		// INVISIBLE rather than GONE keeps the checkmark's space in the layout, so the row keeps
		// the same layout whether or not it is selected.
		if(isSelected)
			checkmarkImage.setVisibility(VISIBLE);
		else
			checkmarkImage.setVisibility(INVISIBLE);
		
		// Even indices get the first drawable and odd ones the second; for example, row 3 gives 3
		// % 2 == 1 and uses alternative2. A negative index gives a non-zero remainder and also
		// takes the second branch.
		if(indexPath % 2 == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}	
	}
}
