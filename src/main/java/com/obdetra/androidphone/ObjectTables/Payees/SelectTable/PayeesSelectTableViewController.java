/*
 * Shows a selectable list made of three bands in a row: option labels, then an optional type-in
 * row carrying the current search string, then the payees. The adapter and the click handler map a
 * position to a band using the same counts and typeInCondition. A change to the optional lists,
 * the payee list, the search string or the feature flag therefore shifts the mapping. Each setter
 * replaces its data and redraws. A registered listener is told whether an option, a payee or a
 * newly typed name was chosen.
 */
package com.obdetra.androidphone.ObjectTables.Payees.SelectTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellHistory;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;

import java.util.ArrayList;
import java.util.List;

public class PayeesSelectTableViewController extends ListView implements OnItemClickListener {
	
	private String theSearchString = "";
	/**
	 * Values reported for the option rows, paired by position with optionalLabelsArray.
	 */
	private List<Integer> optionalValuesArray = new ArrayList<Integer>();
	private List<String> optionalLabelsArray = new ArrayList<String>();
	
	private List<Payee> payeesArray = new ArrayList<Payee>();

	private boolean typeInPayeeTypeFeature;
	
	public PayeesSelectTableViewController(Context context) {
		super(context);
		setupTable();
	}
	
	public PayeesSelectTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTable();
	}
	
	public PayeesSelectTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupTable();
	}
	
	private void setupTable() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}
	
	public String getTheSearchString() {
		return theSearchString;
	}

	public void setTheSearchString(String theSearchString) {
		this.theSearchString = theSearchString;
		reloadTableData();
	}
	
	public void setTypeInPayeeTypeFeature(boolean _typeInPayeeTypeFeature) {
		this.typeInPayeeTypeFeature = _typeInPayeeTypeFeature;
		reloadTableData();
	} 
	
	public void setPayees(List<Payee> itemsArray) {
		payeesArray.clear();
		payeesArray.addAll(itemsArray);
		reloadTableData();
	} 
	
	public void setOptionalValues(List<Integer> valuesArray, List<String> labelsArray) {
		optionalLabelsArray.clear();
		optionalValuesArray.clear();
		
		optionalLabelsArray.addAll(labelsArray);
		optionalValuesArray.addAll(valuesArray);
		reloadTableData();
	}
	
	/**
	 * Decides whether the type-in row exists. The feature must be on and the search string
	 * non-blank, and no entry whose class is exactly Payee may already carry that name. The name
	 * match is case-sensitive and uses the untrimmed search string.
	 */
	private boolean typeInCondition() {
		boolean condition = true;
		
		if((typeInPayeeTypeFeature == false || theSearchString == null || theSearchString.trim().equals("")))
		{
			condition = false;
		}
		
		boolean found = false;
		for (int i = 0; i < payeesArray.size(); i++) {
			Payee payee = payeesArray.get(i);
			// Entries of any subclass of Payee are skipped, so only plain payees can suppress the
			// type-in row.
			if (payee.getClass() == Payee.class) {
				if (payee.getName().equals(theSearchString)) {
					found = true;
					break;
				}
			}
		}
		
		if (found) {
			condition = false;
		}
		
		return condition;
	}
	
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	private PayeesSelectTableViewController.OnPayeesSelectTableViewListener mOnPayeesSelectTableViewListener;
	
	public void setOnPayeesSelectTableViewListener(PayeesSelectTableViewController.OnPayeesSelectTableViewListener _payeesSelectTableViewListener) {
		mOnPayeesSelectTableViewListener = _payeesSelectTableViewListener;
	}
	
	private PayeesSelectTableViewController.InnerAdapter adapter;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int indexPath, long id) {
		// Without a listener, clicks are ignored.
		if (mOnPayeesSelectTableViewListener != null) {
			
			// Option rows are counted by values here but by labels in the adapter, so the two
			// lists are expected to be the same length.
			if (indexPath < optionalValuesArray.size()) { 
				mOnPayeesSelectTableViewListener.didSelectOptionValue(this, optionalValuesArray.get(indexPath));
			} else if (indexPath - optionalLabelsArray.size() == 0 && typeInCondition()) {
				if (typeInPayeeTypeFeature) {
					mOnPayeesSelectTableViewListener.didWriteNewString(this, theSearchString);
				}
			}else {
				
				int offs = 0;
				if (typeInCondition()) {
					offs++;
				}
				// Example: with 2 options, the type-in row shown and 3 payees there are 6 rows,
				// and position 4 maps to payeesArray index 4 - 2 - 1 = 1.
				Payee item = payeesArray.get(indexPath - optionalLabelsArray.size() - offs);
				// A clicked entry of a Payee subclass is not reported as a payee; with the feature
				// on, the current search string is reported instead.
				if (item.getClass() == Payee.class) {
					mOnPayeesSelectTableViewListener.didSelectPayee(this, item);
				} else {
					if (typeInPayeeTypeFeature) {
						mOnPayeesSelectTableViewListener.didWriteNewString(this, theSearchString);
					}	
				}
			}
			
		}
	}
	
	public interface OnPayeesSelectTableViewListener {
		public void didSelectPayee(PayeesSelectTableViewController payeesSelectTableViewController, Payee payee);
		public void didWriteNewString(PayeesSelectTableViewController payeesSelectTableViewController, String newPayeeName);
		public void didSelectOptionValue(PayeesSelectTableViewController payeesSelectTableViewController, Integer optionValue);
		
	}
	
	private class InnerAdapter extends ArrayAdapter<Object> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// The row count is options plus payees, plus one when the type-in row is present.
			int totalNumber = (optionalLabelsArray.size() + payeesArray.size());
			
			if (typeInCondition()) {
				totalNumber++;
			}
			return totalNumber;
		}
		
		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			
			CellHistory cell = null;
			
			// Reuses a recycled CellHistory when one is offered and otherwise creates a new one.
			if (convertView instanceof CellHistory) {
				cell = (CellHistory) convertView;
			}
			if (cell == null) {
				cell = new CellHistory(this.getContext());
			}
			
			if (indexPath < optionalLabelsArray.size()) {
				cell.setupCell(optionalLabelsArray.get(indexPath), indexPath);
			} else {
				
				if (indexPath - optionalLabelsArray.size() == 0 && typeInCondition()) {
					cell.setupCell(getContext().getResources().getString(R.string.LBL_PAYEES_EMPTY), indexPath);
					// When this row exists, typeInCondition has already required the feature to be
					// on and the search string to be non-blank, so the row ends up showing the
					// search string.
					if (typeInPayeeTypeFeature) {
						cell.setupCell(theSearchString, indexPath);
						if (theSearchString == null || theSearchString.trim().equals("")) {
							cell.setupCell(getContext().getResources().getString(R.string.LBL_PAYEES_EMPTY), indexPath);
						}
					}
				} else {
					int offs = 0;
					if (typeInCondition()) {
						offs++;
					}
					
					Payee payee = payeesArray.get(indexPath - optionalLabelsArray.size() - offs);
					cell.setupCell(payee.getName(), indexPath);
					
				}
				
			}
			
			if (!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), cell);
			}
			
			return cell;
		}
	}
}
