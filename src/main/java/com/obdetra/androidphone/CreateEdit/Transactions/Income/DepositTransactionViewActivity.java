/*
 * Runs a two-step form that creates, edits, duplicates or executes a scheduled income transaction.
 * Step 1 gathers accounts, categories, description, payee, amount, currency with exchange rate,
 * checkbook number, date and images. Picker activities return their choices through
 * onActivityResult, which rewrites the shared lists transactionAccountsArray and
 * transactionCategoriesArray and refreshes the button titles. Three text watchers keep the amount,
 * the rate and the converted amount in step with each other. On done, validateFields runs; with
 * more than one account or category the split-payment step 2 slides in, otherwise tapDone saves
 * through ObdeTraManager and closes the screen, while the inherited isPerformingTask flag blocks
 * repeated taps during pickers and transitions.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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

import com.obdetra.androidphone.CreateEdit.Transactions.EditTransactionWithSplitPayment;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.DateTimePicker;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Accounts.SplitPayment.AccountsSplitPaymentTableViewController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Categories.SplitPayment.CategoriesFlatSplitPaymentTableViewController;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.androidphone.ObjectTables.History.StringHistoryItemsActivity;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.SelectPayeesViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, date-picker listener and listener of both split-payment tables,
 * so every button press and each split edit lands in a method of this class.
 */
public class DepositTransactionViewActivity extends EditTransactionWithSplitPayment implements View.OnClickListener, DateTimePicker.ICustomDateTimeListener, AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener {

	//region - Variables
	private final static int ACTIVITY_RESULT_SELECT_ACCOUNT = 539;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the picker results
	 * apart by them. The currency picker uses the inherited ACTIVITY_RESULT_SELECT_CURRENCY
	 * instead.
	 */
	private final static int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
	private final static int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
	private final static int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
	private final static int ACTIVITY_RESULT_PICK_PAYEE = 543;
	
	private Button accountHelpButton;
	private Button transactionAccountButton;
	private Button transactionCategoriesButton;
	private Button btnAssignCategories;
	private Button btnAttachImages;
	private Button btnDescHistory;
	private Button btnAutoCompleteDescription;
	private Button btnPayee;
	private Button btnAutoCompletePayee;
	private EditText txtCheckbook;
	private RelativeLayout viewCheckbook;
	private RelativeLayout viewExchangeRate;
	private RelativeLayout viewReceiveAmount;
	private Button btnConvertedCurrency;
	private Button btnDate;
	private Button transactionDateButton;
	private Button doneButton;
	private Button doneButtonStep2;
	private Button btnAddImage;
	private ButtonWithPressedStateShadow btnHelpMain;
	private Button transactionCurrencyButton;
	private Button updateCurrencyRate;
	private EditText transactionDescTextField;
	private TextView transactionPayeeTextField;
	private UIThemedTextFieldMultisize transactionAmountTextField;
	private UIThemedTextFieldMultisize transactionConvertRateTextField;
	private UIThemedTextFieldMultisize transactionConvertedAmountTextField;
	private ImageListViewControllerHelper imageListViewController;
	private RelativeLayout accountSplitersFrameView;
	private RelativeLayout categoriesSplitersFrameView;
	private AmountStep2TextListener amountStep2TextListener;
	/**
	 * Amount field of step 2; edits here are copied back to transactionAmountTextField and rebuild
	 * the split tables through AmountStep2TextListener.
	 */
	private UIThemedTextFieldMultisize txtAmountStep2;
	private ScrollView contentScrollViewStep2;
	private ScrollView scrollViewForm;

	/**
	 * Custom numeric keyboard shared by the amount, rate, converted-amount, checkbook and step-2
	 * amount fields and handed to both split tables; tapDoneKeyboard and onBackPressed hide it.
	 */
	private CustomKeyboardManager mCustomKeyboard;


	/**
	 * Root views of the two steps; showStep2ViewAnimated slides between them.
	 */
	private RelativeLayout set1View;
	private RelativeLayout set2View;
	/**
	 * True while step 1 is on screen. showStep2ViewAnimated flips it as soon as a transition
	 * starts, and onResume and onBackPressed read it to decide which step is current.
	 */
	private boolean viewStep1Visible = true;
	/**
	 * Scroll offsets of the step-1 form and the step-2 content, saved when leaving a step and
	 * restored when coming back to it.
	 */
	private int scroll1YPosition = 0;
	private int scroll2YPosition = 0;

	// depositData
	private Budget transactionBudget = null;
	/**
	 * Single account the form is built around: it drives the currency, the checkbook row, the
	 * description history and the payee history. When several accounts are picked it keeps the
	 * last single account that was set.
	 */
	private Account transactionAccount = null;
	/**
	 * Currency the amount is entered in; it may differ from the account's currency, and that
	 * difference is what brings up the exchange-rate rows.
	 */
	private String transactionCurrencyName;
	/**
	 * Amounts per account and per category, parallel to transactionAccountsArray and
	 * transactionCategoriesArray. With several entries they come from the split-table callbacks;
	 * with a single entry tapDone fills them with the whole amount.
	 */
	private List<Double> transactionAccountsMoneyArray = new ArrayList<Double>();
	private List<Double> transactionCategoriesMoneyArray = new ArrayList<Double>();
	/**
	 * Selected accounts and categories. Every path that fills the category list removes duplicates
	 * while keeping the first occurrence.
	 */
	private List<Account> transactionAccountsArray = new ArrayList<Account>();
	private List<Category> transactionCategoriesArray = new ArrayList<Category>();
	private Date transactionDate = null;

	/**
	 * Watchers on the three linked fields: changes to the amount or the rate recompute the
	 * converted amount, and changes to the converted amount recompute the rate.
	 */
	private AmountTextFieldTextListener amountTextFieldTextListener;
	private ExchangeRateTextListener exchangeRateTextListener;
	private ToAmountTextListener toAmountTextListener;

	/**
	 * Currency pair used by updateCurrencyRate: fromCurrencyName is set from a scheduled
	 * transaction or the currency picker, toCurrencyName from the account.
	 */
	private String fromCurrencyName;
	private String toCurrencyName;
	/**
	 * When true, tapDone stores the chosen accounts through setQuickExpenseTransactionAccounts
	 * after saving.
	 */
	private boolean isQuickExpenseTransaction;
	//endregion
	
	// region Inner classes
	private class AmountTextFieldTextListener implements TextWatcher {

		/**
		 * Recomputes the converted amount as amount times rate whenever the amount changes; amount
		 * 100 at rate 1.25 gives 125, formatted for the transaction currency. Nothing is written
		 * unless both stripped values pass isNumber.
		 */
		public void afterTextChanged(Editable s) {
			String transactionAmountTextFieldValue = s.toString();
			transactionAmountTextFieldValue = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextFieldValue);
			String convertAmount = DepositTransactionViewActivity.this.transactionConvertRateTextField.getText().toString();
			convertAmount = NumberFormatHelper.stripNumberFormatFromString(convertAmount);
			String amountStr = transactionAmountTextFieldValue;
			
