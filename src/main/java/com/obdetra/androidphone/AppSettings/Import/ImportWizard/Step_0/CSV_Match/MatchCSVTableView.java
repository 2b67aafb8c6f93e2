/*
 * Displays one row per CSV column and keeps, in linkedCSVArray, the import field chosen for each
 * column, where 0 means not linked and the values 1 to 10 are the choices the cells offer.
 * setImporter seeds that list first from the saved matchups, then from the importer's own links,
 * and refreshes the rows. When a row's button is pressed, the cell records its row in a static
 * field and the hosting activity opens a picker. The picked value comes back through
 * didPressButtonWithValue to the cell and then to didSelectOption, which moves the option to that
 * row and clears conflicting links.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.List;

public class MatchCSVTableView extends ListView implements MatchCSVTableViewCell.OnMatchCSVTableViewCellListener {
  private InnerAdapter adapter;
  private CSVImporter importer;
  private Activity activity;
  /**
   * Parallel to importer.csvLineArray, one entry per column. Any nonzero option is held by at most
   * one entry. The list is only seeded while it is empty, so calling setImporter again keeps the
   * user's earlier choices.
   */
  private List<Integer> linkedCSVArray = new ArrayList<Integer>();

  public MatchCSVTableView(Context context) {
    super(context);
    commonInit();
  }

  public MatchCSVTableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    commonInit();
  }

  public MatchCSVTableView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    commonInit();
  }

  /**
   * Runs from every constructor: no dividers, a transparent selector so taps do not highlight
   * rows, and the shared swipe-back gesture.
   */
  private void commonInit() {
    setDivider(null);
    setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
    setSelector(android.R.color.transparent);
    OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
  }

  /**
   * Must run after setImporter, because the adapter's row count comes from linkedCSVArray; while
   * no adapter exists, reloadTableData does nothing.
   */
  public void setupTable() {
    adapter = new InnerAdapter(getContext(), 0, 0);
    setAdapter(adapter);
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public void setImporter(FinanceDataImporter _importer) {
    importer = (CSVImporter) _importer;

    if (linkedCSVArray.size() == 0 && importer.csvLineArray != null) {
      for (int i = 0; i < importer.csvLineArray.size(); i++)
        linkedCSVArray.add(0);
    }

    ArrayList<CSVImporter.CSVImporterMatchupObject> dictSettings = importer.loadCurrentMatchupFields();
    for (CSVImporter.CSVImporterMatchupObject dictItem : dictSettings) {
      for (int i = 0; i < importer.csvLineArray.size(); i++) {
        String itemTitle = importer.csvLineArray.get(i);
        // Takes the first column whose title equals the saved title. A column that is already
        // linked stops the search. If the option is already used by another column, a repetition
        // is logged and later columns with the same title are tried. For example, titles [Date,
        // Amount] with saved entries (Date, 1) and (Amount, 1) leave [1, 0].
        if (dictItem.matchTitle.equals(itemTitle))
          if (linkedCSVArray.get(i) != 0) {
            break;
          } else if (!linkedCSVArray.contains(NumberHelper.intNumber(dictItem.optionIndex))) {
            linkedCSVArray.set(i, NumberHelper.intNumber(dictItem.optionIndex));
            break;
          } else {
            Log.e("MatchCSVTableView", "found a repetition for: " + itemTitle);
          }

      }
    }

    // Fills only the columns still at 0 from the importer's earlier links, skipping any option
    // already taken. Reading by column position assumes the importer's list is at least as long as
    // this one.
    if (importer.linkedCSVArray != null) {
      for (int i = 0; i < linkedCSVArray.size(); i++) {
        if (linkedCSVArray.get(i) == 0) {
          int importerField = importer.linkedCSVArray.get(i);
          if (importerField != 0 && !linkedCSVArray.contains(importerField)) {
            linkedCSVArray.set(i, importerField);
          }
        }
      }
    }

    reloadTableData();
  }

  public MatchCSVTableViewCell getCellForIndexPath(int indexPath) {
    return (MatchCSVTableViewCell) getChildAt(indexPath);
  }

  /**
   * Matches on the cell's column title, searching only the rows now attached to the list. It
   * returns the first match, or -1 if none is found.
   */
  private int getIndexPathForCell(MatchCSVTableViewCell cell) {
    int index = -1;
    for (int i = 0; i < getChildCount(); i++) {
      MatchCSVTableViewCell cellToCheck = (MatchCSVTableViewCell) getChildAt(i);

      if (cellToCheck.getItem().equals(cell.getItem())) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * The row comes from the static index set when a cell's button was tapped, not from the
   * indexPath argument. The header count offsets that index into adapter positions.
   */
  public void didPressButtonWithValue(int opt, int indexPath) {
    int index = MatchCSVTableViewCell.getButtonLinkedPressedAtIndexPath();
    View view = adapter.getView(getHeaderViewsCount() + index, null, this);
    if (view instanceof MatchCSVTableViewCell) {
      MatchCSVTableViewCell cell = (MatchCSVTableViewCell) adapter.getView(getHeaderViewsCount() + index, null, this);
      cell.didPressButtonWithValue(opt);
    }
  }

  @Override
  public void didSelectOption(MatchCSVTableViewCell cell, int option, int indexPath) {
    // idx is the row whose button was tapped, and linkedIdx is the row that already holds the
    // option. Example: with [1, 2, 0], picking 3 on row 2 gives linkedIdx -1, clears the amount at
    // row 1 and yields [1, 0, 3]. Picking the option that row already holds changes nothing. For
    // option 0, indexOf finds the first unlinked row, so the reset is harmless.
    int idx = MatchCSVTableViewCell.getButtonLinkedPressedAtIndexPath();
    int linkedIdx = linkedCSVArray.indexOf(option);
    int cellIndex = getIndexPathForCell(cell);
    if (linkedIdx != idx) {
      if (linkedIdx != -1) {
        linkedCSVArray.set(linkedIdx, 0);
      }

      // A single amount column (2) excludes separate expense (3) / income (4) columns and vice versa
      if (option == 2) {
        int linkedIndex = linkedCSVArray.indexOf(3);
        if (linkedIndex != -1) {
          linkedCSVArray.set(linkedIndex, 0);
        }

        linkedIndex = linkedCSVArray.indexOf(4);
        if (linkedIndex != -1) {
          linkedCSVArray.set(linkedIndex, 0);
        }
      } else if (option == 3 || option == 4) {
        int linkedIndex = linkedCSVArray.indexOf(2);
        if (linkedIndex != -1)
          linkedCSVArray.set(linkedIndex, 0);
      }

      // Set only after the clearing steps, so an earlier row that held the same option has already
      // been reset to 0.
      linkedCSVArray.set(idx, option);

      MatchCSVTableViewCell cellToChange = (MatchCSVTableViewCell) adapter.getView(getHeaderViewsCount() + idx, null, this);
      cellToChange.setLinkedOptionButtonTitle(option);
      cellToChange.setLastSelectedValueOption(option);
      reloadTableData();
    }

  }

  public List<Integer> getLinkedCSVArray() {
    return linkedCSVArray;
  }

  private void reloadTableData() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private List<String> importCSVArray() {
    return importer.csvLineArray;
  }

  /**
   * The base ArrayAdapter holds no items. The count and the row contents both come from
   * linkedCSVArray and csvLineArray by the same index, so those two lists must be the same length.
   */
  private class InnerAdapter extends ArrayAdapter<String> {

    public InnerAdapter(Context context, int resource, int textViewResourceId) {
      super(context, resource, textViewResourceId);
    }

    @Override
    public int getCount() {
      return linkedCSVArray.size();
    }

    @Override
    public View getView(int indexPath, View convertView, ViewGroup parent) {
      MatchCSVTableViewCell cell = null;

      if (cell instanceof MatchCSVTableViewCell)
        cell = (MatchCSVTableViewCell) convertView;

      if (cell == null)
        cell = new MatchCSVTableViewCell(getContext());

      cell.setActivity(activity);

      // Every call binds the row's title, its current option and its position, and sets this table
      // as the row's listener, so a reused row never keeps stale values.
      int no = linkedCSVArray.get(indexPath);
      cell.setImportCSVLine(importCSVArray().get(indexPath).trim(), no, indexPath);
      cell.setOnMatchCSVTableViewCellListener(MatchCSVTableView.this);

      return cell;
    }

  }
}
