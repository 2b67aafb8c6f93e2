/*
 * Runs the screen for creating a new category or editing an existing one, covering its name, icon
 * and parent category. onCreate reads the intent extras and pre-fills the form, parent choices
 * come back from SelectCategoriesFlatActivity through onActivityResult, and icon choices arrive
 * through the icons controller callback. tapDone checks the name for duplicates and may show a
 * dialog asking to relocate the parent's transactions; pressing Continue in that dialog calls
 * tapDone again with permission. tapDone then saves through ObdeTraManager, may add a new
 * subcategory to budgets that already watch its siblings or its parent, and closes the screen.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryCreateSettingsActivity extends ProtectedActivity implements CategoriesIconsController.CategoriesIconsControllerListener, View.OnClickListener {
	
    /**
     * Request code that lets onActivityResult pick out the parent-category picker's result from
     * other results.
     */
    private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 624;
    
    private Button doneButton = null;
    private Button btnCategoryParent = null;
    private Button btnCategoryParentWithPlusSign = null;
    private EditText categoryNameTextField = null;
    private CategoriesIconsController categoriesIconsController = null;
    
    /**
     * An empty value means no icon was chosen; tapDone then falls back to a default icon file
     * before saving.
     */
    private String selectedIconFileName = "";
    
    private boolean isEditMode = false;
    /**
     * This field has two roles. In edit mode it is the category being edited. In create mode, when
     * it is non-null, it is the preselected parent, and its type and icon are copied.
     */
    private Category categoryToEdit = null;
    private Category selectedParentCategory = null;
    /**
     * Type mask passed both to the picker and to the name validator. It is replaced by
     * categoryToEdit's type whenever that category is present.
     */
    private int categoryType;
    
    private AlertDialog dataValidationAlertView;
    
    /**
     * createdCategory and budgetsToAddCategoryArray carry state from tapDone into
     * addCreatedCategoryToBudgetAlertView.
     */
    private Category createdCategory;
    /**
     * Set only by the relocation dialog's positive button, and reset at the end of every tapDone,
     * so one Continue allows exactly one save attempt.
     */
    private boolean userAllowTransactionsRelocation = false;
    
    private ArrayList<Budget> budgetsToAddCategoryArray = new ArrayList<Budget>();
    
    /**
     * One listener serves every dialog. The validation alert is recognised by identity with
     * dataValidationAlertView; any other dialog that uses this listener is treated as the
     * relocation prompt.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
		
		public void onClick(DialogInterface dialog, int which) {
			
			if (dialog == dataValidationAlertView) {
				DataValidatorHelper.highlightInvalidDataView(categoryNameTextField);
			}
			else {
				// The negative button does nothing. The positive button reruns tapDone with
				// relocation allowed, so the transactions prompt is skipped on that pass.
				if(which == DialogInterface.BUTTON_POSITIVE) {
	            	userAllowTransactionsRelocation = true;
	            	tapDone();
	            }
			}
		}
	};
	
	private DialogListener dialogListener;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// screenName is inherited from ProtectedActivity. The window feature must be requested
		// before setContentView adds any content.
		screenName = "Create categories";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.layout_create_category_settings_activity);
		
		doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		
		categoriesIconsController = new CategoriesIconsController(this);
		categoriesIconsController.setCategoriesIconsControllerListener(this);
		
		btnCategoryParentWithPlusSign = (Button)findViewById(R.id.btnCategoryParentWithPlusSign);
		btnCategoryParentWithPlusSign.setOnClickListener(this);
		
		btnCategoryParent = (Button)findViewById(R.id.btnCategoryParent);
		btnCategoryParent.setOnClickListener(this);
		
		categoryNameTextField = (EditText)findViewById(R.id.categoryNameTextField);
		// Enter only hides the soft keyboard and does not submit. Returning true consumes the
		// Enter key events.
		categoryNameTextField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isEventHandled = false;
				
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						tapDoneKeyboard();
						isEventHandled = true;
						break;
				}
				return isEventHandled;
			}
		});

		// The icon grid controller is built in code and fills the viewContent container.
		RelativeLayout viewContent = (RelativeLayout) findViewById(R.id.viewContent);
		viewContent.addView(categoriesIconsController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		dialogListener = new DialogListener();
		
		// This assumes the launching intent always carries extras. lblTitle is read as a string
		// resource id, not as text.
		Bundle bundle = getIntent().getExtras();
		isEditMode = bundle.getBoolean("isEditMode");
		categoryToEdit = (Category) bundle.getSerializable("categoryToEdit");
		categoryType = bundle.getInt("categoryType");
		
		TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
		
		lblTitle.setText(bundle.getInt("lblTitle"));
		
		// In edit mode the parent button shows the edited category's parent. In create mode
		// categoryToEdit itself becomes the parent. setCreateModeForParentCategory first labels
		// the button with categoryToEdit's own parent, and the call below then overwrites that
		// label.
		if (isEditMode) {
			setEditModeForCategory();
			
			if (categoryToEdit.getParentId() != null) {
				setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
				selectedParentCategory = categoryToEdit.getParentCategory();
			}
		}
		else {
			setCreateModeForParentCategory();
			
			if (categoryToEdit != null) {
				setupParentCategoryButtonWithCategory(categoryToEdit);
				selectedParentCategory = categoryToEdit;
			}
		}
		
		// In create mode with a preselected parent, the new subcategory starts with the parent's
		// icon.
		if (categoryToEdit != null) {
			selectedIconFileName = categoryToEdit.getImageFileName();
			categoriesIconsController.setSelectedIconFileName(selectedIconFileName);
		}
	}
	
	/**
	 * If getParentCategory throws, the button falls back to the "none" label.
	 */
	private void setCreateModeForParentCategory() {
		if (categoryToEdit != null) {
			categoryType = categoryToEdit.getType();
			
			try {
				if (categoryToEdit.getParentCategory() != null) {
					setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
				}
			} catch (Exception e) {
				setupParentCategoryButtonWithCategory(null);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setEditModeForCategory() {
		categoryType = categoryToEdit.getType();
		
		categoryNameTextField.setText(categoryToEdit.getName());
		// Places the cursor after the last character of the pre-filled name.
		categoryNameTextField.setSelection(categoryToEdit.getName().length());
		
		try {
			if (categoryToEdit.getParentCategory() != null) {
				setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
			}
		} catch (Exception e) {
			btnCategoryParent.setTextColor(getResources().getColorStateList(R.drawable.bgd_color_gray130_white));
			
			setupParentCategoryButtonWithCategory(null);
		}

		categoriesIconsController.setSelectedIconFileName(categoryToEdit.getImageFileName());
	}
	
	@SuppressWarnings("deprecation")
	private void setupParentCategoryButtonWithCategory(Category parentCategory) {
		
		if (parentCategory != null) {
			btnCategoryParent.setText(parentCategory.getName());
		} else {
			btnCategoryParent.setText(R.string.BTN_NONE);
		}

		int color;
		if (parentCategory == null) {
			color = getResources().getColor(R.color.color_grey130);
		} else {
			color = getResources().getColor(R.color.color_grey85);
		}
		
		btnCategoryParent.setTextColor(color);
		
		selectedParentCategory = parentCategory;
	}
	
	/**
	 * Despite the name, this only hides the soft keyboard; the save happens in tapDone.
	 */
	private void tapDoneKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(categoryNameTextField.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		if (v == btnCategoryParentWithPlusSign || v == btnCategoryParent) {
        	
			// isPerformingTask stops a second picker from opening on a double tap.
			// onActivityResult clears it for any result code.
			if(isPerformingTask == true){
	        	return;
	        }else{
	        	isPerformingTask = true;
	        }
			tapDoneKeyboard();
        	
        	Bundle bundle = new Bundle();
        	// The picker gets the type mask, permission to choose parent categories, and one extra
        	// "no parent" entry whose value is null. Choosing that entry comes back as the
        	// optionalValueDidSelected action.
        	bundle.putInt("categoryTypeMask", categoryType);
        	bundle.putBoolean("isParentCategoriesSelectable", true);
        	
			String pickTitle = String.format("%s...", getResources().getString(R.string.LBL_PARENT_SUBCATEGORY));
        	bundle.putString("lblTitle", pickTitle);
        	
        	ArrayList<String> optionalLabels = new ArrayList<String>();
        	optionalLabels.add(getResources().getString(R.string.LBL_NO_PARENT));
        	bundle.putSerializable("optionalLabels", optionalLabels);
        	
        	ArrayList<Integer> optionalValues = new ArrayList<Integer>();
        	optionalValues.add(null);
        	bundle.putSerializable("optionalValues", optionalValues);
        	
        	Intent i = new Intent(this, SelectCategoriesFlatActivity.class);
        	i.putExtras(bundle);       	
        	startActivityForResult(i, ACTIVITY_RESULT_PICK_CATEGORIES);
        }
		if (v == doneButton) {
			tapDone();
		}
	}

	@SuppressWarnings("deprecation")
	private void tapDone() {
		tapDoneKeyboard();
		
		// The trimmed text is written back to the field, so every later read and the saved name
		// use it; for example, " Food " becomes "Food".
		categoryNameTextField.setText(categoryNameTextField.getText().toString().trim());
		
        boolean isNameDuplicate = false;
        if (isEditMode == false) {
            // In create mode, the name counts as a duplicate whenever the validator rejects it for
            // the chosen parent and type.
            isNameDuplicate = !DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType);
        }
        
        if (isEditMode) {
            // In edit mode, keeping the exact old name is never a duplicate by itself. A changed
            // name is validated under the selected parent.
            isNameDuplicate = !categoryNameTextField.getText().toString().equals(categoryToEdit.getName()) && !DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType);
            
            try {
	            // If the parent changed and no duplicate was found yet, the name is validated
	            // again under the new parent. An exception here is swallowed, and the earlier
	            // result is kept.
	            if((categoryToEdit.getParentCategory() == null ? selectedParentCategory != null :
	               !categoryToEdit.getParentCategory().equals(selectedParentCategory)) &&
	               !isNameDuplicate) {
	                isNameDuplicate = !DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType);
	            }
            } catch (Exception e) {
                
            }
            
            // The parents count as equal when both are null or when their ids match as long
            // values.
            boolean isParentsEqual = false;
            if ( (selectedParentCategory == null && categoryToEdit.getParentCategory() == null) || 
                 (selectedParentCategory != null && categoryToEdit.getParentCategory() != null && selectedParentCategory.getId().longValue() == categoryToEdit.getParentCategory().getId().longValue()) )
            {
            	isParentsEqual = true;
            }
            
            // A case-only rename is cleared of the duplicate flag when the parent is unchanged, or
            // when the case-sensitive check accepts it. For example, "food" renamed to "Food"
            // under the same parent passes.
            if (categoryNameTextField.getText().toString().toLowerCase(Locale.getDefault())
        		.equals(categoryToEdit.getName().toLowerCase(Locale.getDefault())) &&
                (isParentsEqual ||
                 DataValidatorHelper.validateCategoryNameCaseSensitive(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType)))
            {
            	isNameDuplicate = false;
            }
        }
        
        // Any transaction already on the chosen parent triggers the relocation prompt. Its message
        // names that parent and the "Other" category.
        boolean parentCategoryHasTransactions = false;
        if (selectedParentCategory != null) {
            if (selectedParentCategory.transactionsArray().size() > 0) {
            	parentCategoryHasTransactions = true;
            }
        }
        
        // This check runs first. An edited category cannot become its own parent or a child of one
        // of its own subcategories. The alert has no listener, and nothing is saved.
        if (isEditMode && selectedParentCategory != null && (selectedParentCategory.equals(categoryToEdit) || selectedParentCategory.subcategoryOf(categoryToEdit))) {
        	String msg = String.format(getResources().getString(R.string.ALERT_SELECT_ANOTHER_PARENT_CATEGORY), categoryToEdit.getName());
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.BTN_OK, null).show();
        }
        else if (parentCategoryHasTransactions && (userAllowTransactionsRelocation == false)) {
            String message = String.format(getResources().getString(R.string.ALERT_RELOCATE_CATEGORY_TRANSACTIONS),
                    selectedParentCategory.getName(),
                    getResources().getString(R.string.CATEGORY_NAME_Other));
            
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(message)
                    .setNegativeButton(R.string.BTN_CANCEL, dialogListener)
                    .setPositiveButton(R.string.BTN_CONTINUE, dialogListener)
                    .show();
        }
        else if (isNameDuplicate == false && categoryNameTextField.getText().toString().length() > 0) {					
            if (selectedIconFileName.length() <= 0) {
                // Default icon used when none was chosen.
                selectedIconFileName = "category_icon_077.png";
            }

            Category category;
            if (isEditMode == false) {
            	User user = ObdeTraManager.sharedManager().getUser();
                category = ObdeTraManager.sharedManager().createCategoryForUser(user, categoryNameTextField.getText().toString(),
                		selectedIconFileName, selectedParentCategory, categoryType);
                
            } else {
            	// An edit updates the existing category in place and keeps its display order.
            	category = ObdeTraManager.sharedManager().updateDontChangeOrderCategory(categoryToEdit, 
            			categoryNameTextField.getText().toString(), 
            			selectedIconFileName, 
            			selectedParentCategory);
            }
            
            // The parent is re-read from the saved category rather than trusted from the form.
            selectedParentCategory = category.getParentCategory();
            
            // Budget propagation applies only to a newly created subcategory. Its siblings are
            // listed with the new category removed, and any budget that watches one of those
            // siblings receives the new category.
            if (isEditMode == false && selectedParentCategory != null) {
            	List<Category> subcategoriesArray = selectedParentCategory.subcategoriesSortedByDisplayOrderWithDeletedCategories(false);
            	
            	List<Category> subCategoriesArray = new ArrayList<Category>();
        		subCategoriesArray.addAll(subcategoriesArray);
        		subCategoriesArray.remove(category);
            	
            	List<Budget> budgetsWhereCategoryAdded = ObdeTraManager.sharedManager().budgetsMonitoredCategories(subCategoriesArray);
            	
            	if (budgetsWhereCategoryAdded.size() > 0) {
            		createdCategory = category;
            		
            		this.budgetsToAddCategoryArray.clear();
            		this.budgetsToAddCategoryArray.addAll(budgetsWhereCategoryAdded);
            		
            		addCreatedCategoryToBudgetAlertView();
            	}
                else
                {
                	// When there are no sibling budgets and the new category is the parent's only
                	// undeleted subcategory, the budgets that watch the parent itself receive it
                	// instead.
                	List<Category> parentCategoryChildArray = selectedParentCategory.getUndeletedSubcategries();
                	if (parentCategoryChildArray.size() == 1 && parentCategoryChildArray.get(parentCategoryChildArray.size()-1).equals(category)) {
                		List<Category> subCategoriesArray2 = new ArrayList<Category>();
                		
                		subCategoriesArray2.add(selectedParentCategory);
                		
                		List<Budget> budgetsWhereCategoryAdded2 = ObdeTraManager.sharedManager().budgetsMonitoredCategories(subCategoriesArray2);
                		if (budgetsWhereCategoryAdded2.size() > 0) {
                			createdCategory = category;
                            
                			this.budgetsToAddCategoryArray.clear();
                			this.budgetsToAddCategoryArray.addAll(budgetsWhereCategoryAdded2);
                			
                			addCreatedCategoryToBudgetAlertView();
                		}
                		else {
                			tapDoneKeyboard();
                			
                			// Calling super here closes the screen without going through this
                			// class's onBackPressed, and so without its password-screen check.
                			super.onBackPressed();
                		}
                	}
                	else {
                		tapDoneKeyboard();
                		
                		super.onBackPressed();
                	}
                }
            }
            else {
                tapDoneKeyboard();
                
                super.onBackPressed();
            }
        }
        else if (categoryNameTextField.getText().toString().length() <= 0) {
        	dataValidationAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(R.string.ALERT_SELECT_CATEGORY_NAME)
        		.setPositiveButton(R.string.BTN_OK, dialogListener)
        		.show();
        }
        else if (isNameDuplicate){
        	dataValidationAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(R.string.ALERT_CATEGORY_WITH_SAME_NAME_EXIST)
        		.setPositiveButton(R.string.BTN_OK, dialogListener)
        		.show();
        }
        
        // Cleared after every pass, including the rerun started by Continue, so a later Done asks
        // about relocation again.
        userAllowTransactionsRelocation = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only the picker's request code is handled here; all other request codes go to the
		// superclass.
		if (requestCode == ACTIVITY_RESULT_PICK_CATEGORIES) { 
            if (resultCode == RESULT_OK) {

            	// A result without an action extra leaves the parent unchanged.
            	if (data.hasExtra("action")) {
	                if (data.getStringExtra("action").equals("optionalValueDidSelected")) {
	                	
	                	selectedParentCategory = null;
	                    setupParentCategoryButtonWithCategory(null);
	                } else if (data.getStringExtra("action").equals("categoryDidSelected")) {
	
	                    // The chosen parent arrives as a serialized Category extra.
	                    Category category = (Category) data.getSerializableExtra("category");
	                    selectedParentCategory = category;
	                    setupParentCategoryButtonWithCategory(category);
	                }
            	}
            	isPerformingTask = false;
            } else {
            	isPerformingTask = false;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * No alert is shown here. The created category is added to each collected budget, one
	 * updateBudget call per budget, and then the screen closes.
	 */
	private void addCreatedCategoryToBudgetAlertView() {
		for (Budget budget : budgetsToAddCategoryArray) {
			ArrayList<Category> categoriesToAddArray = new ArrayList<Category>();
			
			categoriesToAddArray.add(createdCategory);
			ObdeTraManager.sharedManager().updateBudget(budget, categoriesToAddArray);
		}
		
		super.onBackPressed();
	}

	@Override
	public void onCategoryIconDidSelected(String categoryIconFileName) {
		// The chosen icon takes effect only when tapDone saves.
		selectedIconFileName = categoryIconFileName;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the password screen from ProtectedActivity is visible.
		if (passwordScreenVisible == false) {
			super.onBackPressed();
		}
	}
}
