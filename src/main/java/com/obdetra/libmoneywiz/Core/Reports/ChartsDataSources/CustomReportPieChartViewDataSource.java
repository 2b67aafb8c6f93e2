/*
 * Builds flat pie-chart lists from a report's series tree, keeping only the leaves. setReport
 * clears the lists, walks each top-level series through fetchValuesFromSeries, then fills in the
 * parents so every slice is top-level. Titles, colors, values, angles and parents stay
 * index-aligned. The getters hand out these internal lists, which the next setReport clears and
 * refills.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomReportPieChartViewDataSource extends PieChartViewDataSource
{
    private CustomReport report;

    private ArrayList<String> titlesArray = new ArrayList<String>();
    private ArrayList<Double> valuesArray = new ArrayList<Double>();
    private ArrayList<Double> anglesArray = new ArrayList<Double>();
    private ArrayList<Integer> parentsArray = new ArrayList<Integer>();
    private ArrayList<Integer> colorsArray = new ArrayList<Integer>();

    public ArrayList<String> titlesArray()
    {
        return this.titlesArray;
    }

    public ArrayList<Double> numbersArray()
    {
        return this.valuesArray;
    }

    public ArrayList<Integer> colorsArray()
    {
        return this.colorsArray;
    }

    public ArrayList<Integer> parentsArray()
    {
        return this.parentsArray;
    }

    public ArrayList<Double> anglesArray()
    {
        return this.anglesArray;
    }

    public HashMap<String, Object> attributes()
    {
        HashMap<String, Object> rslt = new HashMap<String, Object>();
        // The currency comes from the report itself, not from any series.
        rslt.put("CURRENCY_NAME", this.report.currencyName);

        return rslt;
    }

    public void fetchValuesFromSeries(ChartViewDataSeries dataSeries)
    {
        // A series with children adds nothing of its own, and only childless series become slices.
        // Roots A (with children B and C) and D yield slices B, C and D.
        if ( dataSeries.subSeries != null &&
             dataSeries.subSeries.size() > 0 )
        {
            for (ChartViewDataSeries subSeries : dataSeries.subSeries)
            {
                this.fetchValuesFromSeries(subSeries);
            }
        }
        else
        {
            this.titlesArray.add(dataSeries.seriesName);
            this.colorsArray.add(dataSeries.seriesColor);
            if ( dataSeries.seriesYValue != null &&
                 dataSeries.seriesYValue.size() > 0 )
            {
                this.valuesArray.add( (Double)dataSeries.seriesYValue.get(0) );
                // The angle is read only when Y has a value, and in that case X must hold at least
                // one Double.
                this.anglesArray.add( (Double)dataSeries.seriesXValue.get(0) );
            }
            else
            {
                this.valuesArray.add(0.0d);
                this.anglesArray.add(6.283185307179586d);
            }
        }
    }

    public void setReport(CustomReport _report)
    {
        this.report = _report;

        this.titlesArray.clear();
        this.valuesArray.clear();
        this.anglesArray.clear();
        this.parentsArray.clear();
        this.colorsArray.clear();

        // The report's series list must be non-null here, or the for-each loop throws.
        for (ChartViewDataSeries dataSeries : this.report.chartViewData.seriesArray)
        {
            this.fetchValuesFromSeries(dataSeries);
        }

        //assign all parents with -1 because this data source has no parent relationships
        for(int i=0; i< this.titlesArray.size(); i++)
        {
            this.parentsArray.add(-1);
        }
    }

}
