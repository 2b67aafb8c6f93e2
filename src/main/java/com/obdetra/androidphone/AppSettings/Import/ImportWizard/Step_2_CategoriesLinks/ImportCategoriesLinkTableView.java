/*
 * Lists the categories being imported, one ImportCategoriesLinkTableViewCell per entry of
 * importer.categoriesArray. linkedCategoriesArray is a parallel list, and each entry is either an
 * Integer import option or a user Category. setImporter fills every entry with the default option,
 * then matches existing user categories by type and linked full name, and then refreshes the
 * adapter. Cell selections come back through the listener methods, and picker results reach the
 * tapped cell through its static getButtonLinkedPressedAtCell.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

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
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportCategoriesLinkTableView extends ListView implements ImportCategoriesLinkTableViewCell.OnImportCategoriesLinkTableViewCellListener {
	
	/**
	 * A boxed Integer, so default entries can be compared with equals and indexOf just like the
	 * Category entries.
	 */
	private static final Integer DEFULT_CATEGORY_IMPORT_OPTION = 1;
	
	private Activity parentActivity;
	private FinanceDataImporter importer;
	private List<Object> linkedCategoriesArray = new ArrayList<Object>();
	
	public ImportCategoriesLinkTableView(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportCategoriesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ImportCategoriesLinkTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
		
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

		adapter = new InnerAdapter(getContext(),0,0);
		setAdapter(adapter);
		
	}
	
	public void setParentActivity(Activity activity) {
		parentActivity = activity;
	}
	
	/**
	 * importer.categoriesArray must be non-null here. Defaults are added to what the list already
	 * holds, so the list matches the importer only after a single call.
	 */
	public void setImporter(FinanceDataImporter _importer) {
		
		importer = _importer;
		
		for (int i = 0; i < importer.categoriesArray.size(); i++) {
			linkedCategoriesArray.add(DEFULT_CATEGORY_IMPORT_OPTION);
		}
		
		setupCategoriesLinks();
		reloadTableData();
		
	}
	
	public List<Object> getLinkedCategoriesArray() {
		
		return linkedCategoriesArray;
		
	}
	
	private List<FDICategory> importCategoriesArray() {
		
		return importer.categoriesArray == null ? new ArrayList<FDICategory>() : importer.categoriesArray;
		
	}
	
	public void setEndPerformingTask() {
		
		// Needs a cell to have been tapped first; otherwise the static cell is null.
		ImportCategoriesLinkTableViewCell cell = ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.setEndPerformingTask();
		
	}
	
	public void categoryDidSelected(Category category) {
		
		ImportCategoriesLinkTableViewCell cell = ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.categoryDidSelected(category);
		
	}
	
	public void optionalValueDidSelected(int option) {
		
		ImportCategoriesLinkTableViewCell cell = ImportCategoriesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.optionalValueDidSelected(option);
		
	}
	
	@Override
	public void didSelectLinkedCategory(ImportCategoriesLinkTableViewCell cell, Category linkedCategory, FDICategory importCategory) {
		
		// indexOf looks for the same Category on another row. For example, if category C is on row
		// 3 and the user picks C for row 5, row 3 goes back to option 1 and row 5 becomes C, so
		// each Category is linked to at most one row. If the match is this cell's own row, nothing
		// changes.
		int linkedIdx = linkedCategoriesArray.indexOf(linkedCategory);
		
		if (linkedIdx != indexPathForCell(cell)) {
	
			if (linkedIdx != -1) {
	
				linkedCategoriesArray.set(linkedIdx, DEFULT_CATEGORY_IMPORT_OPTION);
				
				reloadTableData();
	
			}
	
			int idx = importer.categoriesArray.indexOf(importCategory);
	
			linkedCategoriesArray.set(idx, linkedCategory);

		}
		
	}
	
	/**
	 * Builds a new view for each row through getView(i, null, this) and compares their import
	 * categories with equals; returns -1 when no row matches.
	 */
	private int indexPathForCell(ImportCategoriesLinkTableViewCell cell) {
		
		int idx = -1;
		
		View adapterCell = null;
		
		int count = adapter.getCount();
		
		for (int i = 0; i < count; i++) {
			
			adapterCell = adapter.getView(i, null, this);
			
			if (adapterCell instanceof ImportCategoriesLinkTableViewCell) {
				
				if(((ImportCategoriesLinkTableViewCell) adapterCell).getImportCategory().equals(cell.getImportCategory())) {
					
					idx = i;
					
					break;
					
				}
				
			}
		}
		
		return idx;
		
	}
	
	@Override
	public void didSelectLinkedOption(ImportCategoriesLinkTableViewCell cell, int option, FDICategory importCategory) {
		
		// The option is stored as a boxed Integer, which replaces any Category on that row.
		int idx = importer.categoriesArray.indexOf(importCategory);
		linkedCategoriesArray.set(idx, option);
		
	}
	
	/**
	 * For each user category, finds the first remaining import category where the user category is
	 * not deleted, its type matches (1 for expense, 2 otherwise) and it is linked to that full
	 * name.
	 */
	private void setupCategoriesLinks() {
		
		//Loading categories from user category list and setting them as default values if there is the same category found in the import categories list
		List<Category> categoriesArray = ObdeTraManager.sharedManager().getUser().getCategories();
		
		// A working copy, so removing matched entries leaves the importer's list as it is; once an
		// import category is matched, it is removed, so a later user category cannot replace the
		// match.
		List<FDICategory> _importCategoriesArray = new ArrayList<FDICategory>();
		_importCategoriesArray.addAll(importCategoriesArray());

		for (Category category : categoriesArray) {
			
			FDICategory linkedImportCategory = null;
			
			for (FDICategory importCategory : _importCategoriesArray) {
				
				int i = importCategory.isExpense() ? 1 : 2;
				
				if ( category.getDeleted() == false && category.getType().intValue() == i && category.isLinkedWithImportCategory(importCategory.getFullName())) {
					
					int idx = importer.categoriesArray.indexOf(importCategory);
					linkedCategoriesArray.set(idx, category);
					
					linkedImportCategory = importCategory;
					
					break;
					
				}
				
			}
			
			if (linkedImportCategory != null) {
				
				_importCategoriesArray.remove(linkedImportCategory);
				
			}
				
		}
		
	}
	
	public void reloadTableData() {
		adapter.notifyDataSetChanged();
	}
	
	private InnerAdapter adapter;
	private class InnerAdapter extends ArrayAdapter<String>
	{
		public InnerAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
	
		@Override
		public int getCount() {
			// Returns 0 when there is no importer or no category list, so the list shows nothing
			// before setImporter.
			return ImportCategoriesLinkTableView.this.importer != null 
					&& ImportCategoriesLinkTableView.this.importer.categoriesArray != null 
					? ImportCategoriesLinkTableView.this.importer.categoriesArray.size() : 0;
		}
	
		@Override
		public View getView(int indexPath, View convertView,
				ViewGroup parent) {
	
			ImportCategoriesLinkTableViewCell cell = null;

			// A recycled view is reused only if it is already a category cell; otherwise a new
			// cell is made.
			if ( convertView instanceof ImportCategoriesLinkTableViewCell ){
				
				cell = (ImportCategoriesLinkTableViewCell) convertView; 
				
			}
			
			if (cell == null) {
			
				cell = new ImportCategoriesLinkTableViewCell (getContext());
				
			}
	
			// The listener and parent activity are set again on every bind, because a recycled
			// cell may come from another row.
			cell.setOnImportCategoriesLinkTableViewCellListener(ImportCategoriesLinkTableView.this);
			cell.setParentActivity(parentActivity);
			
			Object o = ImportCategoriesLinkTableView.this.linkedCategoriesArray.size() >= indexPath ? ImportCategoriesLinkTableView.this.linkedCategoriesArray.get(indexPath) : null;
			
			// The stored value decides which setImportCategory overload is used; any value that is
			// not a Category is cast to Integer as an option.
			if (o instanceof Category) {
				cell.setImportCategory(importer.categoriesArray.get(indexPath), (Category)o, indexPath);
			}
			else
			{
				
				cell.setImportCategory(importer.categoriesArray.get(indexPath), ((Integer) o).intValue(), indexPath);
			}
	
			return cell;
		}	
	}
}
