/*
 * Filters lists of scheduled transactions using a case-insensitive search text and a
 * transaction-type bitmask, both held in public fields that callers set before searching. Each
 * list method walks the input in order and keeps the entries that its per-item test accepts. If
 * the running thread is interrupted, it returns the partial result early. The scheduled test first
 * runs the field test over categories, payee, description and notes, then falls back to the
 * account names.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduledTransactionSearchHelper {
	
	
	/**
	 * Empty or whitespace-only text accepts every transaction whose type matches; any other text
	 * is matched exactly as given, including leading or trailing spaces.
	 */
	public String searchString = "";
	public int transactionStatusMask = 3;
	/**
	 * ANDed with each transaction's type value, and a transaction passes only if they share a bit:
	 * with 15, a type of 4 passes and a type of 16 is rejected.
	 */
	public int transactionTypeMask = 15;
	public int transReconcile = 1;
	
	
	public ScheduledTransactionSearchHelper() {}
	
	
	/**
	 * A null list gives an empty result. Accepted items go into a new list in input order, and the
	 * input list itself is not modified here.
	 */
	public List<ScheduledTransactionHandler> searchScheduledTransactions(List<ScheduledTransactionHandler> transactionsArray)  {
		final ArrayList<ScheduledTransactionHandler> resultArray = new ArrayList<ScheduledTransactionHandler>();
		
		if(transactionsArray != null) {
			
			for(int i = 0; i < transactionsArray.size(); i++) {
				
				final ScheduledTransactionHandler transaction = transactionsArray.get(i);
				
				if(isScheduledTransactionAccepted(transaction)) {
					resultArray.add(transaction);
				}
				
				// Checked after every item, so a cancelled search stops after the current entry
				// and returns what it has matched so far.
				if(Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
					return resultArray;
				}
			}
		}
		
		return resultArray;
	}
	
	
	/**
	 * Same walk and cancellation as above, but it uses only the field test, so account names are
	 * not searched.
	 */
	public List<ScheduledTransactionHandler> searchTransactions(List<ScheduledTransactionHandler> transactionsArray) {
		final ArrayList<ScheduledTransactionHandler> resultArray = new ArrayList<ScheduledTransactionHandler>();
		
		if(transactionsArray != null) {
			
			for(int i = 0; i < transactionsArray.size(); i++) {
				
				final ScheduledTransactionHandler transaction = transactionsArray.get(i);
				
				if(isTransactionAccepted(transaction)) {
					resultArray.add(transaction);
				}
				
				if(Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
					return resultArray;
				}
			}
		}
		
		return resultArray;
	}
	
	
	/**
	 * Example: for the text "cash", a transaction whose categories, payee, description and notes
	 * lack it but whose account is named "Cash Wallet" is accepted here. The fallback runs only
	 * when the type mask matches and the field test failed. For transfer handlers the recipient
	 * account name is tried too.
	 */
	public boolean isScheduledTransactionAccepted(ScheduledTransactionHandler transaction) {
		
		boolean result = isTransactionAccepted(transaction);
		
		if(!result && (transaction.transactionType() & this.transactionTypeMask) != 0 && searchString != null) {
			result = transaction.getAccount().getName().toUpperCase().contains(searchString.toUpperCase());
			
			if(transaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler") && !result) {
				result = transaction.getRecipientAccount().getName().toUpperCase().contains(searchString.toUpperCase());
			}
		}
		
	    return result;
	}
	
	
	private boolean isTransactionAccepted(ScheduledTransactionHandler transaction) {
		
		boolean wasAccepted = false;
		boolean categoryFound = false;
		boolean payeeFound = false;
		boolean checknumberFound = false;
		
		// A type outside the mask rejects the transaction before any text is compared, even when
		// the search text is blank.
		if((transaction.transactionType() & this.transactionTypeMask) != 0) {
		
			if(searchString != null && searchString.trim().length() != 0) {
				categoryFound = false;
				for(Category cat : transaction.categoriesArray()) {
					if(cat.fullName().toUpperCase().indexOf(searchString.toUpperCase()) != -1) {
						categoryFound = true;
						break;
					}
				}
				
				// Searching for the localized "None" label matches transactions with no
				// categories. The search text and the label are compared upper-cased.
				if(!categoryFound && searchString.toUpperCase().equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase()) && transaction.categoriesArray().size() == 0) {
					categoryFound = true;
				}
				
				if(transaction.getPayee() != null) {
					// An empty payee name never matches, even though every string contains the
					// empty substring.
					payeeFound = (transaction.getPayee().getName().toUpperCase().indexOf(searchString.toUpperCase()) != -1 && transaction.getPayee().getName().length() > 0);
				} else {
					payeeFound = false;
				}
			    
				// The localized "None" label matches a transaction with no payee or with a payee
				// whose name is empty.
				if(!payeeFound && searchString.toUpperCase().equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase())) {
					
					if (transaction.getPayee() != null) {
						if (transaction.getPayee().getName().length() == 0) {
							payeeFound = true;
						}
					} else {
						payeeFound = true;
					}
				}
				
				boolean descFound = (transaction.getDesc().toUpperCase().indexOf(searchString.toUpperCase()) != -1 && transaction.getDesc().length() > 0);
				// As with payees, the "None" label accepts an empty description.
				if(!descFound && searchString.toUpperCase().equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase()) && transaction.getDesc().length() == 0) {
					descFound = true;
				}
				
				// Notes have no "None" fallback, so searching for that label never matches on
				// empty notes.
				boolean notesFound = (transaction.getNotes().toUpperCase().indexOf(searchString.toUpperCase()) != -1 && transaction.getNotes().length() > 0);
				
				wasAccepted = (categoryFound || descFound || notesFound || payeeFound || checknumberFound);
			} else {
				wasAccepted = true;
			} 			
		}
		
		return wasAccepted;
	}
}
