/*
 * Shows one list row per category and divides a total payment among those rows so that the shares
 * add up to the total. setCategories fills three parallel lists: the categories, the amount for
 * each row and a lock flag for each row, where entry i of each list belongs to row i. Cell
 * callbacks lock the row being edited and spread the change over the unlocked rows. When every row
 * is locked, an alert asks the user to approve one row, and only that row may then rebalance all
 * the others. refreshAmount rescales the rows for a new total, and the registered listener is told
 * after each change.
 */
package com.obdetra.androidphone.ObjectTables.Categories.SplitPayment;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell callbacks find their row by reading back the Integer tag that getView puts on each
 * cell.
 */
public class CategoriesFlatSplitPaymentTableViewController extends ListView implements CategoriesFlatSplitPaymentTableViewCell.OnCategoriesFlatSplitPaymentTableViewCellListener {

	/**
	 * The adapter's getCount reads this same list object, and getCategoriesArray hands it out
	 * directly.
	 */
	private List<Category> categoriesArray = new ArrayList<Category>();

	private List<Double> splitPaymentsArray = new ArrayList<Double>();
	/**
	 * True means the row is locked: its amount is kept whenever other rows are rebalanced.
	 */
	private List<Boolean> touchedSplitPaymentsArray = new ArrayList<Boolean>();

	private double totalPaymentAmount;

	private InnerAdapter adapter;

	private String currencyName;

	/**
	 * An edited row is clamped to at least this amount, and each redistribution sets this much
	 * aside for every unlocked row.
	 */
	private static final double MINIMUM_PAYMENT = 0.01;

	/**
	 * A value of -1 means no row. The requested index is the row waiting for an answer in the
	 * alert, and the allowed index is the row the user approved to change while all rows are
	 * locked.
	 */
	private int allowedToRecalculateIndexRequsted = -1;
	private int allowedToRecalculateIndex = -1;

	private DialogListener dialogListener;
	/**
	 * Stops didChangeSplitedPayment from opening a second alert while one is still showing;
	 * DialogListener clears it.
	 */
	private boolean dialogShowed = false;

	/**
	 * When another cell starts editing, this cell is told to end editing, so only one cell edits
	 * at a time.
	 */
	private CategoriesFlatSplitPaymentTableViewCell previousTappedCell = null;
	
	private CustomKeyboardManager mCustomKeyboard;

	public interface OnCategoriesFlatSplitPaymentTableViewControllerListener {

