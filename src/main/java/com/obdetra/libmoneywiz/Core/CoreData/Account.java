/*
 * Holds one financial account's stored settings and gets its live data by querying the shared
 * DatabaseLayer: balance, transactions, scheduled handlers, budget links and per-account
 * description history. The balance is cached in two fields. getBallance fills cachedAccountBalance
 * from the opening balance plus the database sum, invalidateBalanceCache clears it but keeps the
 * last value as a fallback, and add/removeTransactionsHistoryObject adjust it for reconciled
 * transactions. Callers can surround bulk changes with disableBalanceRecalculate and
 * enableBalanceRecalculate so that reads return the cached or fallback value instead of querying.
 * Import link IDs are kept as a byte array of length-prefixed strings, and objectDataXML
 * serializes the account for sync with attributes chosen by the account type string.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Extends SyncObject, whose inherited GID field and base objectDataXML output this class reads and
 * overrides. Identity for equals and hashCode is the database id alone.
 */
public class Account extends SyncObject implements Serializable
{
	
	private static final long serialVersionUID = -2394759960506090623L;
	/**
	 * These display names are written as the type attribute in objectDataXML. The branch there is
	 * chosen by accountType values such as CashAccount, not by these strings.
	 */
	public static final String ACCOUNT_TYPE_SHARED_NAME = "Shared";
	public static final String ACCOUNT_TYPE_BANK_DEPOSIT_NAME = "Bank deposit";
	public static final String ACCOUNT_TYPE_BANK_SAVING_NAME = "Bank saving";
	public static final String ACCOUNT_TYPE_BANK_CHEQUE_NAME = "Bank cheque";
	public static final String ACCOUNT_TYPE_CASH_NAME = "Cash";
	public static final String ACCOUNT_TYPE_CREDIT_NAME = "Credit";
	

	/**
	 * Values stored in balanceDisplayMode: 0 shows the balance from getBallance alone, and 1 makes
	 * balanceDisplayNumber also add pending transactions.
	 */
	public static class BalanceDisplayModeEnum
	{
	    public static final int balanceDisplayModesCount = 2;
	    
	    public static final int BalanceDisplayModeClearedOnly = 0;
	    public static final int BalanceDisplayModeAll = 1;    
	}
	
	/**
	 * Integer codes stored in cardType; the count equals the sixteen codes 0 through 15.
	 */
	public static class CreditCardTypeEnum
	{
		public static final int CreditCardTypesCount = 16;
		
	    public static final int CreditCardTypeNone = 0;
	    public static final int CreditCardTypeVisa = 1;
	    public static final int CreditCardTypeVisaDebit = 2;
	    public static final int CreditCardTypeVisaElectron = 3;
	    public static final int CreditCardTypeMasterCard = 4;
	    public static final int CreditCardTypeAmericanExpress = 5;
	    public static final int CreditCardTypeDiscoverCard = 6;
	    public static final int CreditCardTypeMaestro = 7;
	    public static final int CreditCardTypeDinersClub = 8;
	    public static final int CreditCardTypeChinaUnionPay = 9;
	    public static final int CreditCardTypeInstaPayment = 10;
	    public static final int CreditCardTypeJCB = 11;
	    public static final int CreditCardTypeLaser = 12;
	    public static final int CreditCardTypeSolo = 13;
	    public static final int CreditCardTypeSwitch = 14;
	    public static final int CreditCardTypeMasterCardDebit = 15;
	
	}
	
	/**
	 * Values of infoDisplayMode. For credit card accounts, balanceDisplayNumber replaces the
	 * balance with used credit unless the mode is 1.
	 */
	public static class UICreditAvailibleUsedSegmentViewItemEnum
	{
	    public static final int UICreditAvailibleUsedSegmentViewItemUsedCredit = 0;
	    public static final int UICreditAvailibleUsedSegmentViewItemAvailibleBalance = 1;
	} 
	
	/**
	 * Linear search that returns the index of the first element whose id equals object's id, or -1
	 * when either argument is null or nothing matches. Ids are unboxed, so every compared element
	 * and the object need a non-null id. Example: ids [4, 9, 9] searched for 9 give 1.
	 */
	public static int arrayContainsObject(List<Account> array, Account object) 
	{
		int index = -1;
		
		if ((array != null) && (object != null)) 
		{
			for (int i = 0; i < array.size(); i++) 
			{
				if (array.get(i).getId().longValue() == object.getId().longValue()) 
				{
					index = i;
					break;
				}
			}
		}
		
		return index;	
	}
	
	
	/**
	 * Database key. It is null until assigned, and an account without it equals only itself.
	 */
	private Long id;

	
	/**
	 * Initialised to the moment the instance is created.
	 */
	private Date dateGID = new Date();
	/**
	 * One of BalanceDisplayModeEnum; the setter maps null to 0.
	 */
	private Integer balanceDisplayMode = 0;
	private Boolean clearTransactionOnCreation = false;
	private String currencyName = "";
	private Integer displayOrder = 0;
	private Boolean enableCheckbookRegister = false;
	private Boolean includeInNetworth = true;
	private Double fee = 0.0d;
	private Date feePeriod;
	private Boolean hidden = false;
	
