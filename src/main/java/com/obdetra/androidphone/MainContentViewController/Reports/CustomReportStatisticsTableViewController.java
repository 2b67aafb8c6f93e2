/*
 * Shows a single-row list that renders a custom report's statistics block: expense and income
 * averages and totals, top categories and payees, net-worth extremes and transaction counts.
 * setReport stores the report in the inherited field and calls reloadTableData, which notifies the
 * adapter so the ListView asks InnerAdapter.getView to rebuild its only cell. getView reads
 * everything from the StatisticsReportDTO held as the group object of
 * report.transactionsRootGroup. When that chain is missing, the cell keeps whatever the inflated
 * layout holds. Nothing is cached between calls, so each redraw re-reads the report from scratch.
 */
package com.obdetra.androidphone.MainContentViewController.Reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdetra.androidphone.MainContentViewController.Reports.TableView.ReportTableViewController;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView-style report view whose adapter always reports exactly one row. The whole statistics
 * layout is that row, so scrolling and redraws go through the normal adapter path rather than
 * through direct view updates.
 */
public class CustomReportStatisticsTableViewController extends ReportTableViewController {

    /**
     * Created once in commonInit and kept for the view's lifetime, so reloadTableData can call
     * notifyDataSetChanged on the same instance the list is bound to.
     */
    private InnerAdapter statisticsAdapter;

