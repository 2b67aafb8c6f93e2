/*
 * Provides one facade over the shared DatabaseLayer for reading and writing money-tracking
 * records: accounts, transactions, budgets, categories, payees, scheduled transaction handlers,
 * images, reports and sync commands. Most read methods forward their argument straight to
 * DatabaseLayer.getSharedLayer() and return the result unchanged. The create and update methods
 * build an entity, set its defaults and insert or update it, then create dependent rows such as
 * category assignments, account-budget links and images. Parents are inserted before their
 * children so the children can record the parent's id, and updates remove old dependents before
 * creating new ones. The only state held is a static cache of the common settings, and
 * fetchLatestSyncObjectsForUser gathers a user's records into one list ordered by creation time.
 */
package com.obdetra.libmoneywiz.Core;

import android.graphics.Bitmap;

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
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Has no instance fields, so separate instances read and write the same data and share the same
 * static settings cache; every call reaches storage through the DatabaseLayer singleton.
 */
public class DataAccessor {
	
    /**
     * Static cache for the common settings row, shared by all instances. It is assigned only in
     * getCommonSettings and no method here resets it, so after the first call the settings are not
     * read from the database again.
     */
    private static CommonSettings sCommonSettings = null;
    
    /**
     * Loads the common settings lazily, once. The first call caches the first row the database
     * yields. When there is none (a null or empty list), it creates a row, inserts it and caches
     * the inserted object. Example: an empty table on the first call causes one insert, and a
     * second call returns the cached object without touching the database.
     */
    public CommonSettings getCommonSettings() {
        if (sCommonSettings != null) return sCommonSettings;
    	List<CommonSettings> sett = DatabaseLayer.getSharedLayer().getCommonSettings();        
        if (sett != null && sett.size() > 0) {
            sCommonSettings = sett.get(0);
        } else {
            sCommonSettings = new CommonSettings();
            // A freshly created settings row is tied to user id 1.
            sCommonSettings.setUserId(1L);
            sCommonSettings = DatabaseLayer.getSharedLayer().insertCommonSettings(sCommonSettings);
        }
        return sCommonSettings;
    }
    
    
    /**
     * These read methods pass their argument straight to the matching DatabaseLayer query and
     * return its result as is.
     */
    public List<Account> getAccounts(User user) {       
        return DatabaseLayer.getSharedLayer().getAccountsByUser(user);
    }
    
    public Account getAccountById(Long id) {
        return DatabaseLayer.getSharedLayer().getAccountById(id);
    }

    /**
     * Returns the links that say which accounts a budget watches; budgetsLinksMonitorydBy returns
     * the same link type looked up from the account side.
     */
    public List<AccountBudgetLink> getAccountsLinksToMonitor(Budget b) {
        return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByBudget(b);
    }
    
    public boolean isAccountMonitoredByBudget(Budget budget, Long accountID) {
    	
    	return DatabaseLayer.getSharedLayer().isAccountMonitoredByBudget(budget, accountID);
    	
    }
    
    public List<Transaction> getBudgetTransactions(Budget budget) {
    	
    	return DatabaseLayer.getSharedLayer().getBudgetTransactions(budget);
    	
    }
    
    public int getNumberOfTransactionsForBudget(Budget b) {        
        return DatabaseLayer.getSharedLayer().getNumberOfTransactionsForBudget(b);
    }
    
    
    public List<TransactionBudgetLink> getTransactionsLinksForBudget(Budget b) {        
        return DatabaseLayer.getSharedLayer().getTransactionBudgetLinkByBudget(b);
    }
    
    public List<TransactionBudgetLink> getPastPeriodsTransactionsLinksForBudget(Budget b) {        
        return DatabaseLayer.getSharedLayer().getPastPeriodsTransactionsLinksByBudget(b);
    }
    
    /**
     * Runs the same query as categoriesAssigmentsToMonitor(Budget), so both return the assignments
     * attached to the budget.
     */
    public List<CategoryAssigment> getCategoriesAssigmentsToMonitor(Budget b) {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(b);
    }

    public List<SyncCommand> getSyncCommands(User usr) {
    	return DatabaseLayer.getSharedLayer().getSyncCommandByUser(usr);       
    }
    
    public int getTransactionsHistoryCountForAccount(Account acc) {
    	return DatabaseLayer.getSharedLayer().getTransactionsCountForAccount(acc);
    }
    
    public List<Transaction> getTransactionsHistoryForAccount(Account acc) {
    	return DatabaseLayer.getSharedLayer().getTransactionsForAccount(acc);
    }
    
    public double getTransactionsPendingSumForAccount(Account acc) {
    	return DatabaseLayer.getSharedLayer().getTransactionsPendingSumForAccount(acc);
    }
    
    public List<Image> getImagesForTransaction(Transaction t) {
    	return DatabaseLayer.getSharedLayer().getImagesForTransaction(t);
    }
    
    public int getNumberOfImagesForTransaction(Transaction t) {
    	return DatabaseLayer.getSharedLayer().getNumberOfImagesForTransaction(t);
    }
    
    public List<Budget> getBudgets(User user) {        
        return DatabaseLayer.getSharedLayer().getBudgetsForUser(user);
    }
    
    public List<CustomReport> getReports(User user) {       
        return DatabaseLayer.getSharedLayer().getReportsForUser(user);
    }
    
    public int getBudgetsCount(User user) {
        return DatabaseLayer.getSharedLayer().getBudgetsCountForUser(user);
    }

    public Budget getBudgetById(Long id) {
        return DatabaseLayer.getSharedLayer().getBudgetById(id);
    }
    
    public void deleteAccountBudgetLink(AccountBudgetLink abl)
    {
    	deleteManagedObject(abl);        
    }
    
    public void deleteWithdrawRefundTransactionLink(WithdrawRefundTransactionLink refundTransactionLink)
    {
    	deleteManagedObject(refundTransactionLink);
    }
    
    /**
     * Clears related links first, using one query for refunds and a second variant for
     * withdrawals, and only then deletes the transaction itself. Any other type is deleted
     * directly. The type string must be non-null because equals is called on it, and the method
     * returns true whenever it finishes without throwing.
     */
    public boolean deleteTransaction(Transaction transaction) {
        if (transaction.getTransactionType().equals("RefundTransaction")) {
        	Transaction refundTransaction = transaction;
        	DatabaseLayer.getSharedLayer().deleteWithdrawTransactionsFromRefundTransaction(refundTransaction);
        } 
        else if (transaction.getTransactionType().equals("WithdrawTransaction")) {
        	Transaction refundTransaction = transaction;
        	DatabaseLayer.getSharedLayer().deleteWithdrawTransactionsFromRefundTransactionType2(refundTransaction);
        }
        deleteManagedObject(transaction);
        return true;
    }
    
    /**
     * Deletes each link one at a time through deleteManagedObject. The list must be non-null; an
     * empty list deletes nothing.
     */
    public void deleteTransactionBudgetLinkInSet (List<TransactionBudgetLink> lst)
    {
    	for (TransactionBudgetLink link : lst) {
            deleteManagedObject(link);
        }
    }

