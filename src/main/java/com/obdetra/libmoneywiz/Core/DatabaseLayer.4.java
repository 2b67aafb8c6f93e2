package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Read and write methods for transactions, scheduled transactions and category assignments,
// each checking the in-memory cache first and falling back to the database.
public class DatabaseLayer {

    /**
     * Whenever a cached array is non-null, reads of that kind are answered from memory and never
     * touch the database.
     */
    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * A null budget gives an empty list. The cache path is taken only when both the link cache and
     * the transaction cache are loaded; otherwise the join runs in the database.
     */
    public List<Transaction> getBudgetTransactions(Budget b) {
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();
        if (b == null) {
            return returnedList;
        }

        if (dbCache.arrayCachedAccountBudgetLinks != null && dbCache.arrayCachedTransactions != null) {
            List<AccountBudgetLink> res1;
            ArrayList<Transaction> resFinal = new ArrayList<Transaction>();
            res1 = this.getAccountBudgetLinkByBudget( b );

            // The set keeps an account linked to the budget more than once from having its
            // transactions added twice.
            Set<Account> accUnique = new HashSet<Account>();

            // Links with no account id are skipped, so they add no transactions.
            for (AccountBudgetLink abl : res1) {
                if (abl.getAccountId() == null)
                    continue;

                accUnique.add(abl.getAccount());
            }

            for (Account acc : accUnique) {
                List<Transaction> trs = this.getTransactionsForAccount( acc );
                resFinal.addAll( trs );
            }

            returnedList = resFinal;
        }
        else {
            Cursor c = null;
            try {
                // Every read takes the handle with false and releases it with false in the finally
                // block. This way the lock is dropped even when the query throws.
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // Rows come back ordered by transaction id. On the cache path, the order follows
                // the account set instead.
                c = customQuery(db, "AccountBudgetLink abl inner join Transactions t on t.account = abl.account", new String[]{"t.*"}, "abl.budget = ?", new String[]{Long.toString(b.getId())}, null, null, "t.id asc");
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
                }
            }
            catch (Exception e)
            {
                // Errors are only logged, so the caller gets whatever was collected before the
                // failure, possibly an empty list.
                Log.e("DatabaseLayer", e.getMessage());
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return returnedList;
    }

    /**
     * u must be non-null on both paths. The count query returns a single row, so the ordering has
     * no effect.
     */
    public int getTransactionsCountForAccount(Account u) {
        int returnedValue = 0;
        if (dbCache.arrayCachedTransactions != null) {
            returnedValue = dbCache.getTransactionsForAccount(u.getId()).size();
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Transactions", new String[]{"count(id) as number"}, "account=?", new String[]{Long.toString(u.getId())}, null, null, "id asc");
                if (c.moveToNext()) {
                    returnedValue = c.getInt(0);
                }
            }
            catch (Exception e)
            {
                Log.e("DatabaseLayer", e.getMessage());
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return returnedValue;
    }

    /**
     * A null account or an account without an id gives 0 without touching the cache or the
     * database.
     */
    public double getTransactionsPendingSumForAccount(Account account) {
        double returnedValue = 0;

        if (account == null || account.getId() == null)
            return returnedValue;

        if (dbCache.arrayCachedTransactions != null) {
            returnedValue = dbCache.getTransactionsPendingSumForAccount(account.getId());
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // status 1 marks pending transactions
                c = customQuery(db, "Transactions", new String[]{"sum(amount) as pendingSum"}, String.format("account=? and status=%d", 1), new String[]{Long.toString(account.getId())}, null, null, "id asc");
                // When no pending rows match, the SQL sum is NULL rather than a number.
                if (c.moveToNext()) {
                    returnedValue = c.getDouble(0);
                }
            }
            catch (Exception e)
            {
                Log.e("DatabaseLayer", e.getMessage());
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return returnedValue;
    }
    /**
     * trToAccount is matched against recipientAccount and trFromAccount against account. The date
     * must equal date1 to the millisecond.
     */
    public List<Transaction> fetchTransferTransactionFromAccountType1(Account trToAccount, Account trFromAccount, Date date1) {
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null) {
            returnedList = dbCache.fetchTransferTransactionFromAccountType1(trToAccount.getId(), trFromAccount.getId(), date1.getTime());
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // Each date is bound as its millisecond value, matching how dates are compared in
                // the queries below.
                c = customQuery(db, "Transactions", null, "recipientAccount=? AND account= ? AND date=?", new String[]{Long.toString(trToAccount.getId()), Long.toString(trFromAccount.getId()), Long.toString(date1.getTime())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return returnedList;
    }
    /**
     * The parameter order is the reverse of Type1: trFromAccount is matched against senderAccount
     * and trToAccount against account. The date must equal date1 to the millisecond.
     */
    public List<Transaction> fetchTransferTransactionFromAccountType2(Account trFromAccount, Account trToAccount, Date date1) {
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null) {
            returnedList = dbCache.fetchTransferTransactionFromAccountType2(trFromAccount.getId(), trToAccount.getId(), date1.getTime());
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Transactions", null, "senderAccount=? AND account=? AND date=?", new String[]{Long.toString(trFromAccount.getId()), Long.toString(trToAccount.getId()), Long.toString(date1.getTime())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }

        return returnedList;
    }

    /**
     * data1 becomes the exclusive upper bound, so a transaction dated exactly data1 is not
     * returned.
     */
    public List<Transaction> fetchTransactionsBeforeDate(Date data1, Account u, int status) {
        return fetchTransactionsFromAccount(u, null, data1, status);
    }
    /**
     * data1 becomes the inclusive lower bound, so a transaction dated exactly data1 is returned.
     */
    public List<Transaction> fetchTransactionsAfterDate(Date data1, Account u, int status) {
        return fetchTransactionsFromAccount(u, data1, null, status);
    }
    /**
     * date1 is an inclusive lower bound and date2 an exclusive upper bound, and a null date leaves
     * that side open. For example, date1 = 1000 ms and date2 = 2000 ms match dates 1000 through
     * 1999, so back-to-back ranges never share a transaction.
     */
    public List<Transaction> fetchTransactionsFromAccount(Account u, Date date1, Date date2, int status) {
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null) {
            returnedList = dbCache.fetchTransactionsFromAccount(u.getId(), date1, date2, status);
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // status 3 means any status
                if (status == 3) {
                    if (date1 != null && date2 != null) {
                        c = customQuery(db, "Transactions", null, "account=? AND date>=? AND date<?", new String[]{Long.toString(u.getId()), Long.toString(date1.getTime()), Long.toString(date2.getTime())}, null, null, "id asc");
                    }
                    else if (date1 == null && date2 != null) {
                        c = customQuery(db, "Transactions", null, "account=? AND date<?", new String[]{Long.toString(u.getId()), Long.toString(date2.getTime())}, null, null, "id asc");
                    }
                    else if (date1 != null && date2 == null) {
                        c = customQuery(db, "Transactions", null, "account=? AND date>=?", new String[]{Long.toString(u.getId()), Long.toString(date1.getTime())}, null, null, "id asc");
                    }
                    else {
                        c = customQuery(db, "Transactions", null, "account=?", new String[]{Long.toString(u.getId())}, null, null, "id asc");
                    }
                }
                else {
                    if (date1 != null && date2 != null) {
                        c = customQuery(db, "Transactions", null, "account=? AND status=? AND date>=? AND date<?", new String[]{Long.toString(u.getId()), Long.toString(status), Long.toString(date1.getTime()), Long.toString(date2.getTime())}, null, null, "id asc");
                    }
                    else if (date1 == null && date2 != null) {
                        c = customQuery(db, "Transactions", null, "account=? AND status=? AND date<?", new String[]{Long.toString(u.getId()), Long.toString(status), Long.toString(date2.getTime())}, null, null, "id asc");
                    }
                    else if (date1 != null && date2 == null) {
                        c = customQuery(db, "Transactions", null, "account=? AND status=? AND date>=?", new String[]{Long.toString(u.getId()), Long.toString(status), Long.toString(date1.getTime())}, null, null, "id asc");
                    }
                    else {
                        c = customQuery(db, "Transactions", null, "account=? AND status=?", new String[]{Long.toString(u.getId()), Long.toString(status)}, null, null, "id asc");
                    }
                }
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return returnedList;
    }

    /**
     * A null id returns null. Otherwise the first matching row is returned, and null is returned
     * when nothing matches or the query fails.
     */
    public Transaction getTransactionById(Long id) {
        if(id == null)
            return  null;
        if (dbCache.arrayCachedTransactions != null) {
            return dbCache.getTransactionById(id);
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Transactions", null, "id=?", new String[]{Long.toString(id)}, null, null, "id asc");
                ArrayList<Transaction> returnedList = new ArrayList<Transaction>();
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
                }
                // Id lookup matches at most the rows sharing that id, and only the first is used.
                if (returnedList.size() > 0) return returnedList.get(0);
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return null;
    }
    /**
     * The row is written first and the generated id is set on p before the cache insert, so the
     * cached copy carries its database id. If either step throws, the method returns null; a
     * failure in the cache insert comes after the row and id already exist.
     */
    public Transaction insertTransaction(Transaction p) {
        boolean success = true;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(true);
            ContentValues cv = parseTransaction(p);
            Long id = customInsert(db, "Transactions", null, cv);
            p.setId(id);

            dbCache.insertTransaction(p);
        }
        catch (Exception e) {
            Log.e("db layer", e.getMessage(), e);
            success = false;
        }
        finally {
            // The write handle taken with true is released with true even when the insert fails.
            unlockDatabase(true);
        }
        return !success ? null : p;
    }

    /**
     * The cached list itself is returned, not a copy. On a database read, every row is handed to
     * the cache, so later calls are served from memory. A failed read returns null rather than an
     * empty list.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlers() {
        if (dbCache.arrayCachedScheduledTransactionHandlers != null) {
            return  dbCache.arrayCachedScheduledTransactionHandlers;
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "ScheduledTransactionHandler", null, null, null, null, null, "id asc");

                ArrayList<ScheduledTransactionHandler> returnedList = new ArrayList<ScheduledTransactionHandler>();
                while (c.moveToNext()) {
                    returnedList.add(getScheduledTransactionHandlerFromCursor(c));
                }

                dbCache.addAllScheduledTransactionHandlers(returnedList);
                return returnedList;
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return null;
    }

    /**
     * u must be non-null. An error on the database path still returns a list, possibly empty,
     * never null.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForAccount(Account u) {
        if (dbCache.arrayCachedScheduledTransactionHandlers != null) {
            return dbCache.getScheduledTransactionHandlerForAccount(u.getId());
        }
        else {
            ArrayList<ScheduledTransactionHandler> returnedList = new ArrayList<ScheduledTransactionHandler>();
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "ScheduledTransactionHandler", null, "account=?", new String[]{Long.toString(u.getId())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getScheduledTransactionHandlerFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
            return returnedList;
        }
    }

    /**
     * p must be non-null. An error on the database path still returns a list, possibly empty,
     * never null.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForPayee(Payee p) {
        if (dbCache.arrayCachedScheduledTransactionHandlers != null) {
            return dbCache.getScheduledTransactionHandlerForPayee(p.getId());
        }
        else {
            ArrayList<ScheduledTransactionHandler> returnedList = new ArrayList<ScheduledTransactionHandler>();
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "ScheduledTransactionHandler", null, "payee=?", new String[]{Long.toString(p.getId())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getScheduledTransactionHandlerFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
            return returnedList;
        }
    }

    /**
     * A null id returns null. Otherwise the first matching row is returned, and null is returned
     * when nothing matches or the query fails.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerById(Long id) {
        if (id == null)
            return null;

        if (dbCache.arrayCachedScheduledTransactionHandlers != null) {
            return dbCache.getScheduledTransactionHandlerWithId(id);
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "ScheduledTransactionHandler", null, "id=?", new String[]{Long.toString(id)}, null, null, "id asc");

                ArrayList<ScheduledTransactionHandler> returnedList = new ArrayList<ScheduledTransactionHandler>();
                while (c.moveToNext()) {
                    returnedList.add(getScheduledTransactionHandlerFromCursor(c));
                }

                if (returnedList.size() > 0)
                    return returnedList.get(0);
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return null;
    }

    /**
     * The row is written first and the generated id is set on p before the cache insert, so the
     * cached handler carries its database id. Any exception makes the method return null.
     */
    public ScheduledTransactionHandler insertScheduledTransactionHandler(ScheduledTransactionHandler p) {
        boolean success = true;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(true);
            ContentValues cv = parseScheduledTransactionHandler(p);
            Long id = customInsert(db, "ScheduledTransactionHandler", null, cv);
            p.setId(id);

            dbCache.insertScheduledTransactionHandler(p);
        }
        catch (Exception e) {
            Log.e("db layer", e.getMessage(), e);
            success = false;
        }
        finally {
            // The write handle taken with true is released with true even when the insert fails.
            unlockDatabase(true);
        }
        return !success ? null : p;
    }

    /**
     * The cached list itself is returned, not a copy. On a database read, every row is handed to
     * the cache, so later calls are served from memory. A failed read returns null rather than an
     * empty list.
     */
    public List<CategoryAssigment> getCategoryAssigment() {
        if (dbCache.arrayCachedCategoryAssignments != null) {
            return  dbCache.arrayCachedCategoryAssignments;
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "CategoryAssigment", null, null, null, null, null, "id asc");

                ArrayList<CategoryAssigment> returnedList = new ArrayList<CategoryAssigment>();
                while (c.moveToNext()) {
                    returnedList.add(getCategoryAssigmentFromCursor(c));
                }

                dbCache.addAllCategoryAssigments(returnedList);
                return returnedList;
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
        }
        return null;
    }

    /**
     * cat must be non-null. An error on the database path returns the rows read so far.
     */
    public List<CategoryAssigment> getCategoryAssigmentForCategory(Category cat) {

        if (dbCache.arrayCachedCategoryAssignments != null) {
            return dbCache.getCategoryAssigmentForCategory(cat.getId());
        }
        else {
            ArrayList<CategoryAssigment> returnedList = new ArrayList<CategoryAssigment>();
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "CategoryAssigment", null, "category=?", new String[]{Long.toString(cat.getId())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getCategoryAssigmentFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
            return returnedList;
        }
    }
    /**
     * s must be non-null, and its id selects rows by the scheduledTransaction column.
     */
    public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(ScheduledTransactionHandler s) {
        if (dbCache.arrayCachedCategoryAssignments != null) {
            return dbCache.getCategoryAssigmentForScheduledTransactionHandler(s.getId());
        }
        else {
            ArrayList<CategoryAssigment> returnedList = new ArrayList<CategoryAssigment>();
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "CategoryAssigment", null, "scheduledTransaction=?", new String[]{Long.toString(s.getId())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getCategoryAssigmentFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
            return returnedList;
        }
    }
    /**
     * b must be non-null. An error on the database path returns the rows read so far.
     */
    public List<CategoryAssigment> getCategoryAssigmentForBudget(Budget b) {

        if (dbCache.arrayCachedCategoryAssignments != null) {
            return dbCache.getCategoryAssigmentForBudget(b.getId());
        }
        else {
            ArrayList<CategoryAssigment> returnedList = new ArrayList<CategoryAssigment>();
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "CategoryAssigment", null, "budget=?", new String[]{Long.toString(b.getId())}, null, null, "id asc");
                while (c.moveToNext()) {
                    returnedList.add(getCategoryAssigmentFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally {
                if (c != null && !c.isClosed())
                    c.close();

                unlockDatabase(false);
            }
            return returnedList;
        }
    }

    /**
     * The count is taken by loading the whole assignment list for the transaction and measuring
     * its size.
     */
    public int getCategoryAssigmentCountForTransaction(Long transactionID) {
        return this.getCategoryAssigmentForTransaction(transactionID).size();
    }


}
