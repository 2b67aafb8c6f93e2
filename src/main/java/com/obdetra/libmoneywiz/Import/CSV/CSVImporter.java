/*
 * Reads a delimited text file of money records and turns its rows into accounts, transactions,
 * payees and categories held by the importer base class. loadFromSourceData runs first: it picks a
 * character encoding, checks for Quicken export marker phrases, guesses the delimiter from sample
 * lines, parses every row with opencsv into allLinedStrings, then picks a header row and maps its
 * titles to numeric field codes in linkedCSVArray. convertFieldsIntoImportClasses must come after
 * it and reads every row through that mapping, gathering account names, then transfer targets,
 * then one transaction per usable row. allLinedStrings is shared state: its elements are raw
 * String lines during delimiter detection and List<String> rows afterwards. The field codes the
 * code reads are 1 date, 2 amount, 3 expense, 4 income, 5 description, 6 payee, 7 category, 8
 * account, 9 transfer account and 10 checkbook number, with 0 for an unlinked column.
 */
package com.obdetra.libmoneywiz.Import.CSV;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

@SuppressWarnings({ "ignorefile", "serial", "rawtypes", "unchecked" })
public class CSVImporter extends FinanceDataImporter implements Serializable {
    
    // A location and length pair used only by splitStringByCharacter to cut out one character;
    // location starts at NSNotFound (-1).
    private class NSRange {
        public int location = NSNotFound;
        public int length = 0;
    }
    
    // Line-selection modes understood by getValidLine. detectDelimiter and findHeaderLineNum loop
    // k from LineMiddle to LineFirst, so the values 1 to 4 also set the order in which sample
    // lines are tried: middle, random, last, first. LineQuicken replaces all four for Quicken
    // export files.
    public class CSVImporterLineTypeEnum {
        // middle of the file
        static public final int LineMiddle   = 1;
        // an random line
        static public final int LineRandom   = 2;
        // last valid line
        static public final int LineLast     = 3;
        // first valid line of the file
        static public final int LineFirst    = 4;
        // first valid line of the quicken file
        static public final int LineQuicken  = 5;
    }
    
    
    // Equals -1, the same value List.indexOf returns when nothing matches, so isValueFoundOk
    // handles both with one comparison.
    private static final int NSNotFound = -1;
    
    private static final long serialVersionUID = 1612442522750515829L;
    
    // Chosen by detectDelimiter; only its first character is handed to CSVReader, and null or
    // empty means no parse is attempted.
    String delimiterCharacter;
    // Header titles copied from the row findHeaderLineNum selects; position i here pairs with
    // position i in linkedCSVArray.
    public ArrayList<String> csvLineArray;
    // One field code per header column, parallel to csvLineArray, with 0 for columns that match no
    // known title. indexOfField searches this list, so it finds only the first column that holds a
    // given code.
    public ArrayList<Integer> linkedCSVArray;
    // When true, row 0 of allLinedStrings is skipped in every pass of
    // convertFieldsIntoImportClasses; this class never sets it, so it stays false unless a caller
    // changes it.
    public boolean firstLineContainsNames = false;
    
    // Set by loadFromSourceData from isQuickenFileFormat; when true every sample line is taken
    // with LineQuicken, which starts searching at row 6.
    boolean quickenEssentialsFileType = false;
    
    // Pattern code accepted by checkCurrentDateFormatPatternWithPattern; 0 means no pattern has
    // been accepted yet.
    int currentDateFormatPattern = 0;

    
    // A remembered pairing of a header title with a field code; saveCurrentMatchupFields writes a
    // list of these as JSON with Gson and loadCurrentMatchupFields reads it back.
    public class CSVImporterMatchupObject implements Serializable
    {
        private static final long serialVersionUID = -6999085451977535942L;
        public String matchTitle;
        public int optionIndex;
        
        @Override
        public String toString() {
            // Text form is the title, three asterisks and the code, e.g. a title "Date" with code
            // 1 gives "Date***1".
            return matchTitle + "***" + optionIndex;
        }
    };
    
    
    // A sample line must split into at least this many fields before a delimiter or header row is
    // accepted; a line with two fields is not enough.
    private static final int CSV_MIN_OCCURENCES_FOUND = 3;
    
    // Becomes true once any transaction passes every check; convertFieldsIntoImportClasses returns
    // false while it stays false, even when no exception occurred.
    boolean somethingWasGoodInsideTheFile = false;
    // Holds String lines while detectDelimiter runs and List<String> rows after loadFromSourceData
    // parses the file; getValidLine measures both element kinds.
    ArrayList<Object> allLinedStrings = new ArrayList<Object>();
    // Maps localized string ids to the field codes autoLinkFields assigns on a title match;
    // HashMap iteration order decides which id is tried first for each language.
    HashMap<String, Integer> optionLstrMap = new HashMap<String, Integer>();
    // Language codes tried by autoLinkFields in list order: the switcher's current titles first,
    // then its English dialects.
    ArrayList<String> supportedLanguages;

    // Registers the eight header-title ids autoLinkFields can recognize; codes 3 and 4 have no
    // entry, so expense and income columns are never linked automatically. Null entries from the
    // language switcher are dropped before the English dialects are appended.
    public CSVImporter(String url) {
        super (url);
        this.optionLstrMap.put("BTN_DATE", Integer.valueOf(1));
        this.optionLstrMap.put("LBL_SORT_TYPE4", Integer.valueOf(2));
        this.optionLstrMap.put("BTN_DESCRIPTION", Integer.valueOf(5));
        this.optionLstrMap.put("BTN_PAYEE", Integer.valueOf(6));
        this.optionLstrMap.put("LBL_INCOME_LBL5", Integer.valueOf(7));
        this.optionLstrMap.put("LBL_RECONCILE_LBL1", Integer.valueOf(8));
        this.optionLstrMap.put("LBL_CHECKBOOK_NUMBER", Integer.valueOf(10));
        this.optionLstrMap.put("LBL_FILTER_TYPE3", Integer.valueOf(9));
        
        LanguageSwitcherManager sm = LanguageSwitcherManager.sharedManager();
        ArrayList<String> auxArr = new ArrayList<String>();
        for (Object obj : sm.getCurrentCodesTitles()) {
            if (obj != null) {
                auxArr.add((String)obj);
            }
        }
        
        auxArr.addAll(sm.supportedEnglishDialects);
        this.supportedLanguages = auxArr;
    }
    
    // Arrays.asList gives a fixed-size list, so callers cannot add to it.
    public static List<String> allowedExtensions() {
        List<String> exts = Arrays.asList(new String[]{"csv"});
        return exts;
    }
    
    // Returns -1 when no column carries the code; linkedCSVArray must already be set by
    // autoLinkFields or a caller.
    public int indexOfField(Integer field) {
        return this.linkedCSVArray.indexOf(field);
    }
    
