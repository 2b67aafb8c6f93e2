/*
 * Builds the screen that records a refund against an earlier withdrawal, and also edits or
 * duplicates an existing refund. The work happens in two steps. Step 1 is the form. Step 2 is a
 * split-payment page, opened only when more than one account or category is chosen. Intent extras
 * read in onCreate prefill the form through the setters. Picker activities return through
 * onActivityResult and replace the shared account and category lists. Text watchers keep the
 * amount, rate and converted-amount fields consistent. tapDoneStep1 validates the form, then
 * either slides to step 2 or calls tapDone, which passes the lists to the shared manager and
 * closes the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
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
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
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
 * Acts as its own click, date-picker and split-controller listener. Both split tables report edits
 * back through the two DidChangeSplitPayment callbacks. Those callbacks rewrite the same lists
 * that step 1 fills.
 */
public class RefundTransactionViewActivity extends EditTransactionWithSplitPayment implements View.OnClickListener, DateTimePicker.ICustomDateTimeListener, AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener {
    //Private Constants
    private static final int ACTIVITY_RESULT_SELECT_ACCOUNT = 539;
    /**
     * Request codes that onActivityResult matches in turn, ahead of the image helper codes and the
     * inherited currency code. If a value here clashed with one of those, the result would go to
     * whichever branch is tested first.
     */
    private static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;
    private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 541;
    private static final int ACTIVITY_RESULT_PICK_DESC_HISTORY = 542;
    private static final int ACTIVITY_RESULT_PICK_PAYEE = 543;


    //input data
    private boolean isQuickExpenseTransaction;

    //Objects

    private CustomKeyboardManager mCustomKeyboard;
    /**
     * Holds the attached images. Every prefill path clears it and refills it. tapDone hands its
     * image objects to the manager, and onBackPressed clears it when leaving from step 1.
     */
    private ImageListViewControllerHelper imageListViewController;
    /**
     * True while the step 1 form is on screen. showStep2ViewAnimated inverts it on every call, and
     * onBackPressed reads it to choose between leaving the screen and sliding back to step 1.
     */
    private boolean viewStep1Visible = true;
    /**
     * When set, validateFields demands at least one category, and the multi-account picker is
     * limited to the budget's monitored accounts.
     */
    private Budget transactionBudget = null;

    /**
     * The single account the refund is posted to. setTransactionAccount replaces
     * transactionAccountsArray with just this account. When the multi-picker returns several
     * accounts, this field keeps its previous value.
     */
    private Account transactionAccount = null;
    /**
     * The withdrawal being refunded. Its presence switches tapAccountButton to the single-account
     * picker and limits tapAssignCategories to the withdrawal's categories. It is passed to the
     * manager on both create and edit.
     */
    private Transaction withdrawTransactionToRefund = null;

    /**
     * Vertical scroll offset of the step 1 form, saved as the form slides out and restored after
     * it slides back in.
     */
    private int scroll1YPosition = 0;
    /**
     * Per-account amounts. With exactly one account, tapDone sets it to the single amount. With
     * several accounts, it is filled by
     * accountsSplitPaymentTableViewControllerDidChangeSplitPayment.
     */
    private List<Double> transactionAccountsMoneyArray = new ArrayList<Double>();
    /**
     * Amounts matched by index to transactionCategoriesArray. tapDone overwrites it with the
     * single amount when exactly one category is chosen. Otherwise the category split controller's
     * callback fills it.
     */
    private List<Double> transactionCategoriesMoneyArray = new ArrayList<Double>();
    /**
     * Accounts currently chosen. Its size drives most branching: exactly one allows currency
     * conversion and the checkbook row, and more than one needs step 2.
     */
    private List<Account> transactionAccountsArray = new ArrayList<Account>();
    /**
     * Chosen categories. Every path that fills it removes repeats afterwards, keeping the first
     * occurrence of each category.
     */
    private List<Category> transactionCategoriesArray = new ArrayList<Category>();
    /**
     * Changed only through setTransactionDate so that the date button label follows it. tapDate
     * reads it to open the picker on the current value.
     */
    private Date transactionDate = null;
    /**
     * Currency the typed amount is entered in. Whenever it differs from the single account's
     * currency, the rate and converted-amount rows are shown, and the converted amount is what
     * gets saved.
     */
    private String transactionCurrencyName;
    /**
     * Assigned only when the user picks a currency in the currency list. It stays null until then.
     * updateCurrencyRate reads it.
     */
    private String fromCurrencyName;
    /**
     * Follows the account's currency. It is set by setTransactionAccount for a non-null account
     * and by the edit and duplicate prefills.
     */
    private String toCurrencyName;

    /**
     * Set to 3 just before the duplicate-checkbook warning is shown.
     */
    private int dialogListenerTag = 0;
    /**
     * Vertical scroll offset of the step 2 page, saved when sliding back to step 1 and restored
     * the next time step 2 opens.
     */
    private int scroll2YPosition = 0;


    // Views

    private ScrollView contentScrollViewStep2;
    /**
     * Frame around the account split table. showAccountsSpliters shows it only when more than one
     * account is chosen.
     */
    private RelativeLayout accountSplittersFrameView;
    /**
     * Frame around the category split table. It is shown only when more than one category is
     * chosen.
     */
    private RelativeLayout categoriesSplittersFrameView;

    /**
     * Step 1 container. After it slides out it is shrunk to 0 by 0 layout params, and it is given
     * MATCH_PARENT again when it slides back.
     */
    private RelativeLayout set1View;
    /**
     * Step 2 container. It becomes visible as the slide-in starts and is set INVISIBLE after the
     * slide back to step 1 ends.
     */
    private RelativeLayout set2View;

    /**
     * Step 1 confirm button. updateDoneButton swaps its background between the forward image (step
     * 2 follows) and the done image (save directly). tapDone makes it unclickable while saving.
     */
    private Button doneButton;
    private ScrollView scrollViewForm;
    private Button transactionAccountButton;
    private Button accountHelpButton;
    private Button transactionCategoriesButton;
    private Button btnAssignCategories;
    private EditText transactionDescTextField;
    private Button btnDescHistory;
    private Button btnAutoCompleteDescription;
    private TextView transactionPayeeTextField;
    private Button btnPayee;
    private Button btnAutoCompletePayee;
    private RelativeLayout viewCheckbook;
    /**
     * Checkbook number field. It is registered with the custom keyboard manager, and its focus
     * listener also shows the system soft input.
     */
    private EditText txtCheckbook;   // textField
    private RelativeLayout viewExchangeRate;
    /**
     * Amount typed in transactionCurrencyName. Each edit recomputes the converted amount as amount
     * times rate.
     */
    private UIThemedTextFieldMultisize transactionAmountTextField;  // textField
    private Button transactionCurrencyButton;
    private RelativeLayout viewReceiveAmount;
    /**
     * Exchange rate. Editing it recomputes the converted amount as amount times rate. Editing the
     * converted amount rewrites it as converted amount divided by amount.
     */
    private UIThemedTextFieldMultisize transactionConvertRateTextField;  // textField
    private Button updateCurrencyRate;
    /**
     * Amount in the single account's currency. When that currency differs from
     * transactionCurrencyName, tapDone, validateFields and the step 2 setup read this field
     * instead of the typed amount.
     */
    private UIThemedTextFieldMultisize transactionConvertedAmountTextField;  // textField
    private Button btnConvertedCurrency;
    private Button btnDate;
    private Button transactionDateButton;
    private Button btnAttachImages;
    private Button btnAddImage;
    private ButtonWithPressedStateShadow btnHelpMain;

    /**
     * Step 2 amount field. It is looked up and given its watcher in tapDoneStep1 each time step 2
     * opens, so it stays null until step 2 has been opened once.
     */
    private UIThemedTextFieldMultisize txtAmountStep2; // amountTextField
    /**
     * Step 2 confirm button. It saves through tapDoneStep2 using the split amounts reported by the
     * two controllers.
     */
    private Button doneButtonStep2;

    // Watchers

    private DialogListener dialogListener;
    /**
     * The three linked watchers write into the other fields with setTextWithoudListeners, and the
     * step 2 watcher writes into the step 1 amount field the same way.
     */
    private AmountTextFieldTextListener amountTextFieldTextListener;
    private ToAmountTextListener toAmountTextListener;
    private ExchangeRateTextListener exchangeRateTextListener;
    private AmountStep2TextListener amountStep2TextListener;

