/*
 * Shows a checkable list of accounts, with an optional select-all row at the top. At construction
 * it loads the user's accounts from the shared manager, sorted by order and hidden state, and
 * setAccounts can replace that list later. The checked subset lives in its own list, changed by
 * checkAccounts, row taps and the select-all action. InnerAdapter reads both lists directly and
 * shifts positions by one when the select-all row is shown. Each change ends with
 * notifyDataSetChanged, so every row redraws its checkmark.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountsCheckTableViewController extends ListView implements AdapterView.OnItemClickListener, OnCellFiltersListener
{
	private boolean showSelectAllButton = false;
	
	private List<Account> accountsArray = new ArrayList<Account>();
	/**
	 * Subset of accountsArray that is checked; it is compared by id on tap and through
	 * Account.arrayContainsObject elsewhere.
	 */
	private List<Account> checkedAccountsArray = new ArrayList<Account>();
	
	private InnerAdapter adapter;
	/**
	 * Created here so refreshSelectAllButton has a target before the first getView; getView
	 * replaces it each time row 0 is drawn.
	 */
	private CellFilterSingleButton cellFilter;
	
	public AccountsCheckTableViewController(Context context)
	{
		super(context);
	
		commonInit();
	}
	
	public AccountsCheckTableViewController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	
		commonInit();
	}
	
	public AccountsCheckTableViewController(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		
		commonInit();
	}

	private void commonInit()
	{
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));

		setSelector(android.R.color.transparent);
		
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		
		cellFilter = new CellFilterSingleButton(getContext());
		cellFilter.setOnCellFiltersListener(this);

		// The resource ids are 0 because getView builds its own views; the adapter's own item list
		// stays empty, so getCount is overridden to count accountsArray instead.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		
		setOnItemClickListener(this);
		
		reloadData();
	}
	
	public void setShowSelectAllButton(boolean showSelectAllButton)
	{
		this.showSelectAllButton = showSelectAllButton;
		
		reloadTableData();
	}
	
	public boolean getShowSelectAllButton()
	{
		return this.showSelectAllButton;
	}
	
	private void reloadData()
	{
		accountsArray.clear();
		
		List<Account> _accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
		
		List<Account> sortedAccountsArray =  ArrayHelper.sortAccountArrayByOrderAndHidden(_accountsArray);
		accountsArray.addAll(sortedAccountsArray);
		
		reloadTableData();
	}
	
	private void reloadTableData()
	{
		this.adapter.notifyDataSetChanged();
	}

	private boolean hasAllItemsSelected()
	{
		// Compares counts only; with 0 accounts and 0 checked this reports all selected, so the
		// button reads Deselect All.
		return (this.accountsArray.size() == this.checkedAccountsArray.size());
	}
	
	private void reloadEverything()
	{
		this.reloadTableData();
		this.refreshSelectAllButton();
	}
	
	private void tapSelectAllButton()
	{
		// Toggles the selection: if every account is checked it clears them, otherwise it checks
		// all of them.
		if (this.hasAllItemsSelected())
		{
			this.checkedAccountsArray.clear();
		}
		else
		{
			this.checkedAccountsArray.clear();
			this.checkedAccountsArray.addAll(this.accountsArray);
		}
		
		this.reloadEverything();
	}
	
	private void refreshSelectAllButton()
	{
		if (this.cellFilter != null)
		{
			if (this.hasAllItemsSelected())
			{
				this.cellFilter.setBtnActionText(getResources().getString(R.string.LBL_DESELECT_ALL), true);
			}
			else
			{
				this.cellFilter.setBtnActionText(getResources().getString(R.string.LBL_SELECT_ALL), false);
			}
		}		
	}
	
	// Public api
	
	public ArrayList<Account> getCheckedAccountsArray()
	{
		ArrayList<Account> returnArray = new ArrayList<Account>();
		// Returns a copy, so callers cannot change the internal checked list.
		returnArray.addAll(this.checkedAccountsArray);
		
		return returnArray;
	}

	public void checkAccounts(ArrayList<Account> accountsToCheck)
	{
		this.checkedAccountsArray.clear();
		
		// only check accounts that are shown in accountsArray
		for (Account checkedAccount: accountsToCheck)
		{
			// Accounts not in the shown list are dropped; passing 3 accounts where one is not
			// shown leaves 2 checked.
			int indexCheckedAccount = Account.arrayContainsObject(accountsArray, checkedAccount);
			
			if (indexCheckedAccount != -1)
			{
				this.checkedAccountsArray.add(checkedAccount);
			}
		}
		
		reloadTableData();
	}
	
	public void setAccounts(ArrayList<Account> accountsToShow)
	{
		this.accountsArray.clear();
		this.accountsArray.addAll(accountsToShow);
		
		// pre: remove checked accounts that are not in accountsArray
		List<Account> checkedAccountsToRemove = new ArrayList<Account>();
		
		for (Account checkedAccount: this.checkedAccountsArray)
		{
			int indexCheckedAccount = Account.arrayContainsObject(accountsArray, checkedAccount);

			if (indexCheckedAccount == -1)
			{
				checkedAccountsToRemove.add(checkedAccount);
			}
		}
		
		// Drops checked accounts that are no longer shown, which keeps the count comparison in
		// hasAllItemsSelected meaningful.
		this.checkedAccountsArray.removeAll(checkedAccountsToRemove);
		
		this.reloadTableData();
	}
	
	// OnItemClickListener
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View cell, int index, long arg3)
	{
		if ((this.showSelectAllButton) && (index == 0) || (cell instanceof CellFilterSingleButton))
		{
			this.tapSelectAllButton();
		}
		else
		{
			if (cell instanceof AccountsCheckTableViewCell)
			{
				AccountsCheckTableViewCell _cell = (AccountsCheckTableViewCell) cell;
				
				// With the header row, list position 1 maps to account 0.
				Account account = accountsArray.get(index - (this.showSelectAllButton ? 1 : 0));
				
				boolean isChecked = false;
				int indexAccountToBeRemoved = -1;
				
				// Matches by id value, so a different Account instance with the same id still
				// counts as checked.
				for (int i = 0; i < this.checkedAccountsArray.size(); i ++)
				{
					Account accountToCheck = this.checkedAccountsArray.get(i);
					
					if (accountToCheck.getId().longValue() == account.getId().longValue())
					{
						indexAccountToBeRemoved = i;
						isChecked = true;
						break;
					}
				}
				
				if (isChecked)
				{
					this.checkedAccountsArray.remove(indexAccountToBeRemoved);
					// The tapped view is updated at once, and reloadEverything then redraws all
					// rows and relabels the select-all button.
					_cell.showCheckmark(false);
				}
				else
				{
					this.checkedAccountsArray.add(account);
					_cell.showCheckmark(true);
				}
		
				this.reloadEverything();
			}
			
			this.refreshSelectAllButton();
		}
	}

	// OnFilterClicked
	
	@Override
	public void onFilterClicked(int index)
	{
		// Taps on the select-all cell's own button arrive here.
		this.tapSelectAllButton();
	}

	@Override
	public void onFilterValueChanged(int index, int settingView)
	{
		// not used
	}

	// Private classes
	
	private class InnerAdapter extends ArrayAdapter<Account>
	{
		public InnerAdapter(Context context, int resource, int textViewResourceId)
		{
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount()
		{
			// Adds one row for the select-all header when it is shown.
			return accountsArray.size() + (showSelectAllButton ? 1 : 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout layout = null;

			// if we were asked to show the select all button on top of the table
			if ((showSelectAllButton) && (position == 0))
			{
				if (convertView instanceof CellFilterSingleButton)
				{
					cellFilter = (CellFilterSingleButton) convertView;
				}
				
				// Row 0 gets a fresh filter cell, stored in cellFilter so refreshSelectAllButton
				// labels the cell that is visible.
				cellFilter = new CellFilterSingleButton(getContext());
				cellFilter.setOnCellFiltersListener(AccountsCheckTableViewController.this);
				
				refreshSelectAllButton();
				
				layout = cellFilter;
			}
			else
			{
				AccountsCheckTableViewCell cell = null;
				
				if (convertView instanceof AccountsCheckTableViewCell)
				{
					cell = (AccountsCheckTableViewCell)convertView;
					layout = cell;
				}
				
				if (cell == null)
				{
					cell = new AccountsCheckTableViewCell(getContext());
					layout = cell;
				}
		
				layout.setTag(""+position);
				
				// Subtracts the header row; position 2 with the header shown reads account 1.
				Account account = accountsArray.get(position + (showSelectAllButton ? -1 : 0));
				// Passes the list position, so the striping counts the header row as well.
				cell.setAccount(account, position);
				
				boolean isChecked = false;
				
				// Checked state is worked out from checkedAccountsArray on every bind, because a
				// recycled view still shows the previous row's checkmark.
				int indexAccountToBeRemoved = Account.arrayContainsObject(checkedAccountsArray, account);
				
				if (indexAccountToBeRemoved != -1)
				{
					isChecked = true;
				}
				
				cell.showCheckmark(isChecked);
			}
				
			return layout;
		}
	}
}
