/*
 * Collects the inputs for a money-by-category report and asks the shared manager to build it. The
 * inputs are expense or income type, accounts, categories and period. onCreate binds the views and
 * splits the manager's categories into expense (type 1) and income (type 2) leaf lists. It then
 * selects expense and all of the user's accounts as defaults. Taps open the account and category
 * pickers, whose results come back through onActivityResult and relabel the buttons.
 * validateBudgetInfo flags incomplete inputs, and doneAfterDelay passes the chosen values to the
 * manager's report factory.
 */
package com.obdetra.androidphone.CreateEdit.Reports.Forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Reports.CreateReportController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck.CheckAccountsActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public class CreateCategoriesMoneyReportActivity extends CreateReportController implements View.OnClickListener {
    private ArrayList<Account> accountsArray = new ArrayList<Account>();
    private Button accountButton;
    private Button accountButtonWithPlusSign;
    private Button categoriesTypesExpenseLabel;
    private Button categoriesTypesIncomeLabel;
    private ImageView imgType1;
    private ImageView imgType2;
    private Button categoriesButton;
    private Button categoriesButtonWithPlusSign;
    /**
     * Current category selection, sent to the picker and to the report. After
     * setReportCategoriesType runs, it refers to the same list object as the expense or income
     * list, so any write to it also changes that per-type list.
     */
    private List<Category> categoriesArray = new ArrayList<Category>();
    /**
     * Leaf expense categories, filled once in onCreate: those that are not deleted and have no
     * undeleted child categories.
     */
    private List<Category> categoriesExpenseArray = new ArrayList<Category>();
    private List<Category> categoriesIncomeArray = new ArrayList<Category>();
    /**
     * 1 for expense, 2 for income. It is sent to the picker as its type mask and is the type
     * setCategoriesArray counts leaves for.
     */
    private int reportCategoriesType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Categories Money Report";
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_create_report_categories_money_activity);
        contentScrollView = (ScrollView) findViewById(R.id.contentScrollView);
        OnSwipeTouchListener.setSwipeToGoBackGesture(contentScrollView, this);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText(String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_EXPENSE_CATEGORIES)));
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        accountButton = (Button) findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);

        accountButtonWithPlusSign = (Button) findViewById(R.id.accountButtonWithPlusSign);
        accountButtonWithPlusSign.setOnClickListener(this);

        categoriesTypesExpenseLabel = (Button) findViewById(R.id.categoriesTypesExpenseLabel);
        categoriesTypesExpenseLabel.setOnClickListener(this);

        categoriesTypesIncomeLabel = (Button) findViewById(R.id.categoriesTypesIncomeLabel);
        categoriesTypesIncomeLabel.setOnClickListener(this);

        imgType1 = (ImageView) findViewById(R.id.imgType1);
        imgType2 = (ImageView) findViewById(R.id.imgType2);

        categoriesButton = (Button) findViewById(R.id.categoriesButton);
        categoriesButton.setOnClickListener(this);

        categoriesButtonWithPlusSign = (Button) findViewById(R.id.categoriesButtonWithPlusSign);
        categoriesButtonWithPlusSign.setOnClickListener(this);

        // Keeps only categories with no undeleted children that are not deleted themselves, so the
        // default selection for each type holds only leaf categories.
        List<Category> cats = ObdeTraManager.sharedManager().getAllCategoriesWithType(1);
        for (Category cat : cats) {
            boolean hasChild = cat.hasNotDeletedChildCategories();
            boolean isDeleted = cat.getDeleted();

            if (!hasChild && !isDeleted) {
                categoriesExpenseArray.add(cat);
            }
        }

        cats = ObdeTraManager.sharedManager().getAllCategoriesWithType(2);
        for (Category cat : cats) {
            boolean hasChild = cat.hasNotDeletedChildCategories();
            boolean isDeleted = cat.getDeleted();

            if (!hasChild && !isDeleted) {
                categoriesIncomeArray.add(cat);
            }
        }

        // Expense is the initial type; setIsExpense below repeats this through
        // setReportCategoriesType and also updates the title, marks and categories button.
        categoriesArray.clear();
        categoriesArray.addAll(categoriesExpenseArray);
        reportCategoriesType = 1;

        periodButton = (Button) findViewById(R.id.periodButton);
        periodButton.setOnClickListener(this);

        periodButtonWithPlusSign = (Button) findViewById(R.id.periodButtonWithPlusSign);
        periodButtonWithPlusSign.setOnClickListener(this);

        customPeriodFrameView = (RelativeLayout) findViewById(R.id.customPeriodFrameView);

        fromDateButton = (Button) findViewById(R.id.fromDateButton);
        fromDateButton.setOnClickListener(this);

        fromDateButtonWithPlusSign = (Button) findViewById(R.id.fromDateButtonWithPlusSign);
        fromDateButtonWithPlusSign.setOnClickListener(this);

        toDateButton = (Button) findViewById(R.id.toDateButton);
        toDateButton.setOnClickListener(this);

        toDateButtonWithPlusSign = (Button) findViewById(R.id.toDateButtonWithPlusSign);
        toDateButtonWithPlusSign.setOnClickListener(this);

        // Runs only after lblTitle, imgType1, imgType2 and categoriesButton are bound, because
        // setIsExpense updates them; setPeriod likewise follows the binding of the period and date
        // views.
        setIsExpense(true);
        setPeriod(2);

        // By default every account of the current user is selected, gathered into a new ArrayList
        // to match the parameter type of setAccountsArray.
        ArrayList<Account> accounts = new ArrayList<Account>();
        accounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
        setAccountsArray(accounts);
    }

    @Override
    public void onClick(View v) {
        // Each plain button and its plus-sign twin lead to the same action.
        if (v == periodButton || v == periodButtonWithPlusSign) {
            tapPeriod();
        } else if (v == fromDateButton || v == fromDateButtonWithPlusSign) {
            tapFromDate();
        } else if (v == toDateButton || v == toDateButtonWithPlusSign) {
            tapToDate();
        } else if (v == accountButton || v == accountButtonWithPlusSign) {
            tapAccount();
        } else if (v == categoriesTypesExpenseLabel) {
            tapExpenses();
        } else if (v == categoriesTypesIncomeLabel) {
            tapIncomes();
        } else if (v == categoriesButton || v == categoriesButtonWithPlusSign) {
            tapCategories();
        } else if (v == btnDone) {
            tapDone();
        }
    }

    private void tapAccount() {
        Intent intent = new Intent(CreateCategoriesMoneyReportActivity.this, CheckAccountsActivity.class);
        intent.putExtra("showSelectAllButton", true);
        intent.putExtra("checkedAccountsArray", accountsArray);
        intent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
        // The result comes back through onActivityResult. Codes not matched there go to the base
        // class.
        startActivityForResult(intent, Constants.ACTIVITY_RESULT_CHECK_ACCOUNT);
    }

    private void tapExpenses() {
        setIsExpense(true);
    }

    private void tapIncomes() {
        setIsExpense(false);
    }

    /**
     * Shows exactly one of the two marks: imgType1 for expense, imgType2 for income.
     */
    private void setIsExpense(boolean expense) {
        setReportCategoriesType(expense ? 1 : 2);
        imgType1.setVisibility(View.INVISIBLE);
        imgType2.setVisibility(View.INVISIBLE);
        if (expense) {
            imgType1.setVisibility(View.VISIBLE);
        } else {
            imgType2.setVisibility(View.VISIBLE);
        }
    }

    private void tapCategories() {
        // Stops a second picker launch from repeated taps; onActivityResult clears the flag when
        // the category request returns, whatever its result code.
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        Intent i = new Intent(CreateCategoriesMoneyReportActivity.this, SelectCategoriesFlatActivity.class);

        i.putExtra("multiselect", true);
        i.putExtra("showSelectAllButton", true);
        i.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));
        i.putExtra("categoryTypeMask", reportCategoriesType);

        // Copied into an ArrayList because categoriesArray is typed as List, and the extra needs a
        // Serializable type.
        ArrayList<Category> categoriesToBeChecked = new ArrayList<Category>();
        categoriesToBeChecked.addAll(categoriesArray);
        i.putExtra("checkCategories", categoriesToBeChecked);

        // When the button reads All, the picker is asked to start with every category checked.
        if (categoriesButton.getText().toString().equals(getResources().getString(R.string.LBL_ALL))) {
            i.putExtra("selectAllCategories", true);
        }

        startActivityForResult(i, Constants.ACTIVITY_RESULT_SELECT_CATEGORIES_FLAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches read data only on RESULT_OK, so a cancelled picker leaves the current
        // selection unchanged.
        if (requestCode == Constants.ACTIVITY_RESULT_CHECK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("checkedAccountsArray")) {
                    ArrayList<Account> accounts = (ArrayList<Account>) data.getSerializableExtra("checkedAccountsArray");
                    setAccountsArray(accounts);
                }
            }
        } else if (requestCode == Constants.ACTIVITY_RESULT_SELECT_CATEGORIES_FLAT) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("checkedCategoriesArray")) {
                    ArrayList<Category> categories = (ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray");
                    setCategoriesArray(categories);
                }
            }
            // Cleared outside the RESULT_OK check so that a cancelled category picker still
            // unlocks tapCategories.
            isPerformingTask = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setAccountsArray(ArrayList<Account> _accountsArray) {
        accountsArray.clear();
        accountsArray.addAll(_accountsArray);
        accountButton.setText(StringsHelper.buttonExTitleFromAccountsArray(accountsArray));

        if (accountButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
            accountButton.setTextColor(getResources().getColor(R.color.color_grey130));
        } else {
            accountButton.setTextColor(getResources().getColor(R.color.color_grey85));
        }
    }

    /**
     * Switches between expense (1) and income (2). It updates the title, points categoriesArray at
     * that type's leaf list and reselects it in full. The type must be stored before
     * setCategoriesArray runs, because that method counts the leaves of reportCategoriesType to
     * decide whether to show All. Any other value only sets the income title and leaves the
     * selection as it was.
     */
    private void setReportCategoriesType(int catType) {
        reportCategoriesType = catType;
        lblTitle.setText(reportCategoriesType == 1 ? String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_EXPENSE_CATEGORIES)) : String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_INCOME_CATEGORIES)));

        reportCategoriesType = catType;

        if (catType == 1) {
            categoriesArray = categoriesExpenseArray;
            // setCategoriesArray receives the very list that categoriesArray now refers to; its
            // temporary copy keeps the contents from being lost when categoriesArray is cleared.
            setCategoriesArray(categoriesExpenseArray);
        } else if (catType == 2) {
            categoriesArray = categoriesIncomeArray;
            setCategoriesArray(categoriesIncomeArray);
        }

        lblTitle.setText(reportCategoriesType == 1 ? String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_EXPENSE_CATEGORIES)) : String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(R.string.LBL_REPORT_INCOME_CATEGORIES)));
    }

    /**
     * Replaces the selection and relabels the categories button. The input is copied first because
     * it may be the same object as categoriesArray. The label is All when the number selected
     * equals the number of categories of the current type with no undeleted subcategories. For
     * example, 6 such leaves with 6 selected gives All, while 4 selected gives the helper's title.
     * Only counts are compared, not which categories. On null, only the color is refreshed.
     */
    private void setCategoriesArray(List<Category> _categoriesArray) {
        if (_categoriesArray != null) {
            List<Category> cats = new ArrayList<Category>();
            cats.addAll(_categoriesArray);
            categoriesArray.clear();
            categoriesArray.addAll(cats);

            List<Category> allCategories = ObdeTraManager.sharedManager().getAllCategoriesWithType(reportCategoriesType, false);
            int leafsCategoriesCount = 0;
            for (Category cat : allCategories) {
                if (cat.undeletedSubcategries().size() == 0) {
                    leafsCategoriesCount += 1;
                }
            }

            boolean isAllCategories = false;
            if (leafsCategoriesCount == categoriesArray.size()) {
                isAllCategories = true;
            }

            String s = isAllCategories ? getResources().getString(R.string.LBL_ALL) : StringsHelper.buttonExTitleFromCategoriesArray(categoriesArray);
            categoriesButton.setText(s);
        }

        // Grey130 marks an empty selection shown as None; any other label uses grey85.
        if (categoriesButton.getText().toString().equals(getResources().getString(R.string.BTN_NONE))) {
            categoriesButton.setTextColor(getResources().getColor(R.color.color_grey130));
        } else {
            categoriesButton.setTextColor(getResources().getColor(R.color.color_grey85));
        }
    }

    /**
     * Returns the views whose input is missing or inconsistent; an empty list means the form is
     * complete. When period is 7, both dates are required and from must be strictly earlier than
     * to, so equal dates flag both buttons.
     */
    @Override
    protected List<View> validateBudgetInfo() {
        List<View> invalidViews = new ArrayList<View>();

        if (accountsArray.size() <= 0) {
            invalidViews.add(accountButton);
        }

        if (categoriesArray.size() <= 0) {
            invalidViews.add(categoriesButton);
        }

        if (period == 7) {
            if (reportFromDate == null) {
                invalidViews.add(fromDateButton);
            }
            if (reportToDate == null) {
                invalidViews.add(toDateButton);
            }

            if (reportFromDate != null && reportToDate != null) {
                if (!DateHelper.isDateEarlierThanDate(reportFromDate, reportToDate)) {
                    if (!invalidViews.contains(toDateButton))
                        invalidViews.add(toDateButton);
                    if (!invalidViews.contains(fromDateButton))
                        invalidViews.add(fromDateButton);

                    // The alert is shown here, during validation, in addition to flagging the
                    // buttons.
                    new AlertDialog.Builder(this).setMessage(R.string.ALERT_FROM_MUST_BE_EARLIER_THAN_TO).setPositiveButton(R.string.BTN_OK, null).show();
                }
            }
        }

        return invalidViews;
    }

    @Override
    protected void doneAfterDelay() {
        User user = ObdeTraManager.sharedManager().getUser();
        // The type goes in as a boolean that is true for expense (type 1); the from and to dates
        // are passed whatever the period.
        CustomReport report = ObdeTraManager.sharedManager().createCompareCategoriesReportForUser(user, reportCategoriesType == 1, accountsArray, categoriesArray, period, reportFromDate, reportToDate);
        populateCreatedReport(report);
    }
}
