/*
 * Holds the accounts, categories, payees and transactions parsed from an import file, lets the
 * caller link each of them to an existing record or an import option, and writes them into the
 * app's data through ObdeTraManager. loadFromSourceDataInBackgroundThread runs the loader on its
 * own thread while a Timer polls every 300 ms; QIF loads then have their dates, amounts and splits
 * normalised before the delegate hears the result. The caller next sets the link lists, runs
 * findTransactionsDuplicates and calls importFile, which imports categories, payees and accounts
 * in that order. Each import list and its link list are read in parallel by index.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.OFX.OFXImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class FinanceDataImporter implements Serializable {

	/**
	 * Receives financeDataImporterDidFinishDataLoadingWithResult once background loading ends.
	 * onInitialDataLoadingTimer calls it without a null check, so it has to be set before loading
	 * starts, and the call arrives on the java.util.Timer thread.
	 */
	public FinanceDataImporterDelegate delegate;
	/**
	 * Equal to what List.indexOf and String.indexOf return for a miss, so it is compared directly
	 * against their results; NSRange also starts its location at this value.
	 */
	private static final int NSNotFound=-1;
	private static final long serialVersionUID = 932788774008740091L;
	
    /**
     * Choices for a file row that matched an existing transaction, stored per match in
     * duplicateTransactionsOptionsArray. In importAccounts, DontImport drops the row and
     * ClearAndReconcile marks the existing transaction instead of importing the row. Duplicate
     * matches neither branch, so the row is imported as a new transaction.
     * findTransactionsDuplicates starts every match at 0, which is ClearAndReconcile.
     */
    public class TransactionsImportOptionsEnum {
    	public static final int TransactionsImportOptionClearAndReconcile=0;
    	public static final int TransactionsImportOptionDontImport=1;
    	public static final int TransactionsImportOptionDuplicate=2;
    	public static final int TransactionsImportOptionCount=3;
    }


    public class AccountsImportOptionsEnum {
    	public static final int AccountsImportOptionDontImport=0;
    	public static final int AccountsImportOptionNotATransfer=1;
    	public static final int AccountsImportOptionCount=2;
    }

    public class CSVDateFormatPatternEnum {
    	public static final int CSVDateFormatPattern_Unknown=0;
    	public static final int CSVDateFormatPattern_Formatter=1;
    	public static final int CSVDateFormatPattern_DMY=2;
    	public static final int CSVDateFormatPattern_MDY=3;
    	public static final int CSVDateFormatPattern_YMD=4;
    	public static final int CSVDateFormatPattern_YDM=5;
    	public static final int CSVDateFormatPatternCount=6;
    }
    
    /**
     * Runs loadFromSourceData off the caller's thread; onInitialDataLoadingTimer learns that it
     * has ended through isAlive. The loader's boolean result is discarded here, and only an
     * exception writes isThreadDataLoadSuccessfull (to false). A successful load therefore shows
     * up through isLoadingFromSourceIsSuccessfull only if the loader sets that field itself.
     */
    class DataLoadingThread extends Thread implements Serializable {
		private static final long serialVersionUID = -2302522362841140907L;
    	public DataLoadingThread(String s) {
    		super(s);
    	}
    	
    	public void run () {
    		try {
	    		loadFromSourceData();
    		}
    		catch (Exception e) {
    			Log.e("exception","eroare: " + e.getMessage());
    			isThreadDataLoadSuccessfull=false;
    		}
    	}
    	
    }
    
	/**
	 * Base list of extensions, which is null; doesAllowExtension replaces it with the list of the
	 * importer named by className.
	 */
	public static List<String> allowedExtensions() {
		return null;
	}
	
	/**
	 * Static methods cannot be overridden, so the importer is picked by its simple class name.
	 * Only "QIFImporter", "OFXImporter" and "CSVImporter" replace the base null list before it is
	 * iterated, so callers pass one of those names. The match ignores case: an ext of "ABC"
	 * matches a listed "abc".
	 */
	public static boolean doesAllowExtension (String ext, String className) {
    	List<String> extensionsArray = FinanceDataImporter.allowedExtensions();
    	
    	if (className.equals("QIFImporter")) {
    		extensionsArray = QIFImporter.allowedExtensions();
    	}
    	else if (className.equals("OFXImporter")) {
    		extensionsArray = OFXImporter.allowedExtensions();
    	}
    	else if (className.equals("CSVImporter")) {
    		extensionsArray = CSVImporter.allowedExtensions();
    	}
    	
		for (String selfExt : extensionsArray) {
			if (selfExt.toLowerCase().equals(ext.toLowerCase())) {
				return true;
			}
		}		
		
		return false;
	}
	
	
	/**
	 * Categories read from the file. linkedCategoriesArray has one entry per index here, either a
	 * Category to map onto or a Number from CategoriesImportOptionsEnum. importCategories swaps
	 * CreateNew numbers for the categories it creates.
	 */
	public ArrayList<FDICategory> categoriesArray=new ArrayList<FDICategory>();
	public ArrayList<Integer> categoriesTypesArray=new ArrayList<Integer>();
	public ArrayList<Object> linkedCategoriesArray=new ArrayList<Object>(); //Categories or import options
	
	/**
	 * Payee names read from the file; linkedPayeesArray holds, per index, a Payee or a Number from
	 * PayeesImportOptionsEnum. linkedPayeesCategoriesArray is indexed differently: its positions
	 * count only the payees that are linked or set to CreateNew, as worked out by
	 * getOppositeOfCurrentIndexFromValidPayeesArray.
	 */
	public ArrayList<String> payeesArray=new ArrayList<String>();
	public ArrayList<Object> linkedPayeesArray=new ArrayList<Object>(); //Payees or import options
	public ArrayList<Object> linkedPayeesCategoriesArray=new ArrayList<Object>(); //Categories
	
	/**
	 * Accounts read from the file, index-aligned with linkedAccountsArray. A null link leaves that
	 * account out of duplicate search, sign checking and import.
	 */
	private ArrayList<FDIAccount> accountsArray; //FDIAccounts
	/**
	 * Caches for transferAccounts() and accountsFromFile(), which rebuild them only when they are
	 * null. They start as empty lists, not null, so both methods return empty results until
	 * setAccountsArray installs a different list and clears them.
	 */
	public ArrayList<FDIAccount> transferAccounts=new ArrayList<FDIAccount>();
	public ArrayList<FDIAccount> accountsFromFile=new ArrayList<FDIAccount>();
	public ArrayList<Account> linkedAccountsArray; //Accounts
	/**
	 * Parallel lists rebuilt by findTransactionsDuplicates. Entry k pairs a file transaction with
	 * the existing Transaction it matched, the chosen TransactionsImportOptionsEnum value and the
	 * account index. importAccounts reaches the Transaction and the option only through the file
	 * transaction's index, so these lists must be filled before it runs.
	 */
	public ArrayList<FDITransaction> duplicateImportTransactionsArray; //FDITransactions
	public ArrayList<Transaction> duplicateTransactionsArray; //Transactions
	public ArrayList<Number> duplicateTransactionsOptionsArray; //numbers with options
	public ArrayList<Object> duplicateLinkedTransactionsAccountIdxArray;
	public String importSourceURL;
	/**
	 * Account names whose transfer references are imported as plain income or expense.
	 * importAccounts treats a row pointing at one of these names like a row with no transfer
	 * target.
	 */
	public ArrayList <String> notATransferAccountsNames;
	/**
	 * Set once a credit-card account's signs have been flipped. Later calls of
	 * checkIfReversalOfTransactionsSignIsNeeded then return at once, so amounts are not flipped
	 * back. onInitialDataLoadingTimer resets it after each load.
	 */
	public boolean shouldReverseSignAllTransactions;
	/**
	 * The candidate date patterns under which every transaction date parses, in candidate order,
	 * filled by findoutAcceptableDateFormats.
	 */
	public ArrayList<String> transactionsAcceptableDatesFormats;
	/**
	 * Detected decimal separator as a one-character string, or null when none could be chosen.
	 * recalculateTransactionsSplitPayments uses it to format the amounts it rewrites.
	 */
	public String transactionsAmountDecimalSeparator;
	
	/**
	 * Read through isLoadingFromSourceIsSuccessfull after the loading thread ends;
	 * DataLoadingThread writes false when the loader throws.
	 */
	public boolean isThreadDataLoadSuccessfull;
	public DataLoadingThread dataLoadingThread;
	
	/**
	 * Date pattern detected for the file, or null when detection failed or the dates were
	 * rewritten to slash form. transactionsDatesSeparator is the first character of a date that is
	 * neither letter nor digit.
	 */
	public String transactionsDatesFormat;
	public String transactionsDatesSeparator;
	
	/**
	 * Roles a CSV column can be given. checkIfReversalOfTransactionsSignIsNeeded asks the CSV
	 * importer whether the expense-only or income-only role is assigned.
	 */
	public class CSVImportOptionsEnum {
		public static final int CSVImportOptionDontLink=0;
		public static final int CSVDateImportOptionCount=1;
		public static final int CSVAmountImportOptionCount=2;
		public static final int CSVAmountExpenseOnlyImportOptionCount=3;
		public static final int CSVAmountIncomeOnlyImportOptionCount=4;
		public static final int CSVDescriptionImportOptionCount=5;
		public static final int CSVPayeeImportOptionCount=6;
		public static final int CSVCategoryImportOptionCount=7;
		public static final int CSVAccountImportOptionCount=8;
		public static final int CSVTransferImportOptionCount=9;
		public static final int CSVCheckbookNumberImportOptionCount=10;
		public static final int CSVImportOptionCount=11;
	}

    /**
     * CreateNew (1) makes importCategories create a new category. DontImport leaves the Number in
     * place, so getLinkedCategoryForImportCategory returns null and importAccounts falls back to
     * the Others categories.
     */
    public class CategoriesImportOptionsEnum {
    	public static final int CategoriesImportOptionDontImport=0;
    	public static final int CategoriesImportOptionCreateNew=1;
    	public static final int CategoriesImportOptionCount=2;
    }


    public class CategoriesPayeesImportOptionsEnum {
    	public static final int CategoriesPayeesImportOptionDontImport=0;
    	public static final int CategoriesPayeesImportOptionCount=1;
    }

    /**
     * CreateNew is 1, the literal that getLinkedPayeeNameForImportPayee and
     * getOppositeOfCurrentIndexFromValidPayeesArray test for. importPayees creates the payee but
     * leaves the Number in linkedPayeesArray.
     */
    public class PayeesImportOptionsEnum {
    	public static final int PayeesImportOptionDontImport=0;
    	public static final int PayeesImportOptionCreateNew=1;
    	public static final int PayeesImportOptionCount=2;
    }

    public class PayeeCategoryLinkImportOptionsEnum {
    	public static final int PayeesCategoryLinkImportOptionDontLink=0;
    	public static final int PayeesCategoryLinkImportOptionCount=1;
    }


  
    
    /**
     * Only the source location and the not-a-transfer list are set here. accountsArray,
     * linkedAccountsArray and the duplicate lists stay null until they are assigned, and the
     * import methods read them without null checks.
     */
    public FinanceDataImporter(String srcURL) {
    	importSourceURL=srcURL;

    	notATransferAccountsNames=new ArrayList<String>();
    }
    
    public List<FDIAccount> accountsArray() {
    	return accountsArray;
    }
    
    public void setAccountsArray(ArrayList<FDIAccount> newAccountsArray) {
    	// The cached lists are reset only when ObdeTraManager.safeEquals reports a different
    	// list; editing the same list in place keeps them.
    	if (!ObdeTraManager.safeEquals(accountsArray, newAccountsArray)) {
    		accountsArray=null;
    		transferAccounts=null;
    		accountsFromFile=null;
    		accountsArray=newAccountsArray;
    	}
    }
    
	/**
	 * Finds accounts that some transaction names as a transfer target but that have no
	 * transactions of their own, each listed once, in the order first referenced. Example:
	 * "Checking" holds a row transferring to "Savings", and "Savings" is in accountsArray with an
	 * empty list, so the result is [Savings]. The result stays cached in transferAccounts until
	 * setAccountsArray clears it.
	 */
	public List<FDIAccount> transferAccounts() {
		if (transferAccounts == null) {
			Map<String, FDIAccount> nameToAccountMap = new HashMap<String, FDIAccount>();
			//BUILD MAP FROM ACCOUNTS NAME TO ACCOUNT
			for (FDIAccount account : accountsArray) {
				// If two accounts share a name, the later one wins, because put overwrites the
				// earlier entry.
				nameToAccountMap.put(account.name, account);
			}

			
			//SETUP TARGET
			ArrayList<FDIAccount> transferAccountsSet = new ArrayList<FDIAccount>(); 
			
			
			for (FDIAccount account : accountsArray) {
				if (account.transactionsArray != null) {
					for (FDITransaction transaction : account.transactionsArray) {
						String transferToAccountName = transaction.transferAccountName;
						
						FDIAccount transferToAccount = nameToAccountMap.get(transferToAccountName);
						
						
						// The size check reads the target's transactionsArray directly, so targets
						// are expected to carry a list, even if it is empty. The contains check
						// keeps each target only once.
						if (
									(transferToAccountName != null && !transferToAccountName.equals("")) &&
									(transferToAccount != null) &&
									(transferToAccount.transactionsArray.size() == 0) &&
									(!transferAccountsSet.contains(transferToAccount)) 
							) {
							//ADD TRANSFER TARGET ACCOUNTS THAT HAVE NO TRANSACTIONS OF THEIR OWN
							transferAccountsSet.add(transferToAccount);
							
						}

					}
				}
			}
			
			transferAccounts = transferAccountsSet;
			
			return transferAccounts;
			
		}
		
		return transferAccounts;
	}
	
	/**
	 * Returns accountsArray without the transfer-only accounts from transferAccounts(), in the
	 * original order, cached until setAccountsArray clears it. With Checking referring to an empty
	 * Savings, the result is [Checking].
	 */
	public List<FDIAccount> accountsFromFile() {
		if (accountsFromFile == null) {
			accountsFromFile = new ArrayList<FDIAccount>();
			
			List<FDIAccount> _transferAccounts = transferAccounts();
			
			for (FDIAccount account : accountsArray) {
				if (_transferAccounts != null && _transferAccounts.contains(account)) {
					//THE ACCOUNT IS A TRANSFER ACCOUNT, DON'T ADD
					continue;
				}

				accountsFromFile.add(account);
			}
			
			return accountsFromFile;
		}
		
		return accountsFromFile;
	}
	
	/**
	 * The second transferAccounts() call is answered from the cache that the first call filled.
	 */
	public boolean hasTransferAccounts() {
		return (transferAccounts() != null && transferAccounts().size() > 0);
	}

	/**
	 * Searches linearly for the first file category whose full name equals importCategoryName
	 * exactly and whose kind is allowed by categoryTypeMask (1 expense, 2 income, 3 either). The
	 * entry at the same index of linkedCategoriesArray is returned only if it is a Category; an
	 * option Number, an unknown name or a null name gives null. Example: with mask 1, an income
	 * category named "Salary" is skipped even though the name matches.
	 */
	public Category getLinkedCategoryForImportCategory(String importCategoryName, int categoryTypeMask) {
    	if (importCategoryName != null) {
    		int catIdx=-1;
    		for (int i=0;i<categoriesArray.size();i++) {
        		FDICategory auxCat=categoriesArray.get(i);
        		boolean res=true;
        		
        		// 1 = expense, 2 = income
        		int catType = (auxCat.isExpense()) ? 1 : 2;
        		res = auxCat.getFullName().equals(importCategoryName) && ((categoryTypeMask & catType) != 0);
            	
            	if (res) {
            		catIdx=i;
            		break;
            	}
    		}
    		
        	Object category=null;
        	if (catIdx != -1) {
        		category=linkedCategoriesArray.get(catIdx);
        		if (!(category instanceof Category)) {
            		category=null;
        		}
        	}
        	
        	return (Category)category;
    	}
    	
    	return null;
    }

	/**
	 * Resolves the payee name that a new transaction should carry. A linked Payee gives its own
	 * name, and option 1 gives the file name, because importPayees creates a payee under that name
	 * without replacing the Number. DontImport or an unknown name gives null. Matching is exact
	 * and case-sensitive through indexOf. Non-Payee links are cast to Number, so every entry must
	 * be one of the two.
	 */
	public String getLinkedPayeeNameForImportPayee(String importPayeeName) {
		String result=null;
    	if (importPayeeName != null && payeesArray != null) {
    		int payeeIdx=payeesArray.indexOf(importPayeeName);

    		if (payeeIdx != -1) {
        		Object payee = linkedPayeesArray.get(payeeIdx);
        		
        		if (payee instanceof Payee) {
        			result=((Payee)payee).getName();
        		}
        		else if(((Number)payee).intValue() == 1) {
        			result=importPayeeName;        			
        		}
        	}
    	}
    	
    	return result;
	}
    
    // Index of the payee among the payees that are linked or created on import
    public int getOppositeOfCurrentIndexFromValidPayeesArray(int currentIndex) {
		int sum = -1;
		for (int i = 0; i <= currentIndex; i++) {
			boolean isValid = false;
			
			if (linkedPayeesArray.get(i) instanceof Payee) {
				isValid = true;
			}
			
			if ((linkedPayeesArray.get(i) instanceof Number) && ((Number)linkedPayeesArray.get(i)).intValue() == 1) {
				isValid = true;
			}
			
			if (isValid) {
				sum++;
			}
		}
		
		return sum;
	}

	/**
	 * Maps the payee's position in payeesArray to its position among the counted payees, then
	 * reads linkedPayeesCategoriesArray there and returns the entry only if it is a Category. A
	 * null name, an unknown name or a non-Category entry gives null. Both importPayees and
	 * importAccounts rely on it.
	 */
	public Category getLinkedCategoryForImportPayee(String importPayeeName) {
    	if (importPayeeName == null) {
    		return null;
    	}
    	int payeeIdx=-1;
    	Object category=null;
    	payeeIdx=payeesArray.indexOf(importPayeeName);

		if (payeeIdx != -1) {
			payeeIdx = getOppositeOfCurrentIndexFromValidPayeesArray(payeeIdx);
			
    		// The size check covers a shorter category list: with two counted payees and only one
    		// linked category, position 1 yields no category.
    		if (linkedPayeesCategoriesArray != null && linkedPayeesCategoriesArray.size() > payeeIdx) {
        		category=linkedPayeesCategoriesArray.get(payeeIdx);
    		}
    		
    		if (category instanceof Category) {
    			return (Category)category;
    		}
    	}
    	
    	return null;
	}
	
	/**
	 * Flips credit-card rows that look inverted. For each linked credit-card account, if its
	 * non-transfer rows with a positive amount outnumber the rest, every non-transfer row of that
	 * account is negated and its amountStr is adjusted. Example: +20, +15, +8, -100 count 3
	 * incomes against 1 expense, so the rows become -20, -15, -8, +100. Accounts are checked
	 * independently within one call, but once the flag is set any later call returns immediately.
	 */
	public void checkIfReversalOfTransactionsSignIsNeeded() {
		if (shouldReverseSignAllTransactions) {
			return;
		}
		
		//CHECK IF FILE IS A CSV FILE WITH COLUMNS EXPENSE AND INCOME SEPARATED
		if (this instanceof CSVImporter) {
			CSVImporter csvImporter = (CSVImporter)this;
			if (csvImporter.indexOfField(Integer.valueOf(CSVImportOptionsEnum.CSVAmountExpenseOnlyImportOptionCount)) != -1 || 
					csvImporter.indexOfField(Integer.valueOf(CSVImportOptionsEnum.CSVAmountIncomeOnlyImportOptionCount)) != -1) {
				//SEPARATE EXPENSE AND INCOME COLUMNS ALREADY GIVE THE SIGN
				return;
			}
			
		}
		
		// Walks linkedAccountsArray and reads accountsArray at the same index, so the two lists
		// must be aligned and the linked list must be no longer than the file list.
		for (int i = 0; i < linkedAccountsArray.size(); i++) {
			Account linkedAccount = linkedAccountsArray.get(i);
			FDIAccount importAccount = accountsArray.get(i);
			
			if (linkedAccount == null || !linkedAccount.getAccountType().equals("CreditCardAccount")) {
				//ONLY CC ACCOUNTS
				continue;
			}

			//CHECK SIGNS FROM TRANSACTIONS
			int expensesNumber = 0;
			int incomeNumber = 0;
			
			if (importAccount.transactionsArray != null) {
				for (FDITransaction fdiTransaction : importAccount.transactionsArray) {
					if (fdiTransaction.transferAccountName == null) {//ONLY EXPENSE/INCOME TRANSACTIONS
						// A zero amount counts as an expense, because only strictly positive rows
						// count as income.
						if (fdiTransaction.amount > 0.0) {
							incomeNumber++;
						}
						else {
							expensesNumber++;
						}
						
					}
				}
			}
			
			// A tie keeps the signs: 2 incomes against 2 expenses does not flip.
			if (expensesNumber < incomeNumber) {
				//REVERSE SIGN OF FDITRANSACTIONS
				shouldReverseSignAllTransactions = true;
				
				if (importAccount.transactionsArray != null) {
					for (FDITransaction fdiTransaction : importAccount.transactionsArray) {
						if (fdiTransaction.transferAccountName == null) {//ONLY EXPENSE/INCOME TRANSACTIONS
							
							// amountStr is kept in step with the new sign. A row that is now
							// positive loses every "-" in its text, and a row that is now negative
							// gets a leading "-". Example: "12.50" becomes "-12.50" and "-100"
							// becomes "100".
							fdiTransaction.amount *= -1.0;
							
							if (fdiTransaction.amount > 0.0) {
								if (fdiTransaction.amountStr != null) fdiTransaction.amountStr = fdiTransaction.amountStr.replace("-", "");
							}
							else {
								if (fdiTransaction.amountStr != null) fdiTransaction.amountStr = "-" + fdiTransaction.amountStr;
							}

						}
					}
				}
				
			}
		}
	}
	
    /**
     * Writes the linked file accounts into the database row by row and returns true once done. For
     * each row it drops an opening-balance row or a duplicate handled by the chosen option,
     * resolves payee and categories, then creates a transfer, withdrawal or deposit and marks it
     * reconciled. The duplicate lists must exist, and importCategories and importPayees must
     * already have run so that created categories and payees are found. Balance recalculation of
     * the linked accounts is disabled for the whole loop.
     */
    public boolean importAccounts() {
    	// Fallback categories for splits whose file category has no linked Category, fetched once
    	// for the whole import.
    	Category othersExpCategory=ObdeTraManager.sharedManager().getExpenseOthersCategory();
    	Category othersIncomeCategory=ObdeTraManager.sharedManager().getIncomeOthersCategory();
    	
    	// Record of the transfers created in this call, kept pairwise: entry j of the transaction
    	// list was created from the file account at entry j of the account list. It lets the
    	// mirror row of the same transfer, met later in the other account, be skipped.
    	ArrayList<FDITransaction> createdTransferTransactionsFDIArray=new ArrayList<FDITransaction>();
    	ArrayList<FDIAccount> createdTransferAccountsFDIArray=new ArrayList<FDIAccount>();

    	for (int i=0;i<accountsArray.size();i++) {
    		Account linkedAccount=linkedAccountsArray.get(i);
    		if (linkedAccount != null && linkedAccount instanceof Account) {
    			linkedAccount.disableBalanceRecalculate();
    		}
    	}
    	for (int i=0;i<accountsArray.size();i++) {
			// Reset per account, so the opening-balance check looks only at each account's first
			// row.
			boolean isFirstTransactionInList=true;
    		FDIAccount importAccount=accountsArray.get(i);
    		Account linkedAccount = linkedAccountsArray.get(i);
    		
    		if (linkedAccount != null) {
    			
    			linkedAccount.addImportLinkID(importAccount.importLinkID());
    			DatabaseLayer.getSharedLayer().updateEntity(linkedAccount);
    			
	    		ArrayList<Category> _categoriesArray;
	    		ArrayList<Double> _categoriesMoneyArray;
	    		
	    		_categoriesArray=new ArrayList<Category>();
	    		_categoriesMoneyArray=new ArrayList<Double>();
	    		

	        	if (importAccount.transactionsArray != null) {
	    		
		    		for (FDITransaction fdiTransaction : importAccount.transactionsArray) {

		    			fdiTransaction.setDate(DateHelper.addDoubleDigitsYearIfNeeded(fdiTransaction.getDate()));
		    			
		    			// The two lists are reused for every row, so they are emptied first;
		    			// otherwise the categories of the previous row would be added to this one.
		    			_categoriesArray.removeAll(_categoriesArray);
		    			_categoriesMoneyArray.removeAll(_categoriesMoneyArray);
		    			
		    			// The flag is cleared on the first row whatever happens next, so no later
		    			// row can be taken for an opening balance.
		    			if (isFirstTransactionInList) {
		    				isFirstTransactionInList = false;
		    				
		    				//ON AN UNUSED ACCOUNT, SKIP A FIRST TRANSACTION THAT ONLY RESTATES THE BALLANCE
		    				if (((fdiTransaction.transferAccountName == null) || 
		    						(notATransferAccountsNames.contains(fdiTransaction.transferAccountName))) &&
		    						!ObdeTraManager.sharedManager().getCurrentDataAccessor().fetchAccountsHaveTransactions(linkedAccount)) {
		    					// The row is dropped when it is not a real transfer, the linked
		    					// account has no transactions yet, and its amount equals the
		    					// account balance to within 0.0001, e.g. a balance of 250.00 and a
		    					// first row of 250.00.
		    					if (Math.abs(linkedAccount.getBallance()-fdiTransaction.amount) <= 0.0001) {
		    						//DON'T DO ANYTHING IF THE AMOUNT OF BALLANCE IS EXACTLY SAME
		    						continue;
		    					}
		    					else if ((linkedAccount.getAccountType().equals("CreditCardAccount")) && (linkedAccount.getInfoDisplayMode().intValue()==0)) {
		    						// Credit-card accounts with info display mode 0 are compared
		    						// against available credit, which is limit minus balance, with
		    						// anything under 0.0001 counted as 0. Example: limit 1000 and
		    						// balance 250 give 750, so a first row of 750 is dropped.
		    						double creditAvailible = linkedAccount.getCreditLimit()-linkedAccount.getBallance();
		    						if (creditAvailible < 0.0001) {
		    							creditAvailible = 0.0;
		    						}

		    						if (Math.abs(creditAvailible-fdiTransaction.amount) <= 0.0001) {
		    							//DON'T DO ANYTHING IF THE AMOUNT OF BALLANCE IS EXACTLY SAME
		    							continue;
		    						}

		    					}
		    				}
		    			}
		    			
		    			// Looks the row up in the duplicate list; the index found addresses the
		    			// matched existing Transaction and the chosen option in the parallel
		    			// lists.
		    			boolean isInDuplicateList=duplicateImportTransactionsArray.contains(fdiTransaction);
		    			
		    			if (isInDuplicateList) {
		    				int idx=duplicateImportTransactionsArray.indexOf(fdiTransaction);
		    				int importOption=duplicateTransactionsOptionsArray.get(idx).intValue();
		    				
		    				// DontImport drops the row. TransactionsImportOptionDuplicate matches
		    				// neither branch, so such a row goes on to be imported as a new
		    				// transaction.
		    				if (importOption == TransactionsImportOptionsEnum.TransactionsImportOptionDontImport) {
		    					continue;
		    				}
		    				else if (importOption == TransactionsImportOptionsEnum.TransactionsImportOptionClearAndReconcile) {
		    					// ClearAndReconcile keeps the existing transaction in place of the
		    					// file row. The existing transaction is cleared when its status
		    					// value is 1, then set reconciled and saved, and the row is
		    					// skipped.
		    					Transaction mwTransaction = duplicateTransactionsArray.get(idx);
		    					if (mwTransaction.getStatus().intValue()==1) {
		    						ObdeTraManager.sharedManager().clearTransaction(mwTransaction);
								}
		    					mwTransaction.setReconciled(true);
		        				
								ObdeTraManager.sharedManager().saveData();
								
								continue;
		    				}
		    			}

		    			// Null when the payee is unknown or set to DontImport. The transaction is
		    			// then created without a payee, and the payee-category fallback below is
		    			// not tried.
		    			String payeeName=getLinkedPayeeNameForImportPayee(fdiTransaction.getPayeeName());
		    			
		    			
		    			int catIndex;
		    			// Each split is matched to a linked category of the transaction's own
		    			// kind: a negative amount uses expense mask 1, anything else income mask
		    			// 2. A split without one falls back, by its own sign, to the Others
		    			// expense or income category, which is undeleted if needed. Amounts are
		    			// summed per category as magnitudes. Example: splits "Food" -10 (linked),
		    			// "X" -5 and "Y" -3 give Food 10 and Others 8. categoriesMoney entries are
		    			// cast to Number, so they must already be numeric.
		    			for (catIndex=0;catIndex<fdiTransaction.categoriesNames.size();catIndex++) {
		    				String catName=fdiTransaction.categoriesNames.get(catIndex);
		    				Number catMoney=(Number)fdiTransaction.categoriesMoney.get(catIndex);
		    				Category category;
		    				
		    				int catType = (fdiTransaction.amount < 0.0) ? 1 : 2;
		    				category=getLinkedCategoryForImportCategory(catName, catType);
		    				
		    				if (category == null && catMoney.doubleValue()<0) {
		    					category=othersExpCategory;
		    					if (othersExpCategory.getDeleted()) {
		    						ObdeTraManager.sharedManager().undeleteCategory(othersExpCategory);
		    					}
		    				}
		    				else if (category == null && catMoney.doubleValue()>0) {
		    					category=othersIncomeCategory;
		    					if (othersIncomeCategory.getDeleted()) {
		    						ObdeTraManager.sharedManager().undeleteCategory(othersIncomeCategory);
		    					}
		    				}
		    				else if (category == null) {
		    					//A ZERO AMOUNT WITHOUT A LINKED CATEGORY IS NOT IMPORTED
		    					continue;
		    				}
		    				
		    				int idx=_categoriesArray.indexOf(category);
		    				if (idx != NSNotFound) {
		    					Double amount= _categoriesMoneyArray.get(idx);
		    					amount=Double.valueOf(NumberHelper.doubleNumber(amount.doubleValue()+Math.abs(catMoney.doubleValue())));
		    					_categoriesMoneyArray.set(idx,amount);
		    				}
		    				else {
		    					_categoriesArray.add(category);
		    					_categoriesMoneyArray.add(Double.valueOf(NumberHelper.doubleNumber(Math.abs(catMoney.doubleValue()))));
		    				}
		    			}
		    			
		    			if (_categoriesArray.size()<=0 && payeeName != null) {//USE THE CATEGORY LINKED TO THE PAYEE
		    				// Used only when no split produced a category, and only when the
		    				// payee's category type (1 expense, 2 income) matches the row's sign;
		    				// that category then gets the whole amount as a magnitude.
		    				Category category=getLinkedCategoryForImportPayee(fdiTransaction.getPayeeName());
		    				int payeeCatType = (fdiTransaction.amount < 0.0) ? 1 : 2;
		    				if (category != null) {
		    					if (payeeCatType == category.getType().intValue()) {
			    					_categoriesArray.add(category);
			    					_categoriesMoneyArray.add(Double.valueOf(NumberHelper.doubleNumber(Math.abs(fdiTransaction.amount))));
		    					}
		    				}
		    			}
		    			
		    			
		    			
		    			//REPLACE PARENT CATEGORIES WITH THEIR "OTHERS" SUBCATEGORY
		    			for (int j=0; j<_categoriesArray.size(); j++) {
		    				Category catObj=_categoriesArray.get(j);
		    				Category otherSubcategory=null;
		    				
		    				// A category with children is replaced by its Others subcategory,
		    				// which is created if missing. Every existing transaction filed under
		    				// that parent is edited to use the subcategory instead. Withdrawals
		    				// are re-saved with all split amounts and the total as magnitudes, and
		    				// deposits are re-saved with their amounts unchanged.
		    				if (catObj.getNumberOfChildCategories()>0) {
		    					otherSubcategory=ObdeTraManager.sharedManager().getOthersCategoryInCategory(catObj);
		    					if (otherSubcategory == null) {
		    						otherSubcategory=ObdeTraManager.sharedManager().createOthersCategoryInCategory(catObj);
		    					}
			    				_categoriesArray.set(j, otherSubcategory);
		    				
			    				List<Transaction> trArray=catObj.transactionsArray();
			    				for (Transaction tr : trArray) {
			    					ArrayList<Category> catsArray=(ArrayList)tr.categoriesArray();
			    					int idx=catsArray.indexOf(catObj);								
			    					catsArray.set(idx,otherSubcategory);
			    					if (tr.getTransactionType().equals("WithdrawTransaction")) {
			    						ArrayList<Double> moneyArray=(ArrayList)tr.categoriesMoneyArray();
			    						for (int i1 = 0; i1 < moneyArray.size(); i1++) {
			    							Number amount = moneyArray.get(i1);
			    							moneyArray.set(i1, Double.valueOf(NumberHelper.doubleNumber(Math.abs(amount.doubleValue()))));
			    						}
			    						
										ObdeTraManager.sharedManager().editWithdrawTransaction(tr, tr.getAccount(), tr.getDesc(), (tr.getPayee() == null) ? null : tr.getPayee().getName(), Double.valueOf(NumberHelper.doubleNumber(Math.abs(tr.getAmount()))), null, tr.getDate(), catsArray, moneyArray, tr.getCheckbookNumber(), tr.imagesArray());
			    					}
			    					else if (tr.getTransactionType().equals("DepositTransaction")) {
			    						ObdeTraManager.sharedManager().editDepositTransaction(tr, tr.getAccount(), tr.getDesc(), (tr.getPayee() == null) ? null : tr.getPayee().getName(), tr.getAmount(), null, tr.getDate(), catsArray, tr.categoriesMoneyArray(), tr.getCheckbookNumber(), tr.imagesArray());
			    					}
			    					
			    				}
		    				}
		    			}
		    			
		    			Transaction transaction=null;
		    			Long transactionCheckBookNumber=null;
		    			
		    			// The checkbook text is parsed as a double and truncated to a long, so
		    			// "1024" gives 1024 and "12.7" gives 12. Text that cannot be parsed is
		    			// only logged, and the transaction is still imported without a number.
		    			try {
		    				if (fdiTransaction.getCheckbookNumber() != null) {
		    					Double doubleCheckbookNumber = NumberHelper.parseDouble(fdiTransaction.getCheckbookNumber());
		    					transactionCheckBookNumber = Long.valueOf(doubleCheckbookNumber.longValue());
		    				}
		    			}
		    			catch (Exception e) {
		    				Log.e("finance data importer", "checkbooknumber parse exception: " + fdiTransaction.getCheckbookNumber());
		    			}
		    			
		    			// Only a named target that is not on the not-a-transfer list makes a
		    			// transfer. If the target is missing from the file, unlinked, or linked to
		    			// this same account, no transaction is created for the row.
		    			if (fdiTransaction.transferAccountName != null && !notATransferAccountsNames.contains(fdiTransaction.transferAccountName)) {
		    				
		    				Account toAccount=null;
		    				boolean skipThisTransfer=false;
		    				
		    				//SKIP TRANSFERS ALREADY CREATED FROM THE OPPOSITE ACCOUNT
		    				for (FDIAccount fdiAccount : accountsArray) {
			    				
			    				// The target's linked account is taken from linkedAccountsArray at
			    				// the target's index in accountsArray; a non-Account entry leaves
			    				// toAccount null.
			    				if (fdiAccount.name.equals(fdiTransaction.transferAccountName)) {
			    					int idx=accountsArray.indexOf(fdiAccount);
			    					toAccount=linkedAccountsArray.get(idx);
			    					
			    					if (!(toAccount instanceof Account)) {
			    						toAccount=null;
			    					}
			    					else {
			    							FDITransaction currentTransaction=fdiTransaction;
			    							
			    							for (int j=0;j<createdTransferTransactionsFDIArray.size();j++) {
			    								FDITransaction createdTransaction=createdTransferTransactionsFDIArray.get(j);


			    								// A created transfer is the same movement seen from
			    								// the other side when its amount is the negation of
			    								// this one (their sum is under 0.000001), its date
			    								// text is identical, and the two rows name each
			    								// other's accounts. Example: Checking created -100
			    								// to Savings, and Savings later has +100 from
			    								// Checking with the same date text, so that row is
			    								// skipped. A positive row stored in the record has
			    								// already been divided by the exchange rate.
			    								if (Math.abs(currentTransaction.amount+createdTransaction.amount) < 0.000001) {
			    									if (currentTransaction.dateStr.equals(createdTransaction.dateStr)) {
				    									FDIAccount currentAccount=importAccount;
				    									FDIAccount createdAccount=createdTransferAccountsFDIArray.get(j);
				    									
					    								if (currentTransaction.transferAccountName.equals(createdAccount.name)) {
					    									if (createdTransaction.transferAccountName.equals(currentAccount.name)) {
					    										skipThisTransfer = true;
					    										break;
					    									}
					    								}
			    									}
			    								}
			    							}
			    						}
			    				}
			    				if (skipThisTransfer) {
			    					break;
			    				}
			    			
			    			}
		    				
		    				if (skipThisTransfer) {
		    					continue;
		    				}
		    				
		    				
		    				// Direction follows the sign: a negative row sends money from this
		    				// account to the target, and a positive row receives money from the
		    				// target.
		    				if ((toAccount != null) && !(linkedAccount.equals(toAccount))) {
		    					Account trFromAccount=linkedAccount;
		    					Account trToAccount=toAccount;
		    					Transaction similarTransaction=null;
		    					
		    					if (fdiTransaction.amount>0) {
		    						trFromAccount=toAccount;
		    						trToAccount=linkedAccount;
		    					}
		    					
		    					// Looks for an existing transfer between the same two accounts on
		    					// this date. If one is found in the opposite role, it is adjusted
		    					// to the file's figures instead of a second transfer being
		    					// created; any other outcome falls through to creation.
		    					similarTransaction=ObdeTraManager.sharedManager().getTransferTransactionFromAccount(trToAccount, trFromAccount, fdiTransaction.date, (fdiTransaction.getAmount() > 0.0));
		    					
		    					if (similarTransaction != null) {
		    						boolean oneOfTheCasesParsed=false;
		    						// The existing transfer is a withdrawal and the row is
		    						// positive: the rate becomes the row amount over the
		    						// withdrawal's magnitude, and the recipient leg takes the row
		    						// amount, moving its account balance by the difference.
		    						// Example: withdrawal -100 and row +110 give rate 1.1, and a
		    						// recipient leg of 100 raises that balance by 10.
		    						if ((fdiTransaction.amount>0) && (similarTransaction.getTransactionType().equals("TransferWithdrawTransaction"))) {
		    							oneOfTheCasesParsed=true;
		    							Transaction auxTrans=similarTransaction.getRecipientTransaction();
		    							double newExchangeRate=fdiTransaction.amount/Math.abs(similarTransaction.getAmount());
		    							
		    							similarTransaction.setExchangeRate(Double.valueOf(NumberHelper.doubleNumber(newExchangeRate)));
		    							ObdeTraManager.sharedManager().updateEntity(similarTransaction);
		    							auxTrans.setExchangeRate(Double.valueOf(NumberHelper.doubleNumber(newExchangeRate)));
		    							double oldAmount=auxTrans.getAmount();
		    							auxTrans.setAmount(fdiTransaction.amount);
		    							ObdeTraManager.sharedManager().updateEntity(auxTrans);
		    							Account auxAcc=auxTrans.getAccount();
		    							auxAcc.setBallance(NumberHelper.doubleNumber(auxAcc.getBallance()+(-oldAmount+fdiTransaction.amount)));
		    							ObdeTraManager.sharedManager().updateEntity(auxAcc);
		    							
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", auxTrans);
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", similarTransaction);
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", auxAcc);
		    							ObdeTraManager.sharedManager().saveData();
		    						}
		    						else if ((fdiTransaction.amount<0) && (similarTransaction.getTransactionType().equals("TransferDepositTransaction"))) {
		    							oneOfTheCasesParsed=true;
		    							Transaction auxTrans=similarTransaction.getSenderTransaction();
		    							// The existing transfer is a deposit and the row is
		    							// negative: the rate becomes the deposit over the row's
		    							// magnitude, and the sender leg takes the negative row
		    							// amount. Example: deposit 110 and row -100 give rate 1.1;
		    							// a sender leg of -90 becomes -100, which lowers that
		    							// balance by 10.
		    							double newExchangeRate=Math.abs(similarTransaction.getAmount()/fdiTransaction.amount);
		    							
		    							similarTransaction.setExchangeRate(Double.valueOf(newExchangeRate));
		    							auxTrans.setExchangeRate(Double.valueOf(newExchangeRate));
		    							ObdeTraManager.sharedManager().updateEntity(similarTransaction);
		    							double oldAmount=auxTrans.getAmount();
		    							auxTrans.setAmount(fdiTransaction.amount);
		    							ObdeTraManager.sharedManager().updateEntity(auxTrans);
		    							Account auxAcc=auxTrans.getAccount();
		    							auxAcc.setBallance(NumberHelper.doubleNumber(auxAcc.getBallance()+(-oldAmount+fdiTransaction.amount)));
		    							ObdeTraManager.sharedManager().updateEntity(auxAcc);
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", auxTrans);
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", similarTransaction);
		    							ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", auxAcc);
		    							ObdeTraManager.sharedManager().saveData();
		    						}
		    						
		    						if (oneOfTheCasesParsed) {
		    							continue;
		    						}
		    					}
		    					
		    					// Rate that CurrencyConverter returns for 1 unit between the
		    					// recipient's and the sender's currency names; it is cast to
		    					// Double when passed on.
		    					Number exchangeRate=(Number) CurrencyConverter.convertCurrency(trToAccount.getCurrencyName(), trFromAccount.getCurrencyName(), Double.valueOf(1));
		    					
		    					// A positive row is the receiving side's amount, so it is divided
		    					// by the rate before becoming the transfer amount: rate 2.0 and a
		    					// row of +50 give 25. A negative row passes its magnitude
		    					// unchanged. The division changes the file transaction itself.
		    					if (fdiTransaction.amount>0) {
		    						fdiTransaction.amount/=exchangeRate.doubleValue();
		    					}
		    					
		    					transaction=ObdeTraManager.sharedManager().createTransferTransactionFromAccount(trFromAccount, trToAccount, fdiTransaction.getDesc(), "", Double.valueOf(NumberHelper.doubleNumber(Math.abs(fdiTransaction.amount))), (Double) exchangeRate, null, fdiTransaction.getDate(), null, null);
		    				
		    					// The recipient leg is reconciled here and cleared when its status
		    					// value is 1; the leg returned by the create call gets the same
		    					// treatment in the shared step below.
		    					transaction.getRecipientTransaction().setReconciled(true);
	    						if (transaction.getRecipientTransaction().getStatus().intValue()==1) {
	    							ObdeTraManager.sharedManager().clearTransaction(transaction.getRecipientTransaction());
								}
		    					
		    					
		    					// Recorded at matching positions, so the mirror check can pair
		    					// this transaction with the account it came from.
		    					createdTransferTransactionsFDIArray.add(fdiTransaction);
		    					createdTransferAccountsFDIArray.add(importAccount);
		    				}
		    			}
		    			else {
		    				// Rows that are not transfers become a withdrawal when negative and a
		    				// deposit otherwise, zero included, always with the magnitude as the
		    				// amount.
		    				if (fdiTransaction.amount<0) {
		    					
		    					transaction=ObdeTraManager.sharedManager().createWithdrawTransactionForAccount(linkedAccount, fdiTransaction.getDesc(), payeeName, Double.valueOf(NumberHelper.doubleNumber(Math.abs(fdiTransaction.amount))), null, fdiTransaction.getDate(), _categoriesArray, _categoriesMoneyArray, transactionCheckBookNumber, null);
		    				}
		    				else {
		    					
		    					transaction=ObdeTraManager.sharedManager().createDepositTransactionForAccount(linkedAccount, fdiTransaction.getDesc(), payeeName, Double.valueOf(NumberHelper.doubleNumber(Math.abs(fdiTransaction.amount))), null, fdiTransaction.getDate(), _categoriesArray, _categoriesMoneyArray, transactionCheckBookNumber, null);
		    				}
		    			}
		    			
		    			// Every transaction created above, transfer or not, is cleared when its
		    			// status value is 1 and is marked reconciled. Rows that were adjusted or
		    			// skipped earlier do not reach this point.
		    			if (transaction != null) {
		    				if (transaction.getStatus().intValue()==1) {
		    					ObdeTraManager.sharedManager().clearTransaction(transaction);
		    				}
		    				
		    				transaction.setReconciled(true);
		    			}
		    		}
	        	}
	        	
    		}
    	}
    	
    	// Re-enables balance recalculation on every linked account once all rows are in.
    	for (int i=0;i<accountsArray.size();i++) {
			Account linkedAccount=linkedAccountsArray.get(i);
			if (linkedAccount != null && linkedAccount instanceof Account) {
				linkedAccount.enableBalanceRecalculate();
			}
    	}

    	return true;
    }
    
    /**
     * Applies the category links. A linked Category records the file category's full name as an
     * import link and becomes its associatedCategory. CreateNew makes a new category under the
     * parent's associatedCategory (expense type 1, income type 2) and stores it in place of the
     * option. A parent listed before its children already carries its new category when they are
     * created. The rebuilt list replaces linkedCategoriesArray, so importAccounts finds the
     * created categories.
     */
    public boolean importCategories() {
    	User user=ObdeTraManager.sharedManager().getUser();
    	ArrayList<Object> catsArray=new ArrayList<Object>();
    	// Works on a copy, and linkedCategoriesArray is swapped for it only at the end.
    	catsArray.addAll(linkedCategoriesArray);

    	if (categoriesArray != null) {
        	for (int i=0;i<categoriesArray.size();i++) {
        		Object linkObject=linkedCategoriesArray.get(i);
        		FDICategory importCategory=categoriesArray.get(i);

        		if (linkObject instanceof Category) {
    	    		Category linkedCategory=(Category)linkedCategoriesArray.get(i);
    	    		linkedCategory.addImportLinkID(importCategory.fullName);
    	    		
    	    		importCategory.associatedCategory=(Category)linkObject;
        		}
        		else if (linkObject instanceof Number) {
        			int option=((Number)linkObject).intValue();
        			if (option==CategoriesImportOptionsEnum.CategoriesImportOptionCreateNew) {
        				
        	    		Category category=ObdeTraManager.sharedManager().createCategoryForUser(user, importCategory.name, "category_icon_077.png", (importCategory.parentCategory == null) ? null : importCategory.parentCategory.associatedCategory, importCategory.isExpense ? 1 : 2);
        	    		category.addImportLinkID(importCategory.fullName);
        	    		
        	    		importCategory.associatedCategory=category;
        	        	catsArray.set(i, category);
        			}
        		}
        		
        	}
        	
    	}
    	
    	linkedCategoriesArray=catsArray;
    	return true;
    }
    
    /**
     * Applies the payee links. A linked Payee records the file name as an import link, CreateNew
     * creates a payee with the file name, and DontImport does nothing. A payee that exists after
     * this step also records the full name of the category linked to it. Created payees are not
     * written back into linkedPayeesArray, so later lookups still see option 1.
     */
    public boolean importPayees() {
    	User user=ObdeTraManager.sharedManager().getUser();
    	
    	if (payeesArray != null) {
        	for (int i=0;i<payeesArray.size();i++) {
        		Payee linkedPayee = null;
        		Object linkObject=linkedPayeesArray.get(i);
        		String importPayeeName=payeesArray.get(i);

        		if (linkObject instanceof Payee) {
        			linkedPayee=(Payee)linkedPayeesArray.get(i);
    	    		linkedPayee.addImportLinkID(importPayeeName);
        		}
        		else {
        			// Non-Payee links are cast to Number, so every entry must be either a Payee or
        			// an option.
        			int option=((Number)linkObject).intValue();
        			if (option==PayeesImportOptionsEnum.PayeesImportOptionCreateNew) {
        				linkedPayee = ObdeTraManager.sharedManager().createPayeeForUser(user, importPayeeName);
        			}
        		}

        		if (linkedPayee != null) {
        			Category category=getLinkedCategoryForImportPayee(importPayeeName);
        			if (category != null) {
        				linkedPayee.addImportLinkID(category.fullName());
        			}
        		}
        	}
    	}

    	
    	
    	return true;
    }
    
    /**
     * The order matters: categories come first so that importPayees and importAccounts see the
     * created categories in linkedCategoriesArray, and payees come before accounts. A step
     * returning false stops the later ones, and each step here returns true when it completes.
     */
    public boolean importFile() {
    	boolean res=true;
    	res&=importCategories();
    	
    	if (res) {
    		res&=importPayees();
    	}

    	if (res) {
    		res&=importAccounts();
    	}
    	
    	return res;
    }
    
    /**
     * Rebuilds the four duplicate lists. For each linked account, every file row is compared with
     * the account's transaction history and paired with the first existing transaction whose
     * amount is within 0.001 and whose date DateHelper reports as the same. Each pair starts with
     * option 0, ClearAndReconcile, and records the account index. One existing transaction can be
     * paired with several rows. Returns whether any pair was found.
     */
    public boolean findTransactionsDuplicates() {
    	FDIAccount fdiAccount;
    	boolean isDuplicatesFounded=false;
    	
    	duplicateLinkedTransactionsAccountIdxArray=null;
    	duplicateLinkedTransactionsAccountIdxArray=new ArrayList<Object>();
    	duplicateImportTransactionsArray=null;
    	duplicateImportTransactionsArray=new ArrayList<FDITransaction>();
    	duplicateTransactionsArray=null;
    	duplicateTransactionsArray=new ArrayList<Transaction>();
    	duplicateTransactionsOptionsArray=null;
    	duplicateTransactionsOptionsArray=new ArrayList<Number>();

    	for (int i=0;i<accountsArray.size();i++) {
    		fdiAccount=accountsArray.get(i);
    		Account mwAccount=linkedAccountsArray.get(i);
    		
    		if (mwAccount instanceof Account && fdiAccount.transactionsArray != null) {
	    		int k;

	    		for (k=0;k<fdiAccount.transactionsArray.size();k++) {
	    			FDITransaction fdiTransaction=fdiAccount.transactionsArray.get(k);
	    			
	    			for (Transaction transaction : mwAccount.transactionsHistory()) {
	    				if ((Math.abs(transaction.getAmount()-fdiTransaction.amount) < 0.001) &&
	    						(DateHelper.isDateSameAsDate(transaction.getDate(),fdiTransaction.date,true))) {
	    					duplicateImportTransactionsArray.add(fdiTransaction);
	    					duplicateTransactionsArray.add(transaction);
	    					duplicateTransactionsOptionsArray.add(NumberHelper.intNumber(0));
	    					duplicateLinkedTransactionsAccountIdxArray.add(NumberHelper.intNumber(i));
	    					isDuplicatesFounded=true;
	    					break;
	    				}
	    			}
				}
    		}
    	}   	
    	
    	return isDuplicatesFounded;
    	
    }

    /**
     * Base loader, run on DataLoadingThread; it only logs and returns false, so a subclass has to
     * replace it for anything to be read.
     */
    public boolean loadFromSourceData() {
    	Log.e("obdetra", "Should be implemented in child class.");
    	return false;
    }
    
    
	/**
	 * Tests a candidate date pattern against every file date. With a known separator, the pattern
	 * must contain it, and the longest part of each split date must have four or more characters
	 * exactly when the pattern has "yyyy". DateHelper must also parse each date. Example:
	 * separator "/", pattern "dd/MM/yy" and date "03/04/2021" fail on the four-digit part. With no
	 * file transactions, any pattern that contains the separator passes.
	 */
	public boolean isDateFormatAcceptable(String format) {
		if (transactionsDatesSeparator != null) {
			if (format.indexOf(transactionsDatesSeparator) == -1) {
				return false;
			}
		}
				
		if (format != null) {
			boolean isYYYY = (format.toLowerCase().indexOf("yyyy") != -1);
			Pattern pattern = null;
			
				pattern = (transactionsDatesSeparator != null) ? 
						Pattern.compile(transactionsDatesSeparator.equals("^") ? "\\" + transactionsDatesSeparator : Pattern.quote("\\" + transactionsDatesSeparator)) : null;
			
			

			
    		//LOAD ALL DATES AND TEST TO BE CORRECT

    	    for (FDIAccount account : accountsArray()) {
    	        if (account != null && account.transactionsArray != null) {
	    			for (FDITransaction tr : account.getTransactionsArray()) {
	    				
	    				if (transactionsDatesSeparator != null) {
		    				String[] dateComponents = StringsHelper.FASTcustomSplitFromString(tr.dateStr, "\\" + transactionsDatesSeparator, pattern);
		    				
		    				int maxElementLength = 0;
		    				for (int indexStr = 0; indexStr < dateComponents.length; indexStr++) {
		    					String dateElement = dateComponents[indexStr];
		    					if (dateElement.length() > maxElementLength) {
		    						maxElementLength = dateElement.length();
		    					}
		    				}
		    				

		    				if (!isYYYY && maxElementLength >= 4) {
		    					return false;
		    				}
		    				else if (isYYYY && maxElementLength < 4) {
		    					return false;
		    				}
	    				}

	    				if (DateHelper.dateFromString(tr.dateStr, format) == null) {
	    					return false;
	    				}
	    			}
    	        }
    	    }
			
			return true;
			
		}
		else {
			return false;
		}
	}
	
	/**
	 * Re-parses every file date with format. A date that fails has its first two non-digit
	 * characters swapped for the first two characters of the format that are not d, m or y, and is
	 * parsed again. On success the rewritten text replaces dateStr; on failure the method returns
	 * false at once, leaving earlier dates already updated. Any exception also gives false.
	 */
	public boolean recalculateDatesUsingFormat(String format) {
		try {
		    for (FDIAccount account : accountsArray) {
		        if (account != null && account.transactionsArray != null) {
	    			for (FDITransaction tr : account.transactionsArray) {
	    				tr.date=DateHelper.dateFromString(tr.dateStr, format);
	    				
	    				if (tr.date == null) {
		    				//REPLACE THE DELIMITERS OF THE DATE WITH THE ONES FROM THE FORMAT
		    				String differentFormat = tr.dateStr;
		    				String delimiter1FromFormat = "";
		    				String delimiter2FromFormat = "";
		    				int indexDelimiter1 = NSNotFound;
		    				int indexDelimiter2 = NSNotFound;
		    				
		    				// Marks where the date's first two delimiters are; a date with fewer
		    				// delimiters keeps NSNotFound for the rest.
		    				for (int i = 0; i < differentFormat.length(); i++) {
		    					NSRange rightRange = new NSRange();
		    					rightRange.length = 1;
		    					rightRange.location = i;
		    					
		    					String charFromTransaction = differentFormat.substring(rightRange.location, rightRange.location + rightRange.length);
		    					if (Character.isDigit(charFromTransaction.charAt(0)) == false) {
		    						if (indexDelimiter1 == NSNotFound) {
		    							indexDelimiter1 = i;
		    						}
		    						else if (indexDelimiter2 == NSNotFound) {
		    							indexDelimiter2 = i;
		    						}
		    					}
		    				}
		    				
		    				
		    				// Collects the format's first two characters that are not d, m or y in
		    				// either case; a format with fewer leaves the rest empty.
		    				for (int i = 0; i < format.length(); i++) {
		    					NSRange rightRange = new NSRange();
		    					rightRange.length = 1;
		    					rightRange.location = i;
		    					
		    					String charFromFormat = format.substring(rightRange.location, rightRange.location + rightRange.length);
		    					
		    					if ((charFromFormat.toLowerCase().equals("d") == false) && 
		    							(charFromFormat.toLowerCase().equals("m") == false) && 
		    							(charFromFormat.toLowerCase().equals("y") == false)) {
		    						
		    						if (delimiter1FromFormat.equals("")) {
		    							delimiter1FromFormat = charFromFormat;
		    						}
		    						else if (delimiter2FromFormat.equals("")) {
		    							delimiter2FromFormat = charFromFormat;
		    						}
		    					}
		    				}
		    				
		    				// Example: format "dd/MM/yyyy" turns "03-04-2021" into "03/04/2021". A
		    				// position still at NSNotFound makes substring throw in both attempts;
		    				// the exception is swallowed and the text is left unchanged.
		    				NSRange rightRange = new NSRange();
			    			rightRange.length = 1;
			    			rightRange.location = indexDelimiter1;
			    			
			    			 {
			    				try {
			    					differentFormat = differentFormat.substring(0, rightRange.location) + delimiter1FromFormat + 
				    				differentFormat.substring(rightRange.location + 1);
			    				}
			    				catch (Exception e) {
			    					 {
			    						try {
			    							differentFormat = differentFormat.substring(0, rightRange.location) + delimiter1FromFormat;
			    						}
			    						catch (Exception e2) {
			    							
			    						}
			    					}
			    				}
							 }
			    			
			    			rightRange.location = indexDelimiter2;
			    			
			    			 {
			    				try {
			    					differentFormat = differentFormat.substring(0, rightRange.location) + delimiter2FromFormat + 
				    				differentFormat.substring(rightRange.location + 1);
			    				}
			    				catch (Exception e) {
			    					 {
			    						try {
			    							differentFormat = differentFormat.substring(0, rightRange.location) + delimiter2FromFormat;
			    						}
			    						catch (Exception e2) {
			    							 
			    						}
			    					}
			    				}
							 }
			    			
			    			
			    			tr.date=DateHelper.dateFromString(differentFormat, format);

			    			if (tr.date == null) {
			    				return false;
			    			}
			    			else {
			    				tr.dateStr = differentFormat;
			    			}
	    				}
	    			}
		        }
		    }
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	

	/**
	 * Lists the candidate patterns for findoutAcceptableDateFormats, 49 entries in all. They are
	 * 16 orderings of day, month (MM or MMM) and year (yy or yyyy) joined by separator, then fixed
	 * patterns without separators, patterns with an apostrophe before the year, "MMM dd, yyyy",
	 * and month-name variants. In SimpleDateFormat '' is a literal apostrophe, so "MM/dd''yy"
	 * reads text like "04/03'21". Some fixed patterns appear twice.
	 */
	public List<String> dateFormatsWithSeparator(String separator) {
		String format1 = "MM" + separator + "dd" + separator + "yyyy";
		String format2 = "dd" + separator + "MM" + separator + "yyyy";
		String format3 = "yyyy" + separator + "dd" + separator + "MM";
		String format4 = "yyyy" + separator + "MM" + separator + "dd";
		String format5 = "dd" + separator + "MM" + separator + "yy";
		String format6 = "MM" + separator + "dd" + separator + "yy";
		String format7 = "yy" + separator + "dd" + separator + "MM";
		String format8 = "yy" + separator + "MM" + separator + "dd";
		String format9 = "MMM" + separator + "dd" + separator + "yyyy";
		String format10 = "dd" + separator + "MMM" + separator + "yyyy";
		String format11 = "yyyy" + separator + "dd" + separator + "MMM";
		String format12 = "yyyy" + separator + "MMM" + separator + "dd";
		String format13 = "dd" + separator + "MMM" + separator + "yy";
		String format14 = "MMM" + separator + "dd" + separator + "yy";
		String format15 = "yy" + separator + "dd" + separator + "MMM";
		String format16 = "yy" + separator + "MMM" + separator + "dd";

		String quicktelerStrangeFormat1 = "MM/dd''yy";
		String quicktelerStrangeFormat2 = "dd/MM''yy";
		String quicktelerStrangeFormat3 = "dd.MM''yyyy";
		String quicktelerStrangeFormat4 = "dd/MM''yyyy";
		String quicktelerStrangeFormat5 = "dd.MM''yy";
		String quicktelerStrangeFormat6 = "dd/MM''yy";
		String quicktelerStrangeFormat7 = "MM.dd''yyyy";
		String quicktelerStrangeFormat8 = "MM/dd''yyyy";
		String quicktelerStrangeFormat9 = "MM.dd''yy";
		String quicktelerStrangeFormat10 = "MM/dd''yy";
		
		String quicktelerStrangeFormat1Reversed = "yyMMdd";
		String quicktelerStrangeFormat2Reversed = "yyddMM";
		String quicktelerStrangeFormat3Reversed = "MMddyyyy";
		String quicktelerStrangeFormat4Reversed = "ddMMyyyy";
		String quicktelerStrangeFormat5Reversed = "yyyyMMdd";
		String quicktelerStrangeFormat6Reversed = "yyyyddMM";
		
		String quicktelerStrangeFormat1Space = "MMM dd, yyyy"; 

		String monthNameFormat1Reversed = "yyMMMdd";
		String monthNameFormat2Reversed = "yyddMMM";
		String monthNameFormat3Reversed = "MMMddyyyy";
		String monthNameFormat4Reversed = "ddMMMyyyy";
		String monthNameFormat5Reversed = "yyyyMMMdd";
		String monthNameFormat6Reversed = "yyyyddMMM";

		String monthSeparatorFormat1Space = "MMM/dd''yy";
		String monthSeparatorFormat2Space = "dd/MMM''yy";
		String monthSeparatorFormat3Space = "dd.MMM''yyyy";
		String monthSeparatorFormat4Space = "dd/MMM''yyyy";
		String monthSeparatorFormat5Space = "dd.MMM''yy";
		String monthSeparatorFormat6Space = "dd/MMM''yy";
		String monthSeparatorFormat7Space = "MMM.dd''yyyy";
		String monthSeparatorFormat8Space = "MMM/dd''yyyy";
		String monthSeparatorFormat9Space = "MMM.dd''yy";
		String monthSeparatorFormat10Space = "MMM/dd''yy";
		
		List<String> formats = new ArrayList<String>();
		
		formats.add(format1);
		formats.add(format2);
		formats.add(format3);
		formats.add(format4);
		formats.add(format5);
		formats.add(format6);
		formats.add(format7);
		formats.add(format8);
		formats.add(format9);
		formats.add(format10);
		formats.add(format11);
		formats.add(format12);
		formats.add(format13);
		formats.add(format14);
		formats.add(format15);
		formats.add(format16);

		formats.add(quicktelerStrangeFormat1Reversed);
		formats.add(quicktelerStrangeFormat2Reversed);
		formats.add(quicktelerStrangeFormat3Reversed);
		formats.add(quicktelerStrangeFormat4Reversed);
		formats.add(quicktelerStrangeFormat5Reversed);
		formats.add(quicktelerStrangeFormat6Reversed);
		
		formats.add(quicktelerStrangeFormat1);
		formats.add(quicktelerStrangeFormat2);
		formats.add(quicktelerStrangeFormat3);
		formats.add(quicktelerStrangeFormat4);
		formats.add(quicktelerStrangeFormat5);
		formats.add(quicktelerStrangeFormat6);
		formats.add(quicktelerStrangeFormat7);
		formats.add(quicktelerStrangeFormat8);
		formats.add(quicktelerStrangeFormat9);
		formats.add(quicktelerStrangeFormat10);
		    
		formats.add(quicktelerStrangeFormat1Space);
		
		formats.add(monthNameFormat1Reversed);
		formats.add(monthNameFormat2Reversed);
		formats.add(monthNameFormat3Reversed);
		formats.add(monthNameFormat4Reversed);
		formats.add(monthNameFormat5Reversed);
		formats.add(monthNameFormat6Reversed);
		
		formats.add(monthSeparatorFormat1Space);
		formats.add(monthSeparatorFormat2Space);
		formats.add(monthSeparatorFormat3Space);
		formats.add(monthSeparatorFormat4Space);
		formats.add(monthSeparatorFormat5Space);
		formats.add(monthSeparatorFormat6Space);
		formats.add(monthSeparatorFormat7Space);
		formats.add(monthSeparatorFormat8Space);
		formats.add(monthSeparatorFormat9Space);
		formats.add(monthSeparatorFormat10Space);

		return formats;
	}
	
	/**
	 * Keeps, in candidate order, each pattern that isDateFormatAcceptable passes for all file
	 * dates. The candidates are those from dateFormatsWithSeparator plus the detected
	 * transactionsDatesFormat when it is not already among them.
	 */
	public void findoutAcceptableDateFormats() {
		ArrayList<String> acceptableFormats = new ArrayList<String>();
		
		List<String> datesFormats = dateFormatsWithSeparator(transactionsDatesSeparator);
		
		if (transactionsDatesFormat != null && !datesFormats.contains(transactionsDatesFormat)) {
			datesFormats.add(transactionsDatesFormat);
		}
		
		for (String dateFormat : datesFormats) {
			if (isDateFormatAcceptable(dateFormat)) {
				acceptableFormats.add(dateFormat);
			}
		}
		
		transactionsAcceptableDatesFormats = acceptableFormats;
	}
	
	// Detects the date separator and format of the imported transactions and re-parses their dates
	public void findoutDateFormatAndRecalculateTransactionsDates() {
		
		// Apostrophe-year patterns, tried in this order on dates that contain an apostrophe
		// together with "/" or "."; the first one that parses wins.
		String quicktelerStrangeFormat1 = "MM/dd''yy";
		String quicktelerStrangeFormat2 = "dd/MM''yy";
		String quicktelerStrangeFormat3 = "dd.MM''yyyy";
		String quicktelerStrangeFormat4 = "dd/MM''yyyy";
		String quicktelerStrangeFormat5 = "dd.MM''yy";
		String quicktelerStrangeFormat6 = "dd/MM''yy";
		String quicktelerStrangeFormat7 = "MM.dd''yyyy";
		String quicktelerStrangeFormat8 = "MM/dd''yyyy";
		String quicktelerStrangeFormat9 = "MM.dd''yy";
		String quicktelerStrangeFormat10 = "MM/dd''yy";
		
		boolean isQuicktelerStrangeFormat1 = false;
		boolean isQuicktelerStrangeFormat2 = false;
		boolean isQuicktelerStrangeFormat3 = false;
		boolean isQuicktelerStrangeFormat4 = false;
		boolean isQuicktelerStrangeFormat5 = false;
		boolean isQuicktelerStrangeFormat6 = false;
		boolean isQuicktelerStrangeFormat7 = false;
		boolean isQuicktelerStrangeFormat8 = false;
		boolean isQuicktelerStrangeFormat9 = false;
		boolean isQuicktelerStrangeFormat10 = false;
		
		Locale locale = Locale.getDefault();
		SimpleDateFormat df1 = new SimpleDateFormat(quicktelerStrangeFormat1, locale);
		SimpleDateFormat df2 = new SimpleDateFormat(quicktelerStrangeFormat2, locale);
		SimpleDateFormat df3 = new SimpleDateFormat(quicktelerStrangeFormat3, locale);
		SimpleDateFormat df4 = new SimpleDateFormat(quicktelerStrangeFormat4, locale);
		SimpleDateFormat df5 = new SimpleDateFormat(quicktelerStrangeFormat5, locale);
		SimpleDateFormat df6 = new SimpleDateFormat(quicktelerStrangeFormat6, locale);
		SimpleDateFormat df7 = new SimpleDateFormat(quicktelerStrangeFormat7, locale);
		SimpleDateFormat df8 = new SimpleDateFormat(quicktelerStrangeFormat8, locale);
		SimpleDateFormat df9 = new SimpleDateFormat(quicktelerStrangeFormat9, locale);
		SimpleDateFormat df10 = new SimpleDateFormat(quicktelerStrangeFormat10, locale);
		// Strict parsing, so a field out of range such as month 13 makes parse throw instead of
		// rolling over.
		df1.setLenient(false);
		df2.setLenient(false);
		df3.setLenient(false);
		df4.setLenient(false);
		df5.setLenient(false);
		df6.setLenient(false);
		df7.setLenient(false);
		df8.setLenient(false);
		df9.setLenient(false);
		df10.setLenient(false);
		
	    // Scans until a separator is known or an apostrophe pattern has matched. Spaces become
	    // zeros before parsing, so " 4/03'21" is tried as "04/03'21". The separator is the first
	    // character of a date that is neither letter nor digit, e.g. "." for "03.04.2021" and " "
	    // for "Dec 25, 2021".
	    for (FDIAccount account : accountsArray) {
	        if (account != null && account.transactionsArray != null) {
    			for (FDITransaction tr : account.transactionsArray) {
    				int range1 = tr.dateStr.indexOf("/");
    				int range2 = tr.dateStr.indexOf("'");
    				int range3 = tr.dateStr.indexOf(".");
    				
    				if (((range1 != NSNotFound) && (range2 != NSNotFound)) || 
    						((range2 != NSNotFound) && (range3 != NSNotFound))) {
    					
    					String strangeDateStr = tr.dateStr.replace(" ", "0");
    					
    					try {
    						df1.parse(strangeDateStr);
    						isQuicktelerStrangeFormat1 = true;
    						break;
    					}
    					catch (Exception e) {
    						try {
        						df2.parse(strangeDateStr);
        						isQuicktelerStrangeFormat2 = true;
        						break;
        					}
        					catch (Exception e1) {
        						try {
            						df3.parse(strangeDateStr);
            						isQuicktelerStrangeFormat3 = true;
            						break;
            					}
            					catch (Exception e2) {
            						try {
                						df4.parse(strangeDateStr);
                						isQuicktelerStrangeFormat4 = true;
                						break;
                					}
                					catch (Exception e3) {
                						try {
                    						df5.parse(strangeDateStr);
                    						isQuicktelerStrangeFormat5 = true;
                    						break;
                    					}
                    					catch (Exception e4) {
                    						try {
                        						df6.parse(strangeDateStr);
                        						isQuicktelerStrangeFormat6 = true;
                        						break;
                        					}
                        					catch (Exception e5) {
                        						try {
                            						df7.parse(strangeDateStr);
                            						isQuicktelerStrangeFormat7 = true;
                            						break;
                            					}
                            					catch (Exception e6) {
                            						try {
                                						df8.parse(strangeDateStr);
                                						isQuicktelerStrangeFormat8 = true;
                                						break;
                                					}
                                					catch (Exception e7) {
                                						try {
                                    						df9.parse(strangeDateStr);
                                    						isQuicktelerStrangeFormat9 = true;
                                    						break;
                                    					}
                                    					catch (Exception e8) {
                                    						try {
                                        						df10.parse(strangeDateStr);
                                        						isQuicktelerStrangeFormat10 = true;
                                        						break;
                                        					}
                                        					catch (Exception e9) {
                                        						;
                                        					}
                                    						
                                    					}
                                					}
                            						
                            					}
                        						
                        					}
                    						
                    					}
                					}
                					
            					}
        						
        					}
    					}
    					
    					
    				}
    				
    				if (tr.dateStr.length() > 0) {
    					for (int i = 0; i < tr.dateStr.length(); i++) {
    						char ch = tr.dateStr.charAt(i);
    						if (Character.isLetterOrDigit(ch) == false) {
    							transactionsDatesSeparator = ch + "";
    							break;
    						}
    					}
    				}
    				
    				// Stops at the first transaction that gave a separator or an apostrophe match;
    				// the check after the inner loop stops the account loop the same way.
    				if (transactionsDatesSeparator != null || isQuicktelerStrangeFormat1 || isQuicktelerStrangeFormat2 || 
    						isQuicktelerStrangeFormat3 || isQuicktelerStrangeFormat4 || isQuicktelerStrangeFormat5 || isQuicktelerStrangeFormat6 || 
    						isQuicktelerStrangeFormat7 || isQuicktelerStrangeFormat8  || 
    						isQuicktelerStrangeFormat9 || isQuicktelerStrangeFormat10) {
    					
    					break;
    				}
    			}
	        }
	        
	        if (transactionsDatesSeparator != null || isQuicktelerStrangeFormat1 || isQuicktelerStrangeFormat2 || 
					isQuicktelerStrangeFormat3 || isQuicktelerStrangeFormat4 || isQuicktelerStrangeFormat5 || isQuicktelerStrangeFormat6 || 
					isQuicktelerStrangeFormat7 || isQuicktelerStrangeFormat8  || 
					isQuicktelerStrangeFormat9 || isQuicktelerStrangeFormat10) {
				
				break;
			}
	        
	    }
	    
	    // No apostrophe pattern matched, so the day, month and year positions are inferred from
	    // the numbers in the split dates.
	    if (!isQuicktelerStrangeFormat1 && !isQuicktelerStrangeFormat2 && 
				!isQuicktelerStrangeFormat3 && !isQuicktelerStrangeFormat4 && !isQuicktelerStrangeFormat5 && !isQuicktelerStrangeFormat6 && 
				!isQuicktelerStrangeFormat7 && !isQuicktelerStrangeFormat8 && 
				!isQuicktelerStrangeFormat9 && !isQuicktelerStrangeFormat10) {
	    	
	    	//FIND THE POSITIONS OF YEAR, MONTH AND DAY IN THE DATES
	    	int yearPos = NSNotFound;
	    	int monthPos = NSNotFound;
	    	int dayPos = NSNotFound;
	    	boolean isCorrect = false;
	    	Pattern pattern = null;
	    	
	    	pattern = (transactionsDatesSeparator != null) ? 
	    			Pattern.compile(transactionsDatesSeparator.equals("\\^") ? transactionsDatesSeparator : Pattern.quote(transactionsDatesSeparator)) : null;
	    	
	    	for (FDIAccount account : accountsArray) {
	    		if (account != null && account.transactionsArray != null) {
	    			for (FDITransaction tr : account.transactionsArray) {
	    				if (tr.dateStr.length() > 0) {
	    					String[] dateComponents = null;
	    					try {
	    						dateComponents = StringsHelper.FASTcustomSplitFromString(tr.dateStr, transactionsDatesSeparator, pattern);
	    					}
	    					catch (Exception e) {
	    						isCorrect = false;
	    					}

	    					if (dateComponents != null) {
	    						// Within a date, a part longer than two characters or above 31 is
	    						// the year, and a part above 12 is the day. Both positions persist
	    						// across dates, so "05/06/2021" can give the year and a later
	    						// "13/06/2021" the day. Once both are known, the month takes the
	    						// remaining slot, 3 - year - day, since the slots are 0, 1 and 2.
	    						// Example: "25/12/2021" gives day 0, year 2 and month 1.
	    						for (int k = 0; k < 3; k++) {
	    							for (int j = 0; j < dateComponents.length; j++) {
	    								if (yearPos != NSNotFound && j == yearPos) {
	    									continue;
	    								}
	    								
	    								String dateCompStr = dateComponents[j];
	    								
	    								try {
	    									if (yearPos == NSNotFound && ((dateCompStr.length() > 2) || (Integer.parseInt(dateCompStr) > 31))) {
	    										yearPos = j;
	    									}
	    									else if (dayPos == NSNotFound && Integer.parseInt(dateCompStr) > 12) {
	    										dayPos = j;
	    									}
	    								}
	    								catch (Exception e) {
	    									
	    								}
	    							}
	    							
	    							if (yearPos != NSNotFound && dayPos != NSNotFound) {
	    								monthPos = 3 - yearPos - dayPos;
	    								isCorrect = true;
	    								break;
	    							}
	    						}
	    					}
	    				}
	    				
	    				if (isCorrect) {
	    					break;
	    				}
	    			}
	    			
	    			if (isCorrect) {
	    				break;
	    			}
	    		}
	    	}
	    	
	    	// The built pattern joins yyyy, MM and dd with the separator in the found positions,
	    	// e.g. "dd/MM/yyyy". If re-parsing the dates with it fails, the pattern is set back to
	    	// null.
	    	if (isCorrect) {
	    		String[] dateComponents = new String[3];
	    		dateComponents[yearPos] = "yyyy";
	    		dateComponents[monthPos] = "MM";
	    		dateComponents[dayPos] = "dd";
	    		
	    		StringBuilder dateFormatStr = new StringBuilder(dateComponents[0]);
	    		for (int i = 1; i < 3; i++) {
	    			dateFormatStr.append(transactionsDatesSeparator + dateComponents[i]);
	    		}
	    		
	    		transactionsDatesFormat = dateFormatStr.toString();
	    		
	    		Log.e("message", "Date format detected:" + transactionsDatesFormat + ", separator:" + transactionsDatesSeparator);
	    		
	    		if (recalculateDatesUsingFormat(transactionsDatesFormat) == false) {
	    			Log.e("convert date", "Calculated date format is wrong: not all transactions dates were converted.");
	    			transactionsDatesFormat = null;
	    		}
	    		
	    		return;
	    	}
	    	
	    	// The positions could not be inferred, so no pattern is set.
	    	transactionsDatesFormat = null;
	    	return;
	    }
	    
	    //NORMALIZE THE STRANGE DATES TO "/" SEPARATED DATES
	    boolean keepStrangeFormat = false;
	    if (!keepStrangeFormat) {
	    	for (FDIAccount account : accountsArray) {
    	        if (account != null && account.transactionsArray != null) {
	    			for (FDITransaction tr : account.transactionsArray) {
	    				tr.dateStr = tr.dateStr.replace(" ", "0");
	    				tr.dateStr = tr.dateStr.replace("'", "/");
	    				tr.dateStr = tr.dateStr.replace(".", "/");
	    			}
    	        }
    	    }
			
			transactionsDatesFormat = null;
			transactionsDatesSeparator = "/";
			
			return;
		}
	    
    	transactionsDatesFormat = null;
    	
    	if (isQuicktelerStrangeFormat1) {
			transactionsDatesFormat = quicktelerStrangeFormat1;
    	}
    	else if (isQuicktelerStrangeFormat2) {
			transactionsDatesFormat = quicktelerStrangeFormat2;
    	}
    	else if (isQuicktelerStrangeFormat3) {
			transactionsDatesFormat = quicktelerStrangeFormat3;
    	}
    	else if (isQuicktelerStrangeFormat4) {
			transactionsDatesFormat = quicktelerStrangeFormat4;
    	}
    	else if (isQuicktelerStrangeFormat5) {
			transactionsDatesFormat = quicktelerStrangeFormat5;
    	}
    	else if (isQuicktelerStrangeFormat6) {
			transactionsDatesFormat = quicktelerStrangeFormat6;
    	}
    	else if (isQuicktelerStrangeFormat7) {
			transactionsDatesFormat = quicktelerStrangeFormat7;
    	}
    	else if (isQuicktelerStrangeFormat8) {
			transactionsDatesFormat = quicktelerStrangeFormat8;
    	}
    	else if (isQuicktelerStrangeFormat9) {
			transactionsDatesFormat = quicktelerStrangeFormat9;
    	}
    	else if (isQuicktelerStrangeFormat10) {
			transactionsDatesFormat = quicktelerStrangeFormat10;
    	}
    	
    	transactionsDatesSeparator = "/";
	}
	
	/**
	 * Re-parses every file amount with NumberHelper.parseDouble and turns each split amount from
	 * text into a number, with a null split becoming 0.0. The split list is replaced only when it
	 * has entries. Split amounts are cast to String, so they are expected to still be text.
	 * importAccounts and recalculateTransactionsSplitPayments need the numeric form produced here.
	 */
	public boolean recalculateAmountUsingDecimalSeparator (String separator) {
		for (int i = 0; i < accountsArray.size(); i++) {
	        FDIAccount account = accountsArray.get(i);
	        if (account != null && account.transactionsArray != null) {
		    	for (int j = 0; j < account.transactionsArray.size(); j++) {
		        	FDITransaction tr = account.transactionsArray.get(j);
		        	tr.amount = NumberHelper.parseDouble(tr.amountStr);
		        	
		        	ArrayList<Object> catsMoney = new ArrayList<Object>();
		        	
		        	for (Object amountStr : tr.categoriesMoney) {
		        		if (amountStr != null) {
		        			Number amount = NumberHelper.parseDouble((String)amountStr).doubleValue();
		        			catsMoney.add(amount);
		        		}
		        		else {
		        			catsMoney.add(0.0);
		        		}
		        	}
		        	
		        	if (catsMoney.size() > 0) {
		        		tr.categoriesMoney = catsMoney;
		        	}
		        	
		        	ArrayList<FDITransaction> auxSwap = account.transactionsArray;
		        	auxSwap.set(j, tr);
		        	account.transactionsArray = auxSwap;
		        }
	        }
	        
	        accountsArray.set(i, account);
	    }
		
		return true;
	}
	
	/**
	 * When the text is wrapped in parentheses they are removed, then every character other than
	 * digits, ",", ".", "+" and "-" is dropped, and null is returned when nothing is left.
	 * Example: "(1,234.50 USD)" gives "1,234.50" and "$-12.00" gives "-12.00"; the parentheses do
	 * not add a minus sign. The input must not be null.
	 */
	public String getAmountFromString(String currentAmount) {
    	String result = null;
    	
    	if (currentAmount.startsWith("(") && currentAmount.endsWith(")")) {
    		currentAmount = currentAmount.replace("(", "").replace(")", "");
    	}
    	
    	//REMOVE ALL CHARACTERS EXCEPT DIGITS, SEPARATORS AND SIGNS
    	String strippedString = currentAmount.replaceAll("[^\\d,.+-]", "");
    	
    	if (strippedString.length() > 0) {
			currentAmount = strippedString;
			result = currentAmount;
		}
			
		return result;
	}
	
	/**
	 * Guesses the decimal separator from the amount texts, then re-parses all amounts. Within one
	 * amount, separator characters are collected in order with their distance from the end, and a
	 * character equal to the previously recorded one is taken as the grouping separator. The first
	 * amount with two different separators settles it: the last one is decimal and the one before
	 * it is grouping. Otherwise the amounts with a single separator decide.
	 */
	public void findOutAmountFormatAndRecalculateTransactionsAmount() {
		char decimalSep = 0, groupSep = 0;
		char onlyOneSep1 = 0, onlyOneSep2 = 0;
		int onlyOneSep1Pos = NSNotFound, onlyOneSep2Pos = NSNotFound;
		
		for (FDIAccount account : accountsArray) {
	        if (account != null && account.transactionsArray != null) {
	        	for (FDITransaction tr : account.transactionsArray) {
	    			char[] findedSepArray = new char[256];
	    			findedSepArray[0] = 0;
	    			Integer[] findedSepPosArray = new Integer[256];
	    			findedSepPosArray[0] = 0;
	    			int findedSepCount = 0;
	    			
	    			String amountStr = getAmountFromString(tr.amountStr);
	    			
	    			if (amountStr != null) {
	    				// Example: "1,234,567.89" records "," at distance 10, sees "," again and
	    				// makes it grouping, then records "." at distance 2. So "." is decimal,
	    				// "," is grouping, and the scan ends.
	    				for (int i = 0; i < amountStr.length(); i++) {
	    					char ch = amountStr.charAt(i);
	    					if (((ch < '0') || (ch > '9')) && (ch != '-') && (ch != '+')) {
	    						if (findedSepCount == 0 || findedSepArray[findedSepCount - 1] != ch) {
	    							findedSepPosArray[findedSepCount] = amountStr.length() - i - 1;
	    							
	    							findedSepArray[findedSepCount] = ch;
	    			    			
	    			    			findedSepCount++;
	    						}
	    						else {
	    							//A REPEATED SEPARATOR IS A GROUPING SEPARATOR
	    							if (findedSepCount > 0 && findedSepArray[findedSepCount - 1] == ch) {
	    								groupSep = ch;
	    							}
	    						}
	    						
	    					}
	    				}
	    			}
	    			
	    			// Amounts with a single separator kind keep up to two different characters,
	    			// each with the distance from the end where it was first seen.
	    			if (findedSepCount == 1) {
	    				if (onlyOneSep1 == 0) {
	    					onlyOneSep1 = findedSepArray[0];
	    					onlyOneSep1Pos = findedSepPosArray[0];
	    				}
	    				else if (onlyOneSep2 == 0 && findedSepArray[0] != onlyOneSep1) {
	    					onlyOneSep2 = findedSepArray[0];
	    					onlyOneSep2Pos = findedSepPosArray[0];
	    				}
	    			}
	    			else if (findedSepCount > 1) {
	    				decimalSep = findedSepArray[findedSepCount - 1];
	    				groupSep = findedSepArray[findedSepCount - 2];
	    				
	    				break;
	    			}
	    			
				}
	        	
	        	if (decimalSep != 0 && groupSep != 0) {
	        		break;
	        	}
	        }
	        
	    }

		
		char finalSeparator = 0;
		
		if (decimalSep != 0 && groupSep != 0) {
			finalSeparator = decimalSep;
		}
		else {
			// Without a two-separator amount, a single seen character is decimal unless it was
			// also found repeated as grouping; "1,000,000" alone makes "," grouping and leaves no
			// decimal separator. With two single characters, the one nearer the end wins, so
			// "12.50" (distance 2) beats "1,000" (distance 3) and "." is picked.
			if ((onlyOneSep1 != 0) && (onlyOneSep2 == 0) && (onlyOneSep1 != groupSep)) {
				finalSeparator = onlyOneSep1;
			}
			else if ((onlyOneSep1 == 0) && (onlyOneSep2 != 0) && (onlyOneSep2 != groupSep)) {
				finalSeparator = onlyOneSep2;
			}
			else if ((onlyOneSep1 != 0) && (onlyOneSep1 == onlyOneSep2)) {
				finalSeparator = onlyOneSep1;
			}
			else if ((onlyOneSep1 != 0) && (onlyOneSep2 != 0)) {
				if (onlyOneSep1Pos < onlyOneSep2Pos) {
					finalSeparator = onlyOneSep1;
				}
				else {
					finalSeparator = onlyOneSep2;
				}
			}
		}
		
		// Stored as a one-character string, or null when no character was chosen, before every
		// amount is re-parsed.
		transactionsAmountDecimalSeparator = (finalSeparator != 0) ? finalSeparator + "" : null;
		
		recalculateAmountUsingDecimalSeparator(transactionsAmountDecimalSeparator);
	}
	
    /**
     * Rebuilds rows that have split lines. Near-zero splits are ignored, a split named "[Account]"
     * becomes a separate transfer row, and the remaining splits are summed per category name into
     * an expense group (negative) and an income group. The original row keeps the expense group,
     * or the income group when there is no expense group, and its amount and amountStr are reset
     * to that group's total. When both groups exist, a new income row carries the income group. A
     * row left with neither group is removed.
     */
    public void recalculateTransactionsSplitPayments() {
    	// Formats rewritten amounts with the detected decimal separator, no grouping and up to
    	// three decimals, so -50.5 with "," gives "-50,5"; without a separator, Double string
    	// conversion gives "-50.5".
    	DecimalFormat nf = null;
    	
    	if (transactionsAmountDecimalSeparator != null) {
    		DecimalFormat usFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
    		DecimalFormatSymbols symbols = usFormat.getDecimalFormatSymbols();
    		symbols.setDecimalSeparator(transactionsAmountDecimalSeparator.charAt(0));
    		nf = new DecimalFormat("###,###.###", symbols);
    		nf.setGroupingUsed(false);
    	}
    	
    	int idxAcc = 0;
    	for (idxAcc = 0; idxAcc < accountsArray.size(); idxAcc++) {
    		FDIAccount account=accountsArray.get(idxAcc);
    		ArrayList<FDITransaction> additionalTransactions = new ArrayList<FDITransaction>();
    		ArrayList<FDITransaction> deletedTransactions = new ArrayList<FDITransaction>();
    		
    		if (account != null && account.transactionsArray != null) {
    			int idxTran = 0;
		    	for (idxTran = 0; idxTran < account.transactionsArray.size(); idxTran++) {
		    		FDITransaction tr = account.transactionsArray.get(idxTran);
		    		if (tr.categoriesNames.size() > 0) {
		    			String catMemo = null;
		    			Number catMoney = null;
		    			Map<String, Number> catExpenseMoneyDict = new HashMap<String, Number>();
		    			Map<String, Number> catIncomeMoneyDict = new HashMap<String, Number>();
		    			double totalExpenseSplitsAmount = 0.0, totalIncomeSplitsAmount = 0.0;
		    	
		    			if (tr.categoriesNames != null) {
		    				for (int i = 0; i < tr.categoriesNames.size(); i++) {
		    					String catName = tr.categoriesNames.get(i);
		        			
		    					catMoney = (Number)tr.categoriesMoney.get(i);
		        			
		    					if (i < tr.categoriesMemo.size()) {
		    						catMemo = tr.categoriesMemo.get(i);
		    					}
		    					
		    					if (Math.abs(catMoney.doubleValue()) < 0.0001) {
		    						continue;
		    					}
		    					
		    					String trimedCategory = catName.trim();
		    					// Example: an amount of -70 with splits Food -50, Refund +10 and
		    					// [Savings] -30 leaves the row at -50 with Food, adds an income
		    					// row of +10 with Refund, and adds a transfer row of -30 to
		    					// Savings.
		    					if ((trimedCategory.length() > 2 && trimedCategory.charAt(0) == '[' && trimedCategory.charAt(trimedCategory.length() - 1) == ']')) {
		    						FDITransaction transferTr = new FDITransaction();
		    						transferTr.transferAccountName = trimedCategory.substring(1, trimedCategory.length() - 1);

		    						// catMemo is the memo of the most recent split whose index
		    						// lies within the memo list. When it is a String it becomes
		    						// the new row's description; otherwise the original row's
		    						// description is used.
		    						if (catMemo instanceof String) {
		    							transferTr.desc = catMemo;
		    						}
		    						else {
		    							transferTr.desc = tr.desc;
		    						}
		    						transferTr.date = tr.date;
		    						transferTr.dateStr = tr.dateStr;
		    						transferTr.amount = catMoney.doubleValue();
		    						
		    						additionalTransactions.add(transferTr);
		    					}
		    					else if (catMoney.doubleValue() < 0.0) {
		    						totalExpenseSplitsAmount += catMoney.doubleValue();
		    						Number amount = catExpenseMoneyDict.get(catName);
		    						if (amount != null) {
		    							amount = NumberHelper.doubleNumber(amount.doubleValue() + catMoney.doubleValue());
		    						}
		    						else {
		    							amount = catMoney;
		    						}
		    						
		    						catExpenseMoneyDict.put(catName, amount);
		    					}
		    					else {
		    						totalIncomeSplitsAmount += catMoney.doubleValue();
		    						Number amount = catIncomeMoneyDict.get(catName);
		    						if (amount != null) {
		    							amount = NumberHelper.doubleNumber(amount.doubleValue() + catMoney.doubleValue());
		    						}
		    						else {
		    							amount = catMoney;
		    						}
		    						
		    						catIncomeMoneyDict.put(catName, amount);
		    					}
		    				}
		    			}
		    			
		    			if (catExpenseMoneyDict != null && catExpenseMoneyDict.size() > 0 && 
		    					catIncomeMoneyDict != null && catIncomeMoneyDict.size() > 0) {
		    				tr.amount = totalExpenseSplitsAmount;
		    				if (nf != null) {
		    					tr.amountStr = nf.format(NumberHelper.doubleNumber(tr.amount));
		    				}
		    				else {
		    					tr.amountStr = tr.amount + "";
		    				}
		    				tr.categoriesNames = new ArrayList<String>();
		    				// Names and amounts come from two passes over the same unchanged map,
		    				// so they stay paired, though they follow HashMap order rather than
		    				// file order.
		    				for (Map.Entry<String, Number> entry : catExpenseMoneyDict.entrySet()) {
	    	        			String key = entry.getKey();
	    	        			tr.categoriesNames.add(key);
					    	}
	    	        	
		    				tr.categoriesMoney = new ArrayList<Object>();
		    				for (Map.Entry<String, Number> entry : catExpenseMoneyDict.entrySet()) {
	    	        			Number value = entry.getValue();
	    	        			tr.categoriesMoney.add(value);
					    	}
					    	
	    	        		tr.categoriesMemo = null;
					    	
			    			FDITransaction incomeTr = new FDITransaction();
	    					if (catMemo instanceof String) {
	    						incomeTr.desc = catMemo;
	    					}
	    					else {
	    						incomeTr.desc = tr.desc;
	    					}
	    					incomeTr.payeeName = tr.payeeName;
	    					incomeTr.date = tr.date;
	    					incomeTr.dateStr = tr.dateStr;
	    					incomeTr.amount = catMoney.doubleValue();
	    					incomeTr.amount = totalIncomeSplitsAmount;
	    					incomeTr.categoriesNames = new ArrayList<String>();
	    					for (Map.Entry<String, Number> entry : catIncomeMoneyDict.entrySet()) {
		    	        			String key = entry.getKey();
		    	        			incomeTr.categoriesNames.add(key);
						    }
		    	        	
	    					incomeTr.categoriesMoney = new ArrayList<Object>();
	    					for (Map.Entry<String, Number> entry : catIncomeMoneyDict.entrySet()) {
		    	        			Number value = entry.getValue();
		    	        			incomeTr.categoriesMoney.add(value);
						    }
						    
		    				additionalTransactions.add(incomeTr);
		    				

		    			}
		    			else if (catExpenseMoneyDict != null && catExpenseMoneyDict.size() > 0) {
		    				tr.amount = totalExpenseSplitsAmount;
		    				if (nf != null) {
		    					tr.amountStr = nf.format(NumberHelper.doubleNumber(tr.amount));
		    				}
		    				else {
		    					tr.amountStr = tr.amount + "";
		    				}
		    				tr.categoriesNames = new ArrayList<String>();
		    				for (Map.Entry<String, Number> entry : catExpenseMoneyDict.entrySet()) {
	    	        			String key = entry.getKey();
	    	        			tr.categoriesNames.add(key);
					    }
	    	        	
		    				tr.categoriesMoney = new ArrayList<Object>();
		    				for (Map.Entry<String, Number> entry : catExpenseMoneyDict.entrySet()) {
	    	        			Number value = entry.getValue();
	    	        			tr.categoriesMoney.add(value);
					    	}
					    	
		    				tr.categoriesMemo = null;
		    			}
		    			else if (catIncomeMoneyDict != null && catIncomeMoneyDict.size() > 0) {
		    				tr.amount = totalIncomeSplitsAmount;
		    				if (nf != null) {
		    					tr.amountStr = nf.format(NumberHelper.doubleNumber(tr.amount));
		    				}
		    				else {
		    					tr.amountStr = tr.amount + "";
		    				}
		    				tr.categoriesNames = new ArrayList<String>();
		    				for (Map.Entry<String, Number> entry : catIncomeMoneyDict.entrySet()) {
	    	        			String key = entry.getKey();
	    	        			tr.categoriesNames.add(key);
					    }
	    	        	
		    				tr.categoriesMoney = new ArrayList<Object>();
		    				for (Map.Entry<String, Number> entry : catIncomeMoneyDict.entrySet()) {
	    	        			Number value = entry.getValue();
	    	        			tr.categoriesMoney.add(value);
					    	}
					    	
		    				tr.categoriesMemo = null;
		    			}
		    			else {
		    				deletedTransactions.add(tr);
		    			}
		    			
		    			// A row with splits loses its own transfer target, so transfers are
		    			// carried only by the bracketed split rows created above.
		    			tr.transferAccountName = null;
		    			
		    			
		    		}
		    	}
		    	
		    	// Applied after the loop, so rows added here are not visited by it.
		    	account.transactionsArray.addAll(additionalTransactions);
		    	account.transactionsArray.removeAll(deletedTransactions);
    		}
    	}
    }
    
    /**
     * Polls the loading thread, rescheduling itself on the same Timer every 300 ms until the
     * thread ends. The timer is then cancelled and QIF loads are normalised in a fixed order:
     * dates first, then acceptable formats, which need the detected separator, then amounts, then
     * splits, which need the numeric split amounts. The sign flag is reset so
     * setLinkedAccountsArray can check signs for this load. The delegate is called on the Timer's
     * thread.
     */
    public void onInitialDataLoadingTimer(final Timer timer) {
    	boolean isFinished = isLoadingFromSourceIsFinished();
    	
    	if (isFinished == false) {
    		//CHECK AGAIN IN 300 MS
    		timer.schedule(new TimerTask() {
                public void run() {
                	onInitialDataLoadingTimer(timer);
                }

            }, 300);
    	}
    	else {
    		timer.cancel();
    		boolean isSuccessfull;
            
    		if (this instanceof QIFImporter) {
    			findoutDateFormatAndRecalculateTransactionsDates();
    			findoutAcceptableDateFormats();
    			findOutAmountFormatAndRecalculateTransactionsAmount();
    			recalculateTransactionsSplitPayments();
    		}
    		else {
    			transactionsDatesFormat = "yyyy/DD/mm";
    		}
    		
    		shouldReverseSignAllTransactions = false;
    		
    		isSuccessfull = isLoadingFromSourceIsSuccessfull();
    		delegate.financeDataImporterDidFinishDataLoadingWithResult(this, isSuccessfull);
    	
    	}
    }
    
    /**
     * Starts the loader thread and schedules the first poll 300 ms later; dataLoadingThread is
     * assigned first because isLoadingFromSourceIsFinished reads it.
     */
    public void loadFromSourceDataInBackgroundThread() {
    	dataLoadingThread = new DataLoadingThread("loadingDataThread");
    	dataLoadingThread.start();
    	
    	final java.util.Timer timer = new java.util.Timer();
    	timer.schedule(new TimerTask() {public void run() {onInitialDataLoadingTimer(timer);}}, 300);
    }
    
    /**
     * True once the loading thread has ended, whether normally or through an exception.
     */
    public boolean isLoadingFromSourceIsFinished() {
    	return !dataLoadingThread.isAlive();
    }
    
    public boolean isLoadingFromSourceIsSuccessfull() {
    	return isThreadDataLoadSuccessfull;
    }
    

	
	/**
	 * Returns the first name in the list, or the BTN_NONE string resource when the list is null or
	 * empty.
	 */
	public String getFirstCategoryFromArray(List<String> catArr) {
		String result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		if(catArr == null){
			result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		}
		else if (catArr.size() == 0) {
			result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		}
		else {
			result = catArr.get(0);
		}
		
		return result;
	}
	
	public List<Account> linkedAccountsArray() {
    	return linkedAccountsArray;
    }

	/**
	 * Replacing the links immediately runs the credit-card sign check. accountsArray must
	 * therefore already be set and aligned with the new list, and any sign flip happens when the
	 * links are set.
	 */
	public void setLinkedAccountsArray(ArrayList<Account> _linkedAccountsArray) {
		linkedAccountsArray = null;
		linkedAccountsArray = _linkedAccountsArray;
		
		checkIfReversalOfTransactionsSignIsNeeded();
	}
	
	
	/**
	 * Location and length pair used for one-character substrings in recalculateDatesUsingFormat;
	 * location starts at NSNotFound.
	 */
	private class NSRange {
		public int location;
		public int length;
		
		public NSRange() {
			location = NSNotFound;
			length = 0;
		}
	}

}
