/*
 * Lets the user pick an entry from a list of string history items or confirm typed text, and
 * returns the choice to the launching activity. onCreate wires the buttons and search field and
 * adds a StringHistoryItemsTableView below the search bar. It then posts a runnable that loads the
 * "historyItems", "typeInDescTypeFeature" and "filterString" extras. Every edit of the search
 * field runs setFilterString, which filters the full list case-insensitively and hands the subset
 * and search text to the table. The done button, a picked item and the typed-in row each set
 * RESULT_OK and close; back closes without a result.
 */
package com.obdetra.androidphone.ObjectTables.History;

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
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringHistoryItemsActivity extends ModalActivity implements OnClickListener, TextWatcher, StringHistoryItemsTableView.OnStringHistoryItemsTableViewListener {
    private Button btnBack;
    private Button btnDone;
    private EditText txtSearch;
    private StringHistoryItemsTableView stringHistoryItemsTableView;
    private View btnDelete;

    /**
     * Full unfiltered list; every filter pass starts from it, while the table only holds the
     * current subset.
     */
    private List<StringHistoryItem> stringHistoryItemsArray = new ArrayList<>();
    private String filterString;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_modal_with_search);

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        txtSearch = (EditText)findViewById(R.id.txtSearchTxt);
        TextWatcher textFilterListener = this;
        txtSearch.addTextChangedListener(textFilterListener);

        btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        // The clear button starts hidden and is shown only while the filter is non-empty.
        btnDelete.setVisibility(View.INVISIBLE);

        final Bundle b = getIntent().getExtras();

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        lblTitle.setText(b.getString("lblTitle"));

        RelativeLayout viewContent = (RelativeLayout)findViewById(R.id.viewContent);

        stringHistoryItemsTableView = new StringHistoryItemsTableView(this);
        stringHistoryItemsTableView.setOnStringHistoryItemsTableViewListener(this);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, R.id.viewSearch);
        viewContent.addView(stringHistoryItemsTableView, lp);

        // Posted so it runs after onCreate returns. The flag is set first, then the items are
        // copied in before setFilterString, which filters from that copy.
        stringHistoryItemsTableView.post(new Runnable() {

            @SuppressWarnings("unchecked")
            public void run () {
                stringHistoryItemsTableView.setTypeInDescTypeFeature(b.getBoolean("typeInDescTypeFeature", false));

                ArrayList<StringHistoryItem> itemsArray = (ArrayList<StringHistoryItem>)b.getSerializable("historyItems");
                setHistoryArray(itemsArray);
                setFilterString(b.getString("filterString"));

                String filterString = b.getString("filterString");
                // The "filterString" extra must be present, as its length is read next; setText
                // also fires afterTextChanged, which runs setFilterString again with the same
                // text, and the cursor is then placed at the end.
                txtSearch.setText(filterString);
                txtSearch.setSelection(filterString.length());
            }
        });

    }

    /**
     * @param _itemsArray
     */
    private void setHistoryArray (ArrayList<StringHistoryItem> _itemsArray) {
        // Keeps its own copy of the items and shows all of them in the table until a filter is
        // applied.
        stringHistoryItemsArray.clear();
        stringHistoryItemsArray.addAll(_itemsArray);

        stringHistoryItemsTableView.setHistoryItems(_itemsArray);
    }

    /**
     * @param _filterString
     */
    private void setFilterString (String _filterString) {
        filterString = _filterString;

        if (filterString != null && filterString.length() > 0) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.INVISIBLE);
        }

        // Both sides are upper-cased in the default locale, so matching ignores case: filter "gas"
        // keeps "Gas station" and "Vegas". An empty filter keeps every item.
        String filterStr = filterString.toUpperCase(Locale.getDefault());
        List<StringHistoryItem> filteredItems = new ArrayList<>();
        if (filterString.length() > 0) {
            String itemStr;

            for (StringHistoryItem item : stringHistoryItemsArray) {
                itemStr = item.getString().toUpperCase(Locale.getDefault());

                if (itemStr.contains(filterStr)) {
                    filteredItems.add(item);
                }
            }
        } else {
            filteredItems.addAll(stringHistoryItemsArray);
        }

        // set
        stringHistoryItemsTableView.setTheSearchString(filterString);
        stringHistoryItemsTableView.setHistoryItems(filteredItems);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged (Editable s) {
        // Runs after every edit, including text set from code.
        setFilterString(s.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged (CharSequence s, int start, int count, int after) {

    }

    /*
     * (non-Javadoc)
     *
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged (CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick (View v) {
        if (v == btnBack) {
            // Closes without setResult, so the caller receives RESULT_CANCELED.
            super.onBackPressed();
        } else if (v == btnDone) {
            tapDone();
        } else if (v == btnDelete) {
            // Clearing the field fires afterTextChanged, which resets the filter and shows every
            // item again.
            btnDelete.setVisibility(View.INVISIBLE);
            txtSearch.setText("");
        }
    }

    private void tapDone () {
        // The soft keyboard is hidden before the screen closes, as in both listener callbacks
        // below.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // Returns the typed text without surrounding spaces, so "  Fuel " comes back as "Fuel".
        returnIntent.putExtra("newValue", txtSearch.getText().toString().trim());
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onDidSelectStringHistoryItem (StringHistoryItemsTableView controller, StringHistoryItem item) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // A picked item is returned under "item", not "newValue", so the caller can tell a chosen
        // entry from new text.
        returnIntent.putExtra("item", item);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    public void onDidWriteNewString (StringHistoryItemsTableView controller, String valueObject) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        Intent returnIntent = new Intent();
        // The table passes its raw search string; it is trimmed here like the done button's text.
        returnIntent.putExtra("newValue", valueObject.trim());
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
    
}
