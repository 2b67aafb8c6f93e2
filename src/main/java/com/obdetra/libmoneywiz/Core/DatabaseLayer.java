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

public class DatabaseLayer {
	private boolean transactionDBWasInitialised = false;
	private static DatabaseLayer instance = null;
	private DataBaseHelper dbh;

	public DatabaseCache dbCache = new DatabaseCache();
	private Integer changesCounter = 0; // used to detect if we have changes (if it's 0, no need to do inserts/updates in DB)

	private String threadThatOpenedTransaction = "";

	/**
	 * Creation and opening fail independently. Each error is only logged, so the object is built
	 * even if the database could not be opened.
	 */
	private DatabaseLayer(Context context) {
		this.dbh = new DataBaseHelper(context);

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
	 * Lazily creates one shared instance with the application context. The method is synchronized
	 * so that only one instance is ever created.
	 */
	public synchronized static DatabaseLayer getSharedLayer()
	{
		if (instance == null)
		{
			instance = new DatabaseLayer(AppDelegate.getContext());
		}

		return instance;
	}

	@Override
	protected void finalize() {
		try {
			this.dbh.close();
		} catch (Exception e) {
			Log.e("db layer", e.getMessage(), e);
		}
	}

	private String parseDBStringField(String arg)
	{
		// Turns null into an empty string and trims it, so the result is never null.
		if (arg == null)
		{
			arg = "";
		}

		return arg.trim();
	}

	public synchronized void startTransaction()
	{
		// Only the first call opens a transaction. Later calls, from this thread or any other, do
		// nothing while one is open, so calls do not nest and everything up to saveData forms one
		// transaction.
		if (this.transactionDBWasInitialised == false)
		{
            // Spins until saveData clears the owning thread's name. The inner loops only pass time
            // between checks.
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
			
			this.dbh.getReadableDatabase().beginTransaction();
			this.transactionDBWasInitialised = true;
			// The owner is recorded by thread name. saveData commits only when called from a
			// thread with this same name.
			this.threadThatOpenedTransaction = Thread.currentThread().getName();
		}
	}

	private synchronized void endTransaction()
	{
		try
		{
			// The transaction is always marked successful, so all work since startTransaction is
			// committed. Failures here and in endTransaction are swallowed so that unlockDatabase
			// still runs.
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
	 * Each caller pairs this with unlockDatabase(same flag) in a finally block.
	 */
	public synchronized SQLiteDatabase getCurrentDatabaseHandler(boolean canChangeDatabase)
	{
		// Every writable request counts as a change. saveData uses the count to decide whether
		// cached objects need writing back.
		if (canChangeDatabase)
		{
			synchronized (this.changesCounter)
			{
				this.changesCounter++;
			}
		}
		
		lockDatabase(canChangeDatabase);
		// Writes also go through getReadableDatabase. SQLiteOpenHelper returns the writable
		// database whenever it can open it that way.
		return this.dbh.getReadableDatabase();
	}

	public synchronized void saveData()
	{
		// Calls from any thread other than the one that opened the transaction do nothing, and so
		// does a call with no transaction open.
		if (this.transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()))
		{
			synchronized (this.changesCounter)
			{
				// Cached objects are written back only if some caller asked for a writable handle
				// since the last save. A zero count skips the whole scan.
				if (this.changesCounter > 0)
				{
					this.changesCounter = 0;

					// Flushing happens before endTransaction, so the cached edits are committed
					// with the same transaction.
					addToUpdateTransactionCachedObjects();
				}
			}

			endTransaction();
			// Clearing both fields lets the next startTransaction, from any thread, open a new
			// transaction.
			this.transactionDBWasInitialised = false;
            this.threadThatOpenedTransaction = "";
		}
	}

	// invalidates the cache and reloads every cached list
	public void resetCache()
	{
		// Invalidation must come first. The getters shown here query the database only when their
		// cached list is null, and each call below fills one list.
		this.dbCache.invalidateCache();
		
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
		getSyncCommand();
	}

	/**
	 * Writes back every cached object flagged objectWasUpdated, one list after another in a fixed
	 * order. A list that was never loaded (null) is skipped, so only edits made on loaded lists
	 * reach the database.
	 */
	private void addToUpdateTransactionCachedObjects()
	{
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

    private List<Payee> getAllPayees()
    {
        // The cache is filled only after every row has been read. If reading fails part way, the
        // partial list is returned but not cached, so the next call queries again.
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
                c = customQuery(db,"Payee",  null, null, null, null, null, "id asc");

                while (c.moveToNext())
                {
                    arrayCachedPayees.add(getPayeeFromCursor(c));
                }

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

    public ArrayList<Payee> getPayees(User currentUser) {
        ArrayList<Payee> returnedList = null;
        Cursor c = null;

        // currentUser must not be null. The cached path filters by user id, while the database
        // path sorts by name.
        if (dbCache.arrayCachedPayees != null) {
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

    public Payee getPayeeWithName(User currentUser, String payeeName) {
        Cursor c = null;
        Payee outputPayee = null;

        if (dbCache.arrayCachedPayees != null) {
            outputPayee = this.dbCache.getPayeeWithName(
                currentUser,
                payeeName, 
                false
            );
        } else {
            try
            {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
                // Both sides are compared lowercased: the input is trimmed and lowercased with the
                // default locale, and the column with lower(name). Only the first matching row is
                // used, and null is returned when none match or the query fails.
                c = customQuery(
                    db,
                    "Payee",
                    new String[] {
                        "id",
                        "GID",
                        "dateGID",
                        "lower(name)",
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

    public Payee getPayeeById(Long payeeId)
    {
        Cursor c = null;
        Payee outputPayee = null;

        // A null id returns null without touching the cache or the database.
        if (payeeId == null) {
            outputPayee = null;
        } else if (this.dbCache.arrayCachedPayees != null) {
            outputPayee = this.dbCache.getPayeeWithId(payeeId);
        } else {
            try {
                SQLiteDatabase db = getCurrentDatabaseHandler(false);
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

                // Only the first row is kept, and null is returned when no row matches.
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
		boolean success = true;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(true);
            ContentValues cv = parsePayee(p);

            Long result = customInsert(db, "Payee", null, cv);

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
            return p;
        }
	}


    // Category
    public List<Category> getAllCategories()
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        // Returns the shared cached list itself when loaded. A failed load returns null and leaves
        // the cache empty, so the next call retries.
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
                // Top-level means no parent, or a parent id that no longer exists in the table, so
                // orphaned categories are listed too. Results from this path are not cached.
                c = customQuery(db, "category", null, "parentCategory is null or parentCategory not in (select id from category)", null, null, null, "id asc");

                arrayCachedCategories = new ArrayList<Category>();

                while (c.moveToNext())
                {
                    Category auxObject = getCategoryFromCursor(c);
                    // Deleted categories are dropped unless withDeleted is true.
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
    public List<Category> getChildCategoriesOf(Category parentCategory)
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            // parentCategory must not be null. Only direct children are returned, not deeper
            // levels.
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
                // count(*) always yields exactly one row, so the ordering has no effect. The
                // result is 0 when the query fails.
                c = customQuery(db, "Category", new String[] {"count(*)"}, "parentCategory=?", new String[] { Long.toString(parentCategory.getId()) }, null, null, "id asc");

                if (c.moveToNext())
                {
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

    public List<Category> getCategoriesForUser(User u)
    {
        Cursor c = null;
        List<Category> arrayCachedCategories = null;

        if (this.dbCache.arrayCachedCategories != null)
        {
            // u must not be null. Returns null on a query failure, and results from the database
            // path are not cached.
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

    private long customInsert(SQLiteDatabase db, String tableName, String nullColumnHack, ContentValues initialValues)
    {
        long res = db.insert(tableName, nullColumnHack, initialValues);

        try
        {
            // While a startTransaction transaction is open, Android's yieldIfContendedSafely may
            // commit the work done so far and start a new transaction if another thread is
            // waiting. Work before this insert is then no longer rolled back as one unit. Its
            // failures are ignored, and the insert result is returned either way.
            db.yieldIfContendedSafely();
        }
        catch (Exception e)
        {

        }

        return res;
    }

    /**
     * Every query in this class goes through here, which leaves one place to change query
     * handling.
     */
    private Cursor customQuery(SQLiteDatabase db, String table,	String[] columns, String selection,	String[] selectionArgs,	String groupBy, String having,	String orderBy)
    {
        Cursor res = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

        return res;
    }

    public Category getCategoryWithGID(String queryGID) {
        Cursor c = null;
        Category outputCategory = null;

        // A null GID returns null without a lookup. If several rows share a GID, the one with the
        // lowest id wins.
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

    public Category getCategoryWithId(Long queryId)
    {
        Cursor c = null;
        Category outputCategory = null;

        // A null id returns null without a lookup.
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
}
