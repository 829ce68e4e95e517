/*
 * Runs the query string from the intent against the article database and shows the matches in a
 * horizontally scrolling grid. Tapping a match opens ArticlePagerActivity at that article's
 * position within its chapter. While the activity is resumed, it listens for downloaded files so
 * the grid redraws as files arrive, and it hides the download indicator after the last one. The
 * listener is registered in onResume and removed in onPause under one fixed key. A Flurry
 * analytics session spans onStart to onStop when the ENABLE_FLURRY flag is on.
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
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * Intent extra that carries the search text; onCreate reads it without a null check on the
     * extras.
     */
    public static final String QUERY = "FIND ARTICLES QUERY";

    private static final String BASE_PARAM = SearchActivity.class.getCanonicalName();
    public static final String TAG = "TAG " + BASE_PARAM;

    private ArticlesRecyclingAdapter mAdapter;

    private DataModel mDataModel;

    private List<Article> mArticles;

    /**
     * The same key must be passed to register and unregister, so that onPause removes the listener
     * added in onResume.
     */
    private String mArticleListKeyListener = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        // Tablets follow the sensor between the two landscape orientations; phones stay in
        // portrait.
        if (Utils.isTablet(this) || Utils.isTablet7(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // With horizontal orientation, the grid's span count is the number of items stacked in
        // each column.
        final int NUMBER_OF_ARTICLES_PER_COLUMN = getResources().getInteger(R.integer.number_of_full_articles_per_column);

        mDataModel = DataModel.getInstance();

        String query = getIntent().getExtras().getString(QUERY);

        Log.d(TAG, "Query = " + query);

        // The result list is kept and handed to the adapter, which redraws from it on each
        // notifyDataSetChanged.
        mArticles = mDataModel.getMiniAtlasDB().findArticles(query);

        Log.d("MiniAtlas", "ArticleListActivity onCreate() displaying articles[" + mArticles.size() + "]");

        HotFixRecyclerView hotFixRecyclerView = (HotFixRecyclerView) findViewById(R.id.recycling_view);
        GridLayoutManager articlesLayoutManager = new GridLayoutManager(this, NUMBER_OF_ARTICLES_PER_COLUMN);
        articlesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        hotFixRecyclerView.setLayoutManager(articlesLayoutManager);

        mAdapter = new ArticlesRecyclingAdapter(mArticles);
        mAdapter.setOnClickStartIntent(new OnArticleClickListener());
        hotFixRecyclerView.setAdapter(mAdapter);

        editHeaderTitle(true, false, false, "", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
            FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Files may have arrived while the activity was paused, when no listener was registered,
        // so the grid is redrawn on every resume.
        mAdapter.notifyDataSetChanged();

        AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(mArticleListKeyListener, new OnArticleListFileDownloadedListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(mArticleListKeyListener);
    }

    private class OnArticleListFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener {
        @Override
        public void onFileDownloaded(final boolean isLast) {
            // The callback may arrive off the UI thread, so the view work is moved onto it.
            SearchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // isLast marks the final file, after which the download indicator is removed
                    // from the layout flow.
                    if (isLast) {
                        findViewById(R.id.download).setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onDBFileDownloaded() {

        }
    }

    private class OnArticleClickListener implements ArticlesRecyclingAdapter.OnClickStartIntent {
        @Override
        public void onArticleClicked(Article article, int position) {
            Intent intent = new Intent(SearchActivity.this, ArticlePagerActivity.class);
            intent.putExtra(ArticlePagerActivity.CHAPTER_PARAMETER, article.chapter);

            // Stays 0 when the article is not found in its chapter, so the pager then opens at the
            // chapter's first article.
            int articlePosition = 0;

            List<Article> articleArrayList = DataModel.getInstance().getArticlesForChapter(article.chapter);

            // The loop has no break, so the last equal article wins. In a chapter list [a, b, c],
            // clicking an article equal to b gives position 1.
            for (int i = 0; i < articleArrayList.size(); i++) {
                if (article.equals(articleArrayList.get(i))) {
                    articlePosition = i;
                }
            }

            intent.putExtra(ArticlePagerActivity.ARTICLE_PARAMETER, articlePosition);

            startActivity(intent);
            overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
        }
    }
}
