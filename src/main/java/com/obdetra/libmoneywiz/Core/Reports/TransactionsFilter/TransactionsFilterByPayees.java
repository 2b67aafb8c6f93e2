/*
 * Keeps the transactions whose payee is one of the chosen payees, matched by GID against
 * filterObjectsArray, and whose direction matches the isExpense flag. Instances come from static
 * factories, either from JSON through Gson or from a user plus a list of payee ids whose elements
 * are added to a new filterObjectsArray. A user must be set before filtering, because both filter
 * methods start from this.user's payees. filterTransactions walks each selected payee's own
 * transactions, while filterTransactionsFromArray only narrows a list it is given.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByPayees extends TransactionsFilter
{
    /**
     * When true, keeps outgoing amounts (below zero) plus refunds; when false, keeps positive
     * amounts that are not refunds. Without setIsExpense it stays false.
     */
    private boolean isExpense;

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
    public static TransactionsFilterByPayees transactionFilter_2()
    {
        return transactionFilterForUser_2(null, null);
    }

    /**
     * Creates filter by deserializing filter from string
     * @param myObjectJson string with filter
     * @return filter
     */
    public static TransactionsFilterByPayees deserializeObject_2(String myObjectJson)
    {
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        // Gson sets fields by reflection, so a field absent from the JSON keeps its default;
        // isExpense is then false.
        TransactionsFilterByPayees obj = gson.fromJson(myObjectJson, TransactionsFilterByPayees.class);
        return obj;
    }

    /**
     * Creates filterBase for user
     * @param user user
     * @param filterObjects filter objects
     * @return filterBase
     */
    public static TransactionsFilterByPayees transactionFilterForUser_2(User user, List<?> filterObjects)
    {
        TransactionsFilterByPayees filetr = new TransactionsFilterByPayees();

        filetr.setUser(user);

        // A fresh list is made even when filterObjects is null, so the filter methods can call
        // contains safely; such a filter matches no payee and returns an empty list.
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
     * Filters transaction by filter
     * @return filtered transactions
     */
    @Override
    public List<Transaction> filterTransactions()
    {
        List<Payee> payees = new ArrayList<>();

        // Turns stored GIDs into the user's Payee objects; a GID with no matching payee is
        // silently ignored.
        for(Payee payee : this.user.getPayees())
        {
            if(this.filterObjectsArray.contains(payee.getGID()))
            {
                payees.add(payee);
            }
        }

        List<Transaction> transactions = new ArrayList<>();

        for(Payee payee : payees)
        {
            for(Transaction tr : payee.transactions())
            {
                if(isExpense)
                {
                    // Example: amount -50 is kept as an expense; a refund of +20 is kept here but
                    // dropped in the income branch; a non-refund amount of 0 passes neither
                    // branch.
                    if((tr.getAmount() < 0) || (tr.getTransactionType().equals("RefundTransaction")))
                    {
                        transactions.add(tr);
                    }
                }
                else
                {
                    if(tr.getAmount() > 0 && !tr.getTransactionType().equals("RefundTransaction"))
                    {
                        transactions.add(tr);
                    }
                }
            }
        }

        return transactions;
    }

    /**
     * Filters transaction from array by filter
     * @param transactionArray base transactions array
     * @return filtered transactions
     */
    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionArray)
    {
        List<Payee> payees = new ArrayList<>();

        for(Payee payee : this.user.getPayees())
        {
            if(filterObjectsArray.contains(payee.getGID()))
            {
                payees.add(payee);
            }
        }

        List<Transaction> transactions = new ArrayList<>();

        for(Transaction tr : transactionArray)
        {
            // arrayContainsObject returns -1 when the payee is absent. The input list's order is
            // kept, and a transaction repeated in it is kept each time it appears.
            if(Payee.arrayContainsObject(payees, tr.getPayee()) != -1)
            {
                if(isExpense)
                {
                    if((tr.getAmount() < 0) || (tr.getTransactionType().equals("RefundTransaction")))
                    {
                        transactions.add(tr);
                    }
                }
                else
                {
                    if(tr.getAmount() > 0 && !tr.getTransactionType().equals("RefundTransaction"))
                    {
                        transactions.add(tr);
                    }
                }
            }
        }

        return transactions;
    }

    public void setIsExpense(boolean isExpense)
    {
        this.isExpense = isExpense;
    }
}
