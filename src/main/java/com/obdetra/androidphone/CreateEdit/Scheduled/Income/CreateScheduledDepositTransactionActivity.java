/*
 * Collects a scheduled income entry across two sliding panels and saves it through ObdeTraManager,
 * either creating a new entry or updating the handler being edited. onCreate wires the views, then
 * fills the form from the intent extras present: a handler to edit, a handler to duplicate, or a
 * plain transaction to convert. The account, category and payee pickers run as separate activities
 * and report back through onActivityResult. tapDoneStep1 validates the form. With several
 * categories and a positive amount it opens the split panel; otherwise tapDone saves and closes.
 * categoriesArray and categoriesMoneyArray carry the selection and its split between the panels.
 */
package com.obdetra.androidphone.CreateEdit.Scheduled.Income;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CreateEdit.Scheduled.CreateScheduledTransactionController;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.DateTimePicker;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Categories.SplitPayment.CategoriesFlatSplitPaymentTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.SelectPayeesViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own listener for clicks, the repeat switch, the date picker, the split
 * table, both custom keypads and the time-unit sheet, so every callback reads and writes the
 * fields below.
 */
public class CreateScheduledDepositTransactionActivity extends CreateScheduledTransactionController implements View.OnClickListener,CheckBoxButton.OnCheckedChangeListener, DateTimePicker.ICustomDateTimeListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener,CustomKeyboardManager.OnCustomKeyboardListener,ActionSheetLikeViewButtons.OnActionSheetListener{
	
	/**
	 * Request codes matched in onActivityResult. The installments code comes from the superclass
	 * and is handled there too; any unmatched code is passed on to the superclass.
	 */
	private static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
	private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
	private static final int ACTIVITY_RESULT_PICK_PAYEE = 543;
	
	/**
	 * Attached as the dismiss button handler of the alerts raised during validation.
	 */
	private DialogListener dialogListener;
	private RelativeLayout set1View,set2View;
	private Button doneButton,accountButton,accountAssignButton,categoriesButton,btnAssignCategories,btnAutoCompletePayee,btnAutoPayWithQuestionMark,btnRepeatTimeUnit,doneButtonStep2;
	private UIThemedTextFieldMultisize transactionAmountTextField,txtAmountStep2;
	private Button transactionCurrencyButton,transactionExecuteDateButton,btnDate;
	private EditText transactionDescTextField;
	private Button btnPayee;
	private TextView transactionPayeeTextField;
	private CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentViewController;
	private ButtonWithPressedStateShadow btnHelpMain;

	
	/**
	 * Stays null until the user picks an account, or until onCreate finds exactly one account.
	 * Validation rejects a null account.
	 */
	private Account account = null;
	private Date transactionExecuteDate = null;
	
	/**
	 * Set when the description field gains focus and cleared by didBeginEditing when a
	 * custom-keypad field starts editing. While it is set, the focus listener keeps the system
	 * keyboard shown even when focus is lost.
	 */
	private boolean focusCameFromDefaultKeyboard = false;
	/**
	 * True while the first panel is shown. showStep2ViewAnimated flips it as soon as a slide
	 * starts, and it decides which keypad gets hidden and what back does.
	 */
	private boolean viewStep1Visible = true;
	/**
	 * Each panel's scroll offset is saved when sliding away from it and restored when sliding
	 * back. scroll2YPosition starts at 0, so step 2 first opens at its top.
	 */
	private int scroll1YPosition = 0;
	private int scroll2YPosition;
	private ScrollView scrollViewForm;
	private RelativeLayout categoriesSplitersFrameView;
	private ScrollView contentScrollViewStep2;

	private CheckBoxButton autopaySwitchView,repeatSwitchView;
	private EditText transactionRepeatDurationTextField;
	private RelativeLayout repeateOnOffFrameView;
	
	/**
	 * Selected categories in selection order, with duplicates removed after every update.
	 * categoriesMoneyArray holds the matching amounts, which come from a loaded entry, from the
	 * split table, or, in tapDone, from the single total.
	 */
	private ArrayList<Category> categoriesArray=new ArrayList<Category>();
	private ArrayList<Double> categoriesMoneyArray=new ArrayList<Double>();
	
	/**
	 * Each panel has its own keypad. mCustomKeyboard serves the step 1 amount and repeat count;
	 * mCustomKeyboardStep2 serves the step 2 total and the split table.
	 */
	private CustomKeyboardManager mCustomKeyboard;
	private CustomKeyboardManager mCustomKeyboardStep2;
	
	/**
	 * The time-unit dialog currently shown. Its dismiss listener and both action-sheet callbacks
	 * close it and reset isPerformingTask.
	 */
	private AlertDialog dialog;
	
	/**
	 * Unit code taken from Constants.timeUnits. It is passed to StringsHelper.labelRepeat for the
	 * button title and saved with the entry.
	 */
	private int selectedTimeUnit;
	
	private AmountTextFieldTextListener amountTextFieldTextListener;
	private AmountStep2TextListener amountStep2TextListener;
	
