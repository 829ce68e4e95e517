/*
 * Fills one row of the recent-content RecyclerView with an article's low-resolution image, its
 * title and an overlay click. The click passes the article and the row's position to the adapter's
 * onArticleClicked callback. The image is looked up as in the plain article row: the article's
 * book, found through DataModel, and the article's page pick the file.
 */
package com.obvetra.miniatlas.views;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.RecentContentRecyclingAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class RecentViewHolder extends RecyclerView.ViewHolder {
    private ImageView mImageView;
    private TextView mTextView;
    private FrameLayout mContainer;

    public RecentViewHolder(View v) {
        super(v);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTextView = (TextView) v.findViewById(R.id.text);
        mContainer = (FrameLayout) v.findViewById(R.id.container);
    }

    public void bindArticlesInfo(Article article, RecentContentRecyclingAdapter adapter) {
        File image = Utils.getImageLowFile(itemView.getContext(), DataModel.getInstance().getBook(article).book, article.page);
        // A null file shows the get_image drawable, and a file that decodes to null leaves the
        // view blank.
        if (image != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else {
            mImageView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.get_image));
        }
        mTextView.setText(article.title);
        // Replacing the listener on every bind keeps a recycled row from reporting the article it
        // showed before.
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnArticleClickListener(article, adapter));
    }

    private class OnArticleClickListener implements View.OnClickListener {
        private Article mArticle;
        private RecentContentRecyclingAdapter mAdapter;

        private OnArticleClickListener(Article article, RecentContentRecyclingAdapter adapter) {
            mArticle = article;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it can be RecyclerView.NO_POSITION (-1) while
            // the item is leaving the list.
            mAdapter.getOnClickStartIntent().onArticleClicked(mArticle, getAdapterPosition());
        }
    }
}
