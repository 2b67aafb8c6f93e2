/*
 * Holds one imported category, linked into a tree through parentCategory and childCategories and
 * optionally tied to an existing Category. Two instances are equal when their names match via
 * ObdeTraManager.safeEquals and their isExpense flags agree. So an income category and an expense
 * category with the same name stay distinct.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class FDICategory {
	public String name;
    public String fullName;
    
    public boolean isExpense;
    public Category associatedCategory;
    
    public FDICategory parentCategory;
    public ArrayList<FDICategory> childCategories = new ArrayList<FDICategory>();
    
    public FDICategory() {
    	
    }
    
    public boolean equals(Object other) {
		boolean isEqual = false;		

		if (other != null) {
			if (other == this) {
				isEqual = true;
			}
			else if (other instanceof FDICategory) {
				FDICategory otherCategory = (FDICategory)other;
				if (ObdeTraManager.safeEquals(otherCategory.name, name) && (otherCategory.isExpense == this.isExpense)) { isEqual = true; }
			}
		}

		return isEqual;
	}
    
    public boolean isExpense() { return isExpense; }
    public void setExpense(boolean isExpense) { this.isExpense = isExpense; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public FDICategory getParentCategory() { return parentCategory; }
    public void setParentCategory(FDICategory parentCategory) { this.parentCategory = parentCategory; }
    public ArrayList<FDICategory> getChildCategories() { return childCategories; }
    public void setChildCategories(ArrayList<FDICategory> childCategories) { this.childCategories = childCategories; }
    
    /**
     * Counts ancestors by following parentCategory links up to the root: a top-level category
     * gives 0, its child 1 and a grandchild 2. The links must not form a cycle, or the loop never
     * ends.
     */
    public int parentsCount() {
		int count = 0;
		FDICategory parent = parentCategory;

		while (parent != null) {
			parent = parent.parentCategory;
			++count;
		}

		return count;
	}
    
    /**
     * Returns the first index whose entry equals the given category under equals, so name and
     * isExpense decide. Returns -1 when either argument is null or nothing matches.
     */
    public static int arrayContainsObject(List<FDICategory> array, FDICategory object) {
		int index = -1;
		
		if ((array != null) && (object != null)) {
			for (int i=0; i<array.size(); i++) {
				if (array.get(i).equals(object)) {
					index = i;
					break;
				}
			}
		}
			
		return index;
	}
}
