/*
 * Links one category to a transaction, budget, scheduled transaction, report transaction or string
 * history item by holding each link as a nullable id, alongside an amount and a number. The
 * setters that take an object store only that object's id. getTransaction and getCategory resolve
 * their ids through DatabaseLayer.getSharedLayer() on each call, so the assignment keeps no object
 * references. Equality and hashing depend on the id alone.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class CategoryAssigment 
{
	private Long id;
    /**
     * These defaults apply to the no-argument and id-only constructors. The full constructor
     * overwrites both, and a null amount passed to it stays null.
     */
    private Double amount = 0.0;
    private Integer assigmentNumber = 0;
    private Long categoryId;
    private Long budgetId;
    private Long reportTransactionId;
    private Long scheduledTransactionId;
    private Long stringHistoryItemId;
    private Long transactionId;
    
    public boolean objectWasUpdated = false;
	
    public CategoryAssigment()
    {
    }
    
    public CategoryAssigment(Long id) 
    {
        this.id = id;
    }
    
    public CategoryAssigment(Long id, Double amount, int assigmentNumber,
                Long categoryId, Long budgetId, Long reportTransactionId, Long scheduledTransactionId,
                Long stringHistoryItemId, Long transactionId) {
            this.id = id;
            this.amount = amount;
            this.assigmentNumber = assigmentNumber;
            this.categoryId = categoryId;
            this.budgetId = budgetId;
            this.reportTransactionId = reportTransactionId;
            this.scheduledTransactionId = scheduledTransactionId;
            this.stringHistoryItemId = stringHistoryItemId;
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

    public Double getAmount() 
    {
        return amount;
    }

    public void setAmount(Double amount) 
    {
        this.amount = amount;
    }

    public Integer getAssigmentNumber() 
    {
        return assigmentNumber;
    }

    public void setAssigmentNumber(Integer assigmentNumber) 
    {
        this.assigmentNumber = assigmentNumber;
    }
    
	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public Long getBudgetId() {
		return budgetId;
	}

	public void setBudgetId(Long budgetId) {
		this.budgetId = budgetId;
	}
	
	/**
	 * A null budget, or a budget whose id is still null, clears the link; setTransaction and
	 * setCategory follow the same rule.
	 */
	public void setBudget(Budget b) 
	{
	    budgetId = null;
	    if (b != null) 
	    {
	        budgetId = b.getId();
	    }
	}

	public Long getReportTransactionId() {
		return reportTransactionId;
	}

	public void setReportTransactionId(Long reportTransactionId) {
		this.reportTransactionId = reportTransactionId;
	}

	public Long getScheduledTransactionId() {
		return scheduledTransactionId;
	}

	public void setScheduledTransactionId(Long scheduledTransactionId) {
		this.scheduledTransactionId = scheduledTransactionId;
	}

	public Long getStringHistoryItemId() {
		return stringHistoryItemId;
	}

	public void setStringHistoryItemId(Long stringHistoryItemId) {
		this.stringHistoryItemId = stringHistoryItemId;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}
	
	/**
	 * Equality is by id value only. An assignment without an id equals only itself.
	 */
	@Override
	public boolean equals(Object other) 
	{
        boolean result = false;
        if ((other == null)) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (other instanceof CategoryAssigment) 
        {
        	CategoryAssigment otherAssigment = (CategoryAssigment) other;
            if ((otherAssigment.getId() != null && getId() != null && otherAssigment.getId().longValue() == getId().longValue())) 
            {
                result = true;
            }
        }

        return result;
    }

	/**
	 * Only the id feeds the hash, so every assignment without an id hashes to 47. Such assignments
	 * equal only themselves, so equal objects still share a hash.
	 */
	@Override
    public int hashCode() {
        int hash = 0;
        hash += (this.id != null ? this.id.hashCode() : 0);
        hash += 47;
        return hash;
    }
    
    /**
     * Calls shi.getId() directly, so the item must not be null. To clear this link, use
     * setStringHistoryItemId(null).
     */
    public void setStringHistoryItem(StringHistoryItem shi) 
    {
        stringHistoryItemId = shi.getId();
    }
    
    public void setTransaction(Transaction t) 
    {
    	transactionId = null;
        if (t != null)
        {
        	transactionId = t.getId();
        }
    }
    
    /**
     * Looks the transaction up by id on every call. Category.transactionsArray skips any
     * assignment for which this returns null.
     */
    public Transaction getTransaction() 
    {
    	return DatabaseLayer.getSharedLayer().getTransactionById(transactionId);
    }
    
    public Category getCategory() 
    {
        return DatabaseLayer.getSharedLayer().getCategoryWithId(categoryId);
    }
    
    public void setCategory(Category c) 
    {
        categoryId = null;
        if (c != null) {
            categoryId = c.getId();
        }
    }

    public String entityName() {
        return "CategoryAssigment";
    }
}
