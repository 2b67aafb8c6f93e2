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
import java.util.Date;
import java.util.List;

/**
 * Maps entity objects to SQLite tables named after their simple class names, with DatabaseCache in
 * front of the database. Transaction is the exception and uses the Transactions table.
 */
public class DatabaseLayer {

    /**
     * Set while a database transaction is open. Together with threadThatOpenedTransaction it
     * decides whether updateEntity may defer to the cache.
     */
    private boolean transactionDBWasInitialised = false;
    /**
     * Thread name, not thread identity. Two threads with the same name are treated as the
     * transaction owner.
     */
    private String threadThatOpenedTransaction = "";

    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Empties every entity table through one write handle and always releases it in the finally
     * block. A failing delete stops the sequence, so later tables keep their rows, and the
     * exception is only logged.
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
            try {
                // Gives other threads waiting on the database a chance to run. A failure here is
                // ignored so the cleanup still counts as done.
                db.yieldIfContendedSafely();
            } catch (Exception exceptionInner) {
            }

            // Cached objects would otherwise still be returned after their rows are gone. This is
            // only reached if every delete above succeeded.
            dbCache.invalidateCache();
        } catch (Exception exception) {
            Log.e("error cleaning database", exception.getMessage());
        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Deletes the user's accounts, budgets, categories and custom reports one entity at a time,
     * but not the User row itself. A null user does nothing. The first exception stops the
     * remaining deletes and is only logged.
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
     * Removes the category assignments linked to a history item. A null item is a no-op.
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
     * Looks the assignments up by transaction id and deletes each one. A null transaction is a
     * no-op.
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
     * Deletes the links where this transaction is the refund side.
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
     * Same as deleteWithdrawTransactionsFromRefundTransaction, but matches links where this
     * transaction is the withdraw side.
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
        // Writes go through the cache only while a database transaction is open and the calling
        // thread has the same name as the thread that opened it. Any other thread, or any call
        // outside a transaction, writes straight to SQLite.
        return updateEntity(o, transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()));
    }

    /**
     * Returns false only when an exception is caught. A call answered by the cache returns true
     * without touching SQLite.
     */
    private boolean updateEntity(Object o, boolean useCache) {

        boolean success = true;

        String className = o.getClass().getSimpleName();
        // keep only the part of the name before any '$'
        if (className.indexOf("$") > 0) {
            className = className.substring(0, className.indexOf("$"));
        }
        try {

            ContentValues cv = null;

            // The cache copy is updated even when useCache is false. The flag below only decides
            // whether the SQL update is skipped, so a direct write still refreshes any cached
            // instance.
            boolean didUpdateInCache = dbCache.updateCacheObject(o);
            if (!useCache)
                didUpdateInCache = false;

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
                    // The table for Transaction entities is named Transactions, as in
                    // deleteAllData. The objectWasUpdated checks below accept both names for this
                    // reason.
                    className = "Transactions";
                } else if (className.equals("TransactionBudgetLink")) {
                    cv = parseTransactionBudgetLink(TransactionBudgetLink.class.cast(o));
                } else if (className.equals("WithdrawRefundTransactionLink")) {
                    cv = parseWithdrawRefundTransactionLink(WithdrawRefundTransactionLink.class.cast(o));
                }

                // objectWasUpdated is cleared only when the row is written here. When the cache
                // took the update, the flag stays set on the object.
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

                SQLiteDatabase db = getCurrentDatabaseHandler(true);

                // The row is matched on the id value put into cv. If the entity has no id, or its
                // class is not in the list above, cv.get or cv itself is null, and the thrown
                // exception makes the method return false.
                db.update(className, cv, "id = ?",
                        new String[]{cv.get("id").toString()});
                try {
                    db.yieldIfContendedSafely();
                } catch (Exception exceptionInner) {
                }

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

        Payee objTemp = new Payee();
        objTemp.setId((long) c.getInt(0));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        // dateGID is stored as epoch milliseconds. For example, a column value of 1000 becomes a
        // Date one second after the epoch. A NULL column gives a null date instead of the epoch.
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        objTemp.setName(parseDBStringField(c.getString(3)));
        objTemp.setImportLinkIDArray(c.getBlob(4));
        objTemp.setUserId((long) c.getInt(5));
        return objTemp;
    }

    /**
     * id is written only when set. Every other field is written explicitly as NULL when missing,
     * so an update clears the column rather than keeping the old value.
     */
    private ContentValues parsePayee(Payee p) {
        ContentValues cv = new ContentValues();
        if (p.getId() != null) {
            cv.put("id", p.getId());
        }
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
            // The user id goes into the column named user.
            cv.putNull("user");
        } else {
            cv.put("user", p.getUserId());
        }

        return cv;
    }

    private CommonSettings getCommonSettingsFromCursor(Cursor c) {

        CommonSettings objTemp = new CommonSettings();
        objTemp.setId((long) c.getInt(0));
        // Booleans are stored as integers. Only 1 reads as true, so 0, NULL or any other value
        // reads as false.
        objTemp.setNeedMigrationDecisiong(c.getInt(1) == 1 ? true : false);
        objTemp.setUserId((long) c.getInt(2));
        return objTemp;
    }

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
            // For CommonSettings the user id is stored in currentUser, not user as in Payee and
            // AppSettings.
            cv.putNull("currentUser");
        } else {
            cv.put("currentUser", p.getUserId());
        }

        return cv;
    }

    /**
     * Covers the same columns, in the same order, that getUserFromCursor reads back.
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

    /**
     * Columns 0 to 9 must match the order written by parseUser. Columns 2, 3 and 6 are booleans
     * stored as 1/0. Columns 7 to 9 are read as ints.
     */
    private User getUserFromCursor(Cursor c) {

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
        if (appSettings.getDateGID() == null) {
            cv.putNull("dateGID");
        } else {
            // Stored as epoch milliseconds, matching how getPayeeFromCursor reads dateGID.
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
            // The selected account and budget are stored by id in selectedAccount and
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
}
