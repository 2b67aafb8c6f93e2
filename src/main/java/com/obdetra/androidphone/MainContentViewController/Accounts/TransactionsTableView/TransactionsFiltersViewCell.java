/*
 * A two-button segment cell above the transactions list whose buttons change meaning with the
 * search state the listener reports. While search has focus, the buttons pick searching the
 * current account (1) or all (2); the choice is stored in currentSelectedButton and highlighted.
 * Otherwise the buttons launch filters or sort. onClick never relabels the buttons, so
 * regainStateIfNeeded must be called when the search state changes to set matching labels and
 * styles. Without a listener, clicks and regainStateIfNeeded do nothing.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class TransactionsFiltersViewCell extends RelativeLayout implements View.OnClickListener {

	private TextView btnFilter1;
	private TextView btnFilter2;
	
	private OnTransactionsFiltersViewCellListener mOnTransactionsFiltersViewCellListener;
	
	/**
	 * 1 is the current-account search and 2 is all. It changes only while search has focus and is
	 * read back through getStatusState.
	 */
	private int currentSelectedButton = 1;
	
	public TransactionsFiltersViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	public TransactionsFiltersViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public TransactionsFiltersViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	private void commonInit() {
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.cell_filters_2_buttons, null);
		addView(v);
		
		btnFilter1 = (TextView) v.findViewById(R.id.btnFilter1);
		btnFilter1.setOnClickListener(this);
		btnFilter1.setText(R.string.LBL_FILTERS);
		
		btnFilter2 = (TextView) v.findViewById(R.id.btnFilter2);
		btnFilter2.setOnClickListener(this);
		btnFilter2.setText(R.string.LBL_SORT);
		
		if (!isInEditMode()) {//Check for layout editor preview
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		// The listener is asked searchHasFocus on every click, so one button can launch filters or
		// start a search depending on the state at that moment.
		if (mOnTransactionsFiltersViewCellListener != null) {
			
			if (v == btnFilter1) {
				if (mOnTransactionsFiltersViewCellListener.searchHasFocus(this)) {
					currentSelectedButton = 1;
					mOnTransactionsFiltersViewCellListener.tapButtonSearchInAccount(this);
					hightlightAccountsSearchButton((TextView) v);
				} else {
					mOnTransactionsFiltersViewCellListener.filtersGotLaunched(this);
				}
				
			} else
			if (v == btnFilter2) {
				if (mOnTransactionsFiltersViewCellListener.searchHasFocus(this)) {
					currentSelectedButton = 2;
					mOnTransactionsFiltersViewCellListener.tapButtonSearchAll(this);
					hightlightAccountsSearchButton((TextView) v);
				} else {
					mOnTransactionsFiltersViewCellListener.sortGotLaunched(this);
				}
				
			}
		}
	}
	
	/**
	 * Resets both buttons to inactive and then activates the one passed in. Any view other than
	 * btnFilter1 activates btnFilter2.
	 */
	private void hightlightAccountsSearchButton(TextView v) {
		btnFilter1.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
		btnFilter1.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		btnFilter2.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
		btnFilter2.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
		
		if (v == btnFilter1) {
			btnFilter1.setBackgroundResource(R.drawable.bgd_sgm_wide_left_active);
			btnFilter1.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));		
		} else {
			btnFilter2.setBackgroundResource(R.drawable.bgd_sgm_wide_right_active);
			btnFilter2.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_white_grey85));				
		}
	}
	
	/* 
	 * OUTSIDE LISTENERS
	 */
	public void setOnTransactionsFiltersViewCellListener(
			OnTransactionsFiltersViewCellListener listener) {
		this.mOnTransactionsFiltersViewCellListener = listener;
	}
	
	public int getStatusState() {
		return currentSelectedButton;
	}
	
	/**
	 * For example, with search focused and currentSelectedButton 2, the labels become
	 * BTN_SEARCH_CURRENT and LBL_ALL and the second button is highlighted.
	 */
	public void regainStateIfNeeded() {
		if (mOnTransactionsFiltersViewCellListener != null) {
			if(mOnTransactionsFiltersViewCellListener.searchHasFocus(this)) {
				
				btnFilter1.setText(R.string.BTN_SEARCH_CURRENT);
				btnFilter2.setText(R.string.LBL_ALL);
				
				if (currentSelectedButton == 1) {
					hightlightAccountsSearchButton(btnFilter1);
				} else {
					hightlightAccountsSearchButton(btnFilter2);
				}
				requestLayout();
			} else {
				// Outside search, both buttons return to inactive styling. currentSelectedButton
				// is kept, so the earlier choice is highlighted again when search regains focus.
				btnFilter1.setText(R.string.LBL_FILTERS);
				btnFilter2.setText(R.string.LBL_SORT);
				
				btnFilter1.setBackgroundResource(R.drawable.bgd_sgm_wide_left_inactive);
				btnFilter2.setBackgroundResource(R.drawable.bgd_sgm_wide_right_inactive);
				
				btnFilter1.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
				btnFilter2.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_grey85_white));
			}
		}
	}
	
	
	
	/* 
	 * LISTENER methods
	 */
	public interface OnTransactionsFiltersViewCellListener {
		/**
		 * Called when btnFilter2 is tapped while search lacks focus. The other callbacks follow
		 * the same split between search and non-search taps.
		 */
		public abstract void sortGotLaunched(TransactionsFiltersViewCell filtersViewCell);
		public abstract boolean searchHasFocus(TransactionsFiltersViewCell filtersViewCell);
		public abstract void filtersGotLaunched(TransactionsFiltersViewCell filtersViewCell);
		
		public abstract void tapButtonSearchAll(TransactionsFiltersViewCell filtersViewCell);
		public abstract void tapButtonSearchInAccount(TransactionsFiltersViewCell filtersViewCell);
	}
}
