/*
 * Shows a report chart inside a WebView. setReport picks an HTML chart page from the report's
 * predefined type, and updateDataArray turns the report's series into a JavaScript argument string
 * kept in commandNormalState. For forecast and account-balance reports it also builds a summed
 * series kept in commandMergedState. When the page finishes loading, CustomWebViewClient calls
 * setupWebViewData, which passes a width, a height and that string to the page's displayChart;
 * redraw and tapMerge later resend sizes or swap between the two states. Zoom and merge taps flip
 * flags and notify an OnChartDataGraphListener, which must be set before either button is tapped.
 */
package com.obdetra.androidphone.MainContentViewController.Reports.TableView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.R;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportBarChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportGraphChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportGroupedPieChartViewDataSource;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "JavascriptInterface", "DefaultLocale" })
public class ChartDataGraphCell extends RelativeLayout implements View.OnClickListener{

	private WebView mWebView;

	private CustomReport report;
	// Field initializers run after super(context), so getContext() already returns the cell's
	// context here. The dialog is shown when a page starts loading and is dismissed about a second
	// after it finishes, or at once on a load error.
	private final ProgressDialog activityIndicator = new ProgressDialog(getContext());
	private ImageView btnZoom, btnMerge;
	// Toggled by the zoom button; redraw and tapMerge use it to choose between the default height
	// and a height taken from the display.
	private boolean isFullScreen = false;
    // Toggled by the merge button; tells tapMerge which stored argument string to send.
    private boolean isMergedState = false;
    // Argument text placed after width and height in the page's displayChart call. It stays empty
    // until updateDataArray fills it for the report's type.
    private String commandNormalState = ""; 
    // Filled only by the forecast and account-balance branch of updateDataArray, the only types
    // that get a merge button.
    private String commandMergedState = "";
    // Starts true and is cleared only by the category-comparison and payee/budget branches, which
    // set it again on the first non-zero value. When false, setupWebViewData sends no chart
    // command.
    private boolean hasAtLeastOneNonZeroValue = true;

	// One object shared by every branch. Keys build up across branches and repeated setReport
	// calls. Each command captures the object's text at the moment it is formatted, so a later put
	// does not change a command already built.
	private JSONObject objectFormatterOptions = new JSONObject();
	// Height given to the page in normal state, minus 10; expressed in the same units as the
	// widths computed from GraphicsHelper.dpFromPx.
	private int chartDataDefaultHeight;

	private ChartDataGraphCell.OnChartDataGraphListener mOnChartDataGraphListener;

	// Does not run commonInit, so the web view and zoom button stay null. Only the two-argument
	// constructor prepares the cell for setReport.
	public ChartDataGraphCell(Context context)
	{
		super(context);
	}

	public ChartDataGraphCell(Context context, int chartDataDefaultHeight)
	{
		super(context);

		this.chartDataDefaultHeight = chartDataDefaultHeight;

		commonInit();
	}

	// Builds the child views. The WebView fills the cell and the zoom button sits on top of it at
	// the bottom-right corner.
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(11) 
	private void commonInit()
	{
		mWebView = new WebView(getContext());
		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(getContext());
		// Exposes the object to page script under the name AndroidFunction.
		mWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
		RelativeLayout.LayoutParams lpWebView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mWebView, lpWebView);
		// The custom client drives the loading flow: it shows the progress dialog, then sends
		// chart data once the page has finished loading.
		WebViewClient webViewClient = new CustomWebViewClient();
		mWebView.setWebViewClient(webViewClient);
		// JavaScript must be on, because every chart is drawn by javascript: URLs that call
		// functions in the loaded page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false); 
		mWebView.setVerticalScrollBarEnabled(false);

