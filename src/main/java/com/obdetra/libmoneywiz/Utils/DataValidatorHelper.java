/*
 * Checks user-entered names for accounts, categories and budgets against the existing ones held by
 * ObdeTraManager, and flashes views whose input failed a check. Each check trims and compares
 * differently: account names match case-insensitively after trimming, category names match
 * case-insensitively among non-deleted siblings of the same type, and budget names must match
 * exactly. The validators call methods on the name directly, so a null name throws.
 */
package com.obdetra.libmoneywiz.Utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataValidatorHelper {

    /**
     * Lowercases with the default locale and trims both sides, so " cash " matches an account
     * named "Cash".
     */
    public static boolean isDuplicateAccountName(final String _name)
    {
        String name = _name.trim();
        
        List<Account> accountsArray =  ObdeTraManager.sharedManager().getUser().getAccounts();
        
        boolean nameExists = false;
        
        String nameToFind = name.toLowerCase(Locale.getDefault()).trim();
        
        for (Account account : accountsArray)
        {
        	String accountNameToFind = account.getName().toLowerCase(Locale.getDefault()).trim();
        	
            if (ObdeTraManager.safeEquals(accountNameToFind,nameToFind))
            {
                nameExists = true;
                break;
            }
        }
        
        return nameExists;
    }
    
    /**
     * Accepts a name that is non-empty after trimming and not already used by an account, so "   "
     * fails.
     */
    public static boolean validateAccountName(final String _name)
    {
        String name = _name.trim();
        
        boolean isOK = name.length() > 0;
        
        //Check for duplicate account name
        if (isOK && DataValidatorHelper.isDuplicateAccountName(name))
        {
            isOK = false;            
        }
        
        return isOK;
    }
    
    public static boolean validateAccountEditName(final String _name, final Account account)
    {
        String name = _name.trim();
        
        boolean isOK = name.length() > 0;
        
        //Check for duplicate account edit
        if (isOK && !name.equalsIgnoreCase(account.getName()))
        {
            if (DataValidatorHelper.isDuplicateAccountName(name))
            {
                isOK = false;            
            }
        }
        
        return isOK;
    }
    
    /**
     * Compares lowercased forms, so case does not decide a match. The length check runs before
     * trimming, so a name made only of spaces passes it and is then compared as an empty name.
     */
    public static boolean validateCategoryNameCaseSensitive(final String _name, final Category inCategory, final int transactionCategoryType)
    {
        boolean isOK = _name.length() > 0;

        if (isOK)
        {
            String name = _name.toLowerCase(Locale.getDefault()).trim();
            
            List<Category> neighbourCategories;
            
            // Siblings are the parent's children, or the top-level categories when there is no
            // parent.
            if (inCategory != null)
            {
                neighbourCategories = inCategory.getChildCategories();
            }
            else
            {
                neighbourCategories = ObdeTraManager.sharedManager().getTopCategories();
            }
            
            for (Category category: neighbourCategories)
            {
                // Only non-deleted siblings of the same type block a name, so two categories of
                // different types may share a name.
                if (transactionCategoryType == category.getType().intValue())
                {
                    if (ObdeTraManager.safeEquals(name, category.getName().toLowerCase(Locale.getDefault())) && category.getDeleted() == false)
                    {
                        isOK = false;
                        break;
                    }
                }
            }
        }
        
        return isOK;
    }

    /**
     * Same rule as above, but it trims before both the emptiness check and the comparison, and it
     * matches with equalsIgnoreCase.
     */
    public static boolean validateCategoryName(final String _name, final Category inCategory, final int transactionCategoryType)
    {
        boolean isOK = _name.trim().length() > 0;

        if (isOK)
        {                      
            String name = _name.trim();
            
            List<Category> neighbourCategories;
            
            if (inCategory != null)
            {
                neighbourCategories = inCategory.getChildCategories();
            }
            else
            {
                neighbourCategories = ObdeTraManager.sharedManager().getTopCategories();
            }
            
            for (Category category: neighbourCategories) 
            {
                if (transactionCategoryType == category.getType().intValue())
                {
                    if (name.equalsIgnoreCase(category.getName()) && category.getDeleted() == false)
                    {
                        isOK = false;
                        break;
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * Budget names must be non-blank and differ exactly from every existing budget name, so "Food"
     * and "food" may exist side by side.
     */
    public static boolean validateBudgetName(final String _name)
    {
        boolean isOK = _name.trim().length() > 0;

        if (isOK)
        {
            List<Budget> budgetsArray = ObdeTraManager.sharedManager().getUser().getBudgets();
            String name = _name.trim();
            
            for (Budget budget: budgetsArray)
            {
                if (ObdeTraManager.safeEquals(budget.getName(),name))
                {
                    isOK = false;
                    break;
                }
            }
        }
        
        return isOK;            
    }

    /**
     * No trimming is done, so a string of spaces counts as not empty.
     */
    public static boolean isNotEmpty(final String _str)
    {
        return _str.length() > 0;
    }

    public static boolean isNumber(final String _str)
    {
        return NumberFormatHelper.isCurrencyNumber(_str);
    }

    public static void highlightInvalidDataViewArray(List<View> viewsArray)
    {
        for (View view2 : viewsArray)
        {
        	highlightInvalidDataView(view2);
        }
    }

    /**
     * Flashes the view by fading alpha from 0.1 to 1.0 in 150 ms passes; a repeat count of 5 with
     * REVERSE gives six alternating passes, about 900 ms in all.
     */
    public static void highlightInvalidDataView(View view)
    {
    	Animation animation2 = new AlphaAnimation(0.1f, 1.0f);
        animation2.setDuration(150);
        animation2.setRepeatCount(5);
        animation2.setRepeatMode(Animation.REVERSE);
			
        view.startAnimation(animation2);
    }
}
