/*
 * Holds a flattened, serializable snapshot of one transaction for reports. The static factory
 * creates an empty instance, and copyDataFromTransaction reads the account, payee, categories,
 * image paths and transfer counterpart off the Transaction into plain fields. Fields that the copy
 * does not touch (report and budget currency amounts, user data, id) stay null until their setters
 * are called. equals matches on id plus GID, while hashing uses the GID alone. imagesArray turns
 * the stored image paths into bitmaps when it is called.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionDTO implements Serializable{

	/**
	 * Kept fixed so the serialized form stays readable after fields are added or reordered;
	 * changing it makes previously serialized instances fail to load.
	 */
	private static final long serialVersionUID = -6026335826579849951L;
	
	/**
	 * copyDataFromTransaction sets both balance fields to 0.0 rather than computing them from the
	 * account or leaving them null.
	 */
	private Double accountBalanceBefore;
	private Double accountBalanceAfter;
	
	private String accountGID;
	private String accountName;
	private boolean accountCheckbookRegisterEnabled;
	private String accountCurrencyName;
	private Double amount;
	private Double reportCurrencyAmount;
	private Double budgetCurrencyAmount;
	private String desc;
	private String notes;
	private String payeeName;
	private Double fee;
    private List<CategoryDTO> categoriesArray;
	private Date date;
	private Integer status;
	private String type;
	private Long checkBookNumber;
	private String mainCategoryImageFileName;
	private String transferAccountName;
	/**
	 * Free slot for a caller's own data; Java serialization of the whole object fails if the value
	 * stored here is not itself Serializable.
	 */
	private Object userData;
	private Long id;
	private String GID;
	/**
	 * Same as constructing an instance and calling copyDataFromTransaction; the transaction and
	 * its account must be non-null, since the copy dereferences both.
	 */
	public static TransactionDTO transactionDTOFromTransaction(Transaction tr) {
		TransactionDTO trDTO = new TransactionDTO();
		trDTO.copyDataFromTransaction(tr);
		return trDTO;
	}
	
	/**
	 * Overwrites the snapshot fields from the transaction. The transfer counterpart is settled
	 * last because it depends on the type string and on the accountName set earlier in this
	 * method.
	 */
	public void copyDataFromTransaction(Transaction transaction) {
		this.setGID(transaction.getGID());
		this.setAccountGID(transaction.getAccount().getGID());
		this.setAccountName(transaction.getAccount().getName());
		this.setAccountCurrencyName(transaction.getAccount().getCurrencyName());
		this.setAccountBalanceBefore(0.0);
		this.setAccountBalanceAfter(0.0);
		this.setAccountCheckbookRegisterEnabled(transaction.getAccount().getEnableCheckbookRegister());
		this.setMainCategoryImageFileName(transaction.categoryImageName());
		this.setAmount(transaction.getAmount());
		this.setDesc(transaction.getDesc());
		this.setNotes(transaction.getNotes());
		// A transaction without a payee gets an empty string, so readers of payeeName see ""
		// instead of null.
		this.setPayeeName(transaction.getPayee() == null ? "" : transaction.getPayee().getName());
		this.setFee(transaction.getFee());
		this.setDate(transaction.getDate());
		this.setStatus(transaction.getStatus());
		this.setType(transaction.getTransactionType());
		this.setImagesURLsArray(transaction.imageURLsArray());
		this.setCheckBookNumber(transaction.getCheckbookNumber());
		this.setCategoriesArray(CategoryDTO.categoriesDTOFromCategoriesAssignments(transaction.categoriesAssigments()));
		// Reset before the type checks so that a reused instance does not keep the previous
		// transaction's counterpart when the new one is not a transfer.
		this.setTransferAccountName(null);
		
		// For a transfer the counterpart is the other side: a deposit names the sender account, a
		// withdrawal names the recipient, and every other type keeps null.
		if(transaction.getTransactionType().equals("TransferDepositTransaction"))
		{
			this.setTransferAccountName( transaction.getSenderAccount().getName());
		}
		else if(transaction.getTransactionType().equals("TransferWithdrawTransaction"))
		{
			this.setTransferAccountName(transaction.getRecipientAccount().getName());
		}

		// Clears the counterpart when it has the same name as the own account. For example, a
		// withdrawal from Cash to Savings keeps Savings, but a transfer between two accounts both
		// named Cash ends with null.
		if(this.accountName.equals(this.transferAccountName))
		{
			this.setTransferAccountName(null);
		}
	}

	

	public Double getAccountBalanceBefore() {
		return accountBalanceBefore;
	}

	public void setAccountBalanceBefore(Double accountBalanceBefore) {
		this.accountBalanceBefore = accountBalanceBefore;
	}

	public Double getAccountBalanceAfter() {
		return accountBalanceAfter;
	}

	public void setAccountBalanceAfter(Double accountBalanceAfter) {
		this.accountBalanceAfter = accountBalanceAfter;
	}

	public String getAccountGID() {
		return accountGID;
	}

	public void setAccountGID(String accountGID) {
		this.accountGID = accountGID;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

    public boolean getAccountCheckbookRegisterEnabled() {
        return accountCheckbookRegisterEnabled;
    }

	public void setAccountCheckbookRegisterEnabled(boolean accountCheckbookRegisterEnabled) {
		this.accountCheckbookRegisterEnabled = accountCheckbookRegisterEnabled;
	}


	public String getAccountCurrencyName() {
		return accountCurrencyName;
	}

	public void setAccountCurrencyName(String accountCurrencyName) {
		this.accountCurrencyName = accountCurrencyName;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getReportCurrencyAmount() {
		return reportCurrencyAmount;
	}

	public void setReportCurrencyAmount(Double reportCurrencyAmount) {
		this.reportCurrencyAmount = reportCurrencyAmount;
	}

	public Double getBudgetCurrencyAmount() {
		return budgetCurrencyAmount;
	}

	public void setBudgetCurrencyAmount(Double budgetCurrencyAmount) {
		this.budgetCurrencyAmount = budgetCurrencyAmount;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getPayeeName() {
		return payeeName;
	}

	public void setPayeeName(String payeeName) {
		this.payeeName = payeeName;
	}

	public Double getFee() {
		return fee;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getCheckBookNumber() {
		return checkBookNumber;
	}

	public void setCheckBookNumber(Long checkBookNumber) {
		this.checkBookNumber = checkBookNumber;
	}

	public String getMainCategoryImageFileName() {
		return mainCategoryImageFileName;
	}

	public void setMainCategoryImageFileName(String mainCategoryImageFileName) {
		this.mainCategoryImageFileName = mainCategoryImageFileName;
	}

	public String getTransferAccountName() {
		return transferAccountName;
	}

	public void setTransferAccountName(String transferAccountName) {
		this.transferAccountName = transferAccountName;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<CategoryDTO> getCategoriesArray() {
		return categoriesArray;
	}

	public void setCategoriesArray(List<CategoryDTO> categoriesArray) {
		this.categoriesArray = categoriesArray;
	}

	public String getGID() {
		return GID;
	}

	public void setGID(String gID) {
		GID = gID;
	}
	
	/**
	 * Two DTOs are equal only when both id and GID match through ObdeTraManager.safeEquals.
	 * copyDataFromTransaction never fills id, so two fresh copies of the same transaction compare
	 * their null ids through safeEquals.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other == null) {
			result = false;
		} else if (other == this) {
			result = true;
		} else if (!(other instanceof TransactionDTO)) {
			result = false;
		} else {
			TransactionDTO otherMyClass = (TransactionDTO) other;
			if (ObdeTraManager.safeEquals(otherMyClass.getId(), this.getId()) && 
					ObdeTraManager.safeEquals(otherMyClass.getGID(), this.GID)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Uses only the GID, which equal objects have in common, so equal instances hash alike. A GID
	 * of "abc" gives 127 + "abc".hashCode(), and a null GID gives 127.
	 */
	@Override
	public int hashCode() {
		final int prime = 127;
		int result = 1;
	    result = prime * result + ((this.GID == null) ? 0 : this.GID.hashCode());
		return result;
	}
	
	

	public List<String> getImagesURLsArray() {
		return imagesURLsArray;
	}


	public void setImagesURLsArray(List<String> imagesURLsArray) {
		this.imagesURLsArray = imagesURLsArray;
	}

    private List<String> imagesURLsArray;
	
	/**
	 * Loads each stored path with Image.getImageFromPath and substitutes a 1x1 ARGB_8888 bitmap
	 * for any that fail. The result therefore has one entry per path, and index i still matches
	 * path i.
	 */
	public List<Bitmap> imagesArray()
    {
		List<Bitmap> imagesArray = new ArrayList<Bitmap>();
		for (String imageURL : this.getImagesURLsArray()) 
		{
			Bitmap obj = Image.getImageFromPath(imageURL);
			if (obj == null) {
				// 1x1 placeholder for images that could not be loaded
				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				obj = Bitmap.createBitmap(1, 1, conf);
			}
			
			imagesArray.add(obj);
		}
        return imagesArray;
    }
	
}
