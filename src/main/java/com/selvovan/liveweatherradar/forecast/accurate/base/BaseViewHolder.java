/*
 * Recycler view holder base whose subclasses fill their views in bindData.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Stores the position and rebinds at once, so each call triggers bindData.
     */
    public void setPosition(int position) {
        this.position = position;

        bindData();
    }

    protected abstract void bindData();
}
