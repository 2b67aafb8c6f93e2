/*
 * Wizard step where the user picks the date format used to re-read imported transaction dates,
 * with sample rows from the importer shown below. onCreate binds the views and takes the importer
 * from the application delegate. setImporter then picks a starting format. The format button opens
 * a button-group picker, and its answer returns through onActivityResult. dateFormatStr holds the
 * current choice, and the button always shows it upper-cased. Next asks the importer to
 * recalculate dates with that format. Only when this succeeds does it store the importer back on
 * the delegate and ask the wizard to advance.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat;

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
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportDateFormatSelectViewActivity extends ImportWizardPageViewController implements View.OnClickListener {
    private Button dateFormatButton;
    private ImportTransactionDateFormatSampleTableViewController transactionsSamplesTableView;
    /**
     * Starting value only: setImporter replaces it during onCreate, before the screen is shown.
     */
    private String dateFormatStr = "MM/dd/YYYY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before super.onCreate and setContentView,
        // because window features can't be changed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_import_date_format_select_activity);

        // The button must be bound before setImporter runs below, because choosing the default
        // format writes its label.
        dateFormatButton = (Button) findViewById(R.id.dateFormatButton);
        this.dateFormatButton.setOnClickListener(ImportDateFormatSelectViewActivity.this);

        nextStepButton = (Button) findViewById(R.id.nextStepButton);
        nextStepButton.setOnClickListener(this);

        transactionsSamplesTableView = (ImportTransactionDateFormatSampleTableViewController) findViewById(R.id.transactionsSamplesTableView);

        AppDelegate delegate = (AppDelegate) getApplication();
        setImporter(delegate.getImporter());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the stored choice to the button label each time the screen comes back to the
        // foreground.
        dateFormatDidSelected(dateFormatStr);
    }

    /**
     * Keeps the raw format for parsing and shows it upper-cased, e.g. "dd/MM/yyyy" appears as
     * "DD/MM/YYYY".
     */
    private void dateFormatDidSelected(String _dateFormat) {
        dateFormatStr = _dateFormat;
        String formattedFormat = dateFormatStr.toUpperCase(Locale.getDefault());
        dateFormatButton.setText(formattedFormat);
    }

    public void onClick(View v) {
        if (v == nextStepButton) {
            tapNext();
        } else if (v == dateFormatButton) {
            tapDateFormat();
        }
    }

    @Override
    protected void reloadData() {
        // Handing the importer to the list makes it rebuild its sample rows from the importer's
        // accounts.
        transactionsSamplesTableView.setImporter(importer);
    }

    @Override
    protected void setImporter(FinanceDataImporter _importer) {
        super.setImporter(_importer);

        // select default date format
        // 1) if imported date format is set - select it
        // 2) if has first acceptable date format - select it
        // 3) otherwise show the bad date format message
        if (importer.transactionsDatesFormat != null) {
            dateFormatDidSelected(importer.transactionsDatesFormat);
        } else if (importer.transactionsAcceptableDatesFormats.size() > 0) {
            dateFormatDidSelected(importer.transactionsAcceptableDatesFormats.get(0));
        } else {
            // In this branch dateFormatStr holds the alert text itself, so the button reads as the
            // warning.
            dateFormatDidSelected(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
        }
    }

    protected void tapNext() {
        // recalculateDatesUsingFormat reports whether the dates could be re-read with the chosen
        // format, and the wizard moves on only when it returns true.
        if (importer.recalculateDatesUsingFormat(dateFormatStr)) {
            // save importer
            AppDelegate delegate = (AppDelegate) getApplication();
            delegate.setImporter(importer);

            // With no listener set, a successful Next stores the importer but doesn't change the
            // page.
            if (mOnImportWizardPageViewControllerListener != null) {
                mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(this);
            }
        } else {
            // On failure dateFormatStr is left as it is, so the user can pick another format and
            // try again.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ALERT_BAD_DATE_FORMAT)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    private void tapDateFormat() {

        // Titles and values are parallel lists: the picker shows the upper-cased title and returns
        // the untouched format string at the same index.
        List<String> dateFormatSamples = new ArrayList<>();
        List<String> dateFormats = new ArrayList<>();
        dateFormats.addAll(importer.transactionsAcceptableDatesFormats);

        for (String format : importer.transactionsAcceptableDatesFormats)
            dateFormatSamples.add(format.toUpperCase(Locale.getDefault()));

        // no date formats to select - offer the bad date format message instead
        if (dateFormatSamples.size() <= 0) {
            // Both lists get the same fallback so they keep equal length and the picker still has
            // one button to show.
            dateFormatSamples.add(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
            dateFormats.add(getResources().getString(R.string.ALERT_BAD_DATE_FORMAT));
        }

        String[] arrayDateFormatSamples = new String[dateFormatSamples.size()];
        for (int i = 0; i < dateFormatSamples.size(); i++) {
            arrayDateFormatSamples[i] = dateFormatSamples.get(i);
        }

        String[] arrayDateFormats = new String[dateFormats.size()];
        for (int i = 0; i < dateFormats.size(); i++) {
            arrayDateFormats[i] = dateFormats.get(i);
        }

        Intent intent = new Intent(this, ButtonsGroupControllerActivity.class);
        intent.putExtra( "titles", arrayDateFormatSamples );
        intent.putExtra( "values", arrayDateFormats );
        intent.putExtra( "lblTitle", getResources().getString(R.string.LBL_SELECT_DATE_FORMAT));
        // The choice comes back to onActivityResult under this same request code.
        startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP) {
            if (resultCode == RESULT_OK) {
                // A result missing either extra is ignored and the previous choice stays; only
                // selectedValue is actually read.
                if (data.hasExtra( "selectedValue") && data.hasExtra( "indexPath" )) {
                    String value = data.getStringExtra("selectedValue");
                    dateFormatDidSelected(value);
                }
            }
        } else {
            // Other request codes are passed to the superclass untouched.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
