/*
 * Shows a list of Article objects in a RecyclerView, one row each, inflated from
 * item_article_recycling. Binding hands the holder the article at that position together with this
 * adapter, and the adapter also holds the click listener. The list is kept by reference, and
 * setData swaps in a new one. The listener is null until setOnClickStartIntent is called.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.views.ArticlesViewHolder;

import java.util.List;

/**
 * RecyclerView adapter listing articles. Clicks are reported through OnClickStartIntent.
 */
public class ArticlesRecyclingAdapter extends RecyclerView.Adapter<ArticlesViewHolder> {

    public interface OnClickStartIntent{
        void onArticleClicked(Article article, int position);
    }

    private List<Article> mArticles;
    private OnClickStartIntent mOnClickStartIntent;

    public ArticlesRecyclingAdapter(List<Article> articles){
        // The caller's list is used as is, so the row count and order follow it.
        mArticles = articles;
    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_recycling, parent, false);
        return new ArticlesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ArticlesViewHolder holder, int position) {
        // The adapter itself goes along with the article, not the listener.
        holder.bindArticlesInfo(mArticles.get(position), this);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it names a row slot rather than a particular article.
        return position;
    }

    @Override
    public int getItemCount() {
        return mArticles.size();
    }

    public void setData(List<Article> articles){
        this.mArticles = articles;
        // No finer change is reported, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public OnClickStartIntent getOnClickStartIntent() {
        return mOnClickStartIntent;
    }

    public void setOnClickStartIntent(OnClickStartIntent mOnClickStartIntent) {
        this.mOnClickStartIntent = mOnClickStartIntent;
    }
}
