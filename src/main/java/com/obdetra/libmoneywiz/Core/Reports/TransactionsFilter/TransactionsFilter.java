/*
 * Base type for report filters that pick transactions by a list of filter objects (GIDs, numbers,
 * dates) tied to a user. Instances come from static factories that copy the given objects into a
 * fresh list. They can be stored as JSON through Gson or as XML: xmlString writes the concrete
 * class's simple name, and filterFromXmlString rebuilds that class by reflection and converts each
 * value back by its class tag. The two filtering methods return null here, and the subclasses
 * override them to do the selection.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TransactionsFilter {
	
	/**
	 * Static, so subclasses hide it rather than override it; calling it through this class builds
	 * a plain TransactionsFilter.
	 */
	public static TransactionsFilter transactionFilter() {
		return transactionFilterForUser(null,null);
	}
	
	public String serializeObject() {
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		String myObjectJson = gson.toJson(this);
		return myObjectJson;
	}

	/**
	 * Builds this base class whatever subclass wrote the JSON; the subclasses declare their own
	 * versions bound to their type. Gson returns untyped list elements as its own generic values,
	 * so numbers come back as Double.
	 */
	public static TransactionsFilter deserializeObject(String myObjectJson) {
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		TransactionsFilter obj = gson.fromJson(myObjectJson,TransactionsFilter.class);
		return obj;
	}
	
	/**
	 * Copies the list element by element, so later changes to filterObjects do not reach the
	 * filter. A null list leaves the filter empty, and user may be null.
	 */
	public static TransactionsFilter transactionFilterForUser(User user, List<?> filterObjects) {
		TransactionsFilter filetr = new TransactionsFilter();
		filetr.setUser(user);
		filetr.filterObjectsArray = new ArrayList<Object>();
		
		if (filterObjects != null) {
			for (Object obj : filterObjects) {
				filetr.filterObjectsArray.add(obj);
			}
		}
		
		return filetr;
	}
	
	protected User user;
	public List<Object> filterObjectsArray;
	
	/**
	 * Returns null when the XML cannot be parsed or the named class cannot be created. The reader
	 * fills the error builder, and any text in it counts as failure even if a dictionary came
	 * back.
	 */
	public static TransactionsFilter filterFromXmlString(String xmlStr) {

		TransactionsFilter filter = null;
        StringBuilder error = new StringBuilder();
		HashMap<String, Object> dict = XMLReader.dictionaryForXMLString(xmlStr,error);
		if (dict == null || (error.length() > 0)) {
			Log.e("General 0","Error: cant parse transactions filter object xml: %@" + xmlStr);
			return null;
		}

		String filterClass = XMLReader.objectForPathFromDict(dict,"filter","class");
		try {
			// short class names refer to filters in this package
			if (filterClass.startsWith("TransactionsFilter")) {
				// For example, class='TransactionsFilterByAccounts', as written by xmlString,
				// becomes the fully qualified name in this package.
				filterClass = "com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter."+filterClass;
			}
			// The class must be a TransactionsFilter subclass with a public no-argument
			// constructor; otherwise the exception is logged and null is returned. Loading it
			// here does not run its static initializers.
			Class<?> cls = Class.forName(filterClass, false, TransactionsFilter.class.getClassLoader());
			filter = cls.asSubclass(TransactionsFilter.class).newInstance();
        }
		catch (Exception e) {
            Log.e("TransactionsFilter","could not instantiate class",e);
            return null;
		}

		// Each entry is a dictionary with class and value strings. Dates and numbers are
		// converted, and every other class, including 'Unknown', stays as the raw string.
		ArrayList<Object> filterObjectsDicts = SyncCommandDTO.propertiesDictsArrayForPath("filter.filterObjects.filterObject",dict);

		List<Object> filterObjects = new ArrayList<Object>();
		for (Object accountDictAux : filterObjectsDicts) {
			HashMap<String,Object> objectDict = (HashMap<String,Object>) accountDictAux;
			String objectClass = (String) objectDict.get("class");
			String objectValue = (String)objectDict.get("value");
			
			Object object = null;
			
			if (objectClass.equals("date")) {
				object = DateHelper.dateFromString(objectValue, "yyyy-MM-dd HH:mm:ss Z");
			} else if (objectClass.equals("number")) {
				object = NumberHelper.parseDouble(objectValue);
			} else if (objectClass.equals("string")) {
				object = objectValue;
			} else {
				object = objectValue;
			}
			
			// Entries whose conversion gave null are logged and dropped, so the rebuilt list can
			// be shorter than the XML, with later entries shifted down.
			if (object != null) {
				filterObjects.add(object);
			} else {
				Log.e("General 0","Error: cant create filter param object. class='" + objectClass +"' value='" + objectValue + "'");
			}
		}
		
		filter.setFilterObjectsArray(filterObjects);
		
		return filter;
	}
	
	/**
	 * Counterpart of filterFromXmlString. Strings are XML-escaped. Any Number, Integer and Long
	 * included, is written as class number and reads back as a Double. Dates use the same pattern
	 * the reader parses. Other objects are written through toString under class 'Unknown'.
	 */
	public String xmlString() {

		StringBuilder xml = new StringBuilder();

		xml.append(String.format("<filter class='%s'>\n",  getClass().getSimpleName()));
		xml.append("<filterObjects>\n");
		for (Object object : this.filterObjectsArray) {
			if (object instanceof String) {
				xml.append(String.format("<filterObject class='string' value='%s'></filterObject>\n", escapeXml((String)object)));
			} else if ((object instanceof Number) || (object instanceof Double)) {
				xml.append(String.format("<filterObject class='number' value='%s'></filterObject>\n", NumberHelper.formatDoubleForSync(((Number)object).doubleValue())));
			} else if (object instanceof Date) {
				xml.append(String.format("<filterObject class='date' value='%s'></filterObject>\n", DateHelper.dateToString((Date)object, "yyyy-MM-dd HH:mm:ss Z")));
			} else {
				xml.append(String.format("<filterObject class='Unknown' value='%s'></filterObject>\n",object));
			} 
		}
		xml.append("</filterObjects>\n");

		xml.append("</filter>");
		
		return xml.toString();
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Returns null in this class; each subclass supplies its own selection.
	 */
	public List<Transaction> filterTransactions() {
		return null;
	}
	
	public List<Transaction> filterTransactionsFromArray(List<Transaction> transactionsToFilter) {
		return null;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Object> getFilterObjectsArray() {
		return filterObjectsArray;
	}

	public void setFilterObjectsArray(List<Object> filterObjectsArray) {
		this.filterObjectsArray = filterObjectsArray;
	}

}