	/**
	 * Mirrors repeatSwitchView, which fetchUiVariables switches on, so both start as true;
	 * valueChangedInView keeps them in step.
	 */
	private boolean transactionIsRepeat=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	screenName="New ST Income";
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_create_scheduled_deposit_transaction_activity);

		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.scrollViewForm), this);
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrollViewStep2), this);
		
		// Order matters here. mCustomKeyboardStep2 must exist before fetchUiVariables, which
		// registers the step 2 amount field with it. The views must also be fetched before
		// setAccount and setTransactionExecuteDate write to them.
		this.mCustomKeyboardStep2 =new CustomKeyboardManager(this,R.id.viewParent,R.id.viewSpaceForKeyboardStep2,false);
		
		this.mCustomKeyboardStep2.setOnCustomKeyboardListener(this);
		
		this.dialogListener=new DialogListener();
		
		fetchUiVariables();
		updateCategoriesButtonTitle();
		
		// Resets the account and date buttons to their grey none state and the currency to the
		// user's default. A lone account is then preselected, so a user with one account never
		// needs the picker.
		setAccount(null);
		setTransactionExecuteDate(null);

		List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts();
		if(accounts.size() == 1){
			setAccount(accounts.get(0));
		}
		
		// selectedTimeUnit is set before the repeat count text is written below. That write fires
		// the field's watcher, which builds the repeat button title from selectedTimeUnit.
		selectedTimeUnit=2;
		this.mCustomKeyboard=new CustomKeyboardManager(this,R.id.viewParent,R.id.viewSpaceForKeyboardStep1,false);
		mCustomKeyboard.setOnCustomKeyboardListener(this);
		// Only the amount and repeat count fields are registered with the step 1 keypad; the
		// description keeps the system keyboard.
		mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2,false);
		mCustomKeyboard.registerEditText(transactionRepeatDurationTextField, 1, false, false, 2,true);
		
		this.transactionRepeatDurationTextField.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
		
		// The launching intent supplies an extras bundle, and every key in it is optional. When
		// several keys are present they are applied in this order, so a later one overwrites the
		// fields an earlier one filled.
		Bundle b = this.getIntent().getExtras();
		
		// isEditMode is read first because setTransactionHandlerToEdit fills the form only when it
		// is already true.
		if(b.containsKey("isEditMode")){
			this.isEditMode = b.getBoolean("isEditMode");
		}
		// A handler or transaction read next replaces this date with its own first execute date or
		// date.
		if(b.containsKey("transactionExecuteDate"))
			setTransactionExecuteDate(((Date) b.getSerializable("transactionExecuteDate")));
		if(b.containsKey("transactionHandlerToEdit")){
			setTransactionHandlerToEdit((ScheduledTransactionHandler)b.getSerializable("transactionHandlerToEdit"));
		}
		if(b.containsKey("transactionHandlerToDuplicate")){
			setTransactionHandlerToDuplicate((ScheduledTransactionHandler)b.getSerializable("transactionHandlerToDuplicate"));
		}
		if(b.containsKey("transactionToConvert")){
			setTransactionToConvert((Transaction)b.getSerializable("transactionToConvert"));
		}
	}
	
	/**
	 * Looks up every view, makes this activity the click listener and installs the text watchers.
	 * The repeat switch is turned on before its check listener is attached, so that first change
	 * does not reach valueChangedInView.
	 */
	private void fetchUiVariables()
    {
    	this.set1View=(RelativeLayout)findViewById(R.id.set1View);
		this.doneButton=(Button) findViewById(R.id.doneButton);
		this.doneButton.setOnClickListener(this);
		this.scrollViewForm=(ScrollView)findViewById(R.id.scrollViewForm);
		
		this.accountButton=(Button) findViewById(R.id.accountButton);
		this.accountButton.setOnClickListener(this);
		this.accountAssignButton=(Button) findViewById(R.id.accountAssignButton);
		this.accountAssignButton.setOnClickListener(this);
		
		this.categoriesButton=(Button) findViewById(R.id.categoriesButton);
		this.categoriesButton.setOnClickListener(this);
		this.btnAssignCategories=(Button) findViewById(R.id.btnAssignCategories);
		this.btnAssignCategories.setOnClickListener(this);
		
		this.transactionDescTextField=(EditText) findViewById(R.id.transactionDescTextField);
		this.transactionDescTextField.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
    			// Gaining focus shows the system keyboard and hides the custom keypad. Losing
    			// focus hides the system keyboard only if no custom-keypad field has started
    			// editing since the description was last focused.
    			if ((focusCameFromDefaultKeyboard) || (hasFocus)) {
    				imm.showSoftInput(transactionDescTextField, 0);
    				mCustomKeyboard.hideCustomKeyboard();
    				focusCameFromDefaultKeyboard = true;
    			} else {
    				imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
    			}				
			}});
		this.btnPayee=(Button) findViewById(R.id.btnPayee);
		this.btnPayee.setOnClickListener(this);
		this.btnAutoCompletePayee=(Button) findViewById(R.id.btnAutoCompletePayee);
		this.btnAutoCompletePayee.setOnClickListener(this);
		this.transactionPayeeTextField=(TextView) findViewById(R.id.transactionPayeeTextField);
		this.amountTextFieldTextListener=new AmountTextFieldTextListener();
		this.transactionAmountTextField=(UIThemedTextFieldMultisize) findViewById(R.id.transactionAmountTextField);
		this.transactionAmountTextField.addTextChangedListener(amountTextFieldTextListener);
		this.transactionCurrencyButton=(Button) findViewById(R.id.transactionCurrencyButton);
		this.transactionCurrencyButton.setOnClickListener(this);
		this.transactionExecuteDateButton=(Button) findViewById(R.id.transactionExecuteDateButton);
		this.transactionExecuteDateButton.setOnClickListener(this);
		this.btnDate=(Button) findViewById(R.id.btnDateWithPlusSign);
		this.btnDate.setOnClickListener(this);
		this.autopaySwitchView=(CheckBoxButton) findViewById(R.id.autopaySwitchView);
		this.btnAutoPayWithQuestionMark=(Button) findViewById(R.id.btnAutoPayWithQuestionMark);
		this.btnAutoPayWithQuestionMark.setOnClickListener(this);
		this.repeatSwitchView=(CheckBoxButton) findViewById(R.id.repeatSwitchView);
		this.repeatSwitchView.setChecked(true);
		this.repeatSwitchView.setOnCheckedChangeListener(this);
		
		this.transactionRepeatDurationTextField=(EditText) findViewById(R.id.transactionRepeatDurationTextField);
		this.transactionRepeatDurationTextField.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				// Runs on every keystroke. refreshButtonRepeatTitle leaves the title unchanged
				// while the text is not an integer, for example while the field is empty.
				refreshButtonRepeatTitle(selectedTimeUnit);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) { 
				
			}
		});
		
		
		this.repeateOnOffFrameView=(RelativeLayout)findViewById(R.id.repeateOnOffFrameView);
		this.btnRepeatTimeUnit=(Button)findViewById(R.id.btnRepeatTimeUnit);
		this.btnRepeatTimeUnit.setOnClickListener(this);
		// installmentsView, installmentsButton and instalmentsButtonWithPlusSign are superclass
		// fields; both buttons open the installments picker.
		this.installmentsView=(RelativeLayout)findViewById(R.id.installmentsView);
		this.installmentsButton=(Button)findViewById(R.id.instalmentsButton);
		this.installmentsButton.setOnClickListener(this);
		this.instalmentsButtonWithPlusSign=(Button)findViewById(R.id.instalmentsButtonWithPlusSign);
		this.instalmentsButtonWithPlusSign.setOnClickListener(this);
		
		this.btnHelpMain=(ButtonWithPressedStateShadow)findViewById(R.id.btnHelpMain);
		this.btnHelpMain.setOnClickListener(this);
		Typeface fontLight = Typeface.SANS_SERIF;
        btnHelpMain.setTypeface(fontLight);
		
		this.set2View=(RelativeLayout)findViewById(R.id.set2View);
		this.txtAmountStep2=(UIThemedTextFieldMultisize) findViewById(R.id.txtAmountStep2);
		
		this.amountStep2TextListener=new AmountStep2TextListener();
		this.txtAmountStep2.addTextChangedListener(amountStep2TextListener);
		// The step 2 total uses the step 2 keypad with the same settings as the step 1 amount.
		mCustomKeyboardStep2.registerEditText(txtAmountStep2, 2, true, false,2,false);
		this.doneButtonStep2=(Button) findViewById(R.id.doneButtonStep2);
		this.doneButtonStep2.setOnClickListener(this);
		this.contentScrollViewStep2=(ScrollView)findViewById(R.id.contentScrollViewStep2);
		
		this.categoriesSplitersFrameView=(RelativeLayout)findViewById(R.id.categoriesSplitersFrameView);
		
		this.categoriesFlatSplitPaymentViewController=(CategoriesFlatSplitPaymentTableViewController)findViewById(R.id.categoriesFlatSplitPaymentViewController);
		this.categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
		// The split table shares the step 2 keypad, so its amount rows and the total are edited
		// with the same keypad.
		this.categoriesFlatSplitPaymentViewController.setCustomKeyboard(this.mCustomKeyboardStep2);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Panel visibility is forced only while step 1 is current; if the activity resumes on step
		// 2, the panels stay as the last slide left them.
		if(viewStep1Visible){
			this.set1View.setVisibility(View.VISIBLE);
			this.set2View.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the account and shows its name on the button, or the BTN_NONE text when it is null.
	 */
	private void setAccount(Account _account){
		this.account = _account;
		this.accountButton.setText(((this.account != null ? this.account.getName() : this.getString(R.string.BTN_NONE))));
		
		// The grey colour is chosen by comparing the shown text with BTN_NONE, so a none state
		// always looks dimmed.
		if(this.accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))){
			this.accountButton.setTextColor(getResources().getColor(R.color.color_grey130));
		}else{
			this.accountButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
		
		// The currency follows the account and falls back to the user's default currency when
		// there is no account. Both the currency button and the amount field's currency are kept
		// in step.
		if(_account != null){
			this.transactionCurrencyButton.setText(_account.getCurrencyName());
			transactionAmountTextField.setCurrency(_account.getCurrencyName());
		}else{
			User user = ObdeTraManager.sharedManager().getUser();
			this.transactionCurrencyButton.setText(user.getAppSettings().getDefaultCurrency());
			transactionAmountTextField.setCurrency(user.getAppSettings().getDefaultCurrency());
		}
		
	}
	
	/**
	 * Stores the first execute date and shows it formatted by DateHelper, or BTN_NONE in grey when
	 * it is null.
	 */
	private void setTransactionExecuteDate(Date _transactionExecuteDate){
		this.transactionExecuteDate = _transactionExecuteDate;
		if(this.transactionExecuteDate == null){
			this.transactionExecuteDateButton.setText(R.string.BTN_NONE);
		}else{
			this.transactionExecuteDateButton.setText(DateHelper.stringValue(this.transactionExecuteDate));
		}
		
		if(this.transactionExecuteDate == null){
			this.transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
		}else{
			this.transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
	}
	
	/**
	 * The handler is stored even outside edit mode, because setupStep2Data and DialogListener read
	 * transactionHandlerToEdit. The form itself is filled only in edit mode.
	 */
	private void setTransactionHandlerToEdit(ScheduledTransactionHandler transactionHandler){
		this.transactionHandlerToEdit = transactionHandler;
		if(!this.isEditMode)
			return;
		
		this.transactionDescTextField.setText(transactionHandler.getDesc());
		
		// A payee id that is null or 0 means the entry has no payee, and the payee field is left
		// as it is.
		if(transactionHandler.getPayeeId() != null && transactionHandler.getPayeeId() != 0){
			this.transactionPayeeTextField.setText(ObdeTraManager.sharedManager().getPayeeById(transactionHandler.getPayeeId()).getName());
		}
		// A zero amount leaves the field empty instead of showing 0. Any other amount is shown
		// without its sign; for example, -25.5 appears formatted as 25.5 in the entry's currency.
		if(transactionHandler.getAmount().doubleValue() == 0){
			this.transactionAmountTextField.setText("");
		}else{
			this.transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(Math.abs(transactionHandler.getAmount().doubleValue()), transactionHandler.getCurrencyName()));
		}
		
		// setAccount also replaces the currency button text and the amount field's currency with
		// the account's.
		this.setAccount(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()));
		
		
        categoriesArray.clear();
        categoriesArray.addAll(transactionHandler.categoriesArray());
        
        categoriesMoneyArray.clear();
        categoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
        
        // Keeps the first occurrence of each category, compared with equals, and preserves order,
        // so [A, B, A] becomes [A, B]. categoriesMoneyArray is not reduced in the same way.
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for (Category cat : categoriesArray) {
        	if(!uniqueTransactionCategories.contains(cat)) {
        		uniqueTransactionCategories.add(cat);
        	}
        }
        categoriesArray.clear();
        categoriesArray.addAll(uniqueTransactionCategories);

        // Refreshes the categories title and, through updateDoneButton, the done button style.
        updateCategoriesButtonTitle();
        
		setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());
		
		this.transactionIsRepeat=transactionHandler.getIsRepeatable();
		
		this.autopaySwitchView.setChecked(transactionHandler.getAutoPay());
		
		this.repeatSwitchView.setChecked(this.transactionIsRepeat);
		
		// Called directly after setChecked so the repeat and installments rows match
		// transactionIsRepeat.
		this.valueChangedInView(this.repeatSwitchView);
		
		// Duration, unit and installments are loaded only for repeating entries. Otherwise the
		// onCreate defaults remain: a count of 1 and unit 2.
		if(this.transactionIsRepeat){
			// Writing the duration fires the watcher while selectedTimeUnit still holds the old
			// unit, so the title is refreshed again once the unit is set.
			this.transactionRepeatDurationTextField.setText(""+transactionHandler.getDuration());
			this.selectedTimeUnit=transactionHandler.getDurationUnits();
			this.refreshButtonRepeatTitle(this.selectedTimeUnit);
			
			this.setInstallments(transactionHandler.installments());
		}
	}
	
	/**
	 * Fills the form like setTransactionHandlerToEdit, but whatever isEditMode is and without
	 * copying the stored split amounts. setupStep2Data rebuilds the split from
	 * transactionHandlerToDuplicate when step 2 opens.
	 */
	private void setTransactionHandlerToDuplicate(ScheduledTransactionHandler transactionHandler){
		this.transactionHandlerToDuplicate = transactionHandler;
		this.transactionDescTextField.setText(transactionHandler.getDesc());
		// Checks here that the entry has a payee object, then looks the payee name up by id.
		if(transactionHandler.getPayee() != null){
			this.transactionPayeeTextField.setText(ObdeTraManager.sharedManager().getPayeeById(transactionHandler.getPayeeId()).getName());
		}
		if(transactionHandler.getAmount().doubleValue() == 0){
			this.transactionAmountTextField.setText("");
		}else{
			this.transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(Math.abs(transactionHandler.getAmount().doubleValue()), transactionHandler.getCurrencyName()));
		}
		
		this.setAccount(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()));
		
		
        categoriesArray.clear();
        categoriesArray.addAll(transactionHandler.categoriesArray());
        
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for (Category cat : categoriesArray) {
        	if(!uniqueTransactionCategories.contains(cat)) {
        		uniqueTransactionCategories.add(cat);
        	}
        }
        categoriesArray.clear();
        categoriesArray.addAll(uniqueTransactionCategories);

        updateCategoriesButtonTitle();
        
		setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());
		
		this.transactionIsRepeat=transactionHandler.getIsRepeatable();
		
		this.autopaySwitchView.setChecked(transactionHandler.getAutoPay());
		
		this.repeatSwitchView.setChecked(this.transactionIsRepeat);
		
		this.valueChangedInView(this.repeatSwitchView);
		
		if(this.transactionIsRepeat){
			this.transactionRepeatDurationTextField.setText(""+transactionHandler.getDuration());
			this.selectedTimeUnit=transactionHandler.getDurationUnits();
			this.refreshButtonRepeatTitle(this.selectedTimeUnit);
			
			this.setInstallments(transactionHandler.installments());
		}
		
	}
	
	/**
	 * Fills the form from an ordinary transaction. Repeat, autopay, duration and installments keep
	 * their onCreate defaults, and the transaction's date becomes the first execute date.
	 */
	private void setTransactionToConvert(Transaction tr){
		Transaction transactionHandler=tr;
		this.transactionDescTextField.setText(transactionHandler.getDesc());
		if(transactionHandler.getPayeeId() != null && transactionHandler.getPayeeId().intValue() != 0){
			this.transactionPayeeTextField.setText(ObdeTraManager.sharedManager().getPayeeById(transactionHandler.getPayeeId()).getName());
		}
		if(transactionHandler.getAmount().doubleValue() == 0){
			this.transactionAmountTextField.setText("");
		}else{
			// The amount is formatted as stored, in the account's currency. setAccount then sets
			// the field's currency to match.
			this.transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(transactionHandler.getAmount(), transactionHandler.getAccount().getCurrencyName()));
		}
		
		this.setAccount(transactionHandler.getAccount());
		
		
        categoriesArray.clear();
        categoriesArray.addAll(transactionHandler.categoriesArray());
        
        categoriesMoneyArray.clear();
        categoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
        
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for (Category cat : categoriesArray) {
        	if(!uniqueTransactionCategories.contains(cat)) {
        		uniqueTransactionCategories.add(cat);
        	}
        }
        categoriesArray.clear();
        categoriesArray.addAll(uniqueTransactionCategories);

        updateCategoriesButtonTitle();
        
		setTransactionExecuteDate(tr.getDate());
		
	}
	
	/**
	 * Shows the category split area only when asked to, and returns step 2 to its top so a fresh
	 * split starts from the first row.
	 */
	private void showAccountsSpliters(boolean showAccounts,boolean showCategories) {
		
		if(showCategories){
			this.categoriesSplitersFrameView.setVisibility(View.VISIBLE);
		}else{
			this.categoriesSplitersFrameView.setVisibility(View.GONE);
		}
		
		this.contentScrollViewStep2.scrollTo(0, 0);
	}
	
	/**
	 * Builds the title from the selected categories, dims it when the result is the BTN_NONE text,
	 * and then restyles the done button, because the category count affects it.
	 */
	private void updateCategoriesButtonTitle() {
		String result = StringsHelper.buttonExTitleFromChildCategoriesArray(this.categoriesArray, 2);
		this.categoriesButton.setText(result);
		
		if(this.categoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))){
			this.categoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
		}else{
			this.categoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}

		this.updateDoneButton();
	}
	
	/**
	 * Recomputed after every amount change and category change. An amount that cannot be parsed
	 * counts as 0.
	 */
	private void updateDoneButton(){
		Double amount = NumberHelper.parseDouble(this.transactionAmountTextField.getText().toString());
		if (amount == null) {
			amount = 0.0;
		}

		// The background shows what the button will do. With two categories and 50 entered it uses
		// the forward style, because tapDoneStep1 will open the split step. With one category, or
		// an empty or zero amount, it uses the done style, because tapDoneStep1 saves at once.
		if((categoriesArray.size() > 1) && (transactionAmountTextField.getText().toString().length() > 0 && amount > 0.0)) {
			this.doneButton.setBackgroundResource(R.drawable.bgd_btn_forward_button);
		}else{
			this.doneButton.setBackgroundResource(R.drawable.bgd_btn_done_button);
		}
	}
	
	
	/**
	 * Parses the repeat count after number formatting is stripped. A non-integer count leaves the
	 * current title in place.
	 */
	private void refreshButtonRepeatTitle(int timeUnit){
		
		try{
			int repeatCount = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(this.transactionRepeatDurationTextField.getText().toString()));
			String strTitle=StringsHelper.labelRepeat(timeUnit,repeatCount);
			// Capitalises only the first character and lower-cases the rest in the default locale;
			// for example, "EVERY 2 WEEKS" becomes "Every 2 weeks".
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault()) + strTitle.substring(1).toLowerCase(Locale.getDefault());
			this.btnRepeatTimeUnit.setText(strTitle);
		}catch (NumberFormatException e) {
		}
	}
	
	/**
	 * Reads the switch state itself rather than the view argument, and shows or hides the repeat
	 * and installments rows together.
	 */
	private void valueChangedInView(CheckBoxButton view){
		
		this.transactionIsRepeat=repeatSwitchView.isChecked();
		
		if(!this.transactionIsRepeat){
			// INVISIBLE rather than GONE keeps the rows' space, so the form does not jump when
			// repeat is toggled.
			this.repeateOnOffFrameView.setVisibility(View.INVISIBLE);
		}else{
			this.repeateOnOffFrameView.setVisibility(View.VISIBLE);
		}
		
		if(!this.transactionIsRepeat){
			this.installmentsView.setVisibility(View.INVISIBLE);
		}else{
			this.installmentsView.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void tapDoneKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.transactionDescTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.transactionPayeeTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.transactionAmountTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.transactionRepeatDurationTextField.getWindowToken(), 0);
		
		// Only the visible panel's keypad is hidden here; onBackPressed checks both keypads.
		if(viewStep1Visible){
			mCustomKeyboard.hideCustomKeyboard();
		}else{
			this.mCustomKeyboardStep2.hideCustomKeyboard();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each labelled button and its companion icon button lead to the same action.
		if (v == accountButton || v==this.accountAssignButton){
			this.tapAccountsToMonitor();
		}else if(v == this.categoriesButton || v==this.btnAssignCategories){
			this.tapCategoriesToMonitor();
		}else if(v==this.btnPayee || v==this.btnAutoCompletePayee){
			tapPayee();
		}else if (v == transactionExecuteDateButton || v==this.btnDate){
			this.tapStartDate();
		} else if (v == btnAutoPayWithQuestionMark){
			this.tapAutoPayHelp();
		}else if(v==this.btnRepeatTimeUnit){
			tapChangeTimeUnit();
		} else if(v==this.installmentsButton || v==this.instalmentsButtonWithPlusSign){
			this.tapInstalments();
		}else if (v == this.btnHelpMain) {
			this.tapTitleHelpButton();
        } else if (v == this.doneButton){
			this.tapDoneStep1();
		}else if (v == this.doneButtonStep2){
			// The step 2 done button saves at once; tapDoneStep1 validated the form before step 2
			// opened.
			this.tapDone(1);
		}
	}
	private void tapAccountsToMonitor(){
		this.tapDoneKeyboard();

		Intent intent = new Intent(this, SelectAccountsActivity.class);
		// The picker receives the account name shown on the button, which is the BTN_NONE text
		// when no account is set.
		intent.putExtra("selectedAccount", this.accountButton.getText().toString());
		intent.putExtra("lblTitle", this.getResources().getString(R.string.LBL_RECONCILE_LBL1));
		
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
	}
	private void tapCategoriesToMonitor(){
		// isPerformingTask stops a second tap from opening another picker. onActivityResult clears
		// it both for a result and for a cancellation.
		if (!isPerformingTask) {
			isPerformingTask=true;

			this.tapDoneKeyboard();

			Bundle b = new Bundle();
			b.putInt("categoryTypeMask", 2);
			// The current selection is sent both as pre-checked categories and as categories to
			// show. The picker allows several child categories but no parent category.
			b.putSerializable("checkCategories", categoriesArray);
			b.putSerializable("forcedCategoriesToShow", categoriesArray);
			b.putString("lblTitle", this.getResources().getString(R.string.LBL_INCOME_LBL5));
			b.putBoolean("isParentCategoriesSelectable", false);
			b.putBoolean("multiselect", true);

			Intent intent = new Intent(this, SelectCategoriesFlatActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
		}
	}

	private void tapPayee() {
		this.tapDoneKeyboard();
		
		Bundle b = new Bundle();
		b.putString("lblTitle", this.getResources().getString(R.string.BTN_PAYEE));
		b.putBoolean("typeInPayeeTypeFeature", true);
		b.putBoolean("autoFetchSortedArray", true);
		
		// The payee text typed so far filters the list. The picker returns either an existing
		// payee or a newly typed name, and onActivityResult handles both.
		String filterString = this.transactionPayeeTextField.getText().toString();
		b.putString("filterString", filterString);
		
		Intent intent = new Intent(this, SelectPayeesViewActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_PAYEE);
	}
	
	private void tapStartDate(){
		
		this.tapDoneKeyboard();
		
		Calendar c=Calendar.getInstance();
		
		final DateTimePicker dateTimePicker = new DateTimePicker(this, this);
		dateTimePicker.setBtnSetDateText(this.getResources().getString(R.string.BTN_DATE));
	    dateTimePicker.setBtnSetTimeText(this.getResources().getString(R.string.BTN_TIME));
	    dateTimePicker.setBtnSetText(this.getResources().getString(R.string.BTN_DONE));
	    dateTimePicker.setBtnCancelText(this.getResources().getString(R.string.BTN_CANCEL));
		dateTimePicker.set24HourFormat(true);
		// The time defaults to now, and is replaced by the stored date's date and time when one
		// exists. Without a date, the picker opens on today with the clock at 12:00. The chosen
		// value arrives in onSet.
		dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		
		if(this.transactionExecuteDate != null){
			c.setTime(this.transactionExecuteDate);
			dateTimePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
	                c.get(Calendar.DATE));
			dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE));
		}else{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			dateTimePicker.setDate(calendar.getTime());
		}
		
		dateTimePicker.showDialog();
	}
	private void tapChangeTimeUnit() {

		if(!isPerformingTask){
			isPerformingTask=true;

			this.tapDoneKeyboard();

			// An unparsable repeat count falls back to 1, so the unit labels can still be built.
			int repeatCount = 1;
			try{
				repeatCount = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(this.transactionRepeatDurationTextField.getText().toString()));
			}catch (NumberFormatException e) {
			}

			// Titles are built in the order of Constants.timeUnits, so a button index maps
			// straight back to a unit in onActionSheetClickedButtonAtIndex. This needs that array
			// to hold at least three entries.
			String[] buttonTitles=new String [ 3 ];

			String text = StringsHelper.labelRepeat(Constants.timeUnits[0],repeatCount);
			text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
			buttonTitles[0]=text;

			text = StringsHelper.labelRepeat(Constants.timeUnits[1],repeatCount);
			text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
			buttonTitles[1]=text;

			text = StringsHelper.labelRepeat(Constants.timeUnits[2],repeatCount);
			text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
			buttonTitles[2]=text;

			// Preselects the entry equal to selectedTimeUnit; if none matches, the first entry
			// stays preselected.
			int selectedIndex=0;
			for (int i=0;i<Constants.timeUnits.length;i++){
				if(Constants.timeUnits[i]==selectedTimeUnit){
					selectedIndex=i;
					break;
				}
			}

			ActionSheetLikeViewButtons actionSheet=new ActionSheetLikeViewButtons(this);
			actionSheet.setButtonTitles(buttonTitles);
			actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
			actionSheet.setSelectedIndex(selectedIndex);
			actionSheet.setOnActionSheetListener(this);
			actionSheet.setTag("CUSTOM");

			dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
					.setTitle(R.string.LBL_BUDGETS_LBL8)
					.setView(actionSheet)
					.show();
			// Handles dismissal by back or by touching outside, so isPerformingTask is cleared
			// even when neither action-sheet callback runs.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					isPerformingTask=false;
					dialog.dismiss();
				}
			});
		}
	}
	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet,int buttonIndex) {
		// buttonIndex indexes Constants.timeUnits directly because the titles were built in that
		// order. The title is then refreshed with the current repeat count.
		selectedTimeUnit = Constants.timeUnits[buttonIndex];
		this.refreshButtonRepeatTitle(selectedTimeUnit);
		isPerformingTask=false;
		dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask=false;
		dialog.dismiss();
	}
	
	

	private void tapTitleHelpButton(){
		this.tapDoneKeyboard();

		Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
		intent.putExtra("helpText", this.getResources().getString(R.string.TEXT_ST_HELP));
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS){
			if(resultCode == RESULT_OK){
				// The account is applied only when the picker flags a selection. If the account
				// extra itself is absent, setAccount gets null and the form returns to no account
				// and the default currency.
				if(data.hasExtra("accountDidSelected")){
					this.setAccount((Account)data.getSerializableExtra("account"));
				}
			}
		}else if(requestCode == ACTIVITY_RESULT_PICK_CATEGORIES){
			if (resultCode == RESULT_OK) {
				// The returned list replaces the selection and loses its duplicates before the
				// title and done button are refreshed. isPerformingTask is cleared whether or not
				// a result came back.
				categoriesArray.clear();
		        categoriesArray.addAll((ArrayList<Category>)data.getSerializableExtra("checkedCategoriesArray"));

		        isPerformingTask=false;
		        
		        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		        for (Category cat : categoriesArray) {
		        	if(!uniqueTransactionCategories.contains(cat)) {
		        		uniqueTransactionCategories.add(cat);
		        	}
		        }
		        categoriesArray.clear();
		        categoriesArray.addAll(uniqueTransactionCategories);
		        
		        updateCategoriesButtonTitle();
			}else{
				isPerformingTask=false;
			}
		}else if (requestCode == ACTIVITY_RESULT_PICK_PAYEE){
			if (resultCode == RESULT_OK) {
				// An existing payee object takes precedence over a typed new name.
				if(data.hasExtra("payee")){
					Payee payee = (Payee)data.getSerializableExtra("payee");
					this.transactionPayeeTextField.setText(payee.getName());
				}else if(data.hasExtra("newValue")){
					this.transactionPayeeTextField.setText(data.getStringExtra("newValue"));
				}
			}
		}else if(requestCode==ACTIVITY_RESULT_PICK_INSTALMENTS){
			if (resultCode == RESULT_OK) {
				// The current installments value is kept if the picker returns none.
				setInstallments(data.getIntExtra("installments", this.installments));
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void tapDoneStep1() {
		if(!isPerformingTask){
			isPerformingTask=true;
			
			this.tapDoneKeyboard();

			transactionDescTextField.setText(transactionDescTextField.getText().toString());
			
			// An empty description is filled from the category names, so the rule that description
			// or payee must be set can pass when only categories are chosen.
			if(!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString()) && categoriesArray.size() > 0){
				String str=StringsHelper.buttonExTitleFromChildCategoriesArray(categoriesArray, 1);
				transactionDescTextField.setText(str);
			}
			
			// validateBudgetInfo may already show alerts. Three outcomes follow: valid with
			// several categories, invalid, and valid with at most one category, which saves at
			// once.
			List<View> invalidFieldsArray= this.validateBudgetInfo();
			
			if((invalidFieldsArray.size() == 0) && (categoriesArray.size() > 1)){
				
				doneButton.setClickable(true);
				doneButtonStep2.setClickable(true);
				
				this.showAccountsSpliters(false,categoriesArray.size() > 1);
				
				// Copies the step 1 total into step 2 without triggering its watcher, then builds
				// the split rows from it.
				txtAmountStep2.setTextWithoudListeners(transactionAmountTextField.getText().toString());
				
				setupStep2Data(transactionAmountTextField.getText().toString());
				
				// Reloads the selection from the split table after setCategories so both hold the
				// same list, with duplicates removed as everywhere else.
				categoriesArray.clear();
		        categoriesArray.addAll(categoriesFlatSplitPaymentViewController.getCategoriesArray());
		        
		        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		        for (Category cat : categoriesArray) {
		        	if(!uniqueTransactionCategories.contains(cat)) {
		        		uniqueTransactionCategories.add(cat);
		        	}
		        }
		        categoriesArray.clear();
		        categoriesArray.addAll(uniqueTransactionCategories);
				
				// Posted so the table is resized after the current work on the UI thread. Each row
				// gets 45 dp; for example, three categories give 135 dp converted to pixels.
				categoriesFlatSplitPaymentViewController.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)categoriesFlatSplitPaymentViewController.getLayoutParams();
						lp.height=(int)GraphicsHelper.pxFromDp(CreateScheduledDepositTransactionActivity.this,categoriesFlatSplitPaymentViewController.getCategoriesArray().size()*45);
						categoriesFlatSplitPaymentViewController.setLayoutParams(lp);
					}
				});

				Double amount = NumberHelper.parseDouble(transactionAmountTextField.getText().toString());
				if(amount == null) {
					amount = 0.0;
				}

				// A split is needed only for a positive total. With an empty or zero amount the
				// entry is saved without opening step 2, and categoriesMoneyArray keeps whatever
				// it held.
				if(transactionAmountTextField.getText().toString().length() > 0 && amount > 0.0){
					showStep2ViewAnimated(true);
					isPerformingTask=false;
					this.tapDoneKeyboard();
				}else{
					this.tapDone(0);
				}
				
				doneButton.setClickable(true);
				doneButtonStep2.setClickable(true);
			} else if (invalidFieldsArray.size() != 0) {
				DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
				
				// Only the first EditText in the list gets the keypad, and only if it is
				// registered with the step 1 keypad. When the description comes first, as when
				// both description and payee are empty, no keypad opens.
				for(Object obj : invalidFieldsArray){
					if(obj instanceof EditText){
						final EditText field = (EditText) obj;
						
						field.postDelayed(new Runnable(){
							public void run() {
								if(mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field)){
									mCustomKeyboard.showCustomKeyboard(field);
					 			}
							}
						}, 500);
						break;
					}
				}
				
				isPerformingTask=false;
			}else{
				this.tapDone(0);
			}
		}
	}

	private List<View> validateBudgetInfo() {

		List<View> invalidViews = new ArrayList<View>();

		// Trims the description in place, so saved descriptions carry no surrounding spaces.
		transactionDescTextField.setText(transactionDescTextField.getText().toString().trim());

		// Description and payee can't both be empty
		if(!DataValidatorHelper.isNotEmpty(this.transactionDescTextField.getText().toString().trim())
			&& !DataValidatorHelper.isNotEmpty(this.transactionPayeeTextField.getText().toString().trim())) {
			invalidViews.add(this.transactionDescTextField);
			invalidViews.add(this.transactionPayeeTextField);
			
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
	    	.setMessage(R.string.ALERT_ENTER_DESC_OR_PAYEE)
			.setNegativeButton(R.string.BTN_DISMISS, this.dialogListener)
			.show();
		}

		// Account and first execute date are required; their buttons are flagged without an alert.
		if (account == null) {
			invalidViews.add(accountButton);
		}

		if(transactionExecuteDate == null) {
			invalidViews.add(transactionExecuteDateButton);
		}

		// Amount isn't required, but must be valid if set
		try {
			// An empty amount is allowed. Otherwise, once number formatting is stripped, it must
			// be a number not below zero. Any exception here is only logged and leaves the amount
			// unflagged.
			String amountStr = transactionAmountTextField.getText().toString();
			if (!amountStr.equals("")) {
				amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
				if (!DataValidatorHelper.isNumber(amountStr) 
						|| NumberHelper.parseDouble(amountStr) < 0){
					invalidViews.add(this.transactionAmountTextField);
				}
			}
		} catch (Exception e) {
			Log.e("ScheduledDepositTransactionView", "Excetpion: " + e.getMessage());
		}
		
		// The repeat count is checked only while repeat is on, and a non-number or 0 is flagged;
		// for example, "0" fails and "3" passes.
		if(this.transactionIsRepeat){
			if (!DataValidatorHelper.isNumber(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()))) {
				invalidViews.add(this.transactionRepeatDurationTextField);
			}else{
				try{
					int period = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(this.transactionRepeatDurationTextField.getText().toString()));
					if(period == 0){
						invalidViews.add(this.transactionRepeatDurationTextField);
					}
				}catch (Exception e) {
				}
			}
		}
		
		// Autopay needs an amount that is neither empty nor zero, and each failure raises its own
		// alert. Together with the description rule, two alerts can open at once.
		if(this.autopaySwitchView.isChecked()){
			//autopay transactions must have amount
			if(!DataValidatorHelper.isNotEmpty(this.transactionAmountTextField.getText().toString())){
				invalidViews.add(this.transactionAmountTextField);
				
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
		    	.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
				.setNegativeButton(R.string.BTN_DISMISS, this.dialogListener)
				.show();
			}else{
				String displayValueForParse = NumberFormatHelper.stripNumberFormatFromString(this.transactionAmountTextField.getText().toString());
				
				Double myNumber = NumberHelper.parseDouble(displayValueForParse);
		    	if(myNumber.doubleValue() == 0){
		    		invalidViews.add(this.transactionAmountTextField);
		    		
		    		new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
			    	.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
					.setNegativeButton(R.string.BTN_DISMISS, this.dialogListener)
					.show();
		    	}
			}
		}

		return invalidViews;
	}
	
	private void tapDone(int stepNum) {
		//kreiranje
		String amountStr;
		// The amount is saved as an absolute value and falls back to 0 when the field cannot be
		// parsed, for example when it is empty.
		double amount=0.00;
		try{
			amountStr = this.transactionAmountTextField.getText().toString();
			amount = Math.abs(NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr)).doubleValue());
        }catch (Exception e) {
		}
		// With one category its amount is the whole total. With several, categoriesMoneyArray
		// already holds the split from the table or the loaded entry; with none it is passed on
		// unchanged.
		if(this.categoriesArray.size() == 1){
			this.categoriesMoneyArray.clear();
			this.categoriesMoneyArray.add(amount);
		}
		
		// Validation skips the duration when repeat is off, so an unparsable one is saved as 1.
		int duration = 1;
		try{
			duration = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(this.transactionRepeatDurationTextField.getText().toString()));
		}catch (NumberFormatException e) {
		}
		// Edit mode updates transactionHandlerToEdit in place. Every other mode, including
		// duplicate and convert, creates a new scheduled entry.
		if(this.isEditMode){
			ObdeTraManager.sharedManager().updateScheduledDepositTransaction(this.transactionHandlerToEdit,this.account,this.transactionIsRepeat,this.transactionExecuteDate,duration,this.selectedTimeUnit,this.installments,this.transactionDescTextField.getText().toString().trim(),this.transactionPayeeTextField.getText().toString().trim(),this.categoriesArray,this.categoriesMoneyArray,amount,0.0,this.autopaySwitchView.isChecked());
		}else{
			ObdeTraManager.sharedManager().createScheduledDepositTransactionFor(this.account,this.transactionIsRepeat,this.transactionExecuteDate,duration,this.selectedTimeUnit,this.installments,this.transactionDescTextField.getText().toString().trim(),this.transactionPayeeTextField.getText().toString().trim(),this.categoriesArray,this.categoriesMoneyArray,amount,0.0,this.autopaySwitchView.isChecked());
		}
		
		// The superclass back handling is then called directly to close the screen, skipping this
		// class's override, which would otherwise hide a keypad or slide back to step 1.
		doneButton.setClickable(true);
		doneButtonStep2.setClickable(true);
		
		//close
		super.onBackPressed();
	}
	
	/**
	 * Slides between the panels in whichever direction viewStep1Visible calls for: from step 1 it
	 * moves to step 2, and from step 2 it moves back.
	 */
	private void showStep2ViewAnimated(boolean animated){
        if(viewStep1Visible){
        	Animation animation1=AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
        	this.set1View.startAnimation(animation1);
        	
        	Animation animation2=AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_in);      
            	
            animation1.setAnimationListener(new Animation.AnimationListener() {
    			@Override
    			public void onAnimationStart(Animation animation) {
    				// Step 2 becomes visible as the slide begins so it can animate in. The step 1
    				// offset is saved, and step 2's last offset is restored after layout.
    				set2View.setVisibility(View.VISIBLE);
    				
    				scroll1YPosition=scrollViewForm.getScrollY();
    				
    				contentScrollViewStep2.post(new Runnable(){
    					public void run(){
    						contentScrollViewStep2.scrollTo(0, scroll2YPosition);
    					}
    				});
    			}
    			
    			@Override
    			public void onAnimationRepeat(Animation animation) {}
    			
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				// Shrinking step 1 to zero size after the slide keeps it from taking layout
    				// space behind step 2; the backward slide restores MATCH_PARENT.
    				set1View.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
    			}
    		});
            
            this.set2View.startAnimation(animation2);
        }else{
        	// Copies the step 2 total back with listeners active, so updateDoneButton restyles the
        	// step 1 button.
        	this.transactionAmountTextField.setText(txtAmountStep2.getText().toString());
        	
        	Animation animation1=AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
        	this.set1View.startAnimation(animation1);
        	
        	Animation animation2=AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
        	
        	animation1.setAnimationListener(new Animation.AnimationListener() {
    			@Override
    			public void onAnimationStart(Animation animation) {
    				scroll2YPosition=contentScrollViewStep2.getScrollY();
    				set1View.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    				
    				// Restores the step 1 scroll after layout and hides any keypad, then repeats
    				// the scroll 10 ms later so that the saved offset is the final position.
    				scrollViewForm.post(new Runnable(){
        				public void run(){
        					scrollViewForm.scrollTo(0, scroll1YPosition);
        					tapDoneKeyboard();
        					
                			scrollViewForm.postDelayed(new Runnable() {
                				public void run() {
                					scrollViewForm.scrollTo(0, scroll1YPosition);
                				}
                			},10);
        				}
        			});
    			}
    			
    			@Override
    			public void onAnimationRepeat(Animation animation) {}
    			
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				// Step 2 is only made invisible, so it keeps its scroll offset for the next
    				// forward slide.
    				set2View.setVisibility(View.INVISIBLE);
    			}
    		});
        	
        	this.set2View.startAnimation(animation2);
        }
        
        // The flag flips when the slide starts, not when it ends, so back presses and keypad
        // hiding during the animation already act on the new panel.
        viewStep1Visible=!viewStep1Visible;
			
	}

	@Override
	public void onBackPressed() {
		// A visible keypad that is not mid-animation is closed first, without leaving the screen.
		// Because && binds tighter than ||, either keypad qualifies, but the one hidden belongs to
		// the current panel.
		if(this.mCustomKeyboard.isCustomKeyboardVisible() && !this.mCustomKeyboard.isAnimating()
				|| this.mCustomKeyboardStep2.isCustomKeyboardVisible() && !this.mCustomKeyboardStep2.isAnimating()){
			
			if(viewStep1Visible){
				this.mCustomKeyboard.hideCustomKeyboard();
			}else{
				this.mCustomKeyboardStep2.hideCustomKeyboard();
			}
			
			return;
		}
		
		// From step 2, back slides to step 1 instead of closing the screen.
		if(viewStep1Visible){
			super.onBackPressed();
		}else{
			this.showStep2ViewAnimated(true);
		}
	}

	@Override
	public void didBeginEditing(EditText source) {
		// A custom-keypad field has started editing, so the description's focus listener may again
		// hide the system keyboard when focus leaves.
		focusCameFromDefaultKeyboard = false;
	}

	@Override
	public void didEndEditing(EditText source) {
		
	}
	
	@Override
	public void onSet(Calendar calendarSelected, Date dateSelected, int year,
			String monthFullName, String monthShortName, int monthNumber,
			int date, String weekDayFullName, String weekDayShortName,
			int hour24, int hour12, int min, int sec, String AM_PM) {
		// Only the selected Date is kept; the separate date and time parts are not used.
		setTransactionExecuteDate(dateSelected);
	}

	@Override
	public void onCancel() {
		
	}
	
	/**
	 * Deletes transactionHandlerToEdit only when the positive button is pressed; any other button
	 * just closes the dialog.
	 */
	private class DialogListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE){
				ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(transactionHandlerToEdit);
			}
		}		
	}
	
	private void setupStep2Data(String amountBruteValue){
		String amountCurrency=transactionCurrencyButton.getText().toString();
		
		
		// Reads the step 1 field rather than amountBruteValue; an empty field counts as 0.
		String transactionAmountTextFieldStrpped=NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
		if(transactionAmountTextFieldStrpped.equals("")){
			transactionAmountTextFieldStrpped="0";
		}
		
		Double amountNumber=NumberHelper.parseDouble(transactionAmountTextFieldStrpped);
		
		HashMap<String, Object> categoryMoneyDict=new HashMap<String, Object>();
		List<Double> _categoriesMoneyArray=new ArrayList<Double>();
	
		// The entry being edited is preferred, then the one being duplicated. A converted
		// transaction has neither, so it never gets a stored split.
		ScheduledTransactionHandler transaction=transactionHandlerToEdit;
		if(transaction==null){
			transaction=transactionHandlerToDuplicate;
		}
		
		double trAmount=0.00;
		if(transaction!=null)
		{
			trAmount=Math.abs(transaction.getAmount());
		}
		double textFieldAmount=Math.abs(amountNumber);
		
		// Stored amounts are reused only while the total still matches within 0.005. For example,
		// a stored 100.00 against an entered 100.004 keeps the entry, while 100.01 drops it.
		double diff=trAmount-textFieldAmount;
		if(Math.abs(diff)>0.005)
		{
			transaction=null;
		}
		
		if(transaction!=null)
		{
			boolean setCat=true;
			
			// The stored split is also dropped when its assignment count differs from the number
			// of selected categories, or when its account currency differs from the one on the
			// currency button.
			if(transaction.categoriesAssigments()!=null && transaction.categoriesAssigments().size()!=categoriesArray.size()){
				setCat=false;
			}
			
			if(transaction!=null && !transaction.getAccount().getCurrencyName().equals(amountCurrency)){
				setCat=false;
			}
			
			if(setCat){
				
				List<Category> oldCats=transaction.categoriesArray();
				List<Category> newCats=categoriesArray;
				
				// If any stored category was removed from the selection, the stored split is
				// discarded. Otherwise the stored amounts of the selected categories are collected
				// by category id.
				if(!newCats.containsAll(oldCats)){
					_categoriesMoneyArray=null;
				}else{
					for(CategoryAssigment catAss:transaction.categoriesAssigments()){
						int index=Category.arrayContainsObject(categoriesArray, catAss.getCategory());
						if(index!=-1){
							String catId=String.format("%s", ""+catAss.getCategory().getId());
							categoryMoneyDict.put(catId,catAss.getAmount());
						}
					}
				
					if(categoryMoneyDict!=null){
						boolean finded;
						
						// Builds the amounts in the order of categoriesArray from absolute stored
						// values; for example, stored -60 and -40 for A and B give [60, 40].
						for(int i=0;i<categoriesArray.size();i++){
							Category cat=categoriesArray.get(i);
							String catId=String.format("%s", ""+cat.getId());
							
							Double amount = (Double)categoryMoneyDict.get(catId);
							// For a category with no stored amount, the first collected amount
							// decides. If it is -0.02 or lower, 0.01 moves from it to the new
							// category; otherwise the whole list becomes null. If nothing has been
							// collected yet, no amount is added for that category.
							if(amount==null){
								finded=false;
								for(int j=0;j<_categoriesMoneyArray.size();j++){
									double m=_categoriesMoneyArray.get(j).doubleValue();
									if(m<=-0.02){
										_categoriesMoneyArray.set(j,-(m+0.01));
										_categoriesMoneyArray.add(0.01);
										break;
									}else if(!finded){
										_categoriesMoneyArray=null;
										break;
									}
								}
							}else{
								_categoriesMoneyArray.add(Math.abs(amount));
							}
						}
					}
				}
			}else{
				_categoriesMoneyArray=null;
			}
		}else{
			_categoriesMoneyArray=null;
		}
		
		// The split table gets either the rebuilt amounts or null, together with the total and
		// currency.
		this.categoriesFlatSplitPaymentViewController.setCategories(categoriesArray, _categoriesMoneyArray, amountNumber, amountCurrency);
	}
	
	@Override
	public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController controller) {
		// Keeps this activity's selection equal to the table's list, with duplicates removed,
		// whenever a split amount changes.
		categoriesArray.clear();
        categoriesArray.addAll(controller.getCategoriesArray());
                
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for (Category cat : categoriesArray) {
        	if(!uniqueTransactionCategories.contains(cat)) {
        		uniqueTransactionCategories.add(cat);
        	}
        }
        categoriesArray.clear();
        categoriesArray.addAll(uniqueTransactionCategories);
                
        // The money list is replaced as a whole from the table, and tapDone later saves it
        // unchanged when several categories are selected.
        categoriesMoneyArray.clear();
        categoriesMoneyArray.addAll(controller.getSplitPaymentsArray());
	}
	
	
	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		this.valueChangedInView(buttonView);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The split table lays its rows out again for the new screen configuration.
		categoriesFlatSplitPaymentViewController.recomputeLayout();
	}
	
	
	private class AmountTextFieldTextListener implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after the edit is applied, so updateDoneButton evaluates the field's new text.
			updateDoneButton();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start,int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}
	}
	
	private class AmountStep2TextListener implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			try{
				String amountStr = s.toString();
				double amount2=NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
				
				// Only a positive total is pushed back into step 1 and used to rebuild the split;
				// a negative one is highlighted and zero is ignored. Any exception from parsing,
				// including unboxing a null result, is swallowed and leaves both fields as they
				// were.
				if(amount2!=0){
					if(amount2>0){
						String amountBruteValue=txtAmountStep2.getText().toString();
						transactionAmountTextField.setTextWithoudListeners(amountBruteValue);
						
						setupStep2Data(amountBruteValue);
					}else{
						ArrayList<View> invalidFieldsArray=new ArrayList<View>();
						invalidFieldsArray.add(txtAmountStep2);
						DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
					}
				}
			}catch (Exception e) { }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
