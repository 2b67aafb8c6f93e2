/*
 * Shows the user's accounts, in the order returned by
 * ArrayHelper.sortAccountArrayByOrderAndHidden, as a checkable list that can start with option
 * rows supplied by the caller. The setters fill the shared state in accountsArray,
 * optionalLabelsArray, optionalValuesArray and selectedAccount, and InnerAdapter reads that state
 * each time a row is drawn. Positions below the label count map to option rows, and the positions
 * after them map to accounts offset by that count. Taps go to the registered
 * OnAccountsTableViewControllerListener, which must be set before any click can be reported.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.SelectTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.AccountsCheckTableViewCell;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountsTableViewController extends ListView implements AdapterView.OnItemClickListener {

	// CONTROLS
	private InnerAdapter adapter;
	
	// CUSTOM PROPERTIES
	private boolean toAccountMode = false;
	/**
	 * While this is true, no trailing null placeholder is appended to accountsArray, and the
	 * condition in getView holds for every row.
	 */
	private boolean removeAddAccountButton = true;
	
	/**
	 * Accounts in display order, copied into this list in commonInit; setExcludedAccount can
	 * remove entries from it afterwards.
	 */
	private List<Account> accountsArray = new ArrayList<Account>();
	/**
	 * Labels for the option rows drawn before the accounts; its size is the offset between list
	 * positions and accountsArray indices.
	 */
	private List<String> optionalLabelsArray = new ArrayList<String>();
	/**
	 * Values reported for option rows, read at the tapped position, so it needs an entry for every
	 * label index that can be tapped.
	 */
	private List<Integer> optionalValuesArray = new ArrayList<Integer>();
	
	/**
	 * Matched with equals against option labels and account names to decide where the checkmark
	 * goes; when null, no row matches and no row is checked.
	 */
	private String selectedAccount;
	
	
	// CONSTRUCTORS
	public AccountsTableViewController(Context context) {
		super(context);
		commonInit();
	}

	public AccountsTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public AccountsTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	/**
	 * All three constructors share this: it styles the list, wires the adapter and click handling,
	 * then loads the accounts.
	 */
	private void commonInit()
    {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
        
        // ADAPTER
        adapter = new InnerAdapter(getContext(), 0, 0);
    	// The adapter must exist before reloadTableData runs, because that method calls
    	// notifyDataSetChanged on it.
    	setAdapter(adapter);
    	
    	// EVENTS
    	setOnItemClickListener(this);
    	
    	if( ObdeTraManager.sharedManager().getUser().getAccounts().size() > 0 && toAccountMode )
        {
    		toAccountMode = false;
        }
    	
    	List<Account> _accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
    	List<Account> orderedAccountsArray = ArrayHelper.sortAccountArrayByOrderAndHidden(_accountsArray);
    	
    	// Elements are added to this controller's own ArrayList, so removals made later by
    	// setExcludedAccount change only this list.
    	accountsArray.addAll(orderedAccountsArray);
    	
    	// trailing null entry stands for the "add account" row
    	if( !removeAddAccountButton )
    		accountsArray.add(null);
    	
    	reloadTableData();
	}

	
	// METHODS

	public void setSelectedAccount(String _selectedAccount) {
		selectedAccount = _selectedAccount;
		reloadTableData();
	}
	
	/**
	 * Removes the entry at the index reported by Account.arrayContainsObject; -1 means no match,
	 * which leaves the list unchanged but still redraws it.
	 */
	public void setExcludedAccount(Account account) {
		int accountIndex = Account.arrayContainsObject(this.accountsArray, account);
		if( accountIndex != -1 )
		{
			accountsArray.remove(accountIndex);
		}
		reloadTableData();
	}

	/**
	 * Replaces any earlier labels instead of appending to them; unlike the account setters, it
	 * doesn't call reloadTableData.
	 */
	public void setOptionalLabelsArray(List<String> _optionalLabelsArray) {
		optionalLabelsArray.clear();
		optionalLabelsArray.addAll(_optionalLabelsArray);
	}

	public void setOptionalValuesArray(List<Integer> _optionalValuesArray) {
		optionalValuesArray.clear();
		optionalValuesArray.addAll(_optionalValuesArray);
	}
	
	private void reloadTableData()
	{
		adapter.notifyDataSetChanged();
	}
	
	// ADAPTER
	private class InnerAdapter extends ArrayAdapter<Account>
    {
    	/**
    	 * Holds no items of its own; the resource ids of 0 are never used, because getCount and
    	 * getView are overridden to read the outer class's lists.
    	 */
    	public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Example: 2 option labels and 3 accounts give 5 rows, with positions 0-1 as options
			// and 2-4 as accounts.
			return optionalLabelsArray.size() + accountsArray.size();
		}

		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {

			AccountsCheckTableViewCell cell = null;
			View resultView = convertView;
			// A recycled row is reused only when it is already an AccountsCheckTableViewCell; any
			// other view is replaced by a new cell.
			if(resultView instanceof AccountsCheckTableViewCell)
			{
				cell = (AccountsCheckTableViewCell)resultView;
			}
			else
			{
				cell = new AccountsCheckTableViewCell(getContext());
			}
			
			// With removeAddAccountButton true this always holds; otherwise the row at position
			// accountsArray.size()-1 is returned without being filled.
			if( indexPath != accountsArray.size() - 1 || removeAddAccountButton )
            {
                if( indexPath < optionalLabelsArray.size() )
                {
                	cell.setOptionValue(0, optionalLabelsArray.get(indexPath), indexPath);
                	if( optionalLabelsArray.get(indexPath).equals( selectedAccount ) )
                	{
                		cell.showCheckmark(true);
                	}
                	else
                	{
                		cell.showCheckmark(false);
                	}
                }
                else
                {
                	// Subtracting the label count turns a list position into an account index;
                	// with 2 labels, position 3 reads accountsArray[1].
                	Account account = accountsArray.get(indexPath - optionalLabelsArray.size());
                	cell.setAccount(account, indexPath);
                	if( account.getName().equals( selectedAccount ) )
                	{
                		cell.showCheckmark(true);
                	}
                	else
                	{
                		cell.showCheckmark(false);
                	}
                }
            }
			
			return cell;
		}
    }

	
	// ON ITEM CLICK
	public void onItemClick(AdapterView<?> parent, View cell, int indexPath, long id) {
		// Taps are ignored while no listener is set.
		if( mOnAccountsTableViewControllerListener != null )
		{
			if( indexPath == accountsArray.size() - 1 && !removeAddAccountButton )
			{
				// add account
				mOnAccountsTableViewControllerListener.onNewAccountButtonPressed(this);
			}
			else if( indexPath < optionalLabelsArray.size() )
			{
				// Reports the integer stored at the tapped position rather than the label text.
				mOnAccountsTableViewControllerListener.onDidSelectOptionValue(this, optionalValuesArray.get(indexPath));
			}
			else
			{
				Account account = accountsArray.get(indexPath - optionalValuesArray.size());
				mOnAccountsTableViewControllerListener.onAccountDidSelected(this, account);
			}
		}
	}

	
	// INTERFACE
	public interface OnAccountsTableViewControllerListener {
		void onNewAccountButtonPressed(AccountsTableViewController controller);
		void onDidSelectOptionValue(AccountsTableViewController controller, int value);
		void onAccountDidSelected(AccountsTableViewController controller, Account account);
	}

	private OnAccountsTableViewControllerListener mOnAccountsTableViewControllerListener;
	public void setOnAccountsTableViewControllerListener( OnAccountsTableViewControllerListener listener )
	{
		mOnAccountsTableViewControllerListener = listener;
	}
	
}
