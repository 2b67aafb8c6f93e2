/*
 * Groups transactions by payee GID. Each group is then renamed from the GID to the payee's name,
 * and the payee object is attached. Both values are taken from the group's first transaction.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByPayee extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {
        HashMap<Object, Object> payeeTransactionsDict = new HashMap<>();

        for (Transaction tr : transactionsArray)
        {
            addValueToDictionary(payeeTransactionsDict, tr.getPayee().getGID(), tr);
        }

        List<TransactionsGroup> groups = transactionsGroupsFromDictionary(payeeTransactionsDict, null);

        for (Object object : groups)
        {
            TransactionsGroup g = (TransactionsGroup)object;

            // Every group here came from at least one addValueToDictionary call, so index 0
            // exists, and all transactions in a group share that payee GID.
            Transaction tr = (Transaction) g.getTransactionsArray().get(0);
            g.setGroupObject(tr.getPayee());
            g.setGroupName(tr.getPayee().getName());
        }

        return groups;
    }
}
