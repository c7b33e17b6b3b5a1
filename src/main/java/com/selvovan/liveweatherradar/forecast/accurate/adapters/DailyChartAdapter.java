/*
 * RecyclerView adapter that draws one daily bar per BarChartItem. Each row shows the item's min
 * and max temperatures, and its bar height is scaled by progress over progressMax. The framework's
 * create and bind callbacks delegate to public helpers. The list passed in is read by position on
 * every bind, and its size is the item count.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.models.BarChartItem;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept as the caller's list object, so getItemCount and every bind see its current contents. A
     * null list makes both throw.
     */
    private List<BarChartItem> items;
    private Context context;

    public DailyChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }


    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTemp, minTemp;
        public ImageView chartBar;

        public ChartViewHolder(View itemView) {
            super(itemView);
            maxTemp = (TextView) itemView.findViewById(R.id.tv_temp_max);
            minTemp = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartBar = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChartViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createChartViewHolder, which ignores
        // viewType.
        bindChartItem((ChartViewHolder) holder, position);
    }

    public ChartViewHolder createChartViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        View v = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new ChartViewHolder(v);
    }

    public void bindChartItem(ChartViewHolder holder, int position) {
        StringBuilder minTemp = new StringBuilder();
        StringBuilder maxTemp = new StringBuilder();

        // Each value gets a leading space that trim later removes. For example, a min of 12
        // becomes " 12", then " 12ᵒ" on Lollipop and above, and finally "12ᵒ" after trimming.
        minTemp.append(" ").append(items.get(position).min);
        maxTemp.append(" ").append(items.get(position).max);

        // The superscript mark is added only from Lollipop on; older versions show the bare
        // number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("ᵒ");
            maxTemp.append("ᵒ");
        }

        holder.minTemp.setText(minTemp.toString().trim());
        holder.maxTemp.setText(maxTemp.toString().trim());

        // The bar is resized on every bind, so a recycled row never keeps the previous item's
        // height.
        setBarHeight(holder.chartBar, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * The cast requires the bar's parent to be a LinearLayout. Any exception here, including a
     * wrong layout type or a zero progressMax, is only logged, and the bar keeps whatever height
     * it had before.
     */
    private void setBarHeight(View v, BarChartItem item) {
        try {
            //noinspection ConstantConditions
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Integer math multiplies first. If 165dp is 330px, with progressMax 10 and progress
            // 7, the height is 330*7/10 = 231px. A progressMax of 0 throws, and the exception is
            // caught below.
            lp.height = UtilsLib.convertDPtoPixel(context, 165) * item.progress / item.progressMax;
            // Setting the params again is what makes the view request a new layout with the
            // changed height.
            v.setLayoutParams(lp);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }


}
