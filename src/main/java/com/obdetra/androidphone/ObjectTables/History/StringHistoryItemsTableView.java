/*
 * ListView that shows string history items and, when enabled, an extra first row offering the
 * current search text as a new value. The owner sets the search string and the items, and the
 * inner adapter reads the item list directly. typeInCondition decides whether row 0 is that extra
 * row, which shifts every item down by one. Taps on the extra row report onDidWriteNewString with
 * the search text; taps on other rows report onDidSelectStringHistoryItem.
 */
package com.obdetra.androidphone.ObjectTables.History;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellHistory;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class StringHistoryItemsTableView extends ListView implements OnItemClickListener {

    /**
     * Starts empty so no extra row is offered until the owner sets a search string.
     */
    private String theSearchString = "";
    private boolean typeInDescTypeFeature;
    private InnerAdapter adapter;

    /**
     * Own copy filled by setHistoryItems; the adapter counts and reads rows from it.
     */
    private List<StringHistoryItem> stringHistoryItemsArray = new ArrayList<>();

    public interface OnStringHistoryItemsTableViewListener {
        public void onDidSelectStringHistoryItem (StringHistoryItemsTableView controller, StringHistoryItem item);

        public void onDidWriteNewString (StringHistoryItemsTableView controller, String valueObject);
    }

    private OnStringHistoryItemsTableViewListener mOnStringHistoryItemsTableViewListener;

    public StringHistoryItemsTableView (Context context) {
        super(context);
        setupTable();
    }

    /**
     * Every constructor installs the adapter and the click listener, and reloadTableData uses
     * that adapter.
     */
    public StringHistoryItemsTableView (Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTable();
    }

    public StringHistoryItemsTableView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupTable();
    }

    /**
     * Setup run by every constructor: no dividers, a transparent selector so taps draw no
     * highlight, and an adapter whose own storage stays empty because getCount and getView read
     * stringHistoryItemsArray.
     */
    private void setupTable () {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        OnSwipeTouchListener.setSwipeToGoBackGesture(this, this.getContext());

        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public String getTheSearchString () {
        return theSearchString;
    }

    public void setTheSearchString (String theSearchString) {
        // Does not reload; the row count follows the new value on the next reload, which
        // setHistoryItems triggers.
        this.theSearchString = theSearchString;
    }

    public boolean isTypeInDescTypeFeature () {
        return typeInDescTypeFeature;
    }

    public void setTypeInDescTypeFeature (boolean val) {
        typeInDescTypeFeature = val;

        reloadTableData();
    }

    public List<StringHistoryItem> getHistoryItems () {
        return stringHistoryItemsArray;
    }

    public void setHistoryItems (List<StringHistoryItem> itemsArray) {
        stringHistoryItemsArray.clear();
        // The items are copied, so later changes to the caller's list do not reach the table until
        // it is set again.
        stringHistoryItemsArray.addAll(itemsArray);

        reloadTableData();
    }

    // True when the typed-in search text should be offered as an extra first row
    private boolean typeInCondition () {
        // The extra row needs the feature on, a non-blank search string and no exact
        // StringHistoryItem with the same text. With items "Fuel" and "Food", search "Fuel" gives
        // false and "Fu" gives true; the match is case-sensitive, so "fuel" also gives true.
        boolean condition = typeInDescTypeFeature && theSearchString != null && !theSearchString.trim().equals("");
        boolean found = false;

        StringHistoryItem historyItem;

        for (int i = 0; i < stringHistoryItemsArray.size(); i++) {
            historyItem = stringHistoryItemsArray.get(i);

            // Only items of exactly this class are compared, not subclasses.
            if (historyItem.getClass() == StringHistoryItem.class) {
                if (historyItem.getString().equals(theSearchString)) {
                    found = true;
                    break;
                }
            }
        }

        return condition && !found;
    }

    private void reloadTableData () {
        // Makes the list ask the adapter again for its count and rows.
        adapter.notifyDataSetChanged();
    }

    public void setOnStringHistoryItemsTableViewListener (OnStringHistoryItemsTableViewListener listener) {
        mOnStringHistoryItemsTableViewListener = listener;
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int indexPath, long id) {
        // Row 0 is the extra row only while typeInCondition holds, and the condition is checked
        // again on every tap.
        if (indexPath == 0 && typeInCondition()) {
            if (typeInDescTypeFeature) {
                if (mOnStringHistoryItemsTableViewListener != null) {
                    mOnStringHistoryItemsTableViewListener.onDidWriteNewString(this, theSearchString);
                }
            }
        } else {
            // With the extra row shown, position 2 maps to item 1; without it, position 2 is item
            // 2.
            int offs = 0;
            if (typeInCondition()) {
                offs++;
            }

            StringHistoryItem item = stringHistoryItemsArray.get(indexPath - offs);

            // Only items of exactly this class are reported to the listener.
            if (item.getClass() == StringHistoryItem.class) {
                if (mOnStringHistoryItemsTableViewListener != null) {
                    mOnStringHistoryItemsTableViewListener.onDidSelectStringHistoryItem(this, item);
                }
            }
        }
    }

    private class InnerAdapter extends ArrayAdapter<Object> {

        public InnerAdapter (Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount () {
            // One row per item, plus one when the extra row is shown.
            int totalNumber = stringHistoryItemsArray.size();

            if (typeInCondition()) {
                totalNumber++;
            }

            return totalNumber;
        }

        @Override
        public View getView (int indexPath, View convertView, ViewGroup parent) {
            CellHistory cell = null;

            // A recycled CellHistory is reused; any other view is replaced by a new cell.
            if (convertView instanceof CellHistory) {
                cell = (CellHistory)convertView;
            }

            if (cell == null) {
                cell = new CellHistory(getContext());
            }

            // typeInCondition already requires the feature on and non-blank text, so the
            // placeholder label set first is replaced and the cell shows theSearchString.
            if (indexPath == 0 && typeInCondition()) {
                cell.setupCell(getContext().getResources().getString(R.string.LBL_TRANSACTIONS_HISTORY_EMPTY), indexPath);

                if (typeInDescTypeFeature) {
                    cell.setupCell(theSearchString, indexPath);

                    if (theSearchString.trim().equals("") || theSearchString == null) {
                        cell.setupCell(getContext().getResources().getString(R.string.LBL_TRANSACTIONS_HISTORY_EMPTY), indexPath);
                    }
                }

            } else {
                int offs = 0;
                if (typeInCondition()) {
                    offs++;
                }

                StringHistoryItem historyItem = stringHistoryItemsArray.get(indexPath - offs);

                if (historyItem.getClass() == StringHistoryItem.class) {
                    cell.setupCell(historyItem.getString(), indexPath);
                }
            }
            // The custom font is skipped in the layout editor preview, where isInEditMode is true.
            if (!isInEditMode()) GraphicsHelper.applyCustomFont(getContext(), cell);

            return cell;
        }
    }
}
