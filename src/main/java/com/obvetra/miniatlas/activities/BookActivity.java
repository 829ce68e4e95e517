/*
 * Runs the home screen of the book catalogue. It picks a multiview grid layout on tablets when
 * BOOKS_MULTIVIEW is set, or a paged one-book-per-page layout otherwise, and fills the book and
 * recent-article lists from the DataModel singleton. Startup runs as a chain: the conditions
 * overlay, then the province list, then checkUserStatus. That step either goes straight to
 * initLoadProcess or asks for professional status through a dialog, a sign-in overlay or an
 * external login activity, and the answer lands in changeProfessionalState. initData rebinds the
 * lists once a database exists, from the lifecycle methods, the download listener and the asset
 * task. A broadcast receiver starts or stops UpdateService as connectivity changes. The fields
 * mBooks, mAdapterBooksPager, mAdapterBooksRecycling and mAdapter are shared by all these paths
 * and can still be null before initData runs, which is why several callers check them.
 */
package com.obvetra.miniatlas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetra.interacciones.AuthManager;
import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.UpdateService;
import com.obvetra.miniatlas.adapters.BooksRecyclingAdapter;
import com.obvetra.miniatlas.adapters.BooksViewPagerAdapter;
import com.obvetra.miniatlas.adapters.ProvinceRecyclingAdapter;
import com.obvetra.miniatlas.adapters.RecentContentRecyclingAdapter;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.Book;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.parser.ProvinceParser;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;
import com.obvetra.miniatlas.utilities.UtilsHttp;
import com.obvetra.miniatlas.views.HotFixRecyclerView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Entry activity of the book hierarchy. Shows the available books and the recently visited articles,
 * provides access to the 'about us' screen and shows the conditions and province dialogs when they
 * are configured.
 * <p/>
 * It also decides whether the user is professional according to the project configuration:
 * <ul>
 * <li>ENABLE_PROF_QUEST == true: the user is asked if he/she is professional; answering yes with
 * USE_PROF_PASSCODE > 0 leads to the password / login procedure.</li>
 * <li>ENABLE_PROF_QUEST == false and USE_PROF_PASSCODE > 0: the password / login procedure is started
 * directly.</li>
 * <li>Otherwise the user is considered non professional.</li>
 * </ul>
 * After that the update process is started (update service or unzipping the bundled database) and
 * the books are refreshed according to the professional state.
 */
