/*
 * Presents every payee of the shared manager's user as a checkable list, optionally preceded by a
 * select-all row at position 0, and tracks which payees are checked. The payee list is loaded once
 * at construction. checkedPayeesArray holds the selection and is shared by the click handlers, the
 * select-all logic and InnerAdapter, which rebuilds every row from these fields on each redraw.
 * Callers set showSelectAllButton and checkPayees first, then call reloadTableData, and read the
 * result through getCheckedPayeesArray.
 */
package com.obdetra.androidphone.ObjectTables.Payees.CheckTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class CheckPayeesTableViewController extends  ListView implements OnCellFiltersListener, OnItemClickListener {
	
	private boolean showSelectAllButton = false;
	private CellFilterSingleButton cellFilter;
	
	private List<Payee> payeesArray = new ArrayList<Payee>();
	/**
	 * Checked payees. Toggling decides membership by id, and each new check is appended to the
	 * end.
	 */
	private List<Payee> checkedPayeesArray = new ArrayList<Payee>();

	public CheckPayeesTableViewController(Context context) {
		super(context);
		commonInit();
	}
	public CheckPayeesTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	public CheckPayeesTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		// Payees are loaded before the adapter is created, so the first count already includes
		// them; this is the only place the list is filled.
		reloadData();
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}
	
	private void reloadData() {
		payeesArray.clear();
		User user = ObdeTraManager.sharedManager().getUser();
		payeesArray.addAll(user.payeesSortedArray());
	} 
	
	private void reloadEverything() {
		reloadTableData();
		refreshSelectAllButton();
	}
	
	public void showSelectAllButton(boolean _showSelectAllButton) {
		this.showSelectAllButton = _showSelectAllButton;
		
	}
	
	public void checkPayees(ArrayList<Payee> payeesToBeChecked) {
		this.checkedPayeesArray.clear();
		checkedPayeesArray.addAll(payeesToBeChecked);
	}
	
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	private void refreshSelectAllButton() {
		// cellFilter exists only after the adapter has drawn the select-all row, so until then the
		// label is left alone.
		if (cellFilter != null) {
			if (this.hasAllItemsSelected()) {
				cellFilter.setBtnActionText(getResources().getString(R.string.LBL_DESELECT_ALL), true);
			} else {
				cellFilter.setBtnActionText(getResources().getString(R.string.LBL_SELECT_ALL), false);
			}
		}
	}
	
	/**
	 * Returns a new list, so the caller can change it without altering the selection; the Payee
	 * objects themselves are shared.
	 */
	public ArrayList<Payee> getCheckedPayeesArray() {
		ArrayList<Payee> returnArray = new ArrayList<Payee>();
		returnArray.addAll(this.checkedPayeesArray);
		
		return returnArray;
	}
	
	private InnerAdapter adapter;
	
	private boolean hasAllItemsSelected() {
		// Compares counts only: with 3 payees and 3 checked entries this is true, and the row then
		// offers deselect-all.
		return payeesArray.size() == checkedPayeesArray.size();
	}
	/**
	 * Switches between no payees and every payee, then redraws the rows and updates the button
	 * label.
	 */
	private void tapSelectAllButton() {
		if (hasAllItemsSelected()) {
			// unselect all.
			checkedPayeesArray.clear();
		} else {
			// select all.
			checkedPayeesArray.clear();
			checkedPayeesArray.addAll(payeesArray);
		}
		reloadEverything();
	}
	
	@Override
	public void onFilterClicked(int index) {
		tapSelectAllButton();
	}

	@Override
	public void onFilterValueChanged(int value, int index) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int index, long id) {
		// The select-all row is recognised either by position 0 while that row is shown or by the
		// type of the clicked view.
		if ((this.showSelectAllButton && index == 0) || cell instanceof CellFilterSingleButton) {
			tapSelectAllButton();
		} else {
			if (cell instanceof PayeesCheckTableViewCell) {
				PayeesCheckTableViewCell _cell = (PayeesCheckTableViewCell)cell;
				
				// Positions are shifted past the select-all row: with it shown, position 3 maps to
				// payeesArray index 2; without it, position 3 maps to index 3.
				Payee payee = payeesArray.get(index - (showSelectAllButton ? 1 : 0));
				boolean isChecked = false;
				int indexAccountToBeRemoved = -1;
				for (int i = 0; i < checkedPayeesArray.size(); i++) {
					Payee payeeToCheck = checkedPayeesArray.get(i);
					// Matches by id value rather than by object identity, since the checked list
					// may hold Payee instances passed in through checkPayees.
					if (payeeToCheck.getId().longValue() == payee.getId().longValue()) {
						isChecked = true;
						indexAccountToBeRemoved = i;
						break;
					}
				}
				if (isChecked) {
					checkedPayeesArray.remove(indexAccountToBeRemoved);
					_cell.showCheckmark(false);
				} else {
					checkedPayeesArray.add(payee);
					_cell.showCheckmark(true);
				}
				reloadEverything();
			}
			refreshSelectAllButton();
		}
		
	}
	
	/**
	 * The adapter's own item list stays empty; the row count and the views come entirely from the
	 * outer fields.
	 */
	private class InnerAdapter extends ArrayAdapter<Account> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			return payeesArray.size() + (showSelectAllButton ? 1 : 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View returnView = null;
			
			if (showSelectAllButton && position == 0) {
				
				if (convertView instanceof CellFilterSingleButton) {
					cellFilter = (CellFilterSingleButton) convertView;
				}
				
				// The select-all row is drawn with a fresh CellFilterSingleButton whose listener
				// is this table, so a press on its button reaches onFilterClicked and then
				// tapSelectAllButton.
				cellFilter = new CellFilterSingleButton(getContext());
				cellFilter.setOnCellFiltersListener(CheckPayeesTableViewController.this);
				
				refreshSelectAllButton();
				
				
				returnView = cellFilter;
				
			} else {
				
				PayeesCheckTableViewCell cell = null;
				
				if (convertView instanceof PayeesCheckTableViewCell) {
					cell = (PayeesCheckTableViewCell) convertView;
					returnView = cell;
				}
				if (returnView == null) {
					cell = new PayeesCheckTableViewCell(this.getContext());
					returnView = cell;
				}
				
				cell.setTag("" + position);
				Payee payee = payeesArray.get(position + (showSelectAllButton ? -1 : 0));
				cell.setPayee(payee, position);
				
				boolean isChecked = false;
				if (Payee.arrayContainsObject(checkedPayeesArray, payee) != -1) {
					isChecked = true;
				}
				// The checkmark is set on every bind because a reused cell still shows the state
				// of its previous row.
				cell.showCheckmark(isChecked);
				
			}
		
			return returnView;
		}
	}
}
