/*
 * A list row showing an imported transaction beside the existing transaction it duplicates, with a
 * button that cycles the pair through three options. setImportTransaction fills the labels, sets
 * the button text from the given option and picks a background by row parity. A tap advances the
 * option 0→1→2→0, relabels the button at once and passes the new option and the imported
 * transaction to the registered listener. The option indexes a three-entry label array, so it must
 * stay within 0–2.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class ImportTransactionsDuplicatesTableViewCell extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Labels for the imported transaction; the duplicate* labels below show the existing match.
	 */
	private TextView importTransactionLabel;
	private TextView importTransactionDateLabel;
	private TextView importTransactionAmountLabel;
	private TextView duplicateTransactionLabel;
	private TextView duplicateTransactionDateLabel;
	private TextView duplicateTransactionAmountLabel;
	
	/**
	 * Kept so a tap can tell the listener which imported transaction the option belongs to.
	 */
	private FDITransaction importTransaction;
	/**
	 * Index 0–2 into the three option labels, matching the importer's stored option for this row.
	 */
	private int importOption = 0;
	private Button importOptionButton;
	private RelativeLayout parentView;
	
	/**
	 * Called after each tap with the new option; the table view implements it to store the choice.
	 */
	public static interface OnImportTransactionsDuplicatesTableViewCellListener {
		public void didSelectOption(ImportTransactionsDuplicatesTableViewCell cell, int option, FDITransaction importTransaction, Transaction obdeTraTransaction);
	}
	
	public ImportTransactionsDuplicatesTableViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportTransactionsDuplicatesTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportTransactionsDuplicatesTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters are not applied and addView
        // gives it this layout's default parameters.
        View rootView = vi.inflate(R.layout.cell_import_transactions_duplicates, null);
        addView(rootView);

        parentView = (RelativeLayout)rootView.findViewById(R.id.parentView);
        importTransactionLabel = (TextView)rootView.findViewById(R.id.importTransactionLabel);
        importTransactionDateLabel = (TextView)rootView.findViewById(R.id.importTransactionDateLabel);
        importTransactionAmountLabel = (TextView)rootView.findViewById(R.id.importTransactionAmountLabel);
        
        duplicateTransactionLabel = (TextView)rootView.findViewById(R.id.duplicateTransactionLabel);
        duplicateTransactionDateLabel = (TextView)rootView.findViewById(R.id.duplicateTransactionDateLabel);
        duplicateTransactionAmountLabel = (TextView)rootView.findViewById(R.id.duplicateTransactionAmountLabel);
        
        importOptionButton = (Button)rootView.findViewById(R.id.importOptionButton);
        // The cell itself handles the button's clicks and turns them into option changes.
        importOptionButton.setOnClickListener(this);

        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
	}
	
	/**
	 * Expects option in 0–2; rowNumber only selects the alternating background.
	 */
	public void setImportTransaction(FDITransaction importTransaction, Transaction duplicateTransaction, int option, int rowNumber) {
		importOption = option;
		this.importTransaction = importTransaction;
		
		importTransactionLabel.setText(importTransaction.getDesc());
		importTransactionDateLabel.setText(DateHelper.stringDateValue(importTransaction.getDate()));
		// The imported amount is converted to Double, formatted, and always followed by the text
		// USD.
		importTransactionAmountLabel.setText(String.format("%s USD", 
				NumberFormatHelper.formatTransactionCellAmount(Double.valueOf(importTransaction.getAmount()), "USD")));
		
		duplicateTransactionLabel.setText(duplicateTransaction.getDesc());
		duplicateTransactionDateLabel.setText(DateHelper.stringDateValue(duplicateTransaction.getDate()));
		// The existing transaction's amount is formatted with its account's currency name and
		// followed by the sign looked up for that currency code.
		duplicateTransactionAmountLabel.setText(String.format("%s %s", 
				NumberFormatHelper.formatTransactionCellAmount(duplicateTransaction.getAmount(), duplicateTransaction.getAccount().getCurrencyName()),
				ObdeTraManager.sharedManager().getSignFromCurrencyCode(duplicateTransaction.getAccount().getCurrencyName())));
		
		// Array order defines the option values: 0 clear and reconcile, 1 skip, 2 import.
		String optionsNames[] = new String[] {
				getResources().getString(R.string.BTN_CLEAR_AND_RECONCILE), 
				getResources().getString(R.string.BTN_SKIP_SCHEDULED_TRANSACTION), 
				getResources().getString(R.string.BTN_IMPORT)
		};
		importOptionButton.setText(optionsNames[option]);
		
		// Even rows, such as row 0 or 2, get alternative1; odd rows, such as row 3, get
		// alternative2.
		if (rowNumber % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}
		else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}

	@Override
	public void onClick(View v) {
		tapImportOptionButton();
	}

	/**
	 * Cycles through the options; for example, option 2 wraps back to 0.
	 */
	private void tapImportOptionButton() {
		if (importOption == 0) {
			importOption = 1;
		}
		else if (importOption == 1) {
			importOption = 2;
		}
		else if (importOption == 2) {
			importOption = 0;
		}
		
		String optionsNames[] = new String[] {
				getResources().getString(R.string.BTN_CLEAR_AND_RECONCILE), 
				getResources().getString(R.string.BTN_SKIP_SCHEDULED_TRANSACTION), 
				getResources().getString(R.string.BTN_IMPORT)
		};
		// Updates the label right away instead of waiting for the table to rebind.
		importOptionButton.setText(optionsNames[importOption]);
		
		if (mOnImportTransactionsDuplicatesTableViewCellListener != null) {
			// The existing transaction is passed as null; the receiver finds the row by the
			// imported transaction alone.
			mOnImportTransactionsDuplicatesTableViewCellListener.didSelectOption(this, importOption, importTransaction, null);
		}
	}
	
	private OnImportTransactionsDuplicatesTableViewCellListener mOnImportTransactionsDuplicatesTableViewCellListener;
	public void setOnImportTransactionsDuplicatesTableViewCellListener(OnImportTransactionsDuplicatesTableViewCellListener listener) {
		mOnImportTransactionsDuplicatesTableViewCellListener = listener;
	}
}
