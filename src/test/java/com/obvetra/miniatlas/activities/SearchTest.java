/*
 * Drives a search on a large landscape tablet screen, from the home screen's search bar through
 * SearchActivity's result list to ArticlePagerActivity. It also calls the data model's
 * findArticles directly to check result order and matching. Both tests open content through
 * ContentFixture.home(false) in try-with-resources, so that set-up is closed when each test ends.
 * Robolectric only records activity starts, so each started activity is built by hand from the
 * intent the previous one recorded.
 */
package com.obvetra.miniatlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.Article;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search from the tablet home screen's search bar to the opened article, and the rules findArticles rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
public class SearchTest {

    @Test
    public void searchBarListsFoundArticlesAndTapOpensItInItsChapter() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            BookActivity home = f.home.get();
            EditText bar = home.findViewById(R.id.search_bar);

            // An empty bar must start nothing. Checking first means no earlier recorded start can
            // make getNextStartedActivity non-null.
            bar.setText("");
            home.findViewById(R.id.search_button).performClick();
            assertNull("empty search opens nothing", shadowOf(home).getNextStartedActivity());

            // Upper case without the accent still has to find pages spelled "corazón", because
            // matching ignores case and accents.
            bar.setText("CORAZON");
            home.findViewById(R.id.search_button).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
            // Lets the search finish and the list lay out its rows before they are read.
            Host.idleFor(100);

            RecyclerView list = search.findViewById(R.id.recycling_view);
            // "corazón" in the title of page 6, then in the texts of pages 7 and 9
            assertEquals(Arrays.asList("Cavidades del corazón", "Curso en línea de auscultación", "Arterias pulmonares"),
                    titles(list));

            // Position 2 is the third row, "Arterias pulmonares", and its overlay button takes the
            // tap. The intent addresses the article by chapter 4 and position 0 within it, not by
            // its page number.
            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_overlay).performClick();
            Intent open = shadowOf(search).getNextStartedActivity();
            assertEquals(ArticlePagerActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(4, open.getIntExtra(ArticlePagerActivity.CHAPTER_PARAMETER, -1));
            assertEquals(0, open.getIntExtra(ArticlePagerActivity.ARTICLE_PARAMETER, -1));
            ArticlePagerActivity pager = Robolectric.buildActivity(ArticlePagerActivity.class, open).setup().get();
            Host.idleFor(100);
            // The pager's visible texts serve as the failure message, so a miss shows what was on
            // screen.
            assertTrue(Host.visibleTexts(pager).toString(), Host.visibleTexts(pager).contains("Arterias pulmonares"));
        }
    }

    /** Title matches come first, then references, then text; accents and case ignored; terms joined by &; each once. */
    @Test
    public void findArticlesOrdersByFieldFoldsAccentsAndListsEachOnce() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            List<Article> found = DataModel.getInstance().getMiniAtlasDB()
                    .findArticles("anatomia&CÓRNEA&Madrid&coronarias&ventriculos");
            // Only page numbers are kept, so one equality checks both the order and that page 1,
            // matched by two terms, is listed once.
            List<Integer> pages = new ArrayList<>();
            for (Article a : found) {
                pages.add(a.page);
            }
            // titles: 1 (anatomía, córnea), 10 (coronarias); references: 2 (Madrid); text: 6 (ventrículos)
            assertEquals(Arrays.asList(1, 10, 2, 6), pages);
        }
    }

    /**
     * Reads each row's R.id.text in adapter order. findViewHolderForAdapterPosition returns null
     * for a row that is not laid out, so every result must fit on the configured screen.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }
}
