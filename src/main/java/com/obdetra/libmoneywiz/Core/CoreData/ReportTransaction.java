/*
 * A Serializable value holder with a no-argument constructor and plain getters and setters.
 * Nothing is computed or validated. Every field has a boxed type, so a value that was never set
 * reads back as null rather than 0 or false.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import java.io.Serializable;
import java.util.Date;

/**
 * A transaction as stored for a saved report: its account, amounts and balances at report time.
 */
public class ReportTransaction implements Serializable
{
	/**
	 * A fixed version id; changing it makes instances serialized under the old id fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private String accountCurrencyName;
	private String accountName;
	/**
	 * No field is derived from another here: the amount, fee, balances and converted amounts are
	 * stored exactly as the caller sets them, so the caller keeps them consistent.
	 */
	private Double amount;
	private Double balanceAfter;
	private Double balanceBefore;
	private Double budgetCurrencyAmount;
	private Date date;
	private String desc;
	private Double fee;
	private String notes;
	private String payeeName;
	private Double reportCurrencyAmount;
	/**
	 * Status and type are plain Integers with no range check in this class.
	 */
	private Integer status;
	private Integer type;

	/**
	 * Leaves every field null; callers fill the object through the setters.
	 */
	public ReportTransaction()
	{
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getAccountCurrencyName()
	{
		return accountCurrencyName;
	}

	public void setAccountCurrencyName(String accountCurrencyName)
	{
		this.accountCurrencyName = accountCurrencyName;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public Double getAmount()
	{
		return amount;
	}

	public void setAmount(Double amount)
	{
		this.amount = amount;
	}

	public Double getBalanceAfter()
	{
		return balanceAfter;
	}

	public void setBalanceAfter(Double balanceAfter)
	{
		this.balanceAfter = balanceAfter;
	}

	public Double getBalanceBefore()
	{
		return balanceBefore;
	}

	public void setBalanceBefore(Double balanceBefore)
	{
		this.balanceBefore = balanceBefore;
	}

	public Double getBudgetCurrencyAmount()
	{
		return budgetCurrencyAmount;
	}

	public void setBudgetCurrencyAmount(Double budgetCurrencyAmount)
	{
		this.budgetCurrencyAmount = budgetCurrencyAmount;
	}

	public Date getDate()
	{
		return date;
	}

	/**
	 * The Date object is stored by reference, so changing it after this call also changes this
	 * row.
	 */
	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public Double getFee()
	{
		return fee;
	}

	public void setFee(Double fee)
	{
		this.fee = fee;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public String getPayeeName()
	{
		return payeeName;
	}

	public void setPayeeName(String payeeName)
	{
		this.payeeName = payeeName;
	}

	public Double getReportCurrencyAmount()
	{
		return reportCurrencyAmount;
	}

	public void setReportCurrencyAmount(Double reportCurrencyAmount)
	{
		this.reportCurrencyAmount = reportCurrencyAmount;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public Integer getType()
	{
		return type;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}
}
