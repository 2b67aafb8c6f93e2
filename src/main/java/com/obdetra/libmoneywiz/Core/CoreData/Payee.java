/*
 * Payee record that takes part in sync through SyncObject, exposing that class's inherited GID and
 * serializing itself as an XML fragment in objectDataXML. Besides the name, it keeps
 * importLinkIDArray, a byte blob of alternative names written with DataOutputStream.writeUTF and
 * read with DataInputStream.readUTF. Import matching parses this blob through
 * convertByteArrayToArrayList, and addImportLinkID rewrites it through
 * convertArrayListToByteArray. Related transactions, scheduled transactions and string history
 * items are not held in fields; they are fetched from the shared DatabaseLayer on every call.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Payee extends SyncObject implements Serializable
{
	private static final long serialVersionUID = 2648035204765739024L;
	
	private Long id;

	public boolean objectWasUpdated = false;

	/**
	 * Set to the construction time unless it is replaced through setDateGID.
	 */
	private Date dateGID = new Date();
	private String name = "";
	/**
	 * Null means the payee has no import links, and convertByteArrayToArrayList turns null into an
	 * empty list.
	 */
	private byte[] importLinkIDArray = null;
	private Long userId;

	public Payee()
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
	
	public String getGID()
	{
		return GID;
	}

	public void setGID(String GID)
	{
		this.GID = GID;
	}

	public Date getDateGID()
	{
		return dateGID;
	}

	public void setDateGID(Date dateGID)
	{
		this.dateGID = dateGID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte[] getImportLinkIDArray()
	{
		return importLinkIDArray;
	}

	public void setImportLinkIDArray(byte[] importLinkIDArray)
	{
		this.importLinkIDArray = importLinkIDArray;
	}

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if(obj != null)
		{
			if(obj == this)
			{
				result = true;
			}
			else if ((obj instanceof Payee))
			{
				Payee payee = (Payee) obj;				
				if(payee.getId().longValue() == this.getId().longValue())
				{
					result = true;
				}
			}
		}
		
		return result;		
	}

	/**
	 * Returns the index of the first element whose id equals the payee's id. It returns -1 when
	 * nothing matches or when either argument is null.
	 */
	public static int arrayContainsObject(List<Payee> array, Payee payee)
	{
		int result = -1;

		if (array != null && payee != null)
		{
			for (int i = 0; i < array.size(); i++)
			{
				Payee item = array.get(i);

				if (item.getId().longValue() == payee.getId().longValue())
				{
					result = i;
					break;
				}
			}
		}

		return  result;
	}

	public void setUser(User user)
	{
		this.userId = null;

		if (user != null)
		{
			this.userId = user.getId();
		}
	}

    public int hashCode()
    {
        int hash = 61;
        hash = hash + (null == this.id ? 0 : this.id.hashCode());
        return hash;
    }

	/**
	 * Reads length-prefixed UTF strings until the stream is drained, so the bytes 00 02 41 42
	 * yield the single string AB. Truncated or malformed data stops the loop, prints the stack
	 * trace and returns whatever was read so far.
	 */
	public static ArrayList<String> convertByteArrayToArrayList(byte[] byteArray)
	{
		ArrayList<String> result = new ArrayList<String>();

		if (byteArray != null)
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);


			try
			{
				while ( dataInputStream.available() > 0)
				{
					String element = dataInputStream.readUTF();
					result.add(element);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return  result;
	}

	/**
	 * Ignores case and returns true when the import name matches any stored link ID or, failing
	 * that, the payee's own name. For example, the name Shop links to the import name SHOP.
	 */
	public boolean isLinkedWithImportPayee(String importPayee)
	{
		boolean result = true;

		String importPayeeFullName = importPayee.toLowerCase();

		ArrayList<String> importLinkIDs = Payee.convertByteArrayToArrayList(this.importLinkIDArray);


		if (importLinkIDs != null)
		{
			for (String obj : importLinkIDs)
			{
				if (obj.toLowerCase().equals(importPayeeFullName))
				{
					return result;
				}
			}
		}

		if (!importPayeeFullName.equals(this.name.toLowerCase()))
		{
			result = false;
		}

		return result;
	}

	/**
	 * Matches the category's full name against the link IDs only, ignoring case; the payee's name
	 * is not compared.
	 */
	public boolean isLinkedWithCategory(Category category)
	{
		boolean result = false;

		String categoryName = category.fullName();

		categoryName = categoryName.toLowerCase();

		ArrayList<String> importLinkIDArray = Payee.convertByteArrayToArrayList(this.importLinkIDArray);

		for ( String obj : importLinkIDArray )
		{
			if (obj.toLowerCase().equals(categoryName))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The duplicate check here is case-sensitive, unlike the lookups above, so both Shop and shop
	 * can be stored.
	 */
	public void addImportLinkID(String importLinkID)
	{
		ArrayList<String> importLinkIDArray = Payee.convertByteArrayToArrayList(this.importLinkIDArray);

		for (String obj : importLinkIDArray)
		{
			if (importLinkID.equals(obj))
			{
				return;
			}
		}

		importLinkIDArray = Payee.convertByteArrayToArrayList(this.importLinkIDArray);

		importLinkIDArray.add(importLinkID);

		this.setImportLinkIDArray(Payee.convertArrayListToByteArray(importLinkIDArray));
	}

	public static byte[] convertArrayListToByteArray(ArrayList<String> items){

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		// A string whose encoding exceeds the 65535-byte limit of writeUTF throws. That item is
		// printed and left out, while the other items are still written.
		for (String item  : items) {

			try
			{
				dataOutputStream.writeUTF(item);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		byte[] byteArray = byteArrayOutputStream.toByteArray();

		return byteArray;
	}

	public String entityName()
	{
		return "Payee";
	}
	
	public int syncObjectType()
	{
		return 8;
	}

	public String objectDataXML()
	{
		// The name passes through URLHelper.addXMLSpecialChars before it goes into the
		// single-quoted attribute, while GID is inserted unchanged.
		StringBuilder xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' name='%s'></objectData>",this.GID, URLHelper.addXMLSpecialChars(this.name)));

		return xmlStr.toString();
	}

	public List<Transaction> transactions()
	{
		return DatabaseLayer.getSharedLayer().getTransactionsForPayee(this);
	}

	public List<ScheduledTransactionHandler> scheduledTransactions()
	{
		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForPayee(this);
	}

	public List<StringHistoryItem> stringHistoryItems()
	{
		return DatabaseLayer.getSharedLayer().getStringHistoryItemsByPayee(this);
	}

	/**
	 * Runs three separate DatabaseLayer queries and adds the sizes of the lists they return.
	 */
	public Integer assigmentsCount()
	{
		return this.transactions().size() + this.scheduledTransactions().size() + this.stringHistoryItems().size();
	}
}
