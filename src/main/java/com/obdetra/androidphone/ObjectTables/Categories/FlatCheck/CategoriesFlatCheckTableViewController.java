/*
 * Shows categories in a ListView as a flat list in which expanding a parent inserts its filtered
 * children right below it, and keeps a separate list of checked categories. reloadData builds two
 * lists from the manager's top categories: categoriesArray, every eligible category flattened
 * depth-first and used for select-all counting, and expandedCategoriesArray, the rows currently
 * visible. After the search header come an optional select-all row, then optional label rows, then
 * category rows, and every position conversion in the adapter, click handler and expand logic
 * subtracts that offset. Search text, select-all and taps rebuild or edit these lists and then
 * call notifyDataSetChanged, so getView redraws check marks from the checked list.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.androidphone.ObjectTables.OnCellFiltersListener;
import com.obdetra.androidphone.ObjectTables.TransactionsSearchViewCell;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The controller is its own search-cell listener, select-all listener and item-click listener, so
 * all input funnels into the methods below.
 */
public class CategoriesFlatCheckTableViewController extends ListView implements TransactionsSearchViewCell.OnTransactionsSearchViewCellListener, OnCellFiltersListener, AdapterView.OnItemClickListener{

    /**
     * Callbacks fire only from onItemClick, and only while label rows exist: a label row reports
     * its matching optional value, and a category row reports the category instead of toggling its
     * check mark.
     */
    public interface OnCategoriesFlatCheckTableViewControllerListener{
        void optionalValueDidSelected(Object value);
        void categoryDidSelected(Category cat);
    };
    /**
     * May stay null; each callback site checks it first.
     */
    private OnCategoriesFlatCheckTableViewControllerListener mOnCategoriesFlatCheckTableViewControllerListener;

    /**
     * Set by showOnlyCategories and not reset anywhere in this class; when true, each load and
     * expand keeps only categories found in forcedBudgetsToShowArray and opens parents
     * automatically.
     */
    private boolean showOnlySpecifiedCategoies = false;
    /**
     * When false, setMultiSelect trims the checked list to one entry; onItemClick takes the
     * single-choice branch only when this is false and the type mask is 2.
     */
    private boolean multyselect = false;
    /**
     * When false, a category with undeleted subcategories only expands on tap and select-all
     * counts only leaves; when true, parents can be checked, and checking one also checks its
     * direct children.
     */
    private boolean isParentCategoriesSelectable = false;
    /**
     * Every category that passes the filters, in depth-first display order; rebuilt only by
     * reloadData and trimmed by showOnlyCategories. Search text does not change it, so select-all
     * counts ignore the search.
     */
    private List<Category> categoriesArray = new ArrayList<Category>();
    /**
     * Checked categories in the order they were added; getView tests membership here to draw each
     * check mark, so this list, not the cells, decides what appears checked.
     */
    private List<Category> checkedCategoriesArray = new ArrayList<Category>();
    /**
     * Visible category rows in display order; index i sits at adapter position i plus the number
     * of label rows, plus one more when the select-all row is shown.
     */
    private List<ExpandedCategory> expandedCategoriesArray = new ArrayList<ExpandedCategory>();
    /**
     * Categories shown even when deleted; a deleted parent also enters categoriesArray when one of
     * its direct children is listed here.
     */
    private List<Category> forcedCategoriesToShowArray = new ArrayList<Category>();
    /**
     * Allow-list filled by showOnlyCategories and consulted only while showOnlySpecifiedCategoies
     * is true.
     */
    private List<Category> forcedBudgetsToShowArray = new ArrayList<Category>();
    /**
     * Labels for fixed rows drawn above the categories; optionalValuesArray is read at the same
     * index when one is tapped, so it needs at least as many entries.
     */
    private List<String> optionalLabelsArray = new ArrayList<String>();
    private List<Integer> optionalValuesArray = new ArrayList<Integer>();
    private BtnExpandListener expandListener;
    /**
     * Added as a ListView header, so ListView positions run one higher than adapter positions;
     * onItemClick subtracts getHeaderViewsCount to undo that.
     */
    private TransactionsSearchViewCell cellSearch;
    /**
     * Stored trimmed; the empty string means no search and makes
     * categoryContainsSubcategoryWithSearch return true at once.
     */
    private String currentSearchString = "";
    /**
     * Null until getView builds the select-all row, so refreshSelectAllButton does nothing before
     * then.
     */
    private CellFilterSingleButton cellSelectAll;
    private boolean showSelectAllButton;

    /**
     * ArrayAdapter's own item storage stays empty: the count and every row come from the
     * controller's lists.
     */
    private class InnerAdapter extends ArrayAdapter<Account>{

        private int rowCount = 0;

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Example: 5 visible categories, 2 labels and the select-all row give 8 rows; the
            // search header is not counted because ListView adds it on its own.
            rowCount = expandedCategoriesArray.size() + optionalLabelsArray.size() + (showSelectAllButton ? 1 : 0);
            return rowCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The select-all cell is built anew on every call rather than recycled, and the new
            // instance replaces cellSelectAll so refreshSelectAllButton relabels the one on
            // screen.
            if (position == 0 && showSelectAllButton) {
                cellSelectAll = new CellFilterSingleButton(getContext());
                cellSelectAll.setOnCellFiltersListener(CategoriesFlatCheckTableViewController.this);
                refreshSelectAllButton();
                return cellSelectAll;
            }
            // A recycled view is reused only when it is a category cell; anything else, such as
            // the select-all cell, is replaced by a new category cell.
            CategoriesFlatCheckTableViewCell cell = (convertView instanceof CategoriesFlatCheckTableViewCell) ?
                (CategoriesFlatCheckTableViewCell)convertView : new CategoriesFlatCheckTableViewCell(getContext(), CategoriesFlatCheckTableViewController.this);

