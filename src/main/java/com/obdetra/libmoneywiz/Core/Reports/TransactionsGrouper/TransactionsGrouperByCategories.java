/*
 * Groups transactions by category. A transaction is filed under every category in its
 * categoriesArray, so a transaction with several categories counts in several groups. Each group
 * is named by Category.fullName.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByCategories extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {
        HashMap<Object, Object> budgetsTransactionsDict = new HashMap<>();

        for (Transaction tr : transactionsArray)
        {
            for (Category cat : tr.categoriesArray())
            {
                addValueToDictionary(budgetsTransactionsDict, cat, tr);
            }
        }

        return transactionsGroupsFromDictionary(budgetsTransactionsDict, "fullName");
    }
}
