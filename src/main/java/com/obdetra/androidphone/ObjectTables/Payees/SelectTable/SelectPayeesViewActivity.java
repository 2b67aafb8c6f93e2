/*
 * Shows a modal list of payees the caller supplies or fetches from the current user, narrows it as
 * the user types in the search field, and returns one choice to the caller. onCreate reads the
 * intent extras, loads the full list into payeesArray, applies any starting filter text and then
 * reloads the table controller. Each keystroke runs setFilterString, which rebuilds the visible
 * subset from payeesArray. Picking a payee, picking an optional value, writing a new string or
 * tapping Done each hide the keyboard, set RESULT_OK with one extra and close the screen.
 */
package com.obdetra.androidphone.ObjectTables.Payees.SelectTable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.PayeesSelectTableViewController.OnPayeesSelectTableViewListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectPayeesViewActivity extends ModalActivity implements OnClickListener, TextWatcher, OnPayeesSelectTableViewListener {

    public final static int ACTIVITY_RESULT_PICK_PAYEE = 543;

    private Button btnDone, btnBack;
    private View btnDelete;
    private EditText txtSearch;

    /**
     * Table view embedded in the content area; it renders the rows and reports the user's choice
     * back through the listener callbacks below.
     */
    private PayeesSelectTableViewController payeesTableViewController;

    /**
     * Current search text; an empty string means no filtering.
     */
    private String filterString = "";
    /**
     * Master list of every payee loaded for this screen; filtering always starts from this list,
     * so clearing the search restores every row.
     */
    private List<Payee> payeesArray = new ArrayList<Payee>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_modal_with_search);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        txtSearch = (EditText) findViewById(R.id.txtSearchTxt);
        // The watcher is registered before any starting filter text is applied, so the setText
        // call further down also passes through afterTextChanged.
        txtSearch.addTextChangedListener(this);

        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        // The clear button starts hidden and is shown only while the search text is non-empty.
        btnDelete.setVisibility(View.INVISIBLE);

        Bundle b = getIntent().getExtras();

        TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(b.getString("lblTitle"));

        RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        payeesTableViewController = new PayeesSelectTableViewController(this);
        payeesTableViewController.setOnPayeesSelectTableViewListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.viewSearch);
        // Fills the content area below the search bar.
        viewContent.addView((View) payeesTableViewController, lp);

        if (b.containsKey("typeInPayeeTypeFeature")) {
            payeesTableViewController.setTypeInPayeeTypeFeature(b.getBoolean("typeInPayeeTypeFeature", false));
        }

        // Payees are loaded before any filter string is applied, so the starting filter has a list
        // to narrow.
        if (b.containsKey("payeeItems")) {
            ArrayList<Payee> items = (ArrayList<Payee>) b.getSerializable("payeeItems");

            setPayees(items);
        }

        // If payeeItems was also supplied, this list from the current user replaces it, because
        // setPayees clears payeesArray first.
        if (b.getBoolean("autoFetchSortedArray", false)) {

            User user = ObdeTraManager.sharedManager().getUser();

            List<Payee> list = user.payeesSortedArray();
            setPayees(list);
        }

        if (b.containsKey("filterString")) {
            setFilterString(b.getString("filterString"));
            
            String filterString = b.getString("filterString");
            // setText fires afterTextChanged, which applies the same filter a second time and
            // keeps the field and the list in step.
            txtSearch.setText(filterString);
            // Places the cursor at the end of the prefilled text so that typing extends it.
            txtSearch.setSelection(filterString.length());
        }

        if (b.containsKey("optionalValues") && b.containsKey("optionalLabels")) {
            boolean containsValues = b.containsKey("optionalValues");
            boolean containsLabels = b.containsKey("optionalLabels");

            if (containsValues && containsLabels) {
                ArrayList<Integer> values = new ArrayList<Integer>();
                values = (ArrayList<Integer>) b.getSerializable("optionalValues");

                ArrayList<String> labels = new ArrayList<String>();
                labels = (ArrayList<String>) b.getSerializable("optionalLabels");

                payeesTableViewController.setOptionalValues(values, labels);
            }
        }

        // Runs once, after every extra has configured the controller.
        payeesTableViewController.reloadTableData();
    }

    /**
     * Replaces the master list and shows it without any filter; setFilterString is what narrows it
     * afterward.
     */
    private void setPayees(List<Payee> _payeesArray) {

        payeesArray.clear();
        payeesArray.addAll(_payeesArray);

        payeesTableViewController.setPayees(_payeesArray);
    }

    private void setFilterString(String _filterString) {

        filterString = _filterString;

        if (filterString != null && filterString.length() > 0) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.INVISIBLE);
        }

        // Matching ignores case because both sides are upper-cased with the default locale: with
        // the filter "co", the payee "Coffee Shop" becomes "COFFEE SHOP", which contains "CO", so
        // it is kept.
        String filterStr = filterString.toUpperCase(Locale.getDefault());

        List<Payee> filteredItems = new ArrayList<Payee>();

        if (filterString.length() > 0) {
            for (Payee item : payeesArray) {
                String itemStr = item.getName().toUpperCase(Locale.getDefault());
                if (itemStr.contains(filterStr)) {
                    filteredItems.add(item);
                }
            }
        } else {
            filteredItems.addAll(payeesArray);
        }

        // The search string is passed along with the filtered rows, so the controller can show the
        // typed text alongside the results.
        payeesTableViewController.setTheSearchString(filterString);
        payeesTableViewController.setPayees(filteredItems);
    }

    /*
     * Txt field methods
     */

    @Override
    public void afterTextChanged(Editable s) {

        // All filtering happens here, once each edit is done; the other two watcher callbacks are
        // left empty.
        setFilterString(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /*
     * Button Clicked
     */
    @Override
    public void onClick(View v) {

        if (v == btnBack) {
            // No result is set on this path, so the caller receives Android's default
            // RESULT_CANCELED.
            super.onBackPressed();
        } else if (v == btnDone) {
            tapDone();
        } else if (v == btnDelete) {
            btnDelete.setVisibility(View.INVISIBLE);
            // Clearing the text fires afterTextChanged with an empty string, which restores the
            // full list.
            txtSearch.setText("");
        }
    }

    /**
     * Returns the raw search text as a new value under the same "newValue" key as
     * didWriteNewString, so the caller can handle both paths the same way.
     */
    private void tapDone() {

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // Leading and trailing spaces are trimmed, so a text of only spaces comes back as an empty
        // string.
        returnIntent.putExtra("newValue", txtSearch.getText().toString().trim());
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void didSelectPayee(PayeesSelectTableViewController payeesTableViewController, Payee item) {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // The selected Payee goes back under the "payee" key; only one result key is set on each
        // close, so the caller can branch on which key is present.
        returnIntent.putExtra("payee", item);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void didSelectOptionValue(PayeesSelectTableViewController payeesTableViewController, Integer valueObject) {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // Returns the Integer chosen from the optional values passed in through optionalValues.
        returnIntent.putExtra("optionValue", valueObject);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void didWriteNewString(PayeesSelectTableViewController payeesTableViewController, String valueObject) {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // Trimmed like the typed text in tapDone, and returned under the same key.
        returnIntent.putExtra("newValue", valueObject.trim());
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
}
