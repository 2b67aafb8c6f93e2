/*
 * Builds a tree of category groups. The categories in groupByObjects, together with all their
 * ancestors, become nodes. The top-level nodes are sorted by display order, and each one is
 * expanded recursively through its subcategories that lie in that same set. Each node holds the
 * transactions whose categories include that node's category.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public class TransactionsGrouperByCategoriesRecursive extends TransactionsGrouper {
    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactionsArray) {

        List<Object> categoriesWithParents = new ArrayList<>();
        categoriesWithParents.addAll(groupByObjects);
        for (Object object : groupByObjects)
        {
            Category cat = (Category) object;

            categoriesWithParents.addAll(cat.parentsArray());
        }

        // Removes duplicates while keeping first-seen order. For example, requesting two children
        // of one parent adds that parent twice, and only one copy remains.
        List<Object> categoriesWithParents1 = new ArrayList<>(new LinkedHashSet<>(categoriesWithParents));

        List<Object> parentCategories = new ArrayList<>();

        for (Object object : categoriesWithParents1)
        {
            Category cat = (Category)object;

            // Only categories without a parent start a tree; every deeper category is reached
            // through the recursion.
            if (cat.getParentCategory() == null)
            {
                parentCategories.add(cat);
            }
        }

        Collections.sort(parentCategories, new Comparator<Object>() {
            @Override
            public int compare(Object s1, Object s2) {
                Integer comparatorField1 = ((Category) s1).getDisplayOrder();
                Integer comparatorField2 = ((Category) s2).getDisplayOrder();

                // A missing display order makes the pair compare equal. Collections.sort is
                // stable, so such pairs keep their earlier relative order.
                if (comparatorField1 == null || comparatorField2 == null) {
                    return 0;
                }

                return comparatorField1.compareTo( comparatorField2 );
            }
        });

        List<TransactionsGroup> groupsArray = new ArrayList<>();

        for (Object object : parentCategories) {
            Category cat = (Category)object;

            TransactionsGroup group = groupTransactions(transactionsArray,cat,categoriesWithParents1);

            groupsArray.add(group);
        }

        return groupsArray;
    }

    /**
     * Builds the group for one category and recurses into its subcategories. categoriesWithParents
     * limits which branches are visited.
     */
    private  TransactionsGroup groupTransactions(List<Transaction> transactionsArray,
                                                  Category category,
                                                  List<Object> categoriesWithParents)
    {

        List<Object> groupTransactions = new ArrayList<>();
        for (Transaction tr : transactionsArray)
        {
            // A transaction is listed only where the category matches directly; a transaction in a
            // child category does not add to the parent's own list.
            if (Category.arrayContainsObject(tr.categoriesArray(),category) != -1)  {
                groupTransactions.add(tr);
            }
        }

        List<TransactionsGroup> subGroupsArray = new ArrayList<>();

        if (category.subcategriesSortedByDisplayOrder() != null)
        {
            for (Category subCat : category.subcategriesSortedByDisplayOrder())
            {
                // Subcategories outside the requested-plus-ancestors set are skipped, which prunes
                // unrelated branches.
                if (categoriesWithParents.contains(subCat))
                {
                    TransactionsGroup subGroup = groupTransactions(transactionsArray,subCat, categoriesWithParents);
                    subGroupsArray.add(subGroup);
                }
            }
        }
        TransactionsGroup group =  TransactionsGroup.groupWithName( category.fullName(), groupTransactions);
        group.setGroupObject(category);
        group.setSubGroupesArray(subGroupsArray);

        return group;
    }
}