    /**
     * The screen name and requestWindowFeature are set before super.onCreate and setContentView,
     * because the framework requires window features to be requested before content is added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Analytics-style name read by the superclass. The value does not change between create,
        // edit and duplicate.
        screenName = "New Refund";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_create_transaction_refund_activity);
        // Keeps the custom numeric keyboard inside viewSpaceForKeyboard. The fields registered
        // with it below open this keyboard instead of the system one.
        mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, false);

        set1View = (RelativeLayout) this.findViewById(R.id.set1View);
        set2View = (RelativeLayout) this.findViewById(R.id.set2View);

        doneButton = (Button) this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        scrollViewForm = (ScrollView) this.findViewById(R.id.scrollViewForm);
        OnSwipeTouchListener.setSwipeToGoBackGesture(scrollViewForm, this);

        transactionAccountButton = (Button) this.findViewById(R.id.transactionAccountButton);
        transactionAccountButton.setOnClickListener(this);
        accountHelpButton = (Button) this.findViewById(R.id.accountHelpButton);
        accountHelpButton.setOnClickListener(this);
        transactionCategoriesButton = (Button) this.findViewById(R.id.transactionCategoriesButton);
        transactionCategoriesButton.setOnClickListener(this);
        btnAssignCategories = (Button) this.findViewById(R.id.btnAssignCategories);
        btnAssignCategories.setOnClickListener(this);
        transactionDescTextField = (EditText) this.findViewById(R.id.transactionDescTextField);
        // With input type 0 the description field takes no typing. Its text comes from the history
        // picker, the prefills, or the category names filled in by tapDoneStep1.
        transactionDescTextField.setInputType(0);
        transactionDescTextField.setCursorVisible(false);

        btnDescHistory = (Button)this.findViewById(R.id.btnDescHistory);
        btnDescHistory.setOnClickListener(this);
        btnAutoCompleteDescription = (Button)this.findViewById(R.id.btnAutoCompleteDescription);
        btnAutoCompleteDescription.setOnClickListener(this);
        transactionPayeeTextField = (TextView) this.findViewById(R.id.transactionPayeeTextField);
        btnPayee = (Button)this.findViewById(R.id.btnPayee);
        btnPayee.setOnClickListener(this);
        btnAutoCompletePayee = (Button)this.findViewById(R.id.btnAutoCompletePayee);
        btnAutoCompletePayee.setOnClickListener(this);
        viewCheckbook = (RelativeLayout) this.findViewById(R.id.viewCheckbook);
        txtCheckbook = (EditText)this.findViewById(R.id.txtCheckbook);
        // Focusing the checkbook field opens the system keyboard and hides the custom numpad, so
        // the two never show together. Losing focus hides the system keyboard again.
        txtCheckbook.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) RefundTransactionViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(txtCheckbook.getWindowToken(), 0);
                } else {
                    imm.showSoftInput(txtCheckbook, 0);
                    mCustomKeyboard.hideCustomKeyboard();
                }
            }
        });
        viewExchangeRate = (RelativeLayout) this.findViewById(R.id.viewExchangeRate);
        transactionAmountTextField = (UIThemedTextFieldMultisize) this.findViewById(R.id.transactionAmountTextField);
        amountTextFieldTextListener = new AmountTextFieldTextListener();
        transactionAmountTextField.addTextChangedListener(amountTextFieldTextListener);
        mCustomKeyboard.registerEditText(transactionAmountTextField, 2, true, false, 2, false);
        mCustomKeyboard.registerEditText(txtCheckbook, 1, false, false, 0, true);
        transactionCurrencyButton = (Button)this.findViewById(R.id.transactionCurrencyButton);
        transactionCurrencyButton.setOnClickListener(this);
        viewReceiveAmount = (RelativeLayout) this.findViewById(R.id.viewReceiveAmount);
        transactionConvertRateTextField = (UIThemedTextFieldMultisize) this.findViewById(R.id.transactionConvertRateTextField);
        exchangeRateTextListener = new ExchangeRateTextListener();
        transactionConvertRateTextField.addTextChangedListener(exchangeRateTextListener);
        mCustomKeyboard.registerEditText(transactionConvertRateTextField, 2, true, false, 6, false);
        updateCurrencyRate = (Button)this.findViewById(R.id.updateCurrencyRate);
        updateCurrencyRate.setOnClickListener(this);
        toAmountTextListener = new ToAmountTextListener();
        transactionConvertedAmountTextField = (UIThemedTextFieldMultisize) this.findViewById(R.id.transactionConvertedAmountTextField);
        transactionConvertedAmountTextField.addTextChangedListener(toAmountTextListener);
        btnConvertedCurrency = (Button) findViewById(R.id.btnConvertedCurrency);
        btnConvertedCurrency.setOnClickListener(this);
        mCustomKeyboard.registerEditText(transactionConvertedAmountTextField, 2, true, false, 2, false);
        btnDate = (Button)this.findViewById(R.id.btnDateWithPlusSign);
        btnDate.setOnClickListener(this);
        transactionDateButton = (Button)this.findViewById(R.id.transactionDateButton);
        transactionDateButton.setOnClickListener(this);
        imageListViewController = new ImageListViewControllerHelper(this);
        btnAttachImages = (Button)this.findViewById(R.id.btnAttachImages);
        btnAttachImages.setOnClickListener(this);
        btnAddImage = (Button)this.findViewById(R.id.btnAddImage);
        btnAddImage.setOnClickListener(this);
        btnHelpMain=(ButtonWithPressedStateShadow)findViewById(R.id.btnHelpMain);
        btnHelpMain.setOnClickListener(this);
        Typeface fontLight = Typeface.SANS_SERIF;

        btnHelpMain.setTypeface(fontLight);
        // Runs only after the amount, rate and converted fields have been found, because
        // setTransactionCurrencyName reaches them through updateAmountConvertSection. Without an
        // account it only sets the amount currency.
        setTransactionCurrencyName(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
        // No account is known yet, so showCheckbook is false and the checkbook, rate and receive
        // rows all start hidden.
        hideAmountConvertSection();

        dialogListener = new DialogListener();
        // Defaults to now. The withdrawal, edit and duplicate extras below can replace it.
        this.setTransactionDate(new Date());

        //== STEP 2 ==========================

        contentScrollViewStep2 = (ScrollView) this.findViewById(R.id.contentScrollViewStep2);
        // Swipe-to-go-back is attached to both scroll views, so the gesture works on either step.
        OnSwipeTouchListener.setSwipeToGoBackGesture(contentScrollViewStep2, this);
        accountSplittersFrameView = (RelativeLayout)findViewById(R.id.accountSplittersFrameView);
        // Both split tables share the activity's custom keyboard, so their amount cells use the
        // same numpad as the step 1 fields.
        accountsSplitPaymentViewController = (AccountsSplitPaymentTableViewController)findViewById(R.id.accountsSplitPaymentViewController);
        accountsSplitPaymentViewController.setOnAccountsSplitPaymentTableViewControllerListener(this);
        accountsSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);
        categoriesSplittersFrameView = (RelativeLayout)findViewById(R.id.categoriesSplittersFrameView);
        categoriesFlatSplitPaymentViewController = (CategoriesFlatSplitPaymentTableViewController)findViewById(R.id.categoriesFlatSplitPaymentViewController);
        categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
        categoriesFlatSplitPaymentViewController.setCustomKeyboard(mCustomKeyboard);
        doneButtonStep2 = (Button)this.findViewById(R.id.doneButtonStep2);
        doneButtonStep2.setOnClickListener(this);

        // Extras are applied in a fixed order. A later setter overwrites what an earlier one
        // filled in. For example, transactionToEdit replaces the account, amount, date and
        // categories that the withdrawal prefill set.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Choosing the account also sets the amount currency and the account-side currency.
            if (b.containsKey("transactionAccount")) {
                this.setTransactionAccount((Account)b.getSerializable("transactionAccount"));
            }
            
            // Prefills the description, payee, amount, date, images and, for a single-category
            // withdrawal, its category, all from the withdrawal.
            if (b.containsKey("withdrawTransactionToRefund")) {
                this.setWithdrawTransactionToRefund((Transaction)b.getSerializable("withdrawTransactionToRefund"));
            }

            // Requires a non-null budget, because setTransactionBudget reads its monitored
            // categories directly.
            if (b.containsKey("transactionBudget")) {
                this.setTransactionBudget((Budget)b.getSerializable("transactionBudget"));
            }
            // Read after the budget extra, so setTransactionBudget sees whatever isEditMode held
            // before this line.
            if (b.containsKey("isEditMode")) {
                this.isEditMode = b.getBoolean("isEditMode", false);
            }
            // The edit prefill also picks up the refunded withdrawal from the first link, so the
            // save can relink it.
            if (b.containsKey("transactionToEdit")) {
                this.setTransactionToEdit((Transaction)b.getSerializable("transactionToEdit"));
            }
            // setTransactionToDuplicate runs the withdrawal prefill first and then overwrites it
            // with the duplicate's own values.
            if (b.containsKey("transactionToDuplicate")) {
                this.setTransactionToDuplicate((Transaction)b.getSerializable("transactionToDuplicate"));
            }
        }
    }

    /**
     * Refreshes the image count label whenever the screen returns, for example after the image
     * picker. It uses the singular string only for exactly one image: 1 gives LBL_COUNT_IMAGE,
     * while 0 or 3 give LBL_COUNT_IMAGES.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (imageListViewController != null) {
            if (imageListViewController.getImageObjectsArray().size() == 1) {
                btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGE), imageListViewController.getImageObjectsArray().size()));
            } else {
                btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
            }
        } else {
            btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGES), imageListViewController.getImageObjectsArray().size()));
        }
    }

    //== set data ==========================

    private void setTransactionToEdit(Transaction transaction) {
        // Stored first, because showAmountConvertSection and setupStep2Data later read
        // transactionToEdit for the checkbook number and the previous category amounts.
        this.transactionToEdit = transaction;
        // The refunded withdrawal is kept, so saving the edit links the refund to it again.
        if (transaction.withdrawTransactionsLinks().size() > 0) this.withdrawTransactionToRefund = transaction.withdrawTransactionsLinks().get(0).withdrawTransaction();
        // Setting the account first fills the account list and the currencies, and the checkbook
        // test on the next line needs transactionAccount to be non-null.
        this.setTransactionAccount(transaction.getAccount());
        // A checkbook number is shown only for non-cash accounts with the checkbook register
        // enabled. A stored value that is null or below 1 leaves the field empty.
        if (!this.transactionAccount.getAccountType().equals("CashAccount") && this.transactionAccount.getEnableCheckbookRegister()) {
            if (this.transactionToEdit.getCheckbookNumber() != null && (this.transactionToEdit.getCheckbookNumber() >= 1))
                txtCheckbook.setText(String.format("%d", this.transactionToEdit.getCheckbookNumber()));
        }
        if (transaction.getDesc() != null) transactionDescTextField.setText(transaction.getDesc());
        if (transaction.getPayee() != null) transactionPayeeTextField.setText(transaction.getPayee().getName());
        // The stored amount is shown without Math.abs, in the currency just taken from the account
        // by setTransactionAccount.
        transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), transactionCurrencyName));

        this.setTransactionDate(transaction.getDate());
        // Existing images are cleared first so that images from an earlier prefill do not pile up.
        imageListViewController.removeAllImages();
        imageListViewController.addImagesFromArray(transaction.imagesArray());

        if (imageListViewController.getImageObjectsArray().size() <= 0) {
            this.hideImagesSection();
        } else {
            this.showImagesSection();
        }
        // The label is based on the transaction's image list, with the same singular-for-one rule
        // as onResume.
        if (transaction.imagesArray().size() == 1) {
            btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGE), transaction.imagesArray().size()));
        } else {
            btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGES), transaction.imagesArray().size()));
        }

        // Resets the typed-amount currency and the account currency to the same value, so
        // updateAmountConvertSection finds no difference and hides the conversion rows.
        this.setTransactionCurrencyName(transaction.getAccount().getCurrencyName());
        this.toCurrencyName = this.transactionCurrencyName;

        // Categories and their amounts are copied as two lists matched by index.
        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(transaction.categoriesArray());

        this.transactionCategoriesMoneyArray.clear();
        this.transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());

        // remove duplicated assignments

        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        // contains() relies on Category.equals. Repeats are dropped and order is kept, so [A, B,
        // A] becomes [A, B].
        for (Category cat: this.transactionCategoriesArray) {
            if (!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
        // Refreshes the category title and the done-button image, which depends on the category
        // count.
        this.updateCategoriesButtonTitle();
    }

    /**
     * Reads the first withdrawal link without a size check, so the duplicated transaction must
     * carry at least one link.
     */
    private void setTransactionToDuplicate(Transaction transaction) {
        // Runs while transactionToDuplicate is still the old value (assigned on the next line), so
        // the checkbook copy inside setWithdrawTransactionToRefund sees the earlier state. The
        // duplicate's checkbook is applied just below.
        this.setWithdrawTransactionToRefund(transaction.withdrawTransactionsLinks().get(0).withdrawTransaction());
        this.transactionToDuplicate = transaction;
        // Switches to the duplicate's account, which may differ from the withdrawal's account set
        // a moment earlier.
        this.setTransactionAccount(transaction.getAccount());
        // Same checkbook rule as the edit path: a non-cash account with the register enabled and a
        // stored number of at least 1.
        if (!this.transactionAccount.getAccountType().equals("CashAccount") && this.transactionAccount.getEnableCheckbookRegister()) {
            if (this.transactionToDuplicate.getCheckbookNumber() != null && (this.transactionToDuplicate.getCheckbookNumber() >= 1))
                txtCheckbook.setText(String.format("%d", this.transactionToDuplicate.getCheckbookNumber()));
        }
        if (transaction.getDesc() != null) transactionDescTextField.setText(transaction.getDesc());
        if (transaction.getPayee() != null) transactionPayeeTextField.setText(transaction.getPayee().getName());
        // The duplicate's stored amount is shown as it is, as the edit path does.
        transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(transaction.getAmount(), transactionCurrencyName));

