/*
 * Base for transaction editors that support split payments. The subclass provides the
 * category-assignment and account-button actions and creates the two split-payment table
 * controllers. On a configuration change, both tables are asked to recompute their layout.
 */
package com.obdetra.androidphone.CreateEdit.Transactions;

import android.content.res.Configuration;

import com.obdetra.androidphone.ObjectTables.Accounts.SplitPayment.AccountsSplitPaymentTableViewController;
import com.obdetra.androidphone.ObjectTables.Categories.SplitPayment.CategoriesFlatSplitPaymentTableViewController;

public abstract class EditTransactionWithSplitPayment extends TransactionViewController {

	protected abstract void tapAssignCategories();

	protected abstract void tapAccountButton();

	protected CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentViewController;
	protected AccountsSplitPaymentTableViewController accountsSplitPaymentViewController;
	
	
	/**
	 * Both controllers must be set before any configuration change arrives, since each is used
	 * without a null check.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		accountsSplitPaymentViewController.recomputeLayout();
		categoriesFlatSplitPaymentViewController.recomputeLayout();
	}
	
	
}
