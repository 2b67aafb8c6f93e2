/*
 * Holds one user row: a local protection password, sync credentials and sync progress fields, with
 * both passwords kept in the fields as encrypted Base64 text. The getter and setter for each
 * password encrypt or decrypt on the fly through the static AES helpers at the end of the class.
 * The list methods fetch the user's payees, accounts, categories, budgets, sync commands and
 * reports from the shared DatabaseLayer, then filter and sort them in memory. Identity for equals
 * and hashCode rests only on the id. Each call to a fetching method asks the database again,
 * because nothing here caches the results.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.util.Base64;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class User implements Serializable {

	private static final long serialVersionUID = -5127597509362175889L;
	private Long id;
	/**
	 * Holds the encrypted Base64 form, or "" when no password is set; never the plain text.
	 */
	private String protectionPassword = "";
	private Boolean syncEnabled = false;
	private Boolean syncInitialImportDone = false;
	private String syncLogin = "";
	/**
	 * Holds encrypted Base64 text like protectionPassword; "" means no password.
	 */
	private String syncPassword = "";
	private Boolean syncOperationsEnabled = false;
	private Integer syncRevision = 0;
	private Integer syncUserId = 0;
	private Integer syncMigrationState = 1;

    public boolean isDataSyncedAfterStartup = false;
    public boolean objectWasUpdated = false;

    public User(){
	}

	public User(Long id){
		this.id = id;
	}

	public User(
			Long id,
			String protectionPassword,
			Boolean syncEnabled,
			Boolean syncInitialImportDone,
			String syncLogin,
			String syncPassword,
			Boolean syncOperationsEnabled,
			Integer syncRevision,
			Integer syncUserId,
			Integer syncMigrationState
			) {
        this.id = id;
        this.protectionPassword = protectionPassword;
        this.syncEnabled = syncEnabled;
        this.syncInitialImportDone = syncInitialImportDone;
        this.syncLogin = syncLogin;
        this.syncPassword = syncPassword;
        this.syncOperationsEnabled = syncOperationsEnabled;
        this.syncRevision = syncRevision;
        this.syncUserId = syncUserId;
        this.syncMigrationState = syncMigrationState;
   }

    /**
     * Copies field references, not deep copies, and skips the two public flags; a null argument
     * leaves this object unchanged.
     */
    public void assignByReference(User object) {
        if (object != null) {
            this.id = object.id;
            this.protectionPassword = object.protectionPassword;
            this.syncEnabled = object.syncEnabled;
            this.syncInitialImportDone = object.syncInitialImportDone;
            this.syncLogin = object.syncLogin;
            this.syncPassword = object.syncPassword;
            this.syncOperationsEnabled = object.syncOperationsEnabled;
            this.syncRevision = object.syncRevision;
            this.syncUserId = object.syncUserId;
            this.syncMigrationState = object.syncMigrationState;
        }
    }

    public void makeNullByReference() {
        this.id = null;
        this.protectionPassword = null;
        this.syncEnabled = null;
        this.syncInitialImportDone = null;
        this.syncLogin = null;
        this.syncPassword = null;
        this.syncOperationsEnabled = null;
        this.syncRevision = null;
        this.syncUserId = null;
        this.syncMigrationState = null;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Boolean getSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(Boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public Boolean getSyncInitialImportDone() {
		return syncInitialImportDone;
	}

	public void setSyncInitialImportDone(Boolean syncInitialImportDone) {
		this.syncInitialImportDone = syncInitialImportDone;
	}

	public String getSyncLogin() {
		return syncLogin;
	}

	public void setSyncLogin(String syncLogin) {
		this.syncLogin = syncLogin;
	}

	public Boolean getSyncOperationsEnabled() {
		return syncOperationsEnabled;
	}

	public void setSyncOperationsEnabled(Boolean syncOperationsEnabled) {
		this.syncOperationsEnabled = syncOperationsEnabled;
	}

	public Integer getSyncRevision() {
		return syncRevision;
	}

	public void setSyncRevision(Integer syncRevision) {
		this.syncRevision = syncRevision;
	}

	public Integer getSyncUserId() {
		return syncUserId;
	}

	public void setSyncUserId(Integer syncUserId) {
		this.syncUserId = syncUserId;
	}

	public Integer getSyncMigrationState() {
		return syncMigrationState;
	}

	public void setSyncMigrationState(Integer syncMigrationState) {
		this.syncMigrationState = syncMigrationState;
	}

    public AppSettings getAppSettings() {
        return DatabaseLayer.getSharedLayer().getAppSettings(this);
    }

    public List<Payee> getPayees() {
        return DatabaseLayer.getSharedLayer().getPayees(this);
    }

    public List<Account> getAccounts() {
        return DatabaseLayer.getSharedLayer().getAccountsByUser(this);
    }

    public List<Budget> getBudgets() {
        return DatabaseLayer.getSharedLayer().getBudgetsForUser(this);
    }

    public int getBudgetsCount() {
        return DatabaseLayer.getSharedLayer().getBudgetsCountForUser(this);
    }

    /**
     * Keeps only categories whose parent is null and leaves them in the order the database
     * returned them.
     */
    public List<Category> getRootCategories() {

        List<Category> rootCategories = new ArrayList<Category>(20);
        List<Category> result = DatabaseLayer.getSharedLayer().getCategoriesForUser(this);
        for (Category cat : result) {
            if (cat.getParentCategory() == null){

                rootCategories.add(cat);
            }
        }
        return rootCategories;
    }

    /**
     * Filters the same way as getRootCategories, then sorts ascending by displayOrder.
     */
    public List<Category> getTopCategories(){
        List<Category> rootCategories = new ArrayList<Category>(20);
        List<Category> result = DatabaseLayer.getSharedLayer().getCategoriesForUser(this);
        for (Category cat : result) {
            if (cat.getParentCategory() == null){

                rootCategories.add(cat);
            }
        }
        Collections.sort(rootCategories, new Comparator<Category>() {
                    @Override
                    public int compare(Category s1, Category s2) {
                        return Integer.valueOf(s1.getDisplayOrder().intValue()).compareTo(Integer.valueOf(s2.getDisplayOrder().intValue()));
                    }
                });
        return rootCategories;
    }

    public List<Category> getCategories() {
        return  DatabaseLayer.getSharedLayer().getCategoriesForUser(this);
    }

    public Payee findPayeeWithNameCaseSensitive(String payeeName) {
         return  DatabaseLayer.getSharedLayer().getPayeeWithNameCaseSensitive(this, payeeName);
    }

    public Payee findPayeeWithName(String payeeName) {
        return DatabaseLayer.getSharedLayer().getPayeeWithName(this, payeeName);
    }

    /**
     * Starts from accountsArray, which is already sorted, and keeps the non-hidden accounts. In
     * the re-sort every pair is non-hidden, so the comparator falls through to displayOrder.
     */
    public List<Account> visibleAccountsArray() {
        List<Account> visibleAccounts = new ArrayList<Account>();
        List<Account> allAccounts = this.accountsArray();
        for (Account account : allAccounts) {
            if (!account.getHidden()){
                visibleAccounts.add(account);
            }
        }
        // The comparator puts non-hidden accounts before hidden ones and breaks ties by ascending
        // displayOrder.
        Collections.sort(visibleAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account a1, Account a2) {
                return a1.getHidden() && !a2.getHidden() ? 1 : !a1.getHidden() && a2.getHidden() ? -1 : a1.getDisplayOrder().compareTo(a2.getDisplayOrder());
            }
        });


        return visibleAccounts;
    }

    /**
     * Same as visibleAccountsArray but keeps only hidden accounts, ordered by displayOrder.
     */
    public List<Account> hiddenAccountsArray() {
        List<Account> hiddenAccounts = new ArrayList<Account>();
        List<Account> allAccounts = this.accountsArray();
        for (Account account : allAccounts) {
            if (account.getHidden()){
                hiddenAccounts.add(account);
            }
        }

        Collections.sort(hiddenAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account a1, Account a2) {
                return a1.getHidden() && !a2.getHidden() ? 1 : !a1.getHidden() && a2.getHidden() ? -1 : a1.getDisplayOrder().compareTo(a2.getDisplayOrder());
            }
        });
        return hiddenAccounts;


    }

    public List<Account> accountsArray() {
        // Sorts the list returned by the database in place: visible accounts first, then hidden
        // ones, each group by displayOrder.
        List<Account> sortedArray = this.getAccounts();

        Collections.sort(sortedArray, new Comparator<Account>() {
            @Override
            public int compare(Account a1, Account a2) {
                return a1.getHidden() && !a2.getHidden() ? 1 : !a1.getHidden() && a2.getHidden() ? -1 : a1.getDisplayOrder().compareTo(a2.getDisplayOrder());
            }
        });

        return sortedArray;
    }

    /**
     * Adds the category, then recurses into its subcategories in display order, giving a
     * depth-first pre-order walk. It mutates and returns the same list it was given.
     */
    public List<Category> addCategoryWithChilds(Category category, List<Category> categoriesArray) {
        categoriesArray.add(category);
        for (Category childCat : category.subcategriesSortedByDisplayOrder()) {
            categoriesArray = addCategoryWithChilds(childCat, categoriesArray);
        }

        return categoriesArray;
    }

    /**
     * Flattens the tree so each root is followed by all its descendants. For example, root A with
     * children A1 and A2, followed by root B, gives [A, A1, A2, B].
     */
    public List<Category> categoriesFlatArray() {

        List<Category> categoriesFlatArray = new ArrayList<Category>();
        List<Category> rootCategoriesArray = new ArrayList<Category>();
        for (Category cat : this.getCategories()) {
            if (cat.getParentCategory() == null){
                rootCategoriesArray.add(cat);
            }
        }


        List<Category> rootSortedCategoriesArray = Category.sortCategoriesByDisplayOrder(rootCategoriesArray);

        for (Category rootCat : rootSortedCategoriesArray) {
            categoriesFlatArray = this.addCategoryWithChilds(rootCat, categoriesFlatArray);
        }

        return categoriesFlatArray;
    }

    /**
     * Sorts the fetched list in place by name with String.compareTo, which is case-sensitive.
     */
    public List<Payee> payeesSortedArray() {
        List<Payee> payeesSortedArray = this.getPayees();

        Collections.sort(payeesSortedArray, new Comparator<Payee>() {
            @Override
            public int compare(Payee s1, Payee s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });
        return payeesSortedArray;
    }

    /**
     * Does a case-insensitive substring match. For example, filter "co" keeps "Coffee Shop"
     * because "COFFEE SHOP" contains "CO". An empty filter returns a new list holding every item.
     */
    public List<Payee> filteredPayeesArray(String filterString, List<Payee> itemsArray) {

        String filterStr = filterString.toUpperCase();
        List<Payee> filteredItems = new ArrayList<Payee>();
        if (filterString.length() > 0) {

            for (Payee item : itemsArray) {
                String itemStr = item.getName().toUpperCase();
                if (itemStr.contains(filterStr)) {
                    filteredItems.add(item);
                }
            }
        } else {

            filteredItems.addAll(itemsArray);
        }
        return filteredItems;

    }

    /**
     * Returns the command whose order equals the count minus one. With three commands ordered 0, 1
     * and 2, it returns the one with order 2. It returns null when none matches, including when
     * there are no commands.
     */
    public SyncCommand lastSyncCommand() {
        int commandsCount = this.getSyncCommands().size();
       for (SyncCommand syncCommand : this.getSyncCommands())
       {
           if (syncCommand.getOrder().intValue() == commandsCount - 1){
               return syncCommand;
           }
       }
        return null;
    }

    public List<SyncCommand> getSyncCommands() {
        return DatabaseLayer.getSharedLayer().getSyncCommandByUser(this);
    }

	/**
	 * Detaches the budget by clearing its user and saving that change; it does not delete the row.
	 */
	public void removeBudgetsObject(Budget b) {
        b.setUser(null);
        DatabaseLayer.getSharedLayer().updateEntity(b);
	}

    /**
     * Detaches the account the same way removeBudgetsObject detaches a budget; the account row
     * stays.
     */
    public void removeAccountsObject(Account ac) {
        ac.setUser(null);
        DatabaseLayer.getSharedLayer().updateEntity(ac);
    }
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other == null) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (! (other instanceof User)) {
            result = false;
        } else {
            User otherMyClass = (User)other;
            // Two users are equal only when both ids are non-null and match, so two distinct users
            // with null ids are never equal.
            result =  otherMyClass.getId() != null && this.getId() != null && otherMyClass.getId().longValue() == this.getId().longValue();
        }
        return result;
    }

    /**
     * Returns the index of the first user whose id matches, or -1 if there is no match or if
     * either argument is null.
     */
    public static int arrayContainsObject(List<User> array, User object) {
        int index = -1;

        if (array != null && object != null) {
            for (int i=0; i < array.size(); i++) {
                if (array.get(i).getId().longValue() == object.getId().longValue()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because equal users share an id. For example, id 5 hashes to 106,
        // and a null id gives 101.
        return (this.id == null ? 0 : this.id.hashCode()) + 101;
    }

    public String entityName(){
        return "User";
    }

    public String objectDataXML() {
        StringBuilder xmlStr = new StringBuilder();

            // Writes a single objectData element keyed protectionPassword under the settings GID,
            // with a null password written as "".
            xmlStr.append(String.format("<objectData objectGID='%s' key='protectionPassword' value='%s'></objectData>", URLHelper.addXMLSpecialChars(protectinoPasswordSettingsGID()), URLHelper.addXMLSpecialChars(this.getProtectionPassword() == null ? "" : this.getProtectionPassword())));

        return xmlStr.toString();
    }

    /**
     * Builds "<syncUserId>_protection_password". For example, 42 gives "42_protection_password",
     * and a null id gives "_protection_password".
     */
    public String protectinoPasswordSettingsGID() {
        return (syncUserId == null ? "" : syncUserId) + "_protection_password";
    }

    /**
     * Builds the same element as objectDataXML by string concatenation, without the null-to-""
     * guard on the password.
     */
    public String protectinoPasswordSettingsDataXML() {
        String xmlStr = "<objectData objectGID='" +
                URLHelper.addXMLSpecialChars(this.protectinoPasswordSettingsGID()) +
                "' key='protectionPassword' value='" +
                URLHelper.addXMLSpecialChars(this.getProtectionPassword()) +
                "'></objectData>";

        return xmlStr;
    }

    static public String encryptKey() {
        return "ENCRYPTION_KEY_PLACEHOLDER";
    }

    /**
     * Turns the string into UTF-8 bytes, encrypts them with AES/CBC, and Base64-encodes the result
     * with NO_WRAP. Any exception is swallowed and yields "", and null input also gives "".
     */
    static public String encryptString(String string) {
        String s = "";
        try {
            s = string == null ? "" : new String(Base64.encode(encrypt(encryptKey(), string.getBytes("UTF8")), Base64.NO_WRAP));
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Reverses encryptString: Base64-decode, then decrypt. Bad Base64 or bad padding is swallowed
     * and returns "".
     */
    static public String decryptString(String string) {
        String s = "";
        try {
            s = string == null ? "" : new String(decrypt(encryptKey(), Base64.decode(string, Base64.NO_WRAP)));
        } catch (Exception e) {
        }
        return s;
    }

    // The protection password is limited to its first 4 characters
    public String getProtectionPassword() {
        String res;
        // An empty stored value skips decryption; otherwise the decrypted text is cut to four
        // characters again.
        if(protectionPassword.equals("")) res = ""; else {
            res = decryptString(protectionPassword);
            if(res.length() > 4) res = res.substring(0, 4);
        }
       return res;
    }

    public void setProtectionPassword(String res) {
        // Null or empty clears the field. Otherwise, for example, "123456" is cut to "1234" before
        // it is encrypted.
        if(res == null || res.equals("")) this.protectionPassword = "";
        else {
            this.protectionPassword = encryptString(res.length() > 4 ? res.substring(0, 4) : res);
        }
    }

    public String getSyncPassword() {
        // An empty field returns "" without decrypting.
        return syncPassword.equals("") ? "" : decryptString(syncPassword);
    }

    public void setSyncPassword(String syncPassword) {
        // An empty string is stored as is; any other value is encrypted, with no length limit,
        // unlike the protection password.
        if(syncPassword.equals("")) this.syncPassword = "";
        else this.syncPassword = encryptString(syncPassword);
    }

    // The key is cut or zero-padded to 16 bytes (AES-128)
    private static byte[] decrypt(String k, byte[] plainBytes) throws Exception
    {
        byte[] keyBytes = k.getBytes("UTF-8");
        byte[] keyBytes16 = new byte[16];
        System.arraycopy(keyBytes, 0, keyBytes16, 0, Math.min(keyBytes.length, 16));
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes16, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is 16 zero bytes here and in encrypt, so both directions must keep the same key,
        // mode and IV for stored values to stay readable.
        byte[] iv = new byte[16];
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        byte[] encrypted = cipher.doFinal(plainBytes);
        return encrypted;
    }

    private static byte[] encrypt(String k, byte[] plainBytes) throws Exception
    {
        byte[] keyBytes = k.getBytes("UTF-8");
        byte[] keyBytes16 = new byte[16];
        System.arraycopy(keyBytes, 0, keyBytes16, 0, Math.min(keyBytes.length, 16));
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes16, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

        byte[] encrypted = cipher.doFinal(plainBytes);
        return encrypted;
    }

   /**
    * Fetches every report for this user; savedCustomReports and unSavedCustomReports split this
    * list.
    */
   public List<CustomReport> customReports() {
      return DatabaseLayer.getSharedLayer().getReportsForUser(this);
   }

   /**
    * Keeps reports flagged as saved and hands them to ArrayHelper to sort on creationDate.
    */
   public List<CustomReport> savedCustomReports() {
        List<CustomReport> result = new ArrayList<CustomReport>();
       for (CustomReport cr : this.customReports()) {
           if (cr.isReportSaved()) {
               result.add(cr);
           }
       }
       return ArrayHelper.sortCustomReportArray(result, "creationDate", false);
   }

   public List<CustomReport> unSavedCustomReports() {
       List<CustomReport> result = new ArrayList<CustomReport>();
       for (CustomReport cr : this.customReports()) {
           if (!cr.isReportSaved()) {
               result.add(cr);
           }
       }
       return ArrayHelper.sortCustomReportArray(result, "creationDate", false);
   }

   public List<Budget> budgetsArray() {
      // Delegates sorting on displayOrder to ArrayHelper.
      return ArrayHelper.sortBudgetArray(this.getBudgets(), "displayOrder",true);
   }
}
