/*
 * Holds a migration-decision flag and the id of the current user, which getCurrentUser resolves to
 * a User through DatabaseLayer.getSharedLayer() on each call. Equality and hashing go by id only.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class CommonSettings {

	public boolean objectWasUpdated = false;
    private Long id;
    private Long userId;
    /**
     * Stays false unless the three-argument constructor or the setter changes it.
     */
    private Boolean needMigrationDecision = false;

    public CommonSettings() 
    {
    }
    
    public CommonSettings(Long id) 
    {
        this.id = id;
    }

    public CommonSettings(Long id, Boolean needMigrationDecision, Long userId) {
        this.id = id;
        this.needMigrationDecision = needMigrationDecision;
        this.userId = userId;
    }

    public Long getId() 
    {
        return id;
    }

    public void setId(Long id) 
    {
        this.id = id;
    }
    public Long getUserId() 
    {
        return userId;
    }

    public void setUserId(Long userId) 
    {
        this.userId = userId;
    }
    
    public Boolean getNeedMigrationDecision() 
    {
        return needMigrationDecision;
    }

    public void setNeedMigrationDecisiong(Boolean needMigrationDecision) {
        this.needMigrationDecision = needMigrationDecision;
    }
    
    /**
     * Equality is by id value. An object without an id equals only itself.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other == null)) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (other instanceof CommonSettings) {
        	CommonSettings otherCommonSettings = (CommonSettings) other;
            if ((otherCommonSettings.getId() != null && getId() != null && otherCommonSettings.getId().longValue() == getId().longValue())) 
            {
                result = true;
            }
        }

        return result;
    }
    
    public User getCurrentUser() 
    {
        return DatabaseLayer.getSharedLayer().getUserWithId(userId);
    }

    /**
     * Stores only the user's id. Passing null, or a user without an id, clears it, and
     * getCurrentUser then looks up a null id.
     */
    public void setCurrentUser(User u) 
    {
    	userId = null;
        if (u != null) 
        {
            userId = u.getId();
        }
    }
    
    /**
     * Settings without an id all hash to 53. This stays consistent with equals, because such
     * objects equal only themselves.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (this.id != null ? this.id.hashCode() : 0);
        hash += 53;
        return hash;
    }
    
	public String entityName() {
		return "CommonSettings";
	}
	
}
