/*
 * Holds one user's app preferences as a SyncObject and links them to that user and to a selected
 * account and budget by id, each resolved through the shared DatabaseLayer on every call. The
 * currencies to show are kept as one comma-joined string. currenciesToDisplayArray turns that
 * string into a list with the default currency first, and the membership, add and remove methods
 * all work through that list. objectDataXML writes the settings as XML attributes, with booleans
 * as 1 or 0. It also takes the protection password and the account and budget display orders from
 * the linked user, so that user must resolve when sync data is built.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class AppSettings extends SyncObject {
	private static final long serialVersionUID = 6017093801610493235L;
	
	private Long id;
	public boolean objectWasUpdated = false;
	
	/**
	 * Set to the moment the object is created; setDateGID can replace it later.
	 */
	private Date dateGID = new Date();
	private Integer appMode = 0;
	private Double budgetLowWarningPercent = 90.0;
	private Integer budgetTransactionsPanel1Mode = 0;
    private Integer budgetTransactionsPanel2Mode = 0;
    private Boolean clearTransactionOnCreation = false;
    /**
     * Comma-joined currency codes. currenciesToDisplayArray and the add and remove methods below
     * read and rewrite this one string, and objectDataXML sends it escaped, or empty when null.
     */
    private String  currenciesToDisplay = "USD,EUR,AUD,CAD,JPY";
    private String currentSelectedLanguage = "en";
    private String  defaultCurrency = "USD";
    private Boolean isAccountExcideWarningEnabled = true;
    private Boolean isBudgetExcideWarningEnabled = true;
    private Boolean isBudgetLowWarningEnabled = true;
    private Boolean isDeleteDataOn10PasswordRetries = true;
    private Boolean isPushNotificationsEnabled = true;
    private String lastUsedDestCurrency = "";
    private String lastUsedSourceCurrency = "";
    private Integer protectionTimeout = 0;
    private Boolean scheduledTransactionsHistorySortAsc =  true;
    private String scheduledTransactionsHistorySortAttr = "firstExecuteDate";
    private Integer scheduledTransactionsPanel1TimePeriod = 1;
    private Integer scheduledTransactionsPanel2TimePeriod = 9;
    private Boolean showCurrencySymbol = false;
    private Boolean showMinusSignForNegative = false;
    private Boolean showRunningBalance = false;
    private Integer themeNumber = 0;
    private Integer transactionDescriptionDisplayMode = 0;
    private Long userId;
    
	private Long accountId;
    
	private Long budgetId;

    // BudgetTransactionPanelMode
    public static class BudgetBallancePanelModeEnum
    {
        public static final int BudgetBallancePanelModeEmpty = 0;
        public static final int BudgetBallancePanelModeUsed = 1;
        public static final int BudgetBallancePanelModeRemaining = 2;
        public static final int BudgetBallancePanelModeDaysLeft = 3;
        public static final int BudgetBallancePanelModeDailyAllowance = 4;
    }

    // TransactionDescriptionDisplayMode
    public static class TransactionDescriptionDisplayModeEnum
    {
        public static final int TransactionDescriptionDisplayModeDescription = 0;
        public static final int TransactionDescriptionDisplayModePayee = 1;
        /**
         * Equals 2 (Payee is 1, plus 1), so it counts the modes above and must move if a mode is
         * added after Payee.
         */
        public static final int TransactionDescriptionDisplayModeCount = TransactionDescriptionDisplayModePayee + 1;
    }

    public AppSettings() {
    }
    
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public String getGID() {
        // GID is inherited from SyncObject; these accessors only expose it.
        return this.GID;
    }

    public void setGID(String GID) {
        this.GID = GID;
    }

    public Date getDateGID() {
        return this.dateGID;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public Integer getAppMode() {
        return this.appMode;
    }

    public void setAppMode(Integer appMode) {
        this.appMode = appMode;
    }

    public Double getBudgetLowWarningPercent() {
        return this.budgetLowWarningPercent;
    }

    public void setBudgetLowWarningPercent(Double budgetLowWarningPercent) {
        this.budgetLowWarningPercent = budgetLowWarningPercent;
    }

    public Integer getBudgetTransactionsPanel1Mode() {
        return this.budgetTransactionsPanel1Mode;
    }

    public void setBudgetTransactionsPanel1Mode(Integer budgetTransactionsPanel1Mode) {
        this.budgetTransactionsPanel1Mode = budgetTransactionsPanel1Mode;
    }
    
    public Integer getBudgetTransactionsPanel2Mode() {
        return this.budgetTransactionsPanel2Mode;
    }

    public void setBudgetTransactionsPanel2Mode(Integer budgetTransactionsPanel2Mode) {
        this.budgetTransactionsPanel2Mode = budgetTransactionsPanel2Mode;
    }

    public Boolean getClearTransactionOnCreation() {
        return this.clearTransactionOnCreation;
    }

    public void setClearTransactionOnCreation(Boolean clearTransactionOnCreation) {
        this.clearTransactionOnCreation = clearTransactionOnCreation;
    }
    
    public String getCurrenciesToDisplay() {
        return this.currenciesToDisplay;
    }

    public void setCurrenciesToDisplay(String currenciesToDisplay) {
        this.currenciesToDisplay = currenciesToDisplay;
    }
    
    public String getCurrentSelectedLanguage() {
        // Never returns null: a null language reads as the empty string. objectDataXML reads the
        // raw field instead, so there a null is printed by String.format as the text null.
        return (this.currentSelectedLanguage == null) ? "" : this.currentSelectedLanguage;
    }

    public void setCurrentSelectedLanguage(String currentSelectedLanguage) {
        this.currentSelectedLanguage = currentSelectedLanguage;
    }
    
    public String getDefaultCurrency() {
        return this.defaultCurrency;
    }

    public void setDefaultCurrency(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public Boolean getIsAccountExcideWarningEnabled() {
        return this.isAccountExcideWarningEnabled;
    }

    public void setIsAccountExcideWarningEnabled(Boolean isAccountExcideWarningEnabled) {
        this.isAccountExcideWarningEnabled = isAccountExcideWarningEnabled;
    }

    public Boolean getIsBudgetExcideWarningEnabled() {
        return this.isBudgetExcideWarningEnabled;
    }

    public void setIsBudgetExcideWarningEnabled(Boolean isBudgetExcideWarningEnabled) {
        this.isBudgetExcideWarningEnabled = isBudgetExcideWarningEnabled;
    }

    public Boolean getIsBudgetLowWarningEnabled() {
        return this.isBudgetLowWarningEnabled;
    }

    public void setIsBudgetLowWarningEnabled(Boolean isBudgetLowWarningEnabled) {
        this.isBudgetLowWarningEnabled = isBudgetLowWarningEnabled;
    }

    public Boolean getIsDeleteDataOn10PasswordRetries() {
        return this.isDeleteDataOn10PasswordRetries;
    }

    public void setIsDeleteDataOn10PasswordRetries(Boolean isDeleteDataOn10PasswordRetries) {
        this.isDeleteDataOn10PasswordRetries = isDeleteDataOn10PasswordRetries;
    }

    public Boolean getIsPushNotificationsEnabled() {
        return this.isPushNotificationsEnabled;
    }

    public void setIsPushNotificationsEnabled(Boolean isPushNotificationsEnabled) {
        this.isPushNotificationsEnabled = isPushNotificationsEnabled;
    }

    public String getLastUsedDestCurrency() {
        return this.lastUsedDestCurrency;
    }

    public void setLastUsedDestCurrency(String lastUsedDestCurrency) {
        this.lastUsedDestCurrency = lastUsedDestCurrency;
    }

    public String getLastUsedSourceCurrency() {
        return this.lastUsedSourceCurrency;
    }

    public void setLastUsedSourceCurrency(String lastUsedSourceCurrency) {
        this.lastUsedSourceCurrency = lastUsedSourceCurrency;
    }
    
    public Integer getProtectionTimeout() {
        return this.protectionTimeout;
    }

    public void setProtectionTimeout(Integer protectionTimeout) {
        this.protectionTimeout = protectionTimeout;
    }
    
    public Boolean getScheduledTransactionsHistorySortAsc() {
        return this.scheduledTransactionsHistorySortAsc;
    }

    public void setScheduledTransactionsHistorySortAsc(Boolean scheduledTransactionsHistorySortAsc) {
        this.scheduledTransactionsHistorySortAsc = scheduledTransactionsHistorySortAsc;
    }
    
    public String getScheduledTransactionsHistorySortAttr() {
        return this.scheduledTransactionsHistorySortAttr;
    }

    public void setScheduledTransactionsHistorySortAttr(String scheduledTransactionsHistorySortAttr) {
        this.scheduledTransactionsHistorySortAttr = scheduledTransactionsHistorySortAttr;
    }
    
    public Integer getScheduledTransactionsPanel1TimePeriod() {
        return this.scheduledTransactionsPanel1TimePeriod;
    }

    public void setScheduledTransactionsPanel1TimePeriod(Integer scheduledTransactionsPanel1TimePeriod) {
        this.scheduledTransactionsPanel1TimePeriod = scheduledTransactionsPanel1TimePeriod;
    }
    
    public Integer getScheduledTransactionsPanel2TimePeriod() {
        return this.scheduledTransactionsPanel2TimePeriod;
    }

    public void setScheduledTransactionsPanel2TimePeriod(Integer scheduledTransactionsPanel2TimePeriod) {
        this.scheduledTransactionsPanel2TimePeriod = scheduledTransactionsPanel2TimePeriod;
    }

    public Boolean getShowCurrencySymbol() {
        return this.showCurrencySymbol;
    }

    public void setShowCurrencySymbol(Boolean showCurrencySymbol) {
        this.showCurrencySymbol = showCurrencySymbol;
    }

    public Boolean getShowMinusSignForNegative() {
        return this.showMinusSignForNegative;
    }

    public void setShowMinusSignForNegative(Boolean showMinusSignForNegative) {
        this.showMinusSignForNegative = showMinusSignForNegative;
    }

    public Boolean getShowRunningBalance() {
        return this.showRunningBalance;
    }

    public void setShowRunningBalance(Boolean showRunningBalance) {
        this.showRunningBalance = showRunningBalance;
    }

    public Integer getThemeNumber() {
        return this.themeNumber;
    }

    public void setThemeNumber(Integer themeNumber) {
        this.themeNumber = themeNumber;
    }

    public Integer getTransactionDescriptionDisplayMode() {
        return this.transactionDescriptionDisplayMode;
    }

    public void setTransactionDescriptionDisplayMode(Integer transactionDescriptionDisplayMode) {
        this.transactionDescriptionDisplayMode = transactionDescriptionDisplayMode;
    }

    public Long getUserId() {
        return this.userId;
    }
    
    public User getUser()
    {
        // Looked up again from userId on each call. objectDataXML calls this several times and
        // relies on it returning a user.
        return DatabaseLayer.getSharedLayer().getUserWithId(userId);
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
    
    public Long getAccountId() {
        return this.accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
    
    public Long getBudgetId() {
        return this.budgetId;
    }

    public void setBudgetId(Long budgetId) {
        this.budgetId = budgetId;
    }
    
    public void setSelectAccount(Account account) {
		// The id is reset first, so a null account clears the selection instead of keeping the old
		// id.
		this.accountId = null;
    	if (account != null) {
    		this.accountId = account.getId();
    	}
	}
	
	public void setSelectBudget(Budget budget) {
		// Same reset-then-assign pattern as setSelectAccount, applied to the budget.
		this.budgetId = null;
    	if (budget != null) {
    		this.budgetId = budget.getId();
    	}
	}
	public Account selectedAccount()
    {
		// selectedAccount and getSelectAccount do the same lookup, as do selectedBudget and
		// getSelectBudget.
		return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
    }
	public Budget selectedBudget()
    {
		return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
    }
    public void setUser(User user) {
    	// A null user leaves userId null, after which getUser and objectDataXML have no user to
    	// read from.
    	this.userId = null;
    	if (user != null) {
    		this.userId = user.getId();
    	}
    }
    
    public Account getSelectAccount()
    {
		return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
    }
	public Budget getSelectBudget()
    {
		return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
    }


    public ArrayList<String> currenciesToDisplayArray()
    {
        ArrayList<String> currenciesList;
        // A null or empty string gives an empty list, so the default currency is added only when
        // at least one code is stored.
        if ((this.currenciesToDisplay != null) && (this.currenciesToDisplay.length() > 0))
        {
            String[] curToDisplay = StringsHelper.customSplitFromString(this.currenciesToDisplay, ",");
            currenciesList = new ArrayList<String>(Arrays.asList(curToDisplay));
            // Only the first copy of the default currency is removed, and it is then put back at
            // index 0. The default therefore always leads, even when the stored string never
            // listed it.
            currenciesList.remove(this.defaultCurrency);
            // Example: the stored USD,EUR,AUD,CAD,JPY with default USD leaves AUD,CAD,EUR,JPY to
            // sort, and the result is USD,AUD,CAD,EUR,JPY.
            Collections.sort(currenciesList);
            currenciesList.add(0, this.defaultCurrency);
        }
        else
        {
        	currenciesList = new ArrayList<String>();
        }
        return currenciesList;
    }

    public boolean isCurrencyInDisplayList(String currencyName)
    {
		boolean bIsReturn = false;

		// This checks the derived list, not the raw string. The default currency therefore counts
		// as displayed whenever the stored string is non-empty, even if the string does not
		// contain it.
		ArrayList<String> currenciesToDisplayArray = this.currenciesToDisplayArray();
		for (String currencyStr: currenciesToDisplayArray) {
			if (ObdeTraManager.safeEquals(currencyStr, currencyName))
			{
				bIsReturn = true;
                break;
			}
		}
		return bIsReturn;
    }

    public void addCurrencyToDisplayList(String currencyName)
    {
        // Because of that rule, adding the default currency to a non-empty string that lacks it
        // does nothing. New codes are appended in insertion order, while the array view stays
        // sorted.
        if (!this.isCurrencyInDisplayList(currencyName))
        {
            // A null or empty string takes the bare code, so no leading comma is written.
            if ((this.currenciesToDisplay != null) && (this.currenciesToDisplay.length() > 0))
            {
                this.currenciesToDisplay = this.currenciesToDisplay + "," + currencyName;
            }
            else
            {
                this.currenciesToDisplay = currencyName;
            }
        }
    }

    public void removeCurrencyFromDisplayList(String currencyName)
    {
    	if (this.isCurrencyInDisplayList(currencyName)) {
			// The string is rebuilt from the derived list, so afterwards it is stored in display
			// order with the default first. Example: EUR,USD with default USD, removing EUR, gives
			// the list USD,EUR and then the new string USD.
			ArrayList<String> currenciesArray = this.currenciesToDisplayArray();
			String currenciesNewString = "";
			for (int i = 0; i < currenciesArray.size(); i++) {
				String curName = currenciesArray.get(i);
				// Removing the default currency only drops it from the stored string.
				// currenciesToDisplayArray puts it back at the front while any other code remains,
				// e.g. USD,EUR minus USD is stored as EUR but still reads as USD,EUR.
				if (!ObdeTraManager.safeEquals(curName , currencyName))
				{
					currenciesNewString = currenciesNewString + curName + ",";
				}
			}
			// Drops the trailing comma left by the loop; if every entry was removed, the string
			// stays empty.
			if (currenciesNewString.length() > 0)
			{
				currenciesNewString = currenciesNewString.substring(0, currenciesNewString.length()-1);
			}
			this.currenciesToDisplay = currenciesNewString;
		}
    }
    
 // Return true if same class type and has same id, otherwise return false.
 	public boolean equals(Object o)
 	{
 	    // Equality uses only the id. An instance with a null id equals only itself.
 	    boolean bIsReturn = false;
 	    if (o != null)
 	    {
 	        if (o == this)
 	        {
 	            bIsReturn = true;
 	        }
 	        else if (o instanceof AppSettings)
 	        {
 	        	AppSettings otherMyClass = (AppSettings)o;
 	            if (getId() != null && getId().equals(otherMyClass.getId()))
 	            {
 	                bIsReturn = true;
 	            }
 	        }
 	    }
 	    return bIsReturn;
 	}
 	
 	public int hashCode() {
 	    // Keeps the hashCode and equals contract: matching ids give matching hashes, and every
 	    // null id hashes to 37.
 	    int hash = 37;

 	    hash += null == getId() ? 0 : getId().hashCode();

 	    return hash;
 	}
 	
	@Override
	public String entityName() {
		return "AppSettings";
	}

	@Override
	public int syncObjectType() {
		return 6;
	}

	private static String xmlAttr(String value) {
		// null passes through unescaped, and String.format then writes it as the text null. Any
		// other value has its XML special characters escaped.
		return (value == null) ? null : URLHelper.addXMLSpecialChars(value);
	}

	@Override
	public String objectDataXML() {
		// Each Boolean setting is unboxed by its ternary to 1 or 0, so those fields must be
		// non-null here. The protection password is not a field of this class; it is read from the
		// linked user, escaped, and written as empty when null.
		String sxml = String.format("<objectData objectGID='%s' currenciesToDisplay='%s' clearTransactionOnCreation='%d' isPushNotificationsEnabled='%d' isAccountExcideWarningEnabled='%d' isBudgetExcideWarningEnabled='%d' isBudgetLowWarningEnabled='%d' budgetLowWarningPercent='%s' protectionPassword='%s' protectionTimeout='%d' isDeleteDataOn10PasswordRetries='%d' defaultCurrency='%s' scheduledTransactionsPanel1TimePeriod='%d' scheduledTransactionsPanel2TimePeriod='%d' transactionDescriptionDisplayMode='%d' showRunningBalance='%d' budgetTransactionsPanel1Mode='%d' budgetTransactionsPanel2Mode='%d' showCurrencySymbol='%d' showMinusSignForNegative='%d' currentSelectedLanguage='%s'>",
				xmlAttr(this.GID), (this.currenciesToDisplay == null) ? "" : xmlAttr(this.currenciesToDisplay), (this.clearTransactionOnCreation) ? 1 : 0,
						(this.isPushNotificationsEnabled) ? 1 : 0, (this.isAccountExcideWarningEnabled) ? 1 : 0, (this.isBudgetExcideWarningEnabled) ? 1 : 0,
						(this.isBudgetLowWarningEnabled) ? 1 : 0, NumberHelper.formatDoubleForSync(this.budgetLowWarningPercent),
 ((this.getUser().getProtectionPassword() != null) ? URLHelper.addXMLSpecialChars(this.getUser().getProtectionPassword()) : ""), this.protectionTimeout,
		(this.isDeleteDataOn10PasswordRetries) ? 1 : 0, xmlAttr(this.defaultCurrency), this.scheduledTransactionsPanel1TimePeriod,
		this.scheduledTransactionsPanel2TimePeriod, this.transactionDescriptionDisplayMode, (this.showRunningBalance) ? 1 : 0, this.budgetTransactionsPanel1Mode,
		this.budgetTransactionsPanel2Mode, (this.showCurrencySymbol) ? 1 : 0, (this.showMinusSignForNegative) ? 1 : 0, xmlAttr(this.currentSelectedLanguage));

		sxml += "<accountsOrder>";
		// One element per account of the user, in the order getAccounts returns them, carrying
		// that account's GID and display order.
		for (Account account: this.getUser().getAccounts()) {
	
			sxml += String.format("<account objectGID='%s' order='%d'></account>", account.getGID(), account.getDisplayOrder());
		}
		sxml += "</accountsOrder>";

		sxml += "<budgetsOrder>";
		// Budgets are written the same way as accounts, from the user's getBudgets list.
		for (Budget budget: this.getUser().getBudgets()) {
			sxml += String.format("<budget objectGID='%s' order='%d'></budget>", budget.getGID(), budget.getDisplayOrder());
		}
		sxml += "</budgetsOrder>";

		// The closing tag comes last because the two order blocks are children of objectData.
		sxml += "</objectData>";

		return sxml;
	}

}
