/*
 * Base screen for the app's activities: it puts each subclass layout inside a shared frame with a
 * header, logo, banner, footer, an ad overlay and a logo-link list overlay, and runs those pieces
 * through the lifecycle. onPause marks the activity as having left the foreground. The next
 * onResume combines that mark with a back-press flag held in DataModel to decide whether to show
 * an ad, then clears the flag. The back key first closes any open overlay and finishes the
 * activity only when none is visible. Subclasses must call setContentView before onResume runs,
 * because every view lookup here depends on the base layout.
 */
package com.obvetra.miniatlas.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.UpdateService;
import com.obvetra.miniatlas.adapters.LogolinkRecyclingAdapter;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.views.HotFixRecyclerView;

import java.io.File;

public class BaseActivity extends FragmentActivity {
    /**
     * Becomes true once onPause has run, so the first resume after creation is told apart from a
     * return to the foreground and shows no ad.
     */
    private boolean mActivityFromBackground;
    /**
     * Created in onCreate on the main thread and used to post the delayed hiding of the ad
     * overlay.
     */
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivityFromBackground = false;
        this.mHandler = new Handler();
        Log.d("BaseActivity", "onCreate()");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Passes the download status label and this activity to the S3 helper each time the screen
        // comes back.
        AmazonS3Utils.getInstance().setDownloadData((TextView) (findViewById(R.id.download)), this);

