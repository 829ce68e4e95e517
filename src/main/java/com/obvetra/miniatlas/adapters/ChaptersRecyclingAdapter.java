/*
 * Binds a list of chapters to a RecyclerView, one item_chapter_recycling row each, handing each
 * row holder the chapter and this adapter so the click listener stored here can be reached through
 * getOnClickStartIntent.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.Chapter;
import com.obvetra.miniatlas.views.ChaptersViewHolder;

import java.util.List;

public class ChaptersRecyclingAdapter extends RecyclerView.Adapter<ChaptersViewHolder>  {

    public interface OnClickStartIntent{
        void onChapterClicked(Chapter chapter, int position);
    }

    private List<Chapter> mChapters;
    private OnClickStartIntent mOnClickStartIntent;

    public ChaptersRecyclingAdapter(List<Chapter> chapters){
        mChapters = chapters;
    }

    @Override
    public ChaptersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_recycling, parent, false);
        return new ChaptersViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ChaptersViewHolder holder, int position) {
        holder.bindChaptersInfo(mChapters.get(position), this);
    }

    /**
     * Ids are simply the positions, so they follow the row's place in the list, not the chapter it
     * holds.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mChapters.size();
    }



    /**
     * Keeps the given list itself and redraws every row; later changes to that list appear only
     * after another notify.
     */
    public void setData(List<Chapter> chapters){
        this.mChapters = chapters;
        notifyDataSetChanged();
    }

    /**
     * Null until setOnClickStartIntent is called.
     */
    public OnClickStartIntent getOnClickStartIntent() {
        return mOnClickStartIntent;
    }

    public void setOnClickStartIntent(OnClickStartIntent mOnClickStartIntent) {
        this.mOnClickStartIntent = mOnClickStartIntent;
    }
}
