/*
 * Runs the form that creates or updates a scheduled expense, filled empty, from a handler being
 * edited or duplicated, or from a regular transaction being converted, depending on the launch
 * extras. Step 1 (set1View) collects the account, categories, payee, description, amount, first
 * execution date, autopay and repeat settings. Step 2 (set2View) is reached only when more than
 * one category is chosen and the amount is positive, and lets the user split the amount through
 * the split-payment controller. Pickers run as separate activities whose results return through
 * onActivityResult, and tapDone finally sends everything to ObdeTraManager. The form shows amounts
 * as positive numbers, while loaded handlers and the saved values carry the negated amount.
 */
package com.obdetra.androidphone.CreateEdit.Scheduled.Expense;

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
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.SelectPayeesViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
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
 * The activity passes itself as the listener to its buttons, the repeat switch, the date picker,
 * the split controller, both numeric keyboards and the time-unit action sheet, so all of their
 * callbacks land in the methods below.
 */
public class CreateScheduledWithdrawTransactionActivity extends CreateScheduledTransactionController implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener, DateTimePicker.ICustomDateTimeListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener, CustomKeyboardManager.OnCustomKeyboardListener, ActionSheetLikeViewButtons.OnActionSheetListener {
	
	/**
	 * Request codes for the account, category and payee pickers; onActivityResult tells results
	 * apart by these, together with the currency and installments codes inherited from the
	 * superclass.
	 */
	private static final int 		ACTIVITY_RESULT_PICK_ACCOUNTS	= 540;
	private static final int 		ACTIVITY_RESULT_PICK_CATEGORIES	= 541;
	private static final int		ACTIVITY_RESULT_PICK_PAYEE		= 543;
	
	private Button 					doneButton, 
									doneButtonStep2,
									accountButton,
									accountAssignButton,
									categoriesButton,
									btnDate,
									btnAssignCategories,
									btnPayee,
									btnAutoPayWithQuestionMark,
									btnAutoCompletePayee;
	
	/**
	 * txtAmountStep2 is the amount on the split step and transactionAmountTextField the one on
	 * step 1; the two are kept equal by copying text between them when the user moves between
	 * steps or edits the step 2 amount.
	 */
	private UIThemedTextFieldMultisize 	txtAmountStep2,
										transactionAmountTextField;
	
	/**
	 * mCustomKeyboard serves the step 1 amount and repeat count, and mCustomKeyboardStep2 serves
	 * the step 2 amount and the split rows; tapDoneKeyboard and onBackPressed hide only the one
	 * belonging to the visible step.
	 */
	private CustomKeyboardManager	mCustomKeyboard,
									mCustomKeyboardStep2;
	
	private TextView 				transactionPayeeTextField;
	
	private EditText 				transactionDescTextField,
									transactionRepeatDurationTextField;

	private Button 					transactionCurrencyButton,
									transactionExecuteDateButton,
									btnRepeatTimeUnit;
	
	private CheckBoxButton			autopaySwitchView,
									repeatSwitchView;
	
	private RelativeLayout			set1View,
									set2View,
									categoriesSplitersFrameView,
									repeateOnOffFrameView;
	
	private ScrollView				scrollViewForm,
									contentScrollViewStep2;
	
	/**
	 * Null until chosen, or preset in onCreate when the user has exactly one account;
	 * validateBudgetInfo rejects the form while it is null.
	 */
	private Account 				account = null;
	
	/**
	 * Currency name shown on the currency button and sent on save; it comes from the account, the
	 * app's default currency, the currency picker or a loaded handler, whichever was set last.
	 */
	private String 					transactionCurrencyName;

	/**
	 * Null means no date has been picked; validateBudgetInfo then flags the date button.
	 */
	private Date 					transactionExecuteDate = null;
	
	/**
	 * Holds the dialog wrapping the time-unit action sheet, so the pick and cancel callbacks can
	 * dismiss it.
	 */
	private AlertDialog				dialog;
	
	private DialogListener 			dialogListener;
	
	private ButtonWithPressedStateShadow			btnHelpMain;
	
	private CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentViewController;
	
	private AmountTextFieldTextListener amountTextFieldTextListener;
	
	private AmountStep2TextListener amountStep2TextListener;
	
	/**
	 * focusCameFromDefaultKeyboard is set when the description field takes focus and cleared by
	 * didBeginEditing when a numpad field starts editing. viewStep1Visible tells which step is on
	 * screen and is flipped by showStep2ViewAnimated.
	 */
	private boolean 				focusCameFromDefaultKeyboard = false,
									viewStep1Visible = true;
	
	/**
	 * selectedTimeUnit holds one of the values in Constants.timeUnits. The scroll positions record
	 * each step's offset when leaving it, so switching back restores where the user was.
	 */
	private int 					selectedTimeUnit,
									scroll1YPosition = 0,
									scroll2YPosition;
	
	/**
	 * Selected categories and their split amounts, in matching order; the amounts are positive and
	 * are filled by the split controller, a loaded handler or, for a single category, by tapDone.
	 */
	private ArrayList<Category> 	categoriesArray = new ArrayList<Category>();
	private ArrayList<Double> 		categoriesMoneyArray = new ArrayList<Double>();
	
	/**
	 * Mirrors the repeat switch; it starts true to match the switch checked in fetchUiVariables.
	 */
	private boolean 				transactionIsRepeat = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		screenName = "New ST Expense";
		
