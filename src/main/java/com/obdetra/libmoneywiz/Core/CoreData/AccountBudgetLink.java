/*
 * Links one account to one budget by storing their ids, and turns each id back into its object on
 * demand through the shared DatabaseLayer. Equality and hashing depend only on the link's own id.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class AccountBudgetLink {
	private Long id;
	public boolean objectWasUpdated = false;
	
	private Long accountId;
	private Long budgetId;

    public AccountBudgetLink() {
    }

    public AccountBudgetLink(Long id) {
        this.id = id;
    }

    public AccountBudgetLink(Long id, Long accountId, Long budgetId) {
        this.id = id;
        this.accountId = accountId;
        this.budgetId = budgetId;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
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
    
    // Return true if same class type and has same id, otherwise return false.
    public boolean equals(Object o)
    {
        // Two links are equal only when both ids are non-null and hold the same value. Two unsaved
        // links with null ids are therefore different unless they are the same reference.
        boolean bIsReturn = false;
        if (o != null)
        {
            if (o == this)
            {
                bIsReturn = true;
            }
            else if (o instanceof AccountBudgetLink)
            {
            	AccountBudgetLink otherMyClass = (AccountBudgetLink)o;
                if (otherMyClass.getId() != null && getId() != null && otherMyClass.getId().longValue() == getId().longValue())
                {
                    bIsReturn = true;
                }
            }
        }
        return bIsReturn;
    }
	
	public int hashCode() {
	    // Matches equals: equal ids give equal hashes, and every link with a null id hashes to 31.
	    int hash = 31;

	    hash += null == getId() ? 0 : getId().hashCode();

	    return hash;
	}

    public Budget getBudget()
    {
        // Nothing is kept here; each call asks the shared layer again for the current budgetId.
        return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
    }

    public Account getAccount()
    {
        return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
    }

    public void setAccount(Account account) {
    	// Clearing first means that passing null leaves accountId null instead of keeping the
    	// previous account.
    	this.accountId = null;
    	if (account != null) {
    		this.accountId = account.getId();
    	}
    }

    public void setBudget(Budget budget) {
    	
    	this.budgetId = budget.getId();
    }

	public String entityName() {
		return "AccountBudgetLink";
	}
}
