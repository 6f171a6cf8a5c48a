/*
 * Shows widget previews as cards in a RecyclerView. Each row inflates a card, and binding a
 * position reads the matching WidgetPreviewItem from the list. It then sets the title and loads
 * the preview and background drawables through Glide. A tap on any card calls the one click
 * listener, which gets no position, so every card leads to the same action. The adapter keeps the
 * caller's list object itself, so getItemCount and bind always read its current contents.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.base.BaseViewHolder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.utility.DebugLog;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    private List<WidgetPreviewItem> items;
    private OnWidgetClickListener listener;

    public AppWidgetPreviewAdapter(Context context, List<WidgetPreviewItem> items, OnWidgetClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindViewHolder(holder, position);
    }

    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the
        // RecyclerView but leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        return new ViewHolder(view);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // Rows fill themselves: the holder's bind reads the item at this position from the
        // adapter's list.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Loads a drawable resource with no animation, using the same resource as placeholder, at
     * immediate priority. Any exception thrown while starting the load is logged and leaves the
     * view unchanged.
     */
    public void loadImage(Context context, int resourceId, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resourceId))
                    .dontAnimate()
                    .placeholder(resourceId)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Card tap callback; it carries no position or item, so the receiver cannot tell which card
     * was tapped.
     */
    public interface OnWidgetClickListener {
        void onWidgetClick();
    }

    /**
     * Inner rather than static, so bind can read the adapter's items, context and listener.
     */
    public class ViewHolder extends BaseViewHolder {

        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;

        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;

        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        @BindView(R.id.card_view)
        CardView cardView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            // The position must lie within the list; RecyclerView keeps it below getItemCount.
            WidgetPreviewItem item = items.get(position);
            tvWidgetName.setText(item.title);
            loadImage(context, item.previewResId, ivWidgetPreview);
            loadImage(context, item.backgroundResId, ivBackgroundPreview);
            // The listener is set again on every bind, because holders are reused; a null listener
            // makes taps do nothing.
            cardView.setOnClickListener(view -> {
                if (listener != null) listener.onWidgetClick();
            });
        }

        @Override
        protected void onBind() {

        }
    }
}
