/*
 * Modal screen that hosts the budget check list with its select-all row turned on and seeds the
 * selection from the "checkedBudgetsArray" intent extra. Done returns the checked budgets under
 * the same key with RESULT_OK; Back closes without setting a result.
 */
package com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable;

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
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;

public class CheckBudgetsActivity extends ModalActivity implements View.OnClickListener{

    private RelativeLayout viewContent;

    private Button btnBack;
    private Button btnDone;

    private BudgetsCheckTableViewController budgetsCheckTableViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modal_template);

        viewContent = (RelativeLayout)findViewById(R.id.viewContent);

        budgetsCheckTableViewController = new BudgetsCheckTableViewController(this);
        budgetsCheckTableViewController.setShowSelectAllButton(true);
        viewContent.addView(budgetsCheckTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // If the intent has no extras, getExtras returns null and the resulting exception is
        // caught and logged, leaving nothing checked; a missing key also leaves nothing checked.
        try {
            Bundle b = getIntent().getExtras();
            if (b.containsKey("checkedBudgetsArray"))
            {
                // The extra is read back as a serialized ArrayList, matching how Done writes it.
                ArrayList<Budget> budgets = (ArrayList<Budget>)b.getSerializable("checkedBudgetsArray");
                budgetsCheckTableViewController.checkBudgets(budgets);
            }

        }
        catch (Exception e){
            Log.e("SelectBudgetActivity","bundle exception: " + e.getMessage());
        }

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.LBL_BUDGETS);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on each resume; the budget list itself is loaded only when the
        // controller is built.
        budgetsCheckTableViewController.reloadTableData();
    }

    @Override
    public void onClick(View v) {
        if(v == btnBack){
            super.onBackPressed();
        }
        else if(v == btnDone){
            Intent returnIntent = new Intent();
            // The returned list is a copy of the selection, sent through the Serializable putExtra
            // overload.
            returnIntent.putExtra("checkedBudgetsArray", budgetsCheckTableViewController.getCheckedBudgetsArray());
            setResult(RESULT_OK,returnIntent);
            super.onBackPressed();
        }
    }
}
