/*
 * Shows a form for creating, editing, duplicating or executing a transfer between two accounts,
 * and saves it through the shared ObdeTraManager. onCreate binds the views and sets the date to
 * now. It then applies intent extras in a fixed order, so later keys override earlier ones. The
 * account setters keep the chosen accounts, currency labels, generated description and
 * exchange-rate rows in step, and with exactly two user accounts they pair the other side
 * automatically. Three text watchers link the source amount, the rate and the converted amount;
 * code-driven writes use setTextWithoudListeners so they do not trigger those watchers again.
 * tapDone validates the form, derives the rate, then creates or edits the transfer and leaves the
 * screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Transfer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Transactions.TransactionViewController;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.DateTimePicker;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.ObjectTables.History.StringHistoryItemsActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransferTransactionViewActivity extends TransactionViewController implements View.OnClickListener, DateTimePicker.ICustomDateTimeListener{

    /**
     * Request code for the account picker. The source and destination pickers share it, and
     * isFromAccountSelection tells onActivityResult which side the returned account belongs to.
     */
    private static final int ACTIVITY_RESULT_SELECT_ACCOUNTS = 545;
    /**
     * Request code for the description history list. Its result fills the description from either
     * a picked item or a typed new value.
     */
    private static final int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
	// UI Controlls
	private Button btnDate;
	/**
	 * Tapping this runs updateCurrencyRate again, which replaces whatever rate the user typed with
	 * the converter's rate for the current pair.
	 */
	private Button btnCurrencyRate;
	/**
	 * Has the same effect as btnDescHistory: both open the description history screen.
	 */
	private Button btnAutoCompleteDescription;
	private Button transactionFromCurrencyButton;
	/**
	 * The rate is shown with six-digit formatting wherever this code writes it, unlike the two
	 * amount fields.
	 */
	private UIThemedTextFieldMultisize transactionConvertRateTextField;
	private UIThemedTextFieldMultisize transactionAmountTextField;
	private UIThemedTextFieldMultisize transactionConvertedAmountTextField;
	private Button transactionFromAccountButton;
	private Button btnFromAccountButton;
    private Button transactionToAccountButton;
    private Button btnToAccountButton;
    private EditText transactionNotesTextField;
	private TextView transactionDescTextField;
	/**
	 * This row and viewReceiveAmount are shown only while the source and destination currencies
	 * differ; updateCurrencyRate decides which.
	 */
	private RelativeLayout viewExchangeRate;
	private RelativeLayout viewReceiveAmount;
	/**
	 * Becomes visible together with viewImages through showImagesSection.
	 */
	private RelativeLayout viewDate;
	private RelativeLayout viewImages;
	private Button transactionDateButton;
	private Button btnAttachImages;
	private Button btnAddImage;
	private Button doneButton;
	private ButtonWithPressedStateShadow btnHelpMain;
    private Button transactionToCurrencyButton;
	private Button btnDescHistory;
	
	
	// Custom Numpad
    private CustomKeyboardManager mCustomKeyboard;


	//Image attachments
	private ImageListViewControllerHelper imageListViewController;
	// END UI Controlls
	
    private TransactionAmountTextListener transactionAmountTextListener = new TransactionAmountTextListener();
    /**
     * Kept as fields so the same watcher instance stays attached for the life of the activity.
     * Each watcher forwards afterTextChanged to the matching handler below.
     */
    private ExchangeRateTextListener exchangeRateTextListener = new ExchangeRateTextListener();
    private ToAmountTextListener toAmountTextListener = new ToAmountTextListener();


	/**
	 * Changed only through setTransactionDate, so the field and the button label stay in step. It
	 * starts as the current time in onCreate.
	 */
	private Date transactionDate;
	/**
	 * Set just before an account picker is launched and read when its result comes back. It is
	 * true for the source picker and false for the destination picker.
	 */
	private boolean isFromAccountSelection = false;
    private Account transactionFromAccount;
    private Account transactionToAccount;
    /**
     * Mirrors the source account's currency. The selection handlers and setters update it. The
     * exchange check in updateCurrencyRate reads the source currency button text instead of this
     * field.
     */
    private String fromCurrencyName;
    private String toCurrencyName;
    /**
     * While false, every account change rewrites the description with generated text. The edit,
     * duplicate and description-history paths decide whether it becomes true.
     */
    private boolean isDescriptionChangedByUser;

    /**
     * Filled from a loaded transaction or schedule and passed unchanged to the manager on save.
     * Loaders clear it before copying, so repeated loads do not pile up categories.
     */
    private List<Category> transactionCategoriesArray = new ArrayList<Category>();
    /**
     * Chooses how an edit of the converted amount is handled. While false, the source amount is
     * back-computed from the rate; once true, the rate is recomputed from both amounts. It becomes
     * true on the first source-amount change and when an existing transaction is loaded for
     * editing.
     */
    private boolean fromAmountWasChanged = false;
    /**
     * Guards tapDone against running twice, for example on a quick double tap, before the screen
     * closes.
     */
    private boolean isPerformingTask = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Names this screen for the base controller.
		this.screenName = "New Transfer";
        // Removes the title bar. Android requires this request before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_create_transaction_transfer_activity);
		// A swipe on the scroll view acts as going back.
		OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.contentScrool), this);

		doneButton = (Button)findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
        transactionFromAccountButton = (Button)findViewById(R.id.transactionFromAccountButton);
        transactionFromAccountButton.setOnClickListener(this);
        btnFromAccountButton = (Button)findViewById(R.id.btnFromAccountButton);
        btnFromAccountButton.setOnClickListener(this);
        transactionToAccountButton = (Button)findViewById(R.id.transactionToAccountButton);
        transactionToAccountButton.setOnClickListener(this);
        btnToAccountButton = (Button)findViewById(R.id.btnToAccountButton);
        btnToAccountButton.setOnClickListener(this);
        transactionDescTextField = (TextView)findViewById(R.id.transactionDescTextField);
	    btnDescHistory = (Button)findViewById(R.id.btnDescHistory);
	    btnDescHistory.setOnClickListener(this);
	    btnAutoCompleteDescription = (Button)findViewById(R.id.btnAutoCompleteDescription);
	    btnAutoCompleteDescription.setOnClickListener(this);

        // The custom numpad is attached to the parent view and a spacer view. The three numeric
        // fields are registered with it below, while the notes field uses the system keyboard.
        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent,R.id.viewSpaceForKeyboard,false);


		transactionNotesTextField = (EditText)findViewById(R.id.transactionNotesTextField);
		// On focus, the notes field shows the system keyboard and hides the custom numpad so the
		// two never cover the form together. On losing focus, the system keyboard is hidden.
		transactionNotesTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				if(!hasFocus)
				{
					imm.hideSoftInputFromWindow (transactionNotesTextField.getWindowToken(), 0);
				}
				else
				{
					imm.showSoftInput (transactionNotesTextField, 0);
					mCustomKeyboard.hideCustomKeyboard();
				}
			}
		});
        transactionFromCurrencyButton = (Button)findViewById(R.id.transactionFromCurrencyButton);
        transactionAmountTextField = (UIThemedTextFieldMultisize)findViewById(R.id.transactionAmountTextField);
        // Watchers are attached before any text is loaded. The loaders below write with
        // setTextWithoudListeners so that loading a transaction does not run the recompute
        // handlers.
        transactionAmountTextField.addTextChangedListener(transactionAmountTextListener);
        mCustomKeyboard.registerEditText(transactionAmountTextField,2,true,false,2,false);
        viewReceiveAmount = (RelativeLayout)findViewById(R.id.viewReceiveAmount);
        transactionConvertedAmountTextField = (UIThemedTextFieldMultisize)findViewById(R.id.transactionConvertedAmountTextField);
        transactionConvertedAmountTextField.addTextChangedListener(toAmountTextListener);
        transactionToCurrencyButton = (Button)findViewById(R.id.transactionToCurrencyButton);
        transactionToCurrencyButton.setOnClickListener(this);
        mCustomKeyboard.registerEditText(transactionConvertedAmountTextField, 2, true, false, 2, false);
        viewExchangeRate = (RelativeLayout)findViewById(R.id.viewExchangeRate);
        transactionConvertRateTextField = (UIThemedTextFieldMultisize)findViewById(R.id.transactionConvertRateTextField);
        transactionConvertRateTextField.addTextChangedListener(exchangeRateTextListener);
        btnCurrencyRate = (Button)findViewById(R.id.btnCurrencyRate);
        btnCurrencyRate.setOnClickListener(this);
        // The rate field is registered like the amount fields but passes 6 where they pass 2.
        mCustomKeyboard.registerEditText(transactionConvertRateTextField,2,true,false,6,false);
        viewDate = (RelativeLayout)findViewById(R.id.viewDate);
        transactionDateButton = (Button)findViewById(R.id.transactionDateButton);
        transactionDateButton.setOnClickListener(this);
        btnDate = (Button)findViewById(R.id.btnDateWithPlusSign);
        btnDate.setOnClickListener(this);

		viewImages = (RelativeLayout)findViewById(R.id.viewImages);
		imageListViewController = new ImageListViewControllerHelper(this);
		
		btnAttachImages = (Button)findViewById(R.id.btnAttachImages);
		btnAttachImages.setOnClickListener(this);
		btnAddImage = (Button)findViewById(R.id.btnAddImage);
		btnAddImage.setOnClickListener(this);
		btnHelpMain = (ButtonWithPressedStateShadow)findViewById(R.id.btnHelpMain);
		btnHelpMain.setOnClickListener(this);
		Typeface fontLight = Typeface.SANS_SERIF;
		btnHelpMain.setTypeface(fontLight);
		
        hideImagesSection();
		
		// Today is the default. The edit, duplicate and schedule loaders below replace it.
		this.setTransactionDate(new Date());
		
		// Edit Mode Stuff
		Bundle bundle = getIntent().getExtras();
		// Extras are applied one after another, so a later key wins. An explicit
		// transactionFromAccount or transactionToAccount overrides the accounts taken from an
		// edited or duplicated transaction, and an explicit description overrides generated text.
		if(bundle != null)
		{
			if(bundle.containsKey("isEditMode"))
			{
				// Read first because tapDone uses this flag to choose between creating and
				// editing.
				this.isEditMode = bundle.getBoolean("isEditMode",false);	
			}
			if(bundle.containsKey("selectedTransaction"))
			{
                // This key carries an Account and preselects the source. Passing true lets the
                // setter fill the destination when the user has exactly two accounts.
                this.setTransactionFromAccount((Account) bundle.getSerializable("selectedTransaction"),true);
			}
			if(bundle.containsKey("transactionToEdit"))
			{
				this.setTransactionToEdit((Transaction)bundle.getSerializable("transactionToEdit"));
			}
			if(bundle.containsKey("transactionToDuplicate"))
			{
                this.setTransactionToDuplicate((Transaction)bundle.getSerializable("transactionToDuplicate"));
			}
			if(bundle.containsKey("scheduledTransactionToExecute"))
			{
                this.setScheduledTransactionToExecute((ScheduledTransactionHandler)bundle.getSerializable("scheduledTransactionToExecute"));
			}
            if(bundle.containsKey("transactionFromAccount"))
            {
                this.setTransactionFromAccount((Account)bundle.getSerializable("transactionFromAccount"), true);
            }
            if(bundle.containsKey("transactionToAccount"))
            {
                this.setTransactionToAccount((Account)bundle.getSerializable("transactionToAccount"), true);
            }
            if(bundle.containsKey("transactionDescTextField.text"))
            {
                // Written after all account setters have run, so their generated description
                // cannot replace this text.
                this.transactionDescTextField.setText(bundle.getString("transactionDescTextField.text"));
            }
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		if(imageListViewController != null)
		{
			// Exactly one image uses the singular label; any other count, zero included, uses the
			// plural label.
			if(imageListViewController.getImageObjectsArray().size() == 1)
			{
				btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE), imageListViewController.getImageObjectsArray().size()));	
			}
			else
			{
				btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
			}
		}
		else
		{
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
		}
	}
	
    /**
     * Every date change goes through here, so the stored Date and the button text always match.
     */
    private void setTransactionDate(Date date)
    {
    	transactionDate = date;
    	transactionDateButton.setText(DateHelper.stringValue(date));
    }

    /**
     * Requires a non-null account, because the first lines read it. Callers that may hold null go
     * through fromAccountDidSelected, which filters null out.
     */
    private void setTransactionFromAccount(Account account, boolean triggerToAccount)
    {
        this.transactionFromAccount = account;
        transactionFromAccountButton.setText(account.getName());
        this.fromCurrencyName = account.getCurrencyName();
        transactionFromCurrencyButton.setText(account.getCurrencyName());

        if(triggerToAccount)
        {
            List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
            // With exactly two accounts the destination must be the other one. The index maths
            // picks it: for accounts [A, B] with B selected at index 1, 1 - 1 = 0 gives A.
            if(accountsArray.size() == 2)
            {
                int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray ,account);
                Account toAccount = accountsArray.get(1 - indexOfSelectedAccount);
                // Passing false stops setTransactionToAccount from pairing back and calling this
                // setter again.
                setTransactionToAccount(toAccount, false);
            }
        }
        // When the user has not edited the description and both sides are set, moving money from a
        // non-cash account into a cash account gets the ATM withdrawal text. Every other pair gets
        // the "between A and B" text built from both account names.
        if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null && !this.transactionFromAccount.getAccountType().equals("CashAccount") && this.transactionToAccount.getAccountType().equals("CashAccount"))
        {
            transactionDescTextField.setText(getResources().getString(R.string.ATM_WITHDRAWAL));
        }
        else
        {
            if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null)
            {
                transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), this.transactionFromAccount.getName(), this.transactionToAccount.getName()));
            }
        }
        // The amount field shows the source currency. The converted field follows the destination
        // in the other setter.
        transactionAmountTextField.setCurrency(account.getCurrencyName());
        // The pair may now have different currencies, so the rate and the visibility of the
        // exchange rows are refreshed.
        updateCurrencyRate();
    }

    /**
     * Mirror of setTransactionFromAccount for the destination side, with the same non-null
     * precondition, two-account pairing and description rule.
     */
    private void setTransactionToAccount(Account account, boolean triggerFromAccount)
    {
        this.transactionToAccount = account;
        transactionToAccountButton.setText(account.getName());
        this.toCurrencyName = account.getCurrencyName();
        transactionToCurrencyButton.setText(account.getCurrencyName());
        if(triggerFromAccount)
        {
            List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
            if(accountsArray.size() == 2)
            {
                // Same index trick as for the source: selecting index 0 of two accounts gives 1 -
                // 0 = 1.
                int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray ,account);
                Account fromAccount = accountsArray.get(1 - indexOfSelectedAccount);
                setTransactionFromAccount(fromAccount, false);
            }
        }

        if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null && !this.transactionFromAccount.getAccountType().equals("CashAccount") && this.transactionToAccount.getAccountType().equals("CashAccount"))
        {
            transactionDescTextField.setText(getResources().getString(R.string.ATM_WITHDRAWAL));
        }
        else
        {
            if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null)
            {
                transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), this.transactionFromAccount.getName(), this.transactionToAccount.getName()));
            }
        }

        // The converted amount field takes the destination account's currency.
        transactionConvertedAmountTextField.setCurrency(account.getCurrencyName());
        updateCurrencyRate();
    }

	/**
	 * Loads one leg of an existing transfer into the form. For a deposit leg, the sender is the
	 * source and the leg's own account is the destination. For any other type, the leg's account
	 * is the source and its recipient is the destination.
	 */
	private void setTransactionToEdit(final Transaction trs)
    {
		this.transactionToEdit = trs;

        // Shown at once, though the account selection calls below may replace it with generated
        // text while isDescriptionChangedByUser is still false. The branches after them set the
        // final text.
        transactionDescTextField.setText(trs.getDesc());

        if(transactionToEdit.getTransactionType().equals("TransferDepositTransaction"))
        {
            Transaction depositTransaction = trs;
            fromAccountDidSelected(depositTransaction.getSenderAccount());
            toAccountDidSelected(depositTransaction.getAccount());


            // Runs after account selection for that reason. A stored per-leg "transfer from" text
            // becomes the combined "between A and B" text and leaves the flag unchanged, so later
            // account changes keep regenerating it.
            if(trs.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_FROM_A), depositTransaction.getSenderAccount().getName())))
            {
                transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), depositTransaction.getSenderAccount().getName(), (depositTransaction).getAccount().getName()));
            }
            else if(depositTransaction.getAccount().getAccountType().equals("CashAccount") && !depositTransaction.getSenderAccount().getAccountType().equals("CashAccount"))
            {
                transactionDescTextField.setText(trs.getDesc());
                // For non-cash to cash, the stored text is kept. The flag stays false only when
                // that text is exactly the ATM withdrawal string, so a custom text is protected
                // from regeneration.
                isDescriptionChangedByUser = !trs.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
            }
            else{
                transactionDescTextField.setText(trs.getDesc());
                isDescriptionChangedByUser = true;
            }

            // Marks the source amount as known, so a later edit of the converted amount recomputes
            // the rate instead of overwriting the source amount.
            fromAmountWasChanged = true;
            // The source amount is rebuilt by dividing the deposit amount by its rate, with the
            // sign dropped: a deposit of 90 at rate 0.9 shows 100.
            transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(Math.abs(depositTransaction.getAmount().doubleValue() / depositTransaction.getExchangeRate().doubleValue()),transactionFromAccount.getCurrencyName()));
            String str = NumberFormatHelper.formatNumber(depositTransaction.getExchangeRate(),6);
            // The rate is formatted to six digits, then thousands separators are inserted.
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.insertThousendsToNumberStr(str,false));
            // The leg's own amount is already the converted amount, so the rate is not applied again.
            double convertedAmount = Math.abs(depositTransaction.getAmount());
            transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(convertedAmount,transactionToAccount.getCurrencyName()));
        }
        else
        {
            Transaction withdrawTransaction = trs;
            fromAccountDidSelected(withdrawTransaction.getAccount());
            toAccountDidSelected(withdrawTransaction.getRecipientAccount());

            // The accounts are checked for null before their names are read here. A per-leg
            // "transfer to" or "transfer from" text is turned into the combined text in the next
            // two branches.
            if (withdrawTransaction.getRecipientAccount() != null && withdrawTransaction.getAccount() != null &&  withdrawTransaction.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_TO_A), withdrawTransaction.getRecipientAccount().getName())))
            {
                transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), withdrawTransaction.getAccount().getName(), withdrawTransaction.getRecipientAccount().getName()));
            }
            else if (withdrawTransaction.getAccount() != null && withdrawTransaction.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_FROM_A), withdrawTransaction.getAccount().getName())))
            {
                transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), withdrawTransaction.getAccount().getName(), withdrawTransaction.getRecipientAccount().getName()));
            }
            else if (withdrawTransaction.getAccount() != null && withdrawTransaction.getRecipientAccount() != null && withdrawTransaction.getRecipientAccount().getAccountType().equals("CashAccount") && !withdrawTransaction.getAccount().getAccountType().equals("CashAccount"))
            {
                transactionDescTextField.setText(trs.getDesc());
                isDescriptionChangedByUser = !trs.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
            }
            else
            {
                transactionDescTextField.setText(withdrawTransaction.getDesc());
                isDescriptionChangedByUser = true;
            }

            fromAmountWasChanged = true;
            if (transactionFromAccount != null) {
                // A withdraw leg stores a negative amount; negating it and taking the absolute
                // value shows -100 as 100.
                transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(Math.abs(-withdrawTransaction.getAmount()), transactionFromAccount.getCurrencyName()));
            }
            String str = NumberFormatHelper.formatNumber(withdrawTransaction.getExchangeRate(),6);
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.insertThousendsToNumberStr(str,false));
            if (transactionToAccount != null) {
                // The converted amount is the leg's amount times its rate, without sign: -100 ×
                // 0.9 shows 90. It is skipped when no destination was found.
                double convertedAmount2 = Math.abs(withdrawTransaction.getAmount() * withdrawTransaction.getExchangeRate());
                transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(convertedAmount2,transactionToAccount.getCurrencyName()));
            }
        }

		transactionNotesTextField.setText(trs.getNotes());
		
		
		this.setTransactionDate(trs.getDate());

		// The image list is emptied, then refilled from the transaction. The section is shown only
		// when at least one image was added.
		imageListViewController.removeAllImages();
		for (Bitmap image : trs.imagesArray()) 
		{
        	imageListViewController.addImage(image, false);
		}
		if(imageListViewController.getImageObjectsArray().size() <= 0) {
            hideImagesSection();
        } else {
            showImagesSection();
        }
		// The label is built from the transaction's own image count: one image uses the singular
		// string, any other count uses the plural.
		if (trs.imagesArray().size() == 1) 
		{
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE), trs.imagesArray().size()));
		}
		else
		{
			btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), trs.imagesArray().size()));
		}

        // Cleared first so that loading replaces the categories instead of adding to them.
        transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(trs.categoriesArray());
		this.updateCategoriesButtonTitle();
	}

	/**
	 * Prefills a new transfer from an existing withdraw-style transaction: its account is the
	 * source and its recipient the destination. Both accounts are read directly for the
	 * description check, so the transaction must carry both.
	 */
	private void setTransactionToDuplicate(final Transaction transaction)
    {
		this.transactionToDuplicate = transaction;
        fromAccountDidSelected(transaction.getAccount());
        toAccountDidSelected(transaction.getRecipientAccount());
		// Same description rule as for editing: a "transfer to" text becomes the combined text,
		// non-cash to cash keeps the text and may flag it as user-edited, and anything else is
		// kept as user-edited.
		if(transaction.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_TO_A), transaction.getRecipientAccount().getName())))
		{
			transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), transaction.getAccount().getName(), transaction.getRecipientAccount().getName()));
		}
		else if(transaction.getRecipientAccount().getAccountType().equals("CashAccount") && !transaction.getAccount().getAccountType().equals("CashAccount"))
		{
			transactionDescTextField.setText(transaction.getDesc());
            isDescriptionChangedByUser = !transaction.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
		}
		else{
			transactionDescTextField.setText(transaction.getDesc());
            isDescriptionChangedByUser = true;
		}

		transactionNotesTextField.setText(transaction.getNotes());
		// The stored amount is negated for display, so -100 shows as 100.
		transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(-transaction.getAmount(),transactionFromAccount.getCurrencyName()));
		Date transactionDate = transaction.getDate();
        // If the manager reports the source account as active for the last ten days, the copy is
        // dated now; otherwise it keeps the original date.
        if (ObdeTraManager.sharedManager().isAccountActiveForTheLast10Days(transaction.getAccount()) )
        {
            transactionDate = new Date();
        }
        setTransactionDate(transactionDate);
        String str = NumberFormatHelper.formatNumber(transaction.getExchangeRate(),6);
        transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.insertThousendsToNumberStr(str,false));
        // Converted amount equals |amount × rate|, for example |-100 × 1.25| = 125, formatted in
        // the destination currency.
        double convertedAmount = Math.abs(transaction.getAmount() * transaction.getExchangeRate());
        transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(convertedAmount,transactionToAccount.getCurrencyName()));

        // Images are added to the list without clearing it first. The section is shown only if the
        // list then holds any image.
        for (Bitmap image : transactionToDuplicate.imagesArray())
        {
            imageListViewController.addImage(image, false);
        }
        if(imageListViewController.getImageObjectsArray().size() <= 0) {
            hideImagesSection();
        } else {
            showImagesSection();
        }
        if (transaction.imagesArray().size() == 1)
        {
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE), transaction.imagesArray().size()));
        }
        else
        {
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), transaction.imagesArray().size()));
        }

		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(transaction.categoriesArray());
        this.updateCategoriesButtonTitle();
	}
	
	/**
	 * Prefills the form from a scheduled transfer so that saving executes it.
	 */
	private void setScheduledTransactionToExecute(final ScheduledTransactionHandler transactionHandler)
	{
		this.scheduledTransactionToExecute = transactionHandler;

        ScheduledTransactionHandler transaction = transactionHandler;
        // Accounts are looked up by id. A null lookup leaves that side unset, because the
        // selection methods ignore null; the amount is then formatted in the schedule's currency.
        fromAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transaction.getAccountId()));
        toAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transaction.getRecipientAccountId()));
        transactionDescTextField.setText(transaction.getDesc());
        Log.e("transf trans","transaction.getAmount(): "+transaction.getAmount() );
        // An amount at or below 0.00001 in size is treated as zero and leaves the field untouched.
        // Otherwise the sign is flipped, so -50 shows 50. The amount uses the source currency when
        // a source account was found, and the schedule's own currency otherwise.
        if(Math.abs(transaction.getAmount()) > 0.00001) {
            transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(-transaction.getAmount(),(transactionFromAccount != null) ? transactionFromAccount.getCurrencyName() : transactionHandler.getCurrencyName()));
        }
        // The source currency label is overwritten with the schedule's currency.
        // updateCurrencyRate compares this label text with the destination currency, so this
        // currency decides whether the exchange rows appear.
        transactionFromCurrencyButton.setText(transactionHandler.getCurrencyName());
        updateCurrencyRate();
        // Scheduled executions start with no images.
        imageListViewController.removeAllImages();
        hideImagesSection();
		transactionCategoriesArray.clear();
		transactionCategoriesArray.addAll(transaction.categoriesArray());
        this.updateCategoriesButtonTitle();
        // A one-off schedule uses its execute date. A repeating one uses its first waiting
        // execution date.
        if(!transactionHandler.getIsRepeatable()) {
            setTransactionDate(transactionHandler.getExecuteDate());
        } else {
            setTransactionDate(transactionHandler.firstWaitingExecuteDate());
        }
	}
	
	/**
	 * Shows the exchange rows only when both accounts are set and the source currency label
	 * differs from the destination currency. In that case the converter's rate for 1.0 unit is
	 * written, with the destination currency as the first argument, or "0" when the converter
	 * returns null.
	 */
	private void updateCurrencyRate()
	{
        String fromCurrency = transactionFromCurrencyButton.getText().toString();
        boolean b1 = (transactionFromAccount != null
                && transactionToAccount != null
                && !fromCurrency.equals(transactionToAccount.getCurrencyName()));



		if(b1)
		{
			Double conversionRate = CurrencyConverter.convertCurrency(transactionToAccount.getCurrencyName(), fromCurrency, 1.0);
			if(conversionRate != null)
			{
				// The rate is written without listeners. The call to exchangeRateTextFieldChange
				// below then updates the converted amount explicitly from the new rate.
				transactionConvertRateTextField.setTextWithoudListeners( NumberFormatHelper.formatNumber(conversionRate, 6));
			}
			else
			{
                transactionConvertRateTextField.setTextWithoudListeners("0");
			}
			
			this.exchangeRateTextFieldChange();

			this.showCurrencyExchangeUI();
		}
		else
		{
			this.hideCurrencyExchangeUI();
		}
	}
	
	private void updateCategoriesButtonTitle()
	{
	}

	private void hideImagesSection() {
	}
    /**
     * Shows the date row along with the image row.
     */
    private void showImagesSection() {
        viewDate.setVisibility(View.VISIBLE);
        viewImages.setVisibility(View.VISIBLE);
    }

    private void showCurrencyExchangeUI() {
        viewReceiveAmount.setVisibility(View.VISIBLE);
        viewExchangeRate.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also removes the rows from the layout, so a same-currency transfer takes no space for
     * them.
     */
    private void hideCurrencyExchangeUI() {
		viewReceiveAmount.setVisibility(View.GONE);
		viewExchangeRate.setVisibility(View.GONE);
	}
	
	/**
	 * The two account checks are separate ifs. The remaining buttons form one else-if chain, so
	 * each click runs only the handler for its own view.
	 */
	@Override
	public void onClick(View v) {
		if(v == transactionFromAccountButton || v == btnFromAccountButton)
		{
			tapFromAccountButton();
		}
        if(v == transactionToAccountButton || v == btnToAccountButton)
        {
            tapToAccountButton();
        }
		if(v == btnDescHistory || v == btnAutoCompleteDescription)
		{
			tapDescHistory();
		}
        else if(v == btnCurrencyRate)
        {
            updateCurrencyRate();
        }
		else if(v == btnDate || v == transactionDateButton) 
		{
			tapDate();
		}
		else if(v == btnAttachImages) 
		{
			tapSeeImagesGallery();
		}
		else if(v == btnAddImage) 
		{
			tapAddImage();
		}
		else if(v == btnHelpMain) 
		{
			tapTitleHelpButton();
		}
		else if(v == doneButton) 
		{
			tapDone();
		}
	}

	/**
	 * Hides both keyboards, marks the result as the source, and opens the picker with the current
	 * source name preselected.
	 */
	private void tapFromAccountButton()
	{
		tapDoneKeyboard();
		isFromAccountSelection = true;
		
		Intent intent = new Intent(this, SelectAccountsActivity.class );

		intent.putExtra("selectedAccount", transactionFromAccountButton.getText().toString());
		intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));

		this.startActivityForResult(intent, ACTIVITY_RESULT_SELECT_ACCOUNTS);
	}

    /**
     * Marks the result as the destination. The current source is excluded from the list only when
     * the user has more than two accounts; with exactly two, the setters pair the accounts
     * themselves.
     */
    private void tapToAccountButton()
    {
        tapDoneKeyboard();

        isFromAccountSelection = false;

        Intent intent = new Intent(this, SelectAccountsActivity.class );

        intent.putExtra("selectedAccount", transactionToAccountButton.getText().toString());
        List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
        if(accountsArray.size() > 2)
        {
            intent.putExtra("excludeAccount", transactionFromAccount);
        }
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));

        this.startActivityForResult(intent, ACTIVITY_RESULT_SELECT_ACCOUNTS);
    }
	
	/**
	 * The result comes back to onActivityResult, where a picked "item" takes priority over a typed
	 * "newValue".
	 */
	private void tapDescHistory()
	{
		tapDoneKeyboard();

		Bundle b = new Bundle();
		
		b.putBoolean("typeInDescTypeFeature", true);
		b.putString("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));

		// The history comes from the source account's past transfer descriptions. Without a source
		// account the list is empty. The current description is passed as the filter.
		List<StringHistoryItem> stringItemsArray = new ArrayList<StringHistoryItem>();
		if(transactionFromAccount != null)
		{
			stringItemsArray.addAll(transactionFromAccount.lastUsedTransferDescsArray());
		}
		
		ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>();
		historyItems.addAll(stringItemsArray);
		b.putSerializable("historyItems", historyItems);
		
		String filterString = transactionDescTextField.getText().toString();
		b.putString("filterString", filterString);
		
        Intent intent = new Intent(this, StringHistoryItemsActivity.class);
        intent.putExtras(b);
		startActivityForResult(intent, ACTIVITY_RESULT_PICK_DESC_HISTORY);
	}
	
	/**
	 * Seeds the picker with the transaction date, or with the current moment when none is set.
	 * Hours and minutes are read from the same Calendar after setTime, so they follow the same
	 * choice. The picked value arrives in onSet.
	 */
	private void tapDate()
	{
		tapDoneKeyboard();

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		if(transactionDate != null)
		{
			c.setTime(transactionDate);
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
		}

		DateTimePicker dateTimePicker = new DateTimePicker(this, this);
		dateTimePicker.setBtnSetDateText(getResources().getString(R.string.BTN_DATE));
		dateTimePicker.setBtnSetTimeText(getResources().getString(R.string.BTN_TIME));
		dateTimePicker.setBtnSetText(getResources().getString(R.string.BTN_DONE));
		dateTimePicker.setBtnCancelText("Cancel");
		dateTimePicker.set24HourFormat(true);
		dateTimePicker.setDate(mYear, mMonth , mDay);
        dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		dateTimePicker.showDialog();
	}
	
    /**
     * Opens the gallery when images exist. With no images, or no helper, it opens the image picker
     * instead.
     */
    private void tapSeeImagesGallery()
    {
    	if(imageListViewController != null)
    	{
    		if(imageListViewController.getImageObjectsArray().size() > 0)
    		{
    			this.tapDoneKeyboard();
    			imageListViewController.displayImages();	
    		}
    		else
    		{
    			this.tapAddImage();
    		}
    	}
    	else
    	{
    		this.tapAddImage();
    	}
    }

	
	/**
	 * The helper returns its result through onActivityResult under one of its own request codes,
	 * handled near the end of this class.
	 */
	private void tapAddImage()
	{
		imageListViewController.pickImageFromOptions();
	}
	
	/**
	 * Opens a help popover with the transfer help text.
	 */
	private void tapTitleHelpButton()
	{
		tapDoneKeyboard();

        Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.TEXT_TRANSACTION_TRANSFER_HELP));
        this.startActivity(intent);
	}
	
	/**
	 * The flag and the disabled button stop a second tap from saving the transfer twice.
	 */
	private void tapDone()
	{
        if(!isPerformingTask) {
            isPerformingTask = true;
            doneButton.setClickable(false);
            List<View> invalidFieldsArray = validateFields();
            // On failure, the button is re-enabled, the invalid views are highlighted, and the
            // flag is reset so the user can try again.
            if(invalidFieldsArray.size() != 0) {
                doneButton.setClickable(true);
                DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
                // Only the first EditText among the invalid views gets the numpad, shown after 500
                // ms if it is registered with the custom keyboard. Account buttons are skipped by
                // the type check, and the break stops after the first match.
                for (final Object obj : invalidFieldsArray) {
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
                return;
            }
            Double exchangeRate = null;
            // Validation has already rejected null accounts, so both currencies can be read here.
            // The same currency means a rate of exactly 1.0.
            if(transactionFromAccount.getCurrencyName().equals(transactionToAccount.getCurrencyName())) {
                exchangeRate = 1.0;
            } else {
                String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                //comma remove
                transactionConvertAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr);

                String transactionAmountStr = transactionAmountTextField.getText().toString();
                transactionAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr);

                // Otherwise the rate is derived from the two amounts rather than read from the
                // rate field: 90 received for 100 sent gives 0.9. Validation rejects a source
                // amount that is not above zero, so the divisor is positive.
                exchangeRate = NumberHelper.parseDouble(transactionConvertAmountStr) / NumberHelper.parseDouble(transactionAmountStr);
            }
            String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
            Double amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
            Double feeNumber = 0.0;


            // A schedule being executed takes the first path. Otherwise isEditMode chooses between
            // creating a new transfer and editing the loaded leg. For both create paths, a
            // returned status of 1 shows the pending-transaction help.
            if (scheduledTransactionToExecute != null) {
                if (ObdeTraManager.sharedManager().createTransferTransactionFromAccount(
                        transactionFromAccount,
                        scheduledTransactionToExecute,
                        transactionToAccount,
                        transactionDescTextField.getText().toString().trim(),
                        transactionNotesTextField.getText().toString(),
                        amountNumber,
                        exchangeRate,
                        feeNumber,
                        transactionDate,
                        transactionCategoriesArray,
                        imageListViewController.getImageObjectsArray()).getStatus().intValue() == 1) {
                    showPendingTransactionHelpOnceInWindow(this);
                }
            } else if (!isEditMode) {
                if (ObdeTraManager.sharedManager().createTransferTransactionFromAccount(
                        transactionFromAccount,
                        transactionToAccount,
                        transactionDescTextField.getText().toString().trim(),
                        transactionNotesTextField.getText().toString(),
                        amountNumber,
                        exchangeRate,
                        feeNumber,
                        transactionDate,
                        transactionCategoriesArray,
                        imageListViewController.getImageObjectsArray()).getStatus().intValue() == 1) {
                    showPendingTransactionHelpOnceInWindow(this);
                }
            } else  {
                // The edit call is chosen by the loaded leg's type, so the manager updates the
                // matching side of the transfer.
                if (transactionToEdit.getTransactionType().equals("TransferWithdrawTransaction")) {
                    ObdeTraManager.sharedManager().editTransferWithdrawTransaction(
                            transactionToEdit,
                            transactionFromAccount,
                            transactionToAccount,
                            transactionDescTextField.getText().toString().trim(),
                            transactionNotesTextField.getText().toString(),
                            amountNumber,
                            exchangeRate,
                            feeNumber,
                            transactionDate,
                            transactionCategoriesArray,
                            imageListViewController.getImageObjectsArray());
                } else {
                    ObdeTraManager.sharedManager().editTransferDepositTransaction(
                            transactionToEdit,
                            transactionFromAccount,
                            transactionToAccount,
                            transactionDescTextField.getText().toString().trim(),
                            transactionNotesTextField.getText().toString(),
                            amountNumber,
                            exchangeRate,
                            feeNumber,
                            transactionDate,
                            transactionCategoriesArray,
                            imageListViewController.getImageObjectsArray());
                }
            }

            // Calls the superclass back handler directly, skipping this class's override, which
            // would only hide the numpad if it were open.
            super.onBackPressed();
        }
	}
	
    /**
     * Collects the views to highlight, in form order: source, destination, description, amount,
     * then the two currency fields. An empty list means the form can be saved.
     */
    private List<View> validateFields()
    {
    	List<View> invalidFieldsArray = new ArrayList<View>();
    	if (transactionFromAccount == null)
		{
    		invalidFieldsArray.add(transactionFromAccountButton);
		}
        if (transactionToAccount == null)
        {
            invalidFieldsArray.add(transactionToAccountButton);
        }
    	if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim())) {
    		invalidFieldsArray.add(transactionDescTextField);
    	}
        try
        {
            String amountStr = transactionAmountTextField.getText().toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            // The amount must parse after formatting is stripped and be greater than zero. If
            // parsing throws, the exception is logged and the field is not flagged.
            if (!DataValidatorHelper.isNumber(amountStr) || NumberHelper.parseDouble(amountStr) <= 0)
            {
                invalidFieldsArray.add(transactionAmountTextField);
            }
        }
        catch (Exception e)
        {
            Log.e("TransferTransactionView", "Excetpion: " + e.getMessage());
        }

        // The rate and converted amount are checked only when the two currencies differ, matching
        // the visibility of their rows.
        if(transactionToAccount != null && transactionFromAccount != null && !transactionFromAccount.getCurrencyName().equals(transactionToAccount.getCurrencyName()))
        {
            if(!DataValidatorHelper.isNumber(transactionConvertRateTextField.getText().toString()))
            {
                invalidFieldsArray.add(transactionConvertRateTextField);
            }
            if(!DataValidatorHelper.isNumber(transactionConvertedAmountTextField.getText().toString()))
            {
                invalidFieldsArray.add(transactionConvertedAmountTextField);
            }
        }

		return invalidFieldsArray;
	}
	
    /**
     * Hides the system keyboard for every text field's window and hides the custom numpad. It runs
     * before other screens or dialogs open.
     */
    private void tapDoneKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(transactionNotesTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionAmountTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionConvertRateTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionConvertedAmountTextField.getWindowToken(), 0);
        mCustomKeyboard.hideCustomKeyboard();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Account results are used only on RESULT_OK and only when the "accountDidSelected" extra
        // is present. isFromAccountSelection routes the account to the correct side.
        if(requestCode == ACTIVITY_RESULT_SELECT_ACCOUNTS)
        {
        	if (resultCode == RESULT_OK)
        	{
        		if(data.hasExtra("accountDidSelected"))
        		{
        			if(isFromAccountSelection)
        			{
                		this.fromAccountDidSelected((Account)data.getSerializableExtra("account"));
        			}
        			else
        			{
                        this.toAccountDidSelected((Account)data.getSerializableExtra("account"));
        			}
        		}
        	}
        }
        else if(requestCode == ACTIVITY_RESULT_PICK_DESC_HISTORY)
        {
        	if (resultCode == RESULT_OK)
        	{
        		if(data.hasExtra("item"))
        		{
                	StringHistoryItem item = (StringHistoryItem)data.getSerializableExtra("item");
                	transactionDescTextField.setText(item.getString());
        		}
        		else if(data.hasExtra("newValue"))
        		{
				    transactionDescTextField.setText(data.getStringExtra("newValue"));
				}
        	}
        }
		// image picker request codes
		else if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE || requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO 
					|| requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES || requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)
		{
			// DISPLAY_IMAGES returns deleted photos. The other image codes return a retrieved photo.
			if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE || requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO 
					|| requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)
			{
				imageListViewController.imagePickerControllerRetrievedPhoto(requestCode,resultCode,data);
			}
			else if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES)
			{
				imageListViewController.imagePickerControllerDeletedPhotos(requestCode,resultCode,data);
			}
		}
    	else
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    
    /**
     * Ignores null. If the new source is the same account as the destination, compared by id, the
     * previous source becomes the destination. For example, from A to B, picking B as source gives
     * B to A. When there was no previous source, the nested call gets null and does nothing.
     */
    private void fromAccountDidSelected(Account account)
    {
		if(account != null)
		{
            Account tmpAccount = transactionFromAccount;

			fromCurrencyName = account.getCurrencyName();
            this.setTransactionFromAccount(account, true);

			// Runs after setTransactionFromAccount, which may already have paired the destination
			// when the user has two accounts.
			if(transactionToAccount != null && account.getId().longValue() == transactionToAccount.getId().longValue())
			{
				this.toAccountDidSelected(tmpAccount);
			}
			this.updateCurrencyRate();
		}
    }

    /**
     * Ignores null. Sets the destination through the setter, then repeats the label, currency,
     * description and rate refresh.
     */
    private void toAccountDidSelected(Account account)
    {
        if (account != null)
        {
            this.setTransactionToAccount(account, true);

            transactionToCurrencyButton.setText(account.getCurrencyName());

            toCurrencyName = account.getCurrencyName();

            if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null
                    && !this.transactionFromAccount.getAccountType().equals("CashAccount") && this.transactionToAccount.getAccountType().equals("CashAccount")) {
                transactionDescTextField.setText(getResources().getString(R.string.ATM_WITHDRAWAL));
            } else {
                if(!isDescriptionChangedByUser && this.transactionFromAccount != null && this.transactionToAccount != null) {
                    transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), this.transactionFromAccount.getName(), this.transactionToAccount.getName()));
                }
            }

            updateCurrencyRate();

            List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
            // With exactly two accounts, the source is set to the other account by assigning the
            // field and label directly, without going through setTransactionFromAccount.
            if(accountsArray.size() == 2) {
               int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray ,account);
               Account fromoAccount = accountsArray.get(1 - indexOfSelectedAccount);
                this.transactionFromAccount = fromoAccount;
               transactionFromAccountButton.setText(fromoAccount.getName());
            }
        }
    }

	@Override
	public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName, String monthShortName, int monthNumber, int date, String weekDayFullName, String weekDayShortName,
			int hour24, int hour12, int min, int sec, String AM_PM) {
		// The picker's full Date, time included, becomes the transaction date.
		this.setTransactionDate(dateSelected);
	}

	@Override
	public void onCancel() {
	}


    /**
     * The converted amount is amount × rate. For example, 100 × 0.9 gives 90. An empty string that
     * passes isNumber counts as 0. Nothing is written until a destination account is set.
     */
    private void exchangeRateTextFieldChange()
    {
        String amountStr = transactionAmountTextField.getText().toString();
        amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

        String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
        transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);

        if(transactionToAccount != null && DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr))
        {
            if(amountStr.trim().equals(""))
            {
                amountStr = "0";
            }
            if(transactionConvertRateStr.trim().equals(""))
            {
                transactionConvertRateStr = "0";
            }
            double exchangedValue = NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
            // Written without listeners so the converted-amount watcher does not run and recompute
            // the rate back from this value.
            transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue,transactionToAccount.getCurrencyName()));
        }
    }

    /**
     * Runs on every change to the source amount. With a destination set and both strings numeric
     * after stripping, converted = amount × rate; for example 250 × 1.2 = 300, formatted in the
     * destination currency. Empty text counts as 0.
     */
    private void fromAmountTextFieldChange(String str)
    {
        String amountStr = str;
        amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
        String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
        transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);

        if(transactionToAccount != null && DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr))
        {
            if(amountStr.trim().equals("")) {
                amountStr = "0";
            }
            if(transactionConvertRateStr.trim().equals("")) {
                transactionConvertRateStr = "0";
            }
            Double amountNumber = NumberHelper.parseDouble(amountStr);
            Double currencyRateNumber = NumberHelper.parseDouble(transactionConvertRateStr);
            double exchanegdValue = amountNumber * currencyRateNumber;
            // Written without listeners so toAmountTextFieldChange does not fire and overwrite the
            // rate or the amount just typed.
            transactionConvertedAmountTextField.setTextWithoudListeners( NumberFormatHelper.formatTextFieldNumber(exchanegdValue,transactionToAccount.getCurrencyName()));
        }
        // Set even when the text is not a number or no destination is chosen. Any source edit
        // therefore switches converted-amount edits to recomputing the rate.
        this.fromAmountWasChanged = true;
    }


    private void toAmountTextFieldChange(String str)
    {

        // Until the source amount has been edited once, editing the converted amount back-computes
        // the source amount from the rate, once a source account is set: 90 at rate 0.9 gives 100,
        // and a rate of 0 gives 0.
        // After that, the source amount is kept and the rate is recomputed instead: 90 / 100 gives
        // 0.9, and nothing is written while the source amount is 0.
        if(!fromAmountWasChanged)
        {
            String amountStr = str;
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            String exchangeRateStr = transactionConvertRateTextField.getText().toString();
            exchangeRateStr = NumberFormatHelper.stripNumberFormatFromString(exchangeRateStr);
            if(transactionFromAccount != null && DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(exchangeRateStr))
            {
                double exchanegdValue = 0.0;
                if(NumberHelper.parseDouble(exchangeRateStr) != 0) {
                    exchanegdValue = NumberHelper.parseDouble(amountStr) * 1.0 / NumberHelper.parseDouble(exchangeRateStr);
                }
                String strFormatted = NumberFormatHelper.stringFromCurrencyNumber(exchanegdValue,transactionFromAccount.getCurrencyName());
                // Written without listeners, so the source watcher does not run and flip
                // fromAmountWasChanged to true.
                transactionAmountTextField.setTextWithoudListeners(strFormatted);
            }
        }
        else
        {
            String amountStr = str;
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

            String transactionAmountStr = transactionAmountTextField.getText().toString();
            transactionAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr);

            if(DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionAmountStr))
            {
                if(amountStr.trim().equals(""))
                {
                    amountStr = "0";
                }
                if(transactionAmountStr.trim().equals(""))
                {
                    transactionAmountStr = "0";
                }
                if(NumberHelper.parseDouble(transactionAmountStr) != 0)
                {
                    double exchangedValue = NumberHelper.parseDouble(amountStr) / NumberHelper.parseDouble(transactionAmountStr);
                    // The recomputed rate is written with six-digit formatting and without
                    // listeners, so the rate watcher does not recompute the converted amount back.
                    transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatDoubleNumber(exchangedValue,6));
                }
            }
        }

    }


	
    /**
     * The first back press closes the custom numpad when it is visible and not mid-animation.
     * Otherwise back works as usual.
     */
    @Override
    public void onBackPressed()
    {
    	if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating())
		{
    		mCustomKeyboard.hideCustomKeyboard();
		}
		else
		{
			super.onBackPressed();
		}
    }

	/**
	 * Only afterTextChanged does work, passing the new text to fromAmountTextFieldChange. The
	 * other two callbacks are required by TextWatcher and stay empty.
	 */
	private class TransactionAmountTextListener implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable str)
		{
            fromAmountTextFieldChange(str.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
		{
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {

        }
	};

    /**
     * Ignores the passed text; exchangeRateTextFieldChange reads both the amount and the rate
     * straight from their fields.
     */
    private class ExchangeRateTextListener implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable str)
        {
            exchangeRateTextFieldChange();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {

        }
    };

    /**
     * Passes the converted field's new text to toAmountTextFieldChange, which either back-computes
     * the source amount or recomputes the rate.
     */
    private class ToAmountTextListener implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable str)
        {
            toAmountTextFieldChange(str.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
    };

}
