/*
 * Caches the title, progress text and progress bar of one list row. They are looked up once, when
 * the holder is created, so rebinding a recycled row needs no further view searches.
 */
package com.welrelia.android;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of one download_item row.
 */
class ProgressViewHolder extends RecyclerView.ViewHolder {

    final TextView titleView;
    final TextView progressTextView;
    final ProgressBar progressBarView;

    ProgressViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.downloadTitle);
        progressTextView = itemView.findViewById(R.id.downloadProgressText);
        progressBarView = itemView.findViewById(R.id.downloadProgressBar);
    }
}
