/*
 * A list of the files in the app's import folder, optionally filtered by extension, with single
 * selection, tap-to-select, long-press-to-delete and a footer add button whose press is passed to
 * an outside listener. filesPathArray and selectedCellIndexPath are the shared state: reloadData
 * rebuilds the sorted path list and finds the previously selected path again by value, the click
 * handlers and selectFile set the index, and the adapter reads both when drawing rows. Each row
 * stores its position as its tag, and the handlers read that tag rather than the index the list
 * passes in.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellHistory;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilesTableViewController
    extends ListView
    implements FilesAddTableViewCell.OnFilesAddTableViewCellListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {    
	
	private List<String> filesPathArray;	
	private List<String> allowedExtensionsArray; //array of strings //only file having these extensions will be shown
	/**
	 * -1 means nothing is selected; any other value must be a valid index into filesPathArray,
	 * because getSelectedFilePath reads it directly.
	 */
	private int selectedCellIndexPath; //index of the last SELECTED cell. for save mode
	
	private OnFilesTableViewController mOnFilesTableViewController;
	private InnerAdapter adapter;
	/**
	 * Position kept between the long press and the dialog's delete button.
	 */
	private int rowIndexAskingForDeletion;
	
	public FilesTableViewController(Context context) {
        super(context);
        
        this.filesPathArray = new ArrayList<String>();
        this.allowedExtensionsArray = new ArrayList<String>();
        // Both lists and the index must exist before commonInit, which calls reloadData and reads
        // them.
        this.selectedCellIndexPath = -1;
        
        commonInit();
    }

    public FilesTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.filesPathArray = new ArrayList<String>();
        this.allowedExtensionsArray = new ArrayList<String>();
        this.selectedCellIndexPath = -1;
        
        commonInit();
    }

    public FilesTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.filesPathArray = new ArrayList<String>();
        this.allowedExtensionsArray = new ArrayList<String>();
        this.selectedCellIndexPath = -1;
        
        commonInit();
    }
    
    private void commonInit() {
    	          	
    	//set style
    	this.setDivider(null);
    	this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
    	this.setSelector(android.R.color.transparent); 	
    	
    	//swipe to go back
    	OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
    	
    	this.setDivider(null);
    	this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
    	this.setSelector(android.R.color.transparent);        
        
        //add PickFileCell in footer
        FilesAddTableViewCell pickFileCell = new FilesAddTableViewCell(getContext());
        pickFileCell.setOnFilesAddTableViewCellListener(this);
        // Added as a footer before setAdapter, which older Android versions require. The footer
        // has no Integer tag, so both click handlers ignore it.
        addFooterView(pickFileCell);
        
        this.setOnItemClickListener(this);
        this.setOnItemLongClickListener(this);
        
        adapter = new InnerAdapter(getContext(), 0, 0);
        this.setAdapter(adapter);        
        
        // The file system is not read in the layout editor, so the list stays empty there.
        if(!isInEditMode())
        	this.reloadData();
                
        // a single file is preselected
        if(this.filesPathArray.size() == 1){
            // reloadData has just set the selection from a null previous path, so a lone file
            // becomes selected by default here.
            this.selectedCellIndexPath = 0;
        }
        
        this.reloadTableData();
    }
    
    public void reloadData(){
    	
    	// The selected path is taken before the list is cleared so it can be found again by value
    	// after re-sorting; if that file is gone, indexOf gives -1 and the selection is dropped.
    	String selectedPath = this.getSelectedFilePath();
    	this.filesPathArray.clear();
    	File importFolder = new File(FinanceDataImporterFactory.FOLDER_APP_DATA+"importFiles/");
    	
    	if(importFolder.exists()){
    		File[] importFolderFilesArray = importFolder.listFiles();
    		// listFiles returns null when the folder cannot be read or is not a directory; that
    		// case is treated as an empty folder.
    		if(importFolderFilesArray == null){
    			importFolderFilesArray = new File[0];
    		}
        	
    		// With no extensions set, every entry in the folder is listed, directories included.
    		if(this.allowedExtensionsArray.size() <= 0){
        		for(File importFile: importFolderFilesArray){
            		this.filesPathArray.add(importFile.getPath());
            	}
        	}else{
        		for(File importFile: importFolderFilesArray){
        			
        			for (String allowedExtension:this.allowedExtensionsArray){
        				// This is a case-insensitive substring test for ".ext" anywhere in the
        				// name, not only at the end: with "csv" allowed, both "a.CSV" and
        				// "a.csv.bak" pass. The break stops a file from being added once for each
        				// extension it matches.
        				if(importFile.getName().toLowerCase(Locale.getDefault()).contains(String.format(".%s", allowedExtension.toLowerCase(Locale.getDefault())))){
        					this.filesPathArray.add(importFile.getPath());
        					break;
    					}
        			}
        			
        			
            	} 
        	}
    	}
    	
    	// Paths sort as plain strings, so "B.csv" comes before "a.csv", because uppercase letters
    	// order before lowercase.
    	Collections.sort(this.filesPathArray);
    	this.selectedCellIndexPath = selectedPath != null ? this.filesPathArray.indexOf(selectedPath) : -1;
    	
        this.reloadTableData();
    }
    
    /**
     * Marks the row whose stored path equals the given file's path. It highlights only row views
     * currently attached to the list, offset by the header count and the first visible position.
     */
    public void selectFile(File filePathToBeSavedTo)
    {   	
    	//unselect others
    	for (int i = 0; i < this.getChildCount(); i++) {
			if(this.getChildAt(i) instanceof CellHistory){
				((CellHistory)this.getChildAt(i)).setSelected(false);
			}			
		}
    	
    	int i = 0;
    	for(String fileName:this.filesPathArray){
    		if(filePathToBeSavedTo.toString().equals(fileName)){
    			
    			this.selectedCellIndexPath = i;
    			// Converts the data position to a child index. With no headers, first visible
    			// position 5 and i = 7, the row is child 2. A row scrolled out of view gives no
    			// CellHistory, so the loop keeps i as the selection and goes on.
    			if(this.getChildAt(this.getHeaderViewsCount() + i - this.getFirstVisiblePosition()) instanceof CellHistory){
    				CellHistory ch = (CellHistory) this.getChildAt(this.getHeaderViewsCount() + i - this.getFirstVisiblePosition());
    				ch.setSelected(true);
    				// The tag written in getView equals this row's position, so the index does not
    				// change.
    				this.selectedCellIndexPath = (Integer)ch.getTag();
    				break;
    			}
    		}
    		
    		i++;
    	}
    }
    
    public void reloadTableData(){
    	this.adapter.notifyDataSetChanged();
    }
    
    public String getSelectedFilePath(){
        // The delete handler resets the index to -1 before removing a row, so this never reads
        // past the shortened list.
        return this.selectedCellIndexPath >= 0 ? this.filesPathArray.get(this.selectedCellIndexPath) : null;
    }
    
    public List<String> getFilesPathArray(){
    	return this.filesPathArray;
    }
    
    public int getSelectedCellIndexPath(){
    	return this.selectedCellIndexPath;
    }

	//metode protocol FilesAddTableViewCell

	@Override
	public void filesAddTableViewCellDidPressed(FilesAddTableViewCell instance) {
		if (this.mOnFilesTableViewController != null){
			this.mOnFilesTableViewController.filesTablewViewControllerDidPressAdd(this);
		}
	}

	
	//delegate variable FilesTableViewController
	public void setOnFilesTableViewController(OnFilesTableViewController listener){
		mOnFilesTableViewController = listener;
	}
	
	/**
	 * The caller's extensions are copied into the existing list and the folder is rescanned
	 * immediately.
	 */
	public void setAllowedExtensionsArray(List<String> extArray){
		this.allowedExtensionsArray.clear();
		this.allowedExtensionsArray.addAll(extArray);
		this.reloadData();
	}
	
	public List<String> getAllowedExtensionsArray(){
		return this.allowedExtensionsArray;
	}
	
	//////////// protocol delegate /////////////
	public interface OnFilesTableViewController {
		/**
		 * Sent when the footer add button is pressed; fileWasDeleted is sent only after a
		 * confirmed delete that succeeded on disk.
		 */
		void filesTablewViewControllerDidPressAdd(FilesTableViewController instance);
		void fileWasDeleted (FilesTableViewController instance);
	}
	
	// interf list view
	private class InnerAdapter extends ArrayAdapter<String>{

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);		
		}

		@Override
		public int getCount() {
			// No rows are shown in the layout editor.
			return isInEditMode() ? 0 : filesPathArray.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			CellHistory cell = null;
			
			// A recycled CellHistory is reused; a null or other view gets a new cell.
			if(convertView instanceof CellHistory){
				cell = (CellHistory) convertView;
			}
			
			if(cell == null){
				cell = new CellHistory(getContext());
			}
				
			cell.setupCell(filesPathArray.get(position), position);
			cell.setSelected(selectedCellIndexPath == position);
			// Other members read this position tag back: both click handlers and selectFile.
			cell.setTag(position);
			
			return cell;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Only rows with an Integer tag can be deleted; the footer is skipped.
		if( v.getTag()!=null && v.getTag() instanceof Integer){
			this.rowIndexAskingForDeletion = (Integer)v.getTag();
			
			 new AlertDialog.Builder(getContext())
				        .setMessage(R.string.MSG_DELETE_FILE_CONFIRMATION)
				        .setNegativeButton(R.string.BTN_CANCEL, null)
				        .setPositiveButton(R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				            	File fileToBeDeleted = new File(filesPathArray.get(rowIndexAskingForDeletion));
				            	 				
				            	 // The list and selection change only if the file was actually
				            	 // deleted; on failure nothing changes and no callback is sent.
				            	 // The selection is cleared rather than shifted, so a row selected
				            	 // below the deleted one loses its selection.
				            	 if( fileToBeDeleted.delete()){
				            		 selectedCellIndexPath = -1;
				            		 filesPathArray.remove(rowIndexAskingForDeletion);
				            		 reloadTableData();
				            		 
				            		 if (mOnFilesTableViewController!=null){
				            			 mOnFilesTableViewController.fileWasDeleted(FilesTableViewController.this);
				            		 }
				            	 }
				            }
				        })
				        .show();
		}
		
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		if( v.getTag()!=null && v.getTag() instanceof Integer)
		{
			// The tapped row becomes the only selected one; the full refresh redraws the highlight
			// on every visible row.
			this.selectedCellIndexPath = (Integer) v.getTag();
			this.reloadTableData();
		}
	}
}
