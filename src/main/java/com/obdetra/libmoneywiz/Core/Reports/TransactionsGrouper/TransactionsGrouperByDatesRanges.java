/*
 * Treats groupByObjects as ordered Date boundaries, and each consecutive pair defines one period.
 * With n boundaries this produces n-1 groups, each named by its start date and tagged with the
 * start Date. Fewer than two boundaries yield an empty list.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionsGrouperByDatesRanges extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {
        List<TransactionsGroup> groupsArray = new ArrayList<>();

        for (int i = 0; i < groupByObjects.size() - 1; i++)
        {
            Date periodStart = (Date) groupByObjects.get(i);
            Date periodEnd   = (Date) groupByObjects.get(i + 1);

            List<Object> groupTransactions = new ArrayList<>();

            for (int trNum = 0; trNum < transactionsArray.size(); trNum++)
            {
                Transaction tr = transactionsArray.get(trNum);

                // Each period includes its start and excludes its end. With boundaries d0, d1 and
                // d2, a transaction dated exactly d1 goes into the second group only.
                if ((DateHelper.isDateLaterOrSameAsDate(tr.getDate(), periodStart) &&
                     DateHelper.isDateEarlierThanDate(tr.getDate(), periodEnd)))
                {
                    groupTransactions.add(tr);
                }
            }

            String groupName = DateHelper.dateToString(periodStart);

            TransactionsGroup group = TransactionsGroup.groupWithName(groupName, groupTransactions);
            group.setGroupObject(periodStart);

            groupsArray.add(group);
        }

        return groupsArray;
    }
}
