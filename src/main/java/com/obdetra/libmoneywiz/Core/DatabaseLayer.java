/*
 * Gives the app one access point to its SQLite store of users, settings, accounts, budgets,
 * categories, payees, transactions, scheduled handlers, history strings, sync commands and their
 * link tables, with an in-memory DatabaseCache in front of most tables. Each reader first checks
 * whether the cache holds the list for its type and answers from it; otherwise it queries through
 * customQuery and turns each row into an object with a get...FromCursor helper that reads columns
 * by position. Each writer builds ContentValues with a parse... helper, inserts, updates or
 * deletes the row, mirrors the change in the cache and, for synced types, notifies ObdeTraManager.
 * A SQLite transaction opened by startTransaction belongs to one thread. Updates made by that
 * thread while it is open go only to the cache, and saveData writes them back and commits, using
 * changesCounter to skip the write-back when nothing changed.
 */
package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.AppDelegate;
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
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.libSyncEverything.Sync;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.ReportTransaction;

/**
 * The constructor is private, so getSharedLayer is the only way to obtain a layer, and every
 * caller in the process shares one database handle and one cache.
 */
public class DatabaseLayer {
	/**
	 * True from the startTransaction call that began a SQLite transaction until the saveData call
	 * that ends it. While it is true, updateEntity called from the owning thread changes only the
	 * cache and leaves the SQL update to saveData.
	 */
	private boolean transactionDBWasInitialised = false;
	/**
	 * Created on the first getSharedLayer call and kept for the rest of the process.
	 */
	private static DatabaseLayer instance = null;
	/**
	 * Helper that creates, opens and hands out the SQLite database; every query, insert, update
	 * and delete in this class goes through its getReadableDatabase handle.
	 */
	private DataBaseHelper dbh;

	/**
	 * Public so other classes can read the cached lists directly. A null list means that table has
	 * not been loaded, and every reader for that type then falls back to SQL.
	 */
	public DatabaseCache dbCache = new DatabaseCache();
	/**
	 * Raised by each getCurrentDatabaseHandler(true) call and by each deferred cache update in
	 * updateEntity; saveData tests it and sets it back to zero before writing flagged objects
	 * back.
	 */
	private Integer changesCounter = 0; // used to detect if we have changes (if it's 0, no need to do inserts/updates in DB)

	/**
	 * Name of the thread that began the open transaction, or empty when none is open. saveData and
	 * the public updateEntity compare it with the current thread's name, so ownership is decided
	 * by thread name alone.
	 */
	private String threadThatOpenedTransaction = "";

	/**
	 * Builds the helper, asks it to create the database if needed and then opens it.
	 */
	private DatabaseLayer(Context context) {
		this.dbh = new DataBaseHelper(context);

		// Each step logs and swallows its own exception, so a layer is always returned, even when
		// opening failed; later queries then fail and log on their own.
		try {
			this.dbh.createDataBase(false);
		} catch (Exception e) {
			Log.e("database", e.getMessage());
		}

		try {
			this.dbh.openDataBase();
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		}
	}

	// no locking is performed
	private void lockDatabase(boolean canChangeDatabase)
	{
	}

	// no locking is performed
	private void unlockDatabase(boolean canChangeDatabase)
	{
	}

	/**
	 * Synchronized on the class so that two threads making the first call cannot build two layers.
	 */
	public synchronized static DatabaseLayer getSharedLayer()
	{
		if (instance == null)
		{
			// Uses the application context from AppDelegate rather than any caller's context, so
			// the layer is not tied to one screen.
			instance = new DatabaseLayer(AppDelegate.getContext());
			// The cached lists are loaded from the database before anything adds to them.
			instance.resetCache();
		}

		return instance;
	}

	/**
	 * Closes the helper when the layer is garbage collected; a close error is only logged.
	 */
	@Override
	protected void finalize() {
		try {
			this.dbh.close();
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		}
	}

	/**
	 * Normalises text read from a cursor so callers never see null: a NULL column gives an empty
	 * string and surrounding whitespace is removed.
	 */
	private String parseDBStringField(String arg)
	{
		if (arg == null)
		{
			arg = "";
		}

		// Example: a stored value of "  Rent " is returned as "Rent", and a NULL column as "".
		return arg.trim();
	}

	/**
	 * Begins one SQLite transaction unless one is already open. A second call while the flag is
	 * set, from any thread, returns without doing anything, so nested calls from the owner fold
	 * into the single open transaction.
	 */
	public synchronized void startTransaction()
	{
		if (this.transactionDBWasInitialised == false)
		{
            // Loops while a thread name is still recorded as owner; the nested empty loops only
            // pass time between checks of the field.
            while (threadThatOpenedTransaction.equals("") == false)
            {
                for (int indexCounter = 0 ; indexCounter < 100 ; indexCounter++)
                {
                    for (int indexCounter2 = 0 ; indexCounter2 < 100 ; indexCounter2++)
                    {

                    }
                }
            }
			lockDatabase(true);
			
			// beginTransaction runs before the flags are set, so if it throws, the exception
			// reaches the caller and the layer still records no open transaction.
			this.dbh.getReadableDatabase().beginTransaction();
			this.transactionDBWasInitialised = true;
			// The owner's name is what saveData later requires; only that thread can commit.
			this.threadThatOpenedTransaction = Thread.currentThread().getName();
		}
	}

	/**
	 * Commits the open transaction. Marking it successful before ending it is what makes SQLite
	 * keep the changes; ending without the mark would roll them back.
	 */
	private synchronized void endTransaction()
	{
		try
		{
			// Errors from either call are swallowed, so saveData always goes on to clear its flags
			// after this returns.
			this.dbh.getReadableDatabase().setTransactionSuccessful();
		}
		catch (Exception e)
		{

		}
		finally
		{
			try
			{
				this.dbh.getReadableDatabase().endTransaction();
			}
			catch (Exception e)
			{
				
			}
			
			unlockDatabase(true);
		}
	}

	/**
	 * Returns the single database handle for both reads and writes; canChangeDatabase only decides
	 * whether the call counts as a change.
	 */
	public synchronized SQLiteDatabase getCurrentDatabaseHandler(boolean canChangeDatabase)
	{
		// Every writer in this class passes true, so any insert, update or delete, even one that
		// then fails, makes the next saveData scan the cached lists.
		if (canChangeDatabase)
		{
			synchronized (this.changesCounter)
			{
				this.changesCounter++;
			}
		}
		
		lockDatabase(canChangeDatabase);
		return this.dbh.getReadableDatabase();
	}

