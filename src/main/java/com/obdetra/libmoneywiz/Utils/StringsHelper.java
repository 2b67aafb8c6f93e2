/*
 * Holds static text helpers for the UI and data layers. They read a file into bytes and build
 * short display titles for selections of budgets, accounts, payees and categories, collapsing a
 * full selection to an "all" label and a long one to a truncated list with a remaining count. They
 * also build repeat-interval labels from numeric unit codes, split strings while keeping a
 * trailing empty field, and join lists with a glue string. Display text comes from the app's
 * string resources through the shared context.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringsHelper {
	
	public static byte[] readFileAsByte(String fileNameWithPath) throws IOException {
	    return readFileAsByte(new File(fileNameWithPath));
	}
	
	public static byte[] readFileAsByte(File file) throws IOException {
	    byte[] data;
	    // The file is closed in the finally block, whether reading succeeds or throws.
	    RandomAccessFile f = new RandomAccessFile(file, "r");
	    try {
	        long longlength = f.length();
	        // Arrays are indexed by int, so a length that does not survive the cast (2 GB or more)
	        // is rejected instead of being truncated.
	        int length = (int) longlength;
	        if (length != longlength)
	            throw new IOException("File size >= 2 GB");
	        data = new byte[length];
	        f.readFully(data);
	    } finally {
	        f.close();
	    }
	    
	    return data;
	}
	
	/**
	 * Build String Name Budgets
	 * @param budgetsArray
	 * @return
	 */
	public static String buttonExTitleFromBudgetsArray(List<Budget> budgetsArray) {
		
		List<String> names = new ArrayList<String>();
		for (Budget b : budgetsArray) {
			names.add(b.getName());
		}
		
		// Passing the user's total budget count lets a selection of every budget collapse to the
		// "all" label.
		return smartFormatedObjectsList(names, ObdeTraManager.sharedManager().getUser().getBudgetsCount());
	}
	
	/**
	 * Build String Name Accounts
	 * @param accountsArray
	 * @return
	 */
	public static String buttonExTitleFromAccountsArray(List<Account> accountsArray) {
		
		List<String> names = new ArrayList<String>();
		for (Account b : accountsArray) {
			names.add(b.getName());
		}
		
		return smartFormatedObjectsList(names, ObdeTraManager.sharedManager().getUser().getAccounts().size());
	}
	
	/**
	 * Build String Name Payee
	 * @param budgetsArray
	 * @return
	 */
	public static String buttonExTitleFromPayeesArray(List<Payee> budgetsArray) {
		
		List<String> names = new ArrayList<String>();
		for (Payee b : budgetsArray) {
			names.add(b.getName());
		}
		
		return smartFormatedObjectsList(names, ObdeTraManager.sharedManager().getUser().getPayees().size());
	}
		
	/**
	 * Build String Name Categories
	 * @param categoriesArray
	 * @return
	 */
	public static String buttonExTitleFromCategoriesArray(List<Category> categoriesArray) {
		
		List<String> names = new ArrayList<String>();
		for (Category b : categoriesArray) {
			names.add(b.getName());
		}
		
		// Compares against the number of categories of type 1 to decide whether the selection
		// covers everything.
		return smartFormatedObjectsList(names, ObdeTraManager.sharedManager().getAllCategoriesWithType(1).size());
	}
	
	/**
	 * Build Transaction Description From Categories
	 * @param categoriesArray
	 * @return
	 */
	public static String transactionDescriptionFromCategories(List<Category> categoriesArray) {
		
		String s = null;
		if (categoriesArray.size()<=0) { 
			s = null;
		} else if (categoriesArray.size() == 1) {
			s = categoriesArray.get(0).getName();
		} else {	
			
			boolean sameFirstParent = true;
			// Every category is compared with the last element's parent. A null parent matches
			// only another null parent, and an all-null result still yields the "multiple" label.
			Category parentCategory = categoriesArray.get(categoriesArray.size()-1).getParentCategory();
			for (Category cat : categoriesArray) {
				Category catParent = cat.getParentCategory();
				if (catParent == null ? parentCategory != null : !catParent.equals(parentCategory)) {
					sameFirstParent = false; break;
				}
			}
			
			// Example: children "Fuel" and "Parking" under "Car" give "Car"; if one of them sits
			// under "Home", the result is the localized "multiple" label.
			s = (sameFirstParent&&parentCategory!=null) ? parentCategory.getName() : AppDelegate.getContext().getResources().getString(R.string.LBL_MULTIPLE_THINGS);
		}
		
		return s;
	}
	
	/**
	 * Smart Adjust String
	 * @param objectsArray
	 * @return
	 */
	public static String smartFormatedObjectsList(List<String> objectsArray, int allObjectsCount) {
		
		String resultStr = "";
		
		// The order of checks matters. A single name is shown even when it is the only object
		// there is, and an empty list equal to a total of zero yields "all" rather than "none".
		if (objectsArray.size() == 1) {
		    resultStr = objectsArray.get(0);
		} else if (objectsArray.size() == allObjectsCount) {
		    resultStr = AppDelegate.getContext().getResources().getString(R.string.LBL_ALL);
		} else if (objectsArray.size() == 0) {
		    resultStr = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		} else {
		    resultStr = generateObjectsStringList(objectsArray);
		    // Example: "Groceries, Restaurants, Transport" is 33 characters, over 24. The
		    // 12-character pass keeps only "Groceries", because there is no room left to cut
		    // "Restaurants", and the "more" label is filled with "Groceries" and 2.
		    if (resultStr.length() > 24) {
		    	
		    	List<String> res = generateObjectsStringList(objectsArray, 12, true, false);
				resultStr = res.get(0);

		    	// Index 1 of the pair holds the visible-name count as a decimal string, so it is
		    	// parsed back here.
		    	int visibleNamesCount = Integer.valueOf(res.get(1));

		    	if (visibleNamesCount<objectsArray.size()) {
		    		resultStr = String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), resultStr, objectsArray.size()-visibleNamesCount);
		    	}
		    	
		    }
		}
		
		return resultStr;
	}

    public static String generateObjectsStringList(List<String> objectsArray) {
		
		String resultStr = "";
		
		for (String object : objectsArray) {
			resultStr = resultStr.concat(object + ", ");
		}
		
		// Removes the ", " added after the final name; an empty list returns "".
		if (resultStr.length() > 2) {
		    resultStr = resultStr.substring(0, resultStr.length() - 2);
		}
			
		return resultStr;
	}
	
	/**
	 * Returns a two-element list: the built text, then the number of names shown in it. The
	 * 2-character reserve is counted even before the first name, so a first name over 10
	 * characters with a limit of 12 gets cut. For example, "Entertainment" becomes its first 9
	 * characters plus "...". Names of 3 characters or fewer are never cut; if they do not fit, the
	 * loop stops.
	 */
	public static List<String> generateObjectsStringList(List<String> objectsArray, int maxCharsCount, boolean firstObjectCutAllow, boolean lastObjectCutAllow) {
		
		String resultStr = "";
		
		int namesCount = 0;
		boolean isFirstWord = true;
		String name = null;
		for(int i = 0; i < objectsArray.size(); i++)
		{
			name = objectsArray.get(i);
			if((resultStr.length() + 2) <= maxCharsCount) {
				if((resultStr.length() + 2 + name.length() > maxCharsCount) && (name.length() > 3)) { // 3 - minimal simbols in names
					
					if (!firstObjectCutAllow && isFirstWord) break;
					// namesCount equals the current index whenever all earlier names were added,
					// so this identifies the final list element.
					if (!lastObjectCutAllow && namesCount == objectsArray.size() - 1 && !isFirstWord) break;
					
					// Leaves room for the ", " separator (except on the first word) and the three
					// dots. A result of zero or less adds nothing and ends the loop.
					int toIndex = maxCharsCount - resultStr.length() - (isFirstWord ? 0 : 2) - 3; // 3 - need for "..."
					if(toIndex > 0) {
						String nameSplited = name.substring(0, toIndex);
						if(isFirstWord) {
							resultStr = resultStr.concat(nameSplited + "...");	
						}
						else {
							resultStr = resultStr.concat(", " + nameSplited + "...");
						}
						namesCount++;
					}
					break;																					
				}
				else if(resultStr.length() + 2 + name.length() > maxCharsCount) {
				    break;
				}
				
				if(isFirstWord) {
				    resultStr = resultStr.concat(name);
				}
				else {
				    resultStr = resultStr.concat(", " + name);
				}
				isFirstWord = false;
				namesCount++;
			} else {
			    break;
			}						
		}
		
		int outVisibleObjectsCount = namesCount;
		
		ArrayList<String> resDict = new ArrayList<String>(2);
		resDict.add(resultStr);
		resDict.add(String.valueOf(outVisibleObjectsCount));
		
		return resDict;
	}


	/**
	 * Labels
	 * @param repeatUnit
	 * @param repeatUnitsCount
	 * @return
	 */
	public static String labelRepeatEvery(int repeatUnit, int repeatUnitsCount)	{

		String unitNameStr = labelRepeat(repeatUnit, repeatUnitsCount);

		String everyStr;

		// Unit codes follow the inline comments: 5 is day, 2 is month and 1 is year. Any other
		// code returns the error label alone, without a count.
		switch (repeatUnit) {
		    case 5: // day
			everyStr = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_DAY);
		        break;
		    case 2: // month
				everyStr = repeatUnitsCount == 1 ? AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_MONTH) : AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_MONTHS);

		        break;
		    case 1: // year
				everyStr = repeatUnitsCount == 1 ? AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_YEAR) : AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_YEARS);
		        break;
		    default:
		        return AppDelegate.getContext().getResources().getString(R.string.LBL_CALC_ERROR);
		}

		// Example: unit 2 with count 3 gives the plural "every" text, then "3", then the
		// lowercased months label; a count of 1 omits the number.
		return (repeatUnitsCount==1) ? everyStr+" "+unitNameStr : everyStr+" "+repeatUnitsCount+" "+unitNameStr;
	}


	public static String labelRepeat(int repeatUnit, int repeatUnitsCount) {
			    
		    String result = "";
		    switch (repeatUnit) {

		    case 5: // day
		    	// Singular labels are used as stored, while plural labels are lowercased to sit
		    	// mid-sentence after the count.
		    	result = (repeatUnitsCount==1) ? AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_DAY) : AppDelegate.getContext().getResources().getString(R.string.LBL_DAYS).toLowerCase();
		        break;
		    case 2: // month
		    	result = (repeatUnitsCount==1) ? AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_MONTH) : AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHS).toLowerCase();
		        break;
		    case 1: // year
		    	result = (repeatUnitsCount==1) ? AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_YEAR) : AppDelegate.getContext().getResources().getString(R.string.LBL_YEARS).toLowerCase();
		        break;
		    default:
		    	result = AppDelegate.getContext().getResources().getString(R.string.LBL_CALC_ERROR);
		        break;
		    }

		    return result;
	}
	
	/**
	 * Build String Name Categories
	 * @param categoriesArray
	 * @return
	 */
	public static String buttonExTitleFromChildCategoriesArray(List<Category> categoriesArray, int categoriesType) {
		List<Category> allChildCategories = ObdeTraManager.sharedManager().getAllCategoriesWithType(categoriesType, true, false);
		// A selection equal in size to all child categories of the given type collapses to the
		// "all" label. Otherwise the title is built with the type-1 category total as the
		// reference count.
		return (allChildCategories.size() == categoriesArray.size()) ? AppDelegate.getContext().getResources().getString(R.string.LBL_ALL) : buttonExTitleFromCategoriesArray(categoriesArray);
	}
	
	/**
	 * Build String Name Categories
	 * @param categoriesArray
	 * @return
	 */
	public static String buttonAllExTitleFromChildCategoriesArray(List<Category> categoriesArray, int maxLength) {
		
		String resultStr = "";
		
		if (categoriesArray.size() == 1) {
		    resultStr = categoriesArray.get(0).getName();
		} else if (categoriesArray.size() == 0) {
		    resultStr = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		} else {
			
			List<String> names = new ArrayList<String>();
			for (Category b : categoriesArray) {
				names.add(b.getName());
			}
			
		    resultStr = generateObjectsStringList(names);
		    if (resultStr.length() > maxLength) {
		    	// Truncates to maxLength-4 characters plus "...", so the result is one shorter
		    	// than maxLength. For example, 20 gives 16 characters and the dots. maxLength must
		    	// be at least 4, or substring throws.
		    	resultStr = resultStr.substring(0, maxLength-4) + "...";
		    }
		}
		
		return resultStr;
	}
	
	
	public static String transactionCellCategoriesString(List<Category> categoriesArray) {
		
        String categoriesStr = "";
        
        int accountStrings = 0;
        // Null categories or names are skipped and not counted as shown, so they add to the "more"
        // count.
        for (Category categories : categoriesArray) {
        	
            if (categories == null || categories.fullName() == null) continue;           
            categoriesStr = categoriesStr + " " + categories.fullName();
            accountStrings++;
            
            // The check runs after appending, so the name that crosses 12 characters is still
            // included. For example, "Food", "Travel", "Rent" produces " Food Travel Rent" (17
            // characters) and then stops.
            if (categoriesStr.length()>12) break;
        }                
        if (categoriesStr.length() > 0) {
        	
            categoriesStr = categoriesStr.substring(0, categoriesStr.length());
            
            // Any categories not shown switch the text to the categories title plus the "more"
            // label, filled with the shown names and the count left over.
            if ((categoriesArray.size() - accountStrings) != 0) {
                categoriesStr = AppDelegate.getContext().getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES) + ": " + String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), categoriesStr, (categoriesArray.size()-accountStrings));
            } else if ((accountStrings < categoriesArray.size()) && categoriesArray.size() == 1) {
                categoriesStr = AppDelegate.getContext().getResources().getString(R.string.LBL_INCOME_LBL5) + ": " + categoriesStr;
            }
        } else {
            categoriesStr = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
        }
        
        return categoriesStr.trim();		
	}
	
	public static String transactionCellCategoriesDTOString(List<CategoryDTO> categoriesArray) {
		
        String categoriesStr = "";
        
        int accountStrings = 0;
        // Same layout as transactionCellCategoriesString, but entries are not checked for null.
        for (CategoryDTO categories : categoriesArray) {
        	   
            categoriesStr = categoriesStr + " " + categories.getFullName();
            accountStrings++;
            
            if (categoriesStr.length()>12) break;
        }                
        if (categoriesStr.length() > 0) {
        	
            categoriesStr = categoriesStr.substring(0, categoriesStr.length());
            
            if ((categoriesArray.size() - accountStrings) != 0) {
                categoriesStr = AppDelegate.getContext().getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES) + ": " + String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), categoriesStr, (categoriesArray.size()-accountStrings));
            } else if ((accountStrings < categoriesArray.size()) && categoriesArray.size() == 1) {
                categoriesStr = AppDelegate.getContext().getResources().getString(R.string.LBL_INCOME_LBL5) + ": " + categoriesStr;
            }
        } else {
            categoriesStr = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
        }
        
        return categoriesStr.trim();		
	}
	
	public static String transactionCellCategoriesFullString(List<Category> categoriesArray) {
		
        String categoriesStr = "";
        
        // Lists every full name with no length limit; the leading space added before each name is
        // removed by the final trim.
        for (Category categories : categoriesArray) {                                           
            categoriesStr = categoriesStr + " " + categories.fullName();
        }                
        if (categoriesStr.length() > 0) {        	
            categoriesStr = categoriesStr.substring(0, categoriesStr.length());
        } else {
            categoriesStr = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
        }
        
        return categoriesStr.trim();		
	}

	
	/**
	 * Splits by the literal separator ("\\^" stands for a caret) and keeps a trailing
	 * empty piece when the string ends with the separator.
	 */
	public static String[] customSplitFromString(String item, String separator) {
		
			if(item == null) {
				return null;
			}
		
			String separatorPattern = separator;
			
			// "\\^" is already an escaped regex for a caret and is used as is; any other separator
			// is quoted so its characters match literally.
			if (!separator.equals("\\^")) {
				separatorPattern = Pattern.quote(separator);
			}
		
			// String.split drops trailing empty strings, so an item ending with the separator
			// would lose its final empty field without the step below.
			String[] result = item.split(separatorPattern);
			if(result.length > 0) {
				separator = separator.equals("\\^") ? "^" : separator;
				
				boolean lastCharIsSeparator = false; 
				
				if (item.length()>0) {
					// Compares only the last single character, so only a one-character separator
					// (after the caret is unescaped) can trigger the extra empty field.
					lastCharIsSeparator = item.substring(item.length()-1).equals(separator);
				}
				
				if(lastCharIsSeparator)
				{			    
				    List<String> res = new ArrayList<String>();
				    for (int i = 0; i < result.length; i++) {
				        res.add(result[i]);
				    }
				    res.add("");
				    String[] stockArr = new String[res.size()];
				    result = res.toArray(stockArr);				
				}		
			}
	
			return result;
		}
		
		
		/**
		 * Reuses a pattern the caller compiled once instead of building one from the separator on
		 * each call. The separator text is used only for the trailing check and must be the
		 * literal character the pattern matches.
		 */
		public static String[] FASTcustomSplitFromString(String item, String separator, Pattern pattern) {
			if(item == null) {
				return null;
			}
	
			String[] result = pattern.split(item);
			if(result.length > 0) {
				
				boolean lastCharIsSeparator = false;
				
				if (item.length()>0) {
					lastCharIsSeparator = item.substring(item.length()-1).equals(separator);
				}
				
				if(lastCharIsSeparator)
				{			    
				    List<String> res = new ArrayList<String>();
				    for (int i = 0; i < result.length; i++) {
				        res.add(result[i]);
				    }
				    res.add("");
				    String[] stockArr = new String[res.size()];
				    result = res.toArray(stockArr);				
				}		
			}
	
			return result;
		}
	
	
    public static String implode(List<String> strArray, String glue)
    {
            String ret="";

           for (int i=0;i<strArray.size();i++)
           {
        	   // Blank or whitespace-only items are skipped. The glue follows each kept item
        	   // except the one at the final index, so ["a","","b"] with "," gives "a,b".
        	   if (!strArray.get(i).trim().equals("")) {
        		   ret = ret +(i==strArray.size()-1? strArray.get(i): strArray.get(i)+glue);
        	   }
              
           }
           return ret;
    }
    
    public static String implodeListDoubles(List<Double> strArray, String glue)
    {
    	String ret="";
        
        for (int i=0;i<strArray.size();i++)
        {
           
        	// Null entries are skipped. Values are appended through string concatenation, so 1.0
        	// becomes "1.0".
        	if(strArray.get(i) != null)
        	{
        		ret = ret + (i==strArray.size()-1? strArray.get(i): strArray.get(i)+glue);
        	}  
        }
              
           return ret;
    }
    
    public static String implodeListLongs(List<Long> strArray, String glue)
    {
    	String ret="";

        for (int i=0;i<strArray.size();i++)
        {
           
        	if(strArray.get(i) != null)
        	{
        		ret = ret + (i==strArray.size()-1? strArray.get(i): strArray.get(i)+glue);
        	}  
        }
              
           return ret;
    }
		
		
	/**
	 * Returns the trimmed text that follows the first occurrence of the given regex,
	 * or null when there is none.
	 */
	public static String characterSetWithCharactersInString(String string, String characters) {
		
		if(string == null){
			return null;
		}
	    
		String ret = null;
	
		// characters is a regular expression. Only pieces[1] is returned, so any text after a
		// second match is dropped. For example, "Total: 5 USD" split on ": " gives "5 USD". With
		// no match there is one piece and the result is null.
		String[] pieces = string.trim().split(characters);
	    
		
		if(pieces.length > 0)
		{    
		    // Both branches pick pieces[1]: a match at the very start leaves an empty first piece,
		    // and any text before the match is ignored the same way.
		    if(pieces[0].equals("") && pieces.length > 1)
		    {
		        ret = pieces[1];
		    }  
		    else if(!pieces[0].equals("") && pieces.length > 1) // text before the match is skipped
		    {
		    	ret = pieces[1];
		    }  
		}	
		
		if (ret != null) ret = ret.trim();
		
		return ret;
	}
	
	public static int countOccurencesOfString(String string,String searchedString) {
		
	    String strDestroy = string;
	    int numberOfMatches = 0;
	    // Counts non-overlapping occurrences from the left. Each search resumes after the last
	    // counted match. An empty searched string counts as no match.
	    int fromIndex = 0;
	    while (searchedString.length() > 0 && (fromIndex = strDestroy.indexOf(searchedString, fromIndex)) != -1)
	    {
	    	// Skipping past the whole match prevents overlaps, so "aaaa" searched for "aa" counts
	    	// 2, not 3.
	    	fromIndex += searchedString.length();
	    	numberOfMatches++;
	    }
	
	    return numberOfMatches;
	}
}