		// Android requires window features to be requested before any content is set, so this
		// comes ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_scheduled_withdraw_transaction_activity);
		
		
		// Both step scroll views get the swipe-to-go-back gesture, so it works on either step.
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.scrollViewForm), this);
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrollViewStep2), this);
		
		// The step 2 keyboard has to exist before fetchUiVariables, which registers txtAmountStep2
		// with it and hands it to the split controller.
		mCustomKeyboardStep2 = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboardStep2, false);
        		mCustomKeyboardStep2.setOnCustomKeyboardListener(this);
        
		this.dialogListener = new DialogListener();
		
		// Every setter below writes into views, so the views have to be looked up first.
		fetchUiVariables();
		
		updateCategoriesButtonTitle();
		
		// Passing null puts the grey "none" placeholder on the account and date buttons and sets
		// the currency to the app's default.
		setAccount(null);
		setTransactionExecuteDate(null);
		
		List<Account> accounts  = ObdeTraManager
				                            .sharedManager()
				                            .getUser().getAccounts();
				
		// With exactly one account there is nothing to choose, so it is preselected.
		if(accounts.size() == 1) {
			setAccount(accounts.get(0));
		}
		
		// The default unit is the value 2; tapChangeTimeUnit finds its index in
		// Constants.timeUnits and falls back to index 0 if it is absent.
		selectedTimeUnit = 2;
		
		// The step 1 keyboard is built after fetchUiVariables; the description focus listener uses
		// it only when focus changes, which happens later.
		mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboardStep1, false);
		mCustomKeyboard.setOnCustomKeyboardListener(this);
		
		mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2, false);
		mCustomKeyboard.registerEditText(transactionRepeatDurationTextField, 1, false, false, 2, true);
		// The repeat count starts at 1, the same value parsedRepeatCount falls back to.
		transactionRepeatDurationTextField.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
		
		Bundle b = getIntent().getExtras();
			
		if (b != null){
			
			// isEditMode is read before the handler to edit because setTransactionHandlerToEdit
			// fills the form only when that flag is already true.
			if (b.containsKey("isEditMode")){
				isEditMode = b.getBoolean("isEditMode");
			}
				
			// A date given here is replaced when a handler or transaction loaded below brings its
			// own date.
			if (b.containsKey("transactionExecuteDate")){
				Date date = (Date) b.getSerializable("transactionExecuteDate");
				setTransactionExecuteDate(date);
			}
				
			if (b.containsKey("transactionHandlerToEdit")){
				ScheduledTransactionHandler transactionHandlerToEdit = (ScheduledTransactionHandler) b.getSerializable("transactionHandlerToEdit");
				setTransactionHandlerToEdit(transactionHandlerToEdit);
			}
				
			// Duplicate and convert are applied after edit, so if several of these keys are
			// present, the last loader wins for every field it sets.
			if (b.containsKey("transactionHandlerToDuplicate")){
				ScheduledTransactionHandler transactionHandlerToDuplicate = (ScheduledTransactionHandler) b.getSerializable("transactionHandlerToDuplicate");
				setTransactionHandlerToDuplicate(transactionHandlerToDuplicate);
			}

			if (b.containsKey("transactionToConvert")){
				Transaction transactionToConvert = (Transaction) b.getSerializable("transactionToConvert");
				setTransactionToConvert(transactionToConvert);
			}
		}
	}
	
	
	private void fetchUiVariables() {
		
		set1View = (RelativeLayout) findViewById(R.id.set1View);

		//  BUTTONS
		
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		
		scrollViewForm = (ScrollView) findViewById(R.id.scrollViewForm);
		
		//  TRANSACTION ACCOUNT
		
		accountButton = (Button) findViewById(R.id.accountButton);
		accountButton.setOnClickListener(this);
		
		accountAssignButton = (Button) findViewById(R.id.accountAssignButton);
		accountAssignButton.setOnClickListener(this);
		
		//  TRANSACTION CATEGORY 
		
		categoriesButton = (Button) findViewById(R.id.categoriesButton);
		categoriesButton.setOnClickListener(this);
		
		btnAssignCategories = (Button) findViewById(R.id.btnAssignCategories);
		btnAssignCategories.setOnClickListener(this);
		
		//  TRANSACTION DESC 
		
		transactionDescTextField = (EditText) findViewById(R.id.transactionDescTextField);
		// Gaining focus shows the system keyboard and hides the numpad. Losing focus hides the
		// system keyboard only after didBeginEditing has cleared the flag; while the flag is still
		// set, the system keyboard is shown again.
		transactionDescTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				
				if(hasFocus || focusCameFromDefaultKeyboard) {
					
					imm.showSoftInput(transactionDescTextField, 0);
					mCustomKeyboard.hideCustomKeyboard();
					focusCameFromDefaultKeyboard = true;
				}
				else {
					imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
				}
			}
		});
		
		
		btnPayee = (Button) findViewById(R.id.btnPayee);
		btnPayee.setOnClickListener(this);
		
		btnAutoCompletePayee = (Button) findViewById(R.id.btnAutoCompletePayee);
		btnAutoCompletePayee.setOnClickListener(this);
		
		transactionPayeeTextField = (TextView) findViewById(R.id.transactionPayeeTextField);
		
		//  TRANSACTION AMOUNT 
		
		amountTextFieldTextListener = new AmountTextFieldTextListener();
		
		transactionAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionAmountTextField);
		// Each change to the amount re-evaluates whether the done button leads to step 2 or saves.
		transactionAmountTextField.addTextChangedListener(amountTextFieldTextListener);
		
		transactionCurrencyButton = (Button) findViewById(R.id.transactionCurrencyButton);
		transactionCurrencyButton.setOnClickListener(this);
		// The currency can be changed only once an account is set; setAccount enables the button.
		transactionCurrencyButton.setEnabled(false);
		
		transactionExecuteDateButton = (Button) findViewById(R.id.transactionExecuteDateButton);
		transactionExecuteDateButton.setOnClickListener(this);
		
		btnDate = (Button) findViewById(R.id.btnDateWithPlusSign);
		btnDate.setOnClickListener(this);
		
		autopaySwitchView = (CheckBoxButton) findViewById(R.id.autopaySwitchView);
		
		btnAutoPayWithQuestionMark = (Button) findViewById(R.id.btnAutoPayWithQuestionMark);
		btnAutoPayWithQuestionMark.setOnClickListener(this);
		
		repeatSwitchView = (CheckBoxButton) findViewById(R.id.repeatSwitchView);
		// The repeat switch starts on, matching the initial transactionIsRepeat.
		repeatSwitchView.setChecked(true);
		repeatSwitchView.setOnCheckedChangeListener(this);
		
		transactionRepeatDurationTextField = (EditText) findViewById(R.id.transactionRepeatDurationTextField);
		// The repeat button's title follows the count on every keystroke; text that does not
		// parse, such as an empty field, leaves the old title in place.
		transactionRepeatDurationTextField.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshButtonRepeatTitle(selectedTimeUnit);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
		
		repeateOnOffFrameView = (RelativeLayout) findViewById(R.id.repeateOnOffFrameView);
		
		btnRepeatTimeUnit = (Button) findViewById(R.id.btnRepeatTimeUnit);
		btnRepeatTimeUnit.setOnClickListener(this);
		
		// The installments row and its buttons are inherited fields assigned here;
		// valueChangedInView shows or hides the row together with the repeat switch.
		installmentsView = (RelativeLayout) findViewById(R.id.installmentsView);
		installmentsButton = (Button) findViewById(R.id.instalmentsButton);
		installmentsButton.setOnClickListener(this);
		instalmentsButtonWithPlusSign = (Button) findViewById(R.id.instalmentsButtonWithPlusSign);
		instalmentsButtonWithPlusSign.setOnClickListener(this);
		
		btnHelpMain = (ButtonWithPressedStateShadow) findViewById(R.id.btnHelpMain);
		btnHelpMain.setOnClickListener(this);
		
		Typeface fontLight;
		fontLight = Typeface.SANS_SERIF;
		btnHelpMain.setTypeface(fontLight);;
		
		
		
		
		// TRANSACTION CAT SEPARATOR VIEW
		
		set2View = (RelativeLayout) findViewById(R.id.set2View);
		
		txtAmountStep2 = (UIThemedTextFieldMultisize) findViewById(R.id.txtAmountStep2);
		amountStep2TextListener = new AmountStep2TextListener();
		txtAmountStep2.addTextChangedListener(amountStep2TextListener);
		mCustomKeyboardStep2.registerEditText(txtAmountStep2, 2, true, false, 2, false);
		
		
		
		doneButtonStep2 = (Button) findViewById(R.id.doneButtonStep2);
		doneButtonStep2.setOnClickListener(this);
		
		contentScrollViewStep2 = (ScrollView) findViewById(R.id.contentScrollViewStep2);
		
		categoriesSplitersFrameView = (RelativeLayout) findViewById(R.id.categoriesSplitersFrameView);
		
		// The split controller shares the step 2 keyboard and reports edits through
		// categoriesSplitPaymentTableViewControllerDidChangeSplitPayment.
		categoriesFlatSplitPaymentViewController = (CategoriesFlatSplitPaymentTableViewController) findViewById(R.id.categoriesFlatSplitPaymentViewController);
		categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
		categoriesFlatSplitPaymentViewController.setCustomKeyboard(mCustomKeyboardStep2);
	}
	
	/**
	 * Every resume while step 1 is active shows step 1 and hides step 2.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (viewStep1Visible) {
			set1View.setVisibility(View.VISIBLE);
			set2View.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the account and its button text. A null account shows the placeholder in grey, takes
	 * the app's default currency and disables the currency button; otherwise the account's
	 * currency is applied and the button is enabled.
	 */
	private void setAccount(Account _account) { 
		account = _account;
		accountButton.setText(account != null ? account.getName() : getString(R.string.BTN_NONE));
		// The grey shade is picked by comparing the button text with the placeholder string, so an
		// account whose name equals that string also shows in grey.
		if (accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
			accountButton.setTextColor(getResources().getColor(R.color.color_grey130));
		} else {
			accountButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
		
		if (_account != null){
			setTransactionCurrencyName(account.getCurrencyName()); 
		}else{
			setTransactionCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
		}
		
		transactionCurrencyButton.setEnabled(account != null);
	}
	
	/**
	 * Also tells the step 1 amount field the currency, so the field can format the number for it.
	 */
	private void setTransactionCurrencyName(String aTransactionCurrencyName) {
		transactionCurrencyName = aTransactionCurrencyName;
		transactionCurrencyButton.setText(aTransactionCurrencyName);
		
		transactionAmountTextField.setCurrency(aTransactionCurrencyName);
	}
	
	/**
	 * A null date shows the placeholder in the lighter grey; any other date is formatted by
	 * DateHelper and shown in the darker grey.
	 */
	private void setTransactionExecuteDate(Date _transactionExecuteDate){
		transactionExecuteDate = _transactionExecuteDate;
		if (transactionExecuteDate == null){
			transactionExecuteDateButton.setText(R.string.BTN_NONE);
		}else{
			transactionExecuteDateButton.setText(DateHelper.stringValue(transactionExecuteDate));
		}
		
		if (transactionExecuteDate == null) {
			transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
		} else {
			transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
	}
	
	/**
	 * Fills the form from an existing scheduled handler so it can be saved as a new one;
	 * transactionHandlerToDuplicate is also what setupStep2Data falls back to when no handler is
	 * being edited.
	 */
	private void setTransactionHandlerToDuplicate(ScheduledTransactionHandler transactionHandler) {
		
		transactionHandlerToDuplicate = transactionHandler;
		transactionDescTextField.setText(transactionHandler.getDesc());
		
		// A null or 0 payee id means no payee, and an id that does not resolve leaves the payee
		// field untouched.
		if (transactionHandler.getPayeeId() != null && transactionHandler.getPayeeId() != 0){
			Payee payee = ObdeTraManager.sharedManager().getPayeeById(transactionHandler.getPayeeId());
			if (payee != null){
				transactionPayeeTextField.setText(payee.getName());
			}
		}
		
		// The stored amount is negative for an expense and is negated for display, so a stored -25
		// appears as 25 formatted in the handler's currency; a zero amount leaves the field empty.
		if ( transactionHandler.getAmount() == 0 ){
			transactionAmountTextField.setText("");
		}else{
			String amountStr   = NumberFormatHelper.formatTextFieldNumber(Double.valueOf(-transactionHandler.getAmount()), transactionHandler.getCurrencyName());
			transactionAmountTextField.setText(amountStr);
		}
		// setAccount sets the account's currency first; the handler's own currency set a few lines
		// later replaces it.
		setAccount(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()));
		categoriesArray.clear();
		
		categoriesArray.addAll(transactionHandler.categoriesArray()); 
		
		// Removes repeats while keeping the first occurrence and the order, using Category
		// equality; for example [Food, Rent, Food] becomes [Food, Rent].
		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for(Category cat : categoriesArray){
			if(!uniqueTransactionCategories.contains(cat)){
				uniqueTransactionCategories.add(cat);
			}
		}
		
		categoriesArray.clear();
		categoriesArray.addAll(uniqueTransactionCategories);
		
		updateCategoriesButtonTitle();
		setTransactionCurrencyName(transactionHandler.getCurrencyName());
		setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());
		
		
		// valueChangedInView is called directly so the repeat and installments rows match the
		// loaded flag.
		transactionIsRepeat = transactionHandler.getIsRepeatable();
		autopaySwitchView.setChecked(transactionHandler.getAutoPay());
		repeatSwitchView.setChecked(transactionIsRepeat);
		valueChangedInView(repeatSwitchView);
		
		// Duration, unit and installments are loaded only for a repeating handler; otherwise the
		// form keeps its defaults.
		if (transactionIsRepeat){
			transactionRepeatDurationTextField.setText(""+transactionHandler.getDuration());
			selectedTimeUnit = transactionHandler.getDurationUnits();
			refreshButtonRepeatTitle(selectedTimeUnit);
			setInstallments(transactionHandler.installments());
		}
	}
	
	/**
	 * Fills the form from a regular transaction so it becomes a scheduled one; the amount is
	 * formatted and priced in the transaction's account currency, and its date becomes the first
	 * execution date. The repeat and autopay settings keep their current values.
	 */
	private void setTransactionToConvert(Transaction tr) {
		Transaction transactionHandler = tr;
		transactionDescTextField.setText(transactionHandler.getDesc());
		
		Payee payee = transactionHandler.getPayee();
		if (payee != null){
			transactionPayeeTextField.setText(payee.getName());
		}
		
		if ( transactionHandler.getAmount() == 0 ){
			transactionAmountTextField.setText("");
		}else{
			String amountStr   = NumberFormatHelper.formatTextFieldNumber(Double.valueOf(-transactionHandler.getAmount()), transactionHandler.getAccount().getCurrencyName());
			transactionAmountTextField.setText(amountStr);
		}
		setAccount(transactionHandler.getAccount());
		categoriesArray.clear();
		
		categoriesArray.addAll(transactionHandler.categoriesArray()); 
		// The split amounts are copied as well, so a converted split transaction keeps its
		// per-category amounts.
		categoriesMoneyArray.clear();
		categoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
		
		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for(Category cat : categoriesArray){
			if(!uniqueTransactionCategories.contains(cat)){
				uniqueTransactionCategories.add(cat);
			}
		}
		
		categoriesArray.clear();
		categoriesArray.addAll(uniqueTransactionCategories);
		
		updateCategoriesButtonTitle();
		setTransactionCurrencyName(transactionHandler.getAccount().getCurrencyName());
		setTransactionExecuteDate(tr.getDate());
	}
	
	private void setTransactionHandlerToEdit(ScheduledTransactionHandler transactionHandler) {
		transactionHandlerToEdit = transactionHandler;
	
			// Nothing is filled unless isEditMode is already true, which is why onCreate reads
			// that extra first.
			if (isEditMode){
				
				transactionDescTextField.setText(transactionHandler.getDesc());
				
				
				
				if (transactionHandler != null && transactionHandler.getPayeeId() != null && transactionHandler.getPayeeId() != 0){
					Payee payee = ObdeTraManager.sharedManager().getPayeeById(transactionHandler.getPayeeId());
					if (payee != null){
						transactionPayeeTextField.setText(payee.getName());
					}
				}
				
				
				
				if ( transactionHandler.getAmount() == 0 ){
					transactionAmountTextField.setText("");
				}else{
					String amountStr   = NumberFormatHelper.formatTextFieldNumber(Double.valueOf(-transactionHandler.getAmount()), transactionHandler.getCurrencyName());
					transactionAmountTextField.setText(amountStr);
				}
				setAccount(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()));
				categoriesArray.clear();
		
				categoriesArray.addAll(transactionHandler.categoriesArray()); 
				categoriesMoneyArray.clear();
				categoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
				
				List<Category> uniqueTransactionCategories = new ArrayList<Category>();
				for(Category cat : categoriesArray){
					if(!uniqueTransactionCategories.contains(cat)){
						uniqueTransactionCategories.add(cat);
					}
				}
				
				categoriesArray.clear();
				categoriesArray.addAll(uniqueTransactionCategories);
					
				updateCategoriesButtonTitle();
				setTransactionCurrencyName(transactionHandler.getCurrencyName());
				setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());
				
				transactionIsRepeat = transactionHandler.getIsRepeatable();
				autopaySwitchView.setChecked(transactionHandler.getAutoPay());
				repeatSwitchView.setChecked(transactionIsRepeat);
				valueChangedInView(repeatSwitchView);
				
				if (transactionIsRepeat){
					transactionRepeatDurationTextField.setText(""+transactionHandler.getDuration());
					selectedTimeUnit = transactionHandler.getDurationUnits();
					refreshButtonRepeatTitle(selectedTimeUnit);
					setInstallments(transactionHandler.installments());
				}
			}
	}
	
	/**
	 * Shows the categories split frame only when showCategories is true, and scrolls step 2 back
	 * to the top.
	 */
	private void showAccountsSpliters(boolean showAccounts, boolean showCategories){
		if (showCategories){
			categoriesSplitersFrameView.setVisibility(View.VISIBLE);
		}else{
			categoriesSplitersFrameView.setVisibility(View.GONE);
		}
		
		contentScrollViewStep2.scrollTo(0, 0);
	}
	
	/**
	 * The categories button title is built by StringsHelper from the selection and shown in grey
	 * when it equals the placeholder; the done button is refreshed because the number of
	 * categories decides its role.
	 */
	private void updateCategoriesButtonTitle() {
		
		String result = StringsHelper.buttonExTitleFromChildCategoriesArray(categoriesArray, 1);
		categoriesButton.setText(result);
		
		if (categoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
			categoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
		} else {
			categoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
		
		updateDoneButton();
	}
	
	/**
	 * The forward background means the next tap opens step 2; it needs more than one category and
	 * a positive amount. For example, two categories and 40 show forward, while one category, or
	 * an empty or zero amount, show the done background.
	 */
	private void updateDoneButton() {
		
		Double amount = NumberHelper.parseDouble(transactionAmountTextField.getText().toString());
		if(amount == null) amount = 0.0;
		
		if(categoriesArray.size() > 1 && transactionAmountTextField.getText().toString().length() > 0 && amount > 0) {
			doneButton.setBackgroundResource(R.drawable.bgd_btn_forward_button);
		}
		else {
			doneButton.setBackgroundResource(R.drawable.bgd_btn_done_button);
		}
	}
	
	/**
	 * INVISIBLE rather than GONE hides the repeat and installments rows while keeping their space
	 * in the layout.
	 */
	private void valueChangedInView(CheckBoxButton view){
		if (view == repeatSwitchView){
			transactionIsRepeat = repeatSwitchView.isChecked();
			
			if (!transactionIsRepeat){
				repeateOnOffFrameView.setVisibility(View.INVISIBLE);
			}else{
				repeateOnOffFrameView.setVisibility(View.VISIBLE);
			}
			
			if (!transactionIsRepeat){
				installmentsView.setVisibility(View.INVISIBLE);
			}else{
				installmentsView.setVisibility(View.VISIBLE);
			}
		}
	}
	
// CUSTOM KEYBOARD ---------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void tapDoneKeyboard() {
		// Hides the system keyboard for each text field, then the numpad of whichever step is
		// visible.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionPayeeTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionAmountTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionRepeatDurationTextField.getWindowToken(), 0);
	    
	    if(viewStep1Visible) {
	    	mCustomKeyboard.hideCustomKeyboard();
	    }
	    else {
	    	mCustomKeyboardStep2.hideCustomKeyboard();
	    }
	}
	
