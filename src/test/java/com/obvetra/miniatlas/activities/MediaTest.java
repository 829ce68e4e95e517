/*
 * Robolectric tests, on a phone-sized configuration with native graphics and switchable flags, for
 * the image preview with pinch zoom, the PDF pages and their preview, the video page and player,
 * the video flag and the logo links. Navigation helpers read the intent the previous screen
 * started, assert its target class and build that activity. After every step they draw the window
 * for several frames so that scrolls and page turns move on. Touch helpers build MotionEvents on
 * one shared, ever-advancing clock. Colour checks sample one pixel and compare each channel within
 * a small tolerance.
 */
package com.obvetra.miniatlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.FlagsShadow;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

/** Media: image preview with pinch zoom, PDF pages and preview, video page and player, logolinks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = FlagsShadow.class)
public class MediaTest {
    /**
     * Expected ARGB values that colour() samples from the first and second PDF pages.
     */
    private static final int PDF_PAGE_1 = 0xFF8CBFF2, PDF_PAGE_2 = 0xFFF2BF73;

    @Test
    public void zoomOpensImagePreviewWherePinchZoomsWithinLimitsAndDragPans() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            ArticlePagerActivity pager = page(f.home.get(), 0);
            tap(pager, R.id.image_zoom);
            ImagePreviewActivity preview = open(pager, ImagePreviewActivity.class);
            assertTrue(Host.visibleTexts(preview).contains("Anatomía de la córnea"));
            ImageView image = (ImageView) shown(preview, R.id.image_preview);
            assertEquals(0xFF514BD8, pixel(image, 0, 0));
            // The scale that fits the 200 by 150 image inside the view is the smaller of the two
            // ratios. For example, a 360 by 540 view gives min(1.8, 3.6) = 1.8.
            float fit = Math.min(image.getWidth() / 200f, image.getHeight() / 150f);
            assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 0.01);

            // This pinch asks for a sixfold scale, but the zoom must stop at four times the fitted
            // scale.
            pinch(image, 200, 1200);
            assertEquals(4 * fit, matrix(image)[Matrix.MSCALE_X], 0.01);
            float left = matrix(image)[Matrix.MTRANS_X];
            // A 60-pixel horizontal drag at the new scale must shift the image by 60 pixels.
            stroke(image, image.getWidth() / 2f, image.getHeight() / 2f, 60, 0);
            assertEquals(left + 60, matrix(image)[Matrix.MTRANS_X], 0.5);
            // Shrinking the span to a fifth must stop at the fitted scale and centre the image
            // horizontally. For example, a 400-pixel view with fit 1.8 gives (400 - 360) / 2 = 20.
            pinch(image, 900, 180);
            assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 0.01);
            assertEquals((image.getWidth() - 200 * fit) / 2, matrix(image)[Matrix.MTRANS_X], 0.5);
        }
    }

    @Test
    public void pdfPageShowsItsPagesSharesTheCurrentOneAndPreviewCountsMovesAndJumps() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            ArticlePagerActivity pager = page(f.home.get(), 2);
            ViewPager pdfPager = (ViewPager) shown(pager, R.id.pdf_view_pager);
            assertColour(PDF_PAGE_1, pdfPage(pager));
            Bitmap shared = share(pager);
            // Checks only the pixel count, so 300 by 200 and 200 by 300 both pass.
            assertEquals(300 * 200, shared.getWidth() * shared.getHeight());
            assertColour(PDF_PAGE_1, colour(shared));
            Rect r = new Rect();
            pdfPager.getGlobalVisibleRect(r);
            // Starts 20 pixels inside the pager's right edge and swipes left by 60 percent of its
            // width to turn to page 2.
            stroke(pager.getWindow().getDecorView(), r.right - 20, r.centerY(), -r.width() * 0.6f, 0);
            assertColour(PDF_PAGE_2, pdfPage(pager));
            assertColour(PDF_PAGE_2, colour(share(pager)));

            tap(pager, R.id.image_zoom);
            PdfPreviewActivity preview = open(pager, PdfPreviewActivity.class);
            ViewPager pages = (ViewPager) shown(preview, R.id.pdf_view_pager);
            EditText number = (EditText) shown(preview, R.id.current_pdf_page);
            assertTrue(Host.visibleTexts(preview).containsAll(List.of("Guía de exploración ocular", "1", "/", "2")));
            // On the first page the previous arrow is marked selected.
            assertTrue(shown(preview, R.id.previous).isSelected());
            // Each arrow is tapped twice. The second tap at either end must keep the page, while
            // the tapped arrow stays selected.
            int[] arrows = {R.id.next, R.id.next, R.id.previous, R.id.previous};
            String[] shows = {"2", "2", "1", "1"};
            for (int i = 0; i < arrows.length; i++) {
                tap(preview, arrows[i]);
                assertEquals(shows[i], number.getText().toString());
                assertEquals(Integer.parseInt(shows[i]) - 1, pages.getCurrentItem());
                assertTrue(shown(preview, arrows[i]).isSelected());
            }
            // Only "2" is a valid page. "3" is past the end, and "0" and the empty text are below
            // page 1, so each must leave the pager on index 1.
            for (String typed : new String[] {"2", "3", "0", ""}) {
                number.setText(typed);
                frames(number);
                assertEquals(1, pages.getCurrentItem());
            }
            assertColour(PDF_PAGE_2, pdfPage(preview));

            tap(pager, R.id.image_zoom); // a PDF that cannot be read shows no preview
            Intent zoom = shadowOf(pager).getNextStartedActivity();
            // Overwrites the PDF behind this intent with one '%' byte before the preview is built
            // from it.
            Files.write(Utils.getPDFFile(pager, zoom.getIntExtra(PdfPreviewActivity.BOOK_PAGE, 0), zoom.getIntExtra(PdfPreviewActivity.ARTICLE_PAGE, 0)).toPath(), new byte[] {'%'});
            assertTrue(Robolectric.buildActivity(PdfPreviewActivity.class, zoom).setup().get().isFinishing());
        }
    }

    @Test
    public void pdfPagesRenderAgainWhenRebuiltByPagingAwayOrTurningThePreview() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            ArticlePagerActivity pager = page(f.home.get(), 2);
            // Paging away and back makes the pager build the PDF page again, which must render
            // page 1 afresh.
            for (int arrow : new int[] {R.id.previous, R.id.previous, R.id.next, R.id.next}) {
                tap(pager, arrow);
            }
            assertColour(PDF_PAGE_1, pdfPage(pager));

            tap(pager, R.id.image_zoom);
            ActivityController<PdfPreviewActivity> preview =
                    Robolectric.buildActivity(PdfPreviewActivity.class, shadowOf(pager).getNextStartedActivity()).setup();
            frames(preview.get().findViewById(R.id.content));
            tap(preview.get(), R.id.next);
            // Recreating the preview must keep page 2 in the number field and render it again.
            preview.recreate();
            frames(preview.get().findViewById(R.id.content));
            assertEquals("2", ((EditText) shown(preview.get(), R.id.current_pdf_page)).getText().toString());
            assertColour(PDF_PAGE_2, pdfPage(preview.get()));
        }
    }

    @Test
    public void videoPageShowsPreviewFirstTapPlaysSecondTapOpensThePlayer() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            ArticlePagerActivity pager = page(f.home.get(), 1);
            ImageView image = (ImageView) shown(pager, R.id.image);
            assertColour(0xFF4BD8A4, pixel(image, 0, 0));
            // The first tap on the preview image starts the video inline rather than opening the
            // player.
            Host.tap(image);
            frames(image);
            assertPlaying(shown(pager, R.id.video));

            Host.tap(shown(pager, R.id.video));
            VideoActivity player = open(pager, VideoActivity.class);
            assertTrue(Host.visibleTexts(player).contains("Exploración con lámpara de hendidura"));
            ImageView preview = (ImageView) shown(player, R.id.image_preview);
            assertColour(0xFF4BD8A4, pixel(preview, 0, 0));
            // The player shows only its preview image until that image is clicked.
            assertNull(shown(player, R.id.video));
            click(preview);
            assertPlaying(shown(player, R.id.video));
        }
    }

    @Test
    public void disabledVideosLeaveTheArticleList() throws Exception {
        // Set before the fixture starts, so that the article list is built with videos off.
        FlagsShadow.set(R.bool.ENABLE_VIDEO, false);
        try (ContentFixture f = ContentFixture.home(false)) {
            tap(f.home.get(), R.id.book_button);
            ChapterActivity chapters = open(f.home.get(), ChapterActivity.class);
            tapItem(chapters, R.id.recycling_view, 0);
            ArticleListActivity list = open(chapters, ArticleListActivity.class);
            List<String> texts = Host.visibleTexts(list);
            assertTrue(texts.containsAll(List.of("Anatomía de la córnea", "Guía de exploración ocular")));
            assertFalse(texts.contains("Exploración con lámpara de hendidura"));
        }
    }

    @Test
    public void logoButtonListsLinksOpensTheMatchingPdfAndBackgroundOrBackClose() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            BookActivity home = f.home.get();
            tap(home, R.id.logolink_button);
            assertTrue(Host.visibleTexts(home).containsAll(List.of("Guía rápida", "Patrocinador")));
            // Row index 1 is the link whose PDF is checked below.
            tapItem(home, R.id.logolink_recycler, 1);
            PdfPreviewActivity pdf = open(home, PdfPreviewActivity.class);
            assertTrue(Host.visibleTexts(pdf).containsAll(List.of(home.getString(R.string.logolink_header_title), "1", "/")));
            assertColour(0xFFE699CC, pdfPage(pdf));

            // Tapping the dim background closes the link list. Back, after reopening, closes it
            // too without finishing the home screen.
            tap(home, R.id.dialog_background);
            assertNull(shown(home, R.id.logolink_layout));
            tap(home, R.id.logolink_button);
            home.onBackPressed();
            assertNull(shown(home, R.id.logolink_layout));
            assertFalse(home.isFinishing());
        }
    }

    static void assertPlaying(View view) {
        ShadowVideoView video = shadowOf((VideoView) view);
        // The video must be started, and its file must have the same name and length as the
        // bundled asset.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        File file = new File(Uri.parse(video.getVideoURIString()).getPath());
        assertTrue(file.getPath(), file.getPath().endsWith("/images/1/2.m4v"));
        assertEquals(new File("src/main/assets/images/1/2.m4v").length(), file.length());
    }

    static int pixel(ImageView image, int x, int y) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, y);
    }

    static int pdfPage(Activity activity) {
        return colour(((BitmapDrawable) ((ImageView) shown(activity, R.id.pdf_page)).getDrawable()).getBitmap());
    }

    /** Colour of a rendered PDF page inside its filled box, away from the text. */
    static int colour(Bitmap page) {
        // Samples 10 percent across and 85 percent down; a 300 by 200 page is read at (30, 170).
        return page.getPixel(page.getWidth() / 10, page.getHeight() * 85 / 100);
    }

    static void assertColour(int expected, int actual) {
        // Compares each of the four 8-bit channels, from blue up to alpha, within 3 levels and
        // reports the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 3);
        }
    }

    static Bitmap share(Activity activity) throws Exception {
        tap(activity, R.id.image_save);
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Sharing must send a PNG, which is decoded from the stream's file path.
        assertEquals("image/png", send.getType());
        return BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** From the home screen (phone): book 1, chapter 1, the article at this position. */
    static ArticlePagerActivity page(BookActivity home, int position) throws Exception {
        tap(home, R.id.book_button);
        ChapterActivity chapters = open(home, ChapterActivity.class);
        tapItem(chapters, R.id.recycling_view, 0);
        ArticleListActivity articles = open(chapters, ArticleListActivity.class);
        tapItem(articles, R.id.recycling_view, position);
        return open(articles, ArticlePagerActivity.class);
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Yields null, not a NullPointerException, when no activity was started, so the assertion
        // reports the missing screen.
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        frames(activity.getWindow().getDecorView());
        return activity;
    }

    static void tap(Activity activity, int id) throws Exception {
        click(shown(activity, id));
    }

    static void tapItem(Activity activity, int list, int row) throws Exception {
        // Rows are opened through their button_overlay child, not the row view itself.
        click(((RecyclerView) shown(activity, list)).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.button_overlay));
    }

    static void click(View view) throws Exception {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here.
        assertTrue(view.performClick());
        frames(view);
    }

    /** The display's part: draws the window frame by frame (page turns move on draw) while idling. */
    static void frames(View view) throws Exception {
        View root = view.getRootView();
        // At least 1 by 1, since Bitmap.createBitmap rejects a zero size before the window is laid
        // out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // Fifteen draws with 20 ms of idling each advance about 300 ms of animations.
        for (int i = 0; i < 15; i++) {
            root.draw(canvas);
            Host.idleFor(20);
        }
    }

    /** The view with this id that is on screen (an off-screen pager page does not count). */
    static View shown(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    static View find(View view, int id) {
        // Searches depth first and returns the first match in child order. A view must be shown
        // and have a non-empty visible rectangle, which drops off-screen pager pages.
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static float[] matrix(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Shared clock for synthetic events; each event is 20 ms after the last, so gesture detectors
     * see steady, finite speeds.
     */
    private static long time;

    static MotionEvent event(int action, float... xy) {
        // One PointerCoords per x, y pair, so an odd trailing value is ignored.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids are taken from {0, 1} in order. Down time is 0, precision 1 and source
        // touchscreen; meta state, device, edge and flags are 0.
        return MotionEvent.obtain(0, time += 20, action, coords.length, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers on a diagonal through the view's centre, their distance going from one span to the other. */
    static void pinch(View view, float from, float to) {
        // 2.83 is close to 2 times the square root of 2. With offset d on both axes, the fingers
        // are about 2.83 d apart, so d = from / 2.83 puts them the span apart; for example, a span
        // of 200 gives d of about 70.7.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, d = from / 2.83f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x - d, y - d));
        for (int step = 0; step <= 21; step++) {
            // Step 0 puts the second finger down and steps 1 to 20 move the span linearly to its
            // target. Step 21 lifts the second finger at the final span, because the step is
            // capped at 20.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN : step == 21 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            d = (from + (to - from) * Math.min(step, 20) / 20) / 2.83f;
            // The pointer-index bits select finger 1 for the pointer down and up, and step % 21 is
            // 0 only for those two steps.
            view.dispatchTouchEvent(event(action | (step % 21 == 0 ? second : 0), x - d, y - d, x + d, y + d));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - d, y - d));
    }

    /** One finger down at (x, y), moved by (dx, dy) in four steps and lifted. */
    static void stroke(View view, float x, float y, float dx, float dy) throws Exception {
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Steps 1 to 4 move a quarter of the offset each, and the up at step 5 stays at the
            // full offset.
            float part = Math.min(step, 4) / 4f;
            view.dispatchTouchEvent(event(action, x + dx * part, y + dy * part));
        }
        frames(view);
    }
}
