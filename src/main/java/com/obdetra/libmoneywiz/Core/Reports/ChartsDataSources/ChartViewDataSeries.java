/*
 * Carries one chart series: a name, an optional currency, parallel X and Y value lists, a color
 * and optional child series that form a tree. Identity rests on the name alone, so equals,
 * hashCode and list lookups such as contains treat two series with the same name as the same
 * series.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class ChartViewDataSeries
{
    public String seriesName;
    public String currencyName;
    public List<?> seriesXValue;
    public List<?> seriesYValue;
    public Integer seriesColor;
    public ArrayList<ChartViewDataSeries> subSeries;

    public static ChartViewDataSeries dataSeriesWithNameAndCurrencyName(String name, String currencyName)
    {
        ChartViewDataSeries series = new ChartViewDataSeries();
        series.seriesName = name;
        series.currencyName = currencyName;
        return series;
    }

    public static ChartViewDataSeries dataSeriesWithName(String name)
    {
        return ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(name, null);
    }

    @Override
    public int hashCode()
    {
        // A null name hashes to 107, and any other name hashes to 107 plus the name's own hash,
        // which keeps it consistent with equals since both look only at the name.
        int result = 107;
        result = result + ((seriesName == null) ? 0 : seriesName.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object aThat)
    {
        if ( aThat == null ) return false;
        if ( this == aThat ) return true;
        if ( !(aThat instanceof ChartViewDataSeries))
        {
            return false;
        }
        ChartViewDataSeries that = (ChartViewDataSeries) aThat;
        return ( ObdeTraManager.safeEquals(that.seriesName, this.seriesName) );
    }

    @Override
    public String toString()
    {
        // Each value list is printed as its size, or 0 when the list is null, rather than as its
        // contents.
        return "seriesName: " + seriesName + "\nseriesColor: " + seriesColor + "\ncurrencyName: " + currencyName + "\nseriesXValue: " + (seriesXValue == null ? 0 : seriesXValue.size()) + "\nseriesYValue: " + (seriesYValue == null ? 0 : seriesYValue.size());
    }
}