// ON CLICK -------------------------------------------------------------------------------------------------------------------------------- 

public void onClick(View v) {
	// Plain and plus-sign buttons of the same row lead to the same action. The step 2 done button
	// saves directly, while the step 1 done button goes through validation and may open step 2
	// instead.
	if (v == accountButton || v == accountAssignButton){
		tapAccountsToMonitor(); 
	} else if (v == categoriesButton || v == btnAssignCategories) {
		tapCategoriesToMonitor();	
	} else if (v == btnPayee || v == btnAutoCompletePayee){
		tapPayee();
	} else if (v == transactionCurrencyButton) { 
		tapCurrency();
	} else if (v == transactionExecuteDateButton || v == btnDate) {
		tapStartDate();
	} else if (v == btnAutoPayWithQuestionMark){
		tapAutoPayHelp();
	} else if (v == btnRepeatTimeUnit){
		tapChangeTimeUnit();
	} else if (v == installmentsButton || v == instalmentsButtonWithPlusSign){
		tapInstalments();
	} else if (v == btnHelpMain){
		tapTitleHelpButton();
	} else if (v == doneButton) {
		tapDoneStep1();
	} else if (v == doneButtonStep2) {
		tapDone(1);
	}
}

/**
 * The account picker gets the current button text as the selected account, which is the
 * placeholder when no account is set.
 */
