/*
 * Base class for date-based chart sources: the count is 0 and every list or map is null, so a
 * plain instance shows no series. Subclasses override whatever they supply.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DateNumberChartViewDataSource
{
    public int dataSourcesCount()
    {
        return 0;
    }

    public List<Date> datesArray(int num)
    {
        return null;
    }

    public List<Double> numbersArray(int num)
    {
        return null;
    }


    public HashMap<String, Object> dataSourcesAttributes(int num)
    {
        return null;
    }

    public List<?> periodDatesArray(int num)
    {
        return null;
    }

    public List<?> periodLabelsArray(int num)
    {
        return null;
    }

    public List<?> limitsArray(int num)
    {
        return null;
    }
}
