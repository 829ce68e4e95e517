/*
 * Lists province names in a RecyclerView using the item_province_recycling layout, giving each row
 * holder its name and this adapter, from which the listener set with setOnProvinceClickListener
 * can be fetched.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.views.ProvinceViewHolder;

import java.util.List;

public class ProvinceRecyclingAdapter extends RecyclerView.Adapter<ProvinceViewHolder> {

    public interface OnProvinceClickListener{
        /**
         * Takes no arguments, so a callback does not say which province was clicked.
         */
        void OnProvinceClicked();
    }

    /**
     * Held by reference; no setter replaces it after construction.
     */
    private List<String> mProvinces;
    private OnProvinceClickListener mOnProvinceClickListener;

    public ProvinceRecyclingAdapter(List<String> provinces){
        mProvinces = provinces;
    }

    @Override
    public ProvinceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_province_recycling, parent, false);
        return new ProvinceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProvinceViewHolder holder, int position) {
        // Throws IndexOutOfBoundsException for a position beyond the list; RecyclerView asks only
        // for positions below getItemCount.
        holder.bindProvinceInfo(mProvinces.get(position), this);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mProvinces.size();
    }


    public void setOnProvinceClickListener(OnProvinceClickListener onProvinceClickListener) {
        this.mOnProvinceClickListener = onProvinceClickListener;
    }

    /**
     * Null until a listener is set.
     */
    public OnProvinceClickListener getOnProvinceClickListener() {
        return mOnProvinceClickListener;
    }

}
