package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.R;

public class PagerWidgetGuideItem extends i {

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    Unbinder unbinder;
    private GuideStep step;

    /**
     * The step travels in the args under "widgetGuide", and the read below must use the same key.
     * putParcelable requires GuideStep to be Parcelable.
     */
    public static PagerWidgetGuideItem newInstance(GuideStep step) {
        Bundle args = new Bundle();
        args.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // step is set only when args exist. The view setup below depends on it, so create pages
        // through newInstance.
        if (i() != null) {
            step = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        tvStepDescription.setText(step.textResId);
        loadImage(k(), step.imageResId, ivStepOfGuide);
    }

    /**
     * Any load error is logged and swallowed, and the image view keeps whatever it showed before.
     */
    public void loadImage(final Context context, final int imageId, final ImageView image) {
        try {
            e_2.b(context)
                    .a(Integer.valueOf(imageId))
                    .d()
                    .a(imageId)
                    .a(g_2.IMMEDIATE)
                    .a(image);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();
        // Runs once per bind, because a second unbind throws.
        unbinder.unbind();
    }
}
