/*
 * Lets the user create a new budget or edit an existing one. The form collects a name, notes,
 * amount, currency, the accounts and categories to watch, a start date, and either an end date or
 * a repeat period. onCreate wires the views and listeners. In edit mode it then runs
 * SetupEditDataTask to load the passed Budget into the form; for a new budget it preselects all of
 * the user's accounts. Account, currency and category pickers report back through
 * onActivityResult, date dialogs through DateSetListener, and the repeat unit through an action
 * sheet, all writing into shared fields. tapDone checks the form with validateBudgetInfo, then
 * SaveDataTask copies the fields, creates or updates the budget in the background, and returns
 * RESULT_OK.
 */
package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog.Builder;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencyTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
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
 * One activity acts as the listener for every click, for both switches, for custom keyboard
 * editing events and for the time-unit action sheet, so each callback first checks which view or
 * sheet raised it.
 */
public class CreateBudgetActivity extends ProtectedActivity implements View.OnClickListener,
		CheckBoxButton.OnCheckedChangeListener, CustomKeyboardManager.OnCustomKeyboardListener,
		ActionSheetLikeViewButtons.OnActionSheetListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult matches on them, and any other
	 * code is passed to the superclass.
	 */
	private static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 621;
	private static final int ACTIVITY_RESULT_PICK_CURRENCY = 622;
	private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 624;

	/**
	 * Numeric keyboard used by the amount and repeat-count fields, while name and notes use the
	 * system soft keyboard; the focus listeners and tapDoneKeyboard keep the two from showing at
	 * once.
	 */
	private CustomKeyboardManager mCustomKeyboard;
	private boolean isEditMode = false;
	/**
	 * Set when the name or notes field takes focus and cleared by didBeginEditing when a
	 * custom-keyboard field starts editing. While it is true, the name or notes field re-shows the
	 * soft keyboard even on losing focus.
	 */
	private boolean focusCameFromDefaultKeyboard = false;
	/**
	 * Dialog hosting the time-unit action sheet; both action sheet callbacks dismiss it through
	 * this field.
	 */
	private AlertDialog dialog;
	private ButtonWithPressedStateShadow btnHelpMain;

	/**
	 * Mirrors the repeat switch; it is refreshed in onCheckedChanged and again at the start of
	 * tapDone, and it decides which checks validateBudgetInfo runs and which keys SaveDataTask
	 * stores.
	 */
	private boolean budgetIsRepeat;
	private String budgetCurrencyName = "";
	/**
	 * Mirrors the transfer-unused-money switch; it is only written by onCheckedChanged and by the
	 * edit setup task.
	 */
	private boolean budgetTransferMoneyEnabled;

	/**
	 * One of the values in Constants.timeUnits. It labels the repeat button through
	 * StringsHelper.labelRepeat and is saved as the budget's duration unit.
	 */
	private int selectedTimeUnit = 2;
	/**
	 * Not changed anywhere in this class; it is sent as the previous-periods transfer flag for
	 * every repeatable budget.
	 */
	private boolean budgetTransferMoneyFromPrevPeriodEnabled = true;

	private Button doneButton;
	private EditText budgetNameTextField;
	private EditText budgetNotesTextView;
	private UIThemedTextFieldMultisize budgetAmountTextField;
	private Button currencyButton;
	private Button accountsToMonitorButton;
	private Button btnAccountToMonitorWithPlusSign;
	private Button categoriesToMonitorButton;
	private Button btnCategoriesToMonitorWithPlusSign;

	private Button budgetStartDateButton;
	private Button budgetStartDateButtonWithPlusSign;
	private Button budgetEndDateButton;
	private Button budgetEndDateButtonWithPlusSign;

	private EditText budgetRepeatDurationTextField;
	private Button btnRepeatTimeUnit;

	private CheckBoxButton repeatSwitchView;
	private CheckBoxButton transferUnusedMoneySwitchView;

	/**
	 * Tags stored in datePickerControllerSelected so the single shared DateSetListener knows which
	 * date the open dialog is editing.
	 */
	private final int PICKER_START_DATE = 41;
	private final int PICKER_END_DATE = 42;
	private int datePickerControllerSelected;
	/**
	 * Non-null only in edit mode. Validation uses it to skip the name check when the name is
	 * unchanged and to drop the budget itself from the overlap search.
	 */
	private Budget budgetToEdit;

	/**
	 * Starts as the current moment including time of day, and is made timeless when a date is
	 * picked and again before saving.
	 */
	private Date budgetStartDate = new Date();
	/**
	 * Null until an end date is chosen; setBudgetEndDate stores it as midnight of the day after
	 * the chosen day, so it is an exclusive bound.
	 */
	private Date budgetEndDate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "Add Budget";

		// Window features must be requested before content is set, so this precedes super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_budget_controller_activity);

		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.scrollView), this);

		mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent,
				R.id.viewSpaceForKeyboard, false);

		mCustomKeyboard.setOnCustomKeyboardListener(this);

		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		accountsToMonitorButton = (Button) findViewById(R.id.accountsToMonitorButton);
		accountsToMonitorButton.setOnClickListener(this);

		btnAccountToMonitorWithPlusSign = (Button) findViewById(R.id.btnAccountToMonitorWithPlusSign);
		btnAccountToMonitorWithPlusSign.setOnClickListener(this);

		budgetNameTextField = (EditText) findViewById(R.id.budgetNameTextField);
		// Taking focus shows the system keyboard and hides the custom one. On losing focus the
		// soft keyboard is hidden unless the focus flag still says the default keyboard is in use.
		budgetNameTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus || focusCameFromDefaultKeyboard) {
					imm.showSoftInput(budgetNameTextField, 0);
					mCustomKeyboard.hideCustomKeyboard();
					focusCameFromDefaultKeyboard = true;
				} else {
					imm.hideSoftInputFromWindow(budgetNameTextField.getWindowToken(), 0);
				}
			}
		});

		budgetNotesTextView = (EditText) findViewById(R.id.budgetNotesTextView);
		budgetNotesTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus
						|| focusCameFromDefaultKeyboard) {
					imm.showSoftInput(budgetNotesTextView, 0);
					mCustomKeyboard.hideCustomKeyboard();
					focusCameFromDefaultKeyboard = true;
				} else {
					imm.hideSoftInputFromWindow(budgetNotesTextView.getWindowToken(), 0);
				}
			}
		});

		budgetAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.budgetAmountTextField);
		mCustomKeyboard.registerEditText(budgetAmountTextField, 1, true, false, 2,
				false);

		currencyButton = (Button) findViewById(R.id.currencyButton);
		currencyButton.setOnClickListener(this);
		// The app's default currency is only the starting value; setAccountToMonitore or the edit
		// setup task may replace it.
		setBudgetCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings()
				.getDefaultCurrency());

		categoriesToMonitorButton = (Button) findViewById(R.id.categoriesToMonitorButton);
		categoriesToMonitorButton.setOnClickListener(this);

		btnCategoriesToMonitorWithPlusSign = (Button) findViewById(R.id.btnCategoriesToMonitorWithPlusSign);
		btnCategoriesToMonitorWithPlusSign.setOnClickListener(this);

		budgetStartDateButton = (Button) findViewById(R.id.budgetStartDateButton);
		budgetStartDateButton.setText(DateHelper.stringDateValue(budgetStartDate));
		budgetStartDateButton.setOnClickListener(this);

		budgetStartDateButtonWithPlusSign = (Button) findViewById(R.id.budgetStartDateButtonWithPlusSign);
		budgetStartDateButtonWithPlusSign.setOnClickListener(this);

		budgetEndDateButton = (Button) findViewById(R.id.budgetEndDateButton);
		budgetEndDateButton.setOnClickListener(this);

		budgetEndDateButtonWithPlusSign = (Button) findViewById(R.id.budgetEndDateButtonWithPlusSign);
		budgetEndDateButtonWithPlusSign.setOnClickListener(this);

		repeatSwitchView = (CheckBoxButton) findViewById(R.id.repeatSwitchView);
		repeatSwitchView.setOnCheckedChangeListener(this);
		// New budgets start as repeating.
		repeatSwitchView.setChecked(true);

		budgetRepeatDurationTextField = (EditText) findViewById(R.id.budgetRepeatDurationTextField);
		mCustomKeyboard.registerEditText(budgetRepeatDurationTextField, 1, false, false,
				2, true);
		// Each change to the repeat count relabels the unit button; text that does not parse
		// leaves the label as it was.
		budgetRepeatDurationTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshRepeatButton(selectedTimeUnit);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btnRepeatTimeUnit = (Button) findViewById(R.id.btnRepeatTimeUnit);
		btnRepeatTimeUnit.setOnClickListener(this);

		// If the field is empty here, the parse fails and the button keeps its layout text.
		refreshRepeatButton(selectedTimeUnit);

		transferUnusedMoneySwitchView = (CheckBoxButton) findViewById(R.id.transferUnusedMoneySwitchView);
		transferUnusedMoneySwitchView.setOnCheckedChangeListener(this);

		btnHelpMain = (ButtonWithPressedStateShadow) findViewById(R.id.btnHelpMain);
		btnHelpMain.setOnClickListener(this);
		Typeface fontLight = Typeface.SANS_SERIF;
		btnHelpMain.setTypeface(fontLight);

		// Both date dialogs share this listener, so it must exist before tapStartDate or
		// tapEndDate can run.
		dateSetListener = new DateSetListener();

		selectedTimeUnit = 2;

		// isEditMode only becomes true when the extras exist and carry a true flag, so the edit
		// branch below can read bundle without a null check.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getBoolean("isEditMode", false)) {
			isEditMode = bundle.getBoolean("isEditMode");
		}

		if (isEditMode) {
			budgetToEdit = (Budget) bundle.getSerializable("budgetToEdit");
			((TextView) findViewById(R.id.lblTitle)).setText(R.string.LBL_TITLE_EDIT_BUDGET);

			new SetupEditDataTask().execute();
		} else {
			// A new budget starts out monitoring every account of the user, which can also switch
			// the currency if they all share one.
			List<Account> allAccounts = ObdeTraManager.sharedManager().getUser()
					.getAccounts();
			setAccountToMonitore(allAccounts);
		}
	}

	private DateSetListener dateSetListener;

	/**
	 * Calendar.getInstance carries the current time of day, so the picked date goes through
	 * timelessDateFromDate. The month index from the DatePicker is zero-based, the same as
	 * Calendar.set expects.
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(year, monthOfYear, dayOfMonth);
			if (datePickerControllerSelected == PICKER_START_DATE) {
				budgetStartDate = DateHelper.timelessDateFromDate(selectedDate.getTime());
				budgetStartDateButton
						.setText(DateHelper.stringDateValue(budgetStartDate));
			} else if (datePickerControllerSelected == PICKER_END_DATE) {
				setBudgetEndDate(DateHelper.timelessDateFromDate(selectedDate.getTime()));
			}
		}
	}

	/**
	 * Hides the system keyboard for all four text fields and the custom keyboard; it is called
	 * before any picker, dialog or validation so nothing is left covering the screen.
	 */
	private void tapDoneKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(budgetNameTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(budgetNotesTextView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(budgetAmountTextField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(budgetRepeatDurationTextField.getWindowToken(), 0);
		mCustomKeyboard.hideCustomKeyboard();
	}

	/**
	 * Stores an exclusive end bound but shows an inclusive date. Picking the 10th makes
	 * nextDayDate the 11th at 00:00, which becomes budgetEndDate. One second earlier, the 10th at
	 * 23:59:59, is what the button displays, so the user still sees the 10th.
	 */
	private void setBudgetEndDate(Date date) {
		Date timelessDate = DateHelper.timelessDateFromDate(date);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timelessDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		Date nextDayDate = new Date(calendar.getTimeInMillis());
		calendar.setTime(nextDayDate);
		calendar.add(Calendar.SECOND, -1);
		Date userFriendlyEndDate = new Date(calendar.getTimeInMillis());

		budgetEndDate = DateHelper.timelessDateFromDate(nextDayDate);
		budgetEndDateButton.setText(DateHelper.stringDateValue(userFriendlyEndDate));
	}

	/**
	 * Keeps the field, the currency button label and the amount field's currency formatting in
	 * step; every currency change should go through here.
	 */
	private void setBudgetCurrencyName(String aBudgetCurrencyName) {
		budgetCurrencyName = aBudgetCurrencyName;
		currencyButton.setText(budgetCurrencyName);
		budgetAmountTextField.setCurrency(aBudgetCurrencyName);
	}

	/**
	 * Strips number formatting from the repeat field, parses the count, asks
	 * StringsHelper.labelRepeat for the unit label, then uppercases the first character and
	 * lowercases the rest in the default locale. Empty or non-numeric text throws
	 * NumberFormatException and leaves the button unchanged.
	 */
	private void refreshRepeatButton(int timeUnit) {
		try {
			String budgetRepeatDurationString = NumberFormatHelper
					.stripNumberFormatFromString(budgetRepeatDurationTextField.getText()
							.toString());
			int repeatCount = Integer.parseInt(budgetRepeatDurationString);
			String strTitle = StringsHelper.labelRepeat(timeUnit, repeatCount);
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault())
					+ strTitle.substring(1).toLowerCase(Locale.getDefault());
			btnRepeatTimeUnit.setText(strTitle);
		} catch (NumberFormatException e) {
			// Just ignore
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The accounts picker returns the full new selection, which setAccountToMonitore applies
		// and which may also change the currency.
		if (requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS) {
			if (resultCode == RESULT_OK) {
				accountsToMonitorArray.clear();
				ArrayList<Account> accountsArray = new ArrayList<Account>();
				accountsArray.addAll((ArrayList<Account>) data
						.getSerializableExtra("checkedAccountsArray"));
				setAccountToMonitore(accountsArray);
			}
		} else if (requestCode == ACTIVITY_RESULT_PICK_CURRENCY) {
			if (resultCode == RESULT_OK) {
				setBudgetCurrencyName(data.getStringExtra("currencyNameSelected"));
			}
		} else if (requestCode == ACTIVITY_RESULT_PICK_CATEGORIES) {
			if (resultCode == RESULT_OK) {
				categoriesToMonitorArray.clear();
				// The returned list replaces the selection in place, so any holder of
				// categoriesToMonitorArray sees the new contents.
				categoriesToMonitorArray.addAll((ArrayList<Category>) data
						.getSerializableExtra("checkedCategoriesArray"));
				// Releases the guard set in tapCategoriesToMonitor, both here and in the cancel
				// branch below, so the picker can be opened again.
				isPerformingTask = false;
				String categoriesButtonTitle = StringsHelper
						.buttonExTitleFromChildCategoriesArray(categoriesToMonitorArray,
								1);
				categoriesToMonitorButton.setText(categoriesButtonTitle);
				// An empty selection is detected by the button title matching the BTN_NONE string,
				// and is shown in a lighter grey.
				if (categoriesToMonitorButton.getText().toString()
						.equals(getResources().getString(R.string.BTN_NONE))) {
					categoriesToMonitorButton.setTextColor(getResources()
							.getColorStateList(R.color.color_grey130));
				} else {
					categoriesToMonitorButton.setTextColor(getResources().getColor(
							R.color.color_grey85));
				}
			} else {
				isPerformingTask = false;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Owned by the activity. Pickers receive copies, results replace the contents in place, and
	 * SaveDataTask stores references to these same lists.
	 */
	private List<Account> accountsToMonitorArray = new ArrayList<Account>();
	private List<Category> categoriesToMonitorArray = new ArrayList<Category>();

	/**
	 * Replaces the account selection and relabels the button. If the list is not empty and every
	 * account has the same currency name as the first, that currency is adopted. For two accounts
	 * in one currency the budget switches to it; if one account differs, or the list is empty, the
	 * current currency stays.
	 */
	private void setAccountToMonitore(List<Account> accountsArray) {
		accountsToMonitorArray.clear();
		accountsToMonitorArray.addAll(accountsArray);
		String accountsButtonTitle = StringsHelper
				.buttonExTitleFromAccountsArray(accountsToMonitorArray);
		accountsToMonitorButton.setText(accountsButtonTitle);
		if (accountsToMonitorArray.size() > 0) {
			boolean sameCurrencies = true;
			Account firstAccount = accountsToMonitorArray.get(0);
			for (Account account : accountsToMonitorArray) {
				if (!account.getCurrencyName().equals(firstAccount.getCurrencyName())) {
					sameCurrencies = false;
					break;
				}
			}
			if (sameCurrencies) {
				setBudgetCurrencyName(firstAccount.getCurrencyName());
			}
		} else {
			return;
		}
	}

	@Override
	public void onClick(View v) {
		// Each row's plain button and its plus-sign button lead to the same action.
		if (v == btnAccountToMonitorWithPlusSign || v == accountsToMonitorButton) {
			tapAccountsToMonitor();
		} else if (v == currencyButton) {
			tapCurrency();
		} else if (v == btnCategoriesToMonitorWithPlusSign
				|| v == categoriesToMonitorButton) {
			tapCategoriesToMonitor();
		} else if (v == budgetStartDateButtonWithPlusSign || v == budgetStartDateButton) {
			tapStartDate();
		} else if (v == budgetEndDateButtonWithPlusSign || v == budgetEndDateButton) {
			tapEndDate();
		} else if (v == btnRepeatTimeUnit) {
			tapChangeTimeUnit();
		} else if (v == btnHelpMain) {
			tapDoneKeyboard();
			Bundle bundle = new Bundle();
			bundle.putString("helpText",
					getResources().getString(R.string.TEXT_BUDGET_HELP));

			Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v == doneButton) {
			tapDone();
		}
	}

	private void tapAccountsToMonitor() {
		tapDoneKeyboard();
		// The picker receives a copy, so the current selection is untouched until a result
		// arrives.
		ArrayList<Account> accountsArray = new ArrayList<Account>();
		accountsArray.addAll(accountsToMonitorArray);

		Intent intent = new Intent(this, CheckAccountsActivity.class);
		intent.putExtra("checkedAccountsArray", accountsArray);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
	}

	private void tapCurrency() {
		tapDoneKeyboard();

		Bundle bundle = new Bundle();
		bundle.putBoolean("showManageCurrenciesButton", true);
		// The button label is used as the current currency; setBudgetCurrencyName keeps it equal
		// to budgetCurrencyName.
		bundle.putString("currentCurrency", currencyButton.getText().toString());
		bundle.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);

		Intent intent = new Intent(this, CurrencyTableViewController.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_CURRENCY);

	}

	private boolean isPerformingTask = false;

	private void tapCategoriesToMonitor() {
		// Guard against opening the category picker twice; it is released in onActivityResult
		// whatever the result code.
		if (!isPerformingTask) {
			isPerformingTask = true;

			tapDoneKeyboard();

			ArrayList<Category> arrayCategoriesToBeSent = new ArrayList<Category>();
			arrayCategoriesToBeSent.addAll(categoriesToMonitorArray);

			Bundle bundle = new Bundle();
			bundle.putInt("categoryTypeMask", 1);
			bundle.putBoolean("showSelectAllButton", true);
			// The current selection is sent under both keys.
			bundle.putSerializable("checkCategories", arrayCategoriesToBeSent);
			bundle.putSerializable("forcedCategoriesToShow", arrayCategoriesToBeSent);

			Intent intent = new Intent(this, SelectCategoriesFlatActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapStartDate() {
		tapDoneKeyboard();
		datePickerControllerSelected = PICKER_START_DATE;

		Calendar calendar = Calendar.getInstance();
		// Falls back to today when no start date is set.
		calendar.setTime(budgetStartDate != null ? budgetStartDate : new Date());

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setTitle(R.string.LBL_BUDGETS_LBL6);
		// Blocking descendant focus keeps the picker's inner fields from taking focus.
		// getDatePicker exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog.getDatePicker().setDescendantFocusability(
					DatePicker.FOCUS_BLOCK_DESCENDANTS);
		}
		datePickerDialog.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void tapEndDate() {
		tapDoneKeyboard();
		datePickerControllerSelected = PICKER_END_DATE;

		Calendar calendar = Calendar.getInstance();
		// Opens on the stored end bound, or on today if no end date has been chosen yet.
		calendar.setTime(budgetEndDate != null ? budgetEndDate : new Date());

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setTitle(R.string.LBL_BUDGETS_LBL6);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog.getDatePicker().setDescendantFocusability(
					DatePicker.FOCUS_BLOCK_DESCENDANTS);
		}
		datePickerDialog.show();
	}

	/**
	 * Builds one label per entry of Constants.timeUnits at indexes 0 to 2 using the current repeat
	 * count, and highlights the entry equal to selectedTimeUnit. It then shows the labels as an
	 * action sheet in a dialog. The guard flag is released by either sheet callback or by the
	 * dismiss listener.
	 */
	private void tapChangeTimeUnit() {
		if (!isPerformingTask) {
			isPerformingTask = true;
			tapDoneKeyboard();
			String strTitle;

			// The repeat field must hold a whole number here. On an empty or non-numeric field
			// the sheet is not shown.
			int repeatCount;
			try {
				repeatCount = Integer.parseInt(NumberFormatHelper
						.stripNumberFormatFromString(budgetRepeatDurationTextField.getText()
								.toString()));
			} catch (NumberFormatException e) {
				isPerformingTask = false;
				return;
			}
			strTitle = StringsHelper.labelRepeat(Constants.timeUnits[0], repeatCount);
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault())
					+ strTitle.substring(1).toLowerCase(Locale.getDefault());
			String buttonDays = strTitle;
			strTitle = StringsHelper.labelRepeat(Constants.timeUnits[1], repeatCount);
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault())
					+ strTitle.substring(1).toLowerCase(Locale.getDefault());
			String buttonWeeks = strTitle;
			strTitle = StringsHelper.labelRepeat(Constants.timeUnits[2], repeatCount);
			strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault())
					+ strTitle.substring(1).toLowerCase(Locale.getDefault());
			String buttonMonths = strTitle;

			int selectedIndex = 0;
			// Finds the sheet row to highlight. If selectedTimeUnit equals timeUnits[2], row 2 is
			// marked; if no entry matches, row 0 is used.
			for (int i = 0; i < Constants.timeUnits.length; i++) {
				if (Constants.timeUnits[i] == selectedTimeUnit) {
					selectedIndex = i;
					break;
				}
			}

			String[] buttonTitles = new String[3];

			buttonTitles[0] = buttonDays;
			buttonTitles[1] = buttonWeeks;
			buttonTitles[2] = buttonMonths;

			ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(
					this);
			actionSheet.setButtonTitles(buttonTitles);
			actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
			actionSheet.setSelectedIndex(selectedIndex);
			actionSheet.setOnActionSheetListener(this);
			actionSheet.setTag("CUSTOM");
			dialog = new Builder(this).setTitle(R.string.LBL_BUDGETS_LBL8)
					.setView(actionSheet).show();

			// Also covers dismissal by back or an outside tap, which reaches neither sheet
			// callback, so the flag is never left set.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					isPerformingTask = false;
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet,
			int buttonIndex) {
		// Button indexes line up with Constants.timeUnits because the titles were built in that
		// same order.
		selectedTimeUnit = Constants.timeUnits[buttonIndex];
		refreshRepeatButton(selectedTimeUnit);
		isPerformingTask = false;
		dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask = false;
		dialog.dismiss();
	}

	/**
	 * Guarded by isPerformingTask. It re-reads the repeat switch, trims the name, then validates.
	 * On failure the invalid views are highlighted and the guard is released, so the user can try
	 * again.
	 */
	private void tapDone() {
		if (!isPerformingTask) {
			isPerformingTask = true;
			tapDoneKeyboard();
			budgetIsRepeat = repeatSwitchView.isChecked();

			budgetNameTextField.setText(budgetNameTextField.getText().toString().trim());

			final List<View> invalidFields = validateBudgetInfo();

			if (invalidFields.size() > 0) {
				DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
				// Only the first invalid EditText in the list gets focus; buttons are highlighted
				// but never focused.
				for (View v : invalidFields) {
					if (v instanceof EditText) {
						final EditText field = (EditText) v;

						// After 500 ms the name field gets focus and the system keyboard; other
						// fields get the custom keyboard, but only if they are registered with it.
						field.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (field == budgetNameTextField) {
									field.requestFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(field, 0);
								} else {
									if (mCustomKeyboard
											.isTextViewRegisteredForCustomKeyboard(field)) {
										mCustomKeyboard.showCustomKeyboard(field);
									}
								}
							}
						}, 500);
						break;
					}
				}
				isPerformingTask = false;
				return;
			}

			if (!isEditMode && budgetIsRepeat && budgetTransferMoneyEnabled) {
				daleyedDoneHandler();
			} else if (isEditMode && budgetIsRepeat ^ budgetToEdit.getIsRepeatable()) {
				daleyedDoneHandler();
			} else if (isEditMode && budgetIsRepeat && budgetToEdit.getIsRepeatable()
					&& budgetTransferMoneyEnabled
					&& budgetToEdit.getIsPeriodMoneyTransferEnabled()) {
				daleyedDoneHandler();
			} else if (isEditMode && budgetIsRepeat && budgetTransferMoneyEnabled
					&& !budgetToEdit.getIsPeriodMoneyTransferEnabled()) {
				daleyedDoneHandler();
			} else if (isEditMode && budgetIsRepeat && !budgetTransferMoneyEnabled
					&& budgetToEdit.getIsPeriodMoneyTransferEnabled()) {
				daleyedDoneHandler();
			} else {
				daleyedDoneHandler();
			}
		}
	}

	/**
	 * Saving runs asynchronously; the guard flag set in tapDone is not cleared along this path.
	 */
	private void daleyedDoneHandler() {
		new SaveDataTask().execute();
	}

	/**
	 * Calls the superclass back handling directly, which skips this class's onBackPressed override
	 * and its password and keyboard checks.
	 */
	private void goBack() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Returns the views holding invalid input; an empty list means the form may be saved.
	 * alertViewShowed makes sure one call shows at most one warning alert. A name alert suppresses
	 * the overlap and date alerts, and an overlap alert suppresses the date alerts.
	 */
	private List<View> validateBudgetInfo() {
		List<View> invalidViews = new ArrayList<View>();
		boolean alertViewShowed = false;

		budgetNameTextField.setText(budgetNameTextField.getText().toString().trim());

		// In edit mode an unchanged name is accepted as is; a changed one must pass
		// validateBudgetName, and a failure is flagged without an alert.
		if (budgetToEdit != null) {
			if (!budgetToEdit.getName().equals(budgetNameTextField.getText().toString())) {
				if (!DataValidatorHelper.validateBudgetName(budgetNameTextField.getText()
						.toString())) {
					invalidViews.add(budgetNameTextField);
				}
			}
		} else {
			// For a new budget an empty name is flagged silently. A name failing
			// validateBudgetName is flagged and also triggers the same-name warning.
			if (!DataValidatorHelper.isNotEmpty(budgetNameTextField.getText().toString())) {
				invalidViews.add(budgetNameTextField);
			} else if (!DataValidatorHelper.validateBudgetName(budgetNameTextField
					.getText().toString())) {
				invalidViews.add(budgetNameTextField);
				new Builder(this).setMessage(R.string.WRN_BUDGET_WITH_SAME_NAME_EXIST)
						.setPositiveButton(R.string.BTN_OK, null).show();
				alertViewShowed = true;
			}
		}

		// The amount must be numeric and greater than zero, so "0" or "-5" is flagged.
		try {
			if (!DataValidatorHelper.isNumber(budgetAmountTextField.getText().toString())
					|| NumberHelper.parseDouble(budgetAmountTextField.getText()
							.toString()) <= 0.0) {
				invalidViews.add(budgetAmountTextField);
			}
		} catch (Exception e) {
		}

		// The overlap search runs only once categories are chosen and the needed dates exist: the
		// start date for a repeating budget, start and end dates for a one-off budget.
		if (categoriesToMonitorArray.size() <= 0) {
			invalidViews.add(categoriesToMonitorButton);
		} else if ((budgetIsRepeat && budgetStartDate != null)
				|| (!budgetIsRepeat && budgetStartDate != null && budgetEndDate != null)) {

			List<Budget> findedBudgets;
			List<Budget> budgetsArray = new ArrayList<Budget>();

			if (!budgetIsRepeat) {
				// Checks for not repeatable budgets
				findedBudgets = ObdeTraManager.sharedManager()
						.budgetsWithIntersectionTimeFromDate(budgetStartDate,
								budgetEndDate, categoriesToMonitorArray);
			} else {
				// Check for repeatable budgets
				findedBudgets = ObdeTraManager.sharedManager()
						.budgetsWithIntersectionTimeFromDate(budgetStartDate,
								categoriesToMonitorArray);
			}
			budgetsArray.addAll(findedBudgets);

			// The budget being edited is removed, so it cannot conflict with itself.
			if (budgetToEdit != null)
				budgetsArray.remove(budgetToEdit);
			// A found budget counts as a conflict only if it monitors at least one of the selected
			// accounts; budgets on other accounts may share the timeframe.
			if (budgetsArray.size() > 0 && !alertViewShowed) { // If we have budgets with
																// same params
				boolean accountsOverlap = false;
				for (Budget budget : budgetsArray) { // Check that budgets does not
														// filtered by same accounts
					List<Account> budgetAccounts = budget.accountsToMonitor();
					for (Account account : accountsToMonitorArray) {
						if (budgetAccounts.contains(account)) {
							accountsOverlap = true;
							break;
						}
					}
					if (accountsOverlap)
						break;
				}
				if (accountsOverlap) {
					new Builder(this)
							.setMessage(
									R.string.WRN_BUDGETS_FOR_SAME_TIMEFRAME_EXIST)
							.setPositiveButton(R.string.BTN_OK, null).show();
					alertViewShowed = true;
					invalidViews.add(categoriesToMonitorButton);
				}
			}
		}

		// At least one account must be monitored.
		if (accountsToMonitorArray.size() <= 0) {
			invalidViews.add(accountsToMonitorButton);
		}

		if (budgetStartDate == null) {
			invalidViews.add(budgetStartDateButton);
		}

		// A past end date is only rejected for one-off budgets. The remaining branches flag a
		// missing start date, or an end date whose day count from the start is negative.
		boolean isPastDate = false;
		if (budgetEndDate != null) {
			isPastDate = DateHelper.isPastDate(budgetEndDate);
		}
		if (isPastDate && !budgetIsRepeat) {
			invalidViews.add(budgetEndDateButton);
			if (!alertViewShowed) {
				new Builder(this).setMessage(R.string.WRN_BUDGET_CANT_CREATE_IN_PAST)
						.setPositiveButton(R.string.BTN_OK, null).show();
			}
		} else if (budgetStartDate == null) {
			invalidViews.add(budgetStartDateButton);
		} else if (!budgetIsRepeat) {
			if (DateHelper.daysBetweenFromDate(budgetStartDate, budgetEndDate) < 0) {
				invalidViews.add(budgetEndDateButton);
				if (!alertViewShowed) {
					new Builder(this).setMessage(
							R.string.WRN_BUDGET_END_DATE_IS_BEFORE_START_DATE)
							.setPositiveButton(R.string.BTN_OK, null).show();
				}
			}
		}

		// A repeating budget needs a repeat count that parses as a whole number above zero.
		if (budgetIsRepeat) {
			try {
				if (!DataValidatorHelper.isNumber(budgetRepeatDurationTextField.getText()
						.toString())
						|| Integer.parseInt(budgetRepeatDurationTextField.getText()
								.toString()) <= 0) {
					invalidViews.add(budgetRepeatDurationTextField);
				}
			} catch (Exception e) {
			}
		} else {
			// A one-off budget needs an end date not before its start. Because budgetEndDate is
			// the day after the chosen day, choosing the start day itself as end still passes.
			if (budgetEndDate == null) {
				invalidViews.add(budgetEndDateButton);
			} else if (budgetStartDate != null) {
				if (budgetStartDate.after(budgetEndDate))
					invalidViews.add(budgetEndDateButton);
			}
		}

		return invalidViews;

	}

	/**
	 * The repeat switch swaps sections: repeating shows frequency and transfer options and hides
	 * the end date, and turning it off does the reverse.
	 */
	@Override
	public void onCheckedChanged(CheckBoxButton switchButton, boolean isChecked) {
		if (switchButton == repeatSwitchView) {
			budgetIsRepeat = repeatSwitchView.isChecked();
			if (budgetIsRepeat) {
				findViewById(R.id.viewFrequency).setVisibility(View.VISIBLE);
				findViewById(R.id.viewTransferUnusedMoney).setVisibility(View.VISIBLE);
				findViewById(R.id.viewEndDate).setVisibility(View.GONE);
			} else {
				findViewById(R.id.viewFrequency).setVisibility(View.GONE);
				findViewById(R.id.viewTransferUnusedMoney).setVisibility(View.GONE);
				findViewById(R.id.viewEndDate).setVisibility(View.VISIBLE);
			}
		} else if (switchButton == transferUnusedMoneySwitchView) {
			budgetTransferMoneyEnabled = transferUnusedMoneySwitchView.isChecked();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the password screen is shown. Otherwise the first press closes a
		// visible, non-animating custom keyboard and a later press leaves the screen.
		if (!passwordScreenVisible) {
			if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating())
				mCustomKeyboard.hideCustomKeyboard();
			else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Clearing the flag lets the name and notes fields hide the system keyboard once a
	 * custom-keyboard field takes over.
	 */
	@Override
	public void didBeginEditing(EditText source) {
		focusCameFromDefaultKeyboard = false;
	}

	@Override
	public void didEndEditing(EditText source) {
		// Do Nothing
	}

	/**
	 * onPreExecute runs on the UI thread: it disables Done, shows a non-cancelable progress dialog
	 * and copies the form into budgetParamsDict. doInBackground reads the map and calls the
	 * manager's create or update method. onPostExecute re-enables Done, dismisses the dialog and
	 * calls goBack.
	 */
	private class SaveDataTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				CreateBudgetActivity.this);
		/**
		 * The duration, unit and transfer keys are stored only for repeating budgets, and the end
		 * date only for one-off ones. doInBackground unboxes the repeat keys only when the budget
		 * is repeatable, so absent keys are never read.
		 */
		private HashMap<String, Object> budgetParamsDict = new HashMap<String, Object>();
		private Budget budget = null;

		@Override
		protected void onPreExecute() {
			doneButton.setEnabled(false);

			dialog.setMessage(getResources().getString(R.string.LBL_BUDGETS_LBL11));
			dialog.setCancelable(false);
			dialog.show();

			budgetParamsDict.put("BUDGET_NAME", budgetNameTextField.getText().toString());
			budgetParamsDict.put("BUDGET_IS_REPEATABLE", budgetIsRepeat);
			budgetParamsDict.put("BUDGET_NOTES", budgetNotesTextView.getText().toString());
			budgetParamsDict.put("BUDGET_DESCRIPTION", "Desc");
			budgetParamsDict.put("BUDGET_BALANCE",
					budgetAmountTextField.getText().toString());
			budgetParamsDict.put("BUDGET_CURRENCY", budgetCurrencyName);
			budgetParamsDict.put("BUDGET_ACCOUNTS_TO_MONITOR", accountsToMonitorArray);
			budgetParamsDict.put("BUDGET_CATEGORIES_TO_MONITOR", categoriesToMonitorArray);

			budgetParamsDict.put("BUDGET_START_DATE", budgetStartDate);
			if (isEditMode) {
				// Edit mode additionally stores the budget being edited; the remaining keys follow
				// the same repeat/one-off split as for a new budget.
				budgetParamsDict.put("BUDGET_TO_EDIT", budgetToEdit);
				if (!budgetIsRepeat) {
					budgetParamsDict.put("BUDGET_END_DATE", budgetEndDate);
				} else {
					budgetParamsDict.put(
							"BUDGET_DURATION",
							NumberFormatHelper
									.stripNumberFormatFromString(budgetRepeatDurationTextField
											.getText().toString()));
					budgetParamsDict.put("BUDGET_DURATION_UNIT", selectedTimeUnit);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY",
							budgetTransferMoneyEnabled);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS",
							budgetTransferMoneyFromPrevPeriodEnabled);
				}
			} else {
				if (!budgetIsRepeat) {
					budgetParamsDict.put("BUDGET_END_DATE", budgetEndDate);
				} else {
					budgetParamsDict.put(
							"BUDGET_DURATION",
							NumberFormatHelper
									.stripNumberFormatFromString(budgetRepeatDurationTextField
											.getText().toString()));
					budgetParamsDict.put("BUDGET_DURATION_UNIT", selectedTimeUnit);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY",
							budgetTransferMoneyEnabled);
					budgetParamsDict.put("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS",
							budgetTransferMoneyFromPrevPeriodEnabled);
				}
			}

		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Void... params) {
			// Sets the worker thread to normal Java priority for the save.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			Boolean isRepeatable = (Boolean) budgetParamsDict.get("BUDGET_IS_REPEATABLE");

			String name = (String) budgetParamsDict.get("BUDGET_NAME");
			String notes = (String) budgetParamsDict.get("BUDGET_NOTES");
			String desc = (String) budgetParamsDict.get("BUDGET_DESCRIPTION");
			// The balance is parsed from the amount field after its number formatting is stripped.
			String stripedBudgetAmountTextField = NumberFormatHelper
					.stripNumberFormatFromString(budgetAmountTextField.getText().toString());
			double balance = NumberHelper
					.parseDouble(stripedBudgetAmountTextField);
			String currency = (String) budgetParamsDict.get("BUDGET_CURRENCY");
			List<Account> accountsToMonitor = (List<Account>) budgetParamsDict
					.get("BUDGET_ACCOUNTS_TO_MONITOR");
			List<Category> categoriesToMonitor = (List<Category>) budgetParamsDict
					.get("BUDGET_CATEGORIES_TO_MONITOR");
			Date startDate = (Date) budgetParamsDict.get("BUDGET_START_DATE");
			Date endDate = (Date) budgetParamsDict.get("BUDGET_END_DATE");

			int duration = 0;
			int durationUnit = 0;
			boolean transferMoneyEnabled = false;
			boolean transferPrevPeriodsMoneyEnabled = false;

			if (isRepeatable) {
				// The duration was stored as stripped text, so "3" becomes 3; validateBudgetInfo
				// has already required a positive whole number.
				duration = Integer
						.parseInt((String) budgetParamsDict.get("BUDGET_DURATION"));
				durationUnit = (Integer) budgetParamsDict.get("BUDGET_DURATION_UNIT");
				transferMoneyEnabled = (Boolean) budgetParamsDict
						.get("BUDGET_IS_TRANSFER_MONEY");
				transferPrevPeriodsMoneyEnabled = (Boolean) budgetParamsDict
						.get("BUDGET_IS_TRANSFER_MONEY_FROM_PREV_PERIODS");
			}

			// Four paths, create or update times one-off or repeating. All of them make the start
			// date timeless. One-off budgets pass the end date; repeating ones pass the duration,
			// unit and both transfer flags instead.
			if (!isEditMode) {
				if (!isRepeatable) {
					startDate = DateHelper.timelessDateFromDate(startDate);
					endDate = DateHelper.timelessDateFromDate(endDate);

					budget = ObdeTraManager.sharedManager().createBudgetWithName(name,
							notes, desc, balance, currency, accountsToMonitor,
							categoriesToMonitor, startDate, endDate);
				} else {
					startDate = DateHelper.timelessDateFromDate(startDate);
					budget = ObdeTraManager.sharedManager()
							.createRepeatableBudgetWithName(name, notes, desc, balance,
									currency, accountsToMonitor, categoriesToMonitor,
									startDate, duration, durationUnit,
									transferMoneyEnabled,
									transferPrevPeriodsMoneyEnabled);
				}
			} else {
				if (!isRepeatable) {
					startDate = DateHelper.timelessDateFromDate(startDate);
					endDate = DateHelper.timelessDateFromDate(endDate);
					budget = ObdeTraManager
							.sharedManager()
							.updateBudget(budgetToEdit, name, notes, desc, balance,
									currency, accountsToMonitor, categoriesToMonitor,
									startDate, endDate);
				} else {
					startDate = DateHelper.timelessDateFromDate(startDate);

					budget = ObdeTraManager.sharedManager().updateRepeatableBudget(
							budgetToEdit, name, notes, desc, balance, currency,
							accountsToMonitor, categoriesToMonitor, startDate, duration,
							durationUnit, transferMoneyEnabled, transferPrevPeriodsMoneyEnabled);
				}
			}

			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			doneButton.setEnabled(true);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			goBack();
		}
	}

	/**
	 * onPreExecute clears both selections and shows a non-cancelable loading dialog.
	 * doInBackground formats the amount and gathers the lists, titles and start date from
	 * budgetToEdit. onPostExecute writes all of it into the form and restores the repeat state.
	 */
	private class SetupEditDataTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				CreateBudgetActivity.this);

		private String categoriesButtonTitle = "";
		private List<Account> listAccountsForEdit = new ArrayList<Account>();
		private String budgetAmountStr = "";
		private String budgetStartDateStr = "";

		@Override
		protected void onPreExecute() {
			accountsToMonitorArray.clear();
			categoriesToMonitorArray.clear();
			dialog.setMessage(String.format("%s...",
					getResources().getString(R.string.LBL_LOADING_TEXT)));
			dialog.setCancelable(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {
			// The opening balance is formatted in the budget's own currency.
			budgetAmountStr = NumberFormatHelper.formatTextFieldNumber(
					budgetToEdit.getOpeningBalance(), budgetToEdit.getCurrencyName());
			listAccountsForEdit.addAll(budgetToEdit.accountsToMonitor());
			categoriesToMonitorArray.addAll(budgetToEdit.categoriesToMonitor());
			categoriesButtonTitle = StringsHelper.buttonExTitleFromChildCategoriesArray(
					categoriesToMonitorArray, 1);
			budgetStartDate = budgetToEdit.getStartDate();
			budgetStartDateStr = DateHelper.stringDateValue(budgetStartDate);
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			((TextView) findViewById(R.id.lblTitle)).setText(R.string.LBL_TITLE_EDIT_BUDGET);
			if (budgetToEdit != null) {
				btnHelpMain.setVisibility(View.VISIBLE);
				// The budget's currency is applied before the accounts, and the accounts below are
				// set directly rather than through setAccountToMonitore. That way their shared
				// currency cannot override the saved one.
				setBudgetCurrencyName(budgetToEdit.getCurrencyName());
				budgetNameTextField.setText(budgetToEdit.getName());
				budgetNameTextField.setSelection(budgetToEdit.getName().length());
				budgetNotesTextView.setText(budgetToEdit.getNotes());
				budgetAmountTextField.setText(budgetAmountStr);
				budgetAmountTextField.setSelection(budgetAmountTextField.getText()
						.toString().length());

				accountsToMonitorArray.clear();
				accountsToMonitorArray.addAll(budgetToEdit.accountsToMonitor());
				String accountsButtonTitle = StringsHelper
						.buttonExTitleFromAccountsArray(accountsToMonitorArray);
				accountsToMonitorButton.setText(accountsButtonTitle);

				categoriesToMonitorButton.setText(categoriesButtonTitle);
				budgetStartDateButton.setText(budgetStartDateStr);

				budgetIsRepeat = budgetToEdit.getIsRepeatable();
				repeatSwitchView.setChecked(budgetIsRepeat);
				// Calling the handler directly sets the section visibility whether or not
				// setChecked notifies the listener.
				onCheckedChanged(repeatSwitchView, repeatSwitchView.isChecked());

				if (budgetIsRepeat) {
					budgetRepeatDurationTextField.setText("" + budgetToEdit.getDuration());
					budgetRepeatDurationTextField.setSelection(budgetRepeatDurationTextField.getText().toString().length());
					selectedTimeUnit = budgetToEdit.getDurationUnits();

					refreshRepeatButton(selectedTimeUnit);
					boolean isOn = budgetToEdit.getIsPeriodMoneyTransferEnabled();
					transferUnusedMoneySwitchView.setChecked(isOn);
				} else {
					// The stored end date is the exclusive bound. If it is the 11th at 00:00,
					// subtracting a second gives the 10th at 23:59:59, and setBudgetEndDate turns
					// that back into the 11th while showing the 10th.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(budgetToEdit.getEndDate());
					calendar.add(Calendar.SECOND, -1);
					setBudgetEndDate(new Date(calendar.getTimeInMillis()));

					// A one-off budget gets the initial unit again, with the button labelled by
					// the months string.
					selectedTimeUnit = 2;
					btnRepeatTimeUnit.setText(R.string.LBL_MONTHS);
				}
				// The transfer flag and switch are restored for both kinds of budget; for
				// repeating ones this repeats the value set just above.
				budgetTransferMoneyEnabled = budgetToEdit
						.getIsPeriodMoneyTransferEnabled();
				transferUnusedMoneySwitchView.setChecked(budgetTransferMoneyEnabled);

			}
			super.onPostExecute(result);
		}

	}

}
