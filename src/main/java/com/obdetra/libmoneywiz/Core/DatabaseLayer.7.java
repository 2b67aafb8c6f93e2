package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import java.util.Date;

/*
 * Conversion helpers that build ContentValues from core data objects and read
 * core data objects back from database cursors.
 */
public class DatabaseLayer {

    /**
     * Builds the values for inserting or updating an account row. Every field except id is always
     * present. A null field is written as an explicit NULL, so an update with this map clears that
     * column instead of keeping its stored value.
     */
    private ContentValues parseAccount(Account object) {
        ContentValues cv=new ContentValues();
        // The id is added only when it is set, so a new account carries no id column and the row
        // id is left to the database.
        if(object.getId() != null) cv.put("id", object.getId());
        if(object.getGID() == null) {
            cv.putNull("GID");
        }
        else {
            cv.put("GID", object.getGID());
        }
        if(object.getBalanceDisplayMode() == null) {
            cv.putNull("balanceDisplayMode");
        }
        else {
            cv.put("balanceDisplayMode", object.getBalanceDisplayMode());
        }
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
            // Boolean fields go in as Boolean, which SQLite stores as 1 or 0. The cursor readers
            // treat only 1 as true.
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
            // Dates are stored as milliseconds since the epoch. For example, a Date 1500 ms after
            // the epoch is stored as 1500 and read back with new Date(c.getLong(...)).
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
            // The array is stored as raw bytes in a blob and read back with getBlob.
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

        if(object.getUserId() == null) {
            // The column is named user, not userId.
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

    /**
     * Fields are read by fixed column position. The cursor must expose the account columns in
     * exactly this order, 0 through 36: id, GID, dateGID, balanceDisplayMode, ballance and so on
     * through includeInNetworth. A column added or moved in the table or projection shifts every
     * later index and fills the wrong fields without any error.
     */
    private Account getAccountFromCursor(Cursor c) {
        Account objTemp = new Account();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setGID(parseDBStringField(c.getString(1)));
        // Only the date columns are checked with isNull, so a stored NULL comes back as a null
        // Date rather than a Date built from getLong.
        objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        // Numeric columns are read without an isNull check, so a NULL written by parseAccount does
        // not come back as null here.
        objTemp.setBalanceDisplayMode(c.getInt(3));
        objTemp.setBallance(c.getDouble(4));
        // Only the value 1 reads as true; any other stored value becomes false.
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
        objTemp.setUserId(c.getLong(35));
        objTemp.setIncludeInNetworth(c.getInt(36)==1);

        return objTemp;
    }

    /**
     * The row links one account to one budget. A null id on either side is written as NULL, and
     * the link's own id is added only when set.
     */
    private ContentValues parseAccountBudgetLink(AccountBudgetLink object) {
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

    /**
     * Column order is 0 id, 1 account, 2 budget.
     */
    private AccountBudgetLink getAccountBudgetLinkFromCursor(Cursor c) {
        AccountBudgetLink objTemp = new AccountBudgetLink();
        objTemp.setId(new Long(c.getInt(0)));
        objTemp.setAccountId(c.getLong(1));
        objTemp.setBudgetId(c.getLong(2));
        return objTemp;
    }

    /**
     * Follows the same rules as parseAccount: an explicit NULL for each null field, the id only
     * when set, dates as epoch milliseconds, and the past-period arrays as raw bytes.
     */
    private ContentValues parseBudget(Budget object) {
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

    /**
     * Column order 0 through 20 must match the budget row: id, GID, dateGID, balance,
     * currencyName, displayOrder, duration, durationUnits, endDate and so on through user. Only
     * the four date columns (2, 8, 11, 17) are null-checked.
     */
    private Budget getBudgetFromCursor(Cursor c) {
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
        // The two past-period arrays come back as the raw bytes that parseBudget stored.
        objTemp.setPastPeriodsBalanceArray(c.getBlob(15));
        objTemp.setPastPeriodsExpensesArray(c.getBlob(16));
        objTemp.setStartDate(c.isNull(17) ? null :new Date(c.getLong(17)));
        objTemp.setTransactionsHistorySortAsc(c.getInt(18)==1);
        objTemp.setTransactionsHistorySortAttr(parseDBStringField(c.getString(19)));
        objTemp.setUserId(new Long(c.getInt(20)));

        return objTemp;
    }

    /**
     * Follows the same rules as parseAccount. The parent id goes to the parentCategory column, so
     * a top-level category with no parent stores NULL there.
     */
    private ContentValues parseCategory(Category object) {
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

    /**
     * Column order is 0 through 10: id, GID, dateGID, deleted, displayOrder, imageFileName,
     * importLinkIDArray, name, type, user, parentCategory.
     */
    private Category getCategoryFromCursor(Cursor c) {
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
        // parentCategory is read without an isNull check, so a NULL parent does not come back as a
        // null parent id.
        objTemp.setParentId(new Long(c.getInt(10)));

        return objTemp;
    }

    /**
     * Reads one settings row by fixed position, columns 0 through 30, ending with the user,
     * account and budget ids in columns 28 to 30. Boolean settings treat only 1 as true, and the
     * three language and currency fields are strings in columns 9, 10, 16 and 17.
     */
    private AppSettings getAppSettingsFromCursor(Cursor c) {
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

}