public final class BookActivity
        extends BaseActivity {

    /**
     * Tag for logging purposes
     */
    public static final String TAG = BookActivity.class.getSimpleName();

    /**
     * Adapter for the multi view
     */
    private BooksRecyclingAdapter mAdapterBooksRecycling;

    /**
     * Adapter for the recent articles list
     */
    private RecentContentRecyclingAdapter mAdapter;

    /**
     * Key to register and unregister the file downloaded listener
     */
    private String mBookKeyListener = "BookActivity";

    /**
     * Banner bitmap to change dimensions when necessary
     */
    private Bitmap mBannerBitmap = null;

    /**
     * Banner bitmap to set rotations correctly when necessary
     */
    private Bitmap mBannerBitmapTop = null;

    /**
     * If the sign in dialog is already showing
     */
    private boolean mSignInShowing = false;

    /**
     * The books that must be displayed
     */
    private List<Book> mBooks;

    /**
     * Tells if the device is a tablet.
     */
    private boolean mIsTablet = false;

    /**
     * Code that identifies this request for the result obtained with UCB Login activity
     */
    private static final int REQUEST_CODE_UCB = 1;

    /**
     * Code that identifies this request for the result obtained with OPen Id login activity
     */
    private static final int REQUEST_CODE_OPEN_ID = 2;

    /**
     * Code used to simulate a login result when the test login is enabled
     */
    private static final int REQUEST_CODE_TEST_LOGIN = 3;

    /**
     * Constant for choosing the number of books per row
     */
    private int NUMBER_OF_BOOKS_PER_COLUMN = 3;

    /**
     * View pager adapter for controlling books view pager
     */
    private BooksViewPagerAdapter mAdapterBooksPager;

    /**
     * Wifi state changed
     */
    private BroadcastReceiver mWifiStateChangedReceiver;

    /**
     * Wifi connected or not
     */
    private boolean mWifiConnected = true;

    /**
     * Sets up the layout, the book and recent lists, the startup dialogs and the network receiver
     *
     * @param savedInstanceState data received from the last saved state
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is printed and then rethrown, so the activity still fails to
        // start instead of carrying on with a half-built screen.
        try {
            // Super
            super.onCreate(savedInstanceState);

            // Get the tablet configuration.
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && (Utils.isTablet(this) || Utils.isTablet7(this))) {
                // The multiview layout is used only when the flag is set and the device reports
                // either tablet size. The multiview-only view ids (recycling_view, search_button,
                // container_logout_button) are looked up later under the same condition, expressed
                // as BOOKS_MULTIVIEW && mIsTablet.
                setContentView(R.layout.activity_multiview_book);
            } else {
                setContentView(R.layout.activity_book);
            }
            // Check if the database has been downloaded for the first time
            if (getResources().getBoolean(R.bool.ENABLE_UPDATES) && (SharedPreferencesUtils.getLastModificationDateDB(this).equals(new Date(0)))) {
                // With updates enabled, an epoch modification date means no database has arrived
                // yet. The content area is swapped for the downloading background, and
                // onDBFileDownloaded swaps them back.
                findViewById(R.id.downloaded_db).setVisibility(View.GONE);
                findViewById(R.id.downloading_background).setVisibility(View.VISIBLE);
            }
            // Tablets of either size are locked to landscape and phones to portrait. mIsTablet
            // keeps this result for the rest of the activity and stands for isTablet || isTablet7
            // everywhere it is used.
            if (Utils.isTablet(this) || Utils.isTablet7(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                mIsTablet = true;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsTablet = false;
            }

            // Only the larger tablet size gets three; 7-inch tablets and phones get two. The grid
            // below is HORIZONTAL, and for a GridLayoutManager in that orientation the span count
            // is the number of rows, so books are stacked this many high and scroll sideways.
            if (Utils.isTablet(this)) {
                NUMBER_OF_BOOKS_PER_COLUMN = 3;
            } else {
                NUMBER_OF_BOOKS_PER_COLUMN = 2;
            }

            // Only the multiview layout contains the book grid and the search field, so they are
            // wired here. The grid's adapter is attached later by initData, once the data model
            // has books.
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
                Log.d("INITT", "RECYCLINGGG");
                HotFixRecyclerView recyclerView = (HotFixRecyclerView) findViewById(R.id.recycling_view);
                GridLayoutManager booksLayoutManager = new GridLayoutManager(this, NUMBER_OF_BOOKS_PER_COLUMN);
                booksLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(booksLayoutManager);
                findViewById(R.id.search_button).setOnClickListener(new OnSearchClickListener());
            }
            // The recent-articles list exists in both layouts, so its layout manager is set up
            // unconditionally; its adapter also comes from initData.
            HotFixRecyclerView recyclerViewRecent = (HotFixRecyclerView) findViewById(R.id.recent_content_recycling_view);

            LinearLayoutManager articlesLayoutManager = new LinearLayoutManager(this);
            recyclerViewRecent.setLayoutManager(articlesLayoutManager);
            // Read the model and update database if necessary
            DataModel.getInstance().checkReset(this, true);

            // Create conditions dialog
            showConditionsAndProvinceDialogs();
            editHeaderTitle(true, false, false, "", "");

            // Register accordingly
            mWifiStateChangedReceiver = new WifiReciever();
            // The filter takes both connectivity and wifi-state broadcasts, but WifiReciever acts
            // only on CONNECTIVITY_ACTION. This registration is paired with the unregisterReceiver
            // call in onDestroy.
            IntentFilter filter = new IntentFilter();

            // Monitor two important actions
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mWifiStateChangedReceiver, filter);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The download listener is registered under mBookKeyListener each time the activity resumes,
     * and onPause removes it under the same key, so download callbacks only reach this activity
     * while it is in the foreground. Data is rebound here only when the stored database date is
     * past the epoch, that is, once some database is present.
     */
    @Override
    public void onResume() {

        // Super
        super.onResume();

        // Register file downloaded event
        AmazonS3Utils.getInstance().registerOnFileDownloadedListeners(mBookKeyListener, new OnBookFileDownloadedListener());

        if (!SharedPreferencesUtils.getLastModificationDateDB(this).equals(new Date(0))) {
            initData();
        }
    }

    /**
     * Undoes the registerReceiver call made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWifiStateChangedReceiver);
    }

    /**
     * Activity started
     */
    @Override
    public void onStart() {

        // Super
        super.onStart();

        // Once DownloadAllFromAssets has stored its flag, data is also bound on every start. When
        // both this flag and a database date are set, initData runs here and again in onResume,
        // rebuilding the adapters each time.
        if (SharedPreferencesUtils.getAssetsDatabaseDownloaded(this)) {
            initData();
        }

        // The analytics session is opened only when ENABLE_FLURRY is set, and onStop closes it
        // under the same flag.
        if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
            FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        }
    }

    /**
     * Activity paused
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Unregister file downloaded event
        AmazonS3Utils.getInstance().unregisterOnFileDownloadedListeners(mBookKeyListener);
        // Whenever the stored map of downloaded files has any entry, the download notice is hidden
        // as the activity leaves the foreground.
        if (SharedPreferencesUtils.getAllFilesDownloaded(this).size() > 0) {
            findViewById(R.id.download).setVisibility(View.GONE);
        }
    }

    /**
     * Activity stopped
     */
    @Override
    public void onStop() {

        // Super
        super.onStop();


        if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Back closes the activity only while no sign-in overlay is open. While it is open, back only
     * dismisses the logo-link layout, plus the ads layout when ADS_CLOSE_WITH_TAP is set, and
     * otherwise does nothing. The overlay then has to be left through a successful sign-in or
     * sign_in_back.
     */
    @Override
    public void onBackPressed() {
        if (!mSignInShowing) {
            super.onBackPressed();
        } else if (findViewById(R.id.logolink_layout).getVisibility() != View.GONE || findViewById(R.id.ads_layout).getVisibility() != View.GONE) {
            if (getResources().getBoolean(R.bool.ADS_CLOSE_WITH_TAP)) {
                findViewById(R.id.ads_layout).setVisibility(View.GONE);
            }
            findViewById(R.id.logolink_layout).setVisibility(View.GONE);
        }
    }


    // Private methods

    /**
     * Initialize data for the activity
     */
    private void initData() {

        // Each call builds new adapters from the current data model and attaches them, replacing
        // any from an earlier call. That is what lets the lifecycle methods, the download listener
        // and the asset task all call it whenever data may have changed.
        Log.d(TAG, "initData()");

        // Retrieve books data model
        mBooks = DataModel.getInstance().getBooks();

        // Multi view on tablets, view pager otherwise
        if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
            // In multiview the books go to the horizontal grid. The about-us and logout controls
            // live only in this layout, so they are wired only here.
            mAdapterBooksRecycling = new BooksRecyclingAdapter(mBooks);
            mAdapterBooksRecycling.setOnClickStartIntent(new OnBookClickListener());
            HotFixRecyclerView recyclingView = (HotFixRecyclerView) findViewById(R.id.recycling_view);
            recyclingView.setAdapter(mAdapterBooksRecycling);
            findViewById(R.id.about_us_button).setOnClickListener(new OnAboutUsClickListener());
            View userLayout = findViewById(R.id.container_logout_button);
            findViewById(R.id.logout_button).setOnClickListener(new OnLogoutClickListener());
            // Logout button only for professionals
            if (DataModel.getInstance().isProfessional()) {
                userLayout.setVisibility(View.VISIBLE);
            } else {
                userLayout.setVisibility(View.GONE);
            }
        } else {
            // Phone and single-view path, with one pager page per book. mAdapterBooksPager must be
            // set before changePaginatorElements or the arrow listeners run, because they read its
            // position directly.
            ViewPager viewPager = (ViewPager) findViewById(R.id.books_view_pager);
            mAdapterBooksPager = new BooksViewPagerAdapter(getSupportFragmentManager(), mBooks);
            viewPager.setAdapter(mAdapterBooksPager);

            viewPager.setOnPageChangeListener(new OnBookPageChangeListener());
            findViewById(R.id.paginator_previous).setOnClickListener(new OnPaginatorArrowsClickedLeft());
            findViewById(R.id.paginator_next).setOnClickListener(new OnPaginatorArrowsClickedRight());
            // Make sure of setting correct left button visibility
            changePaginatorElements();
        }

        // Check screen dimensions
        if (mIsTablet) {
            // On tablets this button lets a non-professional start checkUserConfiguration again at
            // any time, not only at startup.
            findViewById(R.id.user_professional_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUserConfiguration();
                }
            });

            if (!DataModel.getInstance().isProfessional()) {
                findViewById(R.id.user_professional_button).setVisibility(View.VISIBLE);
            } else {
                hideProfessionalButton();
            }
        }

        // Recent articles last seen
        findViewById(R.id.remove_recent_button).setOnClickListener(new OnRemoveRecentClickListener());
        mAdapter = new RecentContentRecyclingAdapter(DataModel.getInstance().getRecentArticles());

        // A 7-inch tablet that is not also a large tablet shows three recent items, larger tablets
        // four and phones three. Example: a large tablet has isTablet true, skips the first test,
        // matches mIsTablet and gets 4.
        if (Utils.isTablet7(this) && !Utils.isTablet(this)) {
            mAdapter.setMaxItems(3);
        } else if (mIsTablet) {
            mAdapter.setMaxItems(4);
        } else {
            mAdapter.setMaxItems(3);
        }
        mAdapter.setOnClickStartIntent(new OnArticleClickListener());
        // Keep recent visible only if exist something to be shown
        HotFixRecyclerView recyclingView = (HotFixRecyclerView) findViewById(R.id.recent_content_recycling_view);
        recyclingView.setAdapter(mAdapter);
        // The visibility below depends only on whether the recent list has entries. In multiview,
        // recent_layout stays visible and only its inner parts switch to INVISIBLE, so the column
        // keeps its space; elsewhere the whole recent_layout switches.
        mAdapter.setData(DataModel.getInstance().getRecentArticles());
        if (DataModel.getInstance().getRecentArticles().size() > 0) {
            findViewById(R.id.recent_layout).setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
                findViewById(R.id.text_content_recent).setVisibility(View.VISIBLE);
                findViewById(R.id.recent_content_recycling_view).setVisibility(View.VISIBLE);
                findViewById(R.id.remove_recent_button_layout).setVisibility(View.VISIBLE);
            }
        } else {
            // Check screen configuration
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
                findViewById(R.id.recent_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.text_content_recent).setVisibility(View.INVISIBLE);
                findViewById(R.id.recent_content_recycling_view).setVisibility(View.INVISIBLE);
                findViewById(R.id.remove_recent_button_layout).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.recent_layout).setVisibility(View.INVISIBLE);
            }
        }

        // The left side is revealed only once data is bound, and the separator only on tablets of
        // either size.
        findViewById(R.id.book_left_side).setVisibility(View.VISIBLE);
        if (Utils.isTablet7(this) || Utils.isTablet(this)) {
            findViewById(R.id.book_separator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the arrows and the "n / total" label with the pager adapter's position, so it needs
     * mBooks and mAdapterBooksPager from initData's pager branch. Example: with 5 books at
     * position 0, previous is hidden, next is shown and the text is "1 / 5"; at position 4 next is
     * hidden and the text is "5 / 5". With a single book both arrows hide and the text is "1 / 1".
     */
    private void changePaginatorElements() {

        if (mBooks.size() > 1) {

            // Check if the show left button
            if (mAdapterBooksPager.getPosition() == 0) {
                findViewById(R.id.paginator_previous).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.paginator_previous).setVisibility(View.VISIBLE);
            }

            // Check if we need to show right
            if (mAdapterBooksPager.getPosition() == (mBooks.size() - 1)) {
                findViewById(R.id.paginator_next).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.paginator_next).setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.paginator_text_view)).setText((mAdapterBooksPager.getPosition() + 1) + " / " + mBooks.size());
        } else {
            findViewById(R.id.paginator_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.paginator_previous).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.paginator_text_view)).setText((mAdapterBooksPager.getPosition() + 1) + " / " + mBooks.size());
        }
    }

    /**
     * Show conditions and set province if it is necessary. This dialogs are shown once.
     */
    private void showConditionsAndProvinceDialogs() {

        // Starts the startup chain on the UI thread: the conditions overlay if configured and not
        // yet accepted, otherwise the province list if configured and none is stored, otherwise
        // checkUserStatus. The conditions and province listeners continue the chain themselves, so
        // only one overlay is shown at a time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "showConditionsAndProvinceDialogs()");
                if (getResources().getBoolean(R.bool.STARTUP_SHOW_HTML_CONDITIONS) && !SharedPreferencesUtils.getConditionsAccepted(BookActivity.this)) {
                    findViewById(R.id.conditions_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.accept_button).setOnClickListener(new OnAcceptConditionsClickListener());
                    ((WebView) findViewById(R.id.conditions_webview)).loadUrl(Utils.getAssetPath(getResources().getString(R.string.STARTUP_SHOW_HTML_CONDITIONS_TABLET_FILE)));
                } else {
                    // An empty stored province counts as none chosen.
                    if (getResources().getBoolean(R.bool.STARTUP_SELECT_PROVINCE) && SharedPreferencesUtils.getProvinceSelected(BookActivity.this).equals("")) {
                        displayProvinceDialog();
                    } else {
                        checkUserStatus();
                    }
                }

                // Retrieve books
                mBooks = DataModel.getInstance().getBooks();

                // This runs from onCreate, normally before initData, so both adapters are still
                // null and nothing is refreshed. The null checks also allow it to run after
                // adapters exist.
                if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet && mAdapterBooksRecycling != null) {
                    mAdapterBooksRecycling.setData(mBooks);
                } else if (mAdapterBooksPager != null) {
                    mAdapterBooksPager.setData(mBooks);
                }
            }
        });
    }

    /**
     * Handles the popup showed at the start of the application to recognize the province
     */
    private void displayProvinceDialog() {
        // Create the array of provinces
        ArrayList<String> provinces = ProvinceParser.parse(this);
        // The province names come from ProvinceParser. Picking one calls
        // OnProvinceClickedListener, which hides this layout and continues with checkUserStatus.
        // This class never stores the choice itself.
        findViewById(R.id.provinces_layout).setVisibility(View.VISIBLE);
        //create a recycling view
        HotFixRecyclerView recyclerView = (HotFixRecyclerView) findViewById(R.id.provinces_recycling);

        LinearLayoutManager provincesLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(provincesLayoutManager);
        ProvinceRecyclingAdapter provinceRecyclingAdapter = new ProvinceRecyclingAdapter(provinces);
        provinceRecyclingAdapter.setOnProvinceClickListener(new OnProvinceClickedListener());
        recyclerView.setAdapter(provinceRecyclingAdapter);
    }

    /**
     * Ask the user if he is professional or not in satisfying
     * client requirements
     */
    private void checkUserStatus() {
        // The question is skipped only when it was answered before and neither OpenID nor the
        // e-learning login is enabled. With either of those on, checkUserConfiguration runs again
        // on every start, so the login is repeated each time.
        DataModel dataModel = DataModel.getInstance();
        if (dataModel.hasAskedProfessional() && !getResources().getBoolean(R.bool.OPEN_ID_ENABLED) && !getResources().getBoolean(R.bool.ELEARNING_MOODLE_ENABLED)) {
            Log.d(TAG, "checkUserStatus() Professional already asked");
            // We have already asked the user for being professional or not. Continue with
            // the startup sequence
            initLoadProcess();
        } else {
            Log.d(TAG, "checkUserStatus() Ask for professional");
            // Ask user for professional
            checkUserConfiguration();
        }
    }

    /**
     * Check what to do with the user asking for professional
     */
    public void checkUserConfiguration() {

        // Also called from the tablet professional button and from logout. Both dialogs are posted
        // to the main looper instead of being shown directly, so they open after the current
        // callback has returned. With no question and no passcode configured, the user is recorded
        // as non-professional at once.
        Log.d(TAG, "checkUserConfiguration()");
        // Ask the user for professional or not
        if (getResources().getBoolean(R.bool.ENABLE_PROF_QUEST)) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    askProfessional();
                }
            });

            // Ask for only password (provided to the user but not asked to
            // him or her)
        } else if (getResources().getInteger(R.integer.USE_PROF_PASSCODE) > 0) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    askPassword();
                }
            });

            // Just consider the user non professional
        } else {
            // Assign non professional
            changeProfessionalState(DataModel.getInstance(), false, true);
        }
    }

    /**
     * Show dialog asking if user wants to be professional
     */
    private void askProfessional() {
        // The dialog cannot be cancelled, so the user has to pick yes or no. Both buttons share
        // mOnProfessionalClickListener, which tells them apart by the button constant.
        AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this);
        builder.setTitle(R.string.professional_question);
        builder.setPositiveButton(R.string.yes, mOnProfessionalClickListener);
        builder.setNegativeButton(R.string.no, mOnProfessionalClickListener);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Result of verifyEmailWithRemoteServer: verified tells whether the email was found in the
     * downloaded list, and password is the value paired with it, or empty when not found.
     */
    public interface IOnEmailVerified {
        void run(boolean verified, String email, String password);
    }

    /**
     * Downloads the users file from the bucket named by SERVER_BUCKET_USERS_NAME into the cache,
     * scans it, deletes it and then reports. Each line is read as "user,password", and the user
     * part must equal the email exactly, case included.
     */
    private static void verifyEmailWithRemoteServer(final Context context, final String email, final IOnEmailVerified onEmailVerified) {
        AmazonS3Utils.downloadRemoteFileAsync(context, true, context.getResources()
                        .getString(R.string.SERVER_BUCKET_USERS_NAME),
                "moodle.txt",
                new AmazonS3Utils.OnFileDownloadedListener() {
                    @Override
                    public void onFileDownloaded(boolean last) {
                        Log.d(TAG, "verifyEmailWithRemoteServer() email=" + email);
                        String finPassword = "";
                        String content = Utils.readFileInCacheToString(context, "moodle.txt");
                        // One "user,password" pair per line
                        String[] separated = content.split("\n");
                        boolean found = false;
                        int numPairs = separated.length;
                        // The scan stops at the first matching line, so if the same user appears
                        // twice the earlier line's password wins.
                        for (int ii = 0; ii < numPairs && !found; ii++) {
                            String[] pair = separated[ii].split(",");
                            // Only lines that split into exactly two parts count, and both parts
                            // are trimmed, which also drops a trailing carriage return. Example:
                            // "a@x, p1 " with email "a@x" gives found true and password "p1";
                            // "c@x,p,q" splits into three parts and is skipped.
                            if (pair.length == 2) {
                                String user = pair[0].trim();
                                String pwd = pair[1].trim();
                                if (user.equals(email)) {
                                    found = true;
                                    finPassword = pwd;
                                }
                            }
                        }
                        // The cached copy is deleted before the callback runs, whether or not a
                        // match was found.
                        Utils.deleteFileInCache(context, "moodle.txt");
                        // A null callback is allowed; the file is still downloaded and deleted.
                        if (onEmailVerified != null) {
                            onEmailVerified.run(found, email, finPassword);
                        }
                    }

                    @Override
                    public void onDBFileDownloaded() {

                    }
                });
    }

    /**
     * Handles three request codes. For the UCB portal, RESULT_OK means professional and any other
     * result means a standard user. The test code is also reached directly from askPassword and
     * runs the same remote email check used after OpenID. For OpenID, the returned authcode is
     * exchanged for an access token, the token for an email, and that email is checked against the
     * remote users file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_UCB) {
            // Hide the loading overlay shown for the portal; backing out leaves a standard user (as the sign-in's back does)
            findViewById(R.id.loading_layout).setVisibility(View.GONE);
            changeProfessionalState(DataModel.getInstance(), resultCode == Activity.RESULT_OK, true);
        } else if (requestCode == REQUEST_CODE_TEST_LOGIN) {
            // When askPassword calls this method, data is null, so this branch must not read the
            // intent.
            verifyEmailWithRemoteServer(this, "test.user@mail.example", new OnEmailVerified());
        } else if (requestCode == REQUEST_CODE_OPEN_ID) {
            if (resultCode == Activity.RESULT_OK) {
                // The OpenID activity returns the authorisation code under the "authcode" extra.
                // The code is only meaningful when the result is RESULT_OK, which is checked
                // above.
                String authcode = data.getStringExtra("authcode");
                Log.d(TAG, "onActivityResult() authcode received");

                // Contact OPEN ID server;
                String url2 = getResources().getString(R.string.OPEN_ID_URL_2);
                String client_id = getResources().getString(R.string.LOGIN_OPEN_ID_CLIENT_ID);
                String redirect_uri = getResources().getString(R.string.LOGIN_OPEN_ID_REDIRECT_URI);
                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                // Every value of the token request travels in the query string; params2 is an
                // empty list, so the POST itself sends no form fields.
                url2 += "?" + "client_id=" + client_id + "&"
                        + "grant_type=" + "authorization_code" + "&"
                        + "code=" + authcode + "&"
                        + "redirect_uri=" + redirect_uri;
                String jsonResponse2 = UtilsHttp.postURLDataResponseAsString
                        (new UtilsHttp.postParams(url2, params2, null));
                String access_token = "";
                // If the response is not JSON or has no access_token, the exception is printed and
                // access_token stays empty, so the next URL is just OPEN_ID_URL_3 with nothing
                // appended.
                try {
                    JSONObject json2 = new JSONObject(jsonResponse2);
                    access_token = json2.getString("access_token");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String url3 = getResources().getString(R.string.OPEN_ID_URL_3) + access_token;
                String jsonResponse3 = UtilsHttp.getURLDataResponseAsString(url3);
                String email = "";
                // A failed parse leaves email empty, and that empty value is still passed to the
                // remote check below.
                try {
                    JSONObject json3 = new JSONObject(jsonResponse3);
                    email = json3.getString("email");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "onActivityResult() email=" + email);
                verifyEmailWithRemoteServer(this, email, new OnEmailVerified());
            } else {
                // Backing out of the OpenID page leaves a standard user, as the portal's back does
                changeProfessionalState(DataModel.getInstance(), false, true);
            }
        }
    }

    /**
     * Asks the user password ...
     */
    private void askPassword() {

        // Picks one login path, taking the first enabled flag in this order: UCB portal, test
        // login, OpenID, e-learning sign-in, offline passcode, online sign-in. The external paths
        // come back through onActivityResult, while the overlay paths wire the sign_in button to
        // the matching listener. createAuthFailed calls this method again, so every retry reopens
        // the same path.
        Log.d(TAG, "askPassword()");
        // Check if it is Active Directory login (UCB)
        if (getResources().getBoolean(R.bool.ENABLE_UCB_LOGIN)) {

            // The loading overlay goes up before the session request, and onActivityResult hides
            // it for REQUEST_CODE_UCB. If the request throws, session_key stays empty and the
            // portal activity is started anyway.
            String session_key = "";
            try {
                findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
                session_key = UtilsHttp.getURLDataResponseAsString("https://www.session.example/create_session_key");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Intent intent = new Intent(getApplicationContext(), UCBLoginActivity.class);
            intent.putExtra("session_key", session_key);
            startActivityForResult(intent, REQUEST_CODE_UCB);

        } else if (getResources().getBoolean(R.bool.TEST_LOGIN_ENABLED)) {

            // Skips any screen by calling onActivityResult directly with null data, which only the
            // REQUEST_CODE_TEST_LOGIN branch handles.
            onActivityResult(BookActivity.REQUEST_CODE_TEST_LOGIN, Activity.RESULT_OK, null);

        } else if (getResources().getBoolean(R.bool.OPEN_ID_ENABLED)) {

            Intent intent = new Intent(getApplicationContext(), OpenIDLoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_OPEN_ID);

        } else if (getResources().getBoolean(R.bool.ELEARNING_MOODLE_ENABLED)) {

            // Trying only password login;
            prepareSignInDialog();
            // Create sign in button
            findViewById(R.id.sign_in).setOnClickListener(new OnSignInMoodleClicked());

        } else if (getResources().getBoolean(R.bool.OFFLINE_LOGIN)) {

            // Trying only password login;
            prepareSignInDialog();
            // The offline check compares only the password, so the username field is hidden.
            findViewById(R.id.username).setVisibility(View.GONE);
            // Create sign in button
            findViewById(R.id.sign_in).setOnClickListener(new OnSignInOfflineClicked());

        } else {

            // Trying only password login;
            prepareSignInDialog();
            // Create sign in button
            findViewById(R.id.sign_in).setOnClickListener(new OnSignInOnlineClicked());
        }
    }

    /**
     * View the update state and start data fill process if enable
     */
    private void initLoadProcess() {

        // Setup update layout
        Date updateShared = SharedPreferencesUtils.getCheckForUpdates(this);
        // mustUpdate is true when no check date is stored (time 0 or less), or when the stored
        // date and now are at least 86400000 ms apart (24 × 60 × 60 × 1000, one day) in either
        // direction, since Math.abs is used. Example: a check 30 hours ago gives 108000000 ms,
        // which is at least 86400000, so mustUpdate is true; 5 hours ago gives 18000000 ms and
        // false.
        boolean mustUpdate = false;
        if (updateShared.getTime() > 0) {
            Date date = new Date();
            // Check for updates once a day
            mustUpdate = ((Math.abs(date.getTime() - updateShared.getTime()) >= 86400000L));
        } else {
            mustUpdate = true;
        }
        Log.d(TAG, "initLoadProcess() mustUpdate[" + mustUpdate + "]");

        // Download art works only if we need it;
        LinkedHashMap<String, String> contentToDownload = SharedPreferencesUtils.getAllFilesDownloaded(this);
        Log.d(TAG, "contentToDonload size: " + contentToDownload.size());
        // With updates enabled, the service is started when a day has passed or the
        // downloaded-files map has any entry. With updates disabled, the bundled database is
        // unpacked on the serial executor, but only until DownloadAllFromAssets has saved its
        // flag.
        if (getResources().getBoolean(R.bool.ENABLE_UPDATES) && (mustUpdate || contentToDownload.size() > 0)) {
            Log.d(TAG, "START SERVICE");
            Intent intent = new Intent(this, UpdateService.class);
            startService(intent);
        } else if (!getResources().getBoolean(R.bool.ENABLE_UPDATES) && !SharedPreferencesUtils.getAssetsDatabaseDownloaded(this)) {
            new DownloadAllFromAssets().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // An already-present database is loaded into the data model right away. When none exists
        // yet, this is skipped; the asset task fills the model itself after unpacking.
        if (SharedPreferencesUtils.getLastModificationDateDB(this).after(new Date(0))) {
            Log.d(TAG, "Database is downloaded fillDatabase()");
            DataModel.getInstance().fillDatabases_deprecated(this);
        }
    }

    /**
     * Prepare the sign in dialog
     */
    private void prepareSignInDialog() {
        // Sets mSignInShowing, which stops onBackPressed from closing the activity; the successful
        // sign-in listeners clear it again. When the professional question is enabled,
        // sign_in_back hides the overlay and records a non-professional user; otherwise that
        // control is hidden.
        mSignInShowing = true;
        findViewById(R.id.sign_in_layout).setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.ENABLE_PROF_QUEST)) {
            findViewById(R.id.sign_in_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.sign_in_layout).setVisibility(View.GONE);
                    changeProfessionalState(DataModel.getInstance(), false, true);
                }
            });
        } else {
            findViewById(R.id.sign_in_back).setVisibility(View.GONE);
        }
    }

    /**
     * Show the auth failed dialog
     */
    private void createAuthFailed() {

        // The dialog cannot be cancelled, and its only button calls askPassword, so the same login
        // path starts over; for the UCB path that means launching the portal again.
        Log.d(TAG, "createAuthFailed()");
        // Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this);
        builder.setCancelable(false);
        builder.setMessage(R.string.auth_failed);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askPassword();
            }
        });

        // Show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unpacks the zip named by the amazon_database string from the assets to the file name from
     * Utils.getDBName, then loads the data model from it. It runs on DownloadAllFromAssets'
     * background thread, so it must not touch views.
     */
    private void checkUpdateLocalDatabase() {
        String databaseFilename = Utils.getDBName(this);
        Log.d("UTILS", "Unziping Database...");
        Utils.unzipDatabaseAssets(this, getString(R.string.amazon_database), databaseFilename);
        // Fill the data models e.g. load persistence storage
        DataModel.getInstance().fillDatabases_deprecated(this);
        Log.d("DATABASE", "Databases filled");
    }

    /**
     * Every answer to the professional question ends up here. The flag is stored, and
     * hasAskedProfessional records that the question was answered, which lets checkUserStatus skip
     * it next time. Then initLoadProcess starts the update or asset work, and the book list and
     * recent list are refreshed from the data model. The recent adapter may still be null if
     * initData has not run, hence its check.
     */
    private void changeProfessionalState(DataModel dataModel, boolean professional, boolean hasAskedProfessional) {

        Log.d(TAG, "changeProfessionalState() professional=" + professional + " hasAskedProfessional=" + hasAskedProfessional);
        // Perform professional state change
        dataModel.setProfessional(professional, hasAskedProfessional);

        // Proceed to check update
        initLoadProcess();
        refreshUserButtons();
        // Retrieve books and refresh according to professional state.
        mBooks = DataModel.getInstance().getBooks();
        if (mBooks != null && mBooks.size() > 0) {
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
                mAdapterBooksRecycling.setData(mBooks);
            } else {
                mAdapterBooksPager.setData(mBooks);
            }
        }
        if (mAdapter != null) {
            mAdapter.setData(DataModel.getInstance().getRecentArticles());
        }

        // On tablets with the question enabled, a professional's button is hidden: the whole
        // container in multiview, the button alone otherwise. On phones the button sits in the
        // pager's pages, and hideUserButton is called whenever the pager adapter exists, whatever
        // the new state is.
        if (Utils.isTablet7(this) || Utils.isTablet(this)) {
            if (getResources().getBoolean(R.bool.ENABLE_PROF_QUEST)) {
                if (DataModel.getInstance().isProfessional()) {
                    if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW)) {
                        findViewById(R.id.user_professional_button_layout).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.user_professional_button).setVisibility(View.GONE);
                    }
                }
            }
        } else if (mAdapterBooksPager != null) {
            mAdapterBooksPager.hideUserButton();
        }
        mBannerBitmap = Utils.prepareBanner(this, findViewById(R.id.banner));
    }

    /**
     * initData calls this only when mIsTablet is set, which is the same isTablet7 || isTablet
     * test, so from there the tablet branch always applies. The phone branch needs the pager
     * adapter to exist.
     */
    private void hideProfessionalButton() {
        if (Utils.isTablet7(this) || Utils.isTablet(this)) {
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW)) {
                findViewById(R.id.user_professional_button_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.user_professional_button).setVisibility(View.GONE);
            }
        } else {
            mAdapterBooksPager.hideUserButton();
        }
    }

    /**
     * Starts UpdateService when the device goes from no network to a connected or connecting wifi
     * or mobile network, and stops it on the reverse change. mWifiConnected starts true, so the
     * first online broadcast does nothing and the first offline broadcast stops the service.
     * Example: an offline broadcast stops the service and sets the flag false; the next online one
     * starts the service and sets it true.
     */
    private class WifiReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Initialize
                ConnectivityManager conMngr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo wifi = conMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = conMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean connected = false;
                if (wifi != null && wifi.isConnectedOrConnecting() || (mobile != null && mobile.isConnectedOrConnecting())) {
                    connected = true;
                } else {
                    connected = false;
                }
                if (connected) {
                    if (!mWifiConnected) {
                        Intent serviceIntent = new Intent(BookActivity.this, UpdateService.class);
                        startService(serviceIntent);
                        mWifiConnected = true;
                    }
                    Log.d("Network Available ", "YES");
                } else {
                    if (mWifiConnected) {
                        Intent serviceIntent = new Intent(BookActivity.this, UpdateService.class);
                        stopService(serviceIntent);
                        mWifiConnected = false;
                    }
                    Log.d("Network Available ", "NO");
                }
            }
        }
    }


    // Listeners

    /**
     * On professional dialog click choice
     */
    private DialogInterface.OnClickListener mOnProfessionalClickListener = new DialogInterface.OnClickListener() {

        // Overriden methods

        /**
         * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int choice) {

            // Retrieve data model singleton
            DataModel dataModel = DataModel.getInstance();

            // Only the two dialog buttons count; any other choice value returns without changing
            // state or preparing the banner.
            boolean professional = false;
            switch (choice) {
                case DialogInterface.BUTTON_POSITIVE:
                    professional = true;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    professional = false;
                    break;

                default:
                    return;
            }

            // "Yes" with a passcode configured hands the decision to askPassword's login, and the
            // state is stored only if that login succeeds. "No", or "yes" without a passcode, is
            // stored at once.
            if (professional && getResources().getInteger(R.integer.USE_PROF_PASSCODE) > 0) {
                // We will perform the login procedure
                askPassword();
            } else {
                changeProfessionalState(dataModel, professional, true);
            }
            mBannerBitmap = Utils.prepareBanner(BookActivity.this, findViewById(R.id.banner));
        }

    };

    /**
     * Receives download callbacks while the activity is resumed and moves to the UI thread before
     * touching adapters or views. Each file refreshes whichever book adapter exists, plus the
     * recent list. Both banners are prepared while their bitmaps are still null and again on the
     * last file, and the last file also hides the download notice.
     */
    private class OnBookFileDownloadedListener implements AmazonS3Utils.OnFileDownloadedListener {

        @Override
        public void onFileDownloaded(final boolean isLast) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet && mAdapterBooksRecycling != null) {
                        mAdapterBooksRecycling.notifyDataSetChanged();
                    } else if (mAdapterBooksPager != null) {
                        mAdapterBooksPager.refreshData();
                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    if (mBannerBitmap == null || isLast) {
                        mBannerBitmap = Utils.prepareBanner(BookActivity.this, findViewById(R.id.banner));
                    }

                    if (mBannerBitmapTop == null || isLast) {
                        mBannerBitmapTop = refreshTopBanner();
                    }

                    if (isLast) {
                        // Check
                        Log.d(TAG, "Download text view gone!!!");
                        findViewById(R.id.download).setVisibility(View.GONE);
                        refreshTopBanner();
                    }
                }
            });
        }

        /**
         * Called when the database file itself arrives. It reverses the swap made in onCreate,
         * shows or hides the tablet professional button for the current state, and then binds data
         * through initData.
         */
        @Override
        public void onDBFileDownloaded() {
            Log.d(TAG, "DB downloaded!!!!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.downloaded_db).setVisibility(View.VISIBLE);
                    findViewById(R.id.downloading_background).setVisibility(View.GONE);
                    if (mIsTablet) {
                        // In multiview both the container and the button are made visible, because
                        // the hiding code elsewhere hides the container in that layout.
                        if (getResources().getBoolean(R.bool.ENABLE_PROF_QUEST) && !DataModel.getInstance().isProfessional()) {
                            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW)) {
                                findViewById(R.id.user_professional_button_layout).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.user_professional_button).setVisibility(View.VISIBLE);
                            findViewById(R.id.user_professional_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkUserConfiguration();
                                }
                            });
                        } else {
                            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW)) {
                                findViewById(R.id.user_professional_button_layout).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.user_professional_button).setVisibility(View.GONE);
                            }
                        }
                    }
                    initData();
                }
            });


        }
    }


    // Listeners

    /**
     * Invokes about us activity
     */
    private class OnAboutUsClickListener
            implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Create the intend for the activity
            Intent intent = new Intent();
            intent.setClass(BookActivity.this, AboutActivity.class);

            // Invoke it
            startActivity(intent);

            // Slide animation
            overridePendingTransition(R.animator.activity_slide_disappears,
                    R.animator.activity_slide_appears);
        }
    }

    /**
     * Invokes chapters activity
     */
    private class OnBookClickListener
            implements BooksRecyclingAdapter.OnClickStartIntent {

        /**
         * Only the book's book field is passed to ChapterActivity.
         */
        @Override
        public void onBookClicked(Book book, int position) {
            Intent intent = new Intent(BookActivity.this, ChapterActivity.class);
            intent.putExtra(ChapterActivity.BOOK_PARAMETER, book.book);

            // Start it
            startActivity(intent);

            // Slide animation
            overridePendingTransition(R.animator.activity_slide_disappears,
                    R.animator.activity_slide_appears);
        }
    }

    /**
     * Compares the typed password exactly with the OFFLINE_PASS string resource. On a match it
     * stores the professional state, hides the overlay and clears mSignInShowing so back works
     * again. Otherwise the failure dialog leads back to askPassword and the overlay.
     */
    private class OnSignInOfflineClicked
            implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            TextView psw = (TextView) findViewById(R.id.password);

            if (psw.getText().toString().equals(getResources().getString(R.string.OFFLINE_PASS))) {

                // Assign professional
                changeProfessionalState(DataModel.getInstance(), true, true);
                findViewById(R.id.sign_in_layout).setVisibility(View.GONE);
                mSignInShowing = false;

            } else {

                // Show auth failed
                createAuthFailed();
            }
        }
    }

    /**
     * Hides the keyboard, then passes the typed username and password to
     * AuthManager.validateOnline. On success only the overlay hiding is posted with runOnUiThread,
     * while changeProfessionalState and the flag reset run directly in the callback.
     */
    private class OnSignInOnlineClicked
            implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            TextView usr = (TextView) findViewById(R.id.username);
            TextView psw = (TextView) findViewById(R.id.password);

            // Force hiding of keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Try to validate online
            AuthManager.validateOnline(BookActivity.this, usr.getText(), psw.getText(), new AuthManager.OnValidationListener() {
                @Override
                public void onValidation(AuthManager.AuthResult result) {

                    // CLIENT_VALIDATION_FAILED falls through to FAILED, so both show the failure
                    // dialog. Any other result is ignored and the overlay stays open.
                    switch (result) {

                        case SUCCEDED:

                            // Login succeded
                            changeProfessionalState(DataModel.getInstance(), true, true);
                            mSignInShowing = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.sign_in_layout).setVisibility(View.GONE);
                                }
                            });
                            break;

                        case CLIENT_VALIDATION_FAILED:

                        case FAILED:

                            // Show that authorization failed
                            createAuthFailed();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Same flow as the online sign-in, but the check goes through AuthManager.validateMoodle.
     */
    private class OnSignInMoodleClicked implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "OnSignInMoodleClicked() performing moodle login ...");

            TextView usr = (TextView) findViewById(R.id.username);
            TextView psw = (TextView) findViewById(R.id.password);

            // Force hiding of keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // OnEmailVerified calls onClick(null) after filling in the fields, so the keyboard is
            // only hidden when a real view was clicked.
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            // Try to validate against moodle
            AuthManager.validateMoodle(BookActivity.this, usr.getText(), psw.getText(), new AuthManager.OnValidationListener() {
                @Override
                public void onValidation(AuthManager.AuthResult result) {

                    switch (result) {

                        case SUCCEDED:

                            // Login succeded
                            Log.d(TAG, "OnSignInMoodleClicked() valid moodle login");
                            changeProfessionalState(DataModel.getInstance(), true, true);
                            mSignInShowing = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.sign_in_layout).setVisibility(View.GONE);
                                }
                            });

                            break;

                        case CLIENT_VALIDATION_FAILED:

                        case FAILED:

                            // Show that authorization failed
                            createAuthFailed();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    private class OnProvinceClickedListener
            implements ProvinceRecyclingAdapter.OnProvinceClickListener {

        /**
         * Continues the startup chain once a province has been picked.
         */
        @Override
        public void OnProvinceClicked() {
            findViewById(R.id.provinces_layout).setVisibility(View.GONE);
            checkUserStatus();
        }
    }

    private class OnAcceptConditionsClickListener
            implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Stores the acceptance so the overlay is skipped on later starts, then continues
            // exactly as the else branch of showConditionsAndProvinceDialogs does.
            findViewById(R.id.conditions_layout).setVisibility(View.GONE);
            SharedPreferencesUtils.saveConditionsAccepted(BookActivity.this);
            if (getResources().getBoolean(R.bool.STARTUP_SELECT_PROVINCE) && SharedPreferencesUtils.getProvinceSelected(BookActivity.this).equals("")) {
                displayProvinceDialog();
            } else {
                checkUserStatus();
            }
        }
    }

    private class OnPaginatorArrowsClickedRight implements View.OnClickListener {

        /**
         * Moves only when there are at least two books and the adapter's position is before the
         * last page, then refreshes the arrows and label. Example: with 3 books and the pager on
         * item 1, it moves to item 2.
         */
        @Override
        public void onClick(View v) {

            if (mBooks.size() > 1) {
                if (mAdapterBooksPager.getPosition() < mAdapterBooksPager.getCount() - 1) {

                    ViewPager viewPager = (ViewPager) findViewById(R.id.books_view_pager);
                    int current = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(current + 1);
                    changePaginatorElements();
                }
            }
        }
    }

    private class OnPaginatorArrowsClickedLeft implements View.OnClickListener {

        /**
         * Mirror of the right arrow: it moves back one item only when the adapter's position is
         * above 0.
         */
        @Override
        public void onClick(View v) {

            if (mBooks.size() > 1) {
                if (mAdapterBooksPager.getPosition() > 0) {
                    ViewPager viewPager = (ViewPager) findViewById(R.id.books_view_pager);
                    int current = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(current - 1);
                    changePaginatorElements();
                }
            }
        }
    }

    private class OnBookPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * The paginator is refreshed from onPageScrolled, which fires repeatedly during a swipe,
         * instead of onPageSelected. The adapter's getItem is called for the scrolled position
         * first, and any exception is printed, which leaves the arrows as they were.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            try {
                mAdapterBooksPager.getItem(position);
                changePaginatorElements();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class OnRemoveRecentClickListener implements View.OnClickListener {

        /**
         * Clears the stored recents and empties the list, then hides it the same way initData does
         * for an empty list: only the inner parts in multiview, the whole layout elsewhere, both
         * as INVISIBLE so the space is kept.
         */
        @Override
        public void onClick(View v) {
            DataModel.getInstance().removeAllRecents();
            mAdapter.setData(DataModel.getInstance().getRecentArticles());
            if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
                findViewById(R.id.text_content_recent).setVisibility(View.INVISIBLE);
                findViewById(R.id.recent_content_recycling_view).setVisibility(View.INVISIBLE);
                findViewById(R.id.remove_recent_button_layout).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.recent_layout).setVisibility(View.INVISIBLE);
            }
        }
    }

    private class OnArticleClickListener implements RecentContentRecyclingAdapter.OnClickStartIntent {

        /**
         * Opens the article pager on the recent article's chapter, passing its title to select the
         * article.
         */
        @Override
        public void onArticleClicked(Article article, int position) {
            Intent intent = new Intent(BookActivity.this, ArticlePagerActivity.class);
            intent.putExtra(ArticlePagerActivity.CHAPTER_PARAMETER, article.chapter);
            intent.putExtra(ArticlePagerActivity.ARTICLE_TITLE_PARAMETER, article.title);
            startActivity(intent);

            // Slide animation
            overridePendingTransition(R.animator.activity_slide_disappears,
                    R.animator.activity_slide_appears);
        }
    }

    private class OnLogoutClickListener implements View.OnClickListener {

        /**
         * Hides the logout container and runs checkUserConfiguration again. Within this class the
         * stored state changes only when that flow reaches changeProfessionalState.
         */
        @Override
        public void onClick(View v) {
            findViewById(R.id.container_logout_button).setVisibility(View.GONE);
            checkUserConfiguration();
        }
    }


    // Inner classes

    private class OnSearchClickListener implements View.OnClickListener {

        /**
         * An empty query does nothing; otherwise the text goes to SearchActivity under the "FIND
         * ARTICLES QUERY" extra.
         */
        @Override
        public void onClick(View v) {
            String query = ((EditText) findViewById(R.id.search_bar)).getText().toString();
            if (!query.isEmpty()) {
                Intent intent = new Intent(BookActivity.this, SearchActivity.class);
                intent.putExtra("FIND ARTICLES QUERY", query);
                startActivity(intent);
            }

        }
    }

    /**
     * Affects only the multiview tablet layout. A professional sees the logout container; anyone
     * else has it hidden and gets the professional button container back.
     */
    private void refreshUserButtons() {
        if (getResources().getBoolean(R.bool.BOOKS_MULTIVIEW) && mIsTablet) {
            View userLayout = findViewById(R.id.container_logout_button);
            if (DataModel.getInstance().isProfessional()) {
                //show logout button
                userLayout.setVisibility(View.VISIBLE);
            } else {
                // hide logout button, show professional button
                userLayout.setVisibility(View.GONE);
                findViewById(R.id.user_professional_button_layout).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * On a match, fills the sign-in fields with the email and the listed password and runs the
     * e-learning sign-in directly, without showing the overlay. With no match, it opens the
     * sign-in overlay with the email already filled in and the sign_in button wired to the same
     * check.
     */
    private class OnEmailVerified implements IOnEmailVerified {
        @Override
        public void run(boolean verified, final String email, final String password) {
            Log.d(TAG, "OnEmailVerified() email=" + email + " hasBeenVerified=" + verified);
            if (verified) {

                TextView usr = (TextView) findViewById(R.id.username);
                usr.setText(email);
                TextView pwd = (TextView) findViewById(R.id.password);
                pwd.setText(password);

                OnSignInMoodleClicked onSignIn = new OnSignInMoodleClicked();
                onSignIn.onClick(null);

            } else {

                prepareSignInDialog();
                TextView usr = (TextView) findViewById(R.id.username);
                usr.setText(email);
                // Create sign in button
                findViewById(R.id.sign_in).setOnClickListener(new OnSignInMoodleClicked());


            }
        }
    }


    /**
     * Unpacks the bundled database off the UI thread and records that in preferences. Back on the
     * UI thread it then binds data, prepares both banners and hides the notice. The saved flag
     * lets onStart bind data on later starts and stops initLoadProcess from starting this task
     * again.
     */
    public class DownloadAllFromAssets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TextView text = (TextView) findViewById(R.id.download_assets);
            text.setVisibility(View.VISIBLE);
            text.setText("Offline, Downloading...");

        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            initData();

            mBannerBitmap = Utils.prepareBanner(BookActivity.this, findViewById(R.id.banner));
            mBannerBitmapTop = refreshTopBanner();
            findViewById(R.id.download_assets).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            checkUpdateLocalDatabase();
            Log.d("DATABASE", "Databases filled");
            // Saved only after checkUpdateLocalDatabase has returned, so the flag is set only once
            // both the unpacking and the data model fill have run.
            SharedPreferencesUtils.saveAssetsDatabaseDownloaded(BookActivity.this, true);
            return null;
        }
    }
}
