/*
 * Shows a single guide page. The step passed to newInstance travels in the fragment's arguments
 * and is read back in onCreate. In onViewCreated its text fills the description and its image id
 * is loaded into the image view through Glide. View fields are valid only between onCreateView and
 * onDestroyView.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.R;

public class PagerWidgetGuideItem extends Fragment {

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    Unbinder unbinder;
    private GuideStep step;

    public static PagerWidgetGuideItem newInstance(GuideStep step) {
        Bundle args = new Bundle();
        // Passing the step through arguments instead of a field lets the framework restore it when
        // it recreates the fragment, which needs the step to be Parcelable.
        args.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            step = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(step.text);
        loadImage(getContext(), step.imageResId, ivStepOfGuide);
    }

    /**
     * Loads the drawable by its resource id, boxed so Glide treats it as a resource model; the
     * same id serves as placeholder so it shows at once, animation is off and the request gets
     * immediate priority. Any exception is logged and swallowed, leaving the image view unchanged.
     */
    public void loadImage(final Context context, final int imageId, final ImageView image) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(imageId))
                    .dontAnimate()
                    .placeholder(imageId)
                    .priority(Priority.IMMEDIATE)
                    .into(image);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view fields; calling it twice throws.
        unbinder.unbind();
    }
}
