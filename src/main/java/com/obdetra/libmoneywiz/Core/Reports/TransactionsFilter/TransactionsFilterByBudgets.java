/*
 * Selects transactions tied to the budgets whose GIDs are in the filter list. filterTransactions
 * gathers them from each selected budget's links, past periods first and then the current ones.
 * filterTransactionsFromArray keeps the entries of a given list whose own budgets include a
 * selected budget. Both read the user's budgets, so user must be set first.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByBudgets extends TransactionsFilter {

	/**
	 * These hide the base statics of the same names and delegate to the _2 versions, which return
	 * this subclass.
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

	public static TransactionsFilterByBudgets transactionFilter_2() {
		return transactionFilterForUser_2(null,null);
	}
	
	public static TransactionsFilterByBudgets deserializeObject_2(String myObjectJson) {
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		TransactionsFilterByBudgets obj = gson.fromJson(myObjectJson,TransactionsFilterByBudgets.class);
		return obj;
	}
	
	public static TransactionsFilterByBudgets transactionFilterForUser_2(User user, List<?> filterObjects) {
		TransactionsFilterByBudgets filetr = new TransactionsFilterByBudgets();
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
	 * Adds one entry per link, so a transaction linked to several selected budgets, or present in
	 * both of a budget's link lists, appears more than once.
	 */
	@Override
	public List<Transaction> filterTransactions() {
		List<Budget> budgets = new ArrayList<Budget>();
		
		for (Budget budget : this.user.getBudgets()) {
			if (this.filterObjectsArray.contains(budget.getGID())) {
				budgets.add(budget);
			}
		}
		
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Budget budget : budgets) {
			List<TransactionBudgetLink> values = budget.pastPeriodsTransactionsLinks();
			for (TransactionBudgetLink link : values) {
				transactions.add(link.getTransaction());
			}
			
			for (TransactionBudgetLink link : budget.transactionsLinks()) {
				transactions.add(link.getTransaction());
			}
		}
		
		return transactions;
	}
	
	/**
	 * The inner loop adds a transaction once for each selected budget it belongs to. For example,
	 * a transaction in two selected budgets appears twice in a row.
	 */
	@Override
	public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionsToFilter) {
		List<Budget> budgets = new ArrayList<Budget>();

		for (Budget budget : this.user.getBudgets()) {
			if (this.filterObjectsArray.contains(budget.getGID())) {
				budgets.add(budget);
			}
		}

		// 1000 is an initial capacity, not a limit on the result.
		List<Transaction> transactions = new ArrayList<Transaction>(1000);
		for (Transaction tr : transactionsToFilter) {
			List<Budget> trBudgets = tr.getBudgets();
			
			for (Budget budget : budgets) {
				if (Budget.arrayContainsObject(trBudgets,budget) != -1) {
					transactions.add(tr);
				}
			}
		}

		return transactions;
	}
}
