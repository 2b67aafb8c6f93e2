/*
 * A list row for one CSV column: it shows the column title and a button labelled with the import
 * field now linked to that column. Tapping the button stores the row's position in a static field,
 * shared by all rows, and asks the host activity to open a picker with the eleven options, with
 * the current one preselected. When a value comes back, didPressButtonWithValue tells the listener
 * and then relabels the button. setActivity must be called before any tap, and the listener must
 * be set for choices to reach the table.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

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
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.androidphone.R;

public class MatchCSVTableViewCell extends RelativeLayout implements View.OnClickListener {
  private View parentView;
  private TextView importOptionLabel;
  private Button linkedOptionButton;

  /**
   * The option shown on the button. It is sent as the picker's preselected value and updated on
   * binding, on selection and by the table.
   */
  private int lastSelectedValueOption = -1;

  private String item;
  private Activity activity;

  private int indexPath = -1;
  /**
   * Static because the picker result reaches the table and not this row. It holds the position of
   * the most recently tapped row and -1 before any tap.
   */
  private static int buttonLinkedPressedAtIndexPath = -1;


  public MatchCSVTableViewCell(Context context) {
    super(context);
    commonInit();
  }

  public MatchCSVTableViewCell(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonInit();
  }

  public MatchCSVTableViewCell(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    commonInit();
  }

  private void commonInit() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rootView = inflater.inflate(R.layout.cell_import_match_csv, null);
    addView(rootView);

    // Looked up on the cell itself after addView, so it finds the view inside the inflated layout.
    parentView = findViewById(R.id.parentView);
    importOptionLabel = (TextView) rootView.findViewById(R.id.importOptionLabel);
    linkedOptionButton = (Button) rootView.findViewById(R.id.linkedOptionButton);
    linkedOptionButton.setOnClickListener(this);

    // Skips font loading in the layout editor preview.
    if (!isInEditMode())
      GraphicsHelper.applyCustomFont(getContext(), this);
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public String getItem() {
    return item;
  }

  public void setImportCSVLine(String item, int linkedOption, int indexPath) {
    this.indexPath = indexPath;
    this.item = item;
    importOptionLabel.setText(item);
    linkedOptionButton.setText(translateOptionInString(linkedOption));
    lastSelectedValueOption = linkedOption;

    // Alternates the background by position: even rows use the first drawable and odd rows the
    // second.
    if (indexPath % 2 == 0)
      parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
    else
      parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);

  }

  /**
   * Maps an option number to its button label, with options 3 and 4 as the amount label plus an
   * expense or income suffix. Any value outside 0 to 10, such as -1, yields an empty string.
   */
  private String translateOptionInString(int linkedOption) {
    String string = "";
    switch (linkedOption) {
      case 0:
        string = getResources().getString(R.string.BTN_DONT_LINK);
        break;
      case 1:
        string = getResources().getString(R.string.BTN_DATE);
        break;
      case 2:
        string = getResources().getString(R.string.LBL_SORT_TYPE4);
        break;
      case 3:
        string = String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_EXPENSES));
        break;
      case 4:
        string = String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_INCOMES));
        break;
      case 5:
        string = getResources().getString(R.string.BTN_DESCRIPTION);
        break;
      case 6:
        string = getResources().getString(R.string.BTN_PAYEE);
        break;
      case 7:
        string = getResources().getString(R.string.LBL_INCOME_LBL5);
        break;
      case 8:
        string = getResources().getString(R.string.LBL_RECONCILE_LBL1);
        break;
      case 9:
        string = getResources().getString(R.string.LBL_FILTER_TYPE3);
        break;
      case 10:
        string = getResources().getString(R.string.LBL_CHECKBOOK_NUMBER);
        break;
    }

    return string;
  }

  public void setLinkedOptionButtonTitle(int option) {
    linkedOptionButton.setText(translateOptionInString(option));
  }

  public void setLastSelectedValueOption(int option) {
    lastSelectedValueOption = option;
  }

  public static int getButtonLinkedPressedAtIndexPath() {
    return buttonLinkedPressedAtIndexPath;
  }

  @Override
  public void onClick(View v) {
    tapLinkedOptionButton();
  }

  private void tapLinkedOptionButton() {
    // Recorded before launching the picker, so MatchCSVTableView can later tell which row the
    // returned value belongs to.
    buttonLinkedPressedAtIndexPath = indexPath;

    // Positions must line up with values and with translateOptionInString, so that title n stands
    // for option n.
    String[] titles = {getResources().getString(R.string.BTN_DONT_LINK),
        getResources().getString(R.string.BTN_DATE),
        getResources().getString(R.string.LBL_SORT_TYPE4),
        String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_EXPENSES)),
        String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_INCOMES)),
        getResources().getString(R.string.BTN_DESCRIPTION),
        getResources().getString(R.string.BTN_PAYEE),
        getResources().getString(R.string.LBL_INCOME_LBL5),
        getResources().getString(R.string.LBL_RECONCILE_LBL1),
        getResources().getString(R.string.LBL_FILTER_TYPE3),
        getResources().getString(R.string.LBL_CHECKBOOK_NUMBER)};

    int[] values = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    Intent intent = new Intent(getContext(), ButtonsGroupControllerActivity.class);
    intent.putExtra("titles", titles);
    intent.putExtra("values", values);
    intent.putExtra("selectedValue", lastSelectedValueOption);
    intent.putExtra("lblTitle", getResources().getString(R.string.BTN_OPTIONS));
    // The result goes to MatchCSVViewActivity.onActivityResult. setActivity must have been called
    // first.
    activity.startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP);
  }

  /**
   * The listener runs first, while lastSelectedValueOption still holds the old option; only
   * afterwards does the cell relabel itself.
   */
  public void didPressButtonWithValue(int option) {
    if (mOnMatchCSVTableViewCellListener != null)
      mOnMatchCSVTableViewCellListener.didSelectOption(this, option, indexPath);
    linkedOptionButton.setText(translateOptionInString(option));
    lastSelectedValueOption = option;
  }

  private OnMatchCSVTableViewCellListener mOnMatchCSVTableViewCellListener;

  public interface OnMatchCSVTableViewCellListener {
    public void didSelectOption(MatchCSVTableViewCell cell, int option, int indexPath);
  }

  public void setOnMatchCSVTableViewCellListener(OnMatchCSVTableViewCellListener mOnMatchCSVTableViewCellListener) {
    this.mOnMatchCSVTableViewCellListener = mOnMatchCSVTableViewCellListener;
  }
}
