/*
 * Row view for the status filter list. It inflates cell_accounts_transactions_status_select into
 * itself once and keeps its child views. setupCell restyles those views each time the row is
 * bound, so a recycled instance can be reused for any position.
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

public class TransactionStatusSelectCell  extends RelativeLayout{

    private RelativeLayout parentView;
    private TextView txtName;
    private ImageView checkmarkImage;
    private ImageView imgFlag;

    public TransactionStatusSelectCell(Context context) {
        super(context);
        commonInit();
    }

    public TransactionStatusSelectCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionStatusSelectCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Run by every constructor; the inflated layout is added as a single child, and the cached
     * fields point into that child.
     */
    private void commonInit(){
        View inflatedView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_accounts_transactions_status_select, null);
        addView(inflatedView);

        parentView = (RelativeLayout)inflatedView.findViewById(R.id.parentView);
        txtName = (TextView)inflatedView.findViewById(R.id.txtName);
        checkmarkImage = (ImageView)inflatedView.findViewById(R.id.checkmarkImage);
        imgFlag = (ImageView)inflatedView.findViewById(R.id.imgFlag);
    }

    /**
     * isChecked takes precedence over indexPath: a checked row always gets the selected
     * background, and only unchecked rows alternate by parity, for example index 1 uses
     * bgd_cell_alternative2.
     */
    public void setupCell(final int imgFlagResourceID, final int txtNameResourceID, final boolean isChecked, final int indexPath){
        txtName.setText(txtNameResourceID);

        if(isChecked){
            checkmarkImage.setVisibility(View.VISIBLE);
            parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
        }else{
            checkmarkImage.setVisibility(View.INVISIBLE);
            if(indexPath%2==0)
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            else
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

        // A flag resource of 0 means no flag; the image is hidden but keeps its space, since
        // INVISIBLE rather than GONE is used.
        if(imgFlagResourceID==0){
            imgFlag.setVisibility(View.INVISIBLE);
        }else{
            imgFlag.setVisibility(View.VISIBLE);
            imgFlag.setImageResource(imgFlagResourceID);
        }

    }
}
