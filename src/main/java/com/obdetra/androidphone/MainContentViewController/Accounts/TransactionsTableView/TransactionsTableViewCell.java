/*
 * A list-row view that shows one transaction: description, date and time, category icon, amount,
 * an optional running balance, a status flag and an alternating background.
 * setTransactionWithBalance stores the transaction and its account and calls setTransaction, which
 * either fills the labels at once or starts a SetupDataTask that formats them off the main thread
 * and applies them only if the cell still holds that transaction. toggleCellSize animates a lazily
 * inflated bottom panel (notes, categories, image count, check number, buttons) open and closed,
 * and the panel is removed again on collapse. Most user actions go to the
 * OnTransactionsTableViewCell listener, but the status flag clears or unclears through
 * ObdeTraManager directly. The listener must be set before binding, because binding reads app
 * settings from it.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.TransactionsTableView;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons.OnActionSheetListener;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionsTableViewCell extends RelativeLayout implements OnClickListener {

	/**
	 * Shared by every cell: the count of SetupDataTask instances that have started but not
	 * finished. It is only changed in onPreExecute and onPostExecute, which AsyncTask runs on the
	 * main thread. setTransaction stops starting new tasks once it reaches 150.
	 */
	private static int numberOfAsyncTasksInAction = 0;
	
	/**
	 * Callbacks through which the cell asks its host to act on the shown transaction.
	 * getAppSettings also supplies the display settings used to format the description, amount and
	 * notes, so it is called on every bind.
	 */
	public interface OnTransactionsTableViewCell {
		public void wantViewTransactionImage(TransactionsTableViewCell cell, Transaction tran, int selectedImageIndex );
		public void wantDuplicateTransaction(TransactionsTableViewCell cell, Transaction tran );
		public void wantHideTransactionDetails(TransactionsTableViewCell cell, Transaction tran );
		public void wantMakeScheduledTransaction(TransactionsTableViewCell cell, Transaction tran );
		public void wantMakeRefundTransaction(TransactionsTableViewCell cell, Transaction tran );
		public void wantMakeRefundFromIncome(TransactionsTableViewCell cell, Transaction tran );
		public void wantEditTransaction(TransactionsTableViewCell cell, Transaction tran);
		public void wantDeleteTransaction(TransactionsTableViewCell cell, Transaction tran);
		public void wantClearTransaction(TransactionsTableViewCell cell, Transaction tran);
		public AppSettings getAppSettings();
	}
	
	private TextView descLabel;
	
	private TextView detailLabel1;
	
	private ImageView iconImageView;
	private TextView amountLabel;
	private TextView runningBalanceLabel;	
	private View expenseImageView;
	private View expenseImageView2;
	
	/**
	 * Row position; its parity picks between the two alternating backgrounds, both in
	 * setTransaction and when setSelectedCell clears a selection.
	 */
	private int indexPath;
	/**
	 * Bottom panel, non-null only while the cell is expanded or animating; collapsing removes it
	 * and sets it back to null, so the next expansion inflates a fresh one.
	 */
	private View viewBottom;
	private View imgSeparator1;
	
	private View statusImage;
	private TextView duplicateButtonText;
	private TextView imagesButtonText;
	private TextView notesLabel;
	private TextView categoriesTextView;
	private TextView clearButtonText;
	
	private View imgIsReconciled;
	
	private RelativeLayout parentView;
	private ImageView checkImage;
	private TextView checkTextView;	
	
	/**
	 * The options dialog most recently shown by tapOptionsButton; ActionSheetListener dismisses it
	 * after any choice or cancel.
	 */
	private AlertDialog dialog;
		
	private Transaction transaction;
	private Account transactionAccount;
	
	private boolean isMaximized;
	/**
	 * Set from animation start to animation end; while true, toggleCellSize ignores calls so that
	 * expand and collapse can't overlap.
	 */
	private boolean isAnimating;	
	private boolean isSelectedCell;
	
	/**
	 * Kept so cancelExpandAnimation can stop an expansion in progress; collapse animations are not
	 * stored here.
	 */
	private Animation animationForMaximize;
	private ActionSheetListener actionSheetListener;
	private ActionSheetLikeViewButtons actionSheet;	
	
	private LayoutInflater layoutInflater = null;
	
	private OnTransactionsTableViewCell mOnTransactionsTableViewCell;
	
	/**
	 * True until the first setTransaction call, so the first bind of every cell fills its labels
	 * synchronously; only later binds may use the background task.
	 */
	private boolean cellDataIsDummy = true;
	
	/* ------------------------------------------------- */
	/**
	 * Constructor used when the view is inflated from XML.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attribs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public TransactionsTableViewCell(Context context, AttributeSet attribs) {
		super(context, attribs);
		commonInit();
	}

	/* ------------------------------------------------- */
	/**
	 * Constructor used when the view is inflated from XML with a default style.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attribs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public TransactionsTableViewCell(Context context, AttributeSet attribs, int p1) {
		super(context, attribs, p1);
		commonInit();
	}	
	
	/* ------------------------------------------------- */
	/**
	 * Constructor used to force layoutInflater
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public TransactionsTableViewCell(Context context, LayoutInflater _layoutInflater ) {
		super(context);
		
		// Stored before commonInit so that commonInit uses this inflater instead of fetching the
		// system one.
		layoutInflater = _layoutInflater;
		
		commonInit();
	}	
	
	/* ------------------------------------------------- */	
	private void commonInit() {	
		// The XML constructors leave this null, so they fall back to the context's inflater
		// service.
		if (layoutInflater == null){
			layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// Inflated without a parent and then added as a child, so all row views sit one level
		// inside this layout, and parentView is looked up within it.
		View wh = layoutInflater.inflate(R.layout.cell_accounts_transactions, null);
		addView( wh );
		
		parentView = (RelativeLayout)wh.findViewById(R.id.parentView);
		
		statusImage = wh.findViewById(R.id.statusImage);	
		// Clicks go through onClick to tapStatusButton; setTransaction decides on each bind
		// whether the flag is clickable.
		statusImage.setOnClickListener(this);
		
		iconImageView = (ImageView)wh.findViewById(R.id.iconImageView);
		descLabel = (TextView)wh.findViewById(R.id.descLabel);
		detailLabel1 = (TextView)wh.findViewById(R.id.detailLabel1);
		amountLabel = (TextView)wh.findViewById(R.id.amountLabel);
		runningBalanceLabel = (TextView)wh.findViewById(R.id.runningBalanceLabel);
		expenseImageView = wh.findViewById(R.id.expenseImageView);
		imgIsReconciled = wh.findViewById(R.id.imgIsReconciled);
		
		imgSeparator1 = wh.findViewById(R.id.imgSeparator1);
		
		actionSheetListener = new ActionSheetListener();
		isMaximized = false;
		
		// set custom font
 		if (!isInEditMode())
 			GraphicsHelper.applyCustomFont( getContext(), this ); 
	}

	/* ------------------------------------------------- */	
	public void refreshCell(){
		// Rebinds the stored transaction and row index without touching the running balance label
		// or the cached account; needs a transaction to have been set already.
		setTransaction(transaction, indexPath);
	}
	
	/**
	 * Binds a transaction and its running balance. A null balance or a null account leaves the
	 * balance label empty. With display mode 0 and status 1, the label shows "-" instead of a
	 * number. If the setting is off, the label is hidden with GONE so it takes no space.
	 */
	public void setTransactionWithBalance(Transaction _transaction, int _indexPath, Double balance){
		indexPath = _indexPath;
		transaction = _transaction;
		// The account is only refreshed here; setTransaction reads this cached value for the
		// amount label and the flag's clickability.
		transactionAccount = transaction.getAccount();
		
		setTransaction(_transaction, _indexPath);
		
		if (mOnTransactionsTableViewCell.getAppSettings().getShowRunningBalance()){
			
			if (balance != null && transactionAccount != null){
				// Status 1 is the state that setTransaction draws with the red flag and that the
				// options list offers to set as cleared.
				if (transactionAccount.getBalanceDisplayMode() == 0 && transaction.getStatus() == 1) {
					runningBalanceLabel.setText("-");
				}
				else {
					runningBalanceLabel.setText( NumberFormatHelper.formatTransactionRuningBalance(balance, transactionAccount.getCurrencyName() ) );
				}
			}
			else{
				runningBalanceLabel.setText("");
			}			
			
			runningBalanceLabel.setVisibility(View.VISIBLE);
		
		}
		else{
			runningBalanceLabel.setText("");
			runningBalanceLabel.setVisibility(View.GONE);
		}		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTransaction(Transaction _transaction, int _indexPath) {
		imgIsReconciled.setVisibility(View.INVISIBLE);	
		
		indexPath = _indexPath;
		transaction = _transaction;
		
		// setup status button
		int statusImageFile = 0;
		// The same status test decides in tapStatusButton whether a tap clears the transaction or
		// asks to make it pending.
		if( transaction.getStatus() == 1 ) {
			statusImageFile = R.drawable.inset_bgd_btn_red_flag_01;
		}
		else {
			statusImageFile = R.drawable.inset_bgd_btn_green_flag_01;					
		}

		statusImage.setBackgroundResource( statusImageFile );
		
		// fill the labels in the background unless too many tasks are already running
		if ((!cellDataIsDummy) && (numberOfAsyncTasksInAction < 150)){
			SetupDataTask asyncTask = new SetupDataTask();
			asyncTask.execute();
		}
		else {
			// Builds the same four values that SetupDataTask.doInBackground builds, but on the
			// calling thread.
			descLabel.setText( Transaction.tableViewCellDescriptionString( mOnTransactionsTableViewCell.getAppSettings(), transaction));
			detailLabel1.setText( String.format( getResources().getString( R.string.LBL_A_AT_B ), 
										DateHelper.stringDateValue( transaction.getDate() ),
										DateHelper.stringTimeValue( transaction.getDate() ) ) );
			
			AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();
			iconImageView.setImageResource( delegate.getImgCategoryResourceID( transaction.categoryImageName() ) ) ;
			
			// Without an account there is no currency, so the amount text is left as it was.
			if( transactionAccount != null ) {
				amountLabel.setText( NumberFormatHelper.formatTransactionCellAmount( mOnTransactionsTableViewCell.getAppSettings(), transaction.getAmount(), transactionAccount.getCurrencyName() ) );
			}			
		}
		
		// From here on, later binds of this cell may take the background path.
		cellDataIsDummy = false;
		
		// plus/minus indicator depending on transaction type and amount sign
		if( transaction.transactionType() == 2 ) {
			expenseImageView.setBackgroundResource( R.drawable.content_list_item_indicator_minus_01 );
		}
		else if( transaction.transactionType() == 1 ) {
			expenseImageView.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
		}
		else if( transaction.transactionType() == 8 ) {
			expenseImageView.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
		}		
		else if( transaction.transactionType() == 4 && transaction.getAmount() > 0 ) {
			expenseImageView.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
		}		
		else if( transaction.transactionType() == 4 && transaction.getAmount() < 0 ) {
			expenseImageView.setBackgroundResource( R.drawable.content_list_item_indicator_minus_01 );
		}		
		else {
			expenseImageView.setBackgroundResource( 0 );			
		}
	
		// The flag is tappable only when the account is known and supports unclearing; otherwise
		// clicks on it never reach onClick.
		statusImage.setClickable( (transactionAccount != null && transactionAccount.supportTransactionUnClearing()) );
		
		AppDelegate del = (AppDelegate)getContext().getApplicationContext();
		
		imgIsReconciled.setVisibility(View.INVISIBLE);
		// The reconciled mark appears only while the app is in reconcile mode and the transaction
		// is reconciled; outside that mode it stays hidden.
		if (del.isInReconcileMode()){	
			if (transaction.getReconciled()){	
				imgIsReconciled.setVisibility(View.VISIBLE);
			}
		}			
		
		// Even rows use alternative1 and odd rows use alternative2; this overwrites any selection
		// background, so selection must be reapplied after a bind.
		if ((indexPath % 2) == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	/**
	 * Inflates the bottom panel only when none exists, starting it 1 pixel tall below viewTop so
	 * an expansion can grow it. The sign indicator is set only at inflation, but the texts,
	 * buttons and check number are refreshed on every call. Needs transaction and listener to be
	 * set.
	 */
	private void setupBottomPart() {		
		if( viewBottom == null) {
			
			// This uses the context's inflater service, not the inflater passed to the
			// constructor.
			LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewBottom = li.inflate(R.layout.cell_accounts_transactions_bottom, null);
			
			// The panel starts at 1 pixel high; maximizeCell and maximizeCellWithoutAnimation
			// bring it to 108 dp.
			LayoutParams lpViewBottom = new LayoutParams( LayoutParams.MATCH_PARENT, 1 );
			lpViewBottom.addRule(RelativeLayout.BELOW, R.id.viewTop );
	
			parentView.addView( viewBottom, lpViewBottom );
			
			categoriesTextView = (TextView)viewBottom.findViewById(R.id.categoriesTextView);
			notesLabel = (TextView)viewBottom.findViewById(R.id.notesLabel);
			checkImage = (ImageView)viewBottom.findViewById( R.id.checkImage );
			checkTextView = (TextView)viewBottom.findViewById(R.id.checkTextView);
			imagesButtonText = (TextView)viewBottom.findViewById(R.id.imagesButtonText);
			imagesButtonText.setOnClickListener( this );
			duplicateButtonText = (TextView)viewBottom.findViewById(R.id.duplicateButtonText);
			duplicateButtonText.setOnClickListener( this );
			clearButtonText = (TextView)viewBottom.findViewById(R.id.clearButtonText);
			clearButtonText.setOnClickListener( this );
			
			expenseImageView2 = viewBottom.findViewById(R.id.expenseImageView2);
			if( transaction.transactionType() == 2 ) {
				expenseImageView2.setBackgroundResource( R.drawable.content_list_item_indicator_minus_01 );
			}
			else if( transaction.transactionType() == 1 ) {
				expenseImageView2.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
			}
			else if( transaction.transactionType() == 8 ) {
				expenseImageView2.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
			}		
			else if( transaction.transactionType() == 4 &&  transaction.getAmount() > 0 ) {
				expenseImageView2.setBackgroundResource( R.drawable.content_list_item_indicator_plus_01 );
			}		
			else if( transaction.transactionType() == 4 &&  transaction.getAmount() < 0 ) {
				expenseImageView2.setBackgroundResource( R.drawable.content_list_item_indicator_minus_01 );
			}		
			else {
				expenseImageView2.setBackgroundResource( 0 );			
			}			
			
			if (!isInEditMode())
		 		GraphicsHelper.applyCustomFont( getContext(), viewBottom ); 
		}
		
		// Refunds get no duplicate button here, matching the options list, which also leaves
		// Duplicate out for refunds.
		if (transaction.getTransactionType().equals("RefundTransaction")){
			duplicateButtonText.setVisibility(View.INVISIBLE);
		}
		else{
			duplicateButtonText.setVisibility(View.VISIBLE);
		}
		
		notesLabel.setText(Transaction.tableViewCellNotesString(mOnTransactionsTableViewCell.getAppSettings(), transaction));
		categoriesTextView.setText(StringsHelper.transactionCellCategoriesString(transaction.categoriesArray()));
		
		// images button
		int numberOfImages = transaction.getNumberOfImages();
		// The button text is the image count, and onClick always opens image index 0. With no
		// images the button is hidden but still reset to "0".
		if( numberOfImages > 0 ) {
			imagesButtonText.setVisibility( VISIBLE );
			imagesButtonText.setText( Integer.toString( numberOfImages ) );
		}
		else {
			imagesButtonText.setVisibility( View.INVISIBLE );
			imagesButtonText.setText( "0" );
		}
		
		
		// show/hide check image
		checkImage.setVisibility(View.INVISIBLE);
		checkTextView.setVisibility(View.INVISIBLE);
		
		// The check number shows only when all hold: not a reconcile transaction, a known account,
		// not a cash account, checkbook register enabled, and a positive number. Example: number
		// 1024 shows as the checkbook label followed by ": 1024".
		if (!transaction.getTransactionType().equals("ReconcileTransaction")
				&& transactionAccount != null 
				&& !transactionAccount.getAccountType().equals("CashAccount")
				&& transactionAccount.getEnableCheckbookRegister()
				&& transaction.getCheckbookNumber() > 0) {
			
			checkImage.setVisibility(View.VISIBLE);
			checkTextView.setVisibility(View.VISIBLE);
			checkTextView.setText(String.format("%s: %d", getResources().getString(R.string.LBL_CHECKBOOK_NUMBER), transaction.getCheckbookNumber()));
		}		
	}
	
	/* ------------------------------------------------- */	
	public void setSelectedCell( boolean isSelected, boolean isReadOnlyMode ) {
		// A selected row gets the selected drawable in normal mode or a flat grey color in
		// read-only mode; deselecting restores the parity background that setTransaction uses.
		isSelectedCell = isSelected;
		if( isSelected && !isReadOnlyMode ) {
			parentView.setBackgroundResource( R.drawable.bgd_cell_selected );
		}
		else
			if(isSelected && isReadOnlyMode){
				parentView.setBackgroundColor(this.getResources().getColor(R.color.color_grey246));
			}
		else
			if ((indexPath % 2) == 0){
				parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
			}
		else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	/* ------------------------------------------------- */	
	public boolean isSelectedCell() {
		return isSelectedCell;
	}
	
	/* ------------------------------------------------- */	
	public Transaction getTransaction() {
		return transaction;
	}	
	
	/* ------------------------------------------------- */
	public boolean isMaximized() {
		return isMaximized;
	}	
	
	/* ------------------------------------------------- */
	public void setMaximized( boolean maximized ) {
		isMaximized = maximized;
	}	
	
	/* ------------------------------------------------- */
	public void minimizeCellWithoutAnimation() {
		// Collapses at once: the separator is shown again and the panel is removed and dropped, so
		// a later expansion inflates it anew.
		imgSeparator1.setVisibility( VISIBLE );		
		parentView.removeView(viewBottom);
		viewBottom = null;
		
		isMaximized = false;
	}
	
	/* ------------------------------------------------- */
	public void maximizeCellWithoutAnimation() {
		// Expands at once: it inflates or refreshes the panel, sets it to the full 108 dp height
		// and hides the separator, with no animation and no change to isAnimating.
		setupBottomPart();		
		
		android.view.ViewGroup.LayoutParams lpViewBottom = viewBottom.getLayoutParams();
		lpViewBottom.height = (int)GraphicsHelper.pxFromDp( getContext(), 108 );
		viewBottom.requestLayout();
		
		imgSeparator1.setVisibility( INVISIBLE );
		isMaximized = true;
	}	
	
	/* ------------------------------------------------- */
	private void minimizeCell() {
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		// Uses the same 108 dp and 1 values as maximizeCell, in reverse order, with the same 250
		// duration.
		Animation zeroAnimation = graphicsHelper.new ExpandHeightAnimation( viewBottom, (int)GraphicsHelper.pxFromDp( getContext(), 108 ), 1, 250 );
		// isMaximized stays true until the animation ends; then the panel is removed and nulled,
		// as in minimizeCellWithoutAnimation.
		zeroAnimation.setAnimationListener(new AnimationListener() {
			
		    @Override
		    public void onAnimationStart(Animation arg0) {     
		    	isAnimating = true;
		    }
		    
		    @Override
		    public void onAnimationRepeat(Animation arg0) {}
		    
		    @Override									
		    public void onAnimationEnd(Animation arg0) {     
		    	isAnimating = false;
		    	isMaximized = false;
				imgSeparator1.setVisibility( VISIBLE );		    	
		    	parentView.removeView(viewBottom);
		    	viewBottom = null;
		    }
		});			
		
		// Requires an existing panel, meaning the cell must be expanded; toggleCellSize only calls
		// this when isMaximized is true.
		viewBottom.startAnimation( zeroAnimation );	
	}
	
	/* ------------------------------------------------- */
	public void cancelExpandAnimation(){
		// Only an expansion can be cancelled; a collapse started by minimizeCell is not stored and
		// keeps running.
		if (animationForMaximize != null)
			animationForMaximize.cancel();
	}
	
	/* ------------------------------------------------- */
	private void maximizeCell() {
		// The panel is inflated (or refreshed) before the animation starts; the separator is
		// hidden when the animation begins, and isMaximized becomes true only when it ends.
		setupBottomPart();
		GraphicsHelper graphicsHelper = new GraphicsHelper();
		
		animationForMaximize = graphicsHelper.new ExpandHeightAnimation( viewBottom, 1, (int)GraphicsHelper.pxFromDp( getContext(), 108 ), 250 );
		animationForMaximize.setAnimationListener(new AnimationListener() {
			
		    @Override
		    public void onAnimationStart(Animation arg0) {     
		    	isAnimating = true;
				imgSeparator1.setVisibility( INVISIBLE );		    	
		    }
		    
		    @Override
		    public void onAnimationRepeat(Animation arg0) {}
		    
		    @Override
		    public void onAnimationEnd(Animation arg0) {     
		    	isAnimating = false;
		    	isMaximized = true;
		    }
		});		
		animationForMaximize.reset();
		viewBottom.startAnimation( animationForMaximize );
		
	}	
	
	/* ------------------------------------------------- */	
	public void toggleCellSize() {
		// Calls made while an animation runs are dropped rather than queued.
		if( !isAnimating ) {
			if (isMaximized() ) {
				minimizeCell();
			}
			else {
				maximizeCell();
			}
		}
	}
	
	/* ------------------------------------------------- */
	public void setOnTransactionsTableViewCell( OnTransactionsTableViewCell listener ) {
		mOnTransactionsTableViewCell = listener;
	}
	
	/* ------------------------------------------------- */
	@Override
	public void onClick(View v) {
		
		// Views are matched by identity. imagesButtonText, duplicateButtonText and clearButtonText
		// exist only after setupBottomPart, so before that only statusImage can match.
		if( v == imagesButtonText ) {
			if( mOnTransactionsTableViewCell != null ) {
				mOnTransactionsTableViewCell.wantViewTransactionImage( this, transaction, 0 );
			}
		}
		else if( v == duplicateButtonText ) {
			if( mOnTransactionsTableViewCell != null ) {
				mOnTransactionsTableViewCell.wantDuplicateTransaction( this, transaction );
			}
		}
		else if( v == clearButtonText ) {
			// Passes false so the options list leaves out Duplicate, since the expanded panel
			// already has its own duplicate button.
			tapOptionsButton(false);			
		}
		else if( v == statusImage ) {
			tapStatusButton();
		}
	}
	
	/* ------------------------------------------------- */
	private void tapEditButton() {
		
		// Reconcile transactions are never sent to the host for editing; an alert is shown
		// instead.
		if( transaction != null ) {
			
			if (transaction.getTransactionType().equals("ReconcileTransaction")){
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder( getContext() )
				.setMessage( R.string.ALERT_CANT_EDIT_RECONCILE_TRANSACTION )
				.setNegativeButton( R.string.BTN_DISMISS, null )
				.show();					
			}
			else{
				if( mOnTransactionsTableViewCell != null ) {
					mOnTransactionsTableViewCell.wantEditTransaction( this, transaction );
				}
			}
		}
	}
	
	/* ------------------------------------------------- */
	private void tapDeleteButton() {
		
		if( transaction != null ) {
			if( mOnTransactionsTableViewCell != null ) {
				mOnTransactionsTableViewCell.wantDeleteTransaction( this, transaction );
			}
		}
	}
	
	/* ------------------------------------------------- */
	private void tapClearButton() {
		
		if( transaction != null ) {
			// The first time a status-2 transaction is toggled, a one-time help alert is shown.
			// The request is still forwarded to the host in either case.
			if (transaction.getStatus() == 2) {
				// The same preferences file and key are used in tapStatusButton, so the help alert
				// appears at most once across both paths. Mode 0 is Context.MODE_PRIVATE.
				SharedPreferences appPrefs = getContext().getSharedPreferences( "MW_PREFFS", 0 );
				boolean showPendingTransactionHelpOnce = appPrefs.getBoolean( "showPendingTransactionHelpOnce", false );
				if( showPendingTransactionHelpOnce == false ) {
					Editor prefsEditor = appPrefs.edit();
					prefsEditor.putBoolean( "showPendingTransactionHelpOnce", true );
					prefsEditor.commit();
					
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder( getContext() )
							.setMessage( R.string.LBL_AUTOCLEAR_CASH )
							.setNegativeButton( R.string.BTN_DISMISS, null )
							.show();
				}
			}
			
			if( mOnTransactionsTableViewCell != null ) {
				mOnTransactionsTableViewCell.wantClearTransaction( this, transaction );
			}
		}
	}	
	
	/* ------------------------------------------------- */
	public void tapOptionsButton(boolean isCalledFrompopUpMenu) {
		
		
		List<String> arrTitle = new ArrayList<String>();
		
		arrTitle.add( getResources().getString( R.string.BTN_EDIT ) );
		arrTitle.add( getResources().getString( R.string.BTN_DELETE ) );
		
		if( transaction != null ) {
			
			if (!transaction.getTransactionType().equals("ReconcileTransaction")) {
				if ( transaction.getStatus() == 1 ) {
					arrTitle.add( getResources().getString( R.string.BTN_SET_AS_CLEARED ) );					
				}
				else {
					arrTitle.add( getResources().getString( R.string.BTN_SET_AS_PENDING ) );										
				}
			}

			
			// Reconcile and refund transactions get no scheduling option; every other type does.
			if (transaction.getTransactionType().equals("ReconcileTransaction") 
					|| (transaction.getTransactionType().equals("RefundTransaction"))) {
				
			}
			else {
				arrTitle.add( getResources().getString( R.string.BTN_MAKE_SCHEDULED ) );
			}
			
			if (transaction.getTransactionType().equals("DepositTransaction")) {
				arrTitle.add( getResources().getString( R.string.LBL_CONVERT_TO_REFUND ) );					
			}
			
			if (transaction.getTransactionType().equals("WithdrawTransaction")) {
				arrTitle.add( getResources().getString( R.string.LBL_REFUND ) );
			}			
			
			if ((isCalledFrompopUpMenu) && (! transaction.getTransactionType().equals("RefundTransaction"))){
				arrTitle.add(getResources().getString(R.string.BTN_DUPLICATE));
			}
		}
		
		String arrTitleFinal[] = new String[arrTitle.size()];
		for( int i = 0; i < arrTitle.size(); ++i ) {
			arrTitleFinal[i] = arrTitle.get( i );
		}

		// The clear button is disabled while the dialog is up, so it can't open a second one. The
		// dismiss listener and both ActionSheetListener callbacks turn it back on.
		if (clearButtonText != null)
			clearButtonText.setEnabled(false);
		actionSheet = new ActionSheetLikeViewButtons( getContext());
		actionSheet.setButtonTitles( arrTitleFinal );		
		actionSheet.setCancelButtonTitle( R.string.BTN_CANCEL );
		actionSheet.setOnActionSheetListener( actionSheetListener );
		actionSheet.setTag("CUSTOM");
			
		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
				.setTitle(R.string.BTN_OPTIONS)
				.setView(actionSheet)
				.show();	
		
		// Covers dismissals that don't go through the action sheet, such as the back key, so the
		// clear button is re-enabled in every case.
		dialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (clearButtonText != null)
					clearButtonText.setEnabled(true);
				dialog.dismiss();					
			}
		});
	}

	/* ------------------------------------------------- */	
	private void tapStatusButton() {
		
		// Status 1 is cleared right away with no prompt. Any other status asks for confirmation
		// before making the transaction pending, except reconcile transactions, which only get an
		// alert.
		if( transaction != null ) {
			if ( transaction.getStatus() == 1 ) {
				ObdeTraManager.sharedManager().clearTransaction( transaction );				
			}
			else {
				
				if (transaction.getTransactionType().equals("ReconcileTransaction")){
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder( getContext() )
							.setMessage( R.string.ALERT_RECONCILE_TRANSACTION_CANT_BE_PENDING )
							.setNegativeButton( R.string.BTN_DISMISS, null )
							.show();					
				}
				else{
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder( getContext() )
							.setMessage( R.string.ALERT_MAKE_TRANSACTION_PENDING )
							.setPositiveButton( R.string.BTN_MAKE_PENDING, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After unclearing, the one-time help alert may be shown,
									// using the same preference key as tapClearButton.
									ObdeTraManager.sharedManager().unclearTransaction( transaction );		
									SharedPreferences appPrefs = getContext().getSharedPreferences( "MW_PREFFS", 0 );
									boolean showPendingTransactionHelpOnce = appPrefs.getBoolean( "showPendingTransactionHelpOnce", false );
									if( showPendingTransactionHelpOnce == false ) {
										Editor prefsEditor = appPrefs.edit();
										prefsEditor.putBoolean( "showPendingTransactionHelpOnce", true );
										prefsEditor.commit();
										
										new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder( getContext() )
												.setMessage( R.string.LBL_AUTOCLEAR_CASH )
												.setNegativeButton( R.string.BTN_DISMISS, null )
												.show();
									}
								}
							} )
							.setNegativeButton( R.string.BTN_CANCEL, null )
							.show();					
				}
			}
		}
	}
	
	/* ------------------------------------------------- */
	private class ActionSheetListener implements OnActionSheetListener {

		/* ------------------------------------------------- */
		@Override
		public void onActionSheetClickedButtonAtIndex(	ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
			if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_EDIT ) ) ) {				
				tapEditButton();
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_DELETE ) ) ) {								
				tapDeleteButton();
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_SET_AS_CLEARED ) ) ) {								
				tapClearButton();
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_SET_AS_PENDING ) ) ) {								
				tapClearButton();
			}			
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_MAKE_SCHEDULED ) ) ) {								
				if( transaction == null ) return;
					
				if( mOnTransactionsTableViewCell != null ) {
					mOnTransactionsTableViewCell.wantMakeScheduledTransaction( TransactionsTableViewCell.this, transaction );
				}
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.LBL_REFUND ) ) ) {								
				if( transaction == null ) return;
					
				if( mOnTransactionsTableViewCell != null ) {
					mOnTransactionsTableViewCell.wantMakeRefundTransaction( TransactionsTableViewCell.this, transaction );
				}
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.LBL_CONVERT_TO_REFUND ) ) ) {								
				if( transaction == null ) return;
					
				if( mOnTransactionsTableViewCell != null ) {
					mOnTransactionsTableViewCell.wantMakeRefundFromIncome( TransactionsTableViewCell.this, transaction );
				}
			}
			else if( actionSheet.getButtonNames()[buttonIndex].equals( getResources().getString( R.string.BTN_DUPLICATE ) ) ) {								
				if( transaction == null ) return;
					
				if( mOnTransactionsTableViewCell != null ) {
					mOnTransactionsTableViewCell.wantDuplicateTransaction( TransactionsTableViewCell.this, transaction );
				}
			}
			
			// Every choice, whether it matched a title or not, re-enables the clear button and
			// closes the options dialog.
			if (clearButtonText != null)
				clearButtonText.setEnabled(true);
			
			dialog.dismiss();
		}

		
		/* ------------------------------------------------- */
		@Override
		public void onActionSheetClickedCancelButton( ActionSheetLikeViewButtons actionSheet) {
			if (clearButtonText != null)
				clearButtonText.setEnabled(true);			
			
			dialog.dismiss();
		}		
	}
	
	/**
	 * Builds the label strings off the main thread and applies them on it. The transaction,
	 * account and settings are captured when the task is created, and the labels are applied
	 * only if the cell still shows that transaction.
	 */
	private class SetupDataTask extends AsyncTask<String, Void, Boolean> {

		private String strDesc = "";
		private String strDetail = "";
		private int catImgResourceID = 0;
		private String strAmount = "";
		
		/**
		 * These initializers run when the task is created on the main thread in setTransaction, so
		 * the task works on a snapshot even if the cell is rebound later.
		 */
		private AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();
		private Transaction tran = transaction;
		private Account account = transactionAccount;
		/**
		 * Reads settings from the listener at creation, so the listener must already be set when
		 * setTransaction starts a task.
		 */
		private AppSettings appSettings = mOnTransactionsTableViewCell.getAppSettings();
		
		@Override
		protected  void onPreExecute() {
			// Counted before the background work starts, so setTransaction sees the task as
			// pending right away.
			numberOfAsyncTasksInAction++;
		}
			
	    @Override
	    protected Boolean doInBackground(final String... args) {
	    	
	    	// Each string is built from the captured tran, account and appSettings rather than the
	    	// cell's fields, which may change while this runs.
	    	strDesc = Transaction.tableViewCellDescriptionString( appSettings, tran);
			strDetail = String.format( getResources().getString( R.string.LBL_A_AT_B ), 
					DateHelper.stringDateValue( tran.getDate() ),
					DateHelper.stringTimeValue( tran.getDate() ) );
			
			catImgResourceID = delegate.getImgCategoryResourceID( tran.categoryImageName() );
			
			if( account != null ) {
				strAmount = NumberFormatHelper.formatTransactionCellAmount( appSettings, tran.getAmount(), account.getCurrencyName() );
			}
	    	
	    	return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// The check compares references, so a rebind to a different object drops the result,
	    	// even if that object holds the same data.
	    	if (tran == transaction) {
	    		descLabel.setText( strDesc);
				detailLabel1.setText( strDetail );
				iconImageView.setImageResource( catImgResourceID );
				amountLabel.setText( strAmount );
	    	}
	    	
	    	// Decremented whether or not the labels were applied, so the shared count tracks only
	    	// tasks still in flight.
	    	numberOfAsyncTasksInAction--;
	    } 
	}	
}
