/*
 * Converts a parsed QIF file into the importer's accounts, category tree and payee list.
 * loadFromSourceData drives it: QIFFile parses the source, each QIFAccount is turned into an
 * FDIAccount through convertAccount and convertTransaction, and accounts with equal names are
 * folded together by mergeFDIAccount. Colon-separated category names become a tree in
 * convertCategoriesNamesToCategories, which expandCategory flattens depth-first in
 * case-insensitive name order. The results replace the inherited accountsArray (through its
 * setter), categoriesArray, categoriesTypesArray and payeesArray, and isThreadDataLoadSuccessfull
 * records whether the load finished.
 */
package com.obdetra.libmoneywiz.Import.QIF;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFAccount;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFFile;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFTransaction;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFTransactionSplit;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class QIFImporter extends FinanceDataImporter implements Serializable {
    private static final long serialVersionUID = 7570301193880039760L;
    public QIFImporter(String url) {
        super(url);
    }
    
    /**
     * Only the "qif" extension is accepted; Arrays.asList gives a fixed-size list, so callers
     * cannot add to it.
     */
    public static List<String> allowedExtensions() {
        List<String> exts = Arrays.asList("qif");
        return exts;
    }
    
    /**
     * Compiled once and passed to the split helper for the ":" separator between category levels.
     */
    Pattern patternTwoPoints = Pattern.compile(":");
    /**
     * Appends the category, then recurses into its children sorted case-insensitively by name,
     * giving a pre-order walk; e.g. Food with children "snacks" and "Dining" yields Food, Dining,
     * snacks. The child list is sorted in place, and the same list that was passed in is returned.
     */
    public ArrayList<FDICategory> expandCategory(FDICategory category, ArrayList<FDICategory> categories) {
        categories.add(category);
        ArrayList<FDICategory> sortedChilds = category.getChildCategories ();
        Collections.sort(sortedChilds, new Comparator<FDICategory>() {
            @Override
            public int compare(FDICategory s1, FDICategory s2) {
                return s1.getName().compareToIgnoreCase(s2.getName());
            }
        });
        
        
        for (FDICategory  childCategory: sortedChilds) {
            categories = expandCategory(childCategory, categories);
        }
        
        return categories;
    }

    /**
     * Names and types are parallel lists, so the types list needs an entry for every name. Expense
     * and income paths use separate maps, so "Food" as an expense and "Food" as income become two
     * distinct categories. E.g. "Food:Dining" then "Food" (both type 1) create Food and Dining
     * once, with Dining as Food's child.
     */
    public ArrayList<FDICategory> convertCategoriesNamesToCategories(List<String> categoriesFullNames, List<Integer> _categoriesTypesArray) {
        HashMap<String, FDICategory> categoryExpenseNamesDict = new HashMap<String, FDICategory>();
        HashMap<String, FDICategory> categoryIncomeNamesDict = new HashMap<String, FDICategory>();
        ArrayList<FDICategory> categories = new ArrayList<FDICategory>();
        
        if (categoriesFullNames != null) {
            for (int i = 0; i < categoriesFullNames.size(); i++) {
                String categoryFullName = categoriesFullNames.get(i);
                boolean isExpense;
                // type 1 marks an expense category
                if (_categoriesTypesArray.get(i).intValue() == 1) {
                    isExpense = true;
                } else {
                    isExpense = false;
                }
                String[] subNames = StringsHelper.FASTcustomSplitFromString(categoryFullName, ":", patternTwoPoints);
                FDICategory curParent = null;
                String curFullName = null;
                
                for (int indexName=0; indexName<subNames.length; indexName++) {
                    String name = subNames[indexName];
                    
                    // The lookup key is the accumulated path, so "Food:Dining:Lunch" is looked up
                    // as "Food", "Food:Dining", then "Food:Dining:Lunch".
                    if (curFullName == null) {
                        curFullName = name;
                    } else {
                        curFullName = curFullName + ":" + name;
                    }
                    
                    FDICategory category;
                    if (isExpense) {
                        category = categoryExpenseNamesDict.get(curFullName);
                    } else {
                        category = categoryIncomeNamesDict.get(curFullName);
                    }
                    // A category is created only for a path not seen before, so repeated names
                    // never add a duplicate child to the parent.
                    if (category == null) {
                        category = new FDICategory();
                        category.setName(name);
                        category.setFullName(curFullName);
                        category.setParentCategory(curParent);
                        category.setExpense(isExpense);
                        
                        if (curParent != null) {
                            ArrayList<FDICategory> childCats = curParent.getChildCategories();
                            childCats.add(category);
                            curParent.setChildCategories(childCats);
                        }
                        
                        if (isExpense) {
                            categoryExpenseNamesDict.put(curFullName, category);
                        } else {
                            categoryIncomeNamesDict.put(curFullName, category);
                        }
                        categories.add(category);
                    }
                    // Whether found or new, this level becomes the parent of the next segment.
                    curParent = category;
                }
            }
        }
        
        // Roots are the categories with no parent; everything else is reached through them in
        // expandCategory.
        ArrayList<FDICategory> topCategories = new ArrayList<FDICategory>();
        for (FDICategory category: categories) {
            if (category.getParentCategory() == null) {
                topCategories.add(category);
            }
        }
        // The flat list is emptied so expandCategory can refill it in sorted tree order, with each
        // category once.
        categories.removeAll(categories);
        // This is the same list object, so sorting it reorders topCategories in place.
        List<FDICategory> sortedTopCategories = topCategories;
        Collections.sort(sortedTopCategories, new Comparator<FDICategory>() { 
            @Override
            public int compare(FDICategory result1, FDICategory result2) {
                return result1.getName().compareToIgnoreCase (result2.getName());
            }
        });
        for (FDICategory category: sortedTopCategories) {
            categories = expandCategory(category, categories);
        }
        
        return categories;
    }

    @Override
    public boolean loadFromSourceData() {
        // Cleared first so a failed parse leaves it false.
        isThreadDataLoadSuccessfull = false;
        
        QIFFile file = new QIFFile();
        // A null result is taken as a parse failure and handled in the else branch.
        file = file.initWithURL(importSourceURL, 0);
        
        if (file != null) {
            
            // load accounts
            ArrayList<FDIAccount> _accountsArray = new ArrayList<FDIAccount>();
            
            for (QIFAccount qifAccount : file.accounts) {
                FDIAccount account = convertAccount(qifAccount);
                
                // Matches are collected and removed after the loop so the list is not changed
                // while it is being indexed.
                ArrayList<FDIAccount> toBeDeleted = new ArrayList<FDIAccount>();
                
                // accounts with the same name are merged into one
                for (int i=0; i<_accountsArray.size(); i++) {
                    FDIAccount compareAccount = _accountsArray.get(i);
                    
                    // The name comparison is exact and case-sensitive. The merge keeps the earlier
                    // account's name, balance and type, and converts this QIF account's
                    // transactions again into that earlier account.
                    if (account.getName().equals(compareAccount.getName())) {
                        account = mergeFDIAccount(compareAccount, qifAccount);
                        toBeDeleted.add(compareAccount);
                    }
                }
                // The merged account is moved to the end of the list.
                _accountsArray.removeAll(toBeDeleted);
                _accountsArray.add(account);
            }
            setAccountsArray(_accountsArray);
            
            // load transaction categories
            
            categoriesArray.removeAll(categoriesArray);
            
            categoriesArray = convertCategoriesNamesToCategories(file.transactionsCategories, file.transactionsCategoriesTypes);
            // Types are rebuilt from the new tree order (1 expense, 2 income), because the file's
            // types list follows the unsorted name order and would no longer line up with
            // categoriesArray.
            ArrayList<Integer> typesArray = new ArrayList<Integer>(categoriesArray.size());
            for (FDICategory category: categoriesArray) {
                typesArray.add(category.isExpense() ? 1 : 2);
            }
            categoriesTypesArray.removeAll(categoriesTypesArray);
            categoriesTypesArray = typesArray;
            
            payeesArray.removeAll(payeesArray);
            // Payees are taken from the file as they are.
            payeesArray = file.transactionsPayees;
            
            isThreadDataLoadSuccessfull = true;
        } else {
            // On failure the account, category and payee arrays are left untouched.
            return false; // ERROR PARSING FILE
        }
        
        return true;
    }
    
    /**
     * Returns null for a null account. A blank balance becomes 0.0, and any transaction that
     * convertTransaction rejects is logged and dropped, not included.
     */
    public FDIAccount convertAccount(QIFAccount qifAccount) {
        if (qifAccount != null) {
            FDIAccount account = new FDIAccount();
            account.setName(qifAccount.acctName);
            
            if (qifAccount.acctBalance != null && !qifAccount.acctBalance.trim().equals("")) {
                account.setBalance(NumberHelper.parseDouble(qifAccount.acctBalance));
            } else {
                account.setBalance(0.0);
            }
            account.setType(qifAccount.acctType);
            
            ArrayList<FDITransaction> transactionsArray = new ArrayList<FDITransaction>(qifAccount.transactions.size());
            ArrayList<QIFTransaction> qifTrArray = qifAccount.transactions;
            for (QIFTransaction qifTr : qifTrArray) {
                FDITransaction tr = convertTransaction(qifTr);
                
                if (tr != null) {
                    transactionsArray.add(tr);
                } else {
                    Log.e("obdetra", "tr ignnored because it's not good: " + qifTr.memo);
                }
            }
            account.setTransactionsArray(transactionsArray);
            
            return account;
        }
        
        return null;
    }
    
    /**
     * Converts the QIF account's transactions, puts them ahead of the ones fdiAccount already
     * holds, and then changes and returns that same fdiAccount.
     */
    public FDIAccount mergeFDIAccount(FDIAccount fdiAccount, QIFAccount qifAccount) {
        ArrayList<FDITransaction> transactionsArray = new ArrayList<FDITransaction>(qifAccount.transactions.size());
        
        ArrayList<QIFTransaction> qifTrArray = qifAccount.transactions; 
        for (QIFTransaction qifTr : qifTrArray) {
            FDITransaction tr = convertTransaction(qifTr);

            if (tr != null) {
                transactionsArray.add(tr);
            } else {
                Log.e("obdetra", "tr ignnored because it's not good: " + qifTr.memo);
            }
        }
        
        // add the previously converted transactions after the new ones
        transactionsArray.addAll(fdiAccount.getTransactionsArray()); 
        
        fdiAccount.setTransactionsArray(transactionsArray);
        
        return fdiAccount;
    }
    
    /**
     * Returns null for a null transaction or for a split that has no category or amount. memo,
     * payee, total and date are read without null checks, so they must be non-null. The
     * description is chosen in the order memo, category, payee, then the localized
     * unnamed-transaction text.
     */
    public FDITransaction convertTransaction(QIFTransaction qifTransaction) {

        FDITransaction transaction = null;

        if (qifTransaction == null) {
            return null;
        }
        
        // Locale short date format, strict, so a text that only partly matches is rejected and not
        // rolled over.
        DateFormat dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        dateFormatter.setLenient(false);
        
        transaction = new FDITransaction();
        
        if (qifTransaction.memo.length() > 0) {
            transaction.desc = qifTransaction.memo;
        } else if (qifTransaction.category != null && qifTransaction.category.length() > 0) {
            transaction.desc = qifTransaction.category;
        } else if (qifTransaction.payee.length() > 0) { 
            transaction.desc = qifTransaction.payee;
        } else  {
            transaction.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
        }
        
        transaction.setPayeeName(qifTransaction.payee);
        
        transaction.amountStr = qifTransaction.total;
        // A leading "+" is dropped from the text amount, e.g. "+12.50" becomes "12.50"; the
        // numeric amount is parsed from the original total.
        if (transaction.amountStr.length() > 0 && transaction.amountStr.substring(0, 1).equals("+")) {
            transaction.amountStr = qifTransaction.total.substring(1);
        }
        
        if (!qifTransaction.total.trim().equals ("")) {
            transaction.amount = NumberHelper.parseDouble(qifTransaction.total);
        } else {
            transaction.amount = 0.0;
        }
        
        // Splits fill three parallel lists: category names, amount strings and memos; null splits
        // are skipped.
        if (qifTransaction.splits.size() > 0) {
            ArrayList<String> catNames = new ArrayList<String>();
            ArrayList<Object> catMoney = new ArrayList<Object>();
            ArrayList<String> catMemo = new ArrayList<String>();
            
            for(QIFTransactionSplit split: qifTransaction.splits) {
                if (split != null) {
                    if (split.category == null) {
                        return null;
                    }
                    catNames.add(split.category);
                    if (split.memo != null && split.memo.length() > 0) {
                        catMemo.add(split.memo);
                    } else {
                        // The null placeholder keeps the memo list index-aligned with the names
                        // and amounts.
                        catMemo.add(null);
                    }
                    String amount = split.amount;
                    if (split.amount != null && split.amount.length() > 0 && split.amount.substring(0, 1).equals("+")) {
                        amount = split.amount.substring(1);
                    }
                    if(amount != null) {
                        catMoney.add(amount);
                    } else {
                        return null;
                    }

                }
            }
            transaction.categoriesNames = catNames;
            transaction.categoriesMoney = catMoney;
            transaction.categoriesMemo = catMemo;
        } else if (qifTransaction.category != null && qifTransaction.category.length() > 0) {
            transaction.categoriesNames = new ArrayList<String>();
            transaction.categoriesNames.add(qifTransaction.category);
            transaction.categoriesMoney = new ArrayList<Object>();
            transaction.categoriesMoney.add(transaction.amountStr);
        }
        
        transaction.dateStr = qifTransaction.date;
        transaction.date = null;
        // Parsing falls back step by step: locale short format, then locale medium format, then a
        // fixed dd/MM/yyyy pattern; parse exceptions are swallowed so each next attempt runs.
        try {
            transaction.date = dateFormatter.parse(qifTransaction.date);
        } catch (Exception e) {}

        if (transaction.date == null) { // try once again, but with another date format
            dateFormatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormatter.setLenient(false);
            try {
                transaction.date = dateFormatter.parse(qifTransaction.date);
            } catch (Exception e) {}
        }

        if (transaction.date == null) { // if parser doesn't recognize it properly - do it the old way
            transaction.date = DateHelper.dateFromString(qifTransaction.date, "dd/MM/yyyy");
        }
        
        // Transfer account name is copied unchanged for later matching against account names.
        transaction.transferAccountName= qifTransaction.transferAccountName; 
        
        if (qifTransaction.checkbookNumber != null && qifTransaction.checkbookNumber.length() > 0) {
            transaction.setCheckbookNumber(qifTransaction.checkbookNumber);
        }
        return transaction;
    }

}
