/*
 * Holds one QIF account's header fields as raw strings, with the transactions parsed under it in
 * file order.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import java.util.ArrayList;

public class QIFAccount {
	
	public QIFAccount(String n, String t, String b)
	{
		acctName = n;
		acctType = t;
		acctBalance = b;
	}
	
	public String acctName;
	public String acctType;
	public String acctString;
	public String acctBalance;
	public boolean hidden;
	
	public ArrayList<QIFTransaction> transactions = new ArrayList<QIFTransaction>();
}
