/*
 * Turns a file picked through an Intent, or text pasted from the clipboard, into a local copy
 * under FOLDER_APP_DATA + FOLDER_IMPORT_FILES, and picks an importer for a saved path. The Intent
 * path reads a display name from the content provider if it can, checks it against every
 * importer's extensions, finds a free file name and copies the bytes. The text path guesses QIF,
 * OFX or CSV from the content alone and then writes the text out. importerForURL maps a path's
 * extension to the first matching importer, tried in the order QIF, OFX, CSV. Both save methods
 * signal failure by returning null and appending a localized message to the caller's
 * StringBuilder.
 */
package com.obdetra.libmoneywiz.Import;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.OFX.OFXImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class FinanceDataImporterFactory {
	public static final String FOLDER_IMPORT_FILES = "importFiles/";
	/**
	 * Base folder for saved imports; it must be assigned before either saveFileToApp runs, and it
	 * is joined directly with FOLDER_IMPORT_FILES, so it needs a trailing separator.
	 */
	public static String FOLDER_APP_DATA;
	
	/**
	 * Minimum number of columns a sampled line must split into before a delimiter is considered.
	 */
	private static final int CSV_MIN_OCCURENCES_FOUND = 3;
	
	/**
	 * Line-kind codes for getValidCSVLine; findCsvDelimiterinText loops z from 1 to 4, so values 1
	 * to 4 must stay Middle, Random, Last and First.
	 */
	private class CSVImporterLineTypeEnum
	{
		public static final int LineMiddle = 1;
		public static final int LineRandom = 2;
		public static final int LineLast = 3;
		public static final int LineFirst = 4;
		public static final int LineQuicken = 5;
	}
	
	/**
	 * Returns a new importer for the first entry of importerClassNames whose extension check
	 * accepts the path, or null if none does.
	 */
	public static FinanceDataImporter importerForURL(String url) {
		// With no '.' in the path, lastIndexOf gives -1, so the whole lowercased path is used as
		// the extension.
		String url_extension = url.substring(url.lastIndexOf('.')+1, url.length()).toLowerCase();
		
		for (String className : importerClassNames) {
			if (className.equals("QIFImporter"))
			{
				if (QIFImporter.doesAllowExtension(url_extension, className)) {
					return new QIFImporter(url);
				}
			}
			else if (className.equals("OFXImporter"))
			{
				if (OFXImporter.doesAllowExtension(url_extension, className)) {
					return new OFXImporter(url);
				}
			}
			else if (className.equals("CSVImporter"))
			{
				if (CSVImporter.doesAllowExtension(url_extension, className)) {
					return new CSVImporter(url);
				}
			}
		}
		return null;
	}
	
	/**
	 * Concatenates each importer's extension list in importerClassNames order; duplicates are
	 * kept.
	 */
	public static ArrayList<String> allowedExtensionFromAllImporters()
	{
		ArrayList<String> allExts = new ArrayList<String>();
		List<String> allowedExts;
		
		for (String className : importerClassNames) {
			allowedExts = null;
			if (className.equals("QIFImporter"))
			{
				allowedExts = QIFImporter.allowedExtensions();
			}
			else if (className.equals("OFXImporter"))
			{
				allowedExts = OFXImporter.allowedExtensions();
			}
			else if (className.equals("CSVImporter"))
			{
				allowedExts = CSVImporter.allowedExtensions(); 
			}
			
			if (allowedExts != null)
			{
				allExts.addAll(allowedExts);
			}
		}
		return allExts;
	}
	
	/**
	 * Order here sets priority in importerForURL; a name not handled by the if-chains is skipped.
	 */
	private static String[] importerClassNames = new String[] {"QIFImporter", "OFXImporter", "CSVImporter"};

	/**
	 * Returns the saved absolute path, or null with a message appended to errorResult when the
	 * name has no supported extension or the copy fails.
	 */
	public static String saveFileToApp(Intent data, StringBuilder errorResult) 
	{
		
		String response = null;
		String fileNameFinal = null;
		String filePathToBeSavedTo = null;
		
		// URI path and last segment are the fallback source and name when the content provider
		// lookup fails.
		String filePathPickedWithFileExplorer = data.getData().getPath();
		String fileName = data.getData().getLastPathSegment();
		boolean isEmailAttachement = false;
		boolean supportedFileType = false;
		
		try
		{
			Context context = AppDelegate.getContext();
			Uri uri = data.getData();
			// If the query throws, or returns null so that moveToFirst throws, the catch below
			// leaves isEmailAttachement false and the plain file branch is used.
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try
			{
			cursor.moveToFirst();
			
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			
			if (nameIndex == -1)
			{
				nameIndex = cursor.getColumnIndex("attachmentName");
			}
			
			// Set once the cursor was read, even without a name column; the file is then read
			// through the ContentResolver and defaults to untitled.qif.
			isEmailAttachement = true;
			fileName = "untitled.qif";
			if (nameIndex != -1)
			{
				fileName = cursor.getString(nameIndex);
			}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch (Exception e) {
			Log.e("FinanceDataImporterFactory", "could not get the file name from email attachment. Probably file was added from a file browser app.");
		}
		
		// Keeps only the last path component, so a display name or segment containing directories
		// cannot place the file outside the import folder.
		fileName = new File(fileName).getName();
		
		Context context = AppDelegate.getContext();
		
		// Case-insensitive containment test, so ".qif" matches anywhere in the name, e.g.
		// "Statement.QIF", provided qif is among the allowed extensions.
		for (String fileExt : allowedExtensionFromAllImporters()) 
		{
			String fileExtForSearch = String.format(".%s", fileExt.toLowerCase(Locale.getDefault()));
			if (fileName.toLowerCase(Locale.getDefault()).contains(fileExtForSearch))
			{
				supportedFileType = true;
				break;
			}
		}
		
		if (!supportedFileType)
		{
			errorResult.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
			return null;
		}
		
		fileNameFinal = fileName;
		int findex = 1;
		filePathToBeSavedTo = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileName;
		File filePathToBeSavedToTemp = new File(filePathToBeSavedTo);
		
		// append "-N" to the name until a free file path is found
		while (filePathToBeSavedToTemp.exists()) 
		{
			String fname;
			String fext;
			
			// The extension check above guarantees a '.' here; each candidate is built from the
			// original name, so bank.qif becomes bank-1.qif, then bank-2.qif, not bank-1-2.qif.
			fname = fileName.substring(0, fileName.lastIndexOf("."));
			fext = fileName.substring(fileName.lastIndexOf(".") + 1);
			fileNameFinal = String.format("%s-%d.%s", fname, findex, fext);
			filePathToBeSavedTo = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileNameFinal;
			filePathToBeSavedToTemp = new File(filePathToBeSavedTo);
			
			findex++;
		}
		
		File dir = new File(FOLDER_APP_DATA+FOLDER_IMPORT_FILES);
		// Creates the import folder on first use; its result is ignored, and a missing folder
		// surfaces as an exception in the copy below.
		dir.mkdirs();
		
		// Content-provider sources are streamed via the ContentResolver; otherwise the URI path is
		// opened as an ordinary file.
		if (!isEmailAttachement)
		{
			InputStream in = null;
			OutputStream out = null;
			try
			{
				File fileToCopy = new File(filePathPickedWithFileExplorer);
		    	File newFile = new File(filePathToBeSavedTo);
		    	in = new FileInputStream(fileToCopy);
		        out = new FileOutputStream(newFile);
		 
		        //Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        // read returns -1 at end of stream, so the loop copies in 1024-byte chunks until
		        // then.
		        while ((len = in.read(buf)) > 0) 
		        {
		            out.write(buf, 0, len);
		        }
		        if (in != null) 
		        {
		            in.close();
		        }
		        if (out != null) 
		        {
		            out.close();
		        }
				
		    	response = filePathToBeSavedTo;

		    }
			catch (Exception exp)
			{
				// A failed copy from a file path is reported as an unsupported format, while the
				// attachment branch reports that the file could not be opened.
				Log.e("FinanceDataImporterFactory", "error saving file: " + exp.getMessage());
				errorResult.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
				return null;
			}
			finally
			{
				closeQuietly(in);
				closeQuietly(out);
			}
		}
	    else
	    {
	    	InputStream in = null;
	    	OutputStream out = null;
	    	try
	    	{
	    		File newFile = new File(filePathToBeSavedTo);
	    		
	    		Context context1 = AppDelegate.getContext();
	    		Uri uri = data.getData();
	    		in = context1.getContentResolver().openInputStream(uri); 
		        out = new FileOutputStream(newFile);
		        //Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) 
		        {
		            out.write(buf, 0, len);
		        }
		        if (in != null) 
		        {
		            in.close();
		        }
		        if (out != null) 
		        {
		            out.close();
		        }
		        
		        response = filePathToBeSavedTo;
	    	}
	    	catch (Exception exp)
			{
				Log.e("FinanceDataImporterFactory", "error saving file: " + exp.getMessage());
				errorResult.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
				return null;
			}
			finally
			{
				closeQuietly(in);
				closeQuietly(out);
			}
	    }
		
		return response;
	}
	
	
	/**
	 * Saves pasted text under a localized clipboard name with an extension guessed from its
	 * content; returns the path, or null with a message in errorResult.
	 */
	public static String saveFileToApp(String clipboardString, StringBuilder errorResult) 
	{
		Context context = AppDelegate.getContext();
		
		String response = null;
		String fext = null;
		String fname = null;
		String fileNameFinal = null;
		String filePathToBeSavedTo = null;
		String fileName = null;
		File filePathToBeSavedToTemp;
		int findex;
		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;

		// Returned extension includes the leading dot; null means no single type was detected,
		// which ends the call.
		fext = getFileExtensionsForTextSource(clipboardString);
		if (fext == null)
		{
			errorResult.append(context.getResources().getString(R.string.MSG_UNSUPPORTED_IMPORT_FILE_FORMAT));
			return null;
		}
		
		fileName = AppDelegate.getContext().getResources().getString(R.string.CLIPBOARD);
		fileName += fext;
		
		// Lowercasing also lowercases the localized base name, so the saved name may differ in
		// case from the resource string.
		fileName = fileName.toLowerCase(Locale.getDefault());
		fileNameFinal = fileName;
		findex = 1;
		filePathToBeSavedTo = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileName;
		filePathToBeSavedToTemp = new File(filePathToBeSavedTo);
		
		while (filePathToBeSavedToTemp.exists()) 
		{
			// The '.' always exists here because an extension was appended above; fext is reused,
			// now without the dot.
			fname = fileName.substring(0, fileName.lastIndexOf("."));
			fext = fileName.substring(fileName.lastIndexOf(".") + 1);
			fileNameFinal = String.format("%s-%d.%s", fname, findex, fext);
			filePathToBeSavedTo = FOLDER_APP_DATA + FOLDER_IMPORT_FILES + fileNameFinal;
			filePathToBeSavedToTemp = new File(filePathToBeSavedTo);

			findex++;
		}	
		
		File dir = new File(FOLDER_APP_DATA+FOLDER_IMPORT_FILES);
		dir.mkdirs();
		
		try 
		{
			File file = new File(filePathToBeSavedTo);
			file.createNewFile();
			
			fOut = new FileOutputStream(file);
			// The writer uses the platform default charset to encode the pasted text.
			myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(clipboardString);
			myOutWriter.close();
			fOut.close();		
			
			response = filePathToBeSavedTo;
			
		} 
		catch (MalformedURLException e) 
		{
			Log.e("FinanceDataImporterFactory", "MalformedURLException: " + e.getMessage(), e);
			errorResult.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
			return null;
		} 
		catch (IOException e) 
		{
			Log.e("FinanceDataImporterFactory", "IOException: " + e.getMessage(), e);
			errorResult.append(context.getResources().getString(R.string.MSG_FILE_COULD_NOT_BE_OPENED));
			return null;
		}
		finally
		{
			closeQuietly(myOutWriter);
			closeQuietly(fOut);
		}
		
		return response;
	}
	

	/**
	 * When exactly two types are detected, the earlier one in the order QIF, OFX, CSV wins, e.g.
	 * QIF plus CSV gives ".qif"; when all three are detected, each test fails and null is
	 * returned.
	 */
	private static String getFileExtensionsForTextSource(String source1)
	{
		String fileExtension = null;
		
		boolean isQif = isQifText(source1);
		boolean isOfx = isOfxtext(source1);
		boolean isCsv = isCsvtext(source1);
		
		// a type is chosen unless both other types are detected as well
		if (isQif)
		{
			if (!isOfx || !isCsv)
			{
				fileExtension = ".qif";
				return fileExtension;
			}
		}
		
		if (isOfx)
		{
			if (!isQif || !isCsv)
			{
				fileExtension = ".ofx";
				return fileExtension;
			}
		}
		
		if (isCsv)
		{
			if (!isQif || !isOfx)
			{
				fileExtension = ".csv";
				return fileExtension;
			}
		}
		
		
		return fileExtension;
	}
	
	/**
	 * Ignores IOException on close; both save paths call it in finally after the streams were
	 * already closed on success.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Detects QIF by its "!Type:" header marker anywhere in the text.
	 */
	private static boolean isQifText(String source1)
	{
		if (source1.contains("!Type:"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Accepts either OFX header style: the colon form of SGML headers or the attribute form of XML
	 * headers.
	 */
	private static boolean isOfxtext(String source1)
	{
		if (source1.contains("OFXHEADER:") || source1.contains("OFXHEADER="))
		{
			return true;
		}
		return false;
	}

	private static boolean isCsvtext(String source1)
	{
		boolean response = false;
		// A non-null delimiter also implies at least one line, so rowCount below is never zero.
		String csvValue = findCsvDelimiterinText(source1);
	    if (csvValue != null)
		{
			String[] destArray = source1.split("\n");
			int rowCount = destArray.length;
			int occurencesOfDelimiterFound = StringsHelper.countOccurencesOfString(source1, csvValue);
			
			// Ratio of delimiter occurrences to lines, not of matching lines; e.g. 10 lines with 2
			// commas each give 20/10*100 = 200, which passes, while 7 commas in 10 lines give 70,
			// which fails.
			int percentOfLinesAreValidForCSV = (int) ((float) occurencesOfDelimiterFound / rowCount * 100.0F);
			if (percentOfLinesAreValidForCSV >= 80)
			{
				response = true;
			}
		}
	    return response;
	}
	
	
	/**
	 * Returns the first candidate delimiter that splits a sampled line into at least
	 * CSV_MIN_OCCURENCES_FOUND columns, or null.
	 */
	private static String findCsvDelimiterinText(String source1)
	{
		String result = null;
		
		String[] destArray = source1.split("\n");
	    
		// Candidates are tried in this order, so a line containing both commas and semicolons
		// resolves to a comma.
		String possibleDelimeters[] = new String[]{ ",", "\t", "|", ";" };
		
		if (destArray.length == 0)
		{
			return result;
		}
		
		
		String lineToCheckForCSV;
		String[] cols;
		boolean hasFoundSomething = false;
		
		
		// detect Quicken Essentials CSV exports
		boolean isQuickenCSV;
		
		// Quicken exports carry a preamble, so for them the sample line always comes from index 6
		// onward instead of the four line kinds.
		if (source1.contains("Filter Criteria:") && source1.contains("Net Total:")) {
			isQuickenCSV = true;
		}
		else
		{
			isQuickenCSV = false;
		}
		
		for (int z = 1; z <= 4; z++)
		{
			if (!isQuickenCSV)
			{
				// Each pass samples a different line, middle, random, last, then first, giving a
				// sparse file four chances to show its delimiter.
				lineToCheckForCSV = destArray[getValidCSVLine(z, destArray)];
			}
			else
			{
				lineToCheckForCSV = destArray[getValidCSVLine(CSVImporterLineTypeEnum.LineQuicken, destArray)];
			}
			
			for (int i=0; i < possibleDelimeters.length; i++ ) {
				
				String currentDelimetter = possibleDelimeters[i];
				
				// Pattern.quote is needed because "|" is a regex metacharacter; split also drops
				// trailing empty fields, so "a,b," counts as two columns.
				cols = lineToCheckForCSV.split(Pattern.quote(currentDelimetter));
				
				if (cols.length < CSV_MIN_OCCURENCES_FOUND)
				{
					continue;
				}
				
				// check other lines
				
				int numberOfItems = cols.length;
				if (numberOfItems >= CSV_MIN_OCCURENCES_FOUND)
				{
					// The sampled line is itself in destArray, so this scan always finds a line
					// with equal column count, and the first delimiter passing the column check is
					// returned.
					for (String lineValue : destArray) {
						
						String datastring = lineValue;
						String[] cols1 = datastring.split(Pattern.quote(currentDelimetter));
						
						int numberOfItems2 = cols1.length;
						
						if (numberOfItems == numberOfItems2)
						{
							if (isQuickenCSV)
							{
								datastring.substring(1);
							}
						
							result = currentDelimetter;
							hasFoundSomething = true;
							break;
						}
					}
					
					if (hasFoundSomething)
					{
						break;
					}
				}
				
				
			}
			if (hasFoundSomething)
			{
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns an index into stringArray for the requested line kind; kinds that find no line over
	 * three characters fall back to 0, and an empty array gives -1.
	 */
	private static int getValidCSVLine(int typeOfLine, String[] stringArray)
	{
		int index = 0;
		
		if (stringArray.length <= 0)
		{
			index = -1;
		}
		else
		{
			if (typeOfLine == CSVImporterLineTypeEnum.LineMiddle)
			{
				if (stringArray.length == 1)
				{
					// With one line the index is 0; otherwise length/2, e.g. 5 lines give index 2.
					index = (stringArray.length - 1) / 2;
				}
				else
				{
					index = stringArray.length / 2;
				}
			}
			else if (typeOfLine == CSVImporterLineTypeEnum.LineRandom)
			{
				if (stringArray.length == 1)
				{
					index = 0;
				}
				else
				{
					// nextInt(length - 1) yields 0 to length-2, so the last line is never picked;
					// e.g. 5 lines give 0 to 3.
					int rndValue = new Random().nextInt(stringArray.length - 1);
					index = rndValue;
				}
			}
			else if (typeOfLine == CSVImporterLineTypeEnum.LineLast)
			{
				int i = stringArray.length - 1;

				while( i >= 0 ) 
				{
				
					String linestr = stringArray[i];
					
					int charsCount = linestr.length();
				
					// Lines of three or fewer characters are treated as too short to hold a
					// delimited row; a trailing "\r" still counts as a character.
					if (charsCount > 3)
					{
						index = i;
						break;
					}
				
					i--;
				}

			}
			else if (typeOfLine == CSVImporterLineTypeEnum.LineFirst)
			{
				int i = 0;
				
				while( i < stringArray.length ) 
				{
					String linestr = stringArray[i];
					
					int charsCount = linestr.length();
					
					if (charsCount > 3)
					{
						index = i;
						break;
					}
					
					i++;
				}
			}
			else if (typeOfLine == CSVImporterLineTypeEnum.LineQuicken)
			{
					// Skips indexes 0 to 5 of the Quicken preamble; a file with seven lines or
					// fewer, or no longer line after them, falls back to index 0.
					int i = 6;
					
					while( i < stringArray.length ) 
					{
					
						String linestr = stringArray[i];
						
						int charsCount = linestr.length();
					
						if (charsCount > 3)
						{
							index = i;
							break;
						}
					
						i++;
					}

			}
		}
			
		
		return index;
	}
	
}
