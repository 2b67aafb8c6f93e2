/*
 * Modal screen that hosts a CategoriesFlatCheckTableViewController, configures it from the
 * launching intent's extras and returns the user's choice as an activity result. Three actions
 * finish with RESULT_OK. Done returns the checked categories, a single pick returns that category,
 * and an optional-value pick returns its Integer. Each result carries an "action" extra naming the
 * case, except Done with nothing checked. Back closes the screen without setting a result.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;

import java.util.ArrayList;

public class SelectCategoriesFlatActivity extends ModalActivity implements View.OnClickListener, CategoriesFlatCheckTableViewController.OnCategoriesFlatCheckTableViewControllerListener
{
    public static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
    private TextView lblTitle;
    private Button btnBack;
    private Button btnDone;
    private RelativeLayout viewContent;

    private CategoriesFlatCheckTableViewController categoriesFlatCheckTableViewController;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        // to create his own ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modal_template);
		
		viewContent = (RelativeLayout)findViewById(R.id.viewContent);
		
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.LBL_INCOME_LBL5);

        categoriesFlatCheckTableViewController = new CategoriesFlatCheckTableViewController(this);
        categoriesFlatCheckTableViewController.setOnCategoriesFlatCheckTableViewControllerListener(SelectCategoriesFlatActivity.this);
        viewContent.addView(categoriesFlatCheckTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        // This runs after the table view is created, because every extra is applied to it.
        prepareFromBundle();

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
        btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
	}



    private void prepareFromBundle() {
        // get incoming parameters, and configure the view according to them
        Bundle b = getIntent().getExtras();
        if (b != null) {

            // If the key is absent, the table keeps its own multi-select default.
            if (b.containsKey("multiselect"))
                categoriesFlatCheckTableViewController.setMultiSelect(b.getBoolean("multiselect"));

            // Defaults are category type mask 1, parent categories not selectable and no
            // select-all button. The search cell background follows the same select-all flag.
            categoriesFlatCheckTableViewController.setCategoryTypeMask(b.getInt("categoryTypeMask", 1));
            categoriesFlatCheckTableViewController.setParentCategoriesSelectable(b.getBoolean("isParentCategoriesSelectable", false));
            boolean showSelectAllButton = b.getBoolean("showSelectAllButton", false);
            categoriesFlatCheckTableViewController.setShowSelectAllButton(showSelectAllButton);
            categoriesFlatCheckTableViewController.getSearchCell().setBackground(showSelectAllButton);

            // These extras are cast without checks, so callers must store ArrayList values under
            // these keys.
            if (b.containsKey("checkCategories"))
                categoriesFlatCheckTableViewController.checkCategories((ArrayList<Category>) b.getSerializable("checkCategories"));

            if (b.containsKey("forcedCategoriesToShow"))
                categoriesFlatCheckTableViewController.setForcedCategoriesToShow((ArrayList<Category>) b.getSerializable("forcedCategoriesToShow"));

            // Optional rows are set only when both values and labels are present; either one alone
            // is ignored.
            boolean hasOptionalValues = b.containsKey("optionalValues");
            boolean hasOptionalLabels = b.containsKey("optionalLabels");

            if (hasOptionalValues && hasOptionalLabels) {
                ArrayList<Integer> optValues = new ArrayList<Integer>();
                optValues = (ArrayList<Integer>) b.getSerializable("optionalValues");
                ArrayList<String> optLabels = new ArrayList<String>();
                optLabels = (ArrayList<String>) b.getSerializable("optionalLabels");

                categoriesFlatCheckTableViewController.setOptionalValues(optValues, optLabels);
            }

            if (b.containsKey("showOnlyCategories"))
                categoriesFlatCheckTableViewController.showOnlyCategories((ArrayList<Category>) b.getSerializable("showOnlyCategories"));

            // Only the presence of the key matters; its value is not read.
            if (b.containsKey("selectAllCategories"))
                categoriesFlatCheckTableViewController.selectAllCategories();

            // The reload runs after every setting above, so the rows reflect the complete
            // configuration.
            categoriesFlatCheckTableViewController.reloadData();

            // When present, the "lblTitle" extra replaces the default title.
            if (b.containsKey("lblTitle")) { lblTitle.setText(b.getString("lblTitle")); }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // need to recalculate the search cell size
        if (categoriesFlatCheckTableViewController.getSearchCell() != null)
            categoriesFlatCheckTableViewController.getSearchCell().recomputeSearchCellSize();
    }

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
            super.onBackPressed();
        } else if (v == btnDone) {
            // return the selected ArrayList of Categories returning the ArrayList
            Intent returnIntent = new Intent();
            // The checked list always goes into the intent, but "action" is added only when the
            // list is non-empty. A caller therefore sees no action after Done with nothing
            // checked.
            returnIntent.putExtra("checkedCategoriesArray", categoriesFlatCheckTableViewController.getCheckedCategoriesArray());
            if (categoriesFlatCheckTableViewController.getCheckedCategoriesArray().size()>0) returnIntent.putExtra("action","categoryDidSelected");
            setResult(RESULT_OK,returnIntent);
            super.onBackPressed();
        }
	}

    @Override
    public void categoryDidSelected(Category category) {
        // return the selected Category returning the object
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action","categoryDidSelected");
        // A single pick sends the Category object under "category", paired with the
        // "categoryDidSelected" action.
        returnIntent.putExtra("category", category);
        setResult(RESULT_OK,returnIntent);
        super.onBackPressed();
    }

    @Override
    public void optionalValueDidSelected(Object valueObject) {
        // return the selected optional value / label item returning the object
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action","optionalValueDidSelected");
        // this is the only allowed optional value object type
        if (valueObject instanceof Integer) returnIntent.putExtra("valueObject", (Integer)valueObject);
        setResult(RESULT_OK,returnIntent);
        // setResult has already run, so closing through the back path delivers the result to the
        // caller.
        super.onBackPressed();
    }

}
