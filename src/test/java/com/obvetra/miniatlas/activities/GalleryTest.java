/*
 * Robolectric tests, on a tablet configuration with native graphics, for the list of edited images
 * and the image pager that a tapped row opens. Each test saves edits with saved and builds
 * activities from the intents the previous screen started. It then checks the rows, the page the
 * pager settles on, the arrow selection states and the files and rows that remain after deletion.
 * The page helper runs the pager's smooth scroll to its end before it looks for the visible page.
 * The gallery helper walks from the home screen through the first book's chapters.
 */
package com.obvetra.miniatlas.activities;

import static com.obvetra.miniatlas.activities.EditTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.obvetra.miniatlas.*;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

/** The gallery of edited images and the image pager it opens, on a tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EditTest.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Titles shown for the edits that saved(1, 1), saved(2, 6) and saved(2, 9) create. The first
     * test saves 2 6 before 1 1 and still sees P1 in the first row.
     */
    static final String P1 = "Anatomía de la córnea", P6 = "Cavidades del corazón", P9 = "Arterias pulmonares";

    static Bitmap bitmap(View image) {
        // Throws ClassCastException if the view is not an ImageView or its drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /** The page the pager shows, once frames have ended its scroll. */
    static View page(ViewPager pager) throws Exception {
        // Twenty rounds of computeScroll and idling let a Scroller-driven page change finish.
        // Without them getScrollX could be mid-animation and no child would match below.
        for (int i = 0; i < 20; i++) {
            pager.computeScroll();
            Host.idleFor(0);
        }
        // A child counts as shown when its left edge equals the scroll offset. For example, with
        // 800-pixel pages, the child at left 800 is shown once scrollX reaches 800.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** The first book's chapters, then their edited-images button, tapped. */
    static GalleryActivity gallery(BookActivity home) throws Exception {
        ChapterActivity chapters = tapRow(home, 0, R.id.book_button, ChapterActivity.class);
        Host.tap(chapters.findViewById(R.id.edited_images_button));
        return next(chapters, GalleryActivity.class);
    }


    @Test
    @Config(shadows = FlagsShadow.class)
    public void galleryShowsNoneThenEditedImagesWithTitlesAndTapOpensPagerAtThatImageNoneWithDrawingOff() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            ChapterActivity chapters = tapRow(f.home.get(), 0, R.id.book_button, ChapterActivity.class);
            click(chapters, R.id.edited_images_button);
            // A controller, not next, so the test can drive this same gallery through pause, stop,
            // restart and resume later.
            ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class,
                    shadowOf(chapters).getNextStartedActivity()).setup();
            GalleryActivity gallery = c.get();
            // No edit is saved yet, so the empty message must be visible.
            assertTrue(Host.visibleTexts(gallery).contains(gallery.getString(R.string.no_edited_images)));

            saved(2, 6);
            saved(1, 1);
            // The gallery must reload its rows on resume to see the two edits saved while it was
            // open.
            c.pause().stop().restart().resume(); // back from the editor
            Host.idleFor(100);
            assertFalse(gallery.findViewById(R.id.list_no_content_layout).isShown());
            RecyclerView list = gallery.findViewById(R.id.recycling_view);
            assertEquals(2, list.getChildCount());
            for (int i = 0; i < 2; i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                // Rows are in P1, P6 order even though P6 was saved first.
                assertEquals(i == 0 ? P1 : P6, text(row, R.id.text));
                is("low image", RED, bitmap(row.findViewById(R.id.image)), 11, 43);
            }

            // Tapping row 1 must open the pager positioned on that row's image, not the first one.
            ImagePagerActivity pager = tapRow(gallery, 1, R.id.button_overlay, ImagePagerActivity.class);
            assertTrue(Host.visibleTexts(pager).contains(P6));
            View shown = page(pager.findViewById(R.id.simple_pager_pager));
            assertEquals(P6, text(shown, R.id.title));
            is("edited image", RED, bitmap(shown.findViewById(R.id.image)), 23, 86);
            assertTrue(pager.findViewById(R.id.image_edit).isShown());

            FlagsShadow.set(R.bool.ENABLE_DRAW, false); // a branch: drawing switched off lists nothing and offers no edit
            // Pausing and resuming makes the open gallery read the flag again, so its list
            // empties.
            c.pause().resume();
            assertTrue(gallery.findViewById(R.id.list_no_content_layout).isShown());
            // A fresh pager from the same intent, because the edit button's visibility is decided
            // when the pager is set up.
            pager = Robolectric.buildActivity(ImagePagerActivity.class, pager.getIntent()).setup().get();
            assertFalse(pager.findViewById(R.id.image_edit).isShown());
        }
    }

    /** After a logout answered No, and after a new start, the gallery and its pager hold only the edits whose article the model holds. */
    @Test
    public void afterLogoutGalleryAndPagerSkipTheProfessionalEditUntilSignedInAgain() throws Exception {
        try (ContentFixture f = ContentFixture.home(true)) {
            saved(1, 5); // in the professional chapter
            saved(1, 1);
            BookActivity home = f.home.get();
            Host.tap(home.findViewById(R.id.logout_button));
            // BUTTON_NEGATIVE answers No in the logout dialog.
            Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
            GalleryActivity gallery = gallery(home);
            // The edit in the professional chapter is left out, so only P1 remains.
            assertEquals(Arrays.asList(P1), BrowseTest.rows(gallery));
            ImagePagerActivity pager = tapRow(gallery, 0, R.id.button_overlay, ImagePagerActivity.class);
            // The pager's adapter holds only the visible edit too, so it cannot page to the hidden
            // one.
            assertEquals(1, ((ViewPager) pager.findViewById(R.id.simple_pager_pager)).getAdapter().getCount());

            // A fresh start before signing in again still hides the professional edit.
            assertEquals(Arrays.asList(P1), BrowseTest.rows(gallery(BrowseTest.restart())));
            DataModel.getInstance().setProfessional(true, true); // signed in again
            assertEquals(Arrays.asList(P1, "Sutura corneal"), BrowseTest.rows(gallery(BrowseTest.restart())));
        }
    }

    /** Back from the preview, or after deleting the last image, the pager stays on the image the user reached. */
    @Test
    public void imagePagerKeepsTheReachedImageOnReturnAlsoAfterDeletingTheLast() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            saved(1, 1);
            saved(2, 6);
            // Built without an intent; the tap below then starts the pager from the gallery.
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            ((RecyclerView) gallery.findViewById(R.id.recycling_view)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_overlay).performClick();
            ActivityController<ImagePagerActivity> c = Robolectric.buildActivity(ImagePagerActivity.class, shadowOf(gallery).getNextStartedActivity()).setup();
            ImagePagerActivity ip = c.get();
            ViewPager vp = ip.findViewById(R.id.simple_pager_pager);
            // Moves from P6 back to P1; zooming then leaves the pager, and the resume below must
            // not reset it to P6.
            click(ip, R.id.previous);
            click(ip, R.id.image_zoom);
            c.pause().stop().restart().resume();
            assertEquals(P1, text(page(vp), R.id.title));
            click(ip, R.id.next);
            // P6 is the last image, so after deleting it the pager must fall back to P1 and stay
            // there across the restart.
            click(ip, R.id.image_delete);
            c.pause().stop().restart().resume();
            assertEquals(P1, text(page(vp), R.id.title));
            assertEquals(P1, BrowseTest.title(ip));
        }
    }

    @Test
    public void imagePagerStopsAtEndsResizesTextSharesZoomsEditsAndDeletes() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            saved(1, 1);
            saved(2, 6);
            saved(2, 9);
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            ImagePagerActivity ip = tapRow(gallery, 0, R.id.button_overlay, ImagePagerActivity.class);
            ViewPager vp = ip.findViewById(R.id.simple_pager_pager);
            View previous = ip.findViewById(R.id.previous), next = ip.findViewById(R.id.next);

            // Already on the first image, so previous keeps P1.
            previous.performClick();
            assertEquals(P1, text(page(vp), R.id.title));
            // Three taps from P1 reach P9 after two, and the third must leave the pager on the
            // last page with next marked selected.
            for (int i = 0; i < 3; i++) next.performClick();
            assertEquals(P9, text(page(vp), R.id.title));
            assertTrue(next.isSelected());
            // Each left-to-right drag moves back one page. Two reach P1, and the third must not
            // move past it.
            for (int i = 0; i < 3; i++) drag(vp, 100, 300, 400, 300, 700, 300, 1000, 300);
            assertEquals(P1, text(page(vp), R.id.title));
            assertTrue(previous.isSelected() && !next.isSelected());
            // One right-to-left drag moves to the middle image, where neither arrow is selected.
            drag(vp, 1000, 300, 700, 300, 400, 300, 100, 300);
            assertEquals(P6, text(page(vp), R.id.title));
            assertEquals(P6, BrowseTest.title(ip));
            assertFalse(previous.isSelected() || next.isSelected());

            click(ip, R.id.font_text_greater);
            // All three pager children, not only the visible one, must take the large text size.
            for (int i = 0; i < 3; i++) {
                assertEquals(ip.getResources().getDimension(R.dimen.article_text_large),
                        ((TextView) vp.getChildAt(i).findViewById(R.id.text)).getTextSize(), 0.01);
            }

            click(ip, R.id.image_save);
            Intent share = shadowOf(ip).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND + " " + P6, share.getAction() + " " + share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The shared stream must point at this edit's stored JPEG, the same file whose removal
            // is checked after deleting.
            File image = new File(ip.getExternalFilesDir(null), "images/2/image_6.jpg");
            assertEquals(image.getCanonicalPath(), new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getCanonicalPath());

            // Both the zoom button and a tap on the page's image must open the preview for the
            // current image.
            for (View zoomer : new View[] {ip.findViewById(R.id.image_zoom), page(vp).findViewById(R.id.image)}) {
                zoomer.performClick();
                ImagePreviewActivity zoom = next(ip, ImagePreviewActivity.class);
                assertTrue(Host.visibleTexts(zoom).contains(P6));
                is("zoomed", RED, bitmap(zoom.findViewById(R.id.image_preview)), 23, 86);
            }

            click(ip, R.id.image_edit);
            EditActivity edit = shown(next(ip, EditActivity.class));
            assertTrue(Host.visibleTexts(edit).contains(P6));
            is("saved line in editor", RED, edit, 150, 300);

            click(ip, R.id.image_delete);
            // Deleting removes both the full image and its low-resolution copy. The remaining rows
            // are 1 1 and 2 9, and the pager moves to P1.
            assertFalse(image.exists() || new File(image.getParent(), "image_6_low.jpg").exists());
            assertEquals("1 1;2 9;", rows());
            assertEquals(P1, text(page(vp), R.id.title));
            assertEquals(P1, BrowseTest.title(ip));
            // Deleting P1, now the first image, moves the pager forward to P9.
            Host.tap(ip.findViewById(R.id.image_delete));
            assertEquals(P9, text(page(vp), R.id.title));
            assertEquals(P9, BrowseTest.title(ip));
            click(ip, R.id.image_delete);
            // Deleting the only remaining image leaves no rows and finishes the pager.
            assertEquals("", rows());
            assertTrue(ip.isFinishing());
        }
    }
}