    public List<CategoryAssigment> getCategoryAssigmentsForHistoryItem(StringHistoryItem shi) {        
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItem(shi);
    }
    
    public int getCategoryAssigmentsForHistoryItemCount(StringHistoryItem shi) {      
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItemCount(shi);
    }
	
	public Category getCategoryWithGID(String gid) {
        return DatabaseLayer.getSharedLayer().getCategoryWithGID(gid);
    }
	
	public List<CategoryAssigment> getCategoryAssigments(Category cat) {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForCategory(cat);
    }
	
    public List<CategoryAssigment> categoriesAssigmentsToMonitor(ScheduledTransactionHandler s) {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForScheduledTransactionHandler(s);
    }
    
    public List<CategoryAssigment> categoriesAssigmentsToMonitor(Budget b) {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(b);
    }
    
    public List<CategoryAssigment> categoriesAssigmentsToMonitor(Long transactionID) {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(transactionID);
    }
    
    public List<Category> getCategories(User user) {
        return DatabaseLayer.getSharedLayer().getCategoriesForUser(user);
    }
    
    
    /**
     * Fetches root categories, including deleted ones only when asked, and returns them in display
     * order via Category.sortCategoriesByDisplayOrder rather than in query order.
     */
    public List<Category> getTopCategoriesWithDeletedCategories (boolean withDeleted) {
    	List<Category> topCategories = DatabaseLayer.getSharedLayer().getTopCategoriesWithDeletedCategories(withDeleted);
        List<Category> sortedTopCategories = Category.sortCategoriesByDisplayOrder(topCategories);
        return sortedTopCategories;
    }

    public List<Payee> getPayees(User user) {
        return DatabaseLayer.getSharedLayer().getPayees(user);
    }
    
    
    public Payee getPayeeWithName(User user, String payeeName) {
        return DatabaseLayer.getSharedLayer().getPayeeWithName(user, payeeName);
    }
    
    public Payee getPayeeWithNameCaseSensitive(User user, String payeeName) {
        return DatabaseLayer.getSharedLayer().getPayeeWithNameCaseSensitive(user, payeeName);
    }
    
    public Payee getPayeeById(long id) {
        return DatabaseLayer.getSharedLayer().getPayeeById(id);
    }
    
    public List<AccountBudgetLink> budgetsLinksMonitorydBy(Account acc) {
        return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByAccount(acc);
    }
    
    /**
     * Removes all of the transaction's category assignments in one database call, instead of
     * deleting them one at a time as deleteCategoriesAssigments does.
     */
    public void removeAllCategoriesFromTransaction(Transaction transaction) {
    	DatabaseLayer.getSharedLayer().deleteAllCategoriesFromTransaction(transaction);
    }
    
    /**
     * Makes the transaction's stored images follow the given bitmaps; a null list leaves the
     * images untouched. The two ArrayHelper calls split the difference into Image records to drop
     * and bitmaps to add. Each dropped record is detached from the transaction before it is
     * deleted, and each new bitmap is persisted through createImage and then attached.
     */
    public void setImagesObjects(List<Bitmap> imagesArray, Transaction transaction) {
        if (imagesArray != null) {
            List<Image> currentImagesObjects = transaction.images();
            
            List<Image> removedImageObjects = ArrayHelper.subtractImage1Array(imagesArray, currentImagesObjects);
            List<Bitmap> addedImageObjects = ArrayHelper.subtractImage2Array(currentImagesObjects, imagesArray);
            
            for (Image image : removedImageObjects) {
                transaction.removeImagesObject(image);
                deleteManagedObject(image);
            }
            
            for (Bitmap image : addedImageObjects) {
                Image mwImage = createImage(image);
                transaction.addImagesObject(mwImage);
            }
        }
    }	
    
    public List<ScheduledTransactionHandler> scheduledTransactionsForAccount(Account acc) {
    	return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(acc);
    }
    
    public AppSettings getAppSettings(User user) {
        return DatabaseLayer.getSharedLayer().getAppSettings(user);
    }
    
    /**
     * Looks an account up by its sync GID rather than by its database id.
     */
    public Account fetchAccountSyncObjectWithGID(String GID) {
        return DatabaseLayer.getSharedLayer().getAccountByGID(GID);
    }
    
	/**
	 * Searches for a matching transfer only when the two accounts have different currency names;
	 * for equal names it returns null without querying. yesNo picks the query: true runs the first
	 * variant with (to, from), false runs the second with the accounts swapped to (from, to). Only
	 * the first row is returned, or null when none match. The destination account needs a non-null
	 * currency name, since equals is called on it.
	 */
	public Transaction fetchTransferTransactionFromAccount (Account trToAccount, Account trFromAccount, Date date1, boolean yesNo) {
		
		Transaction transaction = null;
		
		if (!trToAccount.getCurrencyName().equals(trFromAccount.getCurrencyName())) {
			if (yesNo) {
		        List<Transaction> array = DatabaseLayer.getSharedLayer().fetchTransferTransactionFromAccountType1 (trToAccount, trFromAccount, date1);
		        if (array.size() != 0) {
		        	transaction = array.get(0);
		        }		    
			}
			else {
				 List<Transaction> array = DatabaseLayer.getSharedLayer().fetchTransferTransactionFromAccountType2 (trFromAccount, trToAccount, date1);
				 if (array.size() != 0) {
		        	transaction = array.get(0);
				 }
			}
		}
	    return transaction;
			
	}
	
	public boolean fetchAccountsHaveTransactions(Account account) {
		
        boolean result = false;
		
		result = DatabaseLayer.getSharedLayer().fetchAccountsHaveTransactions(account);
		
		return result;
		
	}
	
    /**
     * Returns null rather than an empty list when no users exist, so callers must check for null
     * before iterating.
     */
    public List<User> getAllUsers() {
        List<User> users = DatabaseLayer.getSharedLayer().getAllUsers();
        if (users.size() <= 0) users = null;
        return users;
    }
    
    /**
     * Commits pending changes through the database layer; the result is always true.
     */
    public boolean saveData() {
        DatabaseLayer.getSharedLayer().saveData();
        return true;
    }
    
    /**
     * Inserts the user before its AppSettings so the settings row can point at the stored user. A
     * new user starts with sync off and with empty sync credentials and protection password. Its
     * settings list six display currencies and sort scheduled history by the first waiting execute
     * date.
     */
    public User createUser() {
        User user = new User();
       
        user.setSyncEnabled(false);
        user.setSyncLogin("");
        user.setSyncPassword("");
        user.setProtectionPassword("");
        user = DatabaseLayer.getSharedLayer().insertUser(user);
       
        AppSettings appSettings = new AppSettings();
        appSettings.setCurrenciesToDisplay("USD,EUR,GBP,AUD,CAD,JPY");
        appSettings.setScheduledTransactionsHistorySortAttr("firstWaitingExecuteDate");
        appSettings.setUser(user);
        DatabaseLayer.getSharedLayer().insertAppSettings(appSettings);
       
        return user;
    }
    
