/*
 * Shows one account's transactions in a table with a balance panel and bottom bar, and turns taps
 * and model events into screens and model calls. Taps on the buttons open an action sheet inside a
 * shared dialog, guarded by isPerformingTask, and the chosen row launches a create, edit, refund
 * or help activity through an intent. Table events arrive through the inner listener, which first
 * stores the row in selectedTransaction and then calls the matching tap method. Model
 * notifications are registered in onCreate, handled on the UI thread in notifDetected and
 * unregistered in onDestroy. Sort changes are sent to the manager, but the table's own sort
 * settings change only in notifyChangeSort.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance.ReconcileTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Income.DepositTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Refund.RefundTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.RefundFromIncome.RefundFromIncomeTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.BallancePanelView;
import com.obdetra.androidphone.MainContentViewController.Accounts.Filters.TransactionsSortSelectorViewActivity;
import com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView.AccountTransactionsTableViewController;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.TransactionFilterPopup.TransactionsFilterSelectViewActivity;
import com.obdetra.androidphone.ObjectTables.TransactionImages.ImagesViewerActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One screen per account; the account arrives in the launching intent and can later be replaced by
 * user-switch or data-deleted events.
 */
public class AccountTransactionsContentViewActivity extends ProtectedActivity implements NotificationObserver, View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener{

	/**
	 * Selects which delete call DialogListener makes: tapDeleteTransaction sets 1 or 2 just before
	 * showing the confirm dialog, and the one shared dialogListener reads it on the button press.
	 */
	private int        dialogIndex = 0;
	private Account	   selectedAccount;
	/**
	 * Set by each listener callback before the tap methods read it; tapClearTransaction and
	 * tapDeleteTransaction call methods on it directly, so it must be non-null when they run.
	 */
	private Transaction selectedTransaction;
	
	/**
	 * Stops a second action sheet from opening while one is shown; it is reset on dismiss, on any
	 * sheet button and on cancel.
	 */
	private boolean     isPerformingTask = false;
	/**
	 * Both sheets report to the same callback, which tells them apart by comparing the sheet
	 * instance against these two fields.
	 */
	private ActionSheetLikeViewButtons actionSheetNewTransaction;
	private ActionSheetLikeViewButtons actionSheetReconcileMode;
    /**
     * Holds whichever action-sheet dialog is currently open; both sheets store into it, and the
     * sheet callbacks dismiss it.
     */
    private AlertDialog dialog;
    private DialogListener dialogListener;
    
	private RelativeLayout contentView;
	private AccountTransactionsTableViewController transactionsTableViewController;
	private ProgressBar transactionSearchActivityIndicator;
	private TextView	emptySearchMessageLabel;
	private TextView    emptyTimePeriodMessageLabel;
	private Button      btnNewTransaction;
	private Button      btnShowTransactionOptions;
	private Button      btnFlagRed;
	private LinearLayout btnBottomBalanceSwitch;
	private ImageView imgBottomSwitch1;
	private ImageView imgBottomSwitch2;

	private BallancePanelView ballancePanelView;
	private View viewBottom;
	private UIThemedTextFieldMultisize txtWorkaround;
	
	/**
	 * Request codes for results handled in onActivityResult; deposit and withdraw share one branch
	 * that shows a returned message dialog.
	 */
	private static final int ACTIVITY_RESULT_DEPOSIT = 401;
	private static final int ACTIVITY_RESULT_WITHDRAW = 402;
	private static final int ACTIVITY_RESULT_REFUND_FROM_INCOME = 604;
	
	private TransactionsTableViewControllerListener mOnTransactionsTableViewControllerListener;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "View Account";
		
		// Android requires window features to be requested before content is set, so this comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_account_transactions_contentview_activity);
		viewBottom = findViewById(R.id.viewBottom);
		contentView = (RelativeLayout)findViewById(R.id.contentView);
		txtWorkaround = (UIThemedTextFieldMultisize) findViewById(R.id.txtWorkaround);
		
		mOnTransactionsTableViewControllerListener = new TransactionsTableViewControllerListener();
		
