/*
 * Hosts the budgets list screen: a side-bar table fills a full-size container, and a top-bar
 * button switches the table's edit state on and off. A tap on a row opens the budget editor in
 * edit state. Otherwise it stores the budget as the user's selected one, saves, and opens that
 * budget's transactions screen. The table is reloaded on resume, after each edit toggle, after an
 * edited budget is saved and after a deletion, and the edit button is disabled whenever the table
 * reports no budgets, leaving edit state first. On destroy the table and its cells are removed
 * from the manager's observers.
 */
package com.obdetra.androidphone.CreateEdit.Budgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Budgets.BudgetsTable.SideBarBudgetsTableViewController;
import com.obdetra.androidphone.CreateEdit.Budgets.Create.CreateBudgetActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Budgets.BudgetTransactionsContentViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class BudgetsMainPageActivity extends ProtectedActivity implements
        View.OnClickListener,
        SideBarBudgetsTableViewController.SideBarBudgetsTableViewControllerListener
{

    /**
     * Request code for the budget editor; only results under this code are handled here, and all
     * others go to the superclass.
     */
    private static final int ACTIVITY_RESULT_CREATE_EDIT_BUDGET = 455;
    /**
     * Request code for the transactions screen; its results fall through to
     * super.onActivityResult.
     */
    private static final int ACTIVITY_RESULT_CREATE_EDIT_TRANSACTION = 456;
    private Button btnEdit;
    private RelativeLayout viewTemplate;
    private SideBarBudgetsTableViewController sideBarBudgetsTableViewController;


    /* Init stuff. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_budgets_main_activity);

        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(this);

        viewTemplate = (RelativeLayout) findViewById(R.id.viewTemplate);

        sideBarBudgetsTableViewController = new SideBarBudgetsTableViewController(this);
        sideBarBudgetsTableViewController.setOnSideBarBudgetsTableViewControllerListener(this);
        
        // The table is added in code and fills the template container with MATCH_PARENT in both
        // directions.
        viewTemplate.addView(sideBarBudgetsTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The reload comes first so that the budget count below reflects data changed on other
        // screens.
        sideBarBudgetsTableViewController.reloadTableData();

        if (sideBarBudgetsTableViewController.getNumberOfBudgets() == 0)
        {
            btnEdit.setEnabled(false);
            boolean isInEditState = sideBarBudgetsTableViewController.isInEditState();
            if (isInEditState)
            {
                // With no budgets left, edit state is switched off through tapEdit, which also
                // resets the button image and schedules a reload.
                tapEdit();
            }
        }
        else
        {
            btnEdit.setEnabled(true);
        }
    }
    

    @Override
    public void onClick(View v)
    {
        if (v == btnEdit)
        {
            tapEdit();
        }
    }


    public void tapEdit()
    {
        boolean isInEditState = sideBarBudgetsTableViewController.isInEditState();
        // Toggles the state, so two calls return the table to where it started.
        sideBarBudgetsTableViewController.setInEditState(!isInEditState);

        // The reload runs 200 ms later on the table's message queue rather than at once.
        sideBarBudgetsTableViewController.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                sideBarBudgetsTableViewController.reloadTableData();
            }
        }, 200);


        // The state is read back after the toggle: the button shows the Done image while editing
        // and the Edit image otherwise.
        if (sideBarBudgetsTableViewController.isInEditState())
        {
            btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_done_01);
        }
        else
        {
            btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_edit_01);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode,
                                    final Intent data)
    {
        if (requestCode == ACTIVITY_RESULT_CREATE_EDIT_BUDGET)
        {
            // Edit budget - reset edit state of list

            if (resultCode == Activity.RESULT_OK)
            {
                // A saved budget ends edit state; any result other than RESULT_OK leaves the edit
                // state as it is.
                boolean isInEditState = sideBarBudgetsTableViewController.isInEditState();
                if (isInEditState)
                {
                    sideBarBudgetsTableViewController.setInEditState(false);
                    // The reload is queued on the table and runs after this callback returns.
                    sideBarBudgetsTableViewController.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            sideBarBudgetsTableViewController.reloadTableData();
                        }
                    });

                    btnEdit.setBackgroundResource(R.drawable.bgd_btn_top_bar_button_edit_01);
                }
            }
        }
        else
        {
            super
                    .onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void budgetDidSelectedFromSideBar(Budget budget)
    {

        boolean isInEditState = sideBarBudgetsTableViewController.isInEditState();

        if (isInEditState)
        {

            // In edit state the tapped budget goes to the editor under isEditMode and
            // budgetToEdit, and the result comes back under the budget request code.
            Intent intent = new Intent(BudgetsMainPageActivity.this, CreateBudgetActivity.class);
            intent.putExtra("isEditMode", true);
            intent.putExtra("budgetToEdit", budget);
            startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_BUDGET);

        }
        else
        {

            // Outside edit state the selection is written to the user's app settings and saved
            // before the transactions screen opens.
            AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
            appSettings.setSelectBudget(budget);
            ObdeTraManager.sharedManager().updateEntity(appSettings);

            ObdeTraManager.sharedManager().saveData();

            Intent intent = new Intent(this,
                    BudgetTransactionsContentViewActivity.class);
            intent.putExtra("budget", budget);
            startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_TRANSACTION);

        }

    }


    @Override
    public void newBudgetButtonPressedFromSideBar()
    {
        int budgetCount = ObdeTraManager.sharedManager().getUser().getBudgetsCount();

        // At 999 or more budgets only an alert is shown and the editor is not opened.
        if (budgetCount >= 999)
        {
            new AlertDialog.Builder(BudgetsMainPageActivity.this)
                    .setMessage(R.string.ALERT_BUDGETS_LIMIT)
                    .setNegativeButton(R.string.BTN_OK, null)
                    .show();
        }
        else
        {
            // Opened without the isEditMode and budgetToEdit extras that the edit path sends.
            Intent intent = new Intent(BudgetsMainPageActivity.this, CreateBudgetActivity.class);
            startActivityForResult(intent, ACTIVITY_RESULT_CREATE_EDIT_BUDGET);
        }
    }


    @Override
    public void budgetGotDeletedFromSidebar()
    {
        // Called after a row is removed; the remaining count decides whether the edit button stays
        // usable.
        if (sideBarBudgetsTableViewController.getNumberOfBudgets() == 0)
        {
            btnEdit.setEnabled(false);
            boolean isInEditState = sideBarBudgetsTableViewController.isInEditState();
            if (isInEditState)
            {
                // tapEdit leaves edit state and schedules its own reload, so this branch needs no
                // separate one.
                tapEdit();
            }
            else
            {
                // Outside edit state the table is reloaded 100 ms later.
                sideBarBudgetsTableViewController.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        sideBarBudgetsTableViewController.reloadTableData();
                    }
                }, 100);
            }
        }
        else
        {
            btnEdit.setEnabled(true);
        }
    }


	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Cells observe the manager from their constructor, so each cell, shown or kept by the list
		// for reuse, and the table itself are unregistered. Notifications then stop reaching views
		// of the destroyed activity.
		List<View> cells = new ArrayList<View>();
		sideBarBudgetsTableViewController.reclaimViews(cells);
		for (int i=0 ; i < cells.size(); i++)
		{
			ObdeTraManager.removeObserver(cells.get(i));
		}
		
		ObdeTraManager.removeObserver(sideBarBudgetsTableViewController);
	}

	@Override
	public void onBackPressed() 
	{
		// passwordScreenVisible comes from ProtectedActivity; while it is true, Back does nothing.
		if (!passwordScreenVisible)
			super.onBackPressed();
	}
}
