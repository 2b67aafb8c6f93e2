/*
 * Turns a report's tree of series into flat, index-aligned lists for a nested pie chart. setReport
 * flattens the tree depth-first, then records each series' title, parent index, value, angle and
 * color at the same position. The getters return the internal lists themselves, which the next
 * setReport clears and refills. Parent links are found by searching the flat list, so series names
 * decide identity through ChartViewDataSeries.equals.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomReportGroupedPieChartViewDataSource extends PieChartViewDataSource
{
    /**
     * Marks a series that has no parent; it is the same value that setReport stores for top-level
     * series.
     */
    private static final int NSNotFound = -1;

    private CustomReport report;

    private ArrayList<String> titlesArray = new ArrayList<String>();
    private ArrayList<Double> numbersArray = new ArrayList<Double>();
    private ArrayList<Double> anglesArray = new ArrayList<Double>();
    private ArrayList<Integer> parentsArray = new ArrayList<Integer>();
    private  ArrayList<Integer> colorsArray = new ArrayList<Integer>();

    public ArrayList<String> titlesArray()
    {
        return this.titlesArray;
    }

    public ArrayList<Double> numbersArray()
    {
        return this.numbersArray;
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
        HashMap<String, Object> rslt = null;

        // Returns null rather than an empty map when there are no top-level series; otherwise it
        // returns the currency of the first top-level series.
        if ( this.report.chartViewData.seriesArray != null &&
            this.report.chartViewData.seriesArray.size() >= 1 )
        {
            rslt = new HashMap<String, Object>();
            rslt.put("CURRENCY_NAME", this.report.chartViewData.seriesArray.get(0).currencyName);
        }
        return rslt;
    }


    public List<ChartViewDataSeries> unwrapTreeToArray(List<ChartViewDataSeries> dataSeries)
    {
        List<ChartViewDataSeries> array = new ArrayList<ChartViewDataSeries>();

        if (dataSeries != null)
        {
            // Each series comes before its own descendants, so roots A (with children B and C) and
            // D give [A, B, C, D].
            for (ChartViewDataSeries series : dataSeries)
            {
                array.add(series);
                array.addAll(this.unwrapTreeToArray(series.subSeries));
            }
            return array;
        }
        else
        {
            return array;
        }
    }


    public Integer parentOfDataSeries(ChartViewDataSeries series, List<ChartViewDataSeries> flatSeriesArray)
    {
        Integer rslt = NSNotFound;

        Iterator iterator = flatSeriesArray.iterator();
        while ( iterator.hasNext() )
        {
            ChartViewDataSeries s = (ChartViewDataSeries)iterator.next();

            // contains compares by name, so a match is any series whose children include a series
            // with that name. The first such series in flat order wins, and indexOf likewise
            // returns the first series with that name.
            if (s.subSeries != null && s.subSeries.contains(series))
            {
                rslt = flatSeriesArray.indexOf(s);
                break;
            }
        }
        return rslt;
    }


    public void setReport(CustomReport _report)
    {
        this.report = _report;
        List<ChartViewDataSeries> flatSeries = this.unwrapTreeToArray(this.report.chartViewData.seriesArray);

        this.titlesArray.clear();
        this.numbersArray.clear();
        this.anglesArray.clear();
        this.parentsArray.clear();
        this.colorsArray.clear();

        for (ChartViewDataSeries dataSeries : flatSeries)
        {
            this.titlesArray.add(dataSeries.seriesName);

            // Each lookup scans the whole flat list, so setup time grows with the square of the
            // series count. For [A, B, C, D] above, the parents come out as [-1, 0, 0, -1].
            Integer parentIdx = this.parentOfDataSeries(dataSeries, flatSeries);
            if ( parentIdx != NSNotFound )
            {
                this.parentsArray.add(parentIdx);
            }
            else
            {
                this.parentsArray.add(-1);
            }

            if ( dataSeries.seriesYValue != null &&
                 dataSeries.seriesYValue.size() > 0 )
            {
                this.numbersArray.add( (Double)dataSeries.seriesYValue.get(0) );
                // The angle is read only when Y has a value, and in that case X must also hold at
                // least one Double.
                this.anglesArray.add( (Double)dataSeries.seriesXValue.get(0) );
            }
            else
            {
                this.numbersArray.add(0.0d);
                this.anglesArray.add(6.283185307179586d);
            }

            this.colorsArray.add(dataSeries.seriesColor);
        }
    }
}
