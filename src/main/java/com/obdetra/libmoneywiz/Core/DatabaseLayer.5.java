package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ReportTransaction;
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

public class DatabaseLayer {
	/**
	 * Each cached list in dbCache is null until that table has been loaded. The getters below
	 * treat null as not loaded.
	 */
	public DatabaseCache dbCache = new DatabaseCache();
	
	public List<CategoryAssigment> getCategoryAssigmentForTransaction(Long transactionID)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CategoryAssigment> categoryAssigmentForTransaction;
		// With the table loaded, the answer comes from the cache. Otherwise only the matching rows
		// are queried, and the cache is left as it was.
		if(dbCache.arrayCachedCategoryAssignments != null)
			categoryAssigmentForTransaction = dbCache.getCategoryAssigmentForTransaction(transactionID);
		else
		{
			categoryAssigmentForTransaction = new ArrayList<CategoryAssigment>();
			try
			{
				db = getCurrentDatabaseHandler(false);
				// A null transactionID throws while unboxing inside the try, so the caller gets an
				// empty list rather than an exception. Rows come in assigmentNumber order, not id
				// order.
				c = customQuery(db, "CategoryAssigment", null, "transactionid=?", new String[] { Long.toString(transactionID) }, null, null, "assigmentNumber asc");
				while(c.moveToNext())
					categoryAssigmentForTransaction.add(getCategoryAssigmentFromCursor(c));
			} catch(Exception e)
			{
				Log.e("db layer", e.getMessage(), e);
			} finally
			{
				if(c != null && !c.isClosed()) c.close();
				// This runs even when getCurrentDatabaseHandler threw. It always takes the same
				// flag as the matching getCurrentDatabaseHandler call, and every method here keeps
				// that pairing.
				unlockDatabase(false);
			}
		}
		return categoryAssigmentForTransaction;
	}
	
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
				// Ordered by id here, unlike the lookup by transaction, which orders by
				// assigmentNumber.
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
	
	public int getCategoryAssigmentForStringHistoryItemCount(StringHistoryItem stringHistoryItem)
	{
		// Builds the full list just to count it; with the cache loaded this costs no query.
		return getCategoryAssigmentForStringHistoryItem(stringHistoryItem).size();
	}
	
	public CategoryAssigment insertCategoryAssigment(CategoryAssigment categoryAssigment)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCategoryAssigment(categoryAssigment);
			Long id = customInsert(db, "CategoryAssigment", null, cv);
			// The id is set and the object cached only after the insert returns. On any exception
			// the method returns null, so callers must check the result before using it.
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
			arrayCachedUsers = returnedList;
			try
			{
				db = getCurrentDatabaseHandler(false);
				c = customQuery(db, "User", null, null, null, null, null, "id asc");
				while(c.moveToNext())
					returnedList.add(getUserFromCursor(c));
				// The cache is filled only after the whole cursor has been read. If a row fails,
				// the partial list is returned but the cache stays unloaded, so the next call
				// queries again.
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
	
	public User getUserWithId(Long id)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		User user = null;
		// A null id returns before any handle is taken, so no unlock is needed.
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
				// Returning here still runs the finally block, so the cursor is closed and the
				// read handle released before the list reaches the caller. Unlike the other list
				// getters, a failed read gives null rather than an empty list.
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
				// A null user or id throws inside the try and ends in an empty list.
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
		// Unlike the other inserts, this one reports failure as false and leaves the caller
		// holding the passed object.
		return success;
	}
	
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
										
				// When a user has several settings rows, the one with the lowest id is returned.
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
	
	public CustomReport insertCustomReport(CustomReport report)
	{
		SQLiteDatabase db = null;
		boolean success = true;
		try
		{
			db = getCurrentDatabaseHandler(true);
			ContentValues cv = parseCustomReport(report);
			Long id = customInsert(db, "CustomReport", null, cv);
			// CustomReport has no cache here, so getReportsForUser always reads from the database.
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
		return report;
	}
	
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
	
	public boolean deleteManagedObject(Object o)
	{
		// Null counts as nothing to delete and reports success.
		if(o == null) return true;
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
			
			// The cache entry is removed before the id is read and before the row is deleted. If
			// either step throws, the object is already gone from the cache while its row stays in
			// the database.
			dbCache.deleteCacheObject(o);
			
			// Each branch casts to the matched type. A null getId() throws here and the method
			// returns false.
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
				// The Transaction class is stored in a table named Transactions, so its class name
				// cannot serve as the table name directly.
				classname = "Transactions";
				id = ((Transaction)o).getId().toString();
			} else
			if(classname.equals("TransactionBudgetLink"))
				id = ((TransactionBudgetLink)o).getId().toString();
			else
			if(classname.equals("WithdrawRefundTransactionLink"))
				id = ((WithdrawRefundTransactionLink)o).getId().toString();
	
			db = getCurrentDatabaseHandler(true);
			db.delete(classname, "id = ?", new String[] { id });
			// Lets other threads waiting on the database proceed. A failure of the yield is
			// ignored so it cannot turn a completed delete into a reported failure.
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
	
	public void deleteAllDuplicateSyncCommandsWithGID(String objectGID)
	{
		SQLiteDatabase db = null;
		try
		{
			db = getCurrentDatabaseHandler(true);
			// lower() on both sides makes the GID match case-insensitive, so every command for the
			// object is removed whatever case its GID was stored in.
			db.delete("SyncCommand", "lower(objectGID)=lower(?)", new String[] { objectGID });
			try { db.yieldIfContendedSafely(); } catch(Exception e) {};
			dbCache.arrayCachedSyncCommands = null;
			// Clearing the cached list and calling getSyncCommand reloads every sync command from
			// the database. This runs while the write handle taken above is still held, so the
			// read handle taken inside is nested within it.
			getSyncCommand();
		} catch(Exception e)
		{
			// Only the message is logged here, without the stack trace.
			Log.e("error cleaning database", e.getMessage());
		} finally
		{
			unlockDatabase(true);
		}		
	}
}
