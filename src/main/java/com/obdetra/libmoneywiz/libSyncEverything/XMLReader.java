package com.obdetra.libmoneywiz.libSyncEverything;

import android.util.Log;

import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class that is used to read nodes from sync XML's into nested HashMaps.
 *	Note that not all details are taken from XML file: for example Namespaces and Prefix.
 *	This class uses simple native XML features for parsing.
 *
 */
public class XMLReader{
	
	//Constants
	private static final String kXMLReaderTextNodeKey = "text";
	
	// these are used during parsing
	private StringBuilder textInProgress;
	StringBuilder errorPointer = new StringBuilder(""); 
	private ArrayList<Object> dictionaryStack = new ArrayList<Object>();
	
	/**
	 * Base public constructor
	 */
	public XMLReader(StringBuilder error){
		errorPointer = error;
	}
	
	/**
	 * Base static method.
	 * 
	 * @param byte[] data XML in byte data format
	 * @param StringBuilder er A StringBuilder that is filled with error
	 */
	public static HashMap<String, Object> dictionaryForXMLData(byte[] data, StringBuilder er){
		
		XMLReader reader = new XMLReader(er);
		HashMap<String, Object> rootDictionary = reader.objectWithData(data);
		
		return rootDictionary; 
	}
	
	/**
	 * Get an XML hierarchy from a XML String */
	public static HashMap<String, Object> dictionaryForXMLString(String string, StringBuilder er){
		byte[] bytes;
		
		try {
			bytes = string.getBytes( "UTF8" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		return dictionaryForXMLData(bytes, er);
		
	}
	
	/**
	 *  Base method
	 *
	 *	@param byte[] data input data
	 */
	public HashMap<String, Object> objectWithData(byte[] data){
		
		boolean success = false;
		
		//init objects
		textInProgress = new StringBuilder();
		dictionaryStack.removeAll(dictionaryStack);
		dictionaryStack.add(new HashMap<String, Object>());
		success = true;
		
		//
		// Try SAX
		//
	    try {
	    	
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            org.xml.sax.XMLReader xr = sp.getXMLReader();
            MyXMLHandler myXMLHandler = new MyXMLHandler();
            xr.setContentHandler(myXMLHandler);
            xr.parse(new InputSource(new ByteArrayInputStream(data)));

	    } catch (Exception e) {
	    	
	    	e.printStackTrace();
	    	String decoded = new String(data);
	    	Log.e("XMLReader", "Error parsing: " + decoded);
	    	success = false;
	    	
	    	if(errorPointer.length() == 0){
	    		errorPointer.append("0");
	    	}else{
	    		errorPointer.delete(0, errorPointer.length());
	    		errorPointer.append("0");
	    	}
	    	
	    }
	    
	    if(success){
	    	return (HashMap<String, Object>) dictionaryStack.get(0);
	    }else{
	    	return null;
	    }
	    
	}
	
	/**
	 * SAX parser
	 */
	public class MyXMLHandler extends DefaultHandler{
		
		Boolean currentElement = false;
		
	    @Override
	    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
	    	
	    	currentElement = true;
	    	
	        
	        HashMap<String, Object> parentDict = (HashMap<String, Object>) dictionaryStack.get(dictionaryStack.size() - 1);
			HashMap<String, Object> childDict = new HashMap<String, Object>();
			
			for (int i = 0; i < attributes.getLength(); i++) {
				
				childDict.put(attributes.getQName(i), attributes.getValue(i));
				
			}
			
			textInProgress = new StringBuilder();
			
			Object existingValue = parentDict.get(elementName);
			if (existingValue != null) {
				ArrayList<Object> array;
				if ( existingValue instanceof ArrayList) {
					// The array exists, so use it
					array = (ArrayList<Object>)existingValue ;
				} else {
					// Create an array if it doesn't exist
					array = new ArrayList<Object>();

										
					// Add the existing value to the array
					array.add(existingValue);
					// Replace the child dictionary with an array of children dictionaries
					parentDict.put(elementName, array);
				}
				
				// Add the new child dictionary to the array
				array.add(childDict);
			} else {
				// No existing value, so update the dictionary
				parentDict.put(elementName, childDict);
			}
			
			// Update the stack
			dictionaryStack.add(childDict);
	        
			
	    }
	    
	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException {
	    	
	    	currentElement = false;
	        
	        // Pop the current dict
	    	if(dictionaryStack.size() >= 1){
	    	
		        HashMap<String, Object> dictInProgress = (HashMap<String, Object>) dictionaryStack.get(dictionaryStack.size() - 1);
		        
		        // Set the text property
		        if (textInProgress.length() > 0) {
		        	dictInProgress.put(kXMLReaderTextNodeKey, textInProgress.toString());
		        	
			        // Reset the text
		        	textInProgress = new StringBuilder();
		        }
		
		        // Remove the current dictionary from the stack
		        dictionaryStack.remove(dictionaryStack.size() - 1);
	         
	    	}
	    }
	    
	    @Override
	    public void characters(char[] ch, int start, int length) throws SAXException {
	    	textInProgress.append(new String(ch, start, length));
	    }
	    
	    @Override
	    public void fatalError(SAXParseException e) {
	    	errorPointer.append("0");
	    }
	    
	}
	
	/**
	 * Builds the attribute string of an element from the String values of its dictionary
	 */
	public static String attributesStringForXMLDictionary(HashMap<String, Object> dict){
		StringBuilder resultStr = new StringBuilder(""); 
		
		Set<String> keys = dict.keySet();
        Iterator<String> i = keys.iterator();
         
        while (i.hasNext()){
        	
			String key = i.next();
			Object value = dict.get(key);
			
			if (value instanceof String){
				
				if (!key.equals(kXMLReaderTextNodeKey)) {
					
					resultStr.append(" "+key+"='"+SyncURLHelper.addXMLSpecialChars((String)value)+"'");
					
				}
				
			}
			
		}  
		
        return resultStr.toString();
	}
	
	/**
	 * Builds the XML string of the child elements stored in a dictionary
	 */
	public static String stringForXMLDictionary(HashMap<String, Object> dict){
		
		StringBuilder resultStr = new StringBuilder("");

		Set<String> keys = dict.keySet();
        Iterator<String> i = keys.iterator();
         
        while (i.hasNext()){
			String key = i.next();
			Object value = dict.get(key);
			
			if (value instanceof HashMap<?, ?>) {
				
				String attrStr = attributesStringForXMLDictionary(((HashMap<String, Object>)value));
				String subElements = stringForXMLDictionary(((HashMap<String, Object>)value));
				String nodeText = (String)((HashMap<String, Object>)value).get(kXMLReaderTextNodeKey);
				
				if (nodeText==null) {
					nodeText="";
				}
				
				resultStr.append("<" + key + " "+ attrStr +">"
							    	+ subElements
							    	+SyncURLHelper.addXMLSpecialChars(nodeText)
							    	+ "</" + key +">");
			} else if (value instanceof ArrayList<?>) {
				ArrayList<HashMap<String, Object>> elementsArray = (ArrayList<HashMap<String, Object>>)value;
				
				for (HashMap<String, Object> value2 : elementsArray) {
					
					String attrStr = attributesStringForXMLDictionary(value2);
					String subElements = stringForXMLDictionary(value2);
					
					resultStr.append("<" + key + " "+ attrStr +">"
						       	+ subElements
						       	+ (value2.get(kXMLReaderTextNodeKey) != null ? SyncURLHelper.addXMLSpecialChars((String)value2.get(kXMLReaderTextNodeKey)) : "")
						       	+ "</" + key +">");
				}
				
			}

		}
		
		return resultStr.toString();
		
	}
	
	
	/**
	 * This method returns the value for a node path as a String.
	 * Eg => input path : "payments.payment" walks into "payments" and then "payment".
	 * 
	 * @param HashMap<String, Object> dict HashMap to find value from
	 * @param String path of node, components separated by "."
	 * @param String finalKey key read from the HashMap found at the end of the path
	 * 
	 * @return String the found value, or "" when nothing is found
	 */
	public static String objectForPathFromDict(HashMap<String, Object> dict, String path, String finalKey){
		String[] components = StringsHelper.customSplitFromString(path, ".");
		
		try{
		
			String searchingKey = components[0];
			
			Set<String> keys = dict.keySet();
	        Iterator<String> i = keys.iterator();
	        
	        while (i.hasNext()){
				
				String key = i.next();
				Object value = dict.get(key);
				
				if (key.equals(searchingKey)) {
					
					if (components.length==1) {
						
						if (value instanceof HashMap<?, ?>) {
							Object res = ((HashMap<String, Object>)value).get(finalKey); 
							if ( res instanceof StringBuilder ) {
								return  ((StringBuilder)res).toString();
							} else {
								return res != null ? (String)res : "";
							}
							
						} else if (value instanceof String) {
							return (String)value;
						} else if (value instanceof Number) {
							return ((Number)value)+"";
						} 
						
					} else if (components.length>1) {
						
						if (value instanceof HashMap<?, ?>) {
							
							String newPath = "";
							
							for( int k = 1 ; k < components.length ; k++){
								
								newPath += components[k];
								if (k<(components.length-1)) {
									newPath += ".";
								}
								
							}
							
							return objectForPathFromDict( ((HashMap<String, Object>)value), newPath, finalKey);
							
						} else {
							return "";
						}
					}
				} 
	        }
		} catch (Exception e) {
			return "";
		}
		
		return "";
	  
	}
	
	/**
	 * This method excludes nodes whose attribute <i>attrName</i> has a value contained in deletedGIDs.
	 * 
	 * @param HashMap<String, Object> mergedDict provided HashMap that must be processed
	 * @param String attrName name of the attribute to search for deleted nodes
	 * @param List<String> deletedGIDs list of attribute values that mark deleted objects
	 * @param boolean ignoreRoot if true the root node itself is not checked, only its children
	 * 
	 * @return A new HashMap generated from mergedDict excluding deleted objects
	 */
	public static HashMap<String, Object> removeNodesFromDict(HashMap<String, Object> mergedDict, String attrName, List<String> deletedGIDs, boolean ignoreRoot){
		
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		if (!ignoreRoot) {
			
			String gid = (String)mergedDict.get(attrName);
			if(deletedGIDs.contains(gid)){
				
				return dict;
			}
		}
		
		Set<String> keys = mergedDict.keySet();
        Iterator<String> i = keys.iterator();
        
        while (i.hasNext()){
			
			String key = i.next();
			Object value = mergedDict.get(key);
			
			if (value instanceof HashMap<?, ?>) {
				
				HashMap<String, Object> d = removeNodesFromDict((HashMap<String, Object>)value, attrName, deletedGIDs, false);
				if ((d!=null)&&(d.size()>0)) {
					dict.put(key, d);
				}
				
			} else if (value instanceof ArrayList<?>){
				ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String,Object>>();
				ArrayList<HashMap<String, Object>> valAux = (ArrayList<HashMap<String, Object>>)value;
				for(HashMap<String, Object> map : valAux){
					
					HashMap<String, Object> d = removeNodesFromDict(map, attrName, deletedGIDs, false);
					if ((d!=null)&&(d.size()>0)) {
						array.add(d);
					}
					
				}
				if (array.size()>0) {
					dict.put(key, array);
				}
				
			} else {
				dict.put(key, value);
			}
			
		}
		
		return dict;
	}
	
	/**
	 * Method used to apply a Diff XML that contains changes to apply into a Base XML.
	 * 
	 * @param String diffXML XML content of the Diff
	 * @param String baseXML XML content of the Base
	 * @param String attrNameToCheck attribute name used to find deleted objects
	 * @param List<String> attrValues List of attribute values of deleted objects
	 */
	public static String applyDiffXML(String diffXML, String baseXML, String attrNameToCheck, List<String> attrValues ){
		
		StringBuilder error = new StringBuilder();
		
		HashMap<String, Object> diffDict = XMLReader.dictionaryForXMLString(diffXML, error);
		if (error.toString().equals("0")) {
			return null;
		}
		
		HashMap<String, Object> baseDict = XMLReader.dictionaryForXMLString(baseXML, error);
		if (error.toString().equals("0")) {
			return null;
		}
		
		HashMap<String, Object> diffDict1 = (HashMap<String, Object>)diffDict.get("objectData");
		HashMap<String, Object> baseDict1 = (HashMap<String, Object>)baseDict.get("objectData");

		//clone baseDict to work over it.
		HashMap<String, Object> mergedDict = (HashMap<String, Object>)baseDict1.clone();
		
		
		Set<String> keys = diffDict1.keySet();
        Iterator<String> i = keys.iterator();
		
        while (i.hasNext()){
			
			String key = i.next();
			Object diffValue = diffDict1.get(key);
			
			mergedDict.put(key, diffValue);
			
		}
		
		if((attrNameToCheck!=null)&&(attrValues!=null)){
			mergedDict = removeNodesFromDict(mergedDict, attrNameToCheck, attrValues, true);
		}
		
		HashMap<String, Object> mergedDictFinal = new HashMap<String, Object>();
		mergedDictFinal.put("objectData", mergedDict);
		
		return XMLReader.stringForXMLDictionary(mergedDictFinal);
		
	}
	
	/**
	 * Method used to apply a Diff XML that contains changes to apply into a Base XML.
	 * 
	 * @param String diffXML XML content of the Diff
	 * @param String baseXML XML content of the Base
	 */
	public static String applyDiffXML(String diffXML, String baseXML){
		return applyDiffXML(diffXML, baseXML, null, null);
	}
	
}