    /**
     * Builds on createUser, then turns sync on and stores the credentials on the returned object.
     * This method makes no updateEntity or saveData call after those setters.
     */
    public User createUserWithSyncLogin(String login, String password)
    {
    	User user = createUser();
    	
    	user.setSyncEnabled(true);
    	user.setSyncLogin(login);
    	user.setSyncPassword(password);

    	return user;
    }
    
    /**
     * A null parent leaves the parent unset, so the category is created at the top level; the
     * inserted category is returned.
     */
    public Category createCategoryWithName(String name, String imageName, Category parentCategory, int displayOrder, int type) {
    	
        Category category = new Category();
        category.setName(name);
        category.setImageFileName(imageName);
        category.setDisplayOrder(displayOrder);
        category.setType(type);

        if (parentCategory != null) {
            category.setParentCategory(parentCategory);
        }
        
        return DatabaseLayer.getSharedLayer().insertCategory(category);
    }
    
    public Payee createPayeeWithName(String name) {
        Payee p = new Payee();
        p.setName(name);
        return DatabaseLayer.getSharedLayer().insertPayee(p);
    }
    
    /**
     * Stores only the ids of the budget and the transaction, so both must already be inserted;
     * expenses is stored as categoriesExpenses.
     */
    public TransactionBudgetLink createTransactionBudgetLink(Budget budget, Transaction transaction, double expenses, double exchangeRate)
    {
    	TransactionBudgetLink link = new TransactionBudgetLink();
    	link.setBudgetId(budget.getId());
    	link.setTransactionId(transaction.getId());
    	link.setExchangeRate(exchangeRate);
    	link.setCategoriesExpenses(expenses);
    	return DatabaseLayer.getSharedLayer().insertTransactionBudgetLink(link);
    }
    
    /**
     * Same as createTransactionBudgetLink, except that the budget id goes into pastPeriodsBudgetId
     * instead of budgetId.
     */
    public TransactionBudgetLink createTransactionBudgetPastLink(Budget budget, Transaction transaction, double expenses, double exchangeRate)
    {
    	TransactionBudgetLink link = new TransactionBudgetLink();
    	link.setPastPeriodsBudgetId(budget.getId());
    	link.setTransactionId(transaction.getId());
    	link.setExchangeRate(exchangeRate);
    	link.setCategoriesExpenses(expenses);
    	return DatabaseLayer.getSharedLayer().insertTransactionBudgetLink(link);
    }
    
    public AccountBudgetLink createAccountBudgetLinkWithAccount(Account account, Budget b)
    {
    	 AccountBudgetLink acc = new AccountBudgetLink();
    	 acc.setAccount(account);
    	 acc.setBudget(b);
    	 return DatabaseLayer.getSharedLayer().insertAccountBudgetLink(acc);
       
    }
    
    /**
     * Stores the command id, object type, GID and XML payload exactly as passed and returns the
     * inserted command.
     */
    public SyncCommand createSyncCommand(int syncCommandId, int syncObjectType, String GID, String dataXML) {
    	
    	SyncCommand syncCommand = new SyncCommand();
    	
    	syncCommand.setCommandId(syncCommandId);
    	syncCommand.setObjectType(syncObjectType);
    	syncCommand.setObjectGID(GID);
    	syncCommand.setObjectXMLData(dataXML);
    	
    	return DatabaseLayer.getSharedLayer().insertSyncCommand(syncCommand);
    }	
	 
	 /**
	  * The account creators in this class differ only in the accountType string they store; each
	  * returns the object the database layer yields from insert.
	  */
	 public Account createBankChequeAccountForUser(User user, String name) {
	 	Account acc = new Account ();
	 	acc.setName(name);
	 	acc.setUser(user);
	 	acc.setAccountType("BankChequeAccount");
	 
	 	return DatabaseLayer.getSharedLayer().insertAccount(acc);
	 }
	
	 /**
	  * Inserts the budget first so it has an id, then links each monitored account and creates one
	  * category assignment per category, numbered from 0 in list order. The balance is stored as
	  * both the current and the opening balance, and the last period check date starts at the
	  * start date. Both lists must be non-null because they are sized and iterated; empty lists
	  * add no links or assignments.
	  */
	 public Budget createRepeatableBudgetForUser(User user, String name, String notes, String desc, Double balance, String currencyName, List<Account> accountsToMonitor, List<Category> categoriesToMonitor, Date startDate, int duration, int durationUnits, int displayOrder)
	 {
		 Budget budget = new Budget();
		 budget.setUser(user);
		 budget.setIsRepeatable(true);
		 budget.setName(name);
		 budget.setNotes(notes);
		 budget.setBalance(balance);
		 budget.setOpeningBalance(balance);
		 budget.setCurrencyName(currencyName);
		 budget.setStartDate(startDate);
		 budget.setDuration(duration);
		 budget.setDurationUnits(durationUnits);
		 budget.setLastPeriodCheckDate(startDate);
		 budget.setDisplayOrder(displayOrder);
		 
		 budget = DatabaseLayer.getSharedLayer().insertBudget(budget);
		 
		 if (accountsToMonitor.size() > 0)
	     {
	         for (Account account : accountsToMonitor)
	         {
	             createAccountBudgetLinkWithAccount(account, budget);
	         }
	     }
		 
		 ArrayList<CategoryAssigment> categoriesAssigmentsSet = new java.util.ArrayList<CategoryAssigment>();
	     int i = 0;
	     // The two-argument overload inserts each assignment without a budget; the budget is then
	     // set and written again with updateEntity. Example: categories [Food, Rent] give
	     // assignments numbered 0 and 1.
	     for (Category category : categoriesToMonitor)
	     {
	            CategoryAssigment categoryAssigment = createCategoryAssigmentForCategory(category, i);
	            categoryAssigment.setBudget(budget);
	            updateEntity(categoryAssigment);                    
	            categoriesAssigmentsSet.add(categoryAssigment);
	            i++;
	     }
		 
		 return budget;
	 }
	 
	 /**
	  * Non-repeating counterpart of createRepeatableBudgetForUser. It stores an end date instead
	  * of a duration and units, and takes the balance as any Number, converted with doubleValue.
	  */
	 public Budget createBudgetForUser(User user, String name, String notes, String desc, Number balance, String currencyName, List<Account> accountsToMonitor, List<Category> categoriesToMonitor, Date startDate, Date endDate, int displayOrder)
	 {
		 Budget budget = new Budget();
		 budget.setUser(user);
		 budget.setIsRepeatable(false);
		 budget.setName(name);
		 budget.setNotes(notes);
		 budget.setBalance(balance.doubleValue());
		 budget.setOpeningBalance(balance.doubleValue()); 
		 budget.setCurrencyName(currencyName);
		 budget.setStartDate(startDate);
		 budget.setEndDate(endDate);
		 budget.setLastPeriodCheckDate(startDate);
		 budget.setDisplayOrder(displayOrder);
		 
		 budget = DatabaseLayer.getSharedLayer().insertBudget(budget);
		 
		 if (accountsToMonitor.size() > 0)
	     {
	         for (Account account : accountsToMonitor)
	         {
	             createAccountBudgetLinkWithAccount(account, budget);
	         }
	     }
		 
		 ArrayList<CategoryAssigment> categoriesAssigmentsSet = new java.util.ArrayList<CategoryAssigment>();
	     int i = 0;
	     for (Category category : categoriesToMonitor)
	     {
	            CategoryAssigment categoryAssigment = createCategoryAssigmentForCategory(category, i);
	            categoryAssigment.setBudget(budget);
	            updateEntity(categoryAssigment);                    
	            categoriesAssigmentsSet.add(categoryAssigment);
	            i++;
	     }
		 
		 return budget;
	 }
	 
