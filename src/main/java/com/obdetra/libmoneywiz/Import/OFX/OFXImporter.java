/*
 * Reads an OFX or QFX statement file into FDIAccount objects, each with its FDITransaction list,
 * for the FinanceDataImporter base. loadFromSourceData first rewrites the source file in place,
 * then runs the ofx4j NanoXML reader. Its anonymous handler fills a data holder for each STATUS,
 * account or STMTTRN aggregate and passes it to the ofx_proc_*_cb callbacks when that aggregate
 * closes. Transactions are attached by the ID of the most recently closed account aggregate, so
 * account aggregates must come before their transactions. An ERROR status or any exception sets
 * bad_ofx_file, and the results are then cleared; otherwise transfer accounts are added, mirrored
 * transfers dropped and payees collected.
 */
package com.obdetra.libmoneywiz.Import.OFX;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.sf.ofx4j.io.OFXHandler;
import net.sf.ofx4j.io.OFXSyntaxException;
import net.sf.ofx4j.io.nanoxml.NanoXMLOFXReader;

public class OFXImporter extends FinanceDataImporter implements Serializable {
	private static final long serialVersionUID = 1693161310159232600L;

	/**
	 * Shared failure flag: once set, the account and transaction callbacks return -1 without
	 * adding anything. Only the constructor sets it back to false, so it stays set for the rest of
	 * the instance's life.
	 */
	boolean bad_ofx_file;
	/**
	 * Recreated at the start of each loadFromSourceData. extractTransferAccounts later swaps in a
	 * new list with the synthesised transfer accounts placed first.
	 */
	ArrayList<FDIAccount> parsedAccountsArray;

    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add or remove extensions from it.
     */
    public static List<String> allowedExtensions() {
    	List<String> exts = Arrays.asList("sgml", "xml", "ofx", "qfx");
    	return exts;
    }

    public OFXImporter(String importURL) {
        super(importURL);
        bad_ofx_file = false;
        
    }

    /**
     * Fields of one BANKACCTFROM or CCACCTFROM aggregate. The *_valid flags record whether the
     * element was seen, because the strings default to "" rather than null.
     */
    private class OfxAccountData {
        public boolean account_id_valid=false;
        public boolean account_type_valid=false;
        public String account_type="";
        public String account_id="";
        public String account_name="";
    };

    /**
     * Holds the SEVERITY of one STATUS aggregate; ofx_proc_status_cb checks it once the aggregate
     * closes.
     */
    private class OfxStatusData {
        public boolean severity_valid=false;
        public String severity="";
    };

    /**
     * Fields of one STMTTRN aggregate. The handler copies account_id from the enclosing account
     * data when the aggregate ends, and convertTransaction then picks the date, amount, payee and
     * description from the flags that are set.
     */
    private class OfxTransactionData {
        public Date date_initiated;
        public Date date_posted;
        public Date date_funds_available;
        
        // Should be set!
        public boolean account_id_valid=false;
        public String account_id="";

        public boolean date_initiated_valid=false;
        public boolean date_posted_valid=false;
        public boolean date_funds_available_valid=false;
        public boolean amount_valid=false;
        public String amount="";
        public boolean fi_id_valid=false;
        public String fi_id="";
        public boolean check_number_valid=false;
        public String check_number="";
        public boolean memo_valid=false;
        public String memo="";
        public boolean name_valid=false;
        public String name="";
        public boolean payee_id_valid=false;
        public String payee_id="";
        public boolean transactiontype_valid = false;
        public String transactiontype = "";
    };
    
