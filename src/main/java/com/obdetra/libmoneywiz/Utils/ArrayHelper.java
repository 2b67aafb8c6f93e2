/*
 * Static list helpers for the library's model objects: equality-based set operations on lists, and
 * in-place sorts of typed lists driven by an attribute name string. Each set operation builds a
 * new ArrayList and leaves its inputs untouched, relying on equals through contains and removeAll.
 * Each sort method hands Collections.sort an anonymous Comparator that picks the field to compare
 * by matching attrName through ObdeTraManager.safeEquals, and the ascending flag swaps the
 * operands. The sorts reorder the caller's list itself and return that same reference, so the
 * argument must be mutable. The NSOrdered constants and predicates give names to the negative,
 * zero and positive results of a comparison.
 */
package com.obdetra.libmoneywiz.Utils;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ReportTransaction;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ArrayHelper {

	/**
	 * These three values follow the usual compareTo sign convention: negative means the first
	 * operand goes first, zero means a tie, positive means it goes second.
	 */
	public static final int NSOrderedAscending = -1;
	public static final int NSOrderedSame = 0;
	public static final int NSOrderedDescending = 1;
	
	/**
	 * Tests for an exact 0, which any compareTo result can match.
	 */
	public static boolean NSOrderedSame(int val) {
		return val == NSOrderedSame;
	}
	
	/**
	 * Tests the sign, not equality with NSOrderedDescending, so results from compareTo such as 5
	 * or 32 also count as descending.
	 */
	public static boolean NSOrderedDescending(int val) {
		return val > NSOrderedSame;
	}
	
	/**
	 * Also a sign test: any negative result, not only -1, counts as ascending.
	 */
	public static boolean NSOrderedAscending(int val) {
		return val < NSOrderedSame;
	}
	
	
	/**
	 * Argument order matters: the result is array minus arrayToSubtract. The method copies array
	 * and drops every element equal to any element of arrayToSubtract, including all repeats. For
	 * example, array [a, b, a, c] with arrayToSubtract [a] gives [b, c]. Order and the remaining
	 * duplicates of array are kept, and neither input is changed.
	 */
	public static List<Object> subtractArray(List<Object> arrayToSubtract, List<Object> array) {
		ArrayList<Object> result = new ArrayList<Object>(array);
		result.removeAll(arrayToSubtract);
		
		return result;
	}
	
	/**
	 * Works like subtractArray on a copy of the Image list. removeAll drops each Image for which
	 * arrayToSubtract.contains returns true, so equals between the list element types decides what
	 * is removed.
	 */
	public static List<Image> subtractImage1Array(List<Bitmap> arrayToSubtract, List<Image> array) {
		ArrayList<Image> result = new ArrayList<Image>(array);
		result.removeAll(arrayToSubtract);
		
		return result;
	}
	
	/**
	 * The same copy-then-removeAll approach as subtractImage1Array with the two list types
	 * swapped: it returns the Bitmap list without any element that arrayToSubtract reports through
	 * contains.
	 */
	public static List<Bitmap> subtractImage2Array(List<Image> arrayToSubtract, List<Bitmap> array) {
		ArrayList<Bitmap> result = new ArrayList<Bitmap>(array);
		result.removeAll(arrayToSubtract);
		
		return result;
	}
	
	/**
	 * Union that keeps every element of array1 in order, including its own duplicates, then
	 * appends the elements of array2 that are not yet present. For example, [a, b, a] or [b, c, c]
	 * gives [a, b, a, c].
	 */
	public static List<Object> orArray(List<Object> array1, List<Object> array2) {
		List<Object> result = new ArrayList<Object>(array1);
		
		for (Object obj : array2)
		{
			// The check runs against the growing result, not against array1. This is why a
			// repeated element of array2 is added only once.
			if (!result.contains(obj)) 
				result.add(obj);
		}
		
		return result;
	}
	
	/**
	 * Intersection in array1's order. Duplicates in array1 are kept when array2 contains the
	 * element, so [a, a, b] and [a] gives [a, a]. Each contains call scans array2, so the cost
	 * grows with the product of the two sizes.
	 */
	public static List<Object> andArray(List<Object> array1, List<Object> array2) {
		List<Object> result = new ArrayList<Object>();
		
		for (Object obj : array1)
		{
			if (array2.contains(obj)) 
				result.add(obj);
		}
		
		return result;
	}
	
	/**
	 * Symmetric difference built from two subtractions: the elements of array1 that are absent
	 * from array2, followed by the elements of array2 that are absent from array1. For example,
	 * [1, 2, 3] and [2, 4] gives [1, 3, 4].
	 */
	public static List<Object> xorArray(List<Object> array1, List<Object> array2) {
		List<Object> array1Objects = subtractArray(array2, array1);
		List<Object> array2Objects = subtractArray(array1, array2);
		// The capacity is sized to the two parts so the two addAll calls do not need to regrow the
		// list.
		List<Object> result = new ArrayList<Object>(array1Objects.size() + array2Objects.size());
		
		result.addAll(array1Objects);
		result.addAll(array2Objects);
		
		return result;
	}
	
	/**
	 * Returns the old elements that no longer appear in newArray, in old order and with duplicates
	 * kept. For example, old [a, b, c] and new [b, d] gives [a]. The result matches
	 * subtractArray(newArray, oldArray).
	 */
	public static List<Object> objectsRemovedFromArray(List<Object> oldArray, List<Object> newArray) {
		List<Object> result = new ArrayList<Object>();
		
		for (Object obj : oldArray)
		{
			if (!newArray.contains(obj)) result.add(obj);
		}
		
		return result;
	}
	
	/**
	 * The mirror of objectsRemovedFromArray: it returns the elements of newArray that oldArray
	 * lacks, in new order. For example, old [a, b, c] and new [b, d] gives [d].
	 */
	public static List<Object> objectsAddedToArray(List<Object> oldArray, List<Object> newArray) {
		List<Object> result = new ArrayList<Object>();
		
		for (Object obj : newArray)
		{
			if (!oldArray.contains(obj)) result.add(obj);
		}
		
		return result;
	}
	

		/**
		 * Sorts by one of the public String fields code, country, desc or sign. Any other
		 * attrName, null included, falls back to code, so this comparator never returns a constant
		 * 0 the way the other sorts do for unknown names.
		 */
		public static List<Currency> sortCurrencyArray(List<Currency> arrayForSort, final String attrName, final boolean ascending)
		{
			// No copy is made: Collections.sort reorders the caller's list, and the return value
			// is that same list.
			List<Currency> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Currency>() {
				@Override
		        public int compare(Currency s1, Currency s2) {
					// code is the default field. The branches below overwrite it only when
					// attrName names another field.
					String comparatorField1 = s1.code;
                    String comparatorField2 = s2.code; 
                    
                    if (ObdeTraManager.safeEquals(attrName, "country"))
                    {
                        comparatorField1 = s1.country;
                        comparatorField2 = s2.country;
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "desc"))
                    {
                        comparatorField1 = s1.desc;
                        comparatorField2 = s2.desc;
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "sign"))
                    {
                        comparatorField1 = s1.sign;
                        comparatorField2 = s2.sign;
                    }
					
					// Descending order swaps the operands rather than negating the result. Both
					// give the reverse order, and swapping avoids the edge case where negating
					// Integer.MIN_VALUE does not flip the sign.
					return ascending ? comparatorField1.compareTo(comparatorField2) : comparatorField2.compareTo(comparatorField1);
		        }
		    });
			return sortedArray;
		}
	
	
		/**
		 * Compares Integer values from getOrder, getCommandId or getObjectType. Like the currency
		 * sort, an unrecognised attrName falls back to the order value.
		 */
		public static List<SyncCommand> sortSyncCommands(List<SyncCommand> arrayForSort, final String attrName, final boolean ascending)
		{
			List<SyncCommand> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<SyncCommand>() {
				@Override
		        public int compare(SyncCommand s1, SyncCommand s2) {
					// These defaults already hold the order values, so the explicit "order" branch
					// below yields the same fields as the fallback.
					Integer comparatorField1 = s1.getOrder();
                    Integer comparatorField2 = s2.getOrder(); 
                    
                    if (ObdeTraManager.safeEquals(attrName, "order"))
                    {
                        comparatorField1 = s1.getOrder();
                        comparatorField2 = s2.getOrder();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "commandId"))
                    {
                        comparatorField1 = s1.getCommandId();
                        comparatorField2 = s2.getCommandId();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "objectType"))
                    {
                        comparatorField1 = s1.getObjectType();
                        comparatorField2 = s2.getObjectType();
                    }
					
					// Integer.compareTo compares numerically. For example, orders 2 and 10 give 2
					// first ascending and 10 first descending.
					return ascending ? comparatorField1.compareTo(comparatorField2) : comparatorField2.compareTo(comparatorField1);
		        }
		    });
			return sortedArray;
		}	

		/**
		 * The attribute names are grouped by value type: String, then Integer, then Long, then
		 * Double. Each group is tried in turn, and the first group whose name matches returns, so
		 * the name sets of the groups must stay disjoint. The key "ballance" is matched as
		 * spelled. A name from no group leaves resultInt at 0, and since Collections.sort is
		 * stable the input order is kept.
		 */
		public static List<Account> sortAccountArray(List<Account> arrayForSort, final String attrName, final boolean ascending)
		{
			List<Account> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Account>() {
				@Override
		        public int compare(Account s1, Account s2) {
					// fieldFound stays true once a group matches. This is why each later group
					// only runs after every earlier group has failed to return.
					boolean fieldFound = false;
					int resultInt = 0;
					String comparatorFieldString1 = "";
                    String comparatorFieldString2 = ""; 
                    
                    if (ObdeTraManager.safeEquals(attrName, "currencyName"))
                    {
                    	fieldFound = true;
                        comparatorFieldString1 = s1.getCurrencyName();
                        comparatorFieldString2 = s2.getCurrencyName();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "accountType"))
                    {
                    	fieldFound = true;
                        comparatorFieldString1 = s1.getAccountType();
                        comparatorFieldString2 = s2.getAccountType();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "info"))
                    {
                    	fieldFound = true;
                        comparatorFieldString1 = s1.getInfo();
                        comparatorFieldString2 = s2.getInfo();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "name"))
                    {
                    	fieldFound = true;
                        comparatorFieldString1 = s1.getName();
                        comparatorFieldString2 = s2.getName();
                    }
                    // String comparison is lexicographic and case-sensitive, so for "name", "Zeta"
                    // sorts before "alpha" in ascending order.
                    if (fieldFound)
                    	return ascending ? comparatorFieldString1.compareTo(comparatorFieldString2) : comparatorFieldString2.compareTo(comparatorFieldString1);
                    
                    
                    // Reached only when attrName matched none of the String names. The zero
                    // defaults are never compared, because this group returns only when one of its
                    // names matches.
                    Integer comparatorFieldInt1 = 0;
                    Integer comparatorFieldInt2 = 0; 
					if (ObdeTraManager.safeEquals(attrName, "balanceDisplayMode"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getBalanceDisplayMode();
						comparatorFieldInt2 = s2.getBalanceDisplayMode();
					}
					else if (ObdeTraManager.safeEquals(attrName, "displayOrder"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getDisplayOrder();
						comparatorFieldInt2 = s2.getDisplayOrder();
					}
					else if (ObdeTraManager.safeEquals(attrName, "infoDisplayMode"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getInfoDisplayMode();
						comparatorFieldInt2 = s2.getInfoDisplayMode();
					}
					else if (ObdeTraManager.safeEquals(attrName, "creditPaymentDayNumber"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getCreditPaymentDayNumber();
						comparatorFieldInt2 = s2.getCreditPaymentDayNumber();
					}
					else if (ObdeTraManager.safeEquals(attrName, "startChequeNumber"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getStartChequeNumber();
						comparatorFieldInt2 = s2.getStartChequeNumber();
					}
					
                    // Returns the Integer comparison here. For example, displayOrder 3 against 1
                    // gives a positive result, so the 1 account goes first in ascending order.
                    if (fieldFound)
                    	return ascending ? comparatorFieldInt1.compareTo(comparatorFieldInt2) : comparatorFieldInt2.compareTo(comparatorFieldInt1);
                    
                    // userId is the only Long-valued key.
                    Long comparatorFieldLong1 = 0L;
                    Long comparatorFieldLong2 = 0L; 
                    if (ObdeTraManager.safeEquals(attrName, "userId"))
                    {
                    	fieldFound = true;
                        comparatorFieldLong1 = s1.getUserId();
                        comparatorFieldLong2 = s2.getUserId();
                    }					
					
                    if (fieldFound)
                    	return ascending ? comparatorFieldLong1.compareTo(comparatorFieldLong2) : comparatorFieldLong2.compareTo(comparatorFieldLong1);
                    
                    // The last group holds the Double amounts. Double.compareTo orders by numeric
                    // value, and it also gives a defined order for NaN and for -0.0 against 0.0.
                    Double comparatorFieldDouble1 = 0.0;
                    Double comparatorFieldDouble2 = 0.0; 
                    if (ObdeTraManager.safeEquals(attrName, "ballance"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getBallance();
                        comparatorFieldDouble2 = s2.getBallance();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "fee"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getFee();
                        comparatorFieldDouble2 = s2.getFee();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "interest"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getInterest();
                        comparatorFieldDouble2 = s2.getInterest();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "interestPeriod"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getInterestPeriod();
                        comparatorFieldDouble2 = s2.getInterestPeriod();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "lastUsedDepositFee"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getLastUsedDepositFee();
                        comparatorFieldDouble2 = s2.getLastUsedDepositFee();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "lastUsedTransferFee"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getLastUsedTransferFee();
                        comparatorFieldDouble2 = s2.getLastUsedTransferFee();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "lastUsedWithdrawFee"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getLastUsedWithdrawFee();
                        comparatorFieldDouble2 = s2.getLastUsedWithdrawFee();
                    }
                    else if (ObdeTraManager.safeEquals(attrName, "creditLimit"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getCreditLimit();
                        comparatorFieldDouble2 = s2.getCreditLimit();
                    }
                    // Only this last group writes resultInt. Every earlier match has already
                    // returned, so a miss here returns 0 for an unknown name.
                    if (fieldFound)
                    	resultInt =  ascending ? comparatorFieldDouble1.compareTo(comparatorFieldDouble2) : comparatorFieldDouble2.compareTo(comparatorFieldDouble1);

		            return resultInt;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Takes no attribute name. It applies a fixed two-level order: first the hidden flag, then
		 * displayOrder ascending within each hidden group.
		 */
		public static List<Account> sortAccountArrayByOrderAndHidden(List<Account> arrayForSort)
		{
			List<Account> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Account>() {
				@Override
		        public int compare(Account a1, Account a2) {
					Boolean comparatorField1 = a1.getHidden();
					Boolean comparatorField2 = a2.getHidden(); 
					// Boolean.compareTo puts false before true, so visible accounts come before
					// hidden ones. Only when both flags are equal does displayOrder decide; for
					// example, (visible, 5) precedes (hidden, 1).
					return comparatorField1.compareTo(comparatorField2)==0? a1.getDisplayOrder().compareTo(a2.getDisplayOrder()) : comparatorField1.compareTo(comparatorField2);
				}
			});
			return sortedArray;
		}	
	
		/**
		 * Uses the same grouped String, Integer, Double and Date lookup as the account sort, with
		 * each group returning on its first match. An unmatched name gives 0, so the stable sort
		 * keeps the input order.
		 */
		public static List<Budget> sortBudgetArray(List<Budget> arrayForSort, final String attrName, final boolean ascending)
		{
			List<Budget> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Budget>() {
				@Override
		        public int compare(Budget s1, Budget s2) {		
					boolean fieldFound = false;
					int resultInt = 0;
					String comparatorFieldString1 = "";
                    String comparatorFieldString2 = "";
					if (ObdeTraManager.safeEquals(attrName, "currencyName"))
					{
						fieldFound = true;
						comparatorFieldString1 = s1.getCurrencyName();
						comparatorFieldString2 = s2.getCurrencyName();
					}
					else if (ObdeTraManager.safeEquals(attrName, "name"))
					{
						fieldFound = true;
						comparatorFieldString1 = s1.getName();
						comparatorFieldString2 = s2.getName();
					}
					
                    if (fieldFound)
                    	return ascending ? comparatorFieldString1.compareTo(comparatorFieldString2) : comparatorFieldString2.compareTo(comparatorFieldString1);
                    
                    Integer comparatorFieldInt1 = 0;
                    Integer comparatorFieldInt2 = 0;
					if (ObdeTraManager.safeEquals(attrName, "displayOrder"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getDisplayOrder();
						comparatorFieldInt2 = s2.getDisplayOrder();
					}
					else if (ObdeTraManager.safeEquals(attrName, "duration"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getDuration();
						comparatorFieldInt2 = s2.getDuration();
					}
					else if (ObdeTraManager.safeEquals(attrName, "durationUnits"))
					{
						fieldFound = true;
						comparatorFieldInt1 = s1.getDurationUnits();
						comparatorFieldInt2 = s2.getDurationUnits();
					}
					
                    if (fieldFound)
                    	return ascending ? comparatorFieldInt1.compareTo(comparatorFieldInt2) : comparatorFieldInt2.compareTo(comparatorFieldInt1);
                    
                    Double comparatorFieldDouble1 = 0.0;
                    Double comparatorFieldDouble2 = 0.0;
					if (ObdeTraManager.safeEquals(attrName, "balance"))
					{
						fieldFound = true;
						comparatorFieldDouble1 = s1.getBalance();
						comparatorFieldDouble2 = s2.getBalance();
					}
					else if (ObdeTraManager.safeEquals(attrName, "openingBalance"))
					{
						fieldFound = true;
						comparatorFieldDouble1 = s1.getOpeningBalance();
						comparatorFieldDouble2 = s2.getOpeningBalance();
					}
					
                    if (fieldFound)
                    	return ascending ? comparatorFieldDouble1.compareTo(comparatorFieldDouble2) : comparatorFieldDouble2.compareTo(comparatorFieldDouble1);
                    
                    // Any matching date key overwrites these placeholder dates, and with no match
                    // they are never compared, because resultInt is only set when fieldFound is
                    // true.
                    Date comparatorFieldDate1 = new Date();
                    Date comparatorFieldDate2 = new Date();
					if (ObdeTraManager.safeEquals(attrName, "dateGID"))
					{
						fieldFound = true;
						comparatorFieldDate1 = s1.getDateGID();
						comparatorFieldDate2 = s2.getDateGID();
					}
					else if (ObdeTraManager.safeEquals(attrName, "endDate"))
					{
						fieldFound = true;
						comparatorFieldDate1 = s1.getEndDate();
						comparatorFieldDate2 = s2.getEndDate();
					}
					else if (ObdeTraManager.safeEquals(attrName, "lastPeriodCheckDate"))
					{
						fieldFound = true;
						comparatorFieldDate1 = s1.getLastPeriodCheckDate();
						comparatorFieldDate2 = s2.getLastPeriodCheckDate();
					}
					else if (ObdeTraManager.safeEquals(attrName, "startDate"))
					{
						fieldFound = true;
						comparatorFieldDate1 = s1.getStartDate();
						comparatorFieldDate2 = s2.getStartDate();
					}					
					
                    // Date.compareTo orders by millisecond timestamp, so an earlier startDate
                    // sorts first when ascending.
                    if (fieldFound)
                    	resultInt =  ascending ? comparatorFieldDate1.compareTo(comparatorFieldDate2) : comparatorFieldDate2.compareTo(comparatorFieldDate1);

		            return resultInt;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Supports the keys "id" and "transactionId", both compared as Long values. Any other key
		 * returns 0 and keeps the input order.
		 */
		public static List<CategoryAssigment> sortCategoryAssigmentArray(List<CategoryAssigment> arrayForSort, final String attrName, final boolean ascending)
		{
			List<CategoryAssigment> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<CategoryAssigment>() {
				@Override
                public int compare(CategoryAssigment s1, CategoryAssigment s2) {
					boolean fieldFound = false;
					Long iComparatorFiel1 = 0L;
					Long iComparatorFiel2 = 0L;
					
					if (ObdeTraManager.safeEquals(attrName, "id"))
					{
						fieldFound = true;
						iComparatorFiel1 = s1.getId();
						iComparatorFiel2 = s2.getId();
					}
					else if (ObdeTraManager.safeEquals(attrName, "transactionId"))
					{
						fieldFound = true;
						iComparatorFiel1 = s1.getTransactionId();
						iComparatorFiel2 = s2.getTransactionId();
						// A missing transaction id is replaced by -1 so that compareTo never runs
						// on null. Ascending, an assignment with no transaction therefore sorts
						// before any with id 0 or above; for example, null, 7 and 3 become -1, 3,
						// 7.
						if (iComparatorFiel1 == null) iComparatorFiel1 = -1L;
						if (iComparatorFiel2 == null) iComparatorFiel2 = -1L;
					}
					
					// Both branches below run the same Long comparison. The second check on
					// attrName selects the same expression the first branch would.
					if (fieldFound)
					{
						if (ObdeTraManager.safeEquals(attrName, "id"))
							return ascending ? iComparatorFiel1.compareTo(iComparatorFiel2) : iComparatorFiel2.compareTo(iComparatorFiel1);
						else if (ObdeTraManager.safeEquals(attrName, "transactionId"))
							return ascending ? iComparatorFiel1.compareTo(iComparatorFiel2) : iComparatorFiel2.compareTo(iComparatorFiel1);
					}
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * "name" compares Strings. "displayOrder" and "id" share the Long comparator variables, so
		 * one Long comparison serves both numeric keys.
		 */
		public static List<Category> sortCategoryArray(List<Category> arrayForSort, final String attrName, final boolean ascending)
		{
			List<Category> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Category>() {
				@Override
                public int compare(Category s1, Category s2) {
					boolean fieldFound = false;
					String comparatorField1 = "";
                    String comparatorField2 = "";
                    Long iComparatorFiel1 = 0L;
					Long iComparatorFiel2 = 0L;					
					
					if (ObdeTraManager.safeEquals(attrName, "name"))
					{
						fieldFound = true;
						comparatorField1 = s1.getName();
						comparatorField2 = s2.getName();
					}
					else if (ObdeTraManager.safeEquals(attrName, "displayOrder"))
					{
						fieldFound = true;
						// displayOrder is widened to long here so it can share the Long variables
						// used for "id".
						iComparatorFiel1 = s1.getDisplayOrder().longValue();
						iComparatorFiel2 = s2.getDisplayOrder().longValue();
					}
					else if (ObdeTraManager.safeEquals(attrName, "id"))
					{
						fieldFound = true;
						iComparatorFiel1 = s1.getId();
						iComparatorFiel2 = s2.getId();
					}
					
					if (fieldFound)
					{
						if (ObdeTraManager.safeEquals(attrName, "name"))
							return ascending ? comparatorField1.compareTo(comparatorField2) : comparatorField2.compareTo(comparatorField1);
						else if (ObdeTraManager.safeEquals(attrName, "displayOrder") || ObdeTraManager.safeEquals(attrName, "id"))
							return ascending ? iComparatorFiel1.compareTo(iComparatorFiel2) : iComparatorFiel2.compareTo(iComparatorFiel1);
					}
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Sorts by "dateGID" or by "name". The name comparison ignores case, so "apple" and
		 * "Banana" sort a before B, unlike the case-sensitive name sorts elsewhere in this class.
		 */
		public static List<Payee> sortPayeeArray(List<Payee> arrayForSort, final String attrName, final boolean ascending)
		{
			List<Payee> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<Payee>() {
				@Override
                public int compare(Payee s1, Payee s2) {

					if (ObdeTraManager.safeEquals(attrName, "dateGID"))
						return ascending ? s1.getDateGID().compareTo(s2.getDateGID()) : s2.getDateGID().compareTo(s1.getDateGID());
					else if (ObdeTraManager.safeEquals(attrName, "name"))
						return ascending ? s1.getName().compareToIgnoreCase(s2.getName()) : s2.getName().compareToIgnoreCase(s1.getName());
					
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Same scheme as the payee sort: "creationDate" compares by date, "name" compares ignoring
		 * case, and any other key gives 0.
		 */
		public static List<CustomReport> sortCustomReportArray(List<CustomReport> arrayForSort, final String attrName, final boolean ascending)
		{
			List<CustomReport> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<CustomReport>() {
				@Override
                public int compare(CustomReport s1, CustomReport s2) {

					if (ObdeTraManager.safeEquals(attrName, "creationDate"))
						return ascending ? s1.getCreationDate().compareTo(s2.getCreationDate()) : s2.getCreationDate().compareTo(s1.getCreationDate());
					else if (ObdeTraManager.safeEquals(attrName, "name"))
						return ascending ? s1.getName().compareToIgnoreCase(s2.getName()) : s2.getName().compareToIgnoreCase(s1.getName());
					
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * The String keys are tried first, then the Double amount keys, each returning on a match.
		 * The variables named comparatorFieldDate hold String values here.
		 */
		public static List<ReportTransaction> sortReportTransactionArray(List<ReportTransaction> arrayForSort, final String attrName, final boolean ascending)
		{
			List<ReportTransaction> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<ReportTransaction>() {
				@Override
                public int compare(ReportTransaction s1, ReportTransaction s2) {

					boolean fieldFound = false;
					String comparatorFieldDate1 = "";
                    String comparatorFieldDate2 = "";
					
                    if (ObdeTraManager.safeEquals(attrName, "accountCurrencyName"))
                    {
                    	fieldFound = true;
                        comparatorFieldDate1 = s1.getAccountCurrencyName();
                        comparatorFieldDate2 = s2.getAccountCurrencyName();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "accountName"))
                    {
                    	fieldFound = true;
                        comparatorFieldDate1 = s1.getAccountName();
                        comparatorFieldDate2 = s2.getAccountName();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "desc"))
                    {
                    	fieldFound = true;
                        comparatorFieldDate1 = s1.getDesc();
                        comparatorFieldDate2 = s2.getDesc();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "payeeName"))
                    {
                    	fieldFound = true;
                        comparatorFieldDate1 = s1.getPayeeName();
                        comparatorFieldDate2 = s2.getPayeeName();
                    }    
                    // Case-sensitive String comparison on the chosen text field.
                    if (fieldFound)
                    	return ascending ? comparatorFieldDate1.compareTo(comparatorFieldDate2) : comparatorFieldDate2.compareTo(comparatorFieldDate1);
                    
                    
                    Double comparatorFieldDouble1 = 0.0;
                    Double comparatorFieldDouble2 = 0.0;
                    
                    if (ObdeTraManager.safeEquals(attrName, "amount"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getAmount();
                        comparatorFieldDouble2 = s2.getAmount();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "balanceAfter"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getBalanceAfter();
                        comparatorFieldDouble2 = s2.getBalanceAfter();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "balanceBefore"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getBalanceBefore();
                        comparatorFieldDouble2 = s2.getBalanceBefore();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "budgetCurrencyAmount"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getBudgetCurrencyAmount();
                        comparatorFieldDouble2 = s2.getBudgetCurrencyAmount();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "fee"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getFee();
                        comparatorFieldDouble2 = s2.getFee();
                    }    
                    else if (ObdeTraManager.safeEquals(attrName, "reportCurrencyAmount"))
                    {
                    	fieldFound = true;
                        comparatorFieldDouble1 = s1.getReportCurrencyAmount();
                        comparatorFieldDouble2 = s2.getReportCurrencyAmount();
                    }    
                    if (fieldFound)
                    	return ascending ? comparatorFieldDouble1.compareTo(comparatorFieldDouble2) : comparatorFieldDouble2.compareTo(comparatorFieldDouble1);
                    
		            // Reached only when attrName matched no key in either group, which leaves the
		            // stable sort's input order unchanged.
		            return 0;
				}
			});
			return sortedArray;
		}	
	
		/**
		 * "date" sorts by the item's date and "string" compares the text case-sensitively. Other
		 * keys give 0.
		 */
		public static List<StringHistoryItem> sortStringHistoryItemArray(List<StringHistoryItem> arrayForSort, final String attrName, final boolean ascending)
		{
			List<StringHistoryItem> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<StringHistoryItem>() {
				@Override
                public int compare(StringHistoryItem s1, StringHistoryItem s2) {

					if (ObdeTraManager.safeEquals(attrName, "date"))
						return ascending ? s1.getDate().compareTo(s2.getDate()) : s2.getDate().compareTo(s1.getDate());
					else if (ObdeTraManager.safeEquals(attrName, "string"))
						return ascending ? s1.getString().compareTo(s2.getString()) : s2.getString().compareTo(s1.getString());
					
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Handles the widest set of Transaction keys, each compared through the getter it names. A
		 * trailing null placeholder is removed before sorting and restored afterwards.
		 */
		public static List<Transaction> sortTransactionArray(List<Transaction> arrayForSort, final String attrName, final boolean ascending)
		{
			List<Transaction> sortedArray = arrayForSort;

			boolean foundNullColumn = false;
			// Only the final slot is checked for null. Moving it out keeps it from reaching the
			// comparator, which calls getters on both operands, and also keeps it from being
			// reordered.
			if ((sortedArray != null) && (sortedArray.size() > 0) && (sortedArray.get(sortedArray.size()-1) == null))
			{
				foundNullColumn = true;
				sortedArray.remove(sortedArray.size()-1);
			}

			// The first matching key returns straight away. "currencyExchangeRate" and
			// "exchangeRate" both compare getExchangeRate, so the two keys give the same order.
			Collections.sort(sortedArray, new Comparator<Transaction>() 
			{
				@Override
                public int compare(Transaction s1, Transaction s2) 
				{
					if (ObdeTraManager.safeEquals(attrName, "dateGID"))
						return ascending ? s1.getDateGID().compareTo(s2.getDateGID()) : s2.getDateGID().compareTo(s1.getDateGID());
					else if (ObdeTraManager.safeEquals(attrName, "date"))
						return ascending ? s1.getDate().compareTo(s2.getDate()) : s2.getDate().compareTo(s1.getDate());
					else if (ObdeTraManager.safeEquals(attrName, "desc"))
						return ascending ? s1.getDesc().compareTo(s2.getDesc()) : s2.getDesc().compareTo(s1.getDesc());
					else if (ObdeTraManager.safeEquals(attrName, "transactionType"))
						return ascending ? s1.getTransactionType().compareTo(s2.getTransactionType()) : s2.getTransactionType().compareTo(s1.getTransactionType());
					else if (ObdeTraManager.safeEquals(attrName, "payee.name"))
					{
						// A transaction without a payee compares as the empty string, so ascending
						// it sorts before every named payee.
						Payee p1 = s1.getPayee();
						Payee p2 = s2.getPayee();
						String c1 = "";
						String c2 = "";
						if (p1 != null) c1 = p1.getName();
						if (p2 != null) c2 = p2.getName();
						return ascending ? c1.compareTo(c2) : c2.compareTo(c1);
					}
					else if (ObdeTraManager.safeEquals(attrName, "checkbookNumber"))
						return ascending ? s1.getCheckbookNumber().compareTo(s2.getCheckbookNumber()) : s2.getCheckbookNumber().compareTo(s1.getCheckbookNumber());
					else if (ObdeTraManager.safeEquals(attrName, "flags"))
						return ascending ? s1.getFlags().compareTo(s2.getFlags()) : s2.getFlags().compareTo(s1.getFlags());
					else if (ObdeTraManager.safeEquals(attrName, "status"))
						return ascending ? s1.getStatus().compareTo(s2.getStatus()) : s2.getStatus().compareTo(s1.getStatus());
					else if (ObdeTraManager.safeEquals(attrName, "amount"))
					{
						// Compares absolute values, which ignores sign. Amounts -50 and 30 compare
						// as 50 and 30, so 30 comes first when ascending.
						Double s1Amount = Math.abs(s1.getAmount().doubleValue());
						Double s2Amount = Math.abs(s2.getAmount().doubleValue());
						return ascending ? s1Amount.compareTo(s2Amount) : s2Amount.compareTo(s1Amount);
					}
					else if (ObdeTraManager.safeEquals(attrName, "currencyExchangeRate"))
						return ascending ? s1.getExchangeRate().compareTo(s2.getExchangeRate()) : s2.getExchangeRate().compareTo(s1.getExchangeRate());
					else if (ObdeTraManager.safeEquals(attrName, "objectCreationDate"))
						return ascending ? Long.valueOf(s1.getObjectCreationDate()).compareTo(Long.valueOf(s2.getObjectCreationDate())) : Long.valueOf(s2.getObjectCreationDate()).compareTo(Long.valueOf(s1.getObjectCreationDate()));
					else if (ObdeTraManager.safeEquals(attrName, "fee"))
						return ascending ? s1.getFee().compareTo(s2.getFee()) : s2.getFee().compareTo(s1.getFee());
					else if (ObdeTraManager.safeEquals(attrName, "exchangeRate"))
						return ascending ? s1.getExchangeRate().compareTo(s2.getExchangeRate()) : s2.getExchangeRate().compareTo(s1.getExchangeRate());
					else if (ObdeTraManager.safeEquals(attrName, "reconcileAmount"))
						return ascending ? s1.getReconcileAmount().compareTo(s2.getReconcileAmount()) : s2.getReconcileAmount().compareTo(s1.getReconcileAmount());
					
					return 0;
				}
		    });

			// Puts the removed null back at the end, so the list keeps its size and its trailing
			// null after sorting.
			if (foundNullColumn)
			{
				sortedArray.add(null);
			}

			return sortedArray;
		}
	
		/**
		 * Orders by absolute amount and breaks ties on GID. The direction of the amount comparison
		 * is set by swapping the two values, not by a second comparison expression.
		 */
		public static List<ScheduledTransactionHandler> sortScheduledTransactionHandlerArrayByAbsAmount(List<ScheduledTransactionHandler> arrayForSort, final boolean ascending)
		{
			List<ScheduledTransactionHandler> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<ScheduledTransactionHandler>() {
				@Override
                public int compare(ScheduledTransactionHandler tr1, ScheduledTransactionHandler tr2) {
					double v1 = Math.abs(tr1.getAmount().doubleValue());
					double v2 = Math.abs(tr2.getAmount().doubleValue());
					// Swapping v1 and v2 inverts every amount comparison below. For example,
					// descending with amounts 10 and -20 compares 20 against 10 and returns
					// NSOrderedDescending, so the -20 handler goes first.
					if (!ascending) 
					{ 
						double tmp = v1; 
						v1 = v2; 
						v2 = tmp; 
					}
					
					// Comparing the primitive doubles directly returns the named constants -1 or 1
					// instead of a compareTo result.
					if (v1 < v2)
					{
						return NSOrderedAscending;
					}
					else if (v1 > v2)
					{
						return NSOrderedDescending;
					}
					else
					{
						// equal amounts: order by GID, reversed when ascending
						return ascending ? tr2.getGID().compareTo(tr1.getGID()) : tr1.getGID().compareTo(tr2.getGID());
					}
		        }
		    });
			return sortedArray;
		}
	
		/**
		 * Compares one field per key, including the computed firstWaitingExecuteDate. Account and
		 * payee are compared by name, with a missing one counting as "". Other keys return 0.
		 */
		public static List<ScheduledTransactionHandler> sortScheduledTransactionArray(List<ScheduledTransactionHandler> arrayForSort, final String attrName, final boolean ascending)
		{
			List<ScheduledTransactionHandler> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<ScheduledTransactionHandler>() {
				@Override
                public int compare(ScheduledTransactionHandler s1, ScheduledTransactionHandler s2) {

					if (ObdeTraManager.safeEquals(attrName, "dateGID"))
						return ascending ? s1.getDateGID().compareTo(s2.getDateGID()) : s2.getDateGID().compareTo(s1.getDateGID());
					else if (ObdeTraManager.safeEquals(attrName, "firstWaitingExecuteDate"))
						return ascending ? s1.firstWaitingExecuteDate().compareTo(s2.firstWaitingExecuteDate()) : s2.firstWaitingExecuteDate().compareTo(s1.firstWaitingExecuteDate());
					else if (ObdeTraManager.safeEquals(attrName, "executeDate"))
						return ascending ? s1.getExecuteDate().compareTo(s2.getExecuteDate()) : s2.getExecuteDate().compareTo(s1.getExecuteDate());
					else if (ObdeTraManager.safeEquals(attrName, "creationDate"))
						return ascending ? s1.getCreationDate().compareTo(s2.getCreationDate()) : s2.getCreationDate().compareTo(s1.getCreationDate());
					else if (ObdeTraManager.safeEquals(attrName, "desc"))
						return ascending ? s1.getDesc().compareTo(s2.getDesc()) : s2.getDesc().compareTo(s1.getDesc());
					else if (ObdeTraManager.safeEquals(attrName, "account"))
					{
						// A handler without an account compares as the empty string, so ascending
						// it sorts ahead of named accounts.
						Account p1 = s1.getAccount();
						Account p2 = s2.getAccount();
						String c1 = "";
						String c2 = "";
						if (p1 != null) c1 = p1.getName();
						if (p2 != null) c2 = p2.getName();
						return ascending ? c1.compareTo(c2) : c2.compareTo(c1);
					}
					else if (ObdeTraManager.safeEquals(attrName, "payee.name"))
					{
						Payee p1 = s1.getPayee();
						Payee p2 = s2.getPayee();
						String c1 = "";
						String c2 = "";
						if (p1 != null) c1 = p1.getName();
						if (p2 != null) c2 = p2.getName();
						return ascending ? c1.compareTo(c2) : c2.compareTo(c1);
					}
					else if (ObdeTraManager.safeEquals(attrName, "amount"))
					{
						// The same absolute-value comparison as the "amount" key of the
						// transaction sort, with no GID tie-break. Equal magnitudes give 0, so
						// they keep their input order.
						Double s1Amount = Math.abs(s1.getAmount().doubleValue());
						Double s2Amount = Math.abs(s2.getAmount().doubleValue());
						return ascending ? s1Amount.compareTo(s2Amount) : s2Amount.compareTo(s1Amount);
					}
					
		            return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Two keys, "categoriesExpenses" and "exchangeRate", each compared with the getter's own
		 * compareTo. Any other key returns 0.
		 */
		public static List<TransactionBudgetLink> sortTransactionBudgetLinkArray(List<TransactionBudgetLink> arrayForSort, final String attrName, final boolean ascending)
		{
			List<TransactionBudgetLink> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<TransactionBudgetLink>() {
				@Override
                public int compare(TransactionBudgetLink s1, TransactionBudgetLink s2) {

					if (ObdeTraManager.safeEquals(attrName, "categoriesExpenses"))
						return ascending ? s1.getCategoriesExpenses().compareTo(s2.getCategoriesExpenses()) : s2.getCategoriesExpenses().compareTo(s1.getCategoriesExpenses());
					else if (ObdeTraManager.safeEquals(attrName, "exchangeRate"))
						return ascending ? s1.getExchangeRate().compareTo(s2.getExchangeRate()) : s2.getExchangeRate().compareTo(s1.getExchangeRate());
					
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * Sorts report transaction DTOs by the balance after, the balance before, or the date.
		 * Each uses the getter's compareTo, and other keys return 0.
		 */
		public static List<TransactionDTO> sortTransactionsDTOArray(List<TransactionDTO> arrayForSort, final String attrName, final boolean ascending)
		{
			List<TransactionDTO> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<TransactionDTO>() {
				@Override
                public int compare(TransactionDTO s1, TransactionDTO s2) {

					if (ObdeTraManager.safeEquals(attrName, "accountBalanceAfter"))
						return ascending ? s1.getAccountBalanceAfter().compareTo(s2.getAccountBalanceAfter()) : s2.getAccountBalanceAfter().compareTo(s1.getAccountBalanceAfter());
					else if (ObdeTraManager.safeEquals(attrName, "accountBalanceBefore"))
						return ascending ? s1.getAccountBalanceBefore().compareTo(s2.getAccountBalanceBefore()) : s2.getAccountBalanceBefore().compareTo(s1.getAccountBalanceBefore());
					else if (ObdeTraManager.safeEquals(attrName, "date"))
						return ascending ? s1.getDate().compareTo(s2.getDate()) : s2.getDate().compareTo(s1.getDate());
					
					return 0;
		        }
		    });
			return sortedArray;
		}	
	
		/**
		 * "groupName" compares names case-sensitively. "groupAmount" converts each amount through
		 * doubleValue and compares the boxed Doubles.
		 */
		public static List<TransactionsGroup> sortTransactionsGroup(List<TransactionsGroup> arrayForSort, final String attrName, final boolean ascending)
		{
			List<TransactionsGroup> sortedArray = arrayForSort;
			Collections.sort(sortedArray, new Comparator<TransactionsGroup>() {
				@Override
                public int compare(TransactionsGroup s1, TransactionsGroup s2) {

					if (ObdeTraManager.safeEquals(attrName, "groupName"))
						return ascending ? s1.getGroupName().compareTo(s2.getGroupName()) : s2.getGroupName().compareTo(s1.getGroupName());
					else if (ObdeTraManager.safeEquals(attrName, "groupAmount"))
						return ascending ? Double.valueOf(s1.getGroupAmount().doubleValue()).compareTo(Double.valueOf(s2.getGroupAmount().doubleValue())) : Double.valueOf(s2.getGroupAmount().doubleValue()).compareTo(Double.valueOf(s1.getGroupAmount().doubleValue()));
					
		            return 0;
		        }
		    });
			return sortedArray;
		}
	

	/**
	 * Copies a String array element by element into a new, growable ArrayList in the same order.
	 * Null elements are copied as they are.
	 */
	public static List<String> arrayListFromArray(String[] array)
	{
		List<String> resultArray;
		// A null array gives null rather than an empty list, so callers must check for null. An
		// empty array gives an empty list.
		if (array == null)
		{
			resultArray = null;
		}
		else
		{
			resultArray = new ArrayList<String>();
			for (int i = 0; i < array.length; i++)
			{
				resultArray.add(array[i]);
			}
		}
		return resultArray;
	}
	
}
