/*
 * Checks the home screen's recent list and the favourites screen through their views, the
 * DataModel and restarts, using navigation helpers and article title constants imported from
 * BrowseTest. Each test opens its content with a ContentFixture in try-with-resources. It changes
 * recent or favourite articles by tapping or by calling DataModel directly, then compares the
 * titles shown. A restart checks what was stored, and the screens rule applies to every test.
 */
package com.obvetra.miniatlas.activities;

import static com.obvetra.miniatlas.activities.BrowseTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Recent articles on the home screen, and the favourites screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesRecentTest {
    /**
     * Title of article 4, the article the professional test adds.
     */
    static final String SURGERY = "Queratoplastia penetrante";

    @Rule
    public final TestRule screens = screens();

    /**
     * Titles in the recent list in screen order, which the tests expect newest first.
     */
    static List<String> recent(BookActivity home) {
        return texts(v(home, R.id.recent_content_recycling_view));
    }

    /** The favourites button of the book page a standard user's phone shows. */
    static FavoritesActivity favourites(BookActivity home) throws Exception {
        v(v(page(v(home, R.id.books_view_pager)), R.id.user_not_professional), R.id.favorites_button).performClick();
        return open(home, FavoritesActivity.class);
    }

    @Test
    public void openedArticlesListNewestFirstOnHomeOpenFromThereAndClearForGood() throws Exception {
        try (ContentFixture f = home(false)) {
            BookActivity home = f.home.get();
            assertEquals(View.INVISIBLE, v(home, R.id.recent_layout).getVisibility());
            // Opening ANATOMY and paging on to EXPLORATION records both, and after back the newer
            // one is listed first.
            click(pager(home, 0, CORNEA, ANATOMY), R.id.next);
            back(home);
            assertEquals(asList(EXPLORATION, ANATOMY), recent(home));
            View first = ((ViewGroup) v(home, R.id.recent_content_recycling_view)).getChildAt(0);
            // The first row's image is checked against a fixed colour before its overlay opens the
            // pager on EXPLORATION.
            assertEquals(Color.parseColor("#903599"), colour(v(first, R.id.image)));
            click(first, R.id.button_overlay);
            assertEquals(EXPLORATION, title(open(home, ArticlePagerActivity.class)));
            // Clearing hides the whole recent layout, and it stays hidden after a restart, so the
            // clearing is stored and not only shown.
            click(home, R.id.remove_recent_button);
            assertEquals(View.INVISIBLE, v(home, R.id.recent_layout).getVisibility());
            assertEquals(View.INVISIBLE, v(restart(), R.id.recent_layout).getVisibility());
        }
    }

    /** Only pages with their image or PDF are recorded; opening one again moves it first; phones list 3; the list is saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the native BitmapFactory.decodeFile leaves an empty file for a missing one
    @Config(qualifiers = "w360dp-h760dp") // a phone tall enough for three rows
    public void recentRecordsPagesWithFilesReordersOnReopenListsThreeOnPhonesAndIsSaved() throws Exception {
        try (ContentFixture f = home(false)) {
            BookActivity home = f.home.get();
            ArticlePagerActivity pager = pager(home, 0, CORNEA, ANATOMY);
            // From ANATOMY, next is pressed twice, each time after an idle pass.
            for (int i = 0; i < 2; i++) {
                Host.idleFor(100);
                click(pager, R.id.next);
            }
            Host.idleFor(100);
            pager = pager(home, 1, "El corazón", COURSE);
            Host.idleFor(100);
            click(pager, R.id.next); // "Válvula mitral (retirada)" has no files
            // Reopening EXPLORATION moves it to the front instead of adding it twice: the model
            // holds four distinct articles (ANATOMY, EXPLORATION, GUIDE and COURSE), while the
            // phone shows only the newest three.
            pager(home, 0, CORNEA, EXPLORATION);
            back(home);
            List<String> shown = asList(EXPLORATION, COURSE, GUIDE);
            assertEquals(shown, recent(home));
            assertEquals(4, DataModel.getInstance().getRecentArticles().size());
            // After a restart the same three come back in the same order.
            assertEquals(shown, recent(restart()));
        }
    }

    /** A professional's recent and favourite article leaves home and favourites at the logout, and the next start shows them without it. */
    @Test
    @Config(qualifiers = TABLET)
    public void afterLogoutHomeAndNextStartSkipTheProfessionalRecentAndFavourite() throws Exception {
        try (ContentFixture f = home(true)) {
            BookActivity home = f.home.get();
            DataModel model = DataModel.getInstance();
            // As a professional, article 4 is added to recent and to favourites directly in the
            // model.
            model.addRecentArticles(model.getArticle(4));
            model.addFavorite(home, model.getArticle(4));
            Host.idleFor(300);
            back(home);
            assertEquals(asList(SURGERY), recent(home));
            Host.tap(v(home, R.id.ads_layout)); // closes the ad shown on return
            Host.tap(v(home, R.id.logout_button));
            // Here the dialog's negative button carries out the logout, since right after it the
            // recent list is empty.
            Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
            assertEquals(asList(), recent(home));

            // At the next start the recent list stays hidden, and the favourites opened from the
            // first book's chapters show only the empty message.
            home = restart();
            assertEquals(View.INVISIBLE, v(home, R.id.recent_content_recycling_view).getVisibility());
            ChapterActivity chapters = chapters(home, 0);
            click(chapters, R.id.favorites_button);
            FavoritesActivity list = open(chapters, FavoritesActivity.class);
            assertTrue(Host.visibleTexts(list).contains(list.getString(R.string.no_favs)));
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void largeTabletListsFourRecent() throws Exception {
        try (ContentFixture f = home(false)) {
            // Five pages are added, spaced by idle passes; the tablet lists the newest four in
            // reverse order of adding (pages 7, 6, 3 and 2), so page 1, ANATOMY, is not shown.
            for (int page : new int[] {1, 2, 3, 6, 7}) {
                DataModel.getInstance().addRecentArticles(DataModel.getInstance().getArticle(page));
                Host.idleFor(50);
            }
            back(f.home.get());
            assertEquals(asList(COURSE, CAVITIES, GUIDE, EXPLORATION), recent(f.home.get()));
        }
    }

    @Test
    public void favouritesShowNoneThenTheMarkedArticleKeptAcrossRestartAndOpenThePager() throws Exception {
        try (ContentFixture f = home(false)) {
            // Before anything is marked the list shows only the no_favs text; the favourites image
            // in the pager on GUIDE then marks it.
            FavoritesActivity list = favourites(f.home.get());
            assertTrue(Host.visibleTexts(list).contains(list.getString(R.string.no_favs)));
            v(pager(f.home.get(), 0, CORNEA, GUIDE), R.id.image_favorites).performClick();
            Host.idleFor(300);

            // After a restart GUIDE is the one row, and tapping it opens the pager on GUIDE with
            // its favourites image selected.
            list = favourites(restart());
            assertEquals(asList(GUIDE), rows(list));
            assertEquals(Color.parseColor("#D84B68"), colour(v(row(list, GUIDE), R.id.image)));
            tapRow(list, GUIDE);
            ArticlePagerActivity pager = open(list, ArticlePagerActivity.class);
            assertEquals(GUIDE, title(pager));
            assertTrue(v(pager, R.id.image_favorites).isSelected());
        }
    }

    /** A favourite whose page the content no longer holds is left out at the next start; the others stay. */
    @Test
    public void favouriteOfAPageTheContentNoLongerHoldsIsLeftOutAtTheNextStart() throws Exception {
        try (ContentFixture f = home(false)) {
            DataModel model = DataModel.getInstance();
            // Articles 6 and 3 are marked, then page 3 is deleted from the Paginas table, so after
            // a restart only CAVITIES (article 6) is listed.
            model.addFavorite(f.home.get(), model.getArticle(6));
            model.addFavorite(f.home.get(), model.getArticle(3));
            Host.idleFor(300);
            content("DELETE FROM Paginas WHERE Pagina = 3");
            assertEquals(asList(CAVITIES), rows(favourites(restart())));
        }
    }

    /** In favourites mode the pager opens on the tapped one, moves among favourites only, records no recent; the list follows changes. */
    @Test
    public void favouritesPagerMovesAmongFavouritesOnlyRecordsNoRecentAndListFollowsChanges() throws Exception {
        try (ContentFixture f = home(false)) {
            DataModel model = DataModel.getInstance();
            model.addFavorite(f.home.get(), model.getArticle(6));
            model.addFavorite(f.home.get(), model.getArticle(1));
            FavoritesActivity list = favourites(f.home.get());
            // Marked in the order 6 then 1, yet listed ANATOMY before CAVITIES, so the list does
            // not follow the order of marking.
            assertEquals(asList(ANATOMY, CAVITIES), rows(list));
            tapRow(list, CAVITIES);
            ArticlePagerActivity pager = open(list, ArticlePagerActivity.class);
            assertEquals(CAVITIES, title(pager));
            assertTrue(v(pager, R.id.next).isSelected());
            // Previous goes from CAVITIES straight to ANATOMY, skipping pages 2 to 5, which are
            // not favourites, and none of these openings enters the recent list.
            click(pager, R.id.previous);
            assertEquals(ANATOMY, title(pager));
            assertTrue(model.getRecentArticles().isEmpty());
            // Clicking the favourites image on ANATOMY unmarks it, and back at the list only
            // CAVITIES remains.
            click(pager, R.id.image_favorites);
            back(list);
            assertEquals(asList(CAVITIES), rows(list));
        }
    }
}
