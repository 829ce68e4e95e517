/*
 * Fills one RecyclerView row for an Article with a thumbnail, the article title and a click
 * handler on the overlay button. The constructor looks up the child views once. bindArticlesInfo
 * runs each time the row is reused, and a click reports the article and the row's position to the
 * adapter's callback.
 */
package com.obvetra.miniatlas.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ArticlesRecyclingAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class ArticlesViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageView;
    TextView mTextView;
    Bitmap bitmap = null;

    public ArticlesViewHolder(View v) {
        super(v);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTextView = (TextView) v.findViewById(R.id.text);
    }

    /**
     * When Utils returns no file, the row shows the get_image drawable instead.
     * BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the image
     * view empty.
     */
    public void bindArticlesInfo(Article article, ArticlesRecyclingAdapter adapter) {
        File image = Utils.getImageLowFile(itemView.getContext(), DataModel.getInstance().getBook(article).book, article.page);
        if (image != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else {
            mImageView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.get_image));
        }
        mTextView.setText(article.title);
        // Each bind sets a new listener in place of the old one, so a recycled row never reports
        // the article it showed before.
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnArticleClickListener(article, adapter));
    }

    private class OnArticleClickListener implements View.OnClickListener {
        private Article mArticle;
        private ArticlesRecyclingAdapter mAdapter;

        private OnArticleClickListener(Article article, ArticlesRecyclingAdapter adapter) {
            mArticle = article;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read when the click happens, so it follows later moves in the
            // list; it is RecyclerView.NO_POSITION (-1) while the item is being removed.
            mAdapter.getOnClickStartIntent().onArticleClicked(mArticle, getAdapterPosition());
        }
    }
}