private void tapAccountsToMonitor() {
	tapDoneKeyboard();
	
	Intent intent = new Intent(this, SelectAccountsActivity.class);
	intent.putExtra("selectedAccount", accountButton.getText().toString());
	intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
	startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);	
}

private void tapCategoriesToMonitor(){
	
	// isPerformingTask blocks a second tap while the picker is starting; onActivityResult clears
	// it for both results.
	if(!isPerformingTask) {
	
		isPerformingTask = true;
		
		tapDoneKeyboard();
		
		Bundle b = new Bundle();
		
		b.putInt("categoryTypeMask", 1);
		// The current selection goes in both as checked and as categories to show.
		b.putSerializable("checkCategories", categoriesArray);
		b.putSerializable("forcedCategoriesToShow", categoriesArray);
		
		b.putString("lblTitle", getResources().getString(R.string.LBL_INCOME_LBL5));
		
		Intent intent = new Intent(this, SelectCategoriesFlatActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
	}
}

private void tapPayee(){
	
	tapDoneKeyboard();
	Bundle b = new Bundle();
	b.putString("lblTitle", getResources().getString(R.string.BTN_PAYEE));
	b.putBoolean("typeInPayeeTypeFeature", true);
	b.putBoolean("autoFetchSortedArray", true);
	// The typed payee text is passed as the picker's starting filter.
	String filterString = transactionPayeeTextField.getText().toString();
	b.putString("filterString", filterString);
	Intent intent = new Intent(this, SelectPayeesViewActivity.class);
	intent.putExtras(b);
	startActivityForResult(intent, ACTIVITY_RESULT_PICK_PAYEE);
}

/**
 * Opens the currency list with the current currency marked; the result comes back under the
 * inherited currency request code.
 */
private void tapCurrency(){
	tapDoneKeyboard();
			
	Bundle b = new Bundle();
	b.putBoolean("showManageCurrenciesButton", true);
	b.putString("currentCurrency", transactionCurrencyName);
	b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
				
	Intent intent = new Intent(this, CurrencyTableViewController.class);
	intent.putExtras(b);
				
	startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);		
}

