/*
 * Runs a two-page wizard that creates a bank savings account, or edits one passed in through the
 * launching intent. A ViewPager adapter inflates both form pages and assigns the activity's field
 * references as a side effect, so code that touches those widgets runs in a runnable posted from
 * onCreate rather than inline. Currency and budget pickers return through onActivityResult and
 * update the shared state that Done reads. Done validates the name and opening balance, then
 * creates or edits the account through the shared manager. Before an edit that unlinks budgets
 * monitoring only this account, it asks for confirmation. It returns the account and a created
 * flag as the activity result.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every button on both pages and as the page listener, so the
 * dots and keyboards follow page changes.
 */
public class CreateBankSavingAccountWizardPageActivity extends ProtectedActivity
		implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Read once from the "isEditMode" extra; when true, an Account must also be supplied under
	 * "accountToEdit", and Done edits that account instead of creating one.
	 */
	private boolean isEditMode = false;
	private Account accountToEdit;

	private EditText accountNameTextField;
	/**
	 * Registered with the custom numeric keyboard when page 0 is inflated; its text is stripped of
	 * number formatting before it is parsed into the balance.
	 */
	private UIThemedTextFieldMultisize accountOpeningBallanceTextField;
	private Button accountCurrencyButton;
	private Button btnAutoClearHelp;
	private CheckBoxButton accountAutoclearTransactionsSwitch;

	private EditText accountDescTextField;
	private CheckBoxButton accountCheckbookRegisterSwitch;
	private CheckBoxButton hiddenAccountSwitch;
	private CheckBoxButton includeInNetworthSwitch;
	private RelativeLayout accountBudgetsFrameView;
	private Button accountBudgetButton;
	private Button accountBudgetsHelp;

	private Button doneButton;

	/**
	 * Currency passed to create or edit; it starts as the user's default, is replaced by the
	 * edited account's currency, and is replaced again by a picker result.
	 */
	private String accountCurrencyName;
	/**
	 * Request codes that let onActivityResult tell the currency picker's result from the budgets
	 * picker's.
	 */
	private final static int ACTIVITY_RESULT_SELECT_CURRENCY = 530;
	private final static int ACTIVITY_RESULT_SELECT_BUDGETS = 531;

	private ViewPager contentScrollViewAdvanced;
	private ContentScrollPagerAdapter adapter;

	private LinearLayout layoutPageControls;
	/**
	 * One dot per pager page, so two entries, indexed by page position.
	 */
	private ImageView[] dotsImageView;

	/**
	 * Budgets to link to the account; all of the user's budgets in create mode, the account's own
	 * budgets in edit mode, or the picker's checked list once the user has chosen.
	 */
	private List<Budget> accountBudgetsArray = new ArrayList<Budget>();
	/**
	 * Kept so DialogListener can check that the click came from the budget-removal warning.
	 */
	private AlertDialog editDeleteEmptyBudgetsAlertView;
	private DialogListener dialogListener = new DialogListener();

	/**
	 * Created when page 0 is inflated; tapDoneKeyboard and onBackPressed dereference it, so they
	 * rely on that page already existing.
	 */
	private CustomKeyboardManager mCustomKeyboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content is set, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_create_account_activity);

		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.CREATE_SAVING_ACCOUNT_TITLE);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getBoolean is called on them directly.
		isEditMode = extras.getBoolean("isEditMode", false);
		if (isEditMode) {
			accountToEdit = (Account) extras
					.getSerializable("accountToEdit");
		}

		contentScrollViewAdvanced = (ViewPager) findViewById(R.id.contentScrollViewAdvanced);
		contentScrollViewAdvanced.setOnPageChangeListener(this);

		adapter = new ContentScrollPagerAdapter();
		contentScrollViewAdvanced.setAdapter(adapter);

		layoutPageControls = (LinearLayout) findViewById(R.id.layoutPageControls);
		createDotPanel();

		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		List<Budget> budgetsSet = ObdeTraManager.sharedManager().getUser()
				.getBudgets();
		// With no budgets the list stays empty; in create mode every existing budget is
		// preselected.
		if (budgetsSet.size() > 0) {
			accountBudgetsArray.clear();
			accountBudgetsArray.addAll(budgetsSet);
		}

		// Pages are inflated by the pager; fill them once layout has run
		doneButton.post(new Runnable() {
			@Override
			public void run() {
				// The default currency is set first so that setAccountToEdit can overwrite it with
				// the edited account's own currency.
				setAccountCurrencyName(ObdeTraManager.sharedManager()
						.getUser().getAppSettings().getDefaultCurrency());
				if (isEditMode) {
					setAccountToEdit();
				} else {
					updateBudgetsButtonTitle();
				}
			}
		});

	}

	/**
	 * Builds the budgets button label from the current list; it needs page 1 inflated, because
	 * that page owns the button.
	 */
	private void updateBudgetsButtonTitle() {

		String str = StringsHelper
				.buttonExTitleFromBudgetsArray(accountBudgetsArray);

		accountBudgetButton.setText(str);
	}

	/**
	 * Copies the edited account into widgets on both pages; the balance field and currency button
	 * are disabled when the account reports that its opening balance cannot be edited.
	 */
	private void setAccountToEdit() {
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.EDIT_SAVING_ACCOUNT_TITLE);

		Account account = accountToEdit;
		accountNameTextField.setText(account.getName());
		// Moves the cursor to the end of the prefilled name.
		accountNameTextField.setSelection(account.getName().length());
		accountDescTextField.setText(account.getInfo());

		String strAccountOpeningBallance = NumberFormatHelper
				.formatTextFieldNumber(account.getBallance(),
						accountToEdit.getCurrencyName());

		accountOpeningBallanceTextField.setText(strAccountOpeningBallance);
		accountOpeningBallanceTextField.setEnabled(account
				.canOpeningBalanceBeEdited());
		accountOpeningBallanceTextField.setSelection(strAccountOpeningBallance
				.length());
		setAccountCurrencyName(account.getCurrencyName());
		accountCurrencyButton.setEnabled(account.canOpeningBalanceBeEdited());
		accountAutoclearTransactionsSwitch.setChecked(account
				.getClearTransactionOnCreation());
		accountCheckbookRegisterSwitch.setChecked(account
				.getEnableCheckbookRegister());
		includeInNetworthSwitch.setChecked(account.getIncludeInNetworth());

		// Replaces the all-budgets preselection from onCreate with only the budgets already linked
		// to this account.
		List<Budget> budgetsForAccount = ObdeTraManager.sharedManager()
				.budgetsForAccount(accountToEdit);
		accountBudgetsArray.clear();
		accountBudgetsArray.addAll(budgetsForAccount);

		int budgetsCount = ObdeTraManager.sharedManager().getUser()
				.getBudgetsCount();
		// The budgets row is shown only if the user owns at least one budget.
		if (budgetsCount <= 0) {
			accountBudgetsFrameView.setVisibility(View.GONE);
		} else {
			accountBudgetsFrameView.setVisibility(View.VISIBLE);
		}
		updateBudgetsButtonTitle();
		hiddenAccountSwitch.setChecked(accountToEdit.getHidden());
	}

	/**
	 * Keeps the stored currency, the button label and the balance field's currency formatting in
	 * step with each other.
	 */
	private void setAccountCurrencyName(String anAccountCurrencyName) {
		accountCurrencyName = anAccountCurrencyName;
		accountCurrencyButton.setText(accountCurrencyName);
		accountOpeningBallanceTextField.setCurrency(accountCurrencyName);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Hides both keyboards before a page change so neither stays over the other page, then moves
	 * the selected dot.
	 */
	@Override
	public void onPageSelected(int pageIndex) {
		tapDoneKeyboard();

		setSelectedDotIndex(pageIndex);
	}

	/**
	 * Resets every dot to unselected, then marks the one at pos; pos must be 0 or 1, or the array
	 * index throws.
	 */
	private void setSelectedDotIndex(int pos) {
		for (int i = 0; i < dotsImageView.length; i++) {
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
		}
		dotsImageView[pos].setImageResource(R.drawable.dot_pad_selected_01);
	}

	/**
	 * Adds two wrap-content dots to the page-control bar, with a 6 dp gap before the second one,
	 * and marks the first page selected.
	 */
	private void createDotPanel() {
		dotsImageView = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			dotsImageView[i] = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (i > 0)
				lp.leftMargin = (int) GraphicsHelper.pxFromDp(this, 6);
			lp.gravity = Gravity.CENTER;
			dotsImageView[i].setLayoutParams(lp);

			dotsImageView[i].setAdjustViewBounds(true);
			dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			dotsImageView[i]
					.setImageResource(R.drawable.dot_pad_unselected_01);

			layoutPageControls.addView(dotsImageView[i]);
		}

		setSelectedDotIndex(0);
	}

	/**
	 * Fixed two-page adapter whose instantiateItem also wires up the activity's widget fields and
	 * listeners for the inflated page.
	 */
	private class ContentScrollPagerAdapter extends PagerAdapter {

		public ContentScrollPagerAdapter() {
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View child;
			// Position 0 is the name, balance, currency and auto-clear page; any other position
			// gets the description, switches and budgets page.
			if (position == 0) {
				child = inflater
						.inflate(
								R.layout.card_form_create_bank_savings_account_wizzard_page1,
								null);

				accountNameTextField = (EditText) child
						.findViewById(R.id.accountNameTextField);
				accountOpeningBallanceTextField = (UIThemedTextFieldMultisize) child
						.findViewById(R.id.accountOpeningBalanceTextField);

				// The keyboard manager is built here because it needs the balance field from this
				// page.
				mCustomKeyboard = new CustomKeyboardManager(
					CreateBankSavingAccountWizardPageActivity.this,
						R.id.viewParent,
						R.id.viewSpaceForKeyboard, true);
				mCustomKeyboard.registerEditText(
						accountOpeningBallanceTextField,
						1, true,
						true, 2,
						false);

				accountCurrencyButton = (Button) child
						.findViewById(R.id.accountCurrencyButton);
				accountCurrencyButton.setOnClickListener(CreateBankSavingAccountWizardPageActivity.this);

				// Sets the default currency directly so the button has a label before the posted
				// runnable in onCreate runs.
				accountCurrencyName = ObdeTraManager.sharedManager().getUser()
						.getAppSettings().getDefaultCurrency();
				accountCurrencyButton.setText(accountCurrencyName);

				btnAutoClearHelp = (Button) child
						.findViewById(R.id.btnAutoClearHelp);
				btnAutoClearHelp.setOnClickListener(CreateBankSavingAccountWizardPageActivity.this);

				accountAutoclearTransactionsSwitch = (CheckBoxButton) child
						.findViewById(R.id.accountAutoclearTransactionsSwitch);
				// Auto-clear starts checked for a new account; setAccountToEdit overwrites it in
				// edit mode.
				accountAutoclearTransactionsSwitch.setChecked(true);
			} else {
				child = inflater
						.inflate(
								R.layout.card_form_create_bank_savings_account_wizzard_page2,
								null);
				accountDescTextField = (EditText) child
						.findViewById(R.id.accountDescTextField);

				accountCheckbookRegisterSwitch = (CheckBoxButton) child
						.findViewById(R.id.accountCheckbookRegisterSwitch);
				hiddenAccountSwitch = (CheckBoxButton) child
						.findViewById(R.id.hiddenAccountSwitch);
				includeInNetworthSwitch = (CheckBoxButton) child
						.findViewById(R.id.includeInNetworthSwitch);
				// Include-in-net-worth starts checked for a new account; edit mode overwrites it
				// from the account.
				includeInNetworthSwitch.setChecked(true);

				accountBudgetsFrameView = (RelativeLayout) child
						.findViewById(R.id.accountBudgetsFrameView);
				// The budgets row is hidden when the list is empty, since there would be nothing
				// to pick.
				if (accountBudgetsArray.size() <= 0) {
					accountBudgetsFrameView.setVisibility(View.GONE);
				} else {
					accountBudgetsFrameView.setVisibility(View.VISIBLE);
				}

				accountBudgetButton = (Button) child
						.findViewById(R.id.accountBudgetsButton);
				accountBudgetButton
						.setOnClickListener(CreateBankSavingAccountWizardPageActivity.this);

				accountBudgetsHelp = (Button) child
						.findViewById(R.id.accountBudgetsHelp);
				accountBudgetsHelp.setOnClickListener(CreateBankSavingAccountWizardPageActivity.this);
			}

			// Applies the app's custom font to every view of the freshly inflated page.
			GraphicsHelper.applyCustomFont(CreateBankSavingAccountWizardPageActivity.this,child);

			((ViewPager) collection).addView(child, 0);

			return child;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		/**
		 * No adapter state is saved, so the pager rebuilds its pages from scratch.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		/**
		 * POSITION_NONE marks every page as changed whenever the data set is reported changed, so
		 * pages are re-inflated and fields are reassigned.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Dispatches by identity against the stored button references, so it depends on
	 * instantiateItem having assigned them.
	 */
	@Override
	public void onClick(View v) {
		if (v == accountCurrencyButton) {
			tapCurrency();
		} else if (v == btnAutoClearHelp) {
			tapDoneKeyboard();

			Bundle extras = new Bundle();
			extras.putString("helpText", getResources().getString(R.string.LBL_AUTOCLEAR_CASH));

			Intent intent = new Intent(this, PopoverHelpTextActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		} else if (v == doneButton) {
			tapDone();
		} else if (v == accountBudgetButton) {
			tapBudgets();
		} else if (v == accountBudgetsHelp) {
			tapDoneKeyboard();

			Intent intent = new Intent(this, PopoverHelpTextActivity.class);
			intent.putExtra("helpText",
					getResources().getString(R.string.LBL_AUTOCLEAR_CASH));
			startActivity(intent);
		}
	}

	/**
	 * Hides the system keyboard for the three text fields and then the custom numeric keyboard; it
	 * reads fields from both pages, so both must already be inflated.
	 */
	private void tapDoneKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(accountNameTextField.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(accountOpeningBallanceTextField.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(accountDescTextField.getWindowToken(), 0);
		
		mCustomKeyboard.hideCustomKeyboard();

	}

	/**
	 * Sends the current button text as the preselected currency; the chosen one comes back under
	 * ACTIVITY_RESULT_SELECT_CURRENCY.
	 */
	private void tapCurrency() {
		tapDoneKeyboard();

		Bundle extras = new Bundle();
		extras.putBoolean("showManageCurrenciesButton", true);
		extras.putString("currentCurrency", accountCurrencyButton.getText()
				.toString());
		extras.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
		Intent intent = new Intent(this, CurrencyTableViewController.class);
		intent.putExtras(extras);
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
	}

	/**
	 * Sends a copy of the list as a Serializable ArrayList, so the picker's changes only take
	 * effect through its returned result.
	 */
	private void tapBudgets() {
		ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
		budgetsArray.addAll(accountBudgetsArray);

		Intent intent = new Intent(this, CheckBudgetsActivity.class);
		intent.putExtra("checkedBudgetsArray", budgetsArray);
		startActivityForResult(intent, ACTIVITY_RESULT_SELECT_BUDGETS);
	}

	/**
	 * Validates first; if any field is invalid, only feedback is shown and nothing is saved.
	 */
	private void tapDone() {
		tapDoneKeyboard();

		List<View> invalidFields = validateAccountInfo();

		boolean autoClear = accountAutoclearTransactionsSwitch.isChecked();

		Account account = null;

		// All invalid views are highlighted, but focus goes only to the first EditText;
		// validateAccountInfo adds the name before the balance, so the name wins when both fail.
		if (invalidFields.size() > 0) {
			DataValidatorHelper.highlightInvalidDataViewArray(invalidFields);
			// Focus the first invalid text field
			for (View view : invalidFields) {
				if (view instanceof EditText) {
					final EditText field = (EditText) view;
					// Focus is deferred by 500 ms; the name field gets the system keyboard, while
					// the balance field gets the custom numeric keyboard.
					field.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (field == accountNameTextField) {
								field.requestFocus();

								InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.showSoftInput(field, 0);
							} else if (field == accountOpeningBallanceTextField) {
								mCustomKeyboard.showCustomKeyboard(accountOpeningBallanceTextField);
							}
						}
					}, 500);

					// Stops after the first EditText so only one field is focused.
					break;
				}
			}
		} else {

			if (isEditMode == false) {

				// Formatting is removed from the displayed balance so NumberHelper.parseDouble
				// receives a plain number.
				String stripedAccountOpeningBallanceTextField = NumberFormatHelper
						.stripNumberFormatFromString(accountOpeningBallanceTextField
								.getText().toString());
				account = ObdeTraManager
						.sharedManager()
						.createBankSavingAccountWithName(
								accountNameTextField.getText().toString(),
								accountDescTextField.getText().toString(),
								NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField),
								accountCurrencyName, autoClear,
								accountCheckbookRegisterSwitch.isChecked(),
								accountBudgetsArray,
								hiddenAccountSwitch.isChecked(),
								includeInNetworthSwitch.isChecked());

				// Returns the new account with created=true; calling super.onBackPressed skips
				// this class's own back handling for the keyboard and page.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("account", (Serializable) account);
				returnIntent.putExtra("created", true);
				setResult(RESULT_OK, returnIntent);
				super.onBackPressed();

			} else if (isEditMode) {

				// In edit mode, the budgets being unlinked that monitor no other account are
				// checked for before anything is saved.
				List<Object> removedBudgetMonitoredThisAccountOnly = removedBudgetsMonitoredOnlyAccountToEdit(accountBudgetsArray);

				// Any such budget stops the save and shows a warning instead, with the singular or
				// plural message chosen by count; the edit then happens in DialogListener only if
				// the user confirms.
				if (removedBudgetMonitoredThisAccountOnly.size() > 0) {
					String message;
					if (removedBudgetMonitoredThisAccountOnly.size() == 1) {
						message = getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGET);
					}
					else {
						message = getResources().getString(R.string.WRN_DELETE_ACCOUNT_WITH_ONLY_BUDGETS);
					}

					com.obdetra.androidphone.CustomObjects.AlertDialog.Builder alertBuilder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(
							CreateBankSavingAccountWizardPageActivity.this);
					editDeleteEmptyBudgetsAlertView = alertBuilder.setMessage(message)
							.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
							.setPositiveButton(R.string.BTN_DELETE_BUDGETS, dialogListener)
							.show();

				} else {
					String stripedAccountOpeningBallanceTextField = NumberFormatHelper
							.stripNumberFormatFromString(accountOpeningBallanceTextField
									.getText().toString());

					account = ObdeTraManager
							.sharedManager()
							.editBankSavingAccount(
									accountToEdit,
									accountNameTextField.getText().toString(),
									accountDescTextField.getText().toString(),
									NumberHelper.parseDouble(stripedAccountOpeningBallanceTextField),
									accountCurrencyName,
									autoClear,
									accountCheckbookRegisterSwitch.isChecked(),
									accountBudgetsArray,
									includeInNetworthSwitch.isChecked());
					// The hidden flag is applied after the edit, because editBankSavingAccount
					// takes no hidden parameter.
					if (hiddenAccountSwitch.isChecked() && !account.getHidden()) ObdeTraManager.sharedManager().hideAccount(account);
					else if (!hiddenAccountSwitch.isChecked() && account.getHidden()) ObdeTraManager.sharedManager().showAccount(account);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("account", (Serializable) account);
					returnIntent.putExtra("created", false);
					setResult(RESULT_OK, returnIntent);
					// Finishes through the platform back behaviour, bypassing this class's
					// override.
					onBackPressedSuper();
				}

				if (account != null) {
					if (hiddenAccountSwitch.isChecked() && !account.getHidden()) {
						ObdeTraManager.sharedManager().hideAccount(account);
					} else if (!hiddenAccountSwitch.isChecked()
							&& account.getHidden()) {
						ObdeTraManager.sharedManager().showAccount(account);
					}
				}
			}
		}

	}

	/**
	 * Returns the invalid views in the order name, then balance, which tapDone relies on when
	 * choosing the field to focus.
	 */
	private List<View> validateAccountInfo() {

		List<View> invalidViews = new ArrayList<View>();

		// Trims the name and writes it back to the field, so "  Savings " is both validated and
		// saved as "Savings".
		accountNameTextField.setText(accountNameTextField.getText().toString()
				.trim());
		if (!DataValidatorHelper.isNotEmpty(accountNameTextField.getText()
				.toString())) {
			invalidViews.add(accountNameTextField);
		} else if (this.isEditMode) {
			if (!DataValidatorHelper.validateAccountEditName(accountNameTextField
					.getText().toString(), accountToEdit)) {
				invalidViews.add(accountNameTextField);

				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(
						CreateBankSavingAccountWizardPageActivity.this)
						.setMessage(
								R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
						.setPositiveButton(R.string.BTN_OK, null).show();
			}
		} else if (!isEditMode) {
			if (!DataValidatorHelper.validateAccountName(accountNameTextField
					.getText().toString())) {
				invalidViews.add(accountNameTextField);

				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(
						CreateBankSavingAccountWizardPageActivity.this)
						.setMessage(
								R.string.ALERT_ACCOUNT_WITH_SAME_NAME_EXIST)
						.setPositiveButton(R.string.BTN_OK, null).show();
			}
		}

		if (!DataValidatorHelper.isNumber(accountOpeningBallanceTextField
				.getText().toString())) {
			invalidViews.add(accountOpeningBallanceTextField);
		}

		// Both checked fields live on page 0, so the pager and dot return there whenever anything
		// fails.
		if (invalidViews.size() > 0) {
			contentScrollViewAdvanced.setCurrentItem(0, true);
			setSelectedDotIndex(0);
		}

		return invalidViews;
	}

	// Budgets removed from the edited account that monitor only this account
	private List<Object> removedBudgetsMonitoredOnlyAccountToEdit(
			List<Budget> newBudgetsArray) {

		// The budgets are copied into Object lists because the ArrayHelper calls take
		// List<Object>; the difference takes the existing budgets first and the new selection
		// second.
		List<Object> newBudgets = new ArrayList<Object>();
		for (Budget budget : newBudgetsArray) {
			newBudgets.add(budget);
		}

		List<Object> existingBudgets = new ArrayList<Object>();
		for (Budget budget : accountToEdit.budgetsArray()) {
			existingBudgets.add(budget);
		}
		
		List<Object> removedBudgets = ArrayHelper.objectsRemovedFromArray(
				existingBudgets, newBudgets);

		List<Budget> budgetsForOnlyThisAccount = ObdeTraManager.sharedManager()
				.budgetsMonitoredOnlyAccount(accountToEdit);

		List<Object> budgetsOnlyThisAccount = new ArrayList<Object>();
		for (Budget budget : budgetsForOnlyThisAccount) {
			budgetsOnlyThisAccount.add(budget);
		}
		
		// The result feeds tapDone, where a non-empty list triggers the delete-budgets warning.
		List<Object> removedBudgetMonitoredThisAccountOnly = ArrayHelper.andArray(removedBudgets,
				budgetsOnlyThisAccount);

		return removedBudgetMonitoredThisAccountOnly;
	}

	/**
	 * Handles the budget-removal warning; Cancel leaves the form open unchanged, and Delete
	 * Budgets performs the same edit as tapDone's unwarned path with the current budget selection.
	 */
	private class DialogListener
			implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int buttonIndex) {
			if (dialog == editDeleteEmptyBudgetsAlertView) {

				if (buttonIndex == DialogInterface.BUTTON_NEGATIVE) {
					// do nothing
				} else if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
					// Every field is re-read at click time, so the saved values are whatever the
					// form holds when the user confirms.
					Account account = ObdeTraManager.sharedManager()
							.editBankSavingAccount(
									accountToEdit,
									accountNameTextField.getText().toString(),
									accountDescTextField.getText().toString(),
									NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(accountOpeningBallanceTextField.getText().toString())),
									accountCurrencyName,
									accountAutoclearTransactionsSwitch
											.isChecked(),
									accountCheckbookRegisterSwitch.isChecked(),
									accountBudgetsArray,
									includeInNetworthSwitch.isChecked());
					if (hiddenAccountSwitch.isChecked() && !account.getHidden()) ObdeTraManager.sharedManager().hideAccount(account);
					else if (!hiddenAccountSwitch.isChecked() && account.getHidden()) ObdeTraManager.sharedManager().showAccount(account);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("account", (Serializable) account);
					returnIntent.putExtra("created", false);
					setResult(RESULT_OK, returnIntent);
					onBackPressedSuper();
				}
			}
		}
	}

	/**
	 * A result code of -1 is RESULT_OK; cancelled pickers leave the currency and budgets
	 * untouched, and unknown request codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
			if (resultCode == -1) {
				// Updates the stored currency, the button label and the balance field's formatting
				// from the picker's "currencyNameSelected" extra.
				this.accountCurrencyName = data.getStringExtra("currencyNameSelected");
				accountCurrencyButton.setText(accountCurrencyName);
				accountOpeningBallanceTextField.setCurrency(data.getStringExtra("currencyNameSelected"));
			}
		} else if (requestCode == ACTIVITY_RESULT_SELECT_BUDGETS) {
			if (resultCode == -1) {
				ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
				// Expects the picker to return an ArrayList of Budget under the same
				// "checkedBudgetsArray" key that tapBudgets sent.
				budgetsArray.addAll((ArrayList<Budget>) data.getSerializableExtra("checkedBudgetsArray"));
				accountBudgetsArray.clear();
				accountBudgetsArray.addAll(budgetsArray);
				updateBudgetsButtonTitle();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lets tapDone and DialogListener finish through the platform back behaviour without passing
	 * through the override below.
	 */
	private void onBackPressedSuper() {
		super.onBackPressed();
	}
	
	/**
	 * Ignored while the inherited password screen is showing. Otherwise one press hides the custom
	 * keyboard if it is shown and not animating, a press on page 1 returns to page 0, and only a
	 * press on page 0 cancels.
	 */
	@Override
	public void onBackPressed() {
		if (!passwordScreenVisible) {
			if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
				mCustomKeyboard.hideCustomKeyboard();
			} else if (contentScrollViewAdvanced.getCurrentItem() == 1) {
				contentScrollViewAdvanced.setCurrentItem(0, true);
			} else {
				setResult(RESULT_CANCELED);
				super.onBackPressed();
			}
		}
	}
}