    /**
     * Builds an account whose ID and name come from the parsed data. The name is "Credit card " or
     * "Bank account " plus the ACCTID, or a generic label when no ACCTID was seen. Example: ACCTID
     * "1234" under CCACCTFROM gives ID "1234" and name "Credit card 1234". acctData is also
     * modified, and later transactions read those changes.
     */
    public FDIAccount convertAccount(OfxAccountData acctData, String tagType) {
    	if (acctData == null) return null;
    	
    	FDIAccount account = new FDIAccount();
    	account.transactionsArray = new ArrayList<FDITransaction>();
    	
    	if (acctData.account_id_valid) {
            account.setID(acctData.account_id);
        } else {
            // generate accId
        	acctData.account_id = " ";
        	acctData.account_id_valid = true;
            account.setID(acctData.account_id);
        }

        if (acctData.account_name != null && (acctData.account_name.length() > 0)) {
        	account.setName(acctData.account_name);
            
        	// This overwrites the plain ACCTID name set just above. Any other tag type keeps the
        	// bare ACCTID as the name.
        	if (tagType.equals("CCACCTFROM")) { // Credit card account
            	account.setName("Credit card " +acctData.account_name);
        	} else if (tagType.equals("BANKACCTFROM")) { // Bank account
        		account.setName("Bank account "+ acctData.account_name);
        	}
                
        } else {
        	acctData.account_name = "Bank account";
        	account.setName(acctData.account_name);
        }

        if (acctData.account_type_valid) {
        	account.setType( acctData.account_type);
            // Only the default "Bank account" name is relabelled, which is the case with no
            // ACCTID. For CCACCTFROM the handler always sets the type to CREDITCARD first, so such
            // an account becomes "Credit card".
            if (( acctData.account_type.equals("CREDITCARD") || tagType.equals("CCACCTFROM")
                ) && acctData.account_name.equals("Bank account") ) {
            		
                	acctData.account_name = "Credit card";
                	account.setName(acctData.account_name);

            }
            else if ( acctData.account_type.equals("INVESTMENT") && acctData.account_name.equals("Bank account") ) {
            		acctData.account_name = "Investment account";
                	account.setName(acctData.account_name);
            }
        }
        
    	return account;    
    }

    /**
     * Linear scan that returns the first account with an equal ID, or null. If two accounts share
     * an ID, every transaction for that ID goes to the first one.
     */
    public FDIAccount findAccountWithId(String accId) {
    	for(FDIAccount account : parsedAccountsArray) {
    		if ( account.getID().equals(accId)) {
    			return account;
    		}
    	}
    	
    	return null;
    }

    /**
     * Returns -1 when no account matches. ofx_proc_transaction_cb calls it only after
     * findAccountWithId has found the account, so -1 does not occur there.
     */
    public int findIndexForAccountWithId(String accId) {
        for (int i = 0; i < parsedAccountsArray.size(); i++)
        {
        	FDIAccount acc = parsedAccountsArray.get(i);
            if (acc.getID().equals(accId)) return i;
        }
        return -1;
    }

