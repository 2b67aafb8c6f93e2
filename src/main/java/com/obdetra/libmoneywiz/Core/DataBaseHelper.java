package com.obdetra.libmoneywiz.Core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled obdetra.sql asset into the app's database path and opens it directly. It
 * also handles backup, export and import of that file.
 */
@SuppressLint("SdCardPath")
public class DataBaseHelper extends SQLiteOpenHelper{
	
	//The Android's default system path of your application database.
	public static String DB_PATH = "";
	private static String DB_NAME = "obdetra.sql";
	private static String DB_NAME_EMAIL = "obdetra_db.sql";
	/**
	 * Until a helper is constructed this holds just the file name. The constructor replaces it
	 * with the absolute path.
	 */
	private static String myPath = DB_PATH + DB_NAME;
	private static String DB_NAME_BACKUP_TEMP = "obdetra_backup.sql"; 
	private static String[] arrayAllowedExtensions = new String[]{".sql", ".sqlite"}; 
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;
    
    public final static String PREFS_NAME = "databaseVersionFile";
    private final int version;
    
	/**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
	public DataBaseHelper(Context context) {
    	
    	super(context, DB_NAME, null, 1);
    	version = 1;
    	this.myContext = context;
    	// DB_PATH is the full file path including DB_NAME, not a directory.
    	DataBaseHelper.DB_PATH = myContext.getDatabasePath(DB_NAME).getAbsolutePath();    	
    	myPath = DB_PATH;

    	//make sure to choose a correct database
    	//first, get prefs
		SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, 0);
		
		//get version from prefs, 0 to return if nothing was found
		int previousVersion = settings.getInt("version", 0);
		
		//compare
		if(version != previousVersion)
		{
			//update preferences
			SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("version", version);
		    
		    // Commit the edits!
		    editor.commit();
		    
		    //make sure to update the database
		    if(previousVersion == 0){
		    	try{  
		    		createDataBase(true);
		    	}catch (Exception e) {
		    		// Forget the saved version so the copy is tried again on the next start.
		    		settings.edit().remove("version").commit();
		    		Log.i("database", "database doesn't exist, it will be copied");		    		
		    	}
		    }
		}		    
    }
 
    /** 
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void createDataBase(boolean override) throws IOException{
 
    	boolean dbExist = checkDataBase();
    	if(!dbExist || override)
    	{ 
    		//By calling this method and empty database will be created into the default system path
        	//of your application so we are going to be able to overwrite that database with our database.

    		getReadableDatabase().close();
        	
    		try {
    			// I/O errors from the copy are printed and passed on to the caller.
    			copyDataBase();
    			} 
        	catch (IOException e) {
        		e.printStackTrace();
        		throw e;
        	}
        	catch (Exception e) {
        		e.printStackTrace();        		
        	}
    	}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    public boolean checkDataBase(){
 
    	// Only checks that the file exists, not that it holds a usable database.
    	File file = new File(myPath);
    	
    	return file.exists();
 
    }
 
    /** 
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     */
    private void copyDataBase() throws Exception{    
    	//Open your local db as the input stream
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
    	OutputStream myOutput = null;
    	try {
 
    	// Open the empty db as the output stream
    	myOutput = new FileOutputStream(myPath);
 
    	// transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, which ends the loop.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	} finally {
    		if(myOutput != null) myOutput.close();
    		myInput.close();
    	}
    }
    
    /**
     * Returns the written file path, for example "dir" becomes "dir/obdetra.sql". It returns null
     * if the destination directory is missing or an error occurs.
     */
    public String makeDatabaseBackup(String destinationDir){
    	String path = null;
    	
    	try {
	    	File fileOfDb = new File(destinationDir);
	    			
	    	if(fileOfDb.exists()){
	    		InputStream myInput = new FileInputStream(myPath);
	    		
	    		OutputStream myOutput = null;
	    		try {
	    		//if path doesn't have a trailing slash, add it
	    		destinationDir += destinationDir.endsWith("/") ? "" : "/";
	        	path = String.format("%s%s", destinationDir, DB_NAME);
	        	myOutput = new FileOutputStream(path);
	        	 
	        	// transfer bytes from the inputfile to the outputfile
	        	byte[] buffer = new byte[1024];
	        	int length;
	        	
	        	while ((length = myInput.read(buffer))>0) myOutput.write(buffer, 0, length);
	        		
	        	
	        	//Close the streams
	        	myOutput.flush();
	    		} finally {
	    			if(myOutput != null) myOutput.close();
	    			myInput.close();
	    		}
	    	}    	
    	}
    	catch(Exception e){
    		Log.e("DataBaseHelper", "Error: " + e, e);
    		path = null;
    	}
    	
    	return path;
    	
    }

