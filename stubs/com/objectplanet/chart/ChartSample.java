package com.objectplanet.chart;

/**
 * Stand-in for the EasyCharts sample (the library is not served): one value of a series, the
 * item of the chart's item events.
 */
public class ChartSample
{
	private final int series;
	private final int index;
	private final double value;

	public ChartSample(int series, int index, double value)
	{
		this.series = series;
		this.index = index;
		this.value = value;
	}

	public int getSeries()
	{
		return series;
	}

	public int getIndex()
	{
		return index;
	}

	public double getValue()
	{
		return value;
	}

	public String toString()
	{
		return "sample "+index+" of series "+series+": "+value;
	}
}
