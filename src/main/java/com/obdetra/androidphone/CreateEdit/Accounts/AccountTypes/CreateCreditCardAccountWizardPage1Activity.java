/*
 * Runs a two-page wizard form that creates a new credit card account or edits an existing one. A
 * ViewPager adapter inflates both pages and binds most field references as it builds them, so
 * onCreate posts runnables that fill in defaults, or the edited account's values, once the pages
 * exist. Done validates the form. In edit mode it first asks for confirmation if the change would
 * drop budgets that monitor only this account. It then calls the shared manager to create or edit
 * the account and returns it as RESULT_OK with a "created" flag. The currency and budget pickers
 * report back through onActivityResult, and a custom numeric keyboard serves the two amount
 * fields.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable.CheckBudgetsActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click, page-change, text-watcher and custom-keyboard listener for every control it
 * wires up, so each callback below tells its sources apart by comparing view identity.
 */
public class CreateCreditCardAccountWizardPage1Activity extends ProtectedActivity 
									implements 
									View.OnClickListener,
									ViewPager.OnPageChangeListener,
									TextWatcher,
									CustomKeyboardManager.OnCustomKeyboardListener {

	/**
	 * Request codes for the two pickers, kept distinct so onActivityResult can route each result;
	 * any other code is passed to the superclass.
	 */
	private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 530;
	private static final int ACTIVITY_RESULT_SELECT_BUDGETS = 531;
	
    /**
     * Budgets row on page 1, hidden when there are no budgets to choose from.
     */
    private RelativeLayout accountBudgetsFrameView;
    /**
     * Two-page pager; page 0 holds name, amounts, currency, auto-clear and display mode, and page
     * 1 holds description, switches and budgets.
     */
    private ViewPager contentScrollViewAdvanced;
    private Button accountCurrencyButton;
    private Button accountBudgetButton;
    private Button doneButton;
	private CheckBoxButton hiddenAccountSwitch;
	private Button btnAutoClearHelp;
	private Button accountBudgetsHelp;
    private CheckBoxButton accountAutoclearTransactionsSwitch;
    private CheckBoxButton accountCheckbookRegisterSwitch;
    private CheckBoxButton includeInNetworthSwitch;
    private EditText accountNameTextField;
    private EditText accountDescTextField;
    private UIThemedTextFieldMultisize accountCreditLimitTextField;
    private UIThemedTextFieldMultisize accountUsedCreditTextField;
    
    
    private ImageView imgDisplayMode1;
    private ImageView imgDisplayMode2;
    private Button btnDisplayMode1;
    private Button btnDisplayMode2;
    
    /**
     * Currency name passed to the manager on save; setAccountCurrencyName keeps it in step with
     * the button and both amount fields.
     */
    private String accountCurrencyName;
    /**
     * Set to -1 in onCreate and not changed afterwards; only the confirmation-dialog save path
     * reads it.
     */
    private int accountPaymentDueDayNum;
    
    /**
     * Created when page 0 is built; tapDoneKeyboard and onBackPressed dereference it.
     */
    private CustomKeyboardManager mCustomKeyboard;
    
    /**
     * Set only in edit mode and stays null when creating, which tapDone relies on to skip the
     * budget-removal check.
     */
    private Account accountToEdit;
    
    /**
     * Kept so DialogListener can recognise this particular dialog by identity.
     */
    private AlertDialog editDeleteEmptyBudgetsAlertView;
    
    private LinearLayout layoutPageControls;
	
    /**
     * 0 shows the first display-mode indicator; any other value shows the second.
     */
    private int creditInfoDisplayMode;
    
    private boolean isEditMode = false;
    /**
     * Set when the name field takes focus and cleared when the custom keyboard starts editing a
     * field, so losing focus hides the system keyboard only when the custom keyboard did not take
     * over.
     */
    private boolean focusCameFromDefaultKeyboard;
    
    /**
     * Budgets to link to the account; this same list object goes to the manager on save, and it is
     * refilled in place rather than reassigned.
     */
    private List<Budget> accountBudgetsArray;
    private ContentScrollPagerAdapter adapter;
    /**
     * One dot per pager page, kept in the same order as the pages.
     */
    private ImageView[] dotsImageView;
	
    private DialogListener dialogListener;
    /**
     * Handles only the budget-deletion confirmation; the negative button has no action here beyond
     * dismissing the dialog.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog == editDeleteEmptyBudgetsAlertView) {
				// On confirmation, saves exactly as tapDone's direct path would, reading the form
				// again at click time.
				if (which == AlertDialog.BUTTON_POSITIVE) {
					String accountName = accountNameTextField.getText().toString();
					String accountDesc = accountDescTextField.getText().toString();
					String currencyName = accountCurrencyName;
					// The dialog appears only after validation has passed, so the limit text has
					// already passed the isNumber check.
					Double creditLimit = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountCreditLimitTextField.getText().toString()));
					int infoPanelMode = creditInfoDisplayMode;
					// An empty used-credit field is saved as an opening balance of 0.0.
					Double openingBalance = (accountUsedCreditTextField.getText().toString().length() > 0) ? 
							NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountUsedCreditTextField.getText().toString())) : 0.0;
					int paymentDayNumber = accountPaymentDueDayNum;
					boolean autoClear = accountAutoclearTransactionsSwitch.isChecked();
					
					Account modifiedAccount = null;
					List<Budget> accountBudgets = accountBudgetsArray;
					
					if (!isEditMode) {
						
						// The literal 0, four empty strings and null fill the same parameter slots
						// with the same values that tapDone passes.
						modifiedAccount = ObdeTraManager.sharedManager().createCreditCardAccountWithName(accountName,
								accountDesc, creditLimit, openingBalance, currencyName, 
								infoPanelMode, 
								0, 
								"", "", "", "", null, 
								paymentDayNumber, 
								accountAutoclearTransactionsSwitch.isChecked(), 
								accountCheckbookRegisterSwitch.isChecked(), accountBudgets, hiddenAccountSwitch.isChecked(),
								includeInNetworthSwitch.isChecked());
					
						Intent returnIntent = new Intent();
						returnIntent.putExtra("account",modifiedAccount);
						returnIntent.putExtra("created",true);
						setResult(Activity.RESULT_OK,returnIntent);
						
						// Calls Activity.onBackPressed directly; the class's own override would
						// instead hide the keyboard, move to page 0, or overwrite the result with
						// RESULT_CANCELED.
						CreateCreditCardAccountWizardPage1Activity.this.onBackPressedSuper();
						
					} else {
						
						modifiedAccount = ObdeTraManager.sharedManager().editCreditCardAccount(accountToEdit, accountName, 
								accountDesc, creditLimit, currencyName, infoPanelMode,
								openingBalance, 0, "", "", "", "", null,
								paymentDayNumber, autoClear,
								accountCheckbookRegisterSwitch.isChecked(), 
								accountBudgets,
								includeInNetworthSwitch.isChecked());
						// editCreditCardAccount takes no hidden flag, so visibility is changed
						// afterwards, and only when the switch differs from the saved state.
						if (hiddenAccountSwitch.isChecked() && !modifiedAccount.getHidden()) ObdeTraManager.sharedManager().hideAccount(modifiedAccount);
						else if (!hiddenAccountSwitch.isChecked() && modifiedAccount.getHidden()) ObdeTraManager.sharedManager().showAccount(modifiedAccount);
						
						Intent returnIntent = new Intent();
						returnIntent.putExtra("account",modifiedAccount);
						returnIntent.putExtra("created",false);
						setResult(Activity.RESULT_OK,returnIntent);
						
						CreateCreditCardAccountWizardPage1Activity.this.onBackPressedSuper();
					}
				} 
			}
		}
    
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requesting the title-less window must come before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_create_account_activity);
        
        ((TextView)this.findViewById(R.id.lblTitle)).setText(R.string.CREATE_CREDIT_ACCOUT_TITLE);
        
        // The launching intent must carry extras; "isEditMode" defaults to false, and
        // "accountToEdit" is read as a Serializable only in edit mode.
        Bundle b = this.getIntent().getExtras();
        dialogListener = new DialogListener();
        isEditMode = b.getBoolean("isEditMode", false);
        if (isEditMode) {
        	accountToEdit = (Account)b.getSerializable("accountToEdit");
        }
        
        accountPaymentDueDayNum = -1;
        accountBudgetsArray = new ArrayList<Budget>();
        focusCameFromDefaultKeyboard = false;
        
        contentScrollViewAdvanced = (ViewPager)findViewById(R.id.contentScrollViewAdvanced);
        contentScrollViewAdvanced.setOnPageChangeListener(this);
        // The adapter builds the page views lazily, so most field references are still null at
        // this point and are bound inside instantiateItem.
        adapter = new ContentScrollPagerAdapter();
        contentScrollViewAdvanced.setAdapter(adapter);
    	
        layoutPageControls = (LinearLayout)this.findViewById(R.id.layoutPageControls);
        // The dot panel needs layoutPageControls, which is looked up just above.
        createDotPanel();
        
        doneButton = (Button)this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        
        
        // New accounts start with every budget the user has preselected.
        List<Budget> budgetsSet = ObdeTraManager.sharedManager().getUser().getBudgets();
        this.creditInfoDisplayMode = 0;

        // Adding All budgets Array here. Even if this account does not associate with any of these
        if (budgetsSet.size() > 0){
			accountBudgetsArray.clear(); /// Deffensive code
        	accountBudgetsArray.addAll(budgetsSet);
        }
        
        //Set credit display mode once the pages are laid out
        layoutPageControls.post(new Runnable(){
			@Override
			public void run() {
				// Runs after layout because changeInfoDisplayMode and tapDoneKeyboard use views
				// that exist only once the pages are built.
				changeInfoDisplayMode();
				tapDoneKeyboard();
			}
        });
        
        //Defer selecting edited account data
        doneButton.post(new Runnable(){
			@Override
			public void run() {
				// Applies the default currency first; in edit mode setAccountToEdit then overrides
				// it with the account's own currency.
				setAccountCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
				
				//This is edit mode so edit the selected account settings
				if (isEditMode) {
					setAccountToEdit();
				} else {
					updateBudgetsButtonTitle();
				}
			}
        });
       
    }
    
    /**
     * Sets the budget button's label from the current selection, as worded by StringsHelper.
     */
    private void updateBudgetsButtonTitle() {
		String str = StringsHelper.buttonExTitleFromBudgetsArray(accountBudgetsArray);
		this.accountBudgetButton.setText(str);
    }
    
    /**
     * Copies the edited account into the form; it runs from a posted runnable because it touches
     * fields on both pages.
     */
    private void setAccountToEdit() {
    	((TextView)findViewById(R.id.lblTitle)).setText(R.string.EDIT_CREDIT_ACCOUT_TITLE);
    	final Account account = accountToEdit;
    	accountNameTextField.setText(account.getName());
    	// Puts the cursor after the loaded name.
    	accountNameTextField.setSelection(account.getName().length());
    	accountDescTextField.setText(account.getInfo());
    	setAccountCurrencyName(account.getCurrencyName());
    	// Currency and used credit can be changed only when the account allows its opening balance
    	// to be edited.
    	accountCurrencyButton.setEnabled(account.canOpeningBalanceBeEdited());
    	
    	accountAutoclearTransactionsSwitch.setChecked(account.getClearTransactionOnCreation());
    	accountCheckbookRegisterSwitch.setChecked(account.getEnableCheckbookRegister());
    	
    	String strAccountCreditLimit = NumberFormatHelper.formatTextFieldNumber(account.getCreditLimit(), account.getCurrencyName());
    	// Setting this text triggers afterTextChanged, which rewrites the used-credit field; the
    	// balance is written after it, so the field ends up showing the stored balance.
    	accountCreditLimitTextField.setText(strAccountCreditLimit);
    	accountCreditLimitTextField.setSelection(strAccountCreditLimit.length());
    	accountCreditLimitTextField.setEnabled(true);
    
    	/// Setting ballance
    	String strAccountUsedCredit = NumberFormatHelper.formatTextFieldNumber(account.getBallance(), account.getCurrencyName());
    	accountUsedCreditTextField.setText(strAccountUsedCredit);
    	accountUsedCreditTextField.setSelection(strAccountUsedCredit.length());
    	accountUsedCreditTextField.setEnabled(account.canOpeningBalanceBeEdited());
    	
    	creditInfoDisplayMode = account.getInfoDisplayMode();
    	changeInfoDisplayMode();
    	
    	includeInNetworthSwitch.setChecked(account.getIncludeInNetworth());
    	
    	// Replaces the preselected list of all budgets with the budgets this account actually
    	// belongs to.
    	List<Budget> budgetsForAccount = ObdeTraManager.sharedManager().budgetsForAccount(accountToEdit);
    	accountBudgetsArray.clear();
    	accountBudgetsArray.addAll(budgetsForAccount);

    	int budgetsCount = ObdeTraManager.sharedManager().getUser().getBudgetsCount();
    	// With no budgets the row is made INVISIBLE, which keeps its space, while the adapter uses
    	// GONE.
    	if ( budgetsCount <=0 ){
    		accountBudgetsFrameView.setVisibility(View.INVISIBLE);
    	} else {
    		accountBudgetsFrameView.setVisibility(View.VISIBLE);
    	}
    	updateBudgetsButtonTitle();
    	
    	hiddenAccountSwitch.setChecked(accountToEdit.getHidden());
    }
    
    /**
     * Hides both indicators and then shows the one for the current mode, so exactly one is
     * visible.
     */
    private void changeInfoDisplayMode() {
    	imgDisplayMode1.setVisibility(View.INVISIBLE);
        imgDisplayMode2.setVisibility(View.INVISIBLE);
        if (this.creditInfoDisplayMode == 0) {
        	imgDisplayMode1.setVisibility(View.VISIBLE);
        } else {
        	imgDisplayMode2.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * pos must be 0 or 1, because the dots array has exactly two entries.
     */
    private void setSelectedDotIndex(int pos) {
    	for (int i = 0; i < dotsImageView.length; i++) {
    		dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
    	}
    	
    	dotsImageView[pos].setImageResource(R.drawable.dot_pad_selected_01);    	
    }
    
	/**
	 * Builds one dot per page, two to match getCount, with a 6dp gap before the second dot, and
	 * marks the first as selected.
	 */
	private void createDotPanel() {
		dotsImageView = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			dotsImageView[i] = new ImageView(this);
			
			// The zero size is replaced just below with WRAP_CONTENT in both directions.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (i > 0) {
				params.leftMargin = (int)GraphicsHelper.pxFromDp(this, 6);
			}
			params.gravity = Gravity.CENTER;
			
			dotsImageView[i].setLayoutParams(params);
			dotsImageView[i].setAdjustViewBounds(true);
			dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
			layoutPageControls.addView(dotsImageView[i]);
		}

		setSelectedDotIndex(0);
	}
    
    @Override
    public void onClick(View v) {
    	if (v == accountCurrencyButton) {
    		tapCurrency();
    	} else if (v == btnAutoClearHelp) {
    		// Both help buttons close any open keyboard before showing their popover.
    		tapDoneKeyboard();
    		
    		Bundle b = new Bundle();
    		b.putString("helpText", getResources().getString(R.string.LBL_AUTOCLEAR_CASH));
    		
    		Intent intent = new Intent(this, PopoverHelpTextActivity.class);
    		intent.putExtras(b); 
    		startActivity(intent);
    	} else if (v == doneButton) {
    		tapDone();
    	} else if (v == accountBudgetButton) {
    		tapBudgets();
    	} else if (v == accountBudgetsHelp) {
    		tapDoneKeyboard();
    		
    		Intent intent = new Intent(this, PopoverHelpTextActivity.class);
    		intent.putExtra("helpText", getResources().getString(R.string.BUDGETS_BUTTON_TIP));
    		startActivity(intent);
    	} else if (v == btnDisplayMode1) {
    		// The display-mode buttons set the mode directly to 0 or 1 and refresh the indicators.
    		this.creditInfoDisplayMode = 0;
    		changeInfoDisplayMode();
    	} else if (v == btnDisplayMode2) {
    		this.creditInfoDisplayMode = 1;
    		changeInfoDisplayMode();
    	}
    }
    
    /**
     * Opens the currency picker with the current button text as the preselected value; the choice
     * comes back under ACTIVITY_RESULT_SELECT_CURRENCY.
     */
    private void tapCurrency() {
		tapDoneKeyboard();

		Bundle b = new Bundle();
		b.putBoolean("showManageCurrenciesButton", true);
		b.putString("currentCurrency", accountCurrencyButton.getText().toString());
		b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);

		Intent intent = new Intent(this, CurrencyTableViewController.class);
		intent.putExtras(b);
    	startActivityForResult(intent,ACTIVITY_RESULT_SELECT_CURRENCY);
    }
    
    /**
     * Copies the selection into an ArrayList so it can travel as a Serializable extra; the
     * picker's result replaces the selection in onActivityResult.
     */
    private void tapBudgets() {
		ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
		budgetsArray.addAll(accountBudgetsArray);

		Intent intent = new Intent(this, CheckBudgetsActivity.class);
		intent.putExtra("checkedBudgetsArray", budgetsArray);
    	startActivityForResult(intent,ACTIVITY_RESULT_SELECT_BUDGETS); 	    }
    
    private void tapDone() {
    	tapDoneKeyboard();
		List<View> invalidFields = validateAccountInfo();
		boolean autoClear = accountAutoclearTransactionsSwitch.isChecked();

		// On invalid input the pager jumps to page 0 without animation, the bad fields are
		// highlighted, and nothing is saved.
		if (invalidFields.size() > 0) {
			this.contentScrollViewAdvanced.setCurrentItem(0, false);
			DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
			
			for(View obj: invalidFields) {
				if (obj instanceof EditText) {
					final EditText field = (EditText)obj;
					//Should become first responder here with delay to wait paging animation
					field.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (field == accountNameTextField) {
								field.requestFocus();
								InputMethodManager imm = (InputMethodManager)getSystemService(
										  Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(field, 0);	
							} else if (field == accountCreditLimitTextField) {
								mCustomKeyboard.showCustomKeyboard((EditText)accountCreditLimitTextField);
							} else if (field == accountUsedCreditTextField) {
								mCustomKeyboard.showCustomKeyboard((EditText)accountUsedCreditTextField);
							}
						}
					}, 500);
					// Only the first invalid EditText in the list receives focus.
					break;
				}
			}
			
			return;
		}
		List<Object> removedBudgetMonitoredThisAccountOnly = null;
		// Edit mode only; it collects deselected budgets that would be left without any account to
		// monitor.
		if (this.accountToEdit != null)
			removedBudgetMonitoredThisAccountOnly = removedBudgetsMonitoredOnlyAccountToEdit(accountBudgetsArray);
		/////////////////////////////in case if edit mode - chek for budgets
		if (removedBudgetMonitoredThisAccountOnly != null && removedBudgetMonitoredThisAccountOnly.size() > 0) {
			String removeBudgetsMessage =  (removedBudgetMonitoredThisAccountOnly.size() == 1) ? 
					getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET) :
					getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS);
			
			editDeleteEmptyBudgetsAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
											.setMessage(removeBudgetsMessage)
											.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
											.setPositiveButton(R.string.BTN_DELETE_BUDGETS, dialogListener)
											.show();
			
		} else {
			
			String stripedAccountCreditLimitTextField = NumberFormatHelper.stripNumberFormatFromString(accountCreditLimitTextField.getText().toString());
			String stripedAccountUsedCreditTextField = NumberFormatHelper.stripNumberFormatFromString(accountUsedCreditTextField.getText().toString());
			String accountName = accountNameTextField.getText().toString();
			String accountDesc = accountDescTextField.getText().toString();
			String currencyName = accountCurrencyName;
			Double creditLimit = NumberHelper.parseDouble(stripedAccountCreditLimitTextField);
			Integer infoPanelMode = this.creditInfoDisplayMode;
			// An empty used-credit field becomes 0.0, the same as in the dialog path.
			Double openingBalance = (accountUsedCreditTextField.getText().toString().length() > 0) ? 
					NumberHelper.parseDouble(stripedAccountUsedCreditTextField) : 0.0;
			// This path passes 0 as the payment day, while the dialog path passes the stored
			// field.
			Integer paymentDayNumber = 0;
			
			Account modifiedAccount = null;
			List<Budget> accountBudgets = accountBudgetsArray;
			
			if (!isEditMode) {
				
				modifiedAccount = ObdeTraManager.sharedManager().createCreditCardAccountWithName(accountName,
						accountDesc, creditLimit, openingBalance, currencyName, 
						infoPanelMode, 
						0, 
						"", "", "", "", null, 
						paymentDayNumber, autoClear, 
						accountCheckbookRegisterSwitch.isChecked(), accountBudgets, hiddenAccountSwitch.isChecked(),
						includeInNetworthSwitch.isChecked());
			
				Intent returnIntent = new Intent();
				returnIntent.putExtra("account",modifiedAccount);
				returnIntent.putExtra("created",true);
				setResult(Activity.RESULT_OK,returnIntent);
				// super.onBackPressed skips this class's override, so the RESULT_OK set just above
				// is kept when the activity finishes.
				super.onBackPressed(); 				
			} else {
				
				modifiedAccount = ObdeTraManager.sharedManager().editCreditCardAccount(accountToEdit, accountName, 
						accountDesc, creditLimit, currencyName, infoPanelMode, openingBalance, 0, "", "", "", "", null, 
						paymentDayNumber, autoClear, accountCheckbookRegisterSwitch.isChecked(), accountBudgets,
						includeInNetworthSwitch.isChecked());
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("account",modifiedAccount);
				returnIntent.putExtra("created",false);
				setResult(Activity.RESULT_OK,returnIntent);
				super.onBackPressed(); 	
				
	            // In edit mode the hidden state is reconciled after the edit call, because the
	            // edit takes no hidden flag.
	            if (this.hiddenAccountSwitch.isChecked() == true && modifiedAccount.getHidden() == false) {
	            	ObdeTraManager.sharedManager().hideAccount(modifiedAccount);
	            } else if (this.hiddenAccountSwitch.isChecked() == false && modifiedAccount.getHidden() == true) {
	            	ObdeTraManager.sharedManager().showAccount(modifiedAccount);
	            }
				
			}
		}
    }
    
    /**
     * Hides the system keyboard for each of the four text fields, which sit on both pages, and
     * then the custom keyboard.
     */
    private void tapDoneKeyboard() {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				  Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountNameTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(accountDescTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(accountCreditLimitTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(accountUsedCreditTextField.getWindowToken(), 0);

		mCustomKeyboard.hideCustomKeyboard();
    }
    
    /**
     * Returns the budgets the user deselected that monitor only this account. For example, if the
     * account had A, B and C, the new selection is A, and only B watches no other account, the
     * removed set is B and C and the result is B. It requires accountToEdit to be non-null.
     */
    private List<Object> removedBudgetsMonitoredOnlyAccountToEdit(List<Budget> newBudgetsArray){
    	// ArrayHelper works on List<Object>, so each budget list is copied into one first.
    	List<Object> listOfObjectForParam1 = new ArrayList<Object>();
    	
    	for (Budget obj : newBudgetsArray) {
    		listOfObjectForParam1.add((Object)obj);
    	}
    	
    	List<Object> listOfObjectForParam = new ArrayList<Object>();
    	
    	for (Budget obj : accountToEdit.budgetsArray()) {
    		listOfObjectForParam.add((Object)obj);
    	}
    	
    	// Budgets in the account's current list that are missing from the new selection.
    	List<Object> removedBudgets = ArrayHelper.objectsRemovedFromArray(listOfObjectForParam, listOfObjectForParam1);
    	List<Budget> budgetsForOnlyThisAccount = ObdeTraManager.sharedManager().budgetsMonitoredOnlyAccount(accountToEdit);
    	
    	List<Object> listOfObjectForParam2 = new ArrayList<Object>();
    	for (Budget obj : budgetsForOnlyThisAccount) {
    		listOfObjectForParam2.add((Object)obj);
    	}

    	// Keeps only the removed budgets that monitor this account alone.
    	List<Object> removedBudgetMonitoredThisAccountOnly = ArrayHelper.andArray(removedBudgets, listOfObjectForParam2);
    	
    	return removedBudgetMonitoredThisAccountOnly;
    }
    
    /**
     * Returns the views that failed validation; an empty list means the form can be saved.
     */
    private List<View> validateAccountInfo() {
    	List<View> invalidViews = new ArrayList<View>();
    	
		// Trims the name in place, so the field itself is updated before the checks run.
		accountNameTextField.setText(accountNameTextField.getText().toString().trim());
		
		// An empty name is flagged without any alert; a non-empty name must be unique, checked
		// against other accounts in edit mode and against all accounts when creating.
		if (!DataValidatorHelper.isNotEmpty(accountNameTextField.getText().toString())) {
			invalidViews.add(accountNameTextField);
		} else if (isEditMode){
			if (!DataValidatorHelper.validateAccountEditName(accountNameTextField.getText().toString(), accountToEdit)) {
				invalidViews.add(this.accountNameTextField);
				(new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this))
					.setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
					.setPositiveButton(R.string.BTN_OK, null)
					.show();
			}
		} else if (!isEditMode && !DataValidatorHelper.validateAccountName(accountNameTextField.getText().toString())) {
			invalidViews.add(accountNameTextField);
			(new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this))
				.setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
				.setPositiveButton(R.string.BTN_OK, null)
				.show();
		}
		
		// Only the credit limit's raw text is checked as a number; used credit is not validated
		// here.
		if (!DataValidatorHelper.isNumber(accountCreditLimitTextField.getText().toString())) {
			invalidViews.add(accountCreditLimitTextField);
		}

		if (invalidViews.size() > 0) {
			// Moves to page 0 with animation and syncs the dots, because every field checked here
			// lives on page 0.
			this.contentScrollViewAdvanced.setCurrentItem(0, true);
			setSelectedDotIndex(0);
		}
		return  invalidViews;
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Keeps the dots in sync with the visible page and closes any keyboard when the page changes.
	 */
	@Override
	public void onPageSelected(int pageIndex) {
		setSelectedDotIndex(pageIndex);
		tapDoneKeyboard();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
            if (resultCode == Activity.RESULT_OK) {
                // Applying the picked name updates the button and both amount fields.
                setAccountCurrencyName(data.getStringExtra("currencyNameSelected"));
                accountCurrencyButton.setText(getAccountCurrencyName());
                
                accountCreditLimitTextField.setCurrency(data.getStringExtra("currencyNameSelected"));
            }
        } else if (requestCode == ACTIVITY_RESULT_SELECT_BUDGETS) {
        	if (resultCode == Activity.RESULT_OK) {
        		ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
        		// The picker returns the checked budgets as a Serializable ArrayList, which is
        		// cast without a type check.
        		budgetsArray.addAll((ArrayList<Budget>)data.getSerializableExtra("checkedBudgetsArray"));

        		accountBudgetsArray.clear(); /// Deffensive code
            	accountBudgetsArray.addAll(budgetsArray);

            	updateBudgetsButtonTitle();
        	}
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void afterTextChanged(Editable s) {
		// Only the credit-limit field registers this watcher, and the recalculation runs only in
		// edit mode.
		if (isEditMode) {
			Double accountCreditLimit = 0.0;
			// If parsing throws, the limit counts as 0.0.
			try {
				accountCreditLimit = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountCreditLimitTextField.getText().toString()));
			}
			catch (Exception e) {}

			// Shifts the stored balance by the change in limit. For example, a stored balance of
			// -200 with a limit of 1000, and a typed limit of 1500, gives -200 - 1000 + 1500 =
			// 300.
			Double newBallance = accountToEdit.getBallance() - accountToEdit.getCreditLimit() + accountCreditLimit;
	
			accountUsedCreditTextField.setText(NumberFormatHelper.formatTextFieldNumber(newBallance, accountToEdit.getCurrencyName()));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	/**
	 * Provides the wizard's two pages and binds the activity's field references and listeners
	 * whenever a page is built.
	 */
	private class ContentScrollPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			
			if (position == 0) {
				// Inflated without a parent; the view is added to the pager at the end of this
				// method.
				v = inflater.inflate(R.layout.card_form_create_credit_card_account_wizzard_page1, null);
				
				accountNameTextField = (EditText)v.findViewById(R.id.accountNameTextField);
				accountNameTextField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);						
						// Losing focus hides the system keyboard unless the flag is set; gaining
						// focus hides the custom keyboard and sets the flag.
						if (!hasFocus && !focusCameFromDefaultKeyboard) {
							imm.hideSoftInputFromWindow(accountNameTextField.getWindowToken(), 0);
						} else {
							mCustomKeyboard.hideCustomKeyboard();
							focusCameFromDefaultKeyboard = true;
						}
							
					}
					
				});
				accountCreditLimitTextField = (UIThemedTextFieldMultisize)v.findViewById(R.id.accountCreditLimitTextField);
				accountCreditLimitTextField.addTextChangedListener(CreateCreditCardAccountWizardPage1Activity.this);
				accountUsedCreditTextField = (UIThemedTextFieldMultisize)v.findViewById(R.id.accountUsedCreditTextField);
				
				//Custom Keyboard
				mCustomKeyboard  = new CustomKeyboardManager(CreateCreditCardAccountWizardPage1Activity.this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);
				mCustomKeyboard.setOnCustomKeyboardListener(CreateCreditCardAccountWizardPage1Activity.this);
				mCustomKeyboard.registerEditText(accountCreditLimitTextField, 1, true, false, 2,false);
				mCustomKeyboard.registerEditText(accountUsedCreditTextField, 1, true, true, 2,false);
		
				accountCurrencyButton = (Button)v.findViewById(R.id.accountCurrencyButton);
				accountCurrencyButton.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				// Default currency from the user's app settings
				accountCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
				accountCurrencyButton.setText(accountCurrencyName);
				
				btnAutoClearHelp = (Button)v.findViewById(R.id.autoClearHelpButton);
				btnAutoClearHelp.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				
				accountAutoclearTransactionsSwitch = (CheckBoxButton)v.findViewById(R.id.accountAutoclearTransactionsSwitch);
				// New accounts default to auto-clearing transactions.
				accountAutoclearTransactionsSwitch.setChecked(true);
				
				// Credit info display mode block
				imgDisplayMode1 = (ImageView)v.findViewById(R.id.imgDisplayMode1);
				imgDisplayMode2 = (ImageView)v.findViewById(R.id.imgDisplayMode2);
				
				btnDisplayMode1 = (Button)v.findViewById(R.id.btnDisplayMode1);
				btnDisplayMode1.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				btnDisplayMode2 = (Button)v.findViewById(R.id.btnDisplayMode2);
				btnDisplayMode2.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				
			} else {
				v = inflater.inflate(R.layout.card_form_create_credit_card_account_wizzard_page2, null);
				
				accountDescTextField = (EditText)v.findViewById(R.id.accountDescTextField);
				accountCheckbookRegisterSwitch = (CheckBoxButton)v.findViewById(R.id.accountCheckbookRegisterSwitch);
				hiddenAccountSwitch = (CheckBoxButton)v.findViewById(R.id.hiddenAccountSwitch);
				includeInNetworthSwitch = (CheckBoxButton)v.findViewById(R.id.includeInNetworthSwitch);
				// New accounts default to being included in net worth.
				includeInNetworthSwitch.setChecked(true);
				
				accountBudgetsFrameView = (RelativeLayout)v.findViewById(R.id.accountBudgetsFrameView);
				// Visibility follows the budget list as it stands when this page is built.
				if (accountBudgetsArray.size() <= 0){
					accountBudgetsFrameView.setVisibility(View.GONE);
				} else {
					accountBudgetsFrameView.setVisibility(View.VISIBLE);
				}
				accountBudgetButton = (Button)v.findViewById(R.id.accountBudgetButton);
				accountBudgetButton.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				accountBudgetsHelp = (Button)v.findViewById(R.id.accountBudgetsHelp);
				accountBudgetsHelp.setOnClickListener(CreateCreditCardAccountWizardPage1Activity.this);
				
			}
						
			// Applies the custom font to every page view before it is shown.
			GraphicsHelper.applyCustomFont(CreateCreditCardAccountWizardPage1Activity.this, v);
			
			((ViewPager) container).addView(v, 0);
			
			return v;
		}

		@Override
		public void destroyItem(View container,  int position, Object object) {  
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View)object);
		}
		
		@Override  
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild the pages, and with them rebind the fields,
			// whenever the data set changes.
			return POSITION_NONE;
		}
		
		@Override
		public Parcelable saveState() {
			// Returns no saved pager state.
			return null;
		}
	}
	
	/**
	 * Lets DialogListener reach Activity.onBackPressed without going through this class's
	 * override.
	 */
	private void onBackPressedSuper() {
		super.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// While the password screen is showing, back does nothing here. Otherwise back closes the
		// custom keyboard, then returns from page 1 to page 0, and only then cancels.
		if (!passwordScreenVisible){
			// While the custom keyboard is animating, this step is skipped and back falls through
			// to the next case.
			if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
				mCustomKeyboard.hideCustomKeyboard();
			} else if (contentScrollViewAdvanced.getCurrentItem() == 1) {
				this.contentScrollViewAdvanced.setCurrentItem(0, true);
			} else {
				setResult(RESULT_CANCELED);
				super.onBackPressed();
			}
		}
	}

	@Override
	public void didBeginEditing(EditText source) {
		// Editing in the custom keyboard means focus no longer came from the system keyboard.
		focusCameFromDefaultKeyboard = false;
	}

	@Override
	public void didEndEditing(EditText source) {
	}

	private String getAccountCurrencyName() {
		return accountCurrencyName;
	}

	/**
	 * Keeps the stored name, the button label and both amount fields on the same currency; it
	 * needs the page 0 views to exist.
	 */
	private void setAccountCurrencyName(String accountCurrencyName) {
		this.accountCurrencyName = accountCurrencyName;
		
		accountCurrencyButton.setText(accountCurrencyName);
		accountCreditLimitTextField.setCurrency(accountCurrencyName);
		accountUsedCreditTextField.setCurrency(accountCurrencyName);
	}
	
}
