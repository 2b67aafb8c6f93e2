/*
 * Groups transactions for reports. Each subclass overrides groupTransactions, usually files
 * transactions into a HashMap with addValueToDictionary, then turns that map into
 * TransactionsGroup objects with transactionsGroupsFromDictionary. The public groupByObjects list
 * is state the caller fills before grouping, for subclasses that need a fixed set of keys or
 * boundaries. Groups built straight from the map come out in HashMap key order unless a subclass
 * reorders them.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TransactionsGrouper {

    /**
     * Integer style codes; they are declared here and are not read by any code in this file.
     */
    public class TransactionsGroupTableViewCellStyle {

        public static final int TransactionsGroupTableViewCellStyleNone = 0;
        public static final int TransactionsGroupTableViewCellStyleAmountCurrencyPercent = 1;
        public static final int TransactionsGroupTableViewCellStyleExpenseIncome = 2;

    }

    /**
     * String value-name constants; no code in this file reads them.
     */
    public static final String TransactionsGroupValueNameAmount      = "AMOUNT";
    public static final String TransactionsGroupValueNameAmountTotal = "AMOUNT_TOTAL";
    public static final String TransactionsGroupValueNameBudgetBalance = "BUDGET_BALANCE";
    public static final String TransactionsGroupValueNameExpenses = "EXPENSES";
    public static final String TransactionsGroupValueNameExpensesTotal = "EXPENSES_TOTAL";
    public static final String TransactionsGroupValueNameIncomes = "INCOMES";
    public static final String TransactionsGroupValueNameAmountPercents = "AMOUNT_PERCENTS";
    public static final String TransactionsGroupValueNameAccountBalance = "ACCOUNT_BALANCE";
    public static final String TransactionsGroupValueNameCurrencyName = "CURRENCY_NAME";

    public static final String TransactionsGroupValueNamePercentSymbol = "%";
    public static final String TransactionsGroupValueNameSlashSymbol   = "/";
    public static final String TransactionsGroupValueTransfersLossesName = "TRANSFERS_LOOSES";

    /**
     * Starts empty. Its elements depend on the subclass: Budget objects, Category objects or
     * ordered Date boundaries, each cast back by that subclass.
     */
    public List<Object> groupByObjects;
    /**
     * The base version returns null, so a subclass must override it to produce groups.
     */
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray)
    {
        return null;
    }

    public TransactionsGrouper()
    {
        this.groupByObjects = new ArrayList<>();
    }

    /**
     * Appends value to the list stored under key and creates that list on first use. For example,
     * two transactions with the same account key end up in one list of two. An existing value that
     * is not a List is replaced by a new list.
     */
    public void addValueToDictionary(HashMap<Object,Object> dict, Object key, Object value)
    {
        List<Object> array = null;
        if (dict.get(key) instanceof List)
        {
            array = (List<Object>) dict.get(key);
        }
        if (array == null)
        {
            array = new ArrayList<>();
            dict.put(key,array);
        }
        array.add(value);
        dict.put(key,array);
    }

    /**
     * Builds one group per map key, with the key's list as the group's transactions. The selector
     * picks how the name is derived. "fullName" calls Category.fullName on the key, and "getName"
     * calls Account.getName. Any other selector leaves the name empty.
     */
    public List<TransactionsGroup> transactionsGroupsFromDictionary(HashMap<Object,Object> dictionary, String groupKeyNameSelector)
    {
        ArrayList<TransactionsGroup> groups = new ArrayList<>();

        Set<Object> keys = dictionary.keySet();

        for (Object key : keys)
        {
            Object value = dictionary.get(key);

            // Assumes every value is a list of transactions, as addValueToDictionary builds it.
            List<Transaction> transactionsArray = (List<Transaction>) value;

            String groupName = "";

            if (groupKeyNameSelector != null)
            {
                Method met1 = null;

                try {
                    if (groupKeyNameSelector.equals("fullName")) {
                         met1 = Category.class.getMethod(groupKeyNameSelector);
                    } else if (groupKeyNameSelector.equals("getName")) {
                         met1 = Account.class.getMethod(groupKeyNameSelector);
                    }

                    if (met1 != null) {
                        groupName = (String) met1.invoke(key);
                    }
                }
                catch (Exception e) {
                    // On a reflection failure the error is logged and the group keeps the empty
                    // name instead of aborting the whole grouping.
                    Log.e("transactionsGroupsFromDictionary","failed to execute selector",e);
                }
            }
            else
            {
                // With no selector the key itself must be a String, such as a GID, or this cast
                // fails.
                groupName = (String) key;
            }

            TransactionsGroup group = TransactionsGroup.groupWithName(groupName, transactionsArray);

            groups.add(group);
        }

        return groups;
    }
}