    /**
     * Parses an OFX timestamp laid out as YYYYMMDD, optionally followed by HHMMSS and a bracketed
     * "[hours:name]" zone. It returns null for strings shorter than 8 characters. A part that
     * fails to parse is silently left at 0. For the month that means January, because the
     * exception fires before the subtraction.
     */
    Date ofxdate_to_time_t(String date) {
        if ( date.length() == 0) return null;
        if ( date.length() < 8) return null;
        int tm_year = 0;
        int tm_mon = 0;
        int tm_mday = 0;
        int tm_hour = 0;
        int tm_min = 0;
        int tm_sec = 0;
        
        boolean exact_time_specified = false;
        boolean time_zone_specified = false;
        
        try{
        	// The Calendar is lenient by default, so out-of-range fields such as a day of 0 roll
        	// over into the neighbouring month instead of failing.
        	tm_year = Integer.parseInt(date.substring(0, 4));
        }catch (Exception e) {
			
		}
        try{
        	// Calendar months are zero-based, so "01" becomes 0.
        	tm_mon = Integer.parseInt(date.substring(4, 6))-1;
        }catch (Exception e) {
			
		}
        try{
        	tm_mday = Integer.parseInt(date.substring(6, 8));
        }catch (Exception e) {
			
		}
        
        Date result = null;
        
        // The clock time is read only when the string is exactly 14 characters long. Longer forms,
        // such as those with fractional seconds or a bracketed zone, keep 00:00:00.
        if ( date.length() == 14)
        {
        	try{
            	tm_hour = Integer.parseInt(date.substring(8, 10));
            }catch (Exception e) {
    			
    		}
            try{
            	tm_min = Integer.parseInt(date.substring(10, 12));
            }catch (Exception e) {
    			
    		}
            try{
            	tm_sec = Integer.parseInt(date.substring(12, 14));
            }catch (Exception e) {
    			
    		}
            
            exact_time_specified = true;
        }
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default zone. Calendar.set does not clear MILLISECOND, so the result
        // keeps the millisecond of the current time.
        calendar.set(tm_year, tm_mon, tm_mday, tm_hour, tm_min, tm_sec);
        result = calendar.getTime();
        
        // TIME ZONE
        int t_zone_hours = 0;
        String timezone = "GMT";
        try{
        	if (date.indexOf("[") != -1) {
        		// Takes everything from the first "[" to the end and strips the brackets. For
        		// "[-5:EST]" this gives "-5:EST", and t_zone_hours becomes -5. Without a colon the
        		// hours stay 0 but the zone still counts as specified. If parseInt throws, the
        		// flag is never set.
        		String dateAux = date.substring(date.indexOf("["));
				dateAux = dateAux.replace("[", "").replace("]", "").trim();
        		if (dateAux.indexOf(":") != -1) {
        			String[] comp = StringsHelper.customSplitFromString(dateAux, ":");
        			t_zone_hours = Integer.parseInt(comp[0]);
        			timezone = comp[1];
        		}
        		
        		time_zone_specified = true;
        	}
        }catch(Exception exc){
        	
        }
        
        if (time_zone_specified)
        {
        	long currentTime = System.currentTimeMillis();
        	// The raw offset leaves out daylight saving, while the GMT±h zone has no daylight
        	// saving at all. Both values are truncated to whole hours.
        	int offLocal = TimeZone.getDefault().getRawOffset()/3600/1000;
        	// The zone ID is built as GMT plus signed hours, e.g. "GMT-5" or "GMT+3". Offsets are
        	// in whole hours, since integer division truncates half-hour zones.
        	int offConverted = TimeZone.getTimeZone("GMT" + (t_zone_hours >= 0 ? "+" + t_zone_hours : t_zone_hours)).getOffset(currentTime)/3600/1000;
        	// Shifts the wall-clock fields by the difference between the local and the file's
        	// offset. Example: a local raw offset of +1 and "[-5:EST]" give 1 - (-5) = 6, so 00:00
        	// becomes 06:00 local.
        	int hourDifference = (offLocal - offConverted);
            calendar.add(Calendar.HOUR_OF_DAY, hourDifference); 
            result = calendar.getTime();
        }
        else if ( !exact_time_specified)
        {
            // A date with no time and no zone is pinned to 11:59:00. The calendar then moves
            // forward by the local raw offset in hours, minus one if the zone uses daylight
            // saving. Example: with offset +2 and daylight saving, 11:59 becomes 12:59.
            calendar.set(tm_year, tm_mon, tm_mday, 11,59,0);
            // The returned Date is discarded. The call only makes the calendar compute its time
            // from the fields just set, before add runs.
            calendar.getTime();
            calendar.add(Calendar.HOUR_OF_DAY, TimeZone.getDefault().getRawOffset()/3600/1000 - (TimeZone.getDefault().useDaylightTime() ? 1 : 0));
            result = calendar.getTime(); 
        }
        return result;
    }
    
    /**
     * Called when an account aggregate closes. Once the file has been flagged bad, no more
     * accounts are recorded.
     */
    int ofx_proc_account_cb(OfxAccountData acctData, String tagType) {
        if (bad_ofx_file) {
            return -1;
        }
        FDIAccount convAccount = convertAccount(acctData, tagType);
        if ( convAccount != null) {
        	parsedAccountsArray.add(convAccount);
        }
        
        return 0;
    }

    /**
     * A transaction whose account ID matches no parsed account is silently dropped, and so is one
     * without a valid account ID.
     */
    int ofx_proc_transaction_cb(OfxTransactionData data) {
        if (bad_ofx_file) {
            return -1;
        }
        FDIAccount account = null;
        if (data.account_id_valid)
        {
            account = findAccountWithId(data.account_id);
        }
        if ( account != null) {
	        FDITransaction transaction = convertTransaction(data);
	        if ( transaction != null) {
	        	account.transactionsArray.add(transaction);
	            // because accounts list may reallocate
	        	parsedAccountsArray.set(findIndexForAccountWithId(data.account_id), account);
	        }
        }
        
        return 0;
    }

    /**
     * Only the exact, case-sensitive severity "ERROR" marks the file bad; INFO or WARN statuses
     * pass. The -1 does not stop the reader. Later callbacks simply refuse their data.
     */
    int ofx_proc_status_cb(OfxStatusData data) {
        if (data.severity_valid == true && data.severity.equals("ERROR")) {
            bad_ofx_file = true;
            return -1;
        }
        
        return 0;
    }

