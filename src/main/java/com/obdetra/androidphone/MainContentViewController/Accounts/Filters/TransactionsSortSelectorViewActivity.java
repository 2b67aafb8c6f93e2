/*
 * Hosts a TransactionsSortSelectorViewController inside the modal template and seeds its title,
 * sort field and sort direction from the launching intent's extras. Leaving by the back button or
 * by choosing a sort field ends with a RESULT_OK intent that carries sortAsc. The back-press and
 * field-selection paths also carry sortField.
 */
package com.obdetra.androidphone.MainContentViewController.Accounts.Filters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;

public class TransactionsSortSelectorViewActivity extends ModalActivity implements View.OnClickListener, TransactionsSortSelectorViewController.OnTransactionsSortSelectorViewControllerListener{

    private Button btnBack;
    private RelativeLayout viewContent;
    private TransactionsSortSelectorViewController transactionsSortSelectorViewController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal_template);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        viewContent = (RelativeLayout)findViewById(R.id.viewContent);

        transactionsSortSelectorViewController = new TransactionsSortSelectorViewController(this);
        transactionsSortSelectorViewController.setOnTransactionsSortSelectorViewControllerListener(this);

        viewContent.addView(transactionsSortSelectorViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // A selection is applied by leaving the screen, so the template's done button is hidden.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

        // Each key is applied only when present, so the selector keeps its own defaults for any
        // missing key.
        final Bundle bundle = getIntent().getExtras();

        if(bundle.containsKey("lblTitle")){
            TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
            lblTitle.setText(bundle.getString("lblTitle"));
        }
        if(bundle.containsKey("sortField")){
            transactionsSortSelectorViewController.setSortField(bundle.getString("sortField"));
        }
        if(bundle.containsKey("sortAsc")){
            transactionsSortSelectorViewController.setSortAsc(bundle.getBoolean("sortAsc"));
        }
    }

    public void onClick(View v){
        if(v == btnBack){
            Intent intent = new Intent();
            intent.putExtra("sortAsc", transactionsSortSelectorViewController.getSortAsc());
            setResult(RESULT_OK, intent);
            // Calling super skips this class's onBackPressed, so the result set here holds sortAsc
            // but no sortField.
            super.onBackPressed();
        }
    }

    @Override
    public void sortOrderDidSelected(final boolean isAscending){

    }

    @Override
    public void sortFieldNameDidSelected(final String fieldName){
        // Choosing a field closes the screen at once through onBackPressed, which reports both the
        // field and the direction.
        onBackPressed();
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        intent.putExtra("sortAsc", transactionsSortSelectorViewController.getSortAsc());
        intent.putExtra("sortField", transactionsSortSelectorViewController.getSortFieldName());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

}
