/*
 * Fills a RecyclerView from two parallel string arrays, binding the name and file at the same
 * index into one row of the item_province_recycling layout.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.views.LogolinkViewHolder;

public class LogolinkRecyclingAdapter extends RecyclerView.Adapter<LogolinkViewHolder> {

    private String[] mLogolinkNames;
    private String[] mLogolinkFiles;

    public LogolinkRecyclingAdapter(String[] logolinkNames, String[] logolinkFiles){
        mLogolinkNames = logolinkNames;
        mLogolinkFiles = logolinkFiles;
    }

    @Override
    public LogolinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_province_recycling, parent, false);
        return new LogolinkViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LogolinkViewHolder holder, int position) {

        // The names array must be at least as long as the files array, since the count comes from
        // the files; a shorter one throws ArrayIndexOutOfBoundsException here.
        holder.bindLogolinkInfo(mLogolinkNames[position],  mLogolinkFiles[position]);

    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions.
        return position;
    }

    @Override
    public int getItemCount() {
        return mLogolinkFiles.length;
    }




}
