package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import java.util.List;

import com.obdetra.libmoneywiz.Core.CoreData.Category;

/**
 * A category row of the flat check table with its expanded state.
 */
public class ExpandedCategory {

	private Category category;
	private boolean expanded;

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Index of the first item whose category has the same id as that of object, or -1.
	 */
	public static int arrayContainsObject(List<ExpandedCategory> array, ExpandedCategory object) {
		if (array == null || object == null || object.getCategory() == null)
			return -1;
		long id = object.getCategory().getId().longValue();
		for (int i = 0; i < array.size(); i++) {
			ExpandedCategory ec = array.get(i);
			if (ec != null && ec.getCategory() != null && ec.getCategory().getId().longValue() == id)
				return i;
		}
		return -1;
	}
}
