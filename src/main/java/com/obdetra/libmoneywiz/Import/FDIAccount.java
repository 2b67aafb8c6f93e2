/*
 * Holds one account read during an import, with its transactions in a list created at
 * construction. equals matches on ID and name through ObdeTraManager.safeEquals, while
 * arrayContainsObject matches on name alone. importLinkID falls back to name and type when there
 * is no ID.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class FDIAccount {	
	public String ID = null;
	public String name = "";
	public String type = "";
	public double balance;
	public ArrayList<FDITransaction> transactionsArray = new ArrayList<FDITransaction>();
	
	public FDIAccount() {
		transactionsArray = new ArrayList<FDITransaction>();
	}
	
	public boolean equals(Object other) {
		boolean isEqual = false;

		if ((other != null) && (this != null)) {
			if (other == this) {
				isEqual = true;
			}
			else if (other instanceof FDIAccount) {
				FDIAccount otherAccount = (FDIAccount)other;
				if (ObdeTraManager.safeEquals(otherAccount.ID, ID) && ObdeTraManager.safeEquals(otherAccount.name, name)) { isEqual = true; }
			}
		}

		return isEqual;
	}
	
	public String getID() { return ID; }
	public void setID(String iD) { ID = iD; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public double getBalance() { return balance; }
	public void setBalance(double balance) { this.balance = balance; }
	public List<FDITransaction> getTransactionsArray() { return transactionsArray; }
	public void setTransactionsArray(ArrayList<FDITransaction> transactionsArray) { this.transactionsArray = transactionsArray; }
	
	/**
	 * Example: ID null, name "Cash", type "Bank" gives "Cash-Bank".
	 */
	public String importLinkID() {
		return ((ID != null) ? ID : (name + "-" + type)); 
	}
    
	/**
	 * Returns the index of the first entry whose non-null name equals the given account's name,
	 * ignoring ID. Returns -1 when either argument is null or nothing matches.
	 */
	public static int arrayContainsObject(List<FDIAccount> array, FDIAccount object) {
		int index = -1;
		
		if ((array != null) && (object != null)) {
			for (int i=0; i<array.size(); i++) {
				if (array.get(i).name != null && array.get(i).name.equals(object.name)) {
					index = i;
					break;
				}
			}
		}
			
		return index;
	}
}