private void tapStartDate() {
	
	tapDoneKeyboard();
	
	Calendar c = Calendar.getInstance();
	
	DateTimePicker dateTimePicker = new DateTimePicker(this, this);
		
	dateTimePicker.setBtnSetDateText(getResources().getString(R.string.BTN_DATE));
	dateTimePicker.setBtnSetTimeText(getResources().getString(R.string.BTN_TIME));
	dateTimePicker.setBtnSetText(getResources().getString(R.string.BTN_DONE));
	dateTimePicker.setBtnCancelText(getResources().getString(R.string.BTN_CANCEL));
		
	dateTimePicker.set24HourFormat(true);
	// The time is first set to now and then replaced by the stored time when a date exists.
	dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	
	if (transactionExecuteDate != null){
		c.setTime(transactionExecuteDate);
		dateTimePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}else{
		// Without a date, the picker opens on today at 12:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());			
			
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		
		dateTimePicker.setDate(calendar.getTime());
	}

	dateTimePicker.showDialog();
}

/**
 * Offers the repeat units as an action sheet titled with the current count; the guard is released
 * by a pick, by cancel or by the dialog's dismissal.
 */
private void tapChangeTimeUnit() {
	
	if(!isPerformingTask) {
		
		isPerformingTask = true;
		
		tapDoneKeyboard();
		
		// The count lets labelRepeat word each unit for that count.
		int repeatCount = parsedRepeatCount();
		
		String[] buttonTitles = new String[3];
		
		String text = StringsHelper.labelRepeat(Constants.timeUnits[0], repeatCount);
		// Only the first character is upper-cased and the rest lower-cased, using the default
		// locale.
		text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
		buttonTitles[0] = text;
		text = StringsHelper.labelRepeat(Constants.timeUnits[1], repeatCount);
		text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
		buttonTitles[1] = text;
		text = StringsHelper.labelRepeat(Constants.timeUnits[2], repeatCount);
		text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
		buttonTitles[2] = text;
		
		// Marks the current unit in the sheet; if selectedTimeUnit is not in Constants.timeUnits,
		// the first entry stays marked.
		int selectedIndex = 0;
		
		for(int i = 0; i < Constants.timeUnits.length; i++) {
			
			if(Constants.timeUnits[i] == selectedTimeUnit) {
				
				selectedIndex = i;
				break;
			}
		}
		
		ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this);
		    actionSheet.setButtonTitles(buttonTitles);
		    actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
		    actionSheet.setSelectedIndex(selectedIndex);
		    actionSheet.setOnActionSheetListener(this);
		    actionSheet.setTag("CUSTOM");
				    
		this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
				.setTitle(R.string.LBL_BUDGETS_LBL8)
				.setView(actionSheet)
				.show();
		
		// Any dismissal, including a tap outside the sheet, releases the guard so the sheet can be
		// opened again.
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	      
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				CreateScheduledWithdrawTransactionActivity.this.isPerformingTask = false;
				CreateScheduledWithdrawTransactionActivity.this.dialog.dismiss();
	      	}
		});
	}
}

/**
 * The sheet index maps straight to Constants.timeUnits, in the same order the titles were built.
 */
public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
	
	selectedTimeUnit = Constants.timeUnits[buttonIndex];
	refreshButtonRepeatTitle(selectedTimeUnit);
	
	isPerformingTask = false;
	
	this.dialog.dismiss();
}
	/**
	 * Called when the 'Cancel' button of the action sheet was clicked.
	 */
public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
	
	isPerformingTask = false;
	this.dialog.dismiss();
}

private void tapTitleHelpButton(){
	tapDoneKeyboard();
	Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
	intent.putExtra("helpText", getResources().getString(R.string.TEXT_ST_WITHDRAW_HELP));
	startActivity(intent);
}

/**
 * Handles the step 1 done tap. Validation failures are highlighted and the guard is released. A
 * valid form with more than one category and a positive amount moves to step 2. Any other valid
 * form is saved at once through tapDone(0).
 */
