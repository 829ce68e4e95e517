/*
 * Fills one RecyclerView row for a Book with its cover image, its name and a click handler on the
 * book_button view. The constructor looks up the two child views once. bindBooksInfo runs each
 * time the row is reused and passes a click, with the book and the row's position, to the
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
import com.obvetra.miniatlas.adapters.BooksRecyclingAdapter;
import com.obvetra.miniatlas.data.Book;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

/**
 * Provide views to RecyclerView with data to display
 */
public class BooksViewHolder extends RecyclerView.ViewHolder {
    ImageView mImageView;
    TextView mTextView;
    Bitmap bitmap = null;

    public BooksViewHolder(View v) {
        super(v);
        mImageView = (ImageView) v.findViewById(R.id.book_image);
        mTextView = (TextView) v.findViewById(R.id.book_title_text);
    }

    public void bindBooksInfo(Book book, BooksRecyclingAdapter adapter){

        // The cover file is looked up by the book's book field, and a null result falls back to
        // the get_image drawable below.
        File image = Utils.getBookFile(itemView.getContext(), book.book);

        if(image != null) {
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        } else{
            mImageView.setImageDrawable(itemView.getResources().getDrawable(R.drawable.get_image));
        }
        mTextView.setText(book.name);
        // Each bind sets a new listener in place of the old one, so a reused row reports only the
        // book it now shows.
        itemView.findViewById(R.id.book_button).setOnClickListener(new OnBookClickListener(book, adapter));
    }

    private class OnBookClickListener implements View.OnClickListener {
        private Book mBook;
        private BooksRecyclingAdapter mAdapter;

        private OnBookClickListener(Book book, BooksRecyclingAdapter adapter) {
            mBook = book;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.getOnClickStartIntent().onBookClicked(mBook, getAdapterPosition());
        }
    }
}
