/*
 * Robolectric tests of how the app fills and refreshes its content: the first download from a
 * local BucketServer and later daily checks, a failed database download taken up by the next
 * check, loading from the assets when ENABLE_UPDATES is false, removing page 8's files during an
 * update, and starting and stopping UpdateService as the network changes. Before each test
 * Host.newProcess runs and the conditions, province and non-professional answer are saved, so
 * BookActivity goes straight to the content. Tests wait with Host.idleUntil or Host.idleFor, then
 * check files under the external files folder, saved dates and the services the shadow application
 * recorded.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.BookActivity;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.BucketServer;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Content updates: from the bucket, from the assets, expired pages, network changes (issue "First start"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FlagsShadow.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void firstQuestionsAnswered() throws Exception {
        Host.newProcess();
        SharedPreferencesUtils.saveConditionsAccepted(app);
        SharedPreferencesUtils.saveProvinceSelected(app, "Madrid");
        DataModel.getInstance().setProfessional(false, true);
    }

    /**
     * Maps a bucket key such as "images/2/8.png" to the same relative path under the external
     * files folder.
     */
    private File local(String path) {
        return new File(app.getExternalFilesDir(null), path);
    }

    /**
     * True only once a database date later than the epoch has been saved.
     */
    private boolean updated() {
        return SharedPreferencesUtils.getLastModificationDateDB(app).after(new Date(0));
    }

    /**
     * Asks for at most 10 running services, so an empty list means none runs, the update service
     * included.
     */
    private boolean servicesStopped() {
        return app.getSystemService(ActivityManager.class).getRunningServices(10).isEmpty();
    }

    /**
     * Reads the top-left pixel of the home cover; a drawable that is not a BitmapDrawable throws
     * ClassCastException.
     */
    private static int coverPixel(BookActivity home) {
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.book_image)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void assertUpdateService(Intent intent) {
        assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void job4_contentFromBucketOnceWithProgressListenersAndCovers() throws Exception {
        String name = app.getString(R.string.amazon_bucket);
        try (BucketServer bucket = new BucketServer().start()) {
            Path root = bucket.layAssets(name).toPath();
            // Bucket copies carry a mark, so a local file tells a download from a copy out of the assets.
            Map<String, byte[]> objects = new TreeMap<>();
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                    String key = root.relativize(path).toString();
                    // Only these folders get the mark, so updater.txt keeps its size; the appended
                    // bytes change the length, which the wait below uses to tell a download from
                    // an asset copy.
                    if (key.matches("(books|chapters|images|banners|ads|logolink)/.*")) {
                        Files.write(path, "#bucket".getBytes(), StandardOpenOption.APPEND);
                        objects.put(key, Files.readAllBytes(path));
                    }
                }
            }
            BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
            // peekNextStartedService leaves the intent queued, unlike getNextStartedService in
            // job8.
            assertUpdateService(shadowOf(app).peekNextStartedService());
            TextView download = home.findViewById(R.id.download);
            List<String> shown = new ArrayList<>();
            // Every text the download view shows is recorded, so the ready and progress messages
            // can be checked after the wait.
            download.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    shown.add(s.toString());
                }
            });
            // Each non-iPad object must reach its marked length locally within 30000 ms, besides
            // the saved database date.
            assertTrue(Host.idleUntil(() -> updated() && objects.keySet().stream()
                    .allMatch(key -> key.contains("ipad") || local(key).length() == objects.get(key).length), 30000));
            // The extra 1500 ms lets the last transfers end so the service has stopped before the
            // check.
            Host.idleFor(1500);
            // Its transfers started, the service stopped itself.
            assertTrue(servicesStopped());

            // Milliseconds are dropped, so 1,234,567 ms expects 1,234,000: the saved updater date
            // is compared in whole seconds.
            assertEquals(bucket.file(name, "updater.txt").lastModified() / 1000 * 1000,
                    SharedPreferencesUtils.getLastModificationDateUpdater(app).getTime());
            assertTrue(shown.contains(app.getString(R.string.database_ready)));
            // The progress text is built from the file name, 100 and "%", so a finished transfer
            // of that PDF must have been shown.
            assertTrue(shown.contains(app.getString(R.string.amazon_download_string, "guia_rapida.pdf", 100, "%")));
            // A phone takes everything but the iPad banners and ads.
            for (Map.Entry<String, byte[]> object : objects.entrySet()) {
                File file = local(object.getKey());
                assertEquals(object.getKey(), !object.getKey().contains("ipad"), file.exists());
                if (file.exists()) {
                    assertArrayEquals(object.getKey(), object.getValue(), Files.readAllBytes(file.toPath()));
                }
            }
            // The listeners were told: books instead of the download overlay, the text gone, the downloaded cover.
            assertEquals(View.VISIBLE, home.findViewById(R.id.downloaded_db).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.downloading_background).getVisibility());
            assertEquals(View.GONE, download.getVisibility());
            assertTrue(Host.visibleTexts(home).contains("Atlas de oftalmología"));
            assertEquals(0xFF4BD874, coverPixel(home));

            // A day later, nothing newer in the bucket: the service runs again and rewrites no file.
            long old = System.currentTimeMillis() - 3_600_000L;
            // Backdating every local object by an hour makes any rewrite visible as a different
            // lastModified.
            objects.keySet().forEach(key -> local(key).setLastModified(old));
            // A saved check date 2 × 86,400,000 ms in the past makes the next start run the daily
            // check.
            SharedPreferencesUtils.saveCheckForUpdates(app, new Date(System.currentTimeMillis() - 2 * 86_400_000L));
            BookActivity again = Robolectric.buildActivity(BookActivity.class).setup().get();
            assertUpdateService(shadowOf(app).peekNextStartedService());
            // A fixed wait, since when nothing changes there is no condition to wait for.
            Host.idleFor(3000);
            for (String key : objects.keySet()) {
                // Files absent here are the iPad ones; every other file must still carry the
                // backdated time.
                assertTrue(key, !local(key).exists() || local(key).lastModified() == old);
            }
            assertTrue(Host.visibleTexts(again).contains("Atlas de oftalmología"));

            // Then a newer updater and one newer banner: the next daily check downloads that banner and a lost ad alone,
            // and keeps the updater's date.
            String banner = "banners/banner_iphone_1.png", ad = "ads/ads_iphone_1@2x.png";
            // Only the updater and the banner get a time 60,000 ms later; the ad keeps its bucket
            // date and is fetched only because it was deleted locally.
            long newer = bucket.file(name, "updater.txt").lastModified() + 60_000L;
            bucket.file(name, "updater.txt").setLastModified(newer);
            bucket.file(name, banner).setLastModified(newer);
            assertTrue(local(ad).delete());
            SharedPreferencesUtils.saveCheckForUpdates(app, new Date(System.currentTimeMillis() - 2 * 86_400_000L));
            // A second screen is opened on top while the check runs, so the check must finish
            // without the home's loading overlay.
            Robolectric.buildActivity(BookActivity.class).setup();
            // The user has moved on to a screen without the home's loading overlay while the check runs.
            Robolectric.buildActivity(com.obvetra.miniatlas.activities.FavoritesActivity.class).setup();
            assertTrue(Host.idleUntil(() -> local(banner).lastModified() != old && local(ad).exists(), 15000));
            Host.idleFor(1500);
            for (String key : objects.keySet()) {
                // Apart from the banner and the ad, no file was rewritten.
                assertTrue(key, key.equals(banner) || key.equals(ad) || !local(key).exists() || local(key).lastModified() == old);
            }
            // The saved updater date moves to the newer time, again in whole seconds.
            assertEquals(newer / 1000 * 1000, SharedPreferencesUtils.getLastModificationDateUpdater(app).getTime());
        }
    }

    @Test
    public void job4_failedDatabaseDownloadIsFetchedByTheNextCheck() throws Exception {
        try (BucketServer bucket = new BucketServer().start()) {
            bucket.layAssets(app.getString(R.string.amazon_bucket));
            // A folder where the downloaded zip goes: the database transfer fails.
            File zip = new File(app.getExternalCacheDir(), Utils.keyToFilename(app.getString(R.string.amazon_database)));
            assertTrue(zip.mkdirs());
            Robolectric.buildActivity(BookActivity.class).setup();
            // A saved check date and stopped services show the check ran to its end, yet no
            // database date was saved.
            assertTrue(Host.idleUntil(() -> SharedPreferencesUtils.getCheckForUpdates(app).after(new Date(0)) && servicesStopped(), 30000));
            assertFalse(updated());

            // The next daily check fetches it.
            assertTrue(zip.delete());
            // The folder is removed and the check date backdated, so the next start downloads the
            // database.
            SharedPreferencesUtils.saveCheckForUpdates(app, new Date(System.currentTimeMillis() - 2 * 86_400_000L));
            BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
            assertTrue(Host.idleUntil(() -> updated() && Host.visibleTexts(home).contains("Atlas de oftalmología"), 30000));
        }
    }

    @Test
    public void job5_contentFromAssetsWhenUpdatesOff() throws Exception {
        // FlagsShadow makes R.bool.ENABLE_UPDATES read false for this test's application only.
        FlagsShadow.set(R.bool.ENABLE_UPDATES, false);
        BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> SharedPreferencesUtils.getAssetsDatabaseDownloaded(app)
                && home.findViewById(R.id.download_assets).getVisibility() == View.GONE, 15000));
        // With updates off, no service was started at all.
        assertNull(shadowOf(app).peekNextStartedService());
        List<String> texts = Host.visibleTexts(home);
        // The message lists the visible texts, so a failure shows what was on screen.
        assertTrue(texts.toString(), texts.contains("Atlas de oftalmología") && texts.contains("1 / 2"));
        assertEquals(0xFF4BD874, coverPixel(home));
    }

    @Test
    public void job7_pageInBorrarLosesItsFilesWithTheUpdate() throws Exception {
        try (BucketServer bucket = new BucketServer().start()) {
            bucket.layAssets(app.getString(R.string.amazon_bucket));
            // Page 8 (book 2) from an earlier content version, and page 9 that stays.
            String[] files = {"images/2/8.png", "images/2/8_low.png", "images/2/8.pdf", "images/2/9_low.png"};
            // One-byte files: the first three belong to page 8, the last to page 9.
            for (String path : files) {
                local(path).getParentFile().mkdirs();
                Files.write(local(path).toPath(), new byte[] {1});
            }
            Robolectric.buildActivity(BookActivity.class).setup();
            // Page 8's files still exist right after setup, so they are removed by the update and
            // not at start.
            assertTrue(local(files[0]).exists());
            assertTrue(Host.idleUntil(() -> updated() && local("images/2/9.png").exists(), 30000));
            // Indices 0 to 2 are page 8's three files; index 3 must survive.
            for (int i = 0; i < 3; i++) {
                assertFalse(files[i], local(files[i]).exists());
            }
            assertTrue(local(files[3]).exists());
        }
    }

    /**
     * Sets both network types through the shadow, then broadcasts CONNECTIVITY_ACTION and idles
     * the main looper so receivers have run before the caller asserts.
     */
    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = type == ConnectivityManager.TYPE_WIFI ? wifi : mobile;
            // Arguments: detailed state, type, subtype 0, available, state.
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                    type, 0, true, up ? State.CONNECTED : State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job8_networkLossStopsUpdatesAndAnyReturnStartsThemOnce() {
        Robolectric.buildActivity(BookActivity.class).setup();
        assertUpdateService(shadowOf(app).getNextStartedService());
        network(true, false);
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
        network(false, false);
        assertUpdateService(shadowOf(app).getNextStoppedService());
        network(false, true);
        assertUpdateService(shadowOf(app).getNextStartedService());
        network(true, true);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
