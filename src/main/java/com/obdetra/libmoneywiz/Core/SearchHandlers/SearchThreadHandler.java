/*
 * Runs a transaction search on an AsyncTask worker thread and reports the sorted matches to a
 * SearchThreadDelegate. The constructor stores the delegate, an argument map and a search type.
 * doInBackground reads filters from the map, loads transactions for one account, several accounts,
 * a budget or the scheduled list, then filters and sorts them. onPostExecute hands the lists to
 * the delegate and then empties them. For ordinary transactions, a leading '~' goes to
 * TransactionSearchByRangeHelper, a leading '>', '<' or '=' before a number compares amounts, and
 * other text is matched against categories, payee, description, notes and checkbook number.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import android.os.AsyncTask;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.ScheduledTransactionSearchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes Void parameters because all inputs come through the constructor and results leave through
 * fields read in onPostExecute.
 */
public class SearchThreadHandler extends AsyncTask<Void, Void, Void> {

	/**
	 * Receives the results; onPostExecute calls it without a null check, so it must be set before
	 * the task finishes.
	 */
	public SearchThreadDelegate	delegate;

	/**
	 * Search arguments keyed by strings such as TRANSACTION_TYPE, TRANSACTION_SEARCH_STRING,
	 * ACCOUNT, ACCOUNTS_ARRAY and BUDGET; doInBackground casts each value to its expected type, so
	 * a value of another type throws ClassCastException there.
	 */
	private Map<String, Object>	argDict;
    /**
     * True when the loaded source list was empty before filtering, not when the filtered result is
     * empty.
     */
    boolean searchThreadIsEmptySearch;
    /**
     * Filled in doInBackground for non-scheduled searches, then passed to the delegate and cleared
     * in onPostExecute.
     */
    ArrayList<Transaction> searchThreadResultArray;
    /**
     * Scheduled counterpart of searchThreadResultArray, used only when searchType is
     * SearchScheduled.
     */
    ArrayList<ScheduledTransactionHandler> searchThreadResultScheduledArray;

    /**
     * The constructor always replaces this initial value with its argument.
     */
    private int                	searchType = SearchThreadType.SearchOneAccount;
    /**
     * Set only by setSearchString in the scheduled branch and read by the instance
     * isTransactionAccepted; the non-scheduled branch uses a local of the same name instead.
     */
    private int                	expressionOperation = TransactionSearchExpressionOperation.OP_NONE;

    /**
     * Codes for a numeric search prefix: '>' maps to OP_GREATER, '<' to OP_LESS, '=' to OP_EQUAL
     * and '~' to OP_NEAREST, while OP_NONE means a plain text search.
     */
    private static class TransactionSearchExpressionOperation {
        public static final int OP_NONE   		= 1;
        public static final int OP_GREATER      = 2;
        public static final int OP_LESS         = 3;
        public static final int OP_EQUAL        = 4;
        public static final int OP_NEAREST      = 5;
    }

    /**
     * Chooses the source list in doInBackground and which delegate callback onPostExecute calls.
     */
    public static class SearchThreadType {
        public static final int SearchOneAccount    = 1;
        public static final int SearchAllAccounts   = 2;
        public static final int SearchBudgets       = 3;
        public static final int SearchScheduled     = 4;
    }

	/**
	 * Creates both result lists up front, so onPostExecute can hand over and clear them even when
	 * no branch of doInBackground matched searchType.
	 */
	public SearchThreadHandler (SearchThreadDelegate del, Map<String, Object> ar, int srcT) {
        delegate = del;
        argDict = ar;
        searchType = srcT;
        searchThreadResultArray = new ArrayList<Transaction>();
        searchThreadResultScheduledArray = new ArrayList<ScheduledTransactionHandler>();
	}