private void tapDoneStep1() {
	
	if(!isPerformingTask) {
		
		isPerformingTask = true;
		
		tapDoneKeyboard();
		
		transactionDescTextField.setText(transactionDescTextField.getText().toString());
		
		// An empty description is filled with the categories title, so the description-or-payee
		// check can pass on that title alone.
		if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString()) && categoriesArray.size() > 0){
			String categoriesTitle = StringsHelper.buttonExTitleFromChildCategoriesArray(categoriesArray, 1);
			transactionDescTextField.setText(categoriesTitle);
		}
		
		List<View> invalidFieldsArray = validateBudgetInfo();
		
		if(invalidFieldsArray.size() == 0 && categoriesArray.size() > 1) {
			
			// Both done buttons are made non-clickable while step 2 is prepared and made clickable
			// again at the end of this branch.
			doneButton.setClickable(false);
			doneButtonStep2.setClickable(false);
			
			showAccountsSpliters(false, categoriesArray.size() > 1);
			
			// The amount is copied without firing AmountStep2TextListener, and setupStep2Data is
			// then called explicitly with the same text.
			txtAmountStep2.setTextWithoudListeners(transactionAmountTextField.getText().toString());
			setupStep2Data(transactionAmountTextField.getText().toString());
			
			// The selection is re-read from the split controller after setCategories, and repeats
			// are dropped again.
			categoriesArray.clear();
			categoriesArray.addAll(categoriesFlatSplitPaymentViewController.getCategoriesArray());
			
			List<Category> uniqueTransactionCategories = new ArrayList<Category>();
			for(Category cat : categoriesArray){
				if(!uniqueTransactionCategories.contains(cat)){
					uniqueTransactionCategories.add(cat);
				}
			}
			
			categoriesArray.clear();
			categoriesArray.addAll(uniqueTransactionCategories);
			
			// The height is set after the controller's pending layout work: 45 dp per category
			// row, so three categories give 135 dp converted to pixels.
			categoriesFlatSplitPaymentViewController.post(new Runnable() {
				
				@Override
				public void run() {

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categoriesFlatSplitPaymentViewController.getLayoutParams();
					
					lp.height = (int) GraphicsHelper.pxFromDp(CreateScheduledWithdrawTransactionActivity.this, categoriesFlatSplitPaymentViewController.getCategoriesArray().size() * 45);
				
					categoriesFlatSplitPaymentViewController.setLayoutParams(lp);
				}
			});
			
			Double amount = NumberHelper.parseDouble(transactionAmountTextField.getText().toString());
			if(amount == null) amount = 0.0;
			
			// An empty or non-positive amount has nothing to split, so the expense is saved
			// without opening step 2.
			if(transactionAmountTextField.getText().toString().length() > 0 && amount > 0) {
				
				showStep2ViewAnimated(true);
				
				isPerformingTask = false;
				tapDoneKeyboard();
			}
			else {
				tapDone(0);
			}
			
			doneButton.setClickable(true);
			doneButtonStep2.setClickable(true);
		}
		else if(invalidFieldsArray.size() != 0) {
			
			// Highlights every invalid view, then opens the numpad for the first invalid EditText
			// after 500 ms if that field uses the custom keyboard.
			DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
			
			for(Object obj : invalidFieldsArray) {
				
				if(obj instanceof EditText) {
					
					final EditText field = (EditText) obj; 
					
					field.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							if(mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field)) {
								mCustomKeyboard.showCustomKeyboard(field);
							}
						}
					}, 500);
					
					break;
				}
			}
			
			isPerformingTask = false;
		}
		else {
			tapDone(0);
		}
	}
}

/**
 * Returns the views that fail the checks, in check order; an empty list means the form can be
 * saved. Each check that has its own alert shows it as it fails, so several alerts can appear on a
 * single tap.
 */
private List<View> validateBudgetInfo() {
	
	List<View>  invalidViews = new ArrayList<View>();
	
	// The description is trimmed in the field itself, so spaces alone count as empty.
	transactionDescTextField.setText(transactionDescTextField.getText().toString().trim());
		
	// A description or a payee is required; when both are missing, both fields are flagged.
	if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString()) && !DataValidatorHelper.isNotEmpty(transactionPayeeTextField.getText().toString().trim())) {
		invalidViews.add(transactionDescTextField);
		invalidViews.add(transactionPayeeTextField);
		new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
			.setMessage(R.string.ALERT_ENTER_DESC_OR_PAYEE)
			.setNegativeButton(R.string.BTN_DISMISS, dialogListener)
			.show();
	}
	
	if (account == null){
		invalidViews.add(accountButton);
	}
	
	if (transactionExecuteDate == null){
		invalidViews.add(transactionExecuteDateButton);
	}
	
	
	// An empty amount passes here, since the amount is optional unless autopay is on; text that is
	// not a number, or a negative number, fails. A parse exception is logged rather than flagged.
	try {
		String amountStr = transactionAmountTextField.getText().toString();
		if (!amountStr.equals("")){
			amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
			if (!DataValidatorHelper.isNumber(amountStr)){
				invalidViews.add(transactionAmountTextField);
			}else{
				Double am = NumberHelper.parseDouble(amountStr);
				if (am < 0.0){
					invalidViews.add(transactionAmountTextField);
				}
			}
		}
		
	} catch (Exception e) {
		Log.e("ScheduledWithdrawTransactionView", "Excetpion: "+e.getMessage());
	}
	
	// When repeating, the count must be a number other than 0; for example "0" is flagged, and a
	// count that fails integer parsing is not flagged here.
	if (transactionIsRepeat){
		if (!DataValidatorHelper.isNumber(transactionRepeatDurationTextField.getText().toString()) ){
			invalidViews.add(transactionRepeatDurationTextField);
		}else{
			try {
				int period = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
				if (period == 0){
					invalidViews.add(transactionRepeatDurationTextField);
				}
			} catch (Exception e) {	}
		}
	}

	// Autopay needs an amount that is present and not zero, and shows its own alert when either is
	// missing.
	if (autopaySwitchView.isChecked()){
		if (!DataValidatorHelper.isNotEmpty(transactionAmountTextField.getText().toString())){
			invalidViews.add(transactionAmountTextField);
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
				.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
				.setNegativeButton(R.string.BTN_DISMISS, dialogListener)
				.show();
		}else{
			String displayValueForParse = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
			Double myNumber = NumberHelper.parseDouble(displayValueForParse);
			if(myNumber == 0.0){
				invalidViews.add(transactionAmountTextField);
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
					.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
					.setNegativeButton(R.string.BTN_DISMISS, dialogListener)
					.show();
			}
		}
	}
	 
	return invalidViews;
}

/**
 * Saves the form through ObdeTraManager and then takes the superclass's back action; stepNum is
 * not read.
 */
