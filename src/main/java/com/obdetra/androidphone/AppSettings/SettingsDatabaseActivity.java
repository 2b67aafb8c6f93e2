/*
 * Provides three database actions: exporting through an action sheet, replacing the database from
 * a picked file, and emailing it. Export shows the action sheet inside a dialog. Its callbacks
 * then either write a backup into a directory chosen with FileDialog, or send the prepared
 * database file through an ACTION_SEND chooser. Replace launches a GET_CONTENT picker and passes a
 * successful result to DataBaseHelper.copyDatabaseFromExternal. Before each external launch,
 * queryIntentActivities is checked, and an alert is shown when nothing matches.
 */
package com.obdetra.androidphone.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Files.FileDialog;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.DataBaseHelper;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.util.List;

public class SettingsDatabaseActivity extends ProtectedActivity implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener{

	
	private Button btnExternal;
	private Button btnInternal;
	private Button btnEmail;
	/**
	 * Set by exportDatabase and dismissed by the action sheet callbacks, so those callbacks depend
	 * on exportDatabase having run first.
	 */
	private AlertDialog dialog;
	/**
	 * Lets onActivityResult recognise the replace picker's result; any other request code is
	 * passed to super.
	 */
	private static final int ACTIVITY_RESULT_SELECT_FILE = 540;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings_database_activity);
		
		Typeface font = Typeface.SANS_SERIF;

		btnExternal = (Button) findViewById(R.id.btnExternal);
		btnExternal.setOnClickListener(this);
		btnExternal.setTypeface(font);

		btnInternal = (Button) findViewById(R.id.btnInternal);
		btnInternal.setOnClickListener(this);
		btnInternal.setTypeface(font);

		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(this);
		btnEmail.setTypeface(font);
		
	}

	@Override
	public void onClick(View v) {
		if(v == btnExternal)
		{
			exportDatabase();
		}
		else if(v == btnInternal)
		{
			replaceDatabase();
		}
		else if(v == btnEmail)
		{
			emailDatabase();
		}
		
	}
	
	private void exportDatabase() {
		
		ActionSheetLikeViewButtons actionSheetNewTransaction = new ActionSheetLikeViewButtons(this);
		// Index 0 is SAVE_ON_DEVICE and index 1 is SAVE_TO_EXTERNAL_LOCATION, matching the
		// buttonIndex branches in onActionSheetClickedButtonAtIndex.
		actionSheetNewTransaction.setButtonTitles(new int[]{R.string.SAVE_ON_DEVICE, R.string.SAVE_TO_EXTERNAL_LOCATION});
		actionSheetNewTransaction.setCancelButtonTitle(R.string.BTN_CANCEL);
		actionSheetNewTransaction.setOnActionSheetListener(this);
		actionSheetNewTransaction.setTag("CUSTOM");

		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).
				setTitle(R.string.MSG_SELECT_SAVE_LOCATION).
				setView(actionSheetNewTransaction).
				show();
		// However the dialog closes, isPerformingTask is reset.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				isPerformingTask = false;
				SettingsDatabaseActivity.this.dialog.dismiss();
			}
		});
		
	}

	@Override
	public void onActionSheetClickedButtonAtIndex(
			ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
		
		// Declared final so the directory listener, which runs after the user picks a directory,
		// can use the same helper.
		final DataBaseHelper dbHelper = new DataBaseHelper(getApplicationContext());
		
		if(buttonIndex == 0)
		{
			
			// The starting directory is built under the external storage root, and the dialog
			// below is put into directory-selection mode.
			File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
			FileDialog fileDialog = new FileDialog(this, mPath);
			fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
				
				@Override
				public void directorySelected(File directory) {
					// Writes the backup into the chosen directory, resets the shared cache, and
					// shows the returned path in the confirmation message.
					String savedPath = dbHelper.makeDatabaseBackup(directory.toString());
					DatabaseLayer.getSharedLayer().resetCache();
					new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(SettingsDatabaseActivity.this).setMessage(String.format(SettingsDatabaseActivity.this.getResources().getString(R.string.MSG_COPIED_DATABASE_TO_LOCATION), savedPath)).setNegativeButton(R.string.BTN_OK, null).show();					
				}
			});
			fileDialog.setSelectDirectoryOption(true);
			fileDialog.showDialog();
		}
		else if(buttonIndex == 1)
		{
			File dbFile = new File(dbHelper.getLocationAndPrepareDatabase());
			
			
			Intent intent = new Intent(Intent.ACTION_SEND);  

			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+dbFile.getAbsolutePath()));
			
			// Falls back to application/octet-stream when no MIME type is found for the path.
			String mime = FSHelper.getMimeType(dbFile.getAbsolutePath());
			if (mime != null)
				intent.setType(mime);
			else
				intent.setType("application/octet-stream");
			
			
			// Resolving first avoids starting a chooser that has no targets; an alert is shown
			// instead.
			List<ResolveInfo> resolved = getPackageManager().queryIntentActivities(intent, 0);
			if (resolved != null && resolved.size() > 0)
			{				
				startActivityForResult(Intent.createChooser(intent, getResources()
					.getString(R.string.LBL_SELECT_FILE_MANAGEMENT_APP)),
					1);
				
			}
			else
			{
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).
				setMessage(R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
				.setNegativeButton(R.string.BTN_DISMISS, null).show();
			}
			
		}
		
		// Runs after either branch, once the picker or chooser is already up. Any index other than
		// 0 or 1 only closes the sheet.
		isPerformingTask = false;
		dialog.dismiss();
	}

	@Override
	public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
		isPerformingTask = false;
		dialog.dismiss();
	}
	
	private void replaceDatabase() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The picker accepts content of any type.
		intent.setType("*/*");
		// CATEGORY_OPENABLE limits results to content that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		List<ResolveInfo> resolved = getPackageManager().queryIntentActivities(intent, 0);
		if (resolved != null && resolved.size() > 0)
		{				
			startActivityForResult(Intent.createChooser(intent, getResources()
				.getString(R.string.LBL_SELECT_FILE_MANAGEMENT_APP)),
				ACTIVITY_RESULT_SELECT_FILE);
		}
		else
		{
			new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).
			setMessage(R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
			.setNegativeButton(R.string.BTN_DISMISS, null).show();
		}
	}
	
	private void emailDatabase()
	{
		DataBaseHelper dbHelper = new DataBaseHelper(getApplicationContext());
		// If the file does not exist, the method ends without doing anything or showing a message.
		File dbFile = new File(dbHelper.getLocationAndPrepareDatabase());
		
		if(dbFile.exists())
		{
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			emailIntent.putExtra( Intent.EXTRA_SUBJECT, String.format("%s %s", getResources().getString(R.string.app_name), getResources().getString(R.string.DATABASE)));
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+dbFile.getAbsolutePath()));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Database export");
			// The message/rfc822 type narrows the chooser to email clients.
			emailIntent.setType("message/rfc822");

			List<ResolveInfo> resolved = getPackageManager().queryIntentActivities(emailIntent, 0);
			if (resolved != null && resolved.size() > 0)
			{				
				startActivity(Intent.createChooser(emailIntent, getResources()
					.getString(R.string.LBL_SELECT_EMAIL_CLIENT)));
			}
			else
			{
				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).
				setMessage(R.string.MSG_NO_EMAIL_CLIENT_FOUND).
				setNegativeButton(R.string.BTN_DISMISS, null).show();
			}
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final DataBaseHelper dbHelper = new DataBaseHelper(getApplicationContext());
	    if (requestCode == ACTIVITY_RESULT_SELECT_FILE)
	    {
	    	if (resultCode == Activity.RESULT_OK)
	    	{	    		
	    		// Only a result equal to the ERR_INVALID_DATABASE_FILE text produces an alert;
	    		// null or any other string shows nothing.
	    		String result = dbHelper.copyDatabaseFromExternal(data);
	    		if(result != null)
	    		{
	    			if(result.equals(getResources().getString(R.string.ERR_INVALID_DATABASE_FILE)))
	    			{
	    				new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(getResources().getString(R.string.ERR_INVALID_DATABASE_FILE)).setNegativeButton(getResources().getString(R.string.BTN_CANCEL), null).show();
	    			}
	    		}
	    	}
	    	
	    }
	    else
	    	super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back is ignored while passwordScreenVisible is true.
	 */
	@Override
	public void onBackPressed() {
		if(!passwordScreenVisible)
			super.onBackPressed();
	}
    
	
}
