package com.selvovan.liveweatherradar.forecast.accurate.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

/**
 * ViewPager whose swiping can be switched off, and which swallows exceptions from page changes and
 * touch handling.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    // Constructor mặc định
    public CustomViewPager(Context context) {
        super(context);
    }

    // Constructor khi sử dụng từ XML
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Bật hoặc tắt cho phép vuốt chuyển trang
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }


    // Thiết lập page hiện tại
    public void setCurrentItem(int item) {
        // Exceptions from the superclass are logged and ignored, so a bad index or adapter state
        // does not crash the caller.
        try {
            super.setCurrentItem(item);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
    

    // Thiết lập page hiện tại kèm tùy chọn mượt mà
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    // Xử lý sự kiện chạm
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Cho phép người dùng vuốt trang nếu pagingEnabled là true, có ít nhất 1 adapter item
            return pagingEnabled && getChildCount() != 0
                    && (getAdapter() == null || getAdapter().getCount() != 0) && super.onTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    // Xử lý sự kiện chặn chạm để chuyển sự kiện đến con
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // The same conditions apply to interception; returning false lets child views keep the
            // gesture when paging is off.
            return pagingEnabled && getChildCount() != 0
                    && (getAdapter() == null || getAdapter().getCount() != 0) && super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }
}