private void tapDone(int stepNum) {
	
	doneButton.setClickable(false);
	doneButtonStep2.setClickable(false);
	
	double amount = 0;
	try {
		String amountStr = transactionAmountTextField.getText().toString();
		// The displayed positive amount is negated, so typing 25.00 saves -25.0; text that fails
		// to parse saves 0.
		amount = -NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
	} catch (Exception e) {
		amount = 0;
	}
	
	// With a single category, the split is that category's full amount, so 25.00 gives [25.0];
	// with several categories, the split set on step 2 is sent.
	if (categoriesArray.size() == 1){
		categoriesMoneyArray.clear();
		categoriesMoneyArray.add(Double.valueOf(Math.abs(amount)));
	}
	
	// Editing updates transactionHandlerToEdit in place; otherwise a new scheduled expense is
	// created with the same field values.
	if (isEditMode){
		ObdeTraManager.sharedManager().updateScheduledWithdrawTransaction(transactionHandlerToEdit, 
																			account,
		                             									   	transactionIsRepeat,
		                             									   	transactionExecuteDate,
		                             									   	parsedRepeatCount(),
		                             									   	selectedTimeUnit,
		                             									   	installments,
		                             									   	transactionDescTextField.getText().toString().trim(),
																		transactionPayeeTextField.getText().toString().trim(),
																		categoriesArray,
																		categoriesMoneyArray,
		                             									   	amount,
		                             									   	0,
		                             									   	transactionCurrencyName,
		                             									   	autopaySwitchView.isChecked());
	}else{
		ObdeTraManager.sharedManager().createScheduledWithdrawTransactionFor(account, 
																			  transactionIsRepeat,
															                  transactionExecuteDate,
															                  parsedRepeatCount(),
															                  selectedTimeUnit,
															                  installments,
															                  transactionDescTextField.getText().toString().trim(),
															                  transactionPayeeTextField.getText().toString().trim(),
															                  categoriesArray,
															                  categoriesMoneyArray,
															                  amount, 0d,
															                  transactionCurrencyName, autopaySwitchView.isChecked());
	}
	
	doneButton.setClickable(true);
	doneButtonStep2.setClickable(true);
	
	// The superclass's back action is called directly, skipping this class's keyboard and step
	// checks in onBackPressed.
	super.onBackPressed();
}


	
//----------------------------------------------------------------------------------------------------------------------------------------		
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		if (requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS){
			
			if (resultCode == RESULT_OK){
				// The account is applied only when the picker reports a selection through the
				// accountDidSelected extra.
				if (data.hasExtra("accountDidSelected")){
					setAccount((Account)data.getSerializableExtra("account"));
				}
			}
			
		} else if (requestCode == ACTIVITY_RESULT_PICK_CATEGORIES){
			if (resultCode == RESULT_OK){
				
				categoriesArray.clear();
				// The chosen categories replace the selection, with repeats removed as elsewhere.
				categoriesArray.addAll((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray"));
				
				List<Category> uniqueTransactionCategories = new ArrayList<Category>();
				for(Category cat : categoriesArray){
					if(!uniqueTransactionCategories.contains(cat)){
						uniqueTransactionCategories.add(cat);
					}
				}
				
				categoriesArray.clear();
				categoriesArray.addAll(uniqueTransactionCategories);
			
				// The categories guard from tapCategoriesToMonitor is released whether or not a
				// selection came back.
				isPerformingTask = false;
				updateCategoriesButtonTitle();
			}
			else {
				isPerformingTask = false;
			}
		} else if (requestCode == ACTIVITY_RESULT_PICK_PAYEE){
			
			if (resultCode == RESULT_OK){
				
				// The picker returns either an existing payee or a typed-in new name; only the
				// name is kept in the field.
				if (data.hasExtra("payee")){
					Payee payee = (Payee) data.getSerializableExtra("payee");
					transactionPayeeTextField.setText(payee.getName());
				}else if (data.hasExtra("newValue")){
					transactionPayeeTextField.setText(data.getStringExtra("newValue"));
				}
			}
			
		} else if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY){
			if (resultCode == RESULT_OK){
				String currencyName = data.getStringExtra("currencyNameSelected");
				setTransactionCurrencyName(currencyName);
			}
		} else if (requestCode == ACTIVITY_RESULT_PICK_INSTALMENTS){
			if (resultCode == RESULT_OK){
				// The current installments value serves as the fallback when the extra is missing.
				setInstallments(data.getIntExtra("installments", installments));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Returns the repeat count, or the starting count of 1 when the field is empty or not a number.
	 */
	private int parsedRepeatCount() {
		try {
			return Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	
	/**
	 * Sets the repeat button title from the unit and count, capitalised like the action sheet
	 * titles; on a parse error the title is left as it was and the error is logged.
	 */
	private void refreshButtonRepeatTitle(int timeUnit) {
		
		try {
			int repeatCount = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
			
			String strTitle = StringsHelper.labelRepeat(timeUnit, repeatCount);
			
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault()) + strTitle.substring(1).toLowerCase(Locale.getDefault());
			
			btnRepeatTimeUnit.setText(strTitle);
			
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), "NumberFormatException: "+e.getMessage());
		}
	}
	
	/**
	 * Kept in a field so the same watcher instance stays registered on the step 1 amount.
	 */
	private class AmountTextFieldTextListener implements TextWatcher {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			updateDoneButton();
		}
	}
	
	/**
	 * Keeps the step 2 amount flowing back into step 1. A positive amount is copied to the step 1
	 * field and the split is rebuilt; a zero amount does nothing; a negative amount is
	 * highlighted; parse errors are ignored.
	 */
	private class AmountStep2TextListener implements TextWatcher {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			try {
			
				String amountStr = s.toString();
				double amount2 = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
				
				if (amount2 == 0){
					
				}else if (amount2 <= 0){
					
					List<View>  invalidFieldsArray = new ArrayList<View>();
					invalidFieldsArray.add(txtAmountStep2);
					DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
				}else{
					String amountBruteValue = txtAmountStep2.getText().toString();
					
					// The copy has to come first, because setupStep2Data reads the step 1 field
					// rather than its argument.
					transactionAmountTextField.setTextWithoudListeners(amountBruteValue);
					setupStep2Data(amountBruteValue);
				}
				
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Deletes transactionHandlerToEdit only when the positive button is pressed; any other button
	 * leaves it in place.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {
	
	    public void onClick(DialogInterface dialog, int which) {
	        if (which == DialogInterface.BUTTON_POSITIVE) {
	        	ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(transactionHandlerToEdit);
	        }
	    }
	}
	
	
	
	/**
	 * Switches between the steps, sliding one out and the other in, and flips viewStep1Visible at
	 * once rather than when the animation ends. The animated parameter is not read.
	 */
	private void showStep2ViewAnimated(boolean animated) {
		
		if(viewStep1Visible) {
			
			Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
			set1View.startAnimation(animation1);
			
			Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_in);
			animation1.setAnimationListener(new Animation.AnimationListener() {
				
				@Override public void onAnimationStart(Animation animation) {
					
					set2View.setVisibility(View.VISIBLE);
					// Step 1's scroll offset is saved as it leaves, and step 2's saved offset is
					// restored once its layout has run.
					scroll1YPosition = scrollViewForm.getScrollY();
					
					contentScrollViewStep2.post(new Runnable() {
						
						@Override
						public void run() {
							contentScrollViewStep2.scrollTo(0, scroll2YPosition);
						}
					});
				}
				
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override public void onAnimationEnd(Animation animation) {
					// When the slide finishes, step 1 is shrunk to zero size so it takes no space
					// behind step 2.
					set1View.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
				}
			});
			set2View.startAnimation(animation2);
		}
		else {
			
			// Going back, the step 2 amount is copied with listeners on, so the step 1 done button
			// updates.
			transactionAmountTextField.setText(txtAmountStep2.getText().toString());
			
			Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
			set1View.startAnimation(animation1);
			
			Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
			animation1.setAnimationListener(new Animation.AnimationListener() {
				
				@Override public void onAnimationStart(Animation animation) {
					
					scroll2YPosition = contentScrollViewStep2.getScrollY();
					// Step 1 gets its full size back before scrolling, since a zero-size view
					// cannot restore its offset.
					set1View.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					
					scrollViewForm.post(new Runnable() {
						
						@Override
						public void run() {
							
							scrollViewForm.scrollTo(0, scroll1YPosition);
							
							tapDoneKeyboard();
							
							// The scroll is applied a second time 10 ms later, after hiding the
							// keyboard may have moved it.
							scrollViewForm.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									scrollViewForm.scrollTo(0, scroll1YPosition);
								}
								
							}, 10);
						}
					});
				}
				
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override public void onAnimationEnd(Animation animation) {
					// Step 2 is hidden only after its slide-out animation ends.
					set2View.setVisibility(View.INVISIBLE);
				}
			});
			set2View.startAnimation(animation2);
		}
		
		viewStep1Visible = !viewStep1Visible;
	}
	
	/**
	 * Back first closes an open numpad that is not animating, choosing the one for the visible
	 * step. With no numpad open, back leaves from step 1 or returns from step 2 to step 1.
	 */
	public void onBackPressed() {
		
		if((mCustomKeyboard.isCustomKeyboardVisible() && (!mCustomKeyboard.isAnimating())) || (mCustomKeyboardStep2.isCustomKeyboardVisible() && (!mCustomKeyboardStep2.isAnimating()))) {
			if(viewStep1Visible) {
				mCustomKeyboard.hideCustomKeyboard();
			}
			else {
				mCustomKeyboardStep2.hideCustomKeyboard();
			}
		}
		else {
			if(viewStep1Visible) {
				super.onBackPressed();
			}
			else {
				showStep2ViewAnimated(true);
			}
		}
	}

	@Override
	public void didBeginEditing(EditText source) {
		// A numpad field started editing, so the description field's next focus loss hides the
		// system keyboard.
		focusCameFromDefaultKeyboard = false;
	}
	
	@Override
	public void didEndEditing(EditText source) { }
	
	@Override
	public void onSet(Calendar calendarSelected, Date dateSelected, int year,
			String monthFullName, String monthShortName, int monthNumber,
			int date, String weekDayFullName, String weekDayShortName,
			int hour24, int hour12, int min, int sec, String AM_PM) {
		
		// Only the selected date is used; the separate date and time parts from the picker are
		// ignored.
		setTransactionExecuteDate(dateSelected);
	}

	@Override
	public void onCancel() {}
	
	
	/**
	 * Rebuilds the split shown on step 2. Amounts stored in the handler being edited or duplicated
	 * are reused only while the form still matches that handler; otherwise a null list is passed,
	 * carrying no per-category amounts. A transaction being converted is not a handler, so it
	 * always gives null here.
	 */
	private void setupStep2Data(String amountBruteValue) {
		
				
				String amountCurrency = transactionCurrencyName;
				
				String transactionAmountTextFieldStrpped = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
				
				if (transactionAmountTextFieldStrpped.equals("")){
					transactionAmountTextFieldStrpped = "0";
				}
				
				// An empty field counts as 0, so the comparison below still has a number to work
				// with.
				Double amountNumber = NumberHelper.parseDouble(transactionAmountTextFieldStrpped);
				
				HashMap<String, Object> categoryMoneyDict = new HashMap<String, Object>();
				List<Double>  _categoriesMoneyArray = new ArrayList<Double>();
				
				ScheduledTransactionHandler transaction = transactionHandlerToEdit;
				
				if (transaction == null){
					transaction = transactionHandlerToDuplicate;
				}
				
				double trAmount = 0.0;
				if (transaction != null){
					trAmount = Math.abs(transaction.getAmount());
				}
				
				double textFieldAmount = Math.abs(amountNumber);
				double diff = trAmount - textFieldAmount;
				
				
				// Any one of these gives a null split: an amount differing from the stored one by
				// more than 0.005, a different number of categories, or an account currency other
				// than the form's currency. For example, stored -100 against 100 gives a
				// difference of 0, while 100.01 gives 0.01, which is enough.
				if (Math.abs(diff) > 0.005
						||  (transaction != null && transaction.categoriesAssigments() != null && transaction.categoriesAssigments().size() != categoriesArray.size())
						||  (transaction != null && !transaction.getAccount().getCurrencyName().equals(amountCurrency))){
					_categoriesMoneyArray = null;
				}else if (transaction != null && 
							!categoriesArray.containsAll(transaction.categoriesArray())){
					_categoriesMoneyArray = null;
				}else if (transaction != null){
						// Maps each stored assignment whose category is still selected, keyed by
						// category id as a string, to its stored amount.
						for (CategoryAssigment catAss : transaction.categoriesAssigments()) {
							if (Category.arrayContainsObject(categoriesArray, catAss.getCategory()) != -1){
								String catId = String.format("%s", ""+catAss.getCategory().getId());
								categoryMoneyDict.put(catId, catAss.getAmount());
							}
						}
					
					if (categoryMoneyDict != null){
						for (int i = 0; i < categoriesArray.size(); i++) {
							Category cat = categoriesArray.get(i);
							String catId = String.format("%s",""+cat.getId());
							Double amount = (Double)categoryMoneyDict.get(catId);
							if (amount == null){
								boolean finded = false;
								for (int j = 0; j < _categoriesMoneyArray.size(); j++) {
									
									double m = Double.valueOf(_categoriesMoneyArray.get(j));
									if (m <= -0.02){
										_categoriesMoneyArray.set(j, -(0.01+m));
										_categoriesMoneyArray.add(0.01);
										break;
									}
									if (!finded) {
										_categoriesMoneyArray = null;
										break;
									}
								}
							}else{
								// Amounts are added in the order of categoriesArray as positive
								// values, so stored -60 and -40 for Food and Rent become [60.0,
								// 40.0].
								_categoriesMoneyArray.add(Math.abs(amount));
							}
						}
					}
				}else{
					_categoriesMoneyArray = null;
				}
		
		// Passes the selection, the split (or null), the entered amount and its currency to the
		// split controller.
		categoriesFlatSplitPaymentViewController.setCategories(categoriesArray, _categoriesMoneyArray, amountNumber, amountCurrency);
	}



	@Override
	public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController controller) {
		
		// Takes the controller's categories (with repeats removed) and its split amounts, which
		// are what tapDone then saves.
		categoriesArray.clear();
		categoriesArray.addAll(controller.getCategoriesArray());
		
		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for(Category cat : categoriesArray){
			if(!uniqueTransactionCategories.contains(cat)){
				uniqueTransactionCategories.add(cat);
			}
		}
		
		categoriesArray.clear();
		categoriesArray.addAll(uniqueTransactionCategories);
		
		categoriesMoneyArray.clear();
		categoriesMoneyArray.addAll(controller.getSplitPaymentsArray());
	}


	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		// The only switch registered with this listener is the repeat switch, and
		// valueChangedInView acts on that switch alone.
		valueChangedInView(buttonView);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The split table recomputes its layout after a configuration change, such as a rotation.
		categoriesFlatSplitPaymentViewController.recomputeLayout();
	}
}
