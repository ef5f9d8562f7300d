/*
 * Shows a list of basemaps as rows of thumbnail and name, and highlights the rows whose model is
 * flagged selected. Each ViewHolder gets the listener passed to the adapter. A row tap first
 * reports that row's adapter position to the listener, then asks the adapter to rebind every row,
 * so each highlight is redrawn from the models. The adapter keeps the caller's list reference, so
 * selection flags changed in that list show up on the rebind.
 */
package com.renreno.ezmaxmap;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.models.EZMapBasemap;

import java.util.ArrayList;

/**
 * Custom Basemap List Adapter for EZMapActivity.
 * Adapter extends RecyclerView.Adapter.
 */
public class EZMapBasemapAdapter extends RecyclerView.Adapter<EZMapBasemapAdapter.ViewHolder> {
    private ArrayList<EZMapBasemap> mBasemaps; // List of basemap information
    private OnBasemapClickListener mOnBasemapClickListener;

    public EZMapBasemapAdapter(ArrayList<EZMapBasemap> bms, OnBasemapClickListener bmc) {
        // Constructor

        mBasemaps = bms;
        mOnBasemapClickListener = bmc;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.basemap_item, parent, false);

        return new ViewHolder(view, mOnBasemapClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Each bind reads the model at this position, so a recycled holder takes its name,
        // thumbnail resource and highlight from the current item.
        holder.getTextView().setText(mBasemaps.get(position).getName());
        holder.getImageView().setImageResource(mBasemaps.get(position).getThumbnail());
        holder.select(mBasemaps.get(position).getIsSelected());
    }

    @Override
    public int getItemCount() {
        return mBasemaps.size();
    }


    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView mImageView;
        private final TextView mTextView;

        private OnBasemapClickListener mOnBasemapClickListener;

        // Constructor
        public ViewHolder(View itemView, OnBasemapClickListener bmc) {
            // Grab references to our views
            super(itemView);
            mTextView = itemView.findViewById(R.id.basemap_name);
            mImageView = itemView.findViewById(R.id.basemap_thumbnail);
            itemView.setOnClickListener(this);

            mOnBasemapClickListener = bmc;
        }


        // ViewHolder methods

        public void select(boolean isSelected) {
            // Sets item view selection
            if (isSelected) {
                mImageView.setBackgroundResource(R.drawable.blue_round_border);
                mTextView.setTextColor(Color.parseColor("#1c8bc7"));
            } else {
                // Resource 0 removes the border drawable, so a recycled holder that was
                // highlighted does not keep it.
                mImageView.setBackgroundResource(0);
                mTextView.setTextColor(Color.parseColor("#000000"));
            }
        }

        public TextView getTextView() {
            return mTextView;
        }

        public ImageView getImageView() { return mImageView; }


        // Click Listener
        @Override
        public void onClick(View view) {
            // The listener is called before the loop, so any model change it makes is picked up
            // when the rows rebind. Every row is refreshed, not only this one, because the
            // previously highlighted row must also redraw.
            mOnBasemapClickListener.onBasemapClick(this.getAdapterPosition());

            for (int i=0; i<getItemCount(); i++) {
                notifyItemChanged(i);
            }
        }

    }


    // Custom Interface
    public interface OnBasemapClickListener {
        void onBasemapClick(int position);
    }

}
