package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.List;

// Database access methods for categories, common settings, accounts, account-budget links,
// transaction-budget links and budgets, each reading from or writing to the database
// with a cache in front.
public class DatabaseLayer {

	/**
	 * Each getter below serves from this cache once the matching full list is loaded, and queries
	 * the database otherwise. Only the full-table getters fill the cache. Filtered lookups never
	 * do.
	 */
	public DatabaseCache dbCache = new DatabaseCache();

	/**
	 * Writes the row, stores the new id on p and adds p to the cache. Returns the same object, or
	 * null if any of these steps throws.
	 */
	public Category insertCategory(Category p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCategory(p);
			Long id = customInsert(db, "Category", null, cv);

			p.setId(id);
			dbCache.insertCategory(p);
		} catch (Exception e) {
			success = false;
			Log.e("db layer", e.getMessage(), e);

		} finally {
			// Always runs, including when getting the handler failed. The flag matches the one
			// given to getCurrentDatabaseHandler, true for writes.
			unlockDatabase(true);
		}
		return success?p:null;
	}

	/**
	 * Returns the cache's own list once loaded, so callers must not modify it. Returns null, not
	 * an empty list, when the query fails.
	 */
	public List<CommonSettings> getCommonSettings() {
		if(dbCache.arrayCachedCommonSettings!=null) {
			return dbCache.arrayCachedCommonSettings;

		} else {
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db,"CommonSettings", null, null,
						null, null, null, "id asc");
				ArrayList<CommonSettings> returnedList = new ArrayList<CommonSettings>();

				while (c.moveToNext()) {
					returnedList.add(getCommonSettingsFromCursor(c));
				}
				// Only a complete read reaches this point, so a failed load leaves the cache empty
				// and the next call queries again.
				dbCache.addAllCommonSettings(returnedList);

				return returnedList;
			} catch (Exception e) {
				Log.e("db layer", e.getMessage(), e);
			} finally {
				// The cursor is closed before the database is unlocked, on both the success and
				// failure paths.
				if(c!=null) {
					if(!c.isClosed()) c.close();
				} 
				unlockDatabase(openedTransaction);
			}
			return null;


		}
	}
	public CommonSettings insertCommonSettings(CommonSettings p) {
		boolean success = true;
		try {
			SQLiteDatabase db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCommonSettings(p);
			Long id = customInsert(db, "CommonSettings", null, cv);
			p.setId(id);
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
	 * A null user gives an empty list. A failed query also gives an empty list, so callers cannot
	 * tell failure from having no accounts.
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
			// Sorted by hidden first and displayOrder second, which matches the full-list getter,
			// so both paths list accounts in the same order.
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
	 * Returns null when the query fails. When the cache is loaded, the returned list is the
	 * cache's own instance.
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
	 * Returns null for a null GID, when no account matches, or when the query fails. If several
	 * rows share the GID, the lowest displayOrder wins.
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
	 * Returns null for a null id, when nothing matches, or when the query fails.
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
		return success?p:null;
	}



	/**
	 * A null budget gives an empty list. This lookup does not load the cache, so repeated calls
	 * keep querying until the full link list has been read once.
	 */
	public List<AccountBudgetLink> getAccountBudgetLinkByBudget(Budget b) {
		ArrayList<AccountBudgetLink> returnedList = new ArrayList<AccountBudgetLink>();
		if(b==null) return returnedList;
		if(dbCache.arrayCachedAccountBudgetLinks!=null) {
			returnedList = dbCache.getAccountBudgetLinkByBudget(b.getId());
			return returnedList;
		} else {
			
			Cursor c = null;
			boolean openedTransaction = false;
			try {
				SQLiteDatabase db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "AccountBudgetLink", null, "budget=?",new String [] {Long.toString(b.getId())},
						null, null, "id asc");

				

				// Rows come in id order, so links are returned in the order they were inserted.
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
	 * A null account gives an empty list. Like the lookup by budget, it does not fill the cache.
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
	 * Unlike the other full-table getters, a failed query returns an empty list here rather than
	 * null.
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
	 * A null budget reports false. One matching link is enough, so only the row count is checked
	 * and no rows are read.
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
				c = customQuery(db, "AccountBudgetLink", null, "budget=? and account=?",
						new String [] {Long.toString(budget.getId()), Long.toString(accountId)},
						null, null, null);
				if(c.getCount()==0) {
					return false;
				}
			} catch (Exception e) {
				Log.e("db layer", "isAccountMonitoredByBudget: " +e.getMessage());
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
	 * A failed query returns an empty list and leaves the cache unloaded.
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
	 * b must be non-null. Matching is done on the transactionid column.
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
	 * Counts by loading every link for the budget. b must be non-null.
	 */
	public int getNumberOfTransactionsForBudget(Budget b) {

		return getTransactionBudgetLinkByBudget(b).size();


	}

	/**
	 * b must be non-null. Only links whose budget column matches are returned. Links recorded
	 * under pastPeriodsBudget are not included.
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
	 * Both budget and transaction must be non-null. The result is true only if a matching link row
	 * exists. On the database path, a failed query gives false.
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
	 * Matches on the pastPeriodsBudget column instead of budget, so these links are kept apart
	 * from the links for the current period.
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
	 * Ordered by name. Returns null when the query fails, and otherwise the cache's own list once
	 * it is loaded.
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
	 * u must be non-null. The result is an empty list when the user has no budgets or the query
	 * fails, and it does not fill the cache.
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
	 * u must be non-null. The database path uses count(*) so no budget rows are built. A failed
	 * query returns 0.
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
	 * Returns null for a null id, when no budget matches, or when the query fails.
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

}