	/**
	 * Encoded list of import link IDs in the format read by convertByteArrayToArrayList. Null
	 * means no links and decodes to an empty list.
	 */
	private byte[] importLinkIDArray;
	private String info = "";
	private Double interest = 0.0d;
	private Double interestPeriod = 0.0d;
	private Double lastUsedDepositFee;
	private Double lastUsedTransferFee;
	private Double lastUsedWithdrawFee;
        
	private String name = "";
	private Double openingBalance = 0.0d;
	private Boolean transactionsHistorySortAsc = false;
	private String transactionsHistorySortAttr = "date";
	private String accountType = "";
	private String cardCCV = "";
	private Date cardExpirationDate;
	private String cardNumber = "";
	private String cardOwnerName = "";
	private String cardPIN = "";
	/**
	 * One of the CreditCardTypeEnum codes.
	 */
	private Integer cardType = 0;
	private Integer startChequeNumber = 0;
	private Date depositDuration;
	private Double creditLimit = 0.0d;
	private Integer creditPaymentDayNumber = 0;
	
	/**
	 * Read by balanceDisplayNumber as one of the UICreditAvailibleUsedSegmentViewItemEnum values
	 * for credit card accounts.
	 */
	private Integer infoDisplayMode = 0;
	
	/**
	 * Id of the owning User; getUser resolves it through the database layer on every call.
	 */
	private Long userId;
	
