/*
 * Keeps the app's chosen interface language in the private "LibraryPreferences" file and turns it
 * into locales, display names and indexes for a language picker. Two keys hold the state: an
 * auto-detect flag ("YES", "NO", or absent, read as "NA") and a stored language code. The picker
 * works through two parallel lists, where one index gives both a code and its native name, and
 * index 0 means auto-detection. setLanguageInPreferences writes a choice and the getCurrent
 * methods read it back. Auto-detection reads the device locale by reflection and maps it onto the
 * supported codes, and LSTRLANG fetches one string resource in any given language.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageSwitcherManager {
	
	/**
	 * Lazily created instance returned to every sharedManager caller; the constructor reads
	 * resources and preferences through AppDelegate's context, so that context must exist before
	 * the first call.
	 */
	private static LanguageSwitcherManager lsm = null;  
	
	public static LanguageSwitcherManager sharedManager()  
	{  
	    if ( lsm == null )  
	    	lsm = new LanguageSwitcherManager();
	    
	    return lsm;
	} 

	final private String kAppleLanguages = "AppleLanguages";
	final private String kLanguageIsAutoDetected = "languageIsAutoDetected";
	/**
	 * Regional English codes that localEnglishCode may store and that auto-detection folds back
	 * into plain "en".
	 */
	final public List<String> supportedEnglishDialects = Arrays.asList("en-GB", "en-AU", "en-CA", "en-US");  
	/**
	 * Display names parallel to codesArray: entry i names the language of code i. Entry 0 is
	 * rewritten with the current auto-detected label by getCurrentLanguagesTitles.
	 */
	ArrayList<String> languagesArray = new ArrayList <String>();
	/**
	 * Supported codes. The null at index 0 stands for auto-detection, so the getters treat an
	 * indexOf result below 1 as no explicit choice.
	 */
	ArrayList<String> codesArray = new ArrayList <String>();
	
	/**
	 * Returns the string resource named fieldLstrId as it reads in the given language, or "" when
	 * lookup fails. It builds a separate Resources object for that locale instead of switching the
	 * app, e.g. "pt-PT" gives Locale("pt","PT") and "de" gives Locale("de").
	 */
	public static String LSTRLANG(String fieldLstrId, String language)
	{
		  Locale newLocale;
		  
		  // A hyphen at position 0 is not treated as a separator, so such a code takes the
		  // language-only branch.
		  if(language.indexOf("-") > 0)
		  {
			  String [] localeSplit = StringsHelper.customSplitFromString(language, "-");
			  newLocale = new Locale(localeSplit[0], localeSplit[1]);
		  }
		  else
		  {
			  newLocale = new Locale(language);
		  }
		  
		  Configuration conf = AppDelegate.getContext().getResources().getConfiguration();
	      // conf comes from the app's own resources, which is why its locale is put back to the
	      // default locale after the lookup.
	      conf.locale = newLocale;
	      DisplayMetrics metrics = new DisplayMetrics();
	      ((WindowManager) AppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	      Resources r = new Resources(AppDelegate.getContext().getAssets(), metrics, conf);
	      String returnString = "";
	      
		  try 
		  {
			  // look up the string resource id by its field name
			  Class res = R.string.class;
			  // Reflection turns the resource name into its int id. An unknown name throws
			  // NoSuchFieldException, which the catch logs, so the empty result is returned.
			  int fieldIdInt = res.getField(fieldLstrId).getInt(null);
			  returnString = r.getString(fieldIdInt);
		  } 
		  catch (Exception e) {
			  Log.e("LSTRLANG", "Failure to get string id.", e);
		  } 
		  
	      conf.locale = Locale.getDefault();
	      DisplayMetrics metrics2 = new DisplayMetrics();
	      ((WindowManager) AppDelegate.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics2);
	      Resources r2 = new Resources(AppDelegate.getContext().getAssets(), metrics2, conf);
	      
	      return returnString; 	  
	}
	
	
	/**
	 * Fills the two parallel lists in the same order. On first run (flag absent, read as "NA") it
	 * turns auto-detection on and clears any stored code. A new language must be added at the same
	 * position in both lists.
	 */
	public LanguageSwitcherManager()
	{
		codesArray.add(null);
		codesArray.add("ar");
		codesArray.add("bg");
		codesArray.add("ca-ES");
		codesArray.add("cs");
		codesArray.add("de");
		codesArray.add("en");
		codesArray.add("es");
		codesArray.add("zh-TW");
		codesArray.add("fr");
		codesArray.add("ko");
		codesArray.add("in");
		codesArray.add("it");
		codesArray.add("zh-CN");
		codesArray.add("nl");
		codesArray.add("ja");
		codesArray.add("pl");
		codesArray.add("pt");
		codesArray.add("pt-PT");
		codesArray.add("ro");
		codesArray.add("ru");
		codesArray.add("sv");
		codesArray.add("tr");
		codesArray.add("uk");
		
		// Placeholder for the auto-detected entry, built from the app's current resources;
		// getCurrentLanguagesTitles replaces it with a label in the detected language.
		languagesArray.add(AppDelegate.getContext().getResources().getString(R.string.LBL_AUTO_DETECTED) + " (English)");
		languagesArray.add("العربية"); //1
		languagesArray.add("Български"); //2
		languagesArray.add("Català"); //3
		languagesArray.add("Čeština"); //4
		languagesArray.add("Deutsch"); //5
		languagesArray.add("English"); //6
		languagesArray.add("Español"); //7
		languagesArray.add("繁體中文"); //8
		languagesArray.add("Français"); //9
		languagesArray.add("한국어"); //10
		languagesArray.add("Bahasa Indonesia"); //11
		languagesArray.add("Italiano"); //12
		languagesArray.add("简体中文"); //13
		languagesArray.add("Nederlands"); //14
		languagesArray.add("日本語"); //15
		languagesArray.add("Polski"); //16
		languagesArray.add("Português (Brazil)"); //17
		languagesArray.add("Português (Portugal)"); //18
		languagesArray.add("Română"); //19
		languagesArray.add("Русский"); //20
		languagesArray.add("Svenska"); //21
		languagesArray.add("Türkçe"); //22
		languagesArray.add("Українська"); //23
		
		SharedPreferences applicationDefaults = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = applicationDefaults.edit();
		
		String currentIsLanguageAutodetected = applicationDefaults.getString(kLanguageIsAutoDetected, "NA");
		if(ObdeTraManager.safeEquals(currentIsLanguageAutodetected, "NA"))
		{
			// first run: switch to auto detection
			prefsEditor.putString(kLanguageIsAutoDetected, "YES");
			//remove appleLanguages use default en
			prefsEditor.remove(kAppleLanguages);
			prefsEditor.commit(); 
		}
	}
	
	/**
	 * Picks the English variant to store when the user chooses English. A stored regional code
	 * such as "en-AU" is kept. Anything else becomes "en", which then takes the device country as
	 * a suffix when that country is CA, AU, GB or US. Example: stored "fr" on a device in GB gives
	 * "en-GB"; stored "fr" in FR stays "en".
	 */
	public String localEnglishCode()
	{
		String localRegion = java.util.Locale.getDefault().getCountry();
		//current language
		String localLanguage = "en";
		SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		
		String theLanguage = preferences.getString(kAppleLanguages,"en");
		
		// When the device has no country, the stored code is ignored and the result is plain "en".
		if (localRegion.equals(""))
		{
			theLanguage = "en"; 
		}
		if (supportedEnglishDialects.contains(theLanguage) || theLanguage.equals("en"))
		{
			localLanguage = theLanguage;
		}
		
		if(ObdeTraManager.safeEquals(localLanguage,"en"))
		{
			if(ObdeTraManager.safeEquals(localRegion, "CA"))
			{
				localLanguage = "en-CA";
			}
			else if(ObdeTraManager.safeEquals(localRegion, "AU"))
			{
				localLanguage = "en-AU";
			}
			else if(ObdeTraManager.safeEquals(localRegion, "GB"))
			{
				localLanguage = "en-GB";
			}
			else if(ObdeTraManager.safeEquals(localRegion, "US"))
			{
				localLanguage = "en-US";
			}
		}
		
		return localLanguage;
	}
	
	/**
	 * True for codes of the form "en-XX"; plain "en" has length 2 and returns false. code must not
	 * be null, since length() is called on it.
	 */
	public boolean isEnglishDialectCode(String code)
	{
		if ((code.length() > 2) && (ObdeTraManager.safeEquals(code.substring(0, 3), "en-")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Stores a language choice and, for an explicit code, applies it at once to the default Locale
	 * and the app resources' configuration. Both null and "" turn auto-detection on and remove the
	 * stored code. With null, refresh then skips the apply step; with "", the method returns at
	 * once. An explicit "en" is stored as the dialect from localEnglishCode, e.g. "en-CA" on a
	 * Canadian device.
	 */
	public void setLanguageInPreferencesByCode(String code)
	{
		SharedPreferences applicationDefaults = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = applicationDefaults.edit();
		
		boolean refresh = false;
		if(code == null)
		{
			refresh = true;
		}
		if(code == null)
		{
			// switch to auto detection
			prefsEditor.putString(kLanguageIsAutoDetected, "YES");
			//remove appleLanguages - use default en
			prefsEditor.remove(kAppleLanguages);
            prefsEditor.commit(); 			
			code = autoDetectedLanguageCode();
            
			
		}
		else if(code.equals(""))
		{
			// switch to auto detection
			prefsEditor.putString(kLanguageIsAutoDetected, "YES");
			//remove appleLanguages - use default en
			prefsEditor.remove(kAppleLanguages);
            prefsEditor.commit(); 	
            return;
		}
		else
		{
			prefsEditor.putString(kLanguageIsAutoDetected, "NO");
			if(code.equals("en"))
			{
				code = localEnglishCode();
			}
			prefsEditor.putString(kAppleLanguages, code);
			prefsEditor.commit(); 	
			
		}
		
		if(!refresh)
		{
			// apply the chosen locale to the app resources
			Locale locale;
			  
			// A hyphenated code becomes language plus country, e.g. "zh-TW" gives
			// Locale("zh","TW"); any other code becomes a language-only locale.
			if(code.indexOf("-") != -1)
			{
				String [] splitter = StringsHelper.customSplitFromString(code, "-");
				locale = new Locale(splitter[0], splitter[1]);
			}
			else
			{
				locale = new Locale(code);
			}
			
			// Changing the default Locale as well keeps code that reads Locale.getDefault() on the
			// chosen language, including LSTRLANG's reset.
			Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        AppDelegate.getContext().getResources().updateConfiguration(config,AppDelegate.getContext().getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Maps a picker index to its code. Index 0 or a negative index selects auto-detection, and an
	 * index past the end of codesArray throws from ArrayList.get.
	 */
	public void setLanguageInPreferences(int languageIndex)
	{
		String code = null;
		if(languageIndex > 0)
		{
			code = codesArray.get(languageIndex);
		}
		
		setLanguageInPreferencesByCode(code);
	}
	
	/**
	 * Display name for the given code, without reading preferences. null, a code not in codesArray
	 * (such as "en-GB") and index 0 all give the auto-detected label. Example: "pt-PT" sits at
	 * index 18 and returns "Português (Portugal)".
	 */
	public String getCurrentLanguageForceCode(String languages)
	{
		String currentLanguage;
        if(languages == null)
        {
            currentLanguage = autoDetectedLanguage();            
        }
        else
        {
        	int countryIndex = codesArray.indexOf(languages);
            if(countryIndex < 1)
            {
                currentLanguage = autoDetectedLanguage();
            }
            else
            {
                currentLanguage = languagesArray.get(countryIndex);
            }
        }
        
        return currentLanguage;
	}
	
	public String getCurrentLanguageCode()
	{
		String languages  = applicationPreferredLanguages();
		return languages;
	}
	
	/**
	 * Applies the lookup of getCurrentLanguageForceCode to the stored choice. Because
	 * applicationPreferredLanguages folds dialects to "en", a stored "en-GB" shows as "English".
	 */
	public String getCurrentLanguage()
	{
		String languages  = applicationPreferredLanguages();
		 String currentLanguage;
        if(languages == null)
        {
            currentLanguage = autoDetectedLanguage();            
        }
        else
        {
        	int countryIndex = codesArray.indexOf(languages);
            if(countryIndex < 1){
                currentLanguage = autoDetectedLanguage();
            } else {
                currentLanguage = languagesArray.get(countryIndex);
            }
        }
        
        return currentLanguage;
	}
	
	/**
	 * Picker position of the stored choice: 0 for auto-detection or for a code missing from
	 * codesArray.
	 */
	public int getCurrentLanguageIndex()
	{
		String languages  = applicationPreferredLanguages();
        int currentLanguageIndex;
        if(languages == null)
        {
            currentLanguageIndex = 0;
        }
        else
        {
            currentLanguageIndex = codesArray.indexOf(languages);
            if(currentLanguageIndex == -1)
            {
                currentLanguageIndex = 0;
            }
        }
        
        return currentLanguageIndex;
	}
	
	/**
	 * Returns null while the flag is "YES"; otherwise it returns the stored code with any "en-XX"
	 * folded to "en". An absent flag ("NA") does not count as auto here, so the stored code comes
	 * back, or "en" when nothing is stored.
	 */
	public String applicationPreferredLanguages()
	{
		SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		String value = null;
		
		value = preferences.getString(kAppleLanguages,"en");
		
		String currentIsLanguageAutodetected = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE).getString(kLanguageIsAutoDetected, "NA");
		if(ObdeTraManager.safeEquals(currentIsLanguageAutodetected, "YES"))
		{
			value = null;
		}
		else
		{
			//check if english dialect
			if(isEnglishDialectCode(value))
			{
				value = "en";
			}
		}
		return value;
	}
	
	/**
	 * Refreshes entry 0 with the auto-detected label on each call. It returns the manager's own
	 * list, not a copy, so changes a caller makes alter later lookups.
	 */
	public List<String> getCurrentLanguagesTitles()
	{
		languagesArray.set(0, autoDetectedLanguage());
		return languagesArray;
	}
	
	public List<String> getCurrentCodesTitles()
	{
		return codesArray;
	}
	
	/**
	 * Picker values 0 through size-1, one per display name, matching the indexes
	 * setLanguageInPreferences accepts.
	 */
	public List<Integer> getCurrentLanguagesValues()
	{
		ArrayList<Integer> returnValues = new ArrayList <Integer>(languagesArray.size());
		
		for(int i=0; i < languagesArray.size(); i++)
		{
			returnValues.add(i);
		}
		
		return returnValues;
	}
	
	/**
	 * Works like autoDetectedLanguageCode, except that a detected "en" goes through
	 * localEnglishCode to get a regional form such as "en-US".
	 */
	public String autoDetectedLanguageDialectedCode()
	{
		String code = autoDetectedLanguageCode();
        if(ObdeTraManager.safeEquals(code, "en") || isEnglishDialectCode(code))
        {
            code = localEnglishCode();
        }
        
        return code;
	}
	
	/**
	 * Reads the device's system configuration by reflection, so a locale applied by
	 * setLanguageInPreferencesByCode does not hide the device language. The result is always "en"
	 * or an element of codesArray. If reflection fails, the stored code (default "en") is matched
	 * instead.
	 */
	public String autoDetectedLanguageCode()
	{
		String dv = "en";
		SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		
		String languageToFind = preferences.getString(kAppleLanguages,"en");
		
		
		try {
			// read the device configuration, independent of the app's own locale
			Class ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
			Method getDefault = ActivityManagerNative.getMethod("getDefault");
			getDefault.setAccessible(true);
			Object amn = getDefault.invoke(ActivityManagerNative);
			Method getConfiguration = ActivityManagerNative.getMethod("getConfiguration");
			getConfiguration.setAccessible(true);
			Configuration config = (Configuration) getConfiguration.invoke(amn);
			languageToFind = config.locale.getLanguage();
			
	        // toString yields forms such as "zh_TW", which the next step turns into "zh-TW" to
	        // match codesArray.
	        if(languageToFind.equals("ca") || languageToFind.equals("zh") || languageToFind.equals("pt")){// keep the region for Catalan, Chinese and Portuguese
	        	languageToFind = config.locale.toString();
	        
	        }
	        
	        languageToFind = languageToFind.replace("_", "-");
	        
	        // Every Portuguese locale except Portugal falls back to plain "pt", e.g. "pt-BR"
	        // becomes "pt".
	        if (languageToFind.startsWith("pt") && !languageToFind.equals("pt-PT"))
	        {
	            languageToFind = "pt";
	        }
	        
		} catch (Exception ex) {
			Log.e("error", "Error getting device language");
		}
		
		// Any supported English region maps to "en", and a language not in codesArray, such as
		// "fi", keeps the default "en".
		if (supportedEnglishDialects.contains(languageToFind))
	    {
	        dv = "en";
	    } else {
	    	int idx = codesArray.indexOf(languageToFind);
	    	if(idx != -1)
	    	{
	    		dv = codesArray.get(idx);
	    	}
	    }
		
		return dv;
	}
	
	/**
	 * Label for the picker's first entry: the auto-detected caption in the detected language
	 * followed by that language's native name, e.g. " (Deutsch)" on a German device. It calls
	 * autoDetectedLanguageCode twice, so the reflection runs twice per call.
	 */
	public String autoDetectedLanguage()
	{
		int detectedLanguageIndex = codesArray.indexOf(autoDetectedLanguageCode());
		String autoDetectedLanguage = null;
		if (detectedLanguageIndex != -1)
		{
			autoDetectedLanguage = LSTRLANG("LBL_AUTO_DETECTED", autoDetectedLanguageCode()) + " (" + languagesArray.get(detectedLanguageIndex) + ")";
		}
		else
		{
			autoDetectedLanguage = languagesArray.get(0);
		}
		
		return autoDetectedLanguage;
	}
	
	/**
	 * An absent flag counts as on, matching the first-run default of "YES" that the constructor
	 * writes.
	 */
	public boolean isAutodetectON()
	{
		SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		String currentSTR = preferences.getString(kLanguageIsAutoDetected, "NA");
		
		return ((ObdeTraManager.safeEquals(currentSTR, "NA")) || (ObdeTraManager.safeEquals(currentSTR, "YES")));
	}
}
