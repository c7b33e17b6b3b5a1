/*
 * A plain holder for bar chart values. The constructor sets progress, min and max, and leaves
 * progressMax at 0 until it is assigned.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