    /**
     * Collects distinct trimmed payee names in order of first appearance, skipping blank ones.
     * Transfers had their payee set to "" in convertTransaction, so they never contribute.
     * ArrayList.contains is linear, so the cost grows with the square of the payee count.
     */
    public ArrayList<String> extractPayees(){
    	ArrayList<String> payeesSet = new ArrayList<String>();
    	for(FDIAccount account : parsedAccountsArray) {
    		for (FDITransaction tr : account.transactionsArray){
    			if ( tr.payeeName != null && tr.payeeName.trim().length() > 0) {
    				if ( !payeesSet.contains(tr.payeeName.trim())) {
    					payeesSet.add(tr.payeeName.trim());
    				}
    			}
    		}
    	}
    	
    	return payeesSet;
    }
    
    public FDITransaction convertTransaction(OfxTransactionData data) {
        if (data != null == false) return null;

        FDITransaction transaction = new FDITransaction();

        boolean is_transfer = data.account_id_valid;

        // match date
        if (data.date_initiated_valid) {
            transaction.date = data.date_initiated;
        } else if (data.date_posted_valid) {
            transaction.date = data.date_posted;
        } else if (data.date_funds_available_valid) {
            transaction.date = data.date_funds_available;
        }

        // match amount
        if (data.amount_valid) {
        	transaction.amount = NumberHelper.parseDouble( data.amount);
        }

        // FITID
        if (data.fi_id_valid) {
        	transaction.setID(data.fi_id);
        }

        // CHECKNUM
        if (data.check_number_valid) {
        	transaction.checkbookNumber = data.check_number;
        }

        // MEMO
        if (data.memo_valid) {
        	transaction.desc = data.memo;
            
            // NAME HERE
            if (data.name_valid) {
            	transaction.payeeName = data.name;
            } else if (data.payee_id_valid) {
                // PAYEE ID HERE
            	transaction.payeeName = data.payee_id;
            }
        } else if (data.name_valid && data.payee_id_valid) {
        	transaction.payeeName = data.name;
        	transaction.desc = data.payee_id;
        } else if (data.name_valid) {
            // NAME HERE
        	transaction.payeeName = data.name;
        	transaction.desc = data.name;
            
        } else if (data.payee_id_valid) {
            // PAYEE HERE
        	transaction.payeeName = data.payee_id;
        	transaction.desc = data.payee_id;
        } else {
            // generate something
        	transaction.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
        }
        
        // Square brackets are removed after trimming, so inner spaces survive. Example: "[ ACME ]"
        // becomes " ACME ".
        if (transaction.desc != null){
        	transaction.desc = transaction.desc.trim();
        	transaction.desc = transaction.desc.replace("[", "");
        	transaction.desc = transaction.desc.replace("]", "");
        }
        
        if (transaction.payeeName != null){
        	transaction.payeeName = transaction.payeeName.trim();
        	transaction.payeeName = transaction.payeeName.replace("[", "");
        	transaction.payeeName = transaction.payeeName.replace("]", "");
        }

        // XFER, CASH and ATM transactions are turned into transfers
        if (data.transactiontype_valid) {
            if (data.transactiontype.equals("XFER")) {
            	transaction.transferAccountName= data.name_valid ? data.name : null;
            	transaction.payeeName = "";
            } else if (data.transactiontype.equals("CASH") || data.transactiontype.equals("ATM")) {
            	transaction.transferAccountName = AppDelegate.getContext().getResources().getString(R.string.OFX_IMPORT_ATM_CASH_VIRTUAL_ACCOUNT_NAME);
            	transaction.payeeName = "";
            }
        }
        
        return transaction;
    }
    
    /**
     * Replaces the transfer account name of each transfer transaction with the name of
     * the parsed account whose ID contains it.
     */
    public void fixTransferTransactionAccountNames() {
    	// Aliases the field; entries are changed in place on the shared FDITransaction objects,
    	// not copied.
    	ArrayList<FDIAccount> accounts =  parsedAccountsArray;
    	ArrayList<FDITransaction> transferTransactions = new ArrayList<FDITransaction>();
    	
    	for(FDIAccount account : accounts) {
    		for (FDITransaction tr: account.transactionsArray){
    			if ( tr.transferAccountName != null && tr.transferAccountName.length() > 0) {
    				transferTransactions.add(tr); // just unique objects
    			}
    		}
    	}
    	
    	for (int i = 0; i < transferTransactions.size(); i++) {
			FDITransaction tr = transferTransactions.get(i);
	
			for(FDIAccount account : accounts) {
				// Accounts whose name already equals the transfer name are skipped. Among the
				// rest, the first account whose ID contains the transfer name as a substring wins.
				// Example: a transfer name "5678" and an account with ID "000012345678" named
				// "Bank account 000012345678" give that full name.
				if ( !tr.transferAccountName.equals(account.name)) {
					
					if ( account.ID.indexOf(tr.transferAccountName) != -1 ) {
						tr.transferAccountName = account.name;
						transferTransactions.set(i, tr);
						break;
					}
				}
			}
    	}
    	
    }

