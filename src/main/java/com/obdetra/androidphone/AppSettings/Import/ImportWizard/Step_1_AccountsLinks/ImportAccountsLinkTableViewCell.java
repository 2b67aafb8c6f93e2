/*
 * Shows one row of the account-link step: the name of an imported account beside a button that
 * shows its linked account or a "don't link" label. Tapping the button opens the account picker
 * through the parent activity, which must be set with setParentActivity before any tap. Before the
 * picker opens, static fields record which cell was tapped so the activity's result handler can
 * send the choice back to it. accountDidSelected or optionDidSelected then clears the busy state
 * and passes the choice to the listener; setEndPerformingTask only clears the busy state.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Accounts.SelectTable.SelectAccountsActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;

import java.util.ArrayList;

public class ImportAccountsLinkTableViewCell extends RelativeLayout implements View.OnClickListener {

	private TextView importAccountLabel;
	private Button linkedAccountButton;
	
	private View parentView;
	private FDIAccount importAccount;
	private int indexPathSection;
	private int indexPathRow;
	private boolean transfersRelated;
	
	/**
	 * Static, so all cells share them: they keep the section and row of the last tapped cell, and
	 * -1 means no cell has been tapped yet.
	 */
	private static int buttonLinkedPressedAtIndexPathSection = -1;
	private static int buttonLinkedPressedAtIndexPathRow = -1;
	
	/**
	 * The cell whose picker is open, read through getButtonLinkedPressedAtCell by the result
	 * handler; each way of ending the pick sets it back to null, but leaves the two index fields
	 * as they were.
	 */
	private static ImportAccountsLinkTableViewCell buttonLinkedPressedCell = null;
	public  int getButtonLinkedPressedAtIndexPathSection() { return buttonLinkedPressedAtIndexPathSection; }
	public  int getButtonLinkedPressedAtIndexPathRow() { return buttonLinkedPressedAtIndexPathRow; }
	
	private Activity parentActivity;
	
	/**
	 * Stops a second tap from opening another picker until setEndPerformingTask,
	 * accountDidSelected or optionDidSelected clears it.
	 */
	private boolean isPerformingTask = false;
	public void setEndPerformingTask() { isPerformingTask = false; buttonLinkedPressedCell = null; }
	
	public void setTransfersRelated(boolean transfersRelated) { this.transfersRelated = transfersRelated; }
	
	public interface OnImportAccountsLinkTableViewCellListener {
		
		public void didSelectLinkedAccount(ImportAccountsLinkTableViewCell sender, Account linkedAccount, FDIAccount fdiAccount);
		public void didSelectOption(ImportAccountsLinkTableViewCell sender, int valueType, FDIAccount fdiAccount);
		
	}
	
	private OnImportAccountsLinkTableViewCellListener mOnImportAccountsLinkTableViewCellListener;
	
	public ImportAccountsLinkTableViewCell(Context context) {
		super(context);
		commonInit();
	}
	
	public ImportAccountsLinkTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public ImportAccountsLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}
	
	private void commonInit() {
		
		// dynamically inflate our view and add it as a child ...
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root and then added to this RelativeLayout, so the row layout
        // becomes this view's only child.
        View mainView = li.inflate(R.layout.cell_import_match_csv, null);
        addView(mainView);
        
        // Setup UI Controls References ...
        parentView = findViewById(R.id.parentView);
        
        importAccountLabel = (TextView) mainView.findViewById(R.id.importOptionLabel);
        linkedAccountButton = (Button) mainView.findViewById(R.id.linkedOptionButton);
        linkedAccountButton.setOnClickListener(this);

        // Assign and Load Custom Font ...
        if (!isInEditMode()) 
        	GraphicsHelper.applyCustomFont(getContext(), this);
        
	}
	
	public void setParentActivity(Activity _parentActivity) {
		
		parentActivity = _parentActivity;
		
	}
	
	/**
	 * Must be called before the row is shown, because a later tap sends indexPathSection and
	 * indexPathRow to the picker; a null linkedAccount shows the "don't link" text.
	 */
	public void setImportAccount(FDIAccount _importAccount, Account linkedAccount, int _indexPathSection, int _indexPathRow) {
		
		indexPathRow = _indexPathRow;
		indexPathSection = _indexPathSection;
		
		importAccount = _importAccount;
		importAccountLabel.setText(importAccount.getName());
		
		if (linkedAccount != null) {
			linkedAccountButton.setText(linkedAccount.getName());	
		} else {
			linkedAccountButton.setText(R.string.BTN_DONT_LINK);
		}
		
		// Setup UI Colors ...
		if (indexPathRow%2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}
		
		
	}

	@Override
	public void onClick(View v) {
		if (v == linkedAccountButton) {
			tapLinkedAccountButton((Button) v);
		}
	}
	
	public void setLinkedAccountButtonTitle(String name) {
		linkedAccountButton.setText(name);
	}
	
	private void tapLinkedAccountButton(Button sender) {
		
		if (isPerformingTask)
			return;
		
		isPerformingTask = true;
		
		// values and labels are parallel lists: the value at index i goes with the label at index
		// i, so 0 is always "don't link" and 1 is "not a transfer", which is added only for
		// transfer-related cells.
		final ArrayList<Integer> values = new ArrayList<Integer>();
		values.add(0);
		
		final ArrayList<String> labels = new ArrayList<String>();
		labels.add(getResources().getString(R.string.BTN_DONT_LINK));
		
		if(this.transfersRelated == true)
		{
			values.add(1);
			labels.add(getResources().getString(R.string.LBL_NOT_A_TRANSFER));
		}
		
		// These are recorded before the activity starts, because the result comes back to the
		// activity rather than to this cell.
		buttonLinkedPressedAtIndexPathSection 	= indexPathSection;
		buttonLinkedPressedAtIndexPathRow 		= indexPathRow;
		buttonLinkedPressedCell = this;
		
		Intent newIntent = new Intent(getContext(), SelectAccountsActivity.class);
		
		newIntent.putExtra("lblTitle", getResources().getString(R.string.LBL_RECONCILE_LBL1));
		newIntent.putExtra("optionalLabelsArray", labels);
		newIntent.putExtra("optionalValuesArray", values);
		// Passes the button's current text, which is either an account name or one of the option
		// labels.
		newIntent.putExtra("selectedAccount", linkedAccountButton.getText().toString());
		
		// The result goes to ImportAccountsLinkViewActivity.onActivityResult. setParentActivity must
		// have been called before the first tap.
		parentActivity.startActivityForResult(newIntent, SelectAccountsActivity.ACTIVITY_RESULT_PICK_ACCOUNTS);
		
	}
	
	public static int getIndexPathSection() { return buttonLinkedPressedAtIndexPathSection; }
	public static int getIndexPathRow() { return buttonLinkedPressedAtIndexPathRow; } 
	public static ImportAccountsLinkTableViewCell getButtonLinkedPressedAtCell() { return buttonLinkedPressedCell; } 
	
	/**
	 * Unlike optionDidSelected, this leaves the button title as it is; the title can be changed
	 * through setLinkedAccountButtonTitle.
	 */
	public void accountDidSelected(Account _acccount) {
		
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if (mOnImportAccountsLinkTableViewCellListener != null) {
			mOnImportAccountsLinkTableViewCellListener.didSelectLinkedAccount(this, _acccount, importAccount);
		}
		
	}
	
	/**
	 * Maps the option value back to the same labels used in tapLinkedAccountButton; a value other
	 * than 0 or 1 leaves newTitle empty, so the button shows no text.
	 */
	public void optionDidSelected(int option) {
		
		isPerformingTask = false;
		buttonLinkedPressedCell = null;
		
		if (mOnImportAccountsLinkTableViewCellListener != null) {
			mOnImportAccountsLinkTableViewCellListener.didSelectOption(this, option, importAccount);
		}
		
		String newTitle = "";
		if (option == 0) newTitle = getResources().getString(R.string.BTN_DONT_LINK);
		if (option == 1) newTitle = getResources().getString(R.string.LBL_NOT_A_TRANSFER);
		
		linkedAccountButton.setText(newTitle);
		
	}
	
	public void setOnImportAccountsLinkTableViewCellListener(OnImportAccountsLinkTableViewCellListener listener) {
		mOnImportAccountsLinkTableViewCellListener = listener;
	}
	
}
