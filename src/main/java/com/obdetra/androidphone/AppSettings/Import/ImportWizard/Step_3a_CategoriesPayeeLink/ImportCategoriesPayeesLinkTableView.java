/*
 * Lists every valid imported payee and keeps the category link chosen for each one. A payee is
 * valid when its entry in importer.linkedPayeesArray is an existing Payee or the number 1.
 * linkedCategoriesArray is indexed by row and holds either a Category or an Integer option.
 * setImporter first fills that array with the default option and then pre-links each row whose
 * existing Payee is linked to a category. Two index helpers translate between a row position and a
 * position in the importer's parallel arrays. Rows report picks through the cell listener, which
 * overwrites the matching entry. The activity reads the finished array on Next.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesPayeesLinkTableView extends ListView implements
		ImportCategoriesPayeesLinkTableViewCell.OnImportCategoriesPayeesLinkTableViewCellListener {

	private FinanceDataImporter importer;
	/**
	 * Indexed by row position, not by position in importer.payeesArray.
	 */
	private ArrayList<Object> linkedCategoriesArray = new ArrayList<Object>();
	private Activity parentActivity;
	private InnerAdapter adapter;

	/**
	 * Option 0 matches the "not linked" choice that every cell offers to the picker as its single
	 * optional value.
	 */
	private final static int DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION = 0;

	public ImportCategoriesPayeesLinkTableView(Context context) {
		super(context);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit(){
		this.setDivider(null);
		this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		this.setSelector(android.R.color.transparent);

		// Registers the wizard's swipe gesture for going back on this list.
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

		// Resource ids are 0 and no strings are added because getView builds its own cells and
		// getCount is overridden.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
	}

	public ArrayList<Object> linkedCategoriesArray () {
		return linkedCategoriesArray;
	}

	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}

	public void setImporter(FinanceDataImporter _importer){
		importer = _importer;

		// Appends one default option per valid payee. For example, linkedPayeesArray [Payee, 0, 1]
		// has two valid entries, which gives [0, 0].
		for (int i=0; i<computeCountValidPayeesArray(); i++)
		{
			linkedCategoriesArray.add(DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION);
		}

		// Must run after the defaults exist, because setupPayeesLinks replaces entries with set(i,
		// ...), which needs those indices to be present.
		setupPayeesLinks();
	}

	/**
	 * Loops over the length of payeesArray but reads linkedPayeesArray at the same index, so the
	 * two lists are treated as parallel. Returns 0 when there is no importer or no payeesArray.
	 */
	private int computeCountValidPayeesArray() {
		int sum = 0;
		if (importer != null && importer.payeesArray != null) {
			for (int i=0; i<importer.payeesArray.size(); i++) {
				boolean isValid = false;
				if (importer.linkedPayeesArray.get(i) instanceof Payee) isValid = true;
				if (importer.linkedPayeesArray.get(i) instanceof Number && ((Number)importer.linkedPayeesArray.get(i)).intValue()==1) isValid = true;
				if (isValid) {
					sum++;
				}
			}
		}

		return sum;
	}

	private void setupPayeesLinks () {
		List<Category> _categoriesArray = ObdeTraManager.sharedManager().getUser().getCategories();
		List<Category> categoriesArray = new ArrayList<Category>();
		categoriesArray.addAll(_categoriesArray);
		for (int i=0; i<computeCountValidPayeesArray(); i++){
			// Translates row i into its position in the importer arrays.
			Object linkedPayeeObject = importer.linkedPayeesArray.get(getCurrentIndexFromValidPayeesArray(i));

			if (linkedPayeeObject instanceof Payee) {
				// The first category, in the user's category order, that the existing payee is
				// linked to becomes the row's link. Rows with no match, and rows marked with 1,
				// keep option 0.
				for (Category category : categoriesArray) {
					if (((Payee)linkedPayeeObject).isLinkedWithCategory(category)) {
						linkedCategoriesArray.set(i, category);
						break;
					}
				}

			}
		}
	}

	/**
	 * Walks the importer entries and counts the valid ones until the count reaches the row number.
	 * For [Payee, 0, 1], row 0 maps to 0 and row 1 maps to 2. A row past the last valid entry
	 * yields 0.
	 */
	private int getCurrentIndexFromValidPayeesArray (int currentIndex){
		int sum = -1;
		int res = 0;
		for (int i=0; i<importer.payeesArray.size(); i++) {
			boolean isValid = false;
			if (importer.linkedPayeesArray.get(i) instanceof Payee) isValid = true;
			if (importer.linkedPayeesArray.get(i) instanceof Number && ((Integer)importer.linkedPayeesArray.get(i)).intValue()==1) isValid = true;
			if (isValid) {
				sum++;
			}

			if (sum == currentIndex) {
				res = i;
				break;
			}
		}

		return res;
	}

	/**
	 * Inverse of the method above: it counts the valid entries in positions 0 through currentIndex
	 * and subtracts one. For [Payee, 0, 1], position 2 maps to row 1.
	 */
	private int getOppositeOfCurrentIndexFromValidPayeesArray (int currentIndex) {
		int sum = -1;
		for (int i=0; i<=currentIndex; i++) {
			boolean isValid = false;
			if (importer.linkedPayeesArray.get(i) instanceof Payee) isValid = true;
			if (importer.linkedPayeesArray.get(i) instanceof Number) if(((Integer)importer.linkedPayeesArray.get(i)).intValue()==1) isValid = true;
			if (isValid) {
				sum++;
			}
		}

		return sum;
	}

	public void categoryDidSelected (Category category) {
		// The cell whose button opened the picker is kept in a static field of the cell class, so
		// the activity's result reaches the same cell.
		ImportCategoriesPayeesLinkTableViewCell cell = ImportCategoriesPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.categoryDidSelected(category);
	}

	public void optionalValueDidSelected (int option) {
		ImportCategoriesPayeesLinkTableViewCell cell = ImportCategoriesPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.optionalValueDidSelected(option);
	}

	/*****************************************************
	* -> ImportCategoriesPayeesLinkTableViewCellListener <-
	*****************************************************/
	@Override
    public void didSelectLinkedCategory (ImportCategoriesPayeesLinkTableViewCell cell, Category linkedCategory, String importPayeeName) {
        // indexOf returns the first match, so when imported names repeat, the row for the first
        // such name is the one updated.
        int idx = importer.payeesArray.indexOf(importPayeeName);
        idx = getOppositeOfCurrentIndexFromValidPayeesArray(idx);
        linkedCategoriesArray.set(idx, linkedCategory);
    }

	@Override
	public void didSelectLinkedOption (ImportCategoriesPayeesLinkTableViewCell cell, int option, String importPayeeName) {
		int idx = importer.payeesArray.indexOf(importPayeeName);
		idx = getOppositeOfCurrentIndexFromValidPayeesArray(idx);
		linkedCategoriesArray.set(idx, option);
	}

	public void reloadTableData(){
		adapter.notifyDataSetChanged();
	}


	private class InnerAdapter extends ArrayAdapter<String> {

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// The count is recomputed from the importer on every call.
			return computeCountValidPayeesArray();
		}

		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			ImportCategoriesPayeesLinkTableViewCell cell = null;
			// A recycled view is reused only when it is one of these cells; otherwise a new cell
			// is created.
			if (convertView instanceof ImportCategoriesPayeesLinkTableViewCell) {

				cell = (ImportCategoriesPayeesLinkTableViewCell)convertView;
			}

			if (cell == null) {

				cell = new ImportCategoriesPayeesLinkTableViewCell(getContext());
			}

			// Recycled cells are rebound to the activity, listener and importer every time.
			cell.setParentActivity(parentActivity);
	        cell.setOnImportCategoriesPayeesLinkTableViewCellListener(ImportCategoriesPayeesLinkTableView.this);
	        cell.setImporter(importer);

	        Object linkedCategoryObject;
	        // Rows with no entry in linkedCategoriesArray yet get null.
	        if(linkedCategoriesArray.size() > indexPath){
	        	linkedCategoryObject = linkedCategoriesArray.get(indexPath);
	        }
    		else{
    			linkedCategoryObject = null;
    		}	        
    		
	        // A Category link uses the category overload of setImportPayee, and anything else uses
	        // the Integer option overload. The label shows the existing payee's name when the row
	        // is linked to a Payee, and the imported name otherwise.
	        if (linkedCategoryObject instanceof Category) {
	        	Object obj;
	        	obj = importer.linkedPayeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath));
	        	if (obj instanceof Payee)
	        		cell.setImportPayee(importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), ((Payee)obj).getName(), (Category) linkedCategoryObject, indexPath);
	        	else
	        		cell.setImportPayee(importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), (Category) linkedCategoryObject, indexPath);
	        } else {
				Object obj;
				obj = importer.linkedPayeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath));
				if (obj instanceof Payee)
					cell.setImportPayee(importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), ((Payee)obj).getName(), ((Integer)linkedCategoryObject).intValue(), indexPath);
				else
					cell.setImportPayee(importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), importer.payeesArray.get(getCurrentIndexFromValidPayeesArray(indexPath)), ((Integer)linkedCategoryObject).intValue(), indexPath);
			}

			return cell;
		}
	}
}