    public void extractTransferAccounts() {
        // first run ofx attibutes fix
    	fixTransferTransactionAccountNames();
    	
    	ArrayList<FDIAccount> accounts = parsedAccountsArray;
    	ArrayList<String> newTransferAccountsNames = new ArrayList<String>();
        ArrayList<String> accountsNames = new ArrayList<String>(accounts.size());
        for (FDIAccount acc : accounts)
        {
        	accountsNames.add(acc.name);
        }

        for(FDIAccount account : accounts) {
        	for (FDITransaction tr : account.transactionsArray) {
        		// Each distinct transfer name that is not already an account name yields one new
        		// account, such as the virtual cash account.
        		if ( tr.transferAccountName != null && !newTransferAccountsNames.contains(tr.transferAccountName) &&
        				!accountsNames.contains(tr.transferAccountName)) {
        			newTransferAccountsNames.add(tr.transferAccountName);
        		}
        	}
        }

        ArrayList<FDIAccount> newAccounts = new ArrayList<FDIAccount>();
        for (String accName : newTransferAccountsNames)
        {
        	// The synthesised accounts get only a name, with no ID or type. They are placed before
        	// the parsed accounts in the new list.
        	FDIAccount acc = new FDIAccount();
            acc.name = accName;
            newAccounts.add(acc);
        }
        newAccounts.addAll( accounts);
        // Replaces the field, so loadFromSourceData must read parsedAccountsArray after this
        // method returns, which it does.
        parsedAccountsArray = newAccounts;

        accounts =  parsedAccountsArray;
        
        HashMap<String, FDIAccount> nameAccountDict = new HashMap<String, FDIAccount>(accounts.size());
        for (FDIAccount acc : accounts)
        {
            nameAccountDict.put(acc.name, acc);
        }
        
        // Two parallel lists: index k holds a transfer transaction and the account that owns it.
        ArrayList<FDITransaction> transferTransactions =  new ArrayList<FDITransaction>(100);
        ArrayList<FDIAccount> transferTransactionsAccounts =  new ArrayList<FDIAccount>(100);
        
        for(FDIAccount account : accounts) {
        	for (FDITransaction tr : account.transactionsArray) {
        		if ( tr.transferAccountName != null && tr.transferAccountName.length() > 0) {
        			transferTransactions.add(tr); // just unique objects
        			transferTransactionsAccounts.add(account); // just unique objects
        		}
        	}
        }
        
        // drop the second half of mirrored transfer pairs found in both accounts
        for (int i = 0; i < transferTransactions.size(); i++)
        {
        	FDITransaction tr1 = transferTransactions.get(i);
            for (int j = i+1; j < transferTransactions.size(); j++)
            {
            	FDITransaction tr2 = transferTransactions.get(j);
                // A pair matches when the amounts cancel within 1e-6 and the dateStr values are
                // equal by ObdeTraManager.safeEquals. Each side must also name the other's
                // account. Example: -100 in "Checking" to "Savings" and +100 in "Savings" to
                // "Checking" on the same dateStr.
                if (Math.abs( tr1.amount + tr2.amount) < 0.000001 && ObdeTraManager.safeEquals(tr1.dateStr, tr2.dateStr))
                {
                	FDIAccount account1 = transferTransactionsAccounts.get(i);
                	FDIAccount account2 = transferTransactionsAccounts.get(j);
                    if (tr1.transferAccountName.equals(account2.name) && tr2.transferAccountName.equals(account1.name))
                    {
                        ArrayList<FDITransaction> transactions = account2.transactionsArray;
                        // Only the later copy, tr2, is removed from its account. The break stops
                        // tr1 from matching a second counterpart.
                        transactions.remove(tr2);
                        account2.transactionsArray = transactions;
                        transferTransactionsAccounts.set(j, account2);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public boolean loadFromSourceData()
    {
        // Both results are reset here, but bad_ofx_file is not, so a flag left from an earlier
        // failed load still applies.
        isThreadDataLoadSuccessfull =  false;
        parsedAccountsArray = new ArrayList<FDIAccount>();

        NanoXMLOFXReader reader = new NanoXMLOFXReader();	
        // The three *IsOpened flags route each element to the holder of the aggregate now open.
        // Status is checked before account, and account before transaction. Elements outside these
        // aggregates are ignored.
        reader.setContentHandler (new OFXHandler(){
        	 public OfxAccountData currentAccount;
        	 public OfxTransactionData currentTransaction;
        	 public OfxStatusData statusData;
        	 
        	 public boolean statusIsOpened = false;
        	 public boolean accountIsOpened = false;
        	 public boolean transactionIsOpened = false;

			@Override
			public void onHeader(String name, String value)	throws OFXSyntaxException {
				
			}

			@Override
			public void onElement(String name, String value) throws OFXSyntaxException {
					if (statusIsOpened) {
						if (name.equals("SEVERITY")) {
	                		statusData.severity_valid = true;
	                        statusData.severity = value;
	                }
	            } else if (accountIsOpened) {
	            	if (name.equals("ACCTID")) {
	            		currentAccount.account_id_valid = true;
	                    currentAccount.account_id = value;
	                    // The account ID also becomes the provisional name that convertAccount
	                    // prefixes.
	                    currentAccount.account_name = value;
	                } else if (name.equals("ACCTTYPE")) {
	                	currentAccount.account_type_valid = true;
	                    currentAccount.account_type = value;
	                }
	            } else if (transactionIsOpened) {
	            	if (name.equals("FITID")) {
	            		currentTransaction.fi_id_valid = true;
	                    currentTransaction.fi_id = value;
	                } else if (name.equals("NAME")) {
	                	currentTransaction.name_valid = true;
	                    currentTransaction.name = value;
	                }else if (name.equals("MEMO")) {
	                	currentTransaction.memo_valid = true;
	                    currentTransaction.memo = value;
	                }
	                else if (name.equals("PAYEEID") || name.equals("PAYEEID2"))  {
	                	currentTransaction.payee_id_valid = true;
	                    currentTransaction.payee_id = value;
	                } else if (name.equals("CHECKNUM")) {
	                	currentTransaction.check_number_valid = true;
	                    currentTransaction.check_number = value;
	                } else if (name.equals("TRNAMT") || name.equals("TOTAL")) {
	                	currentTransaction.amount_valid = true;
	                    currentTransaction.amount = value;
	                }
	                else if (name.equals("DTAVAIL")) {
	                	currentTransaction.date_funds_available_valid = true;
	                    currentTransaction.date_funds_available = ofxdate_to_time_t(value);
	                }
	                else if (name.equals("DTUSER") || name.equals("DTTRADE")) {
	                	currentTransaction.date_initiated_valid = true;
	                    currentTransaction.date_initiated = ofxdate_to_time_t(value);
	                }
	                else if (name.equals("DTPOSTED") || name.equals("DTSETTLE")) {
	                	currentTransaction.date_posted_valid = true;
	                    currentTransaction.date_posted = ofxdate_to_time_t(value);
	                } else if (name.equals("TRNTYPE")) {
	                	currentTransaction.transactiontype_valid = true;
	                    currentTransaction.transactiontype = value;
	                }
	            }
			}

			@Override
			public void startAggregate(String name) throws OFXSyntaxException {
				if (name.equals("STATUS")) {
	            	statusIsOpened = true;
	            	// A fresh holder for each aggregate keeps fields from one record from leaking
	            	// into the next.
	            	statusData  = new OfxStatusData();
	            	
	            }
	            else if (name.equals("BANKACCTFROM") || name.equals("CCACCTFROM")) {
	            	accountIsOpened = true;
	            	currentAccount = new OfxAccountData();
	            } else if (name.equals("STMTTRN")) {
	            	transactionIsOpened = true;
	            	currentTransaction = new OfxTransactionData();
	            }
				
			}

			@Override
			public void endAggregate(String name) throws OFXSyntaxException {
				if (name.equals("STATUS")) {
	                statusIsOpened = false;
	                ofx_proc_status_cb(statusData);
	            }
	            else if (name.equals("BANKACCTFROM") || name.equals("CCACCTFROM")) {
	            	accountIsOpened = false;
	            	// A credit-card aggregate without ACCTTYPE is typed CREDITCARD, so
	            	// convertAccount can label it.
	            	if (name.equals("CCACCTFROM") && currentAccount.account_type_valid==false)
	            	{
	            		currentAccount.account_type_valid=true;
	            		currentAccount.account_type="CREDITCARD";
	            	}
	            	ofx_proc_account_cb(currentAccount, name);
	            }
	            else if (name.equals("STMTTRN")) {
	            	transactionIsOpened = false;
	            	// currentAccount must already hold the account data from an earlier account
	            	// aggregate. Each transaction takes the ID of the last one closed, including
	            	// the " " that convertAccount may have assigned.
	            	currentTransaction.account_id_valid=currentAccount.account_id_valid;
	            	currentTransaction.account_id=currentAccount.account_id;
	                ofx_proc_transaction_cb(currentTransaction);
	            }
				
			}
        	
        });
        
        InputStreamReader sourceReader = null;
        try
        {
	        // The file is rewritten in place before it is opened for parsing. Errors inside that
	        // step are swallowed, so parsing goes ahead on whatever the file then holds.
	        doSomeInitParsing();
	        // InputStreamReader without a charset decodes with the platform default encoding.
	        sourceReader = new InputStreamReader( new FileInputStream( importSourceURL));
	        reader.parse( sourceReader);
        }
        catch(Exception e)
        {
            // Any parse or I/O failure marks the whole import as failed. e.getMessage() can be
            // null, hence the fallback text.
            bad_ofx_file = true;
            e.printStackTrace();
            
            Log.e("Error OFX", e.getMessage() != null ? e.getMessage() : "no error message available");
        }
        finally
        {
            if (sourceReader != null) {
                try {
                    sourceReader.close();
                } catch (Exception e) {
                }
            }
        }

        if (bad_ofx_file == false) {
            // The order matters: transfer accounts replace parsedAccountsArray before it is
            // published, and payees are gathered after transfers have had their payees cleared.
            // OFX supplies no categories, so categoriesArray is always null.
            extractTransferAccounts();
            setAccountsArray(parsedAccountsArray);
            categoriesArray = null;
            payeesArray = extractPayees();
         } else {
        	setAccountsArray(null);
        	payeesArray = null;
        	categoriesArray = null;
        }

        isThreadDataLoadSuccessfull = !bad_ofx_file;
        
    	return isThreadDataLoadSuccessfull;
    }

	/**
	 * Rewrites the source file: trims lines, escapes bare ampersands and drops anything before the
	 * first {@code <OFX>} tag.
	 */
	private void doSomeInitParsing() {
	   	// Reads the whole file into memory line by line. Each line is trimmed, so indentation is
	   	// lost, and the lines are joined with '\n'.
	   	File file = new File(importSourceURL);
		StringBuilder text = new StringBuilder();

		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    String line;

		    while ((line = br.readLine()) != null) {
		    	line = line.trim();
		    	// Bare ampersands are escaped only on lines with no "&amp;". A line containing
		    	// both keeps its bare "&".
		    	if (line.indexOf("&") != -1  && line.indexOf("&amp;") == -1) {
		    			// Example: "A&B" becomes "A&amp;B".
		    			line = line.replace("&", "&amp;");
		    	}
		        text.append(line);
		        text.append('\n');
		    }
		    br.close();
		    
		    String textToBeWritten = text.toString().trim();
		    
		    // Drops everything before the first "<OFX>", which in OFX 1.x files is the
		    // colon-separated header block. The match is case-sensitive, and text without "<OFX>"
		    // is kept whole.
		    if (!textToBeWritten.startsWith("<OFX>") && textToBeWritten.indexOf("<OFX>") != -1) {
		    	textToBeWritten = textToBeWritten.substring(textToBeWritten.indexOf("<OFX>"));
		    }

	        FileOutputStream out = new FileOutputStream(file);
	        PrintWriter pw = new PrintWriter(out);
	        // println appends a line separator after the trimmed text, and this overwrites the
	        // original file contents.
	        pw.println(textToBeWritten);
	        pw.flush();
	        pw.close();
	        out.close();
		}
		catch (Exception e) {
		}
	}
}
