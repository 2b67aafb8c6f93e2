/*
 * Turns a report into CSV bytes in one of two layouts. For ordinary reports, exportCustomReport
 * writes the header through exportTransactionsHeader, which also fills the two title lists. It
 * then walks the table objects, passing each TransactionDTO to exportTransactionDTO and each
 * TransactionsGroup to exportTransactionsGroup. Both of those read the title lists to pad their
 * rows with empty cells, so group cells and transaction cells line up under their titles. For the
 * statistics report it instead builds a fixed sequence of labeled sections from a
 * StatisticsReportDTO. Every record passes through csvSeparatedStringWithFields and
 * csvEntryEncode, and all text is encoded as UTF-8 after a byte order mark and a separator hint
 * line.
 */
package com.obdetra.libmoneywiz.Export;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Overrides the MIME type, the file extension and exportCustomReport of ReportExporter. The two
 * title lists are per-export state held on the instance. exportTransactionsHeader replaces both
 * lists, so starting a second transaction export on the same instance changes the columns the
 * first one pads to.
 */
public class ReportExporterCSV extends ReportExporter
{
    //CSV Settings
    static private final String CSV_ENCODING = "UTF-8";
    /**
     * Single ASCII hyphen-minus that replaceNoneStandartMinus writes in place of each listed dash
     * form, so amounts in the file carry a plain sign character.
     */
    static private final String CSV_MINUS = "-";
    /**
     * Used both between fields and as one of the quoting checks in csvEntryEncode. The "sep=,"
     * hint lines are literal strings, so changing this constant leaves them naming a comma.
     */
    static private final String CSV_SEPARATOR = ",";

    //Report specific
    private ArrayList<String>        headerGroupsTitlesArray;
    /**
     * Transaction column titles, filled by exportTransactionsHeader; its size decides how many
     * empty cells exportTransactionsGroup appends. headerGroupsTitlesArray above plays the same
     * role for the group part, and exportTransactionDTO adds one empty cell per entry of it. Both
     * lists must therefore be built before any row is written.
     */
    private ArrayList<String>        headerTransactionsTitlesArray;


    //String that used for reports
    @Override
    public String exportMimeType()
    {
        return "text/csv";
    }

    //Export file ext
    @Override
    public String exportFileExt()
    {
        return "csv";
    }

    //Convert date to string
    private String dateToString(Date aDate)
    {
        // The pattern gives a two-digit day, a two-digit month and a four-digit year separated by
        // slashes. The time of day is dropped here; transaction rows export it separately through
        // DateHelper.stringTimeValue.
        return DateHelper.dateToString(aDate, "dd/MM/yyyy");
    }

    //Replace not standart minus characters (just made minus default) ..some char codes could be unsepported)
    private String replaceNoneStandartMinus(String minusStr)
    {
        // A null input returns null right away, before the loop below could call replace on it.
        String retStr = null;
        if (minusStr==null)
            return retStr;

        // Unicode dash and minus code points to normalize. Each entry is replaced in turn over the
        // whole string, so the order of the list does not change the result.
        List<String> chMinusToReplace = new ArrayList<String>();
        chMinusToReplace.add("\u2043");
        chMinusToReplace.add("\u2212");
        chMinusToReplace.add("\u207b");
        chMinusToReplace.add("\u208b");
        chMinusToReplace.add("-");
        chMinusToReplace.add("\u058a");
        chMinusToReplace.add("\u05be");
        chMinusToReplace.add("\u2010");
        chMinusToReplace.add("\u2011");
        chMinusToReplace.add("\u2012");
        chMinusToReplace.add("\u2013");
        chMinusToReplace.add("\u2014");
        chMinusToReplace.add("\u2015");
        chMinusToReplace.add("\u2014");
        chMinusToReplace.add("\ufe63");
        chMinusToReplace.add("\uff0d");

        // For example, "−12.50" written with U+2212 comes out as "-12.50". Characters not in the
        // list pass through untouched, including digits, grouping separators and currency symbols.
        retStr = minusStr;
        for (String ch : chMinusToReplace)
        {
            retStr = retStr.replace(ch, CSV_MINUS);
        }

        return retStr;
    }

