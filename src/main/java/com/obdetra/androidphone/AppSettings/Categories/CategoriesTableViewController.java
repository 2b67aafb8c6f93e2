/*
 * Shows the categories under a root category, or the top-level ones when the root is null, as a
 * drag-sortable list filtered by a type bitmask and ordered by display order. setRootCategory
 * rebuilds the shared categoriesArray that InnerAdapter draws from. The selection is kept as a row
 * index into that list, so each rebuild, drop or removal must re-derive or shift it. Row taps,
 * drops, create/update notifications and the delete flow started by a cell's remove image all
 * change the list and then refresh the adapter. While a confirm dialog is open, the delete flow
 * keeps the row in alertViewIndexPath.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;

import java.util.ArrayList;
import java.util.List;

public class CategoriesTableViewController extends DragSortListView implements AdapterView.OnItemClickListener, NotificationObserver, CategoriesTableViewCell.OnCategoriesTableViewCellListener
{

	
	private Category                   rootCategory;
    private List<Category>             categoriesArray     = new ArrayList<Category>();
    /**
     * -1 means no selection; any other value is an index into categoriesArray.
     */
    private int                        selectedRowIndex    = -1;
    private CategoriesTableViewControllerListener mCategoriesTableViewControllerListener;
    /**
     * Bitmask matched against each category's type. With the default of 0 no category passes the
     * filter, so setCategoryTypeMask must be called before anything is listed.
     */
    private int                        categoryTypeMask;
    
	/**
	 * The three dialogs are kept so DialogListener can compare the clicked dialog by reference and
	 * know which delete path was confirmed.
	 */
	private AlertDialog assignedTransactionsAlertView;
	private AlertDialog deleteLinkedBudgetsAlertView;
	private AlertDialog deleteSimpleCategoryAlertView;
	
    private InnerAdapter adapter;
    private DialogListener                   dialogListener   = new DialogListener();
    /**
     * Row whose delete awaits confirmation. It is set in commitEdit and read when the dialog's
     * positive button is pressed.
     */
    private int                    alertViewIndexPath              = -1;
    
    private boolean                 isEditing        = false;
    
    public CategoriesTableViewController(Context context)
    {
        super(context);
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
    	// The adapter wraps categoriesArray itself. The list is therefore rebuilt in place with
    	// clear and addAll and then notified, never replaced by a new list object.
    	adapter = new InnerAdapter(getContext(), 0, 0, categoriesArray);
        setAdapter(adapter);

        this.setOnItemClickListener(this);
        
        this.setDropListener(onDrop);
        
        // Create and update events from the manager reach notifDetected, which refreshes the rows.
        ObdeTraManager.addObserver(this,"MWM_EVENT_CATEGORY_CREATED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_CATEGORY_UPDATED");
    }

    public CategoriesTableViewController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

    /**
     * Captures the selected category before clearing the list, then rebuilds it from the root's
     * undeleted children or the undeleted top categories. It keeps only those whose type shares a
     * bit with categoryTypeMask and sorts them by display order. indexOf gives -1 when the old
     * selection is no longer listed, which clears the selection.
     */
    public void setRootCategory(Category category)
    {
        rootCategory = category;
        Category selectedCategory = getSelectedCategory();
        categoriesArray.clear();

        List<Category> childCategories = null;
        
        if (category != null)
        {
            childCategories = category.subcategoriesSortedByDisplayOrderWithDeletedCategories(false);
        }
        else
        {
            childCategories = ObdeTraManager.sharedManager().getTopCategoriesWithDeletedCategories(false);
        }
        
        
		List<Category> childCategoriesTyped = new ArrayList<Category>();
		
		for(int i = 0; i < childCategories.size(); i++)
		{
			Category _category = childCategories.get(i);
			
				// Example: with mask 0b0110, type 0b0010 gives 0b0010 and is kept, while type
				// 0b1000 gives 0 and is dropped.
				if((_category.getType().intValue() & categoryTypeMask) != 0)
				{
					childCategoriesTyped.add(_category);
				}
		}
		
		categoriesArray.addAll(Category.sortCategoriesByDisplayOrder(childCategoriesTyped));
		selectedRowIndex = categoriesArray.indexOf(selectedCategory);
		adapter.notifyDataSetChanged();
    }

    public Category getRootCategory()
    {
        return rootCategory;
    }

    public Category getSelectedCategory()
    {
        // The selection is a row position. It is kept on the same category when rows are rebuilt or removed.
        return (selectedRowIndex != -1) ? categoriesArray.get(selectedRowIndex) : null;
    }

    public void reloadTableData()
    {
        adapter.notifyDataSetChanged();
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
	{
		// Records the selection and redraws so the tapped row takes the selected background, then
		// reports the category. The controller listener must be set before rows are tapped.
		selectedRowIndex = position;
		adapter.notifyDataSetChanged();	
		mCategoriesTableViewControllerListener.onDidSelectCategory(categoriesArray.get(position));
	}
	
    /**
     * Moves the dragged category within the local list, keeps the selection on the same category,
     * and has the manager give the moved category the display order the target row had. Example:
     * rows [A,B,C] and drop(0,2) give [B,C,A], and A takes C's display order.
     */
    private DropListener onDrop =new DropListener()
	{
		@Override
		public void drop(int from, int to)
		{

		    Category cat1 = categoriesArray.get(from);
		    
		    Category destCategory = categoriesArray.get(to);
		    Category selectedCategory = getSelectedCategory();
		    
		    // Removing first makes every later index drop by one, so the insert at to lands the
		    // item exactly at row to of the new list.
		    categoriesArray.remove(from);
		    categoriesArray.add(to, cat1);
		    selectedRowIndex = categoriesArray.indexOf(selectedCategory);
		    
		    ObdeTraManager.sharedManager().updateCategory(cat1, destCategory.getDisplayOrder());

		    reloadTableData();
		}
	};
	
	public void setCategoriesTableViewControllerListener(CategoriesTableViewControllerListener listener)
	{
		mCategoriesTableViewControllerListener = listener;
	}

    /**
     * Changing the mask rebuilds the rows from the current root.
     */
    public void setCategoryTypeMask(int categoryTypeMask)
    {
        this.categoryTypeMask = categoryTypeMask;
        setRootCategory(rootCategory);
    }
    
    /**
     * ArrayAdapter is given no list of its own. getCount and getView read the shared list, so
     * every change to categoriesArray shows after a notify.
     */
    private class InnerAdapter extends ArrayAdapter<Category>
    {
        private List<Category> items;

        public InnerAdapter(Context context, int resource, int textViewResourceId, List<Category> items)
        {
           super(context, resource, textViewResourceId);
           this.items = items;
        }
        
        @Override
        public int getCount()
        {
        	return items.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	CategoriesTableViewCell cell = null;
        	
            // A convertView is reused only if it is a category cell; anything else is replaced
            // with a new cell.
            if (convertView instanceof CategoriesTableViewCell)
            {
                cell = (CategoriesTableViewCell) convertView;
            }

            if (cell == null)
            {
               cell = new CategoriesTableViewCell(getContext());
            }

            // Each bind resets the data, selection background, edit controls and listener, so a
            // recycled cell carries nothing over from its previous row.
            cell.setupCell(items.get(position), position, position == selectedRowIndex);
            
            cell.setIsEditing(isEditing);
            
            cell.setOnCategoriesTableViewCellListener(CategoriesTableViewController.this);		
            
            return cell;
        }

    }
    
    public int getCategoryTypeMask()
    {
        return categoryTypeMask;
    }
    
    
    public interface CategoriesTableViewControllerListener
	{
		public void onAccessoryButtonTappedForCategory(Category category);
		public void onDidSelectCategory(Category category);
	}
    
    /**
     * Handling is moved to the activity's UI thread before the list and views are touched. The
     * cast requires this view's context to be an Activity.
     */
    @Override
    public void notifDetected(final String notificationName,final Object notifObject,final Object userInfo)
    {
		((Activity)getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{	
				if(notificationName.equals("MWM_EVENT_CATEGORY_CREATED"))
				{
					onCategoryCreationNotify((Category)notifObject);
				}
				else if(notificationName.equals("MWM_EVENT_CATEGORY_UPDATED"))
				{
					onCategoryUpdateNotify((Category)notifObject);
					
				}				
			}
		});    	
    }
    
    /**
     * Rebuilds the rows, then scrolls to the new category after a 700 ms delay instead of right
     * after the rebuild.
     */
    private void onCategoryCreationNotify(final Category category)
    {
        setRootCategory(rootCategory);
        postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scrollToCategory(category);
			}
		}, 700);	   
    }
    
    private void onCategoryUpdateNotify(Category category)
    {
    	// An updated category triggers a rebuild unless it is deleted and its parent is not among
    	// the listed rows.
    	if(!category.getDeleted() || categoriesArray.contains(category.getParentCategory()) )
    	{
            setRootCategory(rootCategory);
    	}
    }
    
    private void scrollToCategory(Category category) 
	{		
		int row = categoriesArray.indexOf(category);
		smoothScrollToPosition(row);		
	}
    
	public boolean isEditing()
	{
		return isEditing ;
	}

	/**
	 * The flag is only stored. Cells pick it up the next time getView binds them, so the caller
	 * must refresh the list to show or hide the edit controls.
	 */
	public void setEditing(boolean isEditing)
	{
		this.isEditing  = isEditing ;
	}
	
	@Override
	public void accessoryButtonPressed(CategoriesTableViewCell cell)
	{
		// The cell's index is its bound row position, which maps the tap back to its category.
		Category category = categoriesArray.get(cell.getCellIndex());
		mCategoriesTableViewControllerListener.onAccessoryButtonTappedForCategory(category);
	}
	
	/**
	 * Chooses one of three confirm dialogs. If budgets monitor only this category, they are listed
	 * and deleted along with it. Else, if the category has no budgets but transactions in its tree
	 * use it, a warning is shown. Otherwise a plain confirm names the category. Nothing is deleted
	 * here; that happens in DialogListener on the positive button.
	 */
	@Override
	public void commitEdit(CategoriesTableViewCell cell)
	{
	        final int index = cell.getCellIndex();

	        Category category = categoriesArray.get(index);
	        
	        List<Budget> budgetsToDelete = ObdeTraManager.sharedManager().budgetsMonitoredOnlyCategory(category);
	        
	        if (budgetsToDelete.size() > 0)
	        {
	        	alertViewIndexPath = index;
	            
	            StringBuilder budgetsBuilder = new StringBuilder();
	            
	            for(Budget budget : budgetsToDelete)
	            {
	            	// A newline comes before each name, so budgets Food and Rent give one name per
	            	// line after an initial line break.
	            	budgetsBuilder.append("\n"+budget.getName());
	            }

	            deleteLinkedBudgetsAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
														.setTitle(R.string.ALERT_DELETE_BUDGETS_MONITORED_DELETED_CATEGORY)
														.setMessage(budgetsBuilder)
														.setPositiveButton(R.string.BTN_DELETE_BUDGETS, dialogListener)
														.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
														.show();
	        }
	        else if (category.budgetsArray().size() <= 0 && ObdeTraManager.sharedManager().numberOfTransactionsUsedInCategoryTree(category, false) > 0)
	        {
	        	alertViewIndexPath = index;
	            
	            assignedTransactionsAlertView =   new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
														  	.setMessage(R.string.ALERT_DELETED_CATEGORY_USED_BY_TRANSACTION)
															.setPositiveButton(R.string.BTN_DELETE, dialogListener)
															.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
															.show();
	        }
	        else
	        {
	        	alertViewIndexPath = index;
	            
	        	deleteSimpleCategoryAlertView =    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
														.setMessage(String.format(getResources().getString(R.string.ALERT_CONFIRM_CATEGORY_DELETE), category.getName()))
														.setPositiveButton(R.string.BTN_DELETE, dialogListener)
														.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
														.show();
	        }
	        
	}
	
	/**
	 * Identifies the dialog by reference and acts only on the positive button. alertViewIndexPath
	 * still points at the row chosen in commitEdit.
	 */
	private class DialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int buttonIndex)
        {
			if (dialog == deleteLinkedBudgetsAlertView)
			{
				if (buttonIndex == DialogInterface.BUTTON_NEGATIVE)
				{
				// cancel
				} 
				else if (buttonIndex == DialogInterface.BUTTON_POSITIVE)
				{
					Category category = categoriesArray.get(alertViewIndexPath);
					ObdeTraManager.sharedManager().deleteCategoryAndMonitoredBudgets(category);
					// After the row is removed, the selection is fixed up. Deleting the selected
					// row clears it, and a selection below the removed row moves up by one.
					// Example: selected 4 with row 2 removed gives 3.
					categoriesArray.remove(alertViewIndexPath);
					if (selectedRowIndex == alertViewIndexPath) selectedRowIndex = -1;
					else if (selectedRowIndex > alertViewIndexPath) selectedRowIndex--;
					reloadTableData();
				}

			} else if (dialog == assignedTransactionsAlertView)
			{
				// Delete
				if (buttonIndex == DialogInterface.BUTTON_POSITIVE)
				{
					Category category = categoriesArray.get(alertViewIndexPath);
					ObdeTraManager.sharedManager().deleteCategory(category);
					// This path does not remove the row locally. It rebuilds the whole list
					// through setCategoryTypeMask, which re-queries the undeleted categories and
					// re-finds the selection.
					setCategoryTypeMask(categoryTypeMask);
				}

			}
            else if (dialog == deleteSimpleCategoryAlertView)
			{
				if (buttonIndex == DialogInterface.BUTTON_NEGATIVE)
				{
				// cancel
				} 
				else if (buttonIndex == DialogInterface.BUTTON_POSITIVE)
				{
					Category category = categoriesArray.get(alertViewIndexPath);
					ObdeTraManager.sharedManager().deleteCategory(category);
					// Same local removal and selection shift as the linked-budgets path.
					categoriesArray.remove(alertViewIndexPath);
					if (selectedRowIndex == alertViewIndexPath) selectedRowIndex = -1;
					else if (selectedRowIndex > alertViewIndexPath) selectedRowIndex--;
					reloadTableData();
				}
			}
        }
    }
	

}
