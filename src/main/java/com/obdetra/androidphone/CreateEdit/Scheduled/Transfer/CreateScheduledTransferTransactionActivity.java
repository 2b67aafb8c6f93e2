/*
 * Lets the user create, edit, duplicate or convert an existing transfer into a scheduled transfer
 * between two accounts. The schedule holds an amount, description, notes, start date and autopay
 * flag, plus an optional repeat every N time units with installments. onCreate binds the views and
 * the custom numeric keyboard, then fills the form from whichever intent extras are present.
 * Account pickers, a date picker and a time-unit action sheet then update shared fields, while the
 * account setters keep sender and recipient apart and regenerate the description until the user
 * types one. tapDone checks the form with validateFields and passes every field to ObdeTraManager
 * to create or update the schedule.
 */
package com.obdetra.androidphone.CreateEdit.Scheduled.Transfer;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CreateEdit.Scheduled.CreateScheduledTransactionController;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.DateTimePicker;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpDynamicTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CreateScheduledTransferTransactionActivity extends CreateScheduledTransactionController implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener, DateTimePicker.ICustomDateTimeListener, CustomKeyboardManager.OnCustomKeyboardListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Click handler for the alerts shown by validateFields; a positive button would delete
     * transactionHandlerToEdit, a negative one does nothing.
     */
    private DialogListener dialogListener;
    private Button doneButton;

    private Button transactionFromAccountButton, transactionToAccountButton;
    private EditText transactionDescTextField, transactionNotesTextField;
    private UIThemedTextFieldMultisize transactionAmountTextField;
    private Button transactionFromCurrencyButton, transactionExecuteDateButton;

    private Button btnDateWithPlusSign;
    private CheckBoxButton autopaySwitchView;
    private Button btnAutoPayWithQuestionMark;

    private EditText transactionRepeatDurationTextField;
    private CheckBoxButton repeatSwitchView;
    private RelativeLayout repeateOnOffFrameView;
    private Button btnRepeatTimeUnit;
    private ButtonWithPressedStateShadow btnHelpMain;

    private Button transactionFromAccountButtonWithPlusSign, transactionToAccountButtonWithPlusSign;

    /**
     * Null means no start date was chosen yet; the date button then shows the none label and
     * validateFields flags it.
     */
    private Date transactionExecuteDate = null;

    /**
     * Set when the description or notes field takes focus with the system keyboard, cleared when
     * the custom keyboard starts editing; while set, a description or notes field losing focus
     * keeps the system keyboard up instead of hiding it.
     */
    private boolean focusCameFromDefaultKeyboard = false;
    /**
     * Filled from a loaded handler and passed unchanged to the create or update call; nothing on
     * this screen edits it.
     */
    private List<Category> transactionCategoriesArray = new ArrayList<>();

    /**
     * Turned off around every programmatic setText on the description so the TextWatcher does not
     * mistake it for typing.
     */
    private boolean useDescListener = true;
    /**
     * Once true, the account setters stop overwriting the description with the automatic ATM or
     * transfer text.
     */
    private boolean isDescriptionChangedByUser;

    /**
     * Mirrors repeatSwitchView; valueChangedInView refreshes it, and it decides whether the
     * duration is validated and which rows are shown.
     */
    private boolean transactionIsRepeat = true;

    /**
     * Request code shared by both account pickers; isFromAccountSelection tells onActivityResult
     * which side the result belongs to.
     */
    private static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
    /**
     * Set just before a picker is launched, because both pickers return under the same request
     * code.
     */
    private boolean isFromAccountSelection;

    /**
     * Holds one of the Constants.timeUnits values and is sent with the duration on save.
     */
    private int selectedTimeUnit;
    private CustomKeyboardManager mCustomKeyboard;

    private Account transactionFromAccount;
    private Account transactionToAccount;

    /**
     * The time-unit action sheet dialog, kept so the sheet callbacks and its dismiss listener can
     * close it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "ST Transfer";
        // Android requires window features to be requested before content is set, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_create_scheduled_transfer_transaction_activity);

        OnSwipeTouchListener.setSwipeToGoBackGesture(this.findViewById(R.id.contentScrool), this);

        dialogListener = new DialogListener();

        // Every setter below writes to views, so the views must be bound first.
        fetchUiVariables();

        transactionIsRepeat = repeatSwitchView.isChecked();
        setTransactionExecuteDate(null);

        // Set before the duration text is filled on the next lines, because that setText fires the
        // duration TextWatcher, which builds the repeat title from this unit.
        selectedTimeUnit = 2;

        User defaultUser = ObdeTraManager.sharedManager().getUser();

        transactionFromCurrencyButton.setText(defaultUser.getAppSettings().getDefaultCurrency());
        transactionAmountTextField.setCurrency(defaultUser.getAppSettings().getDefaultCurrency());

        // The custom keyboard serves the amount and repeat duration fields, while description and
        // notes use the system keyboard.
        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboardStep1, false);
        mCustomKeyboard.setOnCustomKeyboardListener(this);
        mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2, false);
        mCustomKeyboard.registerEditText(transactionRepeatDurationTextField, 1, false, false, 2, true);
        transactionRepeatDurationTextField.setText(NumberFormatHelper.stringFromCurrencyNumber(1));

        // Extras are applied in a fixed order, so later ones overwrite what earlier ones set; for
        // example, a handler's first execute date replaces a transactionExecuteDate extra.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle.containsKey("transactionExecuteDate"))
            setTransactionExecuteDate((Date) bundle.getSerializable("transactionExecuteDate"));

        if (bundle.containsKey("isEditMode"))
            isEditMode = bundle.getBoolean("isEditMode");

        if (bundle.containsKey("transactionHandlerToEdit"))
            setTransactionHandlerToEdit((ScheduledTransactionHandler) bundle.getSerializable("transactionHandlerToEdit"));

        if (bundle.containsKey("transactionHandlerToDuplicate"))
            setTransactionHandlerToDuplicate((ScheduledTransactionHandler) bundle.getSerializable("transactionHandlerToDuplicate"));

        if (bundle.containsKey("transactionToConvert"))
            setTransactionToConvert((Transaction) bundle.getSerializable("transactionToConvert"));
    }

    //MARK: - UIConfiguration

    private void fetchUiVariables()
    {
        // Binds every widget and wires its listener; the installments widgets go into fields
        // inherited from CreateScheduledTransactionController.
        doneButton = (Button)this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        transactionFromAccountButton = (Button)this.findViewById(R.id.transactionFromAccountButton);
        transactionFromAccountButton.setOnClickListener(this);
        transactionFromAccountButtonWithPlusSign = (Button)this.findViewById(R.id.transactionFromAccountButtonWithPlusSign);
        transactionFromAccountButtonWithPlusSign.setOnClickListener(this);

        transactionToAccountButton = (Button)this.findViewById(R.id.transactionToAccountButton);
        transactionToAccountButton.setOnClickListener(this);
        transactionToAccountButtonWithPlusSign = (Button)this.findViewById(R.id.transactionToAccountButtonWithPlusSign);
        transactionToAccountButtonWithPlusSign.setOnClickListener(this);

        transactionDescTextField = (EditText)this.findViewById(R.id.transactionDescTextField);
        // Only typing marks the description as user-changed; code that sets the text turns
        // useDescListener off first.
        transactionDescTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (useDescListener) {
                    isDescriptionChangedByUser = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On gaining focus, shows the system keyboard and hides the custom one. On losing focus,
        // the system keyboard is hidden only if the custom keyboard began editing since, so moving
        // between description and notes keeps it open.
        transactionDescTextField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v,boolean hasFocus)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                if(hasFocus || focusCameFromDefaultKeyboard) {
                    imm.showSoftInput(transactionDescTextField, 0);
                    mCustomKeyboard.hideCustomKeyboard();
                    focusCameFromDefaultKeyboard = true;
                }
                else
                    imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
            }
        });

        transactionNotesTextField = (EditText)this.findViewById(R.id.transactionNotesTextField);
        // Same keyboard handover as the description field, sharing the same flag.
        transactionNotesTextField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v,boolean hasFocus)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                if(hasFocus || focusCameFromDefaultKeyboard) {
                    imm.showSoftInput(transactionNotesTextField, 0);
                    mCustomKeyboard.hideCustomKeyboard();
                    focusCameFromDefaultKeyboard = true;
                }
                else
                    imm.hideSoftInputFromWindow(transactionNotesTextField.getWindowToken(), 0);
            }
        });

        transactionAmountTextField = (UIThemedTextFieldMultisize)findViewById(R.id.transactionAmountTextField);
        transactionFromCurrencyButton = (Button)findViewById(R.id.transactionFromCurrencyButton);

        transactionExecuteDateButton = (Button)this.findViewById(R.id.transactionExecuteDateButton);
        transactionExecuteDateButton.setOnClickListener(this);
        btnDateWithPlusSign = (Button)this.findViewById(R.id.btnDateWithPlusSign);
        btnDateWithPlusSign.setOnClickListener(this);

        autopaySwitchView = (CheckBoxButton)this.findViewById(R.id.autopaySwitchView);
        btnAutoPayWithQuestionMark = (Button)this.findViewById(R.id.btnAutoPayWithQuestionMark);
        btnAutoPayWithQuestionMark.setOnClickListener(this);

        transactionRepeatDurationTextField = (EditText)this.findViewById(R.id.transactionRepeatDurationTextField);
        // Rebuilds the repeat button title on each change so its plural follows the count typed.
        transactionRepeatDurationTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshButtonRepeatTitle(selectedTimeUnit);
            }
        });

        repeatSwitchView = (CheckBoxButton) this.findViewById(R.id.repeatSwitchView);
        // Checked before the listener is attached, so this default fires no callback; onCreate
        // then copies it into transactionIsRepeat.
        repeatSwitchView.setChecked(true);
        repeatSwitchView.setOnCheckedChangeListener(this);

        repeateOnOffFrameView = (RelativeLayout) this.findViewById(R.id.repeateOnOffFrameView);
        btnRepeatTimeUnit = (Button)this.findViewById(R.id.btnRepeatTimeUnit);
        btnRepeatTimeUnit.setOnClickListener(this);

        installmentsView = (RelativeLayout) this.findViewById(R.id.installmentsView);
        installmentsButton = (Button)this.findViewById(R.id.instalmentsButton);
        installmentsButton.setOnClickListener(this);
        instalmentsButtonWithPlusSign = (Button)this.findViewById(R.id.instalmentsButtonWithPlusSign);
        instalmentsButtonWithPlusSign.setOnClickListener(this);

        btnHelpMain = (ButtonWithPressedStateShadow)this.findViewById(R.id.btnHelpMain);
        btnHelpMain.setOnClickListener(this);
        Typeface fontLight = Typeface.SANS_SERIF;
        btnHelpMain.setTypeface(fontLight);
    }

    /**
     * Parses the duration and asks StringsHelper for the matching label, then capitalises only the
     * first letter; for example, "every 2 WEEKS" would become "Every 2 weeks". If the field is
     * empty or not an integer, the title stays as it was.
     */
    private void refreshButtonRepeatTitle(int timeUnit)
    {
        try {
            int val = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
            String strTitle = StringsHelper.labelRepeat(timeUnit, val);
            //make sure the first letter is always uppercase
            strTitle = strTitle.substring(0, 1).toUpperCase(Locale.getDefault()) + strTitle.substring(1).toLowerCase(Locale.getDefault());
            btnRepeatTimeUnit.setText(strTitle);
        }
        catch (java.lang.NumberFormatException e) {
            //dont make anything
        }
    }

    private void updateCategoriesButtonTitle() {
    }

    /**
     * Updates the field and the button together, showing the none label in the lighter grey when
     * null and the formatted date in the darker grey otherwise.
     */
    private void setTransactionExecuteDate(Date _transactionExecuteDate) {
        transactionExecuteDate = _transactionExecuteDate;

        if (transactionExecuteDate == null)
            transactionExecuteDateButton.setText(R.string.BTN_NONE);
        else
            transactionExecuteDateButton.setText(DateHelper.stringValue(transactionExecuteDate));

        if (transactionExecuteDate == null)
            transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else
            transactionExecuteDateButton.setTextColor(getResources().getColor(R.color.color_grey85));
    }

    /**
     * Loads an existing schedule into the form and keeps it in transactionHandlerToEdit, which
     * tapDone passes to the update call when isEditMode is set.
     */
    private void setTransactionHandlerToEdit(ScheduledTransactionHandler _transactionHandler) {
        transactionHandlerToEdit = _transactionHandler;
        ScheduledTransactionHandler transactionHandler = _transactionHandler;

        fromAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transactionHandlerToEdit.getAccountId()), true);
        toAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getRecipientAccountId()), true);

        transactionFromCurrencyButton.setText(transactionHandler.getCurrencyName());

        useDescListener = false;
        transactionDescTextField.setText(transactionHandlerToEdit.getDesc());
        useDescListener = true;
        transactionNotesTextField.setText(transactionHandlerToEdit.getNotes());

        // Stored amounts are negative and the form shows them positive; for example, a stored -40
        // appears as 40, and tapDone negates it back. A zero amount leaves the field empty.
        if (transactionHandler.getAmount() == 0)
            transactionAmountTextField.setText("");
        else
            transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-transactionHandler.getAmount(), transactionHandler.getCurrencyName()));

        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(transactionHandler.categoriesArray());
        updateCategoriesButtonTitle();

        // The handler's first execute date replaces any date that came in the
        // transactionExecuteDate extra.
        setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());

        transactionIsRepeat = transactionHandler.getIsRepeatable();

        autopaySwitchView.setChecked(transactionHandler.getAutoPay());
        repeatSwitchView.setChecked(transactionIsRepeat);
        // Called directly so the repeat frame and installments row match the loaded flag, whether
        // or not setChecked notifies the listener.
        valueChangedInView(repeatSwitchView);

        if (transactionIsRepeat) {
            // Setting the text fires the watcher with the old unit, so the title is refreshed
            // again once the loaded unit is in place.
            transactionRepeatDurationTextField.setText(Integer.toString(transactionHandler.getDuration()));
            selectedTimeUnit = transactionHandler.getDurationUnits();
            refreshButtonRepeatTitle(selectedTimeUnit);
            setInstallments(transactionHandler.installments());
        }
    }

    /**
     * Fills the form the same way as editing but stores the handler as the one to duplicate;
     * tapDone only checks isEditMode, so without that extra the save creates a new schedule.
     */
    private void setTransactionHandlerToDuplicate(ScheduledTransactionHandler _transactionHandler) {
        transactionHandlerToDuplicate = _transactionHandler;
        ScheduledTransactionHandler transactionHandler = _transactionHandler;

        fromAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transactionHandlerToDuplicate.getAccountId()), true);
        toAccountDidSelected(ObdeTraManager.sharedManager().getAccountById(transactionHandler.getRecipientAccountId()), true);

        transactionFromCurrencyButton.setText(transactionHandler.getCurrencyName());

        useDescListener = false;
        transactionDescTextField.setText(transactionHandlerToDuplicate.getDesc());
        useDescListener = true;
        transactionNotesTextField.setText(transactionHandlerToDuplicate.getNotes());

        if (transactionHandler.getAmount() == 0)
            transactionAmountTextField.setText("");
        else
            transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-transactionHandler.getAmount(), transactionHandler.getCurrencyName()));

        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(transactionHandler.categoriesArray());
        updateCategoriesButtonTitle();

        setTransactionExecuteDate(transactionHandler.getFirstExecuteDate());
        transactionIsRepeat = transactionHandler.getIsRepeatable();

        autopaySwitchView.setChecked(transactionHandler.getAutoPay());
        repeatSwitchView.setChecked(transactionIsRepeat);
        valueChangedInView(repeatSwitchView);

        if (transactionIsRepeat) {
            transactionRepeatDurationTextField.setText(Integer.toString(transactionHandler.getDuration()));
            selectedTimeUnit = transactionHandler.getDurationUnits();
            refreshButtonRepeatTitle(selectedTimeUnit);
            setInstallments(transactionHandler.installments());
        }
    }

    /**
     * Only the two transfer types are converted; any other transaction type leaves the form
     * untouched.
     */
    private void setTransactionToConvert(Transaction tr) {

        if (tr.getTransactionType().equals("TransferDepositTransaction") || tr.getTransactionType().equals("TransferWithdrawTransaction")) {
            useDescListener = false;
            transactionDescTextField.setText(tr.getDesc());
            useDescListener = true;
            transactionNotesTextField.setText(tr.getNotes());

            // For a deposit, the sender becomes the from account and the receiving account becomes
            // the to account. The amount is shown as stored and the currency label takes the
            // receiving account's currency.
            if (tr.getTransactionType().equals("TransferDepositTransaction")) {
                Transaction transactionHandler = tr;

                fromAccountDidSelected(transactionHandler.getSenderAccount(), true);
                toAccountDidSelected(transactionHandler.getAccount(), true);

                transactionFromCurrencyButton.setText(transactionHandler.getAccount().getCurrencyName());

                if (transactionHandler.getAmount() == 0)
                    transactionAmountTextField.setText("");
                else
                    transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(transactionHandler.getAmount(), transactionHandler.getSenderAccount().getCurrencyName()));

            }
            else if (tr.getTransactionType().equals("TransferWithdrawTransaction")) {
                // For a withdrawal, the transaction's own account is the sender and its recipient
                // is the to account. The stored amount is negated for display, for example -30
                // shows as 30, and the currency label takes the recipient's currency.
                Transaction transactionHandler = tr;

                fromAccountDidSelected(transactionHandler.getAccount(), true);
                toAccountDidSelected(transactionHandler.getRecipientAccount(), true);

                transactionFromCurrencyButton.setText(transactionHandler.getRecipientAccount().getCurrencyName());

                if (transactionHandler.getAmount() == 0)
                    transactionAmountTextField.setText("");
                else
                    transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-transactionHandler.getAmount(), transactionHandler.getRecipientAccount().getCurrencyName()));
            }

            // The converted transaction's date becomes the schedule's start date.
            setTransactionExecuteDate(tr.getDate());
        }
    }

    /**
     * Reads the switch itself, not the argument, and uses INVISIBLE so the hidden rows keep their
     * layout space.
     */
    private void valueChangedInView(CheckBoxButton view) {
        transactionIsRepeat = repeatSwitchView.isChecked();

        if (!transactionIsRepeat)
            repeateOnOffFrameView.setVisibility(View.INVISIBLE);
        else
            repeateOnOffFrameView.setVisibility(View.VISIBLE);

        if (!transactionIsRepeat)
            installmentsView.setVisibility(View.INVISIBLE);
        else
            installmentsView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the system keyboard for all four text fields and the custom keyboard; every tap
     * handler calls this before opening another screen or dialog.
     */
    @Override
    protected void tapDoneKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionNotesTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionAmountTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionRepeatDurationTextField.getWindowToken(), 0);
        mCustomKeyboard.hideCustomKeyboard();
    }

    //MARK: - OnClick tap

    @Override
    public void onClick(View v) {
        // Each action has a label button and a plus-sign button, and both route to the same
        // handler.
        if (v == transactionFromAccountButton || v == transactionFromAccountButtonWithPlusSign)
            tapFromAccountButton();
        else if (v == transactionToAccountButton || v == transactionToAccountButtonWithPlusSign)
            tapToAccountButton();
        else if (v == transactionExecuteDateButton || v == btnDateWithPlusSign)
            tapStartDate();
        else if (v == btnAutoPayWithQuestionMark)
            tapAutoPayHelp();
        else if (v == btnRepeatTimeUnit)
            tapChangeTimeUnit();
        else if (v == installmentsButton || v == instalmentsButtonWithPlusSign)
            tapInstalments();
        else if (v == btnHelpMain)
            tapTitleHelpButton();
        else if (v == doneButton)
            tapDone();
    }

    /**
     * Offers the current button text as the preselected account; the result comes back through
     * onActivityResult.
     */
    private void tapFromAccountButton() {
        tapDoneKeyboard();
        isFromAccountSelection = true;

        Intent intent = new Intent(this, SelectAccountsActivity.class);
        intent.putExtra("selectedAccount", transactionFromAccountButton.getText().toString());
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

    private void tapToAccountButton() {
        tapDoneKeyboard();
        isFromAccountSelection = false;

        Intent intent = new Intent(this, SelectAccountsActivity.class);
        intent.putExtra("selectedAccount", transactionToAccountButton.getText().toString());
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
        // With more than two accounts, the sender is excluded from the recipient list; with
        // exactly two, the account setters pick the other one themselves.
        if (accountsArray.size() > 2 && transactionFromAccount != null)
            intent.putExtra("excludeAccount", transactionFromAccount);
        startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

    /**
     * The picker is opened on the chosen date and time when there is one.
     */
    private void tapStartDate() {
        tapDoneKeyboard();
        Calendar c = Calendar.getInstance();

        DateTimePicker dateTimePicker = new DateTimePicker(this, this);
        dateTimePicker.setBtnSetDateText(getResources().getString(R.string.BTN_DATE));
        dateTimePicker.setBtnSetTimeText(getResources().getString(R.string.BTN_TIME));
        dateTimePicker.setBtnSetText(getResources().getString(R.string.BTN_DONE));
        dateTimePicker.setBtnCancelText(getResources().getString(R.string.BTN_CANCEL));
        dateTimePicker.set24HourFormat(true);
        dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        if (transactionExecuteDate != null) {
            c.setTime(transactionExecuteDate);
            dateTimePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } else {
            // With no date yet, the picker opens on today with the time set to 12:00.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            dateTimePicker.setDate(calendar.getTime());
        }
        dateTimePicker.showDialog();
    }

    /**
     * Guards against double taps while the time-unit sheet is open or a save is in progress;
     * tapChangeTimeUnit and tapDone share it.
     */
    private boolean isPerformingTask = false;

    /**
     * Opens a sheet with one title per time unit, each worded for the current duration count, and
     * preselects the current unit.
     */
    private void tapChangeTimeUnit() {
        if (!isPerformingTask) {
            isPerformingTask = true;
            tapDoneKeyboard();
            int val;
            try {
                // Without a parsable duration, there is no count to word the titles with, so the
                // tap is ignored and the guard released.
                val = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
            }
            catch (java.lang.NumberFormatException e) {
                isPerformingTask = false;
                return;
            }

            // Exactly three titles are built, taken from positions 0 to 2 of Constants.timeUnits;
            // a chosen index maps back through the same array.
            final String[] buttonTitles = new String[3];

            String text = StringsHelper.labelRepeat(Constants.timeUnits[0], val);
            text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
            buttonTitles[0] = text;

            text = StringsHelper.labelRepeat(Constants.timeUnits[1], val);
            text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
            buttonTitles[1] = text;

            text = StringsHelper.labelRepeat(Constants.timeUnits[2], val);
            text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
            buttonTitles[2] = text;

            // Stays at 0 when selectedTimeUnit matches none of the units.
            int selectedIndex = 0;
            for (int i = 0; i < Constants.timeUnits.length; i++) {
                if (Constants.timeUnits[i] == selectedTimeUnit) {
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

            dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
                    .setTitle(R.string.LBL_BUDGETS_LBL8)
                    .setView(actionSheet)
                    .show();
            // Releases the guard however the dialog closes, including back or an outside tap, not
            // only through the sheet callbacks.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isPerformingTask = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * The button index is read as a position in Constants.timeUnits; for example, index 1 selects
     * Constants.timeUnits[1] and the title is rebuilt for it.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        selectedTimeUnit = Constants.timeUnits[buttonIndex];
        refreshButtonRepeatTitle(selectedTimeUnit);

        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Cancel keeps the current unit and only releases the guard and closes the sheet.
     */
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Shows the screen's help text in a popover activity.
     */
    private void tapTitleHelpButton() {
        tapDoneKeyboard();
        Intent intent = new Intent(this, PopoverHelpDynamicTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.TEXT_ST_TRANSFER_HELP));
        startActivity(intent);
    }

    /**
     * Validates and then saves; the guard is released on validation failure, but not after a save.
     */
    private void tapDone() {
        if (!isPerformingTask) {
            isPerformingTask = true;
            tapDoneKeyboard();
            useDescListener = false;
            // Trims the description before validation, so text of only spaces counts as empty and
            // the saved text has no outer spaces.
            transactionDescTextField.setText(transactionDescTextField.getText().toString().trim());
            useDescListener = true;
            // Validate input element and save if all ok
            List<View> invalidFieldsArray = validateFields();

            // On failure, all invalid views are highlighted. The first invalid EditText gets the
            // custom keyboard after 500 ms if it is registered for it; only that first one is
            // handled.
            if (invalidFieldsArray.size() != 0) {
                DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);

                //make sure that correct keyboard is opened
                for (Iterator<View> i = invalidFieldsArray.iterator(); i.hasNext(); ) {
                    Object obj = i.next();
                    if (obj instanceof EditText) {
                        final EditText field = (EditText) obj;
                        field.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field))
                                    mCustomKeyboard.showCustomKeyboard(field);
                            }
                        }, 500);
                        break;
                    }
                }
                isPerformingTask = false;
                return;
            }

            // A parse failure is logged and the amount stays 0. An empty field passes validation
            // unless autopay is on.
            double amount = 0.0;
            try {
                String amountStr = transactionAmountTextField.getText().toString();
                // The typed amount is saved negative; for example, 25 is stored as -25, matching
                // how the load paths negate it for display.
                amount = -NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
            }
            catch (Exception e) {
                Log.e("CreateScheduledTransferTransactionActivity", "cannot parse amount: " + e.getMessage());
            }

            // When repeat is off the duration text is not validated, so the form default of 1 is
            // kept if it cannot be parsed.
            int duration = 1;
            try {
                duration = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
            }
            catch (java.lang.NumberFormatException e) {
            }

            // isEditMode, read from the extras, picks between creating a new schedule and updating
            // transactionHandlerToEdit with the same fields.
            if (!isEditMode) {
                ObdeTraManager.sharedManager().createScheduledTransferTransactionForAccount(transactionFromAccount, transactionToAccount, transactionIsRepeat, transactionExecuteDate, duration, selectedTimeUnit,
                        installments, transactionDescTextField.getText().toString().trim(),
                        transactionNotesTextField.getText().toString(), transactionCategoriesArray,
                        amount, transactionFromCurrencyButton.getText().toString(), 0.0,
                        autopaySwitchView.isChecked());
            }
            else{
                ObdeTraManager.sharedManager().updateScheduledTransferTransaction(transactionHandlerToEdit, transactionFromAccount, transactionToAccount, transactionIsRepeat, transactionExecuteDate, duration,
                        selectedTimeUnit, installments, transactionDescTextField.getText().toString().trim(), transactionNotesTextField.getText().toString(),
                        transactionCategoriesArray, amount, transactionFromCurrencyButton.getText().toString(), 0.0, autopaySwitchView.isChecked());
            }

            doneButton.setClickable(true);
            // Calls the parent's back handling directly, skipping this class's override, which
            // would only close an open custom keyboard.
            super.onBackPressed();
        }
    }

    /**
     * Collects every view whose value breaks a rule, so all problems are highlighted at once; an
     * empty list means the form can be saved.
     */
    private List<View> validateFields()
    {
        List<View> invalidFieldsArray = new ArrayList<View>();

        if (transactionFromAccount == null)
            invalidFieldsArray.add(transactionFromAccountButton);

        if (transactionToAccount == null)
            invalidFieldsArray.add(transactionToAccountButton);

        if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim()))
            invalidFieldsArray.add(transactionDescTextField);

        if (transactionExecuteDate == null)
            invalidFieldsArray.add(transactionExecuteDateButton);

        // An empty amount is allowed here; a typed one must be a number and not negative once
        // formatting is removed. Parse exceptions are only logged.
        try {
            String amountStr = transactionAmountTextField.getText().toString();
            if (!amountStr.equals("")) {
                amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
                if (!DataValidatorHelper.isNumber(amountStr) || NumberHelper.parseDouble(amountStr) < 0)
                    invalidFieldsArray.add(transactionAmountTextField);
            }
        }
        catch (Exception e) {
            Log.e("ScheduledTransferTransactionView", "Excetpion: " + e.getMessage());
        }

        // The duration is checked only when repeat is on; it must be numeric and not 0.
        if (transactionIsRepeat) {
            if (!DataValidatorHelper.isNumber(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString())))
                invalidFieldsArray.add(transactionRepeatDurationTextField);
            else {
                try {
                    int period = Integer.parseInt(NumberFormatHelper.stripNumberFormatFromString(transactionRepeatDurationTextField.getText().toString()));
                    if (period == 0)
                        invalidFieldsArray.add(transactionRepeatDurationTextField);
                }
                catch (Exception e) {
                }
            }
        }

        // Autopay needs a real amount: empty or zero adds the amount field and shows an alert with
        // a dismiss button.
        if (autopaySwitchView.isChecked()) {
            if (!DataValidatorHelper.isNotEmpty(transactionAmountTextField.getText().toString())) {
                invalidFieldsArray.add(transactionAmountTextField);
                com.obdetra.androidphone.CustomObjects.AlertDialog.Builder alertDialogBuilder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
                        .setNegativeButton(R.string.BTN_DISMISS, dialogListener)
                        .show();
            }
            else {
                String displayValueForParse = transactionAmountTextField.getText().toString();
                displayValueForParse = NumberFormatHelper.stripNumberFormatFromString(displayValueForParse);
                Double myNumber = NumberHelper.parseDouble(displayValueForParse);
                if (myNumber == 0) {
                    invalidFieldsArray.add(transactionAmountTextField);
                    com.obdetra.androidphone.CustomObjects.AlertDialog.Builder alertDialogBuilder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON)
                            .setNegativeButton(R.string.BTN_DISMISS, dialogListener)
                            .show();
                }
            }
        }

        return invalidFieldsArray;
    }

    /**
     * Routes the account picker result to the from or to setter, applies an installments result,
     * and passes any other request to the parent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS) {
            if (resultCode == RESULT_OK) {
                // A result without the accountDidSelected marker is ignored, so the previous
                // account stays.
                if (data.hasExtra("accountDidSelected")) {
                    Account account = (Account) data.getSerializableExtra("account");
                    if (isFromAccountSelection)
                        fromAccountDidSelected(account, true);
                    else
                        toAccountDidSelected(account, true);
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_PICK_INSTALMENTS) {
            // If the result carries no installments extra, the current value is kept.
            if (resultCode == RESULT_OK)
                setInstallments(data.getIntExtra("installments", installments));
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If the new sender is the current recipient, compared by id, the two are swapped: with from A
     * and to B, picking B as sender gives from B and to A. The currency label and amount field
     * then follow the sender.
     */
    private void fromAccountDidSelected(Account account, boolean triggerToAccount) {
        Account tmpAccount = transactionFromAccount;
        setTransactionFromAccount(account, true);

        if (account != null && transactionToAccount != null) {
            if (account.getId().longValue() == transactionToAccount.getId().longValue())
                toAccountDidSelected(tmpAccount, false);
        }

        transactionFromCurrencyButton.setText(account.getCurrencyName());
        transactionAmountTextField.setCurrency(account.getCurrencyName());
    }

    /**
     * Sets the recipient, colours its button, and may regenerate the description. With exactly two
     * accounts, it then forces the sender to the other one.
     */
    private void toAccountDidSelected(Account account, boolean triggerFromAccount) {
        setTransactionToAccount(account, true);

        if (account != null)
            transactionToAccountButton.setText(account.getName());

        if (transactionToAccountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
            transactionToAccountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else
            transactionToAccountButton.setTextColor(getResources().getColor(R.color.color_grey85));

        // When the sender is not a cash account and the recipient is, the description becomes the
        // ATM withdrawal text; otherwise it names both accounts. In both cases a description the
        // user typed is left alone.
        if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null && !transactionFromAccount.getAccountType().equals("CashAccount") && transactionToAccount.getAccountType().equals("CashAccount")) {
            useDescListener = false;
            transactionDescTextField.setText(R.string.ATM_WITHDRAWAL);
            useDescListener = true;
        } else if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null) {
            useDescListener = false;
            transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), transactionFromAccount.getName(), transactionToAccount.getName()));
            useDescListener = true;
        }

        List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
        // The returned index is used as the selected account's position in the list, so with
        // accounts [A, B] and recipient A at 0, the sender becomes the one at 1 - 0 = 1, B.
        if (accountsArray.size() == 2)  {  // if this is only 2 accounts, when chaging receipient, sender must be different
            int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray, account);
            Account fromoAccount = accountsArray.get(1 - indexOfSelectedAccount);
            transactionFromAccount = fromoAccount;
            transactionFromAccountButton.setText(fromoAccount.getName());
        }
    }

    /**
     * Sets the sender and colours both account buttons. It also regenerates the description under
     * the same rules as the recipient path and points the amount field at the sender's currency.
     */
    private void setTransactionFromAccount(Account account, boolean triggerToAccount) {
        transactionFromAccount = account;
        transactionFromAccountButton.setText(account.getName());

        if (transactionFromAccountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
            transactionFromAccountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else
            transactionFromAccountButton.setTextColor(getResources().getColor(R.color.color_grey85));

        // With exactly two accounts, the recipient is set to the other one; passing false stops
        // setTransactionToAccount from calling back here.
        if (triggerToAccount) {
            List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
            if (accountsArray.size() == 2) {  // if this is only 2 accounts, when chaging sender, receipient must be different
                int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray, account);
                Account toAccount = accountsArray.get(1 - indexOfSelectedAccount);
                setTransactionToAccount(toAccount, false);
            }
        }

        if (transactionToAccountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
            transactionToAccountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else
            transactionToAccountButton.setTextColor(getResources().getColor(R.color.color_grey85));

        if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null && !transactionFromAccount.getAccountType().equals("CashAccount") && transactionToAccount.getAccountType().equals("CashAccount")) {
            useDescListener = false;
            transactionDescTextField.setText(R.string.ATM_WITHDRAWAL);
            useDescListener = true;
        } else if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null) {
            useDescListener = false;
            transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), transactionFromAccount.getName(), transactionToAccount.getName()));
            useDescListener = true;
        }

        transactionAmountTextField.setCurrency(account.getCurrencyName());
    }

    /**
     * Sets the recipient and shows its name, or the none label for null. With the flag on and
     * exactly two accounts, it sets the sender to the other one without calling back.
     */
    private void setTransactionToAccount(Account account, boolean triggerFromAccount) {
        transactionToAccount = account;
        if (account != null)
            transactionToAccountButton.setText(account.getName());
        else
            transactionToAccountButton.setText(R.string.BTN_NONE);

        if (triggerFromAccount) {
            List<Account> accountsArray = ObdeTraManager.sharedManager().getUser().getAccounts();
            if (accountsArray.size() == 2) {  // if this is only 2 accounts, when chaging sender, receipient must be different
                int indexOfSelectedAccount = Account.arrayContainsObject(accountsArray, account);
                Account fromAccount = accountsArray.get(1 - indexOfSelectedAccount);
                setTransactionFromAccount(fromAccount, false);
            }
        }

        // Same automatic description rule as the other account setters, skipped once the user has
        // typed a description.
        if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null && !transactionFromAccount.getAccountType().equals("CashAccount") && transactionToAccount.getAccountType().equals("CashAccount")) {
            useDescListener = false;
            transactionDescTextField.setText(getResources().getString(R.string.ATM_WITHDRAWAL));
            useDescListener = true;
        } else if (!isDescriptionChangedByUser && transactionFromAccount != null && transactionToAccount != null) {
            useDescListener = false;
            transactionDescTextField.setText(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), transactionFromAccount.getName(), transactionToAccount.getName()));
            useDescListener = true;
        }

    }

    /**
     * The first back press only closes a visible, settled custom keyboard; otherwise back is
     * handled normally.
     */
    @Override
    public void onBackPressed() {
        if( mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
            mCustomKeyboard.hideCustomKeyboard() ;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The custom keyboard took over editing, so description and notes losing focus may hide the
     * system keyboard again.
     */
    @Override
    public void didBeginEditing(EditText source) {
        focusCameFromDefaultKeyboard = false;
    }

    @Override
    public void didEndEditing(EditText source) {
    }

    /**
     * Only the picked Date is used; the broken-out parts are ignored.
     */
    @Override
    public void onSet(Calendar calendarSelected, Date dateSelected,
                      int year, String monthFullName, String monthShortName,
                      int monthNumber, int date, String weekDayFullName,
                      String weekDayShortName, int hour24, int hour12, int min,
                      int sec, String AM_PM) {

        setTransactionExecuteDate(dateSelected);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Only repeatSwitchView registers this listener here, so every call refreshes the repeat
     * state.
     */
    @Override
    public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
        valueChangedInView(buttonView);
    }

    /**
     * Shared click handler for the validation alerts. A positive button deletes
     * transactionHandlerToEdit through ObdeTraManager; a negative one only lets the dialog close.
     */
    private class DialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(transactionHandlerToEdit);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    }
}
