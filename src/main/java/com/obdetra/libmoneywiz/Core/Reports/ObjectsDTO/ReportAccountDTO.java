/*
 * Copies an account's name, GID, currency name and balance when it is built, and carries a report
 * start balance and a transaction list that callers set afterwards. Equality needs both name and
 * GID to match, and the hash depends on GID only, so equal objects share a hash.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.List;

public class ReportAccountDTO {

	private String name;
	private String GID;
	private String currencyName;
	private Double balance;
	/**
	 * Null until setReportStartBalance is called, because the constructor does not set it.
	 */
	private Double reportStartBalance;
	private List<TransactionDTO> transactionsDTOArray;
	
	/**
	 * Reads the four values once through the account's getters and stores them through the
	 * setters; a null account throws NullPointerException.
	 */
	public ReportAccountDTO(Account account){
		setName(account.getName());
		setGID(account.getGID());
		setCurrencyName(account.getCurrencyName());
		setBalance(account.getBallance());
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGID() {
		return GID;
	}

	public void setGID(String gID) {
		GID = gID;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	/**
	 * Returns the stored Double, widened to Number for callers.
	 */
	public Number getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public Double getReportStartBalance() {
		return reportStartBalance;
	}

	public void setReportStartBalance(Double reportStartBalance) {
		this.reportStartBalance = reportStartBalance;
	}

	public List<TransactionDTO> getTransactionsDTOArray() {
		return transactionsDTOArray;
	}

	public void setTransactionsDTOArray(List<TransactionDTO> transactionsDTOArray) {
		this.transactionsDTOArray = transactionsDTOArray;
	}

	@Override
	public boolean equals(Object other){
	    boolean result = false;
	    if (other == null || other == this)
	    {
	        result = other == this;
	    }
	    else if (other instanceof ReportAccountDTO)
	    {
	    	ReportAccountDTO otherMyClass = (ReportAccountDTO)other;
	        if(ObdeTraManager.safeEquals(otherMyClass.name, this.name) && ObdeTraManager.safeEquals(otherMyClass.GID, this.GID)) result = true;
	    }
	    return result;
	}
	
	@Override
	public int hashCode(){
	    int hash = 1;
	    // Example: a null GID gives 113*1+0 = 113; otherwise the result is 113 plus the string's
	    // hashCode.
	    hash = 113 * hash + (this.GID == null ? 0 : this.GID.hashCode());
	    return hash;
	}

}
