/*
 * Holds one budget record whose fields match a stored row, and reads or changes its related
 * categories, accounts and transactions through the shared DatabaseLayer on each call rather than
 * keeping them in memory. The start date, the duration and the duration unit split time into
 * back-to-back periods. A repeatable budget moves its active window forward to the period that
 * contains now, while a non-repeatable one uses its stored start and end dates. Totals for past
 * periods are kept as byte arrays of packed doubles and are appended through the static
 * converters. The budget is also written out as an XML fragment for sync.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * GID is not declared here; it is inherited from SyncObject, and getGID and setGID read and write
 * that inherited field directly.
 */
public class Budget extends SyncObject implements Serializable {

    private static final long serialVersionUID = -3756051018916437691L;
    public boolean objectWasUpdated = false;
    //Table Contents.
    private Long id;
    private Date dateGID = new Date();
    private Double balance = 0.0;
    private String currencyName = "";
    private Integer displayOrder = 0;
    /**
     * Number of durationUnits in one period. The period code multiplies by it, so a period of one
     * month is duration 1 with a month unit.
     */
    private Integer duration = 0;
    /**
     * Used as a java.util.Calendar field constant, because activeStartDate and activeEndDate pass
     * it straight to Calendar.add.
     */
    private Integer durationUnits = 0; //CalendarUnit
    private Date endDate;
    /**
     * Written to the sync XML under the attribute name transferUnusedMoney, as 1 or 0.
     */
    private Boolean isPeriodMoneyTransferEnabled = false;
    private Boolean isRepeatable = false;
    private Date lastPeriodCheckDate;
    private String name = "";
    private String notes = "";
    private Double openingBalance = 0.0;
    /**
     * Packed big-endian doubles, eight bytes each, in the format of convertArrayListToByteArray;
     * addPastBalance appends one value at a time, and null reads as an empty list.
     */
    private byte[] pastPeriodsBalanceArray;
    private byte[] pastPeriodsExpensesArray;
    private Date startDate;
    private Boolean transactionsHistorySortAsc = false;
    private String transactionsHistorySortAttr = "date";
    private Long userId;

    /**
     * ***********Setters and getters ********************
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getGID() {
        return GID;
    }

    @Override
    public void setGID(String gID) {
        GID = gID;
    }

    public Date getDateGID() {
        return dateGID;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double ballance) {
        this.balance = ballance;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getDurationUnits() {
        return durationUnits;
    }

    public void setDurationUnits(Integer durationUnits) {
        this.durationUnits = durationUnits;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getIsPeriodMoneyTransferEnabled() {
        return isPeriodMoneyTransferEnabled;
    }

    public void setIsPeriodMoneyTransferEnabled(Boolean isPeriodMoneyTransferEnabled) {
        this.isPeriodMoneyTransferEnabled = isPeriodMoneyTransferEnabled;
    }

    public Boolean getIsRepeatable() {
        return isRepeatable;
    }

    public void setIsRepeatable(Boolean isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    public Date getLastPeriodCheckDate() {
        return lastPeriodCheckDate;
    }

    public void setLastPeriodCheckDate(Date lastPeriodCheckDate) {
        this.lastPeriodCheckDate = lastPeriodCheckDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Double getOpeningBalance() {
        return openingBalance;
    }

    public void setOpeningBalance(Double openingBalance) {
        this.openingBalance = openingBalance;
    }

    public byte[] getPastPeriodsBalanceArray() {
        return pastPeriodsBalanceArray;
    }

    public void setPastPeriodsBalanceArray(byte[] pastPeriodsBalanceArray) {
        this.pastPeriodsBalanceArray = pastPeriodsBalanceArray;
    }

    public byte[] getPastPeriodsExpensesArray() {
        return pastPeriodsExpensesArray;
    }

    public void setPastPeriodsExpensesArray(byte[] pastPeriodsExpensesArray) {
        this.pastPeriodsExpensesArray = pastPeriodsExpensesArray;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Boolean getTransactionsHistorySortAsc() {
        return transactionsHistorySortAsc;
    }

    public void setTransactionsHistorySortAsc(Boolean transactionsHistorySortAsc) {
        this.transactionsHistorySortAsc = transactionsHistorySortAsc;
    }

    public String getTransactionsHistorySortAttr() {
        return transactionsHistorySortAttr;
    }

    public void setTransactionsHistorySortAttr(String transactionsHistorySortAttr) {
        this.transactionsHistorySortAttr = transactionsHistorySortAttr;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Clears the id first, so passing null leaves the budget with no user.
     */
    public void setUser(User u) {
        this.userId = null;
        if (u != null) {
            this.userId = u.getId();
        }
    }

