/*
 * Filters transaction lists by amount: the search text, minus its first character, is parsed as a
 * number, and each item whose absolute amount lies within five percent of it is kept. Both sides
 * are compared as whole hundredths. searchTransactions does only this. searchScheduledTransactions
 * also matches zero-amount items against the localized not-available label, and it drops range
 * matches when the text failed to parse and is neither empty nor that label.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionSearchByRangeHelper {


    public static List<Transaction> searchTransactions(List<Transaction> transactionsArray, String searchString)
    {
        List<Transaction> resultArray = new ArrayList<Transaction>();

        // substring(1) needs at least one character after trimming and throws on an empty or blank
        // string; the format stripping runs on what remains.
        String s = NumberFormatHelper.stripNumberFormatFromString(searchString.trim().substring(1)); // skip the first character of searchString
        double expressionAmount = 0.0;

        // A parse failure is only logged, leaving expressionAmount at 0. The range is then 0 to 0,
        // so only amounts smaller than one hundredth match.
        try
        {
            expressionAmount = NumberHelper.parseDouble(s);
        }
        catch (Exception e)
        {
            Log.e("TransactionSearchHelper", "ParseException: " + e.getMessage());
        }

        // Example: a parsed value of 12.5 becomes 1250, and the bounds below are (int)1187.5 =
        // 1187 and (int)1312.5 = 1312. An amount of -12.00 (1200) matches and 13.20 (1320) does
        // not.
        expressionAmount *= 100;

        // match amounts within 5% of the searched amount
        int lessthanFivePercent  = (int)(expressionAmount - expressionAmount/100.0*5.0);
        int greaterThanFivePercent  = (int)(expressionAmount/100.0*5.0 + expressionAmount);

        Transaction transaction;
        for (int i = 0; i < transactionsArray.size(); i++)
        {
            transaction = transactionsArray.get(i);

            // The cast truncates toward zero before the absolute value is taken, so -12.349
            // becomes 1234 and negative amounts compare by size.
            int transactionAmount = Math.abs((int)(transaction.getAmount().doubleValue()*100.0));

            if(transactionAmount >= lessthanFivePercent && transactionAmount <= greaterThanFivePercent) {
                resultArray.add(transaction);
            }
        }

        return resultArray;
    }

    public static List<ScheduledTransactionHandler> searchScheduledTransactions(List<ScheduledTransactionHandler> transactionsArray, String searchString)
    {
        List<ScheduledTransactionHandler> resultArray = new ArrayList<ScheduledTransactionHandler>();

        String s = NumberFormatHelper.stripNumberFormatFromString(searchString.trim().substring(1)); // skip the first character of searchString
        double expressionAmount = 0.0;
        boolean isNumericString = true;

        try
        {
            expressionAmount = NumberHelper.parseDouble(s);
        }
        catch (Exception e)
        {
            Log.e("TransactionSearchHelper", "ParseException: " + e.getMessage());
            // The text counts as non-numeric only when it failed to parse and is neither empty
            // nor, ignoring case, the not-available label.
            if((!s.equals("")) && (!s.equalsIgnoreCase(AppDelegate.getContext().getResources().getString(R.string.LBL_NA)))) {
                isNumericString = false;
            }
        }

        expressionAmount *= 100;

        // match amounts within 5% of the searched amount
        int lessthanFivePercent  = (int)(expressionAmount - expressionAmount/100.0*5.0);
        int greaterThanFivePercent  = (int)(expressionAmount/100.0*5.0 + expressionAmount);

        ScheduledTransactionHandler transaction;

        for (int i = 0; i < transactionsArray.size(); i++)
        {
            transaction = transactionsArray.get(i);

            // With empty text, zero amounts (within 0.00001) are skipped, so they cannot fall into
            // a 0-to-0 range.
            if(Math.abs(transaction.getAmount().doubleValue()) <= 0.00001 && (s.equals(""))) {
                continue;
            }

            // When the text is the not-available label, zero-amount items are kept whatever the
            // numeric range.
            if(s.equalsIgnoreCase(AppDelegate.getContext().getResources().getString(R.string.LBL_NA)) && Math.abs(transaction.getAmount().doubleValue()) <= 0.00001) {
                resultArray.add(transaction);
                continue;
            }

            int transactionAmount = Math.abs((int)(transaction.getAmount().doubleValue()*100.0));

            if((transactionAmount >= lessthanFivePercent && transactionAmount <= greaterThanFivePercent) && isNumericString) {
                resultArray.add(transaction);
                continue;
            }
        }

        return resultArray;
    }
}