    /**
     * Copy database from external storage to local database directory, backup existent database if so
     */
    public String copyDatabaseFromExternal(Intent data){
    	
    	// Only the file extension is checked here. The contents are validated after they have been
    	// copied over the live database.
    	String filePathPickedWithFileExplorer = data.getData().getPath();
		
		//check to see if consists a valid path		
		boolean isValidExtension = false;		
		for(String ext : arrayAllowedExtensions){
			if(filePathPickedWithFileExplorer.endsWith(ext)){
				isValidExtension=true;
				break;
			}
		}
		
		if(!isValidExtension){
			return myContext.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
		}
		else{
			
			// Strips the file name to get the directory, for example ".../databases/obdetra.sql"
			// becomes ".../databases/".
			String db_backup_path = DataBaseHelper.DB_PATH.replace(DataBaseHelper.DB_NAME, "");	
			
			//first step, make a temporary database backup in order to retore it if the file from external storage is invalid
			try {    
				// The helper is closed before reading the live file for the temporary backup, then
				// reopened.
				close(); 
	    		 InputStream myInput = new FileInputStream(myPath);

	    		 OutputStream myOutput = null;
	    		 try {
	    		 myOutput = new FileOutputStream(String.format("%s%s", db_backup_path, DataBaseHelper.DB_NAME_BACKUP_TEMP));
	    		 // transfer bytes from the inputfile to the outputfile
	    		 byte[] buffer = new byte[1024];
	    		 int length;
	    		 while ((length = myInput.read(buffer))>0){
	    			 myOutput.write(buffer, 0, length);
	    		 }
	    		 
	     		
	    		 myOutput.flush();
	    		 } finally {
	    			 if(myOutput != null) myOutput.close();
	    			 myInput.close();
	    		 }
	    		 
	    		 openDataBase();
			} catch (Exception e) {
				Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
    		 	return myContext.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
			}			
			
			//second step, overwrite existent database with external database
			boolean corruptedDB = false;
			try {
				// The live database is overwritten before validation. A failure here marks the
				// import as corrupted, so the temp backup is restored below.
				InputStream myInput = new FileInputStream(filePathPickedWithFileExplorer);
				OutputStream myOutput = null;
				try {
				myOutput = new FileOutputStream(myPath);
    	 
				 // transfer bytes from the inputfile to the outputfile
				 byte[] buffer = new byte[1024];
				 int length;
				 while ((length = myInput.read(buffer))>0){
					 myOutput.write(buffer, 0, length);
				 }
    	 
				//Close the streams
				myOutput.flush();
				} finally {
					if(myOutput != null) myOutput.close();
					myInput.close();
				}
			} catch (Exception e) {
				Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
				corruptedDB = true;
			} 
			
			SQLiteDatabase mydb = null;
			//if db on external storage is valid, it won't throw an exception,
			//open it and make a trivial query just to make sure the tables aren't corrupted.
			try {				
				openDataBase();
				
				// A second helper runs the constructor again. The saved version already matches,
				// so no asset copy happens.
				mydb = new DataBaseHelper(myContext).getReadableDatabase();
				String[] tables = new String[]{
						"Account",
						"AccountBudgetLink", 
						"AppSettings", 
						"Budget", 
						"Category", 
						"CategoryAssigment", 
						"CommonSettings", 
						"Image", 
						"Payee", 
						"ReportTransaction", 
						"ScheduledTransactionHandler", 
						"StringHistoryItem", 
						"SyncCommand", 
						"TransactionBudgetLink", 
						"Transactions", 
						"User", 
						"WithdrawRefundTransactionLink"
				};
				// Every listed table must be queryable. A missing table throws and marks the
				// import as corrupted.
				for(String table : tables){
					Cursor cursor = mydb.query(table, null, null, null, null, null, null);
					
					//if there are results, read the first row
					try {
					if(cursor.getCount()>0){
						cursor.moveToNext();
					}
					} finally {
						cursor.close();
					}
				}

			}
			catch(SQLiteException e){
				Log.e("db helper", "copyDatabaseFromExternal SQLite Exception: " + e.getMessage(), e);
								
				corruptedDB = true;
			}
			catch(Exception e){
				Log.e("db helper", "copyDatabaseFromExternal SQLite Exception: " + e.getMessage(), e);
								
				corruptedDB = true;
			}
			
			if(mydb != null) mydb.close();
			
			//an error occured while trying to overwrite database
			if(corruptedDB){
				
				// The temp backup is copied back over the live file. On this path the backup file
				// is not deleted.
				try {    
					close(); 
		    		 InputStream myInput = new FileInputStream(String.format("%s%s", db_backup_path, DataBaseHelper.DB_NAME_BACKUP_TEMP));
		    		 OutputStream myOutput = null;
		    		 try {
		    		 myOutput = new FileOutputStream(myPath);
		    		 // transfer bytes from the inputfile to the outputfile
		    		 byte[] buffer = new byte[1024];
		    		 int length;
		    		 while ((length = myInput.read(buffer))>0){
		    			 myOutput.write(buffer, 0, length);
		    		 }
		    		 
		    		//Close the streams
		    		 myOutput.flush();
		    		 } finally {
		    			 if(myOutput != null) myOutput.close();
		    			 myInput.close();
		    		 }
		    		 
		    		 openDataBase();
				} catch (Exception e) {
					Log.e("db helper", "copyDatabaseFromExternal error: " + e.getMessage(), e);
	    		 	return myContext.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
				}
				
				return myContext.getResources().getString(R.string.ERR_INVALID_DATABASE_FILE);
			}
			else{
				//make sure to delete the temporary backup file, if it still exists
				File fileDbBackup = new File(String.format("%s%s", db_backup_path, DataBaseHelper.DB_NAME_BACKUP_TEMP));
				// The temp backup is deleted only after a successful import.
				if(fileDbBackup.exists()){
					fileDbBackup.delete();
				}
				
				try {
					openDataBase();
				} catch (Exception e) {
				}
				
				// The user is reloaded and the layer cache reset, so in-memory state follows the
				// imported file.
				ObdeTraManager.sharedManager().getUser();
				DatabaseLayer.getSharedLayer().resetCache();
				
				// Null means success. Any failure returns the localized invalid-database message.
				return null;//no errors
			}
		}
    }
    