	 /**
	  * Rewrites every editable field of an existing budget and marks it non-repeatable, whatever
	  * it was before; the last period check date is left as it was. After the budget is updated,
	  * its account links are replaced with links to exactly the accounts given.
	  */
	 public Budget updateBudget(Budget budget, String name, String notes, String desc, Number balance, String currencyName, List<Account> accountsToMonitor, List<Category> categoriesToMonitor, Date startDate, Date endDate, int displayOrder)
	 {
		 budget.setIsRepeatable(false);
		 budget.setName(name);
		 budget.setNotes(notes);
		 budget.setBalance(balance.doubleValue());
		 budget.setOpeningBalance(balance.doubleValue()); 
		 budget.setCurrencyName(currencyName);
		 budget.setStartDate(startDate);
		 budget.setEndDate(endDate);
		 budget.setDisplayOrder(displayOrder);
		 
		 updateEntity(budget);
		 
		 // Each old link is deleted from storage first; only then is the same list removed from
		 // the budget's in-memory collection.
		 for (AccountBudgetLink abl : budget.accountsLinksToMonitor()) {
	            deleteAccountBudgetLink(abl);
	     }
		 budget.removeAccountsLinksToMonitor(budget.accountsLinksToMonitor());
		 if (accountsToMonitor.size() > 0)
	     {
	         for (Account account : accountsToMonitor)
	         {
	             createAccountBudgetLinkWithAccount(account, budget);
	         }
	     }
		 
		 // Existing category assignments are removed from the budget's collection, then fresh ones
		 // numbered from 0 are created and attached, as in the create methods.
		 budget.removeCategoriesAssigmentsToMonitor(budget.categoriesAssigmentsToMonitor());
		 ArrayList<CategoryAssigment> categoriesAssigmentsSet = new java.util.ArrayList<CategoryAssigment>();
	     int i = 0;
	     for (Category category : categoriesToMonitor)
	     {
	         CategoryAssigment categoryAssigment = createCategoryAssigmentForCategory(category, i);
	         categoryAssigment.setBudget(budget);
	         updateEntity(categoryAssigment);                    
	         categoriesAssigmentsSet.add(categoryAssigment);
	         i++;
	     }
		 
		 return budget;
	 }
	 
	 /**
	  * Follows the same replacement order as updateBudget, but marks the budget repeatable and
	  * stores a duration and units instead of an end date.
	  */
	 public Budget updateRepeatableBudget(Budget budget, String name, String notes, String desc, Double balance, String currencyName, List<Account> accountsToMonitor, List<Category> categoriesToMonitor, Date startDate, int duration, int durationUnits, int displayOrder)
	 {
		 budget.setIsRepeatable(true);
		 budget.setName(name);
		 budget.setNotes(notes);
		 budget.setBalance(balance);
		 budget.setOpeningBalance(balance);
		 budget.setCurrencyName(currencyName);
		 budget.setStartDate(startDate);
		 budget.setDuration(duration);
		 budget.setDurationUnits(durationUnits);
		 budget.setDisplayOrder(displayOrder);
		 
		 updateEntity(budget);
		 
		 for (AccountBudgetLink abl : budget.accountsLinksToMonitor()) {
			 	deleteAccountBudgetLink(abl);
	     }
		 budget.removeAccountsLinksToMonitor(budget.accountsLinksToMonitor());
		 
		 if (accountsToMonitor.size() > 0)
	     {
	         for (Account account : accountsToMonitor)
	         {
	             createAccountBudgetLinkWithAccount(account, budget);
	         }
	     }
		 
		 budget.removeCategoriesAssigmentsToMonitor(budget.categoriesAssigmentsToMonitor());
		 ArrayList<CategoryAssigment> categoriesAssigmentsSet = new java.util.ArrayList<CategoryAssigment>();
	     int i = 0;
	     for (Category category : categoriesToMonitor)
	     {
	            CategoryAssigment categoryAssigment = createCategoryAssigmentForCategory(category, i);
	            categoryAssigment.setBudget(budget);
	            updateEntity(categoryAssigment);                    
	            categoriesAssigmentsSet.add(categoryAssigment);
	            i++;
	     }
		 
		 return budget;
	 }
	
	 public Account createCashAccountForUser(User user, String name) {
	 	Account acc = new Account ();
	 	acc.setName(name);
	 	acc.setUser(user);
	 	acc.setAccountType("CashAccount");
	 
		return DatabaseLayer.getSharedLayer().insertAccount(acc);
	 }
		
	 /**
	  * Stamps the creation time now and stores fixed defaults before the insert;
	  * NumberHelper.intNumber wraps each int for the report setters.
	  */
	 public CustomReport createCustomReport() {
	 	CustomReport report = new CustomReport();
	 	report.setCreationDate(new Date());
	 	report.setReportSaved(false);
	 	
	 	report.setChartType(NumberHelper.intNumber(0));
	 	report.setMainDataType(NumberHelper.intNumber(0));
	 	report.setPredefinedDatesPeriod(NumberHelper.intNumber(12));
	 	report.setPredefinedReportType(NumberHelper.intNumber(0));
	 	
	 	return DatabaseLayer.getSharedLayer().insertCustomReport(report);
	 }
	 
	 
	 /**
	  * Unlike the other creators, this one takes ready-made CategoryAssigment objects and adds
	  * them to the transaction before it is inserted; a null list adds none. Only the sender's id
	  * is stored. The inserted transaction, with status 1, is then added to the receiving
	  * account's history.
	  */
	 public Transaction createTransferDepositTransactionForAccount(Account account, Account senderAccount, String desc, String notes, Double amount, Double fee, Date date, List<CategoryAssigment> categoriesArray, List<Bitmap> imagesArray) {
		 	
		 Transaction transaction = new Transaction();
		 transaction.setTransactionType("TransferDepositTransaction");
		 transaction.setSenderAccountId(senderAccount.getId());
		 
		 transaction.setDesc(desc);
		 transaction.setNotes(notes);
		 transaction.setAmount(amount);
		 transaction.setFee(fee);
		 transaction.setDate(date);
		 transaction.setStatus(1);
		
		 if (categoriesArray != null) {
			transaction.addCategoriesAssigments(categoriesArray);
		 }
		
		transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
		account.addTransactionsHistoryObject(transaction);
		 
		return transaction;
	 }
	 
