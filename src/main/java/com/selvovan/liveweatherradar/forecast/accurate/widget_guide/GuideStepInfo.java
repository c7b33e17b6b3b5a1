/*
 * Holds one guide step as public fields: a label string plus text and image resource ids.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

public class GuideStepInfo {

    public String label;

    public int textResId;

    public int imageResId;

    public GuideStepInfo(int text, String label, int imageResId) {
        this.textResId = text;
        this.imageResId = imageResId;
        this.label = label;
    }

}
