/*
 * Gives an object an identifier, a creation time and an XML rendering of its data, and keeps a
 * saved copy of that XML so later changes can be found. saveObjectDataXML stores the current XML
 * unless the lock counter is above zero. diffSavedObjectDataXML then parses the current and saved
 * XML into nested maps through XMLReader and keeps the entries that differ. It turns that map back
 * into XML through xmlFromDict and xmlFromArray. A snapshot must be saved first, or the diff
 * returns the full current XML.
 */
package com.obdetra.libmoneywiz.Core.Sync;

import com.obdetra.libmoneywiz.libSyncEverything.SyncURLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SyncObject implements Serializable {
	private static final long serialVersionUID = 5901664660324354149L;
		
	//************************************************************
	// * Enums
	//
	// **************************************************************
	public static class SyncObjectTypeEnum {
		/**
		 * Plain int codes numbered from zero; SyncObjectsCount is one past the last and serves as
		 * the value for no specific type.
		 */
		static public final int SyncObjectAccount = 0;
		static public final int SyncObjectTransaction = 1;
		static public final int SyncObjectBudget = 2;
		static public final int SyncObjectScheduledTransaction = 3;
		static public final int SyncObjectReport = 4;
		static public final int SyncObjectReportTransaction = 5;
		static public final int SyncObjectAppSettings = 6;
		static public final int SyncObjectCategory = 7;
		static public final int SyncObjectPayee = 8;
		static public final int SyncObjectSettings = 9;
		static public final int SyncObjectCustomReport = 10;
		static public final int SyncObjectsCount = 11;
	}		

	//********************************************************************************
	// private members
	//
	// ********************************************************************************
	
	protected String GID = GIDGenerator.generateGID();
	
	/**
	 * Milliseconds since the epoch, taken at construction and taken again by awakeFromInsert.
	 */
	private long objectCreationDate = new java.util.Date().getTime(); 
    
	/**
	 * Empty means no snapshot yet, and diffSavedObjectDataXML then returns the full current XML.
	 */
	private String savedObjectDataXML = "";					//saved object data (for detecting changes)
	/**
	 * Nesting depth of save locks; unlockSaveObjectDataXML clamps it at zero.
	 */
	private int saveLockCounter = 0;
	private Integer objectXMLDataType = new Integer(SyncObjectTypeEnum.SyncObjectsCount);
	
	public String getGID() { return GID; }
	public void setGID(String gID) { GID = gID; }

	public long getObjectCreationDate() { return objectCreationDate;  }
	public void setObjectCreationDate(long objectCreationDate) { this.objectCreationDate = objectCreationDate; }
	
	public String getSavedObjectDataXML() { return savedObjectDataXML; }
	public void setSavedObjectDataXML(String savedObjectDataXML) { this.savedObjectDataXML = savedObjectDataXML; }
	
	public int getSaveLockCounter() { return saveLockCounter; }
	public void setSaveLockCounter(int saveLockCounter) { this.saveLockCounter = saveLockCounter; }
	
	public Integer getObjectXMLDataType() { return objectXMLDataType; } 
	public void setObjectXMLDataType(Integer objectXMLDataType) { this.objectXMLDataType = objectXMLDataType; }
    
	/**
	 * Replaces the identifier and creation time given at construction with new values and drops
	 * any pending save locks; the saved XML snapshot is left as it was.
	 */
	public void awakeFromInsert() {
        this.GID = GIDGenerator.generateGID();
        this.objectCreationDate = new java.util.Date().getTime(); 
        
        this.saveLockCounter = 0;
    }
    
	/**
	 * Returns SyncObjectsCount, the code that names no single type.
	 */
	public int syncObjectType() {
		return SyncObjectTypeEnum.SyncObjectsCount;
	}

	public String entityName() {
        return "SyncObject";
    }

	/**
	 * Only the GID appears, as the objectGID attribute, which diffBetweenDict always copies into a
	 * diff.
	 */
	public String objectDataXML() {
        return "<objectData objectGID='" + this.getGID() + "'></objectData>";
    }
       
	public String savedObjectDataXML() {
		return savedObjectDataXML;        
    }

	/**
	 * While locked, the earlier snapshot is returned unchanged rather than refreshed.
	 */
	public String saveObjectDataXML() { 
		if (isLockedSaveObjectDataXML() == false) { 
			savedObjectDataXML = objectDataXML(); 
		}
		
		return savedObjectDataXML; 
	}
	
	public void lockSaveObjectDataXML() { saveLockCounter++; }			
	/**
	 * Example: after two locks and three unlocks the counter is 0, not -1, so a single later lock
	 * locks again.
	 */
	public void unlockSaveObjectDataXML() { 
		saveLockCounter--;
		if (saveLockCounter < 0) { saveLockCounter = 0; }
	}
	public boolean isLockedSaveObjectDataXML() { return saveLockCounter > 0; }
	
	/**
	 * Walks only the keys of dst's objectData map, so a key found only in src is not reported. An
	 * entry is skipped when both values are null, or when dst's value is not a list or map and
	 * src's value is non-null and equal to it. Lists and maps are therefore always kept.
	 */
	private HashMap<String,Object> diffBetweenDict(HashMap<String,Object> dstDict, HashMap<String,Object> srcDict) {
		HashMap<String,Object> difference = new HashMap<String,Object>();
		
		HashMap<String,Object> srcObjDict = (HashMap<String,Object>)srcDict.get("objectData");
		HashMap<String,Object> dstObjDict = (HashMap<String,Object>)dstDict.get("objectData");
		
		Set<String> keys = dstObjDict.keySet();
		Iterator<String> i = keys.iterator();

		while (i.hasNext()) {
			String key = i.next();			

			Object dstValue = dstObjDict.get(key);
			Object srcValue = srcObjDict.get(key);

			// The identifier is always kept so the diff still names its object.
			if (key.equals("objectGID")) {
				difference.put(key, dstValue);
			}
			else if (((dstValue == null) && (srcValue == null)) 
					|| (((dstValue instanceof ArrayList<?>) == false) && ((dstValue instanceof List<?>) == false) && ((dstValue instanceof HashMap<?,?>) == false)) 
					&& (srcValue != null) && (srcValue.equals(dstValue))) {
				continue;
			}
			else {
				//add new or changed entries to the difference array
				if (dstValue == null) { difference.put(key, null); }
				else { difference.put(key, dstValue); }
			}
		}
		
		HashMap<String,Object> res = new HashMap<String,Object>();
		res.put("objectData", difference);

		return res;
	}
	
	/**
	 * Returns null if either XML string fails to parse, as signalled by text in the error builder;
	 * otherwise returns XML of the changed entries.
	 */
	public String diffSavedObjectDataXML() {
		 String currentDataXml = objectDataXML();
		
		 if (savedObjectDataXML.length() > 0) {						
			StringBuilder error = new StringBuilder();
			
			HashMap<String,Object> currentXmlDict = XMLReader.dictionaryForXMLString(currentDataXml, error);
			if ((error.length()) > 0) { currentDataXml = null; }
			else {
				error = new StringBuilder();							
				HashMap<String,Object> savedXmlDict = XMLReader.dictionaryForXMLString(savedObjectDataXML, error);
				
				if ((error.length()) > 0) { currentDataXml = null; }
				else {
					HashMap<String,Object> diffDict = diffBetweenDict(currentXmlDict, savedXmlDict);
									
					// diffDict always holds the single objectData entry, so this branch runs
					// whenever both parses succeed, even when no field changed.
					if (diffDict.size() > 0) {
						// Example: {objectData: {objectGID: "g1"}} becomes "<objectData
						// objectGID='g1'>\n</objectData>\n\n", with the last newline added by the
						// caller loop.
						currentDataXml = xmlFromDict(diffDict);
					}
				}
			}
		}
		
		return currentDataXml;
	}				
	
	/**
	 * At top level, String values become text elements and maps become elements through the
	 * two-argument form; lists and other types are skipped here.
	 */
	private String xmlFromDict(HashMap<String,Object> dict) {
		StringBuilder xmlStr = new StringBuilder("");		
		
		Set<String> keys = dict.keySet();
		Iterator<String> i = keys.iterator();

		while (i.hasNext()) {
			String key = i.next();			
			Object value = dict.get(key);

			if (value instanceof String) { xmlStr.append("<" + key + ">" + SyncURLHelper.addXMLSpecialChars((String)value) + "</" + key + ">"); }		
			else if (value instanceof HashMap) { 
				xmlStr.append(xmlFromDict(value, key) + "\n");
				
			}
		}
		
		return xmlStr.toString();		
	}
	
	/**
	 * String values become attributes of the root tag, escaped by SyncURLHelper. A second pass
	 * emits maps and lists as child elements, and all other value types are dropped. Order follows
	 * HashMap iteration, which is unspecified.
	 */
	private String xmlFromDict(Object dictObj, String rootName) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> dict = (HashMap<String, Object>)dictObj;
		
		StringBuilder xmlStr = new StringBuilder("");		
		
		xmlStr.append("<" + rootName);				
		
		Set<String> keys = dict.keySet();
		Iterator<String> i = keys.iterator();

		// intrinsic tag attributes
		while (i.hasNext()) {
			String key = i.next();
			Object value = dict.get(key);
			if (value instanceof String) {
				String valueString = (String)value;
				xmlStr.append(" " + key + "='" + SyncURLHelper.addXMLSpecialChars(valueString) + "'" );
			}
		}
		
		xmlStr.append(">\n");

		// A new iterator is needed because the attribute pass used up the first one.
		i = dict.keySet().iterator();
		
		// all child tags
		while (i.hasNext()) {
			String key = i.next();
			Object value = dict.get(key);

			if (value instanceof HashMap) { 
				xmlStr.append(xmlFromDict(value, key) + "\n");
			}
			else if ((value instanceof ArrayList) || (value instanceof List)) {
				 xmlStr.append(xmlFromArray(value, key) + "\n");
			}
		}		
				
		xmlStr.append("</" + rootName + ">\n");
		return xmlStr.toString();		
	}
	
	/**
	 * Each map in the list becomes one element named elementsName, with no wrapper element around
	 * the group.
	 */
	private String xmlFromArray(Object arrayObj, String elementsName) {		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> array = (ArrayList<HashMap<String, Object>>) arrayObj;		
		StringBuilder xmlStr = new StringBuilder("");		
		
		for (HashMap<String, Object> dict : array) {		
			xmlStr.append(this.xmlFromDict(dict, elementsName));
		}
		
		return xmlStr.toString();		
	}
}