    /**
     * All three constructors defer to commonInit after the superclass setup. A new constructor
     * must do the same, or statisticsAdapter stays null and reloadTableData fails with a
     * NullPointerException.
     */
    public CustomReportStatisticsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    public CustomReportStatisticsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CustomReportStatisticsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        // With no divider, a transparent selector and a cache color hint taken from resources, the
        // single row looks like a plain panel rather than a tappable list item.
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        // The resource ids of 0 are never used to inflate anything, because getView is overridden.
        // The adapter's backing list stays empty, and getCount is overridden to supply the row
        // count instead.
        statisticsAdapter = new InnerAdapter(getContext(),0,0);
        setAdapter(statisticsAdapter);
    }

    /**
     * The inherited report field is what getView reads, so it must be assigned before
     * reloadTableData triggers the redraw. Passing null is allowed and yields an unfilled cell.
     */
    @Override
    public void setReport(CustomReport report) {
        this.report = report;
        reloadTableData();
    }

    @Override
    public void reloadTableData() {
        // Because getCount is fixed at 1, this only forces getView to run again for that one row;
        // the adapter has no data of its own to refresh.
        statisticsAdapter.notifyDataSetChanged();
    }

    /**
     * Non-static inner class, so getView can read the enclosing view's report field directly. The
     * String type parameter goes unused because the adapter holds no items.
     */
    protected class InnerAdapter extends ArrayAdapter<String> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * Inflates a fresh cell on every call and fills it from the current report, then returns
         * it. The position is always 0 here, given getCount.
         */
        @Override
        public View getView(final int position, final View row, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false lets the layout params from the XML apply
            // without adding the view to the list, which the ListView does itself.
            View cell = vi.inflate(R.layout.cell_custom_reports_statistics,parent,false);
            // Each link in report, root group and group object is checked, so a report not yet
            // computed leaves the layout's default texts in place instead of throwing.
            if (report!=null && report.transactionsRootGroup!=null && report.transactionsRootGroup.getGroupObject()!=null) {
                // The cast assumes this report type always stores a StatisticsReportDTO as its
                // root group object; any other type throws ClassCastException here.
                StatisticsReportDTO reportDTO = (StatisticsReportDTO)report.transactionsRootGroup.getGroupObject();

                TextView expensesDailyAvgAmountLabel = (TextView) cell.findViewById(R.id.expensesDailyAvgAmountLabel);
                // Amount labels use the "%s %s" pattern: the absolute formatted amount followed by
                // the currency sign. For example, if the formatter returns "12.50" and the sign is
                // "$", the label reads "12.50 $". Because the Abs formatter is used, expense
                // averages show without a minus sign.
                expensesDailyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesDailyAvarage(),reportDTO.getExpensesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getExpensesCurrencyName())));

                TextView expensesMonthlyAvgAmountLabel = (TextView) cell.findViewById(R.id.expensesMonthlyAvgAmountLabel);
                expensesMonthlyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesMonthlyAvarage(),reportDTO.getExpensesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getExpensesCurrencyName())));

                TextView expensesYearlyAvgAmountLabel = (TextView) cell.findViewById(R.id.expensesYearlyAvgAmountLabel);
                expensesYearlyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesYearlyAvarage(),reportDTO.getExpensesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getExpensesCurrencyName())));

                TextView expensesAllTimeTotalLabel = (TextView) cell.findViewById(R.id.expensesAllTimeTotalLabel);
                // The caption depends only on the period code: when getPeriod() returns 6 it shows
                // LBL_ALL_TIMES, and for any other value it shows LBL_TOTAL_FOR_PERIOD. The same
                // rule is repeated for the income caption below.
                expensesAllTimeTotalLabel.setText(reportDTO.getPeriod()==6?R.string.LBL_ALL_TIMES:R.string.LBL_TOTAL_FOR_PERIOD);

                TextView expensesAllTimeTotalAmountLabel = (TextView) cell.findViewById(R.id.expensesAllTimeTotalAmountLabel);
                expensesAllTimeTotalAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getExpensesAllTimeTotal(),reportDTO.getExpensesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getExpensesCurrencyName())));

                TextView incomesDailyAvgAmountLabel = (TextView) cell.findViewById(R.id.incomesDailyAvgAmountLabel);
                // Income figures mirror the expense block but take their currency from
                // getIncomesCurrencyName. The two blocks can therefore show different signs if the
                // report holds different currencies.
                incomesDailyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesDailyAvarage(),reportDTO.getIncomesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getIncomesCurrencyName())));

                TextView incomesMonthlyAvgAmountLabel = (TextView) cell.findViewById(R.id.incomesMonthlyAvgAmountLabel);
                incomesMonthlyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesMonthlyAvarage(),reportDTO.getIncomesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getIncomesCurrencyName())));

                TextView incomesYearlyAvgAmountLabel = (TextView) cell.findViewById(R.id.incomesYearlyAvgAmountLabel);
                incomesYearlyAvgAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesYearlyAvarage(),reportDTO.getIncomesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getIncomesCurrencyName())));

                TextView incomesAllTimeTotalLabel = (TextView) cell.findViewById(R.id.incomesAllTimeTotalLabel);
                incomesAllTimeTotalLabel.setText(reportDTO.getPeriod()==6?R.string.LBL_ALL_TIMES:R.string.LBL_TOTAL_FOR_PERIOD);

                TextView incomesAllTimeTotalAmountLabel = (TextView) cell.findViewById(R.id.incomesAllTimeTotalAmountLabel);
                incomesAllTimeTotalAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumberAbs(reportDTO.getIncomesAllTimeTotal(),reportDTO.getIncomesCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getIncomesCurrencyName())));

                //Statistics
                List<TextView> listTopExpenseCategoriesNameLabels = new ArrayList<TextView>();
                // The five name labels and the five amount labels are collected in slot order, so
                // index i in both lists refers to the same rank in the DTO arrays.
                listTopExpenseCategoriesNameLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesNameLabel1));
                listTopExpenseCategoriesNameLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesNameLabel2));
                listTopExpenseCategoriesNameLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesNameLabel3));
                listTopExpenseCategoriesNameLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesNameLabel4));
                listTopExpenseCategoriesNameLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesNameLabel5));

                List<TextView> listTopExpenseCategoriesAmountLabels = new ArrayList<TextView>();
                listTopExpenseCategoriesAmountLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesAmountLabel1));
                listTopExpenseCategoriesAmountLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesAmountLabel2));
                listTopExpenseCategoriesAmountLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesAmountLabel3));
                listTopExpenseCategoriesAmountLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesAmountLabel4));
                listTopExpenseCategoriesAmountLabels.add((TextView) cell.findViewById(R.id.topExpenseCategoriesAmountLabel5));
                {
                    int i;
                    // Always visits five slots regardless of how many categories exist. Slots past
                    // the end of the names array are filled with LBL_NA rather than left with
                    // stale layout text.
                    for(i=0;i<5;i++){
                        // Only the names array length guards the reads. The amounts and percents
                        // arrays must be at least as long, or the gets below throw
                        // IndexOutOfBoundsException. For example, with three names, slots 0–2 are
                        // filled and slots 3 and 4 show LBL_NA.
                        if(i<reportDTO.getTopExpenseCategoriesNamesArray().size()){
                            String name = reportDTO.getTopExpenseCategoriesNamesArray().get(i);
                            Number amount = reportDTO.getTopExpenseCategoriesAmountsArray().get(i);
                            Number percent = reportDTO.getTopExpenseCategoriesPercentsArray().get(i);

                            listTopExpenseCategoriesNameLabels.get(i).setText(name);
                            // Uses the "%s %s/%s%%" pattern: amount, currency sign, slash, then
                            // the percent with a literal % sign. For example, with an amount
                            // string "120.00", sign "$" and percent string "35.00", the label
                            // reads "120.00 $/35.00%". The percent goes through the same currency
                            // formatter as the amount.
                            listTopExpenseCategoriesAmountLabels.get(i).setText(String.format("%s %s/%s%%",
                                    NumberFormatHelper.stringFromCurrencyNumberAbs(amount,reportDTO.getTopExpenseCategoriesCurrencyName()),
                                    ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getTopExpenseCategoriesCurrencyName()),
                                    NumberFormatHelper.stringFromCurrencyNumberAbs(percent,reportDTO.getTopExpenseCategoriesCurrencyName())));
                        } else {
                            // Both the name and the amount get the not-available text, so an empty
                            // slot never shows a name without an amount or the reverse.
                            listTopExpenseCategoriesNameLabels.get(i).setText(R.string.LBL_NA);
                            listTopExpenseCategoriesAmountLabels.get(i).setText(R.string.LBL_NA);
                        }
                    }
                }

                List<TextView> listTopExpensePayeesNameLabels = new ArrayList<TextView>();
                listTopExpensePayeesNameLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesNameLabel1));
                listTopExpensePayeesNameLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesNameLabel2));
                listTopExpensePayeesNameLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesNameLabel3));
                listTopExpensePayeesNameLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesNameLabel4));
                listTopExpensePayeesNameLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesNameLabel5));

                List<TextView> listTopExpensePayeesAmountLabels = new ArrayList<TextView>();
                listTopExpensePayeesAmountLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesAmountLabel1));
                listTopExpensePayeesAmountLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesAmountLabel2));
                listTopExpensePayeesAmountLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesAmountLabel3));
                listTopExpensePayeesAmountLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesAmountLabel4));
                listTopExpensePayeesAmountLabels.add((TextView) cell.findViewById(R.id.topExpensePayeesAmountLabel5));
                {

                    int i;
                    // Same five-slot fill as the categories loop, driven by the payees names array
                    // length. The payees amounts and percents arrays carry the same length
                    // requirement.
                    for(i=0;i<5;i++){
                        if(i<reportDTO.getTopExpensePayeesNamesArray().size()){
                            String name = reportDTO.getTopExpensePayeesNamesArray().get(i);
                            Number amount = reportDTO.getTopExpensePayeesAmountsArray().get(i);
                            Number percent = reportDTO.getTopExpensePayeesPercentsArray().get(i);

                            listTopExpensePayeesNameLabels.get(i).setText(name);
                            listTopExpensePayeesAmountLabels.get(i).setText(String.format("%s %s/%s%%",
                                    NumberFormatHelper.stringFromCurrencyNumberAbs(amount,reportDTO.getTopExpensePayeesCurrencyName()),
                                    ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getTopExpensePayeesCurrencyName()),
                                    NumberFormatHelper.stringFromCurrencyNumberAbs(percent,reportDTO.getTopExpensePayeesCurrencyName())));
                        } else {
                            listTopExpensePayeesNameLabels.get(i).setText(R.string.LBL_NA);
                            listTopExpensePayeesAmountLabels.get(i).setText(R.string.LBL_NA);
                        }
                    }
                }

                TextView topIncomeCategoriesNameLabel1 = (TextView) cell.findViewById(R.id.topIncomeCategoriesNameLabel1);
                TextView topIncomeCategoriesAmountLabel1 = (TextView) cell.findViewById(R.id.topIncomeCategoriesAmountLabel1);
                {
                    // Only the single top income category is displayed, so just index 0 is read.
                    // The size check alone decides between real data and LBL_NA, and the amounts
                    // and percents arrays need at least one entry whenever names has one.
                    if(reportDTO.getTopIncomeCategoriesNamesArray().size()>0){
                        String name = reportDTO.getTopIncomeCategoriesNamesArray().get(0);
                        Number amount = reportDTO.getTopIncomeCategoriesAmountsArray().get(0);
                        Number percent = reportDTO.getTopIncomeCategoriesPercentsArray().get(0);

                        topIncomeCategoriesNameLabel1.setText(name);
                        topIncomeCategoriesAmountLabel1.setText(String.format("%s %s/%s%%",
                                NumberFormatHelper.stringFromCurrencyNumberAbs(amount,reportDTO.getTopIncomeCategoriesCurrencyName()),
                                ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getTopIncomeCategoriesCurrencyName()),
                                NumberFormatHelper.stringFromCurrencyNumberAbs(percent,reportDTO.getTopIncomeCategoriesCurrencyName())));
                    } else {
                        topIncomeCategoriesNameLabel1.setText(R.string.LBL_NA);
                        topIncomeCategoriesAmountLabel1.setText(R.string.LBL_NA);
                    }
                }

                TextView topIncomePayeesNameLabel1 = (TextView) cell.findViewById(R.id.topIncomePayeesNameLabel1);
                TextView topIncomePayeesAmountLabel1 = (TextView) cell.findViewById(R.id.topIncomePayeesAmountLabel1);
                {
                    // Mirrors the top income category block for the first income payee, using the
                    // Payee-named getters and currency.
                    if(reportDTO.getTopIncomePayeeNamesArray().size()>0){
                        String name = reportDTO.getTopIncomePayeeNamesArray().get(0);
                        Number amount = reportDTO.getTopIncomePayeeAmountsArray().get(0);
                        Number percent = reportDTO.getTopIncomePayeePercentsArray().get(0);

                        topIncomePayeesNameLabel1.setText(name);
                        topIncomePayeesAmountLabel1.setText(String.format("%s %s/%s%%",
                                NumberFormatHelper.stringFromCurrencyNumberAbs(amount,reportDTO.getTopIncomePayeeCurrencyName()),
                                ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getTopIncomePayeeCurrencyName()),
                                NumberFormatHelper.stringFromCurrencyNumberAbs(percent,reportDTO.getTopIncomePayeeCurrencyName())));
                    } else {
                        topIncomePayeesNameLabel1.setText(R.string.LBL_NA);
                        topIncomePayeesAmountLabel1.setText(R.string.LBL_NA);
                    }
                }

                //Account Balances
                TextView currentNetworthDateLabel = (TextView) cell.findViewById(R.id.currentNetworthDateLabel);
                // Unlike the highest and lowest dates below, the current net-worth date is passed
                // to DateHelper without a null check.
                currentNetworthDateLabel.setText(DateHelper.stringDateValue(reportDTO.getCurrentNetWorthDate()));

                TextView currentNetworthAmountLabel = (TextView) cell.findViewById(R.id.currentNetworthAmountLabel);
                // Net-worth amounts use stringFromCurrencyNumber rather than the Abs variant, so a
                // negative net worth keeps its sign. All three net-worth rows share
                // getNetWorthCurrencyName.
                currentNetworthAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getCurrentNetWorthAmount(),reportDTO.getNetWorthCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getNetWorthCurrencyName())));

                TextView highestNetworthDateLabel = (TextView) cell.findViewById(R.id.highestNetworthDateLabel);
                // A missing highest net-worth date blanks the label instead of leaving the
                // layout's placeholder text; the amount is still written next to it.
                if(reportDTO.getHigestNetWorthDate()!=null){
                    highestNetworthDateLabel.setText(DateHelper.stringDateValue(reportDTO.getHigestNetWorthDate()));
                } else {
                    highestNetworthDateLabel.setText("");
                }
                TextView highestNetworthAmountLabel = (TextView) cell.findViewById(R.id.highestNetworthAmountLabel);
                highestNetworthAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getHigestNetWorthAmount(),reportDTO.getNetWorthCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getNetWorthCurrencyName())));

                TextView lowestNetworthDateLabel = (TextView) cell.findViewById(R.id.lowestNetworthDateLabel);
                // Same blank-on-null handling as the highest net-worth date.
                if(reportDTO.getLowestNetWorthDate()!=null){
                    lowestNetworthDateLabel.setText(DateHelper.stringDateValue(reportDTO.getLowestNetWorthDate()));
                } else {
                    lowestNetworthDateLabel.setText("");
                }
                TextView lowestNetworthAmountLabel = (TextView) cell.findViewById(R.id.lowestNetworthAmountLabel);
                lowestNetworthAmountLabel.setText(String.format("%s %s",
                        NumberFormatHelper.stringFromCurrencyNumber(reportDTO.getLowestNetWorthAmount(),reportDTO.getNetWorthCurrencyName()),
                        ObdeTraManager.sharedManager().getSignFromCurrencyCode(reportDTO.getNetWorthCurrencyName())));

                //Transactions Count
                TextView transactionsCountExpensesAmountLabel = (TextView) cell.findViewById(R.id.transactionsCountExpensesAmountLabel);
                // Counts are written as plain integers with no currency or locale grouping. For
                // example, 1500 shows as "1500".
                transactionsCountExpensesAmountLabel.setText(Integer.toString(reportDTO.getTotalExpenseTransactionsCount()));

                TextView transactionsCountIncomesAmountLabel = (TextView) cell.findViewById(R.id.transactionsCountIncomesAmountLabel);
                transactionsCountIncomesAmountLabel.setText(Integer.toString(reportDTO.getTotalIncomeTransactionsCount()));

                TextView transactionsCountReconcileAmountLabel = (TextView) cell.findViewById(R.id.transactionsCountReconcileAmountLabel);
                transactionsCountReconcileAmountLabel.setText(Integer.toString(reportDTO.getTotalReconcileTransactionsCount()));

                TextView transactionsCountTransferAmountLabel = (TextView) cell.findViewById(R.id.transactionsCountTransferAmountLabel);
                transactionsCountTransferAmountLabel.setText(Integer.toString(reportDTO.getTotalTransferTransactionsCount()));

                TextView transactionsCountRefundAmountLabel = (TextView) cell.findViewById(R.id.transactionsCountRefundAmountLabel);
                transactionsCountRefundAmountLabel.setText(Integer.toString(reportDTO.getTotalRefundTransactionsCount()));
            }

            // Returned whether or not it was filled, so the list always has a view for its one
            // row.
            return cell;
        }
    }
}
