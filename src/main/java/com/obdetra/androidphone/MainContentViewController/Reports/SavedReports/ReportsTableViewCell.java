/*
 * Shows one saved report as a list row: it inflates its own layout, displays the report's name,
 * creation date and an icon chosen by predefined type, and paints an alternating background from
 * the row index. Taps on the delete or open image pass the stored report to the registered
 * listener. A bottom strip grows from 1 px to 41 dp and back, with or without animation. The
 * animated paths update isMaximized only when the animation ends, and isAnimating blocks a second
 * toggle while one runs, so isMaximized read right after toggleCellSize still gives the old state.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.SavedReports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Utils.DateHelper;

public class ReportsTableViewCell extends RelativeLayout implements View.OnClickListener {

    private RelativeLayout parentView;
    private ImageView iconImageView;
    private TextView descLabel;
    private TextView detailLabel1;
    private ImageView btnDelete;
    private ImageView btnOpen;

    private CustomReport report;
    /**
     * Becomes true only when a maximize animation ends or maximizeCellWithoutAnimation runs; the
     * animated paths change it in onAnimationEnd, not when the animation is started.
     */
    private boolean isMaximized;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd of either animation; while it is true,
     * toggleCellSize does nothing.
     */
    private boolean isAnimating = false;

    private RelativeLayout viewBottom;

    private OnReportsTableViewCellListener mOnReportsTableViewCellListener;

    /**
     * Fired by the row's two buttons; each call passes this row and the report last given to
     * setReport, which is null if setReport has not run yet.
     */
    public static interface OnReportsTableViewCellListener {
        public void wantDeleteReport(ReportsTableViewCell sender, CustomReport report);

        public void wantOpenReport(ReportsTableViewCell sender, CustomReport report);

    }

    /**
     * Row position given to setReport; its parity picks one of the two alternating backgrounds, so
     * index 4 gives alternative1 and index 3 gives alternative2.
     */
    private int indexPath;

    public ReportsTableViewCell(Context context) {
        super(context);

        commonInit();
    }

    public ReportsTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public ReportsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit();
    }

    /**
     * All three constructors share this setup. The inflated layout is added as a child and the
     * views are looked up inside it. Both buttons use this class as their click listener, and the
     * bottom strip starts collapsed at 1 px with isMaximized false.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootLayout = inflater.inflate(R.layout.cell_reports_table, null);

        this.addView(rootLayout);

        parentView = (RelativeLayout) rootLayout.findViewById(R.id.parentView);
        iconImageView = (ImageView) rootLayout.findViewById(R.id.iconImageView);
        descLabel = (TextView) rootLayout.findViewById(R.id.descLabel);
        detailLabel1 = (TextView) rootLayout.findViewById(R.id.detailLabel1);
        viewBottom = (RelativeLayout) rootLayout.findViewById(R.id.viewBottom);
        btnDelete = (ImageView) rootLayout.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);
        btnOpen = (ImageView) rootLayout.findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(this);

        viewBottom.getLayoutParams().height = 1;
        viewBottom.requestLayout();
        isMaximized = false;

        // Skipped in the layout editor, where isInEditMode returns true.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    /**
     * A selected row gets the selected background. Unselecting restores the parity background from
     * indexPath, so the result depends on setReport having stored the index.
     */
    public void setSelectedCell(boolean isSelected) {
        if (isSelected) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
        } else {
            if ((indexPath % 2) == 0) {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
            } else {
                parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
            }
        }
    }

    /**
     * Re-applies the stored report and index; report starts as null, so this needs an earlier
     * setReport call.
     */
    public void refreshCell() {
        setReport(report, indexPath);
    }

    public CustomReport getReport() {
        return report;
    }

    /**
     * Stores the report and its row index, then fills the labels, icon and background. Icons are
     * grouped by predefined type: account balance, net worth and forecast share chart1; budget
     * balance, trends and statistics share chart2; the three compare types share chart3. Any other
     * type falls back to a category icon. The background is reset to the parity one, which clears
     * any selected look.
     */
    public void setReport(CustomReport _report, int _indexPath) {
        indexPath = _indexPath;
        report = _report;

        descLabel.setText(report.getName());
        detailLabel1.setText(DateHelper.stringDateValue(report.getCreationDate()));

        if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart1_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart1_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart2_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart3_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart3_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart3_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart1_01));
        }
        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart2_01));
        }

        else if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.reports_icon_saved_chart2_01));
        }

        else {
            iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.category_icon_077));
        }

        if ((indexPath % 2) == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnOpen) {
            tapOpenButton();
        } else if (v == btnDelete) {
            tapDeleteButton();
        }
    }

    /**
     * Does nothing when no listener has been set; the same holds for the delete tap below.
     */
    private void tapOpenButton() {
        if (mOnReportsTableViewCellListener != null) {
            mOnReportsTableViewCellListener.wantOpenReport(this, report);
        }
    }

    private void tapDeleteButton() {
        if (mOnReportsTableViewCellListener != null) {
            mOnReportsTableViewCellListener.wantDeleteReport(this, report);
        }
    }

    public void setOnReportsTableViewCellListener(OnReportsTableViewCellListener listener) {
        mOnReportsTableViewCellListener = listener;
    }

    /**
     * Collapses at once to the same 1 px used at construction and by the minimize animation. No
     * animation runs, so isMaximized changes immediately.
     */
    public void minimizeCellWithoutAnimation() {
        viewBottom.getLayoutParams().height = 1;
        viewBottom.requestLayout();
        isMaximized = false;
    }

    /**
     * 41 dp is converted to pixels, which is the same end height the maximize animation uses.
     */
    public void maximizeCellWithoutAnimation() {
        viewBottom.getLayoutParams().height = (int) GraphicsHelper.pxFromDp(getContext(), 41);
        viewBottom.requestLayout();
        isMaximized = true;
    }

    /**
     * Animates the strip from 41 dp down to 1 px with the duration argument 250. This animation is
     * not kept in a field, so cancelExpandAnimation cannot stop it.
     */
    private void minimizeCell() {
        GraphicsHelper graphicsHelper = new GraphicsHelper();
        Animation myAnim = graphicsHelper.new ExpandHeightAnimation(viewBottom, (int) GraphicsHelper.pxFromDp(getContext(), 41), 1, 250);
        myAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isMaximized = false;
            }

        });

        viewBottom.startAnimation(myAnim);
    }

    /**
     * Holds the latest maximize animation so that cancelExpandAnimation can stop it; it stays null
     * until maximizeCell first runs.
     */
    private Animation animationForMaximize;

    public void cancelExpandAnimation() {
        if (animationForMaximize != null) {
            animationForMaximize.cancel();
        }
    }

    private void maximizeCell() {
        GraphicsHelper graphicsHelper = new GraphicsHelper();
        animationForMaximize = graphicsHelper.new ExpandHeightAnimation(viewBottom, 1,
                (int) GraphicsHelper.pxFromDp(getContext(), 41), 250);
        animationForMaximize.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isMaximized = true;
            }

        });
        animationForMaximize.reset();
        viewBottom.startAnimation(animationForMaximize);
    }

    /**
     * Ignored while an animation runs. The direction is chosen from isMaximized, which the
     * animations update only when they end.
     */
    public void toggleCellSize() {
        if (!isAnimating) {
            if (isMaximized()) {
                minimizeCell();
            } else {
                maximizeCell();
            }
        }
    }

    public boolean isMaximized() {
        return isMaximized;
    }
}
