package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the widget guide: the step text and its picture. Parcelable so it can travel in the
 * page fragment's arguments.
 */
public class GuideStep implements Parcelable {

    public String text;

    public int imageResId;

    public GuideStep(String text, int imageResId) {
        this.text = text;
        this.imageResId = imageResId;
    }

    protected GuideStep(Parcel in) {
        text = in.readString();
        imageResId = in.readInt();
    }

    public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(imageResId);
    }
}