	/**
	 * Commits only when called from the thread that opened the transaction; from any other thread,
	 * or when no transaction is open, it returns without touching the database.
	 */
	public synchronized void saveData()
	{
		if (this.transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()))
		{
			// Holding the counter's monitor here keeps the test and the reset together.
			synchronized (this.changesCounter)
			{
				// Cached objects are written back only if some caller asked for a writable handle
				// or updated a cached object since the last save. A zero count skips the whole scan.
				if (this.changesCounter > 0)
				{
					// Set to zero before the write-back. Each row the write-back writes goes
					// through getCurrentDatabaseHandler(true) and counts again, so after any
					// write-back the next save also scans the cache.
					this.changesCounter = 0;

					// Runs inside the still-open transaction, so the written-back rows are
					// committed together with everything else done since startTransaction.
					addToUpdateTransactionCachedObjects();
				}
			}

			// Ends the transaction after the flush; the flags are cleared afterwards so a new
			// startTransaction can begin another one.
			endTransaction();
			this.transactionDBWasInitialised = false;
            this.threadThatOpenedTransaction = "";
		}
	}

	// invalidates the cache and reloads every cached list
	public void resetCache()
	{
		// After invalidation each getter below finds its list null, reads its whole table and
		// stores the result in the cache. A getter that fails before its addAll call leaves that
		// type unloaded, so lookups for it keep going to SQL.
		this.dbCache.invalidateCache();
		
		// Each getter reads only its own table, so none of them depends on another list already
		// being loaded.
		getAllAppSettings();
		getCommonSettings();
		getAllUsers();
		getAllCategories();
		getAccounts();
		getBudgets();
		getStringHistoryItems();
		getWithdrawRefundTransactionLink();
		getAllPayees();
		getAllTransactions();
		getAccountBudgetLink();
		getScheduledTransactionHandlers();
		getCategoryAssigment();
		getTransactionBudgetLink();
		// Images, custom reports and report transactions have no cached list and are not loaded
		// here; their readers always query SQL.
		getSyncCommand();
	}

	/**
	 * Writes back every cached object whose objectWasUpdated flag is set, across all fifteen
	 * cached lists. Passing false to updateEntity forces a direct SQL update and clears the flag
	 * on the written object. Lists that are still null are skipped.
	 */
	private void addToUpdateTransactionCachedObjects()
	{
		// The same pattern repeats for each list: skip an unloaded list, then write only flagged
		// objects, so unchanged rows cost no SQL.
		if (this.dbCache.arrayCachedUsers != null)
		{
			for (User auxObject : this.dbCache.arrayCachedUsers)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedCommonSettings != null)
		{
			for (CommonSettings auxObject : this.dbCache.arrayCachedCommonSettings)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedCategories != null)
		{
			for (Category auxObject : this.dbCache.arrayCachedCategories)		{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedAccounts != null)
		{
			for (Account auxObject : this.dbCache.arrayCachedAccounts)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		// Transactions are written to the table named Transactions; updateEntity renames the class
		// name before the update.
		if (this.dbCache.arrayCachedTransactions != null)
		{
			for (Transaction auxObject : this.dbCache.arrayCachedTransactions)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedAppSettings != null)
		{
			for (AppSettings auxObject : this.dbCache.arrayCachedAppSettings)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedStringHistoryItem != null)
		{
			for (StringHistoryItem auxObject : this.dbCache.arrayCachedStringHistoryItem)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedBudgets != null)
		{
			for (Budget auxObject : this.dbCache.arrayCachedBudgets)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedPayees != null)
		{
			for (Payee auxObject : this.dbCache.arrayCachedPayees)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
		{
			for (WithdrawRefundTransactionLink auxObject : this.dbCache.arrayCachedWithdrawRefundTransactionLinks)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedAccountBudgetLinks != null)
		{
			for (AccountBudgetLink auxObject : this.dbCache.arrayCachedAccountBudgetLinks)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedCategoryAssignments != null)
		{
			for (CategoryAssigment auxObject : this.dbCache.arrayCachedCategoryAssignments)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		// Scheduled handlers, like the other link and helper types below, are written back through
		// the same path as the main entities.
		if (this.dbCache.arrayCachedScheduledTransactionHandlers != null)
		{
			for (ScheduledTransactionHandler auxObject : this.dbCache.arrayCachedScheduledTransactionHandlers)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		if (this.dbCache.arrayCachedTransactionBudgetLinks != null)
		{
			for (TransactionBudgetLink auxObject : this.dbCache.arrayCachedTransactionBudgetLinks)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
		// Sync commands are flushed last, but order does not matter since every update here runs
		// inside the same open transaction.
		if (this.dbCache.arrayCachedSyncCommands!= null)
		{
			for (SyncCommand auxObject : this.dbCache.arrayCachedSyncCommands)
			{
				if (auxObject.objectWasUpdated)
				{
					updateEntity(auxObject, false);
				}
			}
		}
	}

    /**
     * Loads the whole Payee table into the cache on first use. If reading fails partway, the rows
     * read so far, possibly none, are returned but not cached, so the next call tries SQL again.
     */
    private List<Payee> getAllPayees()
    {
        if (this.dbCache.arrayCachedPayees != null)
        {
            return this.dbCache.arrayCachedPayees;
        }
        else
        {
            Cursor c = null;
            List<Payee> arrayCachedPayees = new ArrayList<Payee>();

            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // A null column list selects every column, so getPayeeFromCursor's positions
                // follow the table's own column order.
                c = customQuery(db,"Payee",  null, null, null, null, null, "id asc");

                while (c.moveToNext())
                {
                    arrayCachedPayees.add(getPayeeFromCursor(c));
                }

                // Only a fully read table is handed to the cache; this is what makes later payee
                // lookups use memory.
                this.dbCache.addAllPayees(arrayCachedPayees);
            } catch (Exception e) {
                Log.e("db layer", e.getMessage(), e);
            } finally {
                if ((c != null) && (c.isClosed() == false)) {
                    c.close();
                }

                unlockDatabase(false);
            } 

            return arrayCachedPayees;
        }
    }

    /**
     * Returns one user's payees. From the cache the order is whatever DatabaseCache gives; from
     * SQL the list is sorted by name. The result is not cached.
     */
    public ArrayList<Payee> getPayees(User currentUser) {
        ArrayList<Payee> returnedList = null;
        Cursor c = null;

        if (dbCache.arrayCachedPayees != null) {
            // A null user throws here, outside any try, while on the SQL path the same mistake is
            // caught, logged and yields an empty list.
            returnedList = this.dbCache.getPayeesForUser(currentUser.getId());
        } else {
            returnedList = new ArrayList<Payee>();

            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(
                    db,
                    "Payee", 
                    null, 
                    "user=?", 
                    new String[] { Long.toString(currentUser.getId()) }, 
                    null, 
                    null, 
                    "name asc"
                );

                while (c.moveToNext()) {
                    returnedList.add(getPayeeFromCursor(c));
                }
            } catch (Exception e) {
                Log.e("db layer", e.getMessage(), e);
            } finally {
                if ((c != null) && (c.isClosed() == false)) {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return returnedList;
    }

    /**
     * Case-insensitive lookup of one payee by name for a user; returns null when none matches.
     */
    public Payee getPayeeWithName(User currentUser, String payeeName) {
        Cursor c = null;
        Payee outputPayee = null;

        if (dbCache.arrayCachedPayees != null) {
            // false asks the cache for a match that ignores case, mirroring the SQL path below.
            outputPayee = this.dbCache.getPayeeWithName(
                currentUser,
                payeeName, 
                false
            );
        } else {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // The explicit column list keeps the order getPayeeFromCursor reads by position:
                // id, GID, dateGID, name, importLinkIDArray, user.
                c = customQuery(
                    db,
                    "Payee",
                    new String[] {
                        "id",
                        "GID",
                        "dateGID",
                        "name",
                        "importLinkIDArray",
                        "user"
                    },
                    "user=? and lower(name)=?",
                    new String[] {
                        Long.toString(currentUser.getId()),
                        payeeName.toLowerCase(Locale.getDefault()).trim()
                    },
                    null,
                    null,
                    null
                );

                // Only the first matching row is used; with no order given, which of several equal
                // names comes first is up to SQLite.
                if (c.moveToNext()) {
                    outputPayee = getPayeeFromCursor(c);
                }
            } catch (Exception e) {
                Log.e("db layer", e.getMessage(), e);
            } finally {
                if ((c != null) && (c.isClosed() == false)) {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return outputPayee;
    }

    // case sensitive
    public Payee getPayeeWithNameCaseSensitive(User currentUser, String payeeName) {
        Cursor c = null;
        Payee outputPayee = null;

        // true asks the cache for an exact-case match. The SQL path below only trims the argument
        // and compares with =, which under SQLite's default binary collation is exact.
        if (dbCache.arrayCachedPayees != null) {
            outputPayee = this.dbCache.getPayeeWithName(
                currentUser,
                payeeName, 
                true
            );
        } else {
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(
                    db,
                    "Payee",
                    new String[] {
                        "id",
                        "GID",
                        "dateGID",
                        "name",
                        "importLinkIDArray",
                        "user"
                    },
                    "user=? and name=?",
                    new String[] { 
                        Long.toString(currentUser.getId()), 
                        payeeName.trim() 
                    },
                    null, 
                    null, 
                    null);

                if (c.moveToNext()) {
                    outputPayee = getPayeeFromCursor(c);
                }
            } catch (Exception e) {
                Log.e("db layer", e.getMessage(), e);
            } finally {
                if ((c != null) && (c.isClosed() == false)) {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return outputPayee;
    }

    /**
     * Returns the payee with this row id, or null for a null id or no match.
     */
    public Payee getPayeeById(Long payeeId)
    {
        Cursor c = null;
        Payee outputPayee = null;

        if (payeeId == null) {
            outputPayee = null;
        } else if (this.dbCache.arrayCachedPayees != null) {
            outputPayee = this.dbCache.getPayeeWithId(payeeId);
        } else {
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // The id is bound as text from Long.toString; SQLite's type affinity lets it match
                // the integer id column.
                c = customQuery(
                    db,
                    "Payee",
                    null,
                    "id=?",
                    new String[] {
                        Long.toString(payeeId)
                    },
                    null,
                    null,
                    "id asc"
                );

                // good, we got it
                ArrayList<Payee> returnedList = new ArrayList<Payee>();

                while (c.moveToNext())
                {
                    returnedList.add(getPayeeFromCursor(c));
                }

                // Several rows with one id would still return only the first by id order.
                if (returnedList.size() > 0) {
                    outputPayee = returnedList.get(0);
                }
            } catch (Exception e) {
                Log.e("db layer", e.getMessage(), e);
            } finally {
                if ((c != null) && (c.isClosed() == false)) {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return outputPayee;
    }

	// Payee
	public Payee insertPayee(Payee p) {
		// insertOrThrow inside customInsert makes any failed insert throw, so success drops to
		// false and the method returns null without a sync notification.
		boolean success = true;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(true);
            // parsePayee leaves id out when it is null, so SQLite assigns a fresh row id.
            ContentValues cv = parsePayee(p);

            Long result = customInsert(db, "Payee", null, cv);

            // The new row id is set on the object before caching so cache lookups by id find it.
            p.setId(result);
            this.dbCache.insertPayee(p);
        } catch (Exception e) {
            success = false;
            Log.e("db layer", e.getMessage(), e);
        } finally {
            unlockDatabase(true);
        }

        if (!success)
        {
            return null;
        }
        else {
            // Only a successful insert is announced to sync as a create; the call runs after the
            // finally block, outside the try.
            ObdeTraManager.sharedManager().syncObjectChanged(p, Sync.SyncCommandEnum.SyncCommandCreate);
            return p;
        }
	}


    // Category
    public List<Category> getAllCategories()
    {
        // Returns the live cached list when loaded; callers that change it change the cache.
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            arrayCachedCategories =  this.dbCache.arrayCachedCategories;
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Category", null, null, null, null, null, "id asc");

                arrayCachedCategories = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    arrayCachedCategories.add(getCategoryFromCursor(c));
                }

                this.dbCache.addAllCategories(arrayCachedCategories);
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
                // Unlike getAllPayees, a read failure returns null instead of a partial list, and
                // nothing is cached.
                arrayCachedCategories = null;
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return arrayCachedCategories;
    }
    /**
     * Returns root categories, including deleted ones only when withDeleted is true. This result
     * is never cached.
     */
    public List<Category> getTopCategoriesWithDeletedCategories(boolean withDeleted)
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            arrayCachedCategories =  this.dbCache.getTopCategoriesWithDeletedCategories(withDeleted);
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // A category counts as a root when its parent is null or its parent id no longer
                // exists in the table, so orphaned categories surface at the top level.
                c = customQuery(db, "category", null, "parentCategory is null or parentCategory not in (select id from category)", null, null, null, "id asc");

                arrayCachedCategories = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    Category auxObject = getCategoryFromCursor(c);
                    // Example: with withDeleted false, a root whose getDeleted() is true is
                    // skipped; with withDeleted true the same category is kept.
                    if (withDeleted || (auxObject.getDeleted() == false))
                    {
                        arrayCachedCategories.add(auxObject);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
                arrayCachedCategories = null;
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return arrayCachedCategories;
    }
    /**
     * Returns only direct children of the given category, one level deep; grandchildren need
     * another call. A read failure returns null.
     */
    public List<Category> getChildCategoriesOf(Category parentCategory)
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            // The parent's id alone is passed, so the cache needs no Category object to filter.
            arrayCachedCategories =  this.dbCache.getChildCategoriesOf(parentCategory.getId());
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Category", null, "parentCategory=?", new String[] { Long.toString(parentCategory.getId()) }, null, null, "id asc");

                arrayCachedCategories = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    arrayCachedCategories.add(getCategoryFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
                arrayCachedCategories = null;
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return arrayCachedCategories;
    }

    /**
     * Counts direct children without building Category objects. Returns 0 when the read fails.
     */
    public int getNumberOfChildCategoriesOf(Category parentCategory)
    {
        Cursor c = null;
        int returnedNoOfCategories = 0;

        if (this.dbCache.arrayCachedCategories != null)
        {
            returnedNoOfCategories =  this.dbCache.getNumberOfChildCategoriesOf(parentCategory.getId());
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // count(*) yields one row; the id ordering has no effect on a single aggregate
                // row.
                c = customQuery(db, "Category", new String[] {"count(*)"}, "parentCategory=?", new String[] { Long.toString(parentCategory.getId()) }, null, null, "id asc");

                if (c.moveToNext())
                {
                    // The aggregate is read by position 0, since only one column is selected.
                    returnedNoOfCategories = c.getInt(0);
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return returnedNoOfCategories;
    }

    /**
     * Returns every category owned by the user, in id order on the SQL path; a read failure
     * returns null.
     */
    public List<Category> getCategoriesForUser(User u)
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            arrayCachedCategories =  this.dbCache.getCategoriesForUser(u.getId());
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Category", null, "user=?", new String[] { Long.toString(u.getId()) }, null, null, "id asc");

                arrayCachedCategories = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    arrayCachedCategories.add(getCategoryFromCursor(c));
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
                arrayCachedCategories = null;
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return arrayCachedCategories;
    }

    /**
     * Inserts one row and returns its new row id. insertOrThrow throws instead of returning -1,
     * which is what lets each insert method's catch report failure.
     */
    private long customInsert(SQLiteDatabase db, String tableName, String nullColumnHack, ContentValues initialValues)
    {
        long res = db.insertOrThrow(tableName, nullColumnHack, initialValues);

        try
        {
            // Lets another thread waiting on the database run when there is contention; its
            // exceptions are ignored because the row is already written and its id must still be
            // returned.
            db.yieldIfContendedSafely();
        }
        catch (Exception e)
        {

        }

        return res;
    }

    /**
     * Thin wrapper over SQLiteDatabase.query. The table argument is placed in the FROM clause as
     * given, which getBudgetTransactions uses to pass a join.
     */
    private Cursor customQuery(SQLiteDatabase db, String table,	String[] columns, String selection,	String[] selectionArgs,	String groupBy, String having,	String orderBy)
    {
        Cursor res = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        return res;
    }

    /**
     * Exact-case GID match in SQL; fetchCategoryWithGID further down is the case-insensitive
     * variant.
     */
    public Category getCategoryWithGID(String queryGID) {
        Cursor c = null;
        Category outputCategory = null;

        // A null GID returns null without touching cache or database.
        if (queryGID == null)
        {
            outputCategory = null;
        } else if (this.dbCache.arrayCachedCategories != null)
        {
            outputCategory = this.dbCache.getCategoryWithGID(queryGID);
        } else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // Rows are read into a list and only the first kept, so duplicate GIDs resolve to
                // the lowest id.
                c = customQuery(db, "Category", null, "GID=?", new String[] { queryGID } , null, null, "id asc");

                // good, we got it
                ArrayList<Category> returnedList = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    returnedList.add(getCategoryFromCursor(c));
                }

                if (returnedList.size() > 0)
                {
                    outputCategory = returnedList.get(0);
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return outputCategory;
    }

    /**
     * Returns the category with this row id, or null for a null id, no match or a read failure.
     */
    public Category getCategoryWithId(Long queryId)
    {
        Cursor c = null;
        Category outputCategory = null;

        if (queryId == null)
        {
            outputCategory = null;
        }
        else if (this.dbCache.arrayCachedCategories != null)
        {
            outputCategory = this.dbCache.getCategoryWithId(queryId);
        }
        else
        {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                c = customQuery(db, "Category", null, "id=?", new String[] { Long.toString(queryId) }, null, null, "id asc");

                // good, we got it
                ArrayList<Category> returnedList = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    returnedList.add(getCategoryFromCursor(c));
                }

                if (returnedList.size() > 0)
                {
                    outputCategory = returnedList.get(0);
                }
            }
            catch (Exception e)
            {
                Log.e("db layer", e.getMessage(), e);
            }
            finally
            {
                if ((c != null) && (c.isClosed() == false))
                {
                    c.close();
                }

                unlockDatabase(false);
            }
        }

        return outputCategory;
    }

	// Database access methods for categories, common settings, accounts, account-budget links,
	// transaction-budget links and budgets, each reading from or writing to the database
	// with a cache in front.


	public Category insertCategory(Category p) {
		// Same insert pattern as insertPayee: a failure returns null and sends nothing to sync.
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCategory(p);
			Long id = customInsert(db, "Category", null, cv);

			p.setId(id);
			// The cached category list gains the new object only after the row exists and carries
			// its id.
			dbCache.insertCategory(p);
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);

		} finally {
			unlockDatabase(true);
		}
		// Categories are announced to sync as created only when the insert succeeded.
		if (success) ObdeTraManager.sharedManager().syncObjectChanged(p, Sync.SyncCommandEnum.SyncCommandCreate);
		return success?p:null;
	}

	/**
	 * Returns the common settings rows, loading and caching them on first use. A read failure
	 * returns null, so callers must allow for a null list.
	 */
	public List<CommonSettings> getCommonSettings() {
		if(dbCache.arrayCachedCommonSettings!=null) {
			return dbCache.arrayCachedCommonSettings;

		} else {
			Cursor c = null;
			// Always false here, so the release step in finally is told no change was made.
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db,"CommonSettings", null, null,
						null, null, null, "id asc");
				ArrayList<CommonSettings> returnedList = new ArrayList<CommonSettings>();

				while (c.moveToNext()) {
					returnedList.add(getCommonSettingsFromCursor(c));
				}
				dbCache.addAllCommonSettings(returnedList);

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;


		}
	}
	/**
	 * Stores common settings without any sync notification, unlike payees or categories; returns
	 * null on failure.
	 */
	public CommonSettings insertCommonSettings(CommonSettings p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCommonSettings(p);
			Long id = customInsert(db, "CommonSettings", null, cv);
			p.setId(id);
			// The cache method is named in the singular but receives the one new object, as the
			// other insert methods do.
			dbCache.insertCommonSetting(p);
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);

		} finally {
			unlockDatabase(true);
		}
		return success?p:null;
	}


	/**
	 * A null user gives an empty list rather than null. The SQL result is not cached.
	 */
	public List<Account> getAccountsByUser(User user) {
		if(user==null) return new ArrayList<>();
		if(dbCache.arrayCachedAccounts!=null)   {
			return dbCache.getAccountsByUser(user.getId());
		}
		ArrayList<Account> returnedList = new ArrayList<Account>();

		Cursor c = null;
		boolean openedTransaction = false;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			// Visible accounts come first because hidden is stored as 0 or 1; within each group
			// displayOrder decides. Example: hidden 0 with displayOrder 5 comes before hidden 1
			// with displayOrder 0.
			c = customQuery(db, "Account", null, "user=?",new String [] {Long.toString(user.getId())},
					null, null, "hidden asc, displayOrder asc");

			while (c.moveToNext()) {
				returnedList.add(getAccountFromCursor(c));
			}

		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if(c!=null) {
				if(!c.isClosed()) c.close();
			} 
			unlockDatabase(openedTransaction);
		}

		return returnedList;
	}

	/**
	 * Loads every account in the same hidden-then-displayOrder order and caches the list; a read
	 * failure returns null.
	 */
	public List<Account> getAccounts() {

		if(dbCache.arrayCachedAccounts!=null) {
			return dbCache.arrayCachedAccounts;
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Account", null, null, null,
						null, null, "hidden asc, displayOrder asc");
				ArrayList<Account> returnedList = new ArrayList<Account>();

				while (c.moveToNext()) {
					returnedList.add(getAccountFromCursor(c));
				}

				dbCache.addAllAccounts(returnedList);
				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;
		}

	}

	/**
	 * Exact-case GID lookup; a null GID returns null at once. fetchSyncObjectWithGID uses a
	 * case-insensitive comparison instead.
	 */
	public Account getAccountByGID(String GID) {
		if(GID==null) return null;

		if(dbCache.arrayCachedAccounts!=null) {
			return dbCache.getAccountByGID(GID);		
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Account", null, "GID=?",new String [] {GID},
						null, null, "displayOrder asc");
				ArrayList<Account> returnedList = new ArrayList<Account>();

				while (c.moveToNext()) {
					returnedList.add(getAccountFromCursor(c));
				}

				// Only the first row is returned; ordering by displayOrder decides which one when
				// GIDs repeat.
				if(returnedList.size()>0) {
					return returnedList.get(0);
				}
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;
		}

	}

	/**
	 * Returns the account with this row id, or null for a null id, no match or a read failure.
	 */
	public Account getAccountById(Long ID) {
		if(ID==null) return null;
		if(dbCache.arrayCachedAccounts!=null)   {
			return dbCache.getAccountById(ID);		
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Account", null, "id=?",new String [] {Long.toString(ID)},
						null, null, "displayOrder asc");
				ArrayList<Account> returnedList = new ArrayList<Account>();

				while (c.moveToNext()) {
					returnedList.add(getAccountFromCursor(c));
				}

				if(returnedList.size()>0) {
					return returnedList.get(0);				
				}

			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;		
		}

	}

	/**
	 * Account inserts follow the same pattern: the row id is set, the cache updated, and sync told
	 * only on success.
	 */
	public Account insertAccount(Account p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseAccount(p);
			Long id = customInsert(db, "Account", null, cv);
			p.setId(id);
			dbCache.insertAccount(p);
			
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally {
			unlockDatabase(true);
		}
		if (success) ObdeTraManager.sharedManager().syncObjectChanged(p, Sync.SyncCommandEnum.SyncCommandCreate);
		return success?p:null;
	}



	/**
	 * Returns the links naming the budget. A null budget gives an empty list, and on a read
	 * failure the rows read so far are returned.
	 */
	public List<AccountBudgetLink> getAccountBudgetLinkByBudget(Budget b) {
		ArrayList<AccountBudgetLink> returnedList = new ArrayList<AccountBudgetLink>();
		if(b==null) return returnedList;
		if(dbCache.arrayCachedAccountBudgetLinks!=null) {
			// The list created above is replaced by the cache's result, so the caller may receive
			// a list object owned by DatabaseCache.
			returnedList = dbCache.getAccountBudgetLinkByBudget(b.getId());
			return returnedList;
		} else {
			
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "AccountBudgetLink", null, "budget=?",new String [] {Long.toString(b.getId())},
						null, null, "id asc");

				

				while (c.moveToNext()) {
					returnedList.add(getAccountBudgetLinkFromCursor(c));
				}

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return returnedList;
		}

	}

	/**
	 * Returns the links naming the account; parameter b is an Account here. Null gives an empty
	 * list.
	 */
	public List<AccountBudgetLink> getAccountBudgetLinkByAccount(Account b) {
		ArrayList<AccountBudgetLink> returnedList = new ArrayList<AccountBudgetLink>();
		if(b==null) return returnedList;
		
		if(dbCache.arrayCachedAccountBudgetLinks!=null) {
			returnedList = dbCache.getAccountBudgetLinkByAccount(b.getId());
			return returnedList;
		} else {

			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "AccountBudgetLink", null, "account=?",new String [] {Long.toString(b.getId())},
						null, null, "id asc");



				while (c.moveToNext()) {
					returnedList.add(getAccountBudgetLinkFromCursor(c));
				}

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return returnedList;
		}
	}

	/**
	 * Loads and caches every account-budget link on first use; a read failure returns whatever was
	 * read, uncached.
	 */
	public List<AccountBudgetLink> getAccountBudgetLink() {


		if(dbCache.arrayCachedAccountBudgetLinks!=null) {

			return dbCache.arrayCachedAccountBudgetLinks;

		} else {

			Cursor c = null;
			boolean openedTransaction = false;
			ArrayList<AccountBudgetLink> returnedList = new ArrayList<AccountBudgetLink>();
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "AccountBudgetLink", null, null, null,
						null, null, "id asc");

				while (c.moveToNext()) {
					returnedList.add(getAccountBudgetLinkFromCursor(c));
				}

				dbCache.addAllAccountBudgetLink(returnedList);
				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return returnedList;

		}
	}


	/**
	 * Stores a link and caches it; links are not announced to sync here. Returns null on failure.
	 */
	public AccountBudgetLink insertAccountBudgetLink(AccountBudgetLink p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseAccountBudgetLink(p);
			Long id = customInsert(db, "AccountBudgetLink", null, cv);

			p.setId(id);
			dbCache.insertAccountBudgetLink(p);
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally {
			unlockDatabase(true);
		}
		return success?p:null;
	}


	/**
	 * True when at least one link joins the budget to the account id. A null budget or a read
	 * error gives false.
	 */
	public boolean isAccountMonitoredByBudget(Budget budget, Long accountId) {
		if(budget==null) return false;

		if(dbCache.arrayCachedAccountBudgetLinks!=null) {
			return dbCache.isAccountMonitoredByBudget(budget.getId(), accountId);
		} else { 
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				// accountId goes through Long.toString, so a null id throws inside the try and
				// also ends in false.
				c = customQuery(db, "AccountBudgetLink", null, "budget=? and account=?",
						new String [] {Long.toString(budget.getId()), Long.toString(accountId)},
						null, null, null);
				// Only the number of rows matters; the cursor is never moved.
				if(c.getCount()==0) {
					return false;
				}
			} catch (Exception e) {
				Log.e("db layer", "isAccountMonitoredByBudget: " +e.getMessage());
				return false;
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}

			return true;
		}
	}

	/**
	 * Loads and caches every transaction-budget link on first use; a read failure returns the rows
	 * read so far, uncached.
	 */
	public List<TransactionBudgetLink> getTransactionBudgetLink() {
		if(dbCache.arrayCachedTransactionBudgetLinks!=null) {
			return dbCache.arrayCachedTransactionBudgetLinks;
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			ArrayList<TransactionBudgetLink> returnedList = new ArrayList<TransactionBudgetLink>();
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "TransactionBudgetLink", null, null, null,
						null, null, "id asc");

				while (c.moveToNext()) {
					returnedList.add(getTransactionBudgetLinkFromCursor(c));
				} 

				dbCache.addAllTransactionBudgetLinks(returnedList);
				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}				
				unlockDatabase(openedTransaction);
			}
			return returnedList;
		}

	}

	/**
	 * Returns the links for one transaction; a null transaction throws on the cache path but is
	 * logged and gives an empty list on the SQL path.
	 */
	public List<TransactionBudgetLink> getTransactionBudgetLinkByTransaction(Transaction b) {
		if(dbCache.arrayCachedTransactionBudgetLinks!=null) {

			return dbCache.getTransactionBudgetLinkByTransaction(b.getId());


		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			ArrayList<TransactionBudgetLink> returnedList = new ArrayList<TransactionBudgetLink>();
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				// The column is named transactionid, the same name CategoryAssigment and Image
				// rows use for their transaction.
				c = customQuery(db, "TransactionBudgetLink", null, "transactionid=?",
						new String [] {Long.toString(b.getId())},
						null, null, "id asc");

				while (c.moveToNext()) {
					returnedList.add(getTransactionBudgetLinkFromCursor(c));
				}

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return returnedList;
		}
	}

	/**
	 * Counts link rows by loading them, so a transaction linked to the budget twice is counted
	 * twice.
	 */
	public int getNumberOfTransactionsForBudget(Budget b) {

		return getTransactionBudgetLinkByBudget(b).size();


	}

	/**
	 * Returns the links whose budget column holds this budget's id, in id order on the SQL path.
	 */
	public List<TransactionBudgetLink> getTransactionBudgetLinkByBudget(Budget b) {
		if(dbCache.arrayCachedTransactionBudgetLinks!=null) {

			return dbCache.getTransactionBudgetLinkByBudget(b.getId());

		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			ArrayList<TransactionBudgetLink> returnedList = new ArrayList<TransactionBudgetLink>();
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "TransactionBudgetLink", null, "budget=?",
						new String [] {Long.toString(b.getId())},
						null, null, "id asc");

				while (c.moveToNext()) {
					returnedList.add(getTransactionBudgetLinkFromCursor(c));
				}

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return returnedList;

		}

	}

	/**
	 * True when any link joins the two ids; a query failure is logged and gives false.
	 */
	public boolean isBudgetContainTransaction(Budget budget, Transaction transaction) {
		
		if(dbCache.arrayCachedTransactionBudgetLinks!=null) {
			
			return dbCache.isBudgetContainTransaction(budget.getId(), transaction.getId());
			
		} else {
			
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "TransactionBudgetLink", null, "budget=? and transactionid=?",
						new String [] {Long.toString(budget.getId()), Long.toString(transaction.getId())},
						null, null, "id asc");
	
				// One row is enough, so the cursor is moved at most once.
				if(c.moveToNext()) {
					return true;
				}
			} catch (Exception e) {
				Log.e("db layer", "isBudgetContainTransaction: " + e.getMessage());
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}

			return false;
		}
	}

	/**
	 * Matches links by their pastPeriodsBudget column rather than budget, so the result is the set
	 * tied to the budget's earlier periods.
	 */
	public List<TransactionBudgetLink> getPastPeriodsTransactionsLinksByBudget(Budget b) {
		if(dbCache.arrayCachedTransactionBudgetLinks!=null) {
			return dbCache.getPastPeriodsTransactionsLinksByBudget(b.getId());
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			ArrayList<TransactionBudgetLink> returnedList = new ArrayList<TransactionBudgetLink>();
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "TransactionBudgetLink", null, "pastPeriodsBudget=?",
						new String [] {Long.toString(b.getId())},
						null, null, "id asc");
	
				while (c.moveToNext()) {
					returnedList.add(getTransactionBudgetLinkFromCursor(c));
				}
				
				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return returnedList;
		}
	}

	/**
	 * Stores one transaction-budget link and adds it to the cache; no sync notification is sent.
	 * Returns null on failure.
	 */
	public TransactionBudgetLink insertTransactionBudgetLink(TransactionBudgetLink p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseTransactionBudgetLink(p);
		
			Long id = customInsert(db, "TransactionBudgetLink", null, cv);
	
			p.setId(id);
			dbCache.insertTransactionBudgetLink(p);
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);

		} finally {
			unlockDatabase(true);
		}
		return success?p:null;
	}




	/**
	 * Loads every budget sorted by name and caches the list; a read failure returns null.
	 */
	public List<Budget> getBudgets() {
		if(dbCache.arrayCachedBudgets!=null) {
			return dbCache.arrayCachedBudgets;
		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Budget", null, null, null,
						null, null, "name asc");
				ArrayList<Budget> returnedList = new ArrayList<Budget>();
				while (c.moveToNext()) {
					returnedList.add(getBudgetFromCursor(c));
				}

				dbCache.addAllBudgets(returnedList);
				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
			return null;

		}

	}



	/**
	 * Returns one user's budgets. The list made here is replaced by the cache's result when the
	 * cache is loaded; on the SQL path it is filled in name order.
	 */
	public List<Budget> getBudgetsForUser(User u) {



		Cursor c = null;
		boolean openedTransaction = false;
		ArrayList<Budget> returnedList = new ArrayList<Budget>();

		if(dbCache.arrayCachedBudgets!=null) {
			returnedList = dbCache.getBudgetsForUser(u.getId());

		} else {

			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Budget", null, "user=?",
						new String [] {Long.toString(u.getId())},
						null, null, "name asc");


				while (c.moveToNext()) {
					returnedList.add(getBudgetFromCursor(c));
				}


			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
		}

		return returnedList;


	}

	/**
	 * Counts a user's budgets; the cache path builds the filtered list only to take its size.
	 * Returns 0 on a read failure.
	 */
	public int getBudgetsCountForUser(User u) {



		Cursor c = null;
		boolean openedTransaction = false;
		int count = 0;
		if(dbCache.arrayCachedBudgets!=null) {
			return dbCache.getBudgetsForUser(u.getId()).size();
		} else {


			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				// count(*) returns one row, so no ordering is given.
				c = customQuery(db, "Budget", new String[]{"count(*)"}, "user=?",
						new String [] {Long.toString(u.getId())},
						null, null, null);

				
				if(c.moveToNext()) {
					count = c.getInt(0);
				}

			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				}
				unlockDatabase(openedTransaction);
			}
		}

		return count;


	}


	/**
	 * Returns the budget with this row id, or null for a null id, no match or a read failure.
	 */
	public Budget getBudgetById(Long ID) {
		if(ID==null) return null;

		if(dbCache.arrayCachedBudgets!=null) {

			return dbCache.getBudgetById(ID);

		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "Budget", null, "id=?",
						new String [] {Long.toString(ID)},
						null, null, "name asc");

				ArrayList<Budget> returnedList = new ArrayList<Budget>();

				while (c.moveToNext()) {
					returnedList.add(getBudgetFromCursor(c));
				}

				if(returnedList.size()>0) {
					return returnedList.get(0);		
				}

			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;

		}

	}



	/**
	 * Inserts a budget, caches it and, only on success, tells sync it was created.
	 */
	public Budget insertBudget(Budget budget) {
		boolean result = true;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseBudget(budget);
			Long id = customInsert(db, "Budget", null, cv);
			budget.setId(id);

			dbCache.insertBudget(budget);
		}catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
			result = false;
		}finally {
			unlockDatabase(true);
		}
		if (result) ObdeTraManager.sharedManager().syncObjectChanged(budget, Sync.SyncCommandEnum.SyncCommandCreate);
		return !result ? null : budget;

	}
	
	/**
	 * Images have no cached list; every call reads the whole Image table in id order.
	 */
	public List<Image> getImages() {
		ArrayList<Image> returnedList = new ArrayList<Image>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Image", null,
					null, null,
					null, null, "id asc");
			while (c.moveToNext()) {
				returnedList.add(getImageFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}
	
	/**
	 * Returns the images attached to one transaction, matched by its transactionid column.
	 */
	public List<Image> getImagesForTransaction(Transaction transaction) {
		ArrayList<Image> returnedList = new ArrayList<Image>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Image", null,
					"transactionid=?",
					new String[] { Long.toString(transaction.getId()) },
					null, null, "id asc");
			while (c.moveToNext()) {
				returnedList.add(getImageFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}
	
	/**
	 * Counts a transaction's images in SQL; count(id) counts rows whose id is not NULL.
	 */
	public int getNumberOfImagesForTransaction(Transaction transaction) {
		int currentCount = 0;
		Cursor c = null;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Image", new String[] { "count(id)" },
					"transactionid=?",
					new String[] { Long.toString(transaction.getId()) },
					null, null, null);

			if (c.moveToNext()) {
				currentCount = c.getInt(0);
			}

		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return currentCount;
	}
	
	/**
	 * Image rows are neither cached nor announced to sync; only the row id is set on success.
	 */
	public Image insertImage(Image image) {
		boolean result = true;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseImage(image);
			Long id = customInsert(db, "Image", null, cv);
			image.setId(id);

		}catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
			result = false;
		}finally {
			unlockDatabase(true);
		}
		return !result ? null : image;

	}

	/**
	 * Loads every history string in id order and caches the list. On a read failure the rows read
	 * so far are returned but not cached.
	 */
	public List<StringHistoryItem> getStringHistoryItems() {
		if (dbCache.arrayCachedStringHistoryItem != null)
			return dbCache.arrayCachedStringHistoryItem;

		ArrayList<StringHistoryItem> returnedList = new ArrayList<StringHistoryItem>();
		Cursor c = null;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "StringHistoryItem", null,
					null, null, null, null,
					"id asc");
			while (c.moveToNext()) {
				returnedList.add(getStringHistoryItemFromCursor(c));
			}

			dbCache.addAllStringHistoryItem(returnedList);
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(
			Account acc, String filter) {
		// The cache receives the account and the column name as they are. The SQL path below
		// builds "filter=?" by joining text, so filter must be a real column name of
		// StringHistoryItem, while the account id is bound.
		if (dbCache.arrayCachedStringHistoryItem != null)
			return dbCache.getStringHistoryItemsByAccountAndFilter(acc, filter);

		ArrayList<StringHistoryItem> returnedList = new ArrayList<StringHistoryItem>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// filter is the column that holds the account id
			c = customQuery(db, "StringHistoryItem", null,
					"" + filter + "=?",
					new String[] { Long.toString(acc.getId()) }, null, null,
					"id asc");
			while (c.moveToNext()) {
				returnedList.add(getStringHistoryItemFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	/**
	 * Returns the history strings recorded for one payee, matched through the payee column.
	 */
	public List<StringHistoryItem> getStringHistoryItemsByPayee(Payee payee) {
		if (dbCache.arrayCachedStringHistoryItem != null)
			return dbCache.getStringHistoryItemsByPayee(payee);

		ArrayList<StringHistoryItem> returnedList = new ArrayList<StringHistoryItem>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "StringHistoryItem", null,
					"payee=?",
					new String[] { Long.toString(payee.getId()) }, null, null,
					"id asc");
			while (c.moveToNext()) {
				returnedList.add(getStringHistoryItemFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	/**
	 * Finds the lowest-id history string whose account column, exact text and, when a payee is
	 * given, payee all match; returns null when none does.
	 */
	public StringHistoryItem findDuplicateHistoryStringForAccount(Account acc,
			String filter, String pattern, Payee payee) {

		if (dbCache.arrayCachedStringHistoryItem != null)
			return dbCache.findDuplicateHistoryStringForAccount(acc, filter,
					pattern, payee);

		StringHistoryItem foundItem = null;

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// With a null payee the payee column is not tested at all, so an item recorded for any
			// payee can match.
			if (payee != null) {

				// filter is placed into the SQL text while the account id, payee id and pattern
				// are bound; the string comparison uses SQLite's default exact-case collation.
				c = customQuery(db, "StringHistoryItem", null,
						"" + filter + "=? and payee = ? and string = ?",
						new String[] { Long.toString(acc.getId()),
								Long.toString(payee.getId()), pattern }, null,
						null, "id asc");
			} else {
				c = customQuery(db, "StringHistoryItem", null,
						"" + filter + "=? and string = ?",
						new String[] { Long.toString(acc.getId()), pattern },
						null, null, "id asc");
			}
			if (c.moveToNext()) {
				foundItem = (getStringHistoryItemFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return foundItem;
	}

	/**
	 * Stores a history string and caches it; history strings are not announced to sync. Returns
	 * null on failure.
	 */
	public StringHistoryItem insertStringHistoryItem(StringHistoryItem item) {
		boolean result = true;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseStringHistoryItem(item);
			Long id = customInsert(db, "StringHistoryItem", null, cv);
			item.setId(id);

			dbCache.insertStringHistoryItem(item);
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
			result = false;
		} finally {
			unlockDatabase(true);
		}
		return !result ? null : item;
	}

	// Looks up the GID in each synced table in turn, using the cache where it is loaded
	public Object fetchSyncObjectWithGID(String gid) {
		SyncObject result = null;
		// A null or empty GID returns null before any handle is taken.
		if ((gid == null) || (gid.length() <= 0)) {
			return result;
		}

		Cursor c = null;

		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// Tables are searched in the order Account, AppSettings, Budget, Category, Payee,
			// CustomReport, ScheduledTransactionHandler, Transactions; the first one that yields
			// an object wins.
			if (dbCache.arrayCachedAccounts != null) {
				result = dbCache.getAccountByGID(gid);
			}else {
				// Both sides are lowercased, so a GID passed as "AbC" finds a row stored as "abc";
				// how the cache lookups treat case is up to DatabaseCache.
				c = customQuery(db, "Account", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getAccountFromCursor(c);

				}
			}

			// Each cursor is closed before c is reused for the next table; the finally block
			// closes whatever c still holds.
			if (c != null) {
				c.close();
			}

			// When the list is cached but an object was already found, the else-if's own result ==
			// null test also fails, so no query runs.
			if ((dbCache.arrayCachedAppSettings != null) && (result == null)) {
				result = dbCache.getAppSettingsByGID(gid);
			}else if (result == null){
				c = customQuery(db, "AppSettings", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getAppSettingsFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}

			if ((dbCache.arrayCachedBudgets != null) && (result == null)) {
				result = dbCache.getBudgetByGID(gid);
			}else if (result == null){
				c = customQuery(db, "Budget", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getBudgetFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}

			if ((dbCache.arrayCachedCategories != null) && (result == null)) {
				result = dbCache.getCategoryWithGID(gid);
			}else if (result == null){
				c = customQuery(db, "Category", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getCategoryFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}
			

			// Payees found in the cache come back as the cached object itself.
			if ((dbCache.arrayCachedPayees != null) && (result == null)) {
				result = dbCache.getPayeeWithGID(gid);
			}else if (result == null){
				c = customQuery(db, "Payee", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getPayeeFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}

			// Custom reports and scheduled handlers are always looked up in SQL here, even when
			// the handler list is cached.
			if (result == null){
				c = customQuery(db, "CustomReport", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getCustomReportFromCursor(c);

				} 
			}

			if (c != null) {
				c.close();
			}
			

			if (result == null){
				c = customQuery(db, "ScheduledTransactionHandler", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getScheduledTransactionHandlerFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}
			
			// The Transaction class lives in the table named Transactions, so this is the one
			// lookup whose table name differs from its type.
			if ((dbCache.arrayCachedTransactions != null) && (result == null)) {
				result = dbCache.getTransactionByGID(gid);
			}else if (result == null){
				
				c = customQuery(db, "Transactions", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getTransactionFromCursor(c);
				} 
			}

			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// Any failure discards an object already found and returns null.
			Log.e("db layer, fetchSyncObjectWithGID", "error: "+e.getMessage(), e);
			result = null;
		} finally {
			if (c != null) {
				c.close();
			}
			unlockDatabase(false);
		}

		return result;

	}

	/**
	 * Same case-insensitive GID lookup as fetchSyncObjectWithGID, limited to categories. Null or
	 * empty input returns null at once.
	 */
	public Category fetchCategoryWithGID(String gid) {
		Category result = null;

		if ((gid == null) || (gid.length() <= 0)) {
			return result;
		}

		Cursor c = null;

		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			if (dbCache.arrayCachedCategories != null) {
				result = dbCache.getCategoryWithGID(gid);
			}else if (result == null){
				c = customQuery(db, "Category", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getCategoryFromCursor(c);

				}
			}
	

			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			Log.e("db layer, fetchSyncObjectWithGID", "error: "+e.getMessage(), e);
			result = null;
		} finally {
			if (c != null) {
				c.close();
			}
			unlockDatabase(false);
		}

		return result;
	}

	/**
	 * True when the account has at least one transaction. The cache path builds the account's full
	 * list just to test its size.
	 */
	public boolean fetchAccountsHaveTransactions(Account acc) {
		long currentCount = 0;
		Cursor c = null;

		if (dbCache.arrayCachedTransactions != null) {

			List<Transaction> tempList = dbCache.getTransactionsForAccount(acc
					.getId());
			currentCount = tempList.size();

		} else {
			try {

				SQLiteDatabase db = getCurrentDatabaseHandler(false);

				// count(id) avoids building Transaction objects on the SQL path.
				c = customQuery(db, "Transactions", new String[] { "count(id)" },
						"account=?",
						new String[] { Long.toString(acc.getId()) }, null,
						null, null);

				if (c.moveToNext()) {
					currentCount = c.getInt(0);
				}

			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}

				unlockDatabase(false);
			}
		}

		return currentCount > 0;
	}

	/**
	 * The cache path delegates the same test to DatabaseCache; the SQL path below computes a
	 * cutoff and counts matching rows.
	 */
	public boolean fetchIsAccountActive(Account acc) {
		boolean result = false;

		if (dbCache.arrayCachedTransactions != null) {
			result = dbCache.fetchIsAccountActive(acc.getId());
		} else {
			// active means at least one transaction in the last ten days
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Example: called at noon, the cutoff is noon ten days earlier. A transaction dated
			// nine days ago counts, one eleven days ago does not. Dates are compared as epoch
			// milliseconds, the form parseTransaction stores.
			cal.add(Calendar.DATE, -10);

			long currentCount = 0;
			Cursor c = null;
			try {

				SQLiteDatabase db = getCurrentDatabaseHandler(false);

				c = customQuery(db, "Transactions", new String[] { "count(id)" },
						"date>=? and account=?",
						new String[] { Long.toString(cal.getTime().getTime()),
								Long.toString(acc.getId()) }, null, null, null);

				if (c.moveToNext()) {
					currentCount = c.getInt(0);
				}

			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}

				unlockDatabase(false);
			}

			result = currentCount > 0;
		}
		return result;
	}

	/**
	 * Loads every transaction in id order and caches the list; a read failure returns the rows
	 * read so far without caching them.
	 */
	public List<Transaction> getAllTransactions() {
		if (dbCache.arrayCachedTransactions != null)
			return dbCache.arrayCachedTransactions;

		List<Transaction> returnedList = new ArrayList<Transaction>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Transactions", null,
					null, null, null, null, "id asc");
			while (c.moveToNext()) {
				returnedList.add(getTransactionFromCursor(c));
			}

			dbCache.addAllTransactions(returnedList);
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	/**
	 * A null account or account id gives an empty list without any lookup.
	 */
	public List<Transaction> getTransactionsForAccount(Account account) {
		ArrayList<Transaction> returnedList = null;
		if (account == null || account.getId() == null)
			return new ArrayList<Transaction>();

		// Cached results come from DatabaseCache; only the SQL path guarantees id order.
		if (dbCache.arrayCachedTransactions != null)
			return dbCache.getTransactionsForAccount(account.getId());

		returnedList = new ArrayList<Transaction>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Transactions", null,
					"account=?",
					new String[] { Long.toString(account.getId()) }, null,
					null, "id asc");
			while (c.moveToNext()) {
				returnedList.add(getTransactionFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("DatabaseLayer", "error", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	/**
	 * Returns a payee's transactions; a null payee or payee id gives an empty list.
	 */
	public List<Transaction> getTransactionsForPayee(Payee payee) {
		ArrayList<Transaction> returnedList = null;
		if (payee == null || payee.getId() == null)
			return new ArrayList<Transaction>();

		if (dbCache.arrayCachedTransactions != null)
			return dbCache.getTransactionsForPayee(payee.getId());

		returnedList = new ArrayList<Transaction>();

		Cursor c = null;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			c = customQuery(db, "Transactions", null,
					"payee=?",
					new String[] { Long.toString(payee.getId()) }, null, null,
					"id asc");
			while (c.moveToNext()) {
				returnedList.add(getTransactionFromCursor(c));
			}
		} catch (Exception e) {
			Log.e("DatabaseLayer", "error", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return returnedList;
	}

	/**
	 * Always counts in SQL, even when the transactions are cached. Returns 0 on failure.
	 */
	public int getTransactionsCount() {

		int result = 0;

		Cursor c = null;

		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// The alias is never used; the value is read by position 0.
			c = customQuery(db, "Transactions",
					new String[] { "count(id) as noTransactions" }, null, null,
					null, null, "id asc");
			if (c.moveToNext()) {

				result = c.getInt(0);

			}
		} catch (Exception e) {
			Log.e("DatabaseLayer", "error", e);
		}finally {

			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}

		return result;

	}

	/**
	 * Sums transaction amounts for an account; the account's own stored balance and opening
	 * balance are not part of this result.
	 */
	public double getAccountBallance(Account account) {
		double result = 0;
		// A null account or id returns 0 without a query.
		if (account == null || account.getId() == null)
			return result;

		if (dbCache.arrayCachedTransactions != null)
			return dbCache.getAccountBallance(account.getId());

		Cursor c = null;
		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// sums only the transactions whose status is 2
			c = customQuery(db, "Transactions",
					new String[] { "sum(amount)" },
					"account=? AND status=?",
					new String[] { Long.toString(account.getId()),
							Long.toString(2) }, null, null, null);
			// The single aggregate column is read as a double.
			if (c.moveToNext()) {
				result = c.getDouble(0);
			}
		} catch (Exception e) {
			Log.e("DatabaseLayer", "error", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}

			unlockDatabase(false);
		}
		return result;
	}

	// Read and write methods for transactions, scheduled transactions and category assignments,
	// each checking the in-memory cache first and falling back to the database.


    public List<Transaction> getBudgetTransactions(Budget b) {
        // Returns the transactions of every account linked to the budget; a null budget gives an
        // empty list.
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();
        if (b == null) {
            return returnedList;
        }

        // The in-memory path needs both the link list and the transaction list; if either is
        // unloaded the SQL join below is used.
        if (dbCache.arrayCachedAccountBudgetLinks != null && dbCache.arrayCachedTransactions != null) {
            List<AccountBudgetLink> res1;
            ArrayList<Transaction> resFinal = new ArrayList<Transaction>();
            res1 = this.getAccountBudgetLinkByBudget( b );

            // Linked accounts are collected in a set so each equal Account is walked once; the
            // final order follows set iteration, not transaction id.
            Set<Account> accUnique = new HashSet<Account>();

            for (AccountBudgetLink abl : res1) {
                // Links without an account id are skipped; getAccount resolves the id to an
                // Account object.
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
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // Joins the link table to Transactions on account and projects t.* so
                // getTransactionFromCursor sees the Transactions column order; rows are sorted by
                // transaction id.
                c = customQuery(db, "AccountBudgetLink abl inner join Transactions t on t.account = abl.account", new String[]{"t.*"}, "abl.budget = ?", new String[]{Long.toString(b.getId())}, null, null, "t.id asc");
                while (c.moveToNext()) {
                    returnedList.add(getTransactionFromCursor(c));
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
        return returnedList;
    }

    /**
     * Counts one account's transactions; the cache path builds the list to take its size. Returns
     * 0 on a read failure.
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

    public double getTransactionsPendingSumForAccount(Account account) {
        double returnedValue = 0;

        // A null account or id returns 0 without a lookup.
        if (account == null || account.getId() == null)
            return returnedValue;

        if (dbCache.arrayCachedTransactions != null) {
            returnedValue = dbCache.getTransactionsPendingSumForAccount(account.getId());
        }
        else {
            Cursor c = null;
            try {
                // The status is formatted with Locale.US so the digit is always ASCII, giving
                // "account=? and status=1"; only the account id is bound.
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // status 1 marks pending transactions
                c = customQuery(db, "Transactions", new String[]{"sum(amount) as pendingSum"}, String.format(Locale.US, "account=? and status=%d", 1), new String[]{Long.toString(account.getId())}, null, null, "id asc");
                if (c.moveToNext()) {
                    // The sum is read by position 0; the alias is unused.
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
     * Finds transactions recorded on trFromAccount whose recipientAccount is trToAccount and whose
     * date equals date1 to the millisecond.
     */
    public List<Transaction> fetchTransferTransactionFromAccountType1(Account trToAccount, Account trFromAccount, Date date1) {
        ArrayList<Transaction> returnedList = new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null) {
            // Account ids and the date in milliseconds are passed to the cache, which applies the
            // same test.
            returnedList = dbCache.fetchTransferTransactionFromAccountType1(trToAccount.getId(), trFromAccount.getId(), date1.getTime());
        }
        else {
            Cursor c = null;
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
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
     * The roles swap here: trFromAccount is matched against senderAccount and trToAccount against
     * account, again with an exact date.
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
     * Passes data1 as the exclusive upper bound, so only transactions strictly earlier than it are
     * returned.
     */
    public List<Transaction> fetchTransactionsBeforeDate(Date data1, Account u, int status) {
        return fetchTransactionsFromAccount(u, null, data1, status);
    }
    /**
     * Passes data1 as the inclusive lower bound, so a transaction dated exactly data1 is returned.
     */
    public List<Transaction> fetchTransactionsAfterDate(Date data1, Account u, int status) {
        return fetchTransactionsFromAccount(u, data1, null, status);
    }
    /**
     * Filters one account's transactions by an optional half-open date range, date >= date1 and
     * date < date2, and by status. Example: date1 at the start of a day and date2 at the start of
     * the next day returns exactly that day's transactions.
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
                    // The four branches cover which bounds are present; with neither, all of the
                    // account's transactions match.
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
                    // The same four cases, now also binding the requested status as text.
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
                // A status value with no matching rows simply yields an empty list.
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
     * Returns the transaction with this row id, or null for a null id, no match or a read failure.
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
     * Inserts a transaction into the Transactions table, caches it and tells sync of the create
     * only on success.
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
            unlockDatabase(true);
        }
        if (success) ObdeTraManager.sharedManager().syncObjectChanged(p, Sync.SyncCommandEnum.SyncCommandCreate);
        return !success ? null : p;
    }

    /**
     * Loads every scheduled handler in id order and caches the list; a read failure returns null.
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
     * Returns the handlers whose account column holds the account's id; on the SQL path they are
     * in id order.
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
     * Returns the handlers tied to one payee through the payee column.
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
     * Returns the handler with this row id, or null for a null id, no match or a read failure.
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
     * Inserts a scheduled handler, caches it and announces the create to sync only on success.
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
            unlockDatabase(true);
        }
        if (success) ObdeTraManager.sharedManager().syncObjectChanged(p, Sync.SyncCommandEnum.SyncCommandCreate);
        return !success ? null : p;
    }

    /**
     * Loads every category assignment in id order and caches the list; a read failure returns
     * null.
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
     * Returns the assignments that name the category, in id order on the SQL path.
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
     * Returns the assignments attached to a scheduled handler through the scheduledTransaction
     * column.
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
     * Returns the assignments tied to a budget through the budget column.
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
     * Counts by loading the assignments, so it shares the cache-or-SQL choice of the method below.
     */
    public int getCategoryAssigmentCountForTransaction(Long transactionID) {
        return this.getCategoryAssigmentForTransaction(transactionID).size();
    }



	
	/**
	 * Returns a transaction's assignments. The SQL path sorts by assigmentNumber rather than id;
	 * the cache path's order is DatabaseCache's.
	 */
	public List<CategoryAssigment> getCategoryAssigmentForTransaction(Long transactionID)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CategoryAssigment> categoryAssigmentForTransaction;
		if(dbCache.arrayCachedCategoryAssignments != null)
			categoryAssigmentForTransaction = dbCache.getCategoryAssigmentForTransaction(transactionID);
		else
		{
			categoryAssigmentForTransaction = new ArrayList<CategoryAssigment>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				// transactionID is unboxed by Long.toString, so a null id throws inside the try
				// and gives an empty list.
				c = customQuery(db, "CategoryAssigment", null, "transactionid=?", new String[] { Long.toString(transactionID) }, null, null, "assigmentNumber asc");
				while(c.moveToNext())
					categoryAssigmentForTransaction.add(getCategoryAssigmentFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return categoryAssigmentForTransaction;
	}
	
	/**
	 * Returns the assignments attached to one history string, matched through the
	 * stringHistoryItem column.
	 */
	public List<CategoryAssigment> getCategoryAssigmentForStringHistoryItem(StringHistoryItem stringHistoryItem)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CategoryAssigment> categoryAssigmentForStringHistoryItem;
		if(dbCache.arrayCachedCategoryAssignments != null)
			categoryAssigmentForStringHistoryItem = dbCache.getCategoryAssigmentForStringHistoryItem(stringHistoryItem.getId());
		else
		{
			categoryAssigmentForStringHistoryItem = new ArrayList<CategoryAssigment>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "CategoryAssigment", null, "stringHistoryItem=?", new String[] { Long.toString(stringHistoryItem.getId()) }, null, null, "id asc");
				while(c.moveToNext())
					categoryAssigmentForStringHistoryItem.add(getCategoryAssigmentFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return categoryAssigmentForStringHistoryItem;
	}
	
	/**
	 * Counts by loading the list through the method above.
	 */
	public int getCategoryAssigmentForStringHistoryItemCount(StringHistoryItem stringHistoryItem)
	{
		return getCategoryAssigmentForStringHistoryItem(stringHistoryItem).size();
	}
	
	/**
	 * Stores one category assignment and caches it; no sync notification is sent. Returns null on
	 * failure.
	 */
	public CategoryAssigment insertCategoryAssigment(CategoryAssigment categoryAssigment)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCategoryAssigment(categoryAssigment);
			Long id = customInsert(db, "CategoryAssigment", null, cv);
			categoryAssigment.setId(id);
			dbCache.insertCategoryAssigment(categoryAssigment);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		if(!success) categoryAssigment = null;
		return categoryAssigment;
	}
	
	/**
	 * Stores a user and caches it; returns null on failure.
	 */
	public User insertUser(User user)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseUser(user);
			Long id = customInsert(db, "User", null, cv);
			user.setId(id);
			dbCache.insertUser(user);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		if(!success) user = null;
		return user;
	}
	
	/**
	 * Loads every user in id order and caches them. On failure the partly filled list is returned
	 * but not cached.
	 */
	public List<User> getAllUsers()
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<User> arrayCachedUsers;
		if(dbCache.arrayCachedUsers != null)
			arrayCachedUsers = dbCache.arrayCachedUsers;
		else
		{
			List<User> returnedList = new ArrayList<User>();
			// arrayCachedUsers points at the list being filled, so whatever was read before a
			// failure is what the caller receives.
			arrayCachedUsers = returnedList;
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "User", null, null, null, null, null, "id asc");
				while(c.moveToNext())
					returnedList.add(getUserFromCursor(c));
				dbCache.addAllUsers(returnedList);
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return arrayCachedUsers;
	}
	
	/**
	 * Returns the user with this row id, or null for a null id, no match or a read failure.
	 */
	public User getUserWithId(Long id)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		User user = null;
		if(id == null) return user;
		
		if(dbCache.arrayCachedUsers != null)
			user = dbCache.getUserWithId(id);
		else
		{
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "User", null, "id=?", new String[] { Long.toString(id) }, null, null, "id asc");
				List<User> returnedList = new ArrayList<User>();
				while(c.moveToNext())
					returnedList.add(getUserFromCursor(c));
											
				if(returnedList.size() > 0)
					user = returnedList.get(0);
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}						
		}
		return user;
	}
	
	/**
	 * Stores a sync command and caches it; returns null on failure.
	 */
	public SyncCommand insertSyncCommand(SyncCommand sc)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseSyncCommand(sc);
			Long id = customInsert(db, "SyncCommand", null, cv);
			sc.setId(id);
			dbCache.insertSyncCommand(sc);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		if(!success) sc = null;
		return sc;
	}
	
	/**
	 * Loads every sync command in id order and caches the list.
	 */
	public List<SyncCommand> getSyncCommand()
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<SyncCommand> arrayCachedSyncCommands;
		if(dbCache.arrayCachedSyncCommands != null)
		{
			arrayCachedSyncCommands = dbCache.arrayCachedSyncCommands;
		} else
		{
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "SyncCommand", null, null, null, null, null, "id asc");
				List<SyncCommand> returnedList = new ArrayList<SyncCommand>();
				arrayCachedSyncCommands = returnedList;
				while(c.moveToNext())
					returnedList.add(getSyncCommandFromCursor(c));
				dbCache.addAllSyncCommand(returnedList);
				// The return inside try hands back the new list; the finally block still closes
				// the cursor before the method leaves.
				return arrayCachedSyncCommands;
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
			// reached only when reading failed
			arrayCachedSyncCommands = null;
		}
		return arrayCachedSyncCommands;
	}
	
	/**
	 * The cache path filters with the User object itself, the SQL path by its id.
	 */
	public List<SyncCommand> getSyncCommandByUser(User u)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<SyncCommand> syncCommandsByUser;
		if(dbCache.arrayCachedSyncCommands != null)
			syncCommandsByUser = dbCache.getSyncCommandByUser(u);
		else
		{
			syncCommandsByUser = new ArrayList<SyncCommand>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "SyncCommand", null, "user=?", new String[] { Long.toString(u.getId()) }, null, null, "id asc");
				while(c.moveToNext())
					syncCommandsByUser.add(getSyncCommandFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return syncCommandsByUser;
	}
	
	/**
	 * Inserts app settings and reports only whether the row was written, not the object.
	 */
	public boolean insertAppSettings(AppSettings appSettings)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseAppSettings(appSettings);
			Long id = customInsert(db, "AppSettings", null, cv);
			appSettings.setId(id);
			dbCache.insertAppSettings(appSettings);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		// The create is announced to sync after the attempt; the boolean tells the caller whether
		// the row exists.
		ObdeTraManager.sharedManager().syncObjectChanged(appSettings, Sync.SyncCommandEnum.SyncCommandCreate);
		return success;
	}
	
	/**
	 * Loads every app settings row in id order and caches them; on failure the rows read so far
	 * are returned, uncached.
	 */
	public List<AppSettings> getAllAppSettings()
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<AppSettings> arrayCachedAppSettings;
		if(dbCache.arrayCachedAppSettings != null)
			arrayCachedAppSettings = dbCache.arrayCachedAppSettings;
		else
		{
			List<AppSettings> returnedList = new ArrayList<AppSettings>();
			arrayCachedAppSettings = returnedList;
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "AppSettings", null, null, null, null, null, "id asc");
				while(c.moveToNext())
					returnedList.add(getAppSettingsFromCursor(c));
				dbCache.addAllAppSettings(returnedList);
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}			
		}
		return arrayCachedAppSettings;
	}
	
	/**
	 * Returns the first app settings row for the user by id, or null when there is none or the
	 * read fails.
	 */
	public AppSettings getAppSettings(User u)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		AppSettings appSettings;
		if(dbCache.arrayCachedAppSettings != null) 
			appSettings = dbCache.getAppSettingsByUser(u.getId());
		else
		{
			appSettings = null;
			try
			{
				db = getCurrentDatabaseHandler(false);
	
				c = customQuery(db, "AppSettings", null, "user=?", new String[] { Long.toString(u.getId()) }, null, null, "id asc");
				
				List<AppSettings> returnedList = new ArrayList<AppSettings>();
				while(c.moveToNext())
					returnedList.add(getAppSettingsFromCursor(c));
										
				if(returnedList.size() > 0)
					appSettings = returnedList.get(0);
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return appSettings;
	}
	
	/**
	 * Stores a withdraw-refund link and caches it; no sync notification is sent. Returns null on
	 * failure.
	 */
	public WithdrawRefundTransactionLink insertWithdrawRefundTransactionLink(WithdrawRefundTransactionLink wrtl)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseWithdrawRefundTransactionLink(wrtl);
			Long id = customInsert(db, "WithdrawRefundTransactionLink", null, cv);
			wrtl.setId(id);
			dbCache.insertWithdrawRefundTransactionLink(wrtl);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		if(!success) wrtl = null;
		return wrtl;
	}
	
	/**
	 * Loads every withdraw-refund link in id order and caches the list; on failure the rows read
	 * so far are returned, uncached.
	 */
	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLink()
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks;
		if(dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
			arrayCachedWithdrawRefundTransactionLinks = dbCache.arrayCachedWithdrawRefundTransactionLinks;
		else
		{
			List<WithdrawRefundTransactionLink> returnedList = new ArrayList<WithdrawRefundTransactionLink>();
			arrayCachedWithdrawRefundTransactionLinks = returnedList;
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "WithdrawRefundTransactionLink", null, null, null, null, null, "id asc");
				while(c.moveToNext())
					returnedList.add(getWithdrawRefundTransactionLinkFromCursor(c));
				dbCache.addAllWithdrawRefundTransactionLinks(returnedList);
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return arrayCachedWithdrawRefundTransactionLinks;
	}
	
	/**
	 * Returns the links whose refundTransaction column holds this transaction's id.
	 */
	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionRefund(Transaction t)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<WithdrawRefundTransactionLink> withdrawRefundTransactionLinkByTransactionRefund;
		if(dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
			withdrawRefundTransactionLinkByTransactionRefund = dbCache.getWithdrawRefundTransactionLinkByTransactionRefund(t.getId());
		else
		{
			withdrawRefundTransactionLinkByTransactionRefund = new ArrayList<WithdrawRefundTransactionLink>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "WithdrawRefundTransactionLink", null, "refundTransaction=?", new String[] { Long.toString(t.getId()) }, null, null, "id asc");
				while(c.moveToNext())
					withdrawRefundTransactionLinkByTransactionRefund.add(getWithdrawRefundTransactionLinkFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return withdrawRefundTransactionLinkByTransactionRefund;
	}
	
	/**
	 * Returns the links whose withdrawTransaction column holds this transaction's id.
	 */
	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionWithdraw(Transaction t)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<WithdrawRefundTransactionLink> withdrawRefundTransactionLinkByTransactionWithdraw;
		if(dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
			withdrawRefundTransactionLinkByTransactionWithdraw = dbCache.getWithdrawRefundTransactionLinkByTransactionWithdraw(t.getId());
		else
		{
			withdrawRefundTransactionLinkByTransactionWithdraw = new ArrayList<WithdrawRefundTransactionLink>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "WithdrawRefundTransactionLink", null, "withdrawTransaction=?", new String[] { Long.toString(t.getId()) }, null, null, "id asc");
				while(c.moveToNext())
					withdrawRefundTransactionLinkByTransactionWithdraw.add(getWithdrawRefundTransactionLinkFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				unlockDatabase(false);
			}
		}
		return withdrawRefundTransactionLinkByTransactionWithdraw;
	}	
	
	/**
	 * Custom reports are not cached; only the new row id is set on the object.
	 */
	public CustomReport insertCustomReport(CustomReport report)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCustomReport(report);
			Long id = customInsert(db, "CustomReport", null, cv);
			report.setId(id);
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		if(!success) report = null;
		ObdeTraManager.sharedManager().syncObjectChanged(report, Sync.SyncCommandEnum.SyncCommandCreate);
		return report;
	}
	
	/**
	 * Reads a user's custom reports sorted by name, always from SQL since they have no cache.
	 */
	public List<CustomReport> getReportsForUser(User u)
	{
		List<CustomReport> returnedList = new ArrayList<CustomReport>();
		SQLiteDatabase db = null;
		Cursor c = null;		
		try
		{
			db = getCurrentDatabaseHandler(false);
			
			c = customQuery(db, "CustomReport", null, "user=?", new String[] { Long.toString(u.getId()) }, null, null, "name asc");
						
			while(c.moveToNext())
				returnedList.add(getCustomReportFromCursor(c));
		} catch(Exception e)
		{
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			if(c != null && !c.isClosed()) c.close();
			unlockDatabase(false);
		}
		return returnedList;		
	}
	
	/**
	 * Deletes one object's row from the table named after its class. A null object returns true
	 * without doing anything.
	 */
	public boolean deleteManagedObject(Object o)
	{
		if(o == null) return true;
		// Sync is told of the delete before the cache and the database are touched, so it is
		// notified even if the delete then fails.
		ObdeTraManager.sharedManager().syncObjectChanged(o, Sync.SyncCommandEnum.SyncCommandDelete);
		SQLiteDatabase db = null;
		boolean success = true;

		String classname = o.getClass().getSimpleName();
		if(classname == null) return true;
		
		/*Class names of inner classes may contain '$' - only the part before it is the table name*/
		if(classname.indexOf("$") > 0)
			classname = classname.substring(0, classname.indexOf("$"));

		try
		{
			String id = "";
			
			// The object leaves the cache before its row is deleted, so a failing delete leaves
			// the row in SQL while the cache no longer holds it.
			dbCache.deleteCacheObject(o);
			
			// The chain only extracts the id. Transaction is the one class whose table name
			// differs and becomes Transactions; a class not listed keeps an empty id.
			if(classname.equals("AppSettings"))
				id = ((AppSettings)o).getId().toString();
			else
			if(classname.equals("Payee"))
				id = ((Payee)o).getId().toString();
			else
			if(classname.equals("CommonSettings"))
				id = ((CommonSettings)o).getId().toString();
			else
			if(classname.equals("Category"))
				id = ((Category)o).getId().toString();
			else
			if(classname.equals("User"))
				id = ((User)o).getId().toString();
			else
			if(classname.equals("CategoryAssigment"))
				id = ((CategoryAssigment)o).getId().toString();
			else
			if(classname.equals("Account"))
				id = ((Account)o).getId().toString();
			else
			if(classname.equals("AccountBudgetLink"))
				id = ((AccountBudgetLink)o).getId().toString();
			else
			if(classname.equals("Budget"))
				id = ((Budget)o).getId().toString();
			else
			if(classname.equals("Image"))
				id = ((Image)o).getId().toString();
			else
			if(classname.equals("CustomReport"))
				id = ((CustomReport)o).getId().toString();
			else
			if(classname.equals("ReportTransaction"))
				id = ((ReportTransaction)o).getId().toString();
			else
			if(classname.equals("CustomReport"))
				id = ((CustomReport)o).getId().toString();
			else
			if(classname.equals("ScheduledTransactionHandler"))
				id = ((ScheduledTransactionHandler)o).getId().toString();
			else
			if(classname.equals("StringHistoryItem"))
				id = ((StringHistoryItem)o).getId().toString();
			else
			if(classname.equals("SyncCommand"))
				id = ((SyncCommand)o).getId().toString();
			else
			if(classname.equals("Transaction"))
			{
				classname = "Transactions";
				id = ((Transaction)o).getId().toString();
			} else
			if(classname.equals("TransactionBudgetLink"))
				id = ((TransactionBudgetLink)o).getId().toString();
			else
			if(classname.equals("WithdrawRefundTransactionLink"))
				id = ((WithdrawRefundTransactionLink)o).getId().toString();
	
			db = getCurrentDatabaseHandler(true);
			// Deletes by id only; rows in other tables that refer to this id are left in place.
			db.delete(classname, "id = ?", new String[] { id });
			try { db.yieldIfContendedSafely(); } catch(Exception e) {};
		} catch(Exception e)
		{
			success = false;
			Log.e("db layer", e.getMessage(), e);
		} finally
		{
			unlockDatabase(true);
		}
		
		return success;
	}
	
	/**
	 * Removes every sync command for the object GID, matched case-insensitively.
	 */
	public void deleteAllDuplicateSyncCommandsWithGID(String objectGID)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getCurrentDatabaseHandler(true);
			db.delete("SyncCommand", "lower(objectGID)=lower(?)", new String[] { objectGID });
			try { db.yieldIfContendedSafely(); } catch(Exception e) {};
			// The cached list is dropped and reloaded so it matches the table after the bulk
			// delete.
			dbCache.arrayCachedSyncCommands = null;
			getSyncCommand();
		} catch(Exception e)
		{
			Log.e("error cleaning database", e.getMessage());
		} finally
		{
			unlockDatabase(true);
		}		
	}




    /**
     * Empties all eighteen tables in one pass, without sync notifications.
     */
    public void deleteAllData() {

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(true);

            db.delete("Account", null, null);
            db.delete("AccountBudgetLink", null, null);
            db.delete("AppSettings", null, null);
            db.delete("Budget", null, null);
            db.delete("Category", null, null);
            db.delete("CategoryAssigment", null, null);
            db.delete("CommonSettings", null, null);
            db.delete("Image", null, null);
            db.delete("Payee", null, null);
            db.delete("CustomReport", null, null);
            db.delete("ReportTransaction", null, null);
            db.delete("ScheduledTransactionHandler", null, null);
            db.delete("StringHistoryItem", null, null);
            db.delete("SyncCommand", null, null);
            db.delete("TransactionBudgetLink", null, null);
            db.delete("Transactions", null, null);
            db.delete("User", null, null);
            db.delete("WithdrawRefundTransactionLink", null, null);
            // Yield errors are ignored so the cache is still invalidated after the deletes.
            try {
                db.yieldIfContendedSafely();
            } catch (Exception exceptionInner) {
            }

            // The cache is invalidated but not reloaded; the next getter for each type reads the
            // now-empty table. If one delete throws, the rest and this invalidation are skipped.
            dbCache.invalidateCache();
        } catch (Exception exception) {
            Log.e("error cleaning database", exception.getMessage());
        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Deletes the user's accounts, budgets, categories and custom reports one at a time through
     * deleteManagedObject, so each removal also reaches sync. A null user does nothing, and the
     * user row itself is kept.
     */
    public void deleteLocalUserData(User user) {

        try {
            if (user != null) {
                for (Account obj : user.getAccounts()) {
                    deleteManagedObject(obj);
                }
                for (Budget obj : user.getBudgets()) {
                    deleteManagedObject(obj);
                }
                for (Category obj : user.getCategories()) {
                    deleteManagedObject(obj);
                }
                for (CustomReport obj : user.customReports()) {
                    deleteManagedObject(obj);
                }
            }
        } catch (Exception exception) {
            Log.e("error cleaning database", exception.getMessage());
        }
    }

    /**
     * Removes each category assignment attached to the history string; a null item does nothing.
     */
    public void deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(StringHistoryItem b) {

        if (b != null) {
            List<CategoryAssigment> categories = getCategoryAssigmentForStringHistoryItem(b);
            for (CategoryAssigment obj : categories) {
                deleteManagedObject(obj);
            }
        }
    }

    /**
     * Removes each category assignment of the transaction, looked up through the cache or SQL.
     */
    public void deleteAllCategoriesFromTransaction(Transaction b) {

        if (b != null) {
            List<CategoryAssigment> categories = getCategoryAssigmentForTransaction(b.getId());
            for (CategoryAssigment obj : categories) {
                deleteManagedObject(obj);
            }
        }
    }

    /**
     * Removes the links in which this transaction is the refund side.
     */
    public void deleteWithdrawTransactionsFromRefundTransaction(Transaction tr) {

        if (tr != null) {
            List<WithdrawRefundTransactionLink> list = getWithdrawRefundTransactionLinkByTransactionRefund(tr);
            for (WithdrawRefundTransactionLink obj : list) {
                deleteManagedObject(obj);
            }
        }
    }

    /**
     * Removes the links in which this transaction is the withdraw side.
     */
    public void deleteWithdrawTransactionsFromRefundTransactionType2(Transaction tr) {

        if (tr != null) {
            List<WithdrawRefundTransactionLink> list = getWithdrawRefundTransactionLinkByTransactionWithdraw(tr);
            for (WithdrawRefundTransactionLink obj : list) {
                deleteManagedObject(obj);
            }
        }
    }

    // ------------- ORM Create, Update, Delete -----------

    public boolean updateEntity(Object o) {
        // The cache-only path is chosen only when the calling thread owns the open transaction;
        // otherwise the row is written at once. Sync is told of the update whatever the outcome.
        boolean updated = updateEntity(o, transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()));
        ObdeTraManager.sharedManager().syncObjectChanged(o, Sync.SyncCommandEnum.SyncCommandUpdate);
        return updated;
    }

    private boolean updateEntity(Object o, boolean useCache) {

        // Two paths: a deferred update that only changes the cache and raises changesCounter, or a
        // direct SQL update that also clears objectWasUpdated.
        boolean success = true;

        // The trimming below keeps only the part of the class name before any '$'.
        String className = o.getClass().getSimpleName();
        // keep only the part of the name before any '$'
        if (className.indexOf("$") > 0) {
            className = className.substring(0, className.indexOf("$"));
        }
        try {

            ContentValues cv = null;

            // The cache is asked to update the object on every call, even when useCache is false
            // and the answer is then ignored.
            boolean didUpdateInCache = dbCache.updateCacheObject(o);
            if (!useCache)
                didUpdateInCache = false;
            // A deferred update counts as a change so the next saveData scans the cache and writes
            // flagged objects.
            if (didUpdateInCache) {
                synchronized (this) {
                    this.changesCounter++;
                }
            }

            // Builds ContentValues from the object's class; a class not listed leaves cv null.
            if (!didUpdateInCache) {
                if (className.equals("AppSettings")) {
                    cv = parseAppSettings(AppSettings.class.cast(o));
                } else if (className.equals("Payee")) {
                    cv = parsePayee(Payee.class.cast(o));
                } else if (className.equals("CommonSettings")) {
                    cv = parseCommonSettings(CommonSettings.class.cast(o));
                } else if (className.equals("Category")) {
                    cv = parseCategory(Category.class.cast(o));
                } else if (className.equals("User")) {
                    cv = parseUser(User.class.cast(o));
                } else if (className.equals("CategoryAssigment")) {
                    cv = parseCategoryAssigment(CategoryAssigment.class.cast(o));
                } else if (className.equals("Account")) {
                    cv = parseAccount(Account.class.cast(o));
                } else if (className.equals("AccountBudgetLink")) {
                    cv = parseAccountBudgetLink(AccountBudgetLink.class.cast(o));
                } else if (className.equals("Budget")) {
                    cv = parseBudget(Budget.class.cast(o));
                } else if (className.equals("Image")) {
                    cv = parseImage(Image.class.cast(o));
                } else if (className.equals("CustomReport")) {
                    cv = parseCustomReport(CustomReport.class.cast(o));
                } else if (className.equals("ReportTransaction")) {
                    cv = parseReportTransaction(ReportTransaction.class.cast(o));
                } else if (className.equals("ScheduledTransactionHandler")) {
                    cv = parseScheduledTransactionHandler(ScheduledTransactionHandler.class.cast(o));
                } else if (className.equals("StringHistoryItem")) {
                    cv = parseStringHistoryItem(StringHistoryItem.class.cast(o));
                } else if (className.equals("SyncCommand")) {
                    cv = parseSyncCommand(SyncCommand.class.cast(o));
                } else if (className.equals("Transaction")) {
                    cv = parseTransaction(Transaction.class.cast(o));
                    // The Transaction class maps to the table named Transactions; the name is
                    // changed after parsing so the update below hits the right table.
                    className = "Transactions";
                } else if (className.equals("TransactionBudgetLink")) {
                    cv = parseTransactionBudgetLink(TransactionBudgetLink.class.cast(o));
                } else if (className.equals("WithdrawRefundTransactionLink")) {
                    cv = parseWithdrawRefundTransactionLink(WithdrawRefundTransactionLink.class.cast(o));
                }

                // The flag is cleared only on the direct-write path, the one saveData's write-back
                // uses; on the deferred path it is left as it is.
                if (!useCache) {
                    if (className.equals("User")) {
                        User newObj = (User) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("CommonSettings")) {
                        CommonSettings newObj = (CommonSettings) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("Category")) {
                        Category newObj = (Category) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("Account")) {
                        Account newObj = (Account) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("AppSettings")) {
                        AppSettings newObj = (AppSettings) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("StringHistoryItem")) {
                        StringHistoryItem newObj = (StringHistoryItem) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("Budget")) {
                        Budget newObj = (Budget) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("Transactions") || className.equals("Transaction")) {
                        Transaction newObj = (Transaction) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("WithdrawRefundTransactionLink")) {
                        WithdrawRefundTransactionLink newObj = (WithdrawRefundTransactionLink) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("Payee")) {
                        Payee newObj = (Payee) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("AccountBudgetLink")) {
                        AccountBudgetLink newObj = (AccountBudgetLink) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("CategoryAssigment")) {
                        CategoryAssigment newObj = (CategoryAssigment) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("ScheduledTransactionHandler")) {
                        ScheduledTransactionHandler newObj = (ScheduledTransactionHandler) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("SyncCommand")) {
                        SyncCommand newObj = (SyncCommand) o;
                        newObj.objectWasUpdated = false;
                    } else if (className.equals("TransactionBudgetLink")) {
                        TransactionBudgetLink newObj = (TransactionBudgetLink) o;
                        newObj.objectWasUpdated = false;
                    }
                }

                // The handle is requested as writable, which also raises changesCounter.
                SQLiteDatabase db = getCurrentDatabaseHandler(true);

                // Updates by the id held in the ContentValues. An object without an id, or a class
                // not listed, makes this line throw, and the method returns false.
                db.update(className, cv, "id = ?",
                        new String[]{cv.get("id").toString()});
                try {
                    db.yieldIfContendedSafely();
                } catch (Exception exceptionInner) {
                }

                // Reached only when the update and yield ran without throwing.
                unlockDatabase(true);
            }
        } catch (Exception exception) {
            success = false;
            Log.e("db layer update", exception.getMessage(), exception);
        }

        return success;
    }

    // ------------- ORM Parsing

    private Payee getPayeeFromCursor(Cursor c) {

        // Reads by position: 0 id, 1 GID, 2 dateGID in epoch milliseconds, 3 name, 4
        // importLinkIDArray blob, 5 user. Callers must select columns in this order.
        Payee objTemp = new Payee();
        objTemp.setId((long) c.getInt(0));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        // A NULL dateGID stays null instead of becoming the epoch start.
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setName(parseDBStringField(c.getString(3)));
        objTemp.setImportLinkIDArray(c.getBlob(4));
        objTemp.setUserId((long) c.getInt(5));
        return objTemp;
    }

    /**
     * id is written only when set, so an insert lets SQLite assign it while an update carries it
     * for its WHERE clause.
     */
    private ContentValues parsePayee(Payee p) {
        ContentValues cv = new ContentValues();
        if (p.getId() != null) {
            cv.put("id", p.getId());
        }
        // Null fields are written as NULL, so an update clears those columns instead of leaving
        // old values.
        if (p.getGID() == null) {
            cv.putNull("GID");
        } else {
            cv.put("GID", p.getGID());
        }
        if (p.getDateGID() == null) {
            cv.putNull("dateGID");
        } else {
            cv.put("dateGID", p.getDateGID().getTime());
        }
        if (p.getName() == null) {
            cv.putNull("name");
        } else {
            cv.put("name", p.getName());
        }
        if (p.getImportLinkIDArray() == null) {
            cv.putNull("importLinkIDArray");
        } else {
            cv.put("importLinkIDArray", p.getImportLinkIDArray());
        }

        if (p.getUserId() == null) {
            cv.putNull("user");
        } else {
            cv.put("user", p.getUserId());
        }

        return cv;
    }

    private CommonSettings getCommonSettingsFromCursor(Cursor c) {

        // Reads by position: 0 id, 1 the migration flag (1 means true), 2 the user id.
        CommonSettings objTemp = new CommonSettings();
        objTemp.setId((long) c.getInt(0));
        objTemp.setNeedMigrationDecisiong(c.getInt(1) == 1 ? true : false);
        objTemp.setUserId((long) c.getInt(2));
        return objTemp;
    }

    /**
     * The user id is written to the currentUser column, read back by position 2.
     */
    private ContentValues parseCommonSettings(CommonSettings p) {
        ContentValues cv = new ContentValues();
        if (p.getId() != null) {
            cv.put("id", p.getId());
        }
        if (p.getNeedMigrationDecision() == null) {
            cv.putNull("needMigrationDecision");
        } else {
            cv.put("needMigrationDecision", p.getNeedMigrationDecision());
        }
        if (p.getUserId() == null) {
            cv.putNull("currentUser");
        } else {
            cv.put("currentUser", p.getUserId());
        }

        return cv;
    }

    /**
     * Writes every User field, with NULL for each field not set; the id is added only when
     * present.
     */
    private ContentValues parseUser(User user) {
        ContentValues cv = new ContentValues();
        if (user.getId() != null) {
            cv.put("id", user.getId());
        }
        if (user.getProtectionPassword() == null) {
            cv.putNull("protectionPassword");
        } else {
            cv.put("protectionPassword", user.getProtectionPassword());
        }
        if (user.getSyncEnabled() == null) {
            cv.putNull("syncEnabled");
        } else {
            cv.put("syncEnabled", user.getSyncEnabled());
        }
        if (user.getSyncInitialImportDone() == null) {
            cv.putNull("syncInitialImportDone");
        } else {
            cv.put("syncInitialImportDone", user.getSyncInitialImportDone());
        }
        if (user.getSyncLogin() == null) {
            cv.putNull("syncLogin");
        } else {
            cv.put("syncLogin", user.getSyncLogin());
        }
        if (user.getSyncPassword() == null) {
            cv.putNull("syncPassword");
        } else {
            cv.put("syncPassword", user.getSyncPassword());
        }
        if (user.getSyncOperationsEnabled() == null) {
            cv.putNull("syncOperationsEnabled");
        } else {
            cv.put("syncOperationsEnabled", user.getSyncOperationsEnabled());
        }
        if (user.getSyncRevision() == null) {
            cv.putNull("syncRevision");
        } else {
            cv.put("syncRevision", user.getSyncRevision());
        }
        if (user.getSyncUserId() == null) {
            cv.putNull("syncUserId");
        } else {
            cv.put("syncUserId", user.getSyncUserId());
        }
        if (user.getSyncMigrationState() == null) {
            cv.putNull("syncMigrationState");
        } else {
            cv.put("syncMigrationState", user.getSyncMigrationState());
        }
        return cv;
    }

    private User getUserFromCursor(Cursor c) {

        // Reads ten columns by position: id, protectionPassword, syncEnabled,
        // syncInitialImportDone, syncLogin, syncPassword, syncOperationsEnabled, syncRevision,
        // syncUserId, syncMigrationState. Flags are true only when the column holds 1.
        User objTemp = new User();
        objTemp.setId((long) c.getInt(0));
        objTemp.setProtectionPassword(parseDBStringField(c.getString(1)));
        objTemp.setSyncEnabled(c.getInt(2) == 1 ? true : false);
        objTemp.setSyncInitialImportDone(c.getInt(3) == 1 ? true : false);
        objTemp.setSyncLogin(parseDBStringField(c.getString(4)));
        objTemp.setSyncPassword(parseDBStringField(c.getString(5)));
        objTemp.setSyncOperationsEnabled(c.getInt(6) == 1 ? true : false);
        objTemp.setSyncRevision(c.getInt(7));
        objTemp.setSyncUserId(c.getInt(8));
        objTemp.setSyncMigrationState(c.getInt(9));
        return objTemp;
    }

    /**
     * Writes every app settings field; dates go in as epoch milliseconds and the user, selected
     * account and selected budget as ids.
     */
    private ContentValues parseAppSettings(AppSettings appSettings) {

        ContentValues cv = new ContentValues();
        if (appSettings.getId() != null) {
            cv.put("id", appSettings.getId());
        }
        if (appSettings.getGID() == null) {
            cv.putNull("GID");
        } else {
            cv.put("GID", appSettings.getGID());
        }
        // dateGID is stored as milliseconds so the reader can rebuild it with new Date.
        if (appSettings.getDateGID() == null) {
            cv.putNull("dateGID");
        } else {
            cv.put("dateGID", appSettings.getDateGID().getTime());
        }
        if (appSettings.getAppMode() == null) {
            cv.putNull("appMode");
        } else {
            cv.put("appMode", appSettings.getAppMode());
        }
        if (appSettings.getBudgetLowWarningPercent() == null) {
            cv.putNull("budgetLowWarningPercent");
        } else {
            cv.put("budgetLowWarningPercent", appSettings.getBudgetLowWarningPercent());
        }
        if (appSettings.getBudgetTransactionsPanel1Mode() == null) {
            cv.putNull("budgetTransactionsPanel1Mode");
        } else {
            cv.put("budgetTransactionsPanel1Mode", appSettings.getBudgetTransactionsPanel1Mode());
        }
        if (appSettings.getBudgetTransactionsPanel2Mode() == null) {
            cv.putNull("budgetTransactionsPanel2Mode");
        } else {
            cv.put("budgetTransactionsPanel2Mode", appSettings.getBudgetTransactionsPanel2Mode());
        }
        if (appSettings.getClearTransactionOnCreation() == null) {
            cv.putNull("clearTransactionOnCreation");
        } else {
            cv.put("clearTransactionOnCreation", appSettings.getClearTransactionOnCreation());
        }
        if (appSettings.getCurrenciesToDisplay() == null) {
            cv.putNull("currenciesToDisplay");
        } else {
            cv.put("currenciesToDisplay", appSettings.getCurrenciesToDisplay());
        }
        if (appSettings.getCurrentSelectedLanguage() == null) {
            cv.putNull("currentSelectedLanguage");
        } else {
            cv.put("currentSelectedLanguage", appSettings.getCurrentSelectedLanguage());
        }
        if (appSettings.getDefaultCurrency() == null) {
            cv.putNull("defaultCurrency");
        } else {
            cv.put("defaultCurrency", appSettings.getDefaultCurrency());
        }
        if (appSettings.getIsAccountExcideWarningEnabled() == null) {
            cv.putNull("isAccountExcideWarningEnabled");
        } else {
            cv.put("isAccountExcideWarningEnabled", appSettings.getIsAccountExcideWarningEnabled());
        }
        if (appSettings.getIsBudgetExcideWarningEnabled() == null) {
            cv.putNull("isBudgetExcideWarningEnabled");
        } else {
            cv.put("isBudgetExcideWarningEnabled", appSettings.getIsBudgetExcideWarningEnabled());
        }
        if (appSettings.getIsBudgetLowWarningEnabled() == null) {
            cv.putNull("isBudgetLowWarningEnabled");
        } else {
            cv.put("isBudgetLowWarningEnabled", appSettings.getIsBudgetLowWarningEnabled());
        }
        if (appSettings.getIsDeleteDataOn10PasswordRetries() == null) {
            cv.putNull("isDeleteDataOn10PasswordRetries");
        } else {
            cv.put("isDeleteDataOn10PasswordRetries", appSettings.getIsDeleteDataOn10PasswordRetries());
        }
        if (appSettings.getIsPushNotificationsEnabled() == null) {
            cv.putNull("isPushNotificationsEnabled");
        } else {
            cv.put("isPushNotificationsEnabled", appSettings.getIsPushNotificationsEnabled());
        }
        if (appSettings.getLastUsedDestCurrency() == null) {
            cv.putNull("lastUsedDestCurrency");
        } else {
            cv.put("lastUsedDestCurrency", appSettings.getLastUsedDestCurrency());
        }
        if (appSettings.getLastUsedSourceCurrency() == null) {
            cv.putNull("lastUsedSourceCurrency");
        } else {
            cv.put("lastUsedSourceCurrency", appSettings.getLastUsedSourceCurrency());
        }
        if (appSettings.getProtectionTimeout() == null) {
            cv.putNull("protectionTimeout");
        } else {
            cv.put("protectionTimeout", appSettings.getProtectionTimeout());
        }
        if (appSettings.getScheduledTransactionsHistorySortAsc() == null) {
            cv.putNull("scheduledTransactionsHistorySortAsc");
        } else {
            cv.put("scheduledTransactionsHistorySortAsc", appSettings.getScheduledTransactionsHistorySortAsc());
        }
        if (appSettings.getScheduledTransactionsHistorySortAttr() == null) {
            cv.putNull("scheduledTransactionsHistorySortAttr");
        } else {
            cv.put("scheduledTransactionsHistorySortAttr", appSettings.getScheduledTransactionsHistorySortAttr());
        }
        if (appSettings.getScheduledTransactionsPanel1TimePeriod() == null) {
            cv.putNull("scheduledTransactionsPanel1TimePeriod");
        } else {
            cv.put("scheduledTransactionsPanel1TimePeriod", appSettings.getScheduledTransactionsPanel1TimePeriod());
        }
        if (appSettings.getScheduledTransactionsPanel2TimePeriod() == null) {
            cv.putNull("scheduledTransactionsPanel2TimePeriod");
        } else {
            cv.put("scheduledTransactionsPanel2TimePeriod", appSettings.getScheduledTransactionsPanel2TimePeriod());
        }
        if (appSettings.getShowCurrencySymbol() == null) {
            cv.putNull("showCurrencySymbol");
        } else {
            cv.put("showCurrencySymbol", appSettings.getShowCurrencySymbol());
        }
        if (appSettings.getShowMinusSignForNegative() == null) {
            cv.putNull("showMinusSignForNegative");
        } else {
            cv.put("showMinusSignForNegative", appSettings.getShowMinusSignForNegative());
        }
        if (appSettings.getShowRunningBalance() == null) {
            cv.putNull("showRunningBalance");
        } else {
            cv.put("showRunningBalance", appSettings.getShowRunningBalance());
        }
        if (appSettings.getThemeNumber() == null) {
            cv.putNull("themeNumber");
        } else {
            cv.put("themeNumber", appSettings.getThemeNumber());
        }
        if (appSettings.getTransactionDescriptionDisplayMode() == null) {
            cv.putNull("transactionDescriptionDisplayMode");
        } else {
            cv.put("transactionDescriptionDisplayMode", appSettings.getTransactionDescriptionDisplayMode());
        }
        if (appSettings.getUserId() == null) {
            cv.putNull("user");
        } else {
            cv.put("user", appSettings.getUserId());
        }
        if (appSettings.getAccountId() == null) {
            // The selected account and budget are stored as row ids in selectedAccount and
            // selectedBudget.
            cv.putNull("selectedAccount");
        } else {
            cv.put("selectedAccount", appSettings.getAccountId());
        }
        if (appSettings.getBudgetId() == null) {
            cv.putNull("selectedBudget");
        } else {
            cv.put("selectedBudget", appSettings.getBudgetId());
        }

        return cv;
    }

	/*
	 * Conversion helpers that build ContentValues from core data objects and read
	 * core data objects back from database cursors.
	 */

    private ContentValues parseAccount(Account object) {
        // Account dates (dateGID, feePeriod, cardExpirationDate, depositDuration) are stored as
        // epoch milliseconds; booleans read back in getAccountFromCursor as true only when the
        // column is 1.
        ContentValues cv=new ContentValues();
        if(object.getId() != null) cv.put("id", object.getId());
        if(object.getGID() == null) {
            cv.putNull("GID");
        }
        else {
            cv.put("GID", object.getGID());
        }
        if(object.getDateGID() == null) {
            cv.putNull("dateGID");
        }
        else {
            cv.put("dateGID", object.getDateGID().getTime());
        }
        if(object.getBalanceDisplayMode() == null) {
            cv.putNull("balanceDisplayMode");
        }
        else {
            cv.put("balanceDisplayMode", object.getBalanceDisplayMode());
        }
        // The spelling ballance is the column name the reader and queries expect, so it must match
        // the table.
        if(object.getBallance() == null) {
            cv.putNull("ballance");
        }
        else {
            cv.put("ballance", object.getBallance());
        }
        if(object.getClearTransactionOnCreation() == null) {
            cv.putNull("clearTransactionOnCreation");
        }
        else {
            cv.put("clearTransactionOnCreation", object.getClearTransactionOnCreation());
        }
        if(object.getCurrencyName() == null) {
            cv.putNull("currencyName");
        }
        else {
            cv.put("currencyName", object.getCurrencyName());
        }
        if(object.getDisplayOrder() == null) {
            cv.putNull("displayOrder");
        }
        else {
            cv.put("displayOrder", object.getDisplayOrder());
        }
        if(object.getEnableCheckbookRegister() == null) {
            cv.putNull("enableCheckbookRegister");
        }
        else {
            cv.put("enableCheckbookRegister", object.getEnableCheckbookRegister());
        }
        if(object.getFee() == null) {
            cv.putNull("fee");
        }
        else {
            cv.put("fee", object.getFee());
        }
        if(object.getFeePeriod() == null) {
            cv.putNull("feePeriod");
        }
        else {
            cv.put("feePeriod", object.getFeePeriod().getTime());
        }
        if(object.getHidden() == null) {
            cv.putNull("hidden");
        }
        else {
            cv.put("hidden", object.getHidden());
        }
        if(object.getImportLinkIDArray() == null) {
            cv.putNull("importLinkIDArray");
        }
        else {
            cv.put("importLinkIDArray", object.getImportLinkIDArray());
        }
        if(object.getInfo() == null) {
            cv.putNull("info");
        }
        else {
            cv.put("info", object.getInfo());
        }
        if(object.getInterest() == null) {
            cv.putNull("interest");
        }
        else {
            cv.put("interest", object.getInterest());
        }
        if(object.getInterestPeriod() == null) {
            cv.putNull("interestPeriod");
        }
        else {
            cv.put("interestPeriod", object.getInterestPeriod());
        }
        if(object.getLastUsedDepositFee() == null) {
            cv.putNull("lastUsedDepositFee");
        }
        else {
            cv.put("lastUsedDepositFee", object.getLastUsedDepositFee());
        }
        if(object.getLastUsedTransferFee() == null) {
            cv.putNull("lastUsedTransferFee");
        }
        else {
            cv.put("lastUsedTransferFee", object.getLastUsedTransferFee());
        }
        if(object.getLastUsedWithdrawFee() == null) {
            cv.putNull("lastUsedWithdrawFee");
        }
        else {
            cv.put("lastUsedWithdrawFee", object.getLastUsedWithdrawFee());
        }
        if(object.getName() == null) {
            cv.putNull("name");
        }
        else {
            cv.put("name", object.getName());
        }
        if(object.getOpeningBalance() == null) {
            cv.putNull("openingBalance");
        }
        else {
            cv.put("openingBalance", object.getOpeningBalance());
        }
        if(object.getTransactionsHistorySortAsc() == null) {
            cv.putNull("transactionsHistorySortAsc");
        }
        else {
            cv.put("transactionsHistorySortAsc", object.getTransactionsHistorySortAsc());
        }
        if(object.getTransactionsHistorySortAttr() == null) {
            cv.putNull("transactionsHistorySortAttr");
        }
        else {
            cv.put("transactionsHistorySortAttr", object.getTransactionsHistorySortAttr());
        }
        if(object.getAccountType() == null) {
            cv.putNull("accountType");
        }
        else {
            cv.put("accountType", object.getAccountType());
        }

        if(object.getCardCCV() == null) {
            cv.putNull("cardCCV");
        }
        else {
            cv.put("cardCCV", object.getCardCCV());
        }
        if(object.getCardExpirationDate() == null) {
            cv.putNull("cardExpirationDate");
        }
        else {
            cv.put("cardExpirationDate", object.getCardExpirationDate().getTime());
        }
        if(object.getCardNumber() == null) {
            cv.putNull("cardNumber");
        }
        else {
            cv.put("cardNumber", object.getCardNumber());
        }
        if(object.getCardOwnerName() == null) {
            cv.putNull("cardOwnerName");
        }
        else {
            cv.put("cardOwnerName", object.getCardOwnerName());
        }
        if(object.getCardPIN() == null) {
            cv.putNull("cardPIN");
        }
        else {
            cv.put("cardPIN", object.getCardPIN());
        }
        if(object.getCardType() == null) {
            cv.putNull("cardType");
        }
        else {
            cv.put("cardType", object.getCardType());
        }

        if(object.getStartChequeNumber() == null) {
            cv.putNull("startChequeNumber");
        }
        else {
            cv.put("startChequeNumber", object.getStartChequeNumber());
        }
        if(object.getDepositDuration() == null) {
            cv.putNull("depositDuration");
        }
        else {
            cv.put("depositDuration", object.getDepositDuration().getTime());
        }
        if(object.getCreditLimit() == null) {
            cv.putNull("creditLimit");
        }
        else {
            cv.put("creditLimit", object.getCreditLimit());
        }
        if(object.getCreditPaymentDayNumber() == null) {
            cv.putNull("creditPaymentDayNumber");
        }
        else {
            cv.put("creditPaymentDayNumber", object.getCreditPaymentDayNumber());
        }
        if(object.getInfoDisplayMode() == null) {
            cv.putNull("infoDisplayMode");
        }
        else {
            cv.put("infoDisplayMode", object.getInfoDisplayMode());
        }

        // The owning user is stored by id in the user column, which getAccountsByUser filters on.
        if(object.getUserId() == null) {
            cv.putNull("user");
        }
        else {
            cv.put("user", object.getUserId());
        }

        if(object.getIncludeInNetworth() == null) {
            cv.putNull("includeInNetworth");
        }
        else {
            cv.put("includeInNetworth", object.getIncludeInNetworth());
        }

        return cv;
    }

    private Account getAccountFromCursor(Cursor c) {
        // Reads 37 columns, 0 through 36, by position, so the table's column order must match.
        // Example: column 11 holding 1 gives hidden true, any other value false.
        Account objTemp = new Account();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        // NULL date columns become null dates rather than the epoch start.
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setBalanceDisplayMode(c.getInt(3));
        objTemp.setBallance(c.getDouble(4));
        objTemp.setClearTransactionOnCreation(c.getInt(5)==1);
        objTemp.setCurrencyName(parseDBStringField(c.getString(6)));
        objTemp.setDisplayOrder(c.getInt(7));
        objTemp.setEnableCheckbookRegister(c.getInt(8)==1);
        objTemp.setFee(c.getDouble(9));
        objTemp.setFeePeriod(c.isNull(10) ? null : new Date(c.getLong(10)));
        objTemp.setHidden(c.getInt(11)==1);
        objTemp.setImportLinkIDArray(c.getBlob(12));
        objTemp.setInfo(parseDBStringField(c.getString(13)));
        objTemp.setInterest(c.getDouble(14));
        objTemp.setInterestPeriod(c.getDouble(15));
        objTemp.setLastUsedDepositFee(c.getDouble(16));
        objTemp.setLastUsedTransferFee(c.getDouble(17));
        objTemp.setLastUsedWithdrawFee(c.getDouble(18));
        objTemp.setName(parseDBStringField(c.getString(19)));
        objTemp.setOpeningBalance(c.getDouble(20));
        objTemp.setTransactionsHistorySortAsc(c.getInt(21)==1);
        objTemp.setTransactionsHistorySortAttr(parseDBStringField(c.getString(22)));
        objTemp.setAccountType(parseDBStringField(c.getString(23)));

        objTemp.setCardCCV(parseDBStringField(c.getString(24)));
        objTemp.setCardExpirationDate(c.isNull(25) ? null : new Date(c.getLong(25)));
        objTemp.setCardNumber(parseDBStringField(c.getString(26)));
        objTemp.setCardOwnerName(parseDBStringField(c.getString(27)));
        objTemp.setCardPIN(parseDBStringField(c.getString(28)));
        objTemp.setCardType(c.getInt(29));

        objTemp.setStartChequeNumber(c.getInt(30));
        objTemp.setDepositDuration(c.isNull(31) ? null :new Date(c.getLong(31)));
        objTemp.setCreditLimit(c.getDouble(32));
        objTemp.setCreditPaymentDayNumber(c.getInt(33));
        objTemp.setInfoDisplayMode(c.getInt(34));
        // The user id is read as a full long from column 35.
        objTemp.setUserId(c.getLong(35));
        objTemp.setIncludeInNetworth(c.getInt(36)==1);

        return objTemp;
    }

    private ContentValues parseAccountBudgetLink(AccountBudgetLink object) {
        // Only the id, account and budget columns are written; a null side is stored as NULL.
        ContentValues cv=new ContentValues();
        if(object.getId() != null) cv.put("id", object.getId());
        if(object.getAccountId() == null) {
            cv.putNull("account");
        }
        else {
            cv.put("account", object.getAccountId());
        }
        if(object.getBudgetId() == null) {
            cv.putNull("budget");
        }
        else {
            cv.put("budget", object.getBudgetId());
        }
        return cv;
    }

    private AccountBudgetLink getAccountBudgetLinkFromCursor(Cursor c) {
        // Reads id, account and budget by positions 0, 1 and 2.
        AccountBudgetLink objTemp = new AccountBudgetLink();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setAccountId(c.getLong(1));
        objTemp.setBudgetId(c.getLong(2));
        return objTemp;
    }

    private ContentValues parseBudget(Budget object) {
        // Budget dates (dateGID, endDate, lastPeriodCheckDate, startDate) go in as epoch
        // milliseconds; the past-period arrays go in as stored values.
        ContentValues cv=new ContentValues();
        if(object.getId() != null) cv.put("id", object.getId());
        if(object.getGID() == null) {
            cv.putNull("GID");
        }
        else {
            cv.put("GID", object.getGID());
        }
        if(object.getDateGID() == null) {
            cv.putNull("dateGID");
        }
        else {
            cv.put("dateGID", object.getDateGID().getTime());
        }
        if(object.getBalance() == null) {
            cv.putNull("balance");
        }
        else {
            cv.put("balance", object.getBalance());
        }
        if(object.getCurrencyName() == null) {
            cv.putNull("currencyName");
        }
        else {
            cv.put("currencyName", object.getCurrencyName());
        }
        if(object.getDisplayOrder() == null) {
            cv.putNull("displayOrder");
        }
        else {
            cv.put("displayOrder", object.getDisplayOrder());
        }
        if(object.getDuration() == null) {
            cv.putNull("duration");
        }
        else {
            cv.put("duration", object.getDuration());
        }
        if(object.getDurationUnits() == null) {
            cv.putNull("durationUnits");
        }
        else {
            cv.put("durationUnits", object.getDurationUnits());
        }
        if(object.getEndDate() == null) {
            cv.putNull("endDate");
        }
        else {
            cv.put("endDate", object.getEndDate().getTime());
        }
        if(object.getIsPeriodMoneyTransferEnabled() == null) {
            cv.putNull("isPeriodMoneyTransferEnabled");
        }
        else {
            cv.put("isPeriodMoneyTransferEnabled", object.getIsPeriodMoneyTransferEnabled());
        }
        if(object.getIsRepeatable() == null) {
            cv.putNull("isRepeatable");
        }
        else {
            cv.put("isRepeatable", object.getIsRepeatable());
        }
        if(object.getLastPeriodCheckDate() == null) {
            cv.putNull("lastPeriodCheckDate");
        }
        else {
            cv.put("lastPeriodCheckDate", object.getLastPeriodCheckDate().getTime());
        }
        if(object.getName() == null) {
            cv.putNull("name");
        }
        else {
            cv.put("name", object.getName());
        }
        if(object.getNotes() == null) {
            cv.putNull("notes");
        }
        else {
            cv.put("notes", object.getNotes());
        }
        if(object.getOpeningBalance() == null) {
            cv.putNull("openingBalance");
        }
        else {
            cv.put("openingBalance", object.getOpeningBalance());
        }
        if(object.getPastPeriodsBalanceArray() == null) {
            cv.putNull("pastPeriodsBalanceArray");
        }
        else {
            cv.put("pastPeriodsBalanceArray", object.getPastPeriodsBalanceArray());
        }
        if(object.getPastPeriodsExpensesArray() == null) {
            cv.putNull("pastPeriodsExpensesArray");
        }
        else {
            cv.put("pastPeriodsExpensesArray", object.getPastPeriodsExpensesArray());
        }
        if(object.getStartDate() == null) {
            cv.putNull("startDate");
        }
        else {
            cv.put("startDate", object.getStartDate().getTime());
        }
        if(object.getTransactionsHistorySortAsc() == null) {
            cv.putNull("transactionsHistorySortAsc");
        }
        else {
            cv.put("transactionsHistorySortAsc", object.getTransactionsHistorySortAsc());
        }
        if(object.getTransactionsHistorySortAttr() == null) {
            cv.putNull("transactionsHistorySortAttr");
        }
        else {
            cv.put("transactionsHistorySortAttr", object.getTransactionsHistorySortAttr());
        }

        if(object.getUserId() == null) {
            cv.putNull("user");
        }
        else {
            cv.put("user", object.getUserId());
        }

        return cv;
    }

    private Budget getBudgetFromCursor(Cursor c) {
        // Reads 21 columns, 0 through 20, by position; the two past-period arrays are read as
        // blobs.
        Budget objTemp = new Budget();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setBalance(c.getDouble(3));
        objTemp.setCurrencyName(parseDBStringField(c.getString(4)));
        objTemp.setDisplayOrder(c.getInt(5));
        objTemp.setDuration(c.getInt(6));
        objTemp.setDurationUnits(c.getInt(7));
        objTemp.setEndDate(c.isNull(8) ? null : new Date(c.getLong(8)));
        objTemp.setIsPeriodMoneyTransferEnabled(c.getInt(9)==1);
        objTemp.setIsRepeatable(c.getInt(10)==1);
        objTemp.setLastPeriodCheckDate(c.isNull(11) ? null : new Date(c.getLong(11)));
        objTemp.setName(parseDBStringField(c.getString(12)));
        objTemp.setNotes(parseDBStringField(c.getString(13)));
        objTemp.setOpeningBalance(c.getDouble(14));
        objTemp.setPastPeriodsBalanceArray(c.getBlob(15));
        objTemp.setPastPeriodsExpensesArray(c.getBlob(16));
        objTemp.setStartDate(c.isNull(17) ? null :new Date(c.getLong(17)));
        objTemp.setTransactionsHistorySortAsc(c.getInt(18)==1);
        objTemp.setTransactionsHistorySortAttr(parseDBStringField(c.getString(19)));
        objTemp.setUserId(new Long(c.getInt(20)));

        return objTemp;
    }

    private ContentValues parseCategory(Category object) {
        // The parent is stored by id in parentCategory, which the child and root queries filter
        // on.
        ContentValues cv=new ContentValues();
        if(object.getId() != null) cv.put("id", object.getId());
        if(object.getGID() == null) {
            cv.putNull("GID");
        }
        else {
            cv.put("GID", object.getGID());
        }
        if(object.getDateGID() == null) {
            cv.putNull("dateGID");
        }
        else {
            cv.put("dateGID", object.getDateGID().getTime());
        }
        if(object.getDeleted() == null) {
            cv.putNull("deleted");
        }
        else {
            cv.put("deleted", object.getDeleted());
        }
        if(object.getDisplayOrder() == null) {
            cv.putNull("displayOrder");
        }
        else {
            cv.put("displayOrder", object.getDisplayOrder());
        }
        if(object.getImageFileName() == null) {
            cv.putNull("imageFileName");
        }
        else {
            cv.put("imageFileName", object.getImageFileName());
        }
        if(object.getImportLinkIDArray() == null) {
            cv.putNull("importLinkIDArray");
        }
        else {
            cv.put("importLinkIDArray", object.getImportLinkIDArray());
        }

        if(object.getName() == null) {
            cv.putNull("name");
        }
        else {
            cv.put("name", object.getName());
        }
        if(object.getType() == null) {
            cv.putNull("type");
        }
        else {
            cv.put("type", object.getType());
        }

        if(object.getUserId() == null) {
            cv.putNull("user");
        }
        else {
            cv.put("user", object.getUserId());
        }

        if(object.getParentId() == null) {
            cv.putNull("parentCategory");
        }
        else {
            cv.put("parentCategory", object.getParentId());
        }

        return cv;
    }

    private Category getCategoryFromCursor(Cursor c) {
        // Reads eleven columns by position. name is read without parseDBStringField, so a NULL
        // name stays null and its spaces are kept.
        Category objTemp = new Category();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setDeleted(c.getInt(3)==1);
        objTemp.setDisplayOrder(c.getInt(4));
        objTemp.setImageFileName(parseDBStringField(c.getString(5)));
        objTemp.setImportLinkIDArray(c.getBlob(6));
        objTemp.setName(c.getString(7));
        objTemp.setType(c.getInt(8));
        objTemp.setUserId(c.getLong(9));
        // The parent id is read from column 10 as an int.
        objTemp.setParentId(new Long(c.getInt(10)));

        return objTemp;
    }

    private AppSettings getAppSettingsFromCursor(Cursor c) {
        // Reads 31 columns by position; the last three are the user, selected account and selected
        // budget ids.
        AppSettings objTemp = new AppSettings();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setAppMode(c.getInt(3));
        objTemp.setBudgetLowWarningPercent(c.getDouble(4));
        objTemp.setBudgetTransactionsPanel1Mode(c.getInt(5));
        objTemp.setBudgetTransactionsPanel2Mode(c.getInt(6));
        objTemp.setClearTransactionOnCreation(c.getInt(7)==1);
        objTemp.setCurrenciesToDisplay(parseDBStringField(c.getString(8)));
        objTemp.setCurrentSelectedLanguage(parseDBStringField(c.getString(9)));
        objTemp.setDefaultCurrency(parseDBStringField(c.getString(10)));
        objTemp.setIsAccountExcideWarningEnabled(c.getInt(11)==1);
        objTemp.setIsBudgetExcideWarningEnabled(c.getInt(12)==1);
        objTemp.setIsBudgetLowWarningEnabled(c.getInt(13)==1);
        objTemp.setIsDeleteDataOn10PasswordRetries(c.getInt(14)==1);
        objTemp.setIsPushNotificationsEnabled(c.getInt(15)==1);
        objTemp.setLastUsedDestCurrency(parseDBStringField(c.getString(16)));
        objTemp.setLastUsedSourceCurrency(parseDBStringField(c.getString(17)));
        objTemp.setProtectionTimeout(c.getInt(18));
        objTemp.setScheduledTransactionsHistorySortAsc(c.getInt(19)==1);
        objTemp.setScheduledTransactionsHistorySortAttr(parseDBStringField(c.getString(20)));
        objTemp.setScheduledTransactionsPanel1TimePeriod(c.getInt(21));
        objTemp.setScheduledTransactionsPanel2TimePeriod(c.getInt(22));
        objTemp.setShowCurrencySymbol(c.getInt(23)==1);
        objTemp.setShowMinusSignForNegative(c.getInt(24)==1);
        objTemp.setShowRunningBalance(c.getInt(25)==1);
        objTemp.setThemeNumber(c.getInt(26));
        objTemp.setTransactionDescriptionDisplayMode(c.getInt(27));
        objTemp.setUserId(new Long(c.getInt(28)));
        objTemp.setAccountId(new Long(c.getInt(29)));
        objTemp.setBudgetId(new Long(c.getInt(30)));
        return objTemp;
    }



	/**
	 * Every foreign key is written as an id column, so one assignment row can point at a
	 * transaction, scheduled handler, history string, budget or report transaction.
	 */
	private ContentValues parseCategoryAssigment(CategoryAssigment object) {
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getAmount() == null) {
			cv.putNull("amount");
		}
		else {			
			cv.put("amount", object.getAmount());
		}
		if( object.getAssigmentNumber() == null) {
			cv.putNull("assigmentNumber");
		}
		else {			
			cv.put("assigmentNumber", object.getAssigmentNumber());
		}
		if( object.getCategoryId() == null) {
			cv.putNull("category");
		}
		else {			
			cv.put("category", object.getCategoryId());
		}
		if( object.getBudgetId() == null) {
			cv.putNull("budget");
		}
		else {			
			cv.put("budget", object.getBudgetId());
		}
		if( object.getReportTransactionId() == null) {
			cv.putNull("reportTransaction");
		}
		else {			
			cv.put("reportTransaction", object.getReportTransactionId());
		}
		if( object.getScheduledTransactionId() == null) {
			cv.putNull("scheduledTransaction");
		}
		else {			
			cv.put("scheduledTransaction", object.getScheduledTransactionId());
		}
		if( object.getStringHistoryItemId() == null) {
			cv.putNull("stringHistoryItem");
		}
		else {			
			cv.put("stringHistoryItem", object.getStringHistoryItemId());
		}
		if( object.getTransactionId() == null) {
			cv.putNull("transactionid");
		}
		else {			
			cv.put("transactionid", object.getTransactionId());
		}
		
		return cv;
	}
	
	private CategoryAssigment getCategoryAssigmentFromCursor(Cursor c) {
		// Reads nine columns by position; column 3 is the category id, which
		// getCategoriesIDsForTransaction relies on.
		CategoryAssigment objTemp = new CategoryAssigment();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setAmount(c.getDouble(1));
		objTemp.setAssigmentNumber(c.getInt(2));
		objTemp.setCategoryId(c.getLong(3));
		objTemp.setBudgetId(c.getLong(4));
		objTemp.setReportTransactionId(c.getLong(5));
		objTemp.setScheduledTransactionId(c.getLong(6));
		objTemp.setStringHistoryItemId(c.getLong(7));
		objTemp.setTransactionId(c.getLong(8));
				
		return objTemp;
	}
	
	private ContentValues parseImage(Image object) {
		// Writes the image path text with its transaction and report-transaction ids.
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getImageUrlStr() == null) {
			cv.putNull("imageUrlStr");
		}
		else {			
			cv.put("imageUrlStr", object.getImageUrlStr());
		}
		if( object.getTransactionId() == null) {
			cv.putNull("transactionid");
		}
		else {			
			cv.put("transactionid", object.getTransactionId());
		}
		if( object.getReportTransactionId() == null) {
			cv.putNull("reportTransaction");
		}
		else {			
			cv.put("reportTransaction", object.getReportTransactionId());
		}
		
		return cv;
	}
	
	private Image getImageFromCursor(Cursor c) {
		// Reads id, image path, transaction id and report-transaction id by position.
		Image objTemp = new Image();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setImageUrlStr(parseDBStringField(c.getString(1)));
		objTemp.setTransactionId(c.getLong(2));
		objTemp.setReportTransactionId(c.getLong(3));
				
		return objTemp;
	}
	
	private ContentValues parseCustomReport(CustomReport object) {
		// Dates go in as epoch milliseconds; numeric options stay NULL when unset.
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getGID() == null) {
			cv.putNull("GID");
		}
		else {			
			cv.put("GID", object.getGID());
		}
		if( object.getDateGID() == null) {
			cv.putNull("dateGID");
		}
		else {			
			cv.put("dateGID", object.getDateGID().getTime());
		}
		if( object.getBreakdownPeriod() == null) {
			cv.putNull("breakdownPeriod");
		}
		else {			
			cv.put("breakdownPeriod", object.getBreakdownPeriod());
		}
		if( object.getChartOptions() == null) {
			cv.putNull("chartOptions");
		}
		else {			
			cv.put("chartOptions", object.getChartOptions());
		}
		if( object.getChartType() == null) {
			cv.putNull("chartType");
		}
		else {			
			cv.put("chartType", object.getChartType());
		}
		if( object.getCreationDate() == null) {
			cv.putNull("creationDate");
		}
		else {			
			cv.put("creationDate", object.getCreationDate().getTime());
		}
		// An empty filters array is stored as NULL, the same as a missing one.
		if( object.getFiltersArray() == null || object.getFiltersArray().length == 0) {
			cv.putNull("filtersArray");
		}
		else {			
			cv.put("filtersArray", object.getFiltersArray());
		}
		if( object.getFromDate() == null) {
			cv.putNull("fromDate");
		}
		else {			
			cv.put("fromDate", object.getFromDate().getTime());
		}
		if( object.isIncludeSheduledTransactions() == null) {
			cv.putNull("includeSheduledTransactions");
		}
		else {			
			cv.put("includeSheduledTransactions", object.isIncludeSheduledTransactions());
		}
		if( object.isReportSaved() == null) {
			cv.putNull("isReportSaved");
		}
		else {			
			cv.put("isReportSaved", object.isReportSaved());
		}
		if( object.getMainDataType() == null) {
			cv.putNull("mainDataType");
		}
		else {			
			cv.put("mainDataType", object.getMainDataType());
		}
		if( object.getName() == null) {
			cv.putNull("name");
		}
		else {			
			cv.put("name", object.getName());
		}
		if( object.getPredefinedDatesPeriod() == null) {
			cv.putNull("predefinedDatesPeriod");
		}
		else {			
			cv.put("predefinedDatesPeriod", object.getPredefinedDatesPeriod());
		}
		if( object.getPredefinedReportType() == null) {
			cv.putNull("predefinedReportType");
		}
		else {			
			cv.put("predefinedReportType", object.getPredefinedReportType());
		}
		if( object.getToDate() == null) {
			cv.putNull("toDate");
		}
		else {			
			cv.put("toDate", object.getToDate().getTime());
		}
		if( object.getUserId() == null) {
			cv.putNull("user");
		}
		else {			
			cv.put("user", object.getUserId());
		}
		
		return cv;
	}
	
	private CustomReport getCustomReportFromCursor(Cursor c) {
		// Reads seventeen columns by position; numeric options and dates stay null when their
		// column is NULL, while the two flags become false.
		CustomReport objTemp = new CustomReport();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setGID(parseDBStringField(c.getString(1)));
		objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
		objTemp.setBreakdownPeriod(c.isNull(3) ? null : c.getInt(3));
		objTemp.setChartOptions(c.isNull(4) ? null : c.getInt(4));
		objTemp.setChartType(c.isNull(5) ? null : c.getInt(5));
		objTemp.setCreationDate(c.isNull(6) ? null : new Date(c.getLong(6)));
		objTemp.setFiltersArray(c.getBlob(7));
		objTemp.setFromDate(c.isNull(8) ? null : new Date(c.getLong(8)));
		objTemp.setIncludeSheduledTransactions((c.getInt(9) == 1) ? true : false);
		objTemp.setReportSaved((c.getInt(10) == 1) ? true : false);
		objTemp.setMainDataType(c.isNull(11) ? null : c.getInt(11));
		objTemp.setName(parseDBStringField(c.getString(12)));
		objTemp.setPredefinedDatesPeriod(c.isNull(13) ? null : c.getInt(13));
		objTemp.setPredefinedReportType(c.isNull(14) ? null : c.getInt(14));
		objTemp.setToDate(c.isNull(15) ? null : new Date(c.getLong(15)));
		objTemp.setUserId(c.getLong(16));
				
		return objTemp;
	}
	
	private ContentValues parseReportTransaction(ReportTransaction object) {
		// Writes the report transaction's copied account, amount and payee fields; the date goes
		// in as milliseconds.
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getAccountCurrencyName() == null) {
			cv.putNull("accountCurrencyName");
		}
		else {			
			cv.put("accountCurrencyName", object.getAccountCurrencyName());
		}
		if( object.getAccountName() == null) {
			cv.putNull("accountName");
		}
		else {			
			cv.put("accountName", object.getAccountName());
		}
		if( object.getAmount() == null) {
			cv.putNull("amount");
		}
		else {			
			cv.put("amount", object.getAmount());
		}
		if( object.getBalanceAfter() == null) {
			cv.putNull("balanceAfter");
		}
		else {			
			cv.put("balanceAfter", object.getBalanceAfter());
		}
		if( object.getBalanceBefore() == null) {
			cv.putNull("balanceBefore");
		}
		else {			
			cv.put("balanceBefore", object.getBalanceBefore());
		}
		if( object.getBudgetCurrencyAmount() == null) {
			cv.putNull("budgetCurrencyAmount");
		}
		else {			
			cv.put("budgetCurrencyAmount", object.getBudgetCurrencyAmount());
		}
		if( object.getDate() == null) {
			cv.putNull("date");
		}
		else {			
			cv.put("date", object.getDate().getTime());
		}
		if( object.getDesc() == null) {
			cv.putNull("desc");
		}
		else {			
			cv.put("desc", object.getDesc());
		}
		if( object.getFee() == null) {
			cv.putNull("fee");
		}
		else {			
			cv.put("fee", object.getFee());
		}
		if( object.getNotes() == null) {
			cv.putNull("notes");
		}
		else {			
			cv.put("notes", object.getNotes());
		}
		if( object.getPayeeName() == null) {
			cv.putNull("payeeName");
		}
		else {			
			cv.put("payeeName", object.getPayeeName());
		}
		if( object.getReportCurrencyAmount() == null) {
			cv.putNull("reportCurrencyAmount");
		}
		else {			
			cv.put("reportCurrencyAmount", object.getReportCurrencyAmount());
		}
		if( object.getStatus() == null) {
			cv.putNull("status");
		}
		else {			
			cv.put("status", object.getStatus());
		}
		if( object.getType() == null) {
			cv.putNull("type");
		}
		else {			
			cv.put("type", object.getType());
		}
		
		return cv;
	}
	
	private ReportTransaction getReportTransactionFromCursor(Cursor c) {
		// Reads fifteen columns by position; desc, notes and payeeName are read raw and may be
		// null.
		ReportTransaction objTemp = new ReportTransaction();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setAccountCurrencyName(parseDBStringField(c.getString(1)));
		objTemp.setAccountName(parseDBStringField(c.getString(2)));
		objTemp.setAmount(c.getDouble(3));
		objTemp.setBalanceAfter(c.getDouble(4));
		objTemp.setBalanceBefore(c.getDouble(5));
		objTemp.setBudgetCurrencyAmount(c.getDouble(6));
		objTemp.setDate(c.isNull(7) ? null : new Date(c.getLong(7)));
		objTemp.setDesc(c.getString(8));
		objTemp.setFee(c.getDouble(9));
		objTemp.setNotes(c.getString(10));
		objTemp.setPayeeName(c.getString(11));
		objTemp.setReportCurrencyAmount(c.getDouble(12));
		objTemp.setStatus(c.getInt(13));
		objTemp.setType(c.getInt(14));
				
		return objTemp;
	}
	
	private ContentValues parseScheduledTransactionHandler(ScheduledTransactionHandler object) {
		// Dates go in as epoch milliseconds and the account, recipient, credit account and payee
		// as ids.
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getGID() == null) {
			cv.putNull("GID");
		}
		else {			
			cv.put("GID", object.getGID());
		}
		if( object.getDateGID() == null) {
			cv.putNull("dateGID");
		}
		else {			
			cv.put("dateGID", object.getDateGID().getTime());
		}
		if( object.getAmount() == null) {
			cv.putNull("amount");
		}
		else {			
			cv.put("amount", object.getAmount());
		}
		if( object.getAutoPay() == null) {
			cv.putNull("autoPay");
		}
		else {			
			cv.put("autoPay", object.getAutoPay());
		}
		if( object.getCreationDate() == null) {
			cv.putNull("creationDate");
		}
		else {			
			cv.put("creationDate", object.getCreationDate().getTime());
		}
		if( object.getCurrencyName() == null) {
			cv.putNull("currencyName");
		}
		else {			
			cv.put("currencyName", object.getCurrencyName());
		}
		if( object.getDesc() == null) {
			cv.putNull("desc");
		}
		else {			
			cv.put("desc", object.getDesc());
		}
		if( object.getDisableExecution() == null) {
			cv.putNull("disableExecution");
		}
		else {			
			cv.put("disableExecution", object.getDisableExecution());
		}
		if( object.getDuration() == null) {
			cv.putNull("duration");
		}
		else {			
			cv.put("duration", object.getDuration());
		}
		if( object.getDurationUnits() == null) {
			cv.putNull("durationUnits");
		}
		else {			
			cv.put("durationUnits", object.getDurationUnits());
		}
		if( object.getExecuteDate() == null) {
			cv.putNull("executeDate");
		}
		else {			
			cv.put("executeDate", object.getExecuteDate().getTime());
		}
		if( object.getExecutedTransactionsDatesArray() == null) {
			cv.putNull("executedTransactionsDatesArray");
		}
		else {			
			cv.put("executedTransactionsDatesArray", object.getExecutedTransactionsDatesArray());
		}
		if( object.getExecutesCount() == null) {
			cv.putNull("executesCount");
		}
		else {			
			cv.put("executesCount", object.getExecutesCount());
		}
		if( object.getFee() == null) {
			cv.putNull("fee");
		}
		else {			
			cv.put("fee", object.getFee());
		}
		if( object.getFirstExecuteDate() == null) {
			cv.putNull("firstExecuteDate");
		}
		else {			
			cv.put("firstExecuteDate", object.getFirstExecuteDate().getTime());
		}
		if( object.getIsAPNNeedUpdate() == null) {
			cv.putNull("isAPNNeedUpdate");
		}
		else {			
			cv.put("isAPNNeedUpdate", object.getIsAPNNeedUpdate());
		}
		if( object.getIsAPNRegistered() == null) {
			cv.putNull("isAPNRegistered");
		}
		else {			
			cv.put("isAPNRegistered", object.getIsAPNRegistered());
		}
		if( object.getIsRepeatable() == null) {
			cv.putNull("isRepeatable");
		}
		else {			
			cv.put("isRepeatable", object.getIsRepeatable());
		}
		if( object.getLastExecuteDate() == null) {
			cv.putNull("lastExecuteDate");
		}
		else {			
			cv.put("lastExecuteDate", object.getLastExecuteDate().getTime());
		}
		if( object.getNotes() == null) {
			cv.putNull("notes");
		}
		else {			
			cv.put("notes", object.getNotes());
		}
		if( object.getUpdatesCount() == null) {
			cv.putNull("updatesCount");
		}
		else {			
			cv.put("updatesCount", object.getUpdatesCount());
		}
		if( object.getWaitingExecutesCount() == null) {
			cv.putNull("waitingExecutesCount");
		}
		else {			
			cv.put("waitingExecutesCount", object.getWaitingExecutesCount());
		}
		if( object.getCreationExchangeRate() == null) {
			cv.putNull("creationExchangeRate");
		}
		else {			
			cv.put("creationExchangeRate", object.getCreationExchangeRate());
		}
		if( object.getTransactionHandlerType() == null) {
			cv.putNull("transactionHandlerType");
		}
		else {			
			cv.put("transactionHandlerType", object.getTransactionHandlerType());
		}
		if( object.getAccountId() == null) {
			cv.putNull("account");
		}
		else {			
			cv.put("account", object.getAccountId());
		}
		if( object.getRecipientAccountId() == null) {
			cv.putNull("recipientAccount");
		}
		else {			
			cv.put("recipientAccount", object.getRecipientAccountId());
		}
		if( object.getCreditAccountId() == null) {
			cv.putNull("creditAccount");
		}
		else {			
			cv.put("creditAccount", object.getCreditAccountId());
		}
		if( object.getPayeeId() == null) {
			cv.putNull("payee");
		}
		else {			
			cv.put("payee", object.getPayeeId());
		}
		
		return cv;
	}
	
	private ScheduledTransactionHandler getScheduledTransactionHandlerFromCursor(Cursor c) {
		// Reads 29 columns by position; dates stay null when NULL and flags are true only for 1.
		ScheduledTransactionHandler objTemp = new ScheduledTransactionHandler();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setGID(parseDBStringField(c.getString(1)));
		objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
		objTemp.setAmount(c.getDouble(3));
		objTemp.setAutoPay((c.getInt(4) == 1) ? true : false);
		objTemp.setCreationDate(c.isNull(5) ? null : new Date(c.getLong(5)));
		objTemp.setCurrencyName(parseDBStringField(c.getString(6)));
		objTemp.setDesc(parseDBStringField(c.getString(7)));
		objTemp.setDisableExecution((c.getInt(8) == 1) ? true : false);
		objTemp.setDuration(c.getInt(9));
		objTemp.setDurationUnits(c.getInt(10));
		objTemp.setExecuteDate(c.isNull(11) ? null : new Date(c.getLong(11)));
		objTemp.setExecutedTransactionsDatesArray(c.getBlob(12));
		objTemp.setExecutesCount(c.getInt(13));
		objTemp.setFee(c.getDouble(14));
		objTemp.setFirstExecuteDate(c.isNull(15) ? null : new Date(c.getLong(15)));
		objTemp.setIsAPNNeedUpdate((c.getInt(16) == 1) ? true : false);
		objTemp.setIsAPNRegistered((c.getInt(17) == 1) ? true : false);
		objTemp.setIsRepeatable((c.getInt(18) == 1) ? true : false);
		objTemp.setLastExecuteDate(c.isNull(19) ? null : new Date(c.getLong(19)));
		objTemp.setNotes(parseDBStringField(c.getString(20)));
		objTemp.setUpdatesCount(c.getInt(21));
		objTemp.setWaitingExecutesCount(c.getInt(22));
		objTemp.setCreationExchangeRate(c.getDouble(23));
		objTemp.setTransactionHandlerType(parseDBStringField(c.getString(24)));
		objTemp.setAccountId(c.getLong(25));
		objTemp.setRecipientAccountId(c.getLong(26));
		objTemp.setCreditAccountId(c.getLong(27));
		objTemp.setPayeeId(c.getLong(28));
				
		return objTemp;
	}
	
	private ContentValues parseStringHistoryItem(StringHistoryItem object) {
		// The four appSettingsLastUsed... columns store ids linking this string to app settings.
		ContentValues cv = new ContentValues();
		
		if( object.getId() != null) {
			cv.put("id", object.getId());
		}
		if( object.getDate() == null) {
			cv.putNull("date");
		}
		else {			
			cv.put("date", object.getDate().getTime());
		}
		if( object.getString() == null) {
			cv.putNull("string");
		}
		else {			
			cv.put("string", object.getString());
		}
		if( object.getPayeeId() == null) {
			cv.putNull("payee");
		}
		else {			
			cv.put("payee", object.getPayeeId());
		}
		if( object.getAppSettingsLastUsedDepositHistoryStringId() == null) {
			cv.putNull("appSettingsLastUsedDepositHistoryString");
		}
		else {			
			cv.put("appSettingsLastUsedDepositHistoryString", object.getAppSettingsLastUsedDepositHistoryStringId());
		}
		if( object.getAppSettingsLastUsedReconcileHistoryStringId() == null) {
			cv.putNull("appSettingsLastUsedReconcileHistoryString");
		}
		else {			
			cv.put("appSettingsLastUsedReconcileHistoryString", object.getAppSettingsLastUsedReconcileHistoryStringId());
		}
		if( object.getAppSettingsLastUsedTransferHistoryStringId() == null) {
			cv.putNull("appSettingsLastUsedTransferHistoryString");
		}
		else {			
			cv.put("appSettingsLastUsedTransferHistoryString", object.getAppSettingsLastUsedTransferHistoryStringId());
		}
		if( object.getAppSettingsLastUsedWithdrawHistoryStringId() == null) {
			cv.putNull("appSettingsLastUsedWithdrawHistoryString");
		}
		else {			
			cv.put("appSettingsLastUsedWithdrawHistoryString", object.getAppSettingsLastUsedWithdrawHistoryStringId());
		}
		
		return cv;
	}
	
	private StringHistoryItem getStringHistoryItemFromCursor(Cursor c) {
		// Reads eight columns by position: id, date, text and five ids.
		StringHistoryItem objTemp = new StringHistoryItem();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setDate(c.isNull(1) ? null : new Date(c.getLong(1)));
		objTemp.setString(parseDBStringField(c.getString(2)));
		objTemp.setPayeeId(c.getLong(3));
		objTemp.setAppSettingsLastUsedDepositHistoryStringId(c.getLong(4));
		objTemp.setAppSettingsLastUsedReconcileHistoryStringId(c.getLong(5));
		objTemp.setAppSettingsLastUsedTransferHistoryStringId(c.getLong(6));
		objTemp.setAppSettingsLastUsedWithdrawHistoryStringId(c.getLong(7));
				
		return objTemp;
	}
	


    //Sync command.
    private ContentValues parseSyncCommand(SyncCommand object)
    {
        // The command's order is stored in the displayOrder column.
        ContentValues cv = new ContentValues();

        if (object.getId() != null) cv.put("id", object.getId());
        if (object.getCommandId() == null) cv.putNull("commandId");
        else cv.put("commandId", object.getCommandId());
        if (object.getIsPending() == null) cv.putNull("isPending");
        else cv.put("isPending", object.getIsPending());
        if (object.getObjectGID() == null) cv.putNull("objectGID");
        else cv.put("objectGID", object.getObjectGID());
        if (object.getObjectType() == null) cv.putNull("objectType");
        else cv.put("objectType", object.getObjectType());
        if (object.getObjectXMLData() == null) cv.putNull("objectXMLData");
        else cv.put("objectXMLData", object.getObjectXMLData());
        if (object.getOrder() == null) cv.putNull("displayOrder");
        else cv.put("displayOrder", object.getOrder());
        if (object.getRevision() == null) cv.putNull("revision");
        else cv.put("revision", object.getRevision());
        if (object.getUserId() == null) cv.putNull("user");
        else cv.put("user", object.getUserId());
        if (object.getObjectXMLDataType() == null) cv.putNull("objectXMLDataType");
        else cv.put("objectXMLDataType", object.getObjectXMLDataType());

        return cv;
    }

    private SyncCommand getSyncCommandFromCursor(Cursor c)
    {
        // Reads ten columns by position; objectGID and objectXMLData are trimmed and never null.
        SyncCommand objTemp = new SyncCommand();

        objTemp.setId((long) c.getInt(0));

        objTemp.setCommandId(c.getInt(1));

        objTemp.setIsPending(c.getInt(2) == 1 ? true : false);

        objTemp.setObjectGID(this.parseDBStringField(c.getString(3)));

        objTemp.setObjectType(c.getInt(4));

        objTemp.setObjectXMLData(this.parseDBStringField(c.getString(5)));

        objTemp.setOrder(c.getInt(6));

        objTemp.setRevision(c.getInt(7));

        objTemp.setUserId(c.getLong(8));

        objTemp.setObjectXMLDataType(c.getInt(9));

        return objTemp;
    }

    //Transaction.
    private ContentValues parseTransaction(Transaction object)
    {
        // Transaction dates go in as epoch milliseconds, which the date-range queries compare
        // against.
        ContentValues cv = new ContentValues();

        if (object.getId() != null) cv.put("id", object.getId());
        if (object.getGID() == null) cv.putNull("GID");
        else cv.put("GID", object.getGID());
        if (object.getDateGID() == null) cv.putNull("dateGID");
        else cv.put("dateGID", object.getDateGID().getTime());
        if (object.getAmount() == null) cv.putNull("amount");
        else cv.put("amount", object.getAmount());
        if (object.getCheckbookNumber() == null) cv.putNull("checkbookNumber");
        else cv.put("checkbookNumber", object.getCheckbookNumber());
        if (object.getCurrencyExchangeRate() == null) cv.putNull("currencyExchangeRate");
        else cv.put("currencyExchangeRate", object.getCurrencyExchangeRate());
        if (object.getDate() == null) cv.putNull("date");
        else cv.put("date", object.getDate().getTime());
        if (object.getDesc() == null) cv.putNull("desc");
        else cv.put("desc", object.getDesc());
        if (object.getFee() == null) cv.putNull("fee");
        else cv.put("fee", object.getFee());
        if (object.getFlags() == null) cv.putNull("flags");
        else cv.put("flags", object.getFlags());
        if (object.getNotes() == null) cv.putNull("notes");
        else cv.put("notes", object.getNotes());
        if (object.getReconciled() == null) cv.putNull("reconciled");
        else cv.put("reconciled", object.getReconciled());
        if (object.getStatus() == null) cv.putNull("status");
        else cv.put("status", object.getStatus());
        if (object.getExchangeRate() == null) cv.putNull("exchangeRate");
        else cv.put("exchangeRate", object.getExchangeRate());
        if (object.getReconcileAmount() == null) cv.putNull("reconcileAmount");
        else cv.put("reconcileAmount", object.getReconcileAmount());
        if (object.getTransactionType() == null) cv.putNull("transactionType");
        else cv.put("transactionType", object.getTransactionType());
        if (object.getAccountId() == null) cv.putNull("account");
        else cv.put("account", object.getAccountId());
        if (object.getPayeeId() == null) cv.putNull("payee");
        else cv.put("payee", object.getPayeeId());
        if (object.getRecipientAccountId() == null) cv.putNull("recipientAccount");
        else cv.put("recipientAccount", object.getRecipientAccountId());
        if (object.getRecipientTransactionId() == null) cv.putNull("recipientTransaction");
        else cv.put("recipientTransaction", object.getRecipientTransactionId());
        if (object.getSenderAccountId() == null) cv.putNull("senderAccount");
        else cv.put("senderAccount", object.getSenderAccountId());
        if (object.getSenderTransactionId() == null) cv.putNull("senderTransaction");
        else cv.put("senderTransaction", object.getSenderTransactionId());

        return cv;
    }

    private Transaction getTransactionFromCursor(Cursor c)
    {
        // Reads 22 columns by position, so queries must return the Transactions column order, as
        // t.* does.
        Transaction objTemp = new Transaction();

        objTemp.setId((long) c.getInt(0));
        objTemp.setGID(this.parseDBStringField(c.getString(1)));
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setAmount(c.getDouble(3));
        objTemp.setCheckbookNumber(c.getLong(4));
        objTemp.setCurrencyExchangeRate(c.getDouble(5));
        // A NULL date gives a null Date; otherwise milliseconds are wrapped.
        objTemp.setDate(!c.isNull(6) ? new Date(c.getLong(6)) : null);
        objTemp.setDesc(this.parseDBStringField(c.getString(7)));
        objTemp.setFee(c.getDouble(8));
        objTemp.setFlags(c.getInt(9));
        objTemp.setNotes(this.parseDBStringField(c.getString(10)));
        objTemp.setReconciled(c.getInt(11) == 1 ? true : false);
        objTemp.setStatus(c.getInt(12));
        objTemp.setExchangeRate(c.getDouble(13));
        objTemp.setReconcileAmount(c.getDouble(14));
        objTemp.setTransactionType(this.parseDBStringField(c.getString(15)));
        objTemp.setAccountId(c.getLong(16));
        objTemp.setPayeeId(c.getLong(17));
        objTemp.setRecipientAccountId(c.getLong(18));
        objTemp.setRecipientTransactionId(c.getLong(19));
        objTemp.setSenderAccountId(c.getLong(20));
        objTemp.setSenderTransactionId(c.getLong(21));

        return objTemp;
    }

    //TransactionBudgetLink.
    private ContentValues parseTransactionBudgetLink(TransactionBudgetLink object)
    {
        // Writes the link's expense and rate values with its budget, past-period budget and
        // transaction ids.
        ContentValues cv = new ContentValues();

        if (object.getId() != null) cv.put("id", object.getId());
        if (object.getCategoriesExpenses() == null) cv.putNull("categoriesExpenses");
        else cv.put("categoriesExpenses", object.getCategoriesExpenses());
        if (object.getExchangeRate() == null) cv.putNull("exchangeRate");
        else cv.put("exchangeRate", object.getExchangeRate());
        if (object.getBudgetId() == null) cv.putNull("budget");
        else cv.put("budget", object.getBudgetId());
        if (object.getPastPeriodsBudgetId() == null) cv.putNull("pastPeriodsBudget");
        else cv.put("pastPeriodsBudget", object.getPastPeriodsBudgetId());
        if (object.getTransactionId() == null) cv.putNull("transactionid");
        else cv.put("transactionid", object.getTransactionId());

        return cv;
    }

    private TransactionBudgetLink getTransactionBudgetLinkFromCursor(Cursor c)
    {
        // Reads six columns by position; the id is read as a full long.
        TransactionBudgetLink objTemp = new TransactionBudgetLink();

        objTemp.setId(c.getLong(0));
        objTemp.setCategoriesExpenses(c.getDouble(1));
        objTemp.setExchangeRate(c.getDouble(2));
        objTemp.setBudgetId(c.getLong(3));
        objTemp.setPastPeriodsBudgetId(c.getLong(4));
        objTemp.setTransactionId(c.getLong(5));

        return objTemp;
    }

    //WithdrawRefundTransactionLink.
    private ContentValues parseWithdrawRefundTransactionLink(WithdrawRefundTransactionLink object)
    {
        // A link row holds only its id and the two transaction ids.
        ContentValues cv = new ContentValues();

        if (object.getId() != null) cv.put("id", object.getId());
        if (object.getRefundTransactionId() == null) cv.putNull("refundTransaction");
        else cv.put("refundTransaction", object.getRefundTransactionId());
        if (object.getWithdrawTransactionId() == null) cv.putNull("withdrawTransaction");
        else cv.put("withdrawTransaction", object.getWithdrawTransactionId());

        return cv;
    }

    private WithdrawRefundTransactionLink getWithdrawRefundTransactionLinkFromCursor(Cursor c)
    {
        // Reads the id, refund transaction id and withdraw transaction id by position.
        WithdrawRefundTransactionLink objTemp = new WithdrawRefundTransactionLink();

        objTemp.setId(c.getLong(0));
        objTemp.setRefundTransactionId(c.getLong(1));
        objTemp.setWithdrawTransactionId(c.getLong(2));

        return objTemp;
    }

    /**
     * Returns a transaction's category ids in ascending order, always from SQL. A category
     * assigned twice appears twice; a read failure returns null.
     */
    public List<Long> getCategoriesIDsForTransaction(Transaction t)
    {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(false);
            c = this.customQuery(db, "CategoryAssigment", null, "transactionid = ?", new String[] {Long.toString(t.getId())}, null, null, "category asc");

            ArrayList<Long> list = new ArrayList<Long>();

            while (c.moveToNext()) {
                // Column 3 is the category id in CategoryAssigment's column order.
                list.add(c.getLong(3));
            }

            return list;
        } catch (Exception e) {
            Log.e("db layer", e.getMessage(), e);
        }

        finally {
            if (c != null && !c.isClosed()) c.close();

            this.unlockDatabase(false);
        }

        return null;
    }

    /**
     * Returns every cached object of a type, or for SyncObject a combined list of nine cached
     * types plus the current user's saved custom reports.
     */
    public List<?> fetchAllObjectForEntityName(Class<?> entityC)
    {
        List<?> result = null;
        if (entityC == SyncObject.class)
        {
            ArrayList<Object> arrayList = new ArrayList<Object>();

            // Every list used here must be loaded; a null list makes addAll throw.
            arrayList.addAll(this.dbCache.arrayCachedAppSettings);
            arrayList.addAll(this.dbCache.arrayCachedPayees);
            arrayList.addAll(this.dbCache.arrayCachedCommonSettings);
            arrayList.addAll(this.dbCache.arrayCachedCategories);
            arrayList.addAll(this.dbCache.arrayCachedUsers);
            arrayList.addAll(this.dbCache.arrayCachedAccounts);
            arrayList.addAll(this.dbCache.arrayCachedBudgets);
            arrayList.addAll(this.dbCache.arrayCachedScheduledTransactionHandlers);
            arrayList.addAll(this.dbCache.arrayCachedTransactions);
            // Custom reports come from the current user rather than from a cached list.
            arrayList.addAll(ObdeTraManager.sharedManager().getUser().savedCustomReports());

            return arrayList;
        }
        else
        {
            String className = entityC.getSimpleName();
            if (className.indexOf("$") > 0) {
                className = className.substring(0, className.indexOf("$"));
            }

            // Returns the cache's own list objects, not copies, so caller changes reach the cache.
            // Image, CustomReport and unlisted classes give null, as does a type whose list is not
            // loaded.
            if (className.equals("AppSettings")) result = dbCache.arrayCachedAppSettings;
            else if (className.equals("Payee")) result = dbCache.arrayCachedPayees;
            else if (className.equals("CommonSettings")) result = dbCache.arrayCachedCommonSettings;
            else if (className.equals("Category")) result = dbCache.arrayCachedCategories;
            else if (className.equals("User")) result = dbCache.arrayCachedUsers;
            else if (className.equals("CategoryAssigment")) result = dbCache.arrayCachedCategoryAssignments;
            else if (className.equals("Account")) result = dbCache.arrayCachedAccounts;
            else if (className.equals("AccountBudgetLink")) result = dbCache.arrayCachedAccountBudgetLinks;
            else if (className.equals("Budget")) result = dbCache.arrayCachedBudgets;
            else if (className.equals("ScheduledTransactionHandler")) result = dbCache.arrayCachedScheduledTransactionHandlers;
            else if (className.equals("StringHistoryItem")) result = dbCache.arrayCachedStringHistoryItem;
            else if (className.equals("SyncCommand")) result = dbCache.arrayCachedSyncCommands;
            else if (className.equals("Transaction")) result = dbCache.arrayCachedTransactions;
            else if (className.equals("TransactionBudgetLink"))	result = dbCache.arrayCachedTransactionBudgetLinks;
            else if (className.equals("WithdrawRefundTransactionLink")) result = dbCache.arrayCachedWithdrawRefundTransactionLinks;
        }

        return result;
    }
}
