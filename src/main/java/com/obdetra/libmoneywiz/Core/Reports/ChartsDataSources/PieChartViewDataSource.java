/*
 * Base class for pie chart sources whose methods all return null. Subclasses override them with
 * index-aligned lists, where position i in each list describes the same slice.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.util.ArrayList;
import java.util.HashMap;

public class PieChartViewDataSource
{
    public ArrayList<String> titlesArray()
    {
        return null;
    }

    public ArrayList<Double> numbersArray()
    {
        return null;
    }

    public ArrayList<Integer> colorsArray()
    {
        return null;
    }

    public ArrayList<Integer> parentsArray()
    {
        return null;
    }

    public HashMap<String, Object> attributes()
    {
        return null;
    }

    public ArrayList<Double> anglesArray()
    {
        return null;
    }
}
