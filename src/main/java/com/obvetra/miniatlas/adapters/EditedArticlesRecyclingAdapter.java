/*
 * Shows edited images in a RecyclerView, one item_article_recycling row each; every row holder
 * gets its EditView.EditedImage plus this adapter, through which the listener set with
 * setOnClickStartIntent is reachable.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.views.EditView;
import com.obvetra.miniatlas.views.EditedArticlesViewHolder;

import java.util.List;

public class EditedArticlesRecyclingAdapter extends RecyclerView.Adapter<EditedArticlesViewHolder> {

    public interface OnClickStartIntent{
        void onEditArticleClicked(EditView.EditedImage editedImage, int position);
    }

    /**
     * Held by reference, not copied; setData swaps it out.
     */
    private List<EditView.EditedImage> mEditedImages;
    private OnClickStartIntent mOnClickStartIntent;


    public EditedArticlesRecyclingAdapter(List<EditView.EditedImage> editedImages){
        mEditedImages = editedImages;
    }

    @Override
    public EditedArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_recycling, parent, false);
        return new EditedArticlesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EditedArticlesViewHolder holder, int position) {
        // Throws IndexOutOfBoundsException if position is past the list's end; RecyclerView stays
        // within getItemCount.
        holder.bindArticlesInfo(mEditedImages.get(position), this);
    }

    /**
     * The position doubles as the id, so an id tracks a slot, not a particular image.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mEditedImages.size();
    }

    public void setData(List<EditView.EditedImage> editedImages){
        this.mEditedImages = editedImages;
        // Every row is rebound, because no finer change is reported.
        notifyDataSetChanged();
    }

    public OnClickStartIntent getOnClickStartIntent() {
        return mOnClickStartIntent;
    }

    public void setOnClickStartIntent(OnClickStartIntent mOnClickStartIntent) {
        this.mOnClickStartIntent = mOnClickStartIntent;
    }
}