    /**
     * Case-insensitive substring test using default-locale upper casing. An empty subStr matches
     * anything, including an empty str, while an empty str matches no non-empty subStr:
     * ("Groceries", "cer") is true and ("", "a") is false. Null arguments throw
     * NullPointerException at length().
     */
    public static boolean isStringContainString(String str, String subStr) {
        boolean res = true;

        if (subStr.length() > 0) {
            if (str.length() > 0) {
                int pos = str.toUpperCase(Locale.getDefault()).indexOf(subStr.toUpperCase(Locale.getDefault()));
                if (pos < 0) {
                    res = false;
                }
            } else {
                res = false;
            }
        }
        return res;
    }

    /**
     * Must run before the instance isTransactionAccepted, which reads the field this sets.
     */
    private void setSearchString(String str) {
        expressionOperation = computeExpressionOperation(str);
    }

    /**
     * Returns OP_NONE unless the first character is one of the four operators and the rest passes
     * DataValidatorHelper.isNumber. Example: ">12.50" gives OP_GREATER and "x12" gives OP_NONE. A
     * null or empty string returns OP_NONE before charAt is reached.
     */
    public static int computeExpressionOperation(String str) {
        int res = TransactionSearchExpressionOperation.OP_NONE;

        if (str == null || str.length() == 0)
            return res;

        if (str.length() == 0)
            return res;

        char operator = str.charAt(0);

        String str2 = str.substring(1);

        if (DataValidatorHelper.isNumber(str2)) {
            str2 = NumberFormatHelper.stripNumberFormatFromString(str2);
            str2.replace("", ".");
            if (operator == '>') {
                res = TransactionSearchExpressionOperation.OP_GREATER;
            } else if (operator == '<') {
                res = TransactionSearchExpressionOperation.OP_LESS;
            } else if (operator == '=') {
                res = TransactionSearchExpressionOperation.OP_EQUAL;
            } else if (operator == '~') {
                res = TransactionSearchExpressionOperation.OP_NEAREST;
            }
        }

        return res;
    }

    /**
     * Collects the IDs of categories whose full name contains searchString. Doing this once per
     * search lets the per-transaction check compare IDs instead of names. An empty searchString
     * matches every category, since isStringContainString accepts an empty substring.
     */
    public static List<Long> precalculateCategoriesForSearchFilter(String searchString) {
        List<Long> listCategories = new ArrayList<Long>();

        List<Category> listAllCategories = ObdeTraManager.sharedManager().getCategories(ObdeTraManager.sharedManager().getUser());

        for (Category cat : listAllCategories) {
            if (isStringContainString(cat.fullName(), searchString) == true) {
                listCategories.add(cat.getId());
            }
        }

        return listCategories;
    }

    /**
     * Returns true on the first category ID found in both lists and false when either list is
     * empty; the cost grows with the product of the two sizes.
     */
    private static boolean isCategoryAssigmentsInPrecalculatedList(List<CategoryAssigment> listCategoriesAssigments, List<Long> listPrecalculatedCategories) {

        for (long categoryId:listPrecalculatedCategories) {
            for (CategoryAssigment ca:listCategoriesAssigments) {
                if (categoryId == ca.getCategoryId()) {
                    return true;
                }
            }
        }
        return  false;
    }


