/*
 * Lists the import files stored inside the app, lets the user add one through a system file
 * picker, and opens the import wizard for the chosen file. It can be entered three ways: a normal
 * launch, an ACTION_VIEW intent whose file is copied in and selected, or a clipboard-text extra
 * that is saved as a file, selected and imported straight away. Copying is done by
 * FinanceDataImporterFactory, which reports problems through a StringBuilder, and the table is
 * reloaded before a posted runnable selects the new file. The activity listens for the
 * import-finished notification so it closes once the wizard completes.
 */
package com.obdetra.androidphone.AppSettings.Import;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.APNSchedTransAlarmReceiver;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Files.FilesTableViewController;
import com.obdetra.androidphone.ObjectTables.HelpPopovers.PopoverHelpTextActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;

import java.io.File;
import java.util.List;

public class ImportSettingsViewActivity  extends ProtectedActivity implements View.OnClickListener, FilesTableViewController.OnFilesTableViewController {

	/**
	 * Set to the path of the URI from a viewed or picked file. tapImport treats it as an
	 * alternative to a selected table row.
	 */
	private String filePathPickedWithFileExplorer = "";
	private TextView noFilesLabel;
    private FilesTableViewController filesTableViewController;
    private Button btnDone;
    private Button btnHelp;
    /**
     * Request code for the file picker, matched again in onActivityResult.
     */
    private final static int ACTIVITY_RESULT_SELECT_FILE = 540;
    public static final String BUNDLE_CLIPBOARD_TEXT = "CLIPBOARD_TEXT";

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; requesting a window feature after content is set throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_import_settings_activity);

        // Reached when the app starts directly into this screen, for example through ACTION_VIEW.
        // The database, language and manager are set up before any view touches ObdeTraManager,
        // and the language is set before complexInit.
        if (AppDelegate.currentContext == null) {
            AppDelegate.currentContext = getApplicationContext();
            AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
            AppDelegate.initializeDB();

            // Set App Language START
            String code = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
            LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(code);
            // Set App Language END

            ObdeTraManager.sharedManager().complexInit();

            ObdeTraManager.sharedManager().getUser();
        }
		
		filesTableViewController = (FilesTableViewController) findViewById(R.id.filesTableViewController);
        filesTableViewController.setOnFilesTableViewController(this);
        // Only files whose extensions some importer accepts are listed.
        filesTableViewController.setAllowedExtensionsArray(FinanceDataImporterFactory.allowedExtensionFromAllImporters());
		
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(this);

        noFilesLabel = (TextView) findViewById(R.id.noFilesLabel);
		
		btnHelp=(Button)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(this);
		Typeface fontLight = Typeface.SANS_SERIF;
		btnHelp.setTypeface(fontLight);

         // The observer is removed in onDestroy; while it is active, notifDetected closes the
         // activity when an import finishes.
         ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");

        Intent importIntent = getIntent();
        String importIntentAction = importIntent.getAction();

        if (importIntentAction != null && importIntentAction.equals(android.content.Intent.ACTION_VIEW)) {
            this.saveFileToApp(importIntent);
        }

        Bundle bundle = getIntent().getExtras();

        // Success needs both a non-null path and an empty error message; anything else shows the
        // message in a dialog.
        if(bundle != null && bundle.containsKey(BUNDLE_CLIPBOARD_TEXT)){
            final StringBuilder errorMessage = new StringBuilder();
            final String filePathToBeSavedTo = FinanceDataImporterFactory.saveFileToApp(bundle.getString(BUNDLE_CLIPBOARD_TEXT),errorMessage);
            if(filePathToBeSavedTo != null && errorMessage.toString().equals("")){
                filesTableViewController.reloadData();

                filesTableViewController.reloadTableData();

                filesTableViewController.reloadData();

                final File fileToBeSeleted = new File(filePathToBeSavedTo);

                // The runnable is queued on the view's message queue, so selecting the file and
                // starting the import happen after onCreate returns rather than inside it.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        filesTableViewController.selectFile(fileToBeSeleted);

                        tapImport();
                    }
                });
            }
            else{

                // The error dialog is posted the same way, so it appears after onCreate finishes.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ImportSettingsViewActivity.this).setMessage(errorMessage).setNegativeButton(R.string.BTN_CANCEL, null).show();
                    }
                });

            }
        }
    }
	
	@Override
	public void onDestroy() {
		ObdeTraManager.removeObserver(this);
		
		super.onDestroy();
	}
	
	@Override
	public void notifDetected(String notificationName, Object notifObject, Object userInfo) {
		// Any other notification is passed to ProtectedActivity.
		if(notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
			finish();
		}
		else {
			super.notifDetected(notificationName, notifObject, userInfo);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Reuses the delete callback to rescan the files and update the empty-state views each
        // time the screen returns.
        fileWasDeleted(filesTableViewController);
	}

    @Override
    public void onClick(View v) {
        if (v == btnDone) {
            this.tapImport();
        } else if (v == btnHelp) {
            this.tapHelp();
        }
    }

    private void tapHelp() {
        Intent intent = new Intent(this, PopoverHelpTextActivity.class);
        intent.putExtra("helpText", getResources().getString(R.string.HELP_SETTINGS_IMPORT_ANDROID));
        startActivity(intent);
    }

    private void tapImport() {

        // When the demo alert is shown, the import stops here.
        if(!showDemoVersionAppAlertIfNeeded()) {
            // 1. do we have accounts?
            if (ObdeTraManager.sharedManager().getUser().getAccounts().size() <= 0) {
                new AlertDialog.Builder(ImportSettingsViewActivity.this)
                        .setMessage(R.string.ALERT_NEED_ACCOUNTS_FOR_IMPORT)
                        .setNegativeButton(R.string.BTN_CANCEL, null)
                        .show();
                return;
            }

            // 2. did we select a file
            if (filesTableViewController.getSelectedCellIndexPath() == -1 && filePathPickedWithFileExplorer.equals("")) {
                new AlertDialog.Builder(ImportSettingsViewActivity.this)
                        .setMessage(R.string.LBL_IMPORT_SELECT_FILE)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();
                return;
            }

            // The wizard's path comes only from the table selection; if that is null, nothing is
            // launched.
            String filePath = filesTableViewController.getSelectedFilePath();

            if(filePath != null) {
                Intent intent = new Intent(this, ImportWizardViewActivity.class);
                intent.putExtra("fileURLWithPath", filePath);
                startActivity(intent);
            }
        }
    }

    @Override
    public void fileWasDeleted(FilesTableViewController ctrl) {

        filesTableViewController.reloadTableData();

        int filesCount = filesTableViewController.getFilesPathArray().size();

        // With no files, the help button and the "no files" label are shown; with one or more,
        // both are hidden.
        if(filesCount > 0){
            btnHelp.setVisibility(View.GONE);
            noFilesLabel.setVisibility(View.GONE);
        }
        else{
            btnHelp.setVisibility(View.VISIBLE);
            noFilesLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void filesTablewViewControllerDidPressAdd(FilesTableViewController ctrl) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Checks whether any app can handle GET_CONTENT before opening the chooser; if none can, a
        // message is shown instead.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

        if (list != null && list.size() > 0) {

            startActivityForResult(
                    Intent.createChooser( intent,
                            getResources().getString(R.string.LBL_SELECT_FILE_MANAGEMENT_APP)),
                    ACTIVITY_RESULT_SELECT_FILE
            );
        }
        else {
            new AlertDialog.Builder(ImportSettingsViewActivity.this)
                    .setMessage(R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to ProtectedActivity, and a cancelled pick does
        // nothing.
        if(requestCode == ACTIVITY_RESULT_SELECT_FILE){
            if (resultCode == Activity.RESULT_OK) {
                this.saveFileToApp(data);
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String saveFileToApp(Intent data) {
        // data.getData() must be non-null. The path is recorded before copying, so it stays set
        // even if the copy fails.
        filePathPickedWithFileExplorer = data.getData().getPath();

        StringBuilder errorResult = new StringBuilder();

        final String filePathToBeSavedTo = FinanceDataImporterFactory.saveFileToApp(data, errorResult);
        if(filePathToBeSavedTo != null && errorResult.toString().equals("")){
            filesTableViewController.reloadData();

            final File fileToBeSeleted = new File(filePathToBeSavedTo);
            filesTableViewController.post(new Runnable() {
                @Override
                public void run() {
                    filesTableViewController.selectFile(fileToBeSeleted);
                }
            });
        }
        else{
            // On failure, the factory's error text is shown as the dialog title.
            new AlertDialog.Builder(ImportSettingsViewActivity.this)
                    .setTitle(errorResult)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
        // Callers in this class ignore the returned path.
        return filePathToBeSavedTo;
    }

    @Override
    public void onBackPressed() {
        // While the password screen is showing, Back does nothing here.
        if(!passwordScreenVisible) {
            super.onBackPressed();
        }
    }
}
