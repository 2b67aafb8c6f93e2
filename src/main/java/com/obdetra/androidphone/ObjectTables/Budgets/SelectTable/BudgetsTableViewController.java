/*
 * Shows the current user's budgets as a scrollable list and reports a tapped budget to a
 * registered listener. The budgets are loaded once, at construction, from ObdeTraManager's shared
 * user. Each row is a BudgetsCheckTableViewCell whose checkmark is shown when that budget's name
 * equals the name given to setSelectedBudget. getView reads that name only when a row is bound, so
 * callers must call reloadTableData after changing it for the visible rows to update.
 */
package com.obdetra.androidphone.ObjectTables.Budgets.SelectTable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable.BudgetsCheckTableViewCell;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class BudgetsTableViewController extends ListView implements AdapterView.OnItemClickListener {

    /**
     * Holds the rows in display order and is filled only in commonInit. The adapter and
     * onItemClick both read this list, so a row position is also an index into it.
     */
    private List<Budget> budgetsArray = new ArrayList<Budget>();

    /**
     * Holds a budget name, not a Budget object, and is compared with each budget's getName().
     * While it is null, no row is checked, because String.equals(null) is false.
     */
    private String selectedBudget;
    private InnerAdapter adapter;
    /**
     * Optional; while it is null, taps on rows are ignored.
     */
    private OnBudgetsTableViewControllerListener mOnBudgetsTableViewControllerListener;

    public BudgetsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    public BudgetsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public BudgetsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * All three constructors call this to style the list, attach the swipe-back gesture, load the
     * budgets and wire up the adapter and click handler.
     */
    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        // enable fling and side-to-side swipe to return to previous screen
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        // The user's budgets are read only here, so budgets added or removed later do not appear
        // in this view.
        List<Budget> _budgetsArray = ObdeTraManager.sharedManager().getUser().getBudgets();

        List<Budget> orderedBudgetsArray = new ArrayList<Budget>();
        // Row order is whatever ArrayHelper.sortBudgetArray returns for the "displayOrder" key
        // with true.
        orderedBudgetsArray.addAll(ArrayHelper.sortBudgetArray(_budgetsArray, "displayOrder", true));

        budgetsArray.addAll(orderedBudgetsArray);

        // Resource ids of 0 are passed because getView builds its own cells and getCount reads
        // budgetsArray, so ArrayAdapter's own list and layout are never used.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);

        setOnItemClickListener(this);
    }

    public void setSelectedBudget(String _budget) {
        selectedBudget = _budget;
    }

    /**
     * Only rebinds the existing rows, for example after setSelectedBudget; it does not re-read the
     * user's budgets.
     */
    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    public void setOnBudgetsTableViewControllerListener(OnBudgetsTableViewControllerListener listener) {
        mOnBudgetsTableViewControllerListener = listener;
    }

    public interface OnBudgetsTableViewControllerListener {
        public void budgetDidSelected(Budget budget);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes budgetsArray directly, because getCount and getView are backed by
        // the same list.
        if (mOnBudgetsTableViewControllerListener != null) { mOnBudgetsTableViewControllerListener.budgetDidSelected(budgetsArray.get(position)); }
    }

    private class InnerAdapter extends ArrayAdapter<Account> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return budgetsArray.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BudgetsCheckTableViewCell cell = null;

            // A recycled view is reused only if it is already a BudgetsCheckTableViewCell; a null
            // or other view gets a new cell.
            if (convertView instanceof BudgetsCheckTableViewCell)
                cell = (BudgetsCheckTableViewCell) convertView;

            if (cell == null)
                cell = new BudgetsCheckTableViewCell(getContext());

            cell.setTag(position);

            Budget budget = budgetsArray.get(position);

            cell.setBudget(budget, position);
            // Matching is by exact, case-sensitive name. For example, with selectedBudget "Food",
            // every budget named exactly "Food" is checked, and a budget named "food" is not.
            boolean isChecked = budget.getName().equals(selectedBudget);
            cell.showCheckmark(isChecked);

            return cell;
        }
    }
}
