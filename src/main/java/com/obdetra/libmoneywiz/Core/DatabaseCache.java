/*
 * Holds in-memory lists of the library's record types (users, settings, categories, accounts,
 * transactions, budgets, payees and several link types) and answers lookups against them by id,
 * GID, owner or link field. Each list starts null, is filled wholesale by an addAll method or on
 * demand by an insert method, and is reset to null by invalidateCache. updateCacheObject and
 * deleteCacheObject pick the per-type code from the object's simple class name and touch a list
 * only when it is already loaded. Most lookups scan linearly, but transactions, sync commands and
 * category assignments are found by binary search on id, and category assignments also have a
 * second list ordered by transaction id. Categories, accounts, budgets and payees are re-sorted
 * after every insert and update, and list access runs inside blocks synchronized on the list
 * object itself.
 */
package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * No constructor is declared, so a new cache has every list null; the owner of the instance
 * decides when each list is loaded, invalidated and reloaded.
 */
public class DatabaseCache {

    /**
     * A null list means that type has not been loaded: lookups then return null or an empty
     * result, update and delete do nothing and report false, and the insert methods create an
     * empty list first.
     */
    public List<User> arrayCachedUsers = null;
    public List<CommonSettings> arrayCachedCommonSettings = null;
    /**
     * Kept sorted by the "id" key through ArrayHelper after every addAll, insert and update, and
     * replaced by the sorted copy each time.
     */
    public List<Category> arrayCachedCategories = null;
    /**
     * Kept in the order produced by ArrayHelper.sortAccountArrayByOrderAndHidden after every
     * addAll, insert and update.
     */
    public List<Account> arrayCachedAccounts = null;
    public List<AppSettings> arrayCachedAppSettings = null;
    public List<StringHistoryItem> arrayCachedStringHistoryItem = null;
    /**
     * Kept sorted by the "name" key through ArrayHelper after every addAll, insert and update.
     */
    public List<Budget> arrayCachedBudgets = null;
    public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;
    /**
     * Kept sorted by the "name" key through ArrayHelper after every addAll, insert and update.
     */
    public List<Payee> arrayCachedPayees = null;
    /**
     * Searched by binary search on id in getTransactionById, updateTransaction and
     * deleteCacheObject, yet never sorted here, so whoever loads and inserts must keep ascending
     * id order for those searches to find entries.
     */
    public List<Transaction> arrayCachedTransactions = null;
    public List<AccountBudgetLink> arrayCachedAccountBudgetLinks = null;
    /**
     * Found by binary search on id in getCategoryAssigmentWithId, updateCategoryAssigment and
     * deleteCacheObject; inserts append at the end, so ascending id order depends on the order
     * objects arrive in.
     */
    public List<CategoryAssigment> arrayCachedCategoryAssignments = null;
    /**
     * Holds the same CategoryAssigment objects as arrayCachedCategoryAssignments but ordered by
     * transactionId, with a null transactionId treated as -1; getCategoryAssigmentForTransaction
     * binary-searches it, and the assignment add, insert, update and delete paths keep it in step
     * with the main list.
     */
    private List<CategoryAssigment> arrayCachedCategoryAssignmentsIndexByTransactions = null;
    public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
    public List<TransactionBudgetLink> arrayCachedTransactionBudgetLinks = null;
    /**
     * updateSyncCommand binary-searches this list by id, so it has to stay in ascending id order.
     */
    public List<SyncCommand> arrayCachedSyncCommands = null;

    /**
     * Drops every list, the private transaction index included, so lookups return null or empty
     * results and updateCacheObject reports false for every type until lists are loaded again by
     * addAll or insert calls.
     */
    public void invalidateCache() {
        arrayCachedUsers = null;
        arrayCachedCommonSettings = null;
        arrayCachedCategories = null;
        arrayCachedAccounts = null;
        arrayCachedAppSettings = null;
        arrayCachedStringHistoryItem = null;
        arrayCachedBudgets = null;
        arrayCachedWithdrawRefundTransactionLinks = null;
        arrayCachedPayees = null;
        arrayCachedTransactions = null;
        arrayCachedAccountBudgetLinks = null;
        arrayCachedCategoryAssignments = null;
        arrayCachedCategoryAssignmentsIndexByTransactions = null;
        arrayCachedScheduledTransactionHandlers = null;
        arrayCachedTransactionBudgetLinks = null;
        arrayCachedSyncCommands = null;
    }

    /**
     * Returns true whenever the list for the object's type is loaded, even if no cached entry has
     * the object's id, because the flag is set before the per-type update runs; an unloaded list
     * or an unrecognised class name returns false and leaves objectWasUpdated untouched.
     */
    public boolean updateCacheObject(Object o) {

        boolean didUpdateInCache = false;
        // Dispatch compares simple class names instead of using instanceof, so an object whose
        // class has a different simple name falls through every branch and is ignored with a false
        // result.
        String className = o.getClass().getSimpleName();
        // A '$' after the first character cuts the name there, so a class whose simple name is
        // "Payee$1x" is handled as "Payee"; a '$' at index 0 leaves the name unchanged. The cast
        // in the chosen branch must still succeed, or a ClassCastException is thrown.
        if(className.indexOf("$") > 0)
            className = className.substring(0, className.indexOf("$"));

        if (className.equals("User")) {
            if (arrayCachedUsers != null) {
                didUpdateInCache = true;
                User newObj = (User) o;
                // The flag is set on the incoming object, which then replaces the cached entry
                // with the same id, so the stored instance carries objectWasUpdated = true.
                newObj.objectWasUpdated = true;
                updateUser(newObj);
            }
        } else if (className.equals("CommonSettings")) {
            if (arrayCachedCommonSettings != null) {
                didUpdateInCache = true;
                CommonSettings newObj = (CommonSettings) o;
                newObj.objectWasUpdated = true;
                updateCommonSetting(newObj);
            }
        } else if (className.equals("Category")) {
            if (arrayCachedCategories != null) {
                didUpdateInCache = true;
                Category newObj = (Category) o;
                newObj.objectWasUpdated = true;
                updateCategory(newObj);
            }
        } else if (className.equals("Account")) {
            if (arrayCachedAccounts != null) {
                didUpdateInCache = true;
                Account newObj = (Account) o;
                newObj.objectWasUpdated = true;
                // updateAccount re-sorts the account list after the replacement, so the updated
                // account may move to a new position.
                updateAccount(newObj);
            }
        } else if (className.equals("AppSettings")) {
            if (arrayCachedAppSettings != null) {
                didUpdateInCache = true;
                AppSettings newObj = (AppSettings) o;
                newObj.objectWasUpdated = true;
                updateAppSettings(newObj);
            }
        } else if (className.equals("StringHistoryItem")) {
            if (arrayCachedStringHistoryItem != null) {
                didUpdateInCache = true;
                StringHistoryItem newObj = (StringHistoryItem) o;
                newObj.objectWasUpdated = true;
                updateStringHistoryItem(newObj);
            }
        } else if (className.equals("Budget")) {
            if (arrayCachedBudgets != null) {
                didUpdateInCache = true;
                Budget newObj = (Budget) o;
                newObj.objectWasUpdated = true;
                updateBudget(newObj);
            }
        } else if (className.equals("WithdrawRefundTransactionLink")) {
            if (arrayCachedWithdrawRefundTransactionLinks != null) {
                didUpdateInCache = true;
                WithdrawRefundTransactionLink newObj = (WithdrawRefundTransactionLink) o;
                newObj.objectWasUpdated = true;
                updateWithdrawRefundTransactionLink(newObj);
            }
        } else if (className.equals("AccountBudgetLink")) {
            if (arrayCachedAccountBudgetLinks != null) {
                didUpdateInCache = true;
                AccountBudgetLink newObj = (AccountBudgetLink) o;
                newObj.objectWasUpdated = true;
                updateAccountBudgetLink(newObj);
            }
        } else if (className.equals("Payee")) {
            if (arrayCachedPayees != null) {
                didUpdateInCache = true;
                Payee newObj = (Payee) o;
                newObj.objectWasUpdated = true;
                updatePayee(newObj);
            }
        } else if (className.equals("Transaction")) {
            if (arrayCachedTransactions != null) {
                didUpdateInCache = true;
                Transaction newObj = (Transaction) o;
                newObj.objectWasUpdated = true;
                // updateTransaction locates the entry by binary search on id, so a replacement
                // only happens when the transaction list is in ascending id order and holds that
                // id.
                updateTransaction(newObj);
            }
        } else if (className.equals("CategoryAssigment")) {
            if (arrayCachedCategoryAssignments != null) {
                didUpdateInCache = true;
                CategoryAssigment newObj = (CategoryAssigment) o;
                newObj.objectWasUpdated = true;
                // updateCategoryAssigment also swaps the new object into the transaction-ordered
                // index in place of the old one.
                updateCategoryAssigment(newObj);
            }
        } else if (className.equals("ScheduledTransactionHandler")) {

            if (arrayCachedScheduledTransactionHandlers != null) {
                didUpdateInCache = true;
                ScheduledTransactionHandler newObj = (ScheduledTransactionHandler) o;
                newObj.objectWasUpdated = true;
                updateScheduledTransactionHandler(newObj);
            }
        } else if (className.equals("TransactionBudgetLink")) {
            if (arrayCachedTransactionBudgetLinks != null) {
                didUpdateInCache = true;
                TransactionBudgetLink newObj = (TransactionBudgetLink) o;
                newObj.objectWasUpdated = true;
                updateTransactionBudgetLink(newObj);
            }
        } else if (className.equals("SyncCommand")) {
            if (arrayCachedSyncCommands != null) {
                didUpdateInCache = true;
                SyncCommand newObj = (SyncCommand) o;
                newObj.objectWasUpdated = true;
                // updateSyncCommand replaces by binary search on id, with the same ordering
                // requirement as transactions.
                updateSyncCommand(newObj);
            }
        }
        return didUpdateInCache;

    }

