/*
 * Runs a two-page form that creates a new cash account or edits the account passed in the
 * launching intent, and returns the saved account to the caller. onCreate reads the edit-mode
 * extras and attaches a pager whose adapter inflates each page and binds its widgets into this
 * activity's fields. It then posts a runnable that fills in the defaults or the edited account
 * once those widgets exist. The currency and budget pickers report back through onActivityResult
 * into accountCurrencyName and accountBudgetsArray. tapDone validates the form, then creates the
 * account, edits it, or first asks through a dialog before budgets that monitor only this account
 * are dropped.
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

public class CreateCashAccountWizardPageActivity extends ProtectedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{

    /**
     * Supplies the two pages; instantiating them is what assigns most of the view fields below, so
     * those stay null until the pager has built its pages.
     */
    private ContentScrollPagerAdapter adapter;

    private ViewPager contentScrollViewAdvanced;
    private EditText accountDescTextField;
    private EditText accountNameTextField;
    private Button accountCurrencyButton;
    private CheckBoxButton hiddenAccountSwitch;
    private Button btnAutoClearHelp;
    /**
     * Opening balance entry. It is typed through mCustomKeyboard rather than the system keyboard,
     * and its currency is kept in step with accountCurrencyName.
     */
    private UIThemedTextFieldMultisize accountOpeningBallanceTextField;
    /**
     * Created only when page 0 is inflated. tapDoneKeyboard and onBackPressed dereference it, so
     * both rely on that page already existing.
     */
    private CustomKeyboardManager mCustomKeyboard;
    private CheckBoxButton accountAutoclearTransactionsSwitch;
    private CheckBoxButton includeInNetworthSwitch;
    /**
     * Budgets section on page 1. It is hidden when there are no budgets to pick from.
     */
    private RelativeLayout accountBudgetsFrameView;
    private Button accountBudgetsHelp;
    private Button doneButton;
    private Button accountBudgetButton;
    private LinearLayout layoutPageControls;
    /**
     * One indicator dot per pager page. It has the same length of 2 as
     * ContentScrollPagerAdapter.getCount.
     */
    private ImageView[] dotsImageView;

    /**
     * Currency code passed to the create or edit call. Every path that changes it also updates the
     * button and the balance field.
     */
    private String accountCurrencyName;
    private boolean isEditMode = false;
    private Account accountToEdit;


    /**
     * Budgets to link to the account. In create mode it starts as all of the user's budgets. In
     * edit mode it is replaced by the account's own budgets, and the picker result replaces it
     * again.
     */
    private List<Budget> accountBudgetsArray = new ArrayList<>();
    /**
     * Kept so DialogListener can tell this alert apart by reference.
     */
    private AlertDialog editDeleteEmptyBudgetsAlertView;

    /**
     * Request codes that onActivityResult uses to route the picker results.
     */
    private static final int ACTIVITY_RESULT_SELECT_CURRENCY = 530;
    private static final int ACTIVITY_RESULT_SELECT_BUDGETS = 531;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The window feature has to be requested before setContentView, or Android rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_create_account_activity); 
        
		TextView lblTitle = (TextView)this.findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.CREATE_CASH_ACCOUT_TITLE);
        
	    Bundle extras = getIntent().getExtras();
	    // Edit mode defaults to false, and the account is read from "accountToEdit" only when the
	    // flag is set.
	    isEditMode = extras.getBoolean("isEditMode", false);
	    if(isEditMode)
	    	accountToEdit = (Account)extras.getSerializable("accountToEdit");

        contentScrollViewAdvanced = (ViewPager)this.findViewById(R.id.contentScrollViewAdvanced);
        contentScrollViewAdvanced.setOnPageChangeListener(this);

        adapter = new ContentScrollPagerAdapter();
        contentScrollViewAdvanced.setAdapter(adapter);

        layoutPageControls = (LinearLayout)this.findViewById(R.id.layoutPageControls);
        createDotPanel();

        doneButton = (Button)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        // A new account is preselected into every existing budget. An empty budget list leaves
        // accountBudgetsArray empty, and page 1 then hides the budgets section.
        List<Budget> budgetsSet = ObdeTraManager.sharedManager().getUser().getBudgets();
        if(budgetsSet.size() > 0)
        {
            accountBudgetsArray.clear();
            accountBudgetsArray.addAll(budgetsSet);
        }

        // Posting defers this work until the pager has laid out and its adapter has bound
        // accountCurrencyButton, accountBudgetButton and the other widgets used here. Running it
        // directly in onCreate would dereference fields that are still null.
        doneButton.post(new Runnable() {
            @Override
            public void run() {
                setAccountCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
                if(isEditMode)
                {
                    setAccountToEdit();
                }
                else
                {
                    updateBudgetsButtonTitle();
                }
            }
        });
    }



    /**
     * Needs accountBudgetsArray and a bound accountBudgetButton. It is called after every change
     * to the list so the button text matches the selection.
     */
    private void updateBudgetsButtonTitle()
    {
        String str = StringsHelper.buttonExTitleFromBudgetsArray(accountBudgetsArray);

        accountBudgetButton.setText(str);

    }

    /**
     * Updates the stored name, the button label and the balance field's currency together, so the
     * currency saved is the one displayed.
     */
    private void setAccountCurrencyName(String anAccountCurrencyName)
    {
        accountCurrencyName = anAccountCurrencyName;

        accountCurrencyButton.setText(anAccountCurrencyName);
        accountOpeningBallanceTextField.setCurrency(anAccountCurrencyName);
    }

    /**
     * Fills the form from accountToEdit. The opening balance and the currency lock together
     * whenever the account says its opening balance cannot be edited. The cursor is placed at the
     * end of each prefilled text.
     */
    private void setAccountToEdit()
    {
    	TextView lblTitle = (TextView)this.findViewById(R.id.lblTitle);
    	lblTitle.setText(R.string.EDIT_CASH_ACCOUT_TITLE);
    	
    	Account account = accountToEdit;
    	
    	accountNameTextField.setText(account.getName());
        accountNameTextField.setSelection(account.getName().length());
    	
    	accountDescTextField.setText(account.getInfo());
    	
        // The balance is formatted in the account's own currency, not the default currency applied
        // just before this call.
        String strAccountOpeningBallance = NumberFormatHelper.formatTextFieldNumber(account.getBallance(), accountToEdit.getCurrencyName());
    	accountOpeningBallanceTextField.setText(strAccountOpeningBallance);
    	accountOpeningBallanceTextField.setEnabled(account.canOpeningBalanceBeEdited());
        accountOpeningBallanceTextField.setSelection(strAccountOpeningBallance.length());
        
    	setAccountCurrencyName(account.getCurrencyName());
    	accountCurrencyButton.setEnabled(account.canOpeningBalanceBeEdited());
    	
    	accountAutoclearTransactionsSwitch.setChecked(account.getClearTransactionOnCreation());
    	includeInNetworthSwitch.setChecked(account.getIncludeInNetworth());

        // Replaces the create-mode preset of all budgets with the budgets this account already
        // belongs to.
        List<Budget> budgetsForAccount = ObdeTraManager.sharedManager().budgetsForAccount(accountToEdit);
        accountBudgetsArray.clear();
        accountBudgetsArray.addAll(budgetsForAccount);

        int budgetsCount = ObdeTraManager.sharedManager().getUser().getBudgetsCount();

        // Visibility here depends on how many budgets the user has, so the section stays visible
        // even for an account linked to none while other budgets exist.
        if(budgetsCount <= 0)
        {
            accountBudgetsFrameView.setVisibility(RelativeLayout.GONE);
        }
        else
            accountBudgetsFrameView.setVisibility(RelativeLayout.VISIBLE);

        updateBudgetsButtonTitle();
        hiddenAccountSwitch.setChecked(accountToEdit.getHidden());
    }

    /**
     * Clears every dot, then marks pos. pos must be 0 or 1, because any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setSelectedDotIndex(int pos)
    {
        for (int i = 0; i < dotsImageView.length; i++)
            dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);

        dotsImageView[pos].setImageResource(R.drawable.dot_pad_selected_01);
    }

    /**
     * Builds the page indicator with one dot per page. The second dot gets a 6 dp left margin
     * converted to pixels. Page 0 starts selected, matching the pager's initial page.
     */
    private void createDotPanel()
    {
        dotsImageView = new ImageView[2];

        for (int i = 0; i < dotsImageView.length; i++)
        {
            dotsImageView[i] = new ImageView(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Only dots after the first get a left margin, so the spacing sits between dots and
            // not before the row.
            if(i>0)
            	params.leftMargin = (int) GraphicsHelper.pxFromDp(this, 6);

            params.gravity = Gravity.CENTER;
            dotsImageView[i].setLayoutParams(params);
            dotsImageView[i].setAdjustViewBounds(true);
            dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);

            //add to page controls
            layoutPageControls.addView(dotsImageView[i]);
        }

        setSelectedDotIndex(0);
    }

    
    /**
     * Handles the alert that tapDone shows when budgets monitoring only this account would be
     * removed. Cancel does nothing, so the form stays open and unsaved.
     */
    private class DialogListener implements DialogInterface.OnClickListener 
    {
        public void onClick(DialogInterface dialog, int buttonIndex)
        {
            if (dialog == editDeleteEmptyBudgetsAlertView)
            {
                if (buttonIndex == AlertDialog.BUTTON_NEGATIVE)
                {
                // this is cancel button here
                }
                else if (buttonIndex == AlertDialog.BUTTON_POSITIVE)
                {
                    // The positive button repeats tapDone's plain edit path. The formatted balance
                    // text is stripped before parsing it to the double that editCashAccount
                    // receives.
                    String stripedAccountOpeningBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(accountOpeningBallanceTextField.getText().toString());

                    Account account = ObdeTraManager.sharedManager().editCashAccount(accountToEdit, accountNameTextField.getText().toString(), accountDescTextField.getText().toString(), NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField), accountCurrencyName, accountAutoclearTransactionsSwitch.isChecked(), accountBudgetsArray, includeInNetworthSwitch.isChecked());
                    // hideAccount or showAccount runs only when the switch differs from the saved
                    // account's hidden state, so a matching state makes no call.
                    if (hiddenAccountSwitch.isChecked() && !account.getHidden()) ObdeTraManager.sharedManager().hideAccount(account);
                    else if (!hiddenAccountSwitch.isChecked() && account.getHidden()) ObdeTraManager.sharedManager().showAccount(account);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("account", account);
                    returnIntent.putExtra("created", false);

                    setResult(RESULT_OK, returnIntent);

                    // Goes straight to Activity's back handling to finish with the result already
                    // set. This class's onBackPressed override could instead just close the numpad
                    // or switch pages.
                    onBackPressedSuper();
                }
            }
        }
    }

    /**
     * One instance serves both alert buttons. onClick tells the dialogs apart by identity, not by
     * listener.
     */
    private DialogListener dialogListener = new DialogListener();

    /**
     * Routes each registered button by reference. The two help buttons hide any open keyboard,
     * then open PopoverHelpTextActivity with a "helpText" extra. One builds a Bundle and the other
     * calls putExtra, which gives the same extra.
     */
    @Override
    public void onClick(View v) 
    {
        if (v == accountCurrencyButton) 
        {
            tapCurrency();
        }
        else if (v == btnAutoClearHelp)
        {
            tapDoneKeyboard();
            Bundle bundle = new Bundle();
            bundle.putString("helpText", getResources().getString(R.string.LBL_AUTOCLEAR_CASH));
            Intent i = new Intent(this, PopoverHelpTextActivity.class);
            i.putExtras(bundle);
            startActivity(i);
        }
        else if(v == doneButton)
        {
            tapDone();
        }
        else if(v == accountBudgetButton)
        {
            tapBudgets();
        }
        else if(v == accountBudgetsHelp)
        {
            tapDoneKeyboard();
            Intent i = new Intent(this, PopoverHelpTextActivity.class);
            i.putExtra("helpText", getResources().getString(R.string.BUDGETS_BUTTON_TIP));
            startActivity(i);
        }
    }

    /**
     * Opens the currency list with the currently shown code preselected. The choice comes back
     * under ACTIVITY_RESULT_SELECT_CURRENCY.
     */
    private void tapCurrency()
    {
        tapDoneKeyboard();

        Bundle bundle = new Bundle();

        bundle.putBoolean("showManageCurrenciesButton", true);
        bundle.putString("currentCurrency", accountCurrencyButton.getText().toString());
        bundle.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);

        Intent ik = new Intent(this, CurrencyTableViewController.class);
        ik.putExtras(bundle);

        startActivityForResult(ik, ACTIVITY_RESULT_SELECT_CURRENCY);
    }

    private void tapBudgets()
    {
        // Copying into an ArrayList gives putExtra a Serializable list. accountBudgetsArray itself
        // changes only if the picker returns RESULT_OK.
        ArrayList<Budget> budgetsArray = new ArrayList<>();
        budgetsArray.addAll(accountBudgetsArray);

        Intent ik = new Intent(this, CheckBudgetsActivity.class);
        ik.putExtra("checkedBudgetsArray", budgetsArray);

        startActivityForResult(ik, ACTIVITY_RESULT_SELECT_BUDGETS);
    }

    /**
     * Validates first, then takes one of three exits: it creates the account, saves the edit at
     * once, or defers the save to the budgets alert.
     */
    private  void tapDone()
    {
        tapDoneKeyboard();

        List<View> invalidFields = validateAccountInfo();

        Account account = null;

        if(invalidFields.size() > 0)
        {
            DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);

            // Only the first invalid EditText gets focus, because the loop breaks after scheduling
            // it. The name field gets the system keyboard, and the balance field gets the custom
            // numpad. The 500 ms delay runs after validateAccountInfo has started scrolling back
            // to page 0.
            for (Object aInvalidFields : invalidFields) {
                if (!(aInvalidFields instanceof EditText)) continue;

                final EditText field = (EditText)aInvalidFields;
                field.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (field == accountNameTextField) {
                            field.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(field, 0);
                        } else if (field == accountOpeningBallanceTextField) {
                            mCustomKeyboard.showCustomKeyboard(accountOpeningBallanceTextField);
                        }
                    }
                }, 500);
                break;
            }

            return;
        }
        else
        {
            // Create path. The hidden flag goes straight into the create call. "created" is true
            // so the caller can tell this apart from an edit.
            if(!isEditMode)
            {
                String stripedAccountOpeningBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(accountOpeningBallanceTextField.getText().toString());

                account = ObdeTraManager.sharedManager().createCashAccountWithName(accountNameTextField.getText().toString(), accountDescTextField.getText().toString(), NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField), accountCurrencyName, accountAutoclearTransactionsSwitch.isChecked(), accountBudgetsArray, hiddenAccountSwitch.isChecked(), includeInNetworthSwitch.isChecked());

                 Intent returnIntent = new Intent();
                 returnIntent.putExtra("account", account);
                 returnIntent.putExtra("created", true);

                 setResult(RESULT_OK, returnIntent);

                 // Calls Activity's back handling directly, bypassing this class's override, so
                 // the activity finishes with RESULT_OK.
                 super.onBackPressed();
            }
            else
            {
            	// Edit path. It first finds the budgets being unlinked that monitor no other
            	// account.
            	List<Object> removedBudgetMonitoredThisAccountOnly = null;
            	
            	if(accountToEdit != null)
                    removedBudgetMonitoredThisAccountOnly = removedBudgetsMonitoredOnlyAccountToEdit(accountBudgetsArray);

                if(removedBudgetMonitoredThisAccountOnly.size() > 0)
                {
                    String s;

                    // Picks the singular or plural warning. Exactly 1 such budget gives the
                    // singular text, and 2 or more give the plural.
                    if(removedBudgetMonitoredThisAccountOnly.size() == 1)
                        s = getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET);
                    else
                        s = getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS);

                    // The save is deferred here: account stays null, and DialogListener does the
                    // edit if the user confirms.
                    editDeleteEmptyBudgetsAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(CreateCashAccountWizardPageActivity.this)
                                                            .setMessage(s)
                                                            .setNegativeButton(R.string.BTN_CANCEL, dialogListener)
                                                            .setPositiveButton(R.string.BTN_DELETE_BUDGETS, dialogListener)
                                                            .show();
                }
                else
                {
                    String stripedAccountOpeningBallanceTextField = NumberFormatHelper.stripNumberFormatFromString(accountOpeningBallanceTextField.getText().toString());

                    account = ObdeTraManager.sharedManager().editCashAccount(accountToEdit, accountNameTextField.getText().toString(), accountDescTextField.getText().toString(), NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField), accountCurrencyName, accountAutoclearTransactionsSwitch.isChecked(), accountBudgetsArray, includeInNetworthSwitch.isChecked());

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("account", account);
                    returnIntent.putExtra("created", false);

                    setResult(RESULT_OK, returnIntent);

                    super.onBackPressed();
                }

                // Runs only when the edit was saved just above. super.onBackPressed only requests
                // finishing, so this code still executes, syncing the hidden state the same way as
                // DialogListener.
                if(account != null)
                {
                    if(hiddenAccountSwitch.isChecked() && !account.getHidden())
                    {
                        ObdeTraManager.sharedManager().hideAccount(account);
                    }
                    else if(!hiddenAccountSwitch.isChecked() && account.getHidden())
                    {
                        ObdeTraManager.sharedManager().showAccount(account);
                    }
                }
            }
        }       
    }

    /**
     * Collects every invalid field rather than stopping at the first. It also shows the
     * duplicate-name alert itself, so the caller only highlights and focuses.
     */
    private List<View> validateAccountInfo()
    {
        List<View> invalidViews = new ArrayList<>();
        
        // The trimmed name is written back into the field, so the user sees it and the save calls
        // read it. A name of only spaces becomes empty and fails the next check.
        accountNameTextField.setText(accountNameTextField.getText().toString().trim());
        
        // An empty name is reported without the duplicate-name alert. The uniqueness checks run
        // only on a non-empty name.
        if (!DataValidatorHelper.isNotEmpty(accountNameTextField.getText().toString()))
        {
            invalidViews.add(accountNameTextField);
        }
        else if(isEditMode)
        {
        	// Edit mode checks the name with accountToEdit passed in, and create mode uses
        	// validateAccountName with the name alone.
        	if (!DataValidatorHelper.validateAccountEditName(accountNameTextField.getText().toString(), accountToEdit))
        	{
        		invalidViews.add(accountNameTextField);
        		
        		new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(CreateCashAccountWizardPageActivity.this)
		                    .setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
			                    .setPositiveButton(R.string.BTN_OK, null)
			                    .show();
        	}
        }
        else if (!isEditMode && !DataValidatorHelper.validateAccountName(accountNameTextField.getText().toString()))
        {
            invalidViews.add(accountNameTextField);

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(CreateCashAccountWizardPageActivity.this)
                    .setMessage(R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
                    .setPositiveButton(R.string.BTN_OK, null)
                    .show();
        }
        
        // The balance is checked on its displayed text, before any format stripping.
        if (!DataValidatorHelper.isNumber(accountOpeningBallanceTextField.getText().toString()))
        {
            invalidViews.add(accountOpeningBallanceTextField);
        }

        // Both checked fields live on page 0, so any failure scrolls there and moves the dot,
        // letting tapDone focus a visible field.
        if(invalidViews.size() > 0)
        {
            contentScrollViewAdvanced.setCurrentItem(0,true);
            setSelectedDotIndex(0);
        }

        
        return invalidViews;
    }
    
    /**
     * Returns the budgets that tapDone treats as lost if the edit is saved. The caller uses only
     * its size. The Budget lists are copied into List<Object> because the ArrayHelper methods take
     * List<Object>, and Java generics do not convert List<Budget> to List<Object>.
     */
    private List<Object> removedBudgetsMonitoredOnlyAccountToEdit(List<Budget> newBudgetsArray)
    {
        List<Object> listOfObjectForParam1 = new ArrayList<>();

        for(Budget aBudget : newBudgetsArray)
        {
            listOfObjectForParam1.add(aBudget);
        }

        List<Object> listOfObjectForParam = new ArrayList<>();

        for(Budget aBudget : accountToEdit.budgetsArray())
        {
            listOfObjectForParam.add(aBudget);
        }

        // The account's current budgets go first and the newly chosen budgets second.
        List<Object> removedBudgets = ArrayHelper.objectsRemovedFromArray(listOfObjectForParam, listOfObjectForParam1);

        List<Budget> budgetsForOnlyThisAccount;
    	budgetsForOnlyThisAccount = ObdeTraManager.sharedManager().budgetsMonitoredOnlyAccount(accountToEdit);

        List<Object> listOfObjectForParam2 = new ArrayList<>();

        for (Budget aBudget : budgetsForOnlyThisAccount)
        {
            listOfObjectForParam2.add(aBudget);
        }

        // Combines the removed budgets with the budgets that monitor only accountToEdit. An empty
        // result lets tapDone save without asking.
        List<Object> removedBudgetMonitoredThisAccountOnly = ArrayHelper.andArray(removedBudgets, listOfObjectForParam2);

        return removedBudgetMonitoredThisAccountOnly;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    /**
     * Changing pages hides every keyboard, so the numpad opened on page 0 does not stay over page
     * 1. It also moves the indicator dot.
     */
    @Override
    public void onPageSelected(int i) {

        tapDoneKeyboard();

        setSelectedDotIndex(i);

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * A fixed two-page adapter. Page 0 holds name, opening balance, currency and auto-clear, and
     * page 1 holds description, hidden, net worth and budgets. Each instantiation reassigns the
     * activity's widget fields, so whatever page views are current are the ones read on save.
     */
    private class ContentScrollPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) CreateCashAccountWizardPageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;

            if(position == 0)
            {
                // Inflated with a null parent. The view is added to the pager below, which
                // supplies its layout params.
                view = inflater.inflate(R.layout.card_form_create_cash_account_wizzard_page1, null);
                //NAME
                accountNameTextField = (EditText)view.findViewById(R.id.accountNameTextField);

                //OPENING BALANCE
                accountOpeningBallanceTextField = (UIThemedTextFieldMultisize)view.findViewById(R.id.accountOpeningBalanceTextField);
                // The numpad manager is rebuilt every time page 0 is instantiated. Its
                // registration arguments configure the balance field.
                mCustomKeyboard  = new CustomKeyboardManager(CreateCashAccountWizardPageActivity.this, R.id.viewParent,R.id.viewSpaceForKeyboard,true);
                mCustomKeyboard.registerEditText(accountOpeningBallanceTextField, 1, true, true, 2, false);

                //CURRENCY
                accountCurrencyButton = (Button)view.findViewById(R.id.accountCurrencyButton);
                accountCurrencyButton.setOnClickListener(CreateCashAccountWizardPageActivity.this);
                // A provisional default. The posted runnable in onCreate sets it again, and in
                // edit mode replaces it with the account's currency.
                accountCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
                accountCurrencyButton.setText(accountCurrencyName);

                //HELP
                btnAutoClearHelp = (Button)view.findViewById(R.id.btnAutoClearHelp);
                btnAutoClearHelp.setOnClickListener(CreateCashAccountWizardPageActivity.this);

                //Autoclear transactions
                accountAutoclearTransactionsSwitch = (CheckBoxButton)view.findViewById(R.id.accountAutoclearTransactionsSwitch);
                // New accounts default to auto-clearing transactions. setAccountToEdit overwrites
                // this when editing.
                accountAutoclearTransactionsSwitch.setChecked(true);
            }
            else
            {
                view = inflater.inflate(R.layout.card_form_create_cash_account_wizzard_page2, null);
                //DESCRIPTION
                accountDescTextField = (EditText)view.findViewById(R.id.accountDescTextField);

                //Hide this account
                hiddenAccountSwitch = (CheckBoxButton)view.findViewById(R.id.hiddenAccountSwitch);

                //INCLUDE IN NETWORTH
                includeInNetworthSwitch = (CheckBoxButton)view.findViewById(R.id.includeInNetworthSwitch);
                // New accounts default to counting toward net worth. setAccountToEdit overwrites
                // this when editing.
                includeInNetworthSwitch.setChecked(true);

                //BUDGETS
                accountBudgetsFrameView = (RelativeLayout)view.findViewById(R.id.accountBudgetsFrameView);

                // In create mode accountBudgetsArray already holds every user budget from
                // onCreate, so the section hides exactly when the user has no budgets.
                if(accountBudgetsArray.size() <= 0)
                    accountBudgetsFrameView.setVisibility(RelativeLayout.GONE);
                else
                    accountBudgetsFrameView.setVisibility(RelativeLayout.VISIBLE);

                accountBudgetButton = (Button)view.findViewById(R.id.accountBudgetButton);
                accountBudgetButton.setOnClickListener(CreateCashAccountWizardPageActivity.this);

                accountBudgetsHelp = (Button)view.findViewById(R.id.accountBudgetsHelp);
                accountBudgetsHelp.setOnClickListener(CreateCashAccountWizardPageActivity.this);
            }

            //apply custom font
            GraphicsHelper.applyCustomFont(CreateCashAccountWizardPageActivity.this, view);

            ((ViewPager) collection).addView(view, 0);

            // The inflated view is itself the page key, which is what isViewFromObject compares
            // against.
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        /**
         * Returning null saves no adapter state, so page content is rebuilt from the activity's
         * fields.
         */
        @Override
        public Parcelable saveState() { return null; }

        /**
         * POSITION_NONE makes any notifyDataSetChanged call re-inflate both pages. That re-runs
         * the defaults above, such as the auto-clear and net worth switches being checked.
         */
        @Override
        public int getItemPosition(Object object) {
            // Causes adapter to reload all pages when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }

    /**
     * Hides the system keyboard for every text field and closes the numpad. It dereferences
     * widgets from both pages, relying on the pager's default off-screen limit of one page, which
     * keeps both of the two pages built.
     */
    private void tapDoneKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            
        imm.hideSoftInputFromWindow(accountNameTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountOpeningBallanceTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountDescTextField.getWindowToken(), 0);

        mCustomKeyboard.hideCustomKeyboard();
    }

    /**
     * A currency result replaces accountCurrencyName and updates the button and balance field,
     * mirroring setAccountCurrencyName. A budgets result replaces accountBudgetsArray and
     * refreshes the title. A cancelled result for either code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) 
        {
            if (resultCode == RESULT_OK)
            {
                accountCurrencyName = data.getStringExtra("currencyNameSelected");
                
                accountCurrencyButton.setText(accountCurrencyName);
                accountOpeningBallanceTextField.setCurrency(data.getStringExtra("currencyNameSelected"));
            }
        } 
        else if(requestCode == ACTIVITY_RESULT_SELECT_BUDGETS)
        {
            if (resultCode == RESULT_OK)
            {
                ArrayList<Budget> budgetsArray = new ArrayList<>();

                // The picker returns the list under the same "checkedBudgetsArray" key that
                // tapBudgets sends.
                budgetsArray.addAll((ArrayList)data.getSerializableExtra("checkedBudgetsArray"));

                accountBudgetsArray.clear();
                accountBudgetsArray.addAll(budgetsArray);

                updateBudgetsButtonTitle();
            }
        }
        // Defer to the Activity class
        else 
        {
            // Request codes not issued here are passed on to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lets DialogListener reach Activity's back handling. From the inner class, a plain
     * onBackPressed call would reach this class's override.
     */
    private void onBackPressedSuper()
    {
        super.onBackPressed();
    }

    /**
     * Back is ignored while the inherited passwordScreenVisible flag is set. Otherwise it undoes
     * one step at a time. For example, on page 1 with the numpad closed, the first press returns
     * to page 0 and the second cancels. An open numpad is closed first unless it is still
     * animating.
     */
    @Override
    public void onBackPressed()
    {
        if(!passwordScreenVisible)
        {
            if(mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating())
            {
                mCustomKeyboard.hideCustomKeyboard();
            }
            else
            {
                if(contentScrollViewAdvanced.getCurrentItem() == 1)
                {
                    contentScrollViewAdvanced.setCurrentItem(0, true);
                }
                else
                {
                    // Only this exit reports RESULT_CANCELED. The save paths set RESULT_OK before
                    // finishing.
                    setResult(RESULT_CANCELED);
                    super.onBackPressed();
                }
            }
        }
    }
 }
