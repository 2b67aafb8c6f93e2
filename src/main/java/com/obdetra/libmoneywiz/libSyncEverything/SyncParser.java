/*
 * Parses a server update list into a map that holds the attributes of the xml element, a list of
 * SyncCommandDTO built from each item element, and the highest RevisionId seen. The SAX handler
 * writes straight into this instance's fields (parserDict, syncCommand, syncCommandsArray,
 * revision, ret, textInProgress), so one instance must not run two parses at once.
 * parseSyncUpdateDataXMLoAuth resets that state, runs the parse and returns null on any failure.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncParser {
	
	public static String SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY = "commandsArray";
	public static String SYNC_PARSER_DICT_KEY_REVISION = "revision";
	/**
	 * Key under which the result stores the highest revision as a decimal string.
	 */
	public static String SYNC2_PARSER_DICT_KEY_REVISION = "data_revision";
	
	HashMap<String, Object> parserDict;
	SyncCommandDTO syncCommand;
	ArrayList<SyncCommandDTO> syncCommandsArray;
	/**
	 * Starts at -1, so a document with no RevisionId elements reports "-1".
	 */
	int revision = -1;
	boolean ret;
	
	private StringBuilder textInProgress;
	
	public HashMap<String, Object> parseSyncUpdateDataXMLoAuth(byte[] updatesListXML) {
		parserDict = new HashMap<String, Object>();
		ret = true;
		revision = -1;
		
		try {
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
			MyXMLHandlerUpdate myXMLHandler = new MyXMLHandlerUpdate ();
			xr.setContentHandler(myXMLHandler);		
			xr.parse(new InputSource(new ByteArrayInputStream(updatesListXML)));
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		if (ret) {
			// Example: items with RevisionId 5 and 7 give "7".
			parserDict.put(SYNC2_PARSER_DICT_KEY_REVISION, Integer.toString(revision));
		}

		return ret?parserDict:null;
	}
	
	public class MyXMLHandlerUpdate extends DefaultHandler {
    	 boolean currentElement = false;
    	 boolean firstData = true;
    	 
    	 @Override
    	 public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
    		currentElement = true;
    		// The text buffer restarts at every start tag, so at an end tag it holds only the text
    		// since the last opening tag; for leaf elements, that is their full text.
    		textInProgress = new StringBuilder();
    		
    		if (elementName.equals("xml")) {
    			for(int i = 0; i < attributes.getLength(); i++) {        
    			    String attrName = attributes.getQName(i);
    			    String attrValue = attributes.getValue(i);
    			    
    			    parserDict.put(attrName, attrValue);
    			}    		        	    	    	        
    			    
    			syncCommandsArray = new ArrayList<SyncCommandDTO>();
    			parserDict.put(SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY, syncCommandsArray);
    		}
    		else if (elementName.equals("item")) {
    			// Its fields are filled by the end tags of the item's children. objectDataType is
    			// never set, so it stays 0, the Full data type.
    			syncCommand = new SyncCommandDTO();
    			syncCommandsArray.add(syncCommand);
    		}
    	 }
    	 
    	 @Override
    	 public void endElement(String uri, String localName, String elementName) throws SAXException {
    		currentElement = false; 
    		
    		if (elementName.equals("RevisionId")) {
    			int dataRevision = -1;
				try {
		    		dataRevision = Integer.parseInt(textInProgress.toString());
	    		}
	    		catch (Exception e) {
	    			
	    		}
				// An unreadable revision is stored as -1 and does not raise the overall revision.
				syncCommand.revision = dataRevision;
				if (revision < dataRevision) {
					revision = dataRevision;
				}
    		}
			else if (elementName.equals("SyncCommand")) {
	    		// An unparsable number leaves the field at its previous value, which is 0 for a
	    		// fresh command.
	    		try {
					syncCommand.commandId = Integer.parseInt(textInProgress.toString());
				}
	    		catch (Exception e) {
	    			
	    		}
			}
			else if (elementName.equals("OrderId")) {
	    		try {
					syncCommand.order = Integer.parseInt(textInProgress.toString());
				}
	    		catch (Exception e) {
	    			
	    		}
			}
			else if (elementName.equals("CommandType")) {
				// CommandType is ignored
    		}
			else if (elementName.equals("DataType")) {
    			try {
					// The DataType element fills objectType, not objectDataType.
					syncCommand.objectType = Integer.parseInt(textInProgress.toString());
				}
    			catch (Exception e) {
    				
    			}
    		}
			else if (elementName.equals("GID")) {
	    		syncCommand.objectGID = textInProgress.toString();
    		}
			else if (elementName.equals("Data")) {
				// The payload is kept as raw XML text, which SyncCommandDTO.parseObjectDataXML
				// turns into maps later.
				syncCommand.objectDataXML = textInProgress.toString();
			}
    		
    		if (syncCommandsArray.size() >= 1) {
    			// The last entry already is syncCommand, so this line and the put below store the
    			// same objects again.
    			syncCommandsArray.set(syncCommandsArray.size()-1, syncCommand);
    		}
    		
   			parserDict.put(SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY, syncCommandsArray);
    	 }

    	 @Override
    	 public void characters(final char[] ch, final int start, final int length) throws SAXException {
    		textInProgress.append(new String(ch, start, length));
    	 }
    	 
    	 @Override
    	 public void fatalError(SAXParseException e) {
    		 // Marks the parse as failed, so parseSyncUpdateDataXMLoAuth returns null.
    		 ret = false;
    	 }
	}	

}
