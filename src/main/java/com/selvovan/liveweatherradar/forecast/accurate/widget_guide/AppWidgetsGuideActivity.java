package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvovan.liveweatherradar.R;

/**
 * Hosts the widget guide. The guide's last "OK got it" button calls onBackPressed, which closes
 * this activity.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_guide);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fr_widget_guide_container, AppWidgetsGuideFragment.newInstance())
                    .commit();
        }
    }
}