		void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentTableViewController);
	}

	private OnCategoriesFlatSplitPaymentTableViewControllerListener mOnCategoriesFlatSplitPaymentTableViewControllerListener;

	public CategoriesFlatSplitPaymentTableViewController(Context context) {

		super(context);

		commonInit();
	}

	public CategoriesFlatSplitPaymentTableViewController(Context context, AttributeSet attrs) {

		super(context, attrs);

		commonInit();
	}

	public CategoriesFlatSplitPaymentTableViewController(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		commonInit();
	}

	/**
	 * The adapter wraps the categoriesArray list that the other methods fill, so a notify on the
	 * adapter is enough to redraw.
	 */
	private void commonInit() {

		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
		setVerticalScrollBarEnabled(false);

		adapter = new InnerAdapter(getContext(), 0, 0, categoriesArray);
		setAdapter(adapter);

		dialogListener = new DialogListener();
	}

	/**
	 * Takes the type from the last given category and fetches every category of that type. It
	 * keeps only the fetched ones that appear in _categoriesArray, so rows follow the manager's
	 * order. With a null moneyArray each row gets an even share, and otherwise row i takes
	 * moneyArray.get(i). Every row starts unlocked.
	 */
	public void setCategories(List<Category> _categoriesArray, List<Double> moneyArray, double _totalPaymentAmount, String _currencyName) {

		currencyName = _currencyName;

		if (_categoriesArray.size() > 0) {

			Category cat = null;

			if (_categoriesArray.size() > 0) cat = _categoriesArray.get(_categoriesArray.size() - 1);

			int categoriesType;

			// Any type other than 1 is loaded as type 2.
			if (cat.getType().intValue() == 1) categoriesType = 1;
			else categoriesType = 2;

			List<Category> _allCategories = ObdeTraManager.sharedManager().getAllCategoriesWithType(categoriesType);

			List<Category> allCategories = new ArrayList<Category>();
			allCategories.addAll(_allCategories);

			List<Category> categoriesToRemove = new ArrayList<Category>();

			for (Category category : allCategories) {

				// A result of -1 from arrayContainsObject means the category was not among the
				// given ones.
				if (Category.arrayContainsObject(_categoriesArray, category) == -1) categoriesToRemove.add(category);
			}

			allCategories.removeAll(categoriesToRemove);

			totalPaymentAmount = _totalPaymentAmount;

			categoriesArray.clear();
			categoriesArray.addAll(allCategories);

			splitPaymentsArray.clear();
			touchedSplitPaymentsArray.clear();

			if (moneyArray == null) {

				// For example, a total of 90 over 3 rows gives 30 each, with no rounding.
				double splitedPayment = totalPaymentAmount / categoriesArray.size();

				for (int i = 0; i < categoriesArray.size(); i++) {

					splitPaymentsArray.add(splitedPayment);
					touchedSplitPaymentsArray.add(false);
				}
			}
			else {

				for (int i = 0; i < categoriesArray.size(); i++) {

					splitPaymentsArray.add(moneyArray.get(i));
					touchedSplitPaymentsArray.add(false);
				}
			}

			reloadTableData();

			if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null) mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
		}
		else {

			// The category, split and lock lists are all cleared.
			categoriesArray.clear();
			splitPaymentsArray.clear();
			touchedSplitPaymentsArray.clear();

			reloadTableData();

			if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null) mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
		}
	}

	public void setCustomKeyboard(CustomKeyboardManager customKeyboard) {
		this.mCustomKeyboard = customKeyboard;
	}
	
	// ******** PRIVATE METHODS ******** //

	private int unTouchedCount() {

		int result = 0;

		for (Boolean touched : touchedSplitPaymentsArray) {

			if (!touched.booleanValue()) result++;
		}

		return result;
	}

	/**
	 * Sums the amounts of the rows whose lock flag is false.
	 */
	private double unTouchedPaymentsAmount() {

		double result = 0;

		for (int i = 0; i < splitPaymentsArray.size(); i++) {

			double splitedAmount = splitPaymentsArray.get(i).doubleValue();

			if (!touchedSplitPaymentsArray.get(i)) result += splitedAmount;
		}

		return result;
	}

	// An index of -1 means no payment is held constant
	private void recalculateSplitedPaymentsWithConstantPaymentNumber(int index) {

		double constantPaymentAmount = index >= 0 ? splitPaymentsArray.get(index) : 0;

		double accountsToSplitAmount = 0;

		for (int i = 0; i < categoriesArray.size(); i++) {

			if (i != index) {

				accountsToSplitAmount += splitPaymentsArray.get(i);
			}
		}

		for (int i = 0; i < categoriesArray.size(); i++) {

			if (i != index) {

				double currentSplitedAmount = splitPaymentsArray.get(i);

				double splitedAmount = (currentSplitedAmount / accountsToSplitAmount) * (totalPaymentAmount - constantPaymentAmount);

				splitPaymentsArray.set(i, splitedAmount);
			}
		}
	}

	/**
	 * Each unlocked row gets the minimum plus a share k of the amount left, where k is its part of
	 * the unlocked pool above the minimum. For example, a locked 60 with unlocked rows of 30 and
	 * 20 leaves 39.98 to split, and the unlocked rows become about 24 and 16.
	 */
	private void recalculateSplitedPaymentsOnUnTouchedCells() {

		double touchedAmount = touchedPaymentsAmount();
		double unTouchedAmount = unTouchedPaymentsAmount();

		double amountToSplit = totalPaymentAmount - touchedAmount;

		int untouchedCount = unTouchedCount();

		amountToSplit -= MINIMUM_PAYMENT * untouchedCount;

		for (int i = 0; i < categoriesArray.size(); i++) {

			if (!touchedSplitPaymentsArray.get(i)) {

				double k = (splitPaymentsArray.get(i) - MINIMUM_PAYMENT) / (unTouchedAmount - untouchedCount * MINIMUM_PAYMENT);

				// When every untouched share sits at the minimum the denominator is zero and k
				// would be NaN or infinite, so an even share replaces it.
				if (unTouchedAmount - untouchedCount * MINIMUM_PAYMENT == 0) k = 1.0 / untouchedCount;

				double splitedAmount = MINIMUM_PAYMENT + k * amountToSplit;

				splitPaymentsArray.set(i, splitedAmount);
			}
		}
	}

	/**
	 * Sums the amounts of the rows whose lock flag is true.
	 */
	private double touchedPaymentsAmount() {

		double result = 0;

		for (int i = 0; i < splitPaymentsArray.size(); i++) {

			double splitedAmount = splitPaymentsArray.get(i).doubleValue();

			if (touchedSplitPaymentsArray.get(i)) result += splitedAmount;
		}

		return result;
	}

	// ******** PUBLIC METHODS ******** //

	public void reloadTableData() {

		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears every lock flag but neither recalculates nor redraws.
	 */
	public void resetLocks() {

		for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {

			touchedSplitPaymentsArray.set(i, false);
		}
	}

	public void recomputeLayout() {

		for (int i = 0; i < getChildCount(); i++) {

			CategoriesFlatSplitPaymentTableViewCell cell = (CategoriesFlatSplitPaymentTableViewCell) getChildAt(i);
			cell.recomputeLayout();
		}
	}

	/**
	 * Counts and values come from the outer lists; the super constructor is given no list.
	 */
	private class InnerAdapter extends ArrayAdapter<Category> {

		public InnerAdapter(Context context, int resource, int textViewResourceId, List<Category> items) {

			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {

			return categoriesArray.size();
		}

		@Override
		public View getView(int indexPath, View convertView, ViewGroup parent) {

			CategoriesFlatSplitPaymentTableViewCell cell = null;

			// A recycled view is reused only when it is already a cell.
			if (convertView instanceof CategoriesFlatSplitPaymentTableViewCell) 
				cell = (CategoriesFlatSplitPaymentTableViewCell)convertView;

			if (cell == null) {
				cell = new CategoriesFlatSplitPaymentTableViewCell(getContext(), mCustomKeyboard);	
			}

			Category category = categoriesArray.get(indexPath);

			double paymentAmount = splitPaymentsArray.get(indexPath);

			// The cell receives a percentage; for example, 25 out of a total of 200 passes 12.5.
			cell.setCategory(category, 100.0 * paymentAmount / totalPaymentAmount, totalPaymentAmount, currencyName, indexPath);

			cell.setOnCategoriesFlatSplitPaymentTableViewCellListener(CategoriesFlatSplitPaymentTableViewController.this);

			cell.setTag(indexPath);

			cell.setIsLocked(touchedSplitPaymentsArray.get(indexPath));

			return cell;
		}

	}

	// ******** DELEGATE METHODS - CATEGORIES FLAT SPLIT PAYMENT TABLE VIEW CONTROLLER CELL ******** //

	public void didChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell, double splitedPayment) {

		int cellIndex = (Integer)cell.getTag();

		touchedSplitPaymentsArray.set(cellIndex, true);

		int unTouchedCount = unTouchedCount();

		int slidersCount = touchedSplitPaymentsArray.size();

		// The clamp leaves every other row its minimum; for example, with a total of 10 and 3 rows
		// the cap is 9.98.
		if (splitedPayment < MINIMUM_PAYMENT) splitedPayment = MINIMUM_PAYMENT;

		if (splitedPayment > totalPaymentAmount - (slidersCount - 1) * MINIMUM_PAYMENT) splitedPayment = totalPaymentAmount - (slidersCount - 1) * MINIMUM_PAYMENT;

		if (unTouchedCount == 0) {

			if (cellIndex == allowedToRecalculateIndex) {

				splitPaymentsArray.set(cellIndex, splitedPayment);

				recalculateSplitedPaymentsWithConstantPaymentNumber(cellIndex);
			}
			else {

				if (allowedToRecalculateIndexRequsted != cellIndex) {

					allowedToRecalculateIndexRequsted = cellIndex;

					// Every visible cell's keyboard is hidden before the alert appears.
					for (int i = 0;i < getChildCount(); i++) {
						if (getChildAt(i) instanceof CategoriesFlatSplitPaymentTableViewCell) {

							CategoriesFlatSplitPaymentTableViewCell cellToHide = (CategoriesFlatSplitPaymentTableViewCell)getChildAt(i);
							cellToHide.hideKeyboard();
						}
					}

					if (!dialogShowed) {
						// The redraw shows the stored amounts, so the rejected edit does not stay
						// on screen.
						reloadTableData();
						closeKeyboard();

						new AlertDialog.Builder(getContext())
						.setMessage(R.string.ALERT_SPLIT_PAYMENT_RECALCULATE)
						.setPositiveButton(R.string.BTN_CHANGE, dialogListener)
						.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
						.show();
					}

					dialogShowed = true;
				}
			}
		}
		else {

			touchedSplitPaymentsArray.set(cellIndex, true);

			double unTouchedAmount = unTouchedPaymentsAmount();

			double curSplitedPayment = splitPaymentsArray.get(cellIndex);

			double deltaPayment = splitedPayment - curSplitedPayment;

			// This is the most the unlocked rows can give up above their minimums. For example,
			// with 30 and 20 unlocked and the edited row at 50 asking for 110, the row gets 99.98.
			double availibleTreshhold = unTouchedAmount - MINIMUM_PAYMENT * unTouchedCount;

			if (availibleTreshhold < deltaPayment) {

				splitedPayment = availibleTreshhold + curSplitedPayment;
			}

			splitPaymentsArray.set(cellIndex, splitedPayment);

			recalculateSplitedPaymentsOnUnTouchedCells();

			cell.setIsLocked(true);
		}

		for (int i = 0; i < getChildCount(); i++) {

			// Child i of the list is adapter position first-visible plus i.
			int position = getFirstVisiblePosition() + i;

			CategoriesFlatSplitPaymentTableViewCell visibleCell = (CategoriesFlatSplitPaymentTableViewCell) getChildAt(i);

			double percentage = splitPaymentsArray.get(position) * 100 / totalPaymentAmount;

			visibleCell.setCategory(categoriesArray.get(position), percentage, totalPaymentAmount, currencyName, position);
			visibleCell.setIsLocked(touchedSplitPaymentsArray.get(position));
		}

		if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null) mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
	}

	/**
	 * Runs before an edit. It returns false for a cell without an Integer tag. It also returns
	 * false when all rows are locked, this row is not the approved one and this row is newly
	 * requested; in that case it shows the alert first. The row is locked before counting, so it
	 * counts as locked itself.
	 */
	public boolean wantChangeSplitedPayment(CategoriesFlatSplitPaymentTableViewCell cell) {

		if (!(cell.getTag() instanceof Integer)) return false;

		int cellIndex = ((Integer)cell.getTag()).intValue();

		touchedSplitPaymentsArray.set(cellIndex, true);

		int unTouchedCount = unTouchedCount();

		if (unTouchedCount == 0) {

			if (cellIndex == allowedToRecalculateIndex) return true;
			else {

				if (allowedToRecalculateIndexRequsted != cellIndex) {

					allowedToRecalculateIndexRequsted = cellIndex;

					for (int i = 0;i < getChildCount(); i++) {
						if (getChildAt(i) instanceof CategoriesFlatSplitPaymentTableViewCell) {

							CategoriesFlatSplitPaymentTableViewCell cellToHide = (CategoriesFlatSplitPaymentTableViewCell)getChildAt(i);
							cellToHide.hideKeyboard();
						}
					}

					closeKeyboard();

					new AlertDialog.Builder(getContext())
					.setMessage(R.string.ALERT_SPLIT_PAYMENT_RECALCULATE)
					.setPositiveButton(R.string.BTN_CHANGE, dialogListener)
					.setNegativeButton(R.string.BTN_CANCEL, dialogListener)
					.show();

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Stores the lock toggle only; amounts change at the next edit or total refresh.
	 */
	public void didChangeLockOption(CategoriesFlatSplitPaymentTableViewCell cell, boolean isLocked) {

		int cellIndex = (Integer)cell.getTag();
		touchedSplitPaymentsArray.set(cellIndex, isLocked);
	}

	public void cellStartedEditing(CategoriesFlatSplitPaymentTableViewCell cell) {

		if (previousTappedCell != null) previousTappedCell.didEndEditing();

		previousTappedCell = cell;
	}

	/**
	 * When every row is locked, all rows scale to the new total; otherwise locked rows keep their
	 * amounts and unlocked rows take up the difference.
	 */
	public void refreshAmount(double amount) {

		totalPaymentAmount = amount;

		int unTouchedCount = unTouchedCount();

		if (unTouchedCount == 0) {

			recalculateSplitedPaymentsWithConstantPaymentNumber(-1);
		}
		else {

			recalculateSplitedPaymentsOnUnTouchedCells();
		}

		for (int i = 0; i < getChildCount(); i++) {

			int position = getFirstVisiblePosition() + i;

			CategoriesFlatSplitPaymentTableViewCell visibleCell = (CategoriesFlatSplitPaymentTableViewCell) getChildAt(i);

			// Locked cells are redrawn too: their amounts do not change, but their percentage and
			// the total do.
			visibleCell.setCategory(categoriesArray.get(position), splitPaymentsArray.get(position) * 100 / totalPaymentAmount, totalPaymentAmount, currencyName, position);
		}

		if (mOnCategoriesFlatSplitPaymentTableViewControllerListener != null) mOnCategoriesFlatSplitPaymentTableViewControllerListener.categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(this);
	}

	/**
	 * Returns the live list the controller keeps editing.
	 */
	public List<Double> getSplitPaymentsArray() {

		return splitPaymentsArray;
	}

	public List<Category> getCategoriesArray() {

		return categoriesArray;
	}

	public void setOnCategoriesFlatSplitPaymentTableViewControllerListener(
			OnCategoriesFlatSplitPaymentTableViewControllerListener listener) {

		mOnCategoriesFlatSplitPaymentTableViewControllerListener = listener;
	}

	/**
	 * Cancel forgets the requested row. Change approves the requested row, unlocks every row and
	 * redraws. Both buttons allow a new alert afterwards.
	 */
	private class DialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {

			if (which == DialogInterface.BUTTON_NEGATIVE) allowedToRecalculateIndexRequsted = -1;
			else if (which == DialogInterface.BUTTON_POSITIVE) {

				allowedToRecalculateIndex = allowedToRecalculateIndexRequsted;

				for (int i = 0; i < touchedSplitPaymentsArray.size(); i++) {

					touchedSplitPaymentsArray.set(i, false);
				}

				reloadTableData();
			}

			dialogShowed = false;
		}
	}
	
	/**
	 * setCustomKeyboard must have been called first, because the keyboard is used directly.
	 */
	private void closeKeyboard() {
		mCustomKeyboard.hideCustomKeyboard();		
	}
}
