/*
 * A sidebar row holding an add-account button and a net worth panel, with its layout inflated in
 * the Context-only constructor. Pressing the button passes this cell to the registered listener.
 * setLblNetWorthValue fills the net worth label, and showNetWorthView changes the panel's
 * visibility and records the flag that isVisibleNetWorthView returns.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountsTable;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class SideBarAddAccountsTableViewCell extends RelativeLayout implements View.OnClickListener {
	private RelativeLayout viewNetWorth;
	private TextView lblNetWorth;
	private ButtonWithPressedStateShadow btnAddAccount;
	
	/**
	 * Implemented by the owner of the cell, which receives the pressed cell itself.
	 */
	public interface OnSideBarAddAccountsTableViewCellListener {
		void sideBarAddAccountsTableViewCellDidPressed(SideBarAddAccountsTableViewCell addCell);
	}
	
	private OnSideBarAddAccountsTableViewCellListener mOnSideBarAddAccountsTableViewCellListener;
	
	/**
	 * Starts true and changes only through showNetWorthView.
	 */
	private boolean isVisibleNetWorthView = true;
	
	public SideBarAddAccountsTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SideBarAddAccountsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SideBarAddAccountsTableViewCell(Context context) {
		super(context);
		
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
		View rootView = layoutInflater.inflate(R.layout.cell_sidebar_add_accounts, null);
		// The inflated layout is added as this cell's only child.
		addView(rootView);
		
		viewNetWorth = (RelativeLayout)rootView.findViewById(R.id.viewNetWorth);
		lblNetWorth = (TextView)rootView.findViewById(R.id.lblNetWorth);
		btnAddAccount = (ButtonWithPressedStateShadow)rootView.findViewById(R.id.btnAddAccount);
		btnAddAccount.setOnClickListener(this);
		
		if (isInEditMode() == false) {
			GraphicsHelper.applyCustomFont(getContext(), this);	
		}
		
		// Runs after applyCustomFont, so the button uses the system sans serif face instead of the
		// custom font.
		Typeface fontLight = Typeface.SANS_SERIF;
		btnAddAccount.setTypeface(fontLight);
	}
	
	public void showNetWorthView(boolean value) {
		isVisibleNetWorthView = value;
		
		if (isVisibleNetWorthView) {
			viewNetWorth.setVisibility(View.INVISIBLE);
		}
		else {
			viewNetWorth.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isVisibleNetWorthView() {
		return isVisibleNetWorthView;
	}
	
	public void setLblNetWorthValue(String nTotalStr, String lCurrency) {
		// Builds the localized title, a colon, the total and the currency: a total of 1250.00 with
		// USD reads "<title>: 1250.00 USD".
		lblNetWorth.setText(String.format("%s: %s %s", getContext().getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE), nTotalStr, lCurrency));
	}
	
	public void setSideBarAddAccountsTableViewCellListener(OnSideBarAddAccountsTableViewCellListener listener) {
		mOnSideBarAddAccountsTableViewCellListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Only btnAddAccount registers this listener, so every click here is a button press; with
		// no listener set nothing happens.
		if (mOnSideBarAddAccountsTableViewCellListener != null) {
			mOnSideBarAddAccountsTableViewCellListener.sideBarAddAccountsTableViewCellDidPressed(this);
		}
	}
}
