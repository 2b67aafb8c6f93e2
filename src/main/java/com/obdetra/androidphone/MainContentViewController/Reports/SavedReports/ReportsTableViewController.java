/*
 * Lists the current user's saved reports, sorted on creationDate. Tapping a row expands it and
 * collapses the previously selected row if that row is on screen. The selected report id and its
 * expanded flag are kept here rather than in the rows, so getView can restore or clear the
 * expanded state on recycled rows. The expanded id is also stored in AppDelegate and read back at
 * construction to scroll to that row and reopen it. Saved, deleted, user-switch and
 * all-data-deleted notifications are handled on the UI thread, and row selections and button taps
 * are forwarded to a delegate listener.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.SavedReports;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportsTableViewController extends ListView implements NotificationObserver,
        ReportsTableViewCell.OnReportsTableViewCellListener, AdapterView.OnItemClickListener {

    private InnerAdapter adapter;
    private ReportsTableViewCell previousSelectedCell;

    public interface OnReportsTableViewControllerDelegateListener {
        public void wantDeleteReport(ReportsTableViewController sender, CustomReport reportToRemove);

        public void wantOpenReport(ReportsTableViewController sender, CustomReport report);

        public void reportDidSelected(ReportsTableViewController sender, CustomReport report);

        public void reportsTableViewControllerDidStartSearch(ReportsTableViewController sender);

        public void reportsTableViewControllerSearchResultChanged(ReportsTableViewController sender,
                List<CustomReport> searchResults, boolean isReportRegionIsFinished);

    }

    private OnReportsTableViewControllerDelegateListener mOnReportsTableViewControllerDelegateListener;

    /**
     * Id of the selected report. 0 means none, and -1 is set when the selected report is deleted;
     * onItemClick looks for a previous row only when this value is above 0.
     */
    private long selectedCellDataID = 0;
    /**
     * Whether the selected row should be shown expanded; getView expands and highlights a row only
     * when both this flag and the id match.
     */
    private boolean selectedCellIsMaximized = false;

    /**
     * Takes its count and items from reportsArray rather than from its own storage, so changes to
     * reportsArray appear after notifyDataSetChanged.
     */
    private class InnerAdapter extends ArrayAdapter<CustomReport> {

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return reportsArray.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomReport report = reportsArray.get(position);
            ReportsTableViewCell cellView = null;
            // Only a recycled ReportsTableViewCell is reused; any other view, or none, leads to a
            // new cell.
            if (convertView instanceof ReportsTableViewCell) {
                cellView = (ReportsTableViewCell) convertView;
            }

            if (cellView == null) {
                cellView = new ReportsTableViewCell(getContext());
            }

            // A recycled row may still be expanded for another report. It is collapsed without
            // animation unless it shows the selected report and that selection is marked expanded.
            if (cellView.isMaximized() && (selectedCellDataID != report.getId() || !selectedCellIsMaximized)) {
                cellView.minimizeCellWithoutAnimation();
            }

            cellView.setReport(report, position);
            cellView.setOnReportsTableViewCellListener(ReportsTableViewController.this);

            // Example: with selectedCellDataID 7 and selectedCellIsMaximized true, the row for
            // report 7 is expanded and highlighted, and every other row keeps its parity
            // background.
            if (selectedCellDataID == report.getId() && selectedCellIsMaximized) {
                cellView.maximizeCellWithoutAnimation();
            }

            cellView.setSelectedCell(selectedCellDataID == report.getId() && selectedCellIsMaximized);

            return cellView;
        }

    }

    private List<CustomReport> reportsArray = new ArrayList<CustomReport>();

    public ReportsTableViewController(Context context) {
        super(context);

        commonInit();
    }

    public ReportsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public ReportsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit();
    }

    /**
     * All constructors share this setup. It registers for four notifications and attaches the
     * adapter and click listener. It then restores any expanded report id from AppDelegate before
     * the first load, so that getView and firstTimeLoadCheck see it.
     */
    private void commonInit() {
        this.setDivider(getResources().getDrawable(R.drawable.list_separator_01));
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());

        ObdeTraManager.addObserver(this, "MWM_EVENT_REPORT_SAVED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_REPORT_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");

        adapter = new InnerAdapter(getContext(), 0, 0);
        this.setAdapter(adapter);

        this.setOnItemClickListener(this);

        AppDelegate appDelegate = (AppDelegate) getContext().getApplicationContext();

        // The stored id defaults to 0; any non-zero id becomes the expanded selection.
        lastExpandedReportBeforeExitId = appDelegate.getExpandedObject(AppDelegate.ExpandedObjectType.Report, 0L);
        if (lastExpandedReportBeforeExitId != 0) {
            selectedCellDataID = lastExpandedReportBeforeExitId;
            selectedCellIsMaximized = true;
        }

        updateReportsArray();
    }

    /**
     * Field initializers run before the constructor body, so the value assigned in commonInit is
     * not overwritten. It must be non-null by the time firstTimeLoadCheck unboxes it.
     */
    private Long lastExpandedReportBeforeExitId = null;
    private boolean isFirstTimeLoad = true;

    /**
     * Rebuilds the list from the user's saved reports, sorted on creationDate with flag false. It
     * then reloads the rows and runs the first-load scroll check.
     */
    private void updateReportsArray() {
        reportsArray.clear();

        List<CustomReport> oneArray = ArrayHelper.sortCustomReportArray(ObdeTraManager.sharedManager().getUser()
                .savedCustomReports(), "creationDate", false);

        reportsArray.addAll(oneArray);

        this.reloadTableData();

        firstTimeLoadCheck();

        // Fast scroll turns on at 100 reports or more: 99 leaves it off and 100 turns it on.
        this.setFastScrollEnabled(reportsArray.size() >= 100);
    }

    /**
     * On the first load only, scrolls to the row whose id matches the restored expanded report.
     * isFirstTimeLoad is cleared in a posted runnable, so it stays true until the queued UI work
     * runs.
     */
    public void firstTimeLoadCheck() {
        if (isFirstTimeLoad && lastExpandedReportBeforeExitId != 0) {
            int childCount = reportsArray.size();
            for (int i = 0; i < childCount; i++) {
                if (reportsArray.get(i).getId().longValue() == lastExpandedReportBeforeExitId.longValue()) {
                    this.setSelection(i);
                    break;
                }
            }
        }

        (ReportsTableViewController.this).post(new Runnable() {

            @Override
            public void run() {
                isFirstTimeLoad = false;
            }

        });
    }

    private void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Collapses the previously selected row if it is among the visible children, then toggles the
     * tapped row and records it as the selection. Rows off screen are not searched; getView sets
     * their state when they are bound.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (selectedCellDataID > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ReportsTableViewCell) {
                    ReportsTableViewCell cell = (ReportsTableViewCell) getChildAt(i);
                    if (cell.getReport().getId() == selectedCellDataID) {
                        previousSelectedCell = cell;

                        break;
                    }
                }
            }

            // Resets the old row's background and content and stops its expand animation, then
            // collapses it if it is recorded as maximized.
            if (previousSelectedCell != null) {
                previousSelectedCell.setSelectedCell(false);
                previousSelectedCell.refreshCell();
                previousSelectedCell.cancelExpandAnimation();

                if (previousSelectedCell.isMaximized()) {
                    previousSelectedCell.toggleCellSize();
                }
            }
        }

        if (view instanceof ReportsTableViewCell) {
            if (mOnReportsTableViewControllerDelegateListener != null) {
                mOnReportsTableViewControllerDelegateListener.reportDidSelected(this, reportsArray.get(position));
            }

            ReportsTableViewCell cell = (ReportsTableViewCell) view;

            // toggleCellSize only starts an animation, so isMaximized still holds the state from
            // before the tap, and the negations give the state the row is moving to. Example: a
            // collapsed row reports false, so it gets highlighted and selectedCellIsMaximized
            // becomes true.
            cell.toggleCellSize();
            cell.setSelectedCell(!cell.isMaximized());
            selectedCellIsMaximized = !cell.isMaximized();
            previousSelectedCell = (ReportsTableViewCell) view;

            selectedCellDataID = cell.getReport().getId();

            // isMaximized is still the state from before the tap. Collapsing clears the stored id
            // to 0 unless the first load is still running, and expanding stores this report's id.
            if (cell.isMaximized()) {
                if (!isFirstTimeLoad) {
                    lastExpandedReportBeforeExitId = 0L;
                }

            } else {
                lastExpandedReportBeforeExitId = cell.getReport().getId();
            }

            // Saves the id and the row's pre-tap maximized flag in AppDelegate, where commonInit
            // reads them back.
            AppDelegate appDelegate = (AppDelegate) getContext().getApplicationContext();
            appDelegate.putExpandedObject(AppDelegate.ExpandedObjectType.Report, 0L, lastExpandedReportBeforeExitId,
                    cell.isMaximized());

        }
    }

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userInfo) {

        ((Activity) getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_REPORT_SAVED")) {
                    onReportCreated(notifObject);
                } else if (notificationName.equals("MWM_EVENT_REPORT_DELETED")) {
                    onReportDeleted(notifObject);
                } else if (notificationName.equals("MWM_EVENT_USER_SWITCHED")) {
                    onUserSwitched(notifObject);
                } else if (notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")) {
                    onAllDataDeleted(notifObject);
                }
            }
        });

    }

    /**
     * The saved report arrives as the notification object; updateReportsArray then clears the
     * list, rebuilds it from the user's saved reports and reloads it.
     */
    private void onReportCreated(Object notification) {
        CustomReport reportSaved = (CustomReport) notification;
        reportsArray.add(reportSaved);
        updateReportsArray();
    }

    /**
     * The result of arrayContainsObject is compared with the selected id, and a match resets the
     * selection to -1. Only a result other than -1 removes the report from reportsArray and
     * reloads the table.
     */
    private void onReportDeleted(Object notification) {
        CustomReport reportDeleted = (CustomReport) notification;

        if (selectedCellDataID == CustomReport.arrayContainsObject(reportsArray, reportDeleted)) {
            selectedCellDataID = -1;
        }

        if (CustomReport.arrayContainsObject(reportsArray, reportDeleted) != -1) {
            reportsArray.remove(reportDeleted);
            reloadTableData();
        }
    }

    /**
     * Re-reads the saved reports of the current user; all-data-deleted below does the same.
     */
    private void onUserSwitched(Object notification) {
        updateReportsArray();
    }

    private void onAllDataDeleted(Object notification) {
        updateReportsArray();
    }

    @Override
    public void wantDeleteReport(ReportsTableViewCell sender, CustomReport report) {
        if (mOnReportsTableViewControllerDelegateListener != null) {
            mOnReportsTableViewControllerDelegateListener.wantDeleteReport(this, report);
        }
    }

    @Override
    public void wantOpenReport(ReportsTableViewCell sender, CustomReport report) {
        if (mOnReportsTableViewControllerDelegateListener != null) {
            mOnReportsTableViewControllerDelegateListener.wantOpenReport(this, report);
        }
    }

    public void setOnReportsTableViewControllerDelegateListener(
            OnReportsTableViewControllerDelegateListener listener) {
        mOnReportsTableViewControllerDelegateListener = listener;
    }

}