	 /**
	  * Categories become numbered assignments with no amount and are attached before the insert,
	  * through the overload that only adds them to the transaction object. A null recipient stores
	  * a null recipient id, and the exchange rate is kept as given.
	  */
	 public Transaction createTransferWithdrawTransactionForAccount(Account account, Account recipientAccount, String desc, String notes, Double amount, Double exchangeRate, Double fee, Date date, List<Category> categoriesArray, List<Bitmap> imagesArray) {
		 	
		 Transaction transaction = new Transaction();
		
		 transaction.setTransactionType("TransferWithdrawTransaction");
		 transaction.setRecipientAccountId(recipientAccount != null ? recipientAccount.getId() : null);
		 
		 transaction.setDesc(desc);
		 transaction.setNotes(notes);
		 transaction.setAmount(amount);
		 transaction.setExchangeRate(exchangeRate);
		 transaction.setFee(fee);
		 transaction.setDate(date);
		 transaction.setStatus(1);
		
		 addCategories(categoriesArray, transaction);
		 
		 transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
		 account.addTransactionsHistoryObject(transaction);
		 
		 return transaction;
	 }
	 
	 /**
	  * Inserts the handler before adding its categories, because each assignment stores the
	  * handler's id, which exists only after the insert. The creation date is now, the first
	  * execute date equals executeDate and the waiting count starts at 0. This credit variant
	  * turns a null desc or a null notes into an empty string.
	  */
	 public ScheduledTransactionHandler createScheduledCreditTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, List<Double> categoriesMoney, double amount, double fee, String currencyName) {

		 ScheduledTransactionHandler transactionHandler = new ScheduledTransactionHandler();
		 transactionHandler.setTransactionHandlerType("ScheduledCreditTransactionHandler");
		 transactionHandler.setIsRepeatable(isRepeatable);
		 
		 transactionHandler.setCreationDate(new Date());
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setWaitingExecutesCount(0);
		 
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		
		 transactionHandler.setDesc(desc == null ? "" : desc);
		 transactionHandler.setNotes(notes == null ? "" : notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setCurrencyName(currencyName);
		 
		 transactionHandler.setFirstExecuteDate(executeDate);		  
			
		 transactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(transactionHandler);
		 
		 // categoriesArray and categoriesMoney are paired by index; the paired addCategories
		 // overload sets the rules for null lists and mismatched sizes.
		 addCategories(categoriesArray, categoriesMoney, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 /**
	  * Deposit variant: it uses the same insert-then-categories order as the credit handler and
	  * adds an autoPay flag. It sets no currency name, and only a null notes becomes an empty
	  * string.
	  */
	 public ScheduledTransactionHandler createScheduledDepositTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, List<Double> categoriesMoney, double amount, double fee, boolean autoPay ) {
		 	
		 ScheduledTransactionHandler transactionHandler = new ScheduledTransactionHandler();
		 transactionHandler.setTransactionHandlerType("ScheduledDepositTransactionHandler");
		 transactionHandler.setIsRepeatable(isRepeatable);
		 
		 transactionHandler.setCreationDate(new Date());
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setWaitingExecutesCount(0);
		 
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes == null ? "" : notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setAutoPay(autoPay);
		 
		 transactionHandler.setFirstExecuteDate(executeDate);		 
	 	
		 transactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(transactionHandler);
		 
		 addCategories(categoriesArray, categoriesMoney, transactionHandler);
			
		return transactionHandler;
	 }
	 
	 /**
	  * Transfer variant: it keeps the recipient account id, or null when there is no recipient. It
	  * takes categories without amounts, so each assignment gets 0.0 through the one-list
	  * addCategories overload.
	  */
	 public ScheduledTransactionHandler createScheduledTransferTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, Account recipientAccount, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, double amount, String currencyName, double fee, boolean autoPay) {
		 	
		 ScheduledTransactionHandler transactionHandler = new ScheduledTransactionHandler();		
		 transactionHandler.setTransactionHandlerType("ScheduledTransferTransactionHandler");
		 transactionHandler.setIsRepeatable(isRepeatable);
		 
		 transactionHandler.setRecipientAccountId(recipientAccount != null ? recipientAccount.getId() : null);
		 
		 transactionHandler.setCreationDate(new Date());
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setWaitingExecutesCount(0);
		 
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes == null ? "" : notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setAutoPay(autoPay);
		 transactionHandler.setCurrencyName(currencyName);
		 
		 transactionHandler.setFirstExecuteDate(executeDate);		  
		
		 transactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(transactionHandler);
		 
		 addCategories(categoriesArray, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 
	 
	 /**
	  * Withdraw variant: it follows the same steps as the credit handler plus an autoPay flag;
	  * only a null notes becomes an empty string.
	  */
	 public ScheduledTransactionHandler createScheduledWithdrawTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, List<Double> categoriesMoney, double amount, double fee, String currencyName, boolean autoPay) {
		 	
		 ScheduledTransactionHandler transactionHandler = new ScheduledTransactionHandler();
		 transactionHandler.setTransactionHandlerType("ScheduledWithdrawTransactionHandler");
		 transactionHandler.setIsRepeatable(isRepeatable);
		 
		 transactionHandler.setCreationDate(new Date());
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setWaitingExecutesCount(0);
		 
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes == null ? "" : notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setCurrencyName(currencyName);
		 transactionHandler.setAutoPay(autoPay);
		 
		 transactionHandler.setFirstExecuteDate(executeDate);		  
		 
		 transactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(transactionHandler);
		 
		 addCategories(categoriesArray, categoriesMoney, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 
	 /**
	  * Applies new values to an existing handler. Both the given account and the handler must
	  * carry non-null ids, because both are unboxed for the comparison; the account id is written
	  * only when it differs. Old category assignments are deleted before the handler is updated,
	  * then new ones are created from the paired lists, numbered from 0. notes is stored as
	  * passed, so a null stays null here, unlike in the create methods.
	  */
	 public ScheduledTransactionHandler updateScheduledWithdrawTransactionHandler(ScheduledTransactionHandler transactionHandler, Account account, boolean isRepeatable, Date executeDate, Date firstExecuteDate, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, List<Double> categoriesMoney, double amount, double fee, String currencyName, boolean autoPay) {
		 	
		 if (account.getId().longValue() != transactionHandler.getAccountId().longValue()) {
			 transactionHandler.setAccountId(account.getId());
		 }
		 
		 transactionHandler.setIsRepeatable(isRepeatable);
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		 transactionHandler.setFirstExecuteDate(firstExecuteDate);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setCurrencyName(currencyName);
		 transactionHandler.setAutoPay(autoPay);
		
		 List<CategoryAssigment> catAssArray = transactionHandler.categoriesAssigments();
	     deleteCategoriesAssigments(catAssArray);
		 
		 updateEntity(transactionHandler);
		 
		 addCategories(categoriesArray, categoriesMoney, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 /**
	  * Deposit counterpart of updateScheduledWithdrawTransactionHandler, with the same delete,
	  * update and re-add order; it leaves the currency name untouched.
	  */
	 public ScheduledTransactionHandler updateScheduledDepositTransactionHandler(ScheduledTransactionHandler transactionHandler, Account account, boolean isRepeatable, Date executeDate, Date firstExecuteDate,  int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, List<Double> categoriesMoney, double amount, double fee, boolean autoPay ) {
		 	
		 if (account.getId().longValue() != transactionHandler.getAccountId().longValue()) {
			 transactionHandler.setAccountId(account.getId());
		 }
		 
		 transactionHandler.setIsRepeatable(isRepeatable);
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		 transactionHandler.setFirstExecuteDate(firstExecuteDate);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setAutoPay(autoPay);
		
		 List<CategoryAssigment> catAssArray = transactionHandler.categoriesAssigments();
	     deleteCategoriesAssigments(catAssArray);
		 
		 updateEntity(transactionHandler);
		 
		 addCategories(categoriesArray, categoriesMoney, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 /**
	  * Transfer counterpart: it also replaces the recipient id, using null when no recipient is
	  * given, and re-adds the categories with zero amounts.
	  */
	 public ScheduledTransactionHandler updateScheduledTransferTransactionHandler(ScheduledTransactionHandler transactionHandler , Account account, Account recipientAccount, boolean isRepeatable, Date executeDate, Date firstExecuteDate, int duration, int durationUnits, String desc, String notes, List<Category> categoriesArray, double amount, String currencyName, double fee, boolean autoPay ) {
		 	
		 if (account.getId().longValue() != transactionHandler.getAccountId().longValue()) {
			 transactionHandler.setAccountId(account.getId());
		 }
		
		 transactionHandler.setRecipientAccountId(recipientAccount != null ? recipientAccount.getId() : null);
		 transactionHandler.setIsRepeatable(isRepeatable);
		 transactionHandler.setExecuteDate(executeDate);
		 transactionHandler.setDuration(duration);
		 transactionHandler.setDurationUnits(durationUnits);
		 transactionHandler.setFirstExecuteDate(firstExecuteDate);
		
		 transactionHandler.setDesc(desc);
		 transactionHandler.setNotes(notes);
		 
		 transactionHandler.setAmount(amount);
		 transactionHandler.setFee(fee);
		 transactionHandler.setAutoPay(autoPay);
		 transactionHandler.setCurrencyName(currencyName);
		
		 List<CategoryAssigment> catAssArray = transactionHandler.categoriesAssigments();
	     deleteCategoriesAssigments(catAssArray);
		 
		 updateEntity(transactionHandler);
		
		 addCategories(categoriesArray, transactionHandler);
			
		 return transactionHandler;
	 }
	 
	 /**
	  * Clears each assignment's category before deleting it; the list must be non-null.
	  */
	 public void deleteCategoriesAssigments(List<CategoryAssigment> catAssArray) {
		for (CategoryAssigment catAss : catAssArray) {
            catAss.setCategory(null);
            deleteManagedObject(catAss);
        }
	}
	
	/**
	 * Builds a list of zero amounts as long as categoriesArray so the paired overload can be used.
	 * Example: three categories give [0.0, 0.0, 0.0]. A null list gives an empty money list, and
	 * the delegate then returns false.
	 */
	public boolean addCategories(List<Category> categoriesArray, ScheduledTransactionHandler transactionHandler) {
			
	        ArrayList<Double> categoriesMoney = new ArrayList<Double>();
	        if (categoriesArray != null) {
	            for (int i = 0; i < categoriesArray.size(); i += 1) {
	                categoriesMoney.add(0.0);
	            }
	        }
	        
	        return addCategories(categoriesArray, categoriesMoney, transactionHandler);
	    }
	 
	/**
	 * Returns false and creates nothing when either list is null. The lists are matched by index,
	 * and the size check runs only when assertions are enabled. Otherwise a shorter money list
	 * throws IndexOutOfBoundsException partway through, after the earlier assignments were
	 * inserted, and a longer one has its extra amounts ignored. Each assignment records the
	 * handler id, so the handler must be inserted first. Null categories are not skipped here,
	 * unlike in the Transaction overload.
	 */
	public boolean addCategories(List<Category> categoriesArray,
			List<Double> categoriesMoney,
			ScheduledTransactionHandler transactionHandler) {
		
		if (categoriesArray == null || categoriesMoney == null) return false;
		assert categoriesArray.size() == categoriesMoney.size();

		int assigmentNumber = 0;
		Double categoryMoney = 0.0;

		for (int i = 0; i < categoriesArray.size(); i++) {
			Category category = categoriesArray.get(i);
    		categoryMoney = categoriesMoney.get(i);
			// Passing Integer.valueOf selects the four-argument Integer and Long overload, which
			// sets the scheduled transaction id.
			createCategoryAssigmentForCategory(category, categoryMoney, Integer.valueOf(assigmentNumber), transactionHandler.getId());
			assigmentNumber++;
		}
		return true;
	}
	
	/**
	 * Boxed Integer overload; a call with a plain int picks the int overload further down instead.
	 * The assignment it inserts is tied to no transaction, handler or budget.
	 */
	public CategoryAssigment createCategoryAssigmentForCategory(
			Category category,
			Double money, Integer assigmentNumber) {
	
		CategoryAssigment categoryAssigment = new CategoryAssigment();
		categoryAssigment.setCategory(category);
		categoryAssigment.setAssigmentNumber(assigmentNumber);
		categoryAssigment.setAmount(money);
		return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
	}
	
	public CategoryAssigment createCategoryAssigmentForCategory(
			Category category,
			Double money, Integer assigmentNumber, Long transactionHandlerId) {
	
		CategoryAssigment categoryAssigment = new CategoryAssigment();
		
		categoryAssigment.setCategory(category);
		categoryAssigment.setAssigmentNumber(assigmentNumber);
		categoryAssigment.setAmount(money);
		categoryAssigment.setScheduledTransactionId(transactionHandlerId);
		
		return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
	}
	 
	 public Account createBankSavingAccountForUser(User user, String name) {
		 	Account acc = new Account ();
		 	acc.setName(name);
		 	acc.setUser(user);
		 	acc.setAccountType("BankSavingAccount");
		 
			return DatabaseLayer.getSharedLayer().insertAccount(acc);
		 }
	 
	 public Account createCreditCardAccountForUser(User user, String name) {
		 	Account acc = new Account ();
		 	
		 	acc.setName(name);
		 	acc.setUser(user);
		 	acc.setAccountType("CreditCardAccount");
		 
			return DatabaseLayer.getSharedLayer().insertAccount(acc);
	 }
	 
	 /**
	  * Stores the amount needed to bring the account to the target balance: balance minus the
	  * account's current balance. Example: a target of 500 with a current balance of 420 stores
	  * 80; a target of 300 stores -120. The target itself is kept as reconcileAmount. The status
	  * is 2 rather than the 1 used by the other creators, and the transaction joins the account
	  * history only when insert returns non-null.
	  */
	 public Transaction createReconcileTransactionForAccount(Account account, String desc, String notes, Double balance, Date date) {
		 
		 Transaction transaction = new Transaction();
		
		 transaction.setTransactionType("ReconcileTransaction");
		 transaction.setDesc(desc);
		 transaction.setNotes(notes);
		 transaction.setReconcileAmount(balance);
		
		 double amountDouble = balance - account.getBallance();
		 transaction.setAmount(amountDouble);
		 transaction.setDate(date);
		 transaction.setStatus(2);
		 
		 transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
		 
		 if (transaction != null) {
			 account.addTransactionsHistoryObject(transaction);
		 }
		 return transaction;
		 
	 }
	 
	 /**
	  * Inserts the transaction first, then adds category assignments that point at it, then its
	  * images, and finally appends it to the account history. Categories and amounts are paired by
	  * index through the Transaction overload of addCategories, which skips null categories.
	  */
	 public Transaction createWithdrawTransactionForAccount(Account account, String desc, String notes, Double amount, Double fee, Date date,
	    List<Category> categoriesArray, List<Double> categoriesMoneyArray, List<Bitmap> imagesArray)
	    {
		 
		 Transaction transaction = new Transaction();
		 transaction.setTransactionType("WithdrawTransaction");
		 		 
		 transaction.setDesc(desc);
		 transaction.setNotes(notes);
		 transaction.setAmount(amount);
		 transaction.setFee(fee);
		 transaction.setDate(date);
		 transaction.setStatus(1);
		 
		 transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
		
		 addCategories(categoriesArray, categoriesMoneyArray, transaction);
		
		 addImages(imagesArray, transaction);
		
		account.addTransactionsHistoryObject(transaction);
		
		return transaction;
	 }
	 
	 /**
	  * Persists each bitmap as an Image and attaches it to the transaction; a null list does
	  * nothing. It returns true in both cases.
	  */
	 public boolean addImages(List<Bitmap> imagesArray, Transaction transaction) {
		 	
		 if (imagesArray != null) {
			 
		    for (Bitmap uiImage: imagesArray) {
		    	Image image = createImage(uiImage);
		    	transaction.addImagesObject(image);
		    }
		    return true;
		 }
		 return true;
	 }
	 
	 /**
	  * Uses the same order as the withdraw creator: insert, categories, images, then account
	  * history. Its inline image loop has the same effect as addImages.
	  */
	 public Transaction createDepositTransactionForAccount(Account account, String desc,
	    String notes, Double amount, Double fee, Date date, List<Category> categoriesArray,
	    List<Double> categoriesMoneyArray, List<Bitmap> imagesArray)
	 {
		
		 	Transaction transaction = new Transaction();
			transaction.setTransactionType("DepositTransaction");
			 		 
			transaction.setDesc(desc);
			transaction.setNotes(notes);
			transaction.setAmount(amount);
			transaction.setFee(fee);
			transaction.setDate(date);
			transaction.setStatus(1);
			 
			transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
			addCategories(categoriesArray, categoriesMoneyArray, transaction);

			if (imagesArray != null) {
				for (Bitmap uiImage: imagesArray) {
					 Image image = createImage(uiImage);
					 transaction.addImagesObject(image);
				}
			} 
				
			account.addTransactionsHistoryObject(transaction);
			return transaction;
	 }
	 
	 /**
	  * Creates a refund with the same steps as the deposit creator; deleteTransaction handles this
	  * type by clearing its withdraw links before the delete.
	  */
	 public Transaction createRefundTransactionForAccount(Account account, String desc, String notes, Double amount, Double fee, Date date, List<Category> categoriesArray, List<Double> categoriesMoneyArray, List<Bitmap> imagesArray) {
	   	 Transaction transaction = new Transaction();
			transaction.setTransactionType("RefundTransaction");
			 		 
			transaction.setDesc(desc);
			transaction.setNotes(notes);
			transaction.setAmount(amount);
			transaction.setFee(fee);
			transaction.setDate(date);
			transaction.setStatus(1);
			
			transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);
			 
			addCategories(categoriesArray, categoriesMoneyArray, transaction);

			if (imagesArray != null) {
				for (Bitmap uiImage: imagesArray) {
					 Image image = createImage(uiImage);
					 transaction.addImagesObject(image);
				}
			}
			
			account.addTransactionsHistoryObject(transaction);
			return transaction;
	 }
	 
	 /**
	  * Links a withdrawal to its refund by id only, so both transactions must already be inserted.
	  */
	 public WithdrawRefundTransactionLink createWithdrawRefundTransactionLinkWithWithdrawTransaction(Transaction withdraw, Transaction refundTransaction)
	 {
		 WithdrawRefundTransactionLink link = new WithdrawRefundTransactionLink();
		 link.setWithdrawTransactionId(withdraw.getId());
		 link.setRefundTransactionId(refundTransaction.getId());
		 return DatabaseLayer.getSharedLayer().insertWithdrawRefundTransactionLink(link);
	 }
	 
	 /**
	  * Creates one assignment per category with no amount, numbered from 0, and adds it to the
	  * transaction through addCategoriesAssigmentsObject. A null list adds nothing, and the result
	  * is true either way.
	  */
	 public boolean addCategories(List<Category> categoriesArray, Transaction transaction) {
			int assigmentNumber = 0;

			if (categoriesArray != null)
			{
					for (Category category: categoriesArray) {
						CategoryAssigment catAssigment = createCategoryAssigmentForCategory(category, assigmentNumber);
						transaction.addCategoriesAssigmentsObject(catAssigment);
			    		assigmentNumber++;
					}
		    		return true;
			} 
			return true;
		}
	 
	 /**
	  * The assignment number counts only the categories that are kept. Example: categories [A,
	  * null, B] with amounts [10.0, 5.0, null] give A numbered 0 with 10.0 and B numbered 1 with
	  * 0.0. If either list is null nothing is created, yet true is still returned. A money list
	  * shorter than the category list throws IndexOutOfBoundsException.
	  */
	 public boolean addCategories(List<Category> categoriesArray, List<Double> moneyArray, Transaction transaction) {
			if (categoriesArray != null && moneyArray != null)
			{
				int assigmentNumber = 0;
				for (int i = 0; i < categoriesArray.size(); i++) {
					Category category = categoriesArray.get(i);
					Double money = moneyArray.get(i);
					// Null categories are skipped; a missing amount counts as zero
					if (category != null) {
						if (money == null) {
							money = 0.0;
						}
						CategoryAssigment catAssigment = new CategoryAssigment();
						catAssigment.setCategory(category);
						catAssigment.setAmount(money);
						catAssigment.setAssigmentNumber(assigmentNumber);
						catAssigment.setTransaction(transaction);
						DatabaseLayer.getSharedLayer().insertCategoryAssigment(catAssigment);
						assigmentNumber++;
					}
				}
			}
			return true;
		}
		
	 /**
	  * Inserts an empty Image first, then sets the bitmap on the object that insert returns; this
	  * method makes no updateEntity call afterward.
	  */
	 public Image createImage(Bitmap uiImage) {
	   	Image p = new Image ();
	   	
	   	p = DatabaseLayer.getSharedLayer().insertImage(p);
	   	p.setImageData(uiImage);
	   
	    return p;
	 }
	 
	 public StringHistoryItem createStringHistoryItem(String string, Date date) {
	   	StringHistoryItem p = new StringHistoryItem ();
	   	p.setString(string);
	   	p.setDate(date);
	   	return DatabaseLayer.getSharedLayer().insertStringHistoryItem(p);
	 }
	 
	 /**
	  * Primitive int overload with an amount; it sets the same fields as the Integer overload
	  * above.
	  */
	 public CategoryAssigment createCategoryAssigmentForCategory(Category category, Double money, int assigmentNumber) {
	   	CategoryAssigment categoryAssigment = new CategoryAssigment ();
	   	categoryAssigment.setCategory(category);
	   	categoryAssigment.setAssigmentNumber(assigmentNumber);
	   	categoryAssigment.setAmount(money);
	   	return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
	 }
	 
	 /**
	  * Also ties the assignment to the transaction before the insert.
	  */
	 public CategoryAssigment createCategoryAssigmentForCategory(Category category, Double money, int assigmentNumber, Transaction transaction) {
	   	CategoryAssigment categoryAssigment = new CategoryAssigment ();
	   	categoryAssigment.setCategory(category);
	   	categoryAssigment.setAssigmentNumber(assigmentNumber);
	   	categoryAssigment.setAmount(money);
	   	categoryAssigment.setTransaction(transaction);
	   	return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
	 }
	 
	 /**
	  * Leaves the amount unset. The budget creators and the one-list Transaction addCategories use
	  * this overload and attach the result themselves.
	  */
	 public CategoryAssigment createCategoryAssigmentForCategory(Category category, int assigmentNumber) {
	    	CategoryAssigment p = new CategoryAssigment ();
	    	p.setCategory(category);
	    	p.setAssigmentNumber(assigmentNumber);
	    	return DatabaseLayer.getSharedLayer().insertCategoryAssigment(p);
	 }
	 
	 /**
	  * Attaches an existing assignment to a budget and writes the change at once.
	  */
	 public void addCategoriesAssigmentsToMonitorObject (Budget b, CategoryAssigment catAss)
	 {
		 catAss.setBudget(b);
		 updateEntity(catAss);
	 }
	
	 /**
	  * The removal helpers in this class pass their entities through here to the database layer.
	  */
	 public void deleteManagedObject(Object object)
	 {
		 DatabaseLayer.getSharedLayer().deleteManagedObject(object);
	 }
	 
	 /**
	  * Writes the current state of an entity that has already been inserted.
	  */
	 public void updateEntity(Object entity)
	 {
		 DatabaseLayer.getSharedLayer().updateEntity(entity);
	 }
	 
	 /**
	  * Sorts the account's transactions by checkbook number using the false flag, whose direction
	  * ArrayHelper.sortTransactionArray defines. It returns the checkbook number of the first
	  * transaction in that order whose numeric type equals typ, or null when the list is null or
	  * no transaction has that type.
	  */
	 public Long fetchNextCheckbookNumberFromAccount(Account acc, int typ) {
			Long result = null;
			List<Transaction> array = DatabaseLayer.getSharedLayer().getTransactionsForAccount(acc);
			if (array != null) {
				array = ArrayHelper.sortTransactionArray(array, "checkbookNumber", false);
				
				for (Transaction t: array) {
					// transactionType() returns the numeric type code compared with typ, which is
					// separate from the string that getTransactionType returns.
					if (t.transactionType() == typ) {
						result = t.getCheckbookNumber();
						break;
					}
				}
			}
			return result;
	 }
	 
	 /**
	  * Scans the account's transactions in query order and returns true at the first one with type
	  * typ and checkbook number nr. nr must be non-null since it is unboxed; a null list gives
	  * false.
	  */
	 public boolean fetchCheckbookNumberFromAccount(Account acc, int typ, Long nr) {
			boolean result = false;
			List<Transaction> array = DatabaseLayer.getSharedLayer().getTransactionsForAccount(acc);
			
			if (array != null) {
				for (Transaction t: array) {
					if (t.transactionType() == typ && t.getCheckbookNumber().longValue() == nr.longValue()) {
						result = true;
						break;
					}
				}
			}
			
			return result;
	}
	 
	/**
	 * Builds one list of the user's syncable records: payees, categories, accounts, budgets,
	 * reports, the app settings, and each account's scheduled handlers and transactions. Only the
	 * transactions are capped to objectsCount; every other kind is included in full. The merged
	 * list is returned oldest first by object creation date.
	 */
	public List<SyncObject> fetchLatestSyncObjectsForUser(User user, int objectsCount) {
		
		List<SyncObject> all = new ArrayList<SyncObject>();

	    List<Transaction> transactions;
	       
	    List<Payee> payees = DatabaseLayer.getSharedLayer().getPayees (user);
	    List<Category> categories = DatabaseLayer.getSharedLayer().getCategoriesForUser (user);
	    List<Account> accounts = DatabaseLayer.getSharedLayer().getAccountsByUser(user);
	    List<Budget> budgets = DatabaseLayer.getSharedLayer().getBudgetsForUser(user);
	    List<CustomReport> reports = DatabaseLayer.getSharedLayer().getReportsForUser(user);
	    AppSettings appSettings = DatabaseLayer.getSharedLayer().getAppSettings(user);
	    transactions = new ArrayList<Transaction>();
		List<ScheduledTransactionHandler> st = new ArrayList<ScheduledTransactionHandler>();
	    
	    // Transactions and scheduled handlers are collected account by account, so only those tied
	    // to the user's accounts are included.
	    if (accounts != null) {
			for (Account acc: accounts) {
				transactions.addAll(DatabaseLayer.getSharedLayer().getTransactionsForAccount(acc));
				st.addAll(DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(acc));
			}
		}
	    
        // Keep only the most recently created transactions
        if (transactions.size() > objectsCount) {
            // Sorting a copy newest first and taking the first objectsCount entries keeps the
            // newest. Example: creation dates 5, 9 and 3 with objectsCount 2 sort to 9, 5, 3 and
            // keep 9 and 5. An objectsCount of 0 or less empties a non-empty list, because the
            // loop adds nothing after the clear.
            List<Transaction> transactionsSorted = new ArrayList<Transaction>();
            transactionsSorted.addAll(transactions);
            Collections.sort(transactionsSorted, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction s1, Transaction s2) {
                    // Comparing s2 with s1 reverses the natural order, which puts the largest
                    // creation date first.
                    return Long.valueOf(s2.getObjectCreationDate()).compareTo(Long.valueOf(s1.getObjectCreationDate()));
                }
            });
            transactions.clear();
            for (int i = 0; i < objectsCount; i += 1) {
                Transaction t = transactionsSorted.get(i);
                transactions.add(t);
            }
        }
	    
        all.addAll(payees);
        all.addAll(categories);
        all.addAll(accounts);
        all.addAll(budgets);
        all.addAll(reports);
        all.add(appSettings);
        all.addAll(st);
        all.addAll(transactions);
	    
        // The final order is ascending by creation date across all types, so the newest-first
        // order of the trimmed transactions is not kept.
        Collections.sort(all, new Comparator<SyncObject>() {
            @Override
            public int compare(SyncObject s1, SyncObject s2) {
                return Long.valueOf(s1.getObjectCreationDate()).compareTo(Long.valueOf(s2.getObjectCreationDate()));
            }
        });
	    
        return all;
	       
	}
	
	/**
	 * Deletes all stored data through the database layer; the static settings cache in this class
	 * is left as it is.
	 */
	public void deleteData() {
		DatabaseLayer.getSharedLayer().deleteAllData();
	}
	 
}
