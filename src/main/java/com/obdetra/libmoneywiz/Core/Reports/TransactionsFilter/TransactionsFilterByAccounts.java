/*
 * Selects the transactions of the accounts whose GIDs appear in the filter list. It either
 * collects each account's full history or narrows a given transaction list. The factories mirror
 * the base ones but build this subclass. Filtering reads the user's accounts, so user must be set
 * first.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByAccounts extends TransactionsFilter {
	
	/**
	 * These hide the base statics of the same names and return through the _2 versions, which keep
	 * the concrete return type.
	 */
	public static TransactionsFilter deserializeObject(String myObjectJson) {
		return deserializeObject_2(myObjectJson);
	}
	
	public static TransactionsFilter transactionFilter() {
		return transactionFilter_2();
	}
	
	public static TransactionsFilter transactionFilterForUser(User user, List<?> filterObjects) {
		return transactionFilterForUser_2(user, filterObjects);
	}
	
	public static TransactionsFilterByAccounts transactionFilter_2() {
		return transactionFilterForUser_2(null,null);
	}
	
	public static TransactionsFilterByAccounts deserializeObject_2(String myObjectJson) {
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		TransactionsFilterByAccounts obj = gson.fromJson(myObjectJson,TransactionsFilterByAccounts.class);
		return obj;
	}
	
	public static TransactionsFilterByAccounts transactionFilterForUser_2(User user, List<?> filterObjects) {
		TransactionsFilterByAccounts filter = new TransactionsFilterByAccounts();
		
		filter.setUser(user);
		filter.filterObjectsArray = new ArrayList<Object>();
		
		if (filterObjects != null) {
			for (Object obj : filterObjects) {
				filter.filterObjectsArray.add(obj);
			}
		}
		
		return filter;
	}
	
	/**
	 * The output is grouped by account, in the order the user's accounts are listed, with each
	 * account's history appended whole.
	 */
	@Override
	public List<Transaction> filterTransactions() {
		List<Account> accounts = new ArrayList<Account>();
		
		for (Account account : this.user.getAccounts()) {
			if (this.filterObjectsArray.contains(account.getGID())) {
				accounts.add(account);
			}
		}
		
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Account account : accounts) {
			transactions.addAll(account.transactionsHistory());
		}
		
		return transactions;
	}

	/**
	 * Keeps the order of the given list and drops transactions whose account is not among the
	 * selected ones; Account.arrayContainsObject returns -1 for an absent account.
	 */
	@Override
	public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionsToFilter) {
		List<Account> accounts = new ArrayList<Account>();

		for (Account account : this.user.getAccounts()) {
			if (this.filterObjectsArray.contains(account.getGID())) {
				accounts.add(account);
			}
		}

		// 1000 is an initial capacity, not a limit on the result.
		List<Transaction> transactions = new ArrayList<Transaction>(1000);
		for (Transaction tr : transactionsToFilter) {
			if (Account.arrayContainsObject(accounts,tr.getAccount()) != -1) {
				transactions.add(tr);
			}
			
		}

		return transactions;
	}
}
