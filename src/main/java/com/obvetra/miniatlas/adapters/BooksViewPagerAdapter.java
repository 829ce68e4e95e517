package com.obvetra.miniatlas.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obvetra.miniatlas.data.Book;
import com.obvetra.miniatlas.fragments.BookFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * MainMenu ViewPager adapter to show all books in main menu.
 */

public class BooksViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Book> mBooks;
    /**
     * Position of the page the pager shows: set by setPrimaryItem, and by getItem when the page
     * change listener asks for the page a scroll reached (prefetches are followed by setPrimaryItem).
     */
    private int mPosition;
    /**
     * Fragments the pager holds, from instantiateItem to destroyItem. refreshData and hideUserButton
     * apply to each of them.
     */
    private ArrayList<BookFragment> mCreatedFragments;

    public BooksViewPagerAdapter(FragmentManager fm, List<Book> books){
        super(fm);
        this.mCreatedFragments = new ArrayList<>();

        mBooks = books;

    }

    @Override
    public int getCount() {
        return this.mBooks.size();
    }

    @Override
    public Fragment getItem(int position) {
        BookFragment bookFragment = new BookFragment();
        Bundle bundle = new Bundle();
        // Only the book id goes into the fragment's arguments.
        bundle.putInt(BookFragment.BOOK_ID, mBooks.get(position).book);
        bookFragment.setArguments(bundle);
        mPosition = position;

        return bookFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookFragment bookFragment = (BookFragment) super.instantiateItem(container, position);
        if (!mCreatedFragments.contains(bookFragment))
            addFragmentToList(bookFragment);
        return bookFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mCreatedFragments.remove(object);
    }

    /**
     * Every page is made again on notifyDataSetChanged, so it shows the book now at its position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mPosition = position;
    }

    private void addFragmentToList(BookFragment fragment) {
        mCreatedFragments.add(fragment);
    }

    public int getPosition(){
        return this.mPosition;
    }

    public void setData(List<Book> books) {
        this.mBooks = books;
        notifyDataSetChanged();
    }

    public void refreshData(){
        for (BookFragment fragment : mCreatedFragments) {
            fragment.reloadImage();
        }
    }

    public void hideUserButton(){
        for (BookFragment fragment : mCreatedFragments) {
            fragment.hideUserButton();
        }
    }

}
