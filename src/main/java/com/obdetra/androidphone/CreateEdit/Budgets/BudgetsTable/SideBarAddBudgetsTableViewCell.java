/*
 * Footer row of the budgets side bar, holding an add-budget button and three summary labels for
 * the amounts budgeted, used and remaining in the user's default currency. The labels start with a
 * loading text and are filled only when updateBottomLabels is called. That method reads the totals
 * from the shared manager and sets the text on the UI thread. A press on the add button is passed
 * to the listener set through setSideBarAddBudgetTableViewCellListener, if one is set.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.BudgetsTable;

import android.app.Activity;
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
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class SideBarAddBudgetsTableViewCell extends RelativeLayout implements
		View.OnClickListener
{
	private View viewDividerNetWorth;
	private TextView balanceLabel1;
	private TextView balanceLabel2;
	private TextView balanceLabel3;
	private ButtonWithPressedStateShadow btnAddBudget;

	/**
	 * Optional; while it is null, presses on the add button are ignored.
	 */
	private OnSideBarAddBudgetsTableViewCellListener mOnSideBarAddBudgetsTableViewCellListener; 

	/* Constructors. */
	public SideBarAddBudgetsTableViewCell(Context context)
	{
		super(context);
		commonInit();
	}

	public SideBarAddBudgetsTableViewCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		commonInit();
	}

	public SideBarAddBudgetsTableViewCell(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		commonInit();
	}

	
	/**
	 * Every constructor runs this, so a cell built from XML gets the same children and click
	 * listener as one built in code.
	 */
	private void commonInit()
	{
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, so the layout_ attributes on the layout's root are not applied;
		// addView then gives it the default layout params.
		View inflatedView = inflater.inflate(R.layout.cell_sidebar_add_budget, null);
		this.addView(inflatedView);
		
		viewDividerNetWorth = inflatedView.findViewById(R.id.viewDividerNetWorth);
		
		balanceLabel1 = (TextView) inflatedView.findViewById(R.id.balanceLabel1);
		balanceLabel2 = (TextView) inflatedView.findViewById(R.id.balanceLabel2);
		balanceLabel3 = (TextView) inflatedView.findViewById(R.id.balanceLabel3);
		
		// Each label reads label, colon, loading text and an ellipsis until updateBottomLabels
		// replaces it.
		balanceLabel1.setText(String.format("%s: %s...", getResources().getString(R.string.LBL_BUDGETS_BUDGETED), getResources().getString(R.string.LBL_LOADING_TEXT)));
		balanceLabel2.setText(String.format("%s: %s...", getResources().getString(R.string.LBL_USED), getResources().getString(R.string.LBL_LOADING_TEXT)));
		balanceLabel3.setText(String.format("%s: %s...", getResources().getString(R.string.LBL_BUDGETS_REMAINING), getResources().getString(R.string.LBL_LOADING_TEXT)));

		btnAddBudget = (ButtonWithPressedStateShadow) inflatedView.findViewById(R.id.btnAddBudget);
		btnAddBudget.setOnClickListener(this);

		 // Apply custom font to all entries. 
		if (!isInEditMode())
    	{
    		// isInEditMode is true in the layout editor preview, where the custom font helper is
    		// skipped.
    		GraphicsHelper.applyCustomFont(getContext(),this);
    	}

		Typeface fontLight = Typeface.SANS_SERIF;
		
		// This is set after the custom font pass, so the add button ends up with the plain
		// sans-serif face whatever that pass applied.
		btnAddBudget.setTypeface(fontLight);

	}
	
	/* Setters. */
	
	public void hideNetworth(boolean hideIT)
	{
		// true hides the divider with GONE so it takes no space; false shows it again.
		if (hideIT)
		{
			viewDividerNetWorth.setVisibility(View.GONE);
		}
		else
		{
			viewDividerNetWorth.setVisibility(View.VISIBLE);
		}
	}

	
	public void updateBottomLabels()
	{
		// The totals are read from the shared manager at call time, so calling this again
		// refreshes the labels.
		User user = ObdeTraManager.sharedManager().getUser();
		
		String localCurrency = user.getAppSettings().getDefaultCurrency();

		double totalBudgeted = ObdeTraManager.sharedManager().totalBudgeted();
		double totalSpent = ObdeTraManager.sharedManager().totalBudgetsSpent();
		double totalRemaining = ObdeTraManager.sharedManager().totalBudgetsRemaining();
		
		final String formatedBudgetedStr = NumberFormatHelper.formatSideBarBalance(totalBudgeted, localCurrency);
		final String formatedSpentStr = NumberFormatHelper.formatSideBarBalance(totalSpent, localCurrency);
		String formatedRemainingStr = NumberFormatHelper.formatSideBarBalance(totalRemaining, localCurrency);
		
		// Overspent budgets show no negative remainder
		if (formatedRemainingStr.contains("-"))
		{
			// Any formatted remainder containing a minus sign becomes the literal 0.00 before the
			// currency sign is added; a remainder of -40 shows as 0.00 followed by the sign.
			formatedRemainingStr = "0.00";
		}
		
		final String strBalanceLabel1;
		final String strBalanceLabel2;
		final String strBalanceLabel3;

		// Each label reads label, colon, amount and the sign looked up from the default currency
		// code.
		strBalanceLabel1 = String.format("%s: %s %s", getResources().getString(R.string.LBL_BUDGETS_BUDGETED), formatedBudgetedStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency));
        strBalanceLabel2 = String.format("%s: %s %s", getResources().getString(R.string.LBL_USED), formatedSpentStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency));
        strBalanceLabel3 = String.format("%s: %s %s", getResources().getString(R.string.LBL_BUDGETS_REMAINING), formatedRemainingStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(localCurrency));

		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// Only these setText calls run on the UI thread; the strings are built on the
				// calling thread, and the context must be an Activity for the cast above.
				balanceLabel1.setText(strBalanceLabel1);
				balanceLabel2.setText(strBalanceLabel2);
				balanceLabel3.setText(strBalanceLabel3);
			}
		});

	}
	
	/* Listeners. */

	/**
	 * Listener notified when the add budget button of the cell is pressed.
	 */
	public interface OnSideBarAddBudgetsTableViewCellListener
	{

		/**
		 * Side bar addbudgets table view cell did pressed.
		 * 
		 * @param cell
		 *            the cell
		 */
		public void sideBarAddBudgetsTableViewCellDidPressed(
				SideBarAddBudgetsTableViewCell cell);
	}

	/**
	 * Sets the side bar add budget table view cell listener.
	 * 
	 * @param listener
	 *            the new side bar add budget table view cell listener
	 */
	public void setSideBarAddBudgetTableViewCellListener(
			OnSideBarAddBudgetsTableViewCellListener listener)
	{
		mOnSideBarAddBudgetsTableViewCellListener = listener;
	}

	/* Interface stuff. */
	@Override
	public void onClick(View v)
	{
		if (mOnSideBarAddBudgetsTableViewCellListener != null)
		{
			// The cell passes itself to the listener.
			mOnSideBarAddBudgetsTableViewCellListener
					.sideBarAddBudgetsTableViewCellDidPressed(this);

		}
	}

}
