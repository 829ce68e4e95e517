/*
 * Fills one RecyclerView row for an EditView.EditedImage. The row shows a low-resolution file from
 * the app's external files directory, a title taken from the article on the edited image's page,
 * and an overlay click that reports the edited image and row position to the adapter. Rebinding a
 * recycled row replaces both the picture and the listener.
 */
package com.obvetra.miniatlas.views;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.EditedArticlesRecyclingAdapter;
import com.obvetra.miniatlas.data.DataModel;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class EditedArticlesViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageView;
    TextView mTextView;

    public EditedArticlesViewHolder(View v) {
        super(v);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mTextView = (TextView) v.findViewById(R.id.text);
    }

    public void bindArticlesInfo(EditView.EditedImage editedImage, EditedArticlesRecyclingAdapter adapter) {
        // The name from getLowFileName is resolved under getExternalFilesDir(null). Only existence
        // is checked, so a name with no saved file falls back to the get_image drawable.
        File image = new File(itemView.getContext().getExternalFilesDir(null), editedImage.getLowFileName());
        if (image.exists()) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else {
            mImageView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.get_image));
        }
        // DataModel must hold an article for this page, since its title is read without a null
        // check.
        mTextView.setText(DataModel.getInstance().getArticle(editedImage.getPage()).title);
        itemView.findViewById(R.id.button_overlay).setOnClickListener(new OnEditedArticleClickListener(editedImage, adapter));
    }

    private class OnEditedArticleClickListener implements View.OnClickListener {
        private EditView.EditedImage mArticle;
        private EditedArticlesRecyclingAdapter mAdapter;

        private OnEditedArticleClickListener(EditView.EditedImage editedImage, EditedArticlesRecyclingAdapter adapter) {
            mArticle = editedImage;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.getOnClickStartIntent().onEditArticleClicked(mArticle, getAdapterPosition());
        }
    }
}