    //Encode entry (every entry is quoted)
    private String csvEntryEncode(String str)
    {
        // str must be non-null, because indexOf is called on it at once; callers pass toString
        // results and formatted strings.
        String encodedStr = str;

        // needQuotes starts as true and is only ever OR-ed afterwards, so the quote, separator,
        // newline and empty-string checks below never change the outcome: each value ends up
        // inside quotes.
        boolean needQuotes = true;
        needQuotes |= (encodedStr.indexOf("\"") > -1);
        // Embedded double quotes are doubled, the usual CSV escape. For example, 12" screen
        // becomes 12"" screen, and after wrapping the cell reads "12"" screen". A reader then
        // turns each doubled quote back into one quote.
        encodedStr = encodedStr.replace("\"", "\"\"");
        int separatorRange = encodedStr.indexOf(CSV_SEPARATOR);
        needQuotes |= (separatorRange > -1);
        int newLineRange = encodedStr.indexOf("\n");
        needQuotes |= (newLineRange > -1);
        needQuotes |= (encodedStr.length() == 0);

        // The wrapping makes separators and newlines inside a value part of the cell rather than
        // cell or row breaks. For example, a,b is written as "a,b", and an empty string becomes
        // two quote characters, which still marks an empty cell.
        if (needQuotes)
        {
            encodedStr = "\"" + encodedStr + "\"";
        }

        return encodedStr;
    }

    //String with fields
    private String csvSeparatedStringWithFields (List<String> fieldsArray)
    {
        // Builds one CSV record: the fields are encoded and joined by CSV_SEPARATOR, and a single
        // newline ends the record.
        StringBuilder str = new StringBuilder();

        // A null list yields an empty string with no newline, so nothing at all is appended to the
        // output. An empty list yields just "\n", which is a blank line.
        if (fieldsArray!=null)
        {
            String objectStr;
            if (fieldsArray.size() > 0)
            {
                // The first field is written without a leading separator, and the loop below
                // starts at index 1 and puts a separator before each later field, so n fields give
                // n-1 separators. For example, [Food, 12.50] gives "Food","12.50" followed by the
                // newline. Each element must be non-null, since toString is called on it.
                Object object = fieldsArray.get(0);
                objectStr = object.toString();
                str.append(csvEntryEncode(objectStr));
            }
            for (int i = 1; i < fieldsArray.size(); i++)
            {
                Object object = fieldsArray.get(i);
                objectStr = object.toString();
                str.append(CSV_SEPARATOR+csvEntryEncode(objectStr));
            }

            str.append("\n");
        }

        return str.toString();
    }