    public User getUser() {

        // Looks the user up again on every call; no User object is cached.
        return DatabaseLayer.getSharedLayer().getUserWithId(this.userId);
    }

    public List<Category> categoriesToMonitor() {
        ArrayList<Category> resultArray = new ArrayList<Category>();

        List<CategoryAssigment> categoriesAssigmentsSet = DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this);
        for (CategoryAssigment categoryAssigment : categoriesAssigmentsSet) {
            // Keeps the order of the assignments as the database layer returns them.
            resultArray.add(categoryAssigment.getCategory());
        }
        return resultArray;
    }

    public void addCategoriesAssigmentsToMonitorObject(CategoryAssigment catAss) {
        // The link is stored on the assignment, so monitoring a category means pointing the
        // assignment at this budget and saving it.
        catAss.setBudget(this);
        DatabaseLayer.getSharedLayer().updateEntity(catAss);
    }

    public void removeAccountsLinksToMonitorObject(AccountBudgetLink abl) {

    }

    public void removeTransactionsLinks(List<TransactionBudgetLink> lst) {
        //Do Nothing.
    }

    public void removePastPeriodsTransactionsLinks(List<TransactionBudgetLink> lst) {
        //Do Nothing.
    }

    public void addAccountsLinksToMonitorObject(AccountBudgetLink abl) {
        //Do Nothing
    }

    /**
     * Equality depends on the id alone, so two separate objects loaded with the same id are equal
     * even if their other fields differ.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other == null)) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (!(other instanceof Budget)) {
            result = false;
        } else {
            Budget otherMyClass = (Budget) other;
            // A budget without an id equals only itself.
            if (otherMyClass.getId() != null && this.getId() != null && otherMyClass.getId().longValue() == this.getId().longValue()) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public List<AccountBudgetLink> accountsLinksToMonitor() {
        return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByBudget(this);
    }

    /**
     * Deletes each link object from the store outright, which is unlike
     * removeTransactionsLinksObject, where the link stays and only its budget id is cleared.
     */
    public void removeAccountsLinksToMonitor(List<AccountBudgetLink> abl) {
        for (AccountBudgetLink ablObj : abl) {
            DatabaseLayer.getSharedLayer().deleteManagedObject(ablObj);
        }
    }

    public void removeCategoriesAssigmentsToMonitor(List<CategoryAssigment> ac) {
        for (CategoryAssigment cat : ac) {
            DatabaseLayer.getSharedLayer().deleteManagedObject(cat);
        }
    }

    public List<CategoryAssigment> categoriesAssigmentsToMonitor() {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this);
    }

    public boolean isMonitoringAccount(Long accountID) {
        return DatabaseLayer.getSharedLayer().isAccountMonitoredByBudget(this, accountID);
    }

    public List<Account> accountsToMonitor() {
        ArrayList<Account> result = new ArrayList<Account>();
        // Links whose account resolves to null are skipped, so the result can be shorter than
        // accountsLinksToMonitor.
        for (AccountBudgetLink acl : this.accountsLinksToMonitor()) {
            Account acc = acl.getAccount();
            if (acc != null) {
                result.add(acc);
            }
        }
        return result;
    }

    public boolean isDateInBudgetActiveRange(Date date) {
        Date sDate = activeStartDate();
        Date eDate = activeEndDate();
        int cmp1 = sDate.compareTo(date);
        int cmp2 = eDate == null ? 1 : eDate.compareTo(date);
        // Both ends are inclusive. A date exactly equal to the active end date still counts as
        // active. A missing end date leaves the range open at the end.
        return cmp1 <= 0 && cmp2 >= 0;
    }

    /**
     * Half-open range from the stored start date up to, but not including, the active start date.
     * For a non-repeatable budget the two dates are the same, so no date can pass both tests and
     * the result is always false.
     */
    public boolean isDateInBudgetPastRange(Date date) {
        Date sDate = startDate;
        Date eDate = activeStartDate();
        int cmp1 = sDate.compareTo(date);
        int cmp2 = eDate.compareTo(date);
        return cmp1 <= 0 && cmp2 > 0;
    }

    public int periodNumberForDate(Date date) {
        // Counts periods of duration units between the stored start date and the given date;
        // currentPeriodNumber does the same with now.
        int periodsCount = DateHelper.numberOfPeriodsFromStartDate(startDate, date, durationUnits, duration);
        return periodsCount;
    }

    public int currentPeriodNumber() {
        int periodsCount = DateHelper.numberOfPeriodsFromStartDate(startDate, new Date(), durationUnits, duration);
        return periodsCount;
    }

    public Date activeStartDate() {
        Date startDate;

        // A non-repeatable budget has one fixed window, so its stored dates are used as they are.
        if (!this.isRepeatable) {
            startDate = this.startDate;
        } else {
            // If the helper reports the start date as ordered after now, no period has begun yet,
            // and the stored start date is the active start.
            if (ArrayHelper.NSOrderedDescending(this.startDate.compareTo(new Date()))) {
                startDate = this.startDate;
            } else {
                int timeUnits = this.durationUnits;

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(this.startDate);

                // Advance from the start date by the whole periods already elapsed
                int unitsCount = DateHelper.getDifferenceUnitCountsBetweenDates(this.startDate, new Date(), timeUnits);
                // Rounds the elapsed units down to a whole number of periods. For example, 7
                // elapsed units with duration 3 gives 7 / 3.0 = 2.33, which truncates to 2, times
                // 3 = 6 units to add.
                int fullUnitsCount = (int) (unitsCount / (duration * 1.0)) * duration;

                calendar.add(timeUnits, fullUnitsCount);
                startDate = calendar.getTime();
            }
        }

        return startDate;
    }

    public Date activeEndDate() {
        Date endDate;

        if (!this.isRepeatable) {
            endDate = this.endDate;
        } else {
            int timeUnits = this.durationUnits;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.activeStartDate());

            // The active window is one period long and ends exactly duration units after the
            // active start.
            calendar.add(timeUnits, this.duration);
            endDate = calendar.getTime();

        }
        return endDate;
    }

    /**
     * ******************Static methods******************
     */

    public static int arrayContainsObject(List<Budget> array, Budget object) {
        // Linear search by id value that returns the first matching index, or -1. Every budget in
        // the list and the object itself need a non-null id, because each comparison unboxes both
        // ids.
        int index = -1;
        if (array == null || object == null) {
            return index;
        }

        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getId().longValue() == object.getId().longValue()) {
                index = i;
                return index;
            }
        }

        return index;
    }

    public static List<Budget> sortBudgets(List<Budget> budgetsArray, String attrName, final boolean asc) {
        // No copy is made, so the caller's list is sorted in place and the same list object is
        // returned.
        List<Budget> sortedArray = budgetsArray;

        // Only the exact value displayOrder sorts by display order; any other attribute name sorts
        // by name, ignoring case.
        if (ObdeTraManager.safeEquals(attrName, "displayOrder")) {
            Collections.sort(sortedArray, new Comparator<Budget>() {
                public int compare(Budget s1, Budget s2) {
                    // Descending order is made by swapping the operands rather than negating the
                    // result.
                    return asc ?
                            Integer.valueOf(s1.getDisplayOrder()).compareTo(Integer.valueOf(s2.getDisplayOrder())) :
                            Integer.valueOf(s2.getDisplayOrder()).compareTo(Integer.valueOf(s1.getDisplayOrder()));
                }
            });
        } else {
            Collections.sort(sortedArray, new Comparator<Budget>() {
                public int compare(Budget s1, Budget s2) {
                    return asc ?
                            s1.getName().compareToIgnoreCase(s2.getName()) :
                            s2.getName().compareToIgnoreCase(s1.getName());
                }
            });
        }

        return sortedArray;
    }

    public double activePeriodExpenses() {
        double expenses = 0.0;
        List<Category> budgetCategories = categoriesToMonitor();
        // Sums the monitored category splits of every transaction linked to this budget. Each
        // amount is negated and converted by the link's exchange rate, so an amount of -25.0 at
        // rate 1.2 adds 30.0. Whether a split counts depends on Category equality through
        // List.contains.
        for (TransactionBudgetLink transactionLink : transactionsLinks()) {
            for (CategoryAssigment catAss : transactionLink.getTransactionCategoriesAssigments()) {
                if (budgetCategories.contains(catAss.getCategory())) {
                    double expense = -catAss.getAmount() * transactionLink.getExchangeRate();
                    expenses = expenses + expense;
                }
            }
        }
        return expenses;
    }

    public double expensesOnTransaction(Transaction transaction) {
        double expenses = 0.0;
        TransactionBudgetLink transactionLink = null;
        // A link matches through either the current or the past-periods budget id; if several
        // match, the last one in the list wins.
        for (TransactionBudgetLink link : transaction.budgetsLinks()) {
            if ((link.getBudgetId() != null && link.getBudgetId().longValue() == this.getId().longValue()) ||
                    (link.getPastPeriodsBudgetId() != null && link.getPastPeriodsBudgetId().longValue() == this.getId().longValue())) {
                transactionLink = link;
            }
        }

        if (transactionLink != null) {
            // Only transactions with type code 2 or type name RefundTransaction produce a value;
            // any other transaction, or one with no matching link, returns 0.0.
            if (transaction.transactionType() == 2 ||
                    transaction.getTransactionType().equals("RefundTransaction")) {
                expenses = transactionLink.getCategoriesExpenses() * transactionLink.getExchangeRate();
            }
        }
        return expenses;
    }

    public static byte[] convertArrayListToByteArray(ArrayList<Double> list) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        // Each Double is written as eight bytes, so three values give 24 bytes and an empty list
        // gives an empty array.
        for (Double element : list) {
            try {
                out.writeDouble(element);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    public static ArrayList<Double> convertByteArrayToArrayList(byte[] bytes) {
        ArrayList<Double> result = new ArrayList<Double>();
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bais);
            try {
                // Reads eight bytes at a time until the buffer is used up. If fewer than eight
                // bytes are left, readDouble throws, the catch prints the stack trace, and the
                // values read so far are still returned.
                while (in.available() > 0) {
                    Double element = in.readDouble();
                    result.add(element);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getNumberOfTransactions() {
        return DatabaseLayer.getSharedLayer().getNumberOfTransactionsForBudget(this);
    }

    public List<TransactionBudgetLink> transactionsLinks() {
        return DatabaseLayer.getSharedLayer().getTransactionBudgetLinkByBudget(this);
    }

    public List<TransactionBudgetLink> pastPeriodsTransactionsLinks() {
        return DatabaseLayer.getSharedLayer().getPastPeriodsTransactionsLinksByBudget(this);
    }

    /**
     * Clears only the past-periods budget id, so a current-period link to this budget on the same
     * object stays.
     */
    public void removePastPeriodsTransactionsLinksObject(TransactionBudgetLink tbl) {
        tbl.setPastPeriodsBudgetId(null);
        DatabaseLayer.getSharedLayer().updateEntity(tbl);
    }

    /**
     * Clears only the current budget id and saves the change; the link row itself is kept.
     */
    public void removeTransactionsLinksObject(TransactionBudgetLink tbl) {
        tbl.setBudgetId(null);
        DatabaseLayer.getSharedLayer().updateEntity(tbl);
    }

    public List<Category> monitoredCategoriesFromArray(List<Category> categoriesArray) {
        ArrayList<Category> resultArray = new ArrayList<Category>();
        List<Category> monitoredCategories = categoriesToMonitor();
        // Keeps the input order and any duplicates, and drops categories this budget does not
        // monitor.
        for (Category category : categoriesArray) {

            if (monitoredCategories.contains(category)) {
                resultArray.add(category);
            }
        }
        return resultArray;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal budgets share an id; every budget without an id
        // hashes to 41.
        return (id == null ? 0 : id.hashCode()) + 41;
    }

    public void addPastBalance(double pastBalance) {
        // Decode, append and re-encode, so each call grows the stored array by eight bytes. A null
        // array starts from an empty list.
        ArrayList<Double> pastPeriodsArray = Budget.convertByteArrayToArrayList(this.getPastPeriodsBalanceArray());
        pastPeriodsArray.add(pastBalance);
        this.setPastPeriodsBalanceArray(Budget.convertArrayListToByteArray(pastPeriodsArray));
    }

    public void addPastExpenses(double expenses) {
        ArrayList<Double> pastExpensesArray = Budget.convertByteArrayToArrayList(this.getPastPeriodsExpensesArray());
        pastExpensesArray.add(expenses);
        this.setPastPeriodsExpensesArray(Budget.convertArrayListToByteArray(pastExpensesArray));
    }

    /**
     * True only when exactly one category assignment exists and its category id equals the given
     * one. Zero assignments, or two or more, give false.
     */
    public boolean isMonitorOnlyOneCategory(Category category) {

        boolean result = true;
        List<CategoryAssigment> categoriesAssigmentsToMonitor = this.categoriesAssigmentsToMonitor();

        if (categoriesAssigmentsToMonitor.size() == 1) {
            CategoryAssigment catAss = categoriesAssigmentsToMonitor.get(0);
            if (catAss.getCategory().getId().longValue() != category.getId().longValue()) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }


    //Sync methods implementation.

    @Override
    public String entityName() {
        return "Budget";
    }

    @Override
    public int syncObjectType() {
        return 2;
    }

    @Override
    public String objectDataXML() {
        // Free-text fields go through URLHelper.addXMLSpecialChars before being placed inside
        // single-quoted attributes. Booleans are written as 1 or 0, and dates use the pattern
        // yyyy-MM-dd HH:mm:ss Z. The duration unit passes through
        // DateHelper.convertAndroidUnitToIOSUnit instead of being written raw.
        StringBuilder xmlStr = new StringBuilder(String.format(
                "<objectData objectGID='%s' name='%s' balance='%s' openingBalance='%s' currencyName='%s' notes='%s' isRepeatable='%d' duration='%d' durationUnits='%d' lastPeriodCheckDate='%s' " +
                        "startDate='%s' endDate='%s' transferUnusedMoney='%d'>",
                this.GID,
                URLHelper.addXMLSpecialChars(this.name),
                NumberHelper.formatDoubleForSync(this.balance),
                NumberHelper.formatDoubleForSync(this.openingBalance),
                URLHelper.addXMLSpecialChars(this.currencyName),
                URLHelper.addXMLSpecialChars(this.notes),
                this.isRepeatable ? 1 : 0,
                this.duration,
                DateHelper.convertAndroidUnitToIOSUnit(this.durationUnits),
                DateHelper.dateToString(this.lastPeriodCheckDate, "yyyy-MM-dd HH:mm:ss Z"),
                DateHelper.dateToString(this.startDate, "yyyy-MM-dd HH:mm:ss Z"),
                DateHelper.dateToString(this.endDate, "yyyy-MM-dd HH:mm:ss Z"),
                this.isPeriodMoneyTransferEnabled ? 1 : 0
        ));
        // Monitored categories and accounts follow as child elements, each carrying only its
        // objectGID.
        xmlStr.append("<categories>");
        for (Category category : this.categoriesToMonitor()) {

            xmlStr.append(String.format(
                    "<category objectGID='%s'></category>",
                    URLHelper.addXMLSpecialChars(category.getGID())));
        }
        xmlStr.append("</categories>");

        xmlStr.append("<accounts>");
        for (Account account : this.accountsToMonitor()) {

            xmlStr.append(String.format(
                    "<account objectGID='%s'></account>",
                    account.getGID()));
        }
        xmlStr.append("</accounts>");

        xmlStr.append("</objectData>");

        return xmlStr.toString();
    }

    public Date startDateForPeriodNum(int periodNum) {

        // Period n starts n * duration units after the stored start date; with a duration of 2
        // months, period 3 starts 6 months in.
        return DateHelper.dateWithStartDate(this.startDate, this.durationUnits, periodNum * this.duration);
    }

    public Date endDateForPeriodNum(int periodNum) {

        // A period ends where the next one starts, so with a duration of 2 months, period 3 ends 8
        // months after the start date.
        return DateHelper.dateWithStartDate(this.startDate, this.durationUnits, (periodNum + 1) * this.duration);
    }


}
