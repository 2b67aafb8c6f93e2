package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps transactions whose date lies between fromDate and toDate. filterObjectsArray plays no part
 * in the test.
 */
public class TransactionsFilterByDatesRange extends TransactionsFilter
{
    /**
     * Both bounds start null. They are set only through the setters or the fromDate/toDate JSON
     * fields, so set them before filtering.
     */
    private Date fromDate = null;

    private Date toDate = null;


    /**
     * Creates filterBase by getting info from deserialized data
     * @param json string with filterBase
     * @return filterBase object
     */
    public static TransactionsFilter deserializeObject(String json)
    {
        return deserializeObject_2(json);
    }

    /**
     * Creates filterBase object
     * @return filterBase object
     */
    public static TransactionsFilter transactionFilter()
    {
        return transactionFilter_2();
    }

    /**
     * Creates filterBase for user
     * @param user user
     * @param filterObjects filterObjects
     * @return filterBase for user
     */
    public static TransactionsFilter transactionFilterForUser(User user, List filterObjects)
    {
        return transactionFilterForUser_2(user, filterObjects);
    }

    /**
     * Creates filterBase object
     * @return filterBase object
     */
    public static TransactionsFilterByDatesRange transactionFilter_2()
    {
        // No user is set here. filterTransactions dereferences this.user, but
        // filterTransactionsFromArray does not need it.
        return transactionFilterForUser_2(null, null);
    }

    /**
     * Creates filter by deserializing filter from string
     * @param myObjectJson string with filter
     * @return filter
     */
    public static TransactionsFilterByDatesRange deserializeObject_2(String myObjectJson)
    {
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        TransactionsFilterByDatesRange obj = gson.fromJson(myObjectJson, TransactionsFilterByDatesRange.class);
        return obj;
    }

    /**
     * Creates filterBase for user
     * @param user user
     * @param filterObjects filter objects
     * @return filterBase
     */
    public static TransactionsFilterByDatesRange transactionFilterForUser_2(User user, List<?> filterObjects)
    {
        TransactionsFilterByDatesRange filetr = new TransactionsFilterByDatesRange();

        filetr.setUser(user);

        // Copied into a fresh list; a null argument leaves it empty.
        filetr.filterObjectsArray = new ArrayList<>();

        if(filterObjects != null)
        {
            for (Object obj : filterObjects)
            {
                filetr.filterObjectsArray.add(obj);
            }

            return filetr;
        }

        return filetr;
    }

    /**
     * Checks id transaction pass the filterBase
     * @param transaction checked transaction
     * @return true if transaction pass filter and false in order case
     */
    private boolean acceptTransaction(Transaction transaction)
    {
        // The two ends use different helpers: fromDate is tested with "earlier or same" and toDate
        // with "later than". Keep both in step when changing a bound.
        return (DateHelper.isDateEarlierOrSameAsDate(this.fromDate, transaction.getDate()) && DateHelper.isDateLaterThanDate(this.toDate, transaction.getDate()));
    }

    /**
     * Filter transactions by filter
     * @return filtered transactions
     */
    @Override
    public List<Transaction> filterTransactions()
    {
        List<Transaction> transactions = new ArrayList<>();

        // Every account's history is scanned in turn, so results are grouped by account rather
        // than sorted by date.
        for(Account account : this.user.getAccounts())
        {
            for(Transaction transaction : account.transactionsHistory())
            {
                if(this.acceptTransaction(transaction))
                {
                    transactions.add(transaction);
                }
            }
        }

        return transactions;
    }

    /**
     * Filters transactions froma array by filter
     * @param transactionArray base transactions array
     * @return filtered transactions
     */
    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionArray)
    {
        List<Transaction> transactions = new ArrayList<>();

        // The order of transactionArray is kept.
        for(Transaction transaction : transactionArray)
        {
            if(this.acceptTransaction(transaction))
            {
                transactions.add(transaction);
            }
        }

        return transactions;
    }

    public void setFromDate(Date fromDate)
    {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate)
    {
        this.toDate = toDate;
    }
}
