/*
 * Shows one row per payee name from the import file and keeps a parallel list of what each name
 * maps to: an Integer option (create payee by default, or don't link) or an existing Payee.
 * setImporter fills that list with the default option and then pre-matches the names against the
 * user's payees. Each row's cell opens a payee picker, and the hosting activity routes the result
 * back through didSelectPayee or didSelectOptionValue. Those calls reach the tapped cell through
 * the cell class's static pending-cell reference, and the cell reports back through its listener
 * so the entry for that name is replaced.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;

public class ImportPayeesLinkTableView extends ListView implements ImportPayeesLinkTableViewCell.OnImportPayeesLinkTableViewCellListener{

	private InnerAdapter adapter;
	
	private Activity parentActivity;
	private FinanceDataImporter importer;
	/**
	 * Index i holds the mapping for importer.payeesArray index i; entries are either Integer or
	 * Payee, and getView treats anything that is not a Payee as an Integer option.
	 */
	private List<Object> linkedPayeesArray = new ArrayList<Object>();
	
	//----- This make the option select when Import Wizard start with "Create Payee"
	private int DEFULT_PAYEE_IMPORT_OPTION = ImportPayeesLinkTableViewCell.PAYEE_OPTION_CREATE_PAYEE;

	
	public ImportPayeesLinkTableView(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportPayeesLinkTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ImportPayeesLinkTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit(){
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this,  getContext());
		
		// Resource ids of 0 do no harm here because getView builds every row itself and getCount
		// reads the importer, so the adapter's own backing list is never used.
		adapter = new InnerAdapter(getContext(),0,0);
		setAdapter(adapter);
		
	}
	
	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}
	
	/**
	 * Appends one default entry per import name, then lets setupPayeesLinks overwrite the entries
	 * whose names match existing payees.
	 */
	public void setImporter(FinanceDataImporter _importer){
		importer = _importer;
		
		for (int i = 0; i < importer.payeesArray.size(); i++) {
			linkedPayeesArray.add(DEFULT_PAYEE_IMPORT_OPTION);
		}
		
		setupPayeesLinks();
	}
	
	/**
	 * Works on a copy of the import names, so a name claimed by one existing payee is removed and
	 * no later payee can claim it; each payee takes only the first name it links with. E.g. if
	 * payees A and B both link with "Shop", only A (earlier in getPayees order) is stored. The
	 * work grows as user payees × import names, which is why the activity moves large cases off
	 * the UI thread.
	 */
	private void setupPayeesLinks(){
		List<Payee> payeesArray = ObdeTraManager.sharedManager().getUser().getPayees();
		List<String> _importPayeesArray = new ArrayList<String>();
		_importPayeesArray.addAll(importPayeesArray());
		
		for (Payee payee : payeesArray) {
			String linkedImportPayeeName = null;
			for (String importPayeeName : _importPayeesArray) {
				if (payee.isLinkedWithImportPayee(importPayeeName)){
					
					// indexOf returns the first match, so duplicate import names always resolve to
					// the earliest row.
					int idx = importer.payeesArray.indexOf(importPayeeName);
					linkedPayeesArray.set(idx, payee);
					linkedImportPayeeName = importPayeeName;
					break;
				}
			}
			if (linkedImportPayeeName != null){
				_importPayeesArray.remove(linkedImportPayeeName);
			}
		}
	}
	
	
	public List<Object> getLinkedPayeesArray(){
		return linkedPayeesArray;
	}
	
	private List<String> importPayeesArray(){
		return importer.payeesArray;
	}
	
	/**
	 * The cell is fetched before cell.didSelectPayee runs because that call clears the static
	 * pending-cell reference. The cell's listener has already written the payee at the name's
	 * index; this line writes it again at the row index, which is the same slot unless names
	 * repeat.
	 */
	public void didSelectPayee(Payee payee){
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.didSelectPayee(payee);
		linkedPayeesArray.set(cell.getIndexPath(), payee);
	}
	
	/**
	 * The option itself is stored by the cell's listener callback, didSelectLinkedOption, not
	 * here.
	 */
	public void didSelectOptionValue(int option){
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.didSelectOptionValue(option);
	}
	
	@Override
	public void didSelectLinkedPayee(ImportPayeesLinkTableViewCell cell,
			Payee linkedPayee, String importPayeeName) {
		
		// This is compared with the calling cell's row from indexPathForCell; when the payee's
		// first position in the list equals that row, nothing is written.
		int linkedIdx = linkedPayeesArray.indexOf(linkedPayee);
		
		// Check if we didn't link the same account
		if (linkedIdx == indexPathForCell(cell)){
			return;
		}
		
		int idx = importer.payeesArray.indexOf(importPayeeName);
		linkedPayeesArray.set(idx, linkedPayee);
	}
	
	@Override
	public void didSelectLinkedOption(ImportPayeesLinkTableViewCell cell,
			int option, String importPayeeName) {
		int idx = importer.payeesArray.indexOf(importPayeeName);
		linkedPayeesArray.set(idx, option);
	}
	
	public void setEndPerformingTask(){
		ImportPayeesLinkTableViewCell cell = ImportPayeesLinkTableViewCell.getButtonLinkedPressedAtCell();
		cell.setEndPerformingTask();
	}
	
	
	/**
	 * Builds a fresh view for each position and compares it with the given cell using equals;
	 * returns -1 when no row matches.
	 */
	private int indexPathForCell(ImportPayeesLinkTableViewCell cell){
		int index = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			View cellToCheck = adapter.getView(i, null, this);
			if (cellToCheck instanceof ImportPayeesLinkTableViewCell){
				if (cellToCheck.equals(cell)){
					index = i;
					break;
				}
			}
		}
			
		return index;
	}
	
	
	
	public void reloadTableData(){
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	private class InnerAdapter extends ArrayAdapter<String>{

		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// Zero rows until setImporter has supplied an importer with a name list.
			return (importer != null && importer.payeesArray != null ? importer.payeesArray.size() : 0);
		}
		
		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {
			ImportPayeesLinkTableViewCell cell=null;
			if (convertView instanceof ImportPayeesLinkTableViewCell){
				cell = (ImportPayeesLinkTableViewCell) convertView;
			}
			
			if (cell == null){
				cell = new ImportPayeesLinkTableViewCell(getContext());
			}
			
			
			cell.setParentActivity(parentActivity);
			cell.setOnImportPayeesLinkTableViewCellListener(ImportPayeesLinkTableView.this);
			
			
			Object linkedPayeeObject;
			if (linkedPayeesArray.size() >= indexPath) {
				linkedPayeeObject = linkedPayeesArray.get(indexPath);
			}else{
				linkedPayeeObject = null;
			}
			
			// Payee entries use the Payee overload of setImportPayee; every other entry is unboxed
			// as the option integer, so the list must hold only these two types.
			if (linkedPayeeObject instanceof Payee){
				Payee linkedPayee = (Payee) linkedPayeeObject;
				cell.setImportPayee(importer.payeesArray.get(indexPath), linkedPayee, indexPath);
			}else{
				cell.setImportPayee(importer.payeesArray.get(indexPath), ((Integer)linkedPayeesArray.get(indexPath)).intValue(), indexPath);
			}

			
			return cell;
		}
	}
}
