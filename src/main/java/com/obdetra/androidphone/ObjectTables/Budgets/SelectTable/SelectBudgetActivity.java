/*
 * Modal screen that hosts a BudgetsTableViewController and returns the budget the user taps to the
 * calling activity. The caller may pass "selectedBudget", a budget name to pre-check, and
 * "lblTitle", which replaces the title. A tap finishes with RESULT_OK and the Budget under
 * "budgetSelected". The back button closes the screen without setting a result.
 */
package com.obdetra.androidphone.ObjectTables.Budgets.SelectTable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;

public class SelectBudgetActivity extends ModalActivity implements View.OnClickListener, BudgetsTableViewController.OnBudgetsTableViewControllerListener {

    private Button btnBack;
    private Button btnDone;
    private RelativeLayout viewContent;
    private BudgetsTableViewController budgetsTableViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // to create his own ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The title-feature request above has to come before setContentView, or the framework
        // rejects it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modal_template);

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.LBL_BUDGETS);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnDone = (Button)findViewById(R.id.btnDone);
        // Choosing happens on tap, so Done is hidden; INVISIBLE keeps its space in the header
        // layout.
        btnDone.setVisibility(View.INVISIBLE);
        viewContent = (RelativeLayout)findViewById(R.id.viewContent);

        budgetsTableViewController = new BudgetsTableViewController(SelectBudgetActivity.this);
        budgetsTableViewController.setOnBudgetsTableViewControllerListener(this);
        viewContent.addView(budgetsTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        // get incoming parameters, and configure the view according to them
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("selectedBudget")) {
                // The extra is a budget name, which the table compares against each budget's
                // getName().
                budgetsTableViewController.setSelectedBudget(bundle.getString("selectedBudget"));
            }

            // Rebinds the rows so the pre-checked budget shows its checkmark; this is reached only
            // when the intent has extras.
            budgetsTableViewController.reloadTableData();

            if (bundle.containsKey("lblTitle")) { lblTitle.setText(bundle.getString("lblTitle")); }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void budgetDidSelected(Budget budget) {
        // return the selected Budget returning the object
        Intent returnIntent = new Intent();
        returnIntent.putExtra("budgetSelected", budget);
        setResult(RESULT_OK, returnIntent);
        // setResult runs first so that closing through the back path hands RESULT_OK and the
        // budget to the caller.
        super.onBackPressed();
    }
}
