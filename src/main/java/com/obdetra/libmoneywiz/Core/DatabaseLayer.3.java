package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each method takes the handle with getCurrentDatabaseHandler and releases it in finally with
 * unlockDatabase, passing the same flag: true for inserts, false for reads. When the matching
 * dbCache list is loaded, reads are answered from it and no query runs.
 */
public class DatabaseLayer {
	public DatabaseCache		dbCache									= new DatabaseCache();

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
		// Any failure returns null, and the budget is then not added to the cache.
		return !result ? null : budget;

	}
	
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
	 * count(id) always yields one row, so a transaction with no images gives 0. A failed query
	 * also gives 0.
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
	 * Images have no cache here, so nothing besides the id is updated after the insert.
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
		// Null means the insert failed; otherwise the same object is returned with its new id set.
		return !result ? null : image;

	}

	/**
	 * On a cache hit this returns the cache's own list, not a copy. On a miss, the cache is filled
	 * only after every row has been read. If reading fails partway, the partial list is returned
	 * and the cache stays empty.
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
		// This checks the same cache that getStringHistoryItems fills. After that call, filtering
		// is done in memory instead of by query.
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
	 * Returns the match with the lowest id, or null. With a null payee, the payee column is not
	 * part of the match.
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

			if (payee != null) {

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
	 * The item goes into the cache only after the row insert succeeds, which keeps the cached
	 * lookups in step with the table.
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
		// A null or empty GID returns before the handle is taken, so there is nothing to unlock.
		if ((gid == null) || (gid.length() <= 0)) {
			return result;
		}

		Cursor c = null;

		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(false);

			// When a table's cache is loaded, a miss in the cache is final; the table is not
			// queried as a fallback.
			if (dbCache.arrayCachedAccounts != null) {
				result = dbCache.getAccountByGID(gid);
			}else {
				c = customQuery(db, "Account", null,
						"lower(GID)=lower(?)",
						new String[] { gid }, null, null, null);

				if (c.moveToNext()) {
					result = getAccountFromCursor(c);

				}
			}

			if (c != null) {
				c.close();
			}

			// Each later step runs only while nothing has been found yet.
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

			// CustomReport and ScheduledTransactionHandler have no cache branch here and are
			// always read from their tables.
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
			Log.e("db layer, fetchSyncObjectWithGID", "error: "+e.getMessage(), e);
			// Any exception discards a match found at an earlier step, so the caller gets null.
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
	 * A null or empty GID returns null before the handle is taken. When categories are cached,
	 * only the cache is consulted.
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
	 * An error while counting leaves the count at 0, so the method reports false.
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
	 * The cutoff is the current time minus ten days, compared in epoch milliseconds. If it is now
	 * noon on day 20, a transaction stamped the morning of day 10 falls before noon on day 10 and
	 * does not count.
	 */
	public boolean fetchIsAccountActive(Account acc) {
		boolean result = false;

		if (dbCache.arrayCachedTransactions != null) {
			result = dbCache.fetchIsAccountActive(acc.getId());
		} else {
			// active means at least one transaction in the last ten days
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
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
	 * On a cache hit this returns the cached list itself. On a miss, the full table is loaded into
	 * the cache, so later cache-aware reads skip the database.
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
	 * A null account or an account without an id gets an empty list without touching the database.
	 * Rows read here are not added to the cache.
	 */
	public List<Transaction> getTransactionsForAccount(Account account) {
		ArrayList<Transaction> returnedList = null;
		if (account == null || account.getId() == null)
			return new ArrayList<Transaction>();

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
	 * A null payee or id gets an empty list. An uncached result is not stored in the cache.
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
	 * The count is over the whole table; the ordering argument does not change it. Errors return
	 * 0.
	 */
	public int getTransactionsCount() {

		int result = 0;

		Cursor c = null;

		try {

			SQLiteDatabase db = getCurrentDatabaseHandler(false);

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
	 * Null input returns 0 without a query. Example of the query: amounts 100 and -30 with status
	 * 2, plus 50 with any other status, give 70.
	 */
	public double getAccountBallance(Account account) {
		double result = 0;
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
}
