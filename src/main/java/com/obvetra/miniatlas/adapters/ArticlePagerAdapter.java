/*
 * Pages through a list of articles, making one ArticleFragment per pager position. Each fragment's
 * arguments carry the article's chapter, its index inside that chapter from DataModel, and the
 * pager position. Fragments made here are tracked from getItem until the pager destroys them. That
 * lets refreshData make each live page reload its image and lets getCurrentFragment find a page by
 * book and page.
 */
package com.obvetra.miniatlas.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.fragments.ArticleFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Articles on all of books PagerAdapter
 */

public class ArticlePagerAdapter extends FragmentStatePagerAdapter{

    private List<Article> mArticles;
    private Context mContext;
    /**
     * The fragments returned by getItem that the pager has not destroyed, kept so refreshData and
     * getCurrentFragment can reach them.
     */
    private ArrayList<ArticleFragment> mCreatedFragments;

    public ArticlePagerAdapter(Context context, FragmentManager fm, List<Article> articles){
        super(fm);
        this.mCreatedFragments = new ArrayList<>();
        this.mContext = context;
        this.mArticles = articles;
    }

    @Override
    public int getCount() {
        return this.mArticles.size();
    }

    @Override
    public Fragment getItem(int position) {

        // Throws IndexOutOfBoundsException if position is outside the list; the pager only asks
        // for 0 to getCount() minus 1.
        Article article = mArticles.get(position);

        ArticleFragment articleMenuFragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ArticleFragment.CHAPTER_PARAMETER, article.chapter);
        // The article's index within its chapter comes from DataModel, not from the article
        // itself.
        int articlePosition = DataModel.getInstance().getArticlePositionInChapter(article);

        bundle.putInt(ArticleFragment.ARTICLE_PARAMETER, articlePosition);
        bundle.putInt(ArticleFragment.PAGER_POSITION, position);
        articleMenuFragment.setArguments(bundle);
        addFragmentToList(articleMenuFragment);

        return articleMenuFragment;
    }

    private void addFragmentToList(ArticleFragment fragment) {
        mCreatedFragments.add(fragment);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mCreatedFragments.remove(object);
        super.destroyItem(container, position, object);
    }

    public void refreshData(){
        for (ArticleFragment fragment : mCreatedFragments) {
            fragment.reloadImage();
        }
    }

    /**
     * Compares each tracked fragment's book with the book of the article's chapter, and its page
     * with the article's page. The first match wins. Null comes back when no live fragment shows
     * that article, for example after the pager destroyed it.
     */
    public Fragment getCurrentFragment(Article article){
        ArticleFragment currentFragment = null;

        for (ArticleFragment fragment : mCreatedFragments) {
            if ((fragment.getBook() == DataModel.getInstance().getChapter(article).book) &&
                fragment.getPage() == article.page){

                currentFragment = fragment;
                break;
            }
        }
        return currentFragment;
    }

}
