/*
 * Carries one sync command and turns its XML payload into nested maps. parseObjectDataXML runs a
 * SAX parse with the inner handler, which shares the dataDictsArray stack with the outer object:
 * index 0 is objectDataDict, and each open element's map sits above it. After the parse, the
 * contents of the root objectData element are lifted to the top level of objectDataDict, and
 * objectGID is reloaded from them. propertiesDictsArrayForPath reads those maps by a dotted path
 * and returns an empty list until a parse has filled the map.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncCommandDTO implements Serializable {

	private static final long serialVersionUID = 7058075988971202177L;
	
	public int revision;
	public int order;
	public int commandId;
	public int objectType;
	public String objectGID;
	public int objectDataType;
	public String objectDataXML;
	public Object userData;
		
	/**
	 * Each XML element becomes a map of its attributes plus, under each child element name, either
	 * one child map or a list of them.
	 */
	public HashMap<String, Object> objectDataDict = new HashMap<String, Object>();
	public ArrayList<Object> dataDictsArray = new ArrayList<Object> ();
	/**
	 * Set true at the start of a parse and cleared by any parse error; releaseParsedObjectDataXML
	 * leaves it unchanged.
	 */
	public boolean objectDataDictValid = false;
	
	public SyncCommandDTO() {
		objectDataDict = new HashMap<String, Object>();
	}
	
	public SyncCommandDTO(int aRevision, int anOrder, int aCommandId, int anObjectType, String anObjectGID, int aDataType, String anObjectDataXml, Object aUserData) {
		objectDataDict = new HashMap<String, Object>();
		
		revision = aRevision;
		order = anOrder;
		commandId = aCommandId;
		objectType = anObjectType;
		objectGID = anObjectGID;
		objectDataType = aDataType;
		objectDataXML = anObjectDataXml;
		userData = aUserData;
	}
	
	public boolean parseObjectDataXML() {
		objectDataDict.clear();
		objectDataDictValid = true;
		
		dataDictsArray = new ArrayList<Object>();
		dataDictsArray.add((Object)objectDataDict);
		
		try {
			// A null objectDataXML throws here, and the caller sees this as a false result.
			byte[] data = objectDataXML.getBytes("UTF8");

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			org.xml.sax.XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities in received data
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			MyXMLHandler myXMLHandler = new MyXMLHandler ();
			xr.setContentHandler(myXMLHandler);
			xr.parse(new InputSource(new ByteArrayInputStream(data)));
			
			// The root element must be named objectData; otherwise this gives null, the next line
			// throws, and the method returns false.
			HashMap<String, Object> objectDataXMLDict = (HashMap<String, Object> )objectDataDict.get("objectData");			
	        Set<String> keys = objectDataXMLDict.keySet();
	        Iterator<String> i = keys.iterator();
	        
	        while (i.hasNext()) {
	            String key = i.next();
	            Object value = objectDataXMLDict.get(key);
	            
	            // Lifts the root's attributes and child entries up one level. Example: <objectData
	            // objectGID="g1"><p a="1"/><p a="2"/></objectData> leaves objectDataDict as
	            // {objectGID:"g1", p:[{a:"1"},{a:"2"}]}.
	            objectDataDict.put(key, value);
	        }
	        
	        objectDataDict.remove("objectData");
	        // Becomes null if the root element has no objectGID attribute.
	        objectGID = (String)objectDataDict.get("objectGID");
		} catch (Exception e) {
			e.printStackTrace();
			
			objectDataDictValid = false;
		}
		
		return objectDataDictValid;
	}
	
	public void releaseParsedObjectDataXML() {
		objectDataDict.clear();
	}
	
	public ArrayList<Object> propertiesDictsArrayForPath(String path) {
		return SyncCommandDTO.propertiesDictsArrayForPath(path, objectDataDict);
	}
	
	public static ArrayList<Object> propertiesDictsArrayForPath(String path, HashMap<String, Object> dataDict) {
		ArrayList<Object> propertyDictsArray = new ArrayList<Object>();
		
		String[] pathComponents = StringsHelper.customSplitFromString(path, ".");
		
		// Walks one map level per path component; a missing key yields null, and the rest of the
		// path is then skipped.
		Object lastPathCompDict = (Object)dataDict;
		for (String pathComp:pathComponents) {
			if (lastPathCompDict != null) {
				lastPathCompDict = ((HashMap<String, Object> )lastPathCompDict).get(pathComp);
			}
		}
		
		// A map result gives a one-item list, a list gives all of its items, and anything else,
		// including null or a plain attribute string, gives an empty list. With the example above,
		// path "p" returns both maps.
		if (lastPathCompDict instanceof HashMap<?, ?>) {
			HashMap<String, Object> objectDict = (HashMap<String, Object>)lastPathCompDict;
			propertyDictsArray.add(objectDict);
		}
		else if (lastPathCompDict instanceof ArrayList<?>) {
			ArrayList<Object> objectDictsArray = (ArrayList<Object>)lastPathCompDict;
			propertyDictsArray.addAll(objectDictsArray);
		}
		
		return propertyDictsArray;
	}
	
    /**
     * Both hooks apply only default serialization of the non-transient fields.
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
    	aInputStream.defaultReadObject();
    }
    
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
    	aOutputStream.defaultWriteObject();
    }

	/**
	 * Builds the element maps while the parse runs, using dataDictsArray as a stack of open
	 * elements.
	 */
	public class MyXMLHandler extends DefaultHandler {
    	 @Override
    	 public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
    		HashMap<String, Object> dataDict = new HashMap<String, Object>();
    		 	
    	    for(int i = 0; i < attributes.getLength(); i++) {
    	    	String attrName = attributes.getQName(i);
    	        String attrValue = attributes.getValue(i);
    	        if (attrValue instanceof String) {
    	        	attrValue = SyncURLHelper.replaceXMLSpecialChars(attrValue);
    	        }
    	        dataDict.put(attrName, attrValue);
    	    }
    	    	
    	    // The top of the stack is the enclosing element's map; for the root element this is
    	    // objectDataDict.
    	    HashMap<String, Object> parentElementDict = (HashMap<String, Object>)dataDictsArray.get(dataDictsArray.size()-1);
    	    Object elementDict = parentElementDict.get(elementName);
    	    // A second sibling with the same name turns the single map into a list that holds both
    	    // in document order, and later siblings are appended to that list.
    	    if (elementDict != null) {
    	    	ArrayList<Object> elementsArray;
    	    	
    	    	if (elementDict instanceof ArrayList<?>) {
    	    		elementsArray = (ArrayList<Object>)elementDict;
    	    		elementsArray.add(dataDict);
    	    	}
    	    	else if (elementDict instanceof HashMap<?, ?>) {
    	    		parentElementDict.remove(elementName);
    	    		
    	    		elementsArray = new ArrayList<Object>();
    	    		elementsArray.add(elementDict);
    	    		elementsArray.add(dataDict);
    	    		
    	    		parentElementDict.put(elementName, elementsArray);
    	    	}
    	    }
    	    else {
    	    	parentElementDict.put(elementName, dataDict);
    	    }
    	    // Pushed so that nested elements attach to this map; endElement pops it, so after a
    	    // well-formed parse only objectDataDict remains.
    	    dataDictsArray.add(dataDict);
    	 }
    	 
    	 @Override
    	 public void endElement(String uri, String localName, String qName) throws SAXException {
    		dataDictsArray.remove(dataDictsArray.size()-1);
    	 }

    	 @Override
    	 public void fatalError(SAXParseException e) {
    		// Marks the parse invalid; parseObjectDataXML returns this flag.
    		objectDataDictValid = false;
    	 }
    	}
	
}
