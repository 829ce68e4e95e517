/*
 * Opens the article pager through BrowseTest's static helpers on the fixture content, then checks
 * moving between a chapter's articles, header title, text size buttons and the text dialog, the
 * favourite star, and what share and zoom start for each page format, on phone and tablet. The
 * screens rule shares BrowseTest's list of opened controllers, so the pager and the home, chapter
 * and list screens opened to reach it are destroyed after each test. Shares are reduced to one
 * "type subject file" string so a single assertion checks all three.
 */
package com.obvetra.miniatlas.activities;

import static com.obvetra.miniatlas.activities.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The article pager: moving between a chapter's articles, header, text size and dialog, favourite, share, zoom. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlePagerTest {
    /**
     * Built from BrowseTest.screens, so every controller the helpers recorded is destroyed newest
     * first after each test.
     */
    @Rule
    public final TestRule screens = screens();

    /**
     * Tapping the save image must start ACTION_SEND. Only the last name of the EXTRA_STREAM path
     * is kept, so the expected value does not depend on the cache directory.
     */
    static String shared(ArticlePagerActivity pager) throws Exception {
        Host.tap(v(pager, R.id.image_save));
        Intent share = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getName();
        return share.getType() + " " + share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + file;
    }

    @Test
    public void arrowsAndSwipeMoveBetweenArticlesStoppingAtEndsWithTitleFavouriteZoomAndShare() throws Exception {
        try (ContentFixture f = home(false)) {
            // The PNG is written over the file Utils.getImageFile gives for 1, 1 before the pager
            // opens. The pager must show the 2000 px wide image as a 1000 px wide bitmap.
            Bitmap big = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888); // a page image larger than the screen
            big.eraseColor(Color.parseColor("#514BD8"));
            try (FileOutputStream out = new FileOutputStream(Utils.getImageFile(f.home.get(), 1, 1))) {
                big.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ArticlePagerActivity pager = pager(f.home.get(), 0, CORNEA, ANATOMY);
            View pages = v(pager, R.id.simple_pager_pager), star = v(pager, R.id.image_favorites);
            assertEquals(ANATOMY, title(pager));
            // The centre pixel of a solid fill stays the same after scaling, so the colour shows
            // that the written file was used.
            assertEquals(Color.parseColor("#514BD8"), colour(v(page(pages), R.id.image)));
            assertEquals(1000, ((BitmapDrawable) ((ImageView) v(page(pages), R.id.image)).getDrawable()).getBitmap().getWidth());
            // On the first article, the previous arrow shows selected as the end stop, and a
            // backward swipe leaves the title unchanged.
            assertTrue(v(pager, R.id.previous).isSelected());
            swipe(pages, false);
            assertEquals(ANATOMY, title(pager));
            click(pager, R.id.next);
            assertEquals(EXPLORATION, title(pager));
            assertFalse(v(pager, R.id.previous).isSelected());
            // Arrow and swipe both advance, ANATOMY to EXPLORATION to GUIDE. At GUIDE, the last
            // article, the next arrow is selected and neither a further tap nor a swipe moves on.
            swipe(pages, true);
            assertEquals(GUIDE, title(pager));
            assertTrue(v(pager, R.id.next).isSelected());
            click(pager, R.id.next);
            swipe(pages, true);
            assertEquals(GUIDE, title(pager));

            // The star toggles a favourite in DataModel. The first tap adds GUIDE as the first
            // favourite, and the second tap empties the list again.
            star.performClick();
            assertTrue(star.isSelected());
            assertEquals(GUIDE, DataModel.getInstance().getFavorites().get(0).title);
            star.performClick();
            assertFalse(star.isSelected());
            assertTrue(DataModel.getInstance().getFavorites().isEmpty());

            click(pager, R.id.image_zoom);
            // GUIDE's page is the PDF kind. Zoom starts PdfPreviewActivity with 3 in ARTICLE_PAGE.
            assertEquals(3, started(pager, PdfPreviewActivity.class).getIntExtra(PdfPreviewActivity.ARTICLE_PAGE, 0));
            // The PDF page is shared as a PNG rendered into the external cache as pdf_share.png,
            // which must not be empty.
            assertEquals("image/png " + GUIDE + " pdf_share.png", shared(pager));
            assertTrue(new File(pager.getExternalCacheDir(), "pdf_share.png").length() > 0);
            for (int arrow : new int[] {R.id.previous, R.id.previous, R.id.next, R.id.next}) {
                click(pager, arrow); // the pager makes the PDF page again
            }
            // After the arrows move away and back, the page is rendered again, and sharing still
            // names the same file.
            assertEquals("image/png " + GUIDE + " pdf_share.png", shared(pager));
        }
    }

    /** Sizes stop at the ends, whose button shows selected; the size is kept (DataModel and its preferences) and sizes the phone text dialog. */
    @Test
    public void textSizeStopsAtEndsIsKeptAndSizesThePhoneTextDialog() throws Exception {
        try (ContentFixture f = home(false)) {
            ArticlePagerActivity pager = pager(f.home.get(), 0, CORNEA, ANATOMY);
            View smaller = v(pager, R.id.font_text_smaller), greater = v(pager, R.id.font_text_greater);
            // Sizes step small, medium and large. From the default medium, the first tap reaches
            // SMALL and the second stays there with the button selected. greater then gives medium
            // with neither button selected, then large, and a third tap stays at large with
            // greater selected.
            smaller.performClick();
            smaller.performClick();
            assertTrue(smaller.isSelected());
            assertEquals(DataModel.TextSize.SMALL, DataModel.getInstance().getTextSize());
            greater.performClick();
            assertFalse(smaller.isSelected() || greater.isSelected());
            greater.performClick();
            greater.performClick();
            assertTrue(greater.isSelected() && !smaller.isSelected());

            // On a phone the text opens in a dialog. Its body size must equal article_text_large,
            // because the size is LARGE at this point.
            click(pager, R.id.image_text);
            View dialog = v(pager, R.id.dialog_text_layout);
            assertTrue(dialog.isShown());
            assertEquals(ANATOMY, text(dialog, R.id.title));
            TextView body = v(dialog, R.id.text);
            assertTrue(body.getText().toString().startsWith("La córnea es la lente transparente"));
            assertEquals(pager.getResources().getDimension(R.dimen.article_text_large), body.getTextSize(), 0.01);
            // A tap on the dialog's background closes it.
            click(pager, R.id.text_background);
            assertFalse(dialog.isShown());

            // After restart, a new DataModel still reports LARGE, so the size outlived the old
            // process.
            restart();
            assertEquals(DataModel.TextSize.LARGE, DataModel.getInstance().getTextSize());
        }
    }

    /** Share and zoom follow the format: image (file itself, image preview), video (no share, player; the image page before it shares again), link (rendered page, no zoom). */
    @Test
    public void shareAndZoomFollowThePageFormat() throws Exception {
        try (ContentFixture f = home(false)) {
            ArticlePagerActivity pager = pager(f.home.get(), 0, CORNEA, ANATOMY);
            // An image page shares the image file itself, with type image/jpg, file name 1.png and
            // the article title as subject.
            assertEquals("image/jpg " + ANATOMY + " 1.png", shared(pager));
            click(pager, R.id.image_zoom);
            Intent zoom = started(pager, ImagePreviewActivity.class);
            // Zoom on the image page opens ImagePreviewActivity with 1 in both ARTICLE_PAGE and
            // BOOK_PAGE.
            assertEquals(1, zoom.getIntExtra(ImagePreviewActivity.ARTICLE_PAGE, 0));
            assertEquals(1, zoom.getIntExtra(ImagePreviewActivity.BOOK_PAGE, 0));

            click(pager, R.id.next);
            // The second article is a video: its share button is gone, and zoom starts
            // VideoActivity with 2 in VIDEO_PARAMETER.
            assertEquals(View.GONE, v(pager, R.id.image_save).getVisibility());
            click(pager, R.id.image_zoom);
            assertEquals(2, started(pager, VideoActivity.class).getIntExtra(VideoActivity.VIDEO_PARAMETER, 0));
            swipe(v(pager, R.id.simple_pager_pager), false); // back to the image page, which shares again
            assertEquals("image/jpg " + ANATOMY + " 1.png", shared(pager));

            // COURSE in the second book is a link page. Zoom starts nothing, and share sends a
            // rendered link_share.png.
            pager = pager(f.home.get(), 1, "El corazón", COURSE);
            click(pager, R.id.image_zoom);
            assertNull(shadowOf(pager).getNextStartedActivity());
            assertEquals("image/png " + COURSE + " link_share.png", shared(pager));
        }
    }

    /** Tablets show the text beside the page, and the text size applies to it. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsTextBesidePageAndResizesIt() throws Exception {
        try (ContentFixture f = home(false)) {
            ArticlePagerActivity pager = pager(f.home.get(), 0, CORNEA, ANATOMY);
            // On a tablet the shown page itself holds the title and text views, with no dialog.
            View shown = page(v(pager, R.id.simple_pager_pager));
            assertEquals(ANATOMY, text(shown, R.id.title));
            // The text starts at the medium dimension. One greater tap must resize the page
            // already shown to the large dimension.
            float medium = pager.getResources().getDimension(R.dimen.article_text_medium);
            assertEquals(medium, ((TextView) v(shown, R.id.text)).getTextSize(), 0.01);
            click(pager, R.id.font_text_greater);
            float large = pager.getResources().getDimension(R.dimen.article_text_large);
            assertEquals(large, ((TextView) v(shown, R.id.text)).getTextSize(), 0.01);
        }
    }
}