        // The download label stays visible only while UpdateService is running and at least one
        // downloaded file has been recorded; otherwise it is removed from the layout.
        if (isMyServiceRunning(UpdateService.class) && SharedPreferencesUtils.getAllFilesDownloaded(this).size() > 0) {
            findViewById(R.id.download).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.download).setVisibility(View.GONE);
        }
        Log.d("BaseActivity", "onResume()");
        // The flag is set by an activity that finished through onBackPressed, so coming back to
        // this screen by going back does not trigger an ad.
        boolean backPressed = DataModel.getInstance().getBackPressed();
        // An ad is shown only when all three hold: the activity was paused before, ads are enabled
        // in resources, and the return was not a back navigation. Example: on the first onCreate
        // and onResume, mActivityFromBackground is still false, so no ad appears.
        if (mActivityFromBackground &&
                getResources().getBoolean(R.bool.ENABLE_ADVERTISMENT) &&
                !backPressed) {
            // In tap-to-close mode a dismiss listener is installed; otherwise manageAds schedules
            // a timed hide.
            if (getResources().getBoolean(R.bool.ADS_CLOSE_WITH_TAP)) {
                findViewById(R.id.ads_layout).setOnClickListener(new OnAdDismissClickListener());
            }
            manageAds();
        }
        // The flag is cleared after the check, so only the single resume right after a back
        // navigation skips the ad.
        DataModel.getInstance().setBackPressed(false);
        Utils.prepareBanner(this, findViewById(R.id.banner));
    }


    @Override
    public void onBackPressed() {
        // An open logo-link panel or ad overlay absorbs the back press: the first press hides them
        // and a later press leaves the screen.
        if (findViewById(R.id.logolink_layout).getVisibility() != View.GONE ||
                findViewById(R.id.ads_layout).getVisibility() != View.GONE) {
            // The ad overlay is hidden here only in tap-to-close mode; in timed mode it stays
            // until the delayed runnable hides it, while the logo-link panel is closed either way.
            if (getResources().getBoolean(R.bool.ADS_CLOSE_WITH_TAP)) {
                findViewById(R.id.ads_layout).setVisibility(View.GONE);
            }
            findViewById(R.id.logolink_layout).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            // Records the back navigation so that the previous activity's onResume skips its ad.
            DataModel.getInstance().setBackPressed(true);
            finish();
            // Called right after finish, as the platform requires for a custom exit transition to
            // take effect.
            overridePendingTransition(R.animator.activity_slide_finish_disappears, R.animator.activity_slide_finish_appears);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BaseActivity", "onPause()");
        // Marks the next onResume as a return from the background.
        mActivityFromBackground = true;
    }


    // Places the given layout inside the shared base layout (header, banner, footer, overlays).
    @Override
    public void setContentView(int layoutResID) {
        // The base layout is inflated first and the subclass layout is added as a child of its
        // content frame, so findViewById finds both base and subclass views afterwards.
        super.setContentView(R.layout.activity_base_layout);
        getLayoutInflater().inflate(layoutResID, (FrameLayout) findViewById(R.id.content));
        // The logo and the click listeners are set up here because the base views exist only after
        // this inflation.
        refreshTopBanner();
        findViewById(R.id.banner).setOnClickListener(new OnBannerClickListener());
        findViewById(R.id.logolink_button).setOnClickListener(new OnLogolinkClickListener());
        // Tapping the dimmed background behind the logo-link panel closes the panel.
        findViewById(R.id.dialog_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.logolink_layout).setVisibility(View.GONE);
            }
        });
    }


    /**
     * On phones only one header line shows: the app title when showAppTitle is set, otherwise the
     * article text, and chapter, showChapter and showArticle are ignored. On tablets the app name
     * is always shown (in a separate view outside title mode), and the chapter and the article
     * each appear with their separator when their flag is set. Example: (false, false, true, "",
     * name) on a tablet shows the app name, a separator and name, with no chapter.
     */
    protected void editHeaderTitle(boolean showAppTitle, boolean showChapter, boolean showArticle, String chapter, String article) {
        if (!Utils.isTablet7(this) && !Utils.isTablet(this)) {
            if (showAppTitle) {
                findViewById(R.id.header_title_text_view).setVisibility(View.VISIBLE);
                findViewById(R.id.header_subtitle_text_view).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.header_title_text_view)).setText(getString(R.string.miniatlas));
            } else {
                findViewById(R.id.header_title_text_view).setVisibility(View.GONE);
                findViewById(R.id.header_subtitle_text_view).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.header_subtitle_text_view)).setText(article);
            }
        } else {
            if (showAppTitle) {
                findViewById(R.id.header_title_text_view).setVisibility(View.VISIBLE);
                findViewById(R.id.header_title_not_book_text_view).setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the subtitle's space reserved in title mode on
                // tablets.
                findViewById(R.id.header_subtitle_text_view).setVisibility(View.INVISIBLE);
                findViewById(R.id.header_separator_text_view).setVisibility(View.GONE);
                findViewById(R.id.header_title_chapter_text_view).setVisibility(View.GONE);
                findViewById(R.id.header_separator_chapter).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.header_title_text_view)).setText(getString(R.string.miniatlas));
            } else {
                findViewById(R.id.header_title_text_view).setVisibility(View.GONE);
                findViewById(R.id.header_title_not_book_text_view).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.header_title_not_book_text_view)).setText(getString(R.string.miniatlas));

                if (showChapter) {
                    findViewById(R.id.header_title_chapter_text_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.header_separator_chapter).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.header_title_chapter_text_view)).setText(chapter);
                } else {
                    findViewById(R.id.header_title_chapter_text_view).setVisibility(View.GONE);
                    findViewById(R.id.header_separator_chapter).setVisibility(View.GONE);
                }

                if (showArticle) {
                    findViewById(R.id.header_subtitle_text_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.header_separator_text_view).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.header_subtitle_text_view)).setText(article);
                } else {
                    findViewById(R.id.header_subtitle_text_view).setVisibility(View.GONE);
                    findViewById(R.id.header_separator_text_view).setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Decodes the logo file supplied by Utils and shows it in the header. It returns the bitmap,
     * or null when there is no file; decodeFile can also yield null if the file cannot be decoded.
     */
    protected Bitmap refreshTopBanner() {
        Bitmap bitmap = null;
        File file = Utils.getLogoFile(this);
        if (file != null && file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
            ((ImageView) findViewById(R.id.logo)).setImageBitmap(bitmap);
        }
        return bitmap;
    }


    /**
     * The overlay is shown only when Utils.prepareAds returns non-null for the ad image view.
     */
    private void manageAds() {
        View adLayout = findViewById(R.id.ads_layout);
        if (Utils.prepareAds(this, findViewById(R.id.ad_image_view)) != null) {
            adLayout.setVisibility(View.VISIBLE);
            if (!getResources().getBoolean(R.bool.ADS_CLOSE_WITH_TAP)) {
                // In timed mode the overlay hides itself after
                // ADS_ON_RETURN_TO_FOREGROUND_SHOWTIME seconds, converted to milliseconds for
                // postDelayed. Example: a value of 5 posts the hide with a 5000 ms delay.
                this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.ads_layout).setVisibility(View.GONE);
                    }
                }, getResources().getInteger(R.integer.ADS_ON_RETURN_TO_FOREGROUND_SHOWTIME) * 1000);
            }
        }
    }


    /**
     * Matches by fully qualified class name against the running services that ActivityManager
     * reports; Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Opens the logo-link panel and fills its list from two parallel resource arrays, titles and
     * files, building a new adapter and layout manager on every tap.
     */
    private class OnLogolinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            findViewById(R.id.logolink_layout).setVisibility(View.VISIBLE);
            LogolinkRecyclingAdapter logolinkRecyclingAdapter = new LogolinkRecyclingAdapter(
                    getResources().getStringArray(R.array.LOGO_LINK_TITLES),
                    getResources().getStringArray(R.array.LOGO_LINK_FILES)
            );

            HotFixRecyclerView recyclerView = (HotFixRecyclerView) findViewById(R.id.logolink_recycler);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(BaseActivity.this);
            recyclerView.setLayoutManager(linearLayoutManager);

            recyclerView.setAdapter(logolinkRecyclingAdapter);
        }
    }


    /**
     * Opens the configured banner URL in whichever app handles ACTION_VIEW; an empty string means
     * there is no link, so the tap does nothing.
     */
    private class OnBannerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String url = Utils.getBannerUrl(BaseActivity.this);
            if (!url.equals("")) {
                Log.d("BaseActivity", "BannerUrl[" + url + "]");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }


    private class OnAdDismissClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            findViewById(R.id.ads_layout).setVisibility(View.GONE);
        }
    }


    /**
     * showFooter and hideFooter switch the footer and its gradient together so the two stay in
     * step.
     */
    protected void showFooter() {
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_gradient).setVisibility(View.VISIBLE);
    }


    protected void hideFooter() {
        findViewById(R.id.footer).setVisibility(View.GONE);
        findViewById(R.id.footer_gradient).setVisibility(View.GONE);
    }
}
