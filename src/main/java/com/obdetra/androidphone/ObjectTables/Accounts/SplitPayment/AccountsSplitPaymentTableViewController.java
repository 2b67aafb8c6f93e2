/*
 * Shows one row per account in a list and keeps a total payment divided among them, with each
 * share held at or above a one-cent floor. Three parallel lists hold the accounts, their amounts
 * and whether each row is locked (touched), and an index means the same account in all three.
 * setAccounts must come first: it splits the total evenly, and rows then report edits through the
 * cell listener methods, which lock the edited row and rescale the unlocked rows so the amounts
 * still add up to the total. When every row is locked, a confirmation dialog must grant one row
 * the right to change, after which the others are scaled around it. Each accepted change ends by
 * notifying the registered listener.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.SplitPayment;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountsSplitPaymentTableViewController extends ListView implements AccountsSplitPaymentTableViewCell.OnAccountsSplitPaymentTableViewCellListener{
	/**
	 * Floor for any single share; also used to cap a share at the total minus one floor per other
	 * row.
	 */
	private static final double MINIMUM_PAYMENT = 0.01;
	private InnerAdapter adapter;

	public interface OnAccountsSplitPaymentTableViewControllerListener{
		public void accountsSplitPaymentTableViewControllerDidChangeSplitPayment(AccountsSplitPaymentTableViewController tableView);
	}

	private OnAccountsSplitPaymentTableViewControllerListener mOnAccountsSplitPaymentTableViewControllerListener;
	/**
	 * Parallel to splitPaymentsArray and touchedSplitPaymentsArray; all three are rebuilt together
	 * in setAccounts and must keep the same length.
	 */
	private List<Account> accountsArray = new ArrayList<Account>();
	private List<Double> splitPaymentsArray = new ArrayList<Double>();
	/**
	 * A true entry means the row is locked: its amount is held while unlocked rows absorb changes.
	 */
	private List<Boolean> touchedSplitPaymentsArray = new ArrayList<Boolean>();
	
	/**
	 * Row waiting for the user's answer in the recalculate dialog, or -1; a repeat edit on the
	 * same row does not raise a second dialog.
	 */
	private int allowedToRecalculateIndexRequsted = -1;
	/**
	 * Row granted by the dialog; while every row is locked only this row may change, and the rest
	 * scale around it.
	 */
	private int allowedToRecalculateIndex = -1;

	private double totalPaymentAmount;
	private String currencyName;

	private AccountsSplitPaymentTableViewCell previousTappedCell = null;

	private DialogListener dialogListener;
	/**
	 * Keeps didChangeSplitedPayment from stacking dialogs while one is open; cleared when either
	 * button is pressed.
	 */
	private boolean dialogShowed = false;

	private class DialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				// Cancel forgets the request, so a later edit on the same row asks again.
				allowedToRecalculateIndexRequsted = -1;
			}
			else if (which == DialogInterface.BUTTON_POSITIVE) {
				// Change grants the row and unlocks every row, so the next edits take the
				// untouched-rows path until all rows are locked again.
				allowedToRecalculateIndex = allowedToRecalculateIndexRequsted;
				for(int i=0; i<touchedSplitPaymentsArray.size(); i++){
					touchedSplitPaymentsArray.set(i, false);
				}			
				reloadTableData();
			}
			dialogShowed = false;
		}
	}

	private CustomKeyboardManager mCustomKeyboard;

	public AccountsSplitPaymentTableViewController(Context context) {
		super(context);
		commonInit();
	}

	public AccountsSplitPaymentTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}	
	
	public AccountsSplitPaymentTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit(){

		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		

		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

		setVerticalScrollBarEnabled(false);

		// The resource ids are not used because getView builds its own cells; the row count comes
		// from accountsArray.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);

		dialogListener = new DialogListener();
	}

	public void setAccounts(List<Account> _accountsArray, double _totalPaymentAmount, String _currencyName){
		assert _accountsArray.size()>0;
		currencyName = _currencyName;
		totalPaymentAmount = _totalPaymentAmount;

		accountsArray.clear();
		accountsArray.addAll(_accountsArray);

		splitPaymentsArray.clear();
		touchedSplitPaymentsArray.clear();

		// Even starting shares with every row unlocked, e.g. a total of 100 over 3 accounts gives
		// 33.333 each.
		double splitedPayment = totalPaymentAmount / accountsArray.size();

		for(int i=0; i<accountsArray.size(); i++){
			splitPaymentsArray.add(splitedPayment);
			touchedSplitPaymentsArray.add(false);
		}

		// Deferred with post so layout params exist; the list is sized to 44dp per row, e.g. 3
		// accounts give 132dp, and the parent must be a RelativeLayout for the cast.
		post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				lp.height = (int) GraphicsHelper.pxFromDp(getContext(), accountsArray.size()*44);
				setLayoutParams(lp);
			}
		});
		
		reloadTableData();

		if(mOnAccountsSplitPaymentTableViewControllerListener != null){
			mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
		}
	}

	public void setCustomKeyboard(CustomKeyboardManager mCustomKeyboard) {
		this.mCustomKeyboard = mCustomKeyboard;
	}

	private int unTouchedCount(){
		int result = 0;
		for(Boolean number : touchedSplitPaymentsArray){
			if(!number){
				result++;
			}
		}
		return result;
	}
	
	private double touchedPaymentsAmount(){
		double result = 0;
		for(int i=0; i<splitPaymentsArray.size(); i++){
			double splitedAmount = splitPaymentsArray.get(i);
			boolean isTouched = touchedSplitPaymentsArray.get(i);
			if(isTouched){
				result+=splitedAmount;
			}
		}
		return result;
	}
	private double unTouchedPaymentsAmount(){
		double result = 0;
		for(int i=0; i<splitPaymentsArray.size(); i++){
			double splitedAmount = splitPaymentsArray.get(i);
			boolean isTouched = touchedSplitPaymentsArray.get(i);
			if(!isTouched){
				result+=splitedAmount;
			}
		}
		return result;
	}
	
	/*
	 * keeps the payment at index fixed and scales all others proportionally;
	 * a negative index scales every payment
	 */
	private void recalculateSplitedPaymentsWithConstantPaymentNumber(int index){
		// With index -1 no row is held and every row passes i != index, so all shares are scaled
		// onto the total. Example: total 100, shares 50, 30, 20, row 0 set to 60: the others sum
		// to 50 and share the remaining 40 as 30/50*40 = 24 and 20/50*40 = 16.
		double constantPaymentAmount = index >= 0 ? splitPaymentsArray.get(index) : 0;

		double accountsToSplitAmount = 0;
		
		for(int i=0; i<accountsArray.size(); i++){
			if(i!=index){
				accountsToSplitAmount += splitPaymentsArray.get(i); 
			}		
		}
		
		for(int i=0; i<accountsArray.size(); i++){
			if(i!=index){
				double currentSplitedAmount = splitPaymentsArray.get(i);
				double splitedAmount = (currentSplitedAmount/accountsToSplitAmount)*(totalPaymentAmount - constantPaymentAmount);
				
				splitPaymentsArray.set(i,splitedAmount);
			}		
		}			
	}
	private void recalculateSplitedPaymentsOnUnTouchedCells(){
		double touchedAmount = touchedPaymentsAmount();			
		double unTouchedAmount = unTouchedPaymentsAmount();
		
		// Locked shares are kept, and one floor is reserved per unlocked row before the rest is
		// shared by each row's excess over the floor. Example: total 100, row 0 locked at 50, rows
		// 1 and 2 at 33.333: amountToSplit = 49.98, k = 33.323/66.647 = 0.5, so each becomes
		// 0.5*49.98 + 0.01 = 25.
		double amountToSplit = totalPaymentAmount - touchedAmount;
		
		int untouchedCount = unTouchedCount();
		
		amountToSplit-=MINIMUM_PAYMENT*untouchedCount;

		for(int i=0; i<accountsArray.size(); i++){
			if(!touchedSplitPaymentsArray.get(i)){			
				double k = (splitPaymentsArray.get(i)-MINIMUM_PAYMENT)/(unTouchedAmount - untouchedCount * MINIMUM_PAYMENT);
								
				// A cell sitting exactly at the minimum has weight 0, so it stays at the minimum.
				if(k == 0){
					k = 0.0d;
				}
				
				// If every untouched cell is at the minimum the weights are undefined, so k falls
				// back to an even share.
				if(((unTouchedAmount - untouchedCount * MINIMUM_PAYMENT))==0){
					k = 1.0d / untouchedCount;
				}

				double splitedAmount = k * amountToSplit + MINIMUM_PAYMENT;

				splitPaymentsArray.set(i,splitedAmount);				
			}
		}
	}

	public void reloadTableData(){
		// Rebinds the visible rows from the three lists through getView.
		adapter.notifyDataSetChanged();
	}

	public void resetLocks(){
		// Only unlocks the rows; amounts stay as they are and nothing is redrawn here.
		for(int i=0; i<touchedSplitPaymentsArray.size(); i++){
			touchedSplitPaymentsArray.set(i, false);
		}			
	}

	public void recomputeLayout(){
		for (int i = 0; i < getChildCount(); i++) {
			AccountsSplitPaymentTableViewCell cell = (AccountsSplitPaymentTableViewCell)getChildAt(i);
			cell.recomputeLayout();
		}
	}
	
	@Override
	public void didChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell, double splitedPayment) {
		// The tag set in getView is the row index into the three lists.
		int cellIndex = ((int)cell.getTag());

		// The row is locked before counting, so it never counts as untouched below.
		touchedSplitPaymentsArray.set(cellIndex, true);
		
		int unTouchedCount = unTouchedCount();
		
		int slidersCount = touchedSplitPaymentsArray.size();
		
		/*
		 * check if split payment is out of range
		 */
		if(splitedPayment < MINIMUM_PAYMENT){
			splitedPayment = MINIMUM_PAYMENT;
		}
		// The upper bound leaves one floor for every other row, e.g. a total of 100 with 3 rows
		// caps a share at 99.98.
		if(splitedPayment > (totalPaymentAmount - (slidersCount-1) * MINIMUM_PAYMENT)){
			splitedPayment = (totalPaymentAmount - (slidersCount-1) * MINIMUM_PAYMENT);
		}

		// With every row locked there are no free rows to absorb the change, so only the granted
		// row may move and all others are rescaled; any other row raises the confirmation dialog
		// once.
		if(unTouchedCount == 0){
			if(cellIndex == allowedToRecalculateIndex){           
				splitPaymentsArray.set(cellIndex, splitedPayment);
				recalculateSplitedPaymentsWithConstantPaymentNumber(cellIndex);
			}
			else{
				if(allowedToRecalculateIndexRequsted != cellIndex){		
					allowedToRecalculateIndexRequsted = cellIndex;
					
					for(int i=0; i<getChildCount(); i++){
						if (getChildAt(i) instanceof AccountsSplitPaymentTableViewCell){
							AccountsSplitPaymentTableViewCell cellToHide = ((AccountsSplitPaymentTableViewCell)getChildAt(i));
							cellToHide.hideKeyboard();
						}						
					}

					if(!dialogShowed){
						reloadTableData();
						closeKeyboard();
						
						new AlertDialog.Builder(getContext())
						.setMessage(R.string.ALERT_SPLIT_PAYMENT_RECALCULATE)
						.setPositiveButton(R.string.BTN_CHANGE, dialogListener)
						.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
						.show();
					}
					// Set even when a dialog was already open, and reset only by DialogListener.
					dialogShowed = true;
				}			

			}	

		}
		else{
			touchedSplitPaymentsArray.set(cellIndex, true);

			double unTouchedAmount = unTouchedPaymentsAmount();

			double curSplitedPayment = splitPaymentsArray.get(cellIndex);

			double deltaPayment = splitedPayment - curSplitedPayment; 

			// The most the edited row can grow is what untouched rows hold above their floors.
			// Example: one untouched row at 10 leaves 9.99, so raising a row from 20 to 40 is cut
			// to 29.99.
			double availibleTreshhold = unTouchedAmount - MINIMUM_PAYMENT * unTouchedCount;		

			if(availibleTreshhold < deltaPayment){
				splitedPayment = availibleTreshhold + curSplitedPayment;
			}

			splitPaymentsArray.set(cellIndex, splitedPayment);

			recalculateSplitedPaymentsOnUnTouchedCells();

			cell.setIsLocked(true);			
		}

		// Rebinds rows by pairing child view i with account i, refreshing percentages and lock
		// marks without a full reload.
		for(int i=0; i<accountsArray.size(); i++){
			AccountsSplitPaymentTableViewCell visibleCell = ((AccountsSplitPaymentTableViewCell)getChildAt(i));
			double percentage = (splitPaymentsArray.get(i) * 100)/totalPaymentAmount;
			visibleCell.setAccount(accountsArray.get(i), percentage, totalPaymentAmount, currencyName, i);
			visibleCell.setIsLocked(touchedSplitPaymentsArray.get(i));
		}

		if(mOnAccountsSplitPaymentTableViewControllerListener != null){
			mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
		}
	}
	@Override
	public boolean wantChangeSplitedPayment(AccountsSplitPaymentTableViewCell cell) {
		boolean wantsChange = false;

		// Called before an edit to ask permission; the row is locked as soon as it is asked about,
		// even when the answer is no.
		if(cell.getTag() instanceof Integer && cell.getTag() != null){
			int cellIndex = (int)cell.getTag();

			touchedSplitPaymentsArray.set(cellIndex, true);

			cell.setIsLocked(true);

			int unTouchedCount = unTouchedCount();

			if(unTouchedCount == 0){
				if(cellIndex == allowedToRecalculateIndex){
					return true;					
				}
				else{
					// If this row already has a pending request, the check falls through and the
					// edit is allowed.
					if(allowedToRecalculateIndexRequsted != cellIndex){
						allowedToRecalculateIndexRequsted = cellIndex;
						
						for(int i=0; i<getChildCount(); i++){
							if (getChildAt(i) instanceof AccountsSplitPaymentTableViewCell){
								AccountsSplitPaymentTableViewCell cellToHide = ((AccountsSplitPaymentTableViewCell)getChildAt(i));
								cellToHide.hideKeyboard();
							}						
						}

						closeKeyboard();
						
						new AlertDialog.Builder(getContext())
						.setMessage(R.string.ALERT_SPLIT_PAYMENT_RECALCULATE)
						.setPositiveButton(R.string.BTN_CHANGE, dialogListener)
						.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
						.show();

						// Refused until the dialog's Change button grants this row.
						return false;
					}	

				}			
			}
			wantsChange = true;
		}
		
		return wantsChange;
	}
	@Override
	public void didChangeLockOption(AccountsSplitPaymentTableViewCell cell, boolean isLocked) {
		// A cell's own lock toggle sets or clears its lock directly; amounts are not recalculated
		// here.
		int cellIndex = (int)cell.getTag();
		touchedSplitPaymentsArray.set(cellIndex, isLocked);
	}

	@Override
	public void cellStartedEditing(AccountsSplitPaymentTableViewCell cell) {
		// Only one row edits at a time: starting on a row ends editing on the previous one.
		if(previousTappedCell!=null){
			previousTappedCell.didEndEditing();
		}
		previousTappedCell = cell;
	}
	public void refreshAmount(double amount) {
		// If all rows are locked they are scaled onto the new total; otherwise locked amounts are
		// kept and untouched rows take the whole difference. Example: total 100 to 200 with all
		// rows locked at 50, 30, 20 gives 100, 60, 40.
		totalPaymentAmount = amount;

		double percentage;

		int unTouchedCount = unTouchedCount();

		if(unTouchedCount == 0){
			recalculateSplitedPaymentsWithConstantPaymentNumber(-1);
		}
		else{			
			recalculateSplitedPaymentsOnUnTouchedCells();
		}

		for(int i=0; i<getChildCount(); i++){
			AccountsSplitPaymentTableViewCell visibleCell = ((AccountsSplitPaymentTableViewCell)getChildAt(i));

			// Locked cells are rebound too: their amounts do not change, but their percentage and
			// the total do.
			percentage = (splitPaymentsArray.get(i) * 100)/totalPaymentAmount;
			visibleCell.setAccount(accountsArray.get(i), percentage, totalPaymentAmount, currencyName, i);
		}

		if(mOnAccountsSplitPaymentTableViewControllerListener != null){
			mOnAccountsSplitPaymentTableViewControllerListener.accountsSplitPaymentTableViewControllerDidChangeSplitPayment(this);
		}
	}

	public List<Double> getSplitPaymentsArray(){
		// Returns the internal list itself, so callers see later recalculations and any change
		// they make affects this view.
		return splitPaymentsArray;
	}

	private class InnerAdapter extends ArrayAdapter<Object> {

		public InnerAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			return accountsArray.size();
		}
		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			AccountsSplitPaymentTableViewCell cell = null;

			// Recycled views are reused only when they are split cells; the tag and listener are
			// set again each time because the view may have shown another row.
			if(convertView instanceof AccountsSplitPaymentTableViewCell){
				cell = (AccountsSplitPaymentTableViewCell)convertView;
			}
			if(cell == null){
				// Cells receive whatever keyboard manager is set when they are created.
				cell = new AccountsSplitPaymentTableViewCell(getContext(), AccountsSplitPaymentTableViewController.this, mCustomKeyboard);
			}						

			Account account = accountsArray.get(indexPath);
			double paymentAmount = splitPaymentsArray.get(indexPath);

			// The percentage is 100*amount/total, e.g. 25 of 100 gives 25.
			cell.setAccount(account, 100*paymentAmount/totalPaymentAmount, totalPaymentAmount, currencyName, indexPath);
			cell.setOnAccountsSplitPaymentTableViewCellListener(AccountsSplitPaymentTableViewController.this);
			cell.setTag(indexPath);
			cell.setIsLocked(touchedSplitPaymentsArray.get(indexPath));

			return cell;
		}
	}

	public void setOnAccountsSplitPaymentTableViewControllerListener(OnAccountsSplitPaymentTableViewControllerListener listener){
		mOnAccountsSplitPaymentTableViewControllerListener = listener;
	}

	private void closeKeyboard(){
		// Needs setCustomKeyboard to have been called, since the manager is used without a null
		// check.
		mCustomKeyboard.hideCustomKeyboard();
	}
}
