/*
 * Data holder for one sync command. It carries a command id, a pending flag, the GID and type of
 * the object it concerns, that object's XML payload with a payload type code, an order, a revision
 * and the owning user id. It has no behavior beyond its accessors, an id-based equals and
 * hashCode, and an entity name.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

public class SyncCommand
{
	public boolean objectWasUpdated = false;

	private Long id;
	/**
	 * Numeric fields default to 0, the flag to false and strings to empty. A command built with
	 * either short constructor therefore returns no null from these getters until a null is set.
	 */
	private Integer commandId = 0;
	private Boolean isPending = false;
	private String objectGID = "";
	private Integer objectType = 0;
	private String objectXMLData = "";
	private Integer order = 0;
	private Integer revision = 0;
	private Long userId;
	private Integer objectXMLDataType = 0;

	public SyncCommand()
	{
		
	}

	public SyncCommand(Long id)
	{
		this.id = id;
	}

	/**
	 * The int parameters are boxed on assignment, so this constructor never leaves commandId,
	 * objectType, order or revision null. isPending, objectGID, objectXMLData and
	 * objectXMLDataType are stored exactly as passed, null included.
	 */
	public SyncCommand(Long id, int commandId, Boolean isPending, String objectGID, int objectType, String objectXMLData, int order, int revision, Long userId, Integer objectXMLDataType)
	{
		this.id = id;
		this.commandId = commandId;
		this.isPending = isPending;
		this.objectGID = objectGID;
		this.objectType = objectType;
		this.objectXMLData = objectXMLData;
		this.order = order;
		this.revision = revision;		
		this.userId = userId;
		this.objectXMLDataType = objectXMLDataType;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Integer getObjectXMLDataType()
	{
		return objectXMLDataType;
	}

	public void setObjectXMLDataType(Integer objectXMLDataType)
	{
		this.objectXMLDataType = objectXMLDataType;
	}

	public Integer getCommandId() {
		return commandId;
	}

	public void setCommandId(Integer commandId) {
		this.commandId = commandId;
	}

	public Boolean getIsPending() {
		return isPending;
	}

	public void setIsPending(Boolean isPending) {
		this.isPending = isPending;
	}

	public String getObjectGID()
	{
		return objectGID;
	}

	public void setObjectGID(String objectGID)
	{
		this.objectGID = objectGID;
	}

	public Integer getObjectType()
	{
		return objectType;
	}

	public void setObjectType(Integer objectType)
	{
		this.objectType = objectType;
	}

	public String getObjectXMLData()
	{
		return objectXMLData;
	}

	public void setObjectXMLData(String objectXMLData)
	{
		this.objectXMLData = objectXMLData;
	}

	public Integer getOrder()
	{
		return order;
	}

	public void setOrder(Integer order)
	{
		this.order = order;
	}

	public Integer getRevision()
	{
		return revision;
	}

	public void setRevision(Integer revision)
	{
		this.revision = revision;
	}

	public Long getUserId()
	{
		return userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	/**
	 * Equal when ids match. A SyncCommand without an id equals only itself.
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
			else if ((obj instanceof SyncCommand))
			{
				SyncCommand syncCommand = (SyncCommand) obj;				
				if(syncCommand.getId() != null && this.getId() != null && syncCommand.getId().longValue() == this.getId().longValue())
				{
					result = true;
				}
			}
		}
		
		return result;		
	}

    /**
     * Uses only id, which matches equals. Commands without an id all hash to 83.
     */
    public int hashCode()
    {
        int hash = 83;
        hash = hash + (null == this.id ? 0 : this.id.hashCode());
        return hash;
    }

	public String entityName()
	{
		return "SyncCommand";
	}
}
