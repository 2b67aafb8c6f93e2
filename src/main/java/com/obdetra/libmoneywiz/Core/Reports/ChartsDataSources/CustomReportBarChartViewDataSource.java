/*
 * Feeds a bar chart from a custom report. setReport stores the report and picks a label format
 * from its breakdown period. The chart then reads the series count, each series' dates and
 * numbers, and an attributes map, all from report.chartViewData.seriesArray. setReport must run
 * before any other method, because every one of them dereferences the report.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomReportBarChartViewDataSource extends DateNumberChartViewDataSource
{
    private CustomReport report;

    private String breakDownPeriodsDateFormat;
    private String infoPanelLabelFormat;

    public void setReport(CustomReport aReport)
    {
        this.report = aReport;

        // Both formats are reset first, so a period other than 1, 2 or 3 leaves them null instead
        // of keeping the previous report's value.
        breakDownPeriodsDateFormat = null;
        infoPanelLabelFormat = null;

        if ( this.report.getBreakdownPeriod().intValue() == 1 )
        {
            // by year
            infoPanelLabelFormat = "yyyy";
        }
        else if ( this.report.getBreakdownPeriod().intValue() == 2 )
        {
            // by month
            infoPanelLabelFormat = "MMM, yyyy";
        }
        else if ( this.report.getBreakdownPeriod().intValue() == 3 )
        {
            // by week
            infoPanelLabelFormat = "w, YYYY";
        }
    }

    @Override
    public int dataSourcesCount()
    {
        // A null series list counts as zero series, but the other accessors still need a non-null
        // list and an index below this count.
        return this.report.chartViewData.seriesArray == null ? 0 : this.report.chartViewData.seriesArray.size();
    }

    @Override
    public ArrayList<Date> datesArray(int num)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(num);
        ArrayList<Date> res = new ArrayList<Date>();
        for (Object obj : series.seriesXValue)
        {
            // Each X value must be a Date; any other type throws ClassCastException here.
            res.add((Date)obj);
        }
        return res;
    }

    @Override
    public ArrayList<Double> numbersArray(int num)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(num);
        ArrayList<Double> res = new ArrayList<Double>();
        for (Object obj : series.seriesYValue)
        {
            res.add((Double)obj);
        }
        // A trailing 0.0 is appended, so a series with 3 Y values returns 4 numbers here while
        // datesArray returns 3 dates.
        res.add(0.0d);
        return res;
    }

    @Override
    public HashMap<String, Object> dataSourcesAttributes(int dataSourceNum)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(dataSourceNum);
        HashMap<String, Object> dict = new HashMap<String, Object>();

        // The two format values come from setReport, while the currency is taken from the
        // requested series, so different series can carry different currencies.
        dict.put("PERIODS_DATE_FORMAT", breakDownPeriodsDateFormat);
        dict.put("INFO_PANEL_LABEL_FORMAT", infoPanelLabelFormat);
        dict.put("BREAK_DOWN_PERIOD", this.report.getBreakdownPeriod());
        dict.put("CURRENCY_NAME", series.currencyName);

        return dict;
    }


    public List<?> periodDatesArray(int num)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(2);
        return series.seriesYValue;
    }

    public List<?> periodLabelsArray(int num)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(2);
        return series.seriesXValue;
    }

    public List<?> limitsArray(int num)
    {
        ChartViewDataSeries series = this.report.chartViewData.seriesArray.get(1);
        return series.seriesYValue;
    }

}
