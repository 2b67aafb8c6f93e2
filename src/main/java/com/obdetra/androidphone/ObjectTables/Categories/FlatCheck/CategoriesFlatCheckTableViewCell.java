/*
 * Row view for a category list. It shows either a category, with its icon, name, expand arrow and
 * optional checkmark, or a plain text row for an optional value. Only the (Context, ViewGroup)
 * constructor inflates cell_category_flat_check; the AttributeSet constructors inflate nothing and
 * leave the child references null, so the setters need the first constructor. Rows alternate
 * between two backgrounds by even or odd index. Each parent level indents a row by 37 dp.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Category;

import java.util.List;

public class CategoriesFlatCheckTableViewCell extends RelativeLayout {

    private RelativeLayout parentView;
    private RelativeLayout viewIndentation;
    private ExpandButton btnExpand;
    private ImageView imgIcon;
    private TextView txtName;
    private ImageView checkmarkImageView;

    /**
     * The row position, used only to choose the even or odd background.
     */
    private int indexPath;

    public CategoriesFlatCheckTableViewCell(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false lets the layout's root params be resolved
        // against the parent; the inflated view is then added under this RelativeLayout.
        View inflatedView = inflater.inflate(R.layout.cell_category_flat_check, parent, false);
        addView(inflatedView);

        parentView = (RelativeLayout)inflatedView.findViewById(R.id.parentView);
        viewIndentation = (RelativeLayout)inflatedView.findViewById(R.id.viewIndentation);
        btnExpand = (ExpandButton)inflatedView.findViewById(R.id.btnExpand);
        imgIcon = (ImageView)inflatedView.findViewById(R.id.imgIcon);
        txtName = (TextView)inflatedView.findViewById(R.id.txtName);
        checkmarkImageView = (ImageView)inflatedView.findViewById(R.id.checkmarkImageView);

        // The custom font is skipped in the layout editor preview.
        if (!this.isInEditMode())
            GraphicsHelper.applyCustomFont(getContext(), this);
    }

    public CategoriesFlatCheckTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoriesFlatCheckTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setCategory(ExpandedCategory ec, int _indexPath) {

        indexPath = _indexPath;

        // set a background to alternate the cells
        if (indexPath % 2 == 0)
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        else
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);

        txtName.setText(ec.getCategory().getName());

        AppDelegate delegate = (AppDelegate)getContext().getApplicationContext();
        imgIcon.setImageResource(delegate.getImgCategoryResourceID(ec.getCategory().getImageFileName()));
        imgIcon.setVisibility(View.VISIBLE);

        // The arrow is shown only when the category has children and at least one of them is not
        // deleted. For example, a parent whose two children are both deleted gets an invisible
        // arrow.
        if (ec.getCategory().getNumberOfChildCategories()>0) {
            btnExpand.setVisibility(View.VISIBLE);
            // The arrow is drawn at 90 degrees when the row is expanded and 0 when collapsed;
            // ExpandButton applies the angle when it draws.
            if (ec.isExpanded())
                btnExpand.rotateView(90);
            else
                btnExpand.rotateView(0);

            boolean everythingDeleted = true;
            List<Category> subCatDeleted = ec.getCategory().getChildCategories();
            for (Category checkDel : subCatDeleted) {
                if (!checkDel.getDeleted()) {
                    everythingDeleted = false;
                    break;
                }
            }
            if (everythingDeleted)
                btnExpand.setVisibility(INVISIBLE);
            else
                btnExpand.setVisibility(VISIBLE);
        } else {
            btnExpand.setVisibility(INVISIBLE);
        }

        // The left margin is parentsCount × 37 dp. For example, a count of 2 gives 74 dp.
        setIndentationLevel(ec.getCategory().parentsCount());

        // Deleted categories are shown in the lighter grey130 and others in grey85.
        txtName.setTextColor(getContext().getResources().getColor(ec.getCategory().getDeleted() ? R.color.color_grey130 : R.color.color_grey85));
    }

    public void setOptionalLabel(String labelStr, int _indexPath) {

        indexPath = _indexPath;

        // A cell earlier bound by setCategory has its name colour reset and its arrow, icon and
        // checkmark removed. setCategory later restores the icon and arrow but not the checkmark,
        // which stays hidden until showCheckmark(true).
        txtName.setTextColor(getContext().getResources().getColor(R.color.color_grey85));
        btnExpand.setVisibility(GONE);
        imgIcon.setVisibility(GONE);
        checkmarkImageView.setVisibility(GONE);

        // set a background to alternate the cells
        if (indexPath % 2 == 0)
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        else
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);

        // Optional-value rows always sit at the left edge, with no indentation.
        setIndentationLevel(0);

        txtName.setText(labelStr);
    }

    /**
     * A hidden checkmark uses GONE rather than INVISIBLE, so it frees its layout space.
     */
    public void showCheckmark(boolean show) {
        if (show)
            checkmarkImageView.setVisibility(View.VISIBLE);
        else
            checkmarkImageView.setVisibility(View.GONE);
    }

    public ImageView getBtnExpand() {
        return btnExpand;
    }

    private void setIndentationLevel(int level) {
        // The existing params are changed and set back so the layout is requested again. Only the
        // left margin is set, to the level × 37 dp converted to pixels; the other margins are
        // zero.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewIndentation.getLayoutParams();
        lp.setMargins((int)GraphicsHelper.pxFromDp(getContext(), level*37), 0, 0, 0);
        viewIndentation.setLayoutParams(lp);
    }
}