		btnZoom = new ImageView(getContext());
		// The id is needed because the merge button is laid out ABOVE this view by referring to
		// that id.
		btnZoom.setId(R.id.btnZoom);
		btnZoom.setImageResource(R.drawable.category_icon_148);
		btnZoom.setOnClickListener(this);
		// The larger left and top padding pushes the icon toward the bottom-right of its 40dp box.
		btnZoom.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 10), (int) GraphicsHelper.pxFromDp(getContext(), 10), (int) GraphicsHelper.pxFromDp(getContext(), 4), (int) GraphicsHelper.pxFromDp(getContext(), 4));
		RelativeLayout.LayoutParams lpButtonZoom = new RelativeLayout.LayoutParams((int) GraphicsHelper.pxFromDp(getContext(), 40), (int) GraphicsHelper.pxFromDp(getContext(), 40));
		lpButtonZoom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpButtonZoom.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(btnZoom, lpButtonZoom);
	}

	// Requires the two-argument constructor. Loading a page is asynchronous; its completion later
	// triggers setupWebViewData, which reads the commands built below. For any type not listed
	// here, no page is loaded by this method.
	public void setReport(CustomReport report) 
	{
		this.report = report;

		if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth) {
			mWebView.loadUrl("file:///android_asset/HighCharts/networth.htm");
		}else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees || report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets) {
			mWebView.loadUrl("file:///android_asset/HighCharts/payee.htm");
		}else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast || report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance) {
			mWebView.loadUrl("file:///android_asset/HighCharts/forecast.htm");
		}else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories) {
			mWebView.loadUrl("file:///android_asset/HighCharts/categories_multiple.htm");
		}else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends) {
			mWebView.loadUrl("file:///android_asset/HighCharts/trends.htm");
		} else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance) {
			mWebView.loadUrl("file:///android_asset/HighCharts/budget_balance.htm");
		}

        // The merge button is added only for forecast or account-balance reports that have at
        // least two series, since merging a single series gives nothing new.
        if((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast || report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance) 
        		&& report.chartViewData != null && report.chartViewData.seriesArray != null && report.chartViewData.seriesArray.size() > 1)
        {
            btnMerge = new ImageView(getContext());
            btnMerge.setId(R.id.btnMerge);
            btnMerge.setImageResource(R.drawable.category_icon_001);
            btnMerge.setOnClickListener(this);
            btnMerge.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 10), (int) GraphicsHelper.pxFromDp(getContext(), 10), (int) GraphicsHelper.pxFromDp(getContext(), 4), (int) GraphicsHelper.pxFromDp(getContext(), 4));
            RelativeLayout.LayoutParams lpButtonMerge = new RelativeLayout.LayoutParams((int) GraphicsHelper.pxFromDp(getContext(), 40), (int) GraphicsHelper.pxFromDp(getContext(), 40));
            // The negative bottom margin pulls the merge button 10dp down, closer to the zoom
            // button beneath it.
            lpButtonMerge.setMargins(0, 0, 0, (int) GraphicsHelper.pxFromDp(getContext(), -10));
            lpButtonMerge.addRule(RelativeLayout.ABOVE, R.id.btnZoom);
            lpButtonMerge.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(btnMerge, lpButtonMerge);
        }

		// loadUrl returns before the page loads, so the commands are normally ready by the time
		// onPageFinished reads them.
		updateDataArray();
	}

	@Override
	public void onClick(View v) 
	{
		// btnMerge is null when no merge button was made; the comparison then simply fails.
		if (v == btnZoom) {
			tapBtnZoom();
		} else if(v == btnMerge) {
			tapMerge();
		}
	}

	public void tapBtnZoom()
	{
		isFullScreen = !isFullScreen;

		// Ignores taps for 300 ms after a toggle, so a quick double tap does not flip the state
		// twice.
		btnZoom.setEnabled(false);
		postDelayed(new Runnable() {
            @Override
            public void run()
            {
                btnZoom.setEnabled(true);
            }
        }, 300);

		// Only the flag and the listener change here; resizing the chart itself is done by redraw.
		mOnChartDataGraphListener.chartDataGraphCellRequestedFullScreenStateChange(this, isFullScreen);
	}

	public boolean isFullScreen()
	{
		return isFullScreen;
	}

	// Resizes the existing chart through the page's toggleSize. For example, if the width converts
	// to 360 and the default height is 300, the call is toggleSize(340,290); in full screen with a
	// converted height of 640, it is toggleSize(340,600).
	public void redraw() 
	{

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int display_width_points = (int) GraphicsHelper.dpFromPx(getContext(), metrics.widthPixels);
        int height = chartDataDefaultHeight - 10;
        if (isFullScreen) {
            int display_height_points = (int) GraphicsHelper.dpFromPx(getContext(), metrics.heightPixels);
            height = display_height_points - 40;
        }
        int width = display_width_points - 20;
        final String command = "javascript:toggleSize(" + width + "," + height + ")";
        // Category charts get the same 200 ms delay that setupWebViewData uses for them.
        if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories){
        	postDelayed(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(command);   	
				}
			}, 200);
        }else{
        	mWebView.loadUrl(command);
        }
    }
	
	// Redraws the chart from a stored argument string instead of rebuilding data. It is reachable
	// only through btnMerge, so commandMergedState has been filled by the forecast and
	// account-balance branch.
	private void tapMerge() {
		isMergedState = !isMergedState;
		// The listener is told about the new state before the chart is redrawn.
		mOnChartDataGraphListener.chartDataGraphCellRequestedMergedDataDisplay(this, isMergedState);

	    DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int display_width_points = (int) GraphicsHelper.dpFromPx(getContext(), metrics.widthPixels);
        int width = display_width_points - 20;
        int height = chartDataDefaultHeight - 10;
        if (isFullScreen) {
            int display_height_points = (int) GraphicsHelper.dpFromPx(getContext(), metrics.heightPixels);
            height = display_height_points - 40;
        }
		
        // displayChart is called again with the chosen string, at the same size rules as redraw.
        if (isMergedState) {
			mWebView.loadUrl( String.format("javascript:displayChart(%d,%d,%s)", width, height, commandMergedState));
        }else{
			mWebView.loadUrl( String.format("javascript:displayChart(%d,%d,%s)", width, height, commandNormalState));
        }
	}

	public void setOnChartDataGraphListener(OnChartDataGraphListener onChartDataGraphListener)
	{
		mOnChartDataGraphListener = onChartDataGraphListener;
	}

	// Implemented by the owner of the cell, which decides how to apply full-screen and
	// merged-state changes.
	public interface OnChartDataGraphListener
	{
		void chartDataGraphCellRequestedFullScreenStateChange(ChartDataGraphCell source, boolean fullScreen);
		void chartDataGraphCellRequestedMergedDataDisplay(ChartDataGraphCell source, boolean display);
	}

	// Escapes text placed inside a single-quoted JavaScript string literal
	private static String escapeJavaScriptString(String value)
	{
		if (value == null) return null;
		// Backslashes are escaped first, so the backslashes added for quotes are not doubled
		// afterwards: it's becomes it\'s, and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	// Fills objectFormatterOptions and builds commandNormalState (and, for forecasts,
	// commandMergedState) for the report's predefined type. If the category branch finds no data,
	// it returns early and leaves the command as it was.
	private void updateDataArray()
	{
		String currency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		// The decimals count follows the user's default currency; the forecast and budget branches
		// may later replace the currency key.
		int decimalPointsCount = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currency);

		DateFormatSymbols formatSymbols = new DateFormatSymbols(Locale.getDefault());
		String[] months = formatSymbols.getMonths();
		// The loop covers only twelve entries: getMonths returns thirteen, and the last entry is
		// empty for the Gregorian calendar. Each name gets a capital first letter in the default
		// locale.
		for (int i = 0; i < 12; i++) 
		{
			months[i] = months[i].substring(0, 1).toUpperCase(Locale.getDefault()) + months[i].substring(1);
		}
		
		String[] shortMonths = formatSymbols.getShortMonths();
		for (int i = 0; i < 12; i++) 
		{
			// Short names are cut to at most three characters, then capitalized; for example,
			// sept. becomes Sep.
			shortMonths[i] = shortMonths[i].substring(0, Math.min(shortMonths[i].length(), 3));
			shortMonths[i] = shortMonths[i].substring(0, 1).toUpperCase(Locale.getDefault()) + shortMonths[i].substring(1);
		}

		try 
		{
			objectFormatterOptions.put("currency", currency);
			objectFormatterOptions.put("numberOfDecimals", Integer.toString(decimalPointsCount));
			objectFormatterOptions.put("thousandsSeparator", NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR());
			objectFormatterOptions.put("decimalSeparator", NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
			objectFormatterOptions.put("monthsNames", new JSONArray(ArrayHelper.arrayListFromArray(months)));
			objectFormatterOptions.put("shortMonthsNames", new JSONArray(ArrayHelper.arrayListFromArray(shortMonths)));
			objectFormatterOptions.put("tickPixelInterval", 100);
		} 
		catch (JSONException e) 
		{
			Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
		}

		// Net worth: each series becomes a list of [time,value] points with its own colour, sent
		// after an empty leading array.
		if((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth)) { // networth
			int seriesCount = 0;
            CustomReportGraphChartViewDataSource dataSource = new CustomReportGraphChartViewDataSource();
            dataSource.setReport(report);
            String seriesString = "";
            long startTimestamp = Long.MAX_VALUE;
            if (report.chartViewData != null && report.chartViewData.seriesArray != null) {
            	seriesCount = report.chartViewData.seriesArray.size();
                for (int i = 0; i < seriesCount; i++) {
                	
                    ArrayList<Double> numbersArray = dataSource.numbersArray(i);
                    ArrayList<Date> datesArray = dataSource.datesArray(i);
                    List<String> listSeries = new ArrayList<String>();
                	for (int j = 0; j < numbersArray.size(); j++) {
						// Locale.ENGLISH keeps a dot as the decimal mark, and %f prints six
						// decimals, so 12.5 becomes 12.500000. The local zone offset is added to
						// each epoch time: 1000000 with an offset of 3600000 gives 4600000.
						listSeries.add(String.format(Locale.ENGLISH, "[%d,%f]" , datesArray.get(j).getTime() + TimeZone.getDefault().getOffset(datesArray.get(j).getTime()), numbersArray.get(j)));
						// startTimestamp ends as the smallest value, cut to a long, across all
						// points; it stays Long.MAX_VALUE when there are none.
						if (numbersArray.get(j).longValue() < startTimestamp) {
							startTimestamp = numbersArray.get(j).longValue();
						}
					}
                	
                    int color = report.chartViewData.seriesArray.get(i).seriesColor;
                    // Channels are taken from the packed colour int: 0xFF3366CC gives r=51, g=102,
                    // b=204, which is written as rgb(51,102,204).
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 0) & 0xFF;
                    String colorStr = String.format("rgb(%d,%d,%d)", r,g,b); // rgb(255,0,0)

                    // A comma is put only between series objects, never before the first one.
                    if (seriesString.length() > 0) { seriesString += ","; }
                    seriesString += "{data:[" + StringsHelper.implode(listSeries, ",") + "],";
                    seriesString += "color:'" + colorStr + "'}";
                    
                	try 
                	{
						objectFormatterOptions.put("date", getResources().getString(R.string.BTN_DATE));
						// The account label is the reconcile text followed by a colon and All.
						objectFormatterOptions.put("account", String.format("%s: %s", getResources().getString(R.string.LBL_RECONCILE_LBL1), "All"));
						objectFormatterOptions.put("balance", getResources().getString(R.string.LBL_BALANCE));
					}
                	catch (Resources.NotFoundException e) 
                	{
						Log.e("ChartDataGraphCell", "NotFoundException: " + e.getMessage());
					}
                	catch (JSONException e) 
                	{
                		Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
					}

                	// Rebuilt on each pass, so after the last series it holds every series. With
                	// zero series, the loop never runs and the command keeps its earlier value.
                	commandNormalState = String.format("[%s], %d, %s, [%s]", "", startTimestamp, objectFormatterOptions.toString() , seriesString);
                }
            }
		}
		else if((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTrends)) 
		{ // trends
            // Trends: paired income and expense bars over month labels, with two fixed colours.
            CustomReportBarChartViewDataSource dataSource = new CustomReportBarChartViewDataSource();
            dataSource.setReport(report);
        	
        	List<String> dates = new ArrayList<String>();  // pseudo-date in JS
        	List<String> colors = new ArrayList<String>();
        	
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
			simpleDateFormat.setLenient(false);
			ArrayList<Date> datesArray = dataSource.datesArray(0);
			List<String> keptDateLabels = new ArrayList<String>();
			for (int j = 0; j < datesArray.size(); j++)
			{
				String date = String.format("'%s'", simpleDateFormat.format(datesArray.get(j)));
				// Only the first date of each run of dates with the same month-and-year label is
				// kept. So three dates, where the first two share a label, keep only the first and
				// the third.
				if (j == 0 || !keptDateLabels.get(keptDateLabels.size()-1).equals(date))
				{
					// The x value sent is the kept date's epoch millis plus one day (86400000 ms),
					// written as plain text.
					dates.add((datesArray.get(j).getTime() + 86400000L) + "");
					keptDateLabels.add(date);
				}
			}
			
			List<Double> incomeValues = new ArrayList<Double>();
			List<Double> expenseValues = new ArrayList<Double>();
			// Values are read by position j in the shortened date list, from series 0 for income
			// and series 1 for expense.
			for (int j = 0; j < dates.size(); j++)
			{
				// Absolute values are used, so both bars point the same way.
				incomeValues.add(Math.abs(dataSource.numbersArray(0).get(j)));
				expenseValues.add(Math.abs(dataSource.numbersArray(1).get(j)));
			}	
        	
			String numbers = String.format("{name:'%s',data:[%s]},{name:'%s',data:[%s]}",
					getResources().getString(R.string.BTN_INCOMES), StringsHelper.implodeListDoubles(incomeValues, ","),
					getResources().getString(R.string.BTN_EXPENSES), StringsHelper.implodeListDoubles(expenseValues, ","));
        	
        	colors.add("'#8EB57A'");
        	colors.add("'#D65151'");

			try {
				objectFormatterOptions.put("when", getResources().getString(R.string.LBL_WHEN_));
			} catch (JSONException e) {
				Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
			}
        	
			// Layout: [colours],[dates],{options},[{name,data},{name,data}].
			commandNormalState = String.format("[%s],[%s],%s,[%s]", StringsHelper.implode(colors, ","), StringsHelper.implode(dates, ","), objectFormatterOptions.toString(), numbers);
        
        } else if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories){ //categoriesMultiple
        	// Category comparison: a pie with one ring per nesting level of the series tree.
        	CustomReportGroupedPieChartViewDataSource dataSource = new CustomReportGroupedPieChartViewDataSource();
            dataSource.setReport(report);
            
            if (report.chartViewData == null || report.chartViewData.seriesArray == null) { return; }
            
            List<ChartViewDataSeries> seriesDataArray = report.chartViewData.seriesArray;
            // Cleared here; computeChartCategoriesDataForLevel sets it again when it meets a
            // non-zero slice.
            hasAtLeastOneNonZeroValue = false;
            
            int levelsCount = computeChartNumberOfLevels(seriesDataArray);
            
            List<String> seriesArray = new ArrayList<String>();
            // Placeholder strings let each recursion level write its ring by index with
            // set(level).
            for (int level = 0; level < levelsCount; ++level) { seriesArray.add(""); }
            if (levelsCount > 0) { computeChartCategoriesDataForLevel(seriesDataArray, seriesArray, 0, levelsCount, 0); }
            
            // Layout: {options},[ring1,ring2,...], from the innermost ring outward.
            commandNormalState = String.format("%s,[%s]", objectFormatterOptions.toString() , StringsHelper.implode(seriesArray, ","));         	
            
        } else if ((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast) || (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeAccountBalance)){
            // Forecast and account balance: one line per series, plus a summed line for the merged
            // state.
            CustomReportGraphChartViewDataSource dataSource = new CustomReportGraphChartViewDataSource();
            dataSource.setReport(report);
            List<String> seriesArray = new ArrayList<String>();
            long startTimestamp = Long.MAX_VALUE;
			try {
				objectFormatterOptions.put("date", getResources().getString(R.string.BTN_DATE));
				// The account label is used without a suffix here, unlike in the net-worth branch.
				objectFormatterOptions.put("account", getResources().getString(R.string.LBL_RECONCILE_LBL1));
				objectFormatterOptions.put("balance", getResources().getString(R.string.LBL_BALANCE));
	        } catch (Resources.NotFoundException e) {
	        	Log.e("ChartDataGraphCell", "NotFoundException: " + e.getMessage());
			} catch (JSONException e) {
				Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
			}
                        
            if (report.chartViewData != null && report.chartViewData.seriesArray != null) {
                List<String> currencyNamesArray = new ArrayList<String>();
                for (int i = 0; i < report.chartViewData.seriesArray.size(); i++) {
                    ArrayList<Double> numbersArray = dataSource.numbersArray(i);
                    ArrayList<Date> datesArray = dataSource.datesArray(i);
                                        
                    List<String> seriesArrayElement = new ArrayList<String>();
                    
                    int color = report.chartViewData.seriesArray.get(i).seriesColor;
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 0) & 0xFF;
                    String colorStr = String.format("rgb(%d,%d,%d)", r,g,b); // rgb(255,0,0)
                    
                    // Names are escaped because they are placed inside single quotes in the script
                    // text.
                    String name = escapeJavaScriptString(report.chartViewData.seriesArray.get(i).seriesName);
                    
                    // Gathers the distinct currency names used across all series.
                    if (!currencyNamesArray.contains(report.chartViewData.seriesArray.get(i).currencyName))
                    {
                    	currencyNamesArray.add(report.chartViewData.seriesArray.get(i).currencyName);
                    }
                    
                    for (int j = 0; j < numbersArray.size(); j++) {
                        seriesArrayElement.add(String.format(Locale.ENGLISH, "[%d,%f]", datesArray.get(j).getTime() + TimeZone.getDefault().getOffset(datesArray.get(j).getTime()), numbersArray.get(j)));
                        if (numbersArray.get(j).longValue() < startTimestamp) {
                        	startTimestamp = numbersArray.get(j).longValue();
                        }
                    }
                    seriesArray.add(String.format("{data:[%s],name:'%s',color:'%s'}" , StringsHelper.implode(seriesArrayElement, ",") , name, colorStr));
                }
                String seriesString = StringsHelper.implode(seriesArray, ",");
            
                // The currency is replaced only when every series shares one currency; otherwise
                // the default currency set earlier stays.
                if (currencyNamesArray.size() == 1)
                {
	                try {
	                	objectFormatterOptions.put("currency", currencyNamesArray.get(0));
	                } catch (JSONException e) {
	                	Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
					}
                }

            	// Layout: start,{options},[series...]. displayChart receives these after width and
            	// height.
            	commandNormalState = String.format("%d,%s,[%s]", startTimestamp, objectFormatterOptions.toString() ,seriesString);

                // Calculate Sum-Data for Chart
                List<Date> allDatesArray = new ArrayList<Date>();
                List<Double> allNumbersArray = new ArrayList<Double>();
                // Dates from all data sources are pooled and sorted; dates shared by several
                // series appear several times.
                for (int i = 0; i < dataSource.dataSourcesCount(); i++) { allDatesArray.addAll(dataSource.datesArray(i)); }
                Collections.sort(allDatesArray);
                for (Date date: allDatesArray) {
                    double yValue = 0;
                    for (int i = 0; i < dataSource.dataSourcesCount(); i++) {
                        // Each pooled date sums every series' step value at that date. For
                        // example, series A has points at t1 and t3 with values 10 and 30, and B
                        // has a point at t2 with value 5. The sums are 10 at t1, 15 at t2 and 35
                        // at t3.
                        double unconverted = yUnconvertedDataValueForDate(date, i, dataSource );
                        yValue += unconverted;
                    }
                    allNumbersArray.add(yValue);
                }
                
                seriesString = "";
                startTimestamp = Long.MAX_VALUE;
    			seriesArray.clear();
    			
            	for (int j = 0; j < allNumbersArray.size(); j++) {
            		seriesArray.add(String.format(Locale.ENGLISH, "[%d,%f]", allDatesArray.get(j).getTime() + TimeZone.getDefault().getOffset(allDatesArray.get(j).getTime()), allNumbersArray.get(j)));
    				if (allNumbersArray.get(j).longValue() < startTimestamp) {
    					startTimestamp = allNumbersArray.get(j).longValue();
    				}
    			}
            	
            	String mergedStateData = StringsHelper.implode(seriesArray, ",");
            	
                // The merged line takes the first series' colour. Colour 0 gives rgb(0,0,0).
                int color = 0;
                if (report.chartViewData.seriesArray.size() > 0) { color = report.chartViewData.seriesArray.get(0).seriesColor;}
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = (color >> 0) & 0xFF;
                String colorStr = String.format("rgb(%d,%d,%d)", r,g,b); // rgb(255,0,0)

                seriesString += "{data:[";
                seriesString += mergedStateData + "],";
                seriesString += "name:'" + getResources().getString(R.string.LBL_MERGED_ACCOUNTS) + "',";
                seriesString += "color:'" + colorStr + "'}";
    			            	
            	// Same layout as the normal state, but with a single series named after the
            	// merged-accounts label.
            	commandMergedState = String.format("%d, %s,[%s]", startTimestamp, objectFormatterOptions.toString() , seriesString);
            }
        }else if((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance)) { // budgetBalance
            // Budget balance: remaining and used amounts per month label.
            CustomReportBarChartViewDataSource dataSource = new CustomReportBarChartViewDataSource();
            dataSource.setReport(report);
        	
        	List<String> dates = new ArrayList<String>();  // pseudo-date in JS
        	List<String> colors = new ArrayList<String>();
        	
            // Only the month name is used, so consecutive dates in the same month collapse into
            // one bar.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
			simpleDateFormat.setLenient(false);
			ArrayList<Date> datesArray = dataSource.datesArray(0);
			List<String> keptDateLabels = new ArrayList<String>();
			for (int j = 0; j < datesArray.size(); j++)
			{
				String date = String.format("'%s'", simpleDateFormat.format(datesArray.get(j)));
				if (j == 0 || !keptDateLabels.get(keptDateLabels.size()-1).equals(date))
				{
					dates.add((datesArray.get(j).getTime() + 86400000L) + "");
					keptDateLabels.add(date);
				}
			}
			
			List<?> limitsArray = dataSource.limitsArray(0);
			List<?> numbersArray = dataSource.numbersArray(0);
			
			List<Double> balanceValues = new ArrayList<Double>();
			List<Double> expenseValues = new ArrayList<Double>();
            double lastLimit = 0.0;
			for (int j = 0; j < dates.size(); j++)
			{
				// Past the end of the limits, the last known limit is used
				if (j >= limitsArray.size()) 
				{
					if (limitsArray.size() > 0)
					{
						lastLimit = (Double)limitsArray.get(limitsArray.size() - 1);
					}
				} 
				else
				{
                    lastLimit = (Double)limitsArray.get(j);
				}
                // The balance is the limit minus the amount used at the same position.
                balanceValues.add(lastLimit - (Double)numbersArray.get(j));
				expenseValues.add((Double)numbersArray.get(j));
			}	
	
			String numbers = String.format("{name:'%s',data:[%s]},{name:'%s',data:[%s]}",
					getResources().getString(R.string.LBL_BALANCE), StringsHelper.implodeListDoubles(balanceValues, ","),
					getResources().getString(R.string.LBL_EXPENSE_TITLE2), StringsHelper.implodeListDoubles(expenseValues, ","));
        	
        	colors.add("'#8EB57A'");
        	colors.add("'#D65151'");
			
			try 
			{
				objectFormatterOptions.put("date", getResources().getString(R.string.LBL_WHEN_));
				objectFormatterOptions.put("budgeted", getResources().getString(R.string.LBL_BUDGETS_BUDGETED));
				objectFormatterOptions.put("used", getResources().getString(R.string.LBL_USED));
				// The report's own currency name replaces the default one for this chart.
				objectFormatterOptions.put("currency", report.currencyName);
			} 
			catch (Resources.NotFoundException e) 
			{
				Log.e("ChartDataGraphCell", "NotFoundException: " + e.getMessage());
			}
			catch (JSONException e) 
			{
				Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
			}
			
			// Same layout as trends: [colours],[dates],{options},[two series].
			commandNormalState = String.format("[%s],[%s],%s,[%s]", StringsHelper.implode(colors, ","), StringsHelper.implode(dates, ","), objectFormatterOptions.toString(), numbers);
        }else if ((report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees) || (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets)) {
        	// Payee or budget comparison: one pie whose slices pair each series index with the
        	// data source's value and title at that index.
        	CustomReportGroupedPieChartViewDataSource dataSource = new CustomReportGroupedPieChartViewDataSource();
            dataSource.setReport(report);
            List<String> seriesArray = new ArrayList<String>();
            hasAtLeastOneNonZeroValue = false;

            if (report.chartViewData != null && report.chartViewData.seriesArray != null) {
                for (int i=0; i<report.chartViewData.seriesArray.size(); i++) {
                    // The arrays are fetched again on every pass and read at index i, so they must
                    // hold at least as many entries as seriesArray.
                    ArrayList<Double> numbersArray = dataSource.numbersArray();
                    ArrayList<String> titlesArray = dataSource.titlesArray();
                    int color = report.chartViewData.seriesArray.get(i).seriesColor;
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 0) & 0xFF;
                    String colorStr = String.format("rgb(%d,%d,%d)", r,g,b);

                	// The absolute value is plotted, so negative amounts show as positive slices.
                	double temp = Math.abs(numbersArray.get(i));
                    seriesArray.add(String.format(Locale.ENGLISH, "{name:'%s',y:%f,color:'%s'}", escapeJavaScriptString(titlesArray.get(i)), temp, colorStr));

                    if (temp != 0) { hasAtLeastOneNonZeroValue = true; }
                }
                
                String seriesString = StringsHelper.implode(seriesArray, ","); 
            	// Layout: {options},[{data:[slices]}], a single pie series.
            	commandNormalState = String.format("%s,[{data:[%s]}]", objectFormatterOptions.toString(), seriesString);
            }
        }
	}

	// Writes the ring for this level into seriesArray, then recurses outward. prevLevelSize is the
	// inner ring's outer size in percent, or 0 for the innermost ring.
	private void computeChartCategoriesDataForLevel(List<ChartViewDataSeries> seriesDataArray, List<String> seriesArray, int level, int totalNbOfLevels, int prevLevelSize)
    {
    	List<String> subseriesArray = new ArrayList<String>();
    	
    	int seriesDataArraySize = 0;
    	if (seriesDataArray != null) seriesDataArraySize = seriesDataArray.size();

    	if (seriesDataArraySize > 0)
        {

            for (int i = 0; i < seriesDataArray.size(); i++)
            {
            	// Only the first y value of each series is used. Zero-valued series are left out
            	// of the ring.
            	double temp = Math.abs((Double) seriesDataArray.get(i).seriesYValue.get(0));
            	if (temp != 0)
        		{
            		int color = seriesDataArray.get(i).seriesColor;
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = (color >> 0) & 0xFF;
                    String colorStr = String.format("rgb(%d,%d,%d)", r,g,b);

                    subseriesArray.add(String.format(Locale.ENGLISH, "{name:'%s',y:%f,color:'%s'}", escapeJavaScriptString(seriesDataArray.get(i).seriesName) , temp, colorStr));

                    if (temp != 0) { hasAtLeastOneNonZeroValue = true; }
        		}
            }
        }

        int currentLevelSize = 0;
        
        // For the first ring this 100 is replaced below unless there is only one level.
        if (prevLevelSize == 0) currentLevelSize = 100;
        
        // The outermost ring is always 100%. Inner rings step up from a minimum. With 3 levels the
        // sizes are 60, 80 and 100. With 5 levels the minimum is 50 and the integer step is 50/4 =
        // 12, giving 50, 62, 74, 86 and 100.
        if (totalNbOfLevels == 1 || (totalNbOfLevels > 1 && level == totalNbOfLevels -1))
            currentLevelSize = 100;
        else
        {
            int minimSize = 60;
               if (totalNbOfLevels > 3) minimSize = 50; //Reduce the minim size for the case when  there are a lot of levels
            currentLevelSize = minimSize + ((100 - minimSize)/(totalNbOfLevels - 1)) * level;
                      }

        String levelSize = currentLevelSize + "%";
        
        String innerSizeString = "";
        // The string first closes the size quote, so the result reads size:'80%', innerSize:'60%',
        // and each ring starts where the previous one ended.
        if (level != 0) {  
        	innerSizeString = "', innerSize:'" + prevLevelSize + "%";
        }
        
        String dataLabelString = "dataLabels: {";
        dataLabelString += "formatter: function() {";
        // Only the innermost ring shows labels, and only on slices above 40 percent.
        dataLabelString += ((level == 0) ? "return this.point.percentage > 40 ? this.point.name : null;" : "return null");
        dataLabelString += "}, ";
        dataLabelString += "color: 'white',";
        // A negative distance places the labels inside the slices.
        dataLabelString += "distance: -40}";	
        
        
        // Rings are named L1, L2, and so on, by level.
        String levelSeries = String.format("{name:'L%d', size:'%s', data:[%s], %s}", level + 1, levelSize + innerSizeString, StringsHelper.implode(subseriesArray, ","), dataLabelString );
        seriesArray.set(level, levelSeries);
        
        if (level + 1 < totalNbOfLevels)
        {
            // Non-zero items pass their children to the next ring. Childless items pass
            // themselves, so they keep filling their angle in every outer ring.
            List<ChartViewDataSeries>  subSeriesDataArrayForLevel = new ArrayList<ChartViewDataSeries>();
            
            for (int i = 0; i < seriesDataArray.size(); i++)
            {
            	if (Math.abs((Double) seriesDataArray.get(i).seriesYValue.get(0)) != 0) {
                    if (seriesDataArray.get(i).subSeries != null && seriesDataArray.get(i).subSeries.size() > 0) {
                    	subSeriesDataArrayForLevel.addAll(seriesDataArray.get(i).subSeries);
                    }else{
                    	subSeriesDataArrayForLevel.add(seriesDataArray.get(i));
                    }
            	}
            }
            
            computeChartCategoriesDataForLevel(subSeriesDataArrayForLevel, seriesArray, level + 1, totalNbOfLevels, currentLevelSize);
        }
    }
	
	//utility methods for categories charts (require recursive approach) 
    private int computeChartNumberOfLevels(List<ChartViewDataSeries> seriesDataArray)
    {
       // An empty or null list has no levels.
       if (seriesDataArray == null || seriesDataArray.size() == 0) {
       		return 0;
        }
        else
        {
        	// Only children of non-zero items count toward deeper levels. Childless items are
        	// carried outward when drawing but do not add a level here.
        	List<ChartViewDataSeries> seriesDataArrayForNextLevel = new ArrayList<ChartViewDataSeries>();
            for (int i = 0; i < seriesDataArray.size(); i++)
            {
            	if (Math.abs((Double) seriesDataArray.get(i).seriesYValue.get(0)) != 0) {
                    if (seriesDataArray.get(i).subSeries != null && seriesDataArray.get(i).subSeries.size() > 0) {
                    	seriesDataArrayForNextLevel.addAll(seriesDataArray.get(i).subSeries);
                    }
            	}
            }

            // For example, two top items, one of them non-zero with three childless children, give
            // 1 + 1 = 2 levels.
            if (seriesDataArrayForNextLevel.size() == 0) {
            	return 1;
            }else{
            	return computeChartNumberOfLevels(seriesDataArrayForNextLevel) + 1;
            }
        }
    }

	private void setupWebViewData()
	{
        // A one-thread scheduler dismisses the progress dialog one second after the page has
        // finished loading.
        ScheduledThreadPoolExecutor poolExecutor = new ScheduledThreadPoolExecutor(1);
        poolExecutor.schedule(closeProgressViewTask, 1, TimeUnit.SECONDS);
        // Shutting down still lets the already scheduled delayed task run, because that is the
        // default policy of ScheduledThreadPoolExecutor; no new tasks are accepted afterwards.
        poolExecutor.shutdown();

        // When every slice is zero, no chart call is made and the page stays as loaded.
        if (hasAtLeastOneNonZeroValue)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int display_width_points = (int) GraphicsHelper.dpFromPx(getContext(), metrics.widthPixels);
            // The first draw subtracts 35 from the width, while redraw and tapMerge subtract 20.
            int width = display_width_points - 35;

            // The first draw always uses the default height, whatever isFullScreen holds.
            int height = chartDataDefaultHeight - 10;
            final String command = String.format("javascript:displayChart(%d,%d,%s)", width, height, commandNormalState);
            if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories){
            	postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					mWebView.loadUrl(command);   	
    				}
    			}, 200);
            }else{
            	mWebView.loadUrl(command);
            }
        }
	}

	// Step lookup of a series at a date: 0 before its first point, its last value at or after its
	// last point, otherwise the value at the latest point not after the date. For example, with
	// points at d0, d1 and d2 valued 10, 20 and 30, a date between d1 and d2 gives 20.
	private double yUnconvertedDataValueForDate(Date xDate, int seriesIndex, CustomReportGraphChartViewDataSource dataSource)
	{
        double ret = 0;
        List<Date> datesArray = dataSource.datesArray(seriesIndex);
        List<Double> numbersArray = dataSource.numbersArray(seriesIndex);

        // A series with no points adds nothing to the merged sum.
        if (datesArray.size() == 0) {
            return 0;
        }

        Date firstDate = datesArray.get(0);

        if (DateHelper.isDateEarlierThanDate(xDate, firstDate)) {
            return 0;
        }

        Date lastDate = datesArray.get(datesArray.size() - 1);
        if (DateHelper.isDateLaterOrSameAsDate(xDate, lastDate)) {
            ret = numbersArray.get(numbersArray.size() - 1);
            return ret;
        }

        int leftDateIdx = 0;
        // Searches for the interval [left, right) that holds the date. If none matches, index 0 is
        // used.
        for (int i = 0; i < datesArray.size() - 1; i++) {
            Date leftDate = datesArray.get(i);
            Date rightDate = datesArray.get(i+1);
            if (DateHelper.isDateLaterOrSameAsDate(xDate, leftDate) && DateHelper.isDateEarlierThanDate(xDate, rightDate)) {
                leftDateIdx = i;
                break;
            }
        }

        return numbersArray.get(leftDateIdx);
    }
	public void saveChartScreenShot() {
		View view = mWebView;
		view.refreshDrawableState();
		// The drawing cache gives a bitmap of what the WebView currently shows.
		view.setDrawingCacheEnabled(true);
		Bitmap b = view.getDrawingCache();
		FileOutputStream outstr = null;
		try {
			// The same file name is used on each call, so a new screenshot replaces the previous
			// one.
			outstr = new FileOutputStream(FSHelper.applicationDataDirectory()
					+ "/" + "reporttempchart.png");

			// The quality value has no effect for PNG, which is lossless.
			b.compress(Bitmap.CompressFormat.PNG, 90, outstr);
			outstr.close();
		} catch (Exception e) {
			// Failures are printed rather than thrown, so callers cannot tell whether the file was
			// written.
			e.printStackTrace();
		} finally {
			if (outstr != null) {
				try {
					outstr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private class CustomWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The dialog is not cancelable, so the user waits until it is dismissed by the
			// scheduled task or by a load error.
			activityIndicator.setMessage(String.format("%s...", getContext().getResources().getString(R.string.LBL_LOADING_TEXT)));
			activityIndicator.setCancelable(false);
			activityIndicator.show();
		}

		@Override
        public void onPageFinished(WebView view, String url)
		{
            super.onPageFinished(view, url);
            // Chart data is sent only after the page's script functions exist.
            setupWebViewData();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
            // On a load error, setupWebViewData is not reached through this path, so the dialog is
            // dismissed here.
            if (activityIndicator != null && activityIndicator.isShowing()) activityIndicator.dismiss();
            Log.e("webview, onReceivedError", "description: " + description);
        }
	}

	// Runs on the scheduler's thread from setupWebViewData; it dismisses the dialog only while it
	// is still showing.
	private Runnable closeProgressViewTask = new Runnable()
    {
		@Override
		public void run() 
		{
			if (activityIndicator != null && activityIndicator.isShowing())
			{
				activityIndicator.dismiss();
			}
        }
    };

	// Registered with the WebView under the name AndroidFunction in commonInit; it holds the
	// context passed there.
	public class MyJavaScriptInterface
	{
		Context mContext;

	    MyJavaScriptInterface(Context c)
	    {
	        mContext = c;
	    }
	}
}
