/*
 * A list row that inflates the payee cell layout into itself and shows one payee's name on a
 * striped background. Only the single-argument constructor inflates the layout and finds the label
 * and background views; the attribute-set constructors leave both fields null, so setPayee works
 * only on cells built with the context alone.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;

public class PayeeCell extends RelativeLayout {
	
	private TextView nameLabel;
	private RelativeLayout parentView;
	
	
	public PayeeCell(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added, so the row root sits as this layout's only
		// child.
		View root = inflater.inflate(R.layout.cell_payee, null); 
		addView(root);
		
		nameLabel = (TextView) root.findViewById(R.id.nameLabel);
		parentView = (RelativeLayout) root.findViewById(R.id.parentView);
		
		// The custom font is skipped in the layout editor preview.
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	
	public PayeeCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public PayeeCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPayee(Payee payee, int indexPath) {
		nameLabel.setText(payee.getName());
		// alternate row backgrounds
		if (indexPath % 2 == 0) {
            // Even positions (0, 2, 4…) get the first background and odd positions the second.
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else {
        	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
	}

}
