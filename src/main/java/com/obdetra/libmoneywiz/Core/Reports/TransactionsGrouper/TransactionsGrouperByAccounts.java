/*
 * Groups transactions by account. Each transaction is filed under its Account object, and each
 * resulting group is named by calling getName on that account.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByAccounts extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {
        HashMap<Object, Object> results = new HashMap<>();

        for (Transaction tr : transactionsArray)
        {
            addValueToDictionary(results, tr.getAccount(), tr);
        }

        return transactionsGroupsFromDictionary(results, "getName");

    }
}
