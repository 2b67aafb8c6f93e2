/*
 * ListView that previews a small, evenly spread sample of the transactions an importer has read,
 * below a fixed header. setImporter flattens every account's transactions, picks at most ten of
 * them and refreshes the list. The inner adapter takes its row count and rows straight from that
 * sample and fills reusable cell views. Until setImporter is called the list shows no rows.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportTransactionDateFormatSampleTableViewController extends ListView {
	
	private InnerAdapter adapter;
	private List<FDITransaction> transactionsArray;

	private FinanceDataImporter importer;
	
	public ImportTransactionDateFormatSampleTableViewController(Context context) {
		super(context);
		commonInit();
	}

	public ImportTransactionDateFormatSampleTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionDateFormatSampleTableViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		setScrollingCacheEnabled(false);
		setPersistentDrawingCache(PERSISTENT_SCROLLING_CACHE);
		
		// A swipe on the list acts as going back.
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, this.getContext());
		
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated with the list as parent for layout params but not attached, then
		// added as a header; the inner adapter doesn't count it.
		View v = li.inflate(R.layout.header_import_transaction_date_format, this, false);
		addHeaderView(v);
		
		// The resource ids of 0 are never used to inflate anything, because getView is overridden;
		// the adapter holds no strings of its own.
		this.adapter = new InnerAdapter(this.getContext(), 0, 0);
		this.setAdapter(this.adapter);
	}
	
	public void setImporter(FinanceDataImporter _importer) {
		this.importer = _importer;
		
		int maxTransactionsToShow = 10;
		List<FDITransaction> allTransactions = new ArrayList<FDITransaction>();
		
		for (FDIAccount account : this.importer.accountsArray()) {
			// Accounts whose transaction list is null are skipped.
			if (account.transactionsArray != null) allTransactions.addAll(account.transactionsArray);
		}
		
		if (maxTransactionsToShow > allTransactions.size()) maxTransactionsToShow = allTransactions.size();
		
		List<FDITransaction> _transactionsToShowArray = new ArrayList<FDITransaction>(maxTransactionsToShow);
		
		// pick samples spread evenly across all transactions
		int step = 0;
		// Example: 35 transactions give maxTransactionsToShow 10 and step 3, so indices 0, 3, ...,
		// 27 are shown; 7 transactions give 7 rows with step 1.
		if (maxTransactionsToShow != 0) step = allTransactions.size() / maxTransactionsToShow;
		// With no transactions step stays 0 and is raised to 1, and the loop then doesn't run; in
		// every case the largest index, (max-1)*step, stays below the list size.
		if (step < 1) step = 1;
		
		for (int i = 0; i < maxTransactionsToShow; i++) {
			_transactionsToShowArray.add(allTransactions.get(i*step));
		}

		this.transactionsArray = _transactionsToShowArray;		
		reloadTableData();
	}
	
	private void reloadTableData() {
		this.adapter.notifyDataSetChanged();
	}
	
	private class InnerAdapter extends ArrayAdapter<String> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// The count is 0 until setImporter has supplied a sample.
			return ImportTransactionDateFormatSampleTableViewController.this.transactionsArray != null ? ImportTransactionDateFormatSampleTableViewController.this.transactionsArray.size() : 0;
		}
		
		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			ImportTransactionDateFormatSampleTableViewCell cell = null;
			// A recycled view is reused only if it is a sample cell; anything else is replaced by
			// a new cell.
			if (convertView instanceof ImportTransactionDateFormatSampleTableViewCell) cell = (ImportTransactionDateFormatSampleTableViewCell)convertView;
			if (cell == null) cell = new ImportTransactionDateFormatSampleTableViewCell(this.getContext());
			
			// indexPath counts sample rows only, so it also drives the cell's alternating
			// background.
			FDITransaction tr = ImportTransactionDateFormatSampleTableViewController.this.transactionsArray.get(indexPath);
			cell.setImportTransaction(tr, indexPath);
			
			return cell;
		}
	}
	
	
}