    /**
     * Copies the live database to the app data directory as obdetra_db.sql. Null means the
     * database file is missing. A failed copy is deleted, so the path names no file.
     */
    public String getLocationAndPrepareDatabase(){
    	
    	String path = null;
    	
    	try {
	    	File fileOfDb = new File(myPath);
	    			
	    	if(fileOfDb.exists()){
	    		InputStream myInput = new FileInputStream(myPath);
	    		
	    		OutputStream myOutput = null;
	    		try {
	    		//copy into the application data directory
	    		path = FSHelper.applicationDataDirectory();
	        	path = path.concat("/" + DB_NAME_EMAIL);
	        	myOutput = new FileOutputStream(path);
	        	 
	        	// transfer bytes from the inputfile to the outputfile
	        	byte[] buffer = new byte[1024];
	        	int length;
	        	
	        	while ((length = myInput.read(buffer))>0) myOutput.write(buffer, 0, length);
	        		
	        	
	        	//Close the streams
	        	myOutput.flush();
	    		} finally {
	    			if(myOutput != null) myOutput.close();
	    			myInput.close();
	    		}
	    	}    	
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		if(path != null) new File(path).delete();
    	}
    	
    	return path;
    }
    
    
    
    public void openDataBase() throws Exception{
 
    	if(myDataBase != null && myDataBase.isOpen()) {
    		myDataBase.close();
    	}
    	//Open the database
        // A corrupt file is kept, not deleted: copyDatabaseFromExternal then copies its backup back
        // over the same file that DatabaseLayer keeps open.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE, new DatabaseErrorHandler() {
        	@Override
        	public void onCorruption(SQLiteDatabase dbObj) {
        	}
        });     
        if(!myDataBase.isReadOnly()){
	        try 
	        {
	            myDataBase.execSQL("PRAGMA synchronous = OFF;");
	        	myDataBase.execSQL("PRAGMA read_uncommitted = true;");
	        	
	        	//disable JournalMode
	        	Cursor c1 = myDataBase.rawQuery("PRAGMA journal_mode=OFF", null);
	        	c1.close();
				
				myDataBase.execSQL("PRAGMA temp_store = 3;");
	        }
	    	catch (Exception e) {    		
				Log.e("database open", e.getMessage(), e);
			}
        }
        else{
        	Log.e("opening database", "database is opened as read only");
        }
    }
 
	@Override
	public synchronized void close() {
		
		// myDataBase is opened directly with openDatabase, not through the helper. super.close
		// alone would leave it open.
		if(myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}
	

	

	/**
	 * The schema comes only from the copied asset. With the version fixed at 1, onUpgrade is never
	 * triggered.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
