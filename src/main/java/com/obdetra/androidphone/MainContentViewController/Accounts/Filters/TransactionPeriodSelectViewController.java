/*
 * Shows a fixed four-row list for choosing a transaction period filter. An inner adapter builds
 * the rows and reads the outer view's current type to decide which row gets the checkmark. A tap
 * reads the row's Integer tag, notifies the registered listener, then stores the value and calls
 * notifyDataSetChanged so every visible row is redrawn. Callers can preset the choice with
 * setTransactionFilterPeriodMask, which takes the same store-then-redraw path without notifying
 * anyone.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;

public class TransactionPeriodSelectViewController extends ListView  implements AdapterView.OnItemClickListener {
  
    private InnerAdapter adapter;
    /**
     * Selected period value; it starts at 2, so the third row (LBL_FILTER_PERIOD3) is checked
     * until a caller or a tap changes it.
     */
    private int type = 2;

    private OnTransactionPeriodSelectViewControllerListener mOnTransactionPeriodSelectViewControllerListener;
    public interface OnTransactionPeriodSelectViewControllerListener {
        public void transactionPeriodDidSelected(final int periodSelected);
    }

    public TransactionPeriodSelectViewController(Context context) {
        super(context);
        commonInit();
    }

    public TransactionPeriodSelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionPeriodSelectViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Shared by all three constructors so code-built and inflated instances get identical setup:
     * no divider, a transparent selector, the swipe-back gesture, no scrollbar, and this object as
     * its own click handler.
     */
    private void commonInit(){
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
        setVerticalScrollBarEnabled(false);

        setOnItemClickListener(this);

        // The resource ids of 0 are never inflated, because the adapter overrides getCount and
        // getView and builds every row itself.
        adapter = new InnerAdapter(getContext(), 0,0);
        setAdapter(adapter);
    }


    /**
     * Any int is accepted, but only 0 to 3 match a row, so any other value leaves every row
     * unchecked.
     */
    public void setTransactionFilterPeriodMask(final int period){
        type = period;
        reloadTableData();
    }

    private void reloadTableData(){
        adapter.notifyDataSetChanged();
    }

    /**
     * The tag set in getView is what gets reported, not the position argument; a row without an
     * Integer tag is ignored.
     */
    public void onItemClick(AdapterView<?> parent, View cell, int position, long id){

        if(cell.getTag() instanceof Integer)
            tapType((Integer)cell.getTag());

    }

    /**
     * The listener is told first, while this view still holds the old value; the stored value and
     * the redraw follow, so the checkmark moves only after the callback returns.
     */
    private void tapType(final int periodSelected){
        if(mOnTransactionPeriodSelectViewControllerListener != null)
            mOnTransactionPeriodSelectViewControllerListener.transactionPeriodDidSelected(periodSelected);
        setTransactionFilterPeriodMask(periodSelected);
    }

    public void setOnTransactionPeriodSelectViewControllerListener(final OnTransactionPeriodSelectViewControllerListener listener){ mOnTransactionPeriodSelectViewControllerListener = listener; };

    private class InnerAdapter extends ArrayAdapter<Account> {

        /**
         * Maps a row index to a period value; each entry equals its index, so row 2 both reports
         * and matches the value 2.
         */
        private int[] typesForIndexes;

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

            typesForIndexes = new int[4];
            typesForIndexes[0] = 0;
            typesForIndexes[1] = 1;
            typesForIndexes[2] = 2;
            typesForIndexes[3] = 3;
        }

        @Override
        public int getCount() {
            return typesForIndexes.length;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the list offers one and inflates cell_selection only
            // otherwise, so the branches below must reset the checkmark and background rather than
            // assume a fresh view.
            View cell = convertView;
            if(cell == null)
                cell = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_selection, null);

            // The position doubles as the period value because typesForIndexes maps each index to
            // itself; changing that table would make taps report the index, not the table value.
            cell.setTag(position);

            RelativeLayout parentView = (RelativeLayout)cell.findViewById(R.id.parentView);
            ImageView checkmarkImage = (ImageView)cell.findViewById(R.id.checkmarkImage);
            TextView txtName = (TextView)cell.findViewById(R.id.txtName);

            // Example: with type 2, row 2 gets the selected background and a visible checkmark,
            // while rows 0 and 1 hide theirs and alternate backgrounds by parity.
            if(type == typesForIndexes[position]){
                parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
                checkmarkImage.setVisibility(View.VISIBLE);
            }else{
                checkmarkImage.setVisibility(View.INVISIBLE);
                if(position%2==0)
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                else
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
            }

            if(position == 0)
                txtName.setText(R.string.LBL_FILTER_PERIOD1);
            else if(position == 1)
                txtName.setText(R.string.LBL_FILTER_PERIOD2);
            else if(position == 2)
                txtName.setText(R.string.LBL_FILTER_PERIOD3);
            else if(position == 3)
                txtName.setText(R.string.LBL_ALL);

            // The custom font is skipped when isInEditMode reports a layout editor preview.
            if(!isInEditMode()){
                GraphicsHelper.applyCustomFont(getContext(), cell);
            }

            return cell;
        }
    }
}
