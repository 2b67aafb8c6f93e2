/*
 * Grid of category icons with one cell per entry in AppDelegate.imgCategoryResourceID; it
 * highlights one icon and reports taps to a listener. Each cell is tagged with a file name built
 * from its position, such as "category_icon_007.png" for position 7, and that tag is what the
 * listener receives. Before any tap, the highlight follows the name given to
 * setSelectedIconFileName. Once the user taps, the tapped position decides the highlight and the
 * stored name is no longer consulted.
 */
package com.obdetra.androidphone.ObjectTables.Categories;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;

public class CategoriesIconsController extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Spacing in dp, converted to pixels for both grid gaps. The left, right and bottom padding
     * each use half of it, and the top padding is a separate 10 dp.
     */
    private static final int SPACING = 15;

    private CategoriesIconsControllerListener mCategoriesIconsControllerListener;

    private InnerAdapter adapter;
    /**
     * A value of -1 means nothing has been tapped yet, so getView falls back to comparing
     * selectedIconFileName. Any tapped position overrides that comparison.
     */
    private int selectedItemIndex = -1;
    /**
     * Stored without ".png" so it can be compared with the suffix-free names that getView formats.
     */
    private String selectedIconFileName = "";

    public CategoriesIconsController(Context context) {
        super(context);
        commonInit();
    }

    public CategoriesIconsController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CategoriesIconsController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {

        setVerticalFadingEdgeEnabled(true);
        setHorizontalFadingEdgeEnabled(false);

        // AUTO_FIT with a 44 dp column width and STRETCH_COLUMN_WIDTH fits as many 44 dp columns
        // as the width allows, then widens them to fill the leftover space.
        setNumColumns(GridView.AUTO_FIT);
        setColumnWidth((int)GraphicsHelper.pxFromDp(getContext(),44));
        setGravity(Gravity.CENTER);
        setHorizontalSpacing((int)GraphicsHelper.pxFromDp(getContext(), SPACING));
        setVerticalSpacing((int)GraphicsHelper.pxFromDp(getContext(), SPACING));
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        setPadding((int) GraphicsHelper.pxFromDp(getContext(),SPACING)/2, (int) GraphicsHelper.pxFromDp(getContext(),10), (int) GraphicsHelper.pxFromDp(getContext(),SPACING)/2, (int)GraphicsHelper.pxFromDp(getContext(),SPACING)/2);
        setSelector(R.drawable.background_01);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        setOnItemClickListener(this);

        adapter = new InnerAdapter();
        setAdapter(adapter);
    }

    private class InnerAdapter extends BaseAdapter {

        private AppDelegate delegate = (AppDelegate) getContext().getApplicationContext();

        public InnerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            delegate = (AppDelegate) getContext().getApplicationContext();
            return delegate.imgCategoryResourceID.length;
        }

        @Override
        public Object getItem(int i) {
            // Cells are identified only by position, so getItem and getItemId return placeholders;
            // taps are handled through the view tag instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;

            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.card_icon, null);
            }

            // tag is the imagem name as we are using multi sizeable image icons
            v.setTag(String.format("category_icon_%03d", i) + ".png");

            ImageView imgIcon = (ImageView)v.findViewById(R.id.imgIcon);
            // The position indexes the same array whose length getCount returns, so i is always in
            // range.
            imgIcon.setImageResource(delegate.imgCategoryResourceID[i]);

            ImageView imgSelectedOverlay = (ImageView)v.findViewById(R.id.imgSelectedOverlay);

            if (selectedItemIndex == -1) {
                // For example, with selectedIconFileName "category_icon_012", only position 12
                // formats to an equal string and shows the overlay.
                if (selectedIconFileName.equals(String.format("category_icon_%03d", i))) {
                    imgSelectedOverlay.setVisibility(View.VISIBLE);
                } else {
                    imgSelectedOverlay.setVisibility(View.INVISIBLE);
                }
            } else {
                if (selectedItemIndex == i) {
                    imgSelectedOverlay.setVisibility(View.VISIBLE);
                } else {
                    imgSelectedOverlay.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }

    public void setSelectedIconFileName(String selectedIconFileName) {
        // The argument must not be null. For example, "category_icon_005.png" is stored as
        // "category_icon_005". The new name has a visible effect only while selectedItemIndex is
        // still -1.
        this.selectedIconFileName = selectedIconFileName.replace(".png", "");
        adapter.notifyDataSetChanged();
    }

    public void setCategoriesIconsControllerListener(CategoriesIconsControllerListener listener) {
        mCategoriesIconsControllerListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position is stored before the refresh so that the overlay moves to the tapped cell
        // on rebind.
        selectedItemIndex = position;
        adapter.notifyDataSetChanged();
        // Only String tags are forwarded, so the listener receives the ".png" file name that
        // getView set on the cell.
        if (mCategoriesIconsControllerListener != null && v.getTag() != null && v.getTag() instanceof String) { mCategoriesIconsControllerListener.onCategoryIconDidSelected(v.getTag().toString()); }
    }

    public interface CategoriesIconsControllerListener {
        public void onCategoryIconDidSelected(String iconFileName);
    }

}
