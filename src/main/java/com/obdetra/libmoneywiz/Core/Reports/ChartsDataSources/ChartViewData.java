/*
 * Holds a report's list of chart series; chartViewDataWithSeries stores the given list reference
 * itself rather than a copy.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.util.List;

public class ChartViewData
{
    public List<ChartViewDataSeries> seriesArray;

    public static ChartViewData chartViewDataWithSeries(List<ChartViewDataSeries> sa)
    {
        ChartViewData data = new ChartViewData();
        data.seriesArray = sa;
        return data;
    }
}