		// The table is built in code rather than inflated, and fills contentView; its listener is
		// attached before setSelectedAccount feeds it an account.
		transactionsTableViewController = new AccountTransactionsTableViewController(this);
		transactionsTableViewController.setOnTransactionsTableViewControllerListener(mOnTransactionsTableViewControllerListener);
		contentView.addView(transactionsTableViewController, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		transactionSearchActivityIndicator = (ProgressBar) findViewById(R.id.transactionSearchActivityIndicator);
		btnNewTransaction = (Button)findViewById(R.id.btnNewTransaction);
		btnNewTransaction.setOnClickListener(this);
		btnShowTransactionOptions = (Button)findViewById(R.id.btnShowTransactionOptions);
		btnShowTransactionOptions.setOnClickListener(this);
		
		emptySearchMessageLabel = (TextView)findViewById(R.id.emptySearchMessageLabel);
		// Both empty-result labels start hidden; searchResultChanged decides which one, if any, to
		// show.
		emptySearchMessageLabel.setVisibility(View.INVISIBLE);
		
		emptyTimePeriodMessageLabel = (TextView)findViewById(R.id.emptyTimePeriodMessageLabel);
		emptyTimePeriodMessageLabel.setVisibility(View.INVISIBLE);
		
		btnFlagRed = (Button)findViewById(R.id.btnFlagRed);
		
		btnBottomBalanceSwitch = (LinearLayout)findViewById(R.id.btnBottomBalanceSwitch);
		btnBottomBalanceSwitch.setOnClickListener(this);
		
		imgBottomSwitch1 = (ImageView)findViewById(R.id.imgBottomSwitch1);
		imgBottomSwitch2 = (ImageView)findViewById(R.id.imgBottomSwitch2);
		
		ballancePanelView = (BallancePanelView)findViewById(R.id.ballancePanelView);
		ballancePanelView.setOnClickListener(this);
		
	    // The launching intent must carry extras with a serializable Account under
	    // "selectedAccount".
	    setSelectedAccount((Account) getIntent().getExtras().getSerializable("selectedAccount"));
	    // Toggles once more after setSelectedAccount so the panel matches the stored mode. Trace
	    // for mode 1: setSelectedAccount shows the used panel, its mode-1 toggle swaps to the
	    // balance panel, and this call swaps back, leaving the used panel shown. Mode 0 ends with
	    // the balance panel shown.
	    tapChangeBalanceField(false);
	    
	    TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
	    lblTitle.setText(selectedAccount.getName());
	    
	    // With no history the branch reaches isSearchHelpImageHidden, which returns true, so
	    // showHelpImage runs.
	    if (selectedAccount != null && selectedAccount.transactionsHistoryCount() > 0)
		{
			hideHelpImage();
		}
		else
		{
			if(isSearchHelpImageHidden() == false)
			{
				hideHelpImage();
			}
			else
			{
				showHelpImage();
			}
		}
        
	    AppDelegate del = (AppDelegate) getApplication();
	    // Options button is disabled while reconcile mode is on; the ENTERED and EXITED reconcile
	    // events keep it in step afterward.
	    btnShowTransactionOptions.setEnabled( !del.isInReconcileMode() );
	    
		contentView.setVisibility(View.VISIBLE);
		transactionsTableViewController.setVisibility(View.VISIBLE);
		
		dialogListener = new DialogListener();
		
		// Every observer registered here is removed through removeObserver(this) in onDestroy.
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
		
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_ENTERED_RECONCILE");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_EXITED_RECONCILE");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_SORTING_CHANGED");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The search cell can be absent, so its size is recomputed only when it exists.
		if( transactionsTableViewController.getSearchCell() != null ) {
			transactionsTableViewController.getSearchCell().recomputeSearchCellSize();
		}
	}
	
	private void hideHelpImage()
	{
		findViewById(R.id.helpInlineView).setVisibility(View.INVISIBLE);
		// Restores the table to full size, anchored above the bottom bar, undoing the 0x0 size set
		// by showHelpImage.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.ABOVE, R.id.viewBottom);
		contentView.setLayoutParams(lp);
	}
	
	private void showHelpImage()
	{
		findViewById(R.id.helpInlineView).setVisibility(View.VISIBLE);
		// Shrinks the table to 0x0 so the help view takes the space, then clears the search,
		// limits it to this account and reloads the list.
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		transactionsTableViewController.setSearchString("");
	    transactionsTableViewController.setTransactionSearchInAllAccounts(false);
	    transactionsTableViewController.updateTransactionsArray();

	}
	
	/**
	 * Resets the search scope and panel to a baseline (used panel shown, first page image
	 * selected, red flag hidden), toggles once if the account's mode is 1, picks help or table,
	 * and scrolls to the top. Null is accepted and passed on to the table and panel.
	 */
	private void setSelectedAccount(Account account)
	{
		selectedAccount = account;

		transactionsTableViewController.setTransactionSearchInAllAccounts(false);
		transactionsTableViewController.setAccount(account);
		ballancePanelView.setAccountToDisplay(account);
		ballancePanelView.setVisibility(View.VISIBLE);
		ballancePanelView.getBalancePanelView().setVisibility(View.INVISIBLE);
		ballancePanelView.getUsedPanelView().setVisibility(View.VISIBLE);
		imgBottomSwitch1.setImageResource(R.drawable.list_bottombar_balancefield_paging_normal_01);
		imgBottomSwitch2.setImageResource(R.drawable.list_bottombar_balancefield_paging_selected_01);
		btnFlagRed.setVisibility(View.INVISIBLE);
		
		// Mode 1 swaps the baseline once; callers that toggle again afterward end with the used
		// panel shown for mode 1.
		if(selectedAccount!=null && selectedAccount.getBalanceDisplayMode()==1) //tap to switch from the account settings
			tapChangeBalanceField(false);
		if(selectedAccount!=null && selectedAccount.transactionsHistoryCount()>0)
		{
			hideHelpImage();
		}
		else
		{
			if(isSearchHelpImageHidden() == false)
			{
				hideHelpImage();
			}
			else
			{
				showHelpImage();
			}
		}
		

		transactionsTableViewController.scrollTo(0, 0);
	}
	
	private boolean isSearchHelpImageHidden()
	{
		// Returns a constant true, so every no-history branch that calls it ends in showHelpImage.
		return true;
	}
	
	public void onClick(View v)
	{
		// The new-transaction button and the options button open the same sheet.
		if (v == btnNewTransaction || v == btnShowTransactionOptions)
		{
			tapNewTransaction();
		}
		else if (v == btnBottomBalanceSwitch || v == ballancePanelView)
		{
			tapChangeBalanceField();
		}
	}
	
	private void tapNewTransaction()
	{
		// Ignored while another sheet is open or when the demo alert is shown instead.
		if( isPerformingTask == false && ( showDemoVersionAppAlertIfNeeded() == false ) ) {
			isPerformingTask = true;
			AppDelegate delegate = (AppDelegate) getApplication();
			actionSheetNewTransaction = new ActionSheetLikeViewButtons(this);
			int [] buttonTitles;
			// The fifth row (reconcile) is offered only when the account has history, and its
			// title reflects whether reconcile mode is currently on.
			if(selectedAccount != null && selectedAccount.transactionsHistoryCount() > 0)
				buttonTitles = new int [] { R.string.LBL_EXPENSE_TITLE2, R.string.LBL_ACTIONSHEET_TRANS2, R.string.LBL_ACTIONSHEET_TRANS3, R.string.LBL_ACTIONSHEET_TRANS4, delegate.isInReconcileMode() ? R.string.LBL_EXIT_RECONCILE : R.string.LBL_RECONCILE_MODE };
			else
				buttonTitles = new int [] { R.string.LBL_EXPENSE_TITLE2, R.string.LBL_ACTIONSHEET_TRANS2, R.string.LBL_ACTIONSHEET_TRANS3, R.string.LBL_ACTIONSHEET_TRANS4 };
			actionSheetNewTransaction.setButtonTitles(buttonTitles);
			actionSheetNewTransaction.setCancelButtonTitle(R.string.BTN_CANCEL);
			actionSheetNewTransaction.setOnActionSheetListener(this);
			actionSheetNewTransaction.setTag("CUSTOM");
			dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
    		.setTitle(R.string.LBL_ACTIONSHEET_SELECT)
    		.setView(actionSheetNewTransaction)
    		.show();
			// Resets the flag when the dialog closes by any route, such as back or an outside tap,
			// not only through a sheet button.
			dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					isPerformingTask = false;
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Disables both toggling controls for the duration of the swap, then re-enables them; this
	 * path writes the new mode to the manager.
	 */
	private void tapChangeBalanceField()
	{
		ballancePanelView.setEnabled(false);
		btnBottomBalanceSwitch.setEnabled(false);
		tapChangeBalanceField(true);
		ballancePanelView.setEnabled(true);
		btnBottomBalanceSwitch.setEnabled(true);
	}
	
	/**
	 * Swaps whichever panel is visible. Showing the used panel pairs with mode 1 and the balance
	 * panel with mode 0; with sendNotification false only the view changes, so syncing code can
	 * call it without writing the mode back.
	 */
	private void tapChangeBalanceField(boolean sendNotification)
	{
		if(ballancePanelView.getUsedPanelView().getVisibility() == View.INVISIBLE)
		{
			ballancePanelView.getUsedPanelView().setVisibility(View.VISIBLE);
			ballancePanelView.getBalancePanelView().setVisibility(View.INVISIBLE);
			imgBottomSwitch1.setImageResource(R.drawable.list_bottombar_balancefield_paging_selected_01);
			imgBottomSwitch2.setImageResource(R.drawable.list_bottombar_balancefield_paging_normal_01);
			btnFlagRed.setVisibility(View.VISIBLE);
			
			if(sendNotification)
				ObdeTraManager.sharedManager().setBalanceDisplayMode(1, selectedAccount);
		}
		else
		{
			ballancePanelView.getUsedPanelView().setVisibility(View.INVISIBLE);
			ballancePanelView.getBalancePanelView().setVisibility(View.VISIBLE);
			imgBottomSwitch1.setImageResource(R.drawable.list_bottombar_balancefield_paging_normal_01);
			imgBottomSwitch2.setImageResource(R.drawable.list_bottombar_balancefield_paging_selected_01);
			btnFlagRed.setVisibility(View.INVISIBLE);
			
			if(sendNotification)
				ObdeTraManager.sharedManager().setBalanceDisplayMode(0, selectedAccount);
		}
	}
	
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
		// Button indices follow the title arrays built in reconcileTapped and tapNewTransaction,
		// so reordering those arrays requires reordering these cases.
		if( actionSheet == actionSheetReconcileMode ) {
			AppDelegate del = (AppDelegate) getApplication();
			switch (buttonIndex)
			{
			case 0:
				// Exit reconcile
				del.setInReconcileMode(false);
				// Posting EXITED makes notifDetected re-enable the options button.
				ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_EXITED_RECONCILE", null);
				break;
			case 1:
				// Show reconciled
				transactionsTableViewController.setCurrentFilterReconcile(2);
				transactionsTableViewController.updateTransactionsArray();
				break;
			case 2:
				// Show unreconciled
				transactionsTableViewController.setCurrentFilterReconcile(3);
				transactionsTableViewController.updateTransactionsArray();
				break;
			case 3:
				// Show all
				transactionsTableViewController.setCurrentFilterReconcile(1);
				transactionsTableViewController.updateTransactionsArray();
				break;
			case 4:
				// Set all as reconciled
				ObdeTraManager.sharedManager().setAllTransactionsReconciled(transactionsTableViewController.getTransactionsArray());
				transactionsTableViewController.reloadTableData();
				break;
			default:
				break;
			}
		} else if( actionSheet == actionSheetNewTransaction ) {
			AppDelegate delegate = (AppDelegate) getApplication();
			switch (buttonIndex)
			{			
			case 0: // Expense
				tapCreateWithdrawTransactionButton();
				break;
			case 1: // Income
				tapCreateDepositTransactionButton();
				break;
			case 2: // Transfer
				tapCreateTransferTransactionButton();
				break;
			case 3: // Adjust balance
				tapCreateReconcileTransactionButton();
				break;
			case 4: // Reconciliation
				// Index 4 only exists when the sheet was built with history; the count is checked
				// again here before toggling the mode and posting the matching event.
				if(selectedAccount.transactionsHistoryCount()>0)
				{
					delegate.setInReconcileMode( !delegate.isInReconcileMode() );
					if( delegate.isInReconcileMode() ) {
						ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE", null);
					} else {
						ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_EXITED_RECONCILE", null);
					}
					// On the first reconcile use, the first-time flag is cleared and committed to
					// the "MW_PREFFS" preferences, then help is shown after a 1000 ms delay posted
					// through a view so it runs on the UI thread.
					if(delegate.isReconcileFirstTime() == true) {
						delegate.setReconcileFirstTime(false);                       
                        SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = appPrefs.edit();
                        prefsEditor.putBoolean("ReconcileHelpScreenFirstTime", delegate.isReconcileFirstTime());
                        prefsEditor.commit();
                        
                        btnNewTransaction.postDelayed( new Runnable() {
                        	public void run() {		
		                		showReconcileHelp();
                        	}
                        }, 1000);
					}
				}
				break;
			default:
				break;
			}
		}
		// Runs after any button of either sheet, so the guard is released and the dialog closed
		// whatever was chosen.
		isPerformingTask = false;
		dialog.dismiss();
	}
	
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask = false;
        dialog.dismiss();
	}
	
	private void showReconcileHelp() {
		Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
		intent.putExtra("helpText", getResources().getString(R.string.LBL_RECONCILE_HELP));
		startActivity(intent);
	}
	
	private void tapCreateWithdrawTransactionButton()
	{
		if( showDemoVersionAppAlertIfNeeded() == false ) {
			Intent intent = new Intent(this, WithdrawTransactionViewActivity.class);
			// Deposit and withdraw use startActivityForResult so a message returned by the editor
			// can be shown.
			intent.putExtra("transactionAccount", selectedAccount);
			startActivityForResult(intent, ACTIVITY_RESULT_WITHDRAW);
		}
	}
	
	private void tapCreateDepositTransactionButton()
	{
		if( showDemoVersionAppAlertIfNeeded() == false ) {
			Intent intent = new Intent(this, DepositTransactionViewActivity.class);
			intent.putExtra("transactionAccount", selectedAccount);
			startActivityForResult(intent, ACTIVITY_RESULT_DEPOSIT);
		}
	}
	
	private void tapCreateTransferTransactionButton()
	{
		if( showDemoVersionAppAlertIfNeeded() == false ) {
			// A transfer needs at least two accounts; with zero or one, an alert is shown instead
			// of the editor.
			if (ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 1)
			{
				showNeedTwoAccountForTransferAlertView();
			}
			else
			{        		
				Intent intent = new Intent(this, TransferTransactionViewActivity.class);
				intent.putExtra("transactionFromAccount", selectedAccount);			
				startActivity(intent);
			}
		}
	}
	
	private void tapCreateReconcileTransactionButton()
	{
		if( showDemoVersionAppAlertIfNeeded() == false ) {
			Intent intent = new Intent(this, ReconcileTransactionViewActivity.class);
			intent.putExtra("transactionAccount", selectedAccount);
			startActivity(intent);
		}
	}
	
	private void tapCreateRefundTransactionButton()
	{
		if( showDemoVersionAppAlertIfNeeded() == false ) {
			// The refund editor gets selectedTransaction as the withdraw to refund;
			// wantMakeRefundTransaction stores it just before calling here.
			Intent intent = new Intent(this, RefundTransactionViewActivity.class);
			intent.putExtra("transactionAccount", selectedAccount);
			intent.putExtra("withdrawTransactionToRefund", selectedTransaction);
			startActivity(intent);
		}
	}
	
	private void tapClearTransaction()
	{
		// Status 2 is toggled through unclearTransaction; any other status goes through
		// clearTransaction.
		if( selectedTransaction.getStatus() == 2 )
		{
			ObdeTraManager.sharedManager().unclearTransaction(selectedTransaction);
		}
		else
		{
			ObdeTraManager.sharedManager().clearTransaction(selectedTransaction);
		}
	}
    
	private void tapEditTransaction()
	{
		if (selectedTransaction != null)
		{
			Intent intent = new Intent();
			Transaction transactionToEdit = selectedTransaction;
			
			// The transaction type string picks the editor screen; the same type mapping is
			// repeated in wantDuplicateTransaction.
			if (selectedTransaction.getTransactionType().equals("DepositTransaction"))
			{
				intent.setClass(this, DepositTransactionViewActivity.class);
			}
			else if (selectedTransaction.getTransactionType().equals("WithdrawTransaction"))
			{
				intent.setClass(this, WithdrawTransactionViewActivity.class);
			}
			else if (selectedTransaction.getTransactionType().equals("TransferWithdrawTransaction"))
			{
				intent.setClass(this, TransferTransactionViewActivity.class);
			}
			else if (selectedTransaction.getTransactionType().equals("ReconcileTransaction"))
			{
				intent.setClass(this, ReconcileTransactionViewActivity.class);
			}
			else if (selectedTransaction.getTransactionType().equals("RefundTransaction"))
			{
				intent.setClass(this, RefundTransactionViewActivity.class);
			}
			else if (selectedTransaction.getTransactionType().equals("TransferDepositTransaction"))
			{
				intent.setClass(this, TransferTransactionViewActivity.class);
				
				// For the deposit side of a transfer the linked sender transaction is edited
				// instead, falling back to the deposit itself when no sender is linked.
				transactionToEdit = selectedTransaction.getSenderTransaction();
				if (transactionToEdit == null) {
					transactionToEdit = selectedTransaction;
				}
			}
			
			intent.putExtra("isEditMode", true);
			intent.putExtra("transactionToEdit", transactionToEdit);
			startActivity(intent);
		}
	}

	private void tapDeleteTransaction()
	{
		// Status 1 maps to dialogIndex 1, which calls deleteTransaction; any other status maps to
		// 2, which calls deleteTransactionWithBalanceRecalculation.
		if( selectedTransaction.getStatus() == 1 )
		{
			dialogIndex = 1;
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
    		.setMessage(R.string.ALERT_DELETE_TRANSACTION_CHANGE_BALANCE)
    		.setPositiveButton(R.string.BTN_DELETE, dialogListener)
    		.setNegativeButton(R.string.BTN_CANCEL, null)
    		.show();
		}
		else
		{
			dialogIndex = 2;
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
    		.setMessage(R.string.ALERT_DELETE_TRANSACTION_CHANGE_BALANCE)
    		.setPositiveButton(R.string.BTN_DELETE, dialogListener)
    		.setNegativeButton(R.string.BTN_CANCEL, null)
    		.show();
		}
	}
	
	private void showNeedTwoAccountForTransferAlertView()
	{
		new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
		.setMessage(R.string.ALERT_NEED_TWO_ACCONTS_FOR_TRANSFER)
		.setPositiveButton(R.string.BTN_CANCEL, null)
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The two request codes used by filtersTapped and sortTapped must stay distinct from the
		// ACTIVITY_RESULT_ constants declared here.
		if (requestCode == Constants.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS) // FiltersList screen result
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Only the first of the type, period or status extras found is applied, so one
				// result changes at most one filter mask.
				if (data.hasExtra("transactionType"))
				{
					transactionsTableViewController.setTransactionFilterTypeMask(data.getIntExtra("transactionType", 15));
				}
				else if (data.hasExtra("transactionPeriod"))
				{
					transactionsTableViewController.setTransactionFilterPeriodMask(data.getIntExtra("transactionPeriod", 2));
				}
				else if (data.hasExtra("transactionStatus"))
				{
					transactionsTableViewController.setTransactionFilterStatusMask(data.getIntExtra("transactionStatus", 2));
				}
			}
		}
		else if (requestCode == Constants.ACTIVITY_RESULT_OBJECT_TABLES_SORT) // SortSelection screen result
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Each sort extra present calls setTransactionSortField, pairing it with the
				// table's current value for the other part; the table's own settings change later,
				// in notifyChangeSort.
				if (data.hasExtra("sortAsc"))
				{
					ObdeTraManager.sharedManager().setTransactionSortField( transactionsTableViewController.getSortByFieldName(), data.getBooleanExtra("sortAsc", false) );
				}
				if (data.hasExtra("sortField"))
				{
					ObdeTraManager.sharedManager().setTransactionSortField( data.getStringExtra("sortField"), transactionsTableViewController.isAscending() );
				}
			}
		}
		else if(requestCode == ACTIVITY_RESULT_REFUND_FROM_INCOME) //back from RefundFromIncome
		{
			if( resultCode == Activity.RESULT_OK ) {
				// With the "showEditDialogForTransaction" extra the returned transaction is opened
				// for editing; otherwise the list reloads after a 200 ms delay on a Handler
				// created on the main thread.
				if (data != null && data.hasExtra("showEditDialogForTransaction")) {
					selectedTransaction = (Transaction) data.getSerializableExtra("showEditDialogForTransaction");
					tapEditTransaction();
				} else {
					 new Handler().postDelayed(
				              new Runnable() {
				                 public void run() {
				           				transactionsTableViewController.updateTransactionsArray();
				                 }
				    	 	  }, 200);
		  			}					
						
			}
		}
		else if( requestCode == ACTIVITY_RESULT_DEPOSIT || requestCode == ACTIVITY_RESULT_WITHDRAW ) {
			if( resultCode == Activity.RESULT_OK ) {
				if(data != null)
				{
					// The deposit and withdraw editors may return string resource ids for a
					// message and a dismiss button, shown here as a one-button dialog.
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
					.setMessage(data.getIntExtra("dialog_message", 0))
					.setNegativeButton(data.getIntExtra("dialog_negative", 0), null)
					.show();
				}
			}
		}
		
		else
		{
			// Other request codes go to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) 
	{
		// The base activity sees the event first; all view work is then posted to the UI thread
		// because events may arrive on another thread.
		super.notifDetected(notificationName, notifObject, userInfo);
		this.runOnUiThread(new Runnable() {
			public void run() {
		// USER_SWITCHED and ALL_DATA_DELETED form one if chain, and the remaining events a second
		// chain starting at ACCOUNT_DELETED.
		if (notificationName.equals("MWM_EVENT_USER_SWITCHED"))
		{
			onUserSwitched(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED"))
		{
			onAllDataDeleted(notifObject);
		}
		if (notificationName.equals("MWM_EVENT_ACCOUNT_DELETED"))
		{
			onAccountDeleted(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED"))
		{
			onTransactionCreated(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED"))
		{
			onTransactionChanged(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED"))
		{
			onTransactionDeleted(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED"))
		{
			onAccountInfoChanged(notifObject);
		}
		else if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED"))
		{
			// Balance changes reuse the account-changed handler, since both only need the panel
			// mode resynced.
			onAccountInfoChanged(notifObject);
		} 
		else if( notificationName.equals("MWM_EVENT_ACCOUNT_ENTERED_RECONCILE")) {
			btnShowTransactionOptions.setEnabled(false);
		}
		else if( notificationName.equals("MWM_EVENT_ACCOUNT_EXITED_RECONCILE")) {
			btnShowTransactionOptions.setEnabled(true);
		}
		else if( notificationName.equals("MWM_EVENT_TRANSACTION_SORTING_CHANGED")) {
			notifyChangeSort(notifObject);
		}
		}});
	}

	/**
	 * Acts only when the event's account has the same id as the shown one, then adopts the event's
	 * instance and toggles the panel if it disagrees with the mode: mode 1 needs the used panel
	 * visible, mode 0 needs it hidden.
	 */
	private void onAccountInfoChanged(Object notification)
	{
		Account account = (Account)notification;
		
		if (selectedAccount != null && account.getId().longValue() == selectedAccount.getId().longValue())
		{
			selectedAccount = account;

			if (selectedAccount.getBalanceDisplayMode() == 1 && ballancePanelView.getUsedPanelView().getVisibility() == View.INVISIBLE)
				tapChangeBalanceField(false);
			else if (selectedAccount.getBalanceDisplayMode() == 0 && ballancePanelView.getUsedPanelView().getVisibility() == View.VISIBLE)
				tapChangeBalanceField(false);
		}
	}

	private void onAccountDeleted(Object notification)
	{
		Account account = (Account)notification;

		if ( selectedAccount != null && account.getId().longValue() == selectedAccount.getId().longValue() )
		{
			// The screen closes when its own account is deleted.
			finish();
		}
	}

	private void onTransactionCreated(Object notification)
	{
		Transaction transaction = (Transaction)notification;
		
		// A new transaction in this account means it has history, so the table replaces the help
		// view.
		if (selectedAccount != null && transaction.getAccount().getId().longValue() == selectedAccount.getId().longValue())
		{
			hideHelpImage();
		}
	}

	private void onTransactionChanged(Object notification)
	{
		// Any transaction change rechecks history: none shows help, otherwise help is hidden if it
		// is showing.
		if (selectedAccount == null || selectedAccount.transactionsHistoryCount() <= 0)
		{
			showHelpImage();
		}
		else
		{
			if(findViewById(R.id.helpInlineView).getVisibility() == View.VISIBLE)
				hideHelpImage();
		}
	}

	private void onTransactionDeleted(Object notification)
	{
		if (selectedAccount == null || selectedAccount.transactionsHistoryCount() <= 0)
		{
			showHelpImage();
		}
	}
	
	private void onUserSwitched(Object notification)
	{
		// Loads the new user's selected account from app settings; the extra toggle repeats the
		// onCreate sequence so the panel ends in the stored mode.
		setSelectedAccount(ObdeTraManager.sharedManager().getUser().getAppSettings().selectedAccount());
		tapChangeBalanceField(false);
		transactionsTableViewController.updateTransactionsArray();
	}

	private void onAllDataDeleted(Object notification)
	{
		// Clears the account, reloads the now-empty list and shows help.
		setSelectedAccount(null);
		transactionsTableViewController.updateTransactionsArray();
		showHelpImage();
	}
	
	private void notifyChangeSort(Object notification) {
		
		// Payloads other than a HashMap are ignored. "isAsc" is always applied, "fieldName" only
		// when present, and the list is rebuilt afterward.
		if( notification instanceof HashMap ) {
			@SuppressWarnings("unchecked")
			Map<String, Object> info = (HashMap<String, Object>) notification;
			Boolean isAsc = (Boolean) info.get("isAsc");
			transactionsTableViewController.setAscending(isAsc);

			String fieldName = (String) info.get("fieldName");
			if( fieldName != null ) {
				transactionsTableViewController.setSortByFieldName(fieldName);		
			}
			transactionsTableViewController.updateTransactionsArray();
		}
	}
	
	
	/**
	 * Each helper sends one new sort part to the manager, taking the other part from the table's
	 * current state.
	 */
	private void sortOrderDidSelected(boolean isAsc)
	{
	    ObdeTraManager.sharedManager().setTransactionSortField(transactionsTableViewController.getSortByFieldName(), isAsc);
	}

	private void sortFieldNameDidSelected(String fieldName)
	{
	    ObdeTraManager.sharedManager().setTransactionSortField(fieldName, transactionsTableViewController.isAscending());
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// The table's rows, its balances object, the table itself, the panel and this activity are
		// all unregistered from the manager.
		for ( int i=0;i<transactionsTableViewController.getChildCount(); i++ ) {
			ObdeTraManager.removeObserver( transactionsTableViewController.getChildAt(i) );
		}
		ObdeTraManager.removeObserver(transactionsTableViewController.balances);
		ObdeTraManager.removeObserver(transactionsTableViewController);
		ObdeTraManager.removeObserver(ballancePanelView);
		ObdeTraManager.removeObserver(this);
	}
	
    @Override
    public void onBackPressed() {
    	// Back is ignored while the password screen of the base activity is showing.
    	if( passwordScreenVisible == false ) {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Shared by both delete confirmations; only the positive button acts, and dialogIndex selects
     * the delete call.
     */
    private class DialogListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
    		if (dialogIndex == 2)
    		{
    			if( which == DialogInterface.BUTTON_POSITIVE ) {
    				ObdeTraManager.sharedManager().deleteTransactionWithBalanceRecalculation(selectedTransaction);
    			}
    		}
    		
    		else if (dialogIndex == 1)
    		{
    			if( which == DialogInterface.BUTTON_POSITIVE ) {    			
    				ObdeTraManager.sharedManager().deleteTransaction(selectedTransaction);
    			}
    		}
        }
    }
    
    private class TransactionsTableViewControllerListener implements AccountTransactionsTableViewController.OnTransactionsTableViewControllerListener{
    	
    	/**
    	 * Cancelled whenever the search text changes.
    	 */
    	private Toast toastShortMessage;
    	@Override
    	public void wantClearTransaction(Transaction transaction) {

    		selectedTransaction = transaction;
    		tapClearTransaction();
    	}

    	@Override
    	public void wantDuplicateTransaction(Transaction transaction) {
			if( showDemoVersionAppAlertIfNeeded() == false ) {
				if( showDemoVersionAppAlertIfNeeded() == false ) {
					selectedTransaction = transaction;
					Transaction transactionToEdit = selectedTransaction;
			    	Intent intent = new Intent();
		              
			    	if (selectedTransaction.getTransactionType().equals("DepositTransaction"))
			        {
			        	intent.setClass(AccountTransactionsContentViewActivity.this, DepositTransactionViewActivity.class);
			        }
			        else if (selectedTransaction.getTransactionType().equals("WithdrawTransaction"))
			        {
			        	intent.setClass(AccountTransactionsContentViewActivity.this, WithdrawTransactionViewActivity.class);
			        }
			        else if (selectedTransaction.getTransactionType().equals("ReconcileTransaction"))
			        {
			        	intent.setClass(AccountTransactionsContentViewActivity.this, ReconcileTransactionViewActivity.class);
			        }
			        else if (selectedTransaction.getTransactionType().equals("TransferWithdrawTransaction"))
			        {
			        	intent.setClass(AccountTransactionsContentViewActivity.this, TransferTransactionViewActivity.class);
			        }
			        else if (selectedTransaction.getTransactionType().equals("RefundTransaction"))
			        {
			            intent.setClass(AccountTransactionsContentViewActivity.this, RefundTransactionViewActivity.class);
			        }
			        else if (selectedTransaction.getTransactionType().equals("TransferDepositTransaction"))
			        {
			        	intent.setClass(AccountTransactionsContentViewActivity.this, TransferTransactionViewActivity.class);
			        	// A duplicated deposit side of a transfer is built from its sending
			        	// transaction when one is linked; otherwise from the deposit itself.
			        	transactionToEdit = selectedTransaction.getSenderTransaction();
			        	if (transactionToEdit == null) {
			        		transactionToEdit = selectedTransaction;
			        	}
			        }

					// Duplicating reuses the editor screens with edit mode off and the source
					// under "transactionToDuplicate" instead of "transactionToEdit".
					intent.putExtra("isEditMode", false);
			    	intent.putExtra("transactionToDuplicate", transactionToEdit);
			    	startActivity(intent);
				}
			}
    		
    	}
    	@Override
    	public void wantEditTransaction(Transaction transaction) {
			selectedTransaction = transaction;
			tapEditTransaction();
    	}

    	@Override
    	public void wantDeleteTransaction(Transaction transaction) {
			selectedTransaction = transaction;
			tapDeleteTransaction();
    	}

    	@Override
    	public void wantMakeScheduledTransaction(Transaction transaction) {
			if( showDemoVersionAppAlertIfNeeded() == false ) {
				if( showDemoVersionAppAlertIfNeeded() == false ) {
					
		    		// The result is set before onBackPressed so the caller receives popToRoot; the
		    		// scheduled screen is then started with the transaction to convert.
		    		Intent backIntent = new Intent();
					backIntent.putExtra("popToRoot", true);
					setResult( Activity.RESULT_OK, backIntent);
					onBackPressed();

					Intent intent1 = new Intent(AccountTransactionsContentViewActivity.this, ScheduledTransactionsContentViewActivity.class);
					intent1.putExtra("transactionToConvert", transaction);
					startActivity(intent1);
				}
			}
    	}

    	@Override
    	public void wantMakeRefundTransaction(Transaction transaction) {
    		if( showDemoVersionAppAlertIfNeeded() == false ) {
    			selectedTransaction = transaction;
    			tapCreateRefundTransactionButton();
    		}
    	}
    	
    	public void wantMakeRefundFromIncome(Transaction transaction)
    	{
    		if (showDemoVersionAppAlertIfNeeded() == false)
    		{		    
			    selectedTransaction = transaction;
	    		// The income being refunded goes in under the edit extras; the result returns to
	    		// the ACTIVITY_RESULT_REFUND_FROM_INCOME branch.
	    		Intent intent = new Intent(AccountTransactionsContentViewActivity.this, RefundFromIncomeTransactionViewActivity.class);
	        	intent.putExtra("isEditMode", true);
	        	intent.putExtra("transactionToEdit", transaction);
	        	startActivityForResult(intent, ACTIVITY_RESULT_REFUND_FROM_INCOME);
    		}
    	}

    	@Override
    	public void didStartSearchForData() {
    		// The spinner shown here is hidden again in searchResultChanged.
    		transactionSearchActivityIndicator.setVisibility(View.VISIBLE);
    	}

    	@Override
    	public void searchResultChanged(List<Transaction> filteredTransactions, boolean noTSearchedTx, boolean filtersEmptyFrame) {
    		transactionSearchActivityIndicator.setVisibility(View.INVISIBLE);
    		emptyTimePeriodMessageLabel.setVisibility(View.INVISIBLE);
    		if (noTSearchedTx) {
    			emptySearchMessageLabel.setVisibility(View.INVISIBLE);
    		} else {
    			if (filteredTransactions.size() > 0) {
    				emptySearchMessageLabel.setVisibility(View.INVISIBLE);
    			} else {
    				emptySearchMessageLabel.setVisibility(View.VISIBLE);
    			}
    		}
    		if (filtersEmptyFrame) {
    			emptySearchMessageLabel.setVisibility(View.INVISIBLE);
    			emptyTimePeriodMessageLabel.setVisibility(View.VISIBLE);
    		}
    	}

    	@Override
    	public void wantViewTransactionImage(Transaction transaction, int selectedImage) {
    		Intent intent = new Intent(AccountTransactionsContentViewActivity.this, ImagesViewerActivity.class);
    		// The transaction extra is added only when a transaction is given.
    		if( transaction != null ) {
    			intent.putExtra("transaction", transaction);
    		}
    		startActivity(intent);
    	}

    	@Override
    	public void tableTapButtonSearchInAccount() {
    		// Limits the search to this account and rebuilds the list; the button below widens it
    		// to all accounts.
    		transactionsTableViewController.setTransactionSearchInAllAccounts(false);
    		transactionsTableViewController.updateTransactionsArray();
    	}

    	@Override
    	public void tableTapButtonSearchAll() {
    		transactionsTableViewController.setTransactionSearchInAllAccounts(true);
    		transactionsTableViewController.updateTransactionsArray();
    	}

    	@Override
    	public void tableTxtSearch_TextChanged(String searchStr) {
    		// Any pending toast is removed before the list is searched again with the new text.
    		if (toastShortMessage != null) {
    			toastShortMessage.cancel();
    		}
    		transactionsTableViewController.setSearchString(searchStr);
    		transactionsTableViewController.updateTransactionsArray();
    	}
    	
    	@Override
    	public void filtersTapped() {
    		Intent intent = new Intent(AccountTransactionsContentViewActivity.this, TransactionsFilterSelectViewActivity.class);

    		// Sends the current three filter masks and whether the account supports unclearing;
    		// the chosen mask returns through the filters branch of onActivityResult.
    		intent.putExtra("transactionStatus", transactionsTableViewController.getTransactionFilterStatusMask());
    		intent.putExtra("transactionType", transactionsTableViewController.getTransactionFilterTypeMask());
    		intent.putExtra("transactionPeriod", transactionsTableViewController.getTransactionFilterPeriodMask());
    		intent.putExtra("transactionStatusEnabled", selectedAccount.supportTransactionUnClearing());
    		intent.putExtra("lblTitle", getResources().getString(R.string.LBL_FILTERS));

    		startActivityForResult(intent, Constants.ACTIVITY_RESULT_OBJECT_TABLES_FILTERS);
    	}
    	
    	@Override
    	public void sortTapped() {

    		Intent intent = new Intent(AccountTransactionsContentViewActivity.this, TransactionsSortSelectorViewActivity.class);

    		// Sends the current sort field and direction; the choice returns through the sort
    		// branch of onActivityResult.
    		intent.putExtra("sortField", transactionsTableViewController.getSortByFieldName());
    		intent.putExtra("sortAsc", transactionsTableViewController.isAscending());
    		intent.putExtra("lblTitle", getResources().getString(R.string.LBL_SORT));

    		startActivityForResult(intent, Constants.ACTIVITY_RESULT_OBJECT_TABLES_SORT);
    	}
    	@Override
    	public void reconcileTapped() {
    		// Uses the same guard flag and dialog field as the new-transaction sheet, so only one
    		// sheet can be open. Its five titles line up with cases 0 to 4 of the reconcile
    		// switch.
    		if( isPerformingTask == false ) {
    			isPerformingTask = true;
    			actionSheetReconcileMode = new ActionSheetLikeViewButtons( AccountTransactionsContentViewActivity.this );
    			actionSheetReconcileMode.setButtonTitles( new int [] { R.string.LBL_EXIT_RECONCILE, R.string.LBL_SHOW_RECONCILED, R.string.LBL_UNRECONCILED, R.string.MENU_TITLE_SHOW_ALL, R.string.LBL_ALL_RECONCILED } );
    			actionSheetReconcileMode.setCancelButtonTitle( R.string.BTN_CANCEL );
    			actionSheetReconcileMode.setOnActionSheetListener( AccountTransactionsContentViewActivity.this );
    			
    			actionSheetReconcileMode.setTag( "CUSTOM" );
    			dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(AccountTransactionsContentViewActivity.this)
	    		.setTitle(R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE)
	    		.setView(actionSheetReconcileMode)
	    		.show();
    			dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						isPerformingTask = false;
						dialog.dismiss();
					}
   		    	});
    		}
    	}
        
    	@Override
    	public void transactionDidSelected(Transaction transaction) {
			// Only records the row, so later edit, clear or delete calls act on it.
			selectedTransaction = transaction;
    	}

    	@Override
    	public void keyboardWillAppear() {
			// The bottom bar is removed from layout while the keyboard is up and restored when it
			// closes.
			viewBottom.setVisibility( View.GONE );
    	}

    	@Override
    	public void keyboardDidDisappear() {
			viewBottom.setVisibility( View.VISIBLE );
    	}

		@Override
		public UIThemedTextFieldMultisize getTxtWorkaround() {
			// Hands the layout's text field to the table controller on request.
			return txtWorkaround;
		}
    	
    }
}
