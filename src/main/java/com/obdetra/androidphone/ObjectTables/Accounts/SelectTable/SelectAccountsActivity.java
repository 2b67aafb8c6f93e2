/*
 * Hosts an AccountsTableViewController inside the shared modal layout and returns the user's
 * choice to the activity that started it. Intent extras configure the list: the title, the
 * selected account name, an account to exclude, and the option labels and values. Each listener
 * callback, and the Done button, sets RESULT_OK with an Intent saying what was chosen and then
 * closes through onBackPressed. Back closes without setting a result here.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.SelectTable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.ArrayList;

public class SelectAccountsActivity extends ModalActivity implements View.OnClickListener, AccountsTableViewController.OnAccountsTableViewControllerListener {
	
	/**
	 * Request code for callers that start this activity for a result; nothing in this class reads
	 * it.
	 */
	public static final int ACTIVITY_RESULT_PICK_ACCOUNTS = 540;

	// CONTROLS
	private RelativeLayout viewContent;
	private AccountsTableViewController accountsTableViewController;
	
	private Button btnBack;
	private Button btnDone;
	
	// OVERRIDED
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must run before super.onCreate and setContentView, because window features can't be
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_modal_template);
		
		viewContent = (RelativeLayout)findViewById(R.id.viewContent);
		// getExtras returns null when the Intent carries no extras, and the calls on b below would
		// then throw, so callers must pass at least one extra.
		Bundle b = getIntent().getExtras();
		if (b.containsKey("lblTitle")) {
			TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
			lblTitle.setText(b.getString("lblTitle"));
		}
		
		// The controller loads the user's accounts in its constructor, so the extras applied below
		// act on an already filled list.
		accountsTableViewController = new AccountsTableViewController(this);
		accountsTableViewController.setOnAccountsTableViewControllerListener(this);
		viewContent.addView(accountsTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// set properties
		try {
			// An exception in any step, such as an extra of the wrong type failing a cast, is
			// logged and skips the extras after it.
			if( b.containsKey("selectedAccount") )
			{
				accountsTableViewController.setSelectedAccount(b.getString("selectedAccount"));
			}
			if( b.containsKey("excludeAccount") )
			{
				Account _account = (Account)b.getSerializable("excludeAccount");
				accountsTableViewController.setExcludedAccount(_account);
			}
			if( b.containsKey("optionalLabelsArray") )
			{
				ArrayList<String> _optionalLabelsArray = b.getStringArrayList("optionalLabelsArray");
				accountsTableViewController.setOptionalLabelsArray(_optionalLabelsArray);
			}
			if( b.containsKey("optionalValuesArray") )
			{
				ArrayList<Integer> _optionalValuesArray = b.getIntegerArrayList("optionalValuesArray");
				accountsTableViewController.setOptionalValuesArray(_optionalValuesArray);
			}
		} catch (Exception e) {
			Log.e("SelectAccountsActivity", "bundle exception: " + e.getMessage());
		}
		
		// Falls back to the default title only when the caller gave none.
		if (!b.containsKey("lblTitle")) {
			((TextView) findViewById(R.id.lblTitle)).setText(R.string.LBL_ACCOUNTS);
		}
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);

	}

	public void onClick(View v) {
		// Back leaves whatever result was set before, which is RESULT_CANCELED if none was set.
		if( v == btnBack )
		{
			super.onBackPressed();
		}
		else if( v == btnDone )
		{
			// Done returns RESULT_OK with none of the flags the selection callbacks set, so
			// callers can tell it apart from a row choice.
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);     
			super.onBackPressed();
		}
		
	}

	/**
	 * The chosen Account travels as a Serializable extra under "account", next to the
	 * accountDidSelected flag.
	 */
	public void onAccountDidSelected(AccountsTableViewController accountsTableViewController, Account account) {
		Intent intent = new Intent();
	    intent.putExtra("accountDidSelected", true);
	    intent.putExtra("account", account);
		setResult(RESULT_OK, intent);
    	super.onBackPressed();
		
	}

	public void onNewAccountButtonPressed(AccountsTableViewController accountsTableViewController) {
		Intent intent = new Intent();
	    intent.putExtra("newAccountDidSelected", true);
		setResult(RESULT_OK, intent);
    	super.onBackPressed();
	}

	public void onDidSelectOptionValue(AccountsTableViewController accountsTableViewController, int value) {
		Intent intent = new Intent();
	    intent.putExtra("optionDidSelected", true);
	    // The int comes from optionalValuesArray at the tapped option row.
	    intent.putExtra("value", value);
		setResult(RESULT_OK, intent);
    	super.onBackPressed();
	}
}
