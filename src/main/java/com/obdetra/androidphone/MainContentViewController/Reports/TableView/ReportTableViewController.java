/*
 * Shows report rows in a list by keeping two index-aligned lists: the row objects, and the value
 * shown for each row. Expanding a row inserts its sub objects and their values right after it.
 * Collapsing removes rows at indexes supplied by a hook, from both lists at once. The base hooks
 * return false or null, so nothing expands unless they are overridden. The sort field and
 * direction are read from shared preferences at construction, and their setters store the new
 * value and call reloadTableData.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.ReportTransaction;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ReportTableViewController extends ListView {

	/**
	 * Callback for asking the host to switch full-screen state, passing the chart cell and the
	 * chart type along with the new state.
	 */
	public interface OnReportTableViewControllerListener{
		public void reportTableViewControllerRequestedFullScreenStateChange(ReportTableViewController viewController,boolean isFullScreen,ChartDataGraphCell chartDataCell, int chartType);
	}
	
	/**
	 * getCount always returns 0 and getView always returns null, so the notifyDataSetChanged calls
	 * below go through an adapter that reports no rows.
	 */
	protected class ReportTableViewControllerAdapter extends ArrayAdapter<String> {

		public ReportTableViewControllerAdapter(Context context,
				int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
			
		}
		
		@Override
		public int getCount() {
			return 0;
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            return null;
		}
	}
	
	public static final String CellIdentifierHeader = "CellIdentifierHeader";
	public static final String CellidentifierTotal = "CellidentifierTotal";
	
	protected OnReportTableViewControllerListener mOnCustomReportTableViewControllerListener;

	protected CustomReport report;
	/**
	 * Membership is tested with List.contains, so equals decides which rows count as expanded.
	 */
	protected List<Object> expandedObjects = new ArrayList<Object>();  // array of expanded objects
	/**
	 * Kept index-aligned with tableValuesArray: every insert or removal below uses the same
	 * positions in both lists.
	 */
	protected List<Object> tableObjectsArray; // array of table objects
	protected List<Object> tableValuesArray; // array of table values
	protected String sortByFieldName;
	protected boolean isAscending;
	protected ChartDataGraphCell chartDataCell;
	protected ReportTableViewControllerAdapter adapter;

	protected boolean comesFromSelectionDirectly;

	
	/**
	 * Each constructor creates the two row lists before commonInit, which builds the adapter.
	 */
	public ReportTableViewController(Context context) {
		super(context);
		tableObjectsArray = new ArrayList<Object>();
		tableValuesArray = new ArrayList<Object>();
		commonInit();
	}

	public ReportTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		tableObjectsArray = new ArrayList<Object>();
		tableValuesArray = new ArrayList<Object>();
		commonInit();
	}

	public ReportTableViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		tableObjectsArray = new ArrayList<Object>();
		tableValuesArray = new ArrayList<Object>();
		commonInit();
	}
	
	
	/**
	 * Preference mode 0 is Context.MODE_PRIVATE. In the layout editor isInEditMode is true, so the
	 * preferences are not read and the sort field stays null with isAscending false.
	 */
	private void commonInit(){
		SharedPreferences appPrefs = getContext().getSharedPreferences("MW_PREFFS", 0);
		
		if(!this.isInEditMode()){
			// With nothing stored, rows sort by "date", descending.
			sortByFieldName = appPrefs.getString("tr_tbl_sort_field", "date");
			isAscending = appPrefs.getBoolean("tr_tbl_sort_asc", false);
		}
		
		adapter = new ReportTableViewControllerAdapter(this.getContext(), 0, 0);
		
	}
	
	public void setupTable(){}
	
	public void setReport(CustomReport report){
		this.report = report;
	}
	
	/**
	 * Each sort setter reloads at once, so changing field and direction takes two reloads.
	 */
	public void setIsAscending(boolean isSortAsc){
		isAscending = isSortAsc;
		reloadTableData();
	}
	
	public boolean isAscending(){
		return isAscending;
	}
	
	public void setSortByFieldName(String aSortAttr){
		sortByFieldName = aSortAttr;
		reloadTableData();
	}
	
	public String sortByFieldName(){
		return sortByFieldName;
	}

	public boolean supportSort(){
		return false;
	}
	
	public boolean supportExpandAll(){
		return true;
	}
	
	public void reloadTableData(){}
	
	public void redraw(){}
	
	/**
	 * Returns the live row list, not a copy, so changes made by the caller change the table.
	 */
	public List<Object> exportUserData(){
		return this.tableObjectsArray;
	}
	
	public boolean isObjectExpanded(Object object){
		return(expandedObjects.contains(object));
	}
	
	public boolean isObjectExpandable(Object object){
		return false;
	}
	
	/**
	 * A null object gives false, since instanceof fails on null.
	 */
	public boolean isObjectSelectable(Object object){
		
		if( (object instanceof TransactionDTO) 
				|| object instanceof ReportTransaction)
			return true;
		return false;
	}
	
	public void setOnReportTableViewControllerListener(OnReportTableViewControllerListener OnCustomReportTableViewControllerListener){
		mOnCustomReportTableViewControllerListener = OnCustomReportTableViewControllerListener;
	}
	
	public boolean isObjectCanBeExpanded(Object object){
		return false;
	}
	
	public void fullScreenStateChanged(boolean newStateIsFullScreen){};
	
	public void setExpandButtonState(int state){};
	
	/**
	 * The object leaves expandedObjects before its rows are looked up. The adapter is notified
	 * even when the hook returns null and no rows are removed.
	 */
	public void collapseObject(Object object){
		// if object is expanded we should collapse it
		
		if(isObjectExpanded(object)){
			expandedObjects.remove(object);
			
			List<Integer> indexSet = indexesToCollapseObject(object);
			
			
			 if(indexSet != null){
				 // Indexes are turned into objects first; removal itself goes by index, highest
				 // first, so no later index shifts.
				 List<Object> objectsToRemove = new ArrayList<Object>();
				 int i;
				 for(i = 0;i < indexSet.size();i++){
					Object objectToRemove =  tableObjectsArray.get(indexSet.get(i));
					objectsToRemove.add(objectToRemove);
				 }
				 
				 // Only the collected positions are dropped, not other equal elements in the
				 // list.
				 removeAtIndexes(tableObjectsArray, indexSet);
				 objectsToRemove.clear();
				 
				 for( i = 0;i < indexSet.size();i++){
					Object objectToRemove =  tableValuesArray.get(indexSet.get(i));
					objectsToRemove.add(objectToRemove);
				 }
				 
				 // The same positions are removed from the values list, keeping it aligned with
				 // the objects.
				 removeAtIndexes(tableValuesArray, indexSet);
				 
			 }
			
			adapter.notifyDataSetChanged();
		}
	}
	
	public List<Integer> indexesToCollapseObject(Object object){
		return null;
	}
	
	public void expandObject(Object object){
		// Both hooks must agree. Unlike expandAll, there is no isObjectExpanded check here.
		if(!isObjectExpandable(object) || !isObjectCanBeExpanded(object)) // Object is not expandable or can`t be expanded(invalid predicate)
				return ;
			
			// object should be expanded
		
			expandedObjects.add(object);
			// adding sub objects of the expanded object
			
			List<Object> values = new ArrayList<Object>();
			List<Object> subObjects = subObjectsOfExpandObject(object, values);
			
			// If fewer values than sub objects come back, the sub objects serve as their own
			// values. For example, two sub objects and no values gives values equal to the sub
			// objects.
			if(values != null && subObjects != null && values.size() < subObjects.size()){
				values = subObjects;
			}
			
			// indexOf finds the first equal element. If the object is not in the list, it gives -1
			// and insertion starts at position 0.
			int insertIdx = tableObjectsArray.indexOf(object);
			for(int i = 0;i < subObjects.size();i++){
				// An object at 3 with sub objects a and b puts a at 4 and b at 5, and the values
				// go to the same positions.
				tableObjectsArray.add(i + insertIdx + 1, subObjects.get(i));
				tableValuesArray.add(i + insertIdx + 1, values.get(i));
			}
			
			adapter.notifyDataSetChanged();
			
		  
		
	}
	/**
	 * Contract as used above: fill valuesArray in place and return the sub objects in display
	 * order.
	 */
	public List<Object> subObjectsOfExpandObject(Object object,List<Object> valuesArray){
		valuesArray.clear();
		return null;
	}
	
	public void expandAll(){
		// first fetch all top level objects , notify data set changed after finish
			
		List<Object> prevTableObjectsArray = new ArrayList<Object>();
		prevTableObjectsArray.addAll(tableObjectsArray);
		 List<Integer> indexesToReload = new ArrayList<Integer>();


		 // The size is read on every pass, so freshly inserted sub objects are visited next and
		 // can be expanded too, giving nested expansion in a single call.
		 for(int i = 0;i < tableObjectsArray.size();i++){
			 
			 Object object = tableObjectsArray.get(i);
			
			 if(isObjectExpandable(object) && isObjectCanBeExpanded(object) && !isObjectExpanded(object)){
				 	expandedObjects.add(object);
				 
					indexesToReload.add(i);
					List<Object> values = new ArrayList<Object>();
					List<Object> subObjects = subObjectsOfExpandObject(object, values);
					
					// As in expandObject, the sub objects stand in as their own values when fewer
					// values come back.
					if(values.size() < subObjects.size()){
						values = subObjects;
					}
					
					for(int j =0;j < subObjects.size();j++){
						
						tableObjectsArray.add( i + 1 + j,subObjects.get(j));
					}
					
					if(values.size() > 0){
						for(int j =0;j < values.size();j++){
							// Values go in at the same offsets as the sub objects.
							tableValuesArray.add(i + 1 + j,values.get(j));
						}
					}
					
				
				
			 }
		 }
		
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Indexes are gathered from the current positions of every expanded object, and nothing is
	 * removed until the scan ends, so the positions stay valid while scanning.
	 */
	public void collapseAll(){
		List<Integer> totalIndexSet = new ArrayList<Integer>();
		List<Integer> indexesToReload = new ArrayList<Integer>();

		 for(int i = 0;tableObjectsArray != null && i < tableObjectsArray.size();i++){
			 Object object = tableObjectsArray.get(i);
			 if(isObjectExpandable(object) && isObjectExpanded(object)){
				indexesToReload.add(i);
			 	List<Integer> indexSet = indexesToCollapseObject(object);
			 	if(indexSet != null) totalIndexSet.addAll(indexSet);
			 	// Skips the rows just collected so they are not collapsed a second time. For
			 	// example, an object at 2 with three rows gives i = 5, then 6 after the increment.
			 	i += indexSet != null && indexSet.size() > 0 ? indexSet.size() : 0;
			 }
		 }
		
		
		
		// All expansion state is cleared, even for objects whose hook returned no indexes.
		expandedObjects.clear();

		if(totalIndexSet.size() > 0){
			List<Object> objectesToRemove = new ArrayList<Object>();
			for(int i = 0;i < totalIndexSet.size();i++){
				objectesToRemove.add(tableObjectsArray.get(totalIndexSet.get(i)));
			}
			removeAtIndexes(tableObjectsArray, totalIndexSet);
			
			// The values list is trimmed only when it has entries.
			if(tableValuesArray != null && tableValuesArray.size() > 0){
				objectesToRemove.clear();
				for(int i = 0;i < totalIndexSet.size();i++){
					objectesToRemove.add(tableValuesArray.get(totalIndexSet.get(i)));
				}
				removeAtIndexes(tableValuesArray, totalIndexSet);
			}
		}
		
		
		
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * The TreeSet drops duplicate indexes and sorts them. Removing from the highest down keeps
	 * lower indexes valid; for example, [2, 5, 2] removes 5, then 2.
	 */
	private static void removeAtIndexes(List<Object> list, List<Integer> indexes){
		for(Integer index : new TreeSet<Integer>(indexes).descendingSet()){
			// intValue() makes this call remove(int), by position, rather than remove(Object),
			// which would look for an equal Integer element.
			list.remove(index.intValue());
		}
	}
	
	public ChartDataGraphCell getChartDataGraphCell(){
		return chartDataCell;
	}
}
