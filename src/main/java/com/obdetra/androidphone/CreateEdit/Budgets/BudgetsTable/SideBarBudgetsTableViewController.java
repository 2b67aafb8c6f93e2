/*
 * Shows the user's budgets in a drag-sortable side-bar list whose last row is an add-budget cell,
 * and keeps that list in step with the shared manager's notifications. The constructor loads the
 * budgets sorted by display order into budgetsArray, appends a null entry for the add row and
 * registers for a set of manager events. notifDetected then switches to the UI thread and either
 * rebuilds, patches or just refreshes the list. Taps, long presses, the action sheet, the delete
 * dialog and drops all index into budgetsArray and pass the real work to the manager, the
 * registered listener or a new activity, so only the notification handlers change the list.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.BudgetsTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SideBarBudgetsTableViewController extends DragSortListView implements NotificationObserver, OnEditActionListener, SideBarAddBudgetsTableViewCell.OnSideBarAddBudgetsTableViewCellListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {
    /**
     * True while rows are in edit mode; it hides the add row in getCount and is passed to every
     * item cell in getView.
     */
    private boolean isEditing = false;
	private AlertDialog deleteBudgetAlertView;
	/**
	 * Row of the budget awaiting delete confirmation. It is set by commitEdit or the action sheet
	 * before the dialog shows, and DialogListener reads it when Delete is pressed.
	 */
	private int alertViewIndexPath = -1;
	/**
	 * The single add-budget cell, created lazily by getView and reused for every render of the
	 * last row. It is null until first drawn, hence the null checks before updateBottomLabels.
	 */
	private SideBarAddBudgetsTableViewCell addBudgetCell;
	
	/**
	 * Budgets in display order followed by one null entry for the add row, so size() - 1 is the
	 * add row's position. Every handler that rebuilds the list re-appends that null.
	 */
	private List<Budget> budgetsArray = new ArrayList<Budget>();

	public interface SideBarBudgetsTableViewControllerListener {
		public void budgetDidSelectedFromSideBar(Budget budget);
		public void newBudgetButtonPressedFromSideBar();
		public void budgetGotDeletedFromSidebar();
	}
	
    public SideBarBudgetsTableViewController(Context context) {
        super(context);
        this.setDivider(null);
        this.setCacheColorHint(this.getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);

        // The adapter is bound before the list is filled, which works because InnerAdapter holds a
        // reference to this same list.
        adapter = new InnerAdapter(this.getContext(), R.layout.cell_sidebar_budgets, 0, budgetsArray);
        setAdapter(adapter);
        
        // Example: budgets with displayOrder 2, 0, 1 become [b0, b1, b2, null], which is four rows
        // with the add cell at position 3.
        List<Budget> orderedBudgetsArray =  ArrayHelper.sortBudgetArray(ObdeTraManager.sharedManager().getUser().getBudgets(), "displayOrder", true);
        budgetsArray.addAll(orderedBudgetsArray);
        budgetsArray.add(null);
        
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        dialogListener = new DialogListener();
		//Registering for MWM Notification
		ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
        
        setDropListener(onDrop);
    }
    
	/**
	 * Only the super constructor runs here: no adapter, null row, click listeners, drop listener
	 * or observers are set up, so the rest of the class relies on the one-argument constructor.
	 */
	public SideBarBudgetsTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean isInEditState() {
		return isEditing;
	}

	/**
	 * Drag sorting is toggled together with the flag. Callers still need reloadTableData so that
	 * getCount drops or restores the add row and the cells redraw in the new state.
	 */
	public void setInEditState(boolean isEditing) {
		setDragEnabled(isEditing);
		this.isEditing = isEditing;
	}

	public void reloadTableData()
	{
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Counted through the manager's user, not budgetsArray, so the add-row entry is not included.
	 */
	public int getNumberOfBudgets() {
		return ObdeTraManager.sharedManager().getUser().getBudgetsCount();
	}
	
	@Override
	public void notifDetected(final String notificationName, final Object notifObject, final Object userInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
        	public void run() {
        		// Events that change the budget set or its totals also refresh the add cell's
        		// bottom labels. The display-order events only rebuild the rows.
        		if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
    				onUserSwitched();
    				
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
    				onAllDataDeleted();
    				
    			} else if (notificationName.equals("MWM_EVENT_BUDGET_CREATED")) {
    				onBudgetCreated(notifObject);
    				
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
    				onBudgetInfoChanged(notifObject);
    				
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
    				onBudgetDeleted(notifObject);
    				
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED")) {
    				onBudgetDisplayOrderChanged();
    				
    			} else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED")) {
    				onSyncUpdateBudgetDisplayOrderChanged();
    				
    			} else if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED")) {
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED")) {
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
        		} else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")) {
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    				
    			} else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
    				if (addBudgetCell != null)
    					addBudgetCell.updateBottomLabels();
    			}
        	}
        });
	}
	
	private void onUserSwitched() {
		budgetsArray.clear();

		List<Budget> orderedBudgetsArray =  ArrayHelper.sortBudgetArray(ObdeTraManager.sharedManager().getUser().getBudgets(), "displayOrder", true);
		budgetsArray.addAll(orderedBudgetsArray);
		budgetsArray.add(null);
        
		reloadTableData();
	}
	
	private void onAllDataDeleted() {
		budgetsArray.clear();
        budgetsArray.add(null);
		
        reloadTableData();
	}
	
	private void onBudgetCreated(Object notification) {
		Budget budget = (Budget) notification;
		
		// Inserted at size() - 1, just before the null entry, so the add row stays last. For
		// example, [a, b, null] becomes [a, b, new, null].
		budgetsArray.add(budgetsArray.size() - 1, budget);
		reloadTableData();
		
		// The list and adapter are updated at once, and a second redraw follows after 100 ms.
		this.postDelayed(new Runnable() {
			public void run() {
				reloadTableData();
			}
		}, 100);
	}
	
	private void onBudgetInfoChanged(Object notification) {
		Budget budget = (Budget) notification;
		
		int budgetIndex = 0;
		for (int i = 0; i < budgetsArray.size(); i++) {
			Budget aBudget = budgetsArray.get(i);
			// Compared by the long id value, not by reference; the null add-row entry is skipped
			// before getId is called.
			if (aBudget != null)
				if (aBudget.getId().longValue() == budget.getId().longValue()) {
					budgetIndex = i;
					break;
				}
		}
		
		// The matching entry is replaced with the notified object, so later taps pass the updated
		// budget.
		budgetsArray.set(budgetIndex, budget);
		
		// The reload is posted to the view's message queue, so it runs after the current handler
		// returns.
		this.post(new Runnable() {
			public void run() {
				reloadTableData();
			}
		});
	}
	
	private void onBudgetDeleted(Object notification) {
		Budget budget = (Budget) notification;
		
		// -1 marks not found. In that case nothing is removed, but the table still reloads and the
		// listener is still told.
		int budgetIndex = -1;
		for (int i = 0; i < budgetsArray.size(); i++) {
			Budget aBudget = budgetsArray.get(i);
			if (aBudget != null)
				if (aBudget.getId().longValue() == budget.getId().longValue()) {
					budgetIndex = i;
					break;
				}
		}
		
		if (budgetIndex >= 0)
			budgetsArray.remove(budgetIndex);
		
		reloadTableData();
		
		if (mSideBarBudgetsTableViewControllerListener != null)
			mSideBarBudgetsTableViewControllerListener.budgetGotDeletedFromSidebar();
	}
	
	/**
	 * The list is rebuilt from the manager instead of moving rows, since several displayOrder
	 * values may have changed. The null add-row entry is appended again.
	 */
	private void onBudgetDisplayOrderChanged() {
		budgetsArray.clear();

		List<Budget> orderedBudgetsArray =  ArrayHelper.sortBudgetArray(ObdeTraManager.sharedManager().getUser().getBudgets(), "displayOrder", true);
		budgetsArray.addAll(orderedBudgetsArray);
		budgetsArray.add(null);
		
		reloadTableData();
	}
	
	/**
	 * Same rebuild as onBudgetDisplayOrderChanged, for order changes that arrive through sync.
	 */
	private void onSyncUpdateBudgetDisplayOrderChanged() {
		budgetsArray.clear();

		List<Budget> orderedBudgetsArray =  ArrayHelper.sortBudgetArray(ObdeTraManager.sharedManager().getUser().getBudgets(), "displayOrder", true);
		budgetsArray.addAll(orderedBudgetsArray);
		budgetsArray.add(null);
		
		reloadTableData();
	}
	
	@Override
	public void commitEdit(TableViewCellEditStyle editStyle, int rowIndex) {
        // Only delete edits are handled. The row index is stored before the dialog opens because
        // DialogListener reads it later.
        if (editStyle == TableViewCellEditStyle.TableViewCellEditingStyleDelete) {
        	alertViewIndexPath = rowIndex;
        	tapDeleteAccount();
        }
	}
	
	/**
	 * One dialogListener serves both buttons and acts only on Delete. The row leaves budgetsArray
	 * only in onBudgetDeleted, not here.
	 */
	private void tapDeleteAccount() {
		deleteBudgetAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
		.setMessage(R.string.ALERT_DELETE_BUDGET)
		.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
		.setPositiveButton(R.string.BTN_DELETE, dialogListener).show();
    }
	
	private SideBarBudgetsTableViewControllerListener mSideBarBudgetsTableViewControllerListener;
	public void setOnSideBarBudgetsTableViewControllerListener(SideBarBudgetsTableViewControllerListener aLestener) {
		mSideBarBudgetsTableViewControllerListener = aLestener;
	}

	@Override
	public void sideBarAddBudgetsTableViewCellDidPressed(SideBarAddBudgetsTableViewCell atableViewCell) {
		if (mSideBarBudgetsTableViewControllerListener != null) {
			mSideBarBudgetsTableViewControllerListener.newBudgetButtonPressedFromSideBar();
		}
	}
    
    /**
     * The super constructor gets no list, so ArrayAdapter's own storage stays empty. getCount,
     * getItem and getView are overridden to read the shared budgetsArray instead.
     */
    private class InnerAdapter extends ArrayAdapter<Budget> {
        private List<Budget> items;

        public InnerAdapter(Context context, int resource, int textViewResourceId, List<Budget> objects) {
            super(context, resource, textViewResourceId);
            this.items = objects;
            
        }
        
        @Override
        public int getCount() {
        	// In edit state the count is size() - 1, which hides the trailing add row. For
        	// example, [a, b, null] shows 2 rows instead of 3.
        	if (SideBarBudgetsTableViewController.this.isInEditState())
        		return items.size() - 1;
        	else return items.size();
        }
        
        public Budget getItem(int position) {
			// The add row maps to null, and onItemLongClick uses this to ignore it.
			if (position == (budgetsArray.size() - 1)) {
	        	return null;
	        } else {
	        	return budgetsArray.get(position);
	        }
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            
            // Last row is the add-budget cell
			if (position == (budgetsArray.size() - 1)) {
	        	if (addBudgetCell == null) {
	        		addBudgetCell = new SideBarAddBudgetsTableViewCell(getContext());
	        		addBudgetCell.setSideBarAddBudgetTableViewCellListener(SideBarBudgetsTableViewController.this);
	        	}
	        	
	        	// The net-worth part is hidden when the list holds only the null entry, meaning
	        	// the user has no budgets.
	        	addBudgetCell.hideNetworth(budgetsArray.size() <= 1);
	        	addBudgetCell.updateBottomLabels();
	        	v = addBudgetCell;
	        } else {
	        	SideBarBudgetsTableViewCell itemCell = null;
	        	// The recycled view may be the add cell, so only a SideBarBudgetsTableViewCell is
	        	// reused; anything else gets a fresh cell.
	        	if (convertView instanceof SideBarBudgetsTableViewCell)
	        		itemCell = (SideBarBudgetsTableViewCell) convertView;
	        	v = itemCell;

	        	if (v == null) {
	        		itemCell = new SideBarBudgetsTableViewCell(getContext());
	        		v = itemCell;
	        	}
	        	
	        	Budget budget = budgetsArray.get(position);
	        	// Budget, position, edit state and listener are set on every bind, since a reused
	        	// cell still carries the previous row's values.
	        	itemCell.setBudget(budget, position);
	        	itemCell.setInEditState(isInEditState());
	        	itemCell.setOnEditActionListener(SideBarBudgetsTableViewController.this);
	        }

			return v;
        }
    }
    
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	// A drop onto the add row's position is ignored. budgetsArray is not reordered here;
        	// rows change only when a display-order notification rebuilds them.
        	if (to != budgetsArray.size() - 1) {
	    		Budget budgetToMove = budgetsArray.get(from);
	        	
	        	// from indexes budgetsArray directly, and the target row index to is passed to the
	        	// manager as the budget's new position.
	        	ObdeTraManager.sharedManager().updateBudget(budgetToMove, to);
        	}
        }
    };
    
    private InnerAdapter adapter;
    private AlertDialog dialog;
    private DialogListener dialogListener;
    
    private class DialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			// Checking the dialog identity ensures only the delete confirmation acts; Cancel does
			// nothing.
			if (dialog == deleteBudgetAlertView) {
				if (button == AlertDialog.BUTTON_POSITIVE) {
					Budget budgetToEdit = budgetsArray.get(alertViewIndexPath);
					ObdeTraManager.sharedManager().deleteBudget(budgetToEdit);
				}
			}
		}
	}
    
    /**
     * Prevents a second options dialog while one is open. It is cleared on dismiss, on a button
     * choice or on cancel.
     */
    private boolean isPerformingTask = false;
    
    /**
     * Budget and row captured at the long press for the action-sheet handler, which receives only
     * a button index.
     */
    private Budget budgetLongClicked = null;
    private int indexItemLongClicked = -1;
	
    @Override
    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
    	if (position != (budgetsArray.size() - 1)) {
    		if (mSideBarBudgetsTableViewControllerListener != null) {
    			Budget budget = budgetsArray.get(position);
    			mSideBarBudgetsTableViewControllerListener.budgetDidSelectedFromSideBar(budget);
    		}
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
        // Returning true consumes the long press, so no item click fires either.
        if (isPerformingTask)
        	return true;
        
        budgetLongClicked = adapter.getItem(position);
        
        // The add row yields null from getItem, so long-pressing it opens nothing.
        if (budgetLongClicked != null) {
        	isPerformingTask = true;
        	
        	indexItemLongClicked = position;
        	
    		ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
    		// The button order fixes the indices handled in onActionSheetClickedButtonAtIndex: 0
    		// is new expense, 1 is edit, 2 is delete.
    		actionSheet.setButtonTitles(new int[]{R.string.LBL_EXPENSE_TITLE2, R.string.BTN_EDIT, R.string.BTN_DELETE});
    		actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
    		actionSheet.setOnActionSheetListener(this);
    		actionSheet.setTag("CUSTOM");
    		
    		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
			.setTitle(R.string.BTN_OPTIONS)
			.setView(actionSheet)
			.show();
    		
    		// Dismissal by any route, including back or an outside touch, clears the guard so the
    		// next long press works.
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					isPerformingTask = false;
					
    				SideBarBudgetsTableViewController.this.dialog.dismiss();
				}
			});
        }

        return true;
    }
    
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
    	Budget curBudget = budgetLongClicked;
    	
        if (buttonIndex == 0) {
			Intent intent = new Intent(getContext(), WithdrawTransactionViewActivity.class);
			intent.putExtra("transactionBudget", curBudget);
			// An account is preselected only when the budget monitors exactly one account.
			if (curBudget.accountsToMonitor().size() == 1)
				intent.putExtra("transactionAccount", (Serializable)curBudget.accountsToMonitor().get(0));
			getContext().startActivity(intent);
    		
    	} else if (buttonIndex == 1) {
    		// isEditing is true only while the listener runs, so anything it reads through
    		// isInEditState sees edit mode. Drag is not enabled, and the earlier state is restored
    		// afterwards.
    		boolean previousEditingState = isEditing;
    		isEditing = true;
    		
    		if (mSideBarBudgetsTableViewControllerListener != null)
    			mSideBarBudgetsTableViewControllerListener.budgetDidSelectedFromSideBar(curBudget);
            
            isEditing = previousEditingState;
    		
        } else if (buttonIndex == 2) {
        	// Uses the long-pressed row, so the delete dialog targets the same budget the sheet
        	// was opened for.
        	alertViewIndexPath = indexItemLongClicked;
        	tapDeleteAccount();
        }
    	
    	isPerformingTask = false;

		// Dismissing also runs the dismiss listener set in onItemLongClick, which clears
		// isPerformingTask as well.
		dialog.dismiss();
    }
    
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
    	isPerformingTask = false;
    	
    	dialog.dismiss();
    }

}
