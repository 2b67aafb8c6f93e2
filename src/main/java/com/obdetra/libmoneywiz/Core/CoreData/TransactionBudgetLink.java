/*
 * Links a transaction to a budget, and also carries a second budget id for past periods, an amount
 * of category expenses and an exchange rate. Ids are resolved lazily: each getter for the
 * transaction, its category assignments or either budget asks the shared DatabaseLayer again, so
 * results reflect the database at call time. Equality and hashing depend only on id.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.util.List;

public class TransactionBudgetLink
{
	public boolean objectWasUpdated = false;

	private Long id;
	private Double categoriesExpenses = 0.0;
	/**
	 * Defaults to 1.0. The full constructor takes a primitive double here, so that constructor
	 * cannot leave it null.
	 */
	private Double exchangeRate = 1.0;
	private Long budgetId;
	private Long pastPeriodsBudgetId;
	private Long transactionId;

	public TransactionBudgetLink()
	{

	}

	public TransactionBudgetLink( Long id)
	{
		this.id = id;
	}	

	public TransactionBudgetLink(Long id, Double categoriesExpenses, double exchangeRate, Long budgetId, Long pastPeriodsBudgetId, Long transactionId)
	{
		this.id = id;
		this.categoriesExpenses = categoriesExpenses;
		this.exchangeRate = exchangeRate;
		this.budgetId = budgetId;
		this.pastPeriodsBudgetId = pastPeriodsBudgetId;
		this.transactionId = transactionId;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Double getCategoriesExpenses()
	{
		return categoriesExpenses;
	}

	public void setCategoriesExpenses(Double categoriesExpenses)
	{
		this.categoriesExpenses = categoriesExpenses;
	}

	public Double getExchangeRate()
	{
		return exchangeRate;
	}

	public void setExchangeRate(Double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}

	public Long getBudgetId()
	{
		return budgetId;
	}

	public void setBudgetId(Long budgetId)
	{
		this.budgetId = budgetId;
	}

	public Long getPastPeriodsBudgetId()
	{
		return pastPeriodsBudgetId;
	}

	public void setPastPeriodsBudgetId(Long pastPeriodsBudgetId)
	{
		this.pastPeriodsBudgetId = pastPeriodsBudgetId;
	}

	public Long getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(Long transactionId)
	{
		this.transactionId = transactionId;
	}

	/**
	 * Equal when ids match. A link without an id equals only itself.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if(obj != null)
		{
			if(obj == this)
			{
				result = true;
			}
			else if ((obj instanceof TransactionBudgetLink))
			{
				TransactionBudgetLink transactionBudgetLink = (TransactionBudgetLink) obj;
				
				if(transactionBudgetLink.getId() != null && this.getId() != null && transactionBudgetLink.getId().longValue() == this.getId().longValue())
				{
					result = true;
				}
			}
		}
		
		return result;		
	}

	/**
	 * Fetched anew by transactionId on every call; nothing is cached on the link.
	 */
	public Transaction getTransaction()
	{
		return DatabaseLayer.getSharedLayer().getTransactionById(this.transactionId);
	}
	
	/**
	 * Queries by transactionId directly, without loading the Transaction first.
	 */
	public List<CategoryAssigment> getTransactionCategoriesAssigments()
	{
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(this.transactionId);
	}
	
	public Budget getBudget()
	{
		return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
	}

    /**
     * Uses the same getBudgetById lookup as getBudget, keyed by pastPeriodsBudgetId instead.
     */
    public Budget getPastPeriodsBudget()
	{
		return DatabaseLayer.getSharedLayer().getBudgetById(this.pastPeriodsBudgetId);
	}

    /**
     * Uses only id, which matches equals. Links without an id all hash to 97.
     */
    public int hashCode()
    {
        int hash = 97;
        hash = hash + (null == this.id ? 0 : this.id.hashCode());
        return hash;
    }

	public String entityName()
	{
		return "TransactionBudgetLink";
	}
}
