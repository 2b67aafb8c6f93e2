/*
 * Turns a QIF file on disk into accounts, transactions, and category and payee lists held in
 * public fields. initWithURL drives everything. It decodes the bytes and, for .qif names, turns
 * each line break into the :&&: separator and splits the text into accounts whose bodies become
 * QIFTransaction records. Then it fills categories, transactionsCategories with the parallel
 * transactionsCategoriesTypes, and transactionsPayees. Last, it adds placeholder accounts for
 * transfer targets not found in the file and drops the second copy of each transfer recorded on
 * both sides.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class QIFFile 
{
	/**
	 * Stands in for each line break once initWithURL has normalized the text, so one record
	 * becomes one string whose fields sit between separators.
	 */
	private static final String kSeparator = ":&&:";
	private static final int NSNotFound = -1;
	
	public String url;
	
	public ArrayList<String> categories;
	public ArrayList<QIFAccount> accounts;
	public ArrayList<String> transactionsCategories;
	/**
	 * Index-aligned with transactionsCategories: 2 for a category last seen with a non-negative
	 * amount, 1 for a negative one.
	 */
	public ArrayList<Integer> transactionsCategoriesTypes;
	public ArrayList<String> transactionsPayees;
	
	/**
	 * Builds one name per record, skipping the last piece from the split and the first and last
	 * field of each record; within a record the last N field wins. catName carries over between
	 * records, so a record without an N field repeats the previous name, or a single space for the
	 * first record.
	 */
	public ArrayList<String> extractCategories(String categoriesString, int option)
	{
		String catName = " ";
		
		ArrayList<String> catArray = new ArrayList<String>(20);
		
		String[] records = StringsHelper.customSplitFromString(categoriesString, "\\^");
		for (int i = 0; i < records.length - 1; i++) {
			String[] fields = StringsHelper.customSplitFromString(records[i], kSeparator);
			
			for (int j = 1; j < fields.length - 1; j++) 
			{
				String fieldString = fields[j];
				if ( fieldString.length()!=0 && fieldString.substring(0, 1).equals("N") ) 
				{
					catName = fieldString.substring(1);
				}				
			}
			
			catArray.add(catName);
		}
		
		// Option 1 also appends every account as [name], the bracket form QIF uses for transfers;
		// it reads accounts, so those must already be set.
		if ( option == 1 ) 
		{
			for (int i = 0; i < accounts.size(); i++) 
			{
				String aname = accounts.get(i).acctName;
				aname = "[" + aname + "]";
				catArray.add(aname);	
			}
			
			return catArray;
		}
		
		return catArray;
	}
	
	/**
	 * Parses each record except the piece after the last delimiter. A record whose constructor
	 * throws, such as one without a date, is dropped silently. A transaction is kept only when it
	 * has no transfer account or names a different account.
	 */
	public ArrayList<QIFTransaction> extractTransactions(String transactionsString, String type, String accountName) 
	{	
		 String[] transList = StringsHelper.customSplitFromString(transactionsString, "\\^");
		 
		 ArrayList<QIFTransaction> tArray = new ArrayList<QIFTransaction>(10);

		 for (int i = 0; i < transList.length - 1; i++) {
			 QIFTransaction trans = null;
			 
			 try
			 {
				 trans = new QIFTransaction(transList[i], type, accountName);
			 }
			 catch(Exception e)
			 {}
			 
			 if(trans != null)
			 {
				 if(trans.transferAccountName == null )
				 {
					 tArray.add(trans);
				 }
				 else if(!trans.transferAccountName.equals(accountName))
				 {
					 tArray.add(trans);
				 }
			 }
		 }

		return tArray;
	}
	
	public ArrayList<QIFAccount> extractAccountsFromQIF(String dataString, String name)
	{
		// Text between the two AutoSwitch markers is removed from the data before the rest is
		// split into accounts.
		String startMarker = "!Option:AutoSwitch";
		String endMarker = "!Clear:AutoSwitch";
		
		String acctListString = "";
		String transListString = dataString;
		
		int startIndex = dataString.indexOf(startMarker);
		int endIndex = dataString.indexOf(endMarker);
		
		if ( startIndex != -1 && endIndex != -1 && startIndex < endIndex ) 
		{
			// The cut runs from the start marker through the first character of the end marker:
			// with start 0 and end 100, substring(0, 101) is removed, leaving Clear:AutoSwitch
			// behind. replace removes every occurrence of that text, not just the first.
			int blockLength = endIndex - startIndex + 1;
			acctListString = dataString.substring(startIndex, startIndex + blockLength);
			if ( acctListString != null ) 
			{
				transListString = dataString.replace(acctListString, "");
			}
		}
		
		// If the markers appear in reverse order, the block from !Clear:AutoSwitch through the '!'
		// of !Option:AutoSwitch is cut instead.
		if ( acctListString.length() == 0 ) 
		{
			startMarker = "!Clear:AutoSwitch";
			endMarker = "!Option:AutoSwitch";	 
			
			startIndex = dataString.indexOf(startMarker);
			endIndex = dataString.indexOf(endMarker);
			
			if ( startIndex != -1 && endIndex != -1 ) 
			{
				int blockLength = endIndex - startIndex + 1;
				acctListString = dataString.substring(startIndex, startIndex + blockLength);
				if ( acctListString != null ) 
				{
					transListString = dataString.replace(acctListString, "");
				}
			}
		}
		
		// Declared outside the loop, so an account header lacking an N, T or B field keeps the
		// value from the previous account.
		String acctName = "";
		String acctType = "";
		String acctBalance = "";
		
		ArrayList<QIFAccount> tAccounts = new ArrayList<QIFAccount>(20);
		
		String[] acctArray = StringsHelper.customSplitFromString(transListString, "!Account");
		// With no !Account marker the whole text is one account; otherwise piece 0, the text
		// before the first marker, is skipped.
		for (int i = ((acctArray.length == 1) ? 0 : 1); i < acctArray.length; i++) {
			String acctString = acctArray[i];
			
			int typeIndex = acctString.indexOf("!Type");
			
			// A block with no !Type line is read as credit-card transactions under a header naming
			// the account after the file.
			if ( typeIndex == -1 ) 
			{
				acctString = kSeparator + "N" + name + kSeparator + "D" + kSeparator + "X" + kSeparator + "TCCard" + kSeparator + "^" + kSeparator + "!Type:CCard" + kSeparator + acctString;
				typeIndex = acctString.indexOf("!Type");
			}
			// Block starts directly with its type; prepend a default account header
			else if (typeIndex == 0) {
				acctString = kSeparator + "N" + name + kSeparator + "D" + kSeparator + "X" + kSeparator + "TCCard" + kSeparator + "^" + kSeparator + acctString;
				typeIndex = acctString.indexOf("!Type");
			}
			
			String accountHeader = acctString.substring(0, typeIndex);
			String accountBody = acctString.substring(typeIndex);
			
			// Index 0, the text before the first separator, is skipped.
			String[] itemList = StringsHelper.customSplitFromString(accountHeader, kSeparator);
			
			for (int j = 1; j < itemList.length; j++) 
			{
				String bString = itemList[j];
				if ( !bString.equals("")) 
				{
					if ( bString.substring(0, 1).equals("N") ) 
					{
						acctName = bString.substring(1);
					}
					else if (bString.substring(0, 1).equals("T")) 
					{
						acctType = bString.substring(1);
					}
					else if (bString.substring(0, 1).equals("B")) 
					{
						
						// The CCard test sees only the type read so far, so T must come before B.
						// For a credit card every B becomes '-', negating the balance: B250.00
						// gives -250.00. Then any character other than a digit, comma, period,
						// plus or minus is dropped.
						if ( acctType.equals("CCard") ) 
						{
							acctBalance = bString.replace("B", "-");
						}
						else 
						{
							acctBalance = bString.substring(1);
						}
						
						acctBalance = acctBalance.replaceAll("[^\\d,.+-]", "");
					}
				}
			}
			
			QIFAccount account = new QIFAccount(acctName, acctType, acctBalance);
			// The !Type line stays at the head of the first record, but its item starts with '!'
			// and matches no field code in QIFTransaction.
			account.transactions = extractTransactions(accountBody, acctType, account.acctName);
			tAccounts.add(account);
		}
		
		return tAccounts;
	}

	
	/**
	 * Categories are not deduplicated, so a name used by three transactions appears three times.
	 * Types are stored by name, so a later use overwrites an earlier one and every copy gets the
	 * type of its last use, whether from a transaction or a split.
	 */
	public void extractTransactionsCategoriesAndPayees()
	{
		HashMap<String, Object> categoriyTransactionDict = new HashMap<String, Object>();
		HashMap<String, Integer> categoriyTypeDict = new HashMap<String, Integer>();
		
		ArrayList<String> allCategories = new ArrayList<String>();
		ArrayList<String> allPayees = new ArrayList<String>();
		
		for (QIFAccount acct : accounts) 
		{
			for (QIFTransaction transaction : acct.transactions) 
			{				
				if ( transaction.category!=null && transaction.category.trim().length()>0 ) 
				{
					allCategories.add(transaction.category);
					categoriyTransactionDict.put(transaction.category, transaction);
					
					// Type is 1 if the total starts with '-' or parses negative, else 2. A
					// trailing '.' or ',' left after stripNumberFormatFromString is cut before
					// parsing; an unparsable total leaves 0 and gives 2 unless it starts with '-'.
					boolean transactionTotalEquals = transaction.total.substring(0, 1).equals("-");
					String transactionTotal = NumberFormatHelper.stripNumberFormatFromString(transaction.total.trim());
					
					if ( transactionTotal.endsWith(".")	 || transactionTotal.endsWith(",") ) 
					{
						transactionTotal = transactionTotal.substring(0, transactionTotal.length()-1);
					}
					
					double valueOf = 0d;
					try {
						
						valueOf = NumberHelper.parseDouble(transactionTotal);
					}
					catch(Exception e)
					{
						Log.e("QIFFile", "extractTransactionsCategoriesAndPayees; number format error: " + e.getMessage(), e);
					}

					categoriyTypeDict.put(transaction.category, (!transactionTotalEquals && valueOf >= 0 ? 2 : 1));
				}
				
				for (QIFTransactionSplit split : transaction.splits)
				{
					String trimedCategory = split.category.trim();
					// Bracketed names such as [Savings] are transfers and are skipped; "[]" has
					// only two characters and is kept as a category.
					if (trimedCategory.length()>0 && ( trimedCategory.length()<=2 || !trimedCategory.substring(0, 1).equals("[") || !trimedCategory.substring(trimedCategory.length()-1).equals("]")))
					{
	                    allCategories.add(split.category);
	                    categoriyTransactionDict.put(split.category, transaction);
	                    
	                    // A split without an amount is given "0" on the split itself, which yields
	                    // type 2.
	                    if(split.amount==null)
	                    {
	                    	split.amount ="0";
	                    }
	                    
	                    String splitAmount = NumberFormatHelper.stripNumberFormatFromString(split.amount.trim());
	                    
	                    if ( splitAmount.endsWith(".") || splitAmount.endsWith(",") ) 
						{
	                    	splitAmount = splitAmount.substring(0,splitAmount.length()-1);
						}
	                    
	                    double valueOf =0d;
	                    try{
	                        valueOf = NumberHelper.parseDouble(splitAmount);
	                    }
	                    catch(Exception e)
	                    {
							Log.e("QIFFile", "extractTransactionsCategoriesAndPayees; number format error: " + e.getMessage(), e);
	                    }

						categoriyTypeDict.put(split.category, (valueOf >= 0) ? 2 : 1);
					}
				}
								
				// Payees are trimmed and deduplicated with a case-sensitive check.
				if ( transaction.payee!=null && transaction.payee.trim().length()>0 && !allPayees.contains(transaction.payee.trim()) ) 
				{
					allPayees.add(transaction.payee.trim());
				}
			}
		}
		
		transactionsCategories = allCategories;
		Collections.sort(transactionsCategories, new Comparator<String>() 
		{
			@Override
			public int compare(String result1, String result2) {
				return result1.compareToIgnoreCase(result2);
			}
		});
		
		// Types are looked up after sorting so index i of both lists refers to the same category.
		ArrayList<Integer> categoriesTypesArray = new ArrayList<Integer>(allCategories.size()); 
		for (int i = 0; i < transactionsCategories.size(); i++) {
			String category = transactionsCategories.get(i);
			Integer type = categoriyTypeDict.get(category);
			categoriesTypesArray.add(type);
		}
		transactionsCategoriesTypes = categoriesTypesArray;
		
		transactionsPayees = allPayees;
		Collections.sort(transactionsPayees, new Comparator<String>() 
		{
			@Override
			public int compare(String result1, String result2) {
				return result1.compareToIgnoreCase(result2);
			}
		});
	}
	
	/**
	 * First pass: the first encoding whose decoded text re-encodes to the same bytes wins.
	 * Second pass: the first decoding that contains any QIF keyword, ignoring case. Returns null
	 * when neither pass matches.
	 */
	public String decodeQIFAtURL(String url)
	{
		String [] encodings = {"UTF8", "ASCII", "UTF-16", "Cp1252", "UTF16"};
		
		byte[] urlData = null;
		try 
		{
			urlData = StringsHelper.readFileAsByte(url);	
		} 
		catch (Exception e)
		{
			Log.e("decodeQIFAtURL", "cannot get byte array from file");
			return null;
		}

		
		String dataString = null;
		for (int i = 0; i < encodings.length; i++) 
		{
			try 
			{
				dataString = new String(urlData, encodings[i]);
			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.e("decodeQIFAtURL", "unsupported encoding at index: "+i);
			}
			
			if (dataString != null) 
			{
				int size1 = -1;
				try 
				{
					// Bytes invalid in an encoding decode to replacement characters that re-encode
					// to different bytes. A lone Cp1252 byte 0xE9 read as UTF-8 becomes U+FFFD,
					// which is three bytes. The re-encoded bytes must equal the original bytes.
					size1 = Arrays.equals(dataString.getBytes(encodings[i]), urlData) ? urlData.length : -1;
				} 
				catch (UnsupportedEncodingException e) 
				{
					Log.e("decodeQIFAtURL", "unsupported encoding at index: "+i);
				}

				if (size1 == urlData.length) {
					return dataString;
				}
				
				// Reset so that, if the next encoding is unsupported, the check is skipped rather
				// than rerun on this decoding.
				dataString = null;
			}
		}
		
		if (dataString == null) 
		{
			// Keywords match anywhere in the lowercased text, so a decoding with replaced bytes
			// still passes if, for example, a Type header survives.
			String[] qifKeyWords = {"Account", "Type", "Bank", "Cash", "Invoice", "Tipo", "Banco" };
			
			for(int i=0; i < encodings.length; i++)
			{
				try 
				{
					dataString = new String(urlData, encodings[i]);
				} 
				catch (UnsupportedEncodingException e) 
				{
					Log.e("decodeQIFAtURL", "unsupported encoding at index: "+i);
				}
				
				if (dataString != null) 
				{
					for (String word : qifKeyWords)
					{
						if (dataString.toLowerCase().indexOf(word.toLowerCase()) != NSNotFound) 
						{
							return dataString;
						}
					}
				}
			}
		}
		
		return null;
	}
	
    /**
     * Adds a placeholder account, with null type and balance, for each transfer target that is
     * named by a transaction or by a split category such as [Savings] and matches no existing
     * account. Names are collected without duplicates in first-seen order, and the placeholders go
     * ahead of the existing accounts. Then the second copy of each transfer recorded in both
     * accounts is removed.
     */
    public void extractTransferAccounts()
    {
        ArrayList<String> newTransferAccountsNames = new ArrayList<String>();
        ArrayList<String> accountsNames = new ArrayList<String>(this.accounts.size());
        for (QIFAccount account : this.accounts)
        {
        	accountsNames.add(account.acctName);
        }
        
        for (QIFAccount qifAccount : this.accounts)
        {
            for (QIFTransaction tr : qifAccount.transactions)
            {
                if (tr.transferAccountName != null)
                { 
                	if (!newTransferAccountsNames.contains(tr.transferAccountName))
                    {
	                    if (!accountsNames.contains(tr.transferAccountName))
	                    {
	                    	newTransferAccountsNames.add(tr.transferAccountName);
	                    }
                    }
                }
                
                for (QIFTransactionSplit split : tr.splits)
                {
                    String trimedCategory = split.category.trim();
                    if ((trimedCategory.length()> 2) && trimedCategory.substring(0, 1).equals("[") && trimedCategory.substring(trimedCategory.length()-1).equals("]"))
                    {
                        String transferAccountName = trimedCategory.substring(1, trimedCategory.length()-1 );
                        
                        if (transferAccountName != null)
                        { 
	                        if (!newTransferAccountsNames.contains(transferAccountName))
	                        {
	                            if (!accountsNames.contains(transferAccountName))
	                            {
	                            	newTransferAccountsNames.add(transferAccountName);
	                            }
	                        }
                        }
                    }
                }
            }
        }
        
        ArrayList<QIFAccount> newAccounts = new ArrayList<QIFAccount>();
        
        for (String transferAccountName : newTransferAccountsNames)
        {
            QIFAccount account = new QIFAccount(transferAccountName, null, null);
            newAccounts.add(account);
        }
        
        newAccounts.addAll( this.accounts);
        this.accounts = newAccounts;
        
        HashMap<String, Object> nameAccountDict = new HashMap<String, Object>(accounts.size());
        for (QIFAccount qifAccount : this.accounts)
        {
            nameAccountDict.put(qifAccount.acctName, qifAccount);
        }
        
        // Parallel lists: index i holds a transfer transaction and the account it came from.
        ArrayList<QIFTransaction> transferTransactions = new ArrayList<QIFTransaction>(100);
        ArrayList<QIFAccount> transferTransactionsAccounts = new ArrayList<QIFAccount>(100);
        
        for (QIFAccount qifAccount : this.accounts)
        {
            for (QIFTransaction tr : qifAccount.transactions)
            {
                if (tr.transferAccountName != null && tr.transferAccountName.length() > 0)
                {
                    transferTransactions.add(tr);
                    transferTransactionsAccounts.add(qifAccount);
                }
            }
        }
        
        // Each transaction pairs at most once: the break stops tr1 after one match, and
        // removedTransfers skips a removed transaction on either side later.
        boolean[] removedTransfers = new boolean[transferTransactions.size()];
        for (int i=0; i < transferTransactions.size(); i++)
        {
            if (removedTransfers[i])
            {
                continue;
            }
            QIFTransaction tr1 = transferTransactions.get(i);
            for (int j=i + 1; j < transferTransactions.size(); j++)
            {
                if (removedTransfers[j])
                {
                    continue;
                }
                QIFTransaction tr2 = transferTransactions.get(j);
                // A pair matches when the totals cancel, the raw date strings are equal and each
                // names the other's account. Checking holding -100 to [Savings] and Savings
                // holding 100 to [Checking] on the same date sum to 0, so the copy later in the
                // list is removed from its account. An unparsable total gives NaN, which fails the
                // comparison.
                if (( Math.abs(parseTransferTotal(tr1.total)+parseTransferTotal(tr2.total)) < 0.000001) && tr1.date.equals(tr2.date))
                {
                    QIFAccount account1 = transferTransactionsAccounts.get(i);
                    QIFAccount account2 = transferTransactionsAccounts.get(j);
                    
                    if (tr1.transferAccountName.equals(account2.acctName) && tr2.transferAccountName.equals(account1.acctName))
                    {
        				account2.transactions.remove(tr2);
        				transferTransactionsAccounts.set(j, account2);
        				removedTransfers[j] = true;
        				break;
                    }
                }
            }
        }
    }
    
	/**
	 * Uses the same cleanup as the category typing but returns NaN instead of throwing, so bad
	 * totals never match.
	 */
	private static double parseTransferTotal(String total)
	{
		String value = NumberFormatHelper.stripNumberFormatFromString(total.trim());
		if ( value.endsWith(".") || value.endsWith(",") ) 
		{
			value = value.substring(0, value.length()-1);
		}
		try {
			return NumberHelper.parseDouble(value);
		}
		catch(Exception e)
		{
			return Double.NaN;
		}
	}
	
	public QIFFile initWithURL(String urlIn, Integer type)
	{
		url = urlIn;
		
		String fName = new File(urlIn).getName();
		String dataString = decodeQIFAtURL(url);
		if (dataString == null)
		{
			return null;
		}
		
		// Only a name ending in .qif, in any case, is split into accounts.
		String extension = url.substring(url.length() - 4);
		if (extension.toLowerCase(Locale.getDefault()).equals(".qif")) 
		{
			// CR LF first becomes CR CR and then a single CR, so both line-ending styles split
			// alike.
			dataString = dataString.replace("\n", "\r");
			dataString = dataString.replace("\r\r", "\r");
			
			String[] allLinedStrings = StringsHelper.customSplitFromString(dataString, "\r");
			
			ArrayList<String> replaceableStrings = new ArrayList<String>();
			
            for (int i=0; i < allLinedStrings.length; i++) 
            {
                String line = allLinedStrings[i].trim();
                if (line.length()>=1 && line.substring(0, 1).equals("\\^"))
                {
                	if (line.length()==4)
                	{
						replaceableStrings.add(line);
					}
                	else if(line.length()!=1)
                	{
                		replaceableStrings.removeAll(replaceableStrings);
						return null;
					}
                }
            }
            
            for (String str : replaceableStrings) 
            {
				dataString = dataString.replace(str, "\\^");
			}
            
			replaceableStrings.removeAll(replaceableStrings);
			dataString = dataString.replace("\r", kSeparator);
			
			// Accounts without their own header are named after the file minus its last four
			// characters, the .qif extension.
			this.accounts = extractAccountsFromQIF(dataString, fName.substring(0, fName.length()-4));
			
			if ( this.accounts.size() == 1 && this.accounts.get(0) == null) 
			{
				return null;
			}
		}
		
		// The category block runs from !Type:Cat to the next !Account, or to the end of the text.
		int catIndex = dataString.indexOf("!Type:Cat");
		if (catIndex != NSNotFound) 
		{
			int catLength = dataString.length() - catIndex;
			int accountIndex = dataString.indexOf("!Account", catIndex);
			
			if (accountIndex > catIndex + catLength) 
			{
				accountIndex = NSNotFound;
			}
			
			String categoriesString;
			if( accountIndex != NSNotFound ) 
			{
				catLength = accountIndex - catIndex;
				categoriesString = dataString.substring(catIndex, catIndex + catLength);
				
				this.categories = extractCategories(categoriesString, 1);
			}
			else 
			{
				categoriesString = dataString.substring(catIndex, catIndex + catLength);
				this.categories = extractCategories(categoriesString, 1);
			}
		}
		else
		{
			this.categories = new ArrayList<String>(1);
			Log.e("obdetra", "qif_test: No categories!");
		}
		
		// Each step is wrapped on its own, so a failure is logged and the other step and the
		// return of this still happen.
		try {
			this.extractTransactionsCategoriesAndPayees();
		} catch (Exception e) {
			Log.e("obdetra", "an error occured while trying to extract the categories and payees: " + e.getMessage(), e);
		}
		
		try {
			this.extractTransferAccounts();
		} catch (Exception e) {
			Log.e("obdetra", "an error occured while trying to extract the accounts: " + e.getMessage(), e);
		}
		
		return this;
	}
	
}
