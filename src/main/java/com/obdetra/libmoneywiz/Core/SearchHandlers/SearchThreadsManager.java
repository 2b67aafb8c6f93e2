/*
 * Keeps a list of running SearchThreadHandler tasks and starts, prunes and cancels them on behalf
 * of delegates. Each public start method checks its main argument, packs the search parameters
 * into a string-keyed map and passes it with a numeric search type to startThreadWithDelegate.
 * That method drops finished handlers, optionally cancels the delegate's earlier search, then adds
 * and executes the new handler. The handler list also serves as the lock object for reads and
 * writes of it. Cancelled handlers are removed from the list at once, while finished ones are
 * pruned only when the next search starts.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import android.os.AsyncTask;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchThreadsManager {

    /**
     * Handlers that have been started and not yet removed; finished tasks stay here until the next
     * start prunes them. Every access synchronizes on this list itself.
     */
    ArrayList<SearchThreadHandler> threadsHandlersArray;

    public SearchThreadsManager() {
        threadsHandlersArray = new ArrayList<SearchThreadHandler>();
    }

    /**
     * Cancels any handlers still listed when the manager is garbage-collected; running tasks are
     * not interrupted because cancel(false) is used.
     */
    @Override
    protected void finalize() {
        cancelAllThreads();
    }

    public void cancelAllThreads() {

        if (threadsHandlersArray != null) {
            synchronized (threadsHandlersArray) {

                // iterate over a copy, handlers are removed from the list inside the loop
                for (SearchThreadHandler sth : new ArrayList<SearchThreadHandler>(threadsHandlersArray)) {
                    // Each cancel is wrapped separately, so one failure is logged and the
                    // remaining handlers are still cancelled and removed.
                    try
                    {
                        // cancel(false) does not interrupt a task already in doInBackground;
                        // AsyncTask then calls onCancelled instead of onPostExecute when that work
                        // ends.
                        sth.cancel(false);
                        removeThreadFromQueue(sth);
                    }
                    catch (Exception e)
                    {
                        Log.e("error canceling thread", e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Cancels and removes only the first handler whose delegate matches. If several searches were
     * started for the same delegate without cancelPrevSearch, the later ones keep running. Nothing
     * happens when no handler matches.
     */
    public void cancelSearchForDelegate(SearchThreadDelegate delegate) {
        SearchThreadHandler delegateThreadHandler = findThreadHandlerForDelegate(delegate);

        synchronized (threadsHandlersArray) {
            if ((threadsHandlersArray != null) && (delegateThreadHandler != null)) {
                try
                {
                    delegateThreadHandler.cancel(false);
                    removeThreadFromQueue(delegateThreadHandler);
                }
                catch (Exception e)
                {
                    Log.e("error canceling thread", e.getMessage());
                }

            }
        }

    }



    /**
     * Returns the first handler whose delegate matches by ObdeTraManager.safeEquals, or null if
     * none does.
     */
    private SearchThreadHandler findThreadHandlerForDelegate(SearchThreadDelegate delegate) {
        synchronized (threadsHandlersArray) {
            for (SearchThreadHandler sth : threadsHandlersArray) {
                if(ObdeTraManager.safeEquals(sth.delegate, delegate)) {
                    return sth;
                }
            }
        }

        return null;
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to the handler, and a handler not in
     * the list leaves it unchanged. Java monitors are reentrant, so callers that already hold the
     * list lock can call this.
     */
    private void removeThreadFromQueue(SearchThreadHandler thread) {

        synchronized (threadsHandlersArray) {
            threadsHandlersArray.remove(thread);
        }
    }



    /**
     * Starts a search of type 1 over one account's transactions, with a reconcile filter added
     * under TRANSACTION_RECONCILE. A null account returns without starting anything, so the
     * delegate is never called back.
     */
    public void startSearchThreadForAccountTransactionsV2 (Account account,
                                                           int transactionsType,
                                                           int transactionsStatus,
                                                           String transactionSortByFieldName,
                                                           int recFilter,
                                                           String searchString,
                                                           boolean searchIsAsc,
                                                           SearchThreadDelegate delegate,
                                                           boolean cancelPrevSearch) {



        if (account == null) {
            return;
        }

        // A null search string is stored as an empty string, while the sort field name is stored
        // as given, null included.
        String s = (searchString == null) ? "" : searchString;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("ACCOUNT", account);
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_STATUS", Integer.valueOf(transactionsStatus));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", transactionSortByFieldName);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);
        argDict.put("TRANSACTION_RECONCILE", Integer.valueOf(recFilter));

        startThreadWithDelegate(delegate, argDict, 1, cancelPrevSearch);

    }

    /**
     * Removes every handler whose AsyncTask status is FINISHED and returns how many were removed.
     * Pending and running tasks, including cancelled ones still running, stay listed.
     */
    private int removeFinishedThreadsFromQueue () {

        ArrayList<SearchThreadHandler> finishedThreads = new ArrayList<SearchThreadHandler>();

        synchronized (threadsHandlersArray) {
            for (SearchThreadHandler sth : threadsHandlersArray) {

                if(sth.getStatus()==AsyncTask.Status.FINISHED) {
                    finishedThreads.add(sth);
                }
            }

            // Removal happens after the loop because removing during the for-each would throw
            // ConcurrentModificationException.
            threadsHandlersArray.removeAll(finishedThreads);
        }
        return finishedThreads.size();
    }

    /**
     * Order matters here. Finished handlers are pruned first, so the first-match lookup in
     * cancelSearchForDelegate cannot stop at a finished handler for this delegate and leave a
     * running one untouched.
     */
    private void startThreadWithDelegate (SearchThreadDelegate delegate, Map<String, Object> argDict, int searchType, boolean cancelPrevSearch) {

        removeFinishedThreadsFromQueue();

        if (cancelPrevSearch)
            cancelSearchForDelegate(delegate);
        // A new handler is created each time because an AsyncTask instance can be executed only
        // once.
        SearchThreadHandler handler = new SearchThreadHandler(delegate, argDict, searchType);
        synchronized (threadsHandlersArray) {

            threadsHandlersArray.add(handler);

            // The add and this read happen under the same lock, so the last element is the handler
            // just created.
            handler = threadsHandlersArray.get(threadsHandlersArray.size() - 1);
            // execute() returns at once and results reach the delegate later through the handler.
            // AsyncTask documents that execute must be invoked on the main thread, so the start
            // methods inherit that requirement.
            handler.execute();
        }

    }


    /**
     * Same as the V2 account search but without a reconcile entry; both use search type 1.
     */
    public void startSearchThreadForAccountTransactions (Account account,
                                                         int transactionsType,
                                                         int transactionsStatus,
                                                         String transactionSortByFieldName,
                                                         String searchString,
                                                         boolean searchIsAsc,
                                                         SearchThreadDelegate delegate,
                                                         boolean cancelPrevSearch) {

        if (account == null) {
            return;
        }

        String s = (searchString == null) ? "" : searchString;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("ACCOUNT", account);
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_STATUS", Integer.valueOf(transactionsStatus));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", transactionSortByFieldName);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);

        startThreadWithDelegate(delegate, argDict, 1, cancelPrevSearch);

    }


    /**
     * Starts a search of type 4 for scheduled transactions. Unlike the other starters, it has no
     * required object to check and turns a null sort field into an empty string. It adds
     * TRANSACTION_SEARCH_DATE only when a date is given.
     */
    public void startSearchThreadForScheduledTransactionsType (int transactionsType,
                                                               Date transactionsDateToShow,
                                                               String transactionSortByFieldName,
                                                               String searchString,
                                                               boolean searchIsAsc,
                                                               SearchThreadDelegate delegate,
                                                               boolean cancelPrevSearch) {

        String s = (searchString == null) ? "" : searchString;
        String s1 = (transactionSortByFieldName == null) ? "" : transactionSortByFieldName;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", s1);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);
        if (transactionsDateToShow != null)
            argDict.put("TRANSACTION_SEARCH_DATE", transactionsDateToShow);

        startThreadWithDelegate(delegate, argDict, 4, cancelPrevSearch);

    }


    /**
     * Starts a search of type 2 over a list of accounts with a reconcile filter. A null or empty
     * list starts nothing.
     */
    public void startSearchThreadForAllAccountsTransactionsV2 (List<Account> accountsArray,
                                                               int transactionsType,
                                                               int transactionsStatus,
                                                               String transactionSortByFieldName,
                                                               int recFilter,
                                                               String searchString,
                                                               boolean searchIsAsc,
                                                               SearchThreadDelegate delegate,
                                                               boolean cancelPrevSearch)
    {

        if (accountsArray == null || (accountsArray.size() == 0)) {
            return;
        }

        String s = (searchString == null) ? "" : searchString;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("ACCOUNTS_ARRAY", accountsArray);
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_STATUS", Integer.valueOf(transactionsStatus));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", transactionSortByFieldName);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);
        argDict.put("TRANSACTION_RECONCILE", Integer.valueOf(recFilter));

        startThreadWithDelegate(delegate, argDict, 2, cancelPrevSearch);

    }


    /**
     * Type 2 search over several accounts without the reconcile entry; a null or empty list starts
     * nothing.
     */
    public void startSearchThreadForAllAccountsTransactions (List<Account> accountsArray,
                                                             int transactionsType,
                                                             int transactionsStatus,
                                                             String transactionSortByFieldName,
                                                             String searchString,
                                                             boolean searchIsAsc,
                                                             SearchThreadDelegate delegate,
                                                             boolean cancelPrevSearch)
    {

        if (accountsArray == null || (accountsArray.size() == 0)) {
            return;
        }

        String s = (searchString == null) ? "" : searchString;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("ACCOUNTS_ARRAY", accountsArray);
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_STATUS", Integer.valueOf(transactionsStatus));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", transactionSortByFieldName);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);

        startThreadWithDelegate(delegate, argDict, 2, cancelPrevSearch);

    }


    /**
     * Type 3 search over one budget's transactions; a null budget starts nothing.
     */
    public void startSearchThreadForBudgetTransactions (Budget budget,
                                                        int transactionsType,
                                                        int transactionsStatus,
                                                        String transactionSortByFieldName,
                                                        String searchString,
                                                        boolean searchIsAsc,
                                                        SearchThreadDelegate delegate,
                                                        boolean cancelPrevSearch) {

        if (budget == null) {
            return;
        }

        String s = (searchString == null) ? "" : searchString;
        Map<String, Object> argDict = new HashMap<String, Object>();
        argDict.put("BUDGET", budget);
        argDict.put("TRANSACTION_TYPE", Integer.valueOf(transactionsType));
        argDict.put("TRANSACTION_STATUS", Integer.valueOf(transactionsStatus));
        argDict.put("TRANSACTION_SORT_FIELD_NAME", transactionSortByFieldName);
        argDict.put("TRANSACTION_SORT_IS_ASC", Boolean.valueOf(searchIsAsc));
        argDict.put("TRANSACTION_SEARCH_STRING", s);

        startThreadWithDelegate(delegate, argDict, 3, cancelPrevSearch);

    }



}
