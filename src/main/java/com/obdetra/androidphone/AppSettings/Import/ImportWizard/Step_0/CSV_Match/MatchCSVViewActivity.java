/*
 * The import-wizard page where the user links CSV columns to import fields. Creation binds the
 * table, the next button and the importer held by the application. reloadData hands that importer
 * to the table and builds its rows, and picker results are passed on to the table. On next, the
 * chosen links go into the importer; if converting the fields succeeds, the matchup is saved and
 * the wizard moves on, otherwise a parsing-error dialog appears.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardPageViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;

import java.util.ArrayList;

public class MatchCSVViewActivity extends ImportWizardPageViewController implements View.OnClickListener {
  private MatchCSVTableView matchCSVTableView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_import_match_match_csv_activity);
    setOnImportWizardPageViewControllerListener(mOnImportWizardPageViewControllerListener);

    matchCSVTableView = (MatchCSVTableView) findViewById(R.id.matchCSVTableView);
    matchCSVTableView.setActivity(this);

    nextStepButton = (Button) findViewById(R.id.nextStepButton);
    nextStepButton.setOnClickListener(this);

    AppDelegate delegate = (AppDelegate) getApplication();
    setImporter(delegate.getImporter());
  }

  @Override
  protected void reloadData() {
    // The importer is set before the table is built, so linkedCSVArray is already seeded when the
    // adapter first counts the rows.
    matchCSVTableView.setImporter(importer);
    matchCSVTableView.setActivity(this);
    matchCSVTableView.setupTable();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP) {
      // Only a successful result carrying both extras is passed on. The table picks the row from
      // the static tapped index, not from indexPath.
      if (resultCode == RESULT_OK && data.hasExtra("selectedValue") && data.hasExtra("indexPath")) {
        int opt = data.getIntExtra("selectedValue", -1);
        int indexPath = data.getIntExtra("indexPath", -1);
        matchCSVTableView.didPressButtonWithValue(opt, indexPath);
      }
    } else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    tapNext();
  }

  @Override
  protected void tapNext() {
    super.tapNext();

    // The importer's links are replaced with a copy of the table's list, so later edits in the
    // table do not change what was handed to the importer.
    CSVImporter csvImporter = (CSVImporter) importer;
    csvImporter.firstLineContainsNames = false;
    csvImporter.linkedCSVArray = linkedCSVArray();
    AppDelegate delegate = (AppDelegate) getApplication();
    delegate.setImporter(csvImporter);

    if (csvImporter.convertFieldsIntoImportClasses()) {
      csvImporter.saveCurrentMatchupFields();
      mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
    } else {
      new AlertDialog.Builder(this).setMessage(R.string.LBL_IMPORT_CSV_ERROR_PARSING).setNegativeButton(R.string.BTN_DISMISS, null).show();
    }

  }

  private ArrayList<Integer> linkedCSVArray() {
    ArrayList<Integer> listReturned = new ArrayList<Integer>();
    listReturned.addAll(matchCSVTableView.getLinkedCSVArray());
    return listReturned;
  }
}
