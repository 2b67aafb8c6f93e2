package com.obdetra.libmoneywiz.Import;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Transaction read from imported finance data (QIF, OFX, CSV), before it is matched to accounts, categories and payees.
 */
public class FDITransaction implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ID = null;
	public String desc = "";
	public String payeeName = "";
	public String amountStr = "";
	public double amount;
	public Date date;
	public String dateStr = "";
	public ArrayList<String> categoriesNames = new ArrayList<String>();
	// elements are amounts (Number) or their text, as each importer fills it
	@SuppressWarnings("rawtypes")
	public ArrayList categoriesMoney = new ArrayList();
	public ArrayList<String> categoriesMemo = new ArrayList<String>();
	public String transferAccountName = null;
	public String checkbookNumber = null;

	public FDITransaction() {
	}

	public double getAmount() { return amount; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public String getDateStr() { return dateStr; }
	public String getDesc() { return desc; }
	public String getPayeeName() { return payeeName; }
	public void setPayeeName(String payeeName) { this.payeeName = payeeName; }
	public String getCheckbookNumber() { return checkbookNumber; }
	public void setCheckbookNumber(String checkbookNumber) { this.checkbookNumber = checkbookNumber; }
	public void setID(String iD) { ID = iD; }
}
