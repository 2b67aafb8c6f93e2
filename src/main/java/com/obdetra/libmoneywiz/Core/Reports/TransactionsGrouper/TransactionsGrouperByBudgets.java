/*
 * Groups transactions by budget and returns the groups in the order of groupByObjects, which must
 * hold Budget objects. A transaction with several budget links appears in each matching group.
 * Every requested budget gets a group, even when it has no transactions.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByBudgets extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {
        HashMap<Object, Object> budgetsTransactionsDict = new HashMap<>();

        for (Transaction tr : transactionsArray) {
            for (TransactionBudgetLink tbl : tr.budgetsLinks()) {
                // A link with a nonzero budget id whose budget has a GID is filed under that
                // budget. Otherwise it falls back to the past-period budget, if one is set.
                if (tbl.getBudgetId() != null && tbl.getBudgetId() != 0 && tbl.getBudget().getGID() != null) {
                    addValueToDictionary(budgetsTransactionsDict, tbl.getBudget().getGID(), tr);
                } else
                {
                    if (tbl.getPastPeriodsBudgetId() != null) {
                        addValueToDictionary(budgetsTransactionsDict, tbl.getPastPeriodsBudget().getGID(), tr);
                    }
                }
            }
        }

        // Seeds an empty list for each requested budget so that an unused budget still yields a
        // group.
        for (Object object : groupByObjects) {
            Budget budget = (Budget) object;

            if (budgetsTransactionsDict.get(budget.getGID()) == null)
            {
                budgetsTransactionsDict.put(budget.getGID(), new ArrayList<>());
            }
        }

        // A null selector names each group by its GID string, which the loop below matches against
        // each budget's GID.
        List<TransactionsGroup> groups = transactionsGroupsFromDictionary(budgetsTransactionsDict, null);
        ArrayList<String> groupsGIDS = new ArrayList<>();

        for (TransactionsGroup obj : groups)
        {
            groupsGIDS.add(obj.getGroupName());
        }

        List<TransactionsGroup> groupsSorted = new ArrayList<>();

        for (Object object : groupByObjects) {
            Budget budget = (Budget) object;

            int idx = groupsGIDS.indexOf(budget.getGID());

            TransactionsGroup group = groups.get(idx);
            group.setGroupObject(budget);
            // Replaces the GID name with the budget's display name and attaches the budget.
            group.setGroupName(budget.getName());

            groupsSorted.add(group);
        }

        return groupsSorted;
    }
}