    /**
     * Combines four tests: the status and type bitmasks, the reconcile choice and the search
     * filter, and all of them must pass. The search filter runs only after the other three pass,
     * so rejected transactions skip its category and payee lookups. A null transaction is always
     * rejected.
     */
    public static boolean isTransactionAccepted(
                                                   Transaction transaction,
    	   										   int transactionTypeMask,
                                                   int transactionStatusMask,
                                                   Integer transReconcile,
                                                   String searchString,
                                                   int expressionOperation,
                                                   List<Long> listPrecalculatedCategoriesForSearchFilter
                                        		   ) {

        boolean res      = false;

        // Skip transaction based on its status
        boolean selectionStatus = true;
        boolean selectionType = true;
        boolean selectionReconcile = true, selectionSearchString = true;

        // A null status passes; otherwise the status bits must overlap the mask. Example: status 4
        // with mask 5 gives 4 and passes, but with mask 3 it gives 0 and fails.
        if (transaction == null) {
            selectionStatus = false;
        } else if (transaction.getStatus() != null 
        		&& (transaction.getStatus()&transactionStatusMask) == 0) {
        	selectionStatus = false;
        }

        // Skip transaction based on reconcile selection
        if (transaction != null && transReconcile != null) {
            if (transaction.getReconciled() != null 
            		&& transaction.getReconciled() == false 
            		&& transReconcile == 2)
            {
                selectionReconcile = false;
            } else if (transaction.getReconciled() != null 
            		&& transaction.getReconciled() == true 
            		&& transReconcile == 3)
            {
                selectionReconcile = false;
            }
        }

        // A mask of 0 rejects every non-null transaction here, and doInBackground passes 0 when
        // TRANSACTION_TYPE is missing.
        if (transaction != null 
        		&& (transaction.transactionType()&transactionTypeMask) == 0)
        {
            selectionType = false;
        }

        if (selectionStatus && selectionReconcile && selectionType) {
            // A null or whitespace-only string accepts, but a non-blank string reaches the filter
            // untrimmed.
            if (searchString == null || searchString.trim().length() == 0) {
                selectionSearchString = true;
            } else {
                boolean accepted = true;

                if (searchString != null && searchString.length() > 0) {
                    if (accepted) {
                        accepted = isTransactionAcceptedForSearchFilter(transaction, searchString, expressionOperation, listPrecalculatedCategoriesForSearchFilter);
                    }
                }
                selectionSearchString = accepted;
            }
        }

        if (selectionStatus && selectionType && selectionReconcile && selectionSearchString) {
            res = true;
        }

        return res;
    }