    //Export transactions header
    public void exportTransactionsHeader(ByteArrayBuffer data, CustomReport report, boolean showRunningBalance)
    {
        // Rebuilt on every call, so titles from a previous export never carry over. The group
        // columns depend on the report's main data type and, for some types, on its chart type.
        // Types not handled by the switch leave this list empty. exportTransactionsGroup then
        // writes nothing, and exportTransactionDTO adds no leading empty cells.
        headerGroupsTitlesArray = new ArrayList<String>();
        switch (report.getMainDataType())
        {
            case 1:
                // Type 1 gets two group columns only when the root group has at least one subgroup
                // and the chart type is not 2; otherwise the list stays empty.
                if (report.transactionsRootGroup.getSubGroupesArray()!=null && report.transactionsRootGroup.getSubGroupesArray().size()>0 )
                {
                    if (report.getChartType().intValue() != 2)
                    {
                        headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
                        headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT4));
                    }
                }
                break;
            case 2:
                // Type 2 gets three group columns, the last headed "%", and also gets none when
                // the chart type is 2.
                if (report.getChartType().intValue() != 2)
                {
                    headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
                    headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_USED));
                    headerGroupsTitlesArray.add("%");
                }
                break;
            case 4:
            // Types 4 and 8 share a name, total and percent layout, as do 16 and 32 with a
            // payee-name title. These cases do not look at the chart type.
            case 8:
                headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CATEGORY_NAME));
                headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL));
                headerGroupsTitlesArray.add("%");
                break;
            case 16:
            case 32:
                headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_PAYEE_NAME));
                headerGroupsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL));
                headerGroupsTitlesArray.add("%");
                break;
            default:
                break;
        }

        // Ten transaction titles are always added, in the same order in which exportTransactionDTO
        // adds its values. Reordering one without the other puts data under the wrong titles.
        headerTransactionsTitlesArray = new ArrayList<String>();
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_RECONCILE_LBL1));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_DESCRIPTION));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_PAYEE));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_INCOME_LBL5));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_DATE));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_TIME));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_SORT_TYPE4));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CURRENCY));
        headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_CHECKBOOK_NUMBER));
        // The balance column is optional. exportCustomReport passes the same flag to
        // exportTransactionDTO, so the header and the rows agree on the column count.
        if (showRunningBalance)
        {
            headerTransactionsTitlesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE));
        }

        // Group titles come first and transaction titles after them. For example, types 4 and 8
        // with the running balance on give 3 + 11 = 14 header cells.
        List<String> auxHeader = new ArrayList<String>();
        auxHeader.addAll(headerGroupsTitlesArray);
        auxHeader.addAll(headerTransactionsTitlesArray);

        String headerLine = csvSeparatedStringWithFields(auxHeader);

        //Ms Excel need to know that file is UTF8, but dont understand &#xFEFF; symbol -> lets just write this 3 bytes in HEX to enable UTF8
        char [] BOM = {'\u00ef', '\u00bb', '\u00bf'};
        // All three writes share one try block. If encoding fails, the remaining writes of this
        // block are skipped and the failure is only logged; bytes appended before it stay in data.
        try
        {
            // ByteArrayBuffer.append(char[]) stores each char as one byte, so these three chars
            // become the three bytes of the UTF-8 byte order mark. They must be the very first
            // bytes of the file.
            data.append(BOM, 0, 3);
            // A "sep=," line names the separator for spreadsheet programs that read such a hint.
            // It comes before the header, so the column titles are the file's second line.
            data.append("sep=,\n".getBytes(CSV_ENCODING),0, "sep=,\n".getBytes(CSV_ENCODING).length);
            data.append(headerLine.getBytes(CSV_ENCODING), 0, headerLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }
    }

    //Export transactions group
    public void exportTransactionsGroup(TransactionsGroup group, CustomReport report, ByteArrayBuffer data)
    {
        // Group rows are written only when the header produced group columns. If the list is empty
        // or was never built, the group is skipped; the transactions in aTableObjectsArray are
        // still exported by their own calls.
        if (headerGroupsTitlesArray != null && headerGroupsTitlesArray.size()>0)
        {
            // Here the minus setting comes from the report's user, while exportTransactionDTO
            // reads it from the shared manager's user.
            boolean showMinus = report.getUser().getAppSettings().getShowMinusSignForNegative();
            String valueStr;

            List<String> valuesToExport = new ArrayList<String>();
            valuesToExport.add(group.getGroupName());

            // Parameter 0 is exported as the group's main value. Its text is normalized only when
            // the group reports it as numeric, so non-numeric values keep their dashes.
            valueStr = group.stringFromParamNum(0, showMinus);
            if (group.isNumberParam(0))
            {
                valueStr = replaceNoneStandartMinus(valueStr);
            }
            valuesToExport.add(valueStr);


            // The percent column is located by name in the group's value-name list instead of by a
            // fixed position. If the name sits at index 2, parameter 2 is exported; if it is
            // absent, the row has only two group cells.
            int idx = group.getGroupValuesNamesArray().indexOf("AMOUNT_PERCENTS");
            if (idx!=-1)
            {
                valueStr = group.stringFromParamNum(idx, showMinus);
                if (group.isNumberParam(idx))
                {
                    valueStr = replaceNoneStandartMinus(valueStr);
                }
                valuesToExport.add(valueStr);
            }

            // One empty cell per transaction title fills the transaction part of the row. For
            // example, 11 transaction titles add 11 empty cells after the group values.
            for (int i = 0; i < headerTransactionsTitlesArray.size(); i++)
            {
                valuesToExport.add("");
            }

            String groupLine = csvSeparatedStringWithFields(valuesToExport);

            try
            {
                // If encoding or appending fails, the row is dropped and the error is logged; the
                // export continues with the next object.
                data.append(groupLine.getBytes(CSV_ENCODING), 0, groupLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsGroup", exc);
            }
        }

    }

    /**
     * Returns the finished CSV bytes and never throws for encoding failures, since each row's
     * failure is logged where it occurs. chartView is not read by either path.
     */
    @Override
    public byte[] exportCustomReport(CustomReport report, Object chartView, List<Object> aTableObjectsArray)
    {
        // The buffer starts with a capacity of 1000 bytes and grows as rows are appended.
        ByteArrayBuffer data = new ByteArrayBuffer(1000);

        // Report type 9 is the statistics report
        if (report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)
        {
            // Read once, so the header and every transaction row use the same value for the
            // balance column.
            boolean showRunnningBalance = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowRunningBalance();

            // Must run before the loop, because it builds the title lists that both row writers
            // read. exportTransactionDTO calls size() on the group list without a null check.
            exportTransactionsHeader(data, report, showRunnningBalance);

            // Rows follow the order of aTableObjectsArray, which must be non-null, so group rows
            // and transaction rows interleave as they appear in it. Objects of any other type are
            // skipped without output.
            for (Object item : aTableObjectsArray)
            {
                if (item instanceof TransactionDTO)
                {
                    // Each transaction is formatted in its own account's currency, taken from the
                    // DTO.
                    exportTransactionDTO ((TransactionDTO)item, showRunnningBalance, ((TransactionDTO)item).getAccountCurrencyName(), data);
                }
                else if (item instanceof TransactionsGroup)
                {
                    TransactionsGroup group = (TransactionsGroup)item;
                    exportTransactionsGroup(group, report, data);
                }

            }

            return data.toByteArray();
        }
        else
        {
            // The statistics path ignores the table objects. Its data is the root group's object,
            // which must be a StatisticsReportDTO or the cast throws ClassCastException.
            StatisticsReportDTO statReport = (StatisticsReportDTO) report.transactionsRootGroup.getGroupObject();
            return exportStatisticsReportDTO(statReport);
        }
    }

    /**
     * Writes one transaction record into data: leading empty group cells, then the transaction
     * values in header order. currencyName is used for formatting and is also written in its own
     * column. headerGroupsTitlesArray must already be built by exportTransactionsHeader.
     */
    public void exportTransactionDTO(TransactionDTO tr, boolean showRunningBalance, String currencyName, ByteArrayBuffer data)
    {
        // Category full names are joined with ", " and the trailing ", " is cut off below. For
        // example, Food and Rent give "Food, Rent, " and then "Food, Rent".
        StringBuilder  categoriesStr = new StringBuilder();
        if (tr.getCategoriesArray()!=null)
        {
            for (CategoryDTO cat : tr.getCategoriesArray())
            {
                categoriesStr.append (cat.getFullName() + ", ");
            }
        }
        String catStr = categoriesStr.toString();
        // A length of at least 2 means at least one category was appended. An empty builder keeps
        // catStr empty, and it is later replaced by the localized Other label.
        if (categoriesStr.length()>=2)
        {
            catStr = categoriesStr.substring(0, categoriesStr.length()-2);
        }

        // Apply if chekbook settings enabled and checkbook number is valid
        boolean exportCheckBookNumber = tr.getCheckBookNumber() != null &&
                tr.getAccountCheckbookRegisterEnabled() &&
                tr.getCheckBookNumber() != -1;

        // Build transaction amount for export
        // Adjust account transfer transaction amount sign.
        Double amount = tr.getAmount();
        // Transfers that raised the account balance are forced positive with Math.abs, so an
        // incoming transfer shows as a positive amount. Other types, and transfers that lowered
        // the balance, keep their stored sign. For example, an amount of -50 with a balance of 100
        // before and 150 after exports as 50.
        if ((tr.getType().equals("TransferDepositTransaction") ||
            tr.getType().equals("TransferWithdrawTransaction")) &&
            tr.getAccountBalanceAfter() > tr.getAccountBalanceBefore())
        {
            amount = NumberHelper.doubleNumber(Math.abs(tr.getAmount()));
        }

        //Adjust running balance and transaction amount
        String runningBalanceStr = NumberFormatHelper.formatTransactionCellAmount(tr.getAccountBalanceAfter(), currencyName);
        boolean showPlusMinus = ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative();
        // When the show-minus setting is off and the balance is below zero, a plain "-" is put in
        // front of the formatted text. With the setting on, the formatter's output is used as it
        // is.
        if (!showPlusMinus && (tr.getAccountBalanceAfter() < 0))
        {
            runningBalanceStr = "-" + runningBalanceStr;
        }

        List<String> valuesToExport = new ArrayList<String>();
        // One empty cell per group title moves the transaction values under the transaction
        // titles. For example, 3 group titles give 3 empty cells before the account name.
        for (int i = 0; i < headerGroupsTitlesArray.size(); i++)
        {
            valuesToExport.add("");
        }
        // The values below follow the order of headerTransactionsTitlesArray: account, transfer
        // account, description, payee, categories, date, time, amount, currency and check number,
        // then the optional balance.
        valuesToExport.add(tr.getAccountName ());
        // A null or empty transfer account name becomes an empty cell. A null or empty payee name
        // becomes the localized None label, and an empty category list becomes the localized Other
        // label.
        valuesToExport.add (tr.getTransferAccountName ()!=null&&tr.getTransferAccountName ().length()>0? tr.getTransferAccountName (): ""  );
        valuesToExport.add (tr.getDesc ());
        valuesToExport.add (tr.getPayeeName ()!=null&&tr.getPayeeName ().length ()>0? tr.getPayeeName ():AppDelegate.getContext().getResources().getString(R.string.BTN_NONE) );
        valuesToExport.add (catStr==null||catStr.length ()<=0? AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other):catStr);
        valuesToExport.add (dateToString(tr.getDate()));
        valuesToExport.add (DateHelper.stringTimeValue(tr.getDate()));
        // The amount is formatted with its currency first and has its dash forms normalized
        // afterwards, so a minus sign from the formatter ends up as CSV_MINUS.
        valuesToExport.add (replaceNoneStandartMinus(NumberFormatHelper.stringFromCurrencyNumber(amount, currencyName)));
        valuesToExport.add (currencyName);
        // A check number of -1 counts as no number and exports as an empty cell rather than "-1".
        // A real number is turned into text by string concatenation.
        valuesToExport.add (exportCheckBookNumber?(""+tr.getCheckBookNumber ()):"");
        // Added only under the same flag that the header used, so the rows and the header keep the
        // same column count.
        if (showRunningBalance)
            valuesToExport.add (replaceNoneStandartMinus(runningBalanceStr));


        String rowLine = csvSeparatedStringWithFields(valuesToExport);

        try
        {
            // If encoding fails, the error is logged and this row is missing from the output;
            // earlier rows stay.
            data.append(rowLine.getBytes(CSV_ENCODING), 0, rowLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionDTO", exc);
        }
    }

    /**
     * Writes the statistics report as a vertical list of sections: expense averages, income
     * averages, top expense categories, top expense payees, top income category, top income payee,
     * net worth and transaction counts. A title row starts each section, and every section except
     * the last ends with a row holding a single space. Rows have one to three cells and there is
     * no column header, so the cell meanings differ between sections.
     */
    private byte[] exportStatisticsReportDTO(StatisticsReportDTO report)
    {
        String csvLine;
        List<String> auxTitleArray;

        // Uses its own buffer; the transaction title lists are neither read nor changed on this
        // path.
        ByteArrayBuffer data = new ByteArrayBuffer(1000);
        //Ms Excel need to know that file is UTF8, but dont understand &#xFEFF; symbol -> lets just write this 3 bytes in HEX to enable UTF8
        char [] BOM = {'\u00ef', '\u00bb', '\u00bf'};
        try
        {
            // The same byte order mark and separator line as the transaction header, written
            // before any section.
            data.append(BOM, 0, 3);
            data.append("sep=,\n".getBytes(CSV_ENCODING),0, "sep=,\n".getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //1. Expanses
        auxTitleArray = new ArrayList<String>();
        // Section titles are one-cell records, so each becomes the localized label in quotes
        // followed by a newline.
        auxTitleArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES));
        csvLine = csvSeparatedStringWithFields(auxTitleArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label;
        String valueText;
        String currencyName;
        List<String> auxExpensesDailyAverageArray;

        label = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        // Each average is wrapped by NumberHelper.doubleNumber, formatted as a cell amount and
        // normalized. It is then joined to the currency name by a space, so formatted text 12.50
        // and currency name X give the cell 12.50 X.
        valueText = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getExpensesDailyAvarage()), report.getExpensesCurrencyName());
        valueText = replaceNoneStandartMinus(valueText);
        currencyName = report.getExpensesCurrencyName();
        auxExpensesDailyAverageArray = new ArrayList<String>();
        auxExpensesDailyAverageArray.add(label);
        auxExpensesDailyAverageArray.add(valueText+" "+currencyName);
        csvLine = csvSeparatedStringWithFields(auxExpensesDailyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label2;
        String valueText2;
        String currencyName2;
        List<String> auxExpensesMonthlyAverageArray;

        // The monthly and yearly rows repeat the daily row's steps, each reading its own average
        // from the DTO.
        label2 = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        valueText2 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getExpensesMonthlyAvarage()), report.getExpensesCurrencyName());
        valueText2 = replaceNoneStandartMinus(valueText2);
        currencyName2 = report.getExpensesCurrencyName();
        auxExpensesMonthlyAverageArray = new ArrayList<String>();
        auxExpensesMonthlyAverageArray.add(label2);
        auxExpensesMonthlyAverageArray.add(valueText2+" "+currencyName2);
        csvLine = csvSeparatedStringWithFields(auxExpensesMonthlyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label3;
        String valueText3;
        String currencyName3;
        List<String> auxExpensesYearlyAverageArray;

        label3 = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        valueText3 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getExpensesYearlyAvarage()), report.getExpensesCurrencyName());
        valueText3 = replaceNoneStandartMinus(valueText3);
        currencyName3 = report.getExpensesCurrencyName();
        auxExpensesYearlyAverageArray = new ArrayList<String>();
        auxExpensesYearlyAverageArray.add(label3);
        auxExpensesYearlyAverageArray.add(valueText3 + " " + currencyName3);
        csvLine = csvSeparatedStringWithFields(auxExpensesYearlyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        List<String> aux2array;

        aux2array = new ArrayList<String>();
        // A single-space field makes a visually blank separator row. csvEntryEncode wraps it in
        // quotes, so the line holds a quoted space rather than being empty.
        aux2array.add(" ");
        csvLine = csvSeparatedStringWithFields(aux2array);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //2. incomes

        List<String> auxHeaderArray;
        auxHeaderArray = new ArrayList<String>();
        // The income section follows the same layout as the expenses section: a title row, three
        // average rows and a blank row.
        auxHeaderArray.add(AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES));
        csvLine = csvSeparatedStringWithFields(auxHeaderArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label4;
        String valueText4;
        String currencyName4;
        List<String> auxIncomesDailyAverageArray;

        // The three income rows read the income averages, and their amounts and currency names
        // come from the same currency accessor as the expense rows.
        label4 = AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG);
        valueText4 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getIncomesDailyAvarage()), report.getExpensesCurrencyName());
        valueText4 = replaceNoneStandartMinus(valueText4);
        currencyName4 = report.getExpensesCurrencyName();
        auxIncomesDailyAverageArray = new ArrayList<String>();
        auxIncomesDailyAverageArray.add(label4);
        auxIncomesDailyAverageArray.add(valueText4+" "+currencyName4);
        csvLine = csvSeparatedStringWithFields(auxIncomesDailyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label5;
        String valueText5;
        String currencyName5;
        List<String> auxIncomesMonthlyAverageArray;

        label5 = AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG);
        valueText5 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getIncomesMonthlyAvarage()), report.getExpensesCurrencyName());
        valueText5 = replaceNoneStandartMinus(valueText5);
        currencyName5 = report.getExpensesCurrencyName();
        auxIncomesMonthlyAverageArray = new ArrayList<String>();
        auxIncomesMonthlyAverageArray.add(label5);
        auxIncomesMonthlyAverageArray.add(valueText5+" "+ currencyName5);
        csvLine = csvSeparatedStringWithFields(auxIncomesMonthlyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label6;
        String valueText6;
        String currencyName6;
        List<String> auxIncomesYearlyAverageArray;

        label6 = AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG);
        valueText6 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getIncomesYearlyAvarage()), report.getExpensesCurrencyName());
        valueText6 = replaceNoneStandartMinus(valueText6);
        currencyName6 = report.getExpensesCurrencyName();
        auxIncomesYearlyAverageArray = new ArrayList<String>();
        auxIncomesYearlyAverageArray.add(label6);
        auxIncomesYearlyAverageArray.add(valueText6 + " " + currencyName6);
        csvLine = csvSeparatedStringWithFields(auxIncomesYearlyAverageArray);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }


        List<String> aux3array;

        aux3array = new ArrayList<String>();
        aux3array.add(" ");
        csvLine = csvSeparatedStringWithFields(aux3array);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //3. Top 5 Expense Categories:

        List<String> auxHeader;
        auxHeader = new ArrayList<String>();
        // Top expense categories: up to five data rows, padded with not-available rows so the
        // section always has exactly five rows after its title.
        auxHeader.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_CATEGORIES));
        csvLine = csvSeparatedStringWithFields(auxHeader);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label7;
        String valueText7;
        String extraText7;
        String currencyName7;
        List<String> auxTopExpansesCategoriesArray;

        // At most five rows are written; the loop stops at 5 or at the list length, whichever
        // comes first. Amounts and percentages are read at the same index i, so those arrays must
        // be at least as long as the names array.
        for (int i=0; i<5 && i < report.getTopExpenseCategoriesNamesArray().size(); i++)
        {
            label7 = report.getTopExpenseCategoriesNamesArray().get(i);
            valueText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopExpenseCategoriesAmountsArray().get(i), report.getTopExpenseCategoriesCurrencyName());
            valueText7 = replaceNoneStandartMinus(valueText7);
            // Percentages go through the same amount formatter and get a "%" appended, so
            // formatted text 25.00 becomes the cell 25.00%.
            extraText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopExpenseCategoriesPercentsArray().get(i), report.getTopExpenseCategoriesCurrencyName());
            extraText7 = replaceNoneStandartMinus(extraText7);
            currencyName7 = report.getTopExpenseCategoriesCurrencyName();
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(label7);
            auxTopExpansesCategoriesArray.add(valueText7+" "+ currencyName7);
            auxTopExpansesCategoriesArray.add(extraText7+"%");
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }

        }
        // Pads with not-available rows up to five. With 3 names the loop runs for i = 3 and 4,
        // adding 2 rows of three localized not-available cells; with 5 or more names it does not
        // run.
        for (int i=report.getTopExpenseCategoriesNamesArray().size(); i<5; i++)
        {
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }

        List<String> auxArr33;
        auxArr33 = new ArrayList<String>();
        auxArr33.add(" ");
        csvLine = csvSeparatedStringWithFields(auxArr33);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //4. Top 5 Expense Payees:

        auxHeader = new ArrayList<String>();
        // Top expense payees use the same five-row layout, with names, amounts, percentages and
        // currency read from the payee arrays.
        auxHeader.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_PAYEES));
        csvLine = csvSeparatedStringWithFields(auxHeader);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        // The loop bound is the same min(5, list length) as for categories, and the same
        // index-alignment rule applies to the payee amount and percent arrays.
        for (int i=0; i< 5 && i < report.getTopExpensePayeesNamesArray().size(); i++)
        {
            label7 = report.getTopExpensePayeesNamesArray().get(i);
            valueText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopExpensePayeesAmountsArray().get(i), report.getTopExpensePayeesCurrencyName());
            valueText7 = replaceNoneStandartMinus(valueText7);
            extraText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopExpensePayeesPercentsArray().get(i), report.getTopExpensePayeesCurrencyName());
            extraText7 = replaceNoneStandartMinus(extraText7);
            currencyName7 = report.getTopExpensePayeesCurrencyName();
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(label7);
            auxTopExpansesCategoriesArray.add(valueText7+" "+ currencyName7);
            auxTopExpansesCategoriesArray.add(extraText7+"%");
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }
        // Fills the payee section up to five rows when fewer than five payee names exist.
        for (int i=report.getTopExpensePayeesNamesArray().size(); i<5; i++)
        {
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }


        List<String> auxArr44;
        auxArr44 = new ArrayList<String>();
        auxArr44.add(" ");
        csvLine = csvSeparatedStringWithFields(auxArr44);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //5. Top Income Categories:

        auxHeader = new ArrayList<String>();
        // Top income category: the same row layout, but limited to a single row.
        auxHeader.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_CATEGORIES));
        csvLine = csvSeparatedStringWithFields(auxHeader);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        // A bound of 1 writes at most one row, even when the list holds more entries.
        for (int i=0; i< 1 && i < report.getTopIncomeCategoriesNamesArray().size(); i++)
        {
            label7 = report.getTopIncomeCategoriesNamesArray().get(i);
            valueText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopIncomeCategoriesAmountsArray().get(i), report.getTopIncomeCategoriesCurrencyName());
            valueText7 = replaceNoneStandartMinus(valueText7);
            extraText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopIncomeCategoriesPercentsArray().get(i), report.getTopIncomeCategoriesCurrencyName());
            extraText7 = replaceNoneStandartMinus(extraText7);
            currencyName7 = report.getTopIncomeCategoriesCurrencyName();
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(label7);
            auxTopExpansesCategoriesArray.add(valueText7+" "+ currencyName7);
            auxTopExpansesCategoriesArray.add(extraText7+"%");
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }
        // Adds one not-available row only when the income category list is empty; with one or more
        // names the loop does not run.
        for (int i=report.getTopIncomeCategoriesNamesArray().size(); i<1; i++)
        {
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }


        List<String> auxArr55;
        auxArr55 = new ArrayList<String>();
        auxArr55.add(" ");
        csvLine = csvSeparatedStringWithFields(auxArr55);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //6. Top Income Payee:

        auxHeader = new ArrayList<String>();
        // Top income payee repeats the single-row layout of the income category section, with the
        // payee arrays.
        auxHeader.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_PAYEE));
        csvLine = csvSeparatedStringWithFields(auxHeader);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        // Writes at most the first payee; the filler loop below adds a not-available row only when
        // the payee list is empty.
        for (int i=0; i< 1 && i < report.getTopIncomePayeeNamesArray().size(); i++)
        {
            label7 = report.getTopIncomePayeeNamesArray().get(i);
            valueText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopIncomePayeeAmountsArray().get(i), report.getTopIncomePayeeCurrencyName());
            valueText7 = replaceNoneStandartMinus(valueText7);
            extraText7 = NumberFormatHelper.formatTransactionCellAmount((Number) report.getTopIncomePayeePercentsArray().get(i), report.getTopIncomePayeeCurrencyName());
            extraText7 = replaceNoneStandartMinus(extraText7);
            currencyName7 = report.getTopIncomePayeeCurrencyName();
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(label7);
            auxTopExpansesCategoriesArray.add(valueText7+" "+ currencyName7);
            auxTopExpansesCategoriesArray.add(extraText7+"%");
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }
        for (int i=report.getTopIncomePayeeNamesArray().size(); i<1; i++)
        {
            auxTopExpansesCategoriesArray = new ArrayList<String>();
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            auxTopExpansesCategoriesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            csvLine = csvSeparatedStringWithFields(auxTopExpansesCategoriesArray);
            try
            {
                data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
            }
            catch (Exception exc)
            {
                Log.e("export as csv", "exportTransactionsHeader", exc);
            }
        }


        List<String> auxArr66;
        auxArr66 = new ArrayList<String>();
        auxArr66.add(" ");
        csvLine = csvSeparatedStringWithFields(auxArr66);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //7. Net Woth:

        String label8;
        String valueText8;
        String amountText8;
        String currencyName8;
        List<String> curentNetWorth;

        // Each net worth row holds three cells: the label, the date in day/month/year form, and
        // the amount joined to the currency name. The current, highest and lowest rows all use the
        // net worth currency.
        label8 = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_CURRENT);
        valueText8 = dateToString(report.getCurrentNetWorthDate());
        amountText8 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getCurrentNetWorthAmount()), report.getNetWorthCurrencyName());
        amountText8 = replaceNoneStandartMinus(amountText8);
        currencyName8 = report.getNetWorthCurrencyName();
        curentNetWorth= new ArrayList<String>();
        curentNetWorth.add(label8);
        curentNetWorth.add(valueText8);
        curentNetWorth.add(amountText8 + " " + currencyName8);
        csvLine = csvSeparatedStringWithFields(curentNetWorth);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label9;
        String valueText9;
        String amountText9;
        String currencyName9;
        List<String> netWorthHighest;

        label9 = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_HIGHEST);
        // The highest and lowest rows repeat the same three-cell layout as the current row, each
        // with its own date and amount from the DTO.
        valueText9 = dateToString(report.getHigestNetWorthDate());
        amountText9 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getHigestNetWorthAmount()), report.getNetWorthCurrencyName());
        amountText9 = replaceNoneStandartMinus(amountText9);
        currencyName9 = report.getNetWorthCurrencyName();
        netWorthHighest = new ArrayList<String>();
        netWorthHighest.add(label9);
        netWorthHighest.add(valueText9);
        netWorthHighest.add(amountText9 + " " + currencyName9);
        csvLine = csvSeparatedStringWithFields(netWorthHighest);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label10;
        String valueText10;
        String amountText10;
        String currencyName10;
        List<String> netWorthLowest;

        label10 = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_LOWEST);
        valueText10 = dateToString(report.getLowestNetWorthDate());
        amountText10 = NumberFormatHelper.formatTransactionCellAmount(NumberHelper.doubleNumber(report.getLowestNetWorthAmount()), report.getNetWorthCurrencyName());
        amountText10 = replaceNoneStandartMinus(amountText10);
        currencyName10 = report.getNetWorthCurrencyName();
        netWorthLowest = new ArrayList<String>();
        netWorthLowest.add(label10);
        netWorthLowest.add(valueText10);
        netWorthLowest.add(amountText10 + " " + currencyName10);
        csvLine = csvSeparatedStringWithFields(netWorthLowest);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }


        List<String> aux4array;

        aux4array = new ArrayList<String>();
        aux4array.add(" ");
        csvLine = csvSeparatedStringWithFields(aux4array);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        //8. Transactions Count:
        List<String> auxArr77;

        auxArr77 = new ArrayList<String>();
        // Counts section: a title row, then two-cell rows of label and count, with no blank row at
        // the end because it is the last section.
        auxArr77.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_COUNT));
        csvLine = csvSeparatedStringWithFields(auxArr77);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label11;
        String valueText11;
        List<String> expensesACount;

        label11 = AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_EXPENSES_COUNT);
        // Counts are turned into text with StringBuilder.append, so the getter's value is written
        // in its standard string form, with no currency formatting or minus normalization.
        valueText11 = new StringBuilder().append(report.getTotalExpenseTransactionsCount()).toString();
        expensesACount = new ArrayList<String>();
        expensesACount.add(label11);
        expensesACount.add(valueText11);
        csvLine = csvSeparatedStringWithFields(expensesACount);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label12;
        String valueText12;
        List<String> incomesACount;

        // The income count row reuses the incomes section title as its label.
        label12 = AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES);
        valueText12 = new StringBuilder().append(report.getTotalIncomeTransactionsCount()).toString();
        incomesACount = new ArrayList<String>();
        incomesACount.add(label12);
        incomesACount.add(valueText12);
        csvLine = csvSeparatedStringWithFields(incomesACount);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label13;
        String valueText13;
        List<String> reconcileCount;

        // The reconcile, transfer and refund count rows follow the same two-cell pattern, each
        // with its own localized label.
        label13 = AppDelegate.getContext().getResources().getString(R.string.LBL_ACTIONSHEET_TRANS4);
        valueText13 = new StringBuilder().append(report.getTotalReconcileTransactionsCount()).toString();
        reconcileCount = new ArrayList<String>();
        reconcileCount.add(label13);
        reconcileCount.add(valueText13);
        csvLine = csvSeparatedStringWithFields(reconcileCount);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label14;
        String valueText14;
        List<String> transfersCount;

        label14 = AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3);
        valueText14 = new StringBuilder().append(report.getTotalTransferTransactionsCount()).toString();
        transfersCount = new ArrayList<String>();
        transfersCount.add(label14);
        transfersCount.add(valueText14);
        csvLine = csvSeparatedStringWithFields(transfersCount);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        String label15;
        String valueText15;
        List<String> refundsCount;

        label15 = AppDelegate.getContext().getResources().getString(R.string.LBL_REFUND);
        valueText15 = new StringBuilder().append(report.getTotalRefundTransactionsCount()).toString();
        refundsCount = new ArrayList<String>();
        refundsCount.add(label15);
        refundsCount.add(valueText15);
        csvLine = csvSeparatedStringWithFields(refundsCount);
        try
        {
            data.append(csvLine.getBytes(CSV_ENCODING), 0, csvLine.getBytes(CSV_ENCODING).length);
        }
        catch (Exception exc)
        {
            Log.e("export as csv", "exportTransactionsHeader", exc);
        }

        // Returned directly as the result of exportCustomReport for statistics reports.
        return data.toByteArray();
    }


}