			if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(convertAmount)) {

				// A blank value that passed the number check is treated as zero, so the product
				// becomes 0 rather than failing to parse.
				if (transactionAmountTextFieldValue.trim().equals("")) transactionAmountTextFieldValue = "0";
				if (convertAmount.trim().equals("")) convertAmount = "0";
		
				double amountNumber = NumberHelper.parseDouble(transactionAmountTextFieldValue);
			    double currencyRateNumber = NumberHelper.parseDouble(convertAmount);
		
		
				double exchanegdValue = amountNumber * currencyRateNumber;
				// Written with setTextWithoudListeners rather than setText, the same way all three
				// watchers write into the other fields.
				DepositTransactionViewActivity.this.transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(exchanegdValue, getTransactionCurrencyName()));
			
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private class ExchangeRateTextListener implements TextWatcher {

		/**
		 * Recomputes the converted amount as amount times rate whenever the rate changes,
		 * formatted with stringFromCurrencyNumber; amount 50 at rate 2 gives 100.
		 */
		public void afterTextChanged(Editable s) {

			String amountStr = DepositTransactionViewActivity.this.transactionAmountTextField.getText().toString();
			amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

			String transactionConvertRateStr = DepositTransactionViewActivity.this.transactionConvertRateTextField.getText().toString();
			transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);
			
			if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr)) {

				if (amountStr.trim().equals("")) amountStr = "0";
				if (transactionConvertRateStr.trim().equals("")) transactionConvertRateStr = "0";
				
		
				double exchangedValue =
				NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
				DepositTransactionViewActivity.this.transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, getTransactionCurrencyName()));
			
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	private class ToAmountTextListener implements TextWatcher {

		/**
		 * Works backwards when the converted amount is typed: rate equals converted amount divided
		 * by amount, written with six decimals. For example 90 received for an amount of 100 gives
		 * a rate of 0.900000.
		 */
		public void afterTextChanged(Editable s) {
			String amountStr = s.toString();
			amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
			String transactionAmountRateStr = DepositTransactionViewActivity.this.transactionAmountTextField.getText().toString();
			transactionAmountRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionAmountRateStr);

			if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionAmountRateStr)) {

			}
			
			// The parsed amount is held as a Double; a null result counts as zero, so the division
			// below is skipped.
			Double amount = NumberHelper.parseDouble(transactionAmountRateStr);
			if (amount == null) amount = 0.0; 
			// No rate can be derived from a zero amount or an empty converted amount, so the rate field is left unchanged.
			if (amount != 0 && DataValidatorHelper.isNumber(amountStr)) {
				double exchangedValue =
				NumberHelper.parseDouble(amountStr) / NumberHelper.parseDouble(transactionAmountRateStr);
				DepositTransactionViewActivity.this.transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatDoubleNumber(exchangedValue, 6));	
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	private class AmountStep2TextListener implements TextWatcher {

		/**
		 * Handles edits of the step-2 amount: zero is ignored, a negative value only highlights
		 * the field, and a positive value is copied to the step-1 amount field and the split
		 * tables are rebuilt from it through setupStep2Data. Any exception, such as a parse
		 * failure, ends the handler with no change.
		 */
		public void afterTextChanged(Editable s) {
			try {
				String amountStr = s.toString();
				double amount = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
				// Zero returns before the negative check, so a zero amount neither highlights the
				// field nor rebuilds the tables.
				if (amount == 0) return;
				
				if (amount <= 0) {
	
					List<View> invalidFieldsArray = new ArrayList<View>();
					invalidFieldsArray.add(DepositTransactionViewActivity.this.txtAmountStep2);
					DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
					return;
				}
				// The raw text, formatting included, is what gets copied, so both amount fields
				// show the same string.
				String amountBruteValue = DepositTransactionViewActivity.this.txtAmountStep2.getText().toString();
				DepositTransactionViewActivity.this.transactionAmountTextField.setTextWithoudListeners(amountBruteValue);
				setupStep2Data(amountBruteValue);
			}
			catch (Exception ex) {
				
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "New Income";
		// requestWindowFeature has to run before any content is set, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_transaction_deposit_activity);

		set1View = (RelativeLayout)findViewById(R.id.set1View);
		set2View = (RelativeLayout)findViewById(R.id.set2View);
		
		doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		
		scrollViewForm = (ScrollView)findViewById(R.id.scrollViewForm);
		// Both step scroll views get the swipe-to-go-back gesture: step 1 here, step 2 further
		// down.
		OnSwipeTouchListener.setSwipeToGoBackGesture(scrollViewForm, this);

		transactionAccountButton = (Button)findViewById(R.id.transactionAccountButton);
		transactionAccountButton.setOnClickListener(this);
		
		accountHelpButton = (Button)findViewById(R.id.accountHelpButton);
		accountHelpButton.setOnClickListener(this);
		
		transactionCategoriesButton = (Button)findViewById(R.id.transactionCategoriesButton);
		transactionCategoriesButton.setOnClickListener(this);
		
		btnAssignCategories = (Button)findViewById(R.id.btnAssignCategories);
		btnAssignCategories.setOnClickListener(this);
		
		transactionDescTextField = (EditText) findViewById(R.id.transactionDescTextField);
		// readonly
		transactionDescTextField.setInputType(InputType.TYPE_NULL);
		// With input type TYPE_NULL and no cursor, the description is set only from code, mainly
		// from the description picker opened by tapDescHistory.
		transactionDescTextField.setCursorVisible(false);
		
		btnDescHistory = (Button)findViewById(R.id.btnDescHistory);
		btnDescHistory.setOnClickListener(this);
		
		btnAutoCompleteDescription = (Button)findViewById(R.id.btnAutoCompleteDescription);
		btnAutoCompleteDescription.setOnClickListener(this);

		transactionPayeeTextField = (TextView) findViewById(R.id.transactionPayeeTextField);

		
		btnPayee = (Button)findViewById(R.id.btnPayee);
		btnPayee.setOnClickListener(this);
		
		btnAutoCompletePayee = (Button)findViewById(R.id.btnAutoCompletePayee);
		btnAutoCompletePayee.setOnClickListener(this);
		
		viewCheckbook = (RelativeLayout)findViewById(R.id.viewCheckbook);
		txtCheckbook = (EditText)findViewById(R.id.txtCheckbook);
		
		// Only one keyboard shows at a time: gaining focus opens the system keyboard and hides the
		// custom numpad, losing focus hides the system keyboard. mCustomKeyboard is assigned a few
		// lines below, before any focus event can arrive.
		txtCheckbook.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(txtCheckbook.getWindowToken(), 0);
				} else {
					imm.showSoftInput(txtCheckbook, 0);
					mCustomKeyboard.hideCustomKeyboard();
				}
			}
		});

		// Created before any field is registered with it, since each registerEditText call below
		// needs this instance.
		mCustomKeyboard = new CustomKeyboardManager(DepositTransactionViewActivity.this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);

		
		viewExchangeRate = (RelativeLayout)findViewById(R.id.viewExchangeRate);

		transactionAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionAmountTextField);

		amountTextFieldTextListener = new AmountTextFieldTextListener();
		this.transactionAmountTextField.addTextChangedListener(amountTextFieldTextListener);
		mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2, false);
		
		transactionCurrencyButton = (Button)findViewById(R.id.transactionCurrencyButton);
		transactionCurrencyButton.setOnClickListener(this);
		
		viewReceiveAmount = (RelativeLayout)findViewById(R.id.viewReceiveAmount);

		transactionConvertRateTextField = (UIThemedTextFieldMultisize)findViewById(R.id.transactionConvertRateTextField);
		exchangeRateTextListener = new ExchangeRateTextListener();
		this.transactionConvertRateTextField.addTextChangedListener(exchangeRateTextListener);
		mCustomKeyboard.registerEditText(transactionConvertRateTextField, 2, true, false, 6, false);

		updateCurrencyRate = (Button)findViewById(R.id.updateCurrencyRate);
		updateCurrencyRate.setOnClickListener(this);
		
		toAmountTextListener = new ToAmountTextListener();
		this.transactionConvertedAmountTextField  = (UIThemedTextFieldMultisize) findViewById(R.id.transactionConvertedAmountTextField);
		this.transactionConvertedAmountTextField.addTextChangedListener(toAmountTextListener);
		
		btnConvertedCurrency = (Button)findViewById(R.id.btnConvertedCurrency);
		btnConvertedCurrency.setOnClickListener(this);

		mCustomKeyboard.registerEditText(transactionConvertedAmountTextField, 2, true, false, 2, false);
		mCustomKeyboard.registerEditText(txtCheckbook, 1, false, false, 0, true);

		btnDate = (Button)findViewById(R.id.btnDateWithPlusSign);
		btnDate.setOnClickListener(this);
		
		transactionDateButton = (Button)findViewById(R.id.transactionDateButton);
		transactionDateButton.setOnClickListener(this);

		// Image helper bound to this activity; its pick, camera, crop and display results come
		// back to onActivityResult under the helper's own request codes.
		imageListViewController = new ImageListViewControllerHelper(DepositTransactionViewActivity.this);
		
		btnAttachImages = (Button)findViewById(R.id.btnAttachImages);
		btnAttachImages.setOnClickListener(this);
		
		btnAddImage = (Button)findViewById(R.id.btnAddImage);
		btnAddImage.setOnClickListener(this);
		
		btnHelpMain = (ButtonWithPressedStateShadow)findViewById(R.id.btnHelpMain);
		btnHelpMain.setOnClickListener(this);
		
		Typeface fontLight = Typeface.SANS_SERIF;
		btnHelpMain.setTypeface(fontLight);
		
		// Before any account is known the amount uses the user's default currency. With
		// transactionAccount still null, the setter's call to updateAmountConvertSection only sets
		// the currency of the amount field.
		setTransactionCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());

		// No account yet, so showCheckbook is false and the checkbook, rate and received-amount
		// rows are all hidden.
		hideAmountConvertSection();

		setTransactionDate(new Date()); // atm current date

		contentScrollViewStep2 = (ScrollView)findViewById(R.id.contentScrollViewStep2);
		OnSwipeTouchListener.setSwipeToGoBackGesture(contentScrollViewStep2, this);
		
		// action - step 2 view
		txtAmountStep2 = (UIThemedTextFieldMultisize) findViewById(R.id.txtAmountStep2); 
		amountStep2TextListener = new AmountStep2TextListener();
		txtAmountStep2.addTextChangedListener(amountStep2TextListener);
		
		mCustomKeyboard.registerEditText(txtAmountStep2, 2, true, false, 2, false);

		

		// split payments
		accountSplitersFrameView = (RelativeLayout)findViewById(R.id.accountSplittersFrameView);
		// The split tables are inherited fields; this activity listens to their changes and lends
		// them the same custom keyboard.
		accountsSplitPaymentViewController = (AccountsSplitPaymentTableViewController)findViewById(R.id.accountsSplitPaymentViewController);
		accountsSplitPaymentViewController.setOnAccountsSplitPaymentTableViewControllerListener(this);
		accountsSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);

		categoriesSplitersFrameView = (RelativeLayout)findViewById(R.id.categoriesSplittersFrameView);
		categoriesFlatSplitPaymentViewController = (CategoriesFlatSplitPaymentTableViewController)findViewById(R.id.categoriesFlatSplitPaymentViewController);
		categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
		categoriesFlatSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);

		((TextView)findViewById(R.id.lblTitle)).setText(R.string.LBL_INCOME_TITLE);
		((TextView)findViewById(R.id.lblTitleStep2)).setText(R.string.LBL_INCOME_TITLE);
		doneButtonStep2 = (Button)findViewById(R.id.doneButtonStep2);
		doneButtonStep2.setOnClickListener(this);

		// Launch extras are applied in this order and a later one overrides an earlier one:
		// transactionAccountId wins over transactionAccount, and an edit, duplicate or scheduled
		// transaction replaces the account with its own.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("transactionAccount")) {
				setTransactionAccount((Account)extras.getSerializable("transactionAccount"));
			}
			if (extras.containsKey("transactionAccountId")) {
				setTransactionAccount(ObdeTraManager.sharedManager().getAccountById(extras.getLong("transactionAccountId")));
			}

			if (extras.containsKey("transactionBudget")) {
				this.setTransactionBudget((Budget)extras.getSerializable("transactionBudget"));
			}
			if (extras.containsKey("isEditMode")) {
				this.isEditMode =  extras.getBoolean("isEditMode", false);
			}

			if (extras.containsKey("transactionToEdit")) {
				Transaction tr = (Transaction)extras.getSerializable("transactionToEdit");
				setTransactionToEdit(tr);
			}
			if (extras.containsKey("transactionToDuplicate")) {
				this.setTransactionToDuplicate((Transaction)extras.getSerializable("transactionToDuplicate"));
			}
			if (extras.containsKey("scheduledTransactionToExecute")) {
				ScheduledTransactionHandler to = (ScheduledTransactionHandler)extras.getSerializable("scheduledTransactionToExecute");
				setScheduledTransactionToExecute(to);
			}
		}

	}

	@Override
	public void onResume() {
		// A resume on step 1 shows step 1 and hides step 2, for example after returning from a
		// picker. A resume on step 2 keeps step 2.
		super.onResume();

		if (viewStep1Visible) {
			set1View.setVisibility(View.VISIBLE);
			set2View.setVisibility(View.GONE);
		}

		// Image count label: the singular string for exactly one image, the plural string for
		// every other count, zero included.
		if (imageListViewController != null) {
			if (imageListViewController.getImageObjectsArray().size()==1) {
				btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),imageListViewController.getImageObjectsArray().size()));
			} else {
				btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES),imageListViewController.getImageObjectsArray().size()));
			}
		} else {
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES),imageListViewController.getImageObjectsArray().size()));
		}
	}
	
	/**
	 * Makes the account the only selected account, or clears the selection on null, then refreshes
	 * the account title and switches the entry currency to the account's currency, or to the
	 * default currency when there is no account. toCurrencyName follows the account but stays
	 * unchanged on null.
	 */
	private void setTransactionAccount(Account account) {
		this.transactionAccount = account;
		this.transactionAccountsArray.clear();
		if (account != null) {
			this.transactionAccountsArray.add(account);
		}
		updateAccountsButtonTitle();
		User me = ObdeTraManager.sharedManager().getUser();
		setTransactionCurrencyName((account != null) ? account.getCurrencyName() : me.getAppSettings().getDefaultCurrency());
		if (account != null) {
			toCurrencyName = account.getCurrencyName();
		}
	}
	
	/**
	 * Keeps the date field and the date button text in step; every date change goes through here.
	 */
	private void setTransactionDate(Date date) {
		transactionDate = date; 
		transactionDateButton.setText(DateHelper.stringValue(date));
	}
	
	/**
	 * When a new transaction is opened from a budget that monitors exactly one category
	 * assignment, that category is preselected. In edit mode, or with any other number of
	 * monitored assignments, the selection is left alone.
	 */
	private void setTransactionBudget(Budget budget) {
		transactionBudget = budget; 
		
		if ((isEditMode == false) && (transactionBudget.categoriesAssigmentsToMonitor().size() == 1)) {
			transactionCategoriesArray.clear();
			CategoryAssigment catAss = null;
			if (transactionBudget.categoriesAssigmentsToMonitor().size() > 0) {
				catAss = transactionBudget.categoriesAssigmentsToMonitor().get(0); 
			}
			transactionCategoriesArray.add(catAss.getCategory());

			List<Category> uniqueTransactionCategories = new ArrayList<Category>();
			for (Category cat : transactionCategoriesArray) {
				if (!uniqueTransactionCategories.contains(cat)) {
					uniqueTransactionCategories.add(cat);
				}
			}

			transactionCategoriesArray.clear();
			transactionCategoriesArray.addAll(uniqueTransactionCategories);
			
			updateCategoriesButtonTitle();
		}
	}
	
	/**
	 * Every currency change goes through here, so the exchange-rate rows are re-evaluated against
	 * the account's currency each time.
	 */
	private void setTransactionCurrencyName(String aTransactionCurrencyName) {
		transactionCurrencyName = aTransactionCurrencyName;
		transactionCurrencyButton.setText(aTransactionCurrencyName);
		updateAmountConvertSection();
	}
	
	/**
	 * Fills step 1 from an existing transaction. setTransactionAccount runs first because the
	 * amount below is formatted with the currency it sets and the checkbook test reads
	 * transactionAccount.
	 */
	private void setTransactionToEdit(Transaction transaction) {
		transactionToEdit = transaction;
		setTransactionAccount(transaction.getAccount());

		// A checkbook number is shown only for a non-cash account with the checkbook register
		// enabled, and only when the stored number is at least 1.
		if (!transactionAccount.getAccountType().equals("CashAccount")) {
			 if (transactionAccount.getEnableCheckbookRegister() == true) {
				 if ((transactionToEdit.getCheckbookNumber() != null) && (transactionToEdit.getCheckbookNumber() >= 1)) {
					 txtCheckbook.setText(String.format("%d", transactionToEdit.getCheckbookNumber()));
				 }
			 }
		}

		if (transaction.getDesc() != null) {
			this.transactionDescTextField.setText(transaction.getDesc());
		}
		if (transaction.getPayee() != null) {
			this.transactionPayeeTextField.setText(transaction.getPayee().getName());
		}
		
		
		this.transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), this.transactionCurrencyName));
		
		setTransactionDate(transaction.getDate());

		// The edited transaction's images replace any the helper already held.
		this.imageListViewController.removeAllImages();
		this.imageListViewController.addImagesFromArray(transaction.imagesArray());
		if (imageListViewController.getImageObjectsArray().size() <= 0) {
			hideImagesSection();
		} else {
			showImagesSection();
		}

		// Same singular/plural label rule as in onResume, counted from the transaction's own
		// images.
		if(transaction.imagesArray().size()==1) {
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),transaction.imagesArray().size()));
		} else {
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES),transaction.imagesArray().size()));
		}

		// toCurrencyName is pinned to the account currency, the target side later used by
		// updateCurrencyRate.
		setTransactionCurrencyName(transaction.getAccount().getCurrencyName());
		toCurrencyName = this.transactionCurrencyName;

		transactionCategoriesArray.clear();
		// Category amounts are copied as stored, before the category list is reduced to unique
		// entries.
		transactionCategoriesArray.addAll(transaction.categoriesArray());
		transactionCategoriesMoneyArray.clear();
		transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());

		// Duplicate removal that keeps first-seen order and compares with equals through contains:
		// [Food, Rent, Food] becomes [Food, Rent]. The same loop appears wherever the category
		// list is filled.
		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for (Category cat : transactionCategoriesArray) {
			if (!uniqueTransactionCategories.contains(cat)) {
				uniqueTransactionCategories.add(cat);
			}
		}

		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(uniqueTransactionCategories);
		updateCategoriesButtonTitle();
	}
	
	/**
	 * Fills step 1 from a transaction being copied, the same way setTransactionToEdit does, except
	 * for the date rule and for images, which are added one by one through addImage.
	 */
	private void setTransactionToDuplicate(Transaction transaction) {
		transactionToDuplicate = transaction;
		setTransactionAccount(transaction.getAccount());

		if (!transactionAccount.getAccountType().equals("CashAccount")) {
			 if (transactionAccount.getEnableCheckbookRegister() == true) {
				if ((transactionToDuplicate.getCheckbookNumber() != null) && (transactionToDuplicate.getCheckbookNumber() >= 1)) {
					 txtCheckbook.setText(String.format("%d", transactionToDuplicate.getCheckbookNumber()));
				 }
			 }
		}

		if (transaction.getDesc() != null) {
			this.transactionDescTextField.setText(transaction.getDesc());
		}
		if (transaction.getPayee() != null) {
			this.transactionPayeeTextField.setText(transaction.getPayee().getName());
		}
		
		
		this.transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), this.transactionCurrencyName));
		
		// A duplicate gets the current date when its account was active within the last ten days;
		// otherwise it keeps the original date.
		if (ObdeTraManager.sharedManager().isAccountActiveForTheLast10Days(transaction.getAccount()) == true) {
			setTransactionDate(new Date());
		} else {
			setTransactionDate(transaction.getDate());
		}
		
		imageListViewController.removeAllImages();
		for (Bitmap image : transaction.imagesArray()) {
			this.imageListViewController.addImage(image, false);
		}
		if (imageListViewController.getImageObjectsArray().size() <= 0) {
			hideImagesSection();
		} else {
			showImagesSection();
		}

		if(transaction.imagesArray().size()==1) {
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),transaction.imagesArray().size()));
		} else {
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES),transaction.imagesArray().size()));
		}

		setTransactionCurrencyName(transaction.getAccount().getCurrencyName());
		toCurrencyName = this.transactionCurrencyName;
		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(transaction.categoriesArray());
		transactionCategoriesMoneyArray.clear();
		transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());

		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for (Category cat : transactionCategoriesArray) {
			if (!uniqueTransactionCategories.contains(cat)) {
				uniqueTransactionCategories.add(cat);
			}
		}

		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(uniqueTransactionCategories);
		updateCategoriesButtonTitle();
	}
	
	/**
	 * Fills step 1 from a scheduled transaction about to be executed. The account is looked up by
	 * id, and the scheduled currency then becomes both the entry currency and fromCurrencyName, so
	 * the rate rows appear when it differs from the account's currency.
	 */
	public void setScheduledTransactionToExecute(ScheduledTransactionHandler transactionHandler) {
		scheduledTransactionToExecute = transactionHandler;
		
		{
			ScheduledTransactionHandler scheduledTransaction = transactionHandler;
			
			this.setTransactionAccount(ObdeTraManager.sharedManager().getAccountById(scheduledTransaction.getAccountId()));
			toCurrencyName = ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()).getCurrencyName();

			transactionDescTextField.setText(scheduledTransaction.getDesc());

			Payee payee = scheduledTransaction.getPayee();
			if (payee != null) {
				transactionPayeeTextField.setText(payee.getName());
			}

			// An amount whose absolute value is at most 0.00001 counts as zero and leaves the
			// amount field untouched.
			if (Math.abs(scheduledTransaction.getAmount()) > 0.00001) {
				this.transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(scheduledTransaction.getAmount(), this.transactionCurrencyName));
			}

			// This runs after the amount was formatted, so the amount text uses the account's
			// currency set by setTransactionAccount above.
			setTransactionCurrencyName(scheduledTransaction.getCurrencyName());
			fromCurrencyName = this.transactionCurrencyName;
			updateAmountConvertSection();
			// No images are carried over from the schedule; the helper is only emptied.
			this.imageListViewController.removeAllImages();

			transactionCategoriesArray.clear();
			transactionCategoriesArray.addAll(scheduledTransaction.categoriesArray());

			transactionCategoriesMoneyArray.clear();
			transactionCategoriesMoneyArray.addAll(scheduledTransaction.categoriesMoneyArray());

			List<Category> uniqueTransactionCategories = new ArrayList<Category>();
			for (Category cat : transactionCategoriesArray) {
				if (!uniqueTransactionCategories.contains(cat)) {
					uniqueTransactionCategories.add(cat);
				}
			}

			transactionCategoriesArray.clear();
			transactionCategoriesArray.addAll(uniqueTransactionCategories);
			
			updateCategoriesButtonTitle();

			// A one-time schedule uses its execute date; a repeating one uses the first occurrence
			// still waiting to run.
			if (transactionHandler.getIsRepeatable() == false) {
				setTransactionDate(transactionHandler.getExecuteDate());
			} else {
				setTransactionDate(transactionHandler.firstWaitingExecuteDate());
			}
		}
	}
	
	private String getTransactionCurrencyName() {
		return transactionCurrencyName;
	}
	
	private Account getTransactionAccount() {
		return transactionAccount;
	}

	/**
	 * The title is built from all selected accounts; grey130 marks the BTN_NONE placeholder and
	 * grey85 a real selection. The done button style is refreshed too, since it depends on the
	 * account count.
	 */
	private void updateAccountsButtonTitle() {
		String accountsTitle = StringsHelper.buttonExTitleFromAccountsArray(transactionAccountsArray);
		transactionAccountButton.setText(accountsTitle);
		if(transactionAccountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
			transactionAccountButton.setTextColor(getResources().getColor(R.color.color_grey130));
		} else {
			transactionAccountButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
		updateDoneButton();
	}
	
	/**
	 * Uses the forward background when more than one account or category is selected, the same
	 * test tapDoneStep1 uses to open step 2, and the done background otherwise.
	 */
	private void updateDoneButton() {
		if (transactionCategoriesArray.size() > 1 || transactionAccountsArray.size() > 1) {
			doneButton.setBackgroundResource(R.drawable.bgd_btn_forward_button);
		} else if (transactionCategoriesArray.size() <= 1 && transactionAccountsArray.size() <= 1) {
			doneButton.setBackgroundResource(R.drawable.bgd_btn_done_button);
		}
	}

	/**
	 * Shows the rate and received-amount rows only when exactly one account is selected and its
	 * currency differs from the entry currency. It then writes a fresh rate, the result of
	 * converting 1.0 between the account's currency and the entry currency, and recomputes the
	 * converted amount. With no account, only the amount field's currency changes.
	 */
	private void updateAmountConvertSection() {
		boolean differentCurrency = !isAccountsCurrencyTheSameAs(transactionCurrencyName);
		differentCurrency = differentCurrency && transactionAccountsArray.size() == 1;
		transactionAmountTextField.setCurrency(transactionCurrencyName);
		if (getTransactionAccount() != null) {
			transactionConvertedAmountTextField.setCurrency(transactionAccount.getCurrencyName());
			
			if (differentCurrency==true) {
				Double conversionRate = CurrencyConverter.convertCurrency(transactionAccount.getCurrencyName(), transactionCurrencyName, 1.0);
								
				btnConvertedCurrency.setText(transactionAccount.getCurrencyName());
				// A missing or zero rate is written as a formatted 0, which then makes the
				// converted amount 0 as well.
				if (conversionRate == null || conversionRate == 0) {
					transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(0));
				} else {
					transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatNumber(conversionRate, 6));
				}
				// The rate was written without listeners, so the converted amount is recomputed
				// here by direct call.
				exchangeRateTextFieldChange();
				showAmountConvertSection();
			} else {

				 hideAmountConvertSection();
			 }
		}
	}

	/**
	 * True when every selected account uses the currency in transactionCurrencyName, and true for
	 * an empty selection. The comparison reads the field, which is also the value every caller
	 * passes as the argument.
	 */
	private boolean isAccountsCurrencyTheSameAs(String currencyName) {
		boolean differentCurrency = false;
		for (Account account : transactionAccountsArray) {
			if (!account.getCurrencyName().equals(transactionCurrencyName)) {
				differentCurrency = true;
				break;
			}
		}
		return !differentCurrency;
	}

	/**
	 * Same computation as ExchangeRateTextListener, converted amount equals amount times rate, for
	 * callers that changed the rate without firing listeners.
	 */
	private void exchangeRateTextFieldChange() {
		String amountStr = transactionAmountTextField.getText().toString();
		amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
		
		String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
		transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);
		
		if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr)) {

			if (amountStr.trim().equals("")) amountStr = "0";
			if (transactionConvertRateStr.trim().equals("")) transactionConvertRateStr = "0";
			
	
			double exchangedValue =
			NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
			transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, getTransactionCurrencyName()));
		
		}
	    
	}

	private void hideImagesSection() {
		
	}


	private void showImagesSection() {
		
	}

	/**
	 * The checkbook row applies only with exactly one selected account whose type is known, is not
	 * CashAccount and has the checkbook register enabled; an empty or multiple selection gives
	 * false.
	 */
	private boolean showCheckbook() {
		boolean showCheckbook = false;
		if ( (this.transactionAccountsArray.size() == 1)
				&& (this.transactionAccount != null)
				&& (this.transactionAccount.getAccountType() != null)
				&& !this.transactionAccount.getAccountType().equals("CashAccount")
				&& (transactionAccount.getEnableCheckbookRegister() == true)) {
			showCheckbook = true;
		}
		return showCheckbook;
	}

	/**
	 * Shows the rate and received-amount rows and sets the checkbook row from showCheckbook; when
	 * editing, a stored checkbook number above 0 is written back into the field.
	 */
	private void showAmountConvertSection() {
		if (showCheckbook() == false) {
			viewCheckbook.setVisibility(View.GONE);
		} else {
			viewCheckbook.setVisibility(View.VISIBLE);
			if ((transactionToEdit != null) && (transactionToEdit.getCheckbookNumber() > 0)) {
				txtCheckbook.setText("" + transactionToEdit.getCheckbookNumber());
			}
		}
		viewExchangeRate.setVisibility(View.VISIBLE);
		viewReceiveAmount.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the conversion rows when the checkbook does not apply; when it does, the checkbook row
	 * is shown and prefilled from the edited transaction as in showAmountConvertSection.
	 */
	private void hideAmountConvertSection() {
		
		if (showCheckbook() == false) {
			viewCheckbook.setVisibility(View.GONE);
			viewExchangeRate.setVisibility(View.GONE);
			viewReceiveAmount.setVisibility(View.GONE);
		} else {
			viewCheckbook.setVisibility(View.VISIBLE);
			if ((transactionToEdit != null) && (transactionToEdit.getCheckbookNumber() > 0)) {
				txtCheckbook.setText("" + transactionToEdit.getCheckbookNumber());
			}
		
		}

	}
	
	/**
	 * Same colour rule as the accounts title, with the category titles built from the selected
	 * child categories; the done button is refreshed because it depends on the category count.
	 */
	private void updateCategoriesButtonTitle() {
		String result = StringsHelper.buttonExTitleFromChildCategoriesArray(transactionCategoriesArray, 2);
		transactionCategoriesButton.setText(result);
		if(transactionCategoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
			transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
		} else {
			transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));
		}
		updateDoneButton();
	}
	
	/**
	 * Handles the refresh-rate button: the rate comes from CurrencyConverter for 1.0 between
	 * toCurrencyName and fromCurrencyName, a zero result is written as a formatted 0, and the
	 * converted amount is recomputed before the conversion rows are shown.
	 */
	private void updateCurrencyRate() {
		double conversionRate = CurrencyConverter.convertCurrency(toCurrencyName, fromCurrencyName, 1.0);
		if (conversionRate != 0) {
			transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatNumber(conversionRate, 6));
		} else {
			transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(0));
		}
		exchangeRateTextFieldChange();
		showAmountConvertSection();
	}
	
	// region onClick
	public void onClick(View v) {
        // Dispatches by view identity; paired buttons, such as the categories button and
        // btnAssignCategories, share one action.
        if (v == transactionAccountButton) {
        	tapAccountButton();
        }
        else if (v == accountHelpButton) {
        	tapAccountHelpButton();
        }
        else if (v == transactionCategoriesButton || v == btnAssignCategories) {
        	tapAssignCategories();
        }
        else if (v == btnDescHistory || v == btnAutoCompleteDescription) {
        	tapDescHistory();
        }
        else if (v == btnPayee || v == btnAutoCompletePayee) {
        	tapPayee();
        }
        else if (v == transactionCurrencyButton) {
        	tapCurrency();
        }
        else if (v == btnDate || v == transactionDateButton) {
        	tapDate();
        }
        else if (v == updateCurrencyRate) {
        	updateCurrencyRate();
        }
        else if (v == btnAttachImages) {
        	tapSeeImagesGallery();
        }
        else if (v == btnAddImage) {
        	tapAddImage();
        }
        else if (v == btnHelpMain) {
        	tapTitleHelpButton();
        }
        else if (v == doneButton) {
        	tapDoneStep1();
        }
        else if (v == doneButtonStep2) {
        	tapDoneStep2();
        }
    }
	
	@Override
	protected void tapAccountButton() {
    	tapDoneKeyboard();
		if (scheduledTransactionToExecute != null) {
			Intent i = new Intent(DepositTransactionViewActivity.this, SelectAccountsActivity.class);
			i.putExtra("selectedAccount",transactionAccountButton.getText().toString());
			i.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
			startActivityForResult(i, ACTIVITY_RESULT_SELECT_ACCOUNT);
		} else {
			// putExtra has no overload for the declared List type, so the selection is copied into
			// an ArrayList, which is Serializable; the picker's answer replaces the selection in
			// onActivityResult.
			ArrayList<Account> checkedAccountsArray = new ArrayList<Account>();
	    	checkedAccountsArray.addAll(transactionAccountsArray);
	    	
			Intent i = new Intent(DepositTransactionViewActivity.this, CheckAccountsActivity.class);
			if (transactionBudget != null) {
				ArrayList<Account> accountsArray = new ArrayList<Account>();
				accountsArray.addAll(transactionBudget.accountsToMonitor());
				i.putExtra("accounts", accountsArray);
			}
			i.putExtra("checkedAccountsArray", checkedAccountsArray);
			startActivityForResult(i, ACTIVITY_RESULT_PICK_ACCOUNTS);
		}
    }    
	
	private void tapAccountHelpButton() {
    	tapDoneKeyboard();
		Intent intent = new Intent(DepositTransactionViewActivity.this,PopoverHelpTextActivity.class);
		intent.putExtra("helpText",getResources().getString(R.string.ALERT_ACCOUNT_WITHDRAW_HELP));
		startActivity(intent);
	}

	@Override
	protected void tapAssignCategories() {
		// isPerformingTask stays set while the category picker is open and is cleared in
		// onActivityResult for either result code, so a second tap cannot open another picker
		// meanwhile.
		if(!isPerformingTask) {
			isPerformingTask= true;
	    	
	    	tapDoneKeyboard();

	    	ArrayList<Category> arrayCategoriesToBeSent = new ArrayList<Category>();
	    	arrayCategoriesToBeSent.addAll(transactionCategoriesArray);

	    	Bundle b = new Bundle();
	    	b.putInt("categoryTypeMask", 2);
	    	b.putBoolean("isParentCategoriesSelectable", false);
	    	b.putBoolean("multiselect", true);
	    	b.putSerializable("checkCategories", arrayCategoriesToBeSent);

	    	// With a budget only its monitored categories are offered: deleted ones are removed
	    	// and every ancestor of each monitored category is added once, so the parents needed
	    	// for the tree are present.
	    	if (transactionBudget != null) {
	    		b.putBoolean("isParentCategoriesSelectable", false);

	    		ArrayList<Category> categoriesArray = new ArrayList<Category>();
	    		categoriesArray.addAll(transactionBudget.categoriesToMonitor());
	    		
	    		// i tracks the current category's position in categoriesArray, which starts as a
	    		// copy in the same order; ancestors are only appended at the end, so removing at i
	    		// hits the current entry. For [A deleted, B] with B's parent P: A is removed at 0
	    		// and i goes to -1 then 0, B stays at 0 and P is appended, giving [B, P].
	    		int i = 0;
	    		for (Category cat : transactionBudget.categoriesToMonitor()) {
	    			if (cat.getDeleted()) {
	    				categoriesArray.remove(i);
	    				// later entries moved down by one
	    				i--;
	    			}
	    			Category catToInclude = cat;
	    			// Climbs the parent chain: for C under P under G it adds P, then G, and stops
	    			// when the category reached has no parent. Category.arrayContainsObject
	    			// returning -1 means the ancestor is not in the list yet.
	    			do {
	    				catToInclude = catToInclude.getParentCategory();
	    				if ( (catToInclude != null) && Category.arrayContainsObject(categoriesArray, catToInclude) == -1)
	    					categoriesArray.add(catToInclude);
	    			} while ( (catToInclude != null) && (catToInclude.getParentCategory() != null));

	    			i++;
	    		}
	    		b.putSerializable("showOnlyCategories", categoriesArray);
	    	} else {
	    		// Without a budget no restriction list is sent; the current selection goes along
	    		// as forcedCategoriesToShow instead.
	    		ArrayList<Category> transactionCategoriesArrayToBeSent = new ArrayList<Category>();
	    		transactionCategoriesArrayToBeSent.addAll(transactionCategoriesArray);
	    		b.putSerializable("forcedCategoriesToShow", transactionCategoriesArrayToBeSent);
	    	}
	    	Intent intent = new Intent(DepositTransactionViewActivity.this,SelectCategoriesFlatActivity.class);
			intent.putExtras(b);
	    	startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
		}
	}
	
	/**
	 * Opens the description picker with the account's recently used deposit descriptions, an empty
	 * list when no account is set, filtered by the current description text. The result comes back
	 * in onActivityResult as either a history item or a newValue string.
	 */
	private void tapDescHistory() {
    	tapDoneKeyboard();
		Bundle b = new Bundle();
		List<StringHistoryItem> stringItemsArray = new ArrayList<StringHistoryItem>();
		if (transactionAccount != null) {
			stringItemsArray.addAll(transactionAccount.lastUsedDepositDescsArray());
		}
		ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>(); 
		historyItems.addAll(stringItemsArray); 
		b.putSerializable("historyItems", historyItems);
		b.putBoolean("typeInDescTypeFeature", true);

		b.putString("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));
		String filterString = transactionDescTextField.getText().toString();
		b.putString("filterString", filterString);
		Intent intent = new Intent(DepositTransactionViewActivity.this,StringHistoryItemsActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_DESC_HISTORY);
	}
	
	/**
	 * Opens the payee picker filtered by the current payee text; its answer, a Payee or a typed
	 * newValue, is applied in onActivityResult, where a picked payee can also fill the description
	 * and categories from history.
	 */
	private void tapPayee() {
    	tapDoneKeyboard();
		Bundle b = new Bundle();

		b.putString("lblTitle", getResources().getString(R.string.BTN_PAYEE));
		b.putBoolean("typeInPayeeTypeFeature", true);
		b.putBoolean("autoFetchSortedArray", true);
		
		String filterString = transactionPayeeTextField.getText().toString();
		b.putString("filterString", filterString);
		Intent intent = new Intent(DepositTransactionViewActivity.this,SelectPayeesViewActivity.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_PAYEE);
	}
	
	/**
	 * Offers the currency list starting at the button's current text; the chosen name becomes the
	 * entry currency and fromCurrencyName in onActivityResult.
	 */
	private void tapCurrency() {
		tapDoneKeyboard();
		Bundle b = new Bundle();
		b.putBoolean("showManageCurrenciesButton", true);
		b.putString("currentCurrency", transactionCurrencyButton.getText().toString());
		b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
		
		Intent intent = new Intent(DepositTransactionViewActivity.this, CurrencyTableViewController.class);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
	}

	/**
	 * The picker opens on the transaction's date and time when one is set, otherwise on the
	 * current date and time; hour and minute are read from the same Calendar after setTime, so
	 * they follow the transaction too.
	 */
	private void tapDate() {
		tapDoneKeyboard();
		Calendar c = Calendar.getInstance(); 
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		if (transactionDate != null) {
			c.setTime(transactionDate);
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}
		DateTimePicker dateTimePicker = new DateTimePicker(DepositTransactionViewActivity.this, this);
		dateTimePicker.setBtnSetDateText(getResources().getString(R.string.BTN_DATE));
		dateTimePicker.setBtnSetTimeText(getResources().getString(R.string.BTN_TIME));
		dateTimePicker.setBtnSetText(getResources().getString(R.string.BTN_DONE));
		dateTimePicker.setBtnCancelText(getResources().getString(R.string.BTN_CANCEL));
		dateTimePicker.set24HourFormat(true);
		dateTimePicker.setDate(mYear, mMonth, mDay);
		dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		dateTimePicker.showDialog();
	}

	/**
	 * Only the combined Date is used; the split-out fields are ignored.
	 */
	public void onSet(Calendar calendarSelected, Date dateSelected, int year, 
			String monthFullName, String monthShortName, int monthNumber, int date, String weekDayFullName, 
			String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM) {
		setTransactionDate(dateSelected);
	}

	/**
	 * Cancelling leaves transactionDate unchanged.
	 */
	public void onCancel() {
		
	}
	
	/**
	 * With images present the gallery is shown; with none, the tap goes straight to adding an
	 * image.
	 */
	private void tapSeeImagesGallery() {
    	if (imageListViewController != null) {
    		if (imageListViewController.getImageObjectsArray().size() > 0) {
    			tapDoneKeyboard();
    			imageListViewController.displayImages();
    		}
    		else {
    			tapAddImage();
    		}
    	} else {
			tapAddImage();
    	}
    }

	private void tapAddImage() {
		imageListViewController.pickImageFromOptions();
    }
	
	private void tapTitleHelpButton() {
		tapDoneKeyboard();
    	Intent intent = new Intent(DepositTransactionViewActivity.this,PopoverHelpDynamicTextActivity.class);
    	intent.putExtra("helpText",getResources().getString(R.string.TEXT_DEPOSIT_TRANSACTION_HELP));
    	startActivity(intent);
    }

	/**
	 * Calls the superclass onBackPressed directly, skipping this class's override, so saving
	 * closes the screen even from step 2 or with the custom keyboard open, and without calling
	 * clearEverything on the images.
	 */
	private void dismiss() {
		super.onBackPressed();
	}
	
	/**
	 * Done button of step 1. After validation, more than one account or category opens step 2 with
	 * the split tables; a valid single selection saves at once through tapDone(0); invalid input
	 * is highlighted and the busy flag is released.
	 */
	private void tapDoneStep1() {
		if (!isPerformingTask) {
			isPerformingTask = true;
			// show next step
        	tapDoneKeyboard();
        	scrollViewForm.scrollTo(0, 0);
        	
        	// An empty description with categories chosen is filled from the category titles
        	// before validation, so the description-or-payee rule is met without typing.
        	if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString()) && transactionCategoriesArray.size() > 0) {
        		String allCategoriesTitle = StringsHelper.buttonAllExTitleFromChildCategoriesArray(transactionCategoriesArray, 1024);
            	transactionDescTextField.setText(allCategoriesTitle);
        	}
        	List<View> invalidFieldsArray = validateFields();
			
			if (invalidFieldsArray.size()==0 && (transactionAccountsArray.size()>1 || transactionCategoriesArray.size()>1)) {
            	
            	showAccountsSpliters(transactionAccountsArray.size()>1, transactionCategoriesArray.size()>1);

            	// For a single account in another currency the split tables work in the account's
            	// currency: an entry of 100 at rate 0.9 is split as 90, read from the converted
            	// field. With several accounts the entry amount and currency are used as they are.
            	String amountCurrency = transactionCurrencyName;
            	String transactionAmountTextFieldValue = transactionAmountTextField.getText().toString();
            	double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextFieldValue));
            	
            	if (transactionAccountsArray.size() == 1) {
            		Account account = null;
            		if (transactionAccountsArray.size() > 0) {
            			account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
            		}
            		
            		if (!transactionCurrencyName.equals(account.getCurrencyName())) {
            			amountCurrency = account.getCurrencyName();
            			String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
            		    transactionConvertAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr);
            		    amountNumber = NumberHelper.parseDouble(transactionConvertAmountStr.replace(",", "."));
            		}
            	}
            	
            	// The step-2 amount starts as the step-1 text, written through
            	// setTextWithoudListeners, and setupStep2Data is then called explicitly to build
            	// both tables.
            	txtAmountStep2.setTextWithoudListeners(transactionAmountTextField.getText().toString());
            	
            	setupStep2Data(transactionAmountTextField.getText().toString());

            	accountsSplitPaymentViewController.setAccounts(transactionAccountsArray, amountNumber, amountCurrency);
            	// Height is set by posting, after layout: 45 dp per row, so three accounts get a
            	// 135 dp table.
            	accountsSplitPaymentViewController.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)accountsSplitPaymentViewController.getLayoutParams();
						lp.height = (int) GraphicsHelper.pxFromDp(DepositTransactionViewActivity.this, transactionAccountsArray.size() * 45);
						accountsSplitPaymentViewController.setLayoutParams(lp);
					}
            	});


            	// The category list is read back from the split table that setupStep2Data just
            	// filled, then made unique.
            	transactionCategoriesArray.clear();
            	transactionCategoriesArray.addAll(categoriesFlatSplitPaymentViewController.getCategoriesArray());


				List<Category> uniqueTransactionCategories = new ArrayList<Category>();
				for (Category cat : transactionCategoriesArray) {
					if (!uniqueTransactionCategories.contains(cat)) {
						uniqueTransactionCategories.add(cat);
					}
				}

				transactionCategoriesArray.clear();
				transactionCategoriesArray.addAll(uniqueTransactionCategories);
            	
            	
            	// Same 45 dp-per-row sizing for the categories table, based on the table's own
            	// category list.
            	categoriesFlatSplitPaymentViewController.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)categoriesFlatSplitPaymentViewController.getLayoutParams();
						lp.height = (int) GraphicsHelper.pxFromDp(DepositTransactionViewActivity.this, categoriesFlatSplitPaymentViewController.getCategoriesArray().size() * 45);
						categoriesFlatSplitPaymentViewController.setLayoutParams(lp);
					}
            	});
            	
            	// showStep2ViewAnimated clears isPerformingTask; the return keeps the save path
            	// below from running.
            	showStep2ViewAnimated(true);
            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
        		return;
            }
			
			if (invalidFieldsArray.size() != 0) {
				DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
				
				// show custom keyboard on first invalid field
				for (View obj : invalidFieldsArray) {
					// Buttons in the invalid list are passed over; the delayed call also checks
					// that the field is registered with the custom keyboard before showing it.
					if (obj instanceof EditText) {
						
						// if other is already turned on - wait for it to be hidden completely and then open this new one
						final EditText field = (EditText)obj;
						field.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field))
									mCustomKeyboard.showCustomKeyboard( field );
							}
						}, 500);

						break;
					}
				}
				
				// Releases the busy flag so the user can correct the fields and tap again.
				isPerformingTask = false;
				return;
			}
			
			// Valid with at most one account and one category: saved right away, without step 2.
			tapDone(0);
		}
	}

	/**
	 * Collects every view holding invalid input, in the order checked; an empty list means the
	 * form can be saved. It has side effects: it may show the description-or-payee alert and it
	 * writes the checkbook text back trimmed.
	 */
	private List<View> validateFields() {
		List<View> invalidFieldsArray = new ArrayList<View>();

		// validating data
		if (transactionAccountsArray.size() <= 0) {
			invalidFieldsArray.add(transactionAccountButton);
		}

		// Description and payee may not both be blank; when they are, both fields are flagged and
		// an alert is shown.
		if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim()) && !DataValidatorHelper.isNotEmpty(transactionPayeeTextField.getText().toString().trim())) {
			invalidFieldsArray.add(transactionDescTextField);
			invalidFieldsArray.add(transactionPayeeTextField);
			new AlertDialog.Builder(DepositTransactionViewActivity.this).setMessage(R.string.ALERT_ENTER_DESC_OR_PAYEE).setNegativeButton(R.string.BTN_DISMISS, null).show();
		}
		
		// The amount must pass isNumber and be greater than 0; if parsing throws, the exception is
		// logged and this check flags nothing.
		try {
			String amountStr = transactionAmountTextField.getText().toString();
			amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
			if (DataValidatorHelper.isNumber(amountStr) == false || NumberHelper.parseDouble(amountStr) <= 0)
			{
				invalidFieldsArray.add(transactionAmountTextField);
			}
		}
		catch (Exception e)
		{
			Log.e("DepositTransactionView", "Excetpion: " + e.getMessage());
		}

		String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
		double amountNumber = 0;
		try
		{
			amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
		}
		catch (Exception e)
		{
		}
		
		// For one account in another currency the amount checked is the converted one, and a
		// converted text that fails isNumber counts as 0.
		if (transactionAccountsArray.size() == 1) {
    		Account account = null;
    		if (transactionAccountsArray.size() > 0) {
    			account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
    		}
    		
    		if (!transactionCurrencyName.equals(account.getCurrencyName())) {
    			String s = transactionConvertedAmountTextField.getText().toString();
    			s = NumberFormatHelper.stripNumberFormatFromString(s);
    			amountNumber = DataValidatorHelper.isNumber(s) ? NumberHelper.parseDouble(s) : 0;
    		}
    	}

		// The converted field is flagged when the amount that matters is 0, or, for one account in
		// another currency, when the converted text does not pass isNumber. Example: 100 entered
		// for a different-currency account with a converted amount of 0 flags it, while 100 in the
		// account's own currency passes.
		if (((transactionAccountsArray.size() == 1 && isAccountsCurrencyTheSameAs(transactionCurrencyName) == false && (DataValidatorHelper.isNumber(transactionConvertedAmountTextField.getText().toString()) == false)) || (amountNumber == 0))) {
			invalidFieldsArray.add(transactionConvertedAmountTextField);
		}

		// A transaction opened from a budget needs at least one category.
		if (transactionBudget != null) {
			if (transactionCategoriesArray.size() == 0) {
				invalidFieldsArray.add(transactionCategoriesButton);
			}
		}

		if (showCheckbook()==true) {
			// The trimmed text is written back so the parse below and the later save read the same
			// value.
			txtCheckbook.setText(txtCheckbook.getText().toString().trim());
			
			// A blank checkbook number is allowed; otherwise it must parse as a whole number of at
			// least 1, so both 0 and abc are flagged.
			if (txtCheckbook.getText().toString() != null  && !txtCheckbook.getText().equals("") &&  txtCheckbook.getText().toString().length() > 0 ) {
				 try {
					 Long checkbookNumber = Long.parseLong(txtCheckbook.getText().toString());
					 if (checkbookNumber < 1) {
						 invalidFieldsArray.add(txtCheckbook);
					 }
				 } catch (Exception ex) {
					 // error parsing number
					 invalidFieldsArray.add(txtCheckbook);
					 Log.d("WithdrawTransactionViewActivity", "incorrect text format: " + txtCheckbook.getText().toString());
				 }
		   }
		}
		
		return invalidFieldsArray;
    }

	/**
	 * Saving from step 2 goes through the same busy flag as step 1; tapDone leaves it set as the
	 * screen closes, so a second tap does not save twice.
	 */
	private void tapDoneStep2() {
		if (!isPerformingTask) {
			isPerformingTask = true;
        	tapDone(1);
        }
	}
	
	/**
	 * Saves and closes the screen. Executing a schedule calls createDepositTransactionForAccount
	 * for transactionAccount, a new transaction calls createSplitedDepositTransactionForAccounts,
	 * and edit mode calls editSplitedDepositTransaction; every path ends in dismiss.
	 */
	private void tapDone(int stepNum) {

		double amountNumber;
		double feeNumber = 0;
		String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
		amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
		String amountCurrency = this.transactionCurrencyName;
		String payeeName = transactionPayeeTextField.getText().toString().trim();
		
		// Same rule as step 1: a single account in another currency is credited the converted
		// amount, in the account's currency.
		if (transactionAccountsArray.size() == 1) {
    		Account account = null;
    		if (transactionAccountsArray.size() > 0) {
    			account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
    		}
    		
    		if (!transactionCurrencyName.equals(account.getCurrencyName())) {
    			amountCurrency = account.getCurrencyName();
    			String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
    			amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
    		}
    	}
		
		// A single account or category has no split table, so its one money entry is the whole
		// amount; with several, the arrays were filled by the split-table callbacks.
		if (transactionAccountsArray.size() == 1) {
			transactionAccountsMoneyArray.clear();
			transactionAccountsMoneyArray.add(amountNumber);
		}

		if (transactionCategoriesArray.size() == 1) {
			transactionCategoriesMoneyArray.clear();
			transactionCategoriesMoneyArray.add(amountNumber);
		}

		if (scheduledTransactionToExecute != null) {
			Long checkBookNumber = null; 
			// The checkbook number goes along only when the checkbook applies and text was
			// entered; validateFields already required it to be a whole number of at least 1.
			if (showCheckbook() == true && txtCheckbook.getText().toString().length()>0)	{
				checkBookNumber = Long.parseLong(txtCheckbook.getText().toString());
			}
			if (ObdeTraManager.sharedManager().createDepositTransactionForAccount(transactionAccount, scheduledTransactionToExecute, transactionDescTextField.getText().toString().trim(), payeeName, amountNumber, feeNumber, transactionDate, transactionCategoriesArray, transactionCategoriesMoneyArray, checkBookNumber, imageListViewController.getImageObjectsArray()).getStatus().intValue() == 1) {
				showPendingTransactionHelpOnceInWindow(this);
			}
		} else {
			// A new transaction may span several accounts; the checkbook number is passed only
			// when exactly one account is selected.
			if (!isEditMode) {

				Date date2 = transactionDate;
				List<Transaction> transactions = ObdeTraManager
												.sharedManager()
												.createSplitedDepositTransactionForAccounts(
														transactionAccountsArray,
														transactionAccountsMoneyArray,
														transactionDescTextField.getText().toString().trim(),
														payeeName, 
														amountNumber, 
														amountCurrency, 
														feeNumber,
														date2,
														transactionCategoriesArray,
														transactionCategoriesMoneyArray,
														showCheckbook() && transactionAccountsArray.size() == 1 
															&& txtCheckbook.getText().toString().length()>0 ? 
															Long.parseLong(txtCheckbook.getText().toString()) : null,
														imageListViewController.getImageObjectsArray());

				// When any created transaction has status 1,
				// showPendingTransactionHelpOnceInWindow is called, at most once per save.
				for (Transaction tr : transactions) {
					if (tr.getStatus().intValue() == 1) {
						showPendingTransactionHelpOnceInWindow(this);
						break;
					}
				}
				
				// Several accounts with currencies other than the entry currency: a result intent
				// carrying the string ids of the converted-amount warning is set before closing,
				// for the caller to show.
				if (transactionAccountsArray.size() > 1 && !isAccountsCurrencyTheSameAs(transactionCurrencyName)) {
					Intent intent = new Intent();
					intent.putExtra("dialog_message", R.string.ALERT_CONVERTED_AMOUNT_WARNING);
					intent.putExtra("dialog_negative", R.string.BTN_OK);
					setResult(RESULT_OK,intent);
					dismiss();
				}
			} else {

				Date date2 = transactionDate;
				Long checkBookNumber = null;
				if (showCheckbook() == true && transactionAccountsArray.size() == 1 && txtCheckbook.getText().toString().length()>0) {
					checkBookNumber = Long.parseLong(txtCheckbook.getText().toString());
				}
				
				ObdeTraManager.sharedManager().editSplitedDepositTransaction(transactionToEdit, 
													transactionAccountsArray,
													transactionAccountsMoneyArray,
													transactionDescTextField.getText().toString().trim(),
													payeeName, 
													amountNumber, 
													amountCurrency, 
													feeNumber,
													date2,
													transactionCategoriesArray,
													transactionCategoriesMoneyArray,
													checkBookNumber, 
													imageListViewController.getImageObjectsArray());
				
				if (transactionAccountsArray.size() > 1 && !isAccountsCurrencyTheSameAs(transactionCurrencyName)) {
					Intent intent = new Intent();
					intent.putExtra("dialog_message", R.string.ALERT_CONVERTED_AMOUNT_WARNING);
					intent.putExtra("dialog_negative", R.string.BTN_OK);
					setResult(RESULT_OK,intent);
					dismiss();
				}
			}
		}
		if (isQuickExpenseTransaction){
			ObdeTraManager.sharedManager().setQuickExpenseTransactionAccounts(transactionAccountsArray);
		}
		dismiss();
    }
	
	/**
	 * Shows only the split tables step 2 needs, accounts when more than one account is selected
	 * and categories when more than one category is, and resets step 2's scroll to the top.
	 */
	private void showAccountsSpliters(boolean showAccounts, boolean showCategories) {
		if (showAccounts==true) {
			this.accountSplitersFrameView.setVisibility(View.VISIBLE);
		} else {
			this.accountSplitersFrameView.setVisibility(View.GONE);
		}

		if (showCategories==true) {
			this.categoriesSplitersFrameView.setVisibility(View.VISIBLE);
		} else {
			this.categoriesSplitersFrameView.setVisibility(View.GONE);
		}
		
		contentScrollViewStep2.scrollTo(0, 0);
	}
	
	/**
	 * Moves to the other step with a pair of slide animations, flips viewStep1Visible at once
	 * rather than when the animation ends, and clears isPerformingTask.
	 */
	private void showStep2ViewAnimated(boolean animated) {
		if (viewStep1Visible) {
			Animation a1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
			set1View.startAnimation(a1);
			Animation a2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_in);
			// Forward: step 2 becomes visible as the slide starts, step 1's scroll is saved and
			// step 2's earlier scroll restored; at the end step 1 is shrunk to 0 by 0 so it no
			// longer takes space.
			a1.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					set2View.setVisibility(View.VISIBLE);
					scroll1YPosition = scrollViewForm.getScrollY();
					
					contentScrollViewStep2.post(new Runnable() {
						public void run() {
							contentScrollViewStep2.scrollTo(0, scroll2YPosition);
						}
					});
				}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					set1View.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
				}
			});
			set2View.startAnimation(a2);
		} else {
			
			// Backward: the step-2 amount is copied back into step 1 before sliding, since it may
			// have been edited there.
			transactionAmountTextField.setTextWithoudListeners(txtAmountStep2.getText().toString());
			Animation a1 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
			set1View.startAnimation(a1);
			Animation a2 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
			a1.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					scroll2YPosition = contentScrollViewStep2.getScrollY();
				
					// Step 1 gets its full size back, undoing the 0 by 0 layout of the forward
					// slide, before its scroll offset is restored.
					set1View.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					scrollViewForm.post(new Runnable() {
						
						public void run() {
							scrollViewForm.scrollTo(0, scroll1YPosition);
							tapDoneKeyboard();
							// The saved scroll is applied once after posting and again 10 ms
							// later.
							scrollViewForm.postDelayed(new Runnable() {
								
								public void run() {
									scrollViewForm.scrollTo(0, scroll1YPosition);
								}
							}, 10);
						}
					});
				}
				
				public void onAnimationRepeat(Animation animation) {}
				
				public void onAnimationEnd(Animation animation) {
					set2View.setVisibility(View.INVISIBLE);
				}
			});
			set2View.startAnimation(a2);
		}
		
		viewStep1Visible = !viewStep1Visible;
		isPerformingTask= false;
	}
	
	/**
	 * Applies each picker's answer to the form, chosen by request code; a cancelled result changes
	 * nothing apart from clearing the busy flag after the category picker. Unknown codes go to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==ACTIVITY_RESULT_PICK_ACCOUNTS) {
			if (resultCode==RESULT_OK) {
				transactionAccountsArray.clear();
				ArrayList<Account> accountsArray = new ArrayList<Account>();
				accountsArray.addAll((ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray")); 
				transactionAccountsArray.addAll(accountsArray);
				// With exactly one account, setTransactionAccount also sets transactionAccount and
				// switches the entry currency to that account's. With several, transactionAccount
				// keeps its previous value and updateAmountConvertSection does not show the rate
				// rows, because conversion needs exactly one account.
				if(transactionAccountsArray.size()==1){
					setTransactionAccount(transactionAccountsArray.get(0));
				}
				
				updateAccountsButtonTitle();
				updateAmountConvertSection();
			}
		} else if (requestCode==ACTIVITY_RESULT_SELECT_ACCOUNT) {
			if (resultCode==RESULT_OK) {
				// The single-choice picker signals a choice with the accountDidSelected extra and
				// passes the account under account.
				if (data != null &&  data.hasExtra("accountDidSelected")) {
					setTransactionAccount((Account)data.getSerializableExtra("account"));
					updateAmountConvertSection();
				}
			}
		}else if (requestCode==ACTIVITY_RESULT_PICK_CATEGORIES) {
			if (resultCode==RESULT_OK) {
				transactionCategoriesArray.clear();
				transactionCategoriesArray.addAll((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray")); 
				
				List<Category> uniqueTransactionCategories = new ArrayList<Category>();
				for (Category cat : transactionCategoriesArray) {
					if (!uniqueTransactionCategories.contains(cat)) {
						uniqueTransactionCategories.add(cat);
					}
				}

				transactionCategoriesArray.clear();
				transactionCategoriesArray.addAll(uniqueTransactionCategories);
				
				// Pairs with tapAssignCategories, which set the flag before opening the picker.
				isPerformingTask = false;
				updateCategoriesButtonTitle();
			} else {
				isPerformingTask = false;
			}
		} else if (requestCode==ACTIVITY_RESULT_PICK_DESC_HISTORY) {
			if (resultCode==RESULT_OK) {
				// A history item sets the description and fills only what is still empty: the
				// payee when its field is blank, the categories when none are selected, limited to
				// the budget's monitored ones when a budget is set.
				if (data.hasExtra("item")) {
					StringHistoryItem item = (StringHistoryItem)data.getSerializableExtra("item");
					transactionDescTextField.setText(item.getString());
					if (transactionPayeeTextField.getText().toString().length() <= 0) {
		        		if (item.getPayee() != null) {
		        			transactionPayeeTextField.setText(item.getPayee().getName());
		        		}
		        	}
					if (transactionCategoriesArray.size() == 0) {
						transactionCategoriesArray.clear();
						if (transactionBudget == null) {
							transactionCategoriesArray.addAll(item.categoriesArray());
						} else {
							List<Category> onlyBudgetsCategories = transactionBudget.monitoredCategoriesFromArray(item.categoriesArray());
							transactionCategoriesArray.addAll(onlyBudgetsCategories);
						}
						List<Category> uniqueTransactionCategories = new ArrayList<Category>();
						for (Category cat : transactionCategoriesArray) {
							if (!uniqueTransactionCategories.contains(cat)) {
								uniqueTransactionCategories.add(cat);
							}
						}
						
						transactionCategoriesArray.clear();
						transactionCategoriesArray.addAll(uniqueTransactionCategories);
						updateCategoriesButtonTitle();
					}
				} else if (data.hasExtra("newValue")) {
					transactionDescTextField.setText(data.getStringExtra("newValue"));
				}
			}
		} else if (requestCode==ACTIVITY_RESULT_PICK_PAYEE) {
			if (resultCode==RESULT_OK) {
				if (data.hasExtra("payee")) {
					Payee payee = (Payee)data.getSerializableExtra("payee");
					transactionPayeeTextField.setText(payee.getName());
					// A picked payee also looks up the account's last deposit history for that
					// payee, which fills an empty description and an empty category list; without
					// an account no history is used.
					StringHistoryItem historyItem = transactionAccount != null ? transactionAccount.lastUsedDepositHistoryStringForPayee(payee) : null;
					if (historyItem != null) {
						 if (transactionDescTextField.getText().toString().length() <= 0) {
							 transactionDescTextField.setText(historyItem.getString());
						 }
						 if (transactionCategoriesArray.size() == 0) {
						 	transactionCategoriesArray.clear();
						 	transactionCategoriesArray.addAll(historyItem.categoriesArray());
						 	
						 	List<Category> uniqueTransactionCategories = new ArrayList<Category>();
						 	for (Category cat : transactionCategoriesArray) {
						 		if (!uniqueTransactionCategories.contains(cat)) {
						 			uniqueTransactionCategories.add(cat);
						 		}
						 	}

						 	transactionCategoriesArray.clear();
						 	transactionCategoriesArray.addAll(uniqueTransactionCategories);
						 	updateCategoriesButtonTitle();
						 }
					}
				} else if (!data.hasExtra("optionValue") && data.hasExtra("newValue")) {
					transactionPayeeTextField.setText(data.getStringExtra("newValue"));
				}
			}
		} else if (requestCode==ACTIVITY_RESULT_SELECT_CURRENCY) {
			if (resultCode==RESULT_OK) {
				// The chosen currency becomes both the entry currency and fromCurrencyName, the
				// source side of updateCurrencyRate.
				String currencyName = data.getStringExtra("currencyNameSelected");
				setTransactionCurrencyName(currencyName);
				fromCurrencyName = currencyName;
				updateAmountConvertSection();
			} 
		} else if (requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE 
				|| requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO
				|| requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES
				|| requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE) {
			
			// image picker results
			if(requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE 
			||requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO 
			|| requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE){
				// Photo picks, camera shots and crops go to imagePickerControllerRetrievedPhoto;
				// the gallery screen's result goes to imagePickerControllerDeletedPhotos.
				this.imageListViewController.imagePickerControllerRetrievedPhoto(requestCode,resultCode, data);
			} else if(requestCode==ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES){
				this.imageListViewController.imagePickerControllerDeletedPhotos(requestCode,resultCode, data);
			}
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Hides the system keyboard for each text field's window and then the custom numpad, so no
	 * keyboard stays open over a picker, dialog or step change.
	 */
	private void tapDoneKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(txtCheckbook.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionPayeeTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionAmountTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionConvertRateTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionConvertedAmountTextField.getWindowToken(), 0);
	    mCustomKeyboard.hideCustomKeyboard();
	}
	
	/**
	 * Back closes an open custom keyboard first, unless it is still animating; otherwise from step
	 * 1 it clears the image helper and leaves the screen, and from step 2 it slides back to step
	 * 1.
	 */
	@Override
	public void onBackPressed() {
		if (mCustomKeyboard.isCustomKeyboardVisible() == true && mCustomKeyboard.isAnimating() == false) {
			mCustomKeyboard.hideCustomKeyboard();
		} else {
			if (viewStep1Visible) {
				imageListViewController.clearEverything();
				super.onBackPressed();
			} else {
				showStep2ViewAnimated(true);
			}
		}
	}
	
	/**
	 * Rebuilds both split tables for a total taken from the given text. Per-category amounts of
	 * the source transaction are reused only when nothing that matters changed; otherwise null is
	 * passed to setCategories.
	 */
	private void setupStep2Data(String amountBruteValue) {
			
			String amountCurrency = this.transactionCurrencyName;
			String transactionAmountStr = amountBruteValue;
			double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr));
			
			 // For a single account in another currency the tables use the converted amount and
			 // the account's currency, as in tapDoneStep1.
			 if (transactionAccountsArray.size() == 1) {
		    		Account account = null;
		    		if (transactionAccountsArray.size() > 0) {
		    			account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
		    		}
		    		
		    		if (!transactionCurrencyName.equals(account.getCurrencyName())) {
		    			amountCurrency = account.getCurrencyName();
		    			String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
			    		amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
		    		}
		    	}
			
			List<Double> categoriesMoneyArray = new ArrayList<Double>();
			// The source to compare against is the edited transaction, else the duplicated one.
			Transaction transaction = transactionToEdit;
			if (transaction == null) {
				transaction = transactionToDuplicate;
			}
			
			double trAmount = 0;
			if (transaction != null)
				trAmount = Math.abs(transaction.getAmount());
			double textFieldAmount = Math.abs(amountNumber);
			boolean sameCatAssigmentsCount = false;
			boolean sameCurrency = false;
			
			// diff compares absolute totals, so a stored amount of either sign matches the field.
			double diff = trAmount - textFieldAmount;
			if (transaction != null) {
				if (transaction.categoriesAssigments().size() == transactionCategoriesArray.size()) {
					sameCatAssigmentsCount = true;
				} else {
					sameCatAssigmentsCount = false;
				}
				sameCurrency = transaction.getAccount().getCurrencyName().equals(amountCurrency);
			}
			
			// A scheduled transaction, when present, replaces the total, category-count and
			// currency comparison made above.
			if (scheduledTransactionToExecute != null) {
				diff = Math.abs(scheduledTransactionToExecute.getAmount()) - textFieldAmount;
				if (scheduledTransactionToExecute.categoriesAssigments().size() == transactionCategoriesArray.size()) {
					sameCatAssigmentsCount = true;
				} else {
					sameCatAssigmentsCount = false;
				}
				sameCurrency = scheduledTransactionToExecute.getCurrencyName().equals(amountCurrency);
			}
			
			
			// Stored category amounts are reused only when the totals differ by at most 0.0001,
			// the number of stored assignments equals the number of selected categories and the
			// currency matches. Example: editing 100 split 60/40 over the same two categories
			// gives [60, 40]; changing the total to 120 gives diff 20 and null.
			if (Math.abs(diff) > 0.0001 || !sameCatAssigmentsCount || !sameCurrency) {
				categoriesMoneyArray = null;
			} else {
				// The amounts come from the transaction when there is one, otherwise from the
				// schedule, and are made positive; with neither source, null is passed.
				if (transaction != null) {
					categoriesMoneyArray.addAll(transaction.categoriesMoneyArray());
					for (int i = 0; i < categoriesMoneyArray.size(); i++) {
						categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
					}
				} else if (scheduledTransactionToExecute != null) {
					categoriesMoneyArray.addAll(scheduledTransactionToExecute.categoriesMoneyArray());
					for (int i = 0; i < categoriesMoneyArray.size(); i++) {
						categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
					}
				} else {
					categoriesMoneyArray = null;
				}
			}

			accountsSplitPaymentViewController.setAccounts(transactionAccountsArray, amountNumber, amountCurrency);
			categoriesFlatSplitPaymentViewController.setCategories(transactionCategoriesArray, categoriesMoneyArray, amountNumber, amountCurrency);
	}



	/**
	 * Keeps the per-account amounts in step with every edit in the accounts split table; tapDone
	 * uses them when several accounts are selected.
	 */
	public void accountsSplitPaymentTableViewControllerDidChangeSplitPayment( AccountsSplitPaymentTableViewController controller) {
		transactionAccountsMoneyArray.clear();
		transactionAccountsMoneyArray.addAll(controller.getSplitPaymentsArray());
	}


	/**
	 * Takes the category list and its amounts from the categories split table after each edit; the
	 * list is made unique and the amounts are copied as the table reports them.
	 */
	public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment( CategoriesFlatSplitPaymentTableViewController controller) {
		transactionCategoriesArray.clear();
    	transactionCategoriesArray.addAll(controller.getCategoriesArray());


		List<Category> uniqueTransactionCategories = new ArrayList<Category>();
		for (Category cat : transactionCategoriesArray) {
			if (!uniqueTransactionCategories.contains(cat)) {
				uniqueTransactionCategories.add(cat);
			}
		}

		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(uniqueTransactionCategories);

    	transactionCategoriesMoneyArray.clear();
    	transactionCategoriesMoneyArray.addAll(controller.getSplitPaymentsArray());
	}


	
	//endregion
}
