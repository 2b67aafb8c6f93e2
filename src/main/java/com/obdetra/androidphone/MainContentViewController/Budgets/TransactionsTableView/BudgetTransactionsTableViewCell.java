/*
 * Shows one transaction as a list row inside a budget's transaction list, with a lower panel of
 * details and action buttons that can be collapsed. setTransaction fills the upper row from the
 * transaction, its account and the budget. It must run before any expand, tap or refresh, because
 * those read the stored fields. toggleCellSize animates the lower panel between 1 px and 108 dp,
 * and setupBottomPart fills that panel just before it opens. Taps either call the registered
 * listener directly or open an options dialog whose chosen title is matched back to an action,
 * while the status flag clears or unclears through the shared manager.
 */
package com.obdetra.androidphone.MainContentViewController.Budgets.TransactionsTableView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.TransactionViewController;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell is the click listener for four of its own child views, and onClick tells them apart by
 * comparing object identity.
 */
public class BudgetTransactionsTableViewCell extends RelativeLayout implements View.OnClickListener {


	 	/**
	 	 * Set only by setTransaction. setTransaction, setupBottomPart and tapStatusButton read it
	 	 * without a null check, so a transaction must be bound before the panel opens or the flag
	 	 * is tapped.
	 	 */
	 	private Transaction transaction;

	    private RelativeLayout parentView;	
	    private RelativeLayout statusButton;	
	    private ImageView statusImage;	
	    private ImageView iconImageView;	
	    private TextView descLabel;	
	    private TextView detailLabel1;	
	    private TextView amountLabel;	
	    private TextView lblAmountFormatted;	
	    private TextView notesLabel;	
	    private ImageView expenseImageView;	
	    private ImageView expenseImageView2;	
	    private RelativeLayout viewBottom;	
	    private TextView categoriesTextView;	
	    private ImageView checkImage;	
	    private TextView checkTextView;	
	    private ImageView imagesButton;	
	    private TextView imagesButtonText;	
	    private ImageView duplicateButton;	
	    private TextView duplicateButtonText;	
	    private ImageView clearButton;	
	    private View imgSeparator1;	

	    private Activity parentActivity;	

	    /**
	     * isMaximized changes only when an animation ends or a WithoutAnimation method runs.
	     * isAnimating is true from an animation's start to its end, and while it is true
	     * toggleCellSize does nothing.
	     */
	    private boolean isMaximized = false;	
	    private boolean isAnimating = false;	

	    private boolean isSelectedCell = false;	
	    /**
	     * Row position in the list. Only its parity is used: 0 or 4 picks the first alternating
	     * background, and 3 picks the second.
	     */
	    private int indexPath;	
	    private Budget budget;
	    private Account transactionAccount;	


	    private ActionSheetLikeViewButtons actionSheet;	
	    private ActionSheetListener actionSheetListener;	
	    /**
	     * The options dialog that tapOptionsButton showed last. The action-sheet listener
	     * dismisses it after a choice or a cancel.
	     */
	    private AlertDialog dialog;	

	    /**
	     * The button taps check this for null. setTransaction and setupBottomPart call
	     * getAppSettings on it without a check, so it must be set before a transaction is bound.
	     */
	    private OnBudgetTransactionsTableViewCellListener mOnTransactionsTableViewCell;	

	    /**
	     * Callbacks to the host. The cell only reports what the user asked for, and the host does
	     * the editing, deleting and so on. getAppSettings supplies the settings used to build the
	     * description and notes text.
	     */
	    public interface OnBudgetTransactionsTableViewCellListener {
	        void wantViewTransactionImage(BudgetTransactionsTableViewCell cell, Transaction transaction, int imageIndex);	
	        void wantEditTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantDeleteTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantClearTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantDuplicateTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantMakeRefundTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantMakeScheduledTransaction(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        void wantHideTransactionDetails(BudgetTransactionsTableViewCell cell, Transaction transaction);	
	        AppSettings getAppSettings();
	    }

	    public BudgetTransactionsTableViewCell(final Context context) {
	        super(context);
	        // The context must be an Activity or this cast throws. The activity is kept so that
	        // tapStatusButton can check whether it is a TransactionViewController.
	        parentActivity = (Activity)context;
	        commonInit();
	    }

