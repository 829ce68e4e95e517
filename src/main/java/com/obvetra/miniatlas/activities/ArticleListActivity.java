/*
 * Shows the articles of one chapter, whose index comes from the starting intent. Tablets get a
 * sideways-scrolling grid and phones a vertical list. Tapping an article opens
 * ArticlePagerActivity at that chapter and position. While resumed, the activity registers a
 * download listener with AmazonS3Utils under a fixed key. The listener refreshes the list after
 * each downloaded file and hides the download indicator after the last one, and it is unregistered
 * in onPause.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ArticlesRecyclingAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.HotFixRecyclerView;

import java.util.List;

public class ArticleListActivity extends BaseActivity {

    /**
     * The canonical class name makes the extra keys unique, e.g. CHAPTER_PARAMETER is "CHAPTER
     * com.obvetra.miniatlas.activities.ArticleListActivity".
     */
    private static final String BASE_PARAM = ArticleListActivity.class.getCanonicalName();
    public static final String TAG = "TAG " + BASE_PARAM;
    public static final String CHAPTER_PARAMETER = "CHAPTER " + BASE_PARAM;

    private DataModel mDataModel;
    private List<Article> mArticles;
    private ArticlesRecyclingAdapter mAdapter;
    private int mChapter;

    /**
     * Registration in onResume and removal in onPause must use this same key.
     */
    private String mArticleListKeyListener = "ArticleListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        if (Utils.isTablet(this) || Utils.isTablet7(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // With the grid's HORIZONTAL orientation, the span count is the number of articles stacked
        // in each column.
        final int NUMBER_OF_ARTICLES_PER_COLUMN = getResources().getInteger(R.integer.number_of_full_articles_per_column);
        // getExtras() returns null if the intent has no extras, which throws here; a missing key
        // gives chapter 0.
        mChapter = getIntent().getExtras().getInt(CHAPTER_PARAMETER, 0);

        mDataModel = DataModel.getInstance();
        mArticles = mDataModel.getArticlesForChapter(mChapter);
        Log.d("MiniAtlas", "ArticleListActivity onCreate() displaying articles[" + mArticles.size() + "]");

        HotFixRecyclerView hotFixRecyclerView = (HotFixRecyclerView)this.findViewById(R.id.recycling_view);
        //Recycling View
        if (Utils.isTablet(this) || Utils.isTablet7(this)){
            GridLayoutManager articlesLayoutManager = new GridLayoutManager(this, NUMBER_OF_ARTICLES_PER_COLUMN);
            articlesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            hotFixRecyclerView.setLayoutManager(articlesLayoutManager);
        }else{
            LinearLayoutManager articlesLayoutManager = new LinearLayoutManager(this);
            hotFixRecyclerView.setLayoutManager(articlesLayoutManager);
        }

        mAdapter = new ArticlesRecyclingAdapter(mArticles);
        mAdapter.setOnClickStartIntent(new OnArticleClickListener());
        hotFixRecyclerView.setAdapter(mAdapter);

        // The header shows the chapter's book name and the chapter name, both looked up from
        // mChapter.
        editHeaderTitle(false,
                true,
                true,
                mDataModel.getBook(mDataModel.getChapter(mChapter)).name,
                mDataModel.getChapter(mChapter).name);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on resume because files may have finished downloading while paused, when no
        // listener was registered.
        mAdapter.notifyDataSetChanged();

        AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(
                mArticleListKeyListener, new ArticleListActivity.OnArticleListFileDownloadedListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(
                mArticleListKeyListener);
    }

    public int getChapter(){
        return mChapter;
    }

    private class OnArticleClickListener implements ArticlesRecyclingAdapter.OnClickStartIntent{

        @Override
        public void onArticleClicked(Article article, final int position) {
            Intent intent = new Intent(ArticleListActivity.this, ArticlePagerActivity.class);
            // Sends the clicked article's own chapter, and its adapter position as the article
            // index.
            intent.putExtra(ArticlePagerActivity.CHAPTER_PARAMETER, article.chapter);
            intent.putExtra(ArticlePagerActivity.ARTICLE_PARAMETER, position);
            startActivity(intent);
            overridePendingTransition(R.animator.activity_slide_disappears,
                    R.animator.activity_slide_appears);
        }
    }

    private class OnArticleListFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener{

        @Override
        public void onFileDownloaded(final boolean isLast) {
            // The download callback may come off the main thread, so view changes go through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Guards against callbacks that arrive before onCreate has created the
                    // adapter.
                    if (mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                    if (isLast) {
                        // Hides the view with id download once the last file has arrived.
                        findViewById(R.id.download).setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onDBFileDownloaded() {

        }
    }

}
