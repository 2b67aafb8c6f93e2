/*
 * A list row that shows one imported category and a button for choosing what it links to among the
 * user's existing categories. Tapping the button starts SelectCategoriesFlatActivity for a result
 * through the parent activity. The answer comes back through categoryDidSelected,
 * optionalValueDidSelected or setEndPerformingTask. A static field remembers which row opened the
 * picker, and an instance flag ignores further taps until one of those methods runs. Each choice
 * is reported to an optional listener and shown as the button text.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks;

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
import com.obdetra.libmoneywiz.Import.FDICategory;

import java.util.ArrayList;

public class ImportCategoriesLinkTableViewCell extends RelativeLayout implements View.OnClickListener
{
	private FDICategory importCategory;
	/**
	 * Stays -1 until a setImportCategory call; its parity picks the row background, and -1 % 2 is
	 * -1, so it counts as odd.
	 */
	private int indexPath = -1;
	/**
	 * Must be set before the button is tapped, because the tap builds its Intent from this
	 * activity and starts the picker with it.
	 */
	private Activity parentActivity;
	private OnImportCategoriesLinkTableViewCellListener mOnImportCategoriesLinkTableViewCellListener;

	private TextView importAccountLabel; 
	private Button linkedAccountButton; 
	private RelativeLayout parentView;
	/**
	 * True from a tap until a result method runs; while it is true, taps do nothing.
	 */
	private boolean isPerformingTask = false;
	/**
	 * Shared by every row: it holds the one cell waiting on the picker, or null.
	 * getButtonLinkedPressedAtCell reads it so a result can be routed after the picker returns.
	 */
	private static ImportCategoriesLinkTableViewCell buttonLinkedPressedCell;
	
	public ImportCategoriesLinkTableViewCell(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        commonInit();
    }
	
	public ImportCategoriesLinkTableViewCell(Context context)
    {
        super(context);
        commonInit();
    }
	
	public ImportCategoriesLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        commonInit();
    }
    
    private void commonInit()
    {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row layout is inflated on its own and added as a child; the views below are looked
        // up inside it.
        View vTmp = inflater.inflate(R.layout.cell_import_categories_link, null);
        addView(vTmp);
        
        importAccountLabel = (TextView) vTmp.findViewById(R.id.importOptionLabel);
        linkedAccountButton = (Button) vTmp.findViewById(R.id.linkedOptionButton);
        linkedAccountButton.setOnClickListener(this);
        
        parentView = (RelativeLayout) vTmp.findViewById(R.id.parentView);
        
        // The custom font is skipped in the layout editor preview.
        if(!isInEditMode())
        {
        	GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }
	
	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}
	
	/**
	 * Binds the row to an imported category that already has a linked target. A null
	 * linkedCategory leaves the button text as it was.
	 */
	public void setImportCategory(FDICategory _importCategory, Category linkedCategory, int _indexPath)
	{
		this.indexPath = _indexPath;
		importCategory = _importCategory;
		importAccountLabel.setText(importCategory.getName());
		RelativeLayout.LayoutParams lpLabel = (RelativeLayout.LayoutParams)importAccountLabel.getLayoutParams();
		// Indents by nesting depth: (parentsCount × 10) + 10 dp, so two parents give 30 dp,
		// converted to pixels and truncated to int.
		lpLabel.setMargins((int)GraphicsHelper.pxFromDp(getContext(),(importCategory.parentsCount()*10)+10), 0, 0, 0);
		importAccountLabel.setLayoutParams(lpLabel);
		if(linkedCategory != null){
			linkedAccountButton.setText(linkedCategory.getName());
		}
		// Even indexes get alternative1 and odd ones alternative2, which stripes the list.
		if(indexPath % 2 == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	/**
	 * Binds the row to an option instead of a category. The option must be 0 (don't link) or 1
	 * (create category); any other value overruns the label array.
	 */
	public void setImportCategory(FDICategory _importCategory, int option, int _indexPath)
	{
		this.indexPath = _indexPath;
		importCategory = _importCategory;
		importAccountLabel.setText(importCategory.getName());
		RelativeLayout.LayoutParams lpLabel = (RelativeLayout.LayoutParams)importAccountLabel.getLayoutParams();
		lpLabel.setMargins((int)GraphicsHelper.pxFromDp(getContext(),(importCategory.parentsCount()*10)+10), 0, 0, 0);
		importAccountLabel.setLayoutParams(lpLabel);

		// The label indexes match the option codes that the tap offers the picker.
		String[] optionsLabels = new String[2];
		optionsLabels[1] = getResources().getString(R.string.LBL_IMPORT_CREATE_CATEGORY);
		optionsLabels[0] = getResources().getString(R.string.BTN_DONT_LINK);
		
		linkedAccountButton.setText(optionsLabels[option]);
		if(indexPath % 2 == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
	}
	
	public FDICategory getImportCategory(){
		return importCategory;
	}
	
	public void onClick(View v)
	{
		tapLinkedCategoryButton();
	}
	
	/**
	 * Ends the waiting state when the picker returns without a choice; the button text and
	 * listener are left untouched.
	 */
	public void setEndPerformingTask(){
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
	}
	
	private void tapLinkedCategoryButton()
	{
		if(!isPerformingTask){
			isPerformingTask = true;
			buttonLinkedPressedCell = this;
			
			// Values and labels are paired by position: 1 goes with "create category" and 0 with
			// "don't link".
			ArrayList<Integer> optionalValues = new ArrayList<Integer>();
			optionalValues.add(1);
			optionalValues.add(0);
			
			ArrayList<String> optionalLabels = new ArrayList<String>();
			optionalLabels.add(getResources().getString(R.string.LBL_IMPORT_CREATE_CATEGORY));
			optionalLabels.add(getResources().getString(R.string.BTN_DONT_LINK));
			
			Intent intent = new Intent(parentActivity, SelectCategoriesFlatActivity.class);
			// Expense categories ask the picker for mask 1, all others for mask 2.
			intent.putExtra("categoryTypeMask", importCategory.isExpense()?1:2);
			intent.putExtra("multiselect", false);
			// Parent categories can be picked only when the imported category has children of its
			// own.
			intent.putExtra("isParentCategoriesSelectable", importCategory.getChildCategories().size()<=0?false:true);
			intent.putExtra("optionalValues", optionalValues);
			intent.putExtra("optionalLabels", optionalLabels);
			intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));							
			// The result is handled in the hosting activity's onActivityResult.
			parentActivity.startActivityForResult(intent, SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES);
		}
	}
	
	public static ImportCategoriesLinkTableViewCell getButtonLinkedPressedAtCell(){
		return buttonLinkedPressedCell;
	}
	
	/**
	 * Clears the waiting state before telling the listener, then shows the option's label; the
	 * option follows the same 0/1 rule.
	 */
	public void optionalValueDidSelected(int option)
	{
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if(mOnImportCategoriesLinkTableViewCellListener != null){
    		mOnImportCategoriesLinkTableViewCellListener.didSelectLinkedOption(this, option, importCategory);
    	}

		String[] optionsLabels = new String[2];
		optionsLabels[1] = getResources().getString(R.string.LBL_IMPORT_CREATE_CATEGORY);
		optionsLabels[0] = getResources().getString(R.string.BTN_DONT_LINK);
		
		linkedAccountButton.setText(optionsLabels[option]);
	}
	
	/**
	 * The category must be non-null, since its name is read after the listener has been told.
	 */
	public void categoryDidSelected(Category category)
	{
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if(mOnImportCategoriesLinkTableViewCellListener != null){
    		mOnImportCategoriesLinkTableViewCellListener.didSelectLinkedCategory(this, category, importCategory);
    	}
		
		linkedAccountButton.setText(category.getName());

	}
	
	public void setOnImportCategoriesLinkTableViewCellListener(OnImportCategoriesLinkTableViewCellListener listener) 
    {
    	mOnImportCategoriesLinkTableViewCellListener = listener;
    }
	
	public interface OnImportCategoriesLinkTableViewCellListener 
    {
        public void didSelectLinkedCategory(ImportCategoriesLinkTableViewCell sender, Category category, FDICategory importCategory);
        public void didSelectLinkedOption(ImportCategoriesLinkTableViewCell sender, int option, FDICategory importCategory);
    }
	
	
	
	
}
