/*
 * Shows a four-page guide, where each page is built from a text and image step, with a dot
 * indicator and one next button that moves the pager forward and, on the last page, closes the
 * guide through the activity's back handling. onViewCreated fills the step list, hands that same
 * list to the pager adapter, links the indicator and sets the button for page 0. A page-change
 * listener then keeps the button's label and icon in step with the current page. The bound views
 * exist only between onCreateView and onDestroyView, where the binding is released.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;
    private Unbinder unbinder;
    private Context context;
    private WidgetGuidePagerAdapter pagerAdapter;
    /**
     * The adapter keeps this same list instance, so the pager's page count is this list's size.
     */
    private List<GuideStep> steps = new ArrayList<>();

    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        addSteps();
        pagerAdapter = new WidgetGuidePagerAdapter(getChildFragmentManager(), steps);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The page listener is added below, after the adapter is set, so the first page's button
        // state is applied directly here.
        updateNavigation(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addSteps() {
        // Cleared first because the fragment instance and this list outlive its view; without it a
        // recreated view would append four more steps and show eight pages.
        steps.clear();
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    /**
     * Example with four steps: position 3 shows the done text and a check icon, while positions 0
     * to 2 show next and a right arrow.
     */
    private void updateNavigation(int position) {
        if (position == steps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // On the last page the guide is closed instead of paged; otherwise the pager moves one
        // page on, which also fires onPageSelected and updates the button.
        if (pagerWidgetGuide.getCurrentItem() == steps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    /**
     * Having a listener makes the container clickable, so taps on its empty areas are consumed
     * here instead of reaching views behind the guide.
     */
    @OnClick(R.id.rl_container)
    void fakeClick() {
        // do nothing
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields, so no view field may be touched after this; a second unbind
        // throws.
        unbinder.unbind();
    }
}
