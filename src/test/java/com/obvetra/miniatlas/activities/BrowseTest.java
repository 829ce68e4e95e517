/*
 * Drives the home, chapter and article list screens over fixture content, and supplies static
 * helpers that ArticlePagerTest and FavoritesRecentTest import. Each controller built through
 * home, open or restart goes into OPENED, and the screens rule destroys them newest first after
 * each test. The navigation helpers chain home to chapters to articles to pager. Each consumes the
 * started intent, builds the next activity from it and idles the main looper. Lookups go by id
 * within an Activity or a View, list rows are found by the texts they show, and swipes are
 * synthesised touch events followed by pumped scroll frames.
 */
package com.obvetra.miniatlas.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.FlagsShadow;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.host.SignInServer;
import com.obvetra.miniatlas.utilities.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Books on the home screen, chapters, articles of a chapter; its helpers serve ArticlePagerTest and FavoritesRecentTest too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    /**
     * Titles and values of the fixture content. TABLET is a qualifier string for an 800 dp
     * landscape tablet, and DOCTOR is the user name the sign-in server accepts.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land-mdpi", CORNEA = "La córnea", ANATOMY = "Anatomía de la córnea",
            EXPLORATION = "Exploración con lámpara de hendidura", DOCTOR = "doc@mail.example", GUIDE = "Guía de exploración ocular",
            CAVITIES = "Cavidades del corazón", COURSE = "Curso en línea de auscultación";

    @Test
    public void phoneHomePagesBooksWithArrowsAndCounterAndOpensChaptersFavouritesAbout() throws Exception {
        try (ContentFixture f = home(false)) {
            BookActivity home = f.home.get();
            // The counter reads "current / total": "1 / 2" means two books. The previous arrow is
            // invisible on the first book and the next arrow on the last.
            assertEquals("1 / 2", text(home, R.id.paginator_text_view));
            assertEquals(View.INVISIBLE, v(home, R.id.paginator_previous).getVisibility());
            click(home, R.id.paginator_next);
            assertEquals("2 / 2", text(home, R.id.paginator_text_view));
            assertEquals(View.VISIBLE, v(home, R.id.paginator_previous).getVisibility());
            assertEquals(View.INVISIBLE, v(home, R.id.paginator_next).getVisibility());
            // buttons is the group shown to a user who is not a professional, on the current book
            // page.
            View book = page(v(home, R.id.books_view_pager)), buttons = v(book, R.id.user_not_professional);
            assertEquals("Atlas de cardiología", text(book, R.id.book_title_text));
            assertEquals(Color.parseColor("#6F3599"), colour(v(book, R.id.book_image)));
            click(book, R.id.book_button);
            // The book button opens that book's chapters. The first entry of the second book is
            // "El corazón".
            assertEquals(asList("El corazón", "Circulación pulmonar"), rows(open(home, ChapterActivity.class)));
            click(buttons, R.id.favorites_button);
            started(home, FavoritesActivity.class);
            click(buttons, R.id.about_us_button);
            started(home, AboutActivity.class);
        }
    }

    /** Tablet grid; a professional sees the logout button (it asks again), the professional chapter and the edited-images button. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletGridOpensChaptersAndProfessionalSeesLogoutProfessionalChapterAndGallery() throws Exception {
        try (ContentFixture f = home(true)) {
            BookActivity home = f.home.get();
            // A tablet has no book pager, so rows reads both book titles from the grid.
            assertEquals(asList("Atlas de oftalmología", "Atlas de cardiología"), rows(home));
            ChapterActivity chapters = chapters(home, 0);
            assertEquals(asList(CORNEA, "Cirugía de la córnea"), rows(chapters));
            // A professional sees the edited images button, which starts GalleryActivity.
            click(chapters, R.id.edited_images_button);
            started(chapters, GalleryActivity.class);
            View logout = v(home, R.id.container_logout_button);
            assertEquals(View.VISIBLE, logout.getVisibility());
            // Logout is asked again. After 200 ms the logout container is gone and the
            // professional question is shown.
            click(home, R.id.logout_button);
            Host.idleFor(200);
            assertEquals(View.GONE, logout.getVisibility());
            assertTrue(Host.visibleTexts(home).contains(home.getString(R.string.professional_question)));
            // Answering no leaves a standard user, so the first book lists only CORNEA.
            Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
            assertEquals(asList(CORNEA), rows(chapters(home, 0)));
        }
    }

    /** Swipes either way move the book, the counter and the arrows together, and the arrows go on from there. */
    @Test
    public void phoneSwipesMoveTheCounterAndArrowsWithTheBook() throws Exception {
        try (ContentFixture f = home(false)) {
            BookActivity home = f.home.get();
            View books = v(home, R.id.books_view_pager), previous = v(home, R.id.paginator_previous), next = v(home, R.id.paginator_next);
            // A forward swipe from the first book must reach book 2, and the previous arrow
            // becomes visible while next is hidden.
            swipe(books, true);
            assertEquals("Atlas de cardiología 2 / 2", text(page(books), R.id.book_title_text) + " " + text(home, R.id.paginator_text_view));
            assertEquals(asList(View.VISIBLE, View.INVISIBLE), asList(previous.getVisibility(), next.getVisibility()));
            swipe(books, false);
            assertEquals("Atlas de oftalmología 1 / 2", text(page(books), R.id.book_title_text) + " " + text(home, R.id.paginator_text_view));
            assertEquals(asList(View.INVISIBLE, View.VISIBLE), asList(previous.getVisibility(), next.getVisibility()));
            // The arrow scrolls smoothly, so frames runs the scroll to its end before the page is
            // read.
            Host.tap(next);
            frames(books);
            assertEquals("Atlas de cardiología 2 / 2", text(page(books), R.id.book_title_text) + " " + text(home, R.id.paginator_text_view));
        }
    }

    /**
     * Content whose first book has professional chapters only, and a chapter without pages: neither is listed; signing in
     * from a phone's book page shows that book and the professional chapters at once, and its buttons work.
     */
    @Test
    public void phoneSignInFromHomeShowsTheProfessionalBookAndChaptersAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentFixture f = home(false);
             SignInServer server = new SignInServer(Map.of(DOCTOR, "s3cret"), app.getString(R.string.password_secret_key)).start()) {
            // Marks every chapter of book 1 as professional and removes the pages of chapter 4.
            // The app reads the change only on the next start, hence restart.
            content("UPDATE Capitulos SET Profesional = 1 WHERE Libro = 1", "DELETE FROM Paginas WHERE Capitulo = 4");
            BookActivity home = restart();
            View books = v(home, R.id.books_view_pager);
            // For a standard user the ophthalmology book is not listed, leaving one book, and the
            // cardiology chapter without pages is gone.
            assertEquals("Atlas de cardiología 1 / 1", text(page(books), R.id.book_title_text) + " " + text(home, R.id.paginator_text_view));
            assertEquals(asList("El corazón"), rows(chapters(home, 0)));
            // Sign-in path: the professional button, yes on the question, then the credentials the
            // server accepts.
            Host.tap(v(page(books), R.id.user_professional_button));
            Host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            ((TextView) v(home, R.id.username)).setText(DOCTOR);
            ((TextView) v(home, R.id.password)).setText("s3cret");
            Host.tap(v(home, R.id.sign_in));
            // Waits up to 10000 ms for DataModel to turn professional, then 200 ms for the home
            // screen to refresh.
            assertTrue(Host.idleUntil(() -> DataModel.getInstance().isProfessional(), 10000));
            Host.idleFor(200);
            // Without reopening, the ophthalmology book is now first of two, and the page shows
            // the professional group of buttons.
            assertEquals("Atlas de oftalmología 1 / 2", text(page(books), R.id.book_title_text) + " " + text(home, R.id.paginator_text_view));
            Host.tap(v(v(page(books), R.id.user_professional), R.id.favorites_button));
            started(home, FavoritesActivity.class);
            assertEquals(asList(CORNEA, "Cirugía de la córnea"), rows(chapters(home, 0)));
        }
    }

    /** With the professional question off, a standard user's phone shows the professional group of buttons, and they work. */
    @Test
    @Config(shadows = FlagsShadow.class)
    public void phoneWithoutProfessionalQuestionOpensFavouritesAndAboutFromTheShownButtons() throws Exception {
        // The flag is set before the fixture builds the home screen.
        FlagsShadow.set(R.bool.ENABLE_PROF_QUEST, false);
        try (ContentFixture f = home(false)) {
            BookActivity home = f.home.get();
            View buttons = v(page(v(home, R.id.books_view_pager)), R.id.user_professional);
            assertEquals(View.VISIBLE, buttons.getVisibility());
            Host.tap(v(buttons, R.id.favorites_button));
            started(home, FavoritesActivity.class);
            Host.tap(v(buttons, R.id.about_us_button));
            started(home, AboutActivity.class);
        }
    }

    @Test
    public void chaptersOfBookHideProfessionalOnesAndOpenArticlesAndFavourites() throws Exception {
        try (ContentFixture f = home(false)) {
            ChapterActivity chapters = chapters(f.home.get(), 0);
            // The chapter header shows the book title. A standard user sees only CORNEA, and the
            // edited images button is gone.
            assertEquals("Atlas de oftalmología", title(chapters));
            assertEquals(asList(CORNEA), rows(chapters));
            assertEquals(Color.parseColor("#D8C74B"), colour(v(row(chapters, CORNEA), R.id.image)));
            assertEquals(View.GONE, v(chapters, R.id.edited_images_button).getVisibility());
            click(chapters, R.id.favorites_button);
            started(chapters, FavoritesActivity.class);
            tapRow(chapters, CORNEA);
            // CORNEA's three articles are listed.
            assertEquals(3, rows(open(chapters, ArticleListActivity.class)).size());
        }
    }

    @Test
    public void articlesOfChapterShowTitlesAndLowImagesAndOpenPagerAtTappedOne() throws Exception {
        try (ContentFixture f = home(false)) {
            ArticleListActivity list = articles(f.home.get(), 0, CORNEA);
            assertEquals(CORNEA, title(list));
            assertEquals(asList(ANATOMY, EXPLORATION, GUIDE), rows(list));
            assertEquals(Color.parseColor("#903599"), colour(v(row(list, EXPLORATION), R.id.image)));
            tapRow(list, EXPLORATION);
            // The pager opens at the tapped article, whose title is in the header.
            assertEquals(EXPLORATION, title(open(list, ArticlePagerActivity.class)));
        }
    }

    /**
     * Static, so the helpers can record controllers without a test instance. The rule empties it
     * after every test.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @Rule
    public final TestRule screens = screens();

    /** Closes the screens a test opened. */
    static TestRule screens() {
        return new ExternalResource() {
            @Override
            protected void after() {
                // Removing from the end destroys the latest screens first and leaves the list
                // empty for the next test.
                for (int i = OPENED.size() - 1; i >= 0; i--) {
                    OPENED.remove(i).pause().stop().destroy();
                }
            }
        };
    }

    /** The home screen with content, once the downloads are in and shown. */
    static ContentFixture home(boolean professional) throws Exception {
        // The fixture's home controller is recorded so the rule destroys it too.
        ContentFixture fixture = ContentFixture.home(professional);
        OPENED.add(fixture.home);
        return fixture;
    }

    /**
     * Finds this activity's controller and runs it through stop and restart, as when a screen
     * above it has closed. An activity that is not recorded is left as it is. The 200 ms idle lets
     * the resumed screen refresh.
     */
    static void back(Activity activity) throws Exception {
        for (ActivityController<?> controller : OPENED) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        Host.idleFor(200);
    }

    /** The process starts again (MyApplication makes a new DataModel), then the home screen. */
    static BookActivity restart() throws Exception {
        // onCreate runs again on the existing application. The home is then built anew and given
        // 500 ms to load.
        RuntimeEnvironment.getApplication().onCreate();
        ActivityController<BookActivity> home = Robolectric.buildActivity(BookActivity.class).setup();
        OPENED.add(home);
        Host.idleFor(500);
        return home.get();
    }

    /** Changes the content database the app holds, as a content update would, for the next start. */
    static void content(String... sql) {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the app's content database file by path, read-write. Statements run in the given
        // order and take effect when each returns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Utils.getDBName(app)).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String statement : sql) {
            db.execSQL(statement);
        }
        db.close();
    }

    static Intent started(Activity from, Class<?> cls) {
        // Takes the next started intent off the queue and checks its target class. If nothing was
        // started, intent is null and this throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        // The intent is passed on so the new screen gets its extras, and the controller is
        // recorded for the rule.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started(from, cls)).setup();
        OPENED.add(controller);
        Host.idleFor(200);
        return controller.get();
    }

    /** Home to the chapters of book {@code book} (0-based): tablet grid, or phone arrows and start. */
    static ChapterActivity chapters(BookActivity home, int book) throws Exception {
        // A null pager means the tablet grid, where the book-th child of the grid is tapped
        // directly.
        if (v(home, R.id.books_view_pager) == null) {
            v(((ViewGroup) v(home, R.id.recycling_view)).getChildAt(book), R.id.book_button).performClick();
            return open(home, ChapterActivity.class);
        }
        // On a phone the helper first goes back to book 0 with the previous arrow, then taps next
        // book times; for example, book 1 takes one tap.
        while (v(home, R.id.paginator_previous).getVisibility() == View.VISIBLE) {
            click(home, R.id.paginator_previous);
        }
        for (int i = 0; i < book; i++) {
            click(home, R.id.paginator_next);
        }
        v(page(v(home, R.id.books_view_pager)), R.id.book_button).performClick();
        return open(home, ChapterActivity.class);
    }

    static ArticleListActivity articles(BookActivity home, int book, String chapter) throws Exception {
        ChapterActivity chapters = chapters(home, book);
        tapRow(chapters, chapter);
        return open(chapters, ArticleListActivity.class);
    }

    static ArticlePagerActivity pager(BookActivity home, int book, String chapter, String article) throws Exception {
        ArticleListActivity list = articles(home, book, chapter);
        tapRow(list, article);
        return open(list, ArticlePagerActivity.class);
    }

    /** The page a pager shows. */
    static View page(View pager) {
        ViewPager viewPager = (ViewPager) pager;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            // ViewPager lays out pages side by side, one width apart, so with no page margin item
            // 1 of an 800 px pager has left 800.
            if (viewPager.getChildAt(i).getLeft() == viewPager.getCurrentItem() * viewPager.getWidth()) {
                return viewPager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The host's part: drawn frames advance the scroller until the pager's scroll has ended. */
    static void frames(View pager) {
        // 20 frames of 50 ms, a second of clock time in all. computeScroll lets the pager advance
        // its scroller, and idling runs what it posts.
        for (int i = 0; i < 20; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Swipes to the next or previous page, between the frames that end the last scroll and those of its own. */
    static void swipe(View pager, boolean forward) throws Exception {
        frames(pager);
        // to = w - from. Forward drags from 90% to 10% of the width and backward the other way;
        // for example, w = 1000 gives 900 to 100 forward.
        float w = pager.getWidth(), y = pager.getHeight() / 2f, from = forward ? w * 0.9f : w * 0.1f, to = w - from;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart, each covering a fifth of the distance, then the up event at
            // 60 ms. This makes a fast drag over 80% of the width.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        // Idle, then frames, so the settle scroll started by the fling is finished before the page
        // is read.
        Host.idleFor(300);
        frames(pager);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T v(Object in, int id) {
        // The cast is unchecked. A wrong type shows up as a ClassCastException where the caller
        // assigns or uses the result.
        return (T) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id));
    }

    static void click(Object in, int id) {
        v(in, id).performClick();
    }

    /** The header's title. */
    static String title(Activity activity) {
        // The header's title is the header subtitle text view.
        return text(activity, R.id.header_subtitle_text_view);
    }

    static String text(Object in, int id) {
        return ((TextView) v(in, id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects non-empty texts of shown TextViews, depth-first in child order. isShown checks
        // ancestors, so nothing under a hidden group is collected.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static List<String> rows(Activity activity) {
        // A row that shows two texts adds both to the list.
        return texts(v(activity, R.id.recycling_view));
    }

    static View row(Activity activity, String text) {
        ViewGroup list = v(activity, R.id.recycling_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first child with a text exactly equal to the given one is returned.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void tapRow(Activity activity, String text) {
        // The tap goes to the row's overlay button, not to the row itself.
        click(row(activity, text), R.id.button_overlay);
    }

    /** Colour in the middle of an image view's picture. */
    static int colour(View image) {
        // The centre pixel is used, so a solid fill gives the same colour at any scale.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
