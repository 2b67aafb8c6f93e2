/*
 * Shows a custom report as a list whose first two header rows are a chart holder and a row of
 * control buttons, followed by group header rows, transaction rows and an optional total row.
 * tableObjectsArray is the shared row model. The rebuild methods fill it from the report's group
 * tree, and the parent class's expand and collapse machinery edits it through the overridden
 * hooks. The inner adapter turns each entry into a header, transaction or total cell according to
 * its type. Callbacks from the control buttons, header cells, chart and row clicks all come back
 * into this controller, which rebuilds the rows and notifies the adapter. setReport has to run
 * before supportSort, setupTable or the sort callback, since they dereference report without a
 * null check.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomReportTableViewController extends
		ReportTableViewController implements
		CustomReportTableViewHeaderCell.OnCustomReportTableViewHeaderCellListener,
		CustomReportHeaderControlButtons.OnCustomReportControlListener,
		ChartDataGraphCell.OnChartDataGraphListener, AdapterView.OnItemClickListener {

	/**
	 * Chart height in dp. commonInit converts it to pixels for the holder and passes the raw dp
	 * value to the chart cell.
	 */
	private static final int chartDataDefaultHeight = 204;

	private CustomReportHeaderControlButtons headerControlButtons;

	/**
	 * When true, the rows list every leaf group of the whole tree instead of one level of
	 * subgroups, and a collapse range stops at the next group row.
	 */
	private boolean showOnlyChildGroups;
	/**
	 * When true, the last entry of tableObjectsArray is the "CellidentifierTotal" marker string,
	 * which the adapter renders as the total cell.
	 */
	private boolean showTotalRow;
	/**
	 * Group ordering key. A null, empty or "default" key keeps the groups in the report's own
	 * order.
	 */
	private String groupSortAttr;

	/**
	 * Pixel offset (44 dp converted) handed to the listener together with the chart when full
	 * screen is requested.
	 */
	private int chartScrollPosition;

	/**
	 * Last clicked transaction cell. onItemClick looks it up again among the visible children by
	 * GID, because the list recycles cells.
	 */
	private CustomReportTransactionTableViewCell previousSelectedCell;
	/**
	 * GID of the selected transaction, or empty when none is selected. The adapter compares every
	 * bound transaction against it.
	 */
	private String selectedCellDataID = "";
	/**
	 * Paired with selectedCellDataID so that getView can restore a recycled cell's size and
	 * selection without animation.
	 */
	private boolean selectedCellIsMaximized = false;

	private RelativeLayout chartDataHolder;

	public CustomReportTableViewController(Context context) {
		super(context);
		commonInit();
	}

	public CustomReportTableViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public CustomReportTableViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	/**
	 * Common init part for all constructors
	 * 
	 */
	private void commonInit() {

		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(
				R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);

		chartScrollPosition = (int) GraphicsHelper.pxFromDp(getContext(), 44);

		// Create holder view for the chart and add it as the first table header
		chartDataHolder = new RelativeLayout(getContext());
		chartDataHolder.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) GraphicsHelper
						.pxFromDp(getContext(), chartDataDefaultHeight)));
		// The chart holder is the first list header and the control buttons are the second, so
		// adapter row 0 sits at list position 2.
		addHeaderView(chartDataHolder);

		// Create & configure ChartData view
		chartDataCell = new ChartDataGraphCell(getContext(),
				chartDataDefaultHeight);
		chartDataCell.setOnChartDataGraphListener(this);
		// Add chartDataCell to holder
		chartDataHolder.addView(chartDataCell,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

		// Add control buttons
		headerControlButtons = new CustomReportHeaderControlButtons(
				getContext(), this);
		headerControlButtons.setOnCustomReportControlListener(this);
		addHeaderView(headerControlButtons);

		// Both headers are added before setAdapter, which older ListView versions require.
		adapter = new CustomReportTableViewControllerAdapter(getContext(), 0, 0);
		setAdapter(adapter);

		// groupSortAttr starts out null, so this call always stores "default" and triggers a
		// reload. With no report yet, that rebuild adds no rows.
		setGroupSortAttr("default");
		setOnItemClickListener(this);

		// With report still null and showTotalRow false, the list stays empty, so getView never
		// reaches its report dereferences during construction.
		reloadTableData();

	}

	/**
	 * @see ReportTableViewController#setReport(CustomReport)
	 */
	@Override
	public void setReport(CustomReport report) {
		this.report = report;

		headerControlButtons.setReport(report);
		chartDataCell.setReport(report);
		// When scheduled transactions are included and rows sort by "date", the direction is the
		// inverse of the stored "tr_tbl_sort_asc" preference. A missing preference reads as false,
		// which gives ascending.
		if (report.isIncludeSheduledTransactions()
				&& sortByFieldName.equals("date")) {
			setIsAscending((getContext().getSharedPreferences("MW_PREFFS", 0))
					.getBoolean("tr_tbl_sort_asc", false) ? false : true);
		}

		// Only chart type 4 shows a total row. setShowTotalRow reloads on its own when the flag
		// changes.
		setShowTotalRow(report.getChartType() == 4 ? true : false);

		// The rows are rebuilt from the root group here and again in reloadTableData, which also
		// collapses every expanded group.
		this.tableObjectsArray.clear();
		this.tableValuesArray.clear();
		this.expandedObjects.clear();
		addTransactionsSubGroupToObjectsArray(report.transactionsRootGroup);

		// The indexOf check keeps the total marker from being appended twice.
		if (showTotalRow) {
			int idx = this.tableObjectsArray
					.indexOf("CellidentifierTotal");
			if (idx == -1) {
				tableObjectsArray.add("CellidentifierTotal");
				tableValuesArray.add("CellidentifierTotal");
			}
		}

		reloadTableData();

	}

	@Override
	public void setupTable() {
		// Enables the expand and sort buttons from the current report, so report must already be
		// set.
		headerControlButtons.setExpandOptionAvailable(supportExpandAll());
		headerControlButtons.setSortOptionAvailable(supportSort());
	}

	/**
	 * @see ReportTableViewController#reloadTableData()
	 */
	@Override
	public void reloadTableData() {
		// Clearing expandedObjects returns every group to collapsed on each reload, leaving only
		// the root's first level (or the leaf groups) listed.
		tableObjectsArray.clear();
		tableValuesArray.clear();
		this.expandedObjects.clear();

		if (report != null) {
			addTransactionsSubGroupToObjectsArray(report.transactionsRootGroup);
		}

		if (showTotalRow) {
			int idx = this.tableObjectsArray
					.indexOf("CellidentifierTotal");
			if (idx == -1) {
				tableObjectsArray.add("CellidentifierTotal");
				tableValuesArray.add("CellidentifierTotal");
			}
		}

		// The adapter's getCount reads tableObjectsArray directly, so notifying is enough to show
		// the new rows.
		adapter.notifyDataSetChanged();
	}

	private void setShowTotalRow(boolean aShowTotalRow) {
		if (showTotalRow != aShowTotalRow) {
			showTotalRow = aShowTotalRow;

			// The marker is added or removed here, but the reload that follows clears and rebuilds
			// both lists and re-adds the marker from the new flag.
			if (showTotalRow) {
				tableObjectsArray.add("CellidentifierTotal");
				tableValuesArray.add("CellidentifierTotal");
			} else {
				if (tableObjectsArray.size() > 1) {
					tableObjectsArray.remove(tableObjectsArray.size() - 1);
					tableValuesArray.remove(tableValuesArray.size() - 1);
				}
			}

			reloadTableData();
		}

	}

	private void setGroupSortAttr(String aGroupSortAttr) {
		// Reloads when either value is null or when they differ. Setting the same non-null key
		// again does nothing.
		if ((aGroupSortAttr == null)
				|| (groupSortAttr == null)
				|| (groupSortAttr != null && groupSortAttr.equals(aGroupSortAttr) == false)) {
			groupSortAttr = aGroupSortAttr;
			reloadTableData();
		}
	}

	private List<TransactionsGroup> sortGroups(List<TransactionsGroup> groups) {
		// For the default key the same list instance comes back unsorted. Any other key is passed
		// to ArrayHelper with the flag true.
		if (groupSortAttr == null || groupSortAttr.length() <= 0
				|| groupSortAttr.equals("default")) {
			return groups;
		}

		return ArrayHelper.sortTransactionsGroup(groups, groupSortAttr, true);
	}

	private void setShowOnlyChildGroups(boolean aShowOnlyChildGroups) {
		// Only a real change of the flag triggers a rebuild.
		if (showOnlyChildGroups != aShowOnlyChildGroups) {
			showOnlyChildGroups = aShowOnlyChildGroups;
			reloadTableData();
		}
	}

	@Override
	public boolean isObjectExpandable(Object object) {
		// Only group rows can expand. Transaction rows and the total row cannot.
		return object instanceof TransactionsGroup;
	}

	@Override
	public boolean isObjectCanBeExpanded(Object object) {
		// True when the group has at least one transaction or subgroup. Any non-null argument is
		// cast to TransactionsGroup, so only groups may be passed in.
		return (object != null
				&& (((TransactionsGroup) object).getTransactionsArray() != null && ((TransactionsGroup) object)
						.getTransactionsArray().size() > 0) || (object != null
				&& (((TransactionsGroup) object).getSubGroupesArray() != null && ((TransactionsGroup) object)
						.getSubGroupesArray().size() > 0)));
	}

	@Override
	public List<Object> subObjectsOfExpandObject(Object object,
			List<Object> valuesArray) {
		// The children inserted below an expanded group are its subgroups, in group sort order,
		// followed by its transactions sorted by sortByFieldName and isAscending. Example: two
		// subgroups and three transactions give five rows, with the groups first.
		TransactionsGroup group = (TransactionsGroup) object;

		List<Object> transactionsArray = new ArrayList<Object>();

		List<TransactionDTO> listConvertedTransactionDTOs = new ArrayList<TransactionDTO>();
		// The transactions list must be non-null because it is iterated directly, and each element
		// is cast to TransactionDTO.
		for (Object listObject : group.getTransactionsArray()) {
			listConvertedTransactionDTOs.add((TransactionDTO) listObject);
		}

		transactionsArray
				.addAll(ArrayHelper.sortTransactionsDTOArray(
						listConvertedTransactionDTOs, sortByFieldName,
						isAscending));

		List<Object> resultArray = transactionsArray;
		if (group.getSubGroupesArray() != null) {
			List<Object> sortedGroup = new ArrayList<Object>();
			sortedGroup.addAll(sortGroups(group.getSubGroupesArray()));
			sortedGroup.addAll(transactionsArray);
			resultArray = sortedGroup;
		}

		// When a values list is supplied, it receives the same children so that it stays in step
		// with the inserted rows.
		if (valuesArray != null) {
			valuesArray.addAll(resultArray);
		}

		return resultArray;
	}

	/**
	 * Returns the last row index covered by the group. The scan stops just before the next row
	 * outside the group's subtree, or before any next group when only child groups are shown. With no
	 * such group, it ends at the last row before the total row. Example: rows [G1, t1, t2, G2,
	 * Total] with G2 a sibling of G1 gives 2.
	 */
	private int endIndexToCollapseGroup(TransactionsGroup group) {
		// Get group index to work with
		int idx = tableObjectsArray.indexOf(group);

		// The total row is left out of the scan so that it is never part of a collapse range.
		int count = tableObjectsArray.size() - (showTotalRow ? 1 : 0);
		for (int j = idx + 1; j < count; j++) {
			Object groupObject = tableObjectsArray.get(j);
			if (groupObject instanceof TransactionsGroup) {
				TransactionsGroup gr = (TransactionsGroup) groupObject;
				// When only leaf groups are listed, no group row is nested in another, so the
				// first group row ends the range.
				if (showOnlyChildGroups) {
					idx = j - 1;
					return idx;
				} else {
					// A group row whose parent chain never reaches the collapsing group lies
					// outside its subtree and ends the range.
					if (!isGroupInsideGroup(gr, group)) {
						idx = j - 1;
						return idx;
					}
				}
			} else if (!groupTreeContainsTransaction(group, groupObject)) {
				// A transaction row found nowhere in the group's tree also ends the range, for
				// example the root's own transactions listed after the groups.
				return j - 1;
			}
		}
		// Reaching the end of the scan means the group's rows run to the last row before the total
		// marker.
		idx = (tableObjectsArray.size()) - 1 - (showTotalRow ? 1 : 0);
		return idx;
	}

	private boolean isGroupInsideGroup(TransactionsGroup gr, TransactionsGroup group) {
		// Walks up the parent chain, so a group counts as inside only its strict ancestors, and
		// passing the group itself returns false.
		for (TransactionsGroup p = gr.getParentGroup(); p != null; p = p.getParentGroup()) {
			if (p == group) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search using List.contains, so matching relies on the transaction's equals.
	 */
	private boolean groupTreeContainsTransaction(TransactionsGroup group, Object transaction) {
		if (group.getTransactionsArray() != null
				&& group.getTransactionsArray().contains(transaction)) {
			return true;
		}
		if (group.getSubGroupesArray() != null) {
			for (TransactionsGroup sub : group.getSubGroupesArray()) {
				if (groupTreeContainsTransaction(sub, transaction)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<Integer> indexesToCollapseObject(Object object) {
		TransactionsGroup group = (TransactionsGroup) object;
		int groupIdx = tableObjectsArray.indexOf(group);
		int endIdxToCollapse = endIndexToCollapseGroup(group);

		List<Integer> list = null;
		// The loop bound simplifies to endIdx + 1, so the list covers every row from just after
		// the group through endIdx. Example: a group at 3 with end 6 gives [4, 5, 6]. A group with
		// nothing below it gives an empty list, and a group not in the rows gives null.
		if (endIdxToCollapse != -1 && groupIdx != -1) {
			list = new ArrayList<Integer>();
			for (int i = groupIdx + 1; i < endIdxToCollapse - groupIdx
					+ groupIdx + 1; i++) {
				list.add(i);
			}
		}
		return list;
	}

	@Override
	public void setExpandButtonState(int state) {
		headerControlButtons.setExpandButtonState(state);
	}

	@Override
	public boolean supportSort() {
		// Sorting is offered only for main data types 4, 8, 16 and 32.
		return (report.getMainDataType() == 4) || (report.getMainDataType() == 8)
				|| (report.getMainDataType() == 16) || (report.getMainDataType() == 32);
	}

	@Override
	public boolean supportExpandAll() {
		// Expand-all needs the root group to have at least one subgroup; transactions on the root
		// alone do not count.
		return (report.transactionsRootGroup != null && (report.transactionsRootGroup
				.getSubGroupesArray() != null && report.transactionsRootGroup
				.getSubGroupesArray().size() > 0));
	}

	/**
	 * private method to create groups Array
	 * 
	 * @param group
	 */
	private void addTransactionsSubGroupToObjectsArray(TransactionsGroup group) {
		if (group != null) {
			// Adds one level only: the group's subgroups as collapsed header rows, then the
			// group's own transactions.
			List<TransactionsGroup> groupsArray = group.getSubGroupesArray();

			// In this mode the passed group's subgroups are replaced by every leaf group
			// enumerated from the report root, whatever group was passed, so report must be set.
			if (showOnlyChildGroups) {
				List<TransactionsGroup> childGroups = new ArrayList<TransactionsGroup>();

				ArrayList<TransactionsGroup> tgArray = new ArrayList<TransactionsGroup>();
				report.transactionsRootGroup
						.enumerateGroupsRecursiveUsingBlock(tgArray);

				for (TransactionsGroup group2 : tgArray) {
					if (group2.getSubGroupesArray() == null
							|| group2.getSubGroupesArray().size() == 0) {
						childGroups.add(group2);
					}
				}
				groupsArray = childGroups;
			}

			List<TransactionsGroup> sortedGroup = sortGroups(groupsArray);
			if (sortedGroup != null) {
				for (TransactionsGroup group2 : sortedGroup) {
					tableObjectsArray.add(group2);
					// Each group row gets a "CellIdentifierHeader" entry in tableValuesArray,
					// while the transactions added below get no entry there.
					tableValuesArray.add("CellIdentifierHeader");
				}
			}

			if (group.getTransactionsArray() != null) {
				tableObjectsArray.addAll(group.getTransactionsArray());
			}

		}
	}

	@Override
	public void customReportTableViewHeaderCellWantExpand(
			CustomReportTableViewHeaderCell cell, Object object) {
		expandObject(object);
	}

	@Override
	public void customReportTableViewHeaderCellWantCollapse(
			CustomReportTableViewHeaderCell cell, Object object) {
		collapseObject(object);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int indexPath,
			long id) {
		if (cell instanceof CustomReportTransactionTableViewCell) {
			// An empty ID means nothing has been selected yet. Otherwise the selected
			// transaction's cell is looked up among the visible children by GID, since recycling
			// may have moved it. If it is off screen, the stored reference is used as it is.
			if (!selectedCellDataID.equals("")) {
				for (int i = 0; i < getChildCount(); i++) {
					if (getChildAt(i) instanceof CustomReportTransactionTableViewCell) {
						CustomReportTransactionTableViewCell reportsCell = (CustomReportTransactionTableViewCell) getChildAt(i);
						if (reportsCell.getTransactionDTO().getGID()
								.equals(selectedCellDataID)) {
							previousSelectedCell = reportsCell;
							break;
						}
					}
				}
				// The old selection is deselected and its animation cancelled, and it is toggled
				// back if still maximized, so only one row stays open.
				if (previousSelectedCell != null) {
					previousSelectedCell.setSelectedCell(false);
					previousSelectedCell.refreshCell();
					previousSelectedCell.cancelExpandAnimation();
					if (previousSelectedCell.isMaximized()){
						previousSelectedCell.toggleCellSize();
					}
				}
			}

			if (cell instanceof CustomReportTransactionTableViewCell) {
				CustomReportTransactionTableViewCell reportCell = (CustomReportTransactionTableViewCell) cell;
				// After the toggle, both the selection and selectedCellIsMaximized are set from
				// the negation of isMaximized(). getView reads these later to restore a recycled
				// cell.
				reportCell.toggleCellSize();
				reportCell.setSelectedCell(!reportCell.isMaximized());
				selectedCellIsMaximized = !reportCell.isMaximized();
				
				if (!reportCell.isMaximized()) {

					// Rows are estimated at 40 dp each, counting the headers, plus 100 dp for the
					// opened row. Example: 2 headers and position 5 give 380 dp for pxMax.
					int pxMax = (int) GraphicsHelper.pxFromDp(getContext(),
							(getHeaderViewsCount() + indexPath) * 40 + 100);
					final int pxMin = (int) GraphicsHelper.pxFromDp(getContext(),
							(getHeaderViewsCount() + indexPath) * 40);

					// If the estimate runs past the list height, the list scrolls to the next row.
					// If the row's top is scrolled out of view, it scrolls to the previous row.
					// Either scroll runs 280 ms later, not during the toggle.
					if (pxMax > getMeasuredHeight()) {
						final int scrollPosition = indexPath + 1;
						postDelayed(new Runnable() {
							public void run() {
								smoothScrollToPosition(scrollPosition);
							}
						}, 280);
					} else if (cell.getTop() < 0) {
						final int scrollPosition = indexPath - 1;
						postDelayed(new Runnable() {
							public void run() {
								smoothScrollToPosition(scrollPosition);
							}
						}, 280);
					}
				}
				
				// Both the cell and its GID are stored. The GID survives recycling and is what
				// getView checks.
				previousSelectedCell = (CustomReportTransactionTableViewCell) cell;
				selectedCellDataID = reportCell.getTransactionDTO().getGID();
				
			}

		}

	}

	@Override
	public void customReportHeaderControlButtonsChangedSortFilter(
			CustomReportHeaderControlButtons controller, String newSortFilter) {
		String sortStr = newSortFilter;
		// The previous key is read before setGroupSortAttr replaces it, so a real change can be
		// detected.
		String prevSortStr = groupSortAttr;
		setGroupSortAttr(sortStr);
		// For main data types 4 and 8, any non-default key switches to leaf-group rows and sets
		// bit 2 of the chart options, while "default" clears that bit. Example: options 5 become
		// 7, and 7 goes back to 5.
		if (((report.getMainDataType() == 4) || (report.getMainDataType() == 8))
				&& (!prevSortStr.equals(sortStr))) {
			if (sortStr.equals("default")) {
				setShowOnlyChildGroups(false);
			} else {
				setShowOnlyChildGroups(true);
			}

			if (report != null) {
				if (showOnlyChildGroups) {
					report.setChartOptions(report.getChartOptions().intValue() | 2);
				} else {
					report.setChartOptions(report.getChartOptions().intValue() & ~2);
				}
			}

			// The chart gets the report again so it reflects the changed options.
			chartDataCell.setReport(report);
		}
		// Runs after every sort change, whether or not the rows changed.
		headerControlButtons.setExpandButtonState(1235, false);

	}

	@Override
	public void customReportHeaderControlButtonsRequestedExpandAll(
			CustomReportHeaderControlButtons controller) {
		expandAll();
	}

	@Override
	public void customReportHeaderControlButtonsRequestedCollapseAll(
			CustomReportHeaderControlButtons controller) {
		collapseAll();
	}

	@Override
	public void chartDataGraphCellRequestedFullScreenStateChange(
			ChartDataGraphCell cell, boolean requestedStateIsFullScreen) {

		if (requestedStateIsFullScreen) {
			// Going full screen detaches the chart from its holder so the listener can place it
			// elsewhere. fullScreenStateChanged adds it back on exit.
			chartDataHolder.removeView(chartDataCell);
		}

		mOnCustomReportTableViewControllerListener
				.reportTableViewControllerRequestedFullScreenStateChange(this,
						requestedStateIsFullScreen, chartDataCell,
						chartScrollPosition);
	}

	@Override
	public void chartDataGraphCellRequestedMergedDataDisplay(
			ChartDataGraphCell cell, boolean requestedStateIsMerged) {
		headerControlButtons
				.setIsReportDataTableViewInDetailsMode(requestedStateIsMerged);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean handled = false;
		// Back pressed while the chart is full screen acts like the zoom button and is consumed.
		// Every other key returns false.
		if (getContext() != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& chartDataCell.isFullScreen()) {
			chartDataCell.tapBtnZoom();
			handled = true;
		}
		return handled;
	}

	@Override
	public void fullScreenStateChanged(boolean newStateIsFullScreen) {
		if (!newStateIsFullScreen) {
			// Leaving full screen re-attaches the chart to its holder before redrawing.
			chartDataHolder.addView(chartDataCell);
		}
		chartDataCell.redraw();
	}

	@Override
	public void redraw() {
		chartDataCell.redraw();
	}

	public void saveChartScreenShot() {
		chartDataCell.saveChartScreenShot();
	}

	protected class CustomReportTableViewControllerAdapter extends
			ReportTableViewControllerAdapter {

		public CustomReportTableViewControllerAdapter(Context context,
				int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// Counts every row including the total marker. Views added with addHeaderView are not
			// counted here.
			return tableObjectsArray.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = null;
			Object cellType = tableObjectsArray.get(position);

			// Processing header cell
			if (cellType instanceof TransactionsGroup) {
				CustomReportTableViewHeaderCell headerCell = null;
				// A recycled view is reused only if it is a header cell; otherwise a new one is
				// built.
				if ((convertView != null)
						&& (convertView instanceof CustomReportTableViewHeaderCell)) {
					headerCell = ((CustomReportTableViewHeaderCell) convertView);
				}
				if (headerCell == null) {
					headerCell = new CustomReportTableViewHeaderCell(
							getContext(), parent);
				}

				headerCell
						.setOnCustomReportTableViewHeaderCellListener(CustomReportTableViewController.this);

				TransactionsGroup group = (TransactionsGroup) tableObjectsArray
						.get(position);

				// Chart type 4 shows a colour mark. A zero amount is marked as expense except for
				// main data types 32 and 8; otherwise the amount's sign decides.
				if (report.getChartType() == 4) {
					headerCell.setShowAmountColorMark(true);
					headerCell.setShowAmountsSigns(report.getUser().getAppSettings()
							.getShowMinusSignForNegative());
					// If TrGroup amount = 0
					if (NumberFormatHelper.isCurrencyNumberZero(
							group.getGroupAmount(), report.currencyName)) {
						headerCell
								.setAmountColorMarkIsExpense((report
										.getMainDataType() != 32 && report
										.getMainDataType() != 8) ? true : false);
					} else {
						headerCell
								.setAmountColorMarkIsExpense(NumberFormatHelper
										.isCurrencyNumberNegative(
												group.getGroupAmount(),
												report.currencyName));
					}

				} else {
					headerCell.setShowAmountColorMark(false);
				}

				headerCell.setDataFromTransactionsGroup(group);
				boolean expanded = isObjectExpanded(group);

				headerCell.setIsExpanded(expanded);
				// Disabled when the group has no transactions and no subgroups, the same test as
				// isObjectCanBeExpanded.
				headerCell
						.setEnabled((group.getTransactionsArray() != null && group
								.getTransactionsArray().size() > 0)
								|| (group.getSubGroupesArray() != null && group
										.getSubGroupesArray().size() > 0));

				headerCell.setObject(group);
				cell = headerCell;
			} else if (cellType instanceof TransactionDTO) {

				CustomReportTransactionTableViewCell transactionCell = null;
				if ((convertView != null)
						&& (convertView instanceof CustomReportTransactionTableViewCell))
					transactionCell = ((CustomReportTransactionTableViewCell) convertView);
				if (transactionCell == null)
					transactionCell = new CustomReportTransactionTableViewCell(
							getContext(), parent);

				TransactionDTO transactionDTO = (TransactionDTO) tableObjectsArray
						.get(position);

				// Running balance is shown only for main data type 1, with chart options other
				// than 1 and chart type other than 2.
				transactionCell
						.setValidReportToShowRunningBallance(report.getMainDataType() == 1
								&& report.getChartOptions() != 1
								&& report.getChartType() != 2);

				transactionCell.setTransactionDTO(transactionDTO, position);
				
				// Recycled cells keep their size. A maximized cell bound to a different
				// transaction is shrunk first, then the selected transaction's cell is opened,
				// both without animation.
				if (transactionCell.isMaximized() && !(selectedCellDataID.equals(transactionDTO.getGID()) && selectedCellIsMaximized)){
					transactionCell.minimizeCellWithoutAnimation();
				}
				
				if (selectedCellDataID.equals(transactionDTO.getGID()) && selectedCellIsMaximized){
					transactionCell.maximizeCellWithoutAnimation();
				}
				transactionCell.setSelectedCell(selectedCellDataID.equals(transactionDTO.getGID()) && selectedCellIsMaximized);
				cell = transactionCell;
			}

			// Only the total marker is stored as a String in tableObjectsArray.
			if (cellType instanceof String) {
				CustomReportTotalTableViewCell totalCell = null;
				if ((convertView != null)
						&& (convertView instanceof CustomReportTotalTableViewCell))
					totalCell = ((CustomReportTotalTableViewCell) convertView);
				if (totalCell == null)
					totalCell = new CustomReportTotalTableViewCell(getContext(),
							parent);

				// The total is the root group's amount, or 0 when the report, the root or its
				// amount is missing.
				Double amount = 0.0;

				if (report != null
						&& ((report.transactionsRootGroup != null) && (report.transactionsRootGroup
								.getGroupAmount() != null))) {
					amount = report.transactionsRootGroup.getGroupAmount()
							.doubleValue();
				}

				// Outside chart type 4, signs are hidden and the amount is made absolute, so
				// -120.5 shows as 120.5.
				if (report.getChartType() == 4) {
					totalCell.setShowAmountSigns(report.getUser().getAppSettings()
							.getShowMinusSignForNegative());
				} else {
					totalCell.setShowAmountSigns(false);
					amount = Math.abs(amount);
				}

				totalCell.setDesc(getResources().getString(R.string.LBL_TOTAL),
						amount, report.currencyName);
				cell = totalCell;
			}

			return cell;
		}
	}

}
