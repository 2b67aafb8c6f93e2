/*
 * Shows the user's budgets as a checkable list with an optional leading select-all / deselect-all
 * row, and keeps the set of checked budgets. budgetsArray holds every budget and
 * checkedBudgetsArray the checked ones. The inner adapter reads both lists, plus
 * showSelectAllButton, each time it builds a row, so every change to them is followed by
 * notifyDataSetChanged. Tapping a row toggles one budget, matched by id, while the select-all row
 * and its button flip between all and none. Callers seed the selection with checkBudgets and read
 * it back with getCheckedBudgetsArray.
 */
package com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class BudgetsCheckTableViewController extends ListView implements OnCellFiltersListener, AdapterView.OnItemClickListener {

    private InnerAdapter adapter;
    /**
     * Select-all row most recently built by the adapter. It is kept so refreshSelectAllButton can
     * update its label after the selection changes, and it stays null until that row is first
     * drawn.
     */
    private CellFilterSingleButton cellFilter;

    /**
     * When true, list position 0 is the select-all row and every budget sits one position later.
     */
    private boolean showSelectAllButton = false;

    private List<Budget> budgetsArray = new ArrayList<Budget>();
    /**
     * Budgets are matched by id, not by reference, so budgets passed in from elsewhere still line
     * up with their rows.
     */
    private List<Budget> checkedBudgetsArray = new ArrayList<Budget>();

    /**
     * Only this constructor wires up the adapter and click listener and loads the budgets; the
     * other two only call the superclass.
     */
    public BudgetsCheckTableViewController(Context context) {
        super(context);

        // Striping comes from the cells' own backgrounds, so no divider is drawn and the tap
        // highlight is transparent.
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
        setOnItemClickListener(this);

        reloadData();
    }

    public BudgetsCheckTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BudgetsCheckTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the whole selection with the given budgets. Their elements are copied into the
     * internal list, so later changes to the argument list do not affect it.
     */
    public void checkBudgets(ArrayList<Budget> budgetsToCheck)
    {
        checkedBudgetsArray.clear();
        checkedBudgetsArray.addAll(budgetsToCheck);

        reloadTableData();
    }

    public void setShowSelectAllButton(boolean show)
    {
        showSelectAllButton = show;
        reloadTableData();
    }

    public boolean getShowSelectAllButton()
    {
        return showSelectAllButton;
    }

    /**
     * Returns a fresh list holding the same budget objects, so the caller can change that list
     * without touching the selection.
     */
    public ArrayList<Budget> getCheckedBudgetsArray() {
        ArrayList<Budget> returnArray = new ArrayList<Budget>();
        returnArray.addAll(checkedBudgetsArray);

        return returnArray;
    }

    // All items are selected
    private boolean hasAllItemsSelected(){
        // Compares counts only: 5 budgets and 5 checked entries count as all selected.
        return budgetsArray.size() == checkedBudgetsArray.size();
    }


    private void reloadData()
    {
        budgetsArray.clear();
        // Budgets are ordered on their displayOrder property before being shown.
        List<Budget> sortedAccountsArray = ArrayHelper.sortBudgetArray(ObdeTraManager.sharedManager().getUser().getBudgets(), "displayOrder", true);
        budgetsArray.addAll(sortedAccountsArray);

        reloadTableData();
    }

    public void reloadTableData()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the rows and then updates the select-all label; used after taps change the
     * selection.
     */
    private void reloadEverything()
    {
        reloadTableData();
        refreshSelectAllButton();
    }

    /**
     * Toggles between none and all. When every budget is checked the selection is cleared;
     * otherwise it is replaced by the full budget list, which also drops any duplicates.
     */
    private void tapSelectAllButton()
    {
        if (hasAllItemsSelected())
            checkedBudgetsArray.clear();
        else {
            checkedBudgetsArray.clear();
            checkedBudgetsArray.addAll(budgetsArray);
        }

        reloadEverything();
    }

    private void refreshSelectAllButton()
    {
        // Does nothing until the select-all row has been drawn at least once.
        if (cellFilter != null) {
            if (hasAllItemsSelected()){
                cellFilter.setBtnActionText(getResources().getString(R.string.LBL_DESELECT_ALL),true);
            }
            else{
                cellFilter.setBtnActionText(getResources().getString(R.string.LBL_SELECT_ALL),false);
            }
        }
    }

    @Override
    public void onFilterClicked(int index) {
        tapSelectAllButton();
    }

    @Override
    public void onFilterValueChanged(int fromIndex, int toIndex) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View cell, int index, long id) {
        // Position 0 is the select-all row only while that row is shown.
        if (showSelectAllButton && index == 0)
        {
            tapSelectAllButton();
        }
        else if(cell instanceof BudgetsCheckTableViewCell) {

            BudgetsCheckTableViewCell _cell = (BudgetsCheckTableViewCell)cell;

            // Shifts the list position back past the select-all row; with that row shown, position
            // 3 maps to budget index 2.
            Budget budget = budgetsArray.get(index - (showSelectAllButton ? 1 : 0));

            boolean isChecked = false;
            // Searches the selection by id. The first match is removed; if there is no match, the
            // budget is added.
            int indexBudgetToBeRemoved = -1;
            for (int i = 0; i < checkedBudgetsArray.size(); i++)
            {
                Budget budgetToCheck = checkedBudgetsArray.get(i);
                if (budgetToCheck.getId().longValue() == budget.getId().longValue()) {
                    indexBudgetToBeRemoved = i;
                    isChecked = true;
                    break;
                }
            }

            if (isChecked) {
                checkedBudgetsArray.remove(indexBudgetToBeRemoved);
                // The checkmark is set directly for immediate feedback, then reloadEverything
                // rebinds all rows and the select-all label.
                _cell.showCheckmark(false);
            }
            else {
                checkedBudgetsArray.add(budget);
                _cell.showCheckmark(true);
            }

            reloadEverything();
        }
    }

    private class InnerAdapter extends ArrayAdapter<Account> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // One extra row when the select-all row is shown, so 4 budgets give 5 rows.
            return budgetsArray.size() + (showSelectAllButton ? 1:0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout layout = null;

            if (position == 0 && showSelectAllButton) {

                if (convertView instanceof CellFilterSingleButton) {
                    cellFilter = (CellFilterSingleButton)convertView;
                }

                // A new select-all row is created on each bind of position 0 and becomes
                // cellFilter, with its label set from the current selection.
                CellFilterSingleButton selectAllButton = new CellFilterSingleButton(getContext());
                cellFilter = selectAllButton;

                selectAllButton.setOnCellFiltersListener(BudgetsCheckTableViewController.this);
                if (cellFilter != null) {
                    if (hasAllItemsSelected())
                        cellFilter.setBtnActionText(getResources().getString(R.string.LBL_DESELECT_ALL), true);
                    else
                        cellFilter.setBtnActionText(getResources().getString(R.string.LBL_SELECT_ALL), false);
                }

                layout = selectAllButton;
            }
            else {

                BudgetsCheckTableViewCell cell = null;
                // The recycled view is reused only if it is a budget cell; otherwise a new cell is
                // created.
                if (convertView instanceof BudgetsCheckTableViewCell) {
                    cell = (BudgetsCheckTableViewCell)convertView;
                    layout = cell;
                }

                if (layout == null) {
                    cell = new BudgetsCheckTableViewCell(getContext());
                    layout = cell;
                }

                cell.setTag(""+position);
                Budget budget = budgetsArray.get(position + (showSelectAllButton ? -1 : 0));

                // The list position, not the budget index, drives the stripe, so with the
                // select-all row shown the first budget sits at odd position 1.
                cell.setBudget(budget,position);

                // Checked state is worked out from the selection by id on every bind, because a
                // recycled cell still shows its previous checkmark.
                boolean isChecked = false;
                for (int i = 0; i < checkedBudgetsArray.size(); i++)
                {
                    Budget accountToCheck = checkedBudgetsArray.get(i);
                    if (accountToCheck.getId().longValue() == budget.getId().longValue()) {
                        isChecked = true;
                        break;
                    }
                }

                cell.showCheckmark(isChecked);
            }

            return layout;
        }
    }
}
