/*
 * RecyclerView holder base in which bind stores the position and then calls the subclass onBind
 * hook to fill the row.
 */
package com.zentara.todays.weather.forecast.radar.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	private int position;

	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	public void bind(int position) {
		this.position = position;
		onBind();
	}

	protected abstract void onBind();
}
