/*
 * Shows the chapters of one book, whose number comes in the BOOK_PARAMETER intent extra, as a list
 * inside the shared base frame. Tablets get a landscape, horizontally scrolling grid and an extra
 * gallery button; phones get a portrait vertical list. Tapping a chapter opens ArticleListActivity
 * for it, and the favorites button opens FavoritesActivity. While the screen is in the foreground
 * it listens for finished downloads from the S3 helper, refreshes the list, and hides the download
 * label when the last file arrives.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ChaptersRecyclingAdapter;
import com.obvetra.miniatlas.data.Chapter;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.HotFixRecyclerView;

import java.util.List;

public class ChapterActivity extends BaseActivity {
    private List<Chapter> mChapters;
    private ChaptersRecyclingAdapter mAdapter;
    private DataModel mDataModel;
    private int mBook;
    /**
     * Key under which this screen's download listener is registered and later removed; both calls
     * must use the same key.
     */
    private String mChapterKeyListener = "ChapterActivity";

    /**
     * The canonical class name makes the extra key and the tag specific to this class.
     */
    private static final String BASE_PARAM = ChapterActivity.class.getCanonicalName();
    public static final String BOOK_PARAMETER = "BOOK " + BASE_PARAM;
    public static final String TAG = "TAG " + BASE_PARAM;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById, because the base setContentView builds the frame that
        // these views live in.
        setContentView(R.layout.activity_chapter);

        // In the horizontal grid this is the span count, that is, the number of rows in each
        // column, so chapters fill a column top to bottom before moving right. Example: a value of
        // 4 with 10 chapters gives three columns of 4, 4 and 2.
        final int NUMBER_OF_CHAPTERS_PER_COLUMN = getResources().getInteger(R.integer.number_of_chapters_per_column);

        Bundle extras = getIntent().getExtras();
        // The launching intent must supply extras; getInt returns 0 when this key is missing.
        mBook = extras.getInt(BOOK_PARAMETER);

        mDataModel = DataModel.getInstance();
        mChapters = mDataModel.getChaptersForBook(mBook);
        HotFixRecyclerView hotFixRecyclerView = (HotFixRecyclerView) findViewById(R.id.recycling_view);
        RecyclerView.LayoutManager chaptersLayoutManager;

        if (Utils.isTablet(this) || Utils.isTablet7(this)) {
            // Orientation is fixed for each device class so that it matches the layout manager
            // chosen here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            chaptersLayoutManager = new GridLayoutManager(this, NUMBER_OF_CHAPTERS_PER_COLUMN);
            ((GridLayoutManager) chaptersLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            hotFixRecyclerView.setLayoutManager(chaptersLayoutManager);
            findViewById(R.id.edited_images_button).setVisibility(View.VISIBLE);
            findViewById(R.id.edited_images_button).setOnClickListener(new OnEditedClickListener());
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            chaptersLayoutManager = new LinearLayoutManager(this);
            hotFixRecyclerView.setLayoutManager(chaptersLayoutManager);
            findViewById(R.id.edited_images_button).setVisibility(View.GONE);
        }

        mAdapter = new ChaptersRecyclingAdapter(mChapters);
        mAdapter.setOnClickStartIntent(new OnChapterClickListener());
        hotFixRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.favorites_button).setOnClickListener(new OnFavoritesClickListener());
        // The header shows only the book's name, in the article slot; the empty chapter string
        // goes unused because showChapter is false.
        editHeaderTitle(false, false, true, "", mDataModel.getBook(mBook).name);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list on every return to pick up changes made while another screen was
        // showing.
        mAdapter.notifyDataSetChanged();
        // Registered in onResume and removed in onPause, so download callbacks reach this screen
        // only while it is in the foreground.
        AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(mChapterKeyListener, new OnChapterFileDownloadedListener());
    }


    @Override
    protected void onPause() {
        super.onPause();
        AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(mChapterKeyListener);
    }


    private class OnChapterClickListener implements ChaptersRecyclingAdapter.OnClickStartIntent {
        @Override
        public void onChapterClicked(Chapter chapter, int position) {
            Intent intent = new Intent(ChapterActivity.this, ArticleListActivity.class);
            intent.putExtra(ArticleListActivity.CHAPTER_PARAMETER, chapter.chapter);
            startActivity(intent);
            overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
        }
    }


    private class OnEditedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ChapterActivity.this, GalleryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
        }
    }


    private class OnFavoritesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ChapterActivity.this, FavoritesActivity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
        }
    }


    private class OnChapterFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener {
        @Override
        public void onFileDownloaded(final boolean isLast) {
            // Download callbacks may arrive off the main thread, so the view changes are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    // The last file of the batch ends the download, so the status label is
                    // removed.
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
}
