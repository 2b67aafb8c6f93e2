/*
 * Renders one row of the payee-link list: the import payee name and a button showing its current
 * mapping, either an existing payee's name or the label of the create or don't-link option.
 * Tapping the button starts the payee picker for result from the parent activity and records this
 * cell in a static field shared by every cell, so the activity can find the row that asked. The
 * result returns through didSelectPayee or didSelectOptionValue. Each clears the pending state,
 * tells the listener (the table view) so it updates its list, and relabels the button.
 * setEndPerformingTask clears the same state when no choice was made.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Payees.SelectTable.SelectPayeesViewActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;

import java.util.ArrayList;

public class ImportPayeesLinkTableViewCell extends RelativeLayout implements View.OnClickListener {

	private String importPayeeName;
	/**
	 * Row position given by setImportPayee; -1 until the first bind.
	 */
	private int indexPath = -1;
	
	private Activity parentActivity;
	
	private RelativeLayout parentView;
	
	private TextView importAccountLabel;
	private Button linkedAccountButton;
	
	/**
	 * Static, so only one cell at a time holds the pending picker request; a tap on a different
	 * cell overwrites it.
	 */
	private static ImportPayeesLinkTableViewCell buttonLinkedPressedCell;
	private boolean isPerformingTask = false; //-- TRUE while the payee selection screen opened from this cell is showing
	
	private OnImportPayeesLinkTableViewCellListener mOnImportPayeesLinkTableViewCellListener;
	public interface OnImportPayeesLinkTableViewCellListener {
	    public void didSelectLinkedPayee(ImportPayeesLinkTableViewCell cell,Payee linkedPayee, String importPayeeName);
	    public void didSelectLinkedOption(ImportPayeesLinkTableViewCell cell,int optionValue, String importPayeeName);
	}
	
	/**
	 * These values double as indexes into the two-entry label arrays built in setImportPayee and
	 * didSelectOptionValue, so they must stay 0 and 1.
	 */
	public static final int PAYEE_OPTION_DONT_LINK = 0;
	public static final int PAYEE_OPTION_CREATE_PAYEE = 1;
	
	public ImportPayeesLinkTableViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportPayeesLinkTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ImportPayeesLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit(){
		
		// The ids importOptionLabel, linkedOptionButton and parentView must exist in the inflated
		// layout; otherwise findViewById gives null and wiring the click listener fails here.
		final LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflator.inflate(R.layout.cell_import_categories_link, null);
		addView(view);
		
		importAccountLabel = (TextView) view.findViewById(R.id.importOptionLabel);
		linkedAccountButton = (Button) view.findViewById(R.id.linkedOptionButton);
		linkedAccountButton.setOnClickListener(this);
		parentView = (RelativeLayout) view.findViewById(R.id.parentView);
		
		// The custom font is skipped in edit mode so the layout editor can still render the view.
		if (!this.isInEditMode()){
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
		
	}
	
	public void setParentActivity(Activity activity){
		parentActivity = activity;
	}
	
	public void setImportPayee(String _importPayeeName, Payee linkedPayee, int _indexPath){
		indexPath = _indexPath;
		importPayeeName = _importPayeeName;
		
		importAccountLabel.setText(importPayeeName);
		

		if (linkedPayee != null){
			
			// Long names containing "+" scroll as a marquee, and all other names are cut in the
			// middle.
			if (linkedPayee.getName().contains("+")) {
				linkedAccountButton.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
			else {
				linkedAccountButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}
			
			linkedAccountButton.setText(linkedPayee.getName());
		}
		
		//-- Set background
		if (indexPath % 2 == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
		
	}
	
	public void setImportPayee(String _importPayeeName, int option, int _indexPath){
		indexPath = _indexPath;
		importPayeeName = _importPayeeName;
		
		importAccountLabel.setText(importPayeeName);
		
		
		String[] optionsLabels = new String[2];
		optionsLabels[PAYEE_OPTION_DONT_LINK] = getResources().getString(R.string.BTN_DONT_LINK);
		optionsLabels[PAYEE_OPTION_CREATE_PAYEE] = getResources().getString(R.string.LBL_IMPORT_CREATE_PAYEE);
		// option is used as an array index, so only PAYEE_OPTION_DONT_LINK (0) and
		// PAYEE_OPTION_CREATE_PAYEE (1) are valid; any other value throws.
		linkedAccountButton.setText(optionsLabels[option]);
		
		//-- Set background
		if (indexPath % 2 == 0){
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		}else{
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
		
	}
	
	//---------------------------------------------------
	// On Click
	//---------------------------------------------------
	@Override
	public void onClick(View v) {
		tapLinkedPayeeButton();
	}
	
	private void tapLinkedPayeeButton(){
		
		// Blocks repeated taps on this cell while its picker is open; the flag is reset only by
		// didSelectPayee, didSelectOptionValue or setEndPerformingTask.
		if (isPerformingTask){
			return;
		}
		
		isPerformingTask = true;
		
		buttonLinkedPressedCell = this;
		
		// Values and labels are parallel lists in the same order, create payee first, so position
		// i of one matches position i of the other.
		ArrayList<Integer> optionalValues = new ArrayList<Integer>();
		optionalValues.add(PAYEE_OPTION_CREATE_PAYEE);
		optionalValues.add(PAYEE_OPTION_DONT_LINK);
		
		ArrayList<String> optionalLabels = new ArrayList<String>();
		optionalLabels.add(getResources().getString(R.string.LBL_IMPORT_CREATE_PAYEE));
		optionalLabels.add(getResources().getString(R.string.BTN_DONT_LINK));
		
		Intent intent = new Intent(parentActivity, SelectPayeesViewActivity.class);
		intent.putExtra("lblTitle", getResources().getString(R.string.BTN_PAYEE));
		intent.putExtra("filterString", "");
		intent.putExtra("optionalValues", optionalValues);
		intent.putExtra("optionalLabels", optionalLabels);
		intent.putExtra("autoFetchSortedArray", true);
		
		// The result goes to parentActivity's onActivityResult under this request code, so
		// setParentActivity must have been called before any tap.
		parentActivity.startActivityForResult(intent, ImportPayeesLinkViewActivity.REQUEST_SELECT_CATEGORY); 
	}
	
	public void setEndPerformingTask(){
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
	}
	
	public static ImportPayeesLinkTableViewCell getButtonLinkedPressedAtCell(){
		return buttonLinkedPressedCell;
	}
	
	public int getIndexPath(){
		return indexPath;
	}
	
	public void didSelectPayee(Payee payee){
		
		// The pending state is cleared before the listener runs; the table view reads the static
		// cell before calling this method, so it still knows which cell was tapped.
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if (mOnImportPayeesLinkTableViewCellListener != null){
			mOnImportPayeesLinkTableViewCellListener.didSelectLinkedPayee(this, payee, importPayeeName);
		}
		
		linkedAccountButton.setText(payee.getName());
		
	}
	
	public void didSelectOptionValue(int option){
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if (mOnImportPayeesLinkTableViewCellListener != null){
			mOnImportPayeesLinkTableViewCellListener.didSelectLinkedOption(this, option, importPayeeName);
		}
		
		String[] optionsLabels = new String[2];
		optionsLabels[PAYEE_OPTION_DONT_LINK] = getResources().getString(R.string.BTN_DONT_LINK);
		optionsLabels[PAYEE_OPTION_CREATE_PAYEE] = getResources().getString(R.string.LBL_IMPORT_CREATE_PAYEE);
		// The listener has already stored the option by this point; only 0 and 1 have labels.
		linkedAccountButton.setText(optionsLabels[option]);
	}
	
	
	public void setOnImportPayeesLinkTableViewCellListener(OnImportPayeesLinkTableViewCellListener listener){
		mOnImportPayeesLinkTableViewCellListener = listener;
	}
}
