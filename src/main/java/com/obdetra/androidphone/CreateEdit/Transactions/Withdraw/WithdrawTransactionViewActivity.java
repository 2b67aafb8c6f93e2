/*
 * Drives the screen that records a withdrawal (an expense): it creates a new one, edits or
 * duplicates an existing Transaction, or executes a ScheduledTransactionHandler, all through
 * ObdeTraManager. onCreate wires every view first and only then applies the intent extras, because
 * the setters for account, budget and transaction write into those views. Step 1 collects
 * accounts, categories, description, payee, check number, amount, currency and date, and text
 * watchers keep the amount, exchange rate and converted amount consistent with one another. When
 * more than one account or category is chosen, Done slides in step 2, whose split tables fill the
 * per-account and per-category money lists. tapDone reads those shared lists and the form fields,
 * hands them to the manager and then closes the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Withdraw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener so every button in both steps is routed through onClick. It
 * implements the date picker callback so onSet can store the chosen date. It implements the two
 * split-table listener interfaces so edits made in step 2 flow back into the money lists and the
 * category list.
 */
public class WithdrawTransactionViewActivity extends EditTransactionWithSplitPayment implements View.OnClickListener, DateTimePicker.ICustomDateTimeListener, AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener {
    /**
     * Request codes for the screens this activity starts. onActivityResult tells results apart
     * only by these values, so each must differ from the others and from
     * ACTIVITY_RESULT_SELECT_CURRENCY and the ImageListViewControllerHelper codes it also checks.
     * Any code that matches none of them is passed to the superclass.
     */
    private static final int ACTIVITY_RESULT_SELECT_ACCOUNT = 539;
    private static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
    private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
    private static final int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
    private static final int ACTIVITY_RESULT_PICK_PAYEE = 543;

    private ButtonWithPressedStateShadow btnHelpMain;
    private Button doneButton;
    private ScrollView scrollViewForm;

    private Button transactionAccountButton;
    private Button accountHelpButton;
    private Button transactionCategoriesButton;
    private Button btnAssignCategories;

    /**
     * Description field. The two buttons below it both open the history picker, which receives
     * this field's text as its filter.
     */
    private EditText transactionDescTextField;
    private Button btnDescHistory;
    private Button btnAutoCompleteDescription;

    /**
     * Payee name held as plain text. validateFields accepts the form when either this field or the
     * description is non-blank.
     */
    private TextView transactionPayeeTextField;
    private Button btnPayee;
    private Button btnAutoCompletePayee;

    /**
     * Checkbook row. It is visible only while showCheckbook() holds, which means a single non-cash
     * account with the checkbook register enabled. txtCheckbook holds the check number, either
     * typed by the user or filled by tapNextCheckbook.
     */
    private RelativeLayout viewCheckbook;
    private EditText txtCheckbook;
    private Button btnNextCheckbook;

    /**
     * Exchange-rate and converted-amount rows. updateAmountConvertSection makes them visible only
     * when exactly one account is chosen and that account's currency differs from the one shown on
     * transactionCurrencyButton.
     */
    private RelativeLayout viewExchangeRate;
    private RelativeLayout viewReceiveAmount;
    /**
     * Amount in the transaction currency. Its watcher multiplies it by the rate into
     * transactionConvertedAmountTextField. tapDone saves this value unless a single account uses
     * another currency.
     */
    private UIThemedTextFieldMultisize transactionAmountTextField;
    private Button transactionCurrencyButton;

    /**
     * Rate field. Typing here recomputes the converted amount, and typing the converted amount
     * recomputes the rate, so the three numeric fields stay consistent whichever one the user
     * edits.
     */
    private UIThemedTextFieldMultisize transactionConvertRateTextField;
    private Button updateCurrencyRate;

    /**
     * Amount in the account's currency. For a single account whose currency differs, tapDone,
     * validateFields and setupStep2Data use this value instead of transactionAmountTextField,
     * paired with the account's currency name.
     */
    private UIThemedTextFieldMultisize transactionConvertedAmountTextField;
    private Button btnConvertedCurrency;
    private Button btnDate;
    private Button transactionDateButton;

    private Button btnAttachImages;
    private Button btnAddImage;

    /**
     * Step 2 views: a second Done button, its own scroll view, the account and category split
     * tables inside their frames, and txtAmountStep2. txtAmountStep2 is a copy of the step 1
     * amount that can be changed on this page and is copied back.
     */
    private Button doneButtonStep2;
    private ScrollView contentScrollViewStep2;
    private RelativeLayout accountSplitersFrameView;
    private UIThemedTextFieldMultisize txtAmountStep2;
    private RelativeLayout categoriesSplitersFrameView;

    //CONTROL DATA
    private String fromCurrencyName;
    /**
     * Currency names passed to CurrencyConverter by updateCurrencyRate. toCurrencyName follows the
     * chosen account's currency. fromCurrencyName is set only when the user picks a currency or a
     * scheduled transaction supplies one.
     */
    private String toCurrencyName;
    /**
     * Once a budget is passed in, it narrows which accounts and categories the pickers offer and
     * may preset the category. It also makes choosing at least one category mandatory in
     * validateFields.
     */
    private Budget transactionBudget = null;
    /**
     * transactionAccount tracks a single chosen account and is changed only through
     * setTransactionAccount. When several accounts are checked it keeps its previous value, while
     * transactionAccountsArray holds the full selection.
     */
    private Account transactionAccount = null;
    private String transactionCurrencyName;
    /**
     * Parallel money lists: entry n is the amount for account n or category n. In step 2 the split
     * tables fill them through the listener callbacks. When only one account or one category is
     * chosen, tapDone replaces that list with the single resolved amount.
     */
    private List<Double> transactionAccountsMoneyArray = new ArrayList<Double>();
    private List<Double> transactionCategoriesMoneyArray = new ArrayList<Double>();
    private List<Account> transactionAccountsArray = new ArrayList<Account>();
    private List<Category> transactionCategoriesArray = new ArrayList<Category>();
    /**
     * Chosen date and time. It starts as now in onCreate and is replaced by the edit, duplicate
     * and scheduled setters and by onSet.
     */
    private Date transactionDate = null;
    private ImageListViewControllerHelper imageListViewController;
    /**
     * Read from the extras. When true, tapDone stores the chosen accounts with
     * setQuickExpenseTransactionAccounts after saving.
     */
    private boolean isQuickExpenseTransaction;

    /**
     * The watchers are kept in fields so each can be attached once in onCreate. They react to
     * edits of the amount, rate, converted amount and step 2 amount fields.
     */
    private AmountTextFieldTextListener amountTextFieldTextListener;
    private ExchangeRateTextListener exchangeRateTextListener;
    private ToAmountTextListener toAmountTextListener;
    private AmountStep2TextListener amountStep2TextListener;
    private DialogListener dialogListener;

    /**
     * Numeric keypad shared by the amount, rate, converted amount, step 2 amount and checkbook
     * fields and by both split tables. onBackPressed closes it before doing anything else.
     */
    private CustomKeyboardManager mCustomKeyboard;

    /**
     * Two-step state. set1View and set2View are the two pages, and viewStep1Visible flips on every
     * call to showStep2ViewAnimated. Each page's scroll offset is saved when it leaves, so it can
     * be restored when that page returns.
     */
    private RelativeLayout set1View, set2View;
    private boolean viewStep1Visible = true;
    private int scroll1YPosition = 0;
    private int scroll2YPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        screenName = "New Expense";

        // Android requires window features to be requested before any content is set, so the
        // no-title request comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);



        // Every findViewById below depends on this layout having been inflated first.
        setContentView(R.layout.layout_create_transaction_withdraw_activity);

        set1View = (RelativeLayout) findViewById(R.id.set1View);
        set2View = (RelativeLayout) findViewById(R.id.set2View);
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        scrollViewForm = (ScrollView) findViewById(R.id.scrollViewForm);
        // A swipe on the step 1 form acts as going back; the step 2 scroll view gets the same
        // gesture further down.
        OnSwipeTouchListener.setSwipeToGoBackGesture(scrollViewForm, this);

        transactionAccountButton = (Button) findViewById(R.id.transactionAccountButton);
        transactionAccountButton.setOnClickListener(this);
        accountHelpButton = (Button) findViewById(R.id.accountHelpButton);
        accountHelpButton.setOnClickListener(this);

        transactionCategoriesButton = (Button) findViewById(R.id.transactionCategoriesButton);
        transactionCategoriesButton.setOnClickListener(this);
        btnAssignCategories = (Button) findViewById(R.id.btnAssignCategories);
        btnAssignCategories.setOnClickListener(this);

        transactionDescTextField = (EditText) findViewById(R.id.transactionDescTextField);
        // TYPE_NULL with a hidden cursor keeps the system keyboard from editing the description
        // here. Its text comes from the history screen result, from the edit, duplicate or
        // scheduled setters, or from the category title filled in by tapDoneStep1.
        transactionDescTextField.setInputType(InputType.TYPE_NULL);
        transactionDescTextField.setCursorVisible(false);
        btnDescHistory = (Button) findViewById(R.id.btnDescHistory);
        btnDescHistory.setOnClickListener(this);
        btnAutoCompleteDescription = (Button) findViewById(R.id.btnAutoCompleteDescription);
        btnAutoCompleteDescription.setOnClickListener(this);

        transactionPayeeTextField = (TextView) findViewById(R.id.transactionPayeeTextField);
        btnPayee = (Button) findViewById(R.id.btnPayee);
        btnPayee.setOnClickListener(this);
        btnAutoCompletePayee = (Button) findViewById(R.id.btnAutoCompletePayee);
        btnAutoCompletePayee.setOnClickListener(this);

