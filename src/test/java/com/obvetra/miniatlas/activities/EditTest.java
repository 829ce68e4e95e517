/*
 * Drives the drawing editor on a Robolectric tablet screen drawn with native graphics, reaching it
 * through the app's screens or by building it from an intent. Touches go through drag, and taps go
 * through click and choose. Results are read back as pixels of the rendered edit view, as the
 * saved JPEG files, or as the edited_images rows of the dynamic database. Each test works inside a
 * ContentFixture opened with try-with-resources and checks what the screen, the files and the
 * database show after each step.
 */
package com.obvetra.miniatlas.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.SeekBar;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawing editor on a tablet: tools, colours, size, undo/redo, save, leaving, reopening. Helpers serve GalleryTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = EditTest.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
    /**
     * Robolectric qualifiers for a landscape screen of 1280 by 800 dp at mdpi, with a smallest
     * width of 800dp; at mdpi one dp is one pixel, so the touch coordinates below are screen
     * pixels.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land-mdpi";
    /**
     * Opaque ARGB colours compared through is, which ignores alpha and allows a small error per
     * channel; PAGE1 is the page background the tests expect wherever nothing is drawn.
     */
    static final int PAGE1 = 0xFF514BD8, RED = 0xFFE01E1E, GREEN = 0xFF28A03C, YELLOW = 0xFFFFE600, ORANGE = 0xFFFF8C00, GARNET = 0xFF800020;

    /**
     * Takes the intent Robolectric recorded for the next activity started from from, which also
     * removes it from the queue, checks its target class and runs the new activity through create,
     * start and resume. With no started activity the intent is null, and the call fails with a
     * NullPointerException rather than an assertion message.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Clicks the given button inside the list row at position and returns the screen it opens; the
     * row must be bound on screen, since findViewHolderForAdapterPosition gives null otherwise.
     */
    static <T extends Activity> T tapRow(Activity a, int position, int button, Class<T> opens) {
        RecyclerView list = a.findViewById(R.id.recycling_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
        return next(a, opens);
    }

    /** Home: first book, chapter and article (page 1), the pager's edit button. */
    static EditActivity editor(BookActivity home) {
        // Each step consumes the intent started by the screen before it, so the taps must follow
        // the navigation order.
        ChapterActivity chapters = tapRow(home, 0, R.id.book_button, ChapterActivity.class);
        ArticleListActivity articles = tapRow(chapters, 0, R.id.button_overlay, ArticleListActivity.class);
        ArticlePagerActivity pager = tapRow(articles, 0, R.id.button_overlay, ArticlePagerActivity.class);
        click(pager, R.id.image_edit);
        return shown(next(pager, EditActivity.class));
    }

    /** Robolectric draws nothing by itself; a device shows the editor before the user can touch it. */
    static EditActivity shown(EditActivity edit) {
        screen(edit.findViewById(R.id.edit_view));
        return edit;
    }

    /**
     * Starts the editor the same way as through the pager, but from a caller-built intent; reusing
     * an editor's own intent reopens the same book and page.
     */
    static EditActivity open(Intent intent) {
        return shown(Robolectric.buildActivity(EditActivity.class, intent).setup().get());
    }

    /** Opens the editor on a page as the pager does, draws a thick red line at y 300, saves. */
    static void saved(int book, int page) throws Exception {
        EditActivity e = open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra(EditActivity.PAGE_PARAMETER, page).putExtra(EditActivity.BOOK_PARAMETER, book));
        // At 0.8 of the stroke bar the line is thick, so later pixel checks land well inside it.
        size(e, 0.8f);
        line(e, R.id.edit_red_color, 300);
        click(e, R.id.save_edit_view);
        // Finishing follows the save, so isFinishing is polled through Host.idleUntil with a limit
        // of 10000, and the assertion fails if it never turns true.
        assertTrue(Host.idleUntil(e::isFinishing, 10000));
    }

    static void line(Activity edit, int colour, float y) {
        // Selects the pencil and the colour, then draws a horizontal stroke at height y: a down at
        // x 50, one move at 150 and an up at 250.
        choose(edit, R.id.pencil_edit_view, colour);
        drag(edit.findViewById(R.id.edit_view), 50, y, 150, y, 250, y);
    }

    /** Touches the stroke bar at {@code at} of its length; returns the size. */
    static int size(Activity edit, float at) {
        // Touches at a fraction of the bar's width: on a bar 1000 wide, at 0.6 gives a down and an
        // up at x 600, y 9, and the progress read back is whatever the bar took from that touch.
        SeekBar bar = edit.findViewById(R.id.stroke_edit_view);
        drag(bar, at * bar.getWidth(), 9, at * bar.getWidth(), 9);
        return bar.getProgress();
    }

    static void choose(Activity edit, int tool, int colour) {
        // Passing 0 as colour clicks only the tool, as the eraser does.
        click(edit, tool);
        if (colour != 0) click(edit, colour);
    }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    static Bitmap screen(View v) { // the view as drawn on screen
        // The view must be laid out, because Bitmap.createBitmap throws for a zero width or
        // height; draw paints the current state on each call, so every check sees the latest
        // strokes.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /**
     * Pairs of x, y view coordinates become one gesture: the first pair is ACTION_DOWN, the last
     * is ACTION_UP and any pair between is ACTION_MOVE. With points at i 0, 2 and 4 the event
     * times are t, t+20 and t+40; two points give a down and an up, and a single point sends only
     * a down.
     */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
    }

    /**
     * Matches a colour with a tolerance: the absolute differences of the blue, green and red bytes
     * (shifts 0, 8 and 16) are summed, and alpha is ignored. A pixel off by 15 in each channel
     * sums to 45 and passes; off by 20 in each it sums to 60 and fails. The failure message names
     * the check, the point and the pixel in hex.
     */
    static void is(String what, int want, Bitmap b, int x, int y) {
        int got = b.getPixel(x, y), d = 0;
        for (int shift = 0; shift < 24; shift += 8) d += Math.abs((want >> shift & 255) - (got >> shift & 255));
        assertTrue(what + " " + x + "," + y + ": " + Integer.toHexString(got), d < 60);
    }

    /**
     * Renders the edit view afresh, so the check reflects any undo, redo or reopening done just
     * before.
     */
    static void is(String what, int want, Activity edit, int x, int y) {
        is(what, want, screen(edit.findViewById(R.id.edit_view)), x, y);
    }

    /**
     * Host.idleFor(0) lets the work the button posted run before the next assertion.
     */
    static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        Host.idleFor(0);
    }

    /** The dynamic database's edited images: "book page;" each. */
    static String rows() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("miniatlas_dynamic_database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, "SELECT ifnull(group_concat(libro || ' ' || pagina || ';', ''), '')"
                    + " FROM (SELECT * FROM edited_images ORDER BY libro, pagina)", null);
        }
    }

    /**
     * Draws one shape per tool, each in its own colour and region, checks the pixels, steps
     * through undo and redo, and reopens the editor to check the remembered tool, colour and size.
     */
    @Test
    public void editorFromPagerDrawsEachToolInChosenColourAndSizeRemembersChoicesUndoesAndRedoes() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            EditActivity edit = editor(f.home.get());
            View ev = edit.findViewById(R.id.edit_view);
            // At 0.6 of the bar the expected size is 30, give or take 2; s then serves as the
            // stroke width in pixels for the edge checks.
            int s = size(edit, 0.6f);
            assertEquals(30, s, 2);

            choose(edit, R.id.text_edit_view, R.id.edit_garnet_color);
            // A tap at 40, 120 places the text, and then the keys 8, 8 and Enter are sent to the
            // activity.
            drag(ev, 40, 120, 40, 120);
            for (int key : new int[] {KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER}) {
                edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            }
            line(edit, R.id.edit_red_color, 300);
            choose(edit, R.id.square_edit_view, R.id.edit_green_color);
            drag(ev, 350, 220, 450, 300, 550, 420);
            choose(edit, R.id.circle_edit_view, R.id.edit_yellow_color);
            drag(ev, 650, 220, 750, 300, 850, 420);
            choose(edit, R.id.arrow_edit_view, R.id.edit_orange_color);
            drag(ev, 950, 320, 1100, 320, 1200, 320);
            choose(edit, R.id.erase_edit_view, 0);
            // A vertical eraser stroke at x 150, from y 240 to 360, crosses the red line at 150,
            // 300.
            drag(ev, 150, 240, 150, 300, 150, 360);
            click(edit, R.id.arrow_edit_view); // last choices: arrow, orange, s

            Bitmap b = screen(ev);
            int ink = 0;
            // Counts pixels exactly equal to GARNET, with no tolerance, in the box from x 40 to
            // 159 and y 60 to 119.
            for (int i = 40; i < 160; i++) for (int j = 60; j < 120; j++) if (b.getPixel(i, j) == GARNET) ink++;
            assertTrue("text " + ink, ink > 150);
            is("pencil", RED, b, 80, 300);
            // Checks the pencil's edges around half the stroke: with s at 30, y 312 must still be
            // red and y 318 must show the page.
            is("pencil width", RED, b, 80, 300 + s / 2 - 3);
            is("beyond pencil", PAGE1, b, 80, 300 + s / 2 + 3);
            is("erased", PAGE1, b, 150, 300);
            // The square spans 350, 220 to 550, 420: its left side at x 350 is green and its
            // middle at 450 stays page, so only the outline is drawn.
            is("square side", GREEN, b, 350, 320);
            is("square inside", PAGE1, b, 450, 320);
            is("circle side", YELLOW, b, 650, 320);
            is("circle inside", PAGE1, b, 750, 320);
            // The circle's box is 650 to 850 by 220 to 420; its left edge at 650, 320 is yellow
            // while the box corner near 660, 230 stays page.
            is("circle box corner", PAGE1, b, 660, 230);
            is("arrow shaft", ORANGE, b, 1075, 320);
            // The arrow head's two points lie 44 pixels on either side of the shaft at x 1156,
            // behind the end at 1200.
            is("arrow head", ORANGE, b, 1156, 276);
            is("arrow head", ORANGE, b, 1156, 364);

            // Undo removes the latest stroke first, the eraser and then the arrow, while earlier
            // strokes such as the circle stay; redo restores them in the same order.
            click(edit, R.id.undo_edit_view); // strokes left are painted again, so ink comes back
            is("eraser undone", RED, edit, 150, 300);
            click(edit, R.id.undo_edit_view);
            is("arrow undone", PAGE1, edit, 1075, 320);
            is("circle kept", YELLOW, edit, 650, 320);
            click(edit, R.id.redo_edit_view);
            is("arrow redone", ORANGE, edit, 1075, 320);
            click(edit, R.id.redo_edit_view);
            is("eraser redone", PAGE1, edit, 150, 300);

            // A new editor from the same intent shows the tool, colour and size chosen last, so
            // these outlive the activity; a line drawn at once checks the colour and the width
            // together.
            EditActivity again = open(edit.getIntent());
            assertTrue(again.findViewById(R.id.arrow_edit_view).isSelected() && again.findViewById(R.id.edit_orange_color).isSelected());
            assertEquals(s, ((SeekBar) again.findViewById(R.id.stroke_edit_view)).getProgress());
            drag(again.findViewById(R.id.edit_view), 100, 200, 250, 200, 400, 200);
            is("remembered colour and size", ORANGE, again, 250, 200 + s / 2 - 3);
            is("beyond", PAGE1, again, 250, 200 + s / 2 + 3);
            // A stored colour id that matches no swatch leaves the black swatch selected at the
            // next opening.
            SharedPreferencesUtils.saveColorEdit(again, 0x7f0fffff); // a swatch id that an older version stored
            assertTrue(open(edit.getIntent()).findViewById(R.id.edit_black_color).isSelected());
        }
    }

    /**
     * Covers the three ways out of the editor: back, which asks first; delete, which does not ask;
     * and save. It then checks the saved file and row, and a restart that reloads the saved
     * strokes.
     */
    @Test
    public void saveStoresRowAndFilesBackAsksDeleteDropsAndReopeningContinuesFromSavedStrokes() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            Application app = RuntimeEnvironment.getApplication();
            EditActivity edit = editor(f.home.get());
            Intent page = edit.getIntent();
            size(edit, 0.8f);
            line(edit, R.id.edit_red_color, 300);
            // With an unsaved stroke, back shows a dialog labelled Guardar, No guardar and
            // Cancelar; its neutral button closes it and keeps the editor, and its negative button
            // leaves without saving.
            edit.onBackPressed();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(Host.visibleTexts(edit).containsAll(Arrays.asList("Guardar", "No guardar", "Cancelar")));
            press(ask, AlertDialog.BUTTON_NEUTRAL);
            assertFalse(ask.isShowing() || edit.isFinishing());
            edit.onBackPressed();
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(edit.isFinishing());

            edit = open(page);
            line(edit, R.id.edit_red_color, 300);
            // The latest dialog is taken before delete so that assertSame shows delete opened
            // none; rows stays empty because nothing was saved.
            ask = ShadowAlertDialog.getLatestAlertDialog();
            click(edit, R.id.delete_edit_view);
            assertTrue(edit.isFinishing());
            assertSame("no question", ask, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("", rows());

            edit = open(page);
            line(edit, R.id.edit_red_color, 300);
            // Saving writes one row for book 1, page 1, and under the app's external files dir, in
            // images/1, a 200x150 image_1.jpg with a 100x75 image_1_low.jpg beside it.
            click(edit, R.id.save_edit_view);
            assertTrue(Host.idleUntil(edit::isFinishing, 10000));
            assertEquals("1 1;", rows());
            File file = new File(app.getExternalFilesDir(null), "images/1/image_1.jpg");
            Bitmap image = BitmapFactory.decodeFile(file.getPath()), low = BitmapFactory.decodeFile(file.getParent() + "/image_1_low.jpg");
            assertEquals("200x150 100x75", image.getWidth() + "x" + image.getHeight() + " " + low.getWidth() + "x" + low.getHeight());
            // The low image is half size, so the same line is checked at half the coordinates: 23,
            // 86 becomes 11, 43.
            is("saved line", RED, image, 23, 86);
            is("saved page", PAGE1, image, 100, 130);
            is("low line", RED, low, 11, 43);

            app.onCreate(); // the app starts again: the model reads the saved strokes back from the database
            BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
            // Books load after the start, so the test waits until the model lists them before
            // walking to the editor.
            assertTrue(Host.idleUntil(() -> !DataModel.getInstance().getBooks().isEmpty(), 10000));
            edit = editor(home);
            // The saved line comes back as a stroke and not only as a picture, since undo removes
            // it.
            is("saved line reopened", RED, edit, 150, 300);
            click(edit, R.id.undo_edit_view);
            is("saved line undone", PAGE1, edit, 150, 300);
            line(edit, R.id.edit_green_color, 400);
            edit.onBackPressed();
            // The positive button saves; the file is rewritten with the green line and without the
            // undone red one, and saving the same page again keeps a single row.
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            assertTrue(Host.idleUntil(edit::isFinishing, 10000));
            image = BitmapFactory.decodeFile(file.getPath());
            is("new line saved", GREEN, image, 23, 114);
            is("undone line gone", PAGE1, image, 23, 86);
            assertEquals("1 1;", rows());
        }
    }

    /** The editor keeps its strokes, tool and unsaved state when the screen turns; a new stroke ends redo; back asks once the text tool is put down. */
    @Test
    public void turningKeepsStrokesAndToolNewStrokeEndsRedo() throws Exception {
        try (ContentFixture f = ContentFixture.home(false)) {
            // The controller is kept so that recreate can rebuild the same activity with its saved
            // state.
            ActivityController<EditActivity> c = Robolectric.buildActivity(EditActivity.class, editor(f.home.get()).getIntent()).setup();
            EditActivity edit = shown(c.get());
            line(edit, R.id.edit_red_color, 300);
            // Undo removes the red line, then the green stroke clears what could be redone, so
            // redo brings nothing back and 150, 300 stays page.
            click(edit, R.id.undo_edit_view);
            line(edit, R.id.edit_green_color, 400);
            click(edit, R.id.redo_edit_view);
            is("nothing to redo", PAGE1, edit, 150, 300);
            // The activity is recreated while the text tool is selected, and the green line must
            // survive.
            click(edit, R.id.text_edit_view);
            edit = shown(c.recreate().get());
            is("kept line", GREEN, edit, 150, 400);
            // Only after switching to the pencil does back show the dialog, whose negative button
            // finishes without saving.
            click(edit, R.id.pencil_edit_view);
            edit.onBackPressed();
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(edit.isFinishing());
        }
    }
}
