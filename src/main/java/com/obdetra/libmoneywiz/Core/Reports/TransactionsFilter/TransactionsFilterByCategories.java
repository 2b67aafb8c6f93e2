package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects transactions through the category assignments of categories whose GID is listed in
 * filterObjectsArray. The list holds IDs, not Category objects.
 */
public class TransactionsFilterByCategories extends TransactionsFilter
{
    /**
     * Creates filterBase by getting info from deserialized data
     * @param json string with filterBase
     * @return filterBase object
     */
    public static TransactionsFilter deserializeObject(String json)
    {
        // Base-typed wrapper. Call deserializeObject_2 when the concrete type is needed.
        return deserializeObject_2(json);
    }

    /**
     * Creates filterBase object
     * @return filterBase object
     */
    public static TransactionsFilter transactionFilter()
    {
        return transactionFilter_2();
    }

    /**
     * Creates filterBase for user
     * @param user user
     * @param filterObjects filterObjects
     * @return filterBase for user
     */
    public static TransactionsFilter transactionFilterForUser(User user, List filterObjects)
    {
        return transactionFilterForUser_2(user, filterObjects);
    }

    /**
     * Creates filterBase object
     * @return filterBase object
     */
    public static TransactionsFilterByCategories transactionFilter_2()
    {
        // No user is set here. Call setUser before filtering, because both filter methods
        // dereference this.user.
        return transactionFilterForUser_2(null, null);
    }

    /**
     * Creates filterBase by deserializing filterBase from string
     * @param myObjectJson string with filter
     * @return filterBase
     */
    public static TransactionsFilterByCategories deserializeObject_2(String myObjectJson)
    {
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        // Gson returns null for null or empty input. The user and the ID list come only from the
        // JSON; this method sets neither.
        TransactionsFilterByCategories obj = gson.fromJson(myObjectJson, TransactionsFilterByCategories.class);
        return obj;
    }

    /**
     * Creates filterBase for user
     * @param user user
     * @param filterObjects ids of categories
     * @return filter
     */
    public static TransactionsFilterByCategories transactionFilterForUser_2(User user, List<?> filterObjects)
    {
        TransactionsFilterByCategories filetr = new TransactionsFilterByCategories();

        filetr.setUser(user);

        // Elements are copied into a fresh list, so later changes to the caller's list do not
        // reach the filter. A null list leaves it empty, which matches no category.
        filetr.filterObjectsArray = new ArrayList<>();

        if(filterObjects != null)
        {
            for (Object obj : filterObjects)
            {
                filetr.filterObjectsArray.add(obj);
            }

            return filetr;
        }

        return filetr;
    }

    /**
     * Filters transactions baased on category filter
     * @return filtered transaction
     */
    @Override
    public List<Transaction> filterTransactions()
    {
        List<Category> categories = new ArrayList<>();

        for(Category cat : this.user.getCategories())
        {
            // contains uses equals, so each entry must be the same type that getGID returns. An
            // equal value of another type never matches.
            if(this.filterObjectsArray.contains(cat.getGID()))
            {
                categories.add(cat);
            }
        }

        List<Transaction> transactions = new ArrayList<>();

        for(Category cat : categories)
        {
            for(CategoryAssigment catAss : cat.categoryAssigments())
            {
                // Assignments without a transaction ID are skipped.
                if(catAss.getTransactionId() != null)
                {
                    transactions.add(catAss.getTransaction());
                }
            }
        }

        return transactions;
    }

    /**
     * Filters transactions based on category filter and base transactions array
     * @param transactionArray base array
     * @return filtered transactions array
     */
    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionArray)
    {
        List<Category> categories = new ArrayList<>();

        for(Category cat : this.user.getCategories())
        {
            if(this.filterObjectsArray.contains(cat.getGID()))
            {
                categories.add(cat);
            }
        }

        List<Transaction> transactions = new ArrayList<>();

        for(Category cat : categories)
        {
            // Results follow the user's category order, then assignment order, not the order of
            // transactionArray.
            for(CategoryAssigment catAss : cat.categoryAssigments())
            {
                if(catAss.getTransactionId() != null)
                {
                    // Keeps only transactions present in the base array. The second check stops a
                    // transaction assigned to several selected categories from being added twice.
                    if((Transaction.arrayContainsObject(transactionArray, catAss.getTransaction()) != -1) && (Transaction.arrayContainsObject(transactions, catAss.getTransaction()) == -1))
                    {
                        transactions.add(catAss.getTransaction());
                    }
                }
            }
        }

        return transactions;
    }
}
