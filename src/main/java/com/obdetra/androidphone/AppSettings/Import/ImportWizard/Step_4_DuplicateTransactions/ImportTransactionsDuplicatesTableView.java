/*
 * Shows one row for each duplicate found by the importer, reading three parallel importer lists
 * (imported transactions, the existing transactions they match, and the chosen option per pair) at
 * the same index. setImporter stores the importer and refreshes the adapter, whose row count comes
 * from the imported-duplicates list and is 0 while the importer or that list is null. Each row is
 * a cell that reports option taps back through didSelectOption. That method writes the new option
 * into the options list at the pair's position and refreshes again, so rebound rows show the
 * stored choice.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

public class ImportTransactionsDuplicatesTableView extends ListView implements ImportTransactionsDuplicatesTableViewCell.OnImportTransactionsDuplicatesTableViewCellListener {

	/**
	 * Holds the three parallel lists read by index; null until setImporter runs, and until then
	 * the list shows no rows.
	 */
	private FinanceDataImporter importer;

	
	public ImportTransactionsDuplicatesTableView(Context context) {
		super(context);
		commonInit();
	}

	public ImportTransactionsDuplicatesTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionsDuplicatesTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	/**
	 * Shared by all three constructors, so the header, adapter and gesture are set up however the
	 * view is created.
	 */
	private void commonInit() {
		// setup cell item separator
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);

		// setup swipe to previous gesture
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		
		// add custom header view
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added as a header before setAdapter, the order
        // older ListView versions require.
        View view = vi.inflate(R.layout.header_import_transactions_duplicates, this, false);
        addHeaderView(view);
        // Skipped in the layout editor preview, where custom fonts cannot be loaded.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), view);
        }

		// init ListAdapter
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}
	
	public void setImporter(FinanceDataImporter importer) {
		this.importer = importer;
		reloadTableData();
	}

	private void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void didSelectOption(ImportTransactionsDuplicatesTableViewCell cell, int option, FDITransaction importTransaction, Transaction obdeTraTransaction) {
		// update and save importOption
		int idx = importer.duplicateImportTransactionsArray.indexOf(importTransaction);
		importer.duplicateTransactionsOptionsArray.set(idx, option);
		
		// Redraws the rows so each rebound cell reads the option just stored.
		reloadTableData();
	}

	private class InnerAdapter extends ArrayAdapter<String> {
		
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			return importer == null || importer.duplicateImportTransactionsArray == null ? 0 : importer.duplicateImportTransactionsArray.size();
		}

		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			ImportTransactionsDuplicatesTableViewCell cell = null;
			
			// Only recycled cells are reused; any other view, or none, leads to a new cell.
			if (convertView instanceof ImportTransactionsDuplicatesTableViewCell) {
				cell = (ImportTransactionsDuplicatesTableViewCell)convertView;
			}
			
			if (cell == null) {
				cell = new ImportTransactionsDuplicatesTableViewCell(getContext());
			}
			// Set on every bind, so a recycled cell always reports to this table.
			cell.setOnImportTransactionsDuplicatesTableViewCellListener(ImportTransactionsDuplicatesTableView.this);

			// The same index reads all three lists, so they must stay equal in length and aligned;
			// positions are already relative to the adapter and do not count the header.
			FDITransaction fdiTransaction = importer.duplicateImportTransactionsArray.get(indexPath);
			Transaction mwTransaction = importer.duplicateTransactionsArray.get(indexPath);
			int importOption = importer.duplicateTransactionsOptionsArray.get(indexPath).intValue();
			cell.setImportTransaction(fdiTransaction, mwTransaction, importOption, indexPath);
			
			return cell;
		}
	}
	
	private InnerAdapter adapter;
}
