/*
 * Turns categories or category assignments into serializable snapshots that hold an ID, a short
 * name, a full name and, for assignments only, an amount. Each list converter walks its input in
 * order and passes every element to the matching single-item factory, so the output has the same
 * size and order as the input. Equality needs both full name and ID to match, while the hash uses
 * the ID alone, so equal objects still hash alike.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryDTO implements Serializable {
	
	/**
	 * Fixed serial version ID; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -6541305331550554723L;
	private String name;
	private String fullName;
	/**
	 * initWithCategory leaves this null; only initWithCategoryAssignment fills it.
	 */
	private Number amount;
	private Long managedObjectID;
	
	/**
	 * A null list throws NullPointerException at the loop, and an empty list yields an empty new
	 * ArrayList.
	 */
	public static List<CategoryDTO> categoriesDTOFromCategories(List<Category> categoriesArray) {

		List<CategoryDTO> array = new ArrayList<CategoryDTO>();

		for (Category category : categoriesArray) {
			CategoryDTO categoryDTO = CategoryDTO.initWithCategory(category);
			array.add(categoryDTO);
		}

		return array;

	}

	public static List<CategoryDTO> categoriesDTOFromCategoriesAssignments(List<CategoryAssigment> categoriesAssignmentsArray) {

		List<CategoryDTO> array = new ArrayList<CategoryDTO>();

		for (CategoryAssigment ca : categoriesAssignmentsArray) {
			CategoryDTO categoryDTO = CategoryDTO.initWithCategoryAssignment(ca);
			array.add(categoryDTO);
		}

		return array;

	}
	
	public static CategoryDTO initWithCategory(Category category) {
		CategoryDTO result = new CategoryDTO();
        {
            result.setManagedObjectID(category.getId());
            result.setName(category.getName());
            result.setFullName(category.fullName());
        }
        return result;
    }
	
	public static CategoryDTO initWithCategoryAssignment(CategoryAssigment categoryAssignment) {
		CategoryDTO result = new CategoryDTO();
        {
            result.setManagedObjectID(categoryAssignment.getCategoryId());
            result.setName(categoryAssignment.getCategory().getName());
            result.setFullName(categoryAssignment.getCategory().fullName());
            result.setAmount(categoryAssignment.getAmount());
        }
        return result;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Number getAmount() {
		return amount;
	}

	public void setAmount(Number amount) {
		this.amount = amount;
	}

	public Long getManagedObjectID() {
		return managedObjectID;
	}

	public void setManagedObjectID(Long managedObjectID) {
		this.managedObjectID = managedObjectID;
	}

	/**
	 * A null argument gives false and the same instance gives true before any field is read;
	 * otherwise a CategoryDTO matches when both fullName and managedObjectID pass
	 * ObdeTraManager.safeEquals.
	 */
	@Override
	public boolean equals(Object other){
		boolean result = false;
		if (other == null || other == this)
		{
			result = other == this;
		}
		else if (other instanceof CategoryDTO)
		{
			CategoryDTO otherMyClass = (CategoryDTO)other;
		    if(ObdeTraManager.safeEquals(otherMyClass.fullName, this.fullName) &&
		       ObdeTraManager.safeEquals(otherMyClass.managedObjectID, this.managedObjectID)) result = true;
		}
		return result;
	}
	
	@Override
	public int hashCode() {
       int hash = 1;
       // Example: managedObjectID 7 gives 1*131+7 = 138, and a null ID gives 131.
       hash = hash * 131 + (this.managedObjectID == null ? 0 : this.managedObjectID.hashCode());
       return hash;
	}
	
}
