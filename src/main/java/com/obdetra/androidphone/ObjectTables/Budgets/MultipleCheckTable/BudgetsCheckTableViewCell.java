/*
 * Shows one budget as a list row. The constructor inflates the selection-cell layout and keeps its
 * name label, checkmark and background view. setBudget fills in the name and picks a striped
 * background from the row index, and showCheckmark toggles the mark. The list reuses cells, so
 * setBudget and showCheckmark must run again on every bind.
 */
package com.obdetra.androidphone.ObjectTables.Budgets.MultipleCheckTable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;

public class BudgetsCheckTableViewCell extends RelativeLayout{

    private TextView txtName;
    private ImageView checkmarkImage;
    private RelativeLayout parentView;

    /**
     * Row index last passed to setBudget; only whether it is even or odd is used.
     */
    private int cellRowIndex = 0;

    public BudgetsCheckTableViewCell(Context context)
    {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = layoutInflater.inflate(R.layout.cell_selection, null);
        this.addView(inflatedView);

        txtName = (TextView)inflatedView.findViewById(R.id.txtName);
        checkmarkImage = (ImageView)inflatedView.findViewById(R.id.checkmarkImage);
        parentView = (RelativeLayout)inflatedView.findViewById(R.id.parentView);
    }

    public void setBudget(Budget budget, int indexPath)
    {
        txtName.setText(budget.getName());

        cellRowIndex = indexPath;

        // Even rows get the first stripe and odd rows the second, so a row at index 3 gets
        // alternative2.
        if (cellRowIndex % 2 == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        }
        else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

        // The custom-font helper is skipped in the layout editor preview.
        if(!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public void showCheckmark(boolean show)
    {
        // INVISIBLE rather than GONE keeps the checkmark's space, so the row layout does not shift
        // when the mark is toggled.
        if (show)
            checkmarkImage.setVisibility(View.VISIBLE);
        else
            checkmarkImage.setVisibility(View.INVISIBLE);
    }
}
