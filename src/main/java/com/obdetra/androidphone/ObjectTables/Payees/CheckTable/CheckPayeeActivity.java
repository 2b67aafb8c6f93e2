/*
 * Shows a modal screen whose content area is filled by a CheckPayeesTableViewController, where the
 * user ticks payees; Done returns the ticked payees to the caller. Intent extras set the title,
 * the select-all row and the pre-ticked payees before the table is redrawn.
 */
package com.obdetra.androidphone.ObjectTables.Payees.CheckTable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;

import java.util.ArrayList;

public class CheckPayeeActivity extends ModalActivity implements OnClickListener {

	private Button btnBack;
	private Button btnDone;
	private RelativeLayout viewContent;
	
	private CheckPayeesTableViewController checkPayeesTableViewController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The no-title feature has to be requested before any content is set, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modal_template);
		
		viewContent = (RelativeLayout) findViewById(R.id.viewContent);
		
		checkPayeesTableViewController = new CheckPayeesTableViewController(this);
		viewContent.addView(checkPayeesTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		TextView lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		// Default title, replaced below when the caller supplies a lblTitle extra.
		lblTitle.setText(R.string.LBL_ACCOUNTS);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		
		btnDone = (Button) this.findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);

		Bundle bundle =	getIntent().getExtras();
			
		// Both options are applied before the reload because the adapter reads the select-all flag
		// and the checked list each time it draws rows.
		if (bundle != null) {
			// Do load with data.
			if (bundle.containsKey("lblTitle")) {
				lblTitle.setText(bundle.getString("lblTitle"));
			}
			if (bundle.containsKey("showSelectAllButton")) {
				checkPayeesTableViewController.showSelectAllButton(bundle.getBoolean("showSelectAllButton"));
			}
			if (bundle.containsKey("checkPayees")) {
				checkPayeesTableViewController.checkPayees((ArrayList<Payee>)bundle.getSerializable("checkPayees"));
			}

		    // Reload all.
			checkPayeesTableViewController.reloadTableData();
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			// Leaving through Back sets no result, so the caller receives the default canceled
			// result.
			super.onBackPressed();
		}
		if (v == btnDone) {
			Intent returnIntent = new Intent();
			// A copy of the checked list goes back under the checkedPayeesArray key with
			// RESULT_OK.
			returnIntent.putExtra("checkedPayeesArray", checkPayeesTableViewController.getCheckedPayeesArray());
			setResult(RESULT_OK, returnIntent);
			super.onBackPressed();
		}
	}

}
