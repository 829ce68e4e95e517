/*
 * Shows one chapter's articles, or the user's favorites, as a swipeable pager with a toolbar for
 * text size, favorites, zoom, sharing, editing and a text dialog. onCreate picks the list and the
 * starting index from the intent extras or saved state, then wires the pager and the toolbar
 * buttons. mArticleIndex and mCurrentArticle are the shared state that the page-change listener
 * and the arrow buttons keep in step with the pager. While the activity is resumed it listens for
 * finished downloads and refreshes the pager. Fragments register a static text-change callback so
 * that text resizing on tablets reaches all of them.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.adapters.ArticlePagerAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.fragments.ArticleFragment;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.TintableButton;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ArticlePagerActivity extends BaseActivity {

  /**
   * Prefixing every key with the canonical class name keeps these extras distinct from other
   * activities' keys, so callers must build the intent with these constants.
   */
  private static final String BASE_PARAM = ArticlePagerActivity.class.getCanonicalName();
  public static final String CHAPTER_PARAMETER = BASE_PARAM + ".CHAPTER";
  public static final String ARTICLE_PARAMETER = BASE_PARAM + ".ARTICLE";
  public static final String ARTICLE_TITLE_PARAMETER = BASE_PARAM + ".ARTICLE_TITLE";
  public static final String FAVORITES_PARAMETER = BASE_PARAM + ".FAVORITE";
  public static final String SEARCH_QUERY_PARAMETER = BASE_PARAM + ".SEARCH_QUERY";

  /**
   * onSaveInstanceState stores the index under this key and onCreate reads it back, so a recreated
   * activity reopens the same page.
   */
  public static final String ARTICLE_INDEX_SAVE_STATE = BASE_PARAM + ".ARTICLE_INDEX";
  public static final String TAG = BASE_PARAM + ".TAG";

  /**
   * Static, so it is shared by every instance of the activity and outlives any one of them.
   * Fragments add themselves through addArticleFragment, and only removeArticleFragment takes them
   * out again.
   */
  private static HashMap<ArticleFragment, OnTextChangesListener> mArticleFragment =
      new HashMap<ArticleFragment, OnTextChangesListener>();

  /**
   * Size of mArticles, cached in onCreate; the next arrow clamps against it.
   */
  private int mArticleCount;
  /**
   * Position of the shown article in mArticles; it must stay within 0 to size-1 because the code
   * passes it to mArticles.get.
   */
  private int mArticleIndex;
  /**
   * Key for the download listener registered in onResume and removed in onPause; both calls must
   * use the same key.
   */
  private String mArticleListKeyListener = "ArticlePagerActivity";
  private Article mCurrentArticle;
  private List<Article> mArticles;
  private ArticlePagerAdapter mArticlePagerAdapter;
  private DataModel mDataModel;
  /**
   * True when the pager shows favorites instead of a chapter; pages shown in this mode are never
   * added to recent history.
   */
  private boolean mFavorites;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_article_pager);

    // Tablets are locked to landscape, which the sensor may flip; phones are locked to portrait.
    if (Utils.isTablet(this) || Utils.isTablet7(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    mDataModel = DataModel.getInstance();
    // getExtras() is dereferenced directly, so the activity has to be started with at least one
    // extra; missing keys fall back to chapter 0, article 0 and no favorites.
    int chapter = getIntent().getExtras().getInt(CHAPTER_PARAMETER, 0);
    int articleIndexInChapter = getIntent().getExtras().getInt(ARTICLE_PARAMETER, 0);
    mFavorites = getIntent().getExtras().getBoolean(FAVORITES_PARAMETER, false);
    getIntent().getExtras().getString(SEARCH_QUERY_PARAMETER);

    if (mFavorites) {
      mArticles = mDataModel.getFavorites();

      // The chapter and in-chapter position from the intent are matched against each favorite.
      // Example: favorites [A in chapter 2 at position 0, B in chapter 3 at position 1] with
      // chapter 3 and article 1: A does not match and raises the index to 1, B matches and the
      // loop stops at 1. The opened article has to be among the favorites, since the index is used
      // to read the list below.
      mArticleIndex = 0;
      for (Article article : mArticles) {
        if (article.chapter == chapter && mDataModel.getArticlePositionInChapter(article) == articleIndexInChapter) {
          break;
        } else {
          mArticleIndex++;
        }
      }
    } else {
      mArticles = mDataModel.getArticlesForChapter(chapter);
      // A title, when given, takes priority over the numeric position; if no article has that
      // title the index keeps its initial value of 0.
      if (getIntent().getExtras().containsKey(ARTICLE_TITLE_PARAMETER)) {
        String title = getIntent().getExtras().getString(ARTICLE_TITLE_PARAMETER);
        for (int i = 0; i < mArticles.size(); ++i) {
          if (mArticles.get(i).title.equals(title)) {
            mArticleIndex = i;
            break;
          }
        }
      } else {
        mArticleIndex = articleIndexInChapter;
      }
    }

    // Restore the current article index
    if (savedInstanceState != null) {
      // Saved state overrides the index derived from the extras, so after a rotation the pager
      // reopens on the page last shown rather than on the one the intent named.
      mArticleIndex = savedInstanceState.getInt(ARTICLE_INDEX_SAVE_STATE, mArticleIndex);
    }

    mArticleCount = mArticles.size();
    // mArticleIndex must be a valid position here, or get throws.
    mCurrentArticle = mArticles.get(mArticleIndex);
    editHeaderTitle(false, false, true, "", mCurrentArticle.title);

    mArticlePagerAdapter = new ArticlePagerAdapter(this, getSupportFragmentManager(), mArticles);
    final com.obvetra.miniatlas.views.ViewPager viewPager =
        (com.obvetra.miniatlas.views.ViewPager) findViewById(R.id.simple_pager_pager);
    viewPager.setAdapter(mArticlePagerAdapter);
    // Pager positions equal indices in mArticles because the adapter is built on the same list.
    viewPager.setCurrentItem(mArticleIndex);
    viewPager.setOnPageChangeListener(new OnPageChangeListener());

    // Both arrows share one listener class, which tells them apart by view id.
    findViewById(R.id.previous).setOnClickListener(new OnArrowClickListener());
    findViewById(R.id.next).setOnClickListener(new OnArrowClickListener());

    TintableButton smallerText = (TintableButton) findViewById(R.id.font_text_smaller);
    TintableButton greaterText = (TintableButton) findViewById(R.id.font_text_greater);

    smallerText.setOnClickListener(new OnTextSizeClickListener());
    greaterText.setOnClickListener(new OnTextSizeClickListener());
    // A selected button marks a limit: smaller is selected at SMALL, greater at LARGE, and neither
    // at MEDIUM; OnTextSizeClickListener keeps the same scheme.
    switch (mDataModel.getTextSize()) {
      case SMALL:
        smallerText.setSelected(true);
        greaterText.setSelected(false);
        break;
      case MEDIUM:
        smallerText.setSelected(false);
        greaterText.setSelected(false);
        break;
      case LARGE:
        smallerText.setSelected(false);
        greaterText.setSelected(true);
        break;
      default:
        break;
    }

    // Reflects whether the first article is already a favorite; onPageSelected refreshes it on
    // each page change.
    findViewById(R.id.image_favorites).setSelected(isFavorite());

    findViewById(R.id.image_zoom).setOnClickListener(new OnZoomClickListener());
    findViewById(R.id.image_favorites).setOnClickListener(new OnFavoritesClickListener());
    findViewById(R.id.image_save).setOnClickListener(new OnShareClickListener());
    // Tablets get the edit action and lose the delete icon. Phones get the text dialog instead,
    // and only when the ENABLE_TEXT resource is true.
    if (Utils.isTablet7(this) || Utils.isTablet(this)) {
      findViewById(R.id.image_edit).setOnClickListener(new OnEditClickListener());
      findViewById(R.id.image_delete).setVisibility(View.GONE);
    } else {
      if (getResources().getBoolean(R.bool.ENABLE_TEXT)) {
        // The text button is hidden for an article with empty text; this is set here from the
        // first article only.
        if (mCurrentArticle.text.equals("")) {
          findViewById(R.id.image_text).setVisibility(View.GONE);
        } else {
          findViewById(R.id.image_text).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.image_text).setOnClickListener(new OnTextClickListener());
        findViewById(R.id.text_background).setOnClickListener(new OnTextBackgroundClickListener());
      }
    }

    // Selected arrows act as disabled, because OnArrowClickListener ignores a click on a selected
    // arrow. With a one-article list both arrows start selected.
    if (mArticleIndex == 0) {
      findViewById(R.id.previous).setSelected(true);
    }
    if (mArticleIndex == mArticles.size() - 1) {
      findViewById(R.id.next).setSelected(true);
    }

    // Add this article in Recent History if not "Favorites"
    // and if based on this article there is a PDF or IMAGEFILE
    int articleBook = mDataModel.getBook(mCurrentArticle).book;
    // Only articles whose image or PDF file already exists on the device go into recent history,
    // and never in favorites mode; onPageSelected repeats the same test for later pages.
    File imageFile = Utils.getImageFile(this, articleBook, mCurrentArticle.page);
    File pdfFile = Utils.getPDFFile(this, articleBook, mCurrentArticle.page);
    if (!mFavorites && ((imageFile != null && imageFile.exists()) || (pdfFile != null && pdfFile.exists()))) {
      mDataModel.addRecentArticles(mCurrentArticle);
    }
  }

  public void onResume() {
    super.onResume();

    showFooter();

    setRightButtonsVisibility();

    // Registered here and removed in onPause, so downloads refresh the pager only while the
    // activity is in the foreground.
    AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(mArticleListKeyListener, new OnArticlePagerFileDownloadedListener());
  } //onResume()

  @Override
  protected void onPause() {
    super.onPause();

    AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(mArticleListKeyListener);
  }

  public void onStop() {
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the index is saved; onCreate rebuilds the list itself from the extras.
    outState.putInt(ARTICLE_INDEX_SAVE_STATE, mArticleIndex);
  }

  /**
   * Only some buttons are touched per format: a video page hides sharing, image and PDF pages show
   * it again. A LINK_5 article changes nothing, so it keeps whatever the previous page left visible.
   */
  private void setRightButtonsVisibility() {
    // The favorites icon is shown for every format.
    findViewById(R.id.image_favorites).setVisibility(View.VISIBLE);

    if (mCurrentArticle.format == Article.articleType.VIDEO_2) {
      if (Utils.isTablet7(this) || Utils.isTablet(this)) {
        findViewById(R.id.image_edit).setVisibility(View.GONE);
      }
      findViewById(R.id.image_save).setVisibility(View.GONE);
      findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);
    } else if (mCurrentArticle.format == Article.articleType.LINK_5) {
      // Nothing to do
    } else if (mCurrentArticle.format == Article.articleType.PDF_3) {
      if (Utils.isTablet7(this) || Utils.isTablet(this)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.image_zoom).setVisibility(View.GONE);
        }
        findViewById(R.id.image_edit).setVisibility(View.GONE);
      }
      findViewById(R.id.image_save).setVisibility(View.VISIBLE);

    } else if (mCurrentArticle.format == Article.articleType.IMAGE_0) {
      if (Utils.isTablet7(this) || Utils.isTablet(this)) {
        findViewById(R.id.image_edit).setVisibility(View.VISIBLE);
      }
      findViewById(R.id.image_save).setVisibility(View.VISIBLE);
      findViewById(R.id.image_zoom).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Registering the same fragment again replaces its listener; the map is static, so no activity
   * instance is needed.
   */
  public static void addArticleFragment(ArticleFragment articleFragment, OnTextChangesListener listener) {
    mArticleFragment.put(articleFragment, listener);
  }

  public static void removeArticleFragment(ArticleFragment articleFragment) {
    mArticleFragment.remove(articleFragment);
  }

  /**
   * Implemented by the fragments registered through addArticleFragment; on tablets textChanged is
   * called on each of them after the stored text size changes.
   */
  public interface OnTextChangesListener {
    void textChanged();
  }

  //----------------------------------------------------------------------------

  private class OnTextSizeClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Steps one size away from the stored value, up or down depending on which button was
      // clicked.
      DataModel.TextSize textSize = mDataModel.getTextSize();
      switch (view.getId()) {
        case R.id.font_text_greater:
          textSize = textSize.getGreaterTextSize();
          break;
        case R.id.font_text_smaller:
          textSize = textSize.getSmallerTextSize();
          break;
      }
      TintableButton smallerText = (TintableButton) findViewById(R.id.font_text_smaller);
      TintableButton greaterText = (TintableButton) findViewById(R.id.font_text_greater);
      // Medium is the fallback dimension for a size outside the three cases.
      float textSizeValue = getResources().getDimension(R.dimen.article_text_medium);
      switch (textSize) {
        case SMALL:
          smallerText.setSelected(true);
          greaterText.setSelected(false);
          textSizeValue = getResources().getDimension(R.dimen.article_text_small);
          break;
        case MEDIUM:
          smallerText.setSelected(false);
          greaterText.setSelected(false);
          textSizeValue = getResources().getDimension(R.dimen.article_text_medium);
          break;
        case LARGE:
          smallerText.setSelected(false);
          greaterText.setSelected(true);
          textSizeValue = getResources().getDimension(R.dimen.article_text_large);
          break;
        default:
          break;
      }
      // The new size is stored before the fragments are notified, so any listener that reads it
      // from the data model gets the new value.
      mDataModel.setTextSize(textSize);
      if (Utils.isTablet7(ArticlePagerActivity.this) || Utils.isTablet(ArticlePagerActivity.this)) {
        // Tablets notify every registered fragment through the static map, while phones resize
        // only the text dialog's TextView. getDimension returns pixels, hence COMPLEX_UNIT_PX.
        for (ArticleFragment fragment : mArticleFragment.keySet()) {
          mArticleFragment.get(fragment).textChanged();
        }
      } else {
        Log.d("ArticlePagerActivity", "TextSize [" + textSizeValue + "]");
        TextView text = (TextView) findViewById(R.id.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeValue);
      }
    }

  } //OnTextSizeClickListener

  private class OnArrowClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      int currentViewId = view.getId();
      // A selected arrow marks the first or last page, so the click does nothing.
      if (!findViewById(currentViewId).isSelected()) {
        // Both arrows are cleared, then the one at a limit is set again. Example: with 5 articles
        // and index 3, next gives 4, which equals size-1, so next becomes selected and further
        // next clicks are ignored.
        findViewById(R.id.previous).setSelected(false);
        findViewById(R.id.next).setSelected(false);
        if (currentViewId == R.id.previous) {
          mArticleIndex--;
          if (mArticleIndex < 0) {
            mArticleIndex = 0;
          }
          if (mArticleIndex == 0) {
            findViewById(R.id.previous).setSelected(true);
          }
        } else if (currentViewId == R.id.next) {
          mArticleIndex++;
          if (mArticleIndex >= mArticleCount) {
            mArticleIndex = mArticleCount - 1;
          }
          if (mArticleIndex == mArticles.size() - 1) {
            findViewById(R.id.next).setSelected(true);
          }
        }

        final com.obvetra.miniatlas.views.ViewPager viewPager =
            (com.obvetra.miniatlas.views.ViewPager) findViewById(R.id.simple_pager_pager);
        // Moves the pager to the new index; mCurrentArticle is updated here too, so the toolbar
        // actions use the article now in view.
        viewPager.setCurrentItem(mArticleIndex);
        mCurrentArticle = mArticles.get(mArticleIndex);
      }
    }
  }

  private class OnPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // Runs when the pager selects a new page, for example after a swipe. It keeps the index,
      // current article, recent history, toolbar buttons, header title and star in line with the
      // visible page.
      mArticleIndex = position;
      mCurrentArticle = mArticles.get(position);
      int articleBook = mDataModel.getBook(mCurrentArticle).book;
      File imageFile = Utils.getImageFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
      File pdfFile = Utils.getPDFFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
      if (!mFavorites && ((imageFile != null && imageFile.exists()) || (pdfFile != null && pdfFile.exists()))) {
        mDataModel.addRecentArticles(mCurrentArticle);
      }

      setRightButtonsVisibility();

      editHeaderTitle(false, false, true, "", mCurrentArticle.title);

      if (isFavorite()) {
        findViewById(R.id.image_favorites).setSelected(true);
      } else {
        findViewById(R.id.image_favorites).setSelected(false);
      }

      // Same arrow scheme as in onCreate: both are cleared, then one is selected again at the
      // first or last position.
      findViewById(R.id.previous).setSelected(false);
      findViewById(R.id.next).setSelected(false);
      if (mArticleIndex == 0) {
        findViewById(R.id.previous).setSelected(true);
      }
      if (mArticleIndex == mArticles.size() - 1) {
        findViewById(R.id.next).setSelected(true);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }

  private class OnTextBackgroundClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Tapping the background closes the text dialog that OnTextClickListener opens.
      findViewById(R.id.dialog_text_layout).setVisibility(View.GONE);
    }
  }

  private class OnTextClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // The dialog is refilled from the current article on each open, so it always shows the page
      // in view.
      findViewById(R.id.dialog_text_layout).setVisibility(View.VISIBLE);
      TextView title = (TextView) findViewById(R.id.title);
      title.setText(mCurrentArticle.title);
      TextView text = (TextView) findViewById(R.id.text);
      text.setText(mCurrentArticle.text);
    }
  }

  private class OnArticlePagerFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener {

    @Override
    public void onFileDownloaded(final boolean last) {
      // runOnUiThread runs the view updates on the main thread, the only thread where views may be
      // changed.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mArticlePagerAdapter != null) {
            mArticlePagerAdapter.refreshData();
          }
          // When last is true the download indicator is hidden; earlier calls only refresh the
          // pages.
          if (last) {
            findViewById(R.id.download).setVisibility(View.GONE);
          }
        }
      });
    }

    @Override
    public void onDBFileDownloaded() {
    }
  }

  private class OnZoomClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // A full-screen viewer opens only when the page's image or PDF file exists on the device: a
      // video goes to the player, an image to the image preview and a PDF to the PDF preview.
      Intent intent = null;
      int articleBook = mDataModel.getBook(mCurrentArticle).book;
      File imageFile = Utils.getImageFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
      File pdfFile = Utils.getPDFFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
      if ((imageFile != null && imageFile.exists()) || (pdfFile != null && pdfFile.exists())) {
        if (mCurrentArticle.format == Article.articleType.VIDEO_2) {
          intent = new Intent(ArticlePagerActivity.this, VideoActivity.class);
          intent.putExtra(VideoActivity.VIDEO_PARAMETER, mCurrentArticle.page);
          intent.putExtra(VideoActivity.BOOK_PAGE, articleBook);
        } else if (mCurrentArticle.format == Article.articleType.LINK_5) {
          // Nothing to do
        } else if (mCurrentArticle.format == Article.articleType.IMAGE_0) {
          intent = new Intent(ArticlePagerActivity.this, ImagePreviewActivity.class);
          intent.putExtra(ImagePreviewActivity.ARTICLE_PAGE, mCurrentArticle.page);
          intent.putExtra(ImagePreviewActivity.BOOK_PAGE, articleBook);
        }
        // PDF_3 is checked separately from the chain above; the intent it builds replaces any
        // earlier one. A link page builds none, so nothing is started.
        if (mCurrentArticle.format == Article.articleType.PDF_3) {
          intent = new Intent(ArticlePagerActivity.this, PdfPreviewActivity.class);
          intent.putExtra(PdfPreviewActivity.ARTICLE_PAGE, mCurrentArticle.page);
          intent.putExtra(PdfPreviewActivity.BOOK_PAGE, articleBook);
        }
        if (intent != null) startActivity(intent);
        overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
      }
    }
  } //OnZoomClickListener

  private class OnShareClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
        FlurryAgent.logEvent(getString(R.string.flurry_share));
      }
      // Each format is shared differently: link, video and PDF pages delegate to the adapter's
      // current fragment, while an image page is sent directly as a file through ACTION_SEND.
      int articleBook = mDataModel.getBook(mCurrentArticle).book;
      int articlePage = mCurrentArticle.page;
      if (mCurrentArticle.format == Article.articleType.LINK_5) {
        Log.d(TAG, "OnShareClickListener() Render LINK");
        ArticleFragment linkFragment =
            (ArticleFragment) mArticlePagerAdapter.getCurrentFragment(mCurrentArticle);
        linkFragment.shareLinkPage();
      } else if (mCurrentArticle.format == Article.articleType.VIDEO_2) {
        Log.d(TAG, "OnShareClickListener() Render VIDEO");
        VideoView videoView = (VideoView) findViewById(R.id.video);
        // The video is paused while the fragment prepares the share, then resumed if it was playing.
        boolean playing = videoView.isPlaying();
        videoView.pause();
        ArticleFragment videoFragment =
            (ArticleFragment) mArticlePagerAdapter.getCurrentFragment(mCurrentArticle);
        videoFragment.shareVideoPage();
        if (playing) videoView.start();
      } else if (mCurrentArticle.format == Article.articleType.IMAGE_0) {
        File imageFile = Utils.getImageFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
        // Only null is checked here, not whether the file exists.
        if (imageFile != null) {
          try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpg");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mCurrentArticle.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mCurrentArticle.text);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            startActivity(sendIntent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else if (mCurrentArticle.format == Article.articleType.PDF_3) {
        ArticleFragment pdfFragment =
            (ArticleFragment) mArticlePagerAdapter.getCurrentFragment(mCurrentArticle);
        pdfFragment.sharePDFPage();
      }
    }

  } //OnShareClickListener

  private class OnFavoritesClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Toggles the favorite: the article is removed if it is already a favorite and added
      // otherwise, and the star is set to match.
      if (isFavorite()) {
        mDataModel.removeFavorite(mCurrentArticle);
        findViewById(R.id.image_favorites).setSelected(false);
      } else {
        mDataModel.addFavorite(ArticlePagerActivity.this, mCurrentArticle);
        findViewById(R.id.image_favorites).setSelected(true);
      }
    }
  }

  private class OnEditClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      int articleBook = mDataModel.getBook(mCurrentArticle).book;
      File imageFile = Utils.getImageFile(ArticlePagerActivity.this, articleBook, mCurrentArticle.page);
      // Edit opens only when an image file path is available for the page; book and page tell
      // EditActivity which image to load.
      if (imageFile != null) {
        Intent intent = new Intent(ArticlePagerActivity.this, EditActivity.class);
        intent.putExtra(EditActivity.PAGE_PARAMETER, mCurrentArticle.page);
        intent.putExtra(EditActivity.BOOK_PARAMETER, articleBook);
        startActivity(intent);
        overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
      }
    }

  } //OnEditClickListener

  /**
   * Scans all favorites with equals and does not stop at the first match; an empty list gives
   * false.
   */
  private boolean isFavorite() {
    boolean isFavorite = false;
    for (Article article : mDataModel.getFavorites()) {
      if (article.equals(mCurrentArticle)) {
        isFavorite = true;
      }
    }

    return isFavorite;
  } //isFavorite()
} //ArticlePagerActivity
