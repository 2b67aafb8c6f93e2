package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.ReportTransaction;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import java.util.Date;

public class DatabaseLayer {

	/**
	 * Builds the column values for a category assignment row. id is added only when set, so an
	 * insert without it lets the database assign the key. Every other column is always present,
	 * with an explicit NULL for a missing value, so an update overwrites that column instead of
	 * keeping its old value.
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
			// Related rows are stored under the plain relation name without the Id suffix, for
			// example getCategoryId goes to "category". Each key must match the table's column
			// name exactly, including its existing spelling.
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
			// The key is the lower-case "transactionid", unlike the camel-case keys around it.
			// Image uses the same key.
			cv.putNull("transactionid");
		}
		else {			
			cv.put("transactionid", object.getTransactionId());
		}
		
		return cv;
	}
	
	/**
	 * Reads by column position, not by name. The query must return the columns in the same order
	 * as the keys in parseCategoryAssigment, with id at 0 through transactionid at 8. Reordering
	 * either side shifts every field.
	 */
	private CategoryAssigment getCategoryAssigmentFromCursor(Cursor c) {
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
	
	/**
	 * Builds the column values for an image row. It follows the same rules as the other parse
	 * methods: id only when set, explicit NULL for every other missing value.
	 */
	private ContentValues parseImage(Image object) {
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
	
	/**
	 * Expects four columns in the order written by parseImage: id, imageUrlStr, transactionid,
	 * reportTransaction.
	 */
	private Image getImageFromCursor(Cursor c) {
		Image objTemp = new Image();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setImageUrlStr(parseDBStringField(c.getString(1)));
		objTemp.setTransactionId(c.getLong(2));
		objTemp.setReportTransactionId(c.getLong(3));
				
		return objTemp;
	}
	
	/**
	 * Builds the column values for a custom report. The three date fields are stored as epoch
	 * milliseconds and the two flags as Booleans.
	 */
	private ContentValues parseCustomReport(CustomReport object) {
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
			// Dates are stored as milliseconds since the epoch from getTime(). A Date one second
			// after the epoch is stored as 1000, and the reading methods rebuild it with new
			// Date(long).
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
		// Both a null and an empty filters array are written as NULL, so an empty array is not
		// kept as an empty blob and cannot be told apart from a missing one when the row is read
		// back.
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
			// A Boolean is written through ContentValues, and SQLite keeps it as an integer 1 or
			// 0. That is what the getInt(...) == 1 checks in the reading methods expect.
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
	
	/**
	 * Expects 17 columns in the key order of parseCustomReport, from id at 0 to user at 16.
	 */
	private CustomReport getCustomReportFromCursor(Cursor c) {
		CustomReport objTemp = new CustomReport();
		
		objTemp.setId((long)c.getInt(0));
		objTemp.setGID(parseDBStringField(c.getString(1)));
		// Date columns are checked with isNull first, so a NULL stays null rather than becoming a
		// Date at the epoch.
		objTemp.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
		// Nullable Integer fields also check isNull, so a NULL column comes back as null rather
		// than as a number.
		objTemp.setBreakdownPeriod(c.isNull(3) ? null : c.getInt(3));
		objTemp.setChartOptions(c.isNull(4) ? null : c.getInt(4));
		objTemp.setChartType(c.isNull(5) ? null : c.getInt(5));
		objTemp.setCreationDate(c.isNull(6) ? null : new Date(c.getLong(6)));
		objTemp.setFiltersArray(c.getBlob(7));
		objTemp.setFromDate(c.isNull(8) ? null : new Date(c.getLong(8)));
		// Only a stored 1 reads as true. Any other value reads as false.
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
	
	/**
	 * Builds the column values for a report transaction. Amounts and balances are written as
	 * given, and date is stored as epoch milliseconds.
	 */
	private ContentValues parseReportTransaction(ReportTransaction object) {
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
	
	/**
	 * Expects 15 columns in the key order of parseReportTransaction, from id at 0 to type at 14.
	 */
	private ReportTransaction getReportTransactionFromCursor(Cursor c) {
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
	
	/**
	 * Builds the column values for a scheduled transaction handler. Its four dates are stored as
	 * epoch milliseconds, and its five flags as Booleans.
	 */
	private ContentValues parseScheduledTransactionHandler(ScheduledTransactionHandler object) {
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
		// Only null becomes NULL here. Unlike filtersArray in parseCustomReport, an empty array is
		// written as an empty blob.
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
	
	/**
	 * Expects 29 columns in the key order of parseScheduledTransactionHandler, from id at 0 to
	 * payee at 28. The five flag columns at 4, 8, 16, 17 and 18 use the 1-means-true rule.
	 */
	private ScheduledTransactionHandler getScheduledTransactionHandlerFromCursor(Cursor c) {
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
	
	/**
	 * Builds the column values for a string history item. The four appSettings keys hold row ids
	 * under names without the Id suffix.
	 */
	private ContentValues parseStringHistoryItem(StringHistoryItem object) {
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
	
	/**
	 * Expects eight columns in the key order of parseStringHistoryItem, from id at 0 to
	 * appSettingsLastUsedWithdrawHistoryString at 7.
	 */
	private StringHistoryItem getStringHistoryItemFromCursor(Cursor c) {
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
	
}
