/*
 * Resolves and creates the app's folders on external storage, and offers helpers for Java object
 * serialization to and from byte arrays and for MIME type lookup. Every folder path builds on
 * applicationDocumentsDirectory, which requires mounted external storage. Each subfolder method
 * creates its folder when it is missing and throws when it cannot.
 */
package com.obdetra.libmoneywiz.Utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FSHelper {
 
	private static final String APP_FOLDER_NAME = "ObdeTra";
	
	private static final String APP_DATA_FOLDER_NAME = "AppData";
	
	private static final String  APP_IMAGES_FOLDER_NAME = "Images";
	
	private static final String  APP_IMAGES_FOLDER_NAME_TEMP = "Images_TEMP";
	
	private static final String  APP_DATABASE_FOLDER_NAME = "Database";
	
    /**
     * Throws when external storage is not mounted. The mkdirs result is ignored here, so the path
     * is returned whether the folder already existed, was created or could not be made.
     */
    static public String applicationDocumentsDirectory() throws Exception
    {
        String state = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(state)) 
        {
        	throw new Exception("cannot find any mounted device");	
        }
    	
    	File extDir = null;
        
        try 
        {
        	extDir = new File(Environment.getExternalStorageDirectory() + "/"+APP_FOLDER_NAME);
        	extDir.mkdirs();
        } 
        catch (Exception ex)
        {
        	throw new Exception("cannot find any mounted device");
        }
        
        String extPath = extDir.getAbsolutePath();
        
        return extPath;
    }
    
    /**
     * An existing folder is returned as it is, and a failed mkdirs throws instead of returning a
     * path that does not exist; CurrencyConverter keeps its rate file here.
     */
    static public String applicationDataDirectory() throws Exception
    {
    	String dirPath = applicationDocumentsDirectory().concat("/"+APP_DATA_FOLDER_NAME);
    	
    	File file = new File(dirPath);
    	
    	if (!file.exists()) 
    	{
	    	if (!file.mkdirs()) 
	    	{
	    		throw new Exception("cannot retrieve the application data folder");
	    	}
    	}
    	
    	return dirPath;
    }
    
    static public String applicationImagesDirectory() throws Exception
    {
    	String dirPath = applicationDocumentsDirectory().concat("/"+APP_IMAGES_FOLDER_NAME);
    	
    	File file = new File(dirPath);
    	
    	if (!file.exists()) 
    	{
	    	if (!file.mkdirs()) 
	    	{
	    		throw new Exception("cannot retrieve the images folder");
	    	}
    	}
    	
    	return dirPath;
    }
    
    static public String applicationImagesTempDirectory() throws Exception
    {
    	String dirPath = applicationDocumentsDirectory().concat("/"+APP_IMAGES_FOLDER_NAME_TEMP);
    	
    	File file = new File(dirPath);
    	
    	if (!file.exists()) 
    	{
	    	if (!file.mkdirs()) 
	    	{
	    		throw new Exception("cannot retrieve the images temp folder");
	    	}
    	}
    	
    	return dirPath;
    }
    
    static public String applicationDatabaseDirectory() throws Exception
    {
    	String dirPath = applicationDocumentsDirectory().concat("/"+APP_DATABASE_FOLDER_NAME);
    	
    	File file = new File(dirPath);
    	
    	if (!file.exists()) 
    	{
	    	if (!file.mkdirs()) 
	    	{
	    		throw new Exception("cannot retrieve the database folder");
	    	}
    	}
    	
    	return dirPath;
    }
    
    /**
     * Uses standard Java serialization, so obj and everything it references must be Serializable;
     * deserialize reads the same format back.
     */
    static public byte[] serialize(Object obj) throws IOException 
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        ObjectOutputStream os = new ObjectOutputStream(out);
        
        os.writeObject(obj);
        
        return out.toByteArray();
    }
    
    static public Object deserialize(byte[] data) throws IOException, ClassNotFoundException 
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        
        ObjectInputStream is = new ObjectInputStream(in);
        
        return is.readObject();
    }    

    /**
     * Takes the extension from the URL text and returns null when the platform's map knows no type
     * for it.
     */
    static public String getMimeType(String url) 
    {
        String type = null;
        
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        
        if (extension != null) 
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            
            type = mime.getMimeTypeFromExtension(extension);
        }
        
        return type;
    }
	
}
