/*
 * Selects transactions from the accounts whose GIDs are in the filter list. An account whose
 * balance display mode is 1 contributes all of its transactions; otherwise only those with status
 * 2 are kept. The static factories mirror the base ones but build this subclass. Both filtering
 * methods read the user's accounts, so user must be set first.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByAccountBalanceDisplayMode extends TransactionsFilter {

	/**
	 * These three hide the base statics of the same names and delegate to the _2 versions, which
	 * return this concrete type.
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

	public static TransactionsFilterByAccountBalanceDisplayMode transactionFilter_2() {
		return transactionFilterForUser_2(null,null);
	}
	
	public static TransactionsFilterByAccountBalanceDisplayMode deserializeObject_2(String myObjectJson) {
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		TransactionsFilterByAccountBalanceDisplayMode obj = gson.fromJson(myObjectJson,TransactionsFilterByAccountBalanceDisplayMode.class);
		return obj;
	}
	
	public static TransactionsFilterByAccountBalanceDisplayMode transactionFilterForUser_2(User user, List<?> filterObjects) {
		TransactionsFilterByAccountBalanceDisplayMode filetr = new TransactionsFilterByAccountBalanceDisplayMode();
		
		filetr.setUser(user);
		filetr.filterObjectsArray = new ArrayList<Object>();
		
		if (filterObjects != null) {
			for (Object obj : filterObjects) {
				filetr.filterObjectsArray.add(obj);
			}
		}
		
		return filetr;
	}

	/**
	 * Walks each selected account's transactionsHistory in the order the user's accounts are
	 * listed. An account whose GID is absent from the list contributes nothing, so a list holding
	 * no GIDs yields an empty result.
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
			if (account.getBalanceDisplayMode() == 1) {
				transactions.addAll(account.transactionsHistory());
			}
			else {
				for (Transaction tr : account.transactionsHistory()) {
					if (tr.getStatus() == 2) {
						transactions.add(tr);
					}
				}
				
			}
		}
		
		return transactions;
	}
	
	/**
	 * Keeps the order of the given list and tests each transaction's own account. Mode 1 keeps the
	 * transaction, mode 0 keeps it only with status 2, and any other mode drops it. The account
	 * must also be one of the selected ones, checked with Account.arrayContainsObject.
	 */
	@Override
	public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionsToFilter) {
		List<Account> accounts = new ArrayList<Account>();

		for (Account account : this.user.getAccounts()) {
			if (this.filterObjectsArray.contains(account.getGID())) {
				accounts.add(account);
			}
		}

		// 1000 is only an initial capacity; the list grows past it.
		List<Transaction> transactions = new ArrayList<Transaction>(1000);
		for (Transaction tr : transactionsToFilter) {
			if ((tr.getAccount().getBalanceDisplayMode() == 1) ||
					(((tr.getAccount().getBalanceDisplayMode() == 0) && (tr.getStatus() == 2)))) {
				if (Account.arrayContainsObject(accounts,tr.getAccount()) != -1) {
					transactions.add(tr);
				}
			}
		}

		return transactions;
	}
}
