/*
 * Callback for a finished search. One method gets the result transactions and the other gets
 * scheduled transaction handlers, each with the thread that searched and whether its source was
 * empty.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.List;

/**
 * Told by a SearchThreadHandler when its search has finished.
 */
public interface SearchThreadDelegate {
	public void searchThreadDidFinishSearchWithResult(SearchThreadHandler thread, List<Transaction> resultsArray, boolean isEmptySource);
	public void searchThreadDidFinishSearchWithResultScheduled(SearchThreadHandler thread, List<ScheduledTransactionHandler> resultsArray, boolean isEmptySource);
}
