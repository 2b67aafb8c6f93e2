/*
 * A header strip for a report table that shows a caption and two buttons: one opens a sort picker
 * dialog, the other switches between expand-all and collapse-all. A caller must pass a report
 * through setReport and a listener through setOnCustomReportControlListener before the buttons are
 * tapped, because sorting reads the report's main data type and both buttons call the listener. A
 * sort choice goes from the action sheet callback to the listener as a key string. The expand
 * button keeps its own state in its view tag, and the caption is rebuilt from the report's
 * predefined type and the details-mode flag whenever either is set.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

public class CustomReportHeaderControlButtons extends RelativeLayout implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener{
    
    /**
     * Passed to inflate only for layout parameters. Only the third constructor sets it, so when
     * the view is built from XML, inflation runs with a null root and attachToRoot false.
     */
    private ViewGroup mParent;  
    
    /**
     * Caption text is written only by updateTransactionsTableHeaderLabel.
     */
    private TextView reportTransactionDetails;
    
    private Button sortButton;
    /**
     * Its tag holds BUTTON_COLLAPSED_STATE_TAG or BUTTON_EXPANDED_STATE_TAG, and toggleExpandState
     * reads that tag to decide which way to flip.
     */
    private Button expandButton; 
    
    /**
     * Holds the dialog that is currently showing a sort sheet, so the pick, cancel and dismiss
     * callbacks can close it.
     */
    private AlertDialog dialogActionSheet;
    
    private OnCustomReportControlListener mOnCustomReportControlListener;
    
    private boolean isReportDataTableViewInDetailsMode = false;
    /**
     * Only the forecast branch of the caption logic reads this; while it is true, forecast details
     * mode clears the caption.
     */
    private boolean chartViewLinesMerged = true;
    
    /**
     * The most recent sheet of each kind is kept so the click callback can match the sheet by
     * identity and choose the matching key list for the tapped index.
     */
    private ActionSheetLikeViewButtons actionSheetSortWithDefault;
    private ActionSheetLikeViewButtons actionSheetSortSimple;
    
    private CustomReport report;
    
    /**
     * Index of the last picked row, pre-selected when the sheet reopens. Both sheet layouts share
     * it, so index 1 means "groupName" in the three-row sheet but "groupAmount" in the two-row
     * sheet.
     */
    private int selectedSortValue = 0;
    
    /**
     * Stops a second sort dialog from opening while one is showing; a pick, a cancel or the
     * dialog's dismissal clears it.
     */
    private boolean isPerformingTask = false;
    
    /**
     * Any tag value other than the expanded one is handled as collapsed by toggleExpandState and
     * setExpandButtonState.
     */
    public static final int BUTTON_COLLAPSED_STATE_TAG = 1234;
    public static final int BUTTON_EXPANDED_STATE_TAG = 1235;    
    
    /**
     * XML inflation constructors leave mParent null.
     */
    public CustomReportHeaderControlButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.commonInit();
    }
    
    public CustomReportHeaderControlButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.commonInit();
    }
    
    /**
     * Used when the view is created in code and the parent is known, so the inflated layout gets
     * that parent's layout parameters.
     */
    public CustomReportHeaderControlButtons(Context context, ViewGroup parent) {
        super(context);
        this.mParent = parent;
        this.commonInit();
    }
    
    private void commonInit(){
        LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = vi.inflate(R.layout.header_report_action_buttons, this.mParent, false);

        this.addView(inflatedView);
        
        this.reportTransactionDetails = (TextView)this.findViewById(R.id.reportTransactionDetails);

        this.sortButton = (Button)inflatedView.findViewById(R.id.sortButton);
        this.sortButton.setOnClickListener(this);
        
        this.expandButton = (Button)inflatedView.findViewById(R.id.expandButton);
        this.expandButton.setOnClickListener(this);
        // The collapsed tag is set directly rather than through setExpandButtonState, because no
        // listener is attached yet and that method would call it.
        this.expandButton.setTag(BUTTON_COLLAPSED_STATE_TAG);
        
        // The layout editor preview skips the custom font step.
        if (!this.isInEditMode()){
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }
    }
    
    @Override
    public void onClick(View v){
        // Dispatch compares view identity against the two buttons this view inflated.
        if(v == this.sortButton){
            this.tapSort();
        }else if (v == this.expandButton){
            this.toggleExpandState();
        }
    }
    
    /**
     * Builds a new sheet on every tap, records it in the field for its data type, shows it in a
     * dialog, and relies on the callbacks below to report the choice and close it.
     */
    private void tapSort(){
        
        if(!isPerformingTask)
        {
            isPerformingTask = true;
            ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(this.getContext());
            
            int buttonTitles[] = null;
            
            // Main data type 4 or 8 gets three rows with the default order first; 16 or 32 gets
            // two rows. The click callback mirrors these lists with the same order.
            if(report.getMainDataType().intValue() == 4 || report.getMainDataType().intValue() == 8){
                actionSheetSortWithDefault = actionSheet;
                buttonTitles = new int[] { R.string.SORT_DEFAULT, R.string.LBL_CASH_ACCOUNT_TEXT1, R.string.LBL_SORT_TYPE4 };
            }else if(report.getMainDataType().intValue() == 16 || report.getMainDataType().intValue() == 32){
                actionSheetSortSimple = actionSheet;
                buttonTitles = new int[] { R.string.LBL_CASH_ACCOUNT_TEXT1, R.string.LBL_SORT_TYPE4 };
            }
            
            actionSheet.setButtonTitles(buttonTitles);
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setSelectedIndex(selectedSortValue);
            actionSheet.setTag("CUSTOM");        
            
            // The builder is the app's own AlertDialog builder, and show() both creates the dialog
            // and displays it.
            dialogActionSheet = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this.getContext())
            .setTitle(R.string.LBL_SORT)
            .setView(actionSheet)
            .show();
            // Registered after show(), this resets the guard when the dialog closes in a way that
            // skips both sheet callbacks.
            dialogActionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    isPerformingTask = false;
                    dialogActionSheet.dismiss();
                }
            });            
        }
    }
    
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex){
        String sortedValues[] = null;
        
        selectedSortValue = buttonIndex;
        
        if(actionSheet == actionSheetSortWithDefault){
            sortedValues = new String[]{ "default", "groupName", "groupAmount" };
        }else if(actionSheet == actionSheetSortSimple){
            sortedValues = new String[]{ "groupName", "groupAmount" };
        }
        
        mOnCustomReportControlListener.customReportHeaderControlButtonsChangedSortFilter(this, sortedValues[buttonIndex]);
        
        isPerformingTask = false;
        // Dismissing also fires the onDismiss listener, which clears the guard again and calls
        // dismiss on the already-closing dialog.
        dialogActionSheet.dismiss();
    }
    
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet){
        isPerformingTask = false;
        dialogActionSheet.dismiss();
    }
    
    /**
     * Must come before tapSort or setIsReportDataTableViewInDetailsMode, because both read this
     * report.
     */
    public void setReport(CustomReport report){
        this.report = report;
        
        this.updateTransactionsTableHeaderLabel();
    }
    
    /**
     * Chooses the caption from the predefined report type and, for most types, the details-mode
     * flag. Many branches format a template with "%s (%s)" built from currencyName and the sign
     * that ObdeTraManager returns for it, e.g. "EUR (sign)". A type matched by no branch leaves
     * the text unchanged.
     */
    private void updateTransactionsTableHeaderLabel(){
        if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance){
            // For account balance reports, only non-details mode writes a caption; in details mode
            // the earlier text stays.
            if (!this.isReportDataTableViewInDetailsMode) {
                this.reportTransactionDetails.setText(R.string.LBL_ACCOUNTS);
            } 
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth){
            // Net worth reports show the same currency caption in both modes.
            this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance){
            if (this.isReportDataTableViewInDetailsMode) {
                this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
            } else {
                // Non-details budget balance reports show the first chart series' name, so
                // chartViewData must have at least one series.
                this.reportTransactionDetails.setText(this.report.chartViewData.seriesArray.get(0).seriesName);
            }
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories){
            if (this.isReportDataTableViewInDetailsMode) {
                if (this.isReportDataTableViewInDetailsMode) {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }
            } else {
                // In non-details mode, compare-categories reports use template TYPE2 for main data
                // type 4, TYPE3 for 8, and TYPE1 otherwise.
                if (this.report.getMainDataType().intValue() == 4) {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE2), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }else if (this.report.getMainDataType().intValue() == 8) {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE3), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }else{
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }
            } 
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets){
            if (this.isReportDataTableViewInDetailsMode) {            
                this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
            } else {
                this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE2),String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
            }
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees){
            if (this.isReportDataTableViewInDetailsMode) {
                if (this.isReportDataTableViewInDetailsMode) {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }
            } else {
                // In non-details mode, compare-payees reports use TYPE2 for main data type 16 and
                // TYPE3 for any other.
                if (this.report.getMainDataType().intValue() == 16) {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE2), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }else {
                    this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE3), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
                }
            } 
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast){
            if (this.isReportDataTableViewInDetailsMode) {
                // In details mode, forecast reports clear the caption only when lines are merged;
                // otherwise the earlier text stays.
                if (this.chartViewLinesMerged){
                    this.reportTransactionDetails.setText("");
                }
            } else {
                this.reportTransactionDetails.setText(R.string.LBL_ACCOUNTS);
            } 
        }else if (this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends){
            if (this.isReportDataTableViewInDetailsMode) {
                this.reportTransactionDetails.setText(String.format(this.getResources().getString(R.string.LBL_CHARTS_LABEL_TYPE1), String.format("%s (%s)", this.report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(this.report.currencyName))));
            } else {
                // Joins the two localized button labels with a slash, giving incomes/expenses
                // order.
                this.reportTransactionDetails.setText(String.format("%s/%s", this.getResources().getString(R.string.BTN_INCOMES), this.getResources().getString(R.string.BTN_EXPENSES)));
            }
        }        
    }
    
    /**
     * Flips the state kept in the tag through setExpandButtonState, so every tap also calls the
     * listener's expand-all or collapse-all method.
     */
    private void toggleExpandState(){
        int expandButtonState = (Integer) this.expandButton.getTag();
        
        if (expandButtonState == BUTTON_EXPANDED_STATE_TAG) {
            this.setExpandButtonState(BUTTON_COLLAPSED_STATE_TAG);
        } else {
            this.setExpandButtonState(BUTTON_EXPANDED_STATE_TAG);
        }
    }
    
    public void setExpandOptionAvailable(boolean isAvailable){
        if(isAvailable){
            this.expandButton.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the button's layout space, so the caption and the other button do
            // not shift.
            this.expandButton.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setSortOptionAvailable(boolean isAvailable){
        if(isAvailable){
            this.sortButton.setVisibility(View.VISIBLE);
        }else{
            this.sortButton.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Updates the button text and tag, then always calls the listener, so a listener must already
     * be set.
     */
    public void setExpandButtonState(int expandState){
        if(expandState == BUTTON_COLLAPSED_STATE_TAG){
            this.expandButton.setText(R.string.BTN_EXPAND_ALL);
            this.expandButton.setTag(BUTTON_COLLAPSED_STATE_TAG);
            
            mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedCollapseAll(this);
        }else{
            this.expandButton.setText(R.string.BTN_COLLAPSE_ALL);
            this.expandButton.setTag(BUTTON_EXPANDED_STATE_TAG);
            
            mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedExpandAll(this);
        }
    }
    
    /**
     * With triggerListener false, the button's text and tag are updated without calling the
     * listener, which suits mirroring a state the table already has.
     */
    public void setExpandButtonState(int expandState, boolean triggerListener){
        if(expandState == BUTTON_COLLAPSED_STATE_TAG){
            this.expandButton.setText(R.string.BTN_EXPAND_ALL);
            this.expandButton.setTag(BUTTON_COLLAPSED_STATE_TAG);
            
            if(triggerListener)
                mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedCollapseAll(this);
        }else{
            this.expandButton.setText(R.string.BTN_COLLAPSE_ALL);
            this.expandButton.setTag(BUTTON_EXPANDED_STATE_TAG);
            
            if(triggerListener)
                mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedExpandAll(this);
        }
    }
    
    /**
     * Setting the mode redraws the caption right away, so a report must already be set.
     */
    public void setIsReportDataTableViewInDetailsMode(boolean isDetailMode){
        this.isReportDataTableViewInDetailsMode = isDetailMode;
        
        this.updateTransactionsTableHeaderLabel();
    }
    
    public void setOnCustomReportControlListener(OnCustomReportControlListener listener){
        this.mOnCustomReportControlListener = listener;
    }
    
    /**
     * Callbacks for the sort key picked from the sheet and for expand-all and collapse-all
     * requests; each passes this header as the source.
     */
    public interface OnCustomReportControlListener{
        public void customReportHeaderControlButtonsChangedSortFilter(CustomReportHeaderControlButtons headerControlButtons, String sortFilter);
        public void customReportHeaderControlButtonsRequestedExpandAll(CustomReportHeaderControlButtons headerControlButtons);
        public void customReportHeaderControlButtonsRequestedCollapseAll(CustomReportHeaderControlButtons headerControlButtons);
    }
}