	    public BudgetTransactionsTableViewCell(final Context context, final AttributeSet attrs) {
	        super(context, attrs);
	        parentActivity = (Activity)context;
	        commonInit();
	    }

	    public BudgetTransactionsTableViewCell(final Context context, final AttributeSet attrs, final int defStyle) {
	        super(context, attrs, defStyle);
	        parentActivity = (Activity)context;
	        commonInit();
	    }

	    private void commonInit() {

	        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final View inflatedView = layoutInflater.inflate( R.layout.cell_budget_transactions, null);
	        addView(inflatedView);

	        parentView = (RelativeLayout) inflatedView.findViewById(R.id.parentView);
			statusButton = (RelativeLayout) inflatedView.findViewById(R.id.statusButton);
			statusButton.setOnClickListener(this);
			statusImage = (ImageView) inflatedView.findViewById(R.id.statusImage);
			iconImageView = (ImageView) inflatedView.findViewById(R.id.iconImageView);
			descLabel = (TextView) inflatedView.findViewById(R.id.descLabel);
			detailLabel1 = (TextView) inflatedView.findViewById(R.id.detailLabel1);
			amountLabel = (TextView) inflatedView.findViewById(R.id.amountLabel);
			lblAmountFormatted = (TextView) inflatedView.findViewById(R.id.lblAmountFormatted);
			expenseImageView = (ImageView) inflatedView.findViewById(R.id.expenseImageView);
			// Looked up through the cell itself rather than the inflated view. This works only
			// because addView has already made the inflated layout a descendant.
			imgSeparator1 = findViewById(R.id.imgSeparator1);
			viewBottom = (RelativeLayout) inflatedView.findViewById(R.id.viewBottom);
			categoriesTextView = (TextView) inflatedView.findViewById(R.id.categoriesTextView);
			notesLabel = (TextView) inflatedView.findViewById(R.id.notesLabel);
			checkImage = (ImageView) inflatedView.findViewById(R.id.checkImage);
			checkTextView = (TextView) inflatedView.findViewById(R.id.checkTextView);
			imagesButton = (ImageView) inflatedView.findViewById(R.id.imagesButton);
			imagesButton.setOnClickListener(this);
			imagesButtonText = (TextView) inflatedView.findViewById(R.id.imagesButtonText);
			duplicateButton = (ImageView) inflatedView.findViewById(R.id.duplicateButton);
			duplicateButton.setOnClickListener(this);
			duplicateButtonText = (TextView) inflatedView.findViewById(R.id.duplicateButtonText);
			clearButton = (ImageView) inflatedView.findViewById(R.id.clearButton);
			clearButton.setOnClickListener(this);
			expenseImageView2 = (ImageView) inflatedView.findViewById(R.id.expenseImageView2);
			actionSheetListener = new ActionSheetListener();

			// at first, set Bottom height to 1
			viewBottom.getLayoutParams().height = 1;
			// requestLayout is needed because only the params object was changed. Without it the
			// new height would not take effect until some other layout pass.
			viewBottom.requestLayout();
			isMaximized = false;
			
			// Skips the custom font when the view is drawn in the layout editor's preview.
			if (!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), this);
			}
	    }

	    public boolean isSelectedCell() {
	        return isSelectedCell;
	    }

	    public boolean isMaximized() {
	        return isMaximized;
	    }

	    /**
	     * The selected background replaces the alternating one. Deselecting restores the
	     * alternating background from indexPath parity, the same rule setTransaction uses.
	     */
	    public void setSelectedCell(final boolean isSelected) {
	        isSelectedCell = isSelected;
	        if (isSelected)
	        	parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
	        else {
	            if (indexPath % 2 == 0)
	            	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
	            else
	            	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	        }
	    }

	    /**
	     * Gives the end state of the collapse animation at once: height 1 (as in commonInit),
	     * separator visible, not maximized. It does not change isAnimating.
	     */
	    public void minimizeCellWithoutAnimation() {
	        viewBottom.getLayoutParams().height = 1;
	        viewBottom.requestLayout();
	        imgSeparator1.setVisibility(View.VISIBLE);
	        isMaximized = false;
	    }

	    public void maximizeCellWithoutAnimation() {
	        // The same 108 dp value is used by both animations. It must stay equal in all three
	        // places, or the snapped and animated heights will differ.
	        viewBottom.getLayoutParams().height = (int) GraphicsHelper.pxFromDp(getContext(), 108);
	        viewBottom.requestLayout();
	        // The separator stays hidden while expanded. It is shown again when the cell
	        // collapses.
	        imgSeparator1.setVisibility(View.INVISIBLE);
	        isMaximized = true;
	        // The panel content is filled here too, because an instant expand does not pass
	        // through maximizeCell.
	        setupBottomPart();
	    }

	    private void minimizeCell() {
	    	final GraphicsHelper graphicsHelper = new GraphicsHelper();
	        // The heights are passed as expanded height first and 1 second, the reverse order from
	        // maximizeCell, with the same 250 value. This animation is not stored, so
	        // cancelExpandAnimation cannot stop it.
	        final Animation a = graphicsHelper.new ExpandHeightAnimation(viewBottom, (int) GraphicsHelper.pxFromDp(getContext(), 108), 1, 250);
	        a.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	                // Set at start so that toggleCellSize ignores repeated taps until the panel
	                // has fully collapsed.
	                isAnimating = true;
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	// The separator reappears and isMaximized turns false only once the panel has
	            	// fully shrunk.
	            	imgSeparator1.setVisibility(View.VISIBLE);
	                isAnimating = false;
	                isMaximized = false;
	            }
	        });
	        viewBottom.startAnimation(a);
	    }

	    /**
	     * Kept in a field so that cancelExpandAnimation can stop an expand that is running. It
	     * stays null until the first maximizeCell.
	     */
	    private Animation animationForMaximize;

	    public void cancelExpandAnimation() {
	        if (animationForMaximize != null)
	            animationForMaximize.cancel();
	    }

	    private void maximizeCell() {
	        // The content is filled before the animation starts, so the panel already shows its
	        // final text while it grows.
	        setupBottomPart();

	        final GraphicsHelper graphicsHelper = new GraphicsHelper();
	        animationForMaximize = graphicsHelper.new ExpandHeightAnimation(viewBottom, 1, (int) GraphicsHelper.pxFromDp(getContext(), 108), 250);

	        animationForMaximize.setAnimationListener(new Animation.AnimationListener() {
	            @Override
	            public void onAnimationStart(Animation animation) {
	                isAnimating = true;
	                // Unlike the collapse, the separator is hidden at the start of the expand
	                // rather than at the end.
	                imgSeparator1.setVisibility(View.INVISIBLE);
	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	                isAnimating = false;
	                isMaximized = true;
	            }
	        });
	        animationForMaximize.reset();
	        viewBottom.startAnimation(animationForMaximize);
	    }

	    /**
	     * The direction is chosen from isMaximized. Because that flag flips only when an animation
	     * ends, ignoring taps while isAnimating is what keeps the direction correct.
	     */
	    public void toggleCellSize() {
	        if (isAnimating == false)
	            if (isMaximized())
	                minimizeCell();
	            else
	                maximizeCell();
	    }

	    /**
	     * Rebinds the upper row from the stored values. The lower panel keeps the content from the
	     * last setupBottomPart until it is opened again.
	     */
	    public void refreshCell() {
	        setTransaction(transaction,budget, indexPath);
	    }

	    public Transaction getTransaction() {
	        return transaction;
	    }

	    public void setTransaction(final Transaction _transaction, final Budget _budget, final int _indexPath) {
	        indexPath = _indexPath;
	        budget = _budget;
	        transaction = _transaction;
	        // The account may be null. Every later use below checks for that.
	        transactionAccount = transaction.getAccount();

	        int statusImageFile;
	        // Status 1 is the state that the flag button clears (see tapStatusButton) and shows a
	        // red flag. Every other value shows green.
	        if (transaction.getStatus() == 1){
	            statusImageFile = R.drawable.bgd_btn_red_flag_01;
	        }
	        else {
	            statusImageFile = R.drawable.bgd_btn_green_flag_01;
	        }

	        statusImage.setBackgroundResource(statusImageFile);
	        // With an account, whether the flag is tappable follows that account's support for
	        // unclearing. With no account, it is always tappable.
	        if (transactionAccount != null)
	            statusButton.setEnabled(transactionAccount.supportTransactionUnClearing());
	        else
	        	statusButton.setEnabled(true);

	        descLabel.setText(Transaction.tableViewCellDescriptionString(mOnTransactionsTableViewCell.getAppSettings(), transaction));

	        // Fills the LBL_A_AT_B format with the date text first and the time text second, both
	        // taken from the same transaction date.
	        detailLabel1.setText(String.format(getResources().getString(R.string.LBL_A_AT_B), DateHelper.stringDateValue(transaction.getDate()), DateHelper.stringTimeValue(transaction.getDate())));

	        final AppDelegate app = (AppDelegate)getContext().getApplicationContext();
	        iconImageView.setImageResource(app.getImgCategoryResourceID(transaction.categoryImageName()));

	        // The budget's share is forced negative, then made positive again only for refunds.
	        // For example, a share of 25 or -25 becomes -25, and for a refund it becomes 25.
	        double expenses  = _budget.expensesOnTransaction(_transaction);
	        expenses = -Math.abs(expenses);

	        if (transaction.getTransactionType().equals("RefundTransaction"))
	            expenses = Math.abs(expenses);

	        // Both amount labels are reset to grey on every bind, so colours from a previous
	        // binding do not carry over.
	        lblAmountFormatted.setTextColor(getResources().getColor(R.color.color_grey85));
			amountLabel.setTextColor(getResources().getColor(R.color.color_grey85));

	        // When the budget covers only part of the transaction, two labels show the budget's
	        // share and an "out of" total. Otherwise one label shows the signed share in the
	        // account's currency, or nothing when there is no account.
	        if (isBudgetForPartialTransactionAmount()) {
	            final StringBuilder amount = new StringBuilder();
	            final StringBuilder outOf = new StringBuilder();
	            makeBudgetFormat(amount, outOf);
	            amountLabel.setText(amount);
	            lblAmountFormatted.setText(outOf);
	            lblAmountFormatted.setVisibility(View.VISIBLE);
	        }
	        else {
	            if (transactionAccount != null) {
					amountLabel.setText(NumberFormatHelper.formatTransactionCellAmount(expenses, transactionAccount.getCurrencyName()));
	            }
	            else { // no account
	                amountLabel.setText("");
	            }
	            lblAmountFormatted.setVisibility(View.GONE);
	            amountLabel.setVisibility(View.VISIBLE);
	        }

	        // Type 2 gets a minus indicator, types 1 and 8 get a plus, and type 4 follows the sign
	        // of the amount. A type 4 with amount exactly 0, and any other type, falls to the last
	        // branch, where resource 0 clears both images.
	        if (transaction.transactionType() == 2) {
	        	expenseImageView.setImageResource(R.drawable.content_list_item_indicator_minus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_minus_01);
	        }
	        else if (transaction.transactionType() == 1) {
	        	expenseImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_plus_01);
	        }
	        else if (transaction.transactionType() == 8) {
	        	expenseImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_plus_01);
	        }
	        else if (transaction.transactionType() == 4 && transaction.getAmount() > 0) {
	        	expenseImageView.setImageResource(R.drawable.content_list_item_indicator_plus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_plus_01);
	        }
	        else if (transaction.transactionType() == 4 && transaction.getAmount() < 0) {
	        	expenseImageView.setImageResource(R.drawable.content_list_item_indicator_minus_01);
				expenseImageView2.setImageResource(R.drawable.content_list_item_indicator_minus_01);
	        }
	        else {
	        	expenseImageView.setImageResource(0);
				expenseImageView2.setImageResource(0);
	        }

	        // This always applies the alternating background and ignores isSelectedCell, so a
	        // selected row needs setSelectedCell(true) again after each bind.
	        if (indexPath % 2 == 0)
	        	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
	        else
	        	parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	    }

	    private void setupBottomPart() {
	        // Refunds hide the duplicate button and its text. INVISIBLE keeps their space, so the
	        // other buttons do not shift.
	        if (transaction.getTransactionType().equals("RefundTransaction")){
	        	duplicateButton.setVisibility(View.INVISIBLE);
	        	duplicateButtonText.setVisibility(View.INVISIBLE);
			}
	        else {
	        	duplicateButton.setVisibility(View.VISIBLE);
	        	duplicateButtonText.setVisibility(View.VISIBLE);
			}

			notesLabel.setText(Transaction.tableViewCellNotesString(mOnTransactionsTableViewCell.getAppSettings(), transaction));

	        categoriesTextView.setText(StringsHelper.transactionCellCategoriesString(transaction.categoriesArray()));

	        // With no images, the button and count are hidden. The count text is still reset to
	        // "0", so no stale number from a previous transaction remains.
	        final int imagesCount = transaction.getNumberOfImages();
	        if (imagesCount > 0 ){
	        	imagesButton.setVisibility(View.VISIBLE);
	        	imagesButtonText.setVisibility(View.VISIBLE);
	        	imagesButtonText.setText(Integer.toString(imagesCount));
			}
	        else {
	        	imagesButton.setVisibility(View.INVISIBLE);
	        	imagesButtonText.setVisibility(View.INVISIBLE);
	        	imagesButtonText.setText("0");
			}

	        // Both check views are hidden first, so each call starts from hidden and shows them
	        // only when every condition below holds.
	        checkImage.setVisibility(View.INVISIBLE);
	        checkTextView.setVisibility(View.INVISIBLE);
	        // The check number is shown only when all of these hold: the transaction is not a
	        // reconcile, an account exists, the account is not cash, the account has the checkbook
	        // register enabled, and the number is above zero.
	        if (!(transaction.getTransactionType().equals("ReconcileTransaction")) && transactionAccount != null && !transactionAccount.getAccountType().equals("CashAccount") && transactionAccount.getEnableCheckbookRegister() == true && transaction.getCheckbookNumber() > 0) {
	        	checkImage.setVisibility(View.VISIBLE);
	            checkTextView.setVisibility(View.VISIBLE);
	            checkTextView.setText(String.format("%s: %d", getResources().getString(R.string.LBL_CHECKBOOK_NUMBER), transaction.getCheckbookNumber()));
	        }
	    }

	    /**
	     * Returns true when at least one of the transaction's categories is not among those the
	     * budget monitors. For example, a transaction in {Food, Travel} against a budget
	     * monitoring {Food} gives true. A transaction with no categories never enters the loop and
	     * gives false.
	     */
	    private boolean isBudgetForPartialTransactionAmount() {
	        final List<Category> budgetCategories = budget.categoriesToMonitor();
	        final List<Category> transactionCategories = transaction.categoriesArray();

	        boolean bBudgetMatchesTransactionCategories = true;
	        for (final Category category : transactionCategories) {
	        	boolean bBudgetHasCategory = false;
	        	for (final Category budgetCategory : budgetCategories)
	        		if (budgetCategory.getId().longValue() == category.getId().longValue()) {
	        			bBudgetHasCategory = true;
	        			break;
					}

	        	if (bBudgetHasCategory == false) {
	        		bBudgetMatchesTransactionCategories = false;
	        		break;
				}
			}
	        return !bBudgetMatchesTransactionCategories;
	    }

	    /**
	     * Appends to value1 the budget's share of the transaction, and to value2 the "out of" text
	     * built from the full amount converted by the link's exchange rate. Both use the sign of
	     * the budget's currency.
	     */
	    private void makeBudgetFormat(final StringBuilder value1, final StringBuilder value2) {
	        final String currency = ObdeTraManager.sharedManager().getSignFromCurrencyCode(budget.getCurrencyName());
	        double expense = budget.expensesOnTransaction(transaction);
	        // Refunds are made positive and withdrawals negative. Other types keep the sign the
	        // budget returned, unlike setTransaction, which makes every non-refund negative.
	        if (transaction.getTransactionType().equals("RefundTransaction"))
			{
	            expense = Math.abs(expense);
			}
	        else if (transaction.getTransactionType().equals("WithdrawTransaction"))
			{
	            expense = -Math.abs(expense);
			}

	        final String expenseStr = NumberFormatHelper.formatTransactionCellAmount(expense, currency);
	        TransactionBudgetLink t_budget = null;
	        // Matches a link whose current or past-period budget id equals this budget's id, and
	        // keeps the last one that matches. The transaction must carry such a link, because the
	        // rate is read from it below without a check.
	        for (final TransactionBudgetLink budgetLink : transaction.budgetsLinks()) {
	        	if ((budgetLink.getBudgetId() != null && budgetLink.getBudgetId().longValue() == budget.getId().longValue()) || (budgetLink.getPastPeriodsBudgetId() != null && budgetLink.getPastPeriodsBudgetId().longValue() == budget.getId().longValue()))
	        		t_budget = budgetLink;
			}

	        // The full amount in the budget's currency. For example, an amount of -50 with a rate
	        // of 1.2 gives -60.
	        final double d_val1 = transaction.getAmount() * t_budget.getExchangeRate();
	        final String totalStr = NumberFormatHelper.formatTransactionCellAmount(d_val1, currency);

	        final String s_val1 = String.format("%s", expenseStr);
	        // OUT_OF is filled with the total and an empty second argument. trim then removes any
	        // whitespace left around that empty part.
	        final String s_val2 = String.format(getResources().getString(R.string.OUT_OF), totalStr, "").trim();

	        value1.append(s_val1);
	        value2.append(s_val2);
	    }
		@Override
		public void onClick(View v) {
			if (v == imagesButton) {
				if (mOnTransactionsTableViewCell != null) {	
					mOnTransactionsTableViewCell.wantViewTransactionImage(BudgetTransactionsTableViewCell.this, transaction, 0);
				}
			} else if (v == duplicateButton) {
				if (mOnTransactionsTableViewCell != null) {	
					mOnTransactionsTableViewCell.wantDuplicateTransaction(BudgetTransactionsTableViewCell.this, transaction);
				}
			} else if (v == clearButton) {
				// The clear button opens the options dialog without the Duplicate entry, because
				// duplicating already has its own button.
				tapOptionsButton(false);
			} else if (v == statusButton) {
				tapStatusButton();
			}
			
		}
		
	    /**
	     * Titles are added in this order: Edit, Delete, a cleared/pending switch (not for
	     * reconciles), Make Scheduled (not for reconciles or refunds), Refund (withdrawals only),
	     * and Duplicate if asked. For example, a status-1 withdrawal without duplicate gives Edit,
	     * Delete, Set as cleared, Make scheduled, Refund. With a null transaction, only Edit and
	     * Delete are offered.
	     */
	    public void tapOptionsButton(boolean includeDuplicateOption) {
			final List<String> arrTitle = new ArrayList<String>();
			arrTitle.add(getResources().getString(R.string.BTN_EDIT));
			arrTitle.add(getResources().getString(R.string.BTN_DELETE));
			if (transaction != null) {
	            if (!(transaction.getTransactionType().equals("ReconcileTransaction"))) {
	                if (transaction.getStatus() == 1)
	                	arrTitle.add(getResources().getString(R.string.BTN_SET_AS_CLEARED));
	                else
	                	arrTitle.add(getResources().getString(R.string.BTN_SET_AS_PENDING));
	            }

	            if (!(transaction.getTransactionType().equals("ReconcileTransaction")) && !(transaction.getTransactionType().equals("RefundTransaction"))) {
	            	arrTitle.add(getResources().getString(R.string.BTN_MAKE_SCHEDULED));
	            }

	        	if (transaction.getTransactionType().equals("WithdrawTransaction"))
					arrTitle.add(getResources().getString(R.string.LBL_REFUND));
				
				if (includeDuplicateOption)
					arrTitle.add(getResources().getString(R.string.BTN_DUPLICATE));
	        }

	        // Copied into an array because setButtonTitles takes an array.
	        final String buttonTitles[] = new String [arrTitle.size()];
	        for (int j = 0; j < arrTitle.size(); j++) {
	        	buttonTitles[j] = arrTitle.get(j);
			}

	        actionSheet = new ActionSheetLikeViewButtons(getContext());
	        actionSheet.setButtonTitles(buttonTitles);
	        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
	        actionSheet.setOnActionSheetListener(actionSheetListener);
	        actionSheet.setTag("CUSTOM");

	        // The dialog is kept in a field so that the action-sheet listener can dismiss it after
	        // a choice.
	        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
            	.setTitle(R.string.BTN_OPTIONS)
            	.setView(actionSheet)
            	.show();
	    }

	    private void tapStatusButton()
	    {
	        // Clearing a status-1 transaction happens at once through the shared manager. Any
	        // other status first asks for confirmation before making it pending again.
	        if (transaction.getStatus() == 1)
	        	ObdeTraManager.sharedManager().clearTransaction(transaction);
	        else {
	        	new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
	                .setMessage(R.string.ALERT_MAKE_TRANSACTION_PENDING)
	                .setPositiveButton(R.string.BTN_MAKE_PENDING, new DialogInterface.OnClickListener() {
	                	@Override
	                	public void onClick(DialogInterface dialog, int which) {
	                		ObdeTraManager.sharedManager().unclearTransaction(transaction);
	                		// The pending-help hint is shown only when the hosting activity is a
	                		// TransactionViewController. Other hosts just get the status change.
	                		if (parentActivity instanceof TransactionViewController){
	                			TransactionViewController transactionViewController = (TransactionViewController)parentActivity;
	                			transactionViewController.showPendingTransactionHelpOnceInWindow(getContext());
	                		}
	                		
	                	}
	                })
	                .setNegativeButton(R.string.BTN_CANCEL, null)
	                .show();
	        }
	    }

	    private void tapEditButton() {
	        if (mOnTransactionsTableViewCell != null)
	            mOnTransactionsTableViewCell.wantEditTransaction(this, transaction);
	    }

	    private void tapDeleteButton() {
	        if (mOnTransactionsTableViewCell != null)
	            mOnTransactionsTableViewCell.wantDeleteTransaction(this, transaction);
	    }

	    /**
	     * Used for both the "set as cleared" and "set as pending" titles. The listener is left to
	     * decide which way to switch.
	     */
	    private void tapClearButton() {
	        if (mOnTransactionsTableViewCell != null)
	            mOnTransactionsTableViewCell.wantClearTransaction(this, transaction);
	    }
	    
	    public void setOnBudgetTransactionsTableViewCellListener( OnBudgetTransactionsTableViewCellListener listener) {
	        mOnTransactionsTableViewCell = listener;
	    }

	    /**
	     * Choices are matched by title text, not by position, because the set of entries, and so
	     * their indexes, depends on the transaction type and on includeDuplicateOption.
	     */
	    private class ActionSheetListener implements ActionSheetLikeViewButtons.OnActionSheetListener {
			@Override
			public void onActionSheetClickedButtonAtIndex(
					ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
				if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_EDIT))) {
					tapEditButton();
				} else if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_DELETE))) {
					tapDeleteButton();
				} else if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_SET_AS_CLEARED)) || actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_SET_AS_PENDING))) {
					tapClearButton();
				} else if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_MAKE_SCHEDULED))) {
					if (transaction == null)
	                    return;

	                if (mOnTransactionsTableViewCell != null)
	                    mOnTransactionsTableViewCell.wantMakeScheduledTransaction(BudgetTransactionsTableViewCell.this, transaction);
				} else if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.LBL_REFUND))) {
					if (transaction == null)
	                    return;

	                if (mOnTransactionsTableViewCell != null)
	                    mOnTransactionsTableViewCell.wantMakeRefundTransaction(BudgetTransactionsTableViewCell.this, transaction);
				} else if (actionSheet.getButtonNames()[buttonIndex].equals(getResources().getString(R.string.BTN_DUPLICATE))) {
					if (transaction == null)
	                    return;

	                if (mOnTransactionsTableViewCell != null)
	                    mOnTransactionsTableViewCell.wantDuplicateTransaction(BudgetTransactionsTableViewCell.this, transaction);
				} 
				// Reached after any matched branch that does not return early, and also when the
				// title matches none of them.
				dialog.dismiss();
			}

			@Override
			public void onActionSheetClickedCancelButton(
					ActionSheetLikeViewButtons actionSheet) {
				// Cancel only closes the dialog, with no listener call.
				dialog.dismiss();
			}
	    	
	    }


}
