/*
 * Shows the user's favourite articles in a RecyclerView, as a horizontal grid on tablets and a
 * vertical list otherwise. The list is rebuilt from DataModel on every resume, switching to an
 * empty-state layout when there are none. A download listener is registered only while the
 * activity is in the foreground and refreshes the list as files arrive. Tapping an article finds
 * its index within its chapter and opens ArticlePagerActivity there.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ArticlesRecyclingAdapter;
import com.obvetra.miniatlas.adapters.ArticlesRecyclingAdapter.OnClickStartIntent;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.HotFixRecyclerView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows a list of favorites.
 */
public class FavoritesActivity extends BaseActivity {
	public static final String TAG = "TAG " + FavoritesActivity.class.getCanonicalName();

	private ArticlesRecyclingAdapter mAdapter;
	private DataModel mDataModel;
	private List<Article> mFavorites;
	/**
	 * Fixed key for this activity's listener in AmazonS3Utils; onResume registers under it and
	 * onPause removes it.
	 */
	private String mFavoriteKeyListener = "FavoriteActivity";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		// Used as the grid's span count, which for a horizontal grid is the number of rows.
		final int NUMBER_OF_ARTICLES_PER_COLUMN = getResources().getInteger(R.integer.number_of_articles_per_column);


		mDataModel = DataModel.getInstance();

		final HotFixRecyclerView recyclingView = (HotFixRecyclerView) findViewById(R.id.recycling_view);

		if ((Utils.isTablet(this)) || (Utils.isTablet7(this))) {
			final GridLayoutManager articlesLayoutManager = new GridLayoutManager(
					this, NUMBER_OF_ARTICLES_PER_COLUMN);
			articlesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
			recyclingView.setLayoutManager(articlesLayoutManager);

		} else {
			final LinearLayoutManager articlesLayoutManager = new LinearLayoutManager(
					this);
			recyclingView.setLayoutManager(articlesLayoutManager);
		}

		// mFavorites is still unset here; onResume supplies the real list through setData.
		mAdapter = new ArticlesRecyclingAdapter(mFavorites);
		mAdapter.setOnClickStartIntent(new OnArticleClickListener());

		recyclingView.setAdapter(mAdapter);

		editHeaderTitle(false, false, true, "",
				getString(R.string.favorites));
	}


	@Override
	public void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
			FlurryAgent.logEvent(getString(R.string.flurry_favorites));
		}
		// Copied into a new list so the adapter holds its own snapshot of DataModel's favourites.
		mFavorites = new ArrayList<>(mDataModel.getFavorites());

		// With no favourites the empty-state layout replaces the list.
		if (mFavorites.size() == 0) {
			findViewById(R.id.list_no_content_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.list_frame_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.list_no_content_layout).setVisibility(View.GONE);
			findViewById(R.id.list_frame_layout).setVisibility(View.VISIBLE);
		}

		mAdapter.setData(mFavorites);
		mAdapter.notifyDataSetChanged();
		// Registered on every resume under the fixed key mFavoriteKeyListener, unregistered on pause.
		AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(mFavoriteKeyListener, new OnArticleListFileDownloadedListener());

	}

	@Override
	protected void onPause() {
		super.onPause();
		AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(mFavoriteKeyListener);
	}

	/**
	 * Class to receive a callback when an article is clicked
     */
	private class OnArticleClickListener implements OnClickStartIntent {

		public OnArticleClickListener() {
			super();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvetra.miniatlas.adapters.ArticlesRecyclingAdapter.OnClickStartIntent
		 * #onArticleClicked(com.obvetra.miniatlas.data.Article, int)
		 */
		@Override
		public void onArticleClicked(Article article, int position) {
			final int chapter = article.chapter;

			// The index is the article's position in its chapter, found with equals; the third
			// article gives 2. If no entry matches, i ends equal to the chapter's size.
			int i = 0;
			for (Article a : mDataModel.getArticlesForChapter(chapter)) {
				if (a.equals(article)) {
					break;
				}
				i++;
			}

			final Intent intent = new Intent(FavoritesActivity.this,
					ArticlePagerActivity.class);
			intent.putExtra(ArticlePagerActivity.CHAPTER_PARAMETER, chapter);
			intent.putExtra(ArticlePagerActivity.ARTICLE_PARAMETER, i);
			intent.putExtra(ArticlePagerActivity.FAVORITES_PARAMETER, true);

			startActivity(intent);
			overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
		}
	}

	private class OnArticleListFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener {

		/**
		 * Database file downloads need nothing here.
		 */
		@Override
		public void onDBFileDownloaded() {

		}

		@Override
		public void onFileDownloaded(final boolean isLast) {

			// Views are touched only on the UI thread, so the refresh is posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}

					// The download indicator is hidden once the last file has arrived.
					if (isLast) {
						findViewById(R.id.download).setVisibility(View.GONE);
					}
				}
			});
		}

	}
}
