/*
 * A category record that links to its parent and its owner by id and resolves every relation
 * (children, parent, user, assignments, budgets) through DatabaseLayer.getSharedLayer() on each
 * call, so the object caches none of them. Tree helpers walk down the child lists or up the parent
 * chain. The upward walks in fullName and parentsArray use findLoopParentForCategory so they end
 * even when parent links form a cycle. Import matching keeps a list of link strings packed into a
 * byte array, which is decoded and re-encoded on each use. equals, hashCode, entityName,
 * syncObjectType and objectDataXML serve collections and the SyncObject base.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Category extends SyncObject implements Serializable
{
    private static final long serialVersionUID = -5340888348474974678L;
	private Long id;
    private Date dateGID;
    private Boolean deleted;
    private Integer displayOrder;
    private String imageFileName;
    private byte[] importLinkIDArray;
    private String name;
    private Integer type;
    private Long userId;
    private Long parentId;
    public boolean objectWasUpdated = false;

    /**
     * Bit flags for the type field: expenses is 1 and incomes is 2, and 0xffff has every low bit
     * set, so it covers both. A test such as type & CategoryTypeIncomes is nonzero for a type of 2
     * or 3.
     */
    public static class CategoryTypeEnum
    {
        public final static int CategoryTypeExpenses = 1<<0;
        public final static int CategoryTypeIncomes = 1<<1;   
        public final static int CategoryTypeAll = 0xffff;
    }

    /**
     * A new category starts unnamed, not deleted, at display order 0, and with type 0, which
     * carries neither flag. id, userId and parentId stay null until they are set, and dateGID
     * takes the creation time.
     */
    public Category()
    {
    	dateGID = new Date();
    	deleted = false;
    	displayOrder = 0;
    	imageFileName = "";
    	importLinkIDArray = null;
    	name = "";
    	type = 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

	@Override
	public String getGID() {
		return GID;
	}

	@Override
	public void setGID(String gID) {
		GID = gID;
	}

	public Date getDateGID() {
		return dateGID;
	}

	public void setDateGID(Date date) {
		dateGID = date;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public byte[] getImportLinkIDArray() {
		return importLinkIDArray;
	}

	public void setImportLinkIDArray(byte[] importLinkIDArray) {
		this.importLinkIDArray = importLinkIDArray;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * This lookup, like the child count, parent, user and assignment lookups below, goes to the
	 * shared DatabaseLayer on every call; nothing is held in this object.
	 */
	@SuppressWarnings("unchecked")
	public List<Category> getChildCategories() 
	{
		return DatabaseLayer.getSharedLayer().getChildCategoriesOf(this);
	}
	
	public int getNumberOfChildCategories()
	{
		return DatabaseLayer.getSharedLayer().getNumberOfChildCategoriesOf(this);
	}
	
	public Category getParentCategory() 
	{
		return DatabaseLayer.getSharedLayer().getCategoryWithId(parentId);
	}
	
	/**
	 * The search ignores case. All direct children are checked first, and only if none matches
	 * does it recurse into each child in list order, so a direct child wins over a deeper one with
	 * the same name. With recursive false it searches one level only.
	 */
	public Category childCategoryWithName(String name, boolean recursive) 
	{
		Category cat = null;
		
		for (Category childCategory: getChildCategories())
		{
			if (ObdeTraManager.safeEquals(childCategory.getName().toLowerCase(), name.toLowerCase()))
			{
				cat = childCategory;
				break;
			}
		}
		if (cat == null && recursive)
		{
			for (Category childCategory: getChildCategories())
			{
				cat = childCategory.childCategoryWithName(name, true);
				if (cat != null)
				{
					break;
				}
			}
		}
		return cat;
	}
	
	public List<Category> getUndeletedSubcategries() 
	{
		ArrayList<Category> array = new ArrayList<Category>(20);
		List<Category> result = getChildCategories();
		for (Category cat : result)
		{
			if (!cat.getDeleted().booleanValue())
			{
				array.add(cat);
			}
		}
		return array;
	}
	
	/**
	 * With deleted true, the children come back sorted by display order with deleted ones
	 * included; with false, the same sorted list is filtered and keeps its order.
	 */
	public List<Category> subcategoriesSortedByDisplayOrderWithDeletedCategories(boolean deleted)
	{
		List<Category> subcategories = null;
		if (deleted)
		{
			subcategories = subcategriesSortedByDisplayOrder();
		}
		else
		{
			List<Category> cats = subcategriesSortedByDisplayOrder();
			subcategories = new ArrayList<Category>();
			for (int i = 0; i < cats.size(); i++)
			{
				Category category = cats.get(i);
				if (!category.getDeleted())
				{
					subcategories.add(category);
				}
			}
		}
		return subcategories;
	}
	
	public void normalizeChildDisplayOrder()
	{
		normalizeDisplayOrder(getChildCategories());
	}
	
	/**
	 * The walk is depth-first in pre-order: each child is followed by its whole subtree, so
	 * children X (with child X1) and Y give [X, X1, Y].
	 */
	public List<Category> allChildCategories() 
	{
		ArrayList<Category> allChildCategoriesArray = new ArrayList<Category>();
		for (Category childCategory: getChildCategories()) 
		{
			allChildCategoriesArray.add(childCategory);
			allChildCategoriesArray.addAll(childCategory.allChildCategories());
		}
		return allChildCategoriesArray;
	}
	
	/**
	 * Returns true when this category appears anywhere in the argument's subtree, that is, when
	 * this is a descendant of the argument at any depth.
	 */
	public boolean subcategoryOf(Category subcategory)
	{
		boolean result = false;
		
		List<Category> allChilds = subcategory.allChildCategories();
		for (Category childCategory: allChilds)
		{
			if (ObdeTraManager.safeEquals(this, childCategory)) 
			{
				result = true;
				break;				
			}
		}
		return result;
	}
	
	// Walks up the parent chain and returns the first parent met twice, or null when the chain has no cycle.
	static public Category findLoopParentForCategory(Category category)
	{
		Category parentCategory = null;
		
		ArrayList<Category> array = new ArrayList<Category>();
		Category _category = category;
		while (_category.getParentCategory() != null )
		{
			Category categoryByID = _category.getParentCategory();
			// contains relies on Category.equals, so a cycle is detected by id. For A → B → C → B,
			// the walk records B and C, meets B again and returns it; the start category itself is
			// never recorded.
			if (array.contains(categoryByID))
			{
				parentCategory = _category.getParentCategory();
				break;
			}
			else
			{
				array.add(_category.getParentCategory());
			}
			_category = _category.getParentCategory();
		}
		return parentCategory;
	}
	
	/**
	 * The path is built root-first by putting each ancestor's name and " > " in front, so
	 * Groceries under Food gives "Food > Groceries". Stopping after the loop parent ends the walk
	 * on a cyclic chain; for A → B → C → B the result is "B > A".
	 */
	public String fullName()
	{
		String fullName = getName();
		Category parenCategory = getParentCategory();

		Category loopParent = findLoopParentForCategory(this);
		while (parenCategory != null) 
		{
			fullName = parenCategory.getName()+" > "+fullName;
			if (ObdeTraManager.safeEquals(parenCategory,loopParent))
			{
				break;
			}
			parenCategory = parenCategory.getParentCategory();
		}
		return fullName;
	}
	
	/**
	 * Sorts by current displayOrder, then renumbers from 0 with no gaps and writes every category
	 * through updateEntity, whether or not its order changed. Orders 5, 2, 9 become 1, 0, 2
	 * respectively.
	 */
	public static void normalizeDisplayOrder(List<Category> categoriesArray)
	{
		List<Category> sortedChildCategories = sortCategoriesByDisplayOrder(categoriesArray);
		for (int i = 0; i < sortedChildCategories.size(); i++)
		{
			Category category = sortedChildCategories.get(i);
			category.setDisplayOrder(i);
			DatabaseLayer.getSharedLayer().updateEntity(category);
		}
	}
	
	public List<Category> subcategriesSortedByDisplayOrder() 
	{
		return sortCategoriesByDisplayOrder(getChildCategories());
	}
	public List<Category> subcategriesSortedByName() 
	{
		return sortCategoriesByName(getChildCategories());
	}
	
	/**
	 * Both sorts hand the property name and the flag true to ArrayHelper.sortCategoryArray.
	 */
	public static List<Category> sortCategoriesByDisplayOrder(List<Category> categoriesArray)
	{
		return ArrayHelper.sortCategoryArray(categoriesArray, "displayOrder", true);
	}
	public static List<Category> sortCategoriesByName(List<Category> categoriesArray)
	{
		return ArrayHelper.sortCategoryArray(categoriesArray, "name", true);
	}

	/**
	 * Collects the transaction of each of this category's assignments, skipping any assignment
	 * whose transaction lookup returns null.
	 */
	@SuppressWarnings("unchecked")
	public List<Transaction> transactionsArray() 
	{
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		for (CategoryAssigment catAss : categoryAssigments())
		{
			if (catAss.getTransaction() != null)
			{
				transactions.add(catAss.getTransaction());
			}
		}
		return transactions;
	}
	
	@SuppressWarnings("unchecked")
	public List<CategoryAssigment> categoryAssigments()
	{
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForCategory(this);
	}
	
	
	public User getUser() {

        return DatabaseLayer.getSharedLayer().getUserWithId(userId);
	}

	/**
	 * Only the parent's id is kept. Passing null, or a parent whose id is still null, leaves
	 * parentId null; setUser follows the same rule for userId.
	 */
	public void setParentCategory(Category c) 
	{
	    parentId = null;
	    if (c != null) 
	    {
	        parentId = c.getId();
	    }
	}

	public void setUser(User c) 
	{
		userId = null;
	    if (c != null)
	    {
	        userId = c.getId();
	    }
	}

	/**
	 * getUser() must resolve to a user. A budget is listed when any assignment it monitors shares
	 * an id with one of this category's assignments; this category's assignments are fetched again
	 * for each budget.
	 */
	public List<Budget> budgetsArray() 
	{
		ArrayList<Budget> budgets = new ArrayList<Budget>();
		for (Budget budget : getUser().getBudgets())
		{
			List<CategoryAssigment> budgetCatsAss = budget.categoriesAssigmentsToMonitor();
			if (categorySetIntersectsAnotherSet(budgetCatsAss, categoryAssigments()))
			{
				budgets.add(budget);
			}
		}
		return budgets;
	}
	
	/**
	 * Assignments are compared by id value, and two assignments that both have a null id count as
	 * a match. Once result is set to true it is never reset.
	 */
	protected boolean categorySetIntersectsAnotherSet(List<CategoryAssigment> list1, List<CategoryAssigment> list2)
	{
	    boolean result = false;
	    for (CategoryAssigment ca:list1)
	    {
	        for (CategoryAssigment ca2:list2)
	        {
	            if (ca.getId() == null ? ca2.getId() == null : ca.getId().equals(ca2.getId()))
	            {
	            	result = true;
	            	break;
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Two categories are equal when both ids are set and have the same value. When both ids are
	 * null, they are equal if both names are non-null and match exactly, case included. A category
	 * with an id never equals one without.
	 */
	@Override
	public boolean equals(Object other) {
        boolean result = false;
        if ((other == null)) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (other instanceof Category) {
            Category otherCategory = (Category) other;
            if ((otherCategory.getId() != null) && (this.getId() != null) && (otherCategory.getId().longValue() == this.getId().longValue())) {
                result = true;
            } else if ((otherCategory.getId() == null) && (this.getId() == null) && (otherCategory.getName() != null) && (this.getName() != null) && (otherCategory.getName().equals(this.getName()))) {
                result = true;
            }
        }

        return result;
    }
	
	/**
	 * The hash uses only the id, so every category without an id hashes to 43. That keeps
	 * name-based equality of such categories consistent with hashCode.
	 */
	@Override
    public int hashCode() {
        int hash = 0;
        hash += (this.id != null ? this.id.hashCode() : 0);
        hash += 43;
        return hash;
    }
	
	/**
	 * Counts the ancestors up to the root: a top-level category gives 0, and a child of a root
	 * gives 1.
	 */
	public int parentsCount() 
	{
	    int count = 0;
		Category _parentCategory = getParentCategory();
	    while (_parentCategory != null) 
	    {
	        count++;
	        _parentCategory = _parentCategory.getParentCategory();
	    }
	    return count;
	}
	
	/**
	 * Ancestors are returned root-first because each one is inserted at index 0, so Root > Mid >
	 * this gives [Root, Mid]. The loop-parent check ends the walk on a cyclic chain, as in
	 * fullName.
	 */
	public List<Category> parentsArray() 
	{
		List<Category> parents = new ArrayList<Category>();
	    Category parent = getParentCategory();
	    Category loopParent = findLoopParentForCategory(this);
	    while (parent != null) 
	    {
	        parents.add(0,parent);
	        if (ObdeTraManager.safeEquals(parent, loopParent))
	        {
	            break;
	        }
	        parent = parent.getParentCategory();
	    }
	    return parents;
	}
	
	/**
	 * Depends on the root-first order of parentsArray. Positions are compared by id from the root
	 * down, and the walk stops at the first mismatch, so [R, A, B] and [R, A, C] give [R, A].
	 */
	public List<Category> commonParentsWithCategory(Category category) 
	{
		ArrayList<Category> commonParentsArray = new ArrayList<Category>();
	    List<Category> selfParents = parentsArray();
	    List<Category> categoryParents = category.parentsArray();
	    for (int i = 0; i < selfParents.size() && i < categoryParents.size(); i++)
	    {
	        Category p1 = selfParents.get(i);
	        Category p2 = categoryParents.get(i);
	        if (p1.getId().longValue() == p2.getId().longValue())
	        {
	            commonParentsArray.add(p1);
	        }
	        else
	        {
	        	break;
	        }
	    }
	    return commonParentsArray;
	}
	
	public List<Category> undeletedSubcategries() 
	{
		ArrayList<Category> array = new ArrayList<Category>();
		List<Category> result = getChildCategories();
		for (Category cat : result)
		{
			if (!cat.getDeleted())
			{
				array.add(cat);
			}
		}
		return array;
	}
	
	public boolean hasNotDeletedChildCategories() 
	{
		boolean result = false;
		List<Category> childCategories = getChildCategories();
		for (Category cat : childCategories)
		{
			if (!cat.getDeleted().booleanValue())
			{
		        result = true;
		        break;
			}
		}
		return result;
	}
	
	/**
	 * Reads the format that convertArrayListToByteArray writes: a run of DataOutputStream.writeUTF
	 * records, each a two-byte length followed by modified UTF-8. Null input gives an empty list.
	 * On a read error the stack trace is printed and the strings read so far are returned.
	 */
	public static ArrayList<String> convertByteArrayToArrayList(byte[] bytes)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (bytes != null)
		{
		    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		    DataInputStream in = new DataInputStream(bais);
	        try 
	        {
	            while (in.available() > 0) 
	            {
	                String element = in.readUTF();
	                result.add(element);
	            }
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
		}
		return result;
	}
	
	/**
	 * An exact match against a stored link ID succeeds even for a deleted category. Otherwise the
	 * category and every ancestor must be undeleted, and the import name, lowercased, must equal
	 * the full name lowercased with " > " replaced by ":". For example, "Food > Groceries" becomes
	 * "food:groceries", which "Food:Groceries" matches.
	 */
	public boolean isLinkedWithImportCategory(String importCategoryName) 
	{
		boolean result = true;
	    String importLinkID = importCategoryName;
	    for (String linkID : convertByteArrayToArrayList(importLinkIDArray)) 
	    {
	        if (linkID.equals(importLinkID))
	        {
	        	return result;
	        }
	    }
	    String nameToCompare = fullName().toLowerCase().replace(" > ", ":");
	    if (!deleted) 
	    {
	    	List<Category> parents = parentsArray();
	    	for (Category ct : parents)
	    	{
                if (ct.deleted)
                {
                    return false;
                }
	    	}
	        if (!importLinkID.toLowerCase().equals(nameToCompare))
	        {
	        	result = false;
	        }
	        return result;
	    }

	    return false;
	}
	
	/**
	 * Null is ignored, and an ID already stored (an exact, case-sensitive match) is not added
	 * again. Otherwise the list is decoded, the ID is appended at the end, and the whole array is
	 * re-encoded and replaced.
	 */
	public void addImportLinkID(String linkID) 
	{
	    if (linkID != null) 
	    {
	        boolean found = false;
	        byte[] importIDArray = this.getImportLinkIDArray();

	        for (String _linkID : convertByteArrayToArrayList(importIDArray)) 
	        {
	            if (linkID.equals(_linkID))
	            {
		            found = true;
	            	break;
	            }
	        }

	        if (!found) 
	        {
	            ArrayList<String> array = convertByteArrayToArrayList(this.getImportLinkIDArray());
	            array.add(linkID);  
	            setImportLinkIDArray(convertArrayListToByteArray(array));
	        }
	    }
	}

	/**
	 * An element that fails to write is reported, and the loop goes on with the next one. An empty
	 * list gives a zero-length array, not null.
	 */
	public static byte[] convertArrayListToByteArray(ArrayList<String> list)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(baos);
	    for (String element : list) 
	    {
	        try 
	        {
	            out.writeUTF(element);
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	    }
	    byte[] bytes = baos.toByteArray();
		return bytes;
	}
	
	/**
	 * Returns the index of the first element with the same id value. It returns -1 when the list
	 * or the object is null or nothing matches; null elements are skipped.
	 */
	public static int arrayContainsObject(List<Category> array, Category object) 
	 {
		 int index = -1;
		 
		 if ((array != null) && (object != null))
		 {
			 for (int i = 0; i < array.size(); i++)
			 {
				 if ((array.get(i) != null) && (object != null) && (array.get(i).getId().longValue() == object.getId().longValue())) {
					 index = i;
					 break;
				 } 
			 }
		 }
		 return index;
	 }
	
	@Override
	public String entityName() {
		return "Category";
	}

	@Override
	public int syncObjectType() {
		return 7;
	}

	/**
	 * The parent is written by its GID, not its local id, and as an empty string when there is no
	 * parent. String values pass through URLHelper.addXMLSpecialChars, and deleted is written as 1
	 * or 0.
	 */
	@Override
	public String objectDataXML() {
		StringBuilder xmlStr = new StringBuilder(String.format("<objectData objectGID='%s' name='%s' imageFilename='%s' displayOrder='%d' parentCategoryGID='%s' type='%d' deleted='%d'></objectData>",
							URLHelper.addXMLSpecialChars(getGID()),
							URLHelper.addXMLSpecialChars(getName()),
							URLHelper.addXMLSpecialChars(getImageFileName()),
							getDisplayOrder(),
							getParentCategory() != null ?URLHelper.addXMLSpecialChars( getParentCategory().getGID()) : "",
							getType(),
							(getDeleted() ? 1 : 0 )						
								)
							);
		return xmlStr.toString();
	}

	@Override
	public String toString()
	{
		return String.format("ID: %d, Category: %s", getId(), getName());
	}
}
