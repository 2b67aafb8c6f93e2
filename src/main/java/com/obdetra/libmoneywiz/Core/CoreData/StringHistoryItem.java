/*
 * Record of a remembered text string with its date, optionally tied to a payee and carrying four
 * app-settings ids named for deposit, reconcile, transfer and withdraw. Related objects are kept
 * only as ids and resolved through the shared DatabaseLayer on each call. getPayee looks up
 * payeeId, and category assignments are queried, counted, added or deleted through the database
 * rather than held in memory. Equality and hashing depend only on id.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StringHistoryItem implements Serializable 
{
	private static final long serialVersionUID = -8126144477617974150L;
	
	public boolean objectWasUpdated = false;
	
	private Long id;
	private Date date;
	/**
	 * Defaults to the empty string rather than null, although the full constructor and setString
	 * can still store null.
	 */
	private String string = "";
	private Long payeeId;	
	private Long appSettingsLastUsedDepositHistoryStringId;
	private Long appSettingsLastUsedReconcileHistoryStringId;
	private Long appSettingsLastUsedTransferHistoryStringId;
	private Long appSettingsLastUsedWithdrawHistoryStringId;

	public StringHistoryItem()
	{
		
	}

	public StringHistoryItem(Long id)
	{
		this.id = id;
	}

	public StringHistoryItem(Long id, Date date, String string, Long payeeId,
                             Long appSettingsLastUsedDepositHistoryStringId, Long appSettingsLastUsedReconcileHistoryStringId,
                             Long appSettingsLastUsedTransferHistoryStringId, Long appSettingsLastUsedWithdrawHistoryStringId)
	{
		this.id = id;
		this.date = date;
		this.string = string;
		this.payeeId = payeeId;
		this.appSettingsLastUsedDepositHistoryStringId = appSettingsLastUsedDepositHistoryStringId;
		this.appSettingsLastUsedReconcileHistoryStringId = appSettingsLastUsedReconcileHistoryStringId;
		this.appSettingsLastUsedTransferHistoryStringId = appSettingsLastUsedTransferHistoryStringId;
		this.appSettingsLastUsedWithdrawHistoryStringId = appSettingsLastUsedWithdrawHistoryStringId;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getString()
	{
		return string;
	}

	public void setString(String string)
	{
		this.string = string;
	}

	public Long getPayeeId()
	{
		return payeeId;
	}

	public void setPayeeId(Long payeeId)
	{
		this.payeeId = payeeId;
	}

	public Long getAppSettingsLastUsedDepositHistoryStringId()
	{
		return appSettingsLastUsedDepositHistoryStringId;
	}

	public void setAppSettingsLastUsedDepositHistoryStringId(Long appSettingsLastUsedDepositHistoryStringId)
	{
		this.appSettingsLastUsedDepositHistoryStringId = appSettingsLastUsedDepositHistoryStringId;
	}

	public Long getAppSettingsLastUsedReconcileHistoryStringId()
	{
		return appSettingsLastUsedReconcileHistoryStringId;
	}

	public void setAppSettingsLastUsedReconcileHistoryStringId(Long appSettingsLastUsedReconcileHistoryStringId)	{
		this.appSettingsLastUsedReconcileHistoryStringId = appSettingsLastUsedReconcileHistoryStringId;
	}

	public Long getAppSettingsLastUsedTransferHistoryStringId()
	{
		return appSettingsLastUsedTransferHistoryStringId;
	}

	public void setAppSettingsLastUsedTransferHistoryStringId(Long appSettingsLastUsedTransferHistoryStringId)
	{
		this.appSettingsLastUsedTransferHistoryStringId = appSettingsLastUsedTransferHistoryStringId;
	}

	public Long getAppSettingsLastUsedWithdrawHistoryStringId()
	{
		return appSettingsLastUsedWithdrawHistoryStringId;
	}

	public void setAppSettingsLastUsedWithdrawHistoryStringId(Long appSettingsLastUsedWithdrawHistoryStringId)
	{
		this.appSettingsLastUsedWithdrawHistoryStringId = appSettingsLastUsedWithdrawHistoryStringId;
	}

	/**
	 * Equal when ids match. An item without an id equals only itself.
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
			else if ((obj instanceof StringHistoryItem))
			{				
				StringHistoryItem stringHistoryItem = (StringHistoryItem) obj;				
				if(stringHistoryItem.getId() != null && this.getId() != null && stringHistoryItem.getId().longValue() == this.getId().longValue())
				{
					result = true;
				}
			}
		}
		
		return result;		
	}

	/**
	 * Stores only the payee's id, and null clears the link. getPayee then reloads the payee by
	 * that id on every call.
	 */
	public void setPayee(Payee payee)
	{
		this.payeeId = null;

		if (payee != null)
		{
			this.payeeId = payee.getId();
		}
	}

	public Payee getPayee()
	{
		return DatabaseLayer.getSharedLayer().getPayeeById(this.payeeId);
	}

	/**
	 * Queried afresh on each call, since nothing is cached on this object.
	 */
	public List<CategoryAssigment> categoriesAssigments()
	{
		List<CategoryAssigment> assigments = DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItem(this);
		return assigments;
	}

	/**
	 * Uses a separate count query, so callers that need only the number avoid loading the
	 * assignments.
	 */
	public int categoriesAssigmentsCount()
	{

		int count = DatabaseLayer.getSharedLayer().getCategoryAssigmentForStringHistoryItemCount(this);
		return count;
	}

	/**
	 * Loads the assignments and collects each one's category in the same order, giving one entry
	 * per assignment.
	 */
	public List<Category> categoriesArray()
	{
		ArrayList<Category> categoriesArray = new ArrayList<Category>();

		for (CategoryAssigment ca : this.categoriesAssigments())
		{
			categoriesArray.add(ca.getCategory());
		}

		return  categoriesArray;
	}

	/**
	 * Deletes each given assignment through the database layer; a null list does nothing.
	 */
	public void removeCategoriesAssigments(List<CategoryAssigment> catAssArray)
	{

		if(catAssArray != null)
		{
			for(CategoryAssigment catAss : catAssArray)
			{
				DatabaseLayer.getSharedLayer().deleteManagedObject(catAss);
			}
		}
	}

	/**
	 * Sets this item on the assignment and then persists only the assignment; this item itself is
	 * not saved here.
	 */
	public void addCategoriesAssigmentsObject(CategoryAssigment catAss)
	{
		catAss.setStringHistoryItem(this);
		DatabaseLayer.getSharedLayer().updateEntity(catAss);
	}

    /**
     * Uses only id, which matches equals. Items without an id all hash to 79.
     */
    public int hashCode()
    {
        int hash = 79;
        hash = hash + (null == this.id ? 0 : this.id.hashCode());
        return hash;
    }

	public String entityName()
	{
		return "StringHistoryItem";
	}
}
