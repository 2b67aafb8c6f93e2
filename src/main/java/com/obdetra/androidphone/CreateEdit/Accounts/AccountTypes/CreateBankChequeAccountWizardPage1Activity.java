/*
 * Lets the user create a new checking-type bank account or, when the launching intent's extras
 * carry "isEditMode" true plus a serialized "accountToEdit", edit an existing one. The form is
 * split across a two-page ViewPager whose adapter inflates each page and assigns the activity's
 * widget fields, so those fields exist only once the pages are instantiated; a posted runnable in
 * onCreate then fills in the currency and, in edit mode, the account's values. Done validates the
 * name and opening balance, may ask before unlinking budgets that monitor only this account, then
 * saves through the shared manager and returns "account" and "created" extras. The currency and
 * budget pickers report back through onActivityResult.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

public class CreateBankChequeAccountWizardPage1Activity extends ProtectedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	/**
	 * Request codes that onActivityResult uses to tell the currency picker's result from the
	 * budget picker's; any other code goes to the superclass.
	 */
	private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 530;
	private static final int ACTIVITY_RESULT_SELECT_BUDGETS = 531;

	private EditText accountNameTextField;
	private UIThemedTextFieldMultisize accountOpeningBallanceTextField;
	private Button accountCurrencyButton;
	private CheckBoxButton accountAutoclearTransactionsSwitch;
	private Button btnAutoClearHelp;
	private String accountCurrencyName;

	private EditText accountDescTextField;
	private Button accountBudgetButton;
	private Button accountBudgetsHelp;
	private CheckBoxButton accountCheckbookRegisterSwitch;
	private CheckBoxButton hiddenAccountSwitch;
	private CheckBoxButton includeInNetworthSwitch;

	private CustomKeyboardManager mCustomKeyboard;
	
	/**
	 * Read from the intent extras in onCreate; accountToEdit is assigned only when this is true,
	 * and stays null in create mode.
	 */
	private boolean isEditMode = false;
 	private Account accountToEdit;
 	/**
 	 * Working selection of budgets to link to the account. In create mode it starts as every
 	 * budget the user has. setAccountToEdit replaces it with the edited account's budgets, and the
 	 * budget picker's result replaces it again.
 	 */
 	private List<Budget> accountBudgetsArray = new ArrayList<Budget>();
 	
	private Button doneButton;
	private ViewPager contentScrollViewAdvanced;
	private ImageView[] dotsImageView;
	private LinearLayout layoutPageControls;
	
	private RelativeLayout accountBudgetsFrameView; 
	private ContentScrollPagerAdapter adapter;
	
	/**
	 * Kept so DialogListener can tell whether a button press came from this confirmation dialog.
	 */
	private AlertDialog editDeleteEmptyBudgetsAlertView;
	private DialogListener dialogListener = new DialogListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_create_account_activity);

		TextView tv = (TextView)this.findViewById(R.id.lblTitle); 
		tv.setText(R.string.CREATE_CHECKING_ACCOUNT_TITLE);
		
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras() is dereferenced without a
		// check.
		this.isEditMode = b.getBoolean("isEditMode", false);
		if (this.isEditMode)
		{
			this.accountToEdit = (Account) b.getSerializable("accountToEdit");
		}
		
		this.contentScrollViewAdvanced = (ViewPager) this.findViewById(R.id.contentScrollViewAdvanced);
		this.contentScrollViewAdvanced.setOnPageChangeListener(this);
		this.adapter = new ContentScrollPagerAdapter();
		this.contentScrollViewAdvanced.setAdapter(this.adapter);
		
		this.layoutPageControls = (LinearLayout) this.findViewById(R.id.layoutPageControls);
		this.createDotPanel();

		this.doneButton = (Button) this.findViewById(R.id.doneButton);
		this.doneButton.setOnClickListener(this);

		// In create mode the new account is linked to all of the user's budgets by default. When
		// the user has none, the list stays empty, and page 1 later hides the budgets frame.
		List<Budget> budgetsSet = ObdeTraManager.sharedManager().getUser().getBudgets();
		if (budgetsSet.size() > 0)
		{
			accountBudgetsArray.clear();
			accountBudgetsArray.addAll(budgetsSet);
		}

		// Deferred so the pager has a chance to instantiate its pages first.
		// setAccountCurrencyName, setAccountToEdit and updateBudgetsButtonTitle all dereference
		// widget fields that only the adapter assigns.
		this.doneButton.post(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	// do it in post for the first time
		    	CreateBankChequeAccountWizardPage1Activity.this.setAccountCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
		    	if (isEditMode)
		    	{
		    		setAccountToEdit();
		    	}
		    	else
		    	{
		    		CreateBankChequeAccountWizardPage1Activity.this.updateBudgetsButtonTitle();
		    	}		    	
		    }
		});
	}
 	
	/**
	 * Relabels the budgets button on page 1 from the working list, so it must run after that page
	 * has been instantiated.
	 */
	private void updateBudgetsButtonTitle()
	{
		String str = StringsHelper.buttonExTitleFromBudgetsArray(accountBudgetsArray);
		accountBudgetButton.setText(str);
	}
	
	/**
	 * Copies the edited account into the form. It runs after both pages exist and overrides the
	 * defaults the adapter set, such as the auto-clear and include-in-net-worth switches being on
	 * and the default currency.
	 */
	private void setAccountToEdit()
	{
		TextView tv = (TextView)this.findViewById(R.id.lblTitle); 
		tv.setText(R.string.EDIT_CHECKING_ACCOUNT_TITLE);

		Account account = this.accountToEdit;
		
		this.accountNameTextField.setText(account.getName());
		// Puts the cursor at the end of the prefilled name.
		this.accountNameTextField.setSelection(account.getName().length());

		this.accountDescTextField.setText(account.getInfo());
		
		// The balance is formatted with the account's own currency, not the default currency set
		// just before.
		String strAccountOpeningBallance = NumberFormatHelper.formatTextFieldNumber(account.getBallance(), this.accountToEdit.getCurrencyName());
		this.accountOpeningBallanceTextField.setText(strAccountOpeningBallance);
		// The opening balance and the currency are locked together. Both stay editable only while
		// account.canOpeningBalanceBeEdited() is true.
		this.accountOpeningBallanceTextField.setEnabled(  account.canOpeningBalanceBeEdited() );
		this.accountOpeningBallanceTextField.setSelection(strAccountOpeningBallance.length());
		
		this.setAccountCurrencyName(account.getCurrencyName());
		this.accountCurrencyButton.setEnabled( account.canOpeningBalanceBeEdited() );

		this.accountAutoclearTransactionsSwitch.setChecked( account.getClearTransactionOnCreation() );
		
		this.accountCheckbookRegisterSwitch.setChecked( account.getEnableCheckbookRegister() );

		this.includeInNetworthSwitch.setChecked( this.accountToEdit.getIncludeInNetworth() );
		
		List<Budget> budgetsForAccount = ObdeTraManager.sharedManager().budgetsForAccount(this.accountToEdit);
		this.accountBudgetsArray.clear();
		this.accountBudgetsArray.addAll(budgetsForAccount);
		
		// Visibility here depends on how many budgets the user has in total, not on how many are
		// linked to this account. The budgets row therefore still shows for an account with no
		// budgets when the user has some.
		int budgetsCount = ObdeTraManager.sharedManager().getUser().getBudgetsCount();
		if (budgetsCount <= 0)
		{
			this.accountBudgetsFrameView.setVisibility(View.GONE);
		}
		else
		{
			this.accountBudgetsFrameView.setVisibility(View.VISIBLE);
		}
		


		this.updateBudgetsButtonTitle();

		this.hiddenAccountSwitch.setChecked( this.accountToEdit.getHidden() );
	}
	
	/**
	 * Builds the two form pages. Each instantiateItem call reassigns the activity's widget fields
	 * and reapplies that page's defaults, so a page that is destroyed and rebuilt points the
	 * fields at fresh views.
	 */
	private class ContentScrollPagerAdapter extends PagerAdapter 
    {
    	public ContentScrollPagerAdapter() 
    	{
			super();
		}
    	
        @Override
        public int getItemPosition(Object object) 
        {
        	// Returning POSITION_NONE makes notifyDataSetChanged discard and rebuild every page
        	// instead of keeping the existing views.
        	return POSITION_NONE;
        }

		@Override
		public int getCount() 
		{
			// Must match the two dots created in createDotPanel, because setSelectedDotIndex
			// indexes that array by page number.
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position)
		{
			LayoutInflater inflater = (LayoutInflater) CreateBankChequeAccountWizardPage1Activity.this.getSystemService(LAYOUT_INFLATER_SERVICE);			
			
			View cardFormView = null;			
			if (position == 0)
			{
				// Page 0 holds the fields that validateAccountInfo checks (name and opening
				// balance), along with the currency button and the auto-clear switch.
				cardFormView = inflater.inflate(R.layout.card_form_create_checque_account_wizzard_page1, null);

				CreateBankChequeAccountWizardPage1Activity.this.accountNameTextField = (EditText) cardFormView.findViewById(R.id.accountNameTextField);
				CreateBankChequeAccountWizardPage1Activity.this.accountOpeningBallanceTextField = (UIThemedTextFieldMultisize) cardFormView.findViewById(R.id.accountOpeningBalanceTextField);
				// The numpad manager is created only here, so mCustomKeyboard is null until page 0
				// exists. tapDoneKeyboard and onBackPressed call it unconditionally.
				CreateBankChequeAccountWizardPage1Activity.this.mCustomKeyboard = new CustomKeyboardManager(CreateBankChequeAccountWizardPage1Activity.this, R.id.viewParent, R.id.viewSpaceForKeyboard, true);
				CreateBankChequeAccountWizardPage1Activity.this.mCustomKeyboard.registerEditText(accountOpeningBallanceTextField, 1, true, true, 2, false);
				CreateBankChequeAccountWizardPage1Activity.this.accountCurrencyButton = (Button) cardFormView.findViewById(R.id.accountCurrencyButton);
				CreateBankChequeAccountWizardPage1Activity.this.accountCurrencyButton.setOnClickListener(CreateBankChequeAccountWizardPage1Activity.this);
				
				// set the default currency name
				CreateBankChequeAccountWizardPage1Activity.this.accountCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency(); 
				CreateBankChequeAccountWizardPage1Activity.this.accountCurrencyButton.setText(CreateBankChequeAccountWizardPage1Activity.this.accountCurrencyName);

				CreateBankChequeAccountWizardPage1Activity.this.btnAutoClearHelp = (Button) cardFormView.findViewById(R.id.btnAutoClearHelp);
				CreateBankChequeAccountWizardPage1Activity.this.btnAutoClearHelp.setOnClickListener(CreateBankChequeAccountWizardPage1Activity.this);
				CreateBankChequeAccountWizardPage1Activity.this.accountAutoclearTransactionsSwitch = (CheckBoxButton) cardFormView.findViewById(R.id.accountAutoclearTransactionsSwitch);
				// New accounts default to auto-clearing transactions.
				CreateBankChequeAccountWizardPage1Activity.this.accountAutoclearTransactionsSwitch.setChecked(true);
			}
			else 
			{
				// Page 1 holds the description, checkbook register, hidden and
				// include-in-net-worth switches, and the budgets row.
				cardFormView = inflater.inflate(R.layout.card_form_create_checque_account_wizzard_page2, null);
				
				CreateBankChequeAccountWizardPage1Activity.this.accountDescTextField = (EditText) cardFormView.findViewById(R.id.accountDescTextField);
				CreateBankChequeAccountWizardPage1Activity.this.accountCheckbookRegisterSwitch = (CheckBoxButton) cardFormView.findViewById(R.id.accountCheckbookRegisterSwitch);
				CreateBankChequeAccountWizardPage1Activity.this.hiddenAccountSwitch = (CheckBoxButton) cardFormView.findViewById(R.id.hiddenAccountSwitch);

				CreateBankChequeAccountWizardPage1Activity.this.includeInNetworthSwitch = (CheckBoxButton) cardFormView.findViewById(R.id.includeInNetworthSwitch);
				CreateBankChequeAccountWizardPage1Activity.this.includeInNetworthSwitch.setChecked(true);
				
				CreateBankChequeAccountWizardPage1Activity.this.accountBudgetsFrameView = (RelativeLayout) cardFormView.findViewById(R.id.accountBudgetsFrameView);
				// At this point, in create mode, the working list holds all of the user's budgets,
				// so the row is hidden when the user has none. In edit mode setAccountToEdit
				// decides visibility again.
				if (accountBudgetsArray.size() <= 0)
				{
					CreateBankChequeAccountWizardPage1Activity.this.accountBudgetsFrameView.setVisibility(View.GONE);
				}
				else
				{
					CreateBankChequeAccountWizardPage1Activity.this.accountBudgetsFrameView.setVisibility(View.VISIBLE);
				}
				CreateBankChequeAccountWizardPage1Activity.this.accountBudgetButton = (Button) cardFormView.findViewById(R.id.accountBudgetButton);
				CreateBankChequeAccountWizardPage1Activity.this.accountBudgetButton.setOnClickListener(CreateBankChequeAccountWizardPage1Activity.this);
				CreateBankChequeAccountWizardPage1Activity.this.accountBudgetsHelp = (Button) cardFormView.findViewById(R.id.accountBudgetsHelp);
				CreateBankChequeAccountWizardPage1Activity.this.accountBudgetsHelp.setOnClickListener(CreateBankChequeAccountWizardPage1Activity.this);

			}

			GraphicsHelper.applyCustomFont(CreateBankChequeAccountWizardPage1Activity.this, cardFormView);
			
		    ((ViewPager) collection).addView(cardFormView, 0);
		    return cardFormView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) 
	    {
			((ViewPager) collection).removeView((View) view);
	    }
		
	    @Override
	    public boolean isViewFromObject(View arg0, Object arg1) 
	    {
	        // The page key is the view itself, so identity comparison is enough.
	        return arg0 == (View) arg1;
	    }
	    

	    @Override
	    public Parcelable saveState() 
	    {
	        // The adapter saves no state, so nothing about the pages is restored by the pager.
	        return null;
	    }
    }

	/**
	 * Keeps the stored currency name, the button label and the balance field's currency in step.
	 * tapCurrency reads the button label back as the current currency.
	 */
	private void setAccountCurrencyName(String anAccountCurrencyName)
	{
    	this.accountCurrencyName = anAccountCurrencyName;
		this.accountCurrencyButton.setText(this.accountCurrencyName);
		this.accountOpeningBallanceTextField.setCurrency(anAccountCurrencyName);
	}    
	
	/**
	 * Resets every dot, then highlights the one at pos; pos must be 0 or 1.
	 */
	private void setSelectedDotIndex(int pos) 
	 { 
		for(int i = 0 ; i < dotsImageView.length ; i++)
		{ 
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01); 
		} 
		dotsImageView[pos].setImageResource(R.drawable.dot_pad_selected_01);
	}
	
	/**
	 * Builds one dot per page. Every dot after the first gets a 6dp left margin as spacing, and
	 * dot 0 starts selected.
	 */
	private void createDotPanel()
	{
		dotsImageView = new ImageView[2];

		for(int i = 0 ; i < dotsImageView.length ; i++)
		{
			dotsImageView[i] = new ImageView(this);
			LinearLayout.LayoutParams paramsl = new LinearLayout.LayoutParams(0, 0);
			paramsl.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			paramsl.height = LinearLayout.LayoutParams.WRAP_CONTENT;



			if (i > 0)
			{
				paramsl.leftMargin = (int) GraphicsHelper.pxFromDp(this, 6.0f);
			}



			paramsl.gravity = Gravity.CENTER;
			dotsImageView[i].setLayoutParams(paramsl);
			dotsImageView[i].setAdjustViewBounds(true);
			dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);

			layoutPageControls.addView(dotsImageView[i]); 
		} 
		setSelectedDotIndex(0);
	}
	
	/**
	 * Hides the system keyboard for the three text fields and also the custom numpad. It uses
	 * fields from both pages, so both must already be instantiated.
	 */
	private void tapDoneKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(this.accountNameTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.accountOpeningBallanceTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.accountDescTextField.getWindowToken(), 0);
		this.mCustomKeyboard.hideCustomKeyboard();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Dispatches by view identity against the fields the adapter assigned.
		if (v == this.accountCurrencyButton)
		{
			this.tapCurrency();
		}
		else if (v == this.btnAutoClearHelp)
		{
			this.tapDoneKeyboard();
			Bundle b = new Bundle();
			// PopoverHelpTextActivity receives the text to show under the "helpText" extra.
			b.putString("helpText", getResources().getString(R.string.LBL_AUTOCLEAR_CASH));
			
			Intent intent = new Intent(this, PopoverHelpTextActivity.class);
			intent.putExtras(b);
			this.startActivity(intent);
		}
		else if (v == this.doneButton)
		{
			this.tapDone();
		}
		else if (v == this.accountBudgetButton)
		{
			this.tapBudgets();
		}
		else if (v == this.accountBudgetsHelp)
		{
			this.tapDoneKeyboard();
			Intent intent = new Intent(this, PopoverHelpTextActivity.class);			
			intent.putExtra("helpText", getResources().getString(R.string.BUDGETS_BUTTON_TIP));
			
			this.startActivity(intent);
		}
	}

	private void tapCurrency()
	{
		this.tapDoneKeyboard();
		Bundle b = new Bundle();
		b.putBoolean("showManageCurrenciesButton", true);
		// The button label is passed as the current selection; setAccountCurrencyName and
		// onActivityResult keep it equal to accountCurrencyName.
		b.putString("currentCurrency", this.accountCurrencyButton.getText().toString());
 		b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
		Intent intent = new Intent(CreateBankChequeAccountWizardPage1Activity.this, CurrencyTableViewController.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
	}

	private void tapBudgets()
	{
		// The picker receives a copy in an ArrayList, so the working list changes only when a
		// result arrives in onActivityResult.
		ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
		budgetsArray.addAll(this.accountBudgetsArray);

		Intent intent = new Intent(this, CheckBudgetsActivity.class);
		intent.putExtra("checkedBudgetsArray", budgetsArray);
		
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_BUDGETS);
	}
	
	/**
	 * Hides the keyboards and validates. It stops on invalid input, may ask for confirmation in
	 * edit mode, and otherwise saves and closes with RESULT_OK.
	 */
	private void tapDone()
	{
		this.tapDoneKeyboard();

		List<View> invalidFields = this.validateAccountInfo();
		if (invalidFields.size() > 0)
		{
			// Both validated fields live on page 0, so that page is shown without animation before
			// the invalid fields are highlighted.
			this.contentScrollViewAdvanced.setCurrentItem(0, false);
			DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
			for (View invalidView : invalidFields)
			{
				if (invalidView instanceof EditText)
				{
					final EditText field = (EditText)invalidView;
					// The 500 ms delay gives the page switch time to settle before the name gets
					// focus and the system keyboard, or the balance gets the custom numpad.
					field.postDelayed(new Runnable()
					{
					    @Override
					    public void run()
					    {
							if (field == accountNameTextField)
							{
								field.requestFocus();
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(field, 0);
							}
							else if (field == accountOpeningBallanceTextField)
							{
								mCustomKeyboard.showCustomKeyboard(accountOpeningBallanceTextField);
							}

					    }
					}, 500);
					break; // focus only the first invalid EditText
				}
			}
			
			return; 
		}
		
		// Only edit mode can unlink budgets from an existing account. Budgets that would lose
		// their only monitored account trigger a confirmation, and saving then moves to
		// DialogListener.
		List<Object> removedBudgetMonitoredThisAccountOnly = null;
		if (this.accountToEdit != null)
		{
			removedBudgetMonitoredThisAccountOnly = removedBudgetsMonitoredOnlyAccountToEdit(this.accountBudgetsArray);
		}
		if ((removedBudgetMonitoredThisAccountOnly != null) && (removedBudgetMonitoredThisAccountOnly.size() > 0))
		{
			String message;
			// One affected budget selects the singular warning; two or more select the plural one.
			if (removedBudgetMonitoredThisAccountOnly.size() == 1)
			{
				message = this.getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET);
			}
			else
			{
				message = this.getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS);
			}
			
			this.editDeleteEmptyBudgetsAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton(R.string.BTN_CANCEL, this.dialogListener)
				.setPositiveButton(R.string.BTN_DELETE_BUDGETS, this.dialogListener)
				.show();
		}
		else
		{
			String accountName = this.accountNameTextField.getText().toString();
			String accountDesc = this.accountDescTextField.getText().toString();
			String currencyName = this.accountCurrencyName;
			
			// The field text passes through stripNumberFormatFromString before parseDouble.
			// validateAccountInfo has already required it to pass isNumber.
			String stripedAccountOpeningBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(this.accountOpeningBallanceTextField.getText().toString());
			Double openingBalance =  NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField); 
			boolean autoClear = this.accountAutoclearTransactionsSwitch.isChecked();
			
			List<Budget> accountBudgets = this.accountBudgetsArray;
			if (isEditMode == false)
			{
				// Creates the account with the form values, the switch states and the working
				// budget list.
				Account account = ObdeTraManager.sharedManager().createBankChequeAccountWithName(accountName, accountDesc, openingBalance, 0d, currencyName, this.accountAutoclearTransactionsSwitch.isChecked(), this.accountCheckbookRegisterSwitch.isChecked(), 0, "", "", "", "", null , accountBudgets, this.hiddenAccountSwitch.isChecked(), this.includeInNetworthSwitch.isChecked());
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("account", account);
				returnIntent.putExtra("created", true);
				this.setResult(RESULT_OK, returnIntent);
				
				// Calls the superclass directly to skip this class's override, which would replace
				// the result with RESULT_CANCELED.
				super.onBackPressed();
			}
			else
			{
				Account account = ObdeTraManager.sharedManager().editBankChequeAccount(accountToEdit, accountName, accountDesc, openingBalance, 0D, currencyName, autoClear, this.accountCheckbookRegisterSwitch.isChecked(), 0, "", "", "", "", null , accountBudgets, this.hiddenAccountSwitch.isChecked(), this.includeInNetworthSwitch.isChecked());

				Intent returnIntent = new Intent();
				returnIntent.putExtra("account", account);
				returnIntent.putExtra("created", false);
				this.setResult(RESULT_OK, returnIntent);

				super.onBackPressed();
				
				// After the edit is saved, the hidden state is reconciled by comparing the switch
				// with the returned account. hideAccount or showAccount is called only when the
				// two differ.
				if ((this.hiddenAccountSwitch.isChecked()) && (account.getHidden() == false))
				{
					ObdeTraManager.sharedManager().hideAccount(account);
				}
				else if ((this.hiddenAccountSwitch.isChecked() == false) && (account.getHidden()))
				{
					ObdeTraManager.sharedManager().showAccount(account);
				}
			}
		}
	}

	/**
	 * Trims the name in place, so the field itself changes. It then requires a non-empty name and
	 * a name check that differs by mode, and requires the balance text to pass isNumber. Invalid
	 * views come back in form order: name, then balance. A name clash also shows an alert.
	 */
	private List<View> validateAccountInfo() 
	{
		List<View> invalidViews = new ArrayList<View>();
		
		this.accountNameTextField.setText(this.accountNameTextField.getText().toString().trim());
		if (DataValidatorHelper.isNotEmpty(this.accountNameTextField.getText().toString()) == false)
		{
			invalidViews.add(this.accountNameTextField);
		}
		else if (isEditMode)
		{
			// The edit-mode check also receives the edited account.
			if (DataValidatorHelper.validateAccountEditName(this.accountNameTextField.getText().toString(), this.accountToEdit) == false)
			{
				invalidViews.add(this.accountNameTextField);
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
					.setPositiveButton(R.string.BTN_OK, null)
					.show();
				
			}			
		}
		else if ((isEditMode == false) && ( DataValidatorHelper.validateAccountName(this.accountNameTextField.getText().toString()) == false))
		{
			invalidViews.add(this.accountNameTextField);
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
				.setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
				.setPositiveButton(R.string.BTN_OK, null)
				.show();
		}
		
		if (DataValidatorHelper.isNumber(this.accountOpeningBallanceTextField.getText().toString()) == false)
		{
			invalidViews.add(this.accountOpeningBallanceTextField);
		}
		
		if (invalidViews.size() > 0)
		{
			// Switches to page 0 with animation and updates the dots, since both checked fields
			// are there.
			this.contentScrollViewAdvanced.setCurrentItem(0, true);
			this.setSelectedDotIndex(0);
		}
		
		return invalidViews;
	}
	
	/**
	 * Handles the budget-removal confirmation. The positive button performs the same save as
	 * tapDone, and the negative button only lets the dialog close, so the form stays open and
	 * nothing is saved.
	 */
	private class DialogListener implements DialogInterface.OnClickListener 
	{
        @Override
        public void onClick(DialogInterface dialog, int buttonIndex) 
        {
        	switch (buttonIndex) 
        	{
        	case DialogInterface.BUTTON_POSITIVE:
            	// Only the budget-removal dialog triggers a save here.
            	if (dialog == CreateBankChequeAccountWizardPage1Activity.this.editDeleteEmptyBudgetsAlertView)
            	{
            		String accountName = accountNameTextField.getText().toString();
            		String accountDesc = accountDescTextField.getText().toString();
            		String currencyName = accountCurrencyName;
            		
            		String stripedAccountOpeningBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(accountOpeningBallanceTextField.getText().toString());
            		Double openingBalance =  NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField); 
            		boolean autoClear = accountAutoclearTransactionsSwitch.isChecked();
            		
        			List<Budget> accountBudgets = accountBudgetsArray;
        			if (isEditMode == false)
        			{
        				Account account = ObdeTraManager.sharedManager().createBankChequeAccountWithName(accountName, accountDesc, openingBalance, 0D, currencyName, accountAutoclearTransactionsSwitch.isChecked(), accountCheckbookRegisterSwitch.isChecked(), 0, "", "", "", "", null , accountBudgets, hiddenAccountSwitch.isChecked(), includeInNetworthSwitch.isChecked());
        				
        				Intent returnIntent = new Intent();
        				returnIntent.putExtra("account", account);
        				returnIntent.putExtra("created", true);
        				setResult(RESULT_OK, returnIntent);
        				
        				// An inner class cannot call the outer activity's super.onBackPressed
        				// directly, so it goes through onBackPressedSuper. That keeps the
        				// RESULT_OK just set instead of the override's RESULT_CANCELED.
        				onBackPressedSuper();
        			}
        			else
        			{
        				Account account = ObdeTraManager.sharedManager().editBankChequeAccount(accountToEdit, accountName, accountDesc, openingBalance, 0D, currencyName, autoClear, accountCheckbookRegisterSwitch.isChecked(), 0, "", "", "", "", null , accountBudgets, hiddenAccountSwitch.isChecked(), includeInNetworthSwitch.isChecked());

        				Intent returnIntent = new Intent();
        				returnIntent.putExtra("account", account);
        				returnIntent.putExtra("created", false);
        				setResult(RESULT_OK, returnIntent);

        				onBackPressedSuper();
        				
        			}
    				
            	}
            break;

        	case DialogInterface.BUTTON_NEGATIVE:
            break;

            default:
        		break;
        	}
        }
	}
	
	/**
	 * Returns the budgets that are linked to the account now, absent from the new list, and
	 * monitor only this account. Example: linked A, B, C with new list [A] gives removed [B, C];
	 * if only B monitors this account alone, the result is [B] and the singular warning is used.
	 */
	private List<Object> removedBudgetsMonitoredOnlyAccountToEdit(List<Budget> newBudgetsArray)
	{
		// Copies into List<Object> because the ArrayHelper set operations work on object lists.
		List<Object> newBudgetObjects = new ArrayList<Object>();
		for (Budget budget : newBudgetsArray) 
		{
			newBudgetObjects.add(budget);
		}
		
		List<Object> accountBudgetObjects = new ArrayList<Object>();
		for (Budget budget : accountToEdit.budgetsArray())
		{
			accountBudgetObjects.add(budget);
		}
		// objectsRemovedFromArray takes the current budgets first and the new selection second.
		List<Object> removedBudgets = ArrayHelper.objectsRemovedFromArray(accountBudgetObjects, newBudgetObjects);

		List<Budget> budgetsForOnlyThisAccount = ObdeTraManager.sharedManager().budgetsMonitoredOnlyAccount(accountToEdit);
		
		List<Object> onlyThisAccountObjects = new ArrayList<Object>();
		for (Budget budget : budgetsForOnlyThisAccount)
		{
			onlyThisAccountObjects.add(budget);
		}
		
		// andArray keeps the removed budgets that also appear in the only-this-account list.
		List<Object> removedBudgetMonitoredThisAccountOnly = ArrayHelper.andArray(removedBudgets, onlyThisAccountObjects);
		return removedBudgetMonitoredThisAccountOnly;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Any page change hides both keyboards and moves the dot highlight to the new page.
	 */
	@Override
	public void onPageSelected(int pageIndex) 
	{
		this.tapDoneKeyboard();
		
		this.setSelectedDotIndex(pageIndex);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	if (requestCode == CreateBankChequeAccountWizardPage1Activity.ACTIVITY_RESULT_SELECT_CURRENCY)
    	{
            if (resultCode == RESULT_OK) 
            {
            	// Applies the picked currency to the stored name, the button label and the balance
            	// field, just as setAccountCurrencyName does.
            	this.accountCurrencyName = data.getStringExtra("currencyNameSelected"); 
            	this.accountCurrencyButton.setText(this.accountCurrencyName);
            	this.accountOpeningBallanceTextField.setCurrency(data.getStringExtra("currencyNameSelected"));
            }
    	}
    	else if (requestCode == CreateBankChequeAccountWizardPage1Activity.ACTIVITY_RESULT_SELECT_BUDGETS)
    	{
            if (resultCode == RESULT_OK) 
            {
            	ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
            	// The budget picker is expected to return an ArrayList of Budget under
            	// "checkedBudgetsArray"; the cast is unchecked.
            	budgetsArray.addAll( (ArrayList<Budget>)data.getSerializableExtra("checkedBudgetsArray") );
            	this.accountBudgetsArray.clear();
            	this.accountBudgetsArray.addAll(budgetsArray);

    			this.updateBudgetsButtonTitle();
            }
    	}
    	else
    	{
    		// Request codes this activity did not start are passed on to ProtectedActivity.
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * Gives DialogListener a way to reach Activity.onBackPressed without going through this
     * class's override.
     */
    private void onBackPressedSuper()
    {
    	super.onBackPressed();
    }
    
	/**
	 * Back does nothing while the inherited password screen is showing. Otherwise it closes the
	 * numpad when it is visible and not animating, then moves from page 1 to page 0, and only on
	 * page 0 cancels and finishes.
	 */
	@Override
	public void onBackPressed()
	{
		if (!passwordScreenVisible) {		
			if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
				mCustomKeyboard.hideCustomKeyboard();
			} else {
				if (contentScrollViewAdvanced.getCurrentItem() == 1) {
					contentScrollViewAdvanced.setCurrentItem(0, true);
				} else {
					this.setResult(RESULT_CANCELED);
					finish();
				}
			}
		}
	}
}
