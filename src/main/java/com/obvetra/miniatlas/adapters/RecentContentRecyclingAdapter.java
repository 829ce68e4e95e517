/*
 * Shows at most mMaxItems rows in a RecyclerView, taken from the start of a recent-article list,
 * each bound to the Article inside its RecentArticles entry together with this adapter.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.RecentArticles;
import com.obvetra.miniatlas.views.RecentViewHolder;

import java.util.ArrayList;

public class RecentContentRecyclingAdapter extends RecyclerView.Adapter<RecentViewHolder> {

    public interface OnClickStartIntent{
        void onArticleClicked(Article article, int position);
    }

    private ArrayList<RecentArticles> mRecentArticles;
    private OnClickStartIntent mOnClickStartIntent;
    /**
     * Row cap, 4 unless setMaxItems changes it.
     */
    private int mMaxItems;

    public RecentContentRecyclingAdapter(ArrayList<RecentArticles> recentArticles){
        mRecentArticles = recentArticles;
        mMaxItems = 4;
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_recycling, parent, false);
        return new RecentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        holder.bindArticlesInfo(mRecentArticles.get(position).getArticle(), this);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // With 10 entries and a cap of 4 this returns 4, so only list positions 0 to 3 are bound;
        // with 2 entries it returns 2.
        return mRecentArticles.size() > mMaxItems ? mMaxItems : mRecentArticles.size();
    }

    public void setMaxItems(int max){
        // No notify is sent here, so the new cap takes effect when the list is next notified, for
        // example by setData.
        mMaxItems = max;
    }


    public void setData(ArrayList<RecentArticles> recentArticles){
        // Keeps the given list itself and rebinds every row.
        this.mRecentArticles = recentArticles;
        notifyDataSetChanged();
    }

    public OnClickStartIntent getOnClickStartIntent() {
        return mOnClickStartIntent;
    }

    public void setOnClickStartIntent(OnClickStartIntent mOnClickStartIntent) {
        this.mOnClickStartIntent = mOnClickStartIntent;
    }
}