    /**
     * Removes the cached entry with the same id as o and returns true when a matching entry was
     * found; an unloaded list or unknown class name returns false. Most branches match by id
     * value, so o may be a different instance from the cached one, while the Transaction and
     * CategoryAssigment branches confirm the id by binary search and then remove through
     * List.remove(Object), which matches by equals.
     */
    public boolean deleteCacheObject(Object o) {

        boolean didUpdateInCache = false;
        String className = o.getClass().getSimpleName();
        if(className.indexOf("$") > 0)
            className = className.substring(0, className.indexOf("$"));

        if (className.equals("User")) {
            User objAux = (User) o;
            if (arrayCachedUsers != null) {
                synchronized (arrayCachedUsers) {
                    for (User obj : arrayCachedUsers) {
                        // Both ids are unboxed, so a null id on the cached entry or on o throws
                        // NullPointerException.
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            // Removing during the for-each works only because break follows at
                            // once; carrying on with the iteration after remove would throw
                            // ConcurrentModificationException.
                            arrayCachedUsers.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("CommonSettings")) {
            CommonSettings objAux = (CommonSettings) o;
            if (arrayCachedCommonSettings != null) {
                synchronized (arrayCachedCommonSettings) {
                    for (CommonSettings obj : arrayCachedCommonSettings) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedCommonSettings.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("Category")) {
            Category objAux = (Category) o;
            if (arrayCachedCategories != null) {
                synchronized (arrayCachedCategories) {
                    for (Category obj : arrayCachedCategories) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedCategories.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("SyncCommand")) {
            SyncCommand objAux = (SyncCommand) o;
            if (arrayCachedSyncCommands != null) {
                synchronized (arrayCachedSyncCommands) {
                    for (SyncCommand obj : arrayCachedSyncCommands) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedSyncCommands.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("Transaction")) {
            Transaction objAux = (Transaction) o;
            if (arrayCachedTransactions != null) {
                synchronized (arrayCachedTransactions) {

                    // Orders by id with Long.compareTo; the binary search it drives assumes the
                    // transaction list is already in ascending id order.
                    Comparator<Transaction> c = new Comparator<Transaction>()
                    {
                        @Override
                        public int compare(Transaction s1, Transaction s2)
                        {
                            return s1.getId().compareTo(s2.getId());
                        }
                    };
                    // The index i serves only as a found test; a negative result, such as -3 for
                    // id 6 in ids [2, 5, 9], means no entry has that id and nothing is removed.
                    int i = Collections.binarySearch(arrayCachedTransactions, objAux, c);
                    if(i >= 0) {
                        // Removal goes by equals on objAux rather than by the index found above.
                        arrayCachedTransactions.remove(objAux);
                        didUpdateInCache = true;
                    }
                }
            }
        } else if (className.equals("Account")) {
            Account objAux = (Account) o;
            if (arrayCachedAccounts != null) {
                synchronized (arrayCachedAccounts) {
                    for (Account obj : arrayCachedAccounts) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedAccounts.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("AppSettings")) {
            AppSettings objAux = (AppSettings) o;
            if (arrayCachedAppSettings != null) {
                synchronized (arrayCachedAppSettings) {
                    for (AppSettings obj : arrayCachedAppSettings) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedAppSettings.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("StringHistoryItem")) {
            StringHistoryItem objAux = (StringHistoryItem) o;
            if (arrayCachedStringHistoryItem != null) {
                synchronized (arrayCachedStringHistoryItem) {
                    for (StringHistoryItem obj : arrayCachedStringHistoryItem) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedStringHistoryItem.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("AccountBudgetLink")) {
            AccountBudgetLink objAux = (AccountBudgetLink) o;
            if (arrayCachedAccountBudgetLinks != null) {
                synchronized (arrayCachedAccountBudgetLinks) {
                    for (AccountBudgetLink obj : arrayCachedAccountBudgetLinks) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedAccountBudgetLinks.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("Budget")) {
            Budget objAux = (Budget) o;
            if (arrayCachedBudgets != null) {
                synchronized (arrayCachedBudgets) {
                    for (Budget obj : arrayCachedBudgets) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedBudgets.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("WithdrawRefundTransactionLink")) {
            WithdrawRefundTransactionLink objAux = (WithdrawRefundTransactionLink) o;
            if (arrayCachedWithdrawRefundTransactionLinks != null) {
                synchronized (arrayCachedWithdrawRefundTransactionLinks) {
                    for (WithdrawRefundTransactionLink obj : arrayCachedWithdrawRefundTransactionLinks) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedWithdrawRefundTransactionLinks.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("Payee")) {
            Payee objAux = (Payee) o;
            if (arrayCachedPayees != null) {
                synchronized (arrayCachedPayees) {
                    for (Payee obj : arrayCachedPayees) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedPayees.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("CategoryAssigment")) {
            CategoryAssigment objAux = (CategoryAssigment) o;
            if (arrayCachedCategoryAssignments != null) {
                synchronized (arrayCachedCategoryAssignments) {
                    Comparator<CategoryAssigment> c = new Comparator<CategoryAssigment>() {
                        @Override
                        public int compare(CategoryAssigment s1, CategoryAssigment s2) {
                            return s1.getId().compareTo(s2.getId());
                        }
                    };
                    // The search runs on the id-ordered main list; on a hit the object is removed
                    // by equals from both the main list and the transaction index, so it leaves
                    // both lists together.
                    int i = Collections.binarySearch(arrayCachedCategoryAssignments, objAux, c);
                    if (i >= 0) {
                        arrayCachedCategoryAssignments.remove(objAux);
                        arrayCachedCategoryAssignmentsIndexByTransactions.remove(objAux);
                        didUpdateInCache = true;
                    }
                }
            }
        } else if (className.equals("ScheduledTransactionHandler")) {
            ScheduledTransactionHandler objAux = (ScheduledTransactionHandler) o;
            if (arrayCachedScheduledTransactionHandlers != null) {
                synchronized (arrayCachedScheduledTransactionHandlers) {
                    for (ScheduledTransactionHandler obj : arrayCachedScheduledTransactionHandlers) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedScheduledTransactionHandlers.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        } else if (className.equals("TransactionBudgetLink")) {
            TransactionBudgetLink objAux = (TransactionBudgetLink) o;
            if (arrayCachedTransactionBudgetLinks != null) {
                synchronized (arrayCachedTransactionBudgetLinks) {
                    for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                        if (obj.getId().longValue() == objAux.getId().longValue()) {
                            arrayCachedTransactionBudgetLinks.remove(obj);
                            didUpdateInCache = true;
                            break;
                        }
                    }
                }
            }
        }
        return didUpdateInCache;

    }


    /**
     * Copies the elements of ar into a new list rather than keeping ar, so later changes to the
     * caller's list do not reach the cache; an empty ar gives a loaded but empty list, which
     * differs from null. A null ar makes addAll throw after the field has already been replaced.
     */
    public void addAllUsers(List<User> ar) {
        arrayCachedUsers = new ArrayList<User>();
        synchronized (arrayCachedUsers) {
            arrayCachedUsers.addAll(ar);
        }
    }

    /**
     * Appends without checking for an entry with the same id, so duplicates can build up; lookups
     * then return the first one in list order.
     */
    public void insertUser(User u) {
        if (arrayCachedUsers == null) {
            arrayCachedUsers = new ArrayList<User>();
        }
        synchronized (arrayCachedUsers) {
            arrayCachedUsers.add(u);
        }
    }

    /**
     * Linear scan by id; returns null when the list is not loaded or no entry matches, and a null
     * id throws NullPointerException on the first comparison.
     */
    public User getUserWithId(Long id) {
        if (arrayCachedUsers != null) {
            synchronized (arrayCachedUsers) {
                for (User obj : arrayCachedUsers) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces the first entry with o's id in place; when none matches nothing changes and o is
     * not added.
     */
    public void updateUser(User o) {
        if (arrayCachedUsers != null) {
            synchronized (arrayCachedUsers) {
                for (int i = 0; i < arrayCachedUsers.size(); i++) {
                    if (arrayCachedUsers.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedUsers.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    //Cached SyncCommand
    public void addAllSyncCommand(List<SyncCommand> ar) {
        // Kept in the order of ar without sorting, so ar must already be ascending by id for
        // updateSyncCommand to find entries.
        arrayCachedSyncCommands = new ArrayList<SyncCommand>();
        synchronized (arrayCachedSyncCommands) {
            arrayCachedSyncCommands.addAll(ar);
        }
    }

    /**
     * Appends at the end, which keeps ascending id order only when u has a larger id than every
     * cached command.
     */
    public void insertSyncCommand(SyncCommand u) {
        if (arrayCachedSyncCommands == null) {
            arrayCachedSyncCommands = new ArrayList<SyncCommand>();
        }
        synchronized (arrayCachedSyncCommands) {
            arrayCachedSyncCommands.add(u);
        }
    }

    /**
     * A null user gives an empty list without touching the cache; commands with a null user id are
     * skipped, and matches are returned in cache order.
     */
    public List<SyncCommand> getSyncCommandByUser(User u) {
        List<SyncCommand> res = new ArrayList<SyncCommand>();
        if (u != null) {
            if (arrayCachedSyncCommands != null) {
                synchronized (arrayCachedSyncCommands) {
                    for (SyncCommand obj : arrayCachedSyncCommands) {
                        if (obj.getUserId() != null && obj.getUserId().longValue() == u.getId().longValue()) {
                            res.add(obj);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Replaces the entry with o's id, found by binary search; a miss changes nothing and does not
     * insert o.
     */
    public void updateSyncCommand(SyncCommand o) {
        if (arrayCachedSyncCommands != null) {
            synchronized (arrayCachedSyncCommands) {
                Comparator<SyncCommand> c = new Comparator<SyncCommand>()
                {
                    @Override
                    public int compare(SyncCommand s1, SyncCommand s2)
                    {
                        return s1.getId().compareTo(s2.getId());
                    }
                };
                // binarySearch returns a negative value on a miss: for ids [2, 5, 9] an id of 5
                // gives index 1 and is replaced, while an id of 6 gives -3 and is ignored.
                int i = Collections.binarySearch(arrayCachedSyncCommands, o, c);
                if(i >= 0) {
                    arrayCachedSyncCommands.set(i, o);
                }
            }
        }
    }

    //Cached CommonSettings
    public void addAllCommonSettings(ArrayList<CommonSettings> ar) {
        // Copies ar into a fresh list with no sorting; the list is then looked up only by linear
        // id scans.
        arrayCachedCommonSettings = new ArrayList<CommonSettings>();
        synchronized (arrayCachedCommonSettings) {
            arrayCachedCommonSettings.addAll(ar);
        }
    }

    /**
     * Appends without a duplicate check.
     */
    public void insertCommonSetting(CommonSettings u) {
        if (arrayCachedCommonSettings == null) {
            arrayCachedCommonSettings = new ArrayList<CommonSettings>();
        }
        synchronized (arrayCachedCommonSettings) {
            arrayCachedCommonSettings.add(u);
        }
    }

    /**
     * Replaces the first entry with o's id in place; no match leaves the list unchanged.
     */
    public void updateCommonSetting(CommonSettings o) {
        if (arrayCachedCommonSettings != null) {
            synchronized (arrayCachedCommonSettings) {
                for (int i = 0; i < arrayCachedCommonSettings.size(); i++) {
                    if (arrayCachedCommonSettings.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedCommonSettings.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    //Cached Categories
    public void addAllCategories(List<Category> ar) {
        // After copying ar, the list is sorted by "id" through ArrayHelper and the result copied
        // into yet another ArrayList, so the field ends up holding an ArrayList that later inserts
        // and sets can change, whatever List the helper returns.
        arrayCachedCategories = new ArrayList<Category>();
        synchronized (arrayCachedCategories) {
            arrayCachedCategories.addAll(ar);

            // The size check skips the helper call for an empty list, leaving the fresh empty list
            // in place.
            if (arrayCachedCategories.size() > 0) {
                List<Category> res2 = ArrayHelper.sortCategoryArray(arrayCachedCategories, "id", true);
                ArrayList<Category> resFinal = new ArrayList<Category>();
                resFinal.addAll(res2);

                // The field is reassigned while the lock on the earlier list object is still held,
                // so threads that synchronize after this line lock the new list object.
                arrayCachedCategories = resFinal;
            }
        }
    }

    /**
     * Adds u and then re-sorts the whole list, so u lands at its sorted place rather than at the
     * end, and each insert costs a full sort.
     */
    public void insertCategory(Category u) {
        if (arrayCachedCategories == null) {
            arrayCachedCategories = new ArrayList<Category>();
        }
        synchronized (arrayCachedCategories) {
            arrayCachedCategories.add(u);

            if (arrayCachedCategories.size() > 0) {
                List<Category> res2 = ArrayHelper.sortCategoryArray(arrayCachedCategories, "id", true);
                ArrayList<Category> resFinal = new ArrayList<Category>();
                resFinal.addAll(res2);

                arrayCachedCategories = resFinal;
            }
        }
    }

    /**
     * The list is re-sorted even when no entry had o's id and nothing was replaced.
     */
    public void updateCategory(Category o) {
        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (int i = 0; i < arrayCachedCategories.size(); i++) {
                    if (arrayCachedCategories.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedCategories.set(i, o);
                        break;
                    }
                }

                if (arrayCachedCategories.size() > 0) {
                    List<Category> res2 = ArrayHelper.sortCategoryArray(arrayCachedCategories, "id", true);
                    ArrayList<Category> resFinal = new ArrayList<Category>();
                    resFinal.addAll(res2);

                    arrayCachedCategories = resFinal;
                }
            }
        }
    }

    /**
     * Linear scan by id, even though the list is kept sorted by id; returns null when unloaded or
     * unmatched.
     */
    public Category getCategoryWithId(Long id) {

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {

                for (Category obj : arrayCachedCategories) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Every cached category needs a non-null user id here, since getUserId() is unboxed without a
     * null check. Matches are returned as a new list sorted by "id".
     */
    public ArrayList<Category> getCategoriesForUser(Long id) {

        ArrayList<Category> res = new ArrayList<Category>();

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (Category obj : arrayCachedCategories) {
                    if (obj.getUserId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        // res can only have entries when the cache list was scanned, so arrayCachedCategories is
        // non-null inside this block.
        if (res.size() > 0) {
            synchronized (arrayCachedCategories) {
                List<Category> res2 = ArrayHelper.sortCategoryArray(res, "id", true);
                ArrayList<Category> resFinal = new ArrayList<Category>();
                resFinal.addAll(res2);

                return resFinal;
            }
        }

        return res;
    }

    /**
     * Returns only direct children whose parent id equals id, not deeper descendants: with
     * categories 2 (parent 1) and 3 (parent 2), asking for 1 gives just 2.
     */
    public List<Category> getChildCategoriesOf(Long id) {

        List<Category> res = new ArrayList<Category>();

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (Category obj : arrayCachedCategories) {
                    if (obj.getParentId() != null && obj.getParentId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        if (res.size() > 0) {
            synchronized (arrayCachedCategories) {
                List<Category> res2 = ArrayHelper.sortCategoryArray(res, "id", true);
                ArrayList<Category> resFinal = new ArrayList<Category>();
                resFinal.addAll(res2);

                return resFinal;
            }
        }

        return res;
    }

    /**
     * A category counts as top level when it has no parent id or when its parent id matches no
     * cached category, so an entry whose parent is absent from the cache is also returned.
     * Example: ids 1 (no parent), 2 (parent 1) and 3 (parent 7, not cached) give 1 and 3. The
     * nested scan makes this quadratic in the number of categories.
     */
    public List<Category> getTopCategoriesWithDeletedCategories(boolean withDeleted) {

        List<Category> res = new ArrayList<Category>();

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (Category obj : arrayCachedCategories) {
                    boolean found = false;
                    for (Category u2 : arrayCachedCategories) {
                        if (obj.getParentId() != null && obj.getParentId().longValue() == u2.getId().longValue()) {
                            found = true;
                            break;
                        }
                    }
                    // With withDeleted false, categories whose getDeleted() is true are left out
                    // even when they qualify as top level.
                    if ((obj.getParentId() == null || !found) && (withDeleted || !obj.getDeleted())) {
                        res.add(obj);
                    }

                }
            }
        }

        if (res.size() > 0) {
            synchronized (arrayCachedCategories) {
                List<Category> res2 = ArrayHelper.sortCategoryArray(res, "id", true);
                ArrayList<Category> resFinal = new ArrayList<Category>();
                resFinal.addAll(res2);

                return resFinal;
            }
        }

        return res;
    }

    /**
     * Counts the same direct children that getChildCategoriesOf would return, without building or
     * sorting a list.
     */
    public int getNumberOfChildCategoriesOf(Long id) {

        int res = 0;

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (Category obj : arrayCachedCategories) {
                    if (obj.getParentId() != null && obj.getParentId().longValue() == id.longValue()) {
                        res++;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Compares GIDs after lowercasing both sides with the default locale, so "ABC" and "abc"
     * match; a null id returns null at once and categories with a null GID are skipped.
     */
    public Category getCategoryWithGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedCategories != null) {
            synchronized (arrayCachedCategories) {
                for (Category obj : arrayCachedCategories) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    //Cached Account
    public void addAllAccounts(ArrayList<Account> ar) {
        // The loaded accounts are reordered by ArrayHelper.sortAccountArrayByOrderAndHidden and
        // the result copied into a new ArrayList that replaces the field.
        arrayCachedAccounts = new ArrayList<Account>();
        synchronized (arrayCachedAccounts) {
            arrayCachedAccounts.addAll(ar);
            if (arrayCachedAccounts.size() > 0) {
                List<Account> res2 = ArrayHelper.sortAccountArrayByOrderAndHidden(arrayCachedAccounts);
                ArrayList<Account> resFinal = new ArrayList<Account>();
                resFinal.addAll(res2);

                arrayCachedAccounts = resFinal;
            }
        }
    }

    /**
     * Appends u and re-sorts the whole list with the same helper, so u takes its sorted position.
     */
    public void insertAccount(Account u) {
        if (arrayCachedAccounts == null) {
            arrayCachedAccounts = new ArrayList<Account>();
        }
        synchronized (arrayCachedAccounts) {
            arrayCachedAccounts.add(u);
            if (arrayCachedAccounts.size() > 0) {
                List<Account> res2 = ArrayHelper.sortAccountArrayByOrderAndHidden(arrayCachedAccounts);
                ArrayList<Account> resFinal = new ArrayList<Account>();
                resFinal.addAll(res2);

                arrayCachedAccounts = resFinal;
            }
        }
    }

    /**
     * Replaces the first entry with o's id, then re-sorts, because the new object's fields may
     * change its position; the sort runs even when nothing was replaced.
     */
    public void updateAccount(Account o) {
        if (arrayCachedAccounts != null) {
            synchronized (arrayCachedAccounts) {
                for (int i = 0; i < arrayCachedAccounts.size(); i++) {
                    if (arrayCachedAccounts.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedAccounts.set(i, o);
                        break;
                    }
                }
                if (arrayCachedAccounts.size() > 0) {
                    List<Account> res2 = ArrayHelper.sortAccountArrayByOrderAndHidden(arrayCachedAccounts);
                    ArrayList<Account> resFinal = new ArrayList<Account>();
                    resFinal.addAll(res2);

                    arrayCachedAccounts = resFinal;
                }
            }
        }
    }

    /**
     * Accounts with a null user id are skipped; the matches are returned as a new list in the
     * helper's order and are not the cached list itself.
     */
    public List<Account> getAccountsByUser(Long id) {

        List<Account> res = new ArrayList<Account>();

        if (arrayCachedAccounts != null) {
            synchronized (arrayCachedAccounts) {
                for (Account obj : arrayCachedAccounts) {
                    if (obj.getUserId() != null && obj.getUserId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        if (res.size() > 0) {
            synchronized (arrayCachedAccounts) {
                List<Account> res2 = ArrayHelper.sortAccountArrayByOrderAndHidden(res);
                ArrayList<Account> resFinal = new ArrayList<Account>();
                resFinal.addAll(res2);

                return resFinal;
            }
        }

        return res;
    }

    /**
     * Case-insensitive GID match after lowercasing both sides; a null id returns null and accounts
     * without a GID are skipped.
     */
    public Account getAccountByGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedAccounts != null) {
            synchronized (arrayCachedAccounts) {
                for (Account obj : arrayCachedAccounts) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Accounts with a null id are skipped, but a null id argument throws NullPointerException once
     * a cached account with an id is compared.
     */
    public Account getAccountById(Long id) {

        if (arrayCachedAccounts != null) {
            synchronized (arrayCachedAccounts) {
                for (Account obj : arrayCachedAccounts) {
                    if (obj.getId() != null && obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    //Cached Settings
    public void addAllAppSettings(List<AppSettings> ar) {
        // Copies ar into a fresh list; settings are looked up by linear scans, so no order is
        // kept.
        arrayCachedAppSettings = new ArrayList<AppSettings>();
        synchronized (arrayCachedAppSettings) {
            arrayCachedAppSettings.addAll(ar);
        }
    }

    /**
     * Appends without checking for an existing entry with the same id or user.
     */
    public void insertAppSettings(AppSettings u) {
        if (arrayCachedAppSettings == null) {
            arrayCachedAppSettings = new ArrayList<AppSettings>();
        }
        synchronized (arrayCachedAppSettings) {
            arrayCachedAppSettings.add(u);
        }
    }

    /**
     * Replaces the first entry with o's id in place; no match leaves the list unchanged.
     */
    public void updateAppSettings(AppSettings o) {
        if (arrayCachedAppSettings != null) {
            synchronized (arrayCachedAppSettings) {
                for (int i = 0; i < arrayCachedAppSettings.size(); i++) {
                    if (arrayCachedAppSettings.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedAppSettings.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the first settings object whose user id matches, or null; entries without a user id
     * are skipped.
     */
    public AppSettings getAppSettingsByUser(Long id) {

        if (arrayCachedAppSettings != null) {
            synchronized (arrayCachedAppSettings) {
                for (AppSettings obj : arrayCachedAppSettings) {
                    if (obj.getUserId() != null && obj.getUserId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive GID match; a null id returns null and entries with a null GID are skipped.
     */
    public AppSettings getAppSettingsByGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedAppSettings != null) {
            synchronized (arrayCachedAppSettings) {
                for (AppSettings obj : arrayCachedAppSettings) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    //Cached StringHistoryItem
    public void addAllStringHistoryItem(ArrayList<StringHistoryItem> ar) {
        // Copies ar into a fresh list with no sorting.
        arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
        synchronized (arrayCachedStringHistoryItem) {
            arrayCachedStringHistoryItem.addAll(ar);
        }
    }

    /**
     * Appends u; findDuplicateHistoryStringForAccount can be used beforehand to spot an existing
     * matching item.
     */
    public void insertStringHistoryItem(StringHistoryItem u) {
        if (arrayCachedStringHistoryItem == null) {
            arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
        }
        synchronized (arrayCachedStringHistoryItem) {
            arrayCachedStringHistoryItem.add(u);
        }
    }

    /**
     * Replaces the first entry with o's id in place; no match leaves the list unchanged.
     */
    public void updateStringHistoryItem(StringHistoryItem o) {
        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (int i = 0; i < arrayCachedStringHistoryItem.size(); i++) {
                    if (arrayCachedStringHistoryItem.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedStringHistoryItem.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * One of four filter names chooses which link id is compared with the account id; any other
     * filter matches nothing and gives an empty list. A null filter throws NullPointerException
     * once the list has at least one item, and acc is only dereferenced for items whose chosen
     * link id is non-null.
     */
    public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Account acc, String filter) {

        List<StringHistoryItem> res = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem obj : arrayCachedStringHistoryItem) {

                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        if (obj.getAppSettingsLastUsedDepositHistoryStringId() != null && obj.getAppSettingsLastUsedDepositHistoryStringId().longValue() == acc.getId().longValue()) {
                            res.add(obj);
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        if (obj.getAppSettingsLastUsedTransferHistoryStringId() != null && obj.getAppSettingsLastUsedTransferHistoryStringId().longValue() == acc.getId().longValue()) {
                            res.add(obj);
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if (obj.getAppSettingsLastUsedReconcileHistoryStringId() != null && obj.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == acc.getId().longValue()) {
                            res.add(obj);
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if (obj.getAppSettingsLastUsedWithdrawHistoryStringId() != null && obj.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == acc.getId().longValue()) {
                            res.add(obj);
                        }
                    }


                }
            }
        }

        return res;
    }

    /**
     * Collects items whose payee id equals p's id, in cache order; items without a payee are
     * skipped.
     */
    public List<StringHistoryItem> getStringHistoryItemsByPayee(Payee p) {

        List<StringHistoryItem> res = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem obj : arrayCachedStringHistoryItem) {

                    if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == p.getId().longValue()) {
                        res.add(obj);
                    }

                }
            }
        }

        return res;
    }

    /**
     * Returns the first item whose text equals string exactly, case included, and whose link
     * chosen by filter points at acc; with payee null any payee is accepted, otherwise the item's
     * payee id must equal payee's. Example: items ("Rent", deposit link 4, payee 9) then ("Rent",
     * deposit link 4, no payee); a deposit search for "Rent" on account 4 with payee 9 returns the
     * first, and with payee null also the first, as it comes first.
     */
    public StringHistoryItem findDuplicateHistoryStringForAccount(Account acc, String filter, String string, Payee payee) {

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem obj : arrayCachedStringHistoryItem) {

                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        // The text check comes before the link check, so getString() is called on
                        // every item when this filter is chosen and must not return null.
                        if (obj.getString().equals(string)) {
                            if (obj.getAppSettingsLastUsedDepositHistoryStringId() != null && obj.getAppSettingsLastUsedDepositHistoryStringId().longValue() == acc.getId().longValue()) {
                                if (payee == null) {
                                    return obj;
                                } else if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == payee.getId().longValue()) {
                                    return obj;
                                }
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        if (obj.getString().equals(string)) {
                            if (obj.getAppSettingsLastUsedTransferHistoryStringId() != null && obj.getAppSettingsLastUsedTransferHistoryStringId().longValue() == acc.getId().longValue()) {
                                if (payee == null) {
                                    return obj;
                                } else if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == payee.getId().longValue()) {
                                    return obj;
                                }
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if (obj.getString().equals(string)) {
                            if (obj.getAppSettingsLastUsedReconcileHistoryStringId() != null && obj.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == acc.getId().longValue()) {
                                if (payee == null) {
                                    return obj;
                                } else if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == payee.getId().longValue()) {
                                    return obj;
                                }
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if (obj.getString().equals(string)) {
                            if (obj.getAppSettingsLastUsedWithdrawHistoryStringId() != null && obj.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == acc.getId().longValue()) {
                                if (payee == null) {
                                    return obj;
                                } else if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == payee.getId().longValue()) {
                                    return obj;
                                }

                            }
                        }
                    }


                }
            }
        }

        return null;
    }

    //Cached Budget
    public void addAllBudgets(ArrayList<Budget> ar) {
        // After copying, the budgets are sorted by "name" through ArrayHelper and the sorted copy
        // becomes the field.
        arrayCachedBudgets = new ArrayList<Budget>();
        synchronized (arrayCachedBudgets) {
            arrayCachedBudgets.addAll(ar);
            if (arrayCachedBudgets.size() > 0) {
                List<Budget> res2 = ArrayHelper.sortBudgetArray(arrayCachedBudgets, "name", true);
                ArrayList<Budget> resFinal = new ArrayList<Budget>();
                resFinal.addAll(res2);

                arrayCachedBudgets = resFinal;
            }
        }
    }

    /**
     * Appends u and re-sorts by "name", so u takes its place in name order.
     */
    public void insertBudget(Budget u) {
        if (arrayCachedBudgets == null) {
            arrayCachedBudgets = new ArrayList<Budget>();
        }
        synchronized (arrayCachedBudgets) {
            arrayCachedBudgets.add(u);
            if (arrayCachedBudgets.size() > 0) {
                List<Budget> res2 = ArrayHelper.sortBudgetArray(arrayCachedBudgets, "name", true);
                ArrayList<Budget> resFinal = new ArrayList<Budget>();
                resFinal.addAll(res2);

                arrayCachedBudgets = resFinal;
            }
        }
    }

    /**
     * Replaces the first entry with o's id, then re-sorts because a changed name can move the
     * budget; the sort runs even when nothing was replaced.
     */
    public void updateBudget(Budget o) {
        if (arrayCachedBudgets != null) {
            synchronized (arrayCachedBudgets) {
                for (int i = 0; i < arrayCachedBudgets.size(); i++) {
                    if (arrayCachedBudgets.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedBudgets.set(i, o);
                        break;
                    }
                }

                //sortam
                if (arrayCachedBudgets.size() > 0) {
                    List<Budget> res2 = ArrayHelper.sortBudgetArray(arrayCachedBudgets, "name", true);
                    ArrayList<Budget> resFinal = new ArrayList<Budget>();
                    resFinal.addAll(res2);

                    arrayCachedBudgets = resFinal;
                }
            }
        }
    }

    /**
     * Budgets with a null user id are skipped; the matches come back as a new list sorted by
     * "name".
     */
    public ArrayList<Budget> getBudgetsForUser(Long id) {

        ArrayList<Budget> res = new ArrayList<Budget>();

        if (arrayCachedBudgets != null) {
            synchronized (arrayCachedBudgets) {
                for (Budget obj : arrayCachedBudgets) {
                    if (obj.getUserId() != null && obj.getUserId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        if (res.size() > 0) {

            synchronized (arrayCachedBudgets) {
                List<Budget> res2 = ArrayHelper.sortBudgetArray(res, "name", true);
                ArrayList<Budget> resFinal = new ArrayList<Budget>();
                resFinal.addAll(res2);

                return resFinal;
            }
        }

        return res;
    }

    /**
     * Linear scan by id; a cached budget with a null id or a null id argument throws
     * NullPointerException.
     */
    public Budget getBudgetById(Long id) {

        if (arrayCachedBudgets != null) {
            synchronized (arrayCachedBudgets) {
                for (Budget obj : arrayCachedBudgets) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive GID match; a null id returns null and budgets with a null GID are skipped.
     */
    public Budget getBudgetByGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedBudgets != null) {
            synchronized (arrayCachedBudgets) {
                for (Budget obj : arrayCachedBudgets) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    //Cached WithdrawRefundTransactionLink
    public void addAllWithdrawRefundTransactionLinks(List<WithdrawRefundTransactionLink> ar) {
        // Copies ar into a fresh list; links are found only by linear scans.
        arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
        synchronized (arrayCachedWithdrawRefundTransactionLinks) {
            arrayCachedWithdrawRefundTransactionLinks.addAll(ar);
        }
    }

    /**
     * Appends without a duplicate check, so the same withdraw-refund pair can be cached twice.
     */
    public void insertWithdrawRefundTransactionLink(WithdrawRefundTransactionLink u) {
        if (arrayCachedWithdrawRefundTransactionLinks == null) {
            arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
        }
        synchronized (arrayCachedWithdrawRefundTransactionLinks) {
            arrayCachedWithdrawRefundTransactionLinks.add(u);
        }
    }

    /**
     * Replaces the first link with o's id in place; no match leaves the list unchanged.
     */
    public void updateWithdrawRefundTransactionLink(WithdrawRefundTransactionLink o) {
        if (arrayCachedWithdrawRefundTransactionLinks != null) {
            synchronized (arrayCachedWithdrawRefundTransactionLinks) {
                for (int i = 0; i < arrayCachedWithdrawRefundTransactionLinks.size(); i++) {
                    if (arrayCachedWithdrawRefundTransactionLinks.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedWithdrawRefundTransactionLinks.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects every link whose refund transaction id equals idtr, in cache order; links with no
     * refund transaction are skipped.
     */
    public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionRefund(Long idtr) {

        List<WithdrawRefundTransactionLink> res = new ArrayList<WithdrawRefundTransactionLink>();

        if (arrayCachedWithdrawRefundTransactionLinks != null) {
            synchronized (arrayCachedWithdrawRefundTransactionLinks) {
                for (WithdrawRefundTransactionLink obj : arrayCachedWithdrawRefundTransactionLinks) {
                    if (obj.getRefundTransactionId() != null && obj.getRefundTransactionId().longValue() == idtr.longValue()) {
                        res.add(obj);
                    }

                }
            }
        }

        return res;
    }

    /**
     * Collects every link whose withdraw transaction id equals idtr, in cache order; links with no
     * withdraw transaction are skipped.
     */
    public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionWithdraw(Long idtr) {

        List<WithdrawRefundTransactionLink> res = new ArrayList<WithdrawRefundTransactionLink>();

        if (arrayCachedWithdrawRefundTransactionLinks != null) {
            synchronized (arrayCachedWithdrawRefundTransactionLinks) {
                for (WithdrawRefundTransactionLink obj : arrayCachedWithdrawRefundTransactionLinks) {
                    if (obj.getWithdrawTransactionId() != null && obj.getWithdrawTransactionId().longValue() == idtr.longValue()) {
                        res.add(obj);
                    }

                }
            }
        }

        return res;
    }

    //Cached Payees
    public void addAllPayees(List<Payee> ar) {
        // After copying, payees are sorted by "name" through ArrayHelper and the sorted copy
        // becomes the field.
        arrayCachedPayees = new ArrayList<Payee>();
        synchronized (arrayCachedPayees) {
            arrayCachedPayees.addAll(ar);
            if (arrayCachedPayees.size() > 0) {
                List<Payee> res2 = ArrayHelper.sortPayeeArray(arrayCachedPayees, "name", true);
                ArrayList<Payee> resFinal = new ArrayList<Payee>();
                resFinal.addAll(res2);

                arrayCachedPayees = resFinal;
            }
        }
    }

    /**
     * Appends u and re-sorts by "name", so u takes its place in name order.
     */
    public void insertPayee(Payee u) {
        if (arrayCachedPayees == null) {
            arrayCachedPayees = new ArrayList<Payee>();
        }
        synchronized (arrayCachedPayees) {
            arrayCachedPayees.add(u);
            if (arrayCachedPayees.size() > 0) {
                List<Payee> res2 = ArrayHelper.sortPayeeArray(arrayCachedPayees, "name", true);
                ArrayList<Payee> resFinal = new ArrayList<Payee>();
                resFinal.addAll(res2);

                arrayCachedPayees = resFinal;
            }
        }
    }

    /**
     * Replaces the first entry with o's id and re-sorts, since a renamed payee may move; the sort
     * runs even when nothing was replaced.
     */
    public void updatePayee(Payee o) {
        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (int i = 0; i < arrayCachedPayees.size(); i++) {
                    if (arrayCachedPayees.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedPayees.set(i, o);
                        break;
                    }
                }
                if (arrayCachedPayees.size() > 0) {
                    List<Payee> res2 = ArrayHelper.sortPayeeArray(arrayCachedPayees, "name", true);
                    ArrayList<Payee> resFinal = new ArrayList<Payee>();
                    resFinal.addAll(res2);

                    arrayCachedPayees = resFinal;
                }
            }
        }
    }

    /**
     * Linear scan by id; returns null when unloaded or unmatched.
     */
    public Payee getPayeeWithId(Long id) {

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee obj : arrayCachedPayees) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive GID match; a null id returns null and payees without a GID are skipped.
     */
    public Payee getPayeeWithGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee obj : arrayCachedPayees) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Payees with a null user id are skipped; unlike the other per-user lookups, the sort of the
     * matches runs while the lock on the payee list is still held.
     */
    public ArrayList<Payee> getPayeesForUser(Long id) {

        ArrayList<Payee> res = new ArrayList<Payee>();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee obj : arrayCachedPayees) {
                    if (obj.getUserId() != null && obj.getUserId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }

                if (res.size() > 0) {
                    List<Payee> res2 = ArrayHelper.sortPayeeArray(res, "name", true);
                    ArrayList<Payee> resFinal = new ArrayList<Payee>();
                    resFinal.addAll(res2);

                    return resFinal;
                }
            }
        }

        return res;
    }

    /**
     * u must be non-null once a payee with a user id is reached, and cached names must be
     * non-null. The case-insensitive branch lowercases both names with the default locale: a
     * cached "Coffee Shop" matches "coffee shop" only when caseSensitive is false. The first match
     * in name order is returned.
     */
    public Payee getPayeeWithName(User u, String name, boolean caseSensitive) {

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee obj : arrayCachedPayees) {
                    if (caseSensitive) {
                        if (obj.getUserId() != null && obj.getUserId().longValue() == u.getId().longValue() && obj.getName().equals(name)) {
                            return obj;
                        }
                    } else {
                        if (obj.getUserId() != null && obj.getUserId().longValue() == u.getId().longValue() && obj.getName().toLowerCase().equals(name.toLowerCase())) {
                            return obj;
                        }
                    }
                }
            }
        }

        return null;
    }

    //Cached Transactions
    public void addAllTransactions(List<Transaction> ar) {
        // Kept in the order of ar without sorting, so ar must be ascending by id for the binary
        // searches on this list to work.
        arrayCachedTransactions = new ArrayList<Transaction>();
        synchronized (arrayCachedTransactions) {
            arrayCachedTransactions.addAll(ar);
        }
    }

    /**
     * Appends at the end, which keeps ascending id order only when u's id is larger than every
     * cached id.
     */
    public void insertTransaction(Transaction u) {
        if (arrayCachedTransactions == null) {
            arrayCachedTransactions = new ArrayList<Transaction>();
        }
        synchronized (arrayCachedTransactions) {
            arrayCachedTransactions.add(u);
        }
    }

    /**
     * Replaces the entry with o's id, found by binary search; a miss changes nothing and does not
     * add o.
     */
    public void updateTransaction(Transaction o) {
        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                Comparator<Transaction> c = new Comparator<Transaction>()
                {
                    @Override
                    public int compare(Transaction s1, Transaction s2)
                    {
                        return s1.getId().compareTo(s2.getId());
                    }
                };
                int i = Collections.binarySearch(arrayCachedTransactions, o, c);
                if(i >= 0)
                    arrayCachedTransactions.set(i,o);
            }
        }
    }

    /**
     * Matches are collected first and removed afterwards with removeAll, because removing while
     * the for-each is running would throw ConcurrentModificationException. Every cached
     * transaction needs a non-null account id, as it is unboxed without a check.
     */
    public void deleteTransactionsFromAccount(Long id) {
        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {

                ArrayList<Transaction> thingsToRemove = new ArrayList<>();

                for (Transaction obj : arrayCachedTransactions) {

                    if (obj.getAccountId().longValue() == id.longValue()) {
                        thingsToRemove.add(obj);
                    }
                }

                // removeAll matches by equals, removing every cached entry equal to a collected
                // one.
                arrayCachedTransactions.removeAll(thingsToRemove);
            }
        }
    }

    /**
     * A null id returns an empty list without scanning; otherwise matches are returned in cache
     * order.
     */
    public ArrayList<Transaction> getTransactionsForAccount(Long id) {

        ArrayList<Transaction> res = new ArrayList<Transaction>();

        if (id != null) {
            if (arrayCachedTransactions != null) {
                synchronized (arrayCachedTransactions) {
                    for (Transaction obj : arrayCachedTransactions) {

                        if ((obj.getAccountId() != null && obj.getAccountId().longValue() == id.longValue()) || (obj.getAccountId() == null && id == null))
                            res.add(obj);

                    }
                }
            }
        }

        return res;

    }

    /**
     * Collects transactions whose payee id equals id, in cache order; transactions without a payee
     * are skipped.
     */
    public ArrayList<Transaction> getTransactionsForPayee(Long id) {

        ArrayList<Transaction> res = new ArrayList<Transaction>();

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Keeps transactions whose recipient account id equals id1 and whose account id equals id2,
     * where null matches only null, and whose date equals dateTransaction to the millisecond.
     * Example: id1 null and id2 12 pick transactions of account 12 with no recipient account at
     * exactly that instant.
     */
    public ArrayList<Transaction> fetchTransferTransactionFromAccountType1(Long id1, Long id2, long dateTransaction) {

        ArrayList<Transaction> res = new ArrayList<Transaction>();

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (((obj.getRecipientAccountId() == null && id1 == null) || (obj.getRecipientAccountId() != null && id1 != null && obj.getRecipientAccountId().longValue() == id1.longValue())) &&
                            ((obj.getAccountId() == null && id2 == null) || (obj.getAccountId() != null && id2 != null && obj.getAccountId().longValue() == id2.longValue())) &&
                            obj.getDate().getTime() == dateTransaction) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Filters one account's transactions by a half-open date range, data1 inclusive and data2
     * exclusive, where a null bound leaves that side open. Example: data1 at 1000 ms and data2 at
     * 2000 ms keep transactions at 1000 and 1999 but not at 2000. Every cached transaction needs a
     * non-null account id and date.
     */
    public ArrayList<Transaction> fetchTransactionsFromAccount(Long idAccount, Date data1, Date data2, int status) {

        ArrayList<Transaction> res = new ArrayList<>();

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {

                    // status 3 matches transactions of any status
                    if (status == 3) {

                        // With both bounds set, only dates in [data1, data2) pass.
                        if (data1 != null && data2 != null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() >= data1.getTime() && obj.getDate().getTime() < data2.getTime()) {
                                res.add(obj);
                            }
                        } else if (data1 == null && data2 != null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() < data2.getTime()) {
                                res.add(obj);
                            }
                        } else if (data1 != null && data2 == null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() >= data1.getTime()) {
                                res.add(obj);
                            }
                        } else {
                            if (obj.getAccountId().longValue() == idAccount.longValue()) {
                                res.add(obj);
                            }
                        }
                    } else {
                        // Any status other than 3 must equal the transaction's status exactly, on
                        // top of the same date and account tests as the branch above.
                        if (data1 != null && data2 != null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() >= data1.getTime() && obj.getDate().getTime() < data2.getTime() && obj.getStatus() == status) {
                                res.add(obj);
                            }
                        } else if (data1 == null && data2 != null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() < data2.getTime() && obj.getStatus() == status) {
                                res.add(obj);
                            }
                        } else if (data1 != null && data2 == null) {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getDate().getTime() >= data1.getTime() && obj.getStatus() == status) {
                                res.add(obj);
                            }
                        } else {
                            if (obj.getAccountId().longValue() == idAccount.longValue() && obj.getStatus() == status) {
                                res.add(obj);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Same matching as fetchTransferTransactionFromAccountType1, except that id1 is compared with
     * the sender account id instead of the recipient account id.
     */
    public ArrayList<Transaction> fetchTransferTransactionFromAccountType2(Long id1, Long id2, long dateTransaction) {

        ArrayList<Transaction> res = new ArrayList<Transaction>();

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (((obj.getSenderAccountId() == null && id1 == null) || (obj.getSenderAccountId() != null && id1 != null && obj.getSenderAccountId().longValue() == id1.longValue())) &&
                            ((obj.getAccountId() == null && id2 == null) || (obj.getAccountId() != null && id2 != null && obj.getAccountId().longValue() == id2.longValue())) &&
                            obj.getDate().getTime() == dateTransaction) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Reports true when the account has at least one transaction dated no earlier than exactly ten
     * days before now, using the default Calendar; future-dated transactions also count. Example:
     * called at noon, a transaction at noon ten days earlier counts and one a minute before does
     * not.
     */
    public boolean fetchIsAccountActive(Long id) {

        boolean res = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -10);

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    // The scan stops at the first qualifying transaction; every cached transaction
                    // needs a non-null account id and date.
                    if (obj.getAccountId().longValue() == id.longValue() && obj.getDate().getTime() >= cal.getTime().getTime()) {
                        res = true;
                        break;
                    }

                }
            }
        }

        return res;
    }

    /**
     * Sums getAmount() over the account's transactions with status 2 and ignores the rest.
     * Example: amounts 100 (status 2), -30 (status 2) and 50 (status 1) give 70. Summing in double
     * can carry binary rounding, so 0.1 + 0.2 gives 0.30000000000000004.
     */
    public double getAccountBallance(Long id) {

        double res = 0;

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (obj.getAccountId() != null && obj.getAccountId().longValue() == id.longValue()) {
                        if (obj.getStatus() == 2)
                            res += obj.getAmount();
                    }
                }
            }
        }

        return res;

    }

    /**
     * Same scan as getAccountBallance but summing only status 1; with the amounts in that example
     * the result is 50.
     */
    public double getTransactionsPendingSumForAccount(Long id) {

        double res = 0;

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (obj.getAccountId() != null && obj.getAccountId().longValue() == id.longValue()) {
                        if (obj.getStatus() == 1)
                            res += obj.getAmount();
                    }
                }
            }
        }
        return res;
    }

    /**
     * A new Transaction(id) serves as the search probe, since the comparator reads only ids; the
     * result is correct only while the list is in ascending id order.
     */
    public Transaction getTransactionById(Long id) {

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {

                Comparator<Transaction> c = new Comparator<Transaction>()
                {
                    @Override
                    public int compare(Transaction s1, Transaction s2)
                    {
                        return s1.getId().compareTo(s2.getId());
                    }
                };
                int i = Collections.binarySearch(arrayCachedTransactions, new Transaction(id), c);
                if (i >= 0) {
                    return arrayCachedTransactions.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive GID match; a null id returns null and transactions without a GID are
     * skipped.
     */
    public Transaction getTransactionByGID(String id) {

        if (id == null) {
            return null;
        }
        id = id.toLowerCase();

        if (arrayCachedTransactions != null) {
            synchronized (arrayCachedTransactions) {
                for (Transaction obj : arrayCachedTransactions) {
                    if (obj.getGID() != null && obj.getGID().toLowerCase().equals(id)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    //Cached AccountBudgetLinks
    public void addAllAccountBudgetLink(ArrayList<AccountBudgetLink> ar) {
        // Copies ar into a fresh list; links are found only by linear scans.
        arrayCachedAccountBudgetLinks = new ArrayList<AccountBudgetLink>();
        synchronized (arrayCachedAccountBudgetLinks) {
            arrayCachedAccountBudgetLinks.addAll(ar);
        }
    }

    /**
     * Appends without a duplicate check, so the same account-budget pair can appear twice.
     */
    public void insertAccountBudgetLink(AccountBudgetLink u) {
        if (arrayCachedAccountBudgetLinks == null) {
            arrayCachedAccountBudgetLinks = new ArrayList<AccountBudgetLink>();
        }
        synchronized (arrayCachedAccountBudgetLinks) {
            arrayCachedAccountBudgetLinks.add(u);
        }
    }

    /**
     * Replaces the first link with o's id in place; no match leaves the list unchanged.
     */
    public void updateAccountBudgetLink(AccountBudgetLink o) {
        if (arrayCachedAccountBudgetLinks != null) {
            synchronized (arrayCachedAccountBudgetLinks) {
                for (int i = 0; i < arrayCachedAccountBudgetLinks.size(); i++) {
                    if (arrayCachedAccountBudgetLinks.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedAccountBudgetLinks.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear scan by id; returns null when unloaded or unmatched.
     */
    public AccountBudgetLink getAccountBudgetLinkWithId(Long id) {

        if (arrayCachedAccountBudgetLinks != null) {
            synchronized (arrayCachedAccountBudgetLinks) {
                for (AccountBudgetLink obj : arrayCachedAccountBudgetLinks) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Every cached link needs a non-null budget id here, since it is unboxed without a null check;
     * matches come back in cache order.
     */
    public ArrayList<AccountBudgetLink> getAccountBudgetLinkByBudget(Long id) {

        ArrayList<AccountBudgetLink> res = new ArrayList<>();

        if (arrayCachedAccountBudgetLinks != null) {
            synchronized (arrayCachedAccountBudgetLinks) {
                for (AccountBudgetLink obj : arrayCachedAccountBudgetLinks) {
                    if (obj.getBudgetId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Links with no account id are skipped; matches come back in cache order.
     */
    public ArrayList<AccountBudgetLink> getAccountBudgetLinkByAccount(Long id) {

        ArrayList<AccountBudgetLink> res = new ArrayList<>();

        if (arrayCachedAccountBudgetLinks != null) {
            synchronized (arrayCachedAccountBudgetLinks) {
                for (AccountBudgetLink obj : arrayCachedAccountBudgetLinks) {
                    if (obj.getAccountId() != null && obj.getAccountId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * True as soon as one link joins the given budget and account; links missing either id are
     * skipped, and null arguments throw NullPointerException once a full link is reached.
     */
    public boolean isAccountMonitoredByBudget(Long budgetID, Long accountID) {

        boolean res = false;
        if (arrayCachedAccountBudgetLinks != null) {
            synchronized (arrayCachedAccountBudgetLinks) {
                for (AccountBudgetLink obj : arrayCachedAccountBudgetLinks) {
                    if (obj.getBudgetId() != null && obj.getAccountId() != null && obj.getAccountId().longValue() == accountID.longValue() && obj.getBudgetId().longValue() == budgetID.longValue()) {
                        res = true;
                        break;
                    }
                }
            }
        }

        return res;
    }

    //Cached CategoryAssigments
    public void addAllCategoryAssigments(ArrayList<CategoryAssigment> ar) {
        // The main list keeps the order of ar, while the index gets its own copy sorted by
        // "transactionId" through ArrayHelper; both lists hold the same objects. The main list
        // must already be ascending by id for the binary searches by id.
        arrayCachedCategoryAssignments = new ArrayList<CategoryAssigment>();
        synchronized (arrayCachedCategoryAssignments) {
            arrayCachedCategoryAssignments.addAll(ar);

            // The index is rebuilt from scratch here, so any earlier index contents are dropped
            // together with the earlier main list.
            arrayCachedCategoryAssignmentsIndexByTransactions = new ArrayList<CategoryAssigment>();
            arrayCachedCategoryAssignmentsIndexByTransactions.addAll(arrayCachedCategoryAssignments);
            if (arrayCachedCategoryAssignmentsIndexByTransactions.size() > 0) {
                List<CategoryAssigment> res2 = ArrayHelper.sortCategoryAssigmentArray(arrayCachedCategoryAssignmentsIndexByTransactions, "transactionId", true);
                ArrayList<CategoryAssigment> resFinal = new ArrayList<CategoryAssigment>();
                resFinal.addAll(res2);

                arrayCachedCategoryAssignmentsIndexByTransactions = resFinal;
            }
        }
    }

    /**
     * Appends u to the main list and inserts it into the transaction index at the position that
     * keeps transactionId order, so neither list needs a full re-sort. The index is changed under
     * the lock of the main list.
     */
    public void insertCategoryAssigment(CategoryAssigment u) {
        if (arrayCachedCategoryAssignments == null) {
            arrayCachedCategoryAssignments = new ArrayList<CategoryAssigment>();
        }
        synchronized (arrayCachedCategoryAssignments) {
            arrayCachedCategoryAssignments.add(u);

            // An empty or missing index just receives u, since there is nothing to order against.
            if (arrayCachedCategoryAssignmentsIndexByTransactions == null || arrayCachedCategoryAssignmentsIndexByTransactions.size() == 0) {
                if(arrayCachedCategoryAssignmentsIndexByTransactions == null)
                    arrayCachedCategoryAssignmentsIndexByTransactions = new ArrayList<CategoryAssigment>();
                arrayCachedCategoryAssignmentsIndexByTransactions.add(u);
            }
            else
            {
                if(u.getTransactionId() != null) {
                    // binary search for the insert position that keeps the index sorted by transactionId
                    int lower = 0;
                    int upper = arrayCachedCategoryAssignmentsIndexByTransactions.size() - 1;
                    int curIn = 0;
                    long value = u.getTransactionId();

                    // Standard binary search that stops on an exact match or when lower passes
                    // upper; curIn holds the last probed slot. Example: index ids [3, 5, 5, 9] and
                    // value 7 probe slots 1 (5), 2 (5) and 3 (9), ending with curIn 3.
                    while (true) {
                        if (lower <= upper) {
                            curIn = (lower + upper) / 2;
                            // A null transactionId in the index counts as -1, matching the order
                            // the search comparator in getCategoryAssigmentForTransaction uses.
                            long valCurenta = -1;
                            if (arrayCachedCategoryAssignmentsIndexByTransactions.get(curIn).getTransactionId() != null) {
                                valCurenta = arrayCachedCategoryAssignmentsIndexByTransactions.get(curIn).getTransactionId();
                            }
                            if (valCurenta < value) {
                                lower = curIn + 1;
                            } else if (valCurenta > value) {
                                upper = curIn - 1;
                            } else if (valCurenta == value) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    long valCurenta = -1;
                    if (arrayCachedCategoryAssignmentsIndexByTransactions.get(curIn).getTransactionId() != null) {
                        valCurenta = arrayCachedCategoryAssignmentsIndexByTransactions.get(curIn).getTransactionId();
                    }

                    // Inserts after the last probe when its id is not larger than value, otherwise
                    // before it. In the example above 9 > 7 gives j = 3 and ids [3, 5, 5, 7, 9];
                    // for value 5 the loop stops on slot 1, j is 2 and the new entry joins the run
                    // of 5s.
                    int j = valCurenta <= value ? curIn + 1 : curIn;

                    arrayCachedCategoryAssignmentsIndexByTransactions.add(j, u);
                }
                else
                {
                    // A null transactionId goes to the front, matching the -1 the search
                    // comparator substitutes for null, which sorts before any non-negative
                    // transaction id.
                    arrayCachedCategoryAssignmentsIndexByTransactions.add(0, u);
                }
            }
        }
    }

    /**
     * Uses a new CategoryAssigment(id) as the search probe, since the comparator reads only ids;
     * correct only while the main list is in ascending id order.
     */
    public CategoryAssigment getCategoryAssigmentWithId(Long id) {

        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                Comparator<CategoryAssigment> c = new Comparator<CategoryAssigment>()
                {
                    @Override
                    public int compare(CategoryAssigment s1, CategoryAssigment s2)
                    {
                        return s1.getId().compareTo(s2.getId());
                    }
                };
                int i = Collections.binarySearch(arrayCachedCategoryAssignments, new CategoryAssigment(id), c);
                if(i >= 0)
                {
                    return arrayCachedCategoryAssignments.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Replaces the entry with o's id in the main list and puts o into the index slot of the object
     * it replaces. This requires the old object to be in the index, and o keeps that slot, so the
     * index order assumes o has the same transactionId as the object it replaces.
     */
    public void updateCategoryAssigment(CategoryAssigment o) {
        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                Comparator<CategoryAssigment> c = new Comparator<CategoryAssigment>()
                {
                    @Override
                    public int compare(CategoryAssigment s1, CategoryAssigment s2)
                    {
                        return s1.getId().compareTo(s2.getId());
                    }
                };
                int i = Collections.binarySearch(arrayCachedCategoryAssignments, o, c);
                if(i >= 0)
                {
                    CategoryAssigment oldObject = arrayCachedCategoryAssignments.get(i);
                    arrayCachedCategoryAssignments.set(i, o);
                    // indexOf matches by equals, and returns -1 if the old object is absent, in
                    // which case set throws IndexOutOfBoundsException.
                    arrayCachedCategoryAssignmentsIndexByTransactions.set(arrayCachedCategoryAssignmentsIndexByTransactions.indexOf(oldObject), o);
                }
            }
        }
    }

    /**
     * Linear scan of the main list; assignments without a category are skipped and matches come
     * back in cache order.
     */
    public List<CategoryAssigment> getCategoryAssigmentForCategory(Long id) {

        ArrayList<CategoryAssigment> res = new ArrayList<CategoryAssigment>();

        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                for (CategoryAssigment obj : arrayCachedCategoryAssignments) {
                    if (obj.getCategoryId() != null && obj.getCategoryId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;

    }

    /**
     * Matches by scheduled transaction id and returns them sorted by "id" through ArrayHelper,
     * which runs even for an empty result.
     */
    public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(Long id) {

        List<CategoryAssigment> res = new ArrayList<CategoryAssigment>();

        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                for (CategoryAssigment obj : arrayCachedCategoryAssignments) {
                    if (obj.getScheduledTransactionId() != null && obj.getScheduledTransactionId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return ArrayHelper.sortCategoryAssigmentArray(res, "id", true);

    }

    /**
     * Linear scan for assignments linked to the budget; matches come back in cache order.
     */
    public List<CategoryAssigment> getCategoryAssigmentForBudget(Long id) {

        ArrayList<CategoryAssigment> res = new ArrayList<CategoryAssigment>();

        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                for (CategoryAssigment obj : arrayCachedCategoryAssignments) {
                    if (obj.getBudgetId() != null && obj.getBudgetId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Uses the transaction index instead of a linear scan: binary search finds one entry with the
     * wanted transaction id, then the loops below widen to the whole run of equal ids. The result
     * is re-sorted by "id", so the order of collection does not show.
     */
    public List<CategoryAssigment> getCategoryAssigmentForTransaction(Long id) {

        List<CategoryAssigment> res = new ArrayList<CategoryAssigment>();

        if (arrayCachedCategoryAssignmentsIndexByTransactions != null) {
            synchronized (arrayCachedCategoryAssignmentsIndexByTransactions) {

                Comparator<CategoryAssigment> c = new Comparator<CategoryAssigment>()
                {
                    @Override
                    public int compare(CategoryAssigment s1, CategoryAssigment s2)
                    {
                        Long iComparatorFiel1 = s1.getTransactionId();
                        Long iComparatorFiel2 = s2.getTransactionId();
                        // Null transaction ids compare as -1, the same value
                        // insertCategoryAssigment uses when placing entries.
                        if(iComparatorFiel1 == null)
                            iComparatorFiel1 = (long)-1;
                        if(iComparatorFiel2 == null)
                            iComparatorFiel2 = (long)-1;

                        return iComparatorFiel1.compareTo(iComparatorFiel2);
                    }
                };

                // The probe only needs its transactionId, which is all the comparator reads.
                CategoryAssigment auxCat = new CategoryAssigment(0L);
                auxCat.setTransactionId(id);

                // searchedValue mirrors the comparator's mapping, so a null id looks for the run
                // of assignments without a transaction.
                long searchedValue = -1;
                if(id != null)
                    searchedValue = id;

                // When several entries share the id, binarySearch may land on any of them, which
                // is why both directions are scanned. Example: index ids [3, 5, 5, 5, 9] searched
                // for 5 may hit slot 2, and the loops add slots 1 and 3.
                int i = Collections.binarySearch(arrayCachedCategoryAssignmentsIndexByTransactions, auxCat, c);
                if(i >= 0)
                {
                    res.add(arrayCachedCategoryAssignmentsIndexByTransactions.get(i));

                    // collect neighbours with the same transaction id on both sides of the match
                    for(int indexPos = i - 1; indexPos >= 0; indexPos --)
                    {
                        long foundValue = -1;
                        if(arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos).getTransactionId() != null)
                        {
                            foundValue = arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos).getTransactionId();
                        }
                        // The run ends at the first different id, which holds only while the index
                        // stays sorted by transactionId.
                        if(foundValue == searchedValue)
                        {
                            res.add(arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos));
                        }
                        else
                            break;
                    }

                    for(int indexPos = i + 1; indexPos < arrayCachedCategoryAssignmentsIndexByTransactions.size(); indexPos ++)
                    {
                        long foundValue = -1;
                        if(arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos).getTransactionId() != null)
                        {
                            foundValue = arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos).getTransactionId();
                        }
                        if(foundValue == searchedValue)
                        {
                            res.add(arrayCachedCategoryAssignmentsIndexByTransactions.get(indexPos));
                        }
                        else
                            break;
                    }
                }
            }
        }

        // Returns the collected entries sorted by "id" through ArrayHelper, which also runs for an
        // empty result.
        return ArrayHelper.sortCategoryAssigmentArray(res, "id", true);

    }

    /**
     * Linear scan for assignments tied to the history item; matches come back in cache order.
     */
    public List<CategoryAssigment> getCategoryAssigmentForStringHistoryItem(Long id) {

        ArrayList<CategoryAssigment> res = new ArrayList<CategoryAssigment>();

        if (arrayCachedCategoryAssignments != null) {
            synchronized (arrayCachedCategoryAssignments) {
                for (CategoryAssigment obj : arrayCachedCategoryAssignments) {
                    if (obj.getStringHistoryItemId() != null && obj.getStringHistoryItemId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;

    }

    //Cached ScheduledTransactionHandlers
    public void addAllScheduledTransactionHandlers(ArrayList<ScheduledTransactionHandler> ar) {
        // Copies ar into a fresh list; handlers are found only by linear scans.
        arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
        synchronized (arrayCachedScheduledTransactionHandlers) {
            arrayCachedScheduledTransactionHandlers.addAll(ar);
        }
    }

    /**
     * Appends without a duplicate check.
     */
    public void insertScheduledTransactionHandler(ScheduledTransactionHandler u) {
        if (arrayCachedScheduledTransactionHandlers == null) {
            arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
        }
        synchronized (arrayCachedScheduledTransactionHandlers) {
            arrayCachedScheduledTransactionHandlers.add(u);
        }
    }

    /**
     * Linear scan by id; returns null when unloaded or unmatched.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerWithId(Long id) {

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler obj : arrayCachedScheduledTransactionHandlers) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces the first handler with o's id in place; no match leaves the list unchanged.
     */
    public void updateScheduledTransactionHandler(ScheduledTransactionHandler o) {
        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (int i = 0; i < arrayCachedScheduledTransactionHandlers.size(); i++) {
                    if (arrayCachedScheduledTransactionHandlers.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedScheduledTransactionHandlers.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects handlers whose account id equals id, in cache order; handlers without an account
     * are skipped.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForAccount(Long id) {

        List<ScheduledTransactionHandler> res = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler obj : arrayCachedScheduledTransactionHandlers) {
                    if (obj.getAccountId() != null && obj.getAccountId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;

    }

    /**
     * Collects handlers whose payee id equals id, in cache order; handlers without a payee are
     * skipped.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForPayee(Long id) {

        List<ScheduledTransactionHandler> res = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler obj : arrayCachedScheduledTransactionHandlers) {
                    if (obj.getPayeeId() != null && obj.getPayeeId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    //Cached TransactionBudgetLinks
    public void addAllTransactionBudgetLinks(ArrayList<TransactionBudgetLink> ar) {
        // Copies ar into a fresh list; links are found only by linear scans.
        arrayCachedTransactionBudgetLinks = new ArrayList<TransactionBudgetLink>();
        synchronized (arrayCachedTransactionBudgetLinks) {
            arrayCachedTransactionBudgetLinks.addAll(ar);
        }
    }

    /**
     * Appends without a duplicate check, so isBudgetContainTransaction still answers true for a
     * pair cached twice.
     */
    public void insertTransactionBudgetLink(TransactionBudgetLink u) {
        if (arrayCachedTransactionBudgetLinks == null) {
            arrayCachedTransactionBudgetLinks = new ArrayList<TransactionBudgetLink>();
        }
        synchronized (arrayCachedTransactionBudgetLinks) {
            arrayCachedTransactionBudgetLinks.add(u);
        }
    }

    /**
     * Linear scan by id; returns null when unloaded or unmatched.
     */
    public TransactionBudgetLink getTransactionBudgetLinkWithId(Long id) {

        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                    if (obj.getId().longValue() == id.longValue()) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces the first link with o's id in place; no match leaves the list unchanged.
     */
    public void updateTransactionBudgetLink(TransactionBudgetLink o) {
        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (int i = 0; i < arrayCachedTransactionBudgetLinks.size(); i++) {
                    if (arrayCachedTransactionBudgetLinks.get(i).getId().longValue() == o.getId().longValue()) {
                        arrayCachedTransactionBudgetLinks.set(i, o);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Collects links whose transaction id equals id, in cache order; links without a transaction
     * are skipped.
     */
    public List<TransactionBudgetLink> getTransactionBudgetLinkByTransaction(Long id) {

        List<TransactionBudgetLink> res = new ArrayList<TransactionBudgetLink>();

        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                    if (obj.getTransactionId() != null && obj.getTransactionId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Collects links whose budget id equals id; links whose budget id is null are skipped even if
     * their past-periods budget id matches.
     */
    public List<TransactionBudgetLink> getTransactionBudgetLinkByBudget(Long id) {

        List<TransactionBudgetLink> res = new ArrayList<TransactionBudgetLink>();

        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                    if (obj.getBudgetId() != null && obj.getBudgetId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Matches the past-periods budget id rather than the budget id, so a link can turn up here and
     * in getTransactionBudgetLinkByBudget for different budgets.
     */
    public List<TransactionBudgetLink> getPastPeriodsTransactionsLinksByBudget(Long id) {

        List<TransactionBudgetLink> res = new ArrayList<TransactionBudgetLink>();

        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                    if (obj.getPastPeriodsBudgetId() != null && obj.getPastPeriodsBudgetId().longValue() == id.longValue()) {
                        res.add(obj);
                    }
                }
            }
        }

        return res;
    }

    /**
     * True as soon as one link joins the given budget and transaction; links missing either id are
     * skipped, and null arguments throw NullPointerException once a full link is reached.
     */
    public boolean isBudgetContainTransaction(Long idBudget, Long idTransaction) {

        boolean res = false;

        if (arrayCachedTransactionBudgetLinks != null) {
            synchronized (arrayCachedTransactionBudgetLinks) {
                for (TransactionBudgetLink obj : arrayCachedTransactionBudgetLinks) {
                    if (obj.getBudgetId() != null && obj.getTransactionId() != null && obj.getBudgetId().longValue() == idBudget.longValue() && obj.getTransactionId().longValue() == idTransaction.longValue()) {
                        res = true;
                        break;
                    }
                }
            }
        }

        return res;
    }

}