        // When isAccountActiveForTheLast10Days returns true, the copy is dated now. Otherwise it
        // keeps the source transaction's date.
        if (ObdeTraManager.sharedManager().isAccountActiveForTheLast10Days(transaction.getAccount())) {
            this.setTransactionDate(new Date());
        } else {
            this.setTransactionDate(transaction.getDate());
        }
        imageListViewController.removeAllImages();
        // Images are copied one at a time with addImage, rather than with the addImagesFromArray
        // call used by the edit path.
        for (Bitmap image : transaction.imagesArray()) {
            imageListViewController.addImage(image, false);
        }


        if (imageListViewController.getImageObjectsArray().size() <= 0) {
            this.hideImagesSection();
        } else {
            this.showImagesSection();
        }
        if (transaction.imagesArray().size() == 1) {
            btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGE), transaction.imagesArray().size()));
        } else {
            btnAttachImages.setText(String.format(this.getResources().getString(R.string.LBL_COUNT_IMAGES), transaction.imagesArray().size()));
        }

        // Overrides the currency once more with the duplicate's account currency, so the amount
        // and converted fields match that account.
        this.setTransactionCurrencyName(transaction.getAccount().getCurrencyName());
        this.toCurrencyName = this.transactionCurrencyName;

        //== set categories data ==========================

        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(transaction.categoriesArray());

        this.transactionCategoriesMoneyArray.clear();
        this.transactionCategoriesMoneyArray.addAll(transaction.categoriesMoneyArray());

        // remove duplicated assignments
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        // Same first-occurrence removal of repeated categories as in the edit path.
        for (Category cat: this.transactionCategoriesArray) {
            if (!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
        this.updateCategoriesButtonTitle();
    }

    /**
     * A null account is accepted. It empties the account list and falls back to the user's default
     * currency, and in that case toCurrencyName keeps its previous value.
     */
    private void setTransactionAccount(Account account) {
        this.transactionAccount = account;

        // The list is rebuilt so that transactionAccountsArray never holds more than this one
        // account after the call.
        this.transactionAccountsArray.clear();

        if (account != null) this.transactionAccountsArray.add(account);
        // Called before the currency change, so the account title and the done-button image
        // already reflect the new list.
        this.updateAccountsButtonTitle();
        User user = ObdeTraManager.sharedManager().getUser();
        // setTransactionCurrencyName triggers updateAmountConvertSection, which compares the
        // account list against this currency. That is why the list is filled first.
        this.setTransactionCurrencyName((account != null) ? account.getCurrencyName() : user.getAppSettings().getDefaultCurrency());
        if (account != null) this.toCurrencyName = account.getCurrencyName();
    }

    /**
     * The argument must be non-null, because its account, description, amount, date and images are
     * all read without checks.
     */
    private void setWithdrawTransactionToRefund(Transaction aWithdrawTransactionToRefund) {
        withdrawTransactionToRefund = aWithdrawTransactionToRefund;
        // The refund goes to the withdrawal's account by default.
        setTransactionAccount(aWithdrawTransactionToRefund.getAccount());

        if (!transactionAccount.getAccountType().equals("CashAccount") && transactionAccount.getEnableCheckbookRegister()) {
            // Copies a checkbook number only from a duplicate already set, and only when it is at
            // least 1.
            if (transactionToDuplicate != null && (transactionToDuplicate.getCheckbookNumber().longValue() != 0)
                    && (transactionToDuplicate.getCheckbookNumber() >= 1))
                txtCheckbook.setText(String.format("%d", transactionToDuplicate.getCheckbookNumber()));
        }

        // An empty withdrawal description falls back to its payee name in the "refund of" text.
        // With neither, the description is left empty.
        if (aWithdrawTransactionToRefund.getDesc().equals("")) {
        if (aWithdrawTransactionToRefund.getPayee() != null) transactionDescTextField.setText(String.format(this.getResources().getString(R.string.LBL_REFUND_OF_A), aWithdrawTransactionToRefund.getPayee().getName()));
        } else {
            // The description becomes LBL_REFUND_OF_A formatted with the withdrawal's description.
            transactionDescTextField.setText(String.format(this.getResources().getString(R.string.LBL_REFUND_OF_A), aWithdrawTransactionToRefund.getDesc()));
        }

        // The payee is copied independently of the description choice above.
        if (aWithdrawTransactionToRefund.getPayee() != null) transactionPayeeTextField.setText(aWithdrawTransactionToRefund.getPayee().getName());
        
        // Math.abs turns the prefilled amount positive whatever sign the withdrawal carries, so
        // -25.5 becomes 25.5. validateFields accepts only amounts above 0.
        double amount = Math.abs(aWithdrawTransactionToRefund.getAmount());

        // Formatted in the withdrawal account's currency, which setTransactionAccount has just
        // made the transaction currency.
        transactionAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(amount, aWithdrawTransactionToRefund.getAccount().getCurrencyName()));


        this.setTransactionDate(new Date(aWithdrawTransactionToRefund.getDate().getTime() + 60000)); // one minute after the date of the withdraw transaction

        // The withdrawal's images are copied onto the refund, replacing any earlier images.
        imageListViewController.removeAllImages();
        for (Bitmap image : aWithdrawTransactionToRefund.imagesArray()) {
            imageListViewController.addImage(image, false);
        }

        if (imageListViewController.getImageObjectsArray().size() <= 0) {
            this.hideImagesSection();
        } else {
            this.showImagesSection();
        }

        // Reapplies the withdrawal account currency, which also reruns updateAmountConvertSection.
        this.setTransactionCurrencyName(aWithdrawTransactionToRefund.getAccount().getCurrencyName());

        //== set categories data ==========================

        this.transactionCategoriesArray.clear();
        // The list has just been cleared. It is refilled only when the withdrawal has exactly one
        // category assignment. With no assignments or a split withdrawal it stays empty, and the
        // user picks from the withdrawal's categories in tapAssignCategories.
        if (aWithdrawTransactionToRefund.categoriesAssigments().size() == 1) {
            this.transactionCategoriesArray.addAll(aWithdrawTransactionToRefund.categoriesArray());

            this.transactionCategoriesMoneyArray.clear();
            // The money list is replaced only inside this branch. For a split withdrawal it keeps
            // whatever it held before.
            this.transactionCategoriesMoneyArray.addAll(aWithdrawTransactionToRefund.categoriesMoneyArray());

            // remove duplicated assignments

            List<Category> uniqueTransactionCategories = new ArrayList<Category>();
            // Removes repeated categories from the copied withdrawal categories, keeping the first
            // occurrence.
            for (Category cat: this.transactionCategoriesArray) {
                if (!uniqueTransactionCategories.contains(cat))
                    uniqueTransactionCategories.add(cat);
            }
            this.transactionCategoriesArray.clear();
            this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
            this.updateCategoriesButtonTitle();
        }
    }

    /**
     * The budget must be non-null, because categoriesAssigmentsToMonitor is read directly.
     */
    private void setTransactionBudget(Budget budget) {
        this.transactionBudget = budget;

        // Preselects a category only for a new refund whose budget monitors exactly one category.
        // A budget with two or more leaves the current categories untouched.
        if ((!this.isEditMode) && (this.transactionBudget.categoriesAssigmentsToMonitor().size() == 1)) {
            this.transactionCategoriesArray.clear();

            CategoryAssigment catAss = this.transactionBudget.categoriesAssigmentsToMonitor().get(0);
            this.transactionCategoriesArray.add(catAss.getCategory());

            // remove duplicated assignments

            List<Category> uniqueTransactionCategories = new ArrayList<Category>();
            for (Category cat: this.transactionCategoriesArray) {
                if (!uniqueTransactionCategories.contains(cat))
                    uniqueTransactionCategories.add(cat);
            }
            this.transactionCategoriesArray.clear();
            this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
            this.updateCategoriesButtonTitle();
        }
    }

    /**
     * The single entry point for the date, so the button text always shows the stored date.
     */
    private void setTransactionDate(Date date) {
        this.transactionDate = date;
        transactionDateButton.setText(DateHelper.stringValue(date));
    }

    /**
     * Each currency change reruns updateAmountConvertSection, which may refetch the rate and show
     * or hide the conversion rows.
     */
    private void setTransactionCurrencyName(String aTransactionCurrencyName) {
        transactionCurrencyName = aTransactionCurrencyName;
        transactionCurrencyButton.setText(aTransactionCurrencyName);
        this.updateAmountConvertSection();
    }


    //== get data ==========================

    private Account getTransactionAccount() {
        // Holds the last single account. With several accounts chosen, this can be an account that
        // is no longer the only one in the list.
        return transactionAccount;
    }

    /**
     * Read by the conversion checks and watchers as the currency of the typed amount.
     */
    private String getTransactionCurrencyName() {
        return transactionCurrencyName;
    }

    //== view actions ==========================

    private boolean showCheckbook() {
        // The checkbook row needs an account with a known type, exactly one chosen account, a
        // non-cash type, and the checkbook register enabled. It is false whenever several accounts
        // are chosen.
        boolean showCheckbook = false;
        if ((getTransactionAccount() != null) &&
                (getTransactionAccount().getAccountType() != null) &&
                (transactionAccountsArray.size() == 1) &&
                (!getTransactionAccount().getAccountType().equals("CashAccount")) &&
                (getTransactionAccount().getEnableCheckbookRegister())) showCheckbook = true;

        return showCheckbook;
    }

    /**
     * Walks the account list and stops at the first account whose currency differs from
     * getTransactionCurrencyName(). An empty list counts as the same currency and returns true.
     */
    private boolean isAccountsCurrencyTheSameAs(String currencyName) {
        boolean differentCurrency = false;
        for (Account account : this.transactionAccountsArray) {
            if (!account.getCurrencyName().equals(this.getTransactionCurrencyName())) {
                differentCurrency = true;
                break;
            }
        }
        return !differentCurrency;
    }

    /**
     * Dispatches by view identity. Paired buttons, such as a label and its arrow, open the same
     * action.
     */
    @Override
    public void onClick(View v) {
        if (v == transactionAccountButton) {
            this.tapAccountButton();
        } else if (v == accountHelpButton) {
            this.tapAccountHelpButton();
        } else if ((v == transactionCategoriesButton) || (v == btnAssignCategories)) {
            this.tapAssignCategories();
        } else if ((v == btnDescHistory) || (v == btnAutoCompleteDescription)) {
            this.tapDescHistory();
        } else if ((v == btnPayee) || (v == btnAutoCompletePayee)) {
            this.tapPayee();
        } else if (v == transactionCurrencyButton) {
            this.tapCurrency();
        } else if ((v == btnDate) || (v == transactionDateButton)) {
            this.tapDate();
        } else if (v == updateCurrencyRate) {
            this.updateCurrencyRate();
        } else if (v == btnAttachImages) {
            this.tapSeeImagesGallery();
        } else if (v == btnAddImage) {
            this.tapAddImage();
        } else if (v == btnHelpMain) {
            this.tapTitleHelpButton();
        } else if (v == doneButton) {
            this.tapDoneStep1();
        } else if (v == doneButtonStep2) {
            this.tapDoneStep2();
        }
    }

    /**
     * Closes any keyboard first so that it is not left over the picker.
     */
    @Override
    protected void tapAccountButton() {
        this.tapDoneKeyboard();
        // Editing, executing a scheduled transaction or refunding a withdrawal limits the choice
        // to one account. Otherwise the multi-check list opens with the current accounts ticked.
        if ((transactionToEdit != null) || (this.scheduledTransactionToExecute != null) || (withdrawTransactionToRefund != null)) {
            Intent intent = new Intent(this, SelectAccountsActivity.class);
            // The single-account picker identifies the current choice by the button's title text.
            intent.putExtra("selectedAccount", transactionAccountButton.getText().toString());
            intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
            startActivityForResult(intent, ACTIVITY_RESULT_SELECT_ACCOUNT);
        } else {
            ArrayList<Account> checkedAccountsArray = new ArrayList<Account>();
            checkedAccountsArray.addAll(this.transactionAccountsArray);
            Intent intent = new Intent(this, CheckAccountsActivity.class);
            if (this.transactionBudget != null) {
                ArrayList<Account> accountsArray = new ArrayList<Account>();
                // With a budget, only the budget's monitored accounts are offered.
                accountsArray.addAll(this.transactionBudget.accountsToMonitor());
                intent.putExtra("accounts", accountsArray);
            }
            intent.putExtra("checkedAccountsArray", checkedAccountsArray);
            startActivityForResult(intent, ACTIVITY_RESULT_PICK_ACCOUNTS);
        }
    }

    /**
     * Shows the account help text in a popover. No state on this screen changes.
     */
    private void tapAccountHelpButton() {
        this.tapDoneKeyboard();
        Intent intent = new Intent(this, PopoverHelpTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.ALERT_ACCOUNT_WITHDRAW_HELP));
        startActivity(intent);

    }

    /**
     * isPerformingTask blocks a second picker from opening on a double tap. onActivityResult
     * clears it for both OK and cancel results of this request.
     */
    @Override
    protected void tapAssignCategories() {
        if (!isPerformingTask) {
            isPerformingTask = true;
            this.tapDoneKeyboard();
            ArrayList<Category> arrayCategoriesToBeSent = new ArrayList<Category>();
            arrayCategoriesToBeSent.addAll(this.transactionCategoriesArray);

            Bundle b = new Bundle();
            // Category type mask 1 and the LBL_INCOME_LBL5 title configure the flat category list.
            b.putInt("categoryTypeMask", 1);
            b.putSerializable("checkCategories", arrayCategoriesToBeSent);
            b.putSerializable("isParentCategoriesSelectable", false);
            b.putString("lblTitle", getResources().getString(R.string.LBL_INCOME_LBL5));
            ArrayList<Category> categoriesArray = new ArrayList<Category>();
            // An empty link serves as a fallback, so the edit branch can call
            // withdrawTransaction() even when the refund has no link.
            WithdrawRefundTransactionLink withdrawTransactionLink = new WithdrawRefundTransactionLink();
            // A refund of a known withdrawal offers only that withdrawal's categories.
            if (withdrawTransactionToRefund != null) {
                categoriesArray.clear();
                categoriesArray.addAll(withdrawTransactionToRefund.categoriesArray());
            } else if (transactionToEdit != null) {
                // only the categories of the linked withdraw transaction are offered

                List<WithdrawRefundTransactionLink> editWithdrawTransactionsLinks = transactionToEdit.withdrawTransactionsLinks();

                if (editWithdrawTransactionsLinks != null && editWithdrawTransactionsLinks.size() > 0)
                    withdrawTransactionLink = editWithdrawTransactionsLinks.get(0);

                categoriesArray.clear();
                // Once the refunded withdrawal is deleted, the refund's own categories are offered.
                Transaction refundedTransaction = withdrawTransactionLink.withdrawTransaction();
                categoriesArray.addAll((refundedTransaction != null) ? refundedTransaction.categoriesArray() : this.transactionCategoriesArray);
            } else if (transactionToDuplicate != null) {
                // only the categories of the linked withdraw transaction are offered

                List<WithdrawRefundTransactionLink> duplicateWithdrawTransactionsLinks = transactionToDuplicate.withdrawTransactionsLinks();

                if (duplicateWithdrawTransactionsLinks != null && duplicateWithdrawTransactionsLinks.size() > 0)
                    withdrawTransactionLink = duplicateWithdrawTransactionsLinks.get(0);

                categoriesArray.clear();
                // Unlike the edit branch, this reads the first link's withdrawal without a null
                // fallback.
                categoriesArray.addAll(withdrawTransactionLink.withdrawTransaction().categoriesArray());
            }
            // The loop walks a copy, so categoriesArray can gain parents and lose deleted
            // categories while it runs. With no withdrawal, edit or duplicate, the offered list
            // stays empty.
            ArrayList<Category> childCategoriesArray = new ArrayList<Category>();

            childCategoriesArray.addAll(categoriesArray);

            for (int i = 0; i < childCategoriesArray.size(); i++) {
                Category cat = childCategoriesArray.get(i);
                // Example for a withdrawal in child C with parent P and grandparent G. The offer
                // [C] gains P here, the loop below then adds G, and the result is [C, P, G].
                if ((cat.getParentCategory() != null) && (Category.arrayContainsObject(categoriesArray, cat.getParentCategory()) == -1)) categoriesArray.add(cat.getParentCategory());
                // A deleted category is dropped from the offer, but its ancestors are still added
                // by the loop below.
                if (cat.getDeleted()) {
                    categoriesArray.remove(cat);
                }
                // add every ancestor of the category that is not in the list yet
                Category catToInclude = cat;
                // Climbs one level per pass and stops when the current ancestor has no parent, so
                // every level up to the root is offered once.
                do {
                    catToInclude = catToInclude.getParentCategory();
                    if (catToInclude != null) {
                        if (Category.arrayContainsObject(categoriesArray, catToInclude) == -1) categoriesArray.add(catToInclude);
                    }
                } while ((catToInclude != null) && (catToInclude.getParentCategory() != null));
            }

            b.putBoolean("isParentCategoriesSelectable", false);
            // The list that limits what the picker shows. The currently chosen categories go
            // separately as checkCategories.
            b.putSerializable("showOnlyCategories", categoriesArray);
            Intent intent = new Intent(this, SelectCategoriesFlatActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);
        }
    }

    private void tapDescHistory() {
        // The history list is built from the account's last used withdrawal descriptions. It is
        // empty when no account is set.
        this.tapDoneKeyboard();
        Bundle b = new Bundle();
        List<StringHistoryItem> stringItemsArray = new ArrayList<StringHistoryItem>();
        if (this.transactionAccount != null) {
            stringItemsArray.addAll(this.transactionAccount.lastUsedWithdrawDescsArray());
        }


        ArrayList<StringHistoryItem> historyItems = new ArrayList<StringHistoryItem>();
        historyItems.addAll(stringItemsArray);

        b.putSerializable("historyItems", historyItems);
        b.putBoolean("typeInDescTypeFeature", true);
        b.putString("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));
        // The current description is sent as a filter so the list opens narrowed to matching
        // entries.
        String filterString = transactionDescTextField.getText().toString();
        b.putString("filterString", filterString);
        Intent intent = new Intent(this, StringHistoryItemsActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_RESULT_PICK_DESC_HISTORY);
    }

    /**
     * The picker can return a chosen payee or a typed-in new name. onActivityResult handles both
     * cases.
     */
    private void tapPayee() {
        this.tapDoneKeyboard();
        Bundle b = new Bundle();
        b.putString("lblTitle", getResources().getString(R.string.BTN_PAYEE));
        b.putBoolean("typeInPayeeTypeFeature", true);
        b.putBoolean("autoFetchSortedArray", true);
        String filterString = transactionPayeeTextField.getText().toString();
        b.putString("filterString", filterString);
        Intent intent = new Intent(this, SelectPayeesViewActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_RESULT_PICK_PAYEE);
    }

    /**
     * The currency list opens on the currency shown on the button. Its result arrives under the
     * inherited ACTIVITY_RESULT_SELECT_CURRENCY code.
     */
    private void tapCurrency() {
        this.tapDoneKeyboard();
        Bundle b = new Bundle();
        b.putBoolean("showManageCurrenciesButton", true);
        b.putString("currentCurrency", transactionCurrencyButton.getText().toString());
        b.putInt("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
        Intent intent = new Intent(this, CurrencyTableViewController.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_RESULT_SELECT_CURRENCY);
    }

    /**
     * The picker starts on today's date unless a transaction date is set. The hour and minute come
     * from the same calendar, so they are the stored time when a date exists and the current time
     * otherwise.
     */
    private void tapDate() {
        this.tapDoneKeyboard();
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

        if (this.transactionDate != null) {
            c.setTime(this.transactionDate);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        // The activity is both the context and the listener. onSet receives the chosen value and
        // onCancel ignores a cancel.
        final DateTimePicker dateTimePicker = new DateTimePicker(this, this);
        dateTimePicker.setBtnSetDateText(getResources().getString(R.string.BTN_DATE));
        dateTimePicker.setBtnSetTimeText(getResources().getString(R.string.BTN_TIME));
        dateTimePicker.setBtnSetText(getResources().getString(R.string.BTN_DONE));
        dateTimePicker.setBtnCancelText("Cancel");
        dateTimePicker.set24HourFormat(true);
        dateTimePicker.setDate(mYear, mMonth, mDay);
        dateTimePicker.setTimeIn24HourFormat(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        dateTimePicker.showDialog();
    }

    /**
     * With no images attached, tapping the gallery goes straight to adding one.
     */
    private void tapSeeImagesGallery() {
        if (imageListViewController != null) {
            if (imageListViewController.getImageObjectsArray().size() > 0) {
                this.tapDoneKeyboard();
                imageListViewController.displayImages();
            } else {
                this.tapAddImage();
            }
        } else {
            this.tapAddImage();
        }

    }

    /**
     * Lets the helper choose between camera and gallery. Its results come back through the image
     * request codes in onActivityResult.
     */
    private void tapAddImage() {
        imageListViewController.pickImageFromOptions();

    }
    
    /**
     * Only the chosen Date is kept. The other broken-down fields are ignored.
     */
    @Override
    public void onSet(Calendar calendarSelected,
                      Date dateSelected, int year, String monthFullName,
                      String monthShortName, int monthNumber, int date,
                      String weekDayFullName, String weekDayShortName,
                      int hour24, int hour12, int min, int sec,
                      String AM_PM) {
        this.setTransactionDate(dateSelected);
    }

    /**
     * Cancelling leaves the stored date and the button text unchanged.
     */
    @Override
    public void onCancel() {

    }

    /**
     * Shows the refund help text in a dynamic-text popover.
     */
    private void tapTitleHelpButton() {
        this.tapDoneKeyboard();
        Intent intent=new Intent(this,PopoverHelpDynamicTextActivity.class);
        intent.putExtra("helpText", this.getResources().getString(R.string.TEXT_REFUND_HELP));
        this.startActivity(intent);
    }

    /**
     * Same double-tap guard as step 1. The flag is not cleared afterwards, because tapDone closes
     * the screen.
     */
    private void tapDoneStep2() {
        if (!isPerformingTask) {
            isPerformingTask = true;
            this.tapDone(1);
        }
    }

    /**
     * Saves from either step. The lists must already hold their final contents, either from step 1
     * with single choices or from the split controllers' callbacks in step 2.
     */
    private void tapDone(int stepNum) {
        doneButton.setClickable(false);
        Double feeNumber = 0.0;
        String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
        // The formatting is stripped before parsing, so a grouped value such as 1,250.00 reads as
        // 1250.0.
        Double amountNumber = NumberHelper.parseDouble(stripedTransactionAmountTextField);
        String payeeName = transactionPayeeTextField.getText().toString();

        // With one account in another currency, the converted amount is what gets saved. For
        // example, 20 typed in the transaction currency at rate 1.1 saves 22.0 in the account's
        // currency.
        if (transactionAccountsArray.size() == 1) {
            Account account = null;
            if (transactionAccountsArray.size() > 0) account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
            if (!transactionCurrencyName.equals(account.getCurrencyName())) {
                String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                transactionConvertAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr);
                // Commas are replaced with dots after stripping, so a comma decimal separator
                // still parses.
                amountNumber = NumberHelper.parseDouble(transactionConvertAmountStr.replace(",", "."));
            }
        }

        // A single account or category gets the whole amount as its only entry. With several, the
        // lists keep the per-row amounts reported by the split tables.
        if (transactionAccountsArray.size() == 1) {
            transactionAccountsMoneyArray.clear();
            transactionAccountsMoneyArray.add(amountNumber);
        }

        if (transactionCategoriesArray.size() == 1) {
            transactionCategoriesMoneyArray.clear();
            transactionCategoriesMoneyArray.add(amountNumber);
        }

        // An empty or non-numeric checkbook field leaves this null. Whether it is saved then
        // depends on showCheckbook below.
        Long checkbookValue = null;
        boolean warningShown = false;
        try {
            checkbookValue = Long.parseLong(txtCheckbook.getText().toString());
        } catch (Exception e) {

        }

        // The manager is called only when no scheduled transaction is being executed. The screen
        // still closes at the end either way.
        if (scheduledTransactionToExecute == null) {
            if (isEditMode) {
                // On edit, a hidden checkbook row keeps the number already stored on the
                // transaction instead of clearing it.
                ObdeTraManager.sharedManager().editRefundTransaction(transactionToEdit, withdrawTransactionToRefund, transactionAccount,
                        transactionDescTextField.getText().toString().trim(), payeeName, amountNumber, feeNumber, transactionDate,
                        transactionCategoriesArray, transactionCategoriesMoneyArray, showCheckbook() ? checkbookValue : transactionToEdit.getCheckbookNumber(), imageListViewController.getImageObjectsArray());
            } else {
                Date date = transactionDate;
                Transaction transaction = ObdeTraManager.sharedManager().createRefundTransactionForAccount(transactionAccount,
                        withdrawTransactionToRefund, transactionDescTextField.getText().toString().trim(), payeeName,
                        amountNumber, feeNumber, date,
                        transactionCategoriesArray, transactionCategoriesMoneyArray,
                        showCheckbook() ? checkbookValue : null, imageListViewController.getImageObjectsArray());
                // A created transaction with status 1 triggers the pending-transaction help, shown
                // once per window.
                if (transaction.getStatus().intValue() == 1) {
                    this.showPendingTransactionHelpOnceInWindow(this);
                }
                // Several accounts in mixed currencies cause a warning. Closing the screen is then
                // deferred until the dialog is dismissed.
                if (transactionAccountsArray.size() > 1 && !isAccountsCurrencyTheSameAs(transactionCurrencyName)) {
                    warningShown = true;
                    new AlertDialog
                            .Builder(this)
                            .setMessage(R.string.ALERT_CONVERTED_AMOUNT_WARNING)
                            .setPositiveButton(R.string.BTN_OK, null)
                            .show()
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    RefundTransactionViewActivity.super.onBackPressed();
                                }
                            });
                }
            }

        }
        // For a quick-expense entry, the chosen accounts are remembered through the manager.
        if (this.isQuickExpenseTransaction) {
            ObdeTraManager.sharedManager().setQuickExpenseTransactionAccounts(this.transactionAccountsArray);
        }
        doneButton.setClickable(true);
        // The superclass back handler is called directly. This closes the screen without the
        // keyboard and step handling in onBackPressed. A shown warning closes it when dismissed.
        if (!warningShown)
            super.onBackPressed();
    }

    /**
     * Each request code updates one piece of state. Codes not listed here go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        if (requestCode == ACTIVITY_RESULT_PICK_ACCOUNTS) {
            if (resultCode == Activity.RESULT_OK) {
                // The list is replaced with the checked accounts. Exactly one account also goes
                // through setTransactionAccount, which resets both currencies. With several,
                // transactionAccount is left unchanged.
                this.transactionAccountsArray.clear();
                ArrayList<Account> accountsArray = new ArrayList<Account>();
                accountsArray.addAll((ArrayList<Account>)data.getSerializableExtra("checkedAccountsArray"));
                this.transactionAccountsArray.addAll(accountsArray);
                if (this.transactionAccountsArray.size() == 1) {
                    this.setTransactionAccount(this.transactionAccountsArray.get(0));
                }
                this.updateAccountsButtonTitle();
                // Reruns even after setTransactionAccount already did so, because a list of
                // several accounts skips that call.
                this.updateAmountConvertSection();
            }
        } else if (requestCode == ACTIVITY_RESULT_SELECT_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // The account is applied only when the result carries the accountDidSelected flag.
                // The account itself is read from the account extra.
                if (data != null && data.hasExtra("accountDidSelected")) {
                    this.setTransactionAccount(((Account)data.getSerializableExtra("account")));
                    this.updateAmountConvertSection();
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_PICK_CATEGORIES) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker's checked list replaces the categories. Repeats are then removed and
                // the guard is released.
                this.transactionCategoriesArray.clear();
                this.transactionCategoriesArray.addAll((ArrayList<Category>)data.getSerializableExtra("checkedCategoriesArray"));

                // remove duplicated assignments
                List<Category> uniqueTransactionCategories = new ArrayList<Category>();
                for (Category cat: this.transactionCategoriesArray) {
                    if (!uniqueTransactionCategories.contains(cat))
                        uniqueTransactionCategories.add(cat);
                }
                this.transactionCategoriesArray.clear();
                this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
                this.isPerformingTask = false;
                this.updateCategoriesButtonTitle();
            } else {
                // A cancelled picker also releases the guard, so the categories button works
                // again.
                this.isPerformingTask = false;
            }
        } else if (requestCode == ACTIVITY_RESULT_PICK_DESC_HISTORY) {
            if (resultCode == Activity.RESULT_OK) {
                // A chosen history item wins over a typed-in value when both extras are present.
                if (data.hasExtra("item")) {
                    StringHistoryItem item = (StringHistoryItem)data.getSerializableExtra("item");
                    transactionDescTextField.setText(item.getString());
                } else if (data.hasExtra("newValue")) {
                    transactionDescTextField.setText(data.getStringExtra("newValue"));
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_PICK_PAYEE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("payee")) {
                    Payee payee = (Payee)data.getSerializableExtra("payee");
                    transactionPayeeTextField.setText(payee.getName());
                } else if (!data.hasExtra("optionValue") && data.hasExtra("newValue")) {
                    transactionPayeeTextField.setText(data.getStringExtra("newValue"));
                }
            }

        } else if (requestCode == ACTIVITY_RESULT_SELECT_CURRENCY) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen currency becomes both the typed-amount currency and fromCurrencyName.
                // The convert section is then refreshed for the new pair.
                String currencyName = data.getStringExtra("currencyNameSelected");
                this.setTransactionCurrencyName(currencyName);
                this.fromCurrencyName = currencyName;
                this.updateAmountConvertSection();
            }
        }
        else if ((requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE) ||
                (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO) ||
                (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES) ||
                (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)) {
            // image picker results
            if ((requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE) ||
                    (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO) ||
                    (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)) {
                // New photos from selecting, taking or cropping are handed to the helper along
                // with the raw result.
                imageListViewController.imagePickerControllerRetrievedPhoto(requestCode, resultCode, data);
            } else if (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES) {
                // Returning from the gallery view passes any deletions to the helper.
                imageListViewController.imagePickerControllerDeletedPhotos(requestCode, resultCode, data);
            }
        }
        else {
            // Codes this screen does not own, including the inherited currency code when it is not
            // matched above, reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Three outcomes follow validation. Valid input with several accounts or categories opens step
     * 2. Invalid input is highlighted. Valid single choices are saved, after a duplicate-checkbook
     * check when that applies.
     */
    private void tapDoneStep1() {
        if (!isPerformingTask) {
            isPerformingTask = true;
            this.tapDoneKeyboard();
            // The form scrolls to the top before step 2 or the highlights appear.
            scrollViewForm.scrollTo(0, 0);
            // if no description, set name of categories
            if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString()) && (transactionCategoriesArray.size() > 0)) {
                // The description is built from the chosen category names by
                // buttonAllExTitleFromChildCategoriesArray. This also satisfies the
                // description-or-payee rule in validateFields.
                String str = StringsHelper.buttonAllExTitleFromChildCategoriesArray(transactionCategoriesArray, 1024);
                transactionDescTextField.setText(str);
            }

            List<View> invalidFieldsArray = this.validateFields();

            // Step 2 is needed only after validation passes and more than one account or more than
            // one category is chosen.
            if (invalidFieldsArray.size() == 0 && ((transactionAccountsArray.size() > 1) || (transactionCategoriesArray.size() > 1))) {
                this.showAccountsSpliters(transactionAccountsArray.size() > 1, transactionCategoriesArray.size() > 1);

                String amountCurrency = transactionCurrencyName;
                String transactionAmountStr = transactionAmountTextField.getText().toString();
                // The amount for the split tables. A single account in another currency uses the
                // converted amount and that account's currency instead.
                double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr));

                if (transactionAccountsArray.size() == 1) {
                    Account account = null;
                    if (transactionAccountsArray.size() > 0) account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
                    if (!transactionCurrencyName.equals(account.getCurrencyName())) {
                        amountCurrency = account.getCurrencyName();
                        String transactionConvertedAmountStr = transactionConvertedAmountTextField.getText().toString();
                        amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertedAmountStr));
                    }
                }
                // The step 2 amount field is bound here rather than in onCreate, and it starts
                // with the step 1 amount text.
                this.txtAmountStep2 = (UIThemedTextFieldMultisize)this.findViewById(R.id.txtAmountStep2);
                this.amountStep2TextListener = new AmountStep2TextListener();
                txtAmountStep2.addTextChangedListener(this.amountStep2TextListener);
                mCustomKeyboard.registerEditText(txtAmountStep2, 2, true, false, 2, false);
                txtAmountStep2.setTextWithoudListeners(transactionAmountTextField.getText().toString());

                // Rebuilds both split tables, carrying over earlier category amounts when the
                // amount, assignment count and currency still match.
                this.setupStep2Data(transactionAmountTextField.getText().toString());
                accountsSplitPaymentViewController.setAccounts(transactionAccountsArray, amountNumber, amountCurrency);
                // Resized after layout by posting to the view, at 45 dp per row. Three accounts
                // give 135 dp, converted to pixels.
                accountsSplitPaymentViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)accountsSplitPaymentViewController.getLayoutParams();
                        lp.height = (int) GraphicsHelper.pxFromDp(RefundTransactionViewActivity.this, transactionAccountsArray.size() * 45);
                        accountsSplitPaymentViewController.setLayoutParams(lp);
                    }
                });

                // Reads the category list back from the split table, which may order or repeat
                // entries differently, and then removes repeats.
                this.transactionCategoriesArray.clear();
                this.transactionCategoriesArray.addAll(categoriesFlatSplitPaymentViewController.getCategoriesArray());

                // remove duplicated assignments

                List<Category> uniqueTransactionCategories = new ArrayList<Category>();
                for (Category cat: this.transactionCategoriesArray) {
                    if (!uniqueTransactionCategories.contains(cat))
                        uniqueTransactionCategories.add(cat);
                }
                this.transactionCategoriesArray.clear();
                this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
                // The category table height follows its own row count, at 45 dp per row.
                categoriesFlatSplitPaymentViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)categoriesFlatSplitPaymentViewController.getLayoutParams();
                        lp.height = (int) GraphicsHelper.pxFromDp(RefundTransactionViewActivity.this, categoriesFlatSplitPaymentViewController.getCategoriesArray().size() * 45);
                        categoriesFlatSplitPaymentViewController.setLayoutParams(lp);
                    }
                });


                // The slide also clears isPerformingTask, so step 2 can be confirmed afterwards.
                this.showStep2ViewAnimated(true);
                this.tapDoneKeyboard();
            } else if (invalidFieldsArray.size() != 0) {
                DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
                for (final View obj : invalidFieldsArray) {
                    if (obj instanceof EditText) {
                        final EditText field = (EditText)obj;
                        field.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field)) {
                                    mCustomKeyboard.showCustomKeyboard(field);
                                }
                            }
                        }, 500);
                        break;
                    }
                }
                // The guard is released so the user can fix the fields and tap again.
                isPerformingTask = false;
            } else {
                // With a checkbook row in use, a non-empty number is checked for duplicates before
                // saving. An empty field saves straight away.
                if (this.showCheckbook()) {
                    if (txtCheckbook.getText().toString() != null && !txtCheckbook.getText().toString().equals("")) {
                        // Parsed with the default locale's number format and no fraction digits. A
                        // ParseException is logged and leaves the number at 0, which skips the
                        // warning.
                        DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
                        f.setMaximumFractionDigits(0);
                        String strCheckbook = txtCheckbook.getText().toString();
                        Long myNumber = 0L;
                        try {
                            myNumber = (Long) f.parse(strCheckbook);
                        } catch (ParseException e) {
                            Log.e("refundTransaction", "ParseException: " + e.getMessage());
                        }
                        Account condAcc = transactionAccount;
                        if (transactionAccountsArray.size() == 1) condAcc = transactionAccountsArray.get(0);
                        // The account passed is the single chosen account, falling back to
                        // transactionAccount. The meaning of a true result comes from
                        // checkCheckbookNumberFromAccount.
                        boolean checkChebookNumber = ObdeTraManager.sharedManager().checkCheckbookNumberFromAccount(condAcc, 8, myNumber);
                        if (myNumber != 0 && checkChebookNumber) {
                            boolean condToAlert = true;
                            // When editing, keeping the refund's own number on its own account
                            // does not warn. For example, check 1005 left unchanged on the same
                            // account saves directly.
                            if (isEditMode) {
                                if ((myNumber.equals(transactionToEdit.getCheckbookNumber())) && (transactionToEdit.getAccount().getId().longValue() == condAcc.getId().longValue())) condToAlert = false;
                            }

                            if (condToAlert) {
                                // The dialog's buttons go to DialogListener. Continue saves
                                // through tapDone(0), and both buttons release isPerformingTask.
                                dialogListenerTag = 3;
                                new AlertDialog
                                        .Builder(this)
                                        .setTitle(R.string.LBL_WARNING)
                                        .setMessage(R.string.ALERT_DUPLICATE_CHECKBOOK_NUMBER)
                                        .setPositiveButton(R.string.BTN_CONTINUE, dialogListener)
                                        .setNegativeButton(R.string.BTN_CANCEL, dialogListener)
                                        .show();
                            } else {
                                this.tapDone(0);
                            }
                        } else {
                            this.tapDone(0);
                        }
                    } else {
                        this.tapDone(0);
                    }
                } else {
                    this.tapDone(0);
                }
            }
        }
    }

    //== validate data ==========================

    private List<View> validateFields() {
        // Collects every invalid view, in order, without stopping early. The order matters because
        // tapDoneStep1 opens the keyboard on the first invalid text field.
        List<View> invalidFieldsArray = new ArrayList<View>();

        // No chosen account flags the account button.
        if (transactionAccountsArray.size() <= 0) invalidFieldsArray.add(transactionAccountButton);

        // At least one of description or payee must be non-blank after trimming. Both are flagged
        // together, and an alert is shown directly from this check.
        if (!DataValidatorHelper.isNotEmpty(transactionDescTextField.getText().toString().trim()) && !DataValidatorHelper.isNotEmpty(transactionPayeeTextField.getText().toString().trim())) {
            invalidFieldsArray.add(transactionDescTextField);
            invalidFieldsArray.add(transactionPayeeTextField);

            new AlertDialog
                    .Builder(this)
                    .setMessage(R.string.ALERT_ENTER_DESC_OR_PAYEE)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }

        // The amount must parse as a number above 0. An exception during the check is swallowed
        // and leaves the field unflagged.
        try {
            String amountStr = transactionAmountTextField.getText().toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            if ((!DataValidatorHelper.isNumber(amountStr)) || (NumberHelper.parseDouble(amountStr) <= 0)) invalidFieldsArray.add(transactionAmountTextField);
        } catch (Exception e) {
        }

        String stripedTransactionAmountTextField = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextField.getText().toString());
        // Non-numeric text counts as 0 here, so it reaches the zero check below.
        double amountNumber = DataValidatorHelper.isNumber(stripedTransactionAmountTextField) ? NumberHelper.parseDouble(stripedTransactionAmountTextField) : 0;

        // With a single account in another currency, the converted amount is what must be
        // non-zero.
        if (transactionAccountsArray.size() == 1) {
            Account account = null;
            if (transactionAccountsArray.size() > 0) account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
            if (!transactionCurrencyName.equals(account.getCurrencyName())) {
                String transactionConvertAmountStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertedAmountTextField.getText().toString());
                amountNumber = DataValidatorHelper.isNumber(transactionConvertAmountStr) ? NumberHelper.parseDouble(transactionConvertAmountStr) : 0;
            }
        }



        // The converted field is flagged when the currencies differ and its raw text is not a
        // number, or otherwise when the resulting amount is 0. For example, an amount of 0 in the
        // account's own currency flags both the amount field and the converted field.
        if ((transactionAccountsArray.size() == 1) && !isAccountsCurrencyTheSameAs(transactionCurrencyName) && !DataValidatorHelper.isNumber(transactionConvertedAmountTextField.getText().toString())) invalidFieldsArray.add(transactionConvertedAmountTextField);
        else if (amountNumber == 0) invalidFieldsArray.add(transactionConvertedAmountTextField);
        // A budget refund must carry at least one category.
        if ((this.transactionBudget != null) && (this.transactionCategoriesArray.size() == 0)) invalidFieldsArray.add(transactionCategoriesButton);
        // An empty checkbook field is allowed. A filled one must parse as a long of at least 1, so
        // 0, -3 and 12a are all flagged.
        if (this.showCheckbook() && (txtCheckbook.getText().toString().length() > 0)) {
            try {
                Long checkbookNumber = Long.parseLong(txtCheckbook.getText().toString());
                if (checkbookNumber < 1) invalidFieldsArray.add(txtCheckbook);
            } catch (Exception e) {
                invalidFieldsArray.add(txtCheckbook);
                Log.d("RefundTransactionViewActivity", "incorrect text format: " + txtCheckbook.getText().toString());
            }

        }
        return invalidFieldsArray;
    }

    //== update data ==========================

    private void updateCurrencyRate() {
        // Asks CurrencyConverter for the rate of one unit between toCurrencyName and
        // fromCurrencyName.
        double conversionRate = CurrencyConverter.convertCurrency(toCurrencyName, fromCurrencyName, 1.0);

        // A zero rate is shown as a formatted 0 instead of the six-decimal form.
        if (conversionRate != 0) {
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatNumber(conversionRate, 6));
        } else {
            transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(0));
        }

        // Recomputes the converted amount from the new rate, then shows the rate and receive rows.
        this.exchangeRateTextFieldChange();
        this.showAmountConvertSection();
    }

    /**
     * The checkbook row follows showCheckbook. The rate and receive rows are hidden only in the
     * branch where the checkbook row is hidden, and otherwise keep their current visibility.
     */
    private void hideAmountConvertSection() {
        if (!this.showCheckbook()) {
            viewCheckbook.setVisibility(View.GONE);
            viewExchangeRate.setVisibility(View.GONE);
            viewReceiveAmount.setVisibility(View.GONE);
        } else {
            viewCheckbook.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the rate and receive rows. When the checkbook row is visible, it refills the number
     * from the edited transaction if that number is above 0.
     */
    private void showAmountConvertSection() {
        if (!this.showCheckbook()) viewCheckbook.setVisibility(View.GONE);
        else {
            viewCheckbook.setVisibility(View.VISIBLE);
            if ((this.transactionToEdit != null) && (this.transactionToEdit.getCheckbookNumber() != null) && (this.transactionToEdit.getCheckbookNumber() > 0)) {
                txtCheckbook.setText(""+this.transactionToEdit.getCheckbookNumber());
            }
        }
        viewExchangeRate.setVisibility(View.VISIBLE);
        viewReceiveAmount.setVisibility(View.VISIBLE);
    }

    private void hideImagesSection() {
    }

    private void showImagesSection() {
    }

    /**
     * Conversion applies only when there is exactly one account and its currency differs from the
     * typed currency. Without an account, only the amount field's currency label changes.
     */
    private void updateAmountConvertSection() {
        boolean differentCurrency = !this.isAccountsCurrencyTheSameAs(this.getTransactionCurrencyName());
        differentCurrency = differentCurrency && (transactionAccountsArray.size() == 1);
        transactionAmountTextField.setCurrency(this.getTransactionCurrencyName());
        if (this.getTransactionAccount() != null) {
            transactionConvertedAmountTextField.setCurrency(this.getTransactionAccount().getCurrencyName());
            if (differentCurrency) {

                // For a USD account and an EUR amount, this fetches the rate for 1.0 between them.
                // An amount of 20 at rate r then shows 20r in the converted field.
                Double conversionRate = CurrencyConverter.convertCurrency(this.getTransactionAccount().getCurrencyName(), this.getTransactionCurrencyName(), 1.0);
                btnConvertedCurrency.setText(this.getTransactionAccount().getCurrencyName());
                // A null or zero rate writes a formatted 0, which in turn makes the converted
                // amount 0.
                if (conversionRate != null && conversionRate != 0) {
                    transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatNumber(conversionRate, 6));
                } else {
                    transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(0));
                }
                this.exchangeRateTextFieldChange();
                this.showAmountConvertSection();
            } else {
                this.hideAmountConvertSection();
            }
        }
    }

    /**
     * Each split frame is shown only when its list has more than one entry. Step 2 then opens
     * scrolled to the top.
     */
    private void showAccountsSpliters(boolean showAccounts, boolean showCategories) {
        if (showAccounts) {
            accountSplittersFrameView.setVisibility(View.VISIBLE);
        } else {
            accountSplittersFrameView.setVisibility(View.GONE);
        }

        if (showCategories) {
            categoriesSplittersFrameView.setVisibility(View.VISIBLE);
        } else {
            categoriesSplittersFrameView.setVisibility(View.GONE);
        }
        contentScrollViewStep2.scrollTo(0, 0);
    }

    /**
     * Converted amount equals amount times rate, for example 20 times 1.1 gives 22. Blank strings
     * count as 0 when isNumber accepts them, and nothing is written if either value is not a
     * number.
     */
    private void exchangeRateTextFieldChange() {
        String amountStr = transactionAmountTextField.getText().toString();
        amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
        String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
        transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);
        if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr)) {
            if (amountStr.trim().equals("")) amountStr = "0";
            if (transactionConvertRateStr.trim().equals("")) transactionConvertRateStr = "0";
            double exchangedValue = NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
            transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, this.getTransactionCurrencyName()));
        }
    }

    /**
     * The account title and the done-button image both depend on the account list, so they are
     * refreshed together.
     */
    private void updateAccountsButtonTitle(){
        String str = StringsHelper.buttonExTitleFromAccountsArray(this.transactionAccountsArray);
        transactionAccountButton.setText(str);
        this.updateDoneButton();
    }

    /**
     * The forward background signals that step 2 follows, when either list has more than one
     * entry. Otherwise the done background is used.
     */
    private void updateDoneButton() {
        if ((transactionCategoriesArray.size() > 1) || (transactionAccountsArray.size() > 1)) {
            doneButton.setBackgroundResource(R.drawable.bgd_btn_forward_button);
        }else if ((transactionCategoriesArray.size() <= 1) && (transactionAccountsArray.size() <= 1)) {
            doneButton.setBackgroundResource(R.drawable.bgd_btn_done_button);
        }
    }

    /**
     * A title equal to the BTN_NONE text, meaning no category, is drawn in grey130. Any chosen
     * category is drawn in grey85.
     */
    private void updateCategoriesButtonTitle() {
        String result = StringsHelper.buttonExTitleFromChildCategoriesArray(transactionCategoriesArray, 1);
        transactionCategoriesButton.setText(result);

        if (transactionCategoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
            transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
        } else {
            transactionCategoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));
        }
        this.updateDoneButton();
    }

    /**
     * Hides the system keyboard for every text field and then the custom numpad, so no keyboard
     * covers the next screen or dialog.
     */
    private void tapDoneKeyboard() {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(transactionDescTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtCheckbook.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionPayeeTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionAmountTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionConvertRateTextField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(transactionConvertedAmountTextField.getWindowToken(), 0);

        mCustomKeyboard.hideCustomKeyboard();


    }

    /**
     * Each call slides in the direction given by viewStep1Visible and then inverts it. Going to
     * step 2 saves the form's scroll position. Coming back saves the step 2 position and restores
     * the form's.
     */
    private void showStep2ViewAnimated(boolean animated) {
        if (viewStep1Visible) {
            Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_out);
            set1View.startAnimation(animation1);
            Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right_2_left_in);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    set2View.setVisibility(View.VISIBLE);
                    // Saved at the start of the slide, while the form still has its full size.
                    scroll1YPosition = scrollViewForm.getScrollY();
                    contentScrollViewStep2.post(new Runnable() {
                        public void run() {
                            contentScrollViewStep2.scrollTo(0, scroll2YPosition);
                        }
                    });
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Shrinking the hidden form to 0 by 0 takes it out of the layout, so it no
                    // longer takes space behind step 2.
                    set1View.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }
            });
            set2View.startAnimation(animation2);
        } else {
            // Going back copies the step 2 amount into the step 1 field first, so edits made in
            // step 2 carry back.
            transactionAmountTextField.setTextWithoudListeners(txtAmountStep2.getText().toString());
            Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_in);
            set1View.startAnimation(animation1);
            Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left_2_right_out);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    scroll2YPosition = contentScrollViewStep2.getScrollY();
                    // The form's full size is restored before the scroll position is posted, so
                    // the scroll has content to move into.
                    set1View.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    scrollViewForm.post(new Runnable() {
                        public void run() {
                            scrollViewForm.scrollTo(0, scroll1YPosition);
                        }
                    });
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {

                    // Step 2 is made invisible only after its slide-out finishes, so the animation
                    // stays visible.
                    set2View.setVisibility(View.INVISIBLE);
                }
            });
            set2View.startAnimation(animation2);
        }
        viewStep1Visible = !viewStep1Visible;
        // Releases the guard set by tapDoneStep1 once the slide has been started.
        isPerformingTask = false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible custom keyboard. While the keyboard is still animating, the
        // press is treated as a normal back instead.
        if ((this.mCustomKeyboard.isCustomKeyboardVisible()) && (!this.mCustomKeyboard.isAnimating())) {
            this.mCustomKeyboard.hideCustomKeyboard();
        } else {
            if (viewStep1Visible) {
                // Leaving from step 1 clears the helper's images before the superclass closes the
                // screen.
                imageListViewController.clearEverything();
                super.onBackPressed();
            } else {
                // At step 2, back slides to step 1 instead of closing.
                this.showStep2ViewAnimated(true);
            }
        }
    }

    //== step 2 data ==========================

    private void setupStep2Data(String amountBruteValue) {
        // Fills both split tables for the given amount text. A single account in another currency
        // uses the converted amount and that account's currency.
        String amountCurrency = this.transactionCurrencyName;
        String transactionAmountStr = amountBruteValue;
        double amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionAmountStr));
        if (this.transactionAccountsArray.size() == 1) {
            Account account = null;
            if (transactionAccountsArray.size() > 0) account = transactionAccountsArray.get(transactionAccountsArray.size() - 1);
            if (!this.transactionCurrencyName.equals(account.getCurrencyName())) {
                amountCurrency = account.getCurrencyName();
                String transactionConvertAmountStr = transactionConvertedAmountTextField.getText().toString();
                amountNumber = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(transactionConvertAmountStr));
            }
        }
        List<Double> categoriesMoneyArray = new ArrayList<Double>();

        // The edited transaction is preferred, then the duplicated one, as the source of earlier
        // category amounts.
        Transaction transaction = this.transactionToEdit;
        if (transaction == null) transaction = this.transactionToDuplicate;

        double trAmount = 0;

        // Compares absolute values, so a stored sign does not block the match.
        if (transaction != null) trAmount = Math.abs(transaction.getAmount());

        double textFieldAmount = Math.abs(amountNumber);



        double diff = trAmount - textFieldAmount;




        boolean sameCatAssigmentsCount = false;
        // Earlier category amounts are reused only when the assignment count matches the current
        // category count.
        if (transaction != null )  sameCatAssigmentsCount = (transaction.categoriesAssigments().size() == this.transactionCategoriesArray.size());

        boolean sameCurrency = false;
        if (transaction != null )  sameCurrency = transaction.getAccount().getCurrencyName().equals(amountCurrency);

        // A scheduled transaction being executed replaces the amount, count and currency tests
        // with its own values.
        if (this.scheduledTransactionToExecute != null) {
            diff = Math.abs(scheduledTransactionToExecute.getAmount()) - textFieldAmount;
            sameCatAssigmentsCount = (this.scheduledTransactionToExecute.categoriesAssigments().size() == this.transactionCategoriesArray.size());
            sameCurrency = this.scheduledTransactionToExecute.getCurrencyName().equals(amountCurrency);
        }

        // Example: editing a refund of 50 split 30 and 20, with the same two categories and
        // currency, reuses [30, 20]. Typing 60 makes diff 10, and null lets the table share out
        // the amount itself.
        if ((Math.abs(diff) > 0.0001) || (!sameCatAssigmentsCount) || (!sameCurrency)) categoriesMoneyArray = null;
        else {
            if (transaction != null) {
                categoriesMoneyArray.addAll(transaction.categoriesMoneyArray());
                for (int i = 0; i < categoriesMoneyArray.size(); i++) {
                    // Amounts are made positive to match the positive total sent to the table.
                    categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
                }
            } else if (this.scheduledTransactionToExecute != null) {
                categoriesMoneyArray.addAll(this.scheduledTransactionToExecute.categoriesMoneyArray());
                for (int i = 0; i < categoriesMoneyArray.size(); i++) {
                    categoriesMoneyArray.set(i, Math.abs(categoriesMoneyArray.get(i)));
                }
            } else {
                categoriesMoneyArray = null;
            }
        }
        // The account table always receives the full amount, whether or not category amounts were
        // reused.
        accountsSplitPaymentViewController.setAccounts(this.transactionAccountsArray, amountNumber, amountCurrency);
        categoriesFlatSplitPaymentViewController.setCategories(this.transactionCategoriesArray, categoriesMoneyArray, amountNumber, amountCurrency);
    }

    //== delegate methods ==========================
    
    @Override
    public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController controller) {
        // Called when a category amount changes in step 2. Both lists are rebuilt from the
        // controller, with repeated categories removed.
        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(controller.getCategoriesArray());


        // remove duplicated assignments
        List<Category> uniqueTransactionCategories = new ArrayList<Category>();
        for (Category cat: this.transactionCategoriesArray) {
            if (!uniqueTransactionCategories.contains(cat))
                uniqueTransactionCategories.add(cat);
        }
        this.transactionCategoriesArray.clear();
        this.transactionCategoriesArray.addAll(uniqueTransactionCategories);
        this.transactionCategoriesMoneyArray.clear();
        // The amounts come back from the controller unchanged, as the list tapDone will save.
        this.transactionCategoriesMoneyArray.addAll(controller.getSplitPaymentsArray());
    }

    @Override
    public void accountsSplitPaymentTableViewControllerDidChangeSplitPayment(AccountsSplitPaymentTableViewController controller) {
        this.transactionAccountsMoneyArray.clear();
        this.transactionAccountsMoneyArray.addAll((controller.getSplitPaymentsArray()));
    }

    //==============================================================================================
    //=== Private classes
    //==============================================================================================

    //== Listeners ==========================

    private class DialogListener implements DialogInterface.OnClickListener {
        /**
         * Any button releases isPerformingTask. Only the positive button goes on to save with
         * tapDone(0).
         */
        public void onClick(DialogInterface dialog, int which) {
            isPerformingTask = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    tapDone(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recomputes the converted amount when the typed amount changes, as amount times rate. The
     * result is formatted with formatTextFieldNumber in the transaction currency.
     */
    private class AmountTextFieldTextListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String transactionAmountTextFieldValue = s.toString();
            transactionAmountTextFieldValue = NumberFormatHelper.stripNumberFormatFromString(transactionAmountTextFieldValue);
            String convertAmount = transactionConvertRateTextField.getText().toString();
            convertAmount = NumberFormatHelper.stripNumberFormatFromString(convertAmount);
            String amountStr = transactionAmountTextFieldValue;
            // Nothing is written unless both the amount and the rate parse as numbers. Blank
            // values count as 0.
            if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(convertAmount)) {
                if (transactionAmountTextFieldValue.trim().equals("")) transactionAmountTextFieldValue = "0";
                if (convertAmount.trim().equals("")) convertAmount = "0";
                double amountNumber = NumberHelper.parseDouble(transactionAmountTextFieldValue);
                double currencyRateNumber = NumberHelper.parseDouble(convertAmount);
                double exchanegdValue = amountNumber * currencyRateNumber;
                transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(exchanegdValue, getTransactionCurrencyName()));
            }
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

    /**
     * Recomputes the converted amount when the rate changes. For example, an amount of 20 and a
     * new rate of 1.1 give 22.
     */
    private class ExchangeRateTextListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String amountStr = transactionAmountTextField.getText().toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            String transactionConvertRateStr = transactionConvertRateTextField.getText().toString();
            transactionConvertRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionConvertRateStr);
            if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionConvertRateStr)) {
                if (amountStr.trim().equals("")) amountStr = "0";
                if (transactionConvertRateStr.trim().equals("")) transactionConvertRateStr = "0";
                double exchangedValue = NumberHelper.parseDouble(amountStr) * NumberHelper.parseDouble(transactionConvertRateStr);
                transactionConvertedAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(exchangedValue, getTransactionCurrencyName()));
            }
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

    /**
     * Works backwards from an edited converted amount to the rate. For example, converted 22 over
     * amount 20 gives rate 1.1, written with 6 decimals.
     */
    private class ToAmountTextListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String amountStr = s.toString();
            amountStr = NumberFormatHelper.stripNumberFormatFromString(amountStr);
            String transactionAmountRateStr = transactionAmountTextField.getText().toString();
            transactionAmountRateStr = NumberFormatHelper.stripNumberFormatFromString(transactionAmountRateStr);
            // An amount of 0 is skipped, which avoids dividing by zero and leaves the rate as it
            // was.
            if (DataValidatorHelper.isNumber(amountStr) && DataValidatorHelper.isNumber(transactionAmountRateStr) && NumberHelper.parseDouble(transactionAmountRateStr) != 0) {
                double exchangedValue = NumberHelper.parseDouble(amountStr) / NumberHelper.parseDouble(transactionAmountRateStr);
                transactionConvertRateTextField.setTextWithoudListeners(NumberFormatHelper.formatDoubleNumber(exchangedValue, 6));
            }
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

    /**
     * Keeps the step 1 amount and both split tables in step with the step 2 amount.
     */
    private class AmountStep2TextListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String amountStr = s.toString();
                double amount2 = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(amountStr));
                // An amount of 0 is ignored, and a negative amount is only highlighted. A positive
                // amount is copied to the step 1 field, and the split tables are rebuilt for it.
                if (amount2 != 0) {

                    if ((amount2 <= 0)) {
                        List<View> invalidFieldsArray = new ArrayList<View>();
                        invalidFieldsArray.add(txtAmountStep2);
                        DataValidatorHelper.highlightInvalidDataViewArray(invalidFieldsArray);
                    } else {
                        String amountBruteValue = txtAmountStep2.getText().toString();
                        transactionAmountTextField.setTextWithoudListeners(amountBruteValue);
                        setupStep2Data(amountBruteValue);
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    

}
