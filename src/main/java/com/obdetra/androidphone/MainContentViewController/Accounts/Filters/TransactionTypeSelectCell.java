/*
 * Row view for the transaction type filter list. It inflates
 * cell_accounts_transactions_type_select into itself and keeps references to its parts. setupCell
 * restyles the name, checkmark, background and right indicator on every bind, so the instance can
 * be recycled.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.R;

public class TransactionTypeSelectCell extends RelativeLayout {

    private RelativeLayout parentView;
    private TextView txtName;
    private ImageView checkmarkImage;
    private ImageView imgRightIndicator;


    public TransactionTypeSelectCell(Context context) {
        super(context);
        commonInit();
    }

    public TransactionTypeSelectCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionTypeSelectCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Both images start hidden, so a cell shows nothing extra before its first setupCell call.
     */
    private void commonInit(){
        View inflatedView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_accounts_transactions_type_select, null);
        addView(inflatedView);

        parentView = (RelativeLayout)inflatedView.findViewById(R.id.parentView);
        txtName = (TextView)inflatedView.findViewById(R.id.txtName);
        checkmarkImage = (ImageView)inflatedView.findViewById(R.id.checkmarkImage);
        checkmarkImage.setVisibility(View.INVISIBLE);
        imgRightIndicator = (ImageView)inflatedView.findViewById(R.id.imgRightIndicator);
        imgRightIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * A checked row always takes the selected background; unchecked rows alternate by indexPath
     * parity, so row 2 uses bgd_cell_alternative1 and row 3 uses bgd_cell_alternative2.
     */
    public void setupCell(final int txtNameStringID, final boolean isChecked, final int imgRightIndicatorResourceID, int indexPath){

        txtName.setText(txtNameStringID);

        if(isChecked)
        {
            checkmarkImage.setVisibility(View.VISIBLE);
            parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
        }
        else
        {
            checkmarkImage.setVisibility(View.INVISIBLE);

            if(indexPath%2==0)
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            else
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

        // A resource id of 0 hides the indicator; any other id shows it with that image.
        if(imgRightIndicatorResourceID==0)
        {
            imgRightIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            imgRightIndicator.setVisibility(View.VISIBLE);
            imgRightIndicator.setImageResource(imgRightIndicatorResourceID);
        }
    }
}