            // Rows at or after the labels plus the select-all row are categories; offs turns the
            // adapter position back into an expandedCategoriesArray index.
            if (position >= optionalLabelsArray.size() + (showSelectAllButton ? 1 : 0)) {
                // Example: with select-all and 2 labels offs is -3, so adapter position 5 reads
                // category index 2.
                int offs = (showSelectAllButton ? -1 : 0) - optionalLabelsArray.size();
                ExpandedCategory ec = (expandedCategoriesArray.get(position + offs));
                cell.setCategory(ec, position);
                cell.showCheckmark(Category.arrayContainsObject(checkedCategoriesArray, ec.getCategory()) != -1 ? true : false);
                // The tag stores the category index plus 1000; doExpandCategory subtracts 1000 to
                // find the row again, so the tag is rewritten every time a cell is bound.
                cell.getBtnExpand().setTag(position + 1000 + offs);
                cell.getBtnExpand().setOnClickListener(expandListener);
            }
            else{
                // Label rows use the position minus one while the select-all row occupies position
                // 0.
                String label = optionalLabelsArray.get(position - (!showSelectAllButton ? 0 : 1));
                cell.setOptionalLabel(label, position);
            }
            return cell;
        }
    }
    /**
     * Routes expand-button taps to doExpandCategory, which reads the row index from the button's
     * tag.
     */
    private class BtnExpandListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            doExpandCategory((ImageView)v);
        }
    };
    private InnerAdapter adapter;
    /**
     * Compared with a bitwise AND when building rows and categoriesArray, but with exact equality
     * when categories are checked through checkCategoriesWithoutReloading.
     */
    private int categoryTypeMask;


    public CategoriesFlatCheckTableViewController(Context context) {
        super(context);
        commonInit();
    }
    public CategoriesFlatCheckTableViewController(Context context, AttributeSet attrs){
        super(context, attrs);
        commonInit();
    }
    public CategoriesFlatCheckTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Shared by all three constructors; the header is added before setAdapter, which older Android
     * versions require for ListView headers.
     */
    private void commonInit(){
        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        // A transparent selector keeps the list from painting its own pressed highlight over the
        // rows.
        this.setSelector(android.R.color.transparent);
        OnSwipeTouchListener.setSwipeToGoBackGesture(this, getContext());
        setOnItemClickListener(this);

        expandListener = new BtnExpandListener();
        // Lets the text field inside the search header take focus ahead of the list itself.
        this.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        cellSearch = new TransactionsSearchViewCell(getContext(), this);
        cellSearch.setOnTransactionsSearchViewCellListener(this);
        addHeaderView(cellSearch);
        // Resource ids are 0 because getView builds every row itself.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
    }


    public TransactionsSearchViewCell getSearchCell(){
        return cellSearch;
    }

    /**
     * Call before reloadData; the mask is read by every load and by check filtering, but setting
     * it rebuilds nothing by itself.
     */
    public void setCategoryTypeMask(int categoryType){
        categoryTypeMask = categoryType;
    }

    /**
     * Adds to the checked list without touching rows; reloadData afterwards opens the parents of
     * the new checks, and reloadTableData redraws the marks.
     */
    public void checkCategories (ArrayList<Category> categoriesToCheck) {
        checkCategoriesWithoutReloading(categoriesToCheck);
    }

    private void checkCategoriesWithoutReloading(ArrayList<Category> categoriesToCheck){
        // The first pass records positions in the argument whose category is already checked, so
        // the second pass can skip them.
        ArrayList<Integer> arrayIndexesForRemoval = new ArrayList<Integer>();
        for (int i = 0; i < categoriesToCheck.size(); i++) {
            if (Category.arrayContainsObject(checkedCategoriesArray, categoriesToCheck.get(i)) != -1) {
                arrayIndexesForRemoval.add(i);
            }
        }

        List<Category> listToBeAdded = new ArrayList<Category>();
        for (int i = 0; i < categoriesToCheck.size(); i++) {
            Category category = categoriesToCheck.get(i);
            // skip categories that are already checked
            if (!arrayIndexesForRemoval.contains(i) && category.getType() == categoryTypeMask) {

                // Only categories whose type equals the mask exactly are added; with a mask of 3,
                // a category of type 1 passes the row filters in addCategories but is dropped
                // here.
                listToBeAdded.add(category);
            }
        }
        checkedCategoriesArray.addAll(listToBeAdded);
    }

    /**
     * Call before reloadData: the argument becomes the allow-list for every later load, and
     * categoriesArray is trimmed right away using equals. Example: categoriesArray [A, B, C] with
     * argument [B, D] leaves [B].
     */
    public void showOnlyCategories (ArrayList<Category> availibleCategoriesArray) {
        showOnlySpecifiedCategoies = true;
        List<Category> categoriesToRemove = new ArrayList<Category>();
        categoriesToRemove.addAll(categoriesArray);
        categoriesToRemove.removeAll(availibleCategoriesArray);
        categoriesArray.removeAll(categoriesToRemove);
        forcedBudgetsToShowArray.clear();
        forcedBudgetsToShowArray.addAll(availibleCategoriesArray);
    }

    public void setForcedCategoriesToShow (ArrayList<Category> forcedCategoriesArray) {
        forcedCategoriesToShowArray.clear();
        forcedCategoriesToShowArray.addAll(forcedCategoriesArray);
    }

    public void setShowSelectAllButton (boolean show) {
        showSelectAllButton = show;
    }

    public boolean getShowSelectAllButton () {
        return showSelectAllButton;
    }

    /**
     * Appends without clearing, unlike setOptionalValues, so a second call adds the labels again
     * after the first set.
     */
    public void setOptionalLabelsArray (ArrayList<String> arrayLabels) {

        optionalLabelsArray.addAll(arrayLabels);
    }

    /**
     * Replaces labels and values together; the two lists are matched by index when a label row is
     * tapped.
     */
    public void setOptionalValues (ArrayList<Integer> valuesArray, ArrayList<String> labelsArray) {
        optionalLabelsArray.clear();
        optionalValuesArray.clear();
        optionalLabelsArray.addAll(labelsArray);
        optionalValuesArray.addAll(valuesArray);
    }



    /**
     * Prunes deleted categories from the checked list itself, not only from the returned copy, but
     * only while at least one checked category is still undeleted. Example: [A deleted, B] becomes
     * [B], while [A deleted] and an empty list stay as they are.
     */
    public ArrayList<Category> getCheckedCategoriesArray () {

        int numberOfDeletedCategoriesInside = 0;
        for (Category cat:checkedCategoriesArray) {
            if (cat.getDeleted()) {
                numberOfDeletedCategoriesInside++;
            }
        }
        if (numberOfDeletedCategoriesInside < checkedCategoriesArray.size()) {
            ArrayList<Integer> indexesForSection = new ArrayList<Integer>();
            for (int i = 0; i < checkedCategoriesArray.size(); i++) {
                Category cat = checkedCategoriesArray.get(i);

                if (cat.getDeleted()) {
                    indexesForSection.add(i);
                }
            }
            if (indexesForSection.size() > 0) {
                // remove from the end so the remaining indexes stay valid
                for (int k = indexesForSection.size() - 1; k >= 0; k--) {
                    checkedCategoriesArray.remove(indexesForSection.get(k).intValue());
                }
            }
        }

        // A new list is returned, so callers can add or remove entries without changing the
        // checked set; the Category objects inside are the same instances.
        ArrayList<Category> returnedArray = new ArrayList<Category>();
        returnedArray.addAll(checkedCategoriesArray);
        return returnedArray;
    }

    public boolean isParentCategoriesSelectable()
    {
        return isParentCategoriesSelectable;
    }

    public void setParentCategoriesSelectable(boolean isParentCategoriesSelectable)
    {
        this.isParentCategoriesSelectable = isParentCategoriesSelectable;
    }

    public boolean isMultyselect()
    {
        return multyselect;
    }

    /**
     * Turning multi-select off keeps only the entry at index 0 of the checked list; nothing is
     * redrawn here.
     */
    public void setMultiSelect(boolean _multyselect) {

        multyselect = _multyselect;

        if (!multyselect) {
            if (checkedCategoriesArray.size() > 0) {
                Category firstChecked = checkedCategoriesArray.get(0);
                checkedCategoriesArray.clear();
                checkedCategoriesArray.add(firstChecked);
            }
        }
    }

    /**
     * Order matters: categoriesArray is rebuilt first, then the visible rows, and loadWithChecked
     * last opens the parents of checked categories. The adapter is not notified here;
     * reloadTableData does that.
     */
    public void reloadData () {
        categoriesArray.clear();
        addCategories(ObdeTraManager.sharedManager().getTopCategories());
        loadMainCategories();
        loadWithChecked();
    }

    /**
     * Flattens the tree depth-first into categoriesArray. A category passes when its type shares a
     * bit with the mask and, in restricted mode, it is on the allow-list. An undeleted category is
     * added and its children follow in display order; a deleted one is added only when it or one
     * of its direct children is forced, and its children are never walked.
     */
    private void addCategories (List<Category> subCategoriesArray) {

        for (Category category:subCategoriesArray) {

            if ((category.getType() & categoryTypeMask) != 0) {

                if ((!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, category) != -1)) {

                      if (category.getDeleted()) {

                        if (Category.arrayContainsObject(forcedCategoriesToShowArray, category) != -1) {

                            // Each add to categoriesArray is made while holding its lock, the same
                            // lock hasAllItemsSelected takes while counting.
                            synchronized (categoriesArray) {
                                categoriesArray.add(category);
                            }

                        } else {

                            List<Category> allChilds = category.getChildCategories();
                            for (Category childCategory:allChilds) {

                                if (Category.arrayContainsObject(forcedCategoriesToShowArray, childCategory) != -1) {

                                    synchronized (categoriesArray) {
                                        categoriesArray.add(category);
                                    }
                                    // One forced child is enough; the break keeps the deleted
                                    // parent from being added twice.
                                    break;

                                }

                            }

                            //check if category has children that is forced the be displayed

                        }

                    } else {
                        synchronized (categoriesArray) {
                            categoriesArray.add(category);
                        }
                        List<Category> sortedSubCategories = Category.sortCategoriesByDisplayOrder(category.getChildCategories());
                        addCategories(sortedSubCategories);
                    }
                }
            }


        }


    }

    /**
     * Rebuilds the visible rows from top categories, dropping expansions made by taps. A top
     * category is kept when it passes the mask and allow-list, is undeleted or forced, and it or a
     * descendant matches the search. With a search or in restricted mode, every level below is
     * appended by automaticExpandCategoryLevels right after its top category.
     */
    private void loadMainCategories () {

        List<Category> topCategoriesArray = ObdeTraManager.sharedManager().getTopCategories();

        ExpandedCategory ec;
        expandedCategoriesArray.clear();

        for (Category cat:topCategoriesArray) {

            if ((cat.getType() & categoryTypeMask) != 0) {
                if ((!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, cat) != -1)) {

                    if (!cat.getDeleted() || Category.arrayContainsObject(forcedCategoriesToShowArray, cat) != -1) {

                        ec = new ExpandedCategory();
                        ec.setCategory(cat);
                        ec.setExpanded(false);
                        // In restricted mode every row starts expanded, since its allowed
                        // descendants are added beneath it straight away.
                        if (showOnlySpecifiedCategoies)
                            ec.setExpanded(true);

                        if ( categoryContainsSubcategoryWithSearch(ec.getCategory())) {

                            if (ec.getCategory().getNumberOfChildCategories() > 0 && showOnlySpecifiedCategoies)
                                ec.setExpanded(true);

                            if (currentSearchString.equals("")) {
                                // Skipped when a row for the same category already exists.
                                if (ExpandedCategory.arrayContainsObject(expandedCategoriesArray, ec) == -1) {
                                    expandedCategoriesArray.add(ec);
                                }
                            } else {

                                // While searching, a parent is drawn expanded because the
                                // recursion below adds its matching descendants beneath it.
                                if (ec.getCategory().getNumberOfChildCategories() > 0) {
                                    ec.setExpanded(true);
                                }

                                if (ExpandedCategory.arrayContainsObject(expandedCategoriesArray, ec) == -1) {
                                    expandedCategoriesArray.add(ec);
                                }

                            }
                        }

                        // With no search and restricted mode off, rows below the top level appear
                        // only after an expand tap or through loadWithChecked.
                        if (!currentSearchString.equals("") || showOnlySpecifiedCategoies)
                            automaticExpandCategoryLevels(ec.getCategory());
                    }
                }
            }

        }

    }

    /**
     * Opens the path to every checked category whose name contains the search text, compared in
     * lower case for the default locale, so checked items stay visible after a rebuild. For each
     * category in parentsArray the matching row is looked up; an already expanded row is left
     * alone, otherwise it is marked expanded and its allowed, undeleted-or-forced children are
     * inserted right after it.
     */
    private void loadWithChecked () {

        ExpandedCategory ec;
        int i;
        int j;
        String catName;
        List<Category> sortedSubCategories;
        for (i = 0; i < checkedCategoriesArray.size(); i++) {

            catName = checkedCategoriesArray.get(i).getName();

            if (catName.toLowerCase(Locale.getDefault()).contains(currentSearchString.toLowerCase(Locale.getDefault())) || currentSearchString.equals("")) {

                List <Category> parrArray = checkedCategoriesArray.get(i).parentsArray();

                for (j = 0; j < parrArray.size(); j++) {
                    Category parCat = parrArray.get(j);
                    boolean doModifications = true;
                    int tagIndex = -1;

                    // tagIndex follows k, so on a match it is the parent's row index; when the
                    // parent has no row it ends at the last index and the children are appended at
                    // the end. Example: rows [A, B, C] with B unexpanded and children b1, b2
                    // become [A, B, b1, b2, C].
                    for (int k=0; k< expandedCategoriesArray.size(); k++) {
                        tagIndex++;
                        ec = expandedCategoriesArray.get(k);
                        if (ec.getCategory().equals(parCat)) {

                            if (ec.isExpanded()) {
                                doModifications = false;
                            }

                            ec.setExpanded(true);
                            expandedCategoriesArray.set(k, ec);
                            break;
                        }
                    }

                    if (doModifications) {
                        sortedSubCategories = Category.sortCategoriesByDisplayOrder(parCat.getChildCategories());
                        for (Category newCat:sortedSubCategories) {
                            // The search is not applied to these children, so the siblings of a
                            // checked category show even when they don't match.
                            if ((!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, newCat) != -1) && (!newCat.getDeleted() || Category.arrayContainsObject(forcedCategoriesToShowArray, newCat) != -1)) {
                                ec = new ExpandedCategory();
                                ec.setCategory(newCat);
                                ec.setExpanded(false);

                                // Incrementing before each insert keeps the children in display
                                // order directly after the parent.
                                tagIndex++;
                                expandedCategoriesArray.add(tagIndex, ec);
                            }
                        }
                    }

                }

            }
        }

    }



    /**
     * True when the search is empty, when the category's name contains the search text, or when
     * any allowed descendant does. Example: with search "foo", a category named "Food" matches on
     * its own, and a category "Home" matches through a child named "Food". A category with no
     * children and not deleted returns from its own name test.
     */
    private boolean categoryContainsSubcategoryWithSearch(Category mainCategory) {

        if (currentSearchString.equals("")) {
            return true;
        }

        List<Category> sortedSubCategories = Category.sortCategoriesByDisplayOrder(mainCategory.getChildCategories());

        if (sortedSubCategories.size() == 0 && !mainCategory.getDeleted()) {
            if (mainCategory.getName().toLowerCase(Locale.getDefault()).contains(currentSearchString.toLowerCase(Locale.getDefault()))) {
                return true;
            } else {
                return false;
            }
        }

        boolean result = false;
        // Children are searched recursively and the loop stops at the first match; in restricted
        // mode children outside the allow-list are skipped.
        for (Category m:sortedSubCategories) {
            if (!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, m) != -1) {
                if (result || categoryContainsSubcategoryWithSearch(m)) {
                    result = true;
                } else {
                    result = false;
                }
                if (result) {
                    break;
                }
            }
        }

        result = result || mainCategory.getName().toLowerCase(Locale.getDefault()).contains(currentSearchString.toLowerCase(Locale.getDefault()));

        return result;
    }

    /**
     * Shows the deselect-all text when every item counts as selected and the select-all text
     * otherwise; the boolean passed along follows the same state.
     */
    private void refreshSelectAllButton() {
        if (cellSelectAll != null) {
            if(hasAllItemsSelected()) {
                cellSelectAll.setBtnActionText(getResources().getString(R.string.LBL_DESELECT_ALL), true);
            } else {
                cellSelectAll.setBtnActionText(getResources().getString(R.string.LBL_SELECT_ALL), false);
            }
        }
    }
    /**
     * Checks every category in categoriesArray, or only its leaves (no undeleted subcategories)
     * when parents aren't selectable. The list goes through checkCategoriesWithoutReloading, so
     * only exact type-mask matches are checked. Rows aren't rebuilt here; onFilterClicked does
     * that.
     */
    public void selectAllCategories() {
        List<Category> categoriesToBeAdded;
        ArrayList<Category> categoriesToCheck = new ArrayList<Category>();
        if (!isParentCategoriesSelectable) {
            categoriesToBeAdded = new ArrayList<Category>();
            for (Category category:categoriesArray) {
                if (category.getUndeletedSubcategries().size() == 0) {
                    if (Category.arrayContainsObject(checkedCategoriesArray, category) == -1) {
                        categoriesToBeAdded.add(category);
                    }
                }
            }

            categoriesToCheck.addAll(categoriesToBeAdded);
        } else {
            categoriesToCheck.addAll(categoriesArray);
        }

        checkCategoriesWithoutReloading(categoriesToCheck);

        refreshSelectAllButton();
    }
    /**
     * Clears every check, including checks on categories not currently listed, then redraws.
     */
    private void deselectAllCategories() {
        checkedCategoriesArray.clear();

        refreshSelectAllButton();
        reloadTableData();
    }

    /**
     * Compares counts rather than identities: in leaf mode the number of checked leaves against
     * the number of leaves in categoriesArray, otherwise the two list sizes. Example: 4 leaves
     * listed and 4 checked leaves reads as all selected, and so does zero against zero.
     */
    private boolean hasAllItemsSelected() {
        boolean allSelected = true;
        int leafCategoriesCount = 0;
        if (!isParentCategoriesSelectable) {
            synchronized (categoriesArray) {
                for (Category category:categoriesArray) {
                    if (category.getUndeletedSubcategries().size() == 0) {
                        leafCategoriesCount ++;
                    }
                }
            }

            int leafCheckedCategoriesCount = 0;
            for (Category category:checkedCategoriesArray) {
                if (category.getUndeletedSubcategries().size() == 0) {
                    leafCheckedCategoriesCount ++;
                }
            }

            allSelected = (leafCheckedCategoriesCount == leafCategoriesCount);
        } else {
            allSelected = (checkedCategoriesArray.size() == categoriesArray.size());
        }

        return allSelected;
    }

    /**
     * Appends each allowed child in display order and then recurses into it, so rows come out
     * depth-first right after their parent. A child that fails the search gets no row, but its
     * subtree is still walked when a search or restricted mode is active.
     */
    private void automaticExpandCategoryLevels (Category mainCategory) {

        ExpandedCategory ec;
        List<Category> sortedSubCategories = Category.sortCategoriesByDisplayOrder(mainCategory.getChildCategories());

        for (Category cat:sortedSubCategories) {

            if (!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, cat) != -1) {

                ec = new ExpandedCategory();
                ec.setCategory(cat);
                ec.setExpanded(false);

                if (categoryContainsSubcategoryWithSearch(ec.getCategory())) {

                    if (ec.getCategory().getNumberOfChildCategories() > 0 && showOnlySpecifiedCategoies) {
                        ec.setExpanded(true);
                    }

                    if (currentSearchString.equals("")) {
                        if (ExpandedCategory.arrayContainsObject(expandedCategoriesArray, ec) == -1) {
                            expandedCategoriesArray.add(ec);
                        }
                    } else {

                        if (ec.getCategory().getNumberOfChildCategories() > 0) {
                            ec.setExpanded(true);
                        }

                        if (ExpandedCategory.arrayContainsObject(expandedCategoriesArray, ec)  == -1) {
                            expandedCategoriesArray.add(ec);
                        }

                    }

                }

                if (!currentSearchString.equals("") || showOnlySpecifiedCategoies) {
                    automaticExpandCategoryLevels(ec.getCategory());
                }

            }

        }
    }

    /**
     * Only redraws: getView re-reads the lists and the check marks, and nothing is rebuilt.
     */
    public void reloadTableData() {
        adapter.notifyDataSetChanged();
    }



    /**
     * Converts the ListView position to an adapter position and ignores the header and select-all
     * rows. While label rows exist the tap is only reported to the listener; without them the code
     * below toggles the checked list according to the mode.
     */
    public void onItemClick (AdapterView<?> parent, final View cell, int indexPath , long id) {

        // Example: with one header, ListView position 3 becomes adapter position 2.
        indexPath = indexPath - getHeaderViewsCount();
        if (indexPath <= -1) {
            return;
        }
        if (showSelectAllButton && indexPath == 0) {
            return;
        }
        if (indexPath < optionalLabelsArray.size() + (showSelectAllButton ? 1 : 0)) { // we hit one of those cells at the top
            if (optionalLabelsArray.size() > 0) {
                if (mOnCategoriesFlatCheckTableViewControllerListener != null)
                    mOnCategoriesFlatCheckTableViewControllerListener.optionalValueDidSelected(optionalValuesArray.get(indexPath - (showSelectAllButton ? 1 : 0)));

                return;
            }
        } else {
            // With label rows present, category taps never change the checked list: a selectable
            // category goes to categoryDidSelected, and a parent that can't be selected just
            // expands.
            if (optionalLabelsArray.size() > 0) {
                Category selectedCategory = expandedCategoriesArray.get(indexPath - optionalLabelsArray.size() - (showSelectAllButton ? 1 : 0)).getCategory();
                boolean isParentCategory =  (selectedCategory.getUndeletedSubcategries().size() > 0) ;

                if (isParentCategory && !isParentCategoriesSelectable) {
                    if (cell instanceof CategoriesFlatCheckTableViewCell) {
                        final CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)cell;
                        doExpandCategory(_cell.getBtnExpand());
                    }

                } else {
                    if (mOnCategoriesFlatCheckTableViewControllerListener != null) {
                        if (!selectedCategory.getDeleted()) {
                            mOnCategoriesFlatCheckTableViewControllerListener.categoryDidSelected(selectedCategory);
                        } else {
                            mOnCategoriesFlatCheckTableViewControllerListener.categoryDidSelected(selectedCategory);
                        }
                    }
                }
                return;
            }
        }

        // From here the tap toggles checks; offs maps the adapter position to the row index as in
        // getView.
        int offs = (showSelectAllButton ? -1 : 0) - optionalLabelsArray.size();
        ExpandedCategory ec = expandedCategoriesArray.get(indexPath + offs);
        Category category = ec.getCategory();

        if (category.getDeleted() && Category.arrayContainsObject(checkedCategoriesArray, category) == -1) {
            // a deleted category that isn't checked can't be selected
        } else if (category.getDeleted() && Category.arrayContainsObject(checkedCategoriesArray, category) != -1) {
            // Unchecking is the only action a deleted category allows; its cell's mark is cleared
            // directly.
            int indexContained = Category.arrayContainsObject(checkedCategoriesArray, category);
            checkedCategoriesArray.remove(indexContained);
            if (cell instanceof CategoriesFlatCheckTableViewCell) {
                CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)cell;
                _cell.showCheckmark(false);
            }
        } else { //not deleted

            // True when the category is not yet checked, meaning this tap checks it.
            boolean isCategorySelected = (Category.arrayContainsObject(checkedCategoriesArray, category) == -1);


            // Single-choice branch, taken only when multi-select is off and the mask is exactly 2;
            // a parent that can't be selected expands instead, and the method returns before any
            // redraw.
            if (!isMultyselect() && categoryTypeMask == 2) {
                //singular mode
                if (category.getNumberOfChildCategories() > 0 && !isParentCategoriesSelectable) {
                    if (category.getUndeletedSubcategries().size() > 0 && cell instanceof CategoriesFlatCheckTableViewCell) {
                        CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)cell;
                        doExpandCategory(_cell.getBtnExpand());
                    }
                    return;
                }

                int idx;
                // Each previously checked category that has a row gets its mark cleared on a cell
                // built by getView; the marks actually shown come from reloadTableData at the end,
                // which redraws every row from the refilled list.
                for (Category cat : checkedCategoriesArray) {

                    idx = (showSelectAllButton ? -1 : 0);
                    boolean somethingFound = false;
                    Category auxCat;
                    for (int i = 0; i < expandedCategoriesArray.size(); i++) {
                        auxCat = expandedCategoriesArray.get(i).getCategory();

                        if (auxCat.getId().longValue() == cat.getId().longValue()) {
                            idx = i;
                            somethingFound = true;
                            break;
                        }
                    }
                    // offs is zero or negative, so subtracting it adds the label and select-all
                    // rows back. Example: row 4 with 2 labels and select-all gives adapter
                    // position 7.
                    idx -= offs;

                    if (somethingFound) {
                        if (adapter.getView(idx,null,this) instanceof CategoriesFlatCheckTableViewCell) {
                            CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)adapter.getView(idx,null,this);
                            _cell.showCheckmark(false);
                        }
                    }
                }
                // Tapping the already checked category leaves nothing checked; tapping another
                // replaces the old choice.
                checkedCategoriesArray.clear();

                if (isCategorySelected) {
                    checkedCategoriesArray.add(category);
                }


                if (adapter.getView(indexPath,null,this) instanceof CategoriesFlatCheckTableViewCell) {
                    CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)adapter.getView(indexPath,null,this);
                    _cell.showCheckmark(isCategorySelected);
                }
            } else if (!isParentCategoriesSelectable) {
                boolean isParentCategory = (category.getUndeletedSubcategries().size() > 0);

                if (isCategorySelected && !isParentCategory) {
                    Category parentCat = category.getParentCategory();

                    int indexToRemove;
                    // Walks up through getParentCategory until null, removing each ancestor from
                    // the checked list and clearing its mark.
                    while (parentCat != null) {

                        indexToRemove = Category.arrayContainsObject(checkedCategoriesArray, parentCat);
                        if (indexToRemove != -1) {
                            checkedCategoriesArray.remove(indexToRemove);
                        }
                        int i1;
                        int idx1 = (showSelectAllButton ? -1 : 0);
                        Category auxCat;
                        boolean somethingFound = false;
                        for (i1 = 0; i1 < expandedCategoriesArray.size(); i1++) {
                            auxCat = expandedCategoriesArray.get(i1).getCategory();
                            if (auxCat.getId().longValue() == parentCat.getId().longValue()) {
                                idx1 = i1;
                                somethingFound = true;
                                break;
                            }
                        }

                        idx1 -= offs;
                        if (somethingFound) {
                            // Passing the tapped cell as convertView binds that view to the
                            // ancestor's row; the tapped row is bound to it again below.
                            View In = adapter.getView(idx1, cell, this );

                            if (In instanceof CategoriesFlatCheckTableViewCell) {
                                CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)In;

                                _cell.showCheckmark(false);
                            }

                        }

                        parentCat = parentCat.getParentCategory();
                    }
                }

                // The tapped cell is bound back to its own row; a parent shows no mark and is
                // expanded further down.
                View In = adapter.getView(indexPath , cell ,this );
                if (In instanceof CategoriesFlatCheckTableViewCell) {
                    CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)In;

                    _cell.showCheckmark(isCategorySelected && !isParentCategory);
                }

                if (!isParentCategory) {
                    if (isCategorySelected) {

                        // While searching, a leaf is checked only when its own name contains the
                        // search text; otherwise the tap leaves it unchecked.
                        if (Category.arrayContainsObject(checkedCategoriesArray, category) == -1) {
                            if (currentSearchString.equals("")) {
                                checkedCategoriesArray.add(category);
                            } else {
                                int textRange = category.getName().toLowerCase(Locale.getDefault()).indexOf(currentSearchString.toLowerCase(Locale.getDefault()));

                                if (textRange != -1) {
                                    checkedCategoriesArray.add(category);
                                }

                            }
                        }

                    } else {
                        int indexToRemove = Category.arrayContainsObject(checkedCategoriesArray, category);
                        if (indexToRemove != -1) {
                            checkedCategoriesArray.remove(indexToRemove);
                        }
                    }
                }

                // Tapping a parent toggles its expansion through the bound cell's button.
                if (isParentCategory) {
                    if (In instanceof CategoriesFlatCheckTableViewCell) {
                        CategoriesFlatCheckTableViewCell _cellToExpand = (CategoriesFlatCheckTableViewCell)In;
                        doExpandCategory(_cellToExpand.getBtnExpand());
                    }
                }
            } else {

                // Selectable parents: the tapped category toggles, and its direct children are put
                // into the same state; deeper descendants are left as they are.
                if (adapter.getView(indexPath,null,this) instanceof CategoriesFlatCheckTableViewCell) {
                    CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)adapter.getView(indexPath,null,this);
                    _cell.showCheckmark(isCategorySelected);
                }

                if (isCategorySelected) {
                    checkedCategoriesArray.add(category);
                } else {
                    int indexToRemove = Category.arrayContainsObject(checkedCategoriesArray, category);
                    if (indexToRemove != -1) {
                        checkedCategoriesArray.remove(indexToRemove);
                    }
                }

                // Check all child categories as well
                List<Category> subCategories = category.getChildCategories();
                for (Category subCategory : subCategories) {
                    // When the child has a row, cellRow ends as its row index plus the label and
                    // select-all rows.
                    int cellRow = (showSelectAllButton ? -1 : 0);
                    boolean somethingFound = false;
                    Category auxCat;
                    for (int i = 0; i < expandedCategoriesArray.size(); i++) {
                        auxCat = expandedCategoriesArray.get(i).getCategory();
                        if (auxCat.getId().longValue() == subCategory.getId().longValue()) {
                            cellRow = i;
                            somethingFound = true;
                            break;
                        }
                    }

                    cellRow -= offs;
                    if (somethingFound)
                    {

                        if (adapter.getView(cellRow, null, this) instanceof CategoriesFlatCheckTableViewCell) {
                            CategoriesFlatCheckTableViewCell _cell = (CategoriesFlatCheckTableViewCell)adapter.getView(cellRow,null,this);
                            _cell.showCheckmark(isCategorySelected);
                        }


                    }

                    if (isCategorySelected) {
                        if (Category.arrayContainsObject(checkedCategoriesArray, subCategory) == -1) {
                            checkedCategoriesArray.add(subCategory);
                        }
                    } else {
                        int indexToRemove = Category.arrayContainsObject(checkedCategoriesArray, subCategory);
                        if (indexToRemove != -1) {
                            checkedCategoriesArray.remove(indexToRemove);
                        }
                    }
                }
            }

            // Both the select-all label and every visible mark are refreshed from the updated
            // list.
            refreshSelectAllButton();

            reloadTableData();
        }

    }


    /**
     * Toggles a parent row. Expanding inserts the allowed, undeleted-or-forced children that match
     * the search right after the row, in display order. Collapsing removes the visible rows for
     * categories from allChildCategories, but is refused while any checked one of them has a row,
     * so collapsing never hides a checked item.
     */
    private void doExpandCategory(ImageView btn) {

        // The tag holds the row index plus 1000, written in getView.
        int tagIndex = (Integer)(btn.getTag()) - 1000;
        int offs = optionalLabelsArray.size() + (showSelectAllButton ? 1 : 0);
        ExpandedCategory ec = expandedCategoriesArray.get(tagIndex);

        List<Category> sortedSubCategories;

        boolean allowToMinimize;
        Category auxCat;

        if (!ec.isExpanded()) {
            sortedSubCategories = Category.sortCategoriesByDisplayOrder(ec.getCategory().getChildCategories());
            List<Integer> addedIndexes = new ArrayList<Integer>();
            for (Category newCat:sortedSubCategories) {
                if ((!showOnlySpecifiedCategoies || Category.arrayContainsObject(forcedBudgetsToShowArray, newCat) != -1) && (!newCat.getDeleted() || Category.arrayContainsObject(forcedCategoriesToShowArray, newCat) != -1)) {
                    ExpandedCategory ec2 = new ExpandedCategory();
                    ec2.setCategory(newCat);
                    ec2.setExpanded(false);
                    if (categoryContainsSubcategoryWithSearch(newCat)) {

                        // tagIndex moves with each insert, so the next child lands after the
                        // previous one.
                        expandedCategoriesArray.add(tagIndex + 1, ec2);
                        addedIndexes.add(tagIndex + 1 + offs);
                        tagIndex++;

                    }
                }
            }
            // The row is marked expanded even when no child qualified for insertion.
            ec.setExpanded(!ec.isExpanded());
        } else {

            // Matching below is by id, so a row counts as the same category even when it holds a
            // different Category instance.
            sortedSubCategories = Category.sortCategoriesByDisplayOrder(ec.getCategory().allChildCategories());
            allowToMinimize = true;
            // The labeled break leaves both loops as soon as one checked category is found among
            // the rows.
            checkLoop:
            for (Category cat:checkedCategoriesArray) {

                for (int i=0; i < sortedSubCategories.size(); i++) {
                    auxCat = sortedSubCategories.get(i);
                    if (auxCat.getId().longValue() == cat.getId().longValue()) {

                        for (int k=0; k< expandedCategoriesArray.size(); k++) {

                            if (expandedCategoriesArray.get(k).getCategory().getId().longValue() == auxCat.getId().longValue()) {
                                allowToMinimize = false;
                                break;
                            }
                        }

                        if (!allowToMinimize) {
                            break checkLoop;
                        }

                    }

                }

            }

            // Entries are collected first and removed together, so the index scan is not disturbed
            // by removals; removed rows lose their own expanded state.
            if (allowToMinimize) {
                List<Integer> deleteIndexes = new ArrayList<Integer>();
                List<ExpandedCategory> indexesForSection = new ArrayList<ExpandedCategory>();

                for (Category delCat:sortedSubCategories) {
                    for (int i = 0; i < expandedCategoriesArray.size(); i++) {
                        if (expandedCategoriesArray.get(i).getCategory().getId().longValue() == delCat.getId().longValue()) {
                            deleteIndexes.add(i + offs);
                            indexesForSection.add(expandedCategoriesArray.get(i));
                            break;
                        }
                    }
                }

                if (indexesForSection.size() > 0) {
                    expandedCategoriesArray.removeAll(indexesForSection);

                }

                // Reached only when the collapse went ahead; a refused collapse leaves the row
                // expanded and just redraws.
                ec.setExpanded(!ec.isExpanded());
            }

        }
        reloadTableData();

    }

    /**
     * Select-all row handler; the index argument is not used. Deselecting rebuilds the rows
     * collapsed, while selecting rebuilds them and then opens the parents of every checked
     * category.
     */
    public void onFilterClicked(int index) {
        if(hasAllItemsSelected()) {
            deselectAllCategories();
            loadMainCategories();
        } else {
            selectAllCategories();
            loadMainCategories();
            loadWithChecked();
        }

        reloadTableData();
    }
    /**
     * Required by OnCellFiltersListener; it does nothing in this class.
     */
    public void onFilterValueChanged(int fromIndex, int toIndex) {};

    public void setOnCategoriesFlatCheckTableViewControllerListener(
            OnCategoriesFlatCheckTableViewControllerListener listener) {
        mOnCategoriesFlatCheckTableViewControllerListener = listener;
    }

    /*---OnTransactionsSearchViewCellListener---*/
    @Override
    public void needsReloadBarBelowIt(TransactionsSearchViewCell searchCell) {

    }
    /**
     * Rebuilds only when the trimmed text really changes, so spaces typed at either end cause no
     * reload. categoriesArray is not rebuilt, so select-all still works over the whole list.
     */
    @Override
    public void txtSearch_TextChanged(TransactionsSearchViewCell searchCell,
            String searchString) {

        if (!currentSearchString.equals(searchString.trim())) {
            currentSearchString = searchString.trim();

            loadMainCategories();
            loadWithChecked();

            reloadTableData();
        }

    }
    @Override
    public void keyboardWillAppear(TransactionsSearchViewCell searchCell) {}
    @Override
    public void keyboardDidDisappear(TransactionsSearchViewCell searchCell) {}



}