	public boolean objectWasUpdated = false;
	
	
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}
	
	/**
	 * GID is inherited from SyncObject and is the identifier written as objectGID in
	 * objectDataXML.
	 */
	public String getGID()
	{
		return this.GID;
	}

	public void setGID(String newGID)
	{
		this.GID = newGID;
	}

	
	public Date getDateGID()
	{
		return dateGID;
	}

	public void setDateGID(Date dateGID)
	{
		this.dateGID = dateGID;
	}

	

	public Integer getBalanceDisplayMode()
	{
		return balanceDisplayMode;
	}

	/**
	 * Null becomes 0 (cleared only), so the comparisons in balanceDisplayNumber always see a
	 * value.
	 */
	public void setBalanceDisplayMode(Integer balanceDisplayMode)
	{
		if (balanceDisplayMode == null)
		{
			this.balanceDisplayMode = 0;
		}
		else
		{
			this.balanceDisplayMode = balanceDisplayMode;
		}
	}

	/**
	 * Current balance, or null when it must be recomputed from the database on the next read.
	 */
	private Double cachedAccountBalance = null;
	/**
	 * Last known balance. It is kept after invalidation so reads made while recalculation is
	 * disabled still return a number.
	 */
	private Double cachedInvalidatedAccountBalance = null;
	private boolean balanceRecalculateDisabled = false;
	
	// Falls back to the last invalidated value while recalculation is disabled.
	public Double getBallance()
	{
	    // Recompute only when nothing is cached and recalculation is allowed. The result is the
	    // opening balance plus the database sum, for example opening 100.0 and sum 25.5 give
	    // 125.5, which is stored in both cache fields.
	    if ((cachedAccountBalance == null) && (!balanceRecalculateDisabled))
	    {
	    	double balance = this.openingBalance;
        balance += DatabaseLayer.getSharedLayer().getAccountBallance(this);
	    	cachedAccountBalance = balance;
	    	cachedInvalidatedAccountBalance = cachedAccountBalance;
	    }
	    
	    // Order of preference: the fresh cache, then the invalidated fallback, then 0 when no
	    // balance was ever computed.
	    return cachedAccountBalance != null? cachedAccountBalance : (cachedInvalidatedAccountBalance == null? 0 : cachedInvalidatedAccountBalance);
	}
	
	/**
	 * The argument is ignored; setting the balance only forces recomputation on the next
	 * getBallance.
	 */
	public void setBallance(Double ballance)
	{
	    invalidateBalanceCache();
	}

	public Boolean getClearTransactionOnCreation()
	{
		return clearTransactionOnCreation;
	}

	public void setClearTransactionOnCreation(Boolean clearTransactionOnCreation)
	{
		this.clearTransactionOnCreation = clearTransactionOnCreation;
	}

	public String getCurrencyName()
	{
		return currencyName;
	}

	public void setCurrencyName(String currencyName)
	{
		this.currencyName = currencyName;
	}

	

	public Integer getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	

	public Boolean getEnableCheckbookRegister()
	{
		return enableCheckbookRegister;
	}

	public void setEnableCheckbookRegister(Boolean enableCheckbookRegister)
	{
		// Null is stored as false so the 1/0 conversion in objectDataXML can unbox it.
		if (enableCheckbookRegister == null)
		{
			this.enableCheckbookRegister = false;
		}
		else
		{
			this.enableCheckbookRegister = enableCheckbookRegister;
		}
	}

	public Boolean getIncludeInNetworth()
	{
		return includeInNetworth;
	}

	public void setIncludeInNetworth(Boolean includeInNetworth)
	{
		this.includeInNetworth = includeInNetworth;
	}

	

	public Double getFee()
	{
		return fee;
	}

	public void setFee(Double fee)
	{
		this.fee = fee;
	}

	public Date getFeePeriod()
	{
		return feePeriod;
	}

	public void setFeePeriod(Date feePeriod)
	{
		this.feePeriod = feePeriod;
	}

	

	public Boolean getHidden()
	{
		return hidden;
	}

	public void setHidden(Boolean hidden)
	{
		this.hidden = hidden;
	}

	

	public byte[] getImportLinkIDArray()
	{
		return importLinkIDArray;
	}

	public void setImportLinkIDArray(byte[] importLinkIDArray)
	{
		this.importLinkIDArray = importLinkIDArray;
	}

	

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	
	public Double getInterest()
	{
		return interest;
	}

	public void setInterest(Double interest)
	{
		this.interest = interest;
	}

	public Double getInterestPeriod()
	{
		return interestPeriod;
	}

	public void setInterestPeriod(Double interestPeriod)
	{
		this.interestPeriod = interestPeriod;
	}

	

	public Double getLastUsedDepositFee()
	{
		return lastUsedDepositFee;
	}

	public void setLastUsedDepositFee(Double lastUsedDepositFee)
	{
		this.lastUsedDepositFee = lastUsedDepositFee;
	}

	public Double getLastUsedTransferFee()
	{
		return lastUsedTransferFee;
	}

	public void setLastUsedTransferFee(Double lastUsedTransferFee)
	{
		this.lastUsedTransferFee = lastUsedTransferFee;
	}

	public Double getLastUsedWithdrawFee()
	{
		return lastUsedWithdrawFee;
	}

	public void setLastUsedWithdrawFee(Double lastUsedWithdrawFee)
	{
		this.lastUsedWithdrawFee = lastUsedWithdrawFee;
	}

	

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	

	public Double getOpeningBalance()
	{
		return openingBalance;
	}

	public void setOpeningBalance(Double openingBalance)
	{
		// Null becomes 0.0 so that getBallance can unbox it when adding the database sum.
		if (openingBalance == null)
		{
			this.openingBalance = 0.0d;
		}
		else
		{
			this.openingBalance = openingBalance;
		}
	}

	

	public Boolean getTransactionsHistorySortAsc()
	{
		return transactionsHistorySortAsc;
	}

	public void setTransactionsHistorySortAsc(Boolean transactionsHistorySortAsc)
	{
		this.transactionsHistorySortAsc = transactionsHistorySortAsc;
	}

	public String getTransactionsHistorySortAttr()
	{
		return transactionsHistorySortAttr;
	}

	public void setTransactionsHistorySortAttr(String transactionsHistorySortAttr)
	{
		this.transactionsHistorySortAttr = transactionsHistorySortAttr;
	}

	

	public String getAccountType()
	{
		return accountType;
	}

	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	

	public String getCardCCV()
	{
		return cardCCV;
	}

	public void setCardCCV(String cardCCV)
	{
		this.cardCCV = cardCCV;
	}

	

	public Date getCardExpirationDate()
	{
		return cardExpirationDate;
	}

	public void setCardExpirationDate(Date cardExpirationDate)
	{
		this.cardExpirationDate = cardExpirationDate;
	}

	

	public String getCardNumber()
	{
		return cardNumber;
	}

	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = cardNumber;
	}

	

	public String getCardOwnerName()
	{
		return cardOwnerName;
	}

	public void setCardOwnerName(String cardOwnerName)
	{
		this.cardOwnerName = cardOwnerName;
	}

	

	public String getCardPIN()
	{
		return cardPIN;
	}

	public void setCardPIN(String cardPIN)
	{
		this.cardPIN = cardPIN;
	}

	

	public Integer getCardType()
	{
		return cardType;
	}

	public void setCardType(Integer cardType)
	{
		this.cardType = cardType;
	}

	

	public Integer getStartChequeNumber()
	{
		return startChequeNumber;
	}

	public void setStartChequeNumber(Integer startChequeNumber)
	{
		this.startChequeNumber = startChequeNumber;
	}

	

	public Date getDepositDuration()
	{
		return depositDuration;
	}

	public void setDepositDuration(Date depositDuration)
	{
		this.depositDuration = depositDuration;
	}

	

	public Double getCreditLimit()
	{
		return creditLimit;
	}

	public void setCreditLimit(Double creditLimit)
	{
		this.creditLimit = creditLimit;
	}

	

	public Integer getCreditPaymentDayNumber()
	{
		return creditPaymentDayNumber;
	}

	public void setCreditPaymentDayNumber(Integer creditPaymentDayNumber)
	{
		this.creditPaymentDayNumber = creditPaymentDayNumber;
	}

	

	public Integer getInfoDisplayMode()
	{
		return infoDisplayMode;
	}

	public void setInfoDisplayMode(Integer infoDisplayMode)
	{
		this.infoDisplayMode = infoDisplayMode;
	}

	

	public Long getUserId() 
	{
		return userId;
	}

	public void setUserId(Long userId) 
	{
		this.userId = userId;
	}
	
	// =============================================================================
    // ------- Reconcile -----------------------------------------------------------

	
	public boolean supportTransactionUnClearing()  
	{
	    // Accounts of every type allow a cleared transaction to be uncleared.
	    return true;
	}
	
	
	public boolean canOpeningBalanceBeEdited() 
	{
		// The opening balance is editable only when the account has neither transactions nor
		// scheduled transaction handlers. If either database query throws, the fallback answer is
		// true only when both list queries return null.
		try
		{
			boolean canEdit = true;
		    
			if ((transactionsHistoryCount() != 0) || (scheduledTransactions().size() != 0)) 
			{
				canEdit = false;
			}
		    
			return canEdit;
		}
		catch (Exception e) 
		{
			return ((transactionsHistory() == null) && (scheduledTransactions() == null)) ? true : false;
		}
	}

	
	
	public ScheduledTransactionHandler scheduledTransactionHandler()
	{
	    // Only the first handler returned for this account is considered, and only if its type
	    // string is ScheduledCreditTransactionHandler; otherwise the result is null. objectDataXML
	    // writes its GID as the credit account's scheduled payment reference.
	    List<ScheduledTransactionHandler> lst = DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(this);
	    
	    return (lst != null && lst.size() > 0 && lst.get(0).getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")) ? lst.get(0) : null;
	}
	
	public List<ScheduledTransactionHandler> scheduledTransactions() 
	{
	    // May contain handlers of any type; canOpeningBalanceBeEdited calls size() on the result.
	    return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(this);
	}
	
	// =============================================================================
    // ------- Budget --------------------------------------------------------------

    public List<Budget> budgetsArray() 
    {
        // Collects the budget of each monitoring link in the order returned by the database layer.
        // A link whose budget is null adds a null entry.
        ArrayList<Budget> result = new ArrayList<Budget>();
        
        List<AccountBudgetLink> budgetsLinksSet = budgetsLinksMonitorydBy();
        
        for ( AccountBudgetLink abl : budgetsLinksSet) 
        {
          result.add(abl.getBudget());
        }
        
        return result;
    }
    
    public List<AccountBudgetLink> budgetsLinksMonitorydBy() 
    {
    	// Each call queries the database; objectDataXML iterates the result once per
    	// serialization.
    	return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByAccount(this);
    }
    
    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if ((other != null))
        {
            if (other == this) 
            {
                result = true;
            } 
            else if ((other instanceof Account)) 
            {
                Account otherMyClass = (Account)other;
                // Equality uses the id alone. An account without an id equals only itself.
                if ((otherMyClass.getId() != null && this.getId() != null && otherMyClass.getId().longValue() == this.getId().longValue())) 
                {
                    result = true;
                }
            }
        }
        
        return result;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals because it depends only on id: two instances with the same id
        // hash alike, and every account without an id hashes to 29.
        int prime = 29;
        return prime + ((id == null) ? 0 : id.hashCode());
    }

    public void setUser(User u) 
    {
    	// Null clears the link; otherwise the user's own id is copied.
    	this.userId = null;
    	
    	if (u != null) 
    	{
    		this.userId = u.getId();
    	}
    }
    
    public User getUser() 
    {
    	return DatabaseLayer.getSharedLayer().getUserWithId(this.userId);
    }

    public List<StringHistoryItem> lastUsedDepositDescsHistory() 
    {
    	// The four history lists differ only in the relation name passed to the database layer,
    	// which selects which history reference of StringHistoryItem points at this account.
    	return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this, "appSettingsLastUsedDepositHistoryString");
    }

    public List<StringHistoryItem> lastUsedTransferDescsHistory() 
    {
    	return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this, "appSettingsLastUsedTransferHistoryString");
    }

    public List<StringHistoryItem> lastUsedReconcileDescsHistory() 
    {
    	return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this, "appSettingsLastUsedReconcileHistoryString");
    }

    public List<StringHistoryItem> lastUsedWithdrawDescsHistory() 
    {
    	return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this, "appSettingsLastUsedWithdrawHistoryString");
    }

    public void addLastUsedDepositDescsHistoryObject(StringHistoryItem item) 
    {
      // Links the item to this account's deposit history by storing this account's id, and
      // persists it immediately, so the account should already have an id. The transfer, withdraw
      // and reconcile variants below do the same through their own reference.
      item.setAppSettingsLastUsedDepositHistoryStringId(this.getId());
      
      DatabaseLayer.getSharedLayer().updateEntity(item);
    }

    public void addLastUsedTransferDescsHistoryObject(StringHistoryItem item) 
    {
      item.setAppSettingsLastUsedTransferHistoryStringId(this.getId());
      
      DatabaseLayer.getSharedLayer().updateEntity(item);
    }

    public void addLastUsedWithdrawDescsHistoryObject(StringHistoryItem item) 
    {
      item.setAppSettingsLastUsedWithdrawHistoryStringId(this.getId());
      
      DatabaseLayer.getSharedLayer().updateEntity(item);
    }

    public void addLastUsedReconcileDescsHistoryObject(StringHistoryItem item) 
    {
      item.setAppSettingsLastUsedReconcileHistoryStringId(this.getId());
      
      DatabaseLayer.getSharedLayer().updateEntity(item);
    }

    public StringHistoryItem findDuplicateHistoryStringForWithdraw(String desc, Payee payee, Account account) 
    {
    	// The account argument, not this instance, selects the account searched. The four finders
    	// use no state of this object and differ only in the history relation name.
    	return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(account, "appSettingsLastUsedWithdrawHistoryString", desc, payee);
    }

    public StringHistoryItem findDuplicateHistoryStringForReconciled(String desc, Payee payee, Account account) 
    {
    	return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(account, "appSettingsLastUsedReconcileHistoryString", desc, payee);
    }

    public StringHistoryItem findDuplicateHistoryStringForTransfer(String desc, Payee payee, Account account) 
    {
    	return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(account, "appSettingsLastUsedTransferHistoryString", desc, payee);
    }

    public StringHistoryItem findDuplicateHistoryStringForDeposit(String desc, Payee payee, Account account) 
    {
      return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(account, "appSettingsLastUsedDepositHistoryString", desc, payee);
    }

    public void addTransactionsHistoryObject(Transaction t) 
    {
        // Moves the transaction onto this account and saves it. For status 2 the cached balance is
        // shifted by the amount from whatever getBallance returns, so a cached 500 plus a
        // reconciled 40 gives 540 with no further query, and both cache fields get the new value.
        t.setAccount(this);
        DatabaseLayer.getSharedLayer().updateEntity(t);
        
        // status 2: reconciled
        if (t.getStatus().intValue() == 2) 
        {
        	cachedAccountBalance = this.getBallance() +  t.getAmount();
        	cachedInvalidatedAccountBalance = cachedAccountBalance;
        }
    }

    public void removeTransactionsHistoryObject(Transaction t) 
    {
        // Reverse of addTransactionsHistoryObject: detaches the transaction and saves it, then for
        // status 2 subtracts the amount, for example 540 minus 40 gives back 500.
        t.setAccount(null);
        DatabaseLayer.getSharedLayer().updateEntity(t);
        
        // status 2: reconciled
        if (t.getStatus().intValue() == 2) 
        {
        	cachedAccountBalance = this.getBallance() -  t.getAmount();
        	cachedInvalidatedAccountBalance = cachedAccountBalance;
        }
    }

    public int transactionsHistoryCount()
    {
    	return DatabaseLayer.getSharedLayer().getTransactionsCountForAccount(this);
    }
    
    public List<Transaction> transactionsHistory()
    {
    	return DatabaseLayer.getSharedLayer().getTransactionsForAccount(this);
    }
    
    public double getTransactionsPendingSum()
    {
    	// The sum is computed by the database layer. balanceDisplayNumber instead sums pending
    	// amounts itself from transactionsHistory.
    	return  DatabaseLayer.getSharedLayer().getTransactionsPendingSumForAccount(this);
    }

    /**
     * Upper bound on the size of the list returned by sortedHistoryTransactionDescArrayFromSet.
     */
    public static final int MAX_TRANSACTIONS_DESC_HISTORY_COUNT = 100;
    
    public List<StringHistoryItem> sortedHistoryTransactionDescArrayFromSet(List<StringHistoryItem> descsSet, boolean skipDuplicateDescs) 
    {
        // Builds the recent-description list. It sorts by string, descending, optionally drops
        // repeats, re-sorts by date, newest first, and keeps the first 100. The given list is
        // sorted in place and may be returned itself, and a null input gives a new empty list.
        // Example with skipping: b@t1, a@t2, b@t3 sorts stably to b@t1, b@t3, a@t2, the duplicate
        // pass keeps b@t1 and a@t2, and date order gives a@t2, b@t1.
        List<StringHistoryItem> sortedArray;
        
        if (descsSet == null) 
        {
        	sortedArray = new ArrayList<StringHistoryItem>();
        } 
        else 
        {
        	sortedArray = descsSet;
        	
        	// The ascending flag stays false, so this sorts strings in descending order. Equal
        	// strings become adjacent, which the duplicate pass relies on. Each item's string must
        	// be non-null.
        	Collections.sort(sortedArray, new Comparator<StringHistoryItem>() {
        	    boolean ascending = false;

        		@Override
        		public int compare(StringHistoryItem s1, StringHistoryItem s2) {

        			String comparatorField1 = s1.getString();
        			String comparatorField2 = s2.getString();
        			
        			return (this.ascending ? comparatorField1.compareTo(comparatorField2) : comparatorField2.compareTo(comparatorField1));	
        		}
        	});
        	        	
            if (skipDuplicateDescs) 
            {
            	// Each item is compared only with the last kept one, which works because equal
            	// strings are adjacent. The first item of each run is kept, so which date survives
            	// depends on the input order, not on recency.
            	ArrayList<StringHistoryItem> noDuplicatesArray = new ArrayList<StringHistoryItem>();
            	
            	for (StringHistoryItem item : sortedArray) 
            	{
            		String desc = "";
            		
            		if (noDuplicatesArray.size() > 0) {
            			desc = noDuplicatesArray.get(noDuplicatesArray.size() - 1).getString();
            		}
            		
            		if (!desc.equals(item.getString())) 
            		{
            			noDuplicatesArray.add(item);
            		}
            	}
            	
            	sortedArray = noDuplicatesArray;
            }
        	        	
        	
            // Dates must be non-null. Items with equal dates keep the relative order left by the
            // string sort, because Collections.sort is stable.
            Collections.sort(sortedArray, new Comparator<StringHistoryItem>() {
                boolean ascending = false;

                @Override
                public int compare(StringHistoryItem s1, StringHistoryItem s2) {

                    return (ascending ? s1.getDate().compareTo(s2.getDate()) : s2.getDate().compareTo(s1.getDate()));	
                }
            });
            
        	if (sortedArray.size() > MAX_TRANSACTIONS_DESC_HISTORY_COUNT) 
        	{
        		// subList returns a view backed by the sorted list, not a copy.
        		sortedArray = sortedArray.subList(0, MAX_TRANSACTIONS_DESC_HISTORY_COUNT);
        	}
        }
            
        return sortedArray;
    }
    
    public List<StringHistoryItem> removeEmptyStringItems(List<StringHistoryItem> items) 
    {
        // Returns a new list without items whose string is empty. Callers apply it after the
        // 100-item cut, so their results can hold fewer than 100 entries.
        ArrayList<StringHistoryItem> result = new ArrayList<StringHistoryItem>();
        
        for (StringHistoryItem item : items) 
        {
            if (item.getString().length() > 0) 
            {
                result.add(item);
            }
        }
        
        return result;
    }

    public List<StringHistoryItem> lastUsedDepositDescsArray() 
    {
    	
    	// The deposit, withdraw, transfer and reconcile variants each return the deduplicated,
    	// newest-first, non-empty descriptions of their history relation.
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedDepositDescsHistory(), true);
    	
      return this.removeEmptyStringItems(items);
    }

    public List<StringHistoryItem> lastUsedWithdrawDescsArray() 
    {
    	
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedWithdrawDescsHistory(), true);
    	
      return this.removeEmptyStringItems(items);
    }

    public List<StringHistoryItem> lastUsedTransferDescsArray() 
    {
    	
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedTransferDescsHistory(), true);
    	
      return this.removeEmptyStringItems(items);
    }

    public List<StringHistoryItem> lastUsedReconcileDescsArray() 
    {
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedReconcileDescsHistory(), true);
    	
      return this.removeEmptyStringItems(items);
    }

    public StringHistoryItem lastUsedHistoryStringForPayee(Payee payee, List<StringHistoryItem> items) 
    {
        // Returns the first item in list order whose payee id matches, so on a newest-first list
        // it is the most recent use. Items without a payee are skipped, and null input gives null.
        // Payee ids are unboxed, so they must be non-null.
        if (payee != null && items != null) 
        {	
            for (StringHistoryItem item : items) 
            {
            	if (item.getPayee() == null) {
            		continue;
            	}
                
                if (item.getPayee().getId().longValue() == payee.getId().longValue())
                {
                    return item;
                }
            }
        }
        
        return null;
    }
    
    
    public StringHistoryItem lastUsedWithdrawHistoryStringForPayee(Payee payee) 
    {
    	// Duplicates are kept here so that a description used by several payees stays in the list
    	// once for each payee. Only the 100 newest entries are searched.
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedWithdrawDescsHistory(), false);
    	
    	return this.lastUsedHistoryStringForPayee(payee, items);
    }

    public StringHistoryItem lastUsedDepositHistoryStringForPayee(Payee payee) 
    {
    	List<StringHistoryItem> items = sortedHistoryTransactionDescArrayFromSet(lastUsedDepositDescsHistory(), false);
    	
    	return this.lastUsedHistoryStringForPayee(payee, items);
    }
    
    public List<StringHistoryItem> filteredHistoryStringsArray(String filterString, List<StringHistoryItem> itemsArray) 
    {
        // Case-insensitive substring match on each item's string that keeps list order. An empty
        // filter returns a new list with every item. Example: filter "caf" keeps "Cafe Rio" and
        // "Decaf".
        String filterStr = filterString.toUpperCase();
        
        ArrayList<StringHistoryItem> filteredItems = new ArrayList<StringHistoryItem>();
        
        if (filterString.length() > 0) 
        {
        	for (StringHistoryItem item : itemsArray) 
        	{
        		String itemStr = item.getString().toUpperCase();
        		
        		if (itemStr.indexOf(filterStr) != -1) 
        		{
        			filteredItems.add(item);
        		}
        	}
        } 
        else 
        {
            filteredItems.addAll(itemsArray);
        }
        
        return filteredItems;
    }
    
    
    
    public void addImportLinkID(String linkID) 
    {
        // Appends linkID to the encoded list unless it is null or already present, then re-encodes
        // the whole list and stores it through setImportLinkIDArray. The stored bytes are decoded
        // once for the check and once more to build the new list.
        if (linkID != null)
        {
        	for (String _linkID : convertByteArrayToArrayList(importLinkIDArray)) 
        	{
        		if (linkID.equals(_linkID)) 
        		{
        			return;
        		}
        	}
            
        	ArrayList<String> array = convertByteArrayToArrayList(this.importLinkIDArray);
        	array.add(linkID);
        	
            setImportLinkIDArray(convertArrayListToByteArray(array));
        }
    }
    
    
    public boolean isLinkedWithImportAccount(FDIAccount importAccount) 
    {
        // Decodes the stored list and looks for an exact match with the import account's link ID.
        // With no stored bytes the list is empty and the result is false. importAccount must be
        // non-null.
        String importAccountLinkID = importAccount.importLinkID();
        
        for (String linkId : convertByteArrayToArrayList(this.importLinkIDArray)) 
        {
        	if (linkId.equals(importAccountLinkID)) 
        	{
        		return true;
        	}
        }
        
        return false;
    }
    
    // Link IDs are stored as consecutive UTF strings written by DataOutputStream.
    public static ArrayList<String> convertByteArrayToArrayList(byte[] bytes)
    {
    	// Each writeUTF record is a two-byte length followed by modified UTF-8 bytes, so "ab"
    	// takes 4 bytes. Reading stops when the buffer is used up. A truncated or malformed record
    	// prints the exception, and the method returns the strings decoded before it.
    	ArrayList<String> result = new ArrayList<String>();
    	
    	if (bytes != null) 
    	{
    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        	DataInputStream in = new DataInputStream(bais);
         
        	try 
        	{
        		while(in.available()> 0) 
        		{
        			String element = in.readUTF();
         			result.add(element);
        		}
        		
        		return result;
        	}
         	catch(Exception e) 
         	{ 
         		e.printStackTrace();	
         	}
    	}
    	    	
    	return result;
    }
    
    public static byte[] convertArrayListToByteArray(ArrayList<String> list)
    {
    	// Encodes each string with writeUTF in list order. A string too long for the two-byte
    	// length prefix throws; the exception is printed, that string is left out, and the
    	// remaining strings are still written. DataOutputStream writes straight through to the
    	// in-memory buffer, so toByteArray sees every byte without a flush.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(baos);
    	
    	for (String element : list)
    	{
    		try 
    		{
    			out.writeUTF(element);
    		}
         	catch(Exception e) 
         	{ 
         		e.printStackTrace();	
         	}
    	}
    	
    	byte[] bytes = baos.toByteArray();
    	
    	return bytes;
    }

    @Override
    public String entityName() 
    {
      // Returns the stored accountType string, so objectDataXML and balanceDisplayNumber branch on
      // values such as CashAccount and CreditCardAccount.
      return this.getAccountType();
    }

    @Override
    public int syncObjectType() 
    {
      // Every account reports the same sync type code.
      return 0;
    }

    @Override
    public String objectDataXML() 
    {
        // Starts from the superclass XML. For the four recognised account types it replaces that
        // XML with an objectData opening tag, appends a budgets element with one GID per
        // monitoring link, and closes the tag. Any other type returns the superclass output
        // unchanged. Text is escaped with URLHelper, numbers go through
        // NumberHelper.formatDoubleForSync, and booleans become 1 or 0.
        StringBuilder xmlStr = new StringBuilder(super.objectDataXML());
                
        boolean matchFound = false;
        
        if (this.entityName().equals("CashAccount")) 
        {
        	// Cash accounts send only the common attributes, without enableCheckbookRegister.
        	xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' name='%s' info='%s' opening_balance='%s' balance='%s' currency='%s' balanceDisplayMode='%d' clearTransactionOnCreation='%d' display_order='%d' hidden='%d'>", 
					this.getGID(), 
					Account.ACCOUNT_TYPE_CASH_NAME, 
					URLHelper.addXMLSpecialChars(this.getName()), 
					URLHelper.addXMLSpecialChars(this.getInfo()), 
					NumberHelper.formatDoubleForSync(this.getOpeningBalance()), 
					NumberHelper.formatDoubleForSync(this.getBallance()),
					URLHelper.addXMLSpecialChars(this.getCurrencyName()),	
					this.balanceDisplayMode,
					this.clearTransactionOnCreation ? 1 : 0,	
					this.displayOrder,
					this.hidden ? 1 : 0)
					);
        
        	matchFound = true;
        } 
        else if (this.entityName().equals("CreditCardAccount")) 
        {
        	// Credit card accounts add the credit limit, the payment day and the GID of the credit
        	// scheduled handler, or an empty string when there is none; that handler is queried
        	// twice. The card attributes are written as empty strings and card_type as 0.
        	xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' name='%s' info='%s' opening_balance='%s' balance='%s' currency='%s' info_panel_mode='%d' card_CCV='%s' card_number='%s' card_owner_name='%s' card_PIN='%s' card_type='%d' card_expiration_date='%s' credit_limit='%s'  credit_payment_day_number='%d' scheduled_payment_transaction_GID='%s' balanceDisplayMode='%d' clearTransactionOnCreation='%d' display_order='%d' hidden='%d' enableCheckbookRegister='%d'>", 
					this.getGID(), 
					Account.ACCOUNT_TYPE_CREDIT_NAME, 
					URLHelper.addXMLSpecialChars(this.getName()), 
					URLHelper.addXMLSpecialChars(this.getInfo()), 
					NumberHelper.formatDoubleForSync(this.getOpeningBalance()), 
					NumberHelper.formatDoubleForSync(this.getBallance()),
					URLHelper.addXMLSpecialChars(this.getCurrencyName()),
					this.infoDisplayMode,
					"",
					"",
					"",
					"",
					0,
					"",
					NumberHelper.formatDoubleForSync(this.creditLimit),
					this.creditPaymentDayNumber,
					this.scheduledTransactionHandler() == null ? "" : this.scheduledTransactionHandler().getGID(),
					this.balanceDisplayMode,	
					this.clearTransactionOnCreation ? 1 : 0,	
					this.displayOrder,
					this.hidden ? 1 : 0,
					this.enableCheckbookRegister ? 1 : 0)
					);
        
        	matchFound = true;
        } 
        else if (this.entityName().equals("BankChequeAccount")) 
        {
        	// Cheque accounts write clearTransactionOnCreation twice, as autoclear_transactions
        	// and as clearTransactionOnCreation.
        	xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' name='%s' info='%s' opening_balance='%s' balance='%s' currency='%s' autoclear_transactions='%d' card_CCV='%s' card_number='%s' card_owner_name='%s' card_PIN='%s' card_type='%d' card_expiration_date='%s' balanceDisplayMode='%d' clearTransactionOnCreation='%d' display_order='%d' hidden='%d' enableCheckbookRegister='%d'>", 
					this.getGID(), 
					Account.ACCOUNT_TYPE_BANK_CHEQUE_NAME, 
					URLHelper.addXMLSpecialChars(this.getName()), 
					URLHelper.addXMLSpecialChars(this.getInfo()), 
					NumberHelper.formatDoubleForSync(this.getOpeningBalance()), 
					NumberHelper.formatDoubleForSync(this.getBallance()),
					URLHelper.addXMLSpecialChars(this.getCurrencyName()),
					this.clearTransactionOnCreation ? 1 : 0,
					"",
					"",
					"",
					"",
					0,
					"",
					this.balanceDisplayMode,
					this.clearTransactionOnCreation ? 1 : 0,
					this.displayOrder,
					this.hidden ? 1 : 0,
					this.enableCheckbookRegister ? 1 : 0)
					);
        
        	matchFound = true;
        } 
        else if (this.entityName().equals("BankSavingAccount")) 
        {
        	xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' type='%s' name='%s' info='%s' opening_balance='%s' balance='%s' currency='%s' balanceDisplayMode='%d' clearTransactionOnCreation='%d' display_order='%d' hidden='%d' enableCheckbookRegister='%d'>", 
					this.getGID(), 
					Account.ACCOUNT_TYPE_BANK_SAVING_NAME, 
					URLHelper.addXMLSpecialChars(this.getName()), 
					URLHelper.addXMLSpecialChars(this.getInfo()), 
					NumberHelper.formatDoubleForSync(this.getOpeningBalance()), 
					NumberHelper.formatDoubleForSync(this.getBallance()),
					URLHelper.addXMLSpecialChars(this.getCurrencyName()),
					this.balanceDisplayMode,
					this.clearTransactionOnCreation ? 1 : 0,
					this.displayOrder,
					this.hidden ? 1 : 0,
					this.enableCheckbookRegister ? 1 : 0)
					);
        
        	matchFound = true;
        } 
    
        
        if (matchFound) 
        {
        	xmlStr.append("<budgets>");
            
        	for (AccountBudgetLink abl : this.budgetsLinksMonitorydBy()) 
        	{
        		// A null link or budget is written with GID "(null)", so the number of budget
        		// elements always equals the number of links.
        		xmlStr.append(String.format("<budget GID='%s'></budget>", (abl != null) && (abl.getBudget() != null) ? abl.getBudget().getGID() : "(null)"));
        	}
        
        	xmlStr.append("</budgets>");            
        	xmlStr.append("</objectData>");
        }
               
        return xmlStr.toString();
    }
    
    public void disableBalanceRecalculate()
    {
    	// While disabled, getBallance makes no database query and returns the cached or fallback
    	// value. Re-enabling does not recompute by itself, so a stale cached value stays until
    	// invalidateBalanceCache runs.
    	balanceRecalculateDisabled = true;
    }
    
    public void enableBalanceRecalculate()
    {
    	balanceRecalculateDisabled = false;
    }
    
    public void invalidateBalanceCache()
    {
    	// The live value is saved as the fallback before it is cleared. A second call in a row
    	// therefore keeps the earlier fallback instead of losing it.
    	if (this.cachedAccountBalance != null) 
    	{
    		this.cachedInvalidatedAccountBalance = cachedAccountBalance;
    	}
    	
    	this.cachedAccountBalance = null;
    }
    
    public Double balanceDisplayNumber()
    {
    	// Returns the figure shown for the account. Mode 1 loads every transaction and adds the
    	// status-1 (pending) amounts to the balance, so a balance of 500 with pending -20 gives
    	// 480.
    	Double resultNumber = getBallance();
    	
    	if ((this.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeAll))
    	{
    		double pendingSum = 0;
    		
    		for (Transaction key : this.transactionsHistory())
    		{
        		// status 1: pending
        		if (key.getStatus().intValue() == 1)
        		{
        			pendingSum += key.getAmount();
        		}
    		}
    		   		
    		resultNumber = NumberHelper.doubleNumber(getBallance() + pendingSum);
    	}

    	
    	// For credit cards not in available-balance mode, the figure becomes used credit, set to 0
    	// when the currency-aware check reports it negative. Cleared only: limit 1000 and balance
    	// 700 give 300. All: pending amounts are negated first, so limit 1000, one pending -50 and
    	// balance 700 give 1000 + 50 - 700 = 350.
    	if (this.entityName().equals("CreditCardAccount")) 
    	{
			if (this.getInfoDisplayMode() != UICreditAvailibleUsedSegmentViewItemEnum.UICreditAvailibleUsedSegmentViewItemAvailibleBalance) 
			{
				if (this.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeClearedOnly) 
				{
					double used = this.getCreditLimit() - this.getBallance();
					
					if (NumberFormatHelper.isCurrencyNumberNegative(used, currencyName)) 
					{
						used = 0;
					}
					
					resultNumber = NumberHelper.doubleNumber(used);
				} 
				else if (this.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeAll) 
				{
					double pendingSum = 0;
					
		    		for (Transaction key : this.transactionsHistory())
		    		{
		        		if (key.getStatus().intValue() == 1)
		        		{
		        			pendingSum += -key.getAmount();
		        		}
		    		}
					
					double used = (this.getCreditLimit() + pendingSum) - getBallance();
					
					
					if (NumberFormatHelper.isCurrencyNumberNegative(used, currencyName))
					{
						used = 0;
					}
					
					resultNumber = NumberHelper.doubleNumber(used);
				}
			}
    	}
    	
    	return resultNumber;
    }
    
    public String toString()
    {
    	// Calls getBallance, so printing an account can query the database when no balance is
    	// cached.
    	return "Account: " + this.getName() + "; balance: " + this.getBallance() + "; order: " + this.getDisplayOrder();
    }
}
