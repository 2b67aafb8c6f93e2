package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Maps model objects to and from table rows, and serves entity lists from the in-memory cache.
 */
public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();

    //Sync command.
    private ContentValues parseSyncCommand(SyncCommand object)
    {
        ContentValues cv = new ContentValues();

        // The id is only put when set, so a new row takes its id from the database. Every other
        // field is written even when null, as an explicit NULL, so an update clears that column
        // rather than keeping the old value.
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
        // The model's order is stored in column "displayOrder" and the user id in "user"; these
        // keys must match the table's column names.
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
        SyncCommand objTemp = new SyncCommand();

        // Columns are read by position, so the query must return them in this order: id,
        // commandId, isPending, objectGID, objectType, objectXMLData, displayOrder, revision,
        // user, objectXMLDataType.
        objTemp.setId((long) c.getInt(0));

        objTemp.setCommandId(c.getInt(1));

        // Only a stored 1 means pending; any other value reads as false.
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
        ContentValues cv = new ContentValues();

        if (object.getId() != null) cv.put("id", object.getId());
        if (object.getGID() == null) cv.putNull("GID");
        else cv.put("GID", object.getGID());
        // Dates are stored as getTime() milliseconds, so a stored 1500 is read back as new
        // Date(1500).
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
        Transaction objTemp = new Transaction();

        // The cursor's columns must come in the same order as the keys parseTransaction writes,
        // from id at 0 to senderTransaction at 21.
        objTemp.setId((long) c.getInt(0));
        objTemp.setGID(this.parseDBStringField(c.getString(1)));
        // Only the two date columns are checked for NULL, so a missing date comes back as null;
        // the numeric columns are read without that check.
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setAmount(c.getDouble(3));
        objTemp.setCheckbookNumber(c.getLong(4));
        objTemp.setCurrencyExchangeRate(c.getDouble(5));
        objTemp.setDate(!c.isNull(6) ? new Date(c.getLong(6)) : null);
        objTemp.setDesc(this.parseDBStringField(c.getString(7)));
        objTemp.setFee(c.getDouble(8));
        objTemp.setFlags(c.getInt(9));
        objTemp.setNotes(this.parseDBStringField(c.getString(10)));
        // reconciled is true only for a stored 1.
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
        // The column is spelled "transactionid" in lowercase, as in the CategoryAssigment query.
        if (object.getTransactionId() == null) cv.putNull("transactionid");
        else cv.put("transactionid", object.getTransactionId());

        return cv;
    }

    private TransactionBudgetLink getTransactionBudgetLinkFromCursor(Cursor c)
    {
        TransactionBudgetLink objTemp = new TransactionBudgetLink();

        // Positions 0 to 5 follow the key order written by parseTransactionBudgetLink.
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
        WithdrawRefundTransactionLink objTemp = new WithdrawRefundTransactionLink();

        // Positions 0 to 2 are id, refundTransaction and withdrawTransaction.
        objTemp.setId(c.getLong(0));
        objTemp.setRefundTransactionId(c.getLong(1));
        objTemp.setWithdrawTransactionId(c.getLong(2));

        return objTemp;
    }

    public List<Long> getCategoriesIDsForTransaction(Transaction t)
    {
        // Returns the category ids linked to the transaction, ordered by "category" ascending. The
        // list is empty when there are no links, and null when the query fails. That includes a
        // transaction with no id, because unboxing it throws inside the try.
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(false);
            c = this.customQuery(db, "CategoryAssigment", null, "transactionid = ?", new String[] {Long.toString(t.getId())}, null, null, (String) "category asc");

            ArrayList<Long> list = new ArrayList<Long>();

            while (c.moveToNext()) {
                // The id is read from column 3 by position, so the CategoryAssigment layout must
                // keep it there.
                list.add(c.getLong(3));
            }

            return list;
        } catch (Exception e) {
            Log.e("db layer", e.getMessage(), e);
        }

        finally {
            // Runs on every path, so the cursor is closed and unlockDatabase is called even after
            // an exception.
            if (c != null && !c.isClosed()) c.close();

            this.unlockDatabase(false);
        }

        return null;
    }

    public List<?> fetchAllObjectForEntityName(Class<?> entityC)
    {
        // For SyncObject a new list is built on every call, but every other entity gets the cached
        // list itself, so a caller that changes it changes the cache. A class name matching none
        // of the branches gives null.
        List<?> result = null;
        if (entityC == SyncObject.class)
        {
            // Combines the syncable caches with the current user's saved custom reports, in the
            // order of these calls. Link tables, category assignments, sync commands and string
            // history items are not included.
            ArrayList<Object> arrayList = new ArrayList<Object>();

            arrayList.addAll(this.dbCache.arrayCachedAppSettings);
            arrayList.addAll(this.dbCache.arrayCachedPayees);
            arrayList.addAll(this.dbCache.arrayCachedCommonSettings);
            arrayList.addAll(this.dbCache.arrayCachedCategories);
            arrayList.addAll(this.dbCache.arrayCachedUsers);
            arrayList.addAll(this.dbCache.arrayCachedAccounts);
            arrayList.addAll(this.dbCache.arrayCachedBudgets);
            arrayList.addAll(this.dbCache.arrayCachedScheduledTransactionHandlers);
            arrayList.addAll(this.dbCache.arrayCachedTransactions);
            arrayList.addAll(ObdeTraManager.sharedManager().getUser().savedCustomReports());

            return arrayList;
        }
        else
        {
            String className = entityC.getSimpleName();
            // Keeps only the part before the first "$", so "Payee$1" becomes "Payee". A "$" at
            // index 0 is left in place.
            if (className.indexOf("$") > 0) {
                className = className.substring(0, className.indexOf("$"));
            }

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