        viewCheckbook = (RelativeLayout) findViewById(R.id.viewCheckbook);
        txtCheckbook = (EditText) findViewById(R.id.txtCheckbook);
        // The checkbook field swaps keyboards on focus: gaining focus shows the system keyboard
        // and hides the custom keypad, and losing focus hides the system keyboard. mCustomKeyboard
        // is created a few lines later, which still comes before any focus change can reach this
        // listener.
        txtCheckbook.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(
                            txtCheckbook.getWindowToken(), 0);
                } else {
                    imm.showSoftInput(txtCheckbook, 0);
                    mCustomKeyboard.hideCustomKeyboard();
                }
            }
        });
        btnNextCheckbook = (Button) findViewById(R.id.btnNextCheckbook);
        btnNextCheckbook.setOnClickListener(this);

        // Created before any registerEditText call below and before both split controllers receive
        // it, so every numeric field shares this one keypad instance.
        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);
        viewExchangeRate = (RelativeLayout) findViewById(R.id.viewExchangeRate);
        transactionAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionAmountTextField);
        amountTextFieldTextListener = new AmountTextFieldTextListener();
        transactionAmountTextField.addTextChangedListener(amountTextFieldTextListener);
        mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2, false);
        mCustomKeyboard.registerEditText(txtCheckbook, 1, false, false, 0, true);

        transactionCurrencyButton = (Button) findViewById(R.id.transactionCurrencyButton);
        transactionCurrencyButton.setOnClickListener(this);

        viewReceiveAmount = (RelativeLayout) findViewById(R.id.viewReceiveAmount);
        transactionConvertRateTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionConvertRateTextField);
        exchangeRateTextListener = new ExchangeRateTextListener();
        transactionConvertRateTextField.addTextChangedListener(exchangeRateTextListener);
        mCustomKeyboard.registerEditText(transactionConvertRateTextField, 2, true, false, 6, false);

        updateCurrencyRate = (Button) findViewById(R.id.updateCurrencyRate);
        updateCurrencyRate.setOnClickListener(this);
        toAmountTextListener = new ToAmountTextListener();
        transactionConvertedAmountTextField = (UIThemedTextFieldMultisize) findViewById(R.id.transactionConvertedAmountTextField);
        transactionConvertedAmountTextField.addTextChangedListener(toAmountTextListener);
        btnConvertedCurrency = (Button) findViewById(R.id.btnConvertedCurrency);
        btnConvertedCurrency .setOnClickListener(this);

        mCustomKeyboard.registerEditText(transactionConvertedAmountTextField, 2, true, false, 2, false);

        btnDate = (Button) findViewById(R.id.btnDateWithPlusSign);
        btnDate.setOnClickListener(this);
        transactionDateButton = (Button) findViewById(R.id.transactionDateButton);
        transactionDateButton.setOnClickListener(this);

        // The image helper is created before the extras are applied, because the edit and
        // duplicate setters fill it with the transaction's images.
        imageListViewController = new ImageListViewControllerHelper(this);
        btnAttachImages = (Button) findViewById(R.id.btnAttachImages);
        btnAttachImages.setOnClickListener(this);
        btnAddImage = (Button) findViewById(R.id.btnAddImage);
        btnAddImage.setOnClickListener(this);
        btnHelpMain = (ButtonWithPressedStateShadow) findViewById(R.id.btnHelpMain);
        btnHelpMain.setOnClickListener(this);
        Typeface fontLight = Typeface.SANS_SERIF;
        btnHelpMain.setTypeface(fontLight);

        // The default currency from the app settings applies until an account or an extra
        // overrides it. With no account chosen yet, the updateAmountConvertSection call inside
        // this setter only sets the amount field's currency. The next line then hides the exchange
        // rows explicitly.
        this.setTransactionCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
        hideAmountConvertSection();
        dialogListener = new DialogListener();
        // The date defaults to now; the extras handled below can replace it.
        setTransactionDate(new Date());

        //step 2 views
        contentScrollViewStep2 = (ScrollView) findViewById(R.id.contentScrollViewStep2);
        OnSwipeTouchListener.setSwipeToGoBackGesture(contentScrollViewStep2, this);

        // Step 2 amount field. Its watcher pushes a new positive value back into step 1 and
        // redistributes both split tables.
        txtAmountStep2 = (UIThemedTextFieldMultisize) findViewById(R.id.txtAmountStep2);
        amountStep2TextListener = new AmountStep2TextListener();
        txtAmountStep2.addTextChangedListener(amountStep2TextListener);
        mCustomKeyboard.registerEditText(txtAmountStep2, 2, true, false, 2, false);

        accountSplitersFrameView = (RelativeLayout) findViewById(R.id.accountSplittersFrameView);
        // Both split tables report their changes back to this activity and use the same custom
        // keypad as step 1.
        accountsSplitPaymentViewController = (AccountsSplitPaymentTableViewController)findViewById(R.id.accountsSplitPaymentViewController);
        accountsSplitPaymentViewController.setOnAccountsSplitPaymentTableViewControllerListener(this);
        accountsSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);
        categoriesSplitersFrameView = (RelativeLayout) findViewById(R.id.categoriesSplittersFrameView);
        categoriesFlatSplitPaymentViewController = (CategoriesFlatSplitPaymentTableViewController) findViewById(R.id.categoriesFlatSplitPaymentViewController);
        categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
        categoriesFlatSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);

        doneButtonStep2 = (Button) findViewById(R.id.doneButtonStep2);
        doneButtonStep2.setOnClickListener(this);

        // Extras are applied in this order, and later ones win. transactionAccountId replaces
        // transactionAccount. transactionAccounts replaces the list and sets transactionAccount
        // when it has one entry. isEditMode is read before transactionToEdit, and
        // transactionBudgetId replaces transactionBudget. Because the budget comes last and
        // setTransactionBudget checks isEditMode, its single-category preset is skipped in edit
        // mode but replaces categories copied from a duplicate or scheduled transaction.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null)
        {
            if(bundle.containsKey("transactionAccount"))
                this.setTransactionAccount((Account)bundle.getSerializable("transactionAccount"));

            if(bundle.containsKey("transactionAccountId"))
                this.setTransactionAccount(ObdeTraManager.sharedManager().getAccountById(bundle.getLong("transactionAccountId")));

            if(bundle.containsKey("transactionAccounts"))
                this.setTransactionAccounts((ArrayList<Account>)bundle.getSerializable("transactionAccounts"));

            if(bundle.containsKey("isEditMode"))
                isEditMode = bundle.getBoolean("isEditMode", false);

            if(bundle.containsKey("transactionToEdit"))
                this.setTransactionToEdit((Transaction)bundle.getSerializable("transactionToEdit"));

            if(bundle.containsKey("transactionToDuplicate"))
                this.setTransactionToDuplicate((Transaction)bundle.getSerializable("transactionToDuplicate"));

            if(bundle.containsKey("isQuickExpenseTransaction"))
                isQuickExpenseTransaction = bundle.getBoolean("isQuickExpenseTransaction");

            if(bundle.containsKey("scheduledTransactionToExecute"))
                this.setScheduledTransactionToExecute((ScheduledTransactionHandler)bundle.getSerializable("scheduledTransactionToExecute"));

            if(bundle.containsKey("transactionBudget"))
                this.setTransactionBudget((Budget)bundle.getSerializable("transactionBudget"));

            if(bundle.containsKey("transactionBudgetId"))
                this.setTransactionBudget(ObdeTraManager.sharedManager().getBudgetById(bundle.getLong("transactionBudgetId")));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A resume on step 1 shows step 1 with step 2 gone. A resume on step 2 keeps step 2.
        if (viewStep1Visible) {
            set1View.setVisibility(View.VISIBLE);
            set2View.setVisibility(View.GONE);
        }

        // The image button label uses the singular string for exactly one image and the plural
        // string for any other count. For example, 0 or 3 images use LBL_COUNT_IMAGES, and 1 image
        // uses LBL_COUNT_IMAGE.
        if(imageListViewController!=null)
        {
            if(imageListViewController.getImageObjectsArray().size() == 1)
                btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),imageListViewController.getImageObjectsArray().size()));
            else
                btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
        }
        else
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
    }

    /**
     * Applies only outside edit mode and only when the budget monitors exactly one category
     * assignment. In that case the assignment's category becomes the sole chosen category and the
     * button title is refreshed. For any other count, the chosen categories are left as they were.
     */
    private void setTransactionBudget(Budget budget)
    {
        transactionBudget = budget;

        if(!isEditMode && transactionBudget.categoriesAssigmentsToMonitor().size() == 1)
        {
            transactionCategoriesArray.clear();
            CategoryAssigment catAss = null;

            if(transactionBudget.categoriesAssigmentsToMonitor().size() > 0)
                catAss = transactionBudget.categoriesAssigmentsToMonitor().get(0);

            transactionCategoriesArray.add(catAss.getCategory());
            List<Category> uniqueTransactionCategories = new ArrayList<Category>();
            for(Category cat : transactionCategoriesArray)
            {
                if(!uniqueTransactionCategories.contains(cat))
                    uniqueTransactionCategories.add(cat);
            }
            transactionCategoriesArray.clear();
            transactionCategoriesArray.addAll(uniqueTransactionCategories);
            this.updateCategoriesButtonTitle();
        }
    }

    /**
     * Loads an existing transaction into the form. The account is set first because
     * setTransactionAccount also sets transactionCurrencyName, and the amount formatting below
     * uses that currency.
     */
    private void setTransactionToEdit(Transaction transaction)
    {
        transactionToEdit = transaction;

        this.setTransactionAccount(transaction.getAccount());

        // The check number is shown only for a non-cash account with the register enabled and a
        // stored number of at least 1. A null or 0 number leaves the field empty.
        if (!transactionAccount.getAccountType().equals("CashAccount")
                && transactionAccount.getEnableCheckbookRegister()) {

            if (transactionToEdit.getCheckbookNumber() != null && transactionToEdit.getCheckbookNumber() != 0
                    && transactionToEdit.getCheckbookNumber() >= 1L) {
                txtCheckbook.setText(String.format("%d", transactionToEdit.getCheckbookNumber()));
            }
        }

        if(transaction.getDesc()!=null)
            transactionDescTextField.setText(transaction.getDesc());

        if(transaction.getPayee()!=null)
            transactionPayeeTextField.setText(transaction.getPayee().getName());

        // The stored amount is negated for display, so a stored -25 is shown as 25, formatted in
        // the account's currency.
        transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-transaction.getAmount(), this.transactionCurrencyName));
        setTransactionDate(transaction.getDate());
        // The image list is emptied before the transaction's images are copied, so nothing from an
        // earlier load remains. The button label then uses the transaction's image count, singular
        // only for exactly 1.
        this.imageListViewController.removeAllImages();
        this.imageListViewController.addImagesFromArray(transaction.imagesArray());
        if(imageListViewController.getImageObjectsArray().size() <= 0)
            hideImagesSection();
        else
            showImagesSection();

        if(transaction.imagesArray().size() == 1)
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),transaction.imagesArray().size()));
        else
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), transaction.imagesArray().size()));

        // The currency is set again from the account, which also reruns
        // updateAmountConvertSection. toCurrencyName is kept equal to it for later rate lookups.
        this.setTransactionCurrencyName(transaction.getAccount().getCurrencyName());
        toCurrencyName = transactionCurrencyName;

        // Categories are deduplicated, keeping each first occurrence in order; for example, [Food,
        // Food, Fuel] becomes [Food, Fuel]. The money list is copied from the transaction as it
        // is.
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(transaction.categoriesArray());
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for(Category cat : transactionCategoriesArray)
        {
            if(!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(uniqueTransactionCategories);
        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());
        updateCategoriesButtonTitle();
    }

    /**
     * Loads a transaction the same way as setTransactionToEdit, but as a copy.
     * transactionToDuplicate is set instead, isEditMode is not touched, and the date may be reset
     * to now.
     */
    private void setTransactionToDuplicate(Transaction transaction)
    {
        transactionToDuplicate = transaction;

        this.setTransactionAccount(transaction.getAccount());

        if (!transactionAccount.getAccountType().equals("CashAccount")
                && transactionAccount.getEnableCheckbookRegister() ) {
            if (transactionToDuplicate.getCheckbookNumber() != null && transactionToDuplicate.getCheckbookNumber() != 0 &&
                    transactionToDuplicate.getCheckbookNumber() >= 1L) {
                txtCheckbook.setText(String.format("%d", transactionToDuplicate.getCheckbookNumber()));
            }
        }

        if(transaction.getDesc()!=null)
            transactionDescTextField.setText(transaction.getDesc());

        if(transaction.getPayee()!=null)
            transactionPayeeTextField.setText(transaction.getPayee().getName());

        transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-transaction.getAmount(), this.transactionCurrencyName));

        // A duplicate gets the current date when the manager's isAccountActiveForTheLast10Days
        // holds for its account. Otherwise it keeps the original transaction's date.
        if(ObdeTraManager.sharedManager().isAccountActiveForTheLast10Days(transaction.getAccount()))
            setTransactionDate(new Date());
        else
            setTransactionDate(transaction.getDate());

        this.imageListViewController.removeAllImages();
        // Images are copied one by one with addImage here, whereas edit mode uses
        // addImagesFromArray.
        for(Bitmap image : transaction.imagesArray())
            imageListViewController.addImage(image, false);
        if(imageListViewController.getImageObjectsArray().size() <= 0)
            hideImagesSection();
        else
            showImagesSection();

        if(transaction.imagesArray().size() == 1)
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGE),transaction.imagesArray().size()));
        else
            btnAttachImages.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES), transaction.imagesArray().size()));

        // transactionCurrencyName is still the account's currency set by setTransactionAccount
        // above, so toCurrencyName ends up equal to it.
        toCurrencyName = transactionCurrencyName;

        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(transaction.categoriesArray());
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for(Category cat : transactionCategoriesArray)
        {
            if(!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(uniqueTransactionCategories);
        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());
        updateCategoriesButtonTitle();
    }

    /**
     * Prefills the form from a scheduled transaction that is about to be executed. The account and
     * payee are looked up by id. Because scheduledTransactionToExecute is now set,
     * tapAccountButton later offers a single-account picker.
     */
    private void setScheduledTransactionToExecute(ScheduledTransactionHandler transactionHandler)
    {
        scheduledTransactionToExecute = transactionHandler;

        ScheduledTransactionHandler scheduledTransaction = transactionHandler;
        this.setTransactionAccount(ObdeTraManager.sharedManager().getAccountById(scheduledTransaction.getAccountId()));
        toCurrencyName = ObdeTraManager.sharedManager().getAccountById(transactionHandler.getAccountId()).getCurrencyName();

        transactionDescTextField.setText(scheduledTransaction.getDesc());

        // The payee is filled only when the payee id is non-null and non-zero.
        if(scheduledTransaction.getPayeeId()!=null && scheduledTransaction.getPayeeId() != 0)
            transactionPayeeTextField.setText(ObdeTraManager.sharedManager().getPayeeById(scheduledTransaction.getPayeeId()).getName());

        // An amount within 0.00001 of zero leaves the amount field empty for the user to fill.
        // Otherwise the amount is negated for display, as in edit mode. It is formatted in the
        // account's currency, because the schedule's own currency is applied on the next line.
        if(Math.abs(scheduledTransaction.getAmount()) > 0.00001)
        {
            transactionAmountTextField.setText(NumberFormatHelper.formatTextFieldNumber(-scheduledTransaction.getAmount(), transactionCurrencyName));
        }
        // The schedule may carry a currency other than the account's. fromCurrencyName takes that
        // currency, and updateAmountConvertSection then shows the exchange rows if the two differ.
        this.setTransactionCurrencyName(scheduledTransaction.getCurrencyName());
        fromCurrencyName = transactionCurrencyName;

        updateAmountConvertSection();
        imageListViewController.removeAllImages();

        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(scheduledTransaction.categoriesArray());
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for(Category cat : transactionCategoriesArray)
        {
            if(!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(uniqueTransactionCategories);
        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(scheduledTransaction.categoriesMoneyArray());
        updateCategoriesButtonTitle();

        // A one-time schedule uses its execute date; a repeatable one uses
        // firstWaitingExecuteDate.
        if(!transactionHandler.getIsRepeatable())
            setTransactionDate(transactionHandler.getExecuteDate());
        else
            setTransactionDate(transactionHandler.firstWaitingExecuteDate());
    }

    private String getTransactionCurrencyName()
    {
        return transactionCurrencyName;
    }

    /**
     * Returns the single-selection field, not the first entry of the list; transactionAccount()
     * further down returns the first entry.
     */
    private Account getTransactionAccount() {return transactionAccount;}
    /**
     * Single-account setter. It replaces the whole selection with this account, or empties the
     * selection on null, and refreshes the button title. It sets the currency to the account's
     * currency, or to the app default on null. On null, toCurrencyName is left unchanged.
     */
    private void setTransactionAccount(Account account)
    {
        transactionAccount = account;
        transactionAccountsArray.clear();

        if(account!=null)
            transactionAccountsArray.add(account);

        updateAccountsButtonTitle();
        setTransactionCurrencyName(account!=null ? account.getCurrencyName() : ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());

        if(account!=null)
            toCurrencyName = account.getCurrencyName();
    }

    /**
     * Every currency change goes through here, so the button text and the exchange section stay in
     * line with transactionCurrencyName.
     */
    private void setTransactionCurrencyName(String aTransactionCurrencyName)
    {
        transactionCurrencyName = aTransactionCurrencyName;
        transactionCurrencyButton.setText(aTransactionCurrencyName);
        updateAmountConvertSection();
    }

    /**
     * Replaces the selection. With exactly one account it also goes through setTransactionAccount,
     * so transactionAccount and the currency follow that account. With several accounts, the
     * previous transactionAccount is kept.
     */
    private void setTransactionAccounts(List<Account> accounts)
    {
        transactionAccountsArray.clear();
        transactionAccountsArray.addAll(accounts);

        if(transactionAccountsArray.size() == 1)
            this.setTransactionAccount(transactionAccountsArray.get(0));

        this.updateAccountsButtonTitle();
        this.updateAmountConvertSection();
    }

    /**
     * The button shows DateHelper's string for the date, while tapDate and tapDone read
     * transactionDate itself.
     */
    private void setTransactionDate(Date date)
    {
        transactionDate = date;
        transactionDateButton.setText(DateHelper.stringValue(date));
    }

    /**
     * Returns true when every chosen account uses getTransactionCurrencyName(), and also for an
     * empty selection. The comparison uses that getter rather than the parameter, and each caller
     * in this class passes that same value. Example: with accounts in USD and EUR and USD chosen,
     * the loop stops at the EUR account and the method returns false.
     */
    private boolean isAccountsCurrencyTheSameAs(String currencyName)
    {
        boolean differentCurrency = false;
        for(Account account : transactionAccountsArray)
        {
            if(!account.getCurrencyName().equals(this.getTransactionCurrencyName()))
            {
                differentCurrency = true;
                break;
            }
        }

        return !differentCurrency;
    }

    /**
     * Check numbers apply only when one account is chosen and that account has a non-null type
     * other than "CashAccount" and the register enabled. The null test on the type runs before
     * equals, so equals is never called on a null type.
     */
    private boolean showCheckbook()
    {
        boolean showCheckbook = false;

        if(this.getTransactionAccount()!=null && this.getTransactionAccount().getAccountType() != null && transactionAccountsArray.size() == 1 && !this.getTransactionAccount().getAccountType().equals("CashAccount") && getTransactionAccount().getEnableCheckbookRegister())
            showCheckbook = true;

        return showCheckbook;
    }

    /**
     * Shows the exchange rows. The checkbook row is set up the same way as in
     * hideAmountConvertSection. When a transaction is being edited and has a stored check number
     * above 0, that number is written back into the field.
     */
    private void showAmountConvertSection() {
        if (!showCheckbook())
            viewCheckbook.setVisibility(View.GONE);
        else {
            viewCheckbook.setVisibility(View.VISIBLE);
            if (this.transactionToEdit != null && transactionToEdit.getCheckbookNumber() != null && transactionToEdit.getCheckbookNumber() > 0L)
                txtCheckbook.setText("" + transactionToEdit.getCheckbookNumber());
        }

        viewExchangeRate.setVisibility(View.VISIBLE);
        viewReceiveAmount.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the exchange rows. Its checkbook handling is identical to showAmountConvertSection, so
     * toggling the currency section does not change the checkbook row.
     */
    private void hideAmountConvertSection() {
        if (!showCheckbook())
            viewCheckbook.setVisibility(View.GONE);
        else {
            viewCheckbook.setVisibility(View.VISIBLE);
            if (this.transactionToEdit != null && transactionToEdit.getCheckbookNumber() != null && transactionToEdit.getCheckbookNumber() > 0L)
                txtCheckbook.setText("" + transactionToEdit.getCheckbookNumber());
        }
        viewExchangeRate.setVisibility(View.GONE);
        viewReceiveAmount.setVisibility(View.GONE);
    }

    /**
     * Closes the system keyboard for each text field's window and hides the custom keypad. It is
     * called before opening another screen, a dialog or step 2, so no keyboard stays over them.
     */
    private void tapDoneKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                transactionDescTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(
                txtCheckbook.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(
                transactionPayeeTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(
                transactionAmountTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(
                transactionConvertRateTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(
                transactionConvertedAmountTextField.getWindowToken(), 0);
        mCustomKeyboard.hideCustomKeyboard();
    }

    /**
     * Buttons are matched by identity. The categories, description, payee and date actions each
     * have two buttons mapped to them. A view that matches no button is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if(v == transactionAccountButton)
            tapAccountButton();
        else if(v == accountHelpButton)
            tapAccountHelpButton();
        else if(v == this.transactionCategoriesButton ||
                v == this.btnAssignCategories)
            tapAssignCategories();
        else if(v == btnDescHistory ||
                v == this.btnAutoCompleteDescription)
            tapDescHistory();
        else if(v == this.btnPayee ||
                v == this.btnAutoCompletePayee)
            tapPayee();

        else if(v == this.btnNextCheckbook)
            tapNextCheckbook();
        else if(v == transactionCurrencyButton)
            tapCurrency();
        else if(v == this.btnDate ||
                v == this.transactionDateButton)
            tapDate();
        else if(v == this.updateCurrencyRate)
            updateCurrencyRate();
        else if(v==this.btnAttachImages)
            tapSeeImagesGallery();
        else if(v==this.btnAddImage)
            tapAddImage();

        else if(v==this.btnHelpMain)
            tapTitleHelpButton();
        else if(v==this.doneButton)
            tapDoneStep1();
        else if(v==this.doneButtonStep2)
            tapDoneStep2();
    }

    /**
     * When a schedule is being executed, only one account is allowed: it is chosen in
     * SelectAccountsActivity, keyed by the current button text. Otherwise CheckAccountsActivity
     * offers multi-selection, pre-checked with the current accounts and limited to the budget's
     * accounts when a budget is set.
     */
    @Override
    protected void tapAccountButton()
    {
        tapDoneKeyboard();

        if(scheduledTransactionToExecute != null)
        {
            Intent intent = new Intent(this, SelectAccountsActivity.class);
            intent.putExtra("selectedAccount", transactionAccountButton.getText().toString());
            intent.putExtra("lblTitle",	getResources().getString(R.string.LBL_RECONCILE_LBL1));
            startActivityForResult(intent, ACTIVITY_RESULT_SELECT_ACCOUNT);
        }
        else
        {
            ArrayList<Account> checkedAccountsArray = new ArrayList<Account>();
            checkedAccountsArray.addAll(transactionAccountsArray);

            Intent intent = new Intent(WithdrawTransactionViewActivity.this, CheckAccountsActivity.class);

            if(transactionBudget!=null)
            {
                ArrayList<Account> accountsArray = new ArrayList<Account>();
                accountsArray.addAll(transactionBudget.accountsToMonitor());
                intent.putExtra("accounts", accountsArray);
            }

            intent.putExtra("checkedAccountsArray", checkedAccountsArray);
            startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
        }
    }

    private void tapAccountHelpButton() {
        tapDoneKeyboard();
        Intent intent = new Intent(WithdrawTransactionViewActivity.this, PopoverHelpTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.ALERT_ACCOUNT_WITHDRAW_HELP));
        startActivity(intent);
    }

    /**
     * isPerformingTask blocks a second tap while the picker is opening. onActivityResult clears it
     * for PICK_CATEGORIES on every result, including a cancel.
     */
    @Override
    protected void tapAssignCategories()
    {
        if(!isPerformingTask)
        {
            isPerformingTask = true;

            tapDoneKeyboard();
            ArrayList<Category> arrayCategoriesToBeSent = new ArrayList<Category>();
            arrayCategoriesToBeSent.addAll(transactionCategoriesArray);

            Bundle b = new Bundle();
            b.putInt("categoryTypeMask", 1);
            b.putSerializable("checkCategories", arrayCategoriesToBeSent);
            b.putSerializable("forcedCategoriesToShow",arrayCategoriesToBeSent);

            // With a budget, the picker shows only the monitored categories, the edited
            // transaction's categories and the ancestors of the monitored categories.
            if(transactionBudget!=null)
            {
                List<Category> categoriesArray = new ArrayList<Category>();
                categoriesArray.addAll(transactionBudget.categoriesToMonitor());

                if(transactionToEdit!=null)
                    categoriesArray.addAll(transactionToEdit.categoriesArray());

                // also include all parent categories of the monitored categories
                int i=0;
                for(Category cat : transactionBudget.categoriesToMonitor())
                {
                    // Deleted monitored categories are removed by position, with i tracking where
                    // the current monitored category sits in categoriesArray as earlier ones drop
                    // out. Example: with monitored [A, B, C] and B deleted, A stays at index 0 and
                    // B is removed at index 1. i then steps back and forward to 1, which is where
                    // C now sits.
                    if(cat.getDeleted()) {
                        categoriesArray.remove(i);
                        i--;
                    }
                    Category catToInclude = cat;
                    // Walks up the parent chain, adding each ancestor not already listed
                    // (arrayContainsObject returns -1 when the category is absent). The walk stops
                    // at a category with no parent. Example: for C under B under A, B and then A
                    // are added, and the loop ends at A.
                    while (true) {
                        catToInclude = catToInclude.getParentCategory();
                        if (catToInclude != null && Category.arrayContainsObject(categoriesArray, catToInclude) == -1) {
                            categoriesArray.add(catToInclude);
                        }

                        if(catToInclude == null || !(catToInclude != null && catToInclude.getParentCategory()!=null))
                            break;
                    }
                    i++;
                }

                ArrayList<Category> showOnlyCategories = new ArrayList<Category>();
                showOnlyCategories.addAll(categoriesArray);
                b.putSerializable("showOnlyCategories", showOnlyCategories);
            }
            else
            {
                // Without a budget, no showOnlyCategories filter is sent. The chosen categories
                // are passed as forced entries so they appear in the picker.
                ArrayList<Category> forcedCategoriesToShow = new ArrayList<Category>();
                forcedCategoriesToShow.addAll(transactionCategoriesArray);
                b.putSerializable("forcedCategoriesToShow",forcedCategoriesToShow);
            }

            Intent intent = new Intent(this, SelectCategoriesFlatActivity.class);
            intent.putExtras(b);

            startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
        }
    }

    /**
     * Offers the recent withdraw descriptions of the first chosen account, or an empty list when
     * no account is chosen. The list is filtered by the current description text, and the result
     * returns under ACTIVITY_RESULT_PICK_DESC_HISTORY.
     */
    private void tapDescHistory()
    {
        tapDoneKeyboard();

        Bundle b = new Bundle();

        List<StringHistoryItem> stringItemsArray = new ArrayList<StringHistoryItem>();
        if(this.transactionAccount()!=null)
        {
            stringItemsArray.addAll(this.transactionAccount().lastUsedWithdrawDescsArray());
        }

        ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>();
        historyItems.addAll(stringItemsArray);
        b.putSerializable("historyItems", historyItems);

        b.putBoolean("typeInDescTypeFeature", true);
        b.putString("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));
        String filterString = transactionDescTextField.getText().toString();
        b.putString("filterString", filterString);

        Intent intent = new Intent(WithdrawTransactionViewActivity.this, StringHistoryItemsActivity.class);
        intent.putExtras(b);

        startActivityForResult(intent, ACTIVITY_RESULT_PICK_DESC_HISTORY);
    }

    /**
     * Opens the payee picker filtered by the current payee text. The chosen payee or typed name
     * comes back to onActivityResult under ACTIVITY_RESULT_PICK_PAYEE.
     */
    private void tapPayee()
    {
        tapDoneKeyboard();

        Bundle b = new Bundle();
        b.putString("lblTitle", getResources().getString(R.string.BTN_PAYEE));
        b.putBoolean("typeInPayeeTypeFeature",true);
        b.putBoolean("autoFetchSortedArray",true);

        String filterString = transactionPayeeTextField.getText().toString();
        b.putString("filterString", filterString);

        Intent intent = new Intent(WithdrawTransactionViewActivity.this, SelectPayeesViewActivity.class);
        intent.putExtras(b);

        startActivityForResult(intent, ACTIVITY_RESULT_PICK_PAYEE);
    }
    /**
     * Fills in the next check number from the manager only under the conditions showCheckbook
     * applies: one account, not "CashAccount", register enabled. In any other case the tap changes
     * nothing.
     */
    private void tapNextCheckbook() {
        if(transactionAccountsArray.size() == 1 && !transactionAccount.getAccountType().equals("CashAccount") && transactionAccount.getEnableCheckbookRegister()) {
            txtCheckbook.setText("" + ObdeTraManager.sharedManager().getNextCheckbookNumberFromAccount(transactionAccount, 2));
        }
    }
    /**
     * The picker's current currency is taken from the button text, which
     * setTransactionCurrencyName keeps equal to transactionCurrencyName.
     */
    private void tapCurrency()
    {
        tapDoneKeyboard();

        Bundle b = new Bundle();
        b.putBoolean("showManageCurrenciesButton", true);
        b.putString("currentCurrency", this.transactionCurrencyButton.getText().toString());
        b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);

        Intent intent = new Intent(WithdrawTransactionViewActivity.this, CurrencyTableViewController.class);
        intent.putExtras(b);

        startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
    }

    /**
     * The picker starts at transactionDate, or at the current time when no date is set. Hour and
     * minute come from the same calendar, so they follow the stored date when there is one.
     */
    private void tapDate()
    {
        tapDoneKeyboard();

        Calendar c = Calendar.getInstance();

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        if(transactionDate!=null){
            c.setTime(transactionDate);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);}

        DateTimePicker dateTimePicker = new DateTimePicker(this, this);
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
     * Only the chosen Date is stored, and the broken-down fields are ignored. onCancel leaves
     * transactionDate unchanged.
     */
    @Override
    public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName, String monthShortName, int monthNumber, int date,
                      String weekDayFullName, String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM)
    {
        this.setTransactionDate(dateSelected);
    }
    @Override
    public void onCancel() {}
    private void tapTitleHelpButton() {
        tapDoneKeyboard();

        Intent intent = new Intent(WithdrawTransactionViewActivity.this, PopoverHelpDynamicTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.TEXT_TRANSACTION_WITHDRAW_HELP));
        startActivity(intent);
    }

    /**
     * Saves the transaction, with both Done buttons disabled while it runs. The amount is resolved
     * first: normally the step 1 amount in transactionCurrencyName. If a single account uses
     * another currency, the converted amount and the account's currency are used instead. Example:
     * 10 USD at rate 0.9 into a EUR account saves 9 in EUR. A missing or unparsable number becomes
     * 0.
     */
    private void tapDone(int stepNum)
    {

        doneButton.setClickable(false);
        doneButtonStep2.setClickable(false);

        String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
        Double amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
        if (amountNumber == null)
            amountNumber = 0.0;
        String amountCurrency;
        String transactionConvertAmountStr;
        double feeNumber = 0;
        amountCurrency = transactionCurrencyName;
        final String payeeName = transactionPayeeTextField.getText().toString();

        if(this.transactionAccountsArray.size() == 1)
        {
            Account account=null;

            if(this.transactionAccountsArray.size() > 0)
                account = this.transactionAccountsArray.get(transactionAccountsArray.size()-1);

            if(!transactionCurrencyName.equals(account.getCurrencyName()))
            {
                amountCurrency = account.getCurrencyName();
                transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
                if (amountNumber == null)
                    amountNumber = 0.0;
            }
        }

        // With one account or one category there is no split, so that list is set to the single
        // resolved amount. With several, the lists keep the values reported by the step 2 tables.
        if(this.transactionAccountsArray.size() == 1)
        {
            transactionAccountsMoneyArray.clear();
            transactionAccountsMoneyArray.add(amountNumber);
        }

        if(this.transactionCategoriesArray.size() == 1)
        {
            transactionCategoriesMoneyArray.clear();
            transactionCategoriesMoneyArray.add(amountNumber);
        }
        Date date = this.transactionDate;
        String checkbookNumerStr;

        // A typed check number is parsed with number formatting stripped and then truncated to a
        // long.
        Long checkBookNumberInput = null;
        if(txtCheckbook.getText().toString().length() > 0) {
            checkbookNumerStr = txtCheckbook.getText().toString();
            checkBookNumberInput = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(checkbookNumerStr)).longValue();
        }

        Long checkBookNumber = null;;
        boolean warningShown = false;
        // Applies only when one account is chosen. If that account differs from transactionAccount
        // and has no register, the typed number is kept, or the edited transaction's number when
        // nothing was typed. In every other one-account case the typed number, possibly null, is
        // used. With several accounts the number stays null.
        if(this.transactionAccountsArray.size() == 1) {
            Account newAccount = transactionAccountsArray.get(0);
            if( newAccount.getId().longValue() != transactionAccount.getId().longValue() && !newAccount.getEnableCheckbookRegister()) {
                    if (checkBookNumberInput != null) {
                        checkBookNumber = checkBookNumberInput;
                    } else {
                        checkBookNumber = transactionToEdit.getCheckbookNumber();
                    }
            } else
                checkBookNumber = checkBookNumberInput;

        }

        // Executing a schedule creates a single transaction for the first chosen account from the
        // schedule. A check number is included only while showCheckbook holds, and a returned
        // status of 1 calls showPendingTransactionHelpOnceInWindow.
        if(scheduledTransactionToExecute != null)
        {

            Transaction transaction  = ObdeTraManager.sharedManager()
                    .createWithdrawTransactionForAccount(this.transactionAccount(),
                    this.scheduledTransactionToExecute,
                    transactionDescTextField.getText().toString().trim(),
                    payeeName,
                    amountNumber,
                    feeNumber,
                    this.transactionDate,
                    this.transactionCategoriesArray,
                    this.transactionCategoriesMoneyArray,
                    showCheckbook() ? checkBookNumberInput: null,
                    imageListViewController.getImageObjectsArray());

            if(transaction.getStatus().intValue() == 1)
                showPendingTransactionHelpOnceInWindow(this);
        }
        else
        {
            // For a new transaction, the check number is recomputed. It is kept only when the
            // checkbook row applies, exactly one account is chosen and the field is not empty;
            // otherwise it is null.
            if(!isEditMode)
            {
                assert this.transactionAccountsArray.size() > 0;

                date = this.transactionDate;

                checkbookNumerStr = txtCheckbook.getText().toString();
                checkbookNumerStr = NumberFormatHelper.stripNumberFormatFromString(checkbookNumerStr);
                if(showCheckbook() && transactionAccountsArray.size() == 1 && txtCheckbook.getText().toString().length() > 0)
                {
                    checkBookNumber = NumberHelper.parseDouble(checkbookNumerStr).longValue();
                }
                else
                    checkBookNumber = null;

                // One call creates the withdrawals across all chosen accounts using their split
                // amounts. The help is shown at most once, even if several returned transactions
                // have status 1.
                List<Transaction> transactions = ObdeTraManager.sharedManager().
                        createSplitedWithdrawTransactionForAccounts(
                        this.transactionAccountsArray,
                        this.transactionAccountsMoneyArray,
                        transactionDescTextField.getText().toString().trim(),
                        payeeName,
                        amountNumber,
                        amountCurrency,
                        feeNumber,
                        date,
                        transactionCategoriesArray,
                        this.transactionCategoriesMoneyArray,
                        checkBookNumber,
                        imageListViewController.getImageObjectsArray());

                for(Transaction tr : transactions)
                {
                    if(tr.getStatus().intValue() == 1)
                    {
                        showPendingTransactionHelpOnceInWindow(this);
                        break;
                    }
                }

                // When several chosen accounts mix currencies, a warning dialog is shown, and
                // closing it dismisses the screen. warningShown stops the direct dismiss at the
                // end of this method.
                if((this.transactionAccountsArray.size() > 1) && !isAccountsCurrencyTheSameAs(this.transactionCurrencyName))
                {
                    warningShown = true;
                    showConvertedAmountWarning();
                }
            }
            else
            {
                // Edit mode passes the transaction being edited, the same lists and the check
                // number worked out above.
                ObdeTraManager.sharedManager().editSplitedWithdrawTransaction(
                        transactionToEdit,
                        this.transactionAccountsArray,
                        this.transactionAccountsMoneyArray,
                        transactionDescTextField.getText().toString().trim(),
                        payeeName,
                        amountNumber,
                        amountCurrency,
                        feeNumber,
                        date,
                        transactionCategoriesArray,
                        this.transactionCategoriesMoneyArray,
                        checkBookNumber,
                        imageListViewController.getImageObjectsArray());

                if((this.transactionAccountsArray.size() > 1) && !isAccountsCurrencyTheSameAs(this.transactionCurrencyName))
                {
                    warningShown = true;
                    showConvertedAmountWarning();
                }
            }
        }

        if(isQuickExpenseTransaction)
            ObdeTraManager.sharedManager().setQuickExpenseTransactionAccounts(this.transactionAccountsArray);

        // The buttons are re-enabled whether or not the warning dialog keeps the screen open.
        doneButton.setClickable(true);
        doneButtonStep2.setClickable(true);

        if(!warningShown)
            dismiss();
    }

    /**
     * Returns the first chosen account, or null when none is chosen. Unlike the transactionAccount
     * field, it also follows multi-account selections.
     */
    private Account transactionAccount()
    {
        return transactionAccountsArray.size() > 0 ? transactionAccountsArray.get(0) : null;
    }

    /**
     * Calls the superclass onBackPressed directly, bypassing this class's override. The screen
     * therefore closes even while step 2 or the keypad is showing.
     */
    private void dismiss()
    {
        super.onBackPressed();
    }

    private void showConvertedAmountWarning()
    {
        // The screen closes when the dialog is dismissed in any way, not only through the OK
        // button.
        new AlertDialog.Builder(this).setMessage(R.string.ALERT_CONVERTED_AMOUNT_WARNING).setPositiveButton(R.string.BTN_OK, null).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WithdrawTransactionViewActivity.this.dismiss();
            }
        });
    }

    /**
     * Step 1 Done fills a missing description from the categories and validates the form. It then
     * either moves to step 2, when several accounts or categories are chosen, or saves directly,
     * asking first if the check number is already used. isPerformingTask blocks repeated taps;
     * showStep2ViewAnimated, the validation-failure path and DialogListener clear it again.
     */
    private void tapDoneStep1()
    {
        if(!isPerformingTask)
        {

            isPerformingTask = true;
            tapDoneKeyboard();

            scrollViewForm.scrollTo(0,0);

            // An empty description with categories chosen is replaced by a title built from those
            // categories, which also satisfies the description-or-payee rule in validateFields.
            if( !DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString())  &&
                    this.transactionCategoriesArray.size() > 0)
            {
                String str = StringsHelper.buttonAllExTitleFromChildCategoriesArray(this.transactionCategoriesArray, 1024);
                transactionDescTextField.setText(str);
            }

            // Step 2 opens only when validation passes and more than one account or category is
            // chosen.
            List<View> invalidFieldsArray = validateFields();
            if(invalidFieldsArray.size() == 0 &&
                    (transactionAccountsArray.size() > 1 || transactionCategoriesArray.size() > 1))
            {
                doneButton.setClickable(false);
                doneButtonStep2.setClickable(false);

                showAccountsSpliters(transactionAccountsArray.size() > 1, transactionCategoriesArray.size() > 1);

                String amountCurrency = this.transactionCurrencyName;
                String transactionAmountStr = transactionAmountTextField.getText().toString();
                double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr));
                if(this.transactionAccountsArray.size() == 1)
                {
                    Account account=null;

                    if(this.transactionAccountsArray.size() > 0)
                        account = this.transactionAccountsArray.get(transactionAccountsArray.size()-1);

                    if(!transactionCurrencyName.equals(account.getCurrencyName()))
                    {
                        amountCurrency = account.getCurrencyName();
                        String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                        amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
                    }
                }

                // The step 1 amount is copied into txtAmountStep2 through setTextWithoudListeners.
                // setupStep2Data then fills both split tables from the same text.
                txtAmountStep2.setTextWithoudListeners(transactionAmountTextField.getText().toString());
                setupStep2Data(transactionAmountTextField.getText().toString());

                // The accounts table receives the amount resolved above. For one account in
                // another currency, that is the converted amount in the account's currency.
                accountsSplitPaymentViewController.setAccounts(transactionAccountsArray, amountNumber, amountCurrency);
                // The table height is set in a posted runnable, at 44 dp per account. Example: 3
                // accounts give 132 dp, converted to pixels by GraphicsHelper.
                accountsSplitPaymentViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) accountsSplitPaymentViewController.getLayoutParams();
                        lp.height = (int) GraphicsHelper.pxFromDp(WithdrawTransactionViewActivity.this, transactionAccountsArray.size() * 44);
                        accountsSplitPaymentViewController.setLayoutParams(lp);
                    }
                });

                // setupStep2Data must run before this line, because the category list is read back
                // from the table it has just filled.
                transactionCategoriesArray.clear();
                transactionCategoriesArray.addAll(categoriesFlatSplitPaymentViewController.getCategoriesArray());
                // The categories table gets 45 dp per category; for example, 4 categories give 180
                // dp.
                categoriesFlatSplitPaymentViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) categoriesFlatSplitPaymentViewController.getLayoutParams();
                        lp.height = (int) GraphicsHelper.pxFromDp(WithdrawTransactionViewActivity.this, categoriesFlatSplitPaymentViewController.getCategoriesArray().size() * 45);
                        categoriesFlatSplitPaymentViewController.setLayoutParams(lp);
                    }
                });

                showStep2ViewAnimated(true);
                tapDoneKeyboard();
                doneButton.setClickable(true);
                doneButtonStep2.setClickable(true);
            }
            else
            {
                // On invalid input, every invalid view is highlighted. After 500 ms the keypad
                // opens on the first invalid EditText in the list, if that field is registered
                // with the keypad. isPerformingTask is cleared so Done can be tapped again.
                if(invalidFieldsArray.size() !=0)
                {
                    DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);

                    for(final Object obj : invalidFieldsArray)
                    {
                        if(obj instanceof EditText)
                        {
                            final EditText field = (EditText)obj;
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
                }
                else
                {
                    doneButton.setClickable(false);
                    doneButtonStep2.setClickable(false);

                    // Handles duplicate check numbers. The text is parsed with the default
                    // locale's number format and no fraction digits. Unparsable text leaves
                    // myNumber at 0, which skips the duplicate check and saves directly.
                    if (showCheckbook() == true) {
                        if (txtCheckbook.getText().toString() == null || txtCheckbook.getText().toString().equals("")) {
                            tapDone(0);
                        } else {
                            DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
                            f.setMaximumFractionDigits(0);
                            String strCheckbook = txtCheckbook.getText().toString();
                            Long myNumber = 0L;
                            try {
                                myNumber = f.parse(strCheckbook).longValue();
                            } catch (ParseException e) {
                                Log.e("WithdrawTransaction", "ParseException: " + e.getMessage());
                            }
                            // The first chosen account is the one checked for an already used
                            // number.
                            Account condAcc = transactionAccount();
                            if(transactionAccountsArray.size() == 1)
                                condAcc = transactionAccountsArray.get(0);

                            // A number already in use (checkCheckbookNumberFromAccount returns
                            // true) asks for confirmation. The exception is editing when both the
                            // number and the account are unchanged from the edited transaction.
                            // DialogListener saves if the user chooses Continue.
                            if (myNumber != 0 && ObdeTraManager.sharedManager().checkCheckbookNumberFromAccount(condAcc, 2, myNumber)) {
                                boolean condToAlert = true;
                                if (isEditMode) {
                                    if (myNumber.equals(transactionToEdit.getCheckbookNumber()) && transactionToEdit.getAccount().getId().longValue() == condAcc.getId().longValue()) {
                                        condToAlert = false;
                                    }
                                }
                                if (condToAlert) {
                                    new AlertDialog.Builder(this).setTitle(R.string.LBL_WARNING).setMessage(R.string.ALERT_DUPLICATE_CHECKBOOK_NUMBER)
                                            .setPositiveButton(R.string.BTN_CONTINUE, dialogListener)
                                            .setNegativeButton(R.string.BTN_CANCEL, dialogListener).show();
                                } else tapDone(0);
                            } else tapDone(0);
                        }
                    } else tapDone(0);

                    doneButton.setClickable(true);
                    doneButtonStep2.setClickable(true);
                }
            }
        }
    }

    /**
     * Collects the views that fail validation: no account chosen; both description and payee blank
     * (which also shows an alert); an amount that is not a positive number; an unusable converted
     * amount; a budget with no category chosen; a check number below 1.
     */
    private List<View> validateFields()
    {
        List<View> invalidFieldsArray = new ArrayList<View>();

        if(this.transactionAccountsArray.size() <= 0)
            invalidFieldsArray.add(transactionAccountButton);

        if( !DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim()) &&
                !DataValidatorHelper.isNotEmpty(transactionPayeeTextField.getText().toString().trim()) )
        {
            invalidFieldsArray.add(transactionDescTextField);
            invalidFieldsArray.add(transactionPayeeTextField);
            new AlertDialog.Builder(this).setMessage(R.string.ALERT_ENTER_DESC_OR_PAYEE).setNegativeButton(R.string.BTN_DISMISS, null).show();
        }

        try
        {
            String amountStr = transactionAmountTextField.getText().toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            // The amount must strip to a number above 0, so "0" or "-5" flags the amount field.
            if(!DataValidatorHelper.isNumber(amountStr) || NumberHelper.parseDouble(amountStr) == null || NumberHelper.parseDouble(amountStr) <= 0)
                invalidFieldsArray.add(transactionAmountTextField);
        }
        catch (Exception e)
        {
            Log.e("WithdrawTransactionView", "Excetpion: " + e.getMessage());
        }

        String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
        Double amountNumber = 0.0;

        try {
            amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
        } catch (Exception e) {
        }
        if (amountNumber == null)
            amountNumber = 0.0;

        // For one account in another currency, the converted amount is checked instead of the
        // typed amount.
        if(this.transactionAccountsArray.size() == 1)
        {
            Account account=null;

            if(this.transactionAccountsArray.size() > 0)
                account = this.transactionAccountsArray.get(transactionAccountsArray.size()-1);

            if(!transactionCurrencyName.equals(account.getCurrencyName()))
            {
                String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
                if (amountNumber == null)
                    amountNumber = 0.0;
            }
        }

        // The converted field is flagged when its text is not a number for one account in another
        // currency, or whenever the resolved amount is 0. Example: an amount of "0" with matching
        // currencies flags both the amount field above and this field.
        if ((this.transactionAccountsArray.size() == 1 && !isAccountsCurrencyTheSameAs(this.transactionCurrencyName) &&
                !DataValidatorHelper.isNumber(transactionConvertedAmountTextField.getText().toString()))
                || amountNumber.doubleValue() == 0)
        {
            invalidFieldsArray.add(transactionConvertedAmountTextField);
        }

        if(transactionBudget!=null && this.transactionCategoriesArray.size() == 0)
            invalidFieldsArray.add(this.transactionCategoriesButton);

        // A visible, non-empty check number must be at least 1; "0" or unparsable text flags
        // txtCheckbook.
        if (this.showCheckbook() == true && txtCheckbook.getText().toString().length() > 0) {
            try {
                String checkbookNumerStr = txtCheckbook.getText().toString();
                Double checkbookNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(checkbookNumerStr));
                if (checkbookNumber == null)
                    checkbookNumber = 0.0;
                if (checkbookNumber.longValue() < 1) {
                    invalidFieldsArray.add(txtCheckbook);
                }
            } catch (Exception e) {
                invalidFieldsArray.add(txtCheckbook);
                Log.d(WithdrawTransactionViewActivity.class.getSimpleName(), "incorrect text format: " + txtCheckbook.getText().toString());
            }
        }

        return invalidFieldsArray;
    }

    /**
     * Step 2 Done saves directly, since validation already ran when leaving step 1.
     */
    private void tapDoneStep2()
    {
        if(!isPerformingTask)
        {
            isPerformingTask = true;
            tapDone(1);
        }
    }

    /**
     * Computes the converted amount as amount × rate and writes it in the transaction currency's
     * format, with blank parts counting as 0. Example: amount 10 and rate 0.9 give 9. Nothing
     * changes when either field is not a number.
     */
    private void exchangeRateTextFieldChange()
    {
        String amountStr = transactionAmountTextField.getText().toString();
        amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

        String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
        transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);

        if(DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr) )
        {
            if(amountStr.trim().equals(""))
                amountStr = "0";
            if(transactionConvertRateStr.trim().equals(""))
                transactionConvertRateStr = "0";

            double exchangedValue = NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
            transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, getTransactionCurrencyName()));
        }
    }

    /**
     * Amount edits recompute the converted amount as amount × rate; for example, 20 at rate 1.5
     * gives 30. The result is formatted with formatTextFieldNumber and written through
     * setTextWithoudListeners.
     */
    private class AmountTextFieldTextListener implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String transactionAmountTextFieldValue = s.toString();
            transactionAmountTextFieldValue = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextFieldValue);

            String convertAmount = transactionConvertRateTextField.getText().toString();
            convertAmount = NumberFormatHelper.stripNumberFormatFromString(convertAmount);

            String amountStr = transactionAmountTextFieldValue;
            if(DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(convertAmount) )
            {
                if(transactionAmountTextFieldValue.trim().equals(""))
                    transactionAmountTextFieldValue = "0";
                if(convertAmount.trim().equals(""))
                    convertAmount = "0";

                double amountNumber = NumberHelper.parseDouble(transactionAmountTextFieldValue);
                double currencyRateNumber = NumberHelper.parseDouble(convertAmount);
                double exchanegdValue = amountNumber * currencyRateNumber;
                transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(exchanegdValue, getTransactionCurrencyName()));
            }
        }
    }

    /**
     * Rate edits recompute the converted amount the same way exchangeRateTextFieldChange does.
     */
    private class ExchangeRateTextListener implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String amountStr = transactionAmountTextField.getText().toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

            String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
            transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);

            if(DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr) )
            {
                if(amountStr.trim().equals(""))
                    amountStr = "0";
                if(transactionConvertRateStr.trim().equals(""))
                    transactionConvertRateStr = "0";

                double exchangedValue = NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
                transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, getTransactionCurrencyName()));
            }
        }
    }

    /**
     * Converted-amount edits derive the rate as converted ÷ amount, formatted to 6 decimals; for
     * example, 9 over 10 gives a rate of 0.9. A zero amount skips the update, so no division by
     * zero occurs.
     */
    private class ToAmountTextListener implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String amountStr = s.toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);

            String transactionAmountRateStr = transactionAmountTextField.getText().toString();
            transactionAmountRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionAmountRateStr);

            if(DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionAmountRateStr) )
            {
                if(NumberHelper.parseDouble(transactionAmountRateStr) != 0)
                {
                    double exchangedValue = NumberHelper.parseDouble(amountStr) / NumberHelper.parseDouble(transactionAmountRateStr);
                    transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatDoubleNumber(exchangedValue, 6));
                }
            }
        }
    }

    /**
     * Applies the result of whichever screen was opened; each branch handles one request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checked accounts replace the selection. Exactly one account goes through
        // setTransactionAccount, while several leave transactionAccount as it was. The titles and
        // the exchange section are then refreshed.
        if(requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS)
        {
            if(resultCode == RESULT_OK)
            {
                this.transactionAccountsArray.clear();

                ArrayList<Account> accountsArray = new ArrayList<Account>();
                accountsArray.addAll((ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray"));
                this.transactionAccountsArray.addAll(accountsArray);

                if(this.transactionAccountsArray.size() == 1)
                    this.setTransactionAccount(this.transactionAccountsArray.get(0));

                this.updateAccountsButtonTitle();
                this.updateAmountConvertSection();
            }
        }
        else if(requestCode == ACTIVITY_RESULT_SELECT_ACCOUNT)
        {
            // The single-account picker's choice is applied only when the accountDidSelected extra
            // is present.
            if(resultCode == RESULT_OK && data!=null)
            {
                if(data.hasExtra("accountDidSelected"))
                {
                    this.setTransactionAccount((Account)data.getSerializableExtra("account"));
                    this.updateAmountConvertSection();
                }
            }
        }
        else if(requestCode == ACTIVITY_RESULT_PICK_CATEGORIES)
        {
            // The new categories are deduplicated. isPerformingTask is cleared in every branch,
            // matching the guard in tapAssignCategories.
            if(resultCode == RESULT_OK)
            {
                if(data.hasExtra("checkedCategoriesArray"))
                {
                    transactionCategoriesArray.clear();
                    transactionCategoriesArray.addAll((ArrayList<Category>)data.getSerializableExtra("checkedCategoriesArray"));

                    List<Category> uniqueTransactionCategories = new ArrayList<Category>();
                    for(Category cat : transactionCategoriesArray)
                    {
                        if(!uniqueTransactionCategories.contains(cat))
                            uniqueTransactionCategories.add(cat);
                    }
                    transactionCategoriesArray.clear();
                    transactionCategoriesArray.addAll(uniqueTransactionCategories);

                    isPerformingTask = false;
                    this.updateCategoriesButtonTitle();
                }
                else
                    isPerformingTask = false;
            }
            else {
                isPerformingTask = false;
            }
        }
        else if(requestCode == ACTIVITY_RESULT_PICK_DESC_HISTORY)
        {
            if(resultCode == RESULT_OK)
            {
                // A history item sets the description and fills the payee only if it is blank. It
                // adds the item's categories only when none are chosen, limited to the budget's
                // monitored categories when a budget is set. A typed value (newValue) replaces
                // only the description.
                if(data.hasExtra("item"))
                {
                    StringHistoryItem item = (StringHistoryItem)data.getSerializableExtra("item");
                    transactionDescTextField.setText(item.getString());

                    if(transactionPayeeTextField.getText().toString().length() <= 0 && item.getPayee() != null)
                        transactionPayeeTextField.setText(item.getPayee().getName());

                    if(transactionCategoriesArray.size() == 0)
                    {
                        if(transactionBudget == null)
                            transactionCategoriesArray.addAll(item.categoriesArray());
                        else
                        {
                            List<Category> onlyBudgetsCategories = transactionBudget.monitoredCategoriesFromArray(item.categoriesArray());
                            transactionCategoriesArray.addAll(onlyBudgetsCategories);
                        }

                        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
                        for(Category cat : transactionCategoriesArray)
                        {
                            if(!uniqueTransactionCategories.contains(cat))
                                uniqueTransactionCategories.add(cat);
                        }
                        transactionCategoriesArray.clear();
                        transactionCategoriesArray.addAll(uniqueTransactionCategories);
                        this.updateCategoriesButtonTitle();
                    }
                }
                else if(data.hasExtra("newValue"))
                    transactionDescTextField.setText(data.getStringExtra("newValue"));
            }
        }
        else if(requestCode == ACTIVITY_RESULT_PICK_PAYEE)
        {
            if(resultCode == RESULT_OK)
            {
                // A chosen payee fills its name. transactionAccount's last history entry for that
                // payee then fills the description if it is blank, and the categories if none are
                // chosen. A typed name is used only when no optionValue extra came back.
                if(data.hasExtra("payee"))
                {
                    Payee payee = (Payee)data.getSerializableExtra("payee");
                    transactionPayeeTextField.setText(payee.getName());

                    StringHistoryItem historyItem = null;
                    if(transactionAccount!=null)
                        historyItem = transactionAccount.lastUsedWithdrawHistoryStringForPayee(payee);

                    if(historyItem!=null)
                    {
                        if(transactionDescTextField.getText().toString().length() <= 0)
                            transactionDescTextField.setText(historyItem.getString());

                        if(transactionCategoriesArray.size() == 0)
                        {
                            transactionCategoriesArray.clear();
                            transactionCategoriesArray.addAll(historyItem.categoriesArray());

                            List<Category> uniqueTransactionCategories = new ArrayList<Category>();
                            for(Category cat : transactionCategoriesArray)
                            {
                                if(!uniqueTransactionCategories.contains(cat))
                                    uniqueTransactionCategories.add(cat);
                            }
                            transactionCategoriesArray.clear();
                            transactionCategoriesArray.addAll(uniqueTransactionCategories);
                            this.updateCategoriesButtonTitle();
                        }
                    }
                }
                else if(!data.hasExtra("optionValue") && data.hasExtra("newValue"))
                    transactionPayeeTextField.setText(data.getStringExtra("newValue"));
            }
        }
        else if(requestCode == ACTIVITY_RESULT_SELECT_CURRENCY)
        {
            // The new currency becomes both transactionCurrencyName and fromCurrencyName. The
            // convert section is recomputed again after fromCurrencyName is set.
            if(resultCode == RESULT_OK)
            {
                String currencyName = data.getStringExtra("currencyNameSelected");
                this.setTransactionCurrencyName(currencyName);
                fromCurrencyName = currencyName;
                updateAmountConvertSection();
            }
        }
        else if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE ||
                requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO ||
                requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES ||
                requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)
        {
            // DISPLAY_IMAGES reports deleted photos. SELECT_IMAGE, TAKE_PHOTO and CROP_IMAGE return picked
            // photos.
            if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE ||
                    requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO ||
                    requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)
                imageListViewController.imagePickerControllerRetrievedPhoto(requestCode, resultCode, data);
            else if(requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES)
                imageListViewController.imagePickerControllerDeletedPhotos(requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The button text is greyed when the title equals the none string and darker otherwise. The
     * Done button image is then refreshed, because the account count decides whether step 2
     * follows.
     */
    private void updateAccountsButtonTitle()
    {
        String result = StringsHelper.buttonExTitleFromAccountsArray(transactionAccountsArray);
        transactionAccountButton.setText(result);

        if(transactionAccountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
            transactionAccountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else

            transactionAccountButton.setTextColor(getResources().getColor(R.color.color_grey85));

        updateDoneButton();
    }

    /**
     * Fetches a fresh rate from CurrencyConverter for toCurrencyName and fromCurrencyName with
     * amount 1.0. It writes the rate with 6 decimals, or a formatted 0 when the result is 0, then
     * recomputes the converted amount and shows the exchange rows.
     */
    private void updateCurrencyRate()
    {
        double conversionRate = CurrencyConverter.convertCurrency(toCurrencyName, fromCurrencyName, 1.0);
        if(conversionRate!=0)
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatNumber(conversionRate, 6));
        else
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(0).toString());

        this.exchangeRateTextFieldChange();

        this.showAmountConvertSection();
    }

    private void hideImagesSection()
    {
    }

    private void showImagesSection()
    {
    }

    /**
     * Each split frame is visible only when its list has more than one entry, and the step 2
     * scroll is reset to the top.
     */
    private void showAccountsSpliters(boolean showAccounts, boolean showCategories)
    {
        if(showAccounts)
            accountSplitersFrameView.setVisibility(View.VISIBLE);
        else
            accountSplitersFrameView.setVisibility(View.GONE);

        if(showCategories)
            categoriesSplitersFrameView.setVisibility(View.VISIBLE);
        else
            categoriesSplitersFrameView.setVisibility(View.GONE);

        contentScrollViewStep2.scrollTo(0, 0);
    }

    /**
     * Opens the gallery when images exist; with none, it goes straight to adding an image.
     */
    private void tapSeeImagesGallery()
    {
        if(imageListViewController!=null)
        {
            if(imageListViewController.getImageObjectsArray().size() > 0)
            {
                tapDoneKeyboard();
                imageListViewController.displayImages();
            }
            else
                tapAddImage();
        }
        else
            tapAddImage();
    }

    private void tapAddImage()
    {
        imageListViewController.pickImageFromOptions();
    }


    /**
     * Applies the same grey rule as the accounts button, then refreshes the Done image.
     */
    private void updateCategoriesButtonTitle()
    {
        String result = StringsHelper.buttonExTitleFromChildCategoriesArray(transactionCategoriesArray, 1);
        transactionCategoriesButton.setText(result);

        if(transactionCategoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE)))
            transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
        else
            transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));

        updateDoneButton();
    }

    /**
     * The exchange rows appear only when exactly one account is chosen and its currency differs
     * from the transaction currency. Example: a EUR account with USD chosen puts
     * convertCurrency(EUR, USD, 1.0) into the rate field through setText, so
     * ExchangeRateTextListener also runs. Same-currency or multi-account selections hide the rows.
     * With no single account set, only the amount field's currency changes.
     */
    private void updateAmountConvertSection()
    {
        boolean differentCurrency = !isAccountsCurrencyTheSameAs(getTransactionCurrencyName());
        differentCurrency = differentCurrency && transactionAccountsArray.size() == 1;

        transactionAmountTextField.setCurrency(this.getTransactionCurrencyName());

        if(getTransactionAccount()!=null)
        {
            transactionConvertedAmountTextField.setCurrency(getTransactionAccount().getCurrencyName());
            if(differentCurrency == true)
            {
                Double conversionRate = CurrencyConverter.convertCurrency(getTransactionAccount().getCurrencyName(), getTransactionCurrencyName(), 1.0);
                btnConvertedCurrency.setText(getTransactionAccount().getCurrencyName());
                if(conversionRate!=null && conversionRate!=0)
                    transactionConvertRateTextField.setText(NumberFormatHelper.formatNumber(conversionRate, 6));
                else
                    transactionConvertRateTextField.setText(NumberFormatHelper.stringFromCurrencyNumber(0).toString());

                this.exchangeRateTextFieldChange();

                this.showAmountConvertSection();
            }
            else
                this.hideAmountConvertSection();
        }
    }

    /**
     * The forward image signals that step 2 follows whenever more than one account or category is
     * chosen; otherwise the done image is used.
     */
    private void updateDoneButton()
    {
        if(transactionCategoriesArray.size() > 1 || transactionAccountsArray.size() > 1)
            doneButton.setBackgroundResource(R.drawable.bgd_btn_forward_button);
        else if(transactionCategoriesArray.size() <= 1 && transactionAccountsArray.size() <= 1)
            doneButton.setBackgroundResource(R.drawable.bgd_btn_done_button);
    }

    /**
     * Toggles between the two pages. Going to step 2 slides step 1 out, saves its scroll, restores
     * step 2's scroll, and collapses step 1 to a 0×0 layout when the slide ends. Going back copies
     * the step 2 amount into step 1 with setText, so its watcher recomputes the converted amount;
     * it also restores step 1's full size and scroll and hides step 2.
     */
    private void showStep2ViewAnimated(boolean animated)
    {
        if (viewStep1Visible)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
            set1View.startAnimation(animation);

            Animation animation2 = AnimationUtils.loadAnimation(this,R.anim.slide_in_right_2_left_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    set2View.setVisibility(View.VISIBLE);
                    scroll1YPosition = scrollViewForm.getScrollY();
                    contentScrollViewStep2.post(new Runnable() {
                        public void run() {
                            contentScrollViewStep2.scrollTo(0, scroll2YPosition);
                        }
                    });
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    set1View.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }
            });
            set2View.startAnimation(animation2);
        }
        else
        {
            transactionAmountTextField.setText(txtAmountStep2.getText().toString());
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
            set1View.startAnimation(animation);
            Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    scroll2YPosition = contentScrollViewStep2.getScrollY();

                    set1View.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // The saved step 1 offset is applied twice, once posted and once 10 ms later,
                    // after the full-size layout params have been restored.
                    scrollViewForm.post(new Runnable() {
                        public void run() {
                            scrollViewForm.scrollTo(0, scroll1YPosition);
                            tapDoneKeyboard();
                            scrollViewForm.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewForm.scrollTo(0, scroll1YPosition);
                                }
                            }, 10);
                        }
                    });
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    set2View.setVisibility(View.INVISIBLE);
                }
            });
            set2View.startAnimation(animation2);
        }
        // The flag flips as soon as the animations start rather than when they end, so a back
        // press during the slide already sees the new page.
        viewStep1Visible = !viewStep1Visible;

        isPerformingTask = false;
    }

    /**
     * Back closes the keypad first if it is showing and not animating. On step 1 it clears the
     * images and leaves the screen; on step 2 it returns to step 1.
     */
    @Override
    public void onBackPressed() {
        if (mCustomKeyboard.isCustomKeyboardVisible() && !mCustomKeyboard.isAnimating()) {
            mCustomKeyboard.hideCustomKeyboard();
        }
        else if (viewStep1Visible) {
            imageListViewController.clearEverything();
            super.onBackPressed();//back to prev actvity
        } else {
            showStep2ViewAnimated(true);}
    }

    /**
     * Answers the duplicate check number dialog. Continue clears isPerformingTask and saves; any
     * other button only clears the flag.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    isPerformingTask = false;
                    tapDone(0);
                    break;

                default:
                    isPerformingTask = false;
                    break;
            }
        }
    }

    /**
     * Handles step 2 amount edits. A positive value is mirrored into the step 1 field, and
     * setupStep2Data redistributes both tables; for example, typing 50 re-splits 50. A negative
     * value is only highlighted, and 0 or a parse error changes nothing.
     */
    private class AmountStep2TextListener implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {

                String amountStr = s.toString();
                double amountValue = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
                if(amountValue != 0)
                    if(amountValue <= 0)
                    {
                        List<View> invalidFieldsArray = new ArrayList<View>();
                        invalidFieldsArray.add(txtAmountStep2);

                        DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
                    }
                    else
                    {
                        String amountBruteValue = txtAmountStep2.getText().toString();
                        transactionAmountTextField.setTextWithoudListeners(amountBruteValue);
                        setupStep2Data(amountBruteValue);
                    }
            }catch (Exception e){}
        }
    }

    /**
     * Resolves the amount and currency the same way tapDone does, then decides whether to keep the
     * saved per-category amounts. The source is the edited transaction, or else the duplicated
     * one. A scheduled transaction overrides the comparison values.
     */
    private void setupStep2Data(String amountBruteValue)
    {
        String amountCurrency;
        String transactionConvertAmountStr;
        amountCurrency = transactionCurrencyName;
        String transactionAmountStr = amountBruteValue;
        double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr));

        if(this.transactionAccountsArray.size() == 1)
        {
            Account account=null;

            if(this.transactionAccountsArray.size() > 0)
                account = this.transactionAccountsArray.get(transactionAccountsArray.size()-1);

            if(!transactionCurrencyName.equals(account.getCurrencyName()))
            {
                amountCurrency = account.getCurrencyName();
                transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
            }
        }

        List<Double> categoriesMoneyArray = new ArrayList<Double>();
        // transactionToEdit takes precedence over transactionToDuplicate as the source of saved
        // splits.
        Transaction transaction = transactionToEdit;
        if (transaction == null)
            transaction = transactionToDuplicate;

        double trAmount = 0;
        if (transaction != null)
            trAmount = Math.abs(transaction.getAmount());
        double textFieldAmount = Math.abs(amountNumber);
        double diff = trAmount - textFieldAmount;

        boolean sameCatAssigmentsCount = false;
        if (transaction != null)
            sameCatAssigmentsCount = transaction.categoriesAssigments().size() == transactionCategoriesArray.size();

        boolean sameCurrency = false;
        if (transaction != null)
            sameCurrency = transaction.getAccount().getCurrencyName().equals(amountCurrency);

        if (scheduledTransactionToExecute != null)
        {
            diff = Math.abs(scheduledTransactionToExecute.getAmount()) -
                    textFieldAmount;
            sameCatAssigmentsCount = scheduledTransactionToExecute.
                    categoriesAssigments().size() ==
                    transactionCategoriesArray.size();
            sameCurrency = scheduledTransactionToExecute.getCurrencyName().equals(amountCurrency);
        }

        // Saved splits are reused only when the amounts match within 0.0001, the category
        // assignment count matches and the currency matches; otherwise null is passed to the
        // categories table. Example: an edited -100 split as [-60, -40] with the field at 100
        // gives [60, 40]. With the field at 90, the difference is 10, so null is passed.
        if (Math.abs(diff) > 0.0001 || !sameCatAssigmentsCount || !sameCurrency) {
            categoriesMoneyArray = null;
        } else {
            if (transaction != null) {
                // Each saved amount is made positive with Math.abs before it reaches the table.
                categoriesMoneyArray.addAll(transaction.categoriesMoneyArray());
                for (int i = 0; i < categoriesMoneyArray.size(); i++) {
                    categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
                }
            } else if (scheduledTransactionToExecute != null) {
                categoriesMoneyArray.addAll(scheduledTransactionToExecute.categoriesMoneyArray());
                for (int i = 0; i < categoriesMoneyArray.size(); i++) {
                    categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
                }
            }
            else categoriesMoneyArray = null;
        }


        // Both tables receive the same resolved amount and currency.
        accountsSplitPaymentViewController.setAccounts(transactionAccountsArray, amountNumber, amountCurrency);
        this.categoriesFlatSplitPaymentViewController.setCategories(transactionCategoriesArray, categoriesMoneyArray, amountNumber, amountCurrency);
    }

    /**
     * Each split change in the accounts table replaces the account money list with the table's
     * amounts, which tapDone then saves.
     */
    @Override
    public void accountsSplitPaymentTableViewControllerDidChangeSplitPayment(AccountsSplitPaymentTableViewController controller) {
        transactionAccountsMoneyArray.clear();
        transactionAccountsMoneyArray.addAll(controller.getSplitPaymentsArray());
    }

    /**
     * Category changes in step 2 replace the category list (deduplicated) and its money list with
     * the values from the table.
     */
    @Override
    public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController controller) {
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(controller.getCategoriesArray());

        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for(Category cat : transactionCategoriesArray)
        {
            if(!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        transactionCategoriesArray.clear();
        transactionCategoriesArray.addAll(uniqueTransactionCategories);

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(controller.getSplitPaymentsArray());
    }
}