    // Decodes the whole file with each charset name in turn and re-encodes the text; the first
    // charset whose round trip gives the same byte count is returned. Only byte counts are
    // compared, not the bytes themselves. When none matches, the loop ends on the last array
    // entry, the empty string, which loadFromSourceData treats as failure.
    public String detectEncoding(String fileUrl, int continueFromEncoding) {
        String encoding = "";
        String[] encodings = {"UTF8", "ASCII", "SJIS", "UnicodeLittleUnmarked", "UTF-16", "Cp1252",
            "EUC_JP", "ISO2022JP", "MacRoman", "ISO8859_1", ""};
        byte[] urlData = null;
        try {
            urlData = StringsHelper.readFileAsByte(fileUrl);
        } catch (Exception e) {
            Log.e("detectEncoding", "cannot get byte array from file... everything will crash");
        }
        
        String fileContents = null;
        // With continueFromEncoding k greater than 0, indexes 0 through k are all skipped, so
        // trying starts at k + 1; e.g. k = 2 first tries index 3, "UnicodeLittleUnmarked".
        // loadFromSourceData always passes 0, so it starts at "UTF8".
        boolean skipEncoding = (continueFromEncoding != 0) ? true : false;
        for (int i = 0; i < encodings.length; i++) {
            encoding = encodings[i];
            if (skipEncoding) {
                skipEncoding = (continueFromEncoding != i) ? true : false;
                continue;
            }
            
            try {
                fileContents = new String(urlData, encodings[i]);
            } catch (UnsupportedEncodingException e) {
                Log.e("detectEncoding", "unsupported encoding at index: " + i);
            }
            
            if (fileContents != null) {
                // Stays -1 when re-encoding fails, and -1 can never equal a file length, so that
                // charset is rejected.
                int size1 = NSNotFound;
                try {
                    size1 = fileContents.getBytes(encodings[i]).length;
                } catch (UnsupportedEncodingException e) {
                    Log.e("decodeQIFAtURL", "unsupported encoding at index: " + i);
                }
                // Also accepted when the file is exactly 3 bytes longer than the re-encoded text
                // and begins with 0xEF 0xBB 0xBF, the UTF-8 byte order mark.
                if (size1 == urlData.length ||                  // good to go
                    (((urlData.length - size1) == 3) && (urlData.length > 3) && 
                        (urlData[0] == (byte)239) &&
                        (urlData[1] == (byte)187) &&
                        (urlData[2] == (byte)191))) {
                    return encoding;
                }
            }
        }
        return encoding;
    }
    
    
    
