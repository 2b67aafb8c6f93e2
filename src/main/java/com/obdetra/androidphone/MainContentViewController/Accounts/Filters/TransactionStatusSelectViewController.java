/*
 * Presents a three-row list for picking a transaction status filter. The inner adapter builds
 * TransactionStatusSelectCell rows and checks the one whose value equals the outer view's type.
 * Tapping a row sends that row's tag value to the listener, then stores it and refreshes the list.
 * setTransactionFilterStatusMask presets the choice the same way without notifying.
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

public class TransactionStatusSelectViewController extends ListView implements AdapterView.OnItemClickListener {

    private InnerAdapter adapter;
    /**
     * Defaults to 0, which matches none of the row values 1 to 3, so no row is checked until a
     * value is set.
     */
    private int type;

    private OnTransactionStatusSelectViewListener mOnTransactionStatusSelectViewListener;
    public interface OnTransactionStatusSelectViewListener {
        public void transactionStatusDidSelected(final int statusSelected);
    }

    public TransactionStatusSelectViewController(Context context) {
        super(context);
        commonInit();
    }

    public TransactionStatusSelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionStatusSelectViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Same setup for every constructor, so inflated and code-built instances behave alike.
     */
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


    public void setTransactionFilterStatusMask(final int status){
        type = status;
        reloadTableData();
    }

    private void reloadTableData(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports the tag, which holds the status value 1, 2 or 3 rather than the row position.
     */
    public void onItemClick(AdapterView<?> parent, View cell, int position, long id){

        if(cell.getTag() instanceof Integer)
            tapType((Integer)cell.getTag());

    }

    /**
     * The listener runs first and the local state and redraw follow, so during the callback this
     * view still shows the previous selection.
     */
    private void tapType(final int typeSelected){
        if(mOnTransactionStatusSelectViewListener != null)
            mOnTransactionStatusSelectViewListener.transactionStatusDidSelected(typeSelected);
        setTransactionFilterStatusMask(typeSelected);
    }

    public void setOnTransactionStatusSelectViewListener(final OnTransactionStatusSelectViewListener listener){ mOnTransactionStatusSelectViewListener = listener; };


    private class InnerAdapter extends ArrayAdapter<Account> {

        /**
         * Maps a row index to a status value: row 0 is 1, row 1 is 2, row 2 is 3.
         */
        private int[] typesForIndexes;

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

            typesForIndexes = new int[3];
            typesForIndexes[0] = 1;
            typesForIndexes[1] = 2;
            typesForIndexes[2] = 3;
        }

        @Override
        public int getCount() {
            return typesForIndexes.length;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Only a recycled TransactionStatusSelectCell is reused; any other convertView is
            // dropped and a new cell is built.
            TransactionStatusSelectCell cell = null;
            if(convertView instanceof TransactionStatusSelectCell)
                cell = (TransactionStatusSelectCell)convertView;
            if(cell == null)
                cell = new TransactionStatusSelectCell(getContext());

            boolean isChecked = false;
            // Example: position 1 is tagged 2, so tapping it reports 2, and with type 2 it is
            // drawn checked.
            cell.setTag(typesForIndexes[position]);

            if(type == typesForIndexes[position])
                isChecked = true;

            if(position == 0){
                cell.setupCell(R.drawable.red_flag_01, R.string.LBL_FILTER_STATUS1, isChecked, position);
            }else if(position == 1){
                cell.setupCell(R.drawable.green_flag_01, R.string.LBL_FILTER_STATUS2, isChecked, position);
            }else if(position == 2){
                // A flag resource of 0 makes the cell hide its flag on the LBL_ALL row.
                cell.setupCell(0, R.string.LBL_ALL, isChecked, position);
            }

            if(!isInEditMode()){
                GraphicsHelper.applyCustomFont(getContext(), cell);
            }

            return cell;
        }

    }
}