    /**
     * With OP_NONE the text is tried in order against categories, payee, description, notes and
     * checkbook number, stopping at the first hit. The localized BTN_NONE label also matches a
     * transaction that lacks categories, a payee or a description. The other operations compare
     * amounts in cents; OP_NEAREST matches none of the amount branches and so leaves the result
     * false.
     */
    private static boolean isTransactionAcceptedForSearchFilter(Transaction transaction,
                                                                String searchTransactionString,
                                                                int expressionOperation,
                                                                List<Long> listPrecalculatedCategoriesForSearchFilter ) {


        String searchString;

        boolean wasAccepted = false;

        if (transaction == null) {
            wasAccepted = false;
        } else {
            // Upper-cased once here so that the equality tests against the upper-cased BTN_NONE
            // label ignore case; isStringContainString upper-cases again on its own.
            searchString = searchTransactionString.toUpperCase(Locale.getDefault());

            if (expressionOperation == TransactionSearchExpressionOperation.OP_NONE) {

                // Check for Categories
                List<CategoryAssigment> arrayTransactionCategoriesAssigments = transaction.categoriesAssigments();

                boolean categoryFound = false, descFound = false, notesFound = false, payeeFound = false, checknumberFound = false;

                // Whole-string equality, not substring: searching for the label text selects
                // transactions with no category assignments. Otherwise any assigned category whose
                // ID is in the precalculated list accepts the transaction immediately.
                if (searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault())) == true && arrayTransactionCategoriesAssigments.size() == 0) {
                    return true;
                } else if (arrayTransactionCategoriesAssigments.size() > 0) {

                    // Test categories assigments
                    if (isCategoryAssigmentsInPrecalculatedList(arrayTransactionCategoriesAssigments,listPrecalculatedCategoriesForSearchFilter) == true) {
                        return true;
                    }
                }

                // Check for payee
                if (transaction.getPayee() != null) {
                    // getName() must be non-null; an empty name does not count as a text hit, even
                    // though isStringContainString accepts it for an empty search.
                    boolean res = isStringContainString(transaction.getPayee().getName(), searchString);
                    if (res && transaction.getPayee().getName().length() > 0) {
                        payeeFound = true;
                    } else {
                        payeeFound = false;
                    }
                }

                if (payeeFound == false) {
                    // A missing payee, or one with an empty name, matches the BTN_NONE label.
                    if (searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault())) == true) {
                        if (transaction.getPayee() != null) {
                            if (transaction.getPayee().getName().length() == 0) {
                                payeeFound = true;
                            }
                        } else {
                            payeeFound = true;
                        }
                    }
                }

                if (payeeFound) {
                    wasAccepted = true;
                } else {
                    // getDesc() is dereferenced for its length, so it must be non-null here; the
                    // BTN_NONE label matches an empty description below.
                    boolean res = isStringContainString(transaction.getDesc(), searchString);
                    if (res && transaction.getDesc().length() > 0) {
                        descFound = true;
                    } else {
                        descFound = false;
                    }

                    if (descFound == false) {
                        if (searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE).toUpperCase(Locale.getDefault())) == true) {

                            if (transaction.getDesc().length() == 0) {
                                descFound = true;
                            }
                        }
                    }

                    if (descFound) {
                        wasAccepted = true;
                    } else {

                        // Check for notes
                        if (isStringContainString(transaction.getNotes(), searchString) && transaction.getNotes().length() > 0) {
                            notesFound = true;
                        } else {
                            notesFound = false;
                        }

                        // Check for checknumber
                        String str = transaction.getCheckbookNumber().toString();
                        if (isStringContainString(str, searchString) && transaction.getAccount().getEnableCheckbookRegister()) {
                            checknumberFound = true;
                        } else {
                            checknumberFound = false;
                        }

                        if (categoryFound || descFound || notesFound || payeeFound || checknumberFound)
                            wasAccepted = true;
                        else
                            wasAccepted = false;
                    }
                }
            } else {
                double expressionAmount = 0.0;

                // substring(1) drops the operator character. A parse failure is logged and leaves
                // the amount at 0.0, so the comparison still runs against zero.
                try {
                    expressionAmount = NumberHelper.parseDouble(searchString.trim().substring(1));
                } catch (Exception e) {
                    Log.e("SearchThreadHandler", "ParseException: "+e.getMessage());
                }

                // Both sides become whole cents by truncation toward zero: 12.345 becomes 1234,
                // and a search for 12.50 becomes 1250.
                int amount = (int)(transaction.getAmount() * 100.00);
                int expressionAmountInt = (int)(100.0 * expressionAmount);

                // Equality compares the absolute values of both sides, so '=30' matches amounts of
                // 30.00 and -30.00.
                if (expressionOperation == TransactionSearchExpressionOperation.OP_EQUAL) {
                    if (Math.abs(amount) == Math.abs(expressionAmountInt)) {
                        wasAccepted = true;
                    }
                } else if (expressionOperation == TransactionSearchExpressionOperation.OP_LESS) {
                    // Less and greater compare the absolute transaction amount with the signed
                    // expression: an amount of -30.00 gives 3000, which passes '>25' (2500).
                    if (Math.abs(amount) < expressionAmountInt) {
                        wasAccepted = true;
                    }
                } else if (expressionOperation == TransactionSearchExpressionOperation.OP_GREATER) {
                    if (Math.abs(amount) > expressionAmountInt) {
                        wasAccepted = true;
                    }
                }

            }
        }

        return wasAccepted;
    }

    /**
     * Scheduled counterpart of the amount comparison above. It starts accepted and rejects on a
     * failed test, reading the expressionOperation field, so OP_NONE or OP_NEAREST leave every
     * handler accepted. doInBackground calls it only after setSearchString and only when the
     * operation is not OP_NONE.
     */
    private boolean isTransactionAccepted(ScheduledTransactionHandler transaction, String searchTransactionString) {
        boolean wasAccepted = true;

        double expressionAmount = 0.0;

        try {
            expressionAmount = NumberHelper.parseDouble(searchTransactionString.trim().substring(1));
        } catch (Exception e) {
            Log.e("SearchThreadHandler", "ParseException: "+e.getMessage());
        }

        int amount = (int)(transaction.getAmount() * 100.0);
        int expressionAmountInt = (int)(expressionAmount * 100.0);

        if (expressionOperation == TransactionSearchExpressionOperation.OP_EQUAL) {
            if (Math.abs(amount) != Math.abs(expressionAmountInt))
                wasAccepted = false;
        } else if (expressionOperation == TransactionSearchExpressionOperation.OP_LESS) {
            if (Math.abs(amount) >= expressionAmountInt)
                wasAccepted = false;
        } else if (expressionOperation == TransactionSearchExpressionOperation.OP_GREATER) {
            if (Math.abs(amount) <= expressionAmountInt)
                wasAccepted = false;
        }

        return wasAccepted;
    }

	@Override
	protected Void doInBackground(Void... arg0) {

        // Sets the worker thread to Thread.NORM_PRIORITY before the search runs.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        // Missing masks default to 0, and a type mask of 0 rejects every non-null transaction, so
        // TRANSACTION_TYPE needs a value for any ordinary transaction to pass.
        int transactionTypeMask;
        if (((Integer) argDict.get("TRANSACTION_TYPE")) == null)
            transactionTypeMask = 0;
        else
            transactionTypeMask = (Integer) argDict.get("TRANSACTION_TYPE");

        int transactionStatusMask;
        if (((Integer) argDict.get("TRANSACTION_STATUS")) == null)
            transactionStatusMask = 0;
        else
            transactionStatusMask = (Integer) argDict.get("TRANSACTION_STATUS");

        String searchString = (String) argDict.get("TRANSACTION_SEARCH_STRING");
        Integer transReconcile = (Integer) argDict.get("TRANSACTION_RECONCILE");
        Date dateToSearch = (Date) argDict.get("TRANSACTION_SEARCH_DATE");
        // The time of day is removed, so only the day is used for the scheduled lookup.
        if (dateToSearch != null)
            dateToSearch = DateHelper.timelessDateFromDate(dateToSearch);
        String sortByFieldName = (String) argDict.get("TRANSACTION_SORT_FIELD_NAME");
        final boolean ascending;
        // Sorting defaults to ascending when the key is absent.
        if (((Boolean) argDict.get("TRANSACTION_SORT_IS_ASC")) == null)
            ascending = true;
        else
            ascending = ((Boolean) argDict.get("TRANSACTION_SORT_IS_ASC"));

        List<Transaction> allTransactionsArray = null;
        ArrayList<Transaction> filteredTransactionsArray = new ArrayList<Transaction>();


        // Set when a '~' search has already produced the final list, so the per-transaction filter
        // below is skipped.
        boolean isRangeSearch = false;


        if (searchType == SearchThreadType.SearchOneAccount
        		|| searchType == SearchThreadType.SearchAllAccounts)
        {
        	
            if (searchType == SearchThreadType.SearchOneAccount) {
                Account account = (Account) argDict.get("ACCOUNT");
                // ACCOUNT must be present for SearchOneAccount, because transactionsHistory() is
                // called on it directly.
                allTransactionsArray = account.transactionsHistory();
            } else if (searchType == SearchThreadType.SearchAllAccounts) {
                // Appends the histories of every listed account into one new list, in account
                // order, before filtering and sorting.
                List<Account> accountsArray = (List<Account>) argDict.get("ACCOUNTS_ARRAY");

                allTransactionsArray = new ArrayList<Transaction>();

                for (Account account:accountsArray) {
                    allTransactionsArray.addAll(account.transactionsHistory());
                }
            }

            if (searchString != null && searchString.length() > 0) {
                // A leading '~' hands the whole list to TransactionSearchByRangeHelper, and its
                // output replaces the source; those results later bypass the mask and reconcile
                // checks.
                if (searchString.charAt(0) == '~') {
                    isRangeSearch = true;
                    allTransactionsArray = TransactionSearchByRangeHelper.searchTransactions(allTransactionsArray, searchString);
                }
            }
        } else if (searchType == SearchThreadType.SearchBudgets) {

            Budget budget = (Budget) argDict.get("BUDGET");

            // sortByFieldName is dereferenced here, so TRANSACTION_SORT_FIELD_NAME must be set for
            // budget searches. Sorting by "amount" orders the links by the budget's expense on
            // each transaction, not by the transaction amount.
            if (sortByFieldName.equals("amount")) {
                List<TransactionBudgetLink> amountSortedTransactionLinksArray = budget.transactionsLinks();

                // Sort transactions for budget
                Collections.sort(amountSortedTransactionLinksArray, new Comparator<TransactionBudgetLink>() {
                    @Override
                    public int compare(TransactionBudgetLink link1, TransactionBudgetLink link2) {
                        Transaction tr1 = link1.getTransaction();
                        Transaction tr2 = link2.getTransaction();

                        Double expense1 = budget.expensesOnTransaction(tr1);
                        Double expense2 = budget.expensesOnTransaction(tr2);

                        // Descending order is written out by hand as the reverse of the ascending
                        // comparison: expenses 5.0 and 8.0 give -1 when ascending and 1 when
                        // descending.
                        if (ascending) {
                            return expense1.compareTo(expense2);
                        } else {
                            if (expense1 < expense2)
                                return 1;
                            else if (expense1.doubleValue() == expense2.doubleValue()) {
                                return 0;
                            } else {
                                return -1;
                            }
                        }

                    }
                });

                // Reduces the sorted links to their transactions, so the common path below treats
                // budget results like account results.
                ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                for (TransactionBudgetLink link:amountSortedTransactionLinksArray) {
                    transactions.add(link.getTransaction());
                }
                allTransactionsArray = transactions;
            } else {
                // Other sort fields take the manager's list as it is, and the common ArrayHelper
                // sort below orders it.
                allTransactionsArray = ObdeTraManager.sharedManager().transactionsForBudget(budget);
            }
            if (searchString != null && searchString.length() > 0) {
                if (searchString.charAt(0) == '~') {
                    isRangeSearch = true;
                    allTransactionsArray = TransactionSearchByRangeHelper.searchTransactions(allTransactionsArray, searchString);
                }
            }

        } else if (searchType == SearchThreadType.SearchScheduled) {
            List<ScheduledTransactionHandler> allTransactionsArrayScheduled = null;

            // With a date, only the handlers for that day are loaded and later go through
            // searchTransactions; without a date, the full scheduled list goes through
            // searchScheduledTransactions.
            if (dateToSearch != null) {
				allTransactionsArrayScheduled = ObdeTraManager
						.sharedManager()
						.scheduledTransactionsHandlersArrayForDate(dateToSearch);
            } else {
				allTransactionsArrayScheduled = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();
            }


            //set transaction search string and obtain expression operator
            setSearchString(searchString);

            ScheduledTransactionSearchHelper searchHelper = new ScheduledTransactionSearchHelper();
            // This status mask is a fixed value, not the TRANSACTION_STATUS argument.
            searchHelper.transactionStatusMask = 3;
            searchHelper.transactionTypeMask = transactionTypeMask;

            // Text goes to the helper only for plain searches, so a numeric expression such as
            // '>25' is not also matched as text.
            if (expressionOperation == TransactionSearchExpressionOperation.OP_NONE) {
                searchHelper.searchString = searchString;
			}

            List<ScheduledTransactionHandler> filteredTransactionsArrayScheduled = null;

            if (dateToSearch != null) {
            	filteredTransactionsArrayScheduled = searchHelper.searchTransactions(allTransactionsArrayScheduled);
            } else {
                filteredTransactionsArrayScheduled = searchHelper.searchScheduledTransactions(allTransactionsArrayScheduled);
            }

            // A '~' search is recomputed from the unfiltered list and replaces the helper's
            // filtered result entirely.
            if (searchString != null && searchString.length() > 0 && searchString.charAt(0) == '~') {
                isRangeSearch = true;
                filteredTransactionsArrayScheduled = TransactionSearchByRangeHelper.searchScheduledTransactions(allTransactionsArrayScheduled, searchString);
            } else {
                // Numeric expressions are then applied one handler at a time, and the helper's
                // list is cleared and refilled in place rather than replaced.
                if (expressionOperation != TransactionSearchExpressionOperation.OP_NONE) {
                    List<ScheduledTransactionHandler> filteredTransactionsByOperation = new ArrayList<ScheduledTransactionHandler>();

                    for (ScheduledTransactionHandler transaction:filteredTransactionsArrayScheduled) {
                        if (isTransactionAccepted(transaction, searchString)) {
                            filteredTransactionsByOperation.add(transaction);
						}
                    }
                    filteredTransactionsArrayScheduled.clear();
                    filteredTransactionsArrayScheduled.addAll(filteredTransactionsByOperation);
                }
			}
            
            List<ScheduledTransactionHandler> sortedTransactionsArray = ArrayHelper.sortScheduledTransactionArray(
            		filteredTransactionsArrayScheduled,
            		sortByFieldName,
            		ascending);

            
            // Emptiness reflects the loaded list, not the filtered one, which separates an empty
            // source from a search with no matches.
            searchThreadIsEmptySearch = allTransactionsArrayScheduled.size() > 0 ? false : true;
            searchThreadResultScheduledArray.addAll(sortedTransactionsArray);

        }

        if (searchType != SearchThreadType.SearchScheduled) {
            if (isRangeSearch) {
                // Range results are kept as they are, without the mask and reconcile checks.
                filteredTransactionsArray.addAll(allTransactionsArray);
            } else {

                String searchStringAux = "";
                if (searchString != null)
                    searchStringAux = searchString.toUpperCase(Locale.getDefault()).trim();

                // A local that hides the field. It is computed from the trimmed, upper-cased
                // string, while isTransactionAccepted below still receives the original
                // searchString.
                int expressionOperation = computeExpressionOperation(searchStringAux);

                // Category IDs are found once here and reused for every transaction in the loop.
                List<Long> listPrecalculatedCategoriesForSearchFilter = precalculateCategoriesForSearchFilter(searchStringAux);

				for (Transaction transaction:allTransactionsArray) {
                    if (isTransactionAccepted(transaction, transactionTypeMask, transactionStatusMask, transReconcile, searchString, expressionOperation, listPrecalculatedCategoriesForSearchFilter)) {
						filteredTransactionsArray.add(transaction);
					}
				}
            }

            // Range and ordinary results are both sorted here, after any filtering.
            List<Transaction> sortedTransactionsArray = ArrayHelper.sortTransactionArray(
                    filteredTransactionsArray,
                    sortByFieldName,
                    ascending);

            // As in the scheduled branch, emptiness is judged on the loaded list before filtering.
            searchThreadIsEmptySearch = allTransactionsArray.size() > 0 ? false : true;
            searchThreadResultArray.addAll(sortedTransactionsArray);
        }


		return null;
	}

    /**
     * Runs after doInBackground completes and picks the delegate callback by searchType.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (searchType != SearchThreadType.SearchScheduled) {
            delegate.searchThreadDidFinishSearchWithResult(this, searchThreadResultArray, searchThreadIsEmptySearch);
        } else {
            delegate.searchThreadDidFinishSearchWithResultScheduled(this, searchThreadResultScheduledArray, searchThreadIsEmptySearch);
        }

        // The delegate received these same list instances, so clearing them here also empties what
        // it was given; a delegate that keeps the results must copy them during the callback.
        searchThreadResultArray.clear();
        searchThreadResultScheduledArray.clear();
    }
}