    // Reports true only when the decoded text contains both marker phrases anywhere; a failure to
    // read or decode the file gives false.
    public boolean isQuickenFileFormat(String importSourceURL, String encoding) {
        boolean z = false;
        byte[] urlData = null;
        try {
            urlData = StringsHelper.readFileAsByte(importSourceURL);
        } catch (Exception e) {
            Log.e("detectEncoding", "cannot get byte array from file... everything will crash");
            return z;
        }
        
        String fileContents = null;
        try {
            fileContents = new String(urlData, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.e("detectEncoding", "unsupported encoding at index: ");
            return z;
        }
        if (fileContents != null && 
            fileContents.indexOf("Filter Criteria:") != -1 &&
            fileContents.indexOf("Net Total:") != -1)
        {
            z = true;
        }
        return z;
    }
    
    
    // Returns the first candidate among comma, tab, pipe and semicolon that splits a sample line
    // into at least three fields. It returns "" when the file cannot be read or decoded, null on
    // any exception, and null when no candidate succeeds on any sample. Because the sample line is
    // itself one of allLines, the inner scan always finds a line with the same count.
    public String detectDelimiter(String importSourceURL, String encoding) {
        String delimiter = null;
        byte[] urlData = null;
        try {
            urlData = StringsHelper.readFileAsByte(importSourceURL);
        } catch (Exception e) {
            Log.e("detectEncoding", "cannot get byte array from file... everything will crash");
            return "";
        }
        
        String fileContents = null;
        try {
            fileContents = new String(urlData, encoding);
        } catch (UnsupportedEncodingException e) {
            Log.e("detectEncoding", "unsupported encoding at index: ");
            return "";
        }
        
        try {
            // normalize carriage returns, new lines and other line separators
            fileContents = fileContents.replace("\r\n", "\n");
            fileContents = fileContents.replace("\n\r", "\n");
            fileContents = fileContents.replace(Character.toString((char)0x000B), "\n");
            fileContents = fileContents.replace(Character.toString((char)0x000C), "\n");
            fileContents = fileContents.replace(Character.toString((char)0x000D), "\n");
            fileContents = fileContents.replace(Character.toString((char)0x0085), "\n");
            
            Pattern rNewLine = Pattern.compile("\n");
            String[] allLines = StringsHelper.FASTcustomSplitFromString(fileContents, "\n", rNewLine);
            
            // update all lines array
            this.allLinedStrings.removeAll(this.allLinedStrings);
            this.allLinedStrings.addAll(Arrays.asList(allLines));
            Log.e("import csv", "number of lines " + this.allLinedStrings.size());
            
            String s1 = allLines[getValidLine(CSVImporterLineTypeEnum.LineMiddle)];
            
            boolean delimiterFound = false;
            String[] possibleDelimiters = { ",", "\t", "|", ";" };
            // k runs through 1 to 4: middle, random, last, then first non-short line, moving on
            // only when no candidate worked on the previous sample.
            for (int k = CSVImporterLineTypeEnum.LineMiddle; k <= CSVImporterLineTypeEnum.LineFirst; k++) {
                String firstLine;
                // For Quicken files every pass uses the same row-6-onward sample, so the four
                // passes give the same result.
                if (!this.quickenEssentialsFileType) {
                    firstLine = allLines[getValidLine(k)];
                } else {
                    firstLine = allLines[getValidLine(CSVImporterLineTypeEnum.LineQuicken)];
                }
                
                for (int i = 0; i < possibleDelimiters.length; i++) {
                    int numberOfItems = splitStringByCharacter(possibleDelimiters[i], firstLine).size();
                    if (numberOfItems >= CSV_MIN_OCCURENCES_FOUND) {
                        for (int lineIndex = 0; lineIndex < allLines.length; lineIndex++) {
                            String secondLine = allLines[lineIndex];
                            int numberOfItemsSecond = splitStringByCharacter(possibleDelimiters[i], secondLine).size();
                            if (numberOfItemsSecond == numberOfItems) {
                                if (quickenEssentialsFileType) {
                                    secondLine = secondLine.substring(1);
                                }
                                delimiterFound = true;
                                delimiter = possibleDelimiters[i];
                                break;
                            }
                        }
                        // No other candidate is tried on this sample once one reaches three
                        // fields.
                        break;
                    }
                }
                // Stops sampling as soon as a delimiter is set.
                if (delimiterFound) {
                    break;
                }
            }
            // Emptied again so loadFromSourceData can refill the list with parsed rows instead of
            // raw lines.
            this.allLinedStrings.removeAll(this.allLinedStrings);
        } catch (Exception e) {
            // Any runtime failure, such as an out-of-range sample index, yields null, which
            // loadFromSourceData treats the same as no delimiter.
            return null;
        }
        
        return delimiter;
    }
    
    
    // Uses the same sampling as detectDelimiter on parsed rows: for the first sample with at least
    // three fields it returns the earliest row with the same field count. E.g. row sizes [2, 5, 5,
    // 5, 5]: the middle sample is index (5 - 1) / 2 = 2 with 5 fields, and the first 5-field row
    // is index 1, which becomes the header. If no sample reaches three fields, the first row with
    // more than 3 characters is returned, or the Quicken start row.
    public int findHeaderLineNum() {
        List list = (List)this.allLinedStrings.get(getValidLine(CSVImporterLineTypeEnum.LineMiddle));
        for (int k = CSVImporterLineTypeEnum.LineMiddle; k <= CSVImporterLineTypeEnum.LineFirst; k++) {
            List<String> firstLine;
            if (!this.quickenEssentialsFileType) {
                firstLine = (List<String>)this.allLinedStrings.get(getValidLine(k));
            } else {
                firstLine = (List<String>)this.allLinedStrings.get(getValidLine(CSVImporterLineTypeEnum.LineQuicken));
            }
            
            int numberOfItems = firstLine.size();
            if (numberOfItems >= CSV_MIN_OCCURENCES_FOUND) {
                for (int lineIndex = 0; lineIndex < this.allLinedStrings.size(); lineIndex++) {
                    List<String> secondLine = (List<String>)this.allLinedStrings.get(lineIndex);
                    int numberOfItemsSecond = secondLine.size();
                    if (numberOfItemsSecond == numberOfItems) {
                        return lineIndex;
                    }
                }
            }
        }
        return getValidLine(!this.quickenEssentialsFileType ? CSVImporterLineTypeEnum.LineFirst : CSVImporterLineTypeEnum.LineQuicken);
    }
    
    
    // Repeats encoding, Quicken and delimiter detection, then parsing, while the encoding is
    // non-empty and no rows were loaded, up to 50 passes; the random sample line in
    // detectDelimiter can make a later pass choose a different delimiter. On success it selects
    // the header row, copies its titles and links fields. Returns false on empty encoding, no
    // rows, no parse or any exception.
    @Override
    public boolean loadFromSourceData() {
        try {
            this.isThreadDataLoadSuccessfull = false;
            
            int max_steps = 0;
            String encoding = "";
            
            do {
                max_steps++;
                encoding = detectEncoding(this.importSourceURL, 0);
                this.quickenEssentialsFileType = isQuickenFileFormat(this.importSourceURL, encoding);
                this.delimiterCharacter = detectDelimiter(this.importSourceURL, encoding);
                // Checked only after both detections ran with the empty name; an empty encoding
                // ends loading at once.
                if (encoding.equals("")) {
                    return false;
                }                
                if (this.delimiterCharacter != null && this.delimiterCharacter.length() > 0) {
                    // CSVReader handles quoted fields itself; only the delimiter's first character
                    // is used.
                    CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(this.importSourceURL), encoding), this.delimiterCharacter.charAt(0));
                    try {
                    List<String[]> allElements = reader.readAll();
                    this.allLinedStrings.removeAll(this.allLinedStrings);
                    for (String[] el : allElements) {
                        // replace quotes at the end of the string
                        for (int i = 0; i < el.length; i++) {
                            // Strips one trailing quote from the trimmed cell, e.g. abc" becomes
                            // abc and a lone quote becomes empty. Cells without a trailing quote
                            // keep their surrounding spaces.
                            if (el[i].trim().endsWith("\"")) {
                                if (el[i].trim().length() > 1) {
                                    el[i] = el[i].trim().substring(0, el[i].trim().length()-1);
                                } else {
                                    el[i] = "";
                                }
                            }
                        }
                        // Arrays.asList wraps the array in a fixed-size list, which is why
                        // convertFieldsIntoImportClasses copies a row before padding it.
                        this.allLinedStrings.add(Arrays.asList(el));
                    }
                    } finally {
                    // Runs even when readAll throws, so the file stream is closed before the outer
                    // catch.
                    reader.close();
                    }
                    
                    // Set only when a delimiter existed and readAll completed.
                    this.isThreadDataLoadSuccessfull = true;
                }
            }while (!encoding.equals("") && (allLinedStrings.size() < 1 || !this.isThreadDataLoadSuccessfull) && max_steps < 50);
            
            // Also fails when all 50 passes were used up, including when the last pass loaded
            // rows.
            if (encoding.equals("") || allLinedStrings.size() < 1 || !this.isThreadDataLoadSuccessfull || max_steps == 50) {
                return false;
            }
            
            // Row index into the parsed rows; its cells become the column titles.
            int headerLineNum = findHeaderLineNum();
            
            // set current title fields
            this.csvLineArray = new ArrayList<String>();
            // Copies the cells into a fresh ArrayList so edits to the titles leave the parsed row
            // unchanged.
            this.csvLineArray.addAll((List<String>)allLinedStrings.get(headerLineNum));
            
            // Fills linkedCSVArray, which every later field lookup depends on.
            autoLinkFields();
            this.isThreadDataLoadSuccessfull = true;
        } catch (Exception exception) {
            Log.e("eroare", "eroare detectata" + exception.getMessage(), exception);
            this.isThreadDataLoadSuccessfull = false;
        }
        return this.isThreadDataLoadSuccessfull;
    }
    
    // Returns -1 for an empty list. LineMiddle gives (size - 1) / 2, e.g. 10 rows give 4.
    // LineRandom gives an index from 0 to size - 2, never the last row, e.g. 10 rows give 0..8.
    // LineLast and LineFirst give the last or first element whose total characters exceed 3, and
    // LineQuicken does the same starting at index 6. When nothing qualifies, or the type is
    // unknown, the result is 0.
    public int getValidLine(int type) {
        int validIndex = 0;
        if (this.allLinedStrings.size() <= 0) {
            validIndex = -1;
        }
        else if (type == CSVImporterLineTypeEnum.LineMiddle) {
            if (this.allLinedStrings.size() != 1) {
                validIndex = (allLinedStrings.size() - 1) / 2;
            } else {
                validIndex = 0;
            }
        } else if (type == CSVImporterLineTypeEnum.LineRandom) {
            Random rn = new Random();
            if (this.allLinedStrings.size() == 1) {
                validIndex = 0;
            } else {
                int n = Integer.MAX_VALUE;
                // nextInt(Integer.MAX_VALUE) is non-negative, so the remainder lies in 0..size-2.
                validIndex = rn.nextInt(n) % (allLinedStrings.size() - 1);
            }
        } else if (type == CSVImporterLineTypeEnum.LineLast) {
            for (int i = allLinedStrings.size() - 1; i >= 0; i--) {
                Object fieldsArray = allLinedStrings.get(i);
                int charsCount = 0;
                if (fieldsArray instanceof String) {
                    charsCount = ((String)fieldsArray).length();
                } else if (fieldsArray instanceof List) {
                    for (String line : (List<String>)fieldsArray) {
                        charsCount += line.length();
                    }
                }
                // A row counts only with more than 3 characters, so a raw line "a,b" or a parsed
                // row ["a","b"] is passed over as too short.
                if (charsCount > 3) {
                    validIndex = i;
                    break;
                }
            }
        } else if (type == CSVImporterLineTypeEnum.LineFirst) {
            for (int i = 0; i < allLinedStrings.size(); i++) {
                Object fieldsArray = allLinedStrings.get(i);
                int charsCount = 0;
                if (fieldsArray instanceof String) {
                    charsCount = ((String)fieldsArray).length();
                } else if (fieldsArray instanceof List) {
                    for (String line : (List<String>)fieldsArray) {
                        charsCount += line.length();
                    }
                }
                if (charsCount > 3) {
                    validIndex = i;
                    break;
                }
            }
        } else if (type == CSVImporterLineTypeEnum.LineQuicken) {
            for (int i = 6; i < allLinedStrings.size(); i++) {
                Object fieldsArray = allLinedStrings.get(i);
                int charsCount = 0;
                if (fieldsArray instanceof String) {
                    charsCount = ((String)fieldsArray).length();
                } else if (fieldsArray instanceof List) {
                    for (String line : (List<String>)fieldsArray) {
                        charsCount += line.length();
                    }
                }
                if (charsCount > 3) {
                    validIndex = i;
                    break;
                }
            }
        }
        return validIndex;
    }
    
    // Accepts every value except -1; used on results of indexOfField to tell whether a field has a
    // column.
    public boolean isValueFoundOk(int val) {
        return val != NSNotFound &&
        val != -1;
    }
    
    // Counts fields for detectDelimiter. It walks the characters, toggling an in-quotes flag at
    // each double quote; at the first delimiter outside quotes it emits the trimmed,
    // quote-stripped prefix and continues with the trimmed rest, and when no delimiter remains the
    // rest is the last field. E.g. a, "b,c" ,d split on comma gives [a, b,c, d]: three fields. An
    // empty line gives an empty list.
    public ArrayList<String> splitStringByCharacter(String delimiter, String line) {
        boolean quotesFound = false;
        String initialLine = line;
        ArrayList<String> result = new ArrayList<String>();
        
        // crude implementation of csv reader
        
        while (line.length() > 0) {
            boolean delimiterWasFound = false;
            for (int i = 0; i < line.length(); i++) {
                NSRange rng = new NSRange();
                rng.location = i;
                rng.length = 1;

                // The delimiter is compared as a one-character string, so only single-character
                // delimiters can ever match.
                String ch = line.substring(rng.location, rng.location + rng.length);
                if (ch.equals("\"")) {
                    // The flag is false whenever a cut is made, so each remaining piece starts
                    // outside quotes.
                    if (quotesFound) {
                        quotesFound = false;
                    } else {
                        quotesFound = true;
                    }
                } else if (ch.equals(delimiter)) {
                    if (!quotesFound) {
                        result.add(line.substring(0, i).trim().replace("\"", ""));
                        line = line.substring(i + 1).trim();
                        delimiterWasFound = true;
                        break;
                    }
                }
            }
            if (!delimiterWasFound) {
                result.add(line.trim().replace("\"", ""));
                break;
            }
        }
        
        // if the last character of the line is the delimiter that means that there is another empty column containing nothing
        if (initialLine.length() > 0) {
            if (initialLine.substring(initialLine.length() - 1).equals(delimiter)) {
                result.add("");
            }
        }
        
        return result;
    }
    
    
    @Override
    public String getAmountFromString(String currentAmount) {
        String strippedString = null;
        if (currentAmount.startsWith("(") && currentAmount.endsWith(")")) {
            currentAmount = currentAmount.replace("(", "");
            currentAmount = currentAmount.replace(")", "");
        }
        
        strippedString = currentAmount.replaceAll("[^\\d,.+-]", "");
        if (strippedString.length() <= 0) {
            strippedString = null;
        } else {
            currentAmount = strippedString;
        }
        return strippedString;
        
    }

    // Boxes the code with NumberHelper.intNumber before searching linkedCSVArray; -1 means the
    // field is not linked.
    public int indexOfField(int field) {
        return this.linkedCSVArray.indexOf(NumberHelper.intNumber(field));
    }
    
    // For each header title, tries the languages in order and, within a language, every id in
    // optionLstrMap, comparing lowercase forms under the device's default locale. The first match
    // whose code is not yet used wins; titles that match nothing, or only codes already taken, get
    // 0. E.g. if two columns both match the date label, the first gets 1 and the second gets 0.
    // One code is added per title, keeping the result parallel to csvLineArray.
    public void autoLinkFields() {
        ArrayList<Integer> _linkedCSVArray = new ArrayList<Integer>();
        for (String csvField : this.csvLineArray) {
            boolean isFieldLinked = false;
            for (String language : this.supportedLanguages) {
                boolean stop = false;
                for (String fieldLstrId : this.optionLstrMap.keySet()) {
                    String localized = LanguageSwitcherManager.LSTRLANG(fieldLstrId, language);
                    Integer option = this.optionLstrMap.get(fieldLstrId);
                    if (csvField.toLowerCase(Locale.getDefault()).equals(localized.toLowerCase(Locale.getDefault()))) {
                        // A taken code does not stop the search: other ids and later languages are
                        // still tried for this title.
                        if (!_linkedCSVArray.contains(option)) {
                            _linkedCSVArray.add(option);
                            stop = true;
                            isFieldLinked = true;
                            break;
                        }
                    }
                }
                if (stop) {
                    break;
                }
            }
            
            if (!isFieldLinked) {
                _linkedCSVArray.add(NumberHelper.intNumber(0));
            }
        }
        this.linkedCSVArray = _linkedCSVArray;
    }
    

    // A null dateTR returns false. With no stored pattern, the first offered pattern is recorded
    // and true is returned; the same pattern again also returns true. A different pattern is
    // adopted only when patternSTR is non-empty and every transaction in trArray and in each
    // account's list parses with it; all those dates are then re-parsed, the pattern is stored and
    // true is returned, otherwise false.
    public boolean checkCurrentDateFormatPatternWithPattern(int pattern, Date dateTR, String patternSTR, ArrayList<FDITransaction> trArray, ArrayList<FDIAccount> accArray) {
        boolean canConvertDates;
        
        if (dateTR == null) {
            canConvertDates = false;
        } else {
            if (this.currentDateFormatPattern == 0) {
                this.currentDateFormatPattern = pattern;
            } else if (this.currentDateFormatPattern != pattern) {
                canConvertDates = true;
                if (!patternSTR.equals("")) {
                    // All dates are checked before any is changed, so a pattern that fails on one
                    // transaction leaves every date as it was.
                    for (FDITransaction tr : trArray) {
                        Date newDate = DateHelper.dateFromString(tr.dateStr, patternSTR);
                        if (newDate == null) {
                            canConvertDates = false;
                            break;
                        }
                    }
                    
                    if (canConvertDates) {
                        for (FDIAccount acc : accArray) {
                            for (FDITransaction tr : acc.transactionsArray) {
                                Date newDate = DateHelper.dateFromString(tr.dateStr, patternSTR);
                                if (newDate == null) {
                                    canConvertDates = false;
                                    break;
                                }
                            }
                            if (!canConvertDates)
                                break;
                        }
                    }
                    
                    if (canConvertDates) {
                        for (FDITransaction tr : trArray) {
                            tr.date =  DateHelper.dateFromString(tr.dateStr, patternSTR);
                        }
                        
                        for (FDIAccount acc : accArray) {
                            for (FDITransaction tr : acc.transactionsArray) {
                                tr.date = DateHelper.dateFromString(tr.dateStr, patternSTR);
                            }
                        }
                    }
                } else {
                    canConvertDates = false;
                }
                
                if (canConvertDates) {
                    this.currentDateFormatPattern = pattern;
                }
                
                return canConvertDates;
            }
            canConvertDates = true;
        }
        return canConvertDates;
    }
    
    // Reads the JSON array saved under IMPORT_CSV_MATCHUP_FIELDS_TITLES in the private
    // LibraryPreferences store; returns an empty list when nothing has been saved.
    public ArrayList<CSVImporterMatchupObject> loadCurrentMatchupFields() {
        SharedPreferences appPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        String dataArray = appPrefs.getString("IMPORT_CSV_MATCHUP_FIELDS_TITLES", null);
        ArrayList<CSVImporterMatchupObject> res = new ArrayList<CSVImporterMatchupObject>();
        
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        
        if (dataArray != null) {
            res.addAll(Arrays.asList(gson.fromJson(dataArray, CSVImporterMatchupObject[].class)));
        }
        
        return res;
    }
    
    // Merges the current column mapping into the saved list: for each field code 1 to 10 that has
    // a column, an entry with the same title gets the new code, or a new entry is appended.
    // Entries for titles absent from this file are kept. E.g. saved [Date***1] with "Date" now
    // linked to code 5 becomes [Date***5]. commit writes the JSON back synchronously.
    public void saveCurrentMatchupFields() {
        SharedPreferences appPrefs = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        String dataArray = appPrefs.getString("IMPORT_CSV_MATCHUP_FIELDS_TITLES", null);
        
        GsonBuilder gsonb = new GsonBuilder();
        Gson gson = gsonb.create();
        
        ArrayList<CSVImporterMatchupObject> dictSettings = new ArrayList<CSVImporterMatchupObject>();
        if (dataArray != null) {
            dictSettings.addAll(Arrays.asList(gson.fromJson(dataArray, CSVImporterMatchupObject[].class)));
        }
        
        for (int i = 1; i < 11; i++) {
            int position;
            String itemTitle;
            boolean valueFound = false;
            if (isValueFoundOk(indexOfField(i))) {
                position = indexOfField(i);
                // Needs csvLineArray and linkedCSVArray to be set and parallel, so position
                // indexes the matching title.
                itemTitle = this.csvLineArray.get(position);
                for (int dictIndex = 0; dictIndex < dictSettings.size(); dictIndex++) {
                    CSVImporterMatchupObject dictItem = dictSettings.get(dictIndex);
                    if (dictItem.matchTitle.equals(itemTitle)) {
                        dictItem.optionIndex = i;
                        valueFound = true;
                        break;
                    }
                }
                if (!valueFound) {
                    CSVImporterMatchupObject newObj = new CSVImporterMatchupObject();
                    newObj.matchTitle = itemTitle;
                    newObj.optionIndex = i;
                    dictSettings.add(newObj);
                }
            }
        }
        SharedPreferences.Editor e = appPrefs.edit();
        e.putString("IMPORT_CSV_MATCHUP_FIELDS_TITLES", gson.toJson(dictSettings));
        e.commit();
    }
    
    // Appends the category, then recursively its children sorted case-insensitively by name, so
    // each parent precedes its whole subtree. E.g. Food with children "snacks" and "Bars" gives
    // Food, Bars, snacks. The sort reorders childCategories in place.
    public ArrayList<FDICategory> expandCategory(FDICategory category, ArrayList<FDICategory> categories) {
        categories.add(category);
        
        List<FDICategory> sortedChilds = category.childCategories;
        Collections.sort(sortedChilds, new Comparator<FDICategory>() {
            public int compare(FDICategory result1, FDICategory result2) {
                return result1.name.compareToIgnoreCase(result2.name);
            }
        });
        
        for (FDICategory childCategory : sortedChilds) {
            categories = expandCategory(childCategory, categories);
        }
        
        return categories;
    }
    
    // The field must be linked: an index of -1 passes the size test and makes get throw. A row too
    // short for the column gives "".
    public String cellAtField(int field, List<String> lineArray) {
        int idx = indexOfField(field);
        return idx < lineArray.size() ? lineArray.get(idx) : "";
    }
    
    // Makes three passes over allLinedStrings. The first collects account names from the code 8
    // column, or creates one account named after the file; the second adds transfer targets from
    // the code 9 column or from payee cells written as <Name>; the third turns each usable row
    // into a transaction on its account. It then stores accounts, sorted payees and ordered
    // categories and runs the base-class date and amount detection. Returns true only without
    // exceptions and with at least one transaction kept.
    public boolean convertFieldsIntoImportClasses() {
        boolean result = false;
        
        try {
            ArrayList<FDIAccount> _accountsArray;
            // Name of the single fallback account; stays "" when an account column exists.
            String defaultAccountNameCreatedAutomatically = "";
            
            _accountsArray = new ArrayList<FDIAccount>();
            
            // Column indexes are taken once here; later passes read cells directly with
            // lineArray.get at these positions.
            int indexPayees = indexOfField(6);
            int indexCategories = indexOfField(7);
            
            // create payees array and categories array from loaded file
            ArrayList<FDICategory> _categories = new ArrayList<FDICategory>();
            HashMap<String, FDICategory> categoryExpenseNamesDict = new HashMap<String, FDICategory>();
            HashMap<String, FDICategory> categoryIncomeNamesDict = new HashMap<String, FDICategory>();
            ArrayList<String> _payeesArray = new ArrayList<String>();
            
            
            // scan for accounts
            
            int indexAccounts = indexOfField(8);
            if (isValueFoundOk(indexAccounts)) {
                for (int i = 0; i < allLinedStrings.size(); i++) {
                    if (this.firstLineContainsNames && i == 0) {
                        continue;
                    }
                    
                    List<String> lineFieldsArray = (List<String>) allLinedStrings.get(i);
                    // Rows with fewer than three cells are skipped in every pass.
                    if (lineFieldsArray.size() >= 3) {
                        
                        // Blank account cells add no account.
                        if (cellAtField(8, lineFieldsArray).trim().equals("")) {
                            continue;
                        }
                        
                        String accountName = cellAtField(8, lineFieldsArray).trim();
                        FDIAccount accountTemp = new FDIAccount();
                        accountTemp.setName(accountName);
                        accountTemp.setBalance(0.0);
                        accountTemp.setType("CASH");
                        accountTemp.transactionsArray = new ArrayList<FDITransaction>();
                        
                        boolean accFoundInArray = false;
                        for (int k = 0; k < _accountsArray.size(); k++) {
                            if (_accountsArray.get(k).name.equals(accountName)) {
                                accFoundInArray = true;
                                break;
                            }
                        }
                        
                        // Placeholder names, "Account", "Accounts" and the localized
                        // LBL_RECONCILE_LBL1 and BTN_NONE texts, count as already present, so no
                        // account is created for them.
                        if (accountName.equals("Account") || accountName.equals("Accounts") || 
                            accountName.equals(AppDelegate.getContext().getResources().getString(R.string.LBL_RECONCILE_LBL1)) ||
                            accountName.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE))) {
                            accFoundInArray = true;
                        }
                        
                        if (!accFoundInArray) {
                            _accountsArray.add(accountTemp);
                        }
                    }
                }
                
                // Sorted case-insensitively, but the duplicate check above is case-sensitive, so
                // "Cash" and "cash" become two accounts.
                Collections.sort(_accountsArray, new Comparator<FDIAccount>() {
                    public int compare(FDIAccount result1, FDIAccount result2) {
                        return result1.name.compareToIgnoreCase(result2.name);
                    }
                });
            } else {
                // Without an account column a single account named after the file, e.g.
                // "bank.csv", receives every row.
                String fName = new File(this.importSourceURL).getName();
                FDIAccount account = new FDIAccount();
                account.setName(fName);
                account.setBalance(0.0);
                account.setType("CASH");
                account.transactionsArray = new ArrayList<FDITransaction>();
                defaultAccountNameCreatedAutomatically = fName;
                _accountsArray.add(account);
            }
            
            // scan for transfers
            int indexTransfers = indexOfField(9); // transfers account
            
            // Runs when either a transfer column or a payee column is linked; with both linked, a
            // row is considered only if both cells are non-blank.
            if (isValueFoundOk(indexTransfers) || this.isValueFoundOk(indexPayees)) {
                for (int i = 0; i < allLinedStrings.size(); i++) {
                    
                    if (this.firstLineContainsNames && i == 0) {
                        continue;
                    }
                    
                    List<String> lineArray = (List<String>)allLinedStrings.get(i);
                    
                    if (lineArray.size() < 3) {
                        continue;
                    }
                    
                    try {
                        if (this.isValueFoundOk(indexTransfers)) {
                            if (lineArray.get(indexTransfers).trim().equals("")) {
                                continue;
                            }
                        }
                        if (this.isValueFoundOk(indexPayees)) {
                            if (lineArray.get(indexPayees).trim().equals("")) {
                                continue;
                            }
                        }
                    } catch(Exception e) {
                        // column missing on this line
                    }
                    
                    String accountName = "";
                    
                    try {
                        if (this.isValueFoundOk(indexTransfers)) {
                            accountName = lineArray.get(indexTransfers).trim();
                        } else if (this.isValueFoundOk(indexPayees)) {
                            accountName = lineArray.get(indexPayees).trim();
                            // Only a payee written as <Name> names a transfer account: "<Savings>"
                            // gives "Savings", while "<>" is too short. Every angle bracket is
                            // removed, so "<a<b>" gives "ab".
                            if (accountName.length() > 2 && accountName.charAt(0) == '<' && accountName.charAt(accountName.length() - 1) == '>') {
                                accountName = accountName.replace("<", "");
                                accountName = accountName.replace(">", "");
                            } else {
                                accountName = "";
                            }  
                        }
                    } catch (Exception e) {
                        // column missing on this line
                    }
                    
                    if (accountName.equals("")) {
                        continue;
                    }
                    
                    FDIAccount accountTemp = new FDIAccount();
                    accountTemp.setName(accountName);
                    accountTemp.setBalance(0.0);
                    accountTemp.setType("CASH");
                    accountTemp.transactionsArray = new ArrayList<FDITransaction>();
                    
                    boolean accFoundInArray = false;
                    for (int k = 0; k < _accountsArray.size(); k++) {
                        if (_accountsArray.get(k).name.equals(accountName)) {
                            accFoundInArray = true;
                            break;
                        }
                    }
                    
                    // Transfer placeholders, "Transfer", "Transfers" and the localized
                    // LBL_FILTER_TYPE3 and BTN_NONE texts, never become accounts.
                    if (accountName.equals("Transfer") || accountName.equals("Transfers") ||
                        accountName.equals(AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3)) ||
                        accountName.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE))) {
                        accFoundInArray = true;
                    }
                    
                    if (!accFoundInArray) {
                        _accountsArray.add(accountTemp);
                    }
                }
                
                Collections.sort(_accountsArray, new Comparator<FDIAccount>() {
                    public int compare(FDIAccount result1, FDIAccount result2) {
                        return result1.name.compareToIgnoreCase(result2.name);
                    }
                });
            }
            
            // -----------------------------------------------------------------------------
            // now parse lines one more time and set transactions for each account
            
            for (int i = 0; i < allLinedStrings.size(); i++) {
                if (this.firstLineContainsNames && i == 0) {
                    continue;
                }
                
                boolean thisTransactionShouldBeIgnored = false;
                // Copied because parsed rows are fixed-size lists and padding needs add.
                ArrayList<String> lineArray = new ArrayList<String>();
                lineArray.addAll((List<String>)allLinedStrings.get(i));
                if (lineArray.size() >= 3) {
                    // Pads to the header width so the direct lineArray.get(indexCategories) below
                    // works on short rows; e.g. a 4-cell row under a 6-column header gains 2 empty
                    // cells.
                    if (lineArray.size() < this.linkedCSVArray.size()) {
                        for (int padIndex = 0; padIndex < (this.linkedCSVArray.size() - lineArray.size()); padIndex++) {
                            lineArray.add("");
                        }
                    }
                    
                    int emptyIndexes = 0;
                    for (int lineIndex = 0; lineIndex < lineArray.size(); lineIndex++) {
                        if (lineArray.get(lineIndex).trim().equals("")) {
                            emptyIndexes++;
                        }
                    }
                    // Rows whose cells are all blank are skipped.
                    if (emptyIndexes == lineArray.size()) {
                        continue;
                    }
                    
                } else {
                    continue;
                }
                
                FDIAccount currentAcc = null;
                String currentDesc = "";
                String currentCategory = "";
                String currentPayee = "";
                String currentDate = "";
                String currentAmount = "";
                String currentTransferAccount = "";
                boolean payeeTransferDetected = false;
                FDITransaction transaction = null;
                
                ArrayList<FDITransaction> transactionsArray = null;
                // The account is looked up by exact name; a blank or placeholder account cell
                // finds none and the row is skipped below. The account's list is copied, appended
                // to, and assigned back at the end of the row.
                if (isValueFoundOk(indexOfField(8))) {
                    String currentAccName = cellAtField(8, lineArray).trim();
                    for (int y = 0; y < _accountsArray.size(); y++) {
                        FDIAccount acc = _accountsArray.get(y);
                        if (acc.name.equals(currentAccName)) {
                            if (acc.transactionsArray == null) {
                                transactionsArray = new ArrayList<FDITransaction>();
                            } else {
                                transactionsArray = new ArrayList<FDITransaction>();
                                transactionsArray.addAll(acc.transactionsArray);
                            }
                            currentAcc = acc;
                            break;
                        }
                    }
                } else {
                    FDIAccount acc = null;
                    // Looks for the fallback account by name; if no name matches, the loop leaves
                    // acc at the last account in the list.
                    for (int idxAcc = 0; idxAcc < _accountsArray.size(); idxAcc++) {
                        acc = _accountsArray.get(idxAcc);
                        if (acc.name.equals(defaultAccountNameCreatedAutomatically)) {
                            break;
                        }
                    }
                    currentAcc = acc;
                    if (acc.transactionsArray == null) {
                        transactionsArray = new ArrayList<FDITransaction>();
                    } else {
                        transactionsArray = new ArrayList<FDITransaction>();
                        transactionsArray.addAll(acc.transactionsArray);
                    }
                }
                
                if (currentAcc == null) {
                    continue;
                }
                
                transaction = new FDITransaction();
                
                if (isValueFoundOk(indexOfField(5))) { // description
                    currentDesc = cellAtField(5, lineArray).trim();
                }
                
                // The transfer column has priority; otherwise a payee written as <Name> marks the
                // row as a transfer to Name.
                if (isValueFoundOk(indexOfField(9))) {
                    currentTransferAccount = cellAtField(9, lineArray).trim();
                }else if (isValueFoundOk(indexOfField(6))) {
                    String payee = cellAtField(6, lineArray);
                    if (payee != null) {
                        payee = payee.trim();
                        if (payee.length() > 2 && payee.charAt(0) == '<' && payee.charAt(payee.length() - 1) == '>') {
                            currentTransferAccount = payee.substring(1, payee.length() - 1);
                            payeeTransferDetected = true;
                        }
                    }
                }
                
                // checkbook number
                int indexOfFieldValue = indexOfField(10);
                // NumberFormat parses a leading number, so "12A" parses and is kept as written.
                // When parsing fails, values of 4 or more characters are dropped and shorter ones
                // keep only their digits when any exist, e.g. "#12" becomes "12" and "Cash"
                // becomes empty.
                if (isValueFoundOk(indexOfFieldValue)) {
                    String currentCheckbookNumber = cellAtField(10, lineArray).trim();
                    NumberFormat f = DecimalFormat.getNumberInstance();
                    Number myNumber = null;
                    if (!currentCheckbookNumber.equals("")) {
                        try {
                            myNumber = f.parse(currentCheckbookNumber);
                        } catch (ParseException e) {
                            myNumber = null;
                        }
                    }
                    
                    if (myNumber == null) {
                        if (currentCheckbookNumber.length() >= 4) { // more than 3 characters
                            currentCheckbookNumber = "";
                        } else {
                            String strippedString = currentCheckbookNumber.replaceAll("[^\\d]", "");
                            if (strippedString.length() > 0) {
                                currentCheckbookNumber = strippedString;
                            }
                        }
                    }
                    
                    if (currentCheckbookNumber.length() > 0) {
                        transaction.checkbookNumber = currentCheckbookNumber;
                    }
                }
                
                if (isValueFoundOk(indexOfField(7))) { // category
                    
                    // nothing to do here if the transfers are enabled
                    if (currentTransferAccount.equals("")) {
                        currentCategory = cellAtField(7, lineArray).trim();
                        String[] subNames = StringsHelper.customSplitFromString(currentCategory, ":");
                        if (subNames.length <= 1) {
                            subNames = StringsHelper.customSplitFromString(currentCategory, ">");
                        }
                        String curFullName = null;
                        for (String name : subNames) {
                            if (curFullName == null) {
                                curFullName = name.trim();
                            } else {
                                curFullName = curFullName + ":" + name.trim();
                            }
                        }
                        currentCategory = curFullName;
                    }
                }
                
                if (isValueFoundOk(indexOfField(6))) { // payee
                    // Transfers carry no payee, so the payee cell is ignored for them.
                    if (currentTransferAccount.equals("") && !payeeTransferDetected) {
                        currentPayee = cellAtField(6, lineArray).trim();
                    }
                }
                
                if (isValueFoundOk(indexOfField(1))) { // date
                    currentDate = cellAtField(1, lineArray).trim();
                }
                
                
                // A single amount column wins over expense and income columns. Parentheses mean
                // negative: "(25.00)" becomes "-25.00"; the flag is read before
                // getAmountFromString strips them.
                if (isValueFoundOk(indexOfField(2))) { // money
                    
                    currentAmount = cellAtField(2, lineArray).trim();
                    boolean amountInParentheses = currentAmount.startsWith("(") && currentAmount.endsWith(")");
                    currentAmount = getAmountFromString(currentAmount);
                    
                    if (currentAmount != null) {
                        if (amountInParentheses) {
                            currentAmount = currentAmount.replace("(", "");
                            currentAmount = currentAmount.replace(")", "");
                            currentAmount = "-" + currentAmount;
                        }
                    }
                } else if (isValueFoundOk(indexOfField(3)) || isValueFoundOk(indexOfField(4))) { // expense / income
                    currentAmount = "";
                    if (isValueFoundOk(indexOfField(3))) { // expense
                        String expenseAmount = cellAtField(3, lineArray);
                        expenseAmount = getAmountFromString(expenseAmount);
                        if (expenseAmount != null) {
                            boolean checkIfZero = false;
                            if (expenseAmount.equals("0.0") || expenseAmount.equals("0") ||
                                expenseAmount.equals("0.00")) {
                                checkIfZero = true;
                            }
                            if (expenseAmount.length() > 0 && !checkIfZero && !expenseAmount.substring(0, 1).equals("-")) {
                                expenseAmount = "-" + expenseAmount;
                            }
                        }                                    
                        currentAmount = expenseAmount;
                    }
                    
                    if (isValueFoundOk(indexOfField(4))) { // income
                        String incomeAmount = cellAtField(4, lineArray);
                        incomeAmount = getAmountFromString(incomeAmount);
                        // NumberHelper.parseDouble results of null are treated as 0 in the
                        // comparison below.
                        Double auxVal1 = NumberHelper.parseDouble(currentAmount);
                        if (auxVal1 == null) {
                            auxVal1 = 0.0d;
                        }
                        Double auxVal2 = NumberHelper.parseDouble(incomeAmount);
                        if (auxVal2 == null) {
                            auxVal2 = 0.0d;
                        }
                        if (incomeAmount != null && (currentAmount == null || (Math.abs(auxVal1) < 0.0001 && Math.abs(auxVal2) >= 0.0001))) {
                            currentAmount = incomeAmount;
                        }
                    }
                    
                    if (currentAmount != null) {
                        currentAmount = currentAmount.trim();
                    } else {
                        currentAmount = "";
                    }
                }
                
                // description / title
                if (currentDesc.length() > 0) {
                    transaction.desc = currentDesc;
                } else if (currentCategory.length() > 0) {
                    transaction.desc = currentCategory;
                } else if (currentPayee.length() > 0) {
                    transaction.desc = currentPayee;
                } else {
                    transaction.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
                }
                
                // payee
                transaction.payeeName = currentPayee.length() > 0 ? currentPayee : null;
                
                // A transfer naming the row's own account is not recorded as a transfer.
                if (!currentTransferAccount.equals("")) {
                    if (!currentTransferAccount.equals(currentAcc.name)) {
                        transaction.transferAccountName = currentTransferAccount;
                        transaction.payeeName = null; // a transfer has no payee
                    }
                }
                
                // amount
                transaction.amountStr = currentAmount;
                if (currentAmount != null) {
                    if (currentAmount.length() > 0) {
                        // strip separators; only used to check for a non-zero amount
                        currentAmount = currentAmount.replace(",", "");
                        currentAmount = currentAmount.replace(".", "");
                        try {
                            transaction.amount = NumberHelper.parseDouble(currentAmount);
                        } catch (Exception e) {
                            currentAmount = null;
                            transaction.amount = 0.0;
                        }
                    }
                }

                // A row is dropped for a missing, empty or zero amount.
                if (currentAmount == null || transaction.amountStr.length() <= 0 || transaction.amount == 0.0 || transaction.amountStr.equals("0") || currentAmount.equals("")) {
                    thisTransactionShouldBeIgnored = true;
                }
                
                if (currentCategory != null) {
                    // The category gets the whole amount as a single split, using the original
                    // amount text.
                    if (currentCategory.length() > 0 && (!thisTransactionShouldBeIgnored)) {
                        transaction.categoriesNames = new ArrayList<String>();
                        transaction.categoriesNames.add(currentCategory);
                        transaction.categoriesMoney = new ArrayList<String>();
                        transaction.categoriesMoney.add(transaction.amountStr);
                    }
                }
                
                // final check (date)
                if (currentDate != null) {
                    // The date must be non-empty and contain at least one digit, comma, dot or
                    // sign; the raw text is kept in dateStr.
                    if (currentDate.length() > 0 &&
                        (getAmountFromString(currentDate) != null)) {
                        transaction.dateStr = currentDate;
                    } else {
                        thisTransactionShouldBeIgnored = true;
                    }
                } else {
                    thisTransactionShouldBeIgnored = true;
                }
                
                if (!thisTransactionShouldBeIgnored) {
                    this.somethingWasGoodInsideTheFile = true;
                    transactionsArray.add(transaction);
                    
                    // Payees are collected once each, compared case-sensitively.
                    if (isValueFoundOk(indexPayees)) {
                        if (currentPayee != null &&
                            !currentPayee.trim().equals("") &&
                            currentPayee.length() > 0) {
                            boolean payeeFoundInArray = false;
                            for (int idxPay = 0; idxPay < _payeesArray.size(); idxPay++) {
                                if (_payeesArray.get(idxPay).equals(currentPayee)) {
                                    payeeFoundInArray = true;
                                    break;
                                }
                            }
                            if (!payeeFoundInArray) {
                                _payeesArray.add(currentPayee);
                            }
                        }
                    }
                    
                    // Builds the category tree from the raw cell, read directly at the padded
                    // column, so transfer rows also add categories. The sign of the digits-only
                    // amount decides expense or income, with separate maps so one path can exist
                    // under both. Each level is keyed by its full path: "Food:Dining" creates Food
                    // with no parent and Dining under Food, once per type.
                    if (isValueFoundOk(indexCategories)) {
                        String tempCurrentCategory = lineArray.get(indexCategories).trim();
                        String[] subNames = StringsHelper.customSplitFromString(tempCurrentCategory, ":");
                        if (subNames.length <= 1) {
                            subNames = StringsHelper.customSplitFromString(tempCurrentCategory, ">");
                        }
                        
                        boolean isExpense;
                        if (NumberHelper.parseDouble(currentAmount) < 0) {
                            isExpense = true;
                        } else {
                            isExpense = false;
                        }
                        String curFullName = null;
                        FDICategory curParent = null;
                        if (subNames.length >= 1 && (!subNames[0].trim().equals(""))) {
                            for (String name : subNames) {
                                if (curFullName == null) {
                                    curFullName = name.trim();
                                } else {
                                    curFullName = curFullName + ":" + name.trim();
                                }
                                
                                FDICategory category;
                                if (isExpense) {
                                    category = categoryExpenseNamesDict.get(curFullName);
                                } else {
                                    category = categoryIncomeNamesDict.get(curFullName);
                                }
                                
                                if (category == null) {
                                    category = new FDICategory();
                                    category.name = name;
                                    category.fullName = curFullName;
                                    category.parentCategory = curParent;
                                    category.isExpense = isExpense;
                                    if (curParent != null) {
                                        curParent.childCategories.add(category);
                                    }
                                    if (isExpense) {
                                        categoryExpenseNamesDict.put(curFullName, category);
                                    } else {
                                        categoryIncomeNamesDict.put(curFullName, category);
                                    }
                                    _categories.add(category);
                                }
                                curParent = category;
                            }
                        }
                    }
                }
                
                // Writes the extended copy back; it is empty only when the account had no
                // transactions and this row was dropped, and then the account's list is set to
                // null.
                if (transactionsArray.size() > 0) {
                    currentAcc.transactionsArray = transactionsArray;
                } else {
                    currentAcc.transactionsArray = null;
                    continue;
                }
            }
            
            setAccountsArray(_accountsArray);
            
            // create payees array from loaded file
            if (isValueFoundOk(indexPayees)) {
                Collections.sort(_payeesArray, new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        return s1.compareToIgnoreCase(s2);
                    }
                });
                // Sorted case-insensitively; null when no payee column is linked.
                payeesArray = _payeesArray;
            } else {
                payeesArray = null;
            }
            
            // parse categories array & order it for usage with categories array
            if (isValueFoundOk(indexCategories)) {
                ArrayList<FDICategory> topCategories = new ArrayList<FDICategory>();
                for (FDICategory category : _categories) {
                    if (category.getParentCategory() == null) {
                        topCategories.add(category);
                    }
                }
                // Emptied here and refilled in tree order by expandCategory.
                _categories.removeAll(_categories);
                Collections.sort(topCategories, new Comparator<FDICategory>() {
                    public int compare(FDICategory s1, FDICategory s2) {
                        return s1.name.compareToIgnoreCase(s2.name);
                    }
                });
                
                for (FDICategory category : topCategories) {
                    _categories = expandCategory(category, _categories);
                }
                categoriesArray = _categories;
                
                // Parallel to categoriesArray: 1 for an expense category, 0 for income.
                ArrayList<Integer> typesArray = new ArrayList<Integer>(categoriesArray.size());
                for (FDICategory category: categoriesArray) {
                    typesArray.add(category.isExpense ? 1 : 0);
                }
                categoriesTypesArray = typesArray;
            } else {
                categoriesArray = null;
                categoriesTypesArray = null;
            }
            
            // parse dates, try to findout from wich format the date was created
            findoutDateFormatAndRecalculateTransactionsDates();
            findoutAcceptableDateFormats();
            findOutAmountFormatAndRecalculateTransactionsAmount();
            
            result = true;
        } catch (Exception exception) {
            Log.e("csv import", "error parsing the csv file", exception);
        }
        // A run without exceptions still fails when no row produced a transaction.
        if (result) {
            result = somethingWasGoodInsideTheFile;
        }
        return result;
    }
}
