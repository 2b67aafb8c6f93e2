/*
 * One row of the budgets side bar, showing a budget's name, its opening balance with currency
 * sign, and a progress bar of expenses against balance. Rows alternate between two backgrounds by
 * their row index. Edit state shows a remove icon, whose tap sends a delete request with that
 * index to the OnEditActionListener, and a drag handle. The Context constructor registers the cell
 * with the manager for user, data, budget, transaction and currency notifications, and each one is
 * handled on the UI thread by rebinding, clearing or refreshing the row.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.BudgetsTable;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

public class SideBarBudgetsTableViewCell extends RelativeLayout implements
        NotificationObserver, View.OnClickListener
{

    /**
     * Receives delete requests from the remove icon; while it is null, the tap does nothing.
     */
    private OnEditActionListener mOnEditActionListener;

    /**
     * Row position set by setBudget; it picks the background and is the index sent with a delete
     * request.
     */
    private int cellRowIndex = 0;
    private Budget budget;

    private TextView budgetNameLabel;
    private TextView budgetBalanceLabel;
    private ProgressBar budgetProgressView;
    
    private RelativeLayout parentView;
    private boolean isInEditState = false;

    private ImageView click_remove;
    private ImageView drag_handle;

    public SideBarBudgetsTableViewCell(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is attached to this cell as its root, so the returned view is the cell itself
        // and the lookups below search its children.
        View inflatedView = inflater.inflate(R.layout.cell_sidebar_budgets, this, true);

        budgetNameLabel = (TextView) inflatedView.findViewById(R.id.budgetNameLabel);
        budgetBalanceLabel = (TextView) inflatedView.findViewById(R.id.budgetBalanceLabel);
        budgetProgressView = (ProgressBar) inflatedView.findViewById(R.id.budgetProgressView);
        budgetProgressView.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.drawable_progressbar));

        parentView = (RelativeLayout) inflatedView.findViewById(R.id.parentView);

        click_remove = (ImageView) inflatedView.findViewById(R.id.click_remove);
        drag_handle = (ImageView) inflatedView.findViewById(R.id.drag_handle);

        click_remove.setOnClickListener(this);

        // Apply custom font to all entries. 
        if (!isInEditMode())
        {
            GraphicsHelper.applyCustomFont(context, this);
        }
        
        // The cell never unregisters itself, so whoever discards it must call
        // ObdeTraManager.removeObserver for it.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
    }


    public SideBarBudgetsTableViewCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    
    public SideBarBudgetsTableViewCell(Context context, AttributeSet attrs,
                                       int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * A null budget clears the name, balance and progress. The row background is always
     * reapplied.
     */
    public void setBudget(Budget newBudget, int cellRowIndex)
    {
        this.budget = newBudget;
        this.cellRowIndex = cellRowIndex;

        if (budget != null)
        {
            budgetNameLabel.setText(budget.getName());

            final String balanceStr;

            // The label shows the opening balance formatted in the budget's own currency, followed
            // by that currency's sign.
            balanceStr = NumberFormatHelper.formatSideBarBalance(budget.getOpeningBalance(), budget.getCurrencyName());

            budgetBalanceLabel.setText(String.format("%s %s", balanceStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(budget.getCurrencyName())));


            // This also rewrites the same balance label, then sets the progress.
            updateBudgetProgressBar();
        }
        else
        {
            budgetNameLabel.setText("");
            budgetBalanceLabel.setText("");
            budgetProgressView.setProgress(0);
        }

        // Runs in both branches, so a reused row always gets the background for its new index.
        setBackgroundForCell();
    }


    public void setOnEditActionListener(
            OnEditActionListener listener)
    {
        mOnEditActionListener = listener;
    }


    public void setInEditState(boolean isInEditState)
    {
        this.isInEditState = isInEditState;
        // Only the visibility of the remove icon and drag handle changes; the bound budget is
        // untouched.
        updateEditState();
    }



    public boolean isInEditState()
    {
        return isInEditState;

    }


    private void updateEditState()
    {
        if (isInEditState())
        {
            click_remove.setVisibility(View.VISIBLE);
            drag_handle.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE rather than INVISIBLE, so the hidden icons take no room outside edit state.
            click_remove.setVisibility(View.GONE);
            drag_handle.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v)
    {
        if (v == click_remove)
        {
            if (mOnEditActionListener != null)
            {
                // Only the row index is sent; the listener decides what is deleted.
                mOnEditActionListener.commitEdit(OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete, cellRowIndex);
            }
        }
    }

    private void updateBudgetProgressBar()
    {
        if (budget != null)
        {
            double budgetExpenses = Double.valueOf(ObdeTraManager.sharedManager().budgetExpenses(budget));
            // Truncated percentage used: expenses of 30 against a balance of 120 give 25, and
            // overspending gives values above 100. A zero balance makes the double quotient
            // infinite, which casts to Integer.MAX_VALUE, or NaN when expenses are also zero,
            // which casts to 0.
            int progressValue = (int) (100.f * budgetExpenses / budget.getBalance());
            budgetProgressView.setProgress(progressValue);

            final String balanceStr;

            balanceStr = NumberFormatHelper.formatSideBarBalance(budget.getOpeningBalance(), budget.getCurrencyName());

            budgetBalanceLabel.setText(String.format("%s %s", balanceStr, ObdeTraManager.sharedManager().getSignFromCurrencyCode(budget.getCurrencyName())));
        }
    }

    private void setBackgroundForCell()
    {
        // Even rows get alternative1 and odd rows get alternative2, so rows 0 and 2 share one look
        // and row 3 has the other.
        if (cellRowIndex % 2 == 0)
        {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else
        {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }



    /* MWM notifications. */

    @Override
    public void notifDetected(final String notificationName,
                              final Object notifObject, Object userInfo)
    {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // All handling is posted with runOnUiThread, so views are changed only on the UI
                // thread; the context must be an Activity for that cast.
                if (notificationName.equals("MWM_EVENT_USER_SWITCHED"))
                {
                    onUserSwitched();
                }
                else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED"))
                {
                    onDataDeleted();
                }
                else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED"))
                {
                    onBudgetDeleted(notifObject);
                }
                else if (notificationName
                         .equals("MWM_EVENT_TRANSACTION_CREATED"))
                {
                    // Creating, changing or deleting a transaction and starting a new budget
                    // period all just recompute the progress and the balance label.
                    onBudgetBallanceChanged();
                }
                else if (notificationName
                        .equals("MWM_EVENT_TRANSACTION_CHANGED"))
                {
                    onBudgetBallanceChanged();
                }
                else if (notificationName
                        .equals("MWM_EVENT_TRANSACTION_DELETED"))
                {
                    onBudgetBallanceChanged();
                }
                else if (notificationName
                        .equals("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED"))
                {
                    onBudgetBallanceChanged();
                }
                else if (notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED"))
                {
                    // A change in how currency signs are shown rewrites the balance label, which
                    // includes the sign.
                    updateBudgetProgressBar();
                }
            }
        });

    }


    private void onUserSwitched()
    {
        // The row is rebound to the new user's selected budget from app settings, which may differ
        // from the budget it showed; the row index is kept.
        Budget _budget = ObdeTraManager.sharedManager().getUser().getAppSettings().getSelectBudget();
        setBudget(_budget, this.cellRowIndex);
    }


    private void onDataDeleted()
    {
        // When all data is gone the row is cleared but keeps its index and background.
        setBudget(null, this.cellRowIndex);
    }


    private void onBudgetDeleted(Object notification)
    {
        // The notification object is cast to the deleted Budget, and only a row showing that same
        // budget is cleared.
        Budget _budget = (Budget) notification;

        if (_budget != null && budget != null)
        {
            // The ids are compared as primitive long values rather than as boxed objects, so equal
            // ids always match.
            if (_budget.getId().longValue() == budget.getId().longValue())
            {
                setBudget(null, this.cellRowIndex);
            }
        }
    }


    private void onBudgetBallanceChanged()
    {
        updateBudgetProgressBar();
    }


}
