package com.obdetra.libmoneywiz.Core.SearchHandlers;

/**
 * Told when TransactionsBalanceResults has new balances.
 */
public interface TransactionsBalanceResultsDelegate {
	public void balancesUpdated(TransactionsBalanceResults results);
}
