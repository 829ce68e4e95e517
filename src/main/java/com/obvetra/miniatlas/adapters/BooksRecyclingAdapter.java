/*
 * Shows a list of Book objects in a RecyclerView, one row each, inflated from item_book_recycling.
 * Each bind passes the holder the book at that position plus this adapter, which also keeps the
 * click listener. Because the list is held by reference, setData replaces it outright. No listener
 * exists until setOnClickStartIntent supplies one, so the getter returns null before then.
 */
package com.obvetra.miniatlas.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.Book;
import com.obvetra.miniatlas.views.BooksViewHolder;

import java.util.List;

/**
 * RecyclerView adapter listing books. Clicks are reported through OnClickStartIntent.
 */
public class BooksRecyclingAdapter extends RecyclerView.Adapter<BooksViewHolder> {

    public interface OnClickStartIntent{
        void onBookClicked(Book book, int position);
    }

    private List<Book> mBooks;
    private OnClickStartIntent mOnClickStartIntent;

    public BooksRecyclingAdapter(List<Book> books){
        // Row count and order follow this same list object.
        mBooks = books;
    }

    @Override
    public BooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_recycling, parent, false);
        return new BooksViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BooksViewHolder holder, int position) {
        // The holder gets this adapter rather than the listener.
        holder.bindBooksInfo(mBooks.get(position), this);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it names a row slot rather than a particular book.
        return position;
    }

    @Override
    public int getItemCount() {
        return mBooks.size();
    }

    public void setData(List<Book> books){
        this.mBooks = books;
        // The whole list is marked changed, so all shown rows are bound again.
        notifyDataSetChanged();
    }

    public OnClickStartIntent getOnClickStartIntent() {
        return mOnClickStartIntent;
    }

    public void setOnClickStartIntent(OnClickStartIntent mOnClickStartIntent) {
        this.mOnClickStartIntent = mOnClickStartIntent;
    }
}
