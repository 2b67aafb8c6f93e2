/*
 * Shows the transaction type filter list of four or five rows. The inner adapter maps rows to the
 * values 2, 1, 4, 8 and 15 and checks the row equal to the outer view's type. The shared
 * showRefundsButton flag changes the row count and how the fourth row is tagged, labelled and
 * checked, so the last visible row reports 15 either way. A tap sends the row's tag to the
 * listener, then stores it and refreshes. setTransactionFilterTypeMask and
 * toggleRefundsButtonVisibility change state and refresh without notifying.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;

public class TransactionTypeSelectViewController extends ListView implements AdapterView.OnItemClickListener {

    private InnerAdapter adapter;
    /**
     * Starts at 15, the value of the all row; 15 equals 1 + 2 + 4 + 8, the sum of the other row
     * values.
     */
    private int type = 15;
    /**
     * When false, the refunds row is dropped and the fourth row takes over the all role.
     */
    private boolean showRefundsButton = true;


    private OnTransactionTypeSelectViewControllerListener mOnTransactionTypeSelectViewControllerListener;
    public interface OnTransactionTypeSelectViewControllerListener {
        public void transactionTypeDidSelected(final int typeSelected);
    }

    public TransactionTypeSelectViewController(Context context) {
        super(context);
        commonInit();
    }

    public TransactionTypeSelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionTypeSelectViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit(){
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
        setVerticalScrollBarEnabled(false);

        setOnItemClickListener(this);

        adapter = new InnerAdapter(getContext(), 0,0);
        setAdapter(adapter);
    }


    public void setTransactionFilterTypeMask(final int type){
        this.type = type;
        reloadTableData();
    }
    /**
     * Only ever sets the flag to false, and nothing in this class sets it back, so after this call
     * the list stays at four rows.
     */
    public void toggleRefundsButtonVisibility(){
        showRefundsButton = false;
        reloadTableData();
    }

    private void reloadTableData(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the tag, which is a type value and not a position; at position 3 with refunds hidden
     * that tag is 15.
     */
    public void onItemClick(AdapterView<?> parent, View cell, int position, long id){

        if(cell.getTag() instanceof Integer)
            tapType((Integer)cell.getTag());

    }

    /**
     * The listener is called before the stored type changes, so the view redraws with the new
     * selection only after the callback.
     */
    private void tapType(final int typeSelected){
        if(mOnTransactionTypeSelectViewControllerListener != null)
            mOnTransactionTypeSelectViewControllerListener.transactionTypeDidSelected(typeSelected);
        setTransactionFilterTypeMask(typeSelected);
    }

    public void setOnTransactionTypeSelectViewControllerListener(final OnTransactionTypeSelectViewControllerListener listener){mOnTransactionTypeSelectViewControllerListener = listener;};

    private class InnerAdapter extends ArrayAdapter<Account> {

        /**
         * Maps a row index to a type value; index 4 holds the all value and is read at row 3 when
         * the refunds row is hidden.
         */
        private int[] typesForIndexes;

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

            typesForIndexes = new int[5];
            typesForIndexes[0] = 2;
            typesForIndexes[1] = 1;
            typesForIndexes[2] = 4;
            typesForIndexes[3] = 8;
            typesForIndexes[4] = 15;
        }

        @Override
        public int getCount() {
            // Hiding refunds removes one row from the end, while the table keeps all five entries
            // and getView shifts row 3 to index 4.
            return !showRefundsButton ? typesForIndexes.length-1 : typesForIndexes.length;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TransactionTypeSelectCell cell = null;
            if(convertView instanceof TransactionTypeSelectCell)
                cell = (TransactionTypeSelectCell)convertView;
            if(cell == null)
                cell = new TransactionTypeSelectCell(getContext());

            // The default tag is this row's table value, for example 8 at row 3 when refunds are
            // shown.
            cell.setTag(typesForIndexes[position]);

            // Without the refunds row, the fourth row stands for "all"
            if(position == 3){
                if(!showRefundsButton)
                    cell.setTag(typesForIndexes[position+1]);
            }

            boolean isSelected = false;
            // The position-3 exclusion keeps the row from reading as checked for value 8 when it
            // is labelled all. Example: with refunds hidden and type 15, this test fails at row 3,
            // and the block below checks the row because typesForIndexes[4] is 15.
            if(type == typesForIndexes[position] && (position != 3 || showRefundsButton)){
                isSelected = true;
            }
            if(position == 3){
                if(!showRefundsButton){
                    if(type == typesForIndexes[position+1]){
                        isSelected = true;
                    }
                }
            }

            if(position == 0){
                cell.setupCell(R.string.BTN_EXPENSES, isSelected, R.drawable.content_list_item_indicator_minus_01, position);
            }else if(position == 1){
                cell.setupCell(R.string.BTN_INCOMES, isSelected, R.drawable.content_list_item_indicator_plus_01, position);
            }else if(position == 2){
                // A right-indicator id of 0 hides the indicator on this row and on the rows after
                // it.
                cell.setupCell(R.string.LBL_FILTER_TYPE3, isSelected, 0, position);
            }else if(position == 3){
                if(showRefundsButton){
                    cell.setupCell(R.string.LBL_REFUND, isSelected, 0, position);
                }else{
                    cell.setupCell(R.string.LBL_ALL, isSelected, 0, position);
                }
            }else if(position == 4){
                cell.setupCell(R.string.LBL_ALL, isSelected, 0, position);
            }

            if(!isInEditMode()){
                GraphicsHelper.applyCustomFont(getContext(), cell);
            }

            return cell;
        }

    }
}
