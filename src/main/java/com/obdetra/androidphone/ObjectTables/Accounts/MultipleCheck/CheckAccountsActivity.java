/*
 * Modal screen that hosts an AccountsCheckTableViewController and returns the accounts the user
 * checked. onCreate builds the table, then applies optional intent extras in order: accounts to
 * show, the select-all flag, the accounts that start checked, and a title. Done puts the checked
 * accounts into the result under checkedAccountsArray with RESULT_OK and closes; Back only closes.
 */
package com.obdetra.androidphone.ObjectTables.Accounts.MultipleCheck;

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

public class CheckAccountsActivity extends ModalActivity implements View.OnClickListener 
{
	private AccountsCheckTableViewController accountsCheckTableViewController;
	private Button btnBack;
	private Button btnDone;
	
	private RelativeLayout viewContent;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_modal_template);
        
		viewContent = (RelativeLayout) findViewById(R.id.viewContent);
        
		TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
		lblTitle.setText(R.string.LBL_ACCOUNTS);
		
		accountsCheckTableViewController = new AccountsCheckTableViewController(this);
		// Off by default; the showSelectAllButton extra can turn it on below.
		accountsCheckTableViewController.setShowSelectAllButton(false);
		viewContent.addView(accountsCheckTableViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		try 
        {
			// The accounts extra is applied before checkedAccountsArray because checkAccounts
			// drops any account not in the shown list.
			Bundle b = getIntent().getExtras();
			
			// Without extras, getExtras returns null and this call throws; the catch below then
			// leaves the accounts loaded from the manager.
			if (b.containsKey("accounts"))
			{
				ArrayList<Account> accounts = (ArrayList<Account>)b.getSerializable("accounts");
				accountsCheckTableViewController.setAccounts(accounts);
			}
			
			if (b.containsKey("showSelectAllButton"))
			{
				accountsCheckTableViewController.setShowSelectAllButton(b.getBoolean("showSelectAllButton"));
			}
			
			if (b.containsKey("checkedAccountsArray"))
			{
				ArrayList<Account> accountsToBeChecked = (ArrayList<Account>)b.getSerializable("checkedAccountsArray");
				accountsCheckTableViewController.checkAccounts(accountsToBeChecked);
			}
			
			if (b.containsKey("lblTitle"))
			{
				lblTitle.setText(b.getString("lblTitle"));
			}
        } 
        catch (Exception e) 
        {
			// The exception is only logged, and the screen opens with whatever extras were applied
			// before it.
			Log.e("CheckAccountsActivity", "bundle exception: " + e.getMessage());
		}
        
		// The buttons are wired after the try block, so they work even when reading the extras
		// fails.
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);
	}
	 
	@Override
	public void onClick(View v) 
	{
		if (v == btnBack)
		{
			super.onBackPressed();
		}
		else if (v == btnDone)
		{
			Intent returnIntent = new Intent();
			// The checked accounts go back as a serializable ArrayList, the same form in which the
			// extras are read above.
			returnIntent.putExtra("checkedAccountsArray",accountsCheckTableViewController.getCheckedAccountsArray());
			setResult(RESULT_OK, returnIntent);
			super.onBackPressed();
		}
	}
}
