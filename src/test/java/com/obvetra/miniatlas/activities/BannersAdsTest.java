/*
 * Checks banner rotation, the ad overlay shown when the app returns from the background, and the
 * header logo, by reading the centre pixel of image views and matching it with the colour pairs of
 * the sample images. Navigation reuses AboutTest's open, back and shown. FlagsShadow switches
 * boolean resources, and the main looper is idled to time the ad. A pair's index, 0 or 1,
 * identifies which image of a set is shown, and tests check that consecutive screens or returns
 * take alternating indices.
 */
package com.obvetra.miniatlas.activities;

import static com.obvetra.miniatlas.activities.AboutTest.back;
import static com.obvetra.miniatlas.activities.AboutTest.open;
import static com.obvetra.miniatlas.activities.AboutTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.FlagsShadow;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.host.Host;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Banners (turn, tap opens URL), the ad on return from the background, the top logo. Colours: the solid fills of the sample images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannersAdsTest {
    /**
     * Each array is a pair of expected centre colours: the first and second image of one banner or
     * ad set, for phone, professional phone, tablet landscape, tablet portrait, and the three ad
     * sets.
     */
    static final int[] PHONE = {0xFF5CD84B, 0xFF463599}, PHONE_PROF = {0xFFD88C4B, 0xFF359980},
            LAND = {0xFFD84BD2, 0xFF779935}, PORT = {0xFF4BD869, 0xFF673599},
            ADS_PHONE = {0xFFD84BA3, 0xFF569935}, ADS_PROF = {0xFF4B50D8, 0xFF994E35}, ADS_TABLET = {0xFF4BD898, 0xFF883599};
    static final int LOGO = 0xFF99355E;
    /**
     * Banner links are this prefix plus a suffix per set, such as movil-1.
     */
    static final String URL = "https://www.example.com/patrocinador/";

    static int colour(Activity a, int id) {
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
        // The centre pixel of a solid-filled image is the same at any scale, so the colour
        // identifies the image.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Index of the shown image in the pair (1st, 2nd); fails when it is neither. */
    static int which(Activity a, int id, int[] pair) {
        // indexOf on the boxed pair gives -1 when the colour is neither. The assertion message
        // then shows the colour in hex.
        int i = Arrays.asList(pair[0], pair[1]).indexOf(colour(a, id));
        assertTrue(Integer.toHexString(colour(a, id)), i >= 0);
        return i;
    }

    /** The user leaves the app and comes back to this screen. */
    static void background(ActivityController<? extends Activity> c) {
        // The same controller is stopped and restarted, so the activity is not recreated.
        c.pause().stop();
        c.restart().resume().visible();
    }

    /** Taps the banner: the started URL, or null. */
    static String tapBanner(ActivityController<? extends Activity> c) {
        // shown picks the visible banner when the layout holds hidden twins. The result is "action
        // data", or null when the tap started nothing.
        shown(c, R.id.banner).performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getDataString();
    }

    static View ads(ActivityController<? extends Activity> c) {
        return c.get().findViewById(R.id.ads_layout);
    }

    @Test
    public void everyScreenShowsNextBannerAndATapOpensItsUrl() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // h is the home banner's index. About, opened next, must show the other one (1 - h);
            // for example, h = 0 gives About image 1.
            int h = which(f.home.get(), R.id.banner, PHONE);
            ActivityController<? extends Activity> about = open(f.home, R.id.about_us_button);
            assertEquals(1 - h, which(about.get(), R.id.banner, PHONE));
            String fromAbout = tapBanner(about);
            ActivityController<? extends Activity> faq = open(about, R.id.about_faq_button);
            // Coming back from FAQ, and then back to home, each screen keeps the banner it already
            // showed; only a newly opened screen takes the next one.
            back(faq, about);
            assertEquals(1 - h, which(about.get(), R.id.banner, PHONE));
            back(about, f.home);
            assertEquals(h, which(f.home.get(), R.id.banner, PHONE));
            String fromHome = tapBanner(f.home);
            // Only image 0 of the phone pair links out, to URL + "movil-1". Whichever screen
            // showed index 0 must give that intent, and the other must give null.
            assertEquals(Intent.ACTION_VIEW + " " + URL + "movil-1", h == 0 ? fromHome : fromAbout);
            assertNull(h == 0 ? fromAbout : fromHome);
        }
    }

    @Test
    public void returnFromBackgroundShowsNextAdClosedByTapOrBack() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // No ad on the first start. The ad appears only after a return from the background.
            assertEquals(View.GONE, ads(f.home).getVisibility());
            background(f.home);
            assertEquals(View.VISIBLE, ads(f.home).getVisibility());
            int first = which(f.home.get(), R.id.ad_image_view, ADS_PHONE);
            // A tap on the ad layout hides it.
            ads(f.home).performClick();
            assertEquals(View.GONE, ads(f.home).getVisibility());

            background(f.home);
            assertEquals(View.VISIBLE, ads(f.home).getVisibility());
            // The second return shows the other ad of the pair.
            assertEquals(1 - first, which(f.home.get(), R.id.ad_image_view, ADS_PHONE));
            // Back closes the ad without finishing the home screen.
            f.home.get().onBackPressed();
            assertEquals(View.GONE, ads(f.home).getVisibility());
            assertFalse(f.home.get().isFinishing());

            ActivityController<? extends Activity> about = open(f.home, R.id.about_us_button);
            // A newly opened screen shows no ad, and returning to home from About shows none
            // either, unlike a return from the background.
            assertEquals(View.GONE, ads(about).getVisibility());
            back(about, f.home);
            assertEquals(View.GONE, ads(f.home).getVisibility());
        }
    }

    @Test
    @Config(shadows = FlagsShadow.class)
    public void adsOffShowNoneAndWithoutTapCloseTheAdHidesAfterItsTime() throws Exception {
        // The flag is set before the fixture builds the home screen, so this first return shows no
        // ad.
        FlagsShadow.set(R.bool.ENABLE_ADVERTISMENT, false);
        try (ContentFixture f = ContentFixture.home(false)) {
            background(f.home);
            assertEquals(View.GONE, ads(f.home).getVisibility());

            FlagsShadow.set(R.bool.ENABLE_ADVERTISMENT, true);
            FlagsShadow.set(R.bool.ADS_CLOSE_WITH_TAP, false);
            // t0 is taken before the return from the background, so the ad's time is measured from
            // no later than this.
            long t0 = SystemClock.uptimeMillis();
            background(f.home);
            which(f.home.get(), R.id.ad_image_view, ADS_PHONE);
            // With closing by tap off, neither the tap nor back hides the ad, and back still does
            // not finish the screen.
            ads(f.home).performClick();
            f.home.get().onBackPressed();
            assertFalse(f.home.get().isFinishing());
            // The showtime resource is in seconds. A showtime of 5, for example, gives ms = 5000.
            int ms = f.home.get().getResources().getInteger(R.integer.ADS_ON_RETURN_TO_FOREGROUND_SHOWTIME) * 1000;
            // Idling runs to 100 ms before t0 + ms, less the time already spent. With ms = 5000,
            // the ad is still visible at t0 + 4900 and must be gone at t0 + 5100 after the next
            // 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + ms - 100 - SystemClock.uptimeMillis()));
            assertEquals(View.VISIBLE, ads(f.home).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.GONE, ads(f.home).getVisibility());
        }
    }

    @Test
    public void headerShowsTheDownloadedLogo() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // The About header shows the logo from the fixture's downloaded content.
            assertEquals(LOGO, colour(open(f.home, R.id.about_us_button).get(), R.id.logo));
        }
    }

    @Test
    public void beforeAnyDownloadLogoAndBannerComeFromTheBundledContent() throws Exception {
        // The home screen is built without ContentFixture, so no download step runs before the
        // logo and banner are read.
        Host.newProcess();
        BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
        assertEquals(LOGO, colour(home, R.id.logo));
        // which only checks that the banner is one of the phone pair.
        which(home, R.id.banner, PHONE);
    }

    /** Two returns from the background: banners and ads of the set alternate; banner 1 links to url, banner 2 to nothing. */
    static void turns(ActivityController<? extends Activity> c, int[] banners, int[] ads, String url) {
        // opened is indexed by banner index. last starts at -1, so the first round's
        // assertNotEquals passes and the second round must show the other banner, filling both
        // slots.
        String[] opened = new String[2];
        int last = -1;
        for (int n = 0; n < 2; n++) {
            background(c);
            int b = which(c.get(), R.id.banner, banners);
            assertNotEquals(last, b);
            which(c.get(), R.id.ad_image_view, ads);
            // The ad is closed with a tap before the banner is tapped.
            ads(c).performClick();
            // The assignment stores this round's banner index in last and, at that index, the
            // banner tap's result.
            opened[last = b] = tapBanner(c);
        }
        assertEquals(Intent.ACTION_VIEW + " " + URL + url, opened[0]);
        assertNull(opened[1]);
    }

    @Test
    public void professionalsGetTheirBannersAndAds() throws Exception {
        try (ContentFixture f = ContentFixture.home(true)) {
            // true makes the user a professional, who gets the professional phone sets and the
            // movil-profesional-1 link.
            turns(f.home, PHONE_PROF, ADS_PROF, "movil-profesional-1");
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletsGetBannersForTheirOrientationAndTabletAds() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // The test starts on a landscape tablet. After the qualifiers change to portrait, a
            // newly opened About must take its banner from the portrait pair.
            turns(f.home, LAND, ADS_TABLET, "tableta-1");
            RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-port-mdpi");
            ActivityController<? extends Activity> about = open(f.home, R.id.about_us_button);
            which(about.get(), R.id.banner, PORT);
        }
    }
}
