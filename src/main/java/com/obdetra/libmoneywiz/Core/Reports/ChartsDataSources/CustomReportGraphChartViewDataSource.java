/*
 * Serves a line graph from a custom report, where each entry in report.chartViewData.seriesArray
 * becomes one data source. Its dates come from the series' X values and its numbers from the Y
 * values. setReport only stores the report, so every read goes to the live series list.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CustomReportGraphChartViewDataSource extends DateNumberChartViewDataSource
{
    private CustomReport report;

    public void setReport(CustomReport _report)
    {
        this.report = _report;
    }

    @Override
    public int dataSourcesCount()
    {
        int sum = 0;
        try
        {
            // A missing report, chart data or series list throws here, and the exception is
            // swallowed so the count falls back to 0.
            sum = this.report.chartViewData.seriesArray.size();
        }
        catch (Exception e)
        {}
        return sum;
    }

    @Override
    public ArrayList<Date> datesArray(int num)
    {
        ChartViewDataSeries dataSerie = this.report.chartViewData.seriesArray.get(num);
        ArrayList<Date> res = new ArrayList<Date>();
        for (Object obj : dataSerie.seriesXValue)
        {
            // Each X value must be a Date and each Y value a Double, or the cast throws
            // ClassCastException.
            res.add( (Date) obj);
        }
        return res;
    }

    @Override
    public ArrayList<Double> numbersArray(int num)
    {
        ChartViewDataSeries dataSerie = this.report.chartViewData.seriesArray.get(num);
        ArrayList<Double> res = new ArrayList<Double>();

        for (Object obj : dataSerie.seriesYValue)
        {
            res.add( (Double) obj);
        }
        return res;
    }


    @Override
    public HashMap<String, Object> dataSourcesAttributes(int num)
    {
        ChartViewDataSeries dataSerie = this.report.chartViewData.seriesArray.get(num);
        HashMap<String, Object> dict = new HashMap<String, Object>();

        dict.put("CURRENCY_NAME", dataSerie.currencyName);
        dict.put("ACCOUNT_NAME", dataSerie.seriesName);
        // The series is always reported as non-empty, even when its value lists hold nothing.
        dict.put("IS_DATA_SOURCE_EMPTY", false);

        return dict;
    }
}
