/*
 * Shows one import row: the payee's display name, plus a button labelled with the linked category
 * or the "not linked" option. Tapping the button stores this cell in a static field and works out
 * whether the payee's imported transactions are expenses, income or both. It then opens the flat
 * category picker through the parent activity. When the result arrives, the activity fetches that
 * stored cell, and categoryDidSelected or optionalValueDidSelected clears the field, reports to
 * the listener and relabels the button. setParentActivity, setImporter and the listener must be
 * set before a tap.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesPayeesLinkTableViewCell extends RelativeLayout implements View.OnClickListener{

	private TextView 	importAccountLabel;
	private Button 	linkedAccountButton;
	private RelativeLayout parentView;

	/**
	 * Stays -1 until setImportPayee binds the row. It selects the alternating background.
	 */
	private int 			indexPath = -1;
	/**
	 * Name as it appears in the import data. It is used to find the payee's transactions and is
	 * passed back to the listener, while displayPayeeName may be an existing payee's name.
	 */
	private String 			importPayeeName;
	private String 			displayPayeeName;

	private Activity		parentActivity;
	private FinanceDataImporter importer;
	
	/**
	 * Shared by all cells, so it holds at most one cell, from the tap until the picker result is
	 * delivered.
	 */
	private static ImportCategoriesPayeesLinkTableViewCell buttonLinkedPressedCell;

	private OnImportCategoriesPayeesLinkTableViewCellListener mOnImportCategoriesPayeesLinkTableViewCellListener;

	public ImportCategoriesPayeesLinkTableViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportCategoriesPayeesLinkTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ImportCategoriesPayeesLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View main = inflater.inflate(R.layout.cell_import_categories_link, null);
		this.addView(main);

		importAccountLabel = (TextView)main.findViewById(R.id.importOptionLabel);
		
		linkedAccountButton = (Button)main.findViewById(R.id.linkedOptionButton);
		linkedAccountButton.setOnClickListener(this);
		
		parentView = (RelativeLayout)main.findViewById(R.id.parentView);
		// Custom fonts are skipped when the layout editor renders the view.
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void setImportPayee (String _importPayeeName, String _displayPayeeName, Category linkedCategory, int _indexPath){
		indexPath = _indexPath;
		importPayeeName = _importPayeeName;
		displayPayeeName = _displayPayeeName;
		importAccountLabel.setText(displayPayeeName);
		if (linkedCategory != null) {
			linkedAccountButton.setText(linkedCategory.getName());
		}
		
		// Even rows use alternative1 and odd rows use alternative2; for example, row 3 gets
		// alternative2.
		if (_indexPath % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}

	public void setImportPayee (String _importPayeeName, String _displayPayeeName, int option, int _indexPath) {
		indexPath = _indexPath;
		importPayeeName = _importPayeeName;
		displayPayeeName = _displayPayeeName;

		importAccountLabel.setText(displayPayeeName);

		// Only index 0 is filled: the "not linked" label for option 0, which is the default and
		// the single optional value given to the picker.
		String optionsLabels[] = new String[2];
		optionsLabels[0] = getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY);
		linkedAccountButton.setText(optionsLabels[option]);

		if (indexPath % 2== 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}

	@Override
	public void onClick(View v) {
		tapLinkedCategoryButton();
	}

	// 1 - expense
	// 2 - income
	private int categoriesTypeForPayee (String anImportPayeeName) {
		// 0xffff is the mask when the type is mixed or unknown. Every imported transaction with
		// this payee name is checked: a negative amount marks expense, and zero or positive marks
		// income. Amounts -12.5 and -3 give 0x0001; -5 and 20 give 0xffff; no transactions also
		// give 0xffff.
		int type = 0xffff;
		boolean possbleExpense = false;
		boolean possbleIncome = false;
		for (FDIAccount account : importer.accountsArray()) {
			List<FDITransaction> accountFDITransactions = account.transactionsArray;
			for (FDITransaction tr : accountFDITransactions) {
				if (tr.getPayeeName() != null && tr.getPayeeName().equals(anImportPayeeName)) {
					if (tr.getAmount() < 0.0) {
						possbleExpense = true;
					} else {
						possbleIncome = true;
					}
				}

				// Once both kinds are found the answer is fixed, so the inner loop stops here and
				// the outer loop stops below.
				if (possbleExpense && possbleIncome)  break;
			}

			if (possbleExpense && possbleIncome)  break;
		}

		type = possbleExpense && !possbleIncome ? 0x0001 :
				!possbleExpense && possbleIncome ? 0x0002 :
						0xffff;

		return type;
	}

	private void tapLinkedCategoryButton (){
		// Set before the picker opens so that the activity can route the result back to this cell.
		buttonLinkedPressedCell = this;
		int categoryType = categoriesTypeForPayee(importPayeeName);

		ArrayList<Integer> optionalValues = new ArrayList<Integer>();
		// Value 0 pairs with the label at the same position in optionalLabels.
		optionalValues.add(0);

		ArrayList<String> optionalLabels = new ArrayList<String>();
		optionalLabels.add(getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY));

		Intent intent = new Intent(parentActivity, SelectCategoriesFlatActivity.class);
		// The type mask from categoriesTypeForPayee goes to the picker along with the
		// single-select and parent-category flags.
		intent.putExtra("categoryTypeMask", categoryType);
		intent.putExtra("multiselect", false);
		intent.putExtra("isParentCategoriesSelectable",false);
		intent.putExtra("optionalValues", optionalValues);
		intent.putExtra("optionalLabels", optionalLabels);
		intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));

		// The result is checked in the activity's onActivityResult.
		parentActivity.startActivityForResult(intent, SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES);
	}

	public void setImporter(FinanceDataImporter _importer){
		importer = _importer;
	}
	
	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}
	
	public static ImportCategoriesPayeesLinkTableViewCell getButtonLinkedPressedAtCell(){
		return buttonLinkedPressedCell;
	}
	
	public void categoryDidSelected (Category category) {
		// Cleared before reporting, which leaves no pending cell once the pick is handled.
		buttonLinkedPressedCell = null;
		if (mOnImportCategoriesPayeesLinkTableViewCellListener != null) {
			// The listener receives the imported name, because the list looks that name up in
			// importer.payeesArray.
			mOnImportCategoriesPayeesLinkTableViewCellListener.didSelectLinkedCategory(this, category, importPayeeName);
		}
		
		linkedAccountButton.setText(category.getName());
	}

	public void optionalValueDidSelected (int option){
		buttonLinkedPressedCell = null;
		if (mOnImportCategoriesPayeesLinkTableViewCellListener != null) {
			mOnImportCategoriesPayeesLinkTableViewCellListener.didSelectLinkedOption(this, option, importPayeeName);
		}

		String optionsLabels[] = new String[]{getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY)};
		// option indexes this one-label array, where 0 is the "not linked" label.
		linkedAccountButton.setText(optionsLabels[option]);
	}

	/*****************************************************
	 * -> setOnImportCategoriesPayeesLinkTableViewCellListener <-
	 *****************************************************/
	public void setOnImportCategoriesPayeesLinkTableViewCellListener(OnImportCategoriesPayeesLinkTableViewCellListener listener) {
		mOnImportCategoriesPayeesLinkTableViewCellListener = listener;
	}



	/**
	 * Implemented by the list view, which records each pick in its linkedCategoriesArray.
	 */
	public interface OnImportCategoriesPayeesLinkTableViewCellListener {
		void didSelectLinkedCategory(ImportCategoriesPayeesLinkTableViewCell cell, Category linkedCategory, String importPayeeName);

		void didSelectLinkedOption (ImportCategoriesPayeesLinkTableViewCell cell, int option, String importPayeeName);
	}


}
