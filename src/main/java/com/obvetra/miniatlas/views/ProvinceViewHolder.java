/*
 * Shows a province name in a RecyclerView row. When the overlay button is clicked, it saves that
 * province as the selection, logs an analytics event if enabled, and then calls the adapter's
 * province listener.
 */
package com.obvetra.miniatlas.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ProvinceRecyclingAdapter;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.flurry.android.FlurryAgent;

/**
 * Provide views to RecyclerView with data to display
 */
public class ProvinceViewHolder extends RecyclerView.ViewHolder {
    TextView mTextView;

    public ProvinceViewHolder(View v) {
        super(v);
        mTextView = (TextView) v.findViewById(R.id.text);
    }

    public void bindProvinceInfo(String province, ProvinceRecyclingAdapter adapter) {
        mTextView.setText(province);
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnProvinceClickListener(province, adapter));
    }

    private class OnProvinceClickListener implements View.OnClickListener {
        private String mProvince;
        private ProvinceRecyclingAdapter mAdapter;

        private OnProvinceClickListener(String province, ProvinceRecyclingAdapter adapter) {
            mProvince = province;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            SharedPreferencesUtils.saveProvinceSelected(itemView.getContext(), mProvince);
            // The ENABLE_FLURRY boolean resource turns logging on or off, and the event name is
            // the flurry_province string with the province appended.
            if(itemView.getResources().getBoolean(R.bool.ENABLE_FLURRY)){
                FlurryAgent.logEvent(itemView.getResources().getString(R.string.flurry_province) + mProvince);
            }
            // The callback takes no arguments, so the chosen province reaches the other side only
            // through the preference saved first.
            mAdapter.getOnProvinceClickListener().OnProvinceClicked();
        }
    }
}
