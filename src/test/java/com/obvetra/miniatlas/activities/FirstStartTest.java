/*
 * Runs the home screen's first-start steps in order: the conditions, the province, the
 * professional question, sign-in against a local SignInServer and the expiry of a professional
 * sign-in. Before each test Host.newProcess is called, and a test marks earlier steps as done by
 * writing them with SharedPreferencesUtils. A later start() builds a new BookActivity over the
 * same stored preferences, which is how the tests check that an answer is remembered. Dialogs are
 * read from ShadowAlertDialog, and their identity shows whether a new one was opened.
 */
package com.obvetra.miniatlas.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.UpdateService;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.host.SignInServer;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** First start on the home screen: conditions once, province, professional question and online sign-in, expiry. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The model whose professional flags the tests read after each step.
     */
    private final DataModel model = DataModel.getInstance();

    @Before
    public void device() {
        Host.newProcess();
    }

    /** A start of the home screen (the splash hands over to it), its posted work run. */
    private static BookActivity start() {
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    /** A tap and what it posts (a dialog button's listener runs from the main looper). */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(BookActivity book, int id) {
        return book.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The professional question on screen. */
    private AlertDialog question() {
        // Fails unless the newest dialog is showing and carries the professional_question title,
        // so each call both finds the dialog and checks it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.professional_question), shadowOf(dialog).getTitle());
        return dialog;
    }

    /** Conditions accepted and province chosen on an earlier start. */
    private void conditionsAndProvinceDone() {
        SharedPreferencesUtils.saveConditionsAccepted(app);
        SharedPreferencesUtils.saveProvinceSelected(app, "Madrid");
    }

    /** Types the pair, taps Sign in, waits for the online answer; returns the dialog it shows, or null. */
    private static AlertDialog signIn(BookActivity book, String user, String password) throws Exception {
        // The dialog shown before the tap is kept so that a new one can be told apart by identity;
        // the wait ends when the sign-in layout hides, on success, or when a newer dialog appears,
        // on failure.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) book.findViewById(R.id.username)).setText(user);
        ((TextView) book.findViewById(R.id.password)).setText(password);
        book.findViewById(R.id.sign_in).performClick();
        assertTrue(Host.idleUntil(() -> !shown(book, R.id.sign_in_layout) || ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    @Test
    public void conditionsFromAssetsShownOnceUntilAccepted() throws Exception {
        BookActivity book = start();
        assertTrue(shown(book, R.id.conditions_layout));
        String url = shadowOf((WebView) book.findViewById(R.id.conditions_webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/condiciones.html", url);
        // Opening the asset by its relative path throws if the HTML is not packaged, and the
        // stream is closed at once.
        book.getAssets().open(url.substring("file:///android_asset/".length())).close();

        // Accepting hides the conditions, shows the province list and stores the acceptance, so
        // the next start goes straight to the provinces.
        tap(book.findViewById(R.id.accept_button));
        assertFalse(shown(book, R.id.conditions_layout));
        assertTrue(shown(book, R.id.provinces_layout));
        assertTrue(SharedPreferencesUtils.getConditionsAccepted(app));

        BookActivity next = start();
        assertFalse(shown(next, R.id.conditions_layout));
        assertTrue(shown(next, R.id.provinces_layout));
    }

    @Test
    public void provinceFromRawListSavedThenProfessionalQuestion() {
        SharedPreferencesUtils.saveConditionsAccepted(app);
        BookActivity book = start();
        assertTrue(shown(book, R.id.provinces_layout));
        RecyclerView list = book.findViewById(R.id.provinces_recycling);
        // The adapter holds ten provinces.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(Host.visibleTexts(book).containsAll(List.of("Álava", "Alicante", "Madrid")));
        // Only the laid-out children are scanned, so Madrid must be among the rows on screen,
        // which the visible-text check above ensures.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Madrid".equals(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                tap(list.getChildAt(i).findViewById(R.id.button_overlay));
            }
        }
        // Tapping a row saves the province, hides the list and opens the professional question.
        assertFalse(shown(book, R.id.provinces_layout));
        assertEquals("Madrid", SharedPreferencesUtils.getProvinceSelected(app));
        AlertDialog asked = question();

        // Left unanswered, the question comes back at the next start as a new dialog.
        BookActivity next = start();
        assertFalse(shown(next, R.id.provinces_layout));
        assertNotSame(asked, question());
    }

    @Test
    public void professionalNoGoesOnAsStandardUserAndIsNotAskedAgain() {
        conditionsAndProvinceDone();
        BookActivity book = start();
        // No keeps the sign-in hidden, leaves a standard user and starts UpdateService.
        tap(question().getButton(BUTTON_NEGATIVE));
        assertFalse(shown(book, R.id.sign_in_layout));
        assertFalse(model.isProfessional());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A later start opens no dialog, so the latest one is still the answered question.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        start();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(model.isProfessional());
    }

    @Test
    public void professionalYesSignsInOnlineAndWrongOrEmptyPasswordFails() throws Exception {
        // The local server accepts one user and password pair and is given the app's
        // password_secret_key; try-with-resources closes it after the test.
        try (SignInServer server = new SignInServer(Map.of("doc@mail.example", "s3cret"), app.getString(R.string.password_secret_key)).start()) {
            conditionsAndProvinceDone();
            BookActivity book = start();
            tap(question().getButton(BUTTON_POSITIVE));
            assertTrue(shown(book, R.id.sign_in_layout));
            // A wrong password and an empty one each bring up the auth_failed message; its button
            // closes the message and leaves the sign-in form open, still not professional.
            for (String password : new String[]{"wrong", ""}) {
                AlertDialog failed = signIn(book, "doc@mail.example", password);
                assertEquals(app.getString(R.string.auth_failed), shadowOf(failed).getMessage().toString());
                tap(failed.getButton(BUTTON_POSITIVE));
                assertFalse(failed.isShowing());
                assertTrue(shown(book, R.id.sign_in_layout));
                assertFalse(model.isProfessional());
            }
            // The right pair opens no dialog and hides the form.
            assertNull(signIn(book, "doc@mail.example", "s3cret"));
            assertFalse(shown(book, R.id.sign_in_layout));
            assertTrue(model.isProfessional());

            // The next start keeps the professional flag and records the question as asked.
            start();
            assertTrue(model.isProfessional() && model.hasAskedProfessional());
        }
    }

    @Test
    public void professionalSignInExpiresAfterPasscodeExpiration() {
        conditionsAndProvinceDone();
        model.setProfessional(true, true);
        int days = app.getResources().getInteger(R.integer.PASSCODE_EXPIRATION);

        // The sign-in expires at exactly PASSCODE_EXPIRATION days: were it 30, a sign-in 29 days
        // ago keeps the flag with no dialog, and one 30 days ago clears the flag and asks the
        // question again.
        signedInDaysAgo(days - 1);
        start();
        assertTrue(model.isProfessional());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        signedInDaysAgo(days);
        start();
        assertFalse(model.isProfessional());
        question();
    }

    /** Ages the sign-in date where the app stores it (DataModel's preferences, UTC text). */
    private void signedInDaysAgo(int days) {
        // Formats the date to the millisecond in UTC, the form the app stores.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal keeps the product from overflowing: in int arithmetic, 25 days times
        // 86400000 would exceed Integer.MAX_VALUE.
        String date = format.format(new Date(System.currentTimeMillis() - days * 86400000L));
        // commit writes synchronously, so the next start() reads the new date.
        app.getSharedPreferences("ModelDataPreferences", 0).edit().putString("LAST_PROFESSIONAL_ASK", date).commit();
    }
}
