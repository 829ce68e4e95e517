/*
 * Runs each alternative professional sign-in the home screen offers after "Yes" is tapped on the
 * professional question: an offline passcode, a username and password form, OpenID, a login portal
 * page and a test-user lookup. Each test switches one resource flag on through FlagsShadow.
 * @Before starts a local storage bucket and a sign-in server, and stores the accepted conditions
 * and a province, so the home screen opens on the question. Activities the app starts are built by
 * hand from recorded intents, and their results are handed back with receiveResult. Steps that go
 * over the network are waited for with Host.idleUntil.
 */
package com.obvetra.miniatlas.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvetra.miniatlas.FlagsShadow;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.BucketServer;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.host.SignInServer;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The other sign-ins, each reached from the professional question's "Yes" with its flag on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FlagsShadow.class, SignInTest.PostingWebView.class})
public class SignInTest {
    // ANA and TEST are listed both in the users bucket and on the sign-in server. EVA is known
    // only to the sign-in server, which is how the OpenID test reaches an account the app does not
    // list.
    private static final String ANA = "ana@mail.example", TEST = "test.user@mail.example", EVA = "eva@mail.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private BucketServer bucket;
    private SignInServer signIn;

    /** A WebView that keeps what it was asked to post (Robolectric's WebView drops postUrl). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test can read what the link page posted after the activity owning the
         * view was built.
         */
        static WebView view;
        static String url, body;
        @RealObject WebView real;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Keeps the real WebView so the test can later drive its WebViewClient and read the
            // URL it loads next.
            view = real;
            PostingWebView.url = url;
            // The form body is decoded as UTF-8 so its URL-encoded fields can be matched as text.
            body = new String(data, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void servers() throws Exception {
        // The bucket serves a copy of the app's assets plus a users file for two accounts, under
        // the bucket names the app reads from its string resources.
        bucket = new BucketServer().start();
        bucket.layAssets(app.getString(R.string.amazon_bucket));
        bucket.layUsers(app.getString(R.string.SERVER_BUCKET_USERS_NAME), Map.of(ANA, "a2b2", TEST, "t1s1"));
        // The sign-in server knows all three accounts and is handed password_secret_key from the
        // app's resources.
        signIn = new SignInServer(Map.of(ANA, "a2b2", TEST, "t1s1", EVA, "e1v1"), app.getString(R.string.password_secret_key)).start();
        // Must run before any activity is built. It mounts external storage and drops the
        // downloader singleton an earlier test left behind.
        Host.newProcess();
        // With conditions accepted and a province saved, the home screen skips the conditions
        // layout that StartTest sees, and yes() finds the question dialog.
        SharedPreferencesUtils.saveConditionsAccepted(app);
        SharedPreferencesUtils.saveProvinceSelected(app, "Madrid");
    }

    @After
    public void stop() throws Exception {
        // The null checks cover a set-up that threw before a server was assigned. Closing frees
        // the bucket's fixed port 18080 for the next test.
        if (signIn != null) {
            signIn.close();
        }
        if (bucket != null) {
            bucket.close();
        }
    }

    @Test
    public void offlinePasscode() {
        BookActivity home = yes(R.bool.OFFLINE_LOGIN);
        // The offline form shows only the passcode field; the username field stays hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.username).getVisibility());
        // A wrong code and an empty one must both fail with auth_failed. ok() dismisses that
        // notice before the next try.
        for (String wrong : new String[] {"0000", ""}) {
            signIn(home, null, wrong);
            assertTrue(Host.visibleTexts(home).contains(app.getString(R.string.auth_failed)));
            ok();
            assertFalse(DataModel.getInstance().isProfessional());
        }
        // The right code is OFFLINE_PASS from resources, and it passes with only the main looper
        // idled.
        signIn(home, null, app.getString(R.string.OFFLINE_PASS));
        assertProfessional(home);
    }

    @Test
    public void moodleWithElearningFilter() throws Exception {
        // Switches the password-derived group filter on alongside the username and password
        // sign-in.
        FlagsShadow.set(R.bool.ELEARNING_CONTENIDO_EN_EL_PASSWORD, true);
        BookActivity home = yes(R.bool.ELEARNING_MOODLE_ENABLED);
        // A password one character off the listed one must fail. The check runs off the main
        // thread, hence idleUntil with a 10 s limit.
        signIn(home, ANA, "a2b3");
        assertTrue(Host.idleUntil(() -> Host.visibleTexts(home).contains(app.getString(R.string.auth_failed)), 10000));
        ok();
        assertFalse(DataModel.getInstance().isProfessional());
        signIn(home, ANA, "a2b2");
        assertTrue(Host.idleUntil(() -> DataModel.getInstance().isProfessional(), 10000));
        assertProfessional(home);
        // No preferences file keeps the password (the link page below still posts it)
        for (File prefs : new File(app.getDataDir(), "shared_prefs").listFiles()) {
            assertFalse(prefs.getName(), new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("a2b2"));
        }
        // Group "22" (2nd and 4th letters) lists book 2 only
        assertTrue(Host.idleUntil(() -> !DataModel.getInstance().getBooks().isEmpty()
                && home.findViewById(R.id.download).getVisibility() != View.VISIBLE, 20000));
        List<String> texts = Host.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Atlas de cardiología") && !texts.contains("Atlas de oftalmología"));
        // A single book fills the paginator's only page.
        assertEquals("1 / 1", ((TextView) home.findViewById(R.id.paginator_text_view)).getText().toString());
        // The link page logs in to Moodle and then opens its page
        home.findViewById(R.id.book_button).performClick();
        Activity chapters = next(home);
        tap(chapters, "El corazón");
        Activity articles = next(chapters);
        tap(articles, "Curso en línea de auscultación");
        next(articles);
        String moodle = app.getString(R.string.MOODLE_URL);
        // The link page posts to MOODLE_URL plus LOGIN_MOODLE_PATH. In the body the username's "@"
        // arrives as %40, followed by the password and a token.
        assertEquals(moodle + "/" + app.getString(R.string.LOGIN_MOODLE_PATH), PostingWebView.url);
        assertTrue(PostingWebView.body, PostingWebView.body.startsWith("username=ana%40mail.example&password=a2b2&token="));
        // Robolectric loads no page, so the page-finished callback is called by hand. The client
        // must then load the article's own page on the same view.
        shadowOf(PostingWebView.view).getWebViewClient().onPageFinished(PostingWebView.view, PostingWebView.url);
        assertEquals(moodle + "/mod/page/view.php?id=7", shadowOf(PostingWebView.view).getLastLoadedUrl());
    }

    @Test
    public void openIdFindsTheUserAndSignsInToMoodle() throws Exception {
        // Known to both servers, so the OpenID sign-in ends with a professional user.
        BookActivity home = openId(ANA, "a2b2");
        assertTrue(Host.idleUntil(() -> DataModel.getInstance().isProfessional(), 15000));
        assertProfessional(home);
    }

    @Test
    public void ucbPortal() {
        BookActivity home = yes(R.bool.ENABLE_UCB_LOGIN);
        // The home screen opens the portal for a result. Its intent carries the session_key that
        // must reappear in the URL the portal loads.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        UCBLoginActivity portal = Robolectric.buildActivity(UCBLoginActivity.class, started.intent).setup().get();
        WebView web = portal.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.login-portal.example/?")
                && url.contains("fastlions_session_key=" + started.intent.getStringExtra("session_key") + "&str_app_name=miniatlas"));
        // A portal URL other than successful_login keeps the page open; the successful_login URL
        // then finishes it with a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.login-portal.example/login?x=1");
        assertFalse(portal.isFinishing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.login-portal.example/successful_login?x=1");
        assertTrue(portal.isFinishing());
        // The portal's result is handed back by hand, and the looper is idled so handling it makes
        // the user professional.
        shadowOf(home).receiveResult(started.intent, shadowOf(portal).getResultCode(), shadowOf(portal).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertTrue(DataModel.getInstance().isProfessional());
    }

    @Test
    public void ucbPortalOrOpenIdBackedOutLeavesTheUserStandard() throws Exception {
        for (int flag : new int[] {R.bool.ENABLE_UCB_LOGIN, R.bool.OPEN_ID_ENABLED}) {
            // Turns off the flag the first round switched on, so the second round runs with only
            // OPEN_ID_ENABLED set.
            FlagsShadow.set(R.bool.ENABLE_UCB_LOGIN, false);
            BookActivity home = yes(flag);
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // The started class differs per flag, so it is looked up from the intent's component.
            Activity portal = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            portal.onBackPressed();
            assertTrue(portal.isFinishing());
            // Drops the services started so far, so the check below sees only one started after
            // the backed-out result.
            shadowOf(app).clearStartedServices();
            shadowOf(home).receiveResult(started.intent, shadowOf(portal).getResultCode(), shadowOf(portal).getResultIntent());
            shadowOf(getMainLooper()).idle();
            assertFalse(DataModel.getInstance().isProfessional());
            assertEquals(View.GONE, home.findViewById(R.id.loading_layout).getVisibility());
            // The content load goes on, as for a standard user
            assertTrue(DataModel.getInstance().hasAskedProfessional() && shadowOf(app).getNextStartedService() != null);
        }
    }

    @Test
    public void testLoginLooksUpTheTestUser() throws Exception {
        // No field is filled; with this flag the user still ends professional within 15 s.
        BookActivity home = yes(R.bool.TEST_LOGIN_ENABLED);
        assertTrue(Host.idleUntil(() -> DataModel.getInstance().isProfessional(), 15000));
        assertProfessional(home);
    }

    @Test
    public void openIdUnknownEmailOpensTheSignInWithIt() throws Exception {
        // EVA passes OpenID but is missing from the users bucket.
        BookActivity home = openId(EVA, "e1v1");
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.sign_in_layout).getVisibility() == View.VISIBLE, 15000));
        // The sign-in form opens with the OpenID email already in the username field.
        assertEquals(EVA, ((TextView) home.findViewById(R.id.username)).getText().toString());
        assertFalse(DataModel.getInstance().isProfessional());
    }

    @Test
    public void moodleAndOpenIdAskAtEveryStart() {
        for (int flag : new int[] {R.bool.ELEARNING_MOODLE_ENABLED, R.bool.OPEN_ID_ENABLED}) {
            FlagsShadow.set(R.bool.ELEARNING_MOODLE_ENABLED, false);
            // Marks the question as answered at an earlier start. yes() still asserts that the
            // question dialog is showing, which is this test's whole check.
            DataModel.getInstance().setProfessional(true, true); // answered at an earlier start
            yes(flag);
        }
    }

    /** Home screen after "Yes" to the professional question, with {@code flag} on. */
    private BookActivity yes(int flag) {
        // The flag is set before the activity is built, so its start already sees it.
        FlagsShadow.set(flag, true);
        BookActivity home = Robolectric.buildActivity(BookActivity.class).setup().get();
        // Idles so the question dialog posted at start is showing before it is taken as the latest
        // dialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals(app.getString(R.string.professional_question), shadowOf(question).getTitle().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return home;
    }

    // The first URL is the provider's own page and must not finish the activity.
    // SignInServer.authorize signs in with the given account and returns the redirect, which must
    // finish it. The result is handed back without idling, so callers wait with idleUntil.
    private BookActivity openId(String user, String password) throws Exception {
        BookActivity home = yes(R.bool.OPEN_ID_ENABLED);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        OpenIDLoginActivity login = Robolectric.buildActivity(OpenIDLoginActivity.class, started.intent).setup().get();
        WebView web = login.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(app.getString(R.string.OPEN_ID_URL) + "?"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page);
        assertFalse(login.isFinishing());
        String redirect = SignInServer.authorize(page, user, password);
        assertNotNull(redirect);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        assertTrue(login.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return home;
    }

    private void signIn(BookActivity home, String user, String password) {
        // A null user leaves the username field untouched, since the offline form hides it.
        if (user != null) {
            ((TextView) home.findViewById(R.id.username)).setText(user);
        }
        ((TextView) home.findViewById(R.id.password)).setText(password);
        home.findViewById(R.id.sign_in).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Presses the positive button of the latest dialog, such as the auth_failed notice.
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void assertProfessional(BookActivity home) {
        assertTrue(DataModel.getInstance().isProfessional());
        assertEquals(View.GONE, home.findViewById(R.id.sign_in_layout).getVisibility());
    }

    // Builds and sets up whichever activity `from` last recorded as started, then idles the main
    // looper.
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return next;
    }

    /** Taps the list item showing {@code title}. */
    private static void tap(Activity activity, String title) {
        // Looks only at the list's current child views, so the row must be laid out. The first row
        // whose subtree shows the title gets its overlay tapped; if none matches, the test fails.
        ViewGroup list = activity.findViewById(R.id.recycling_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.getChildAt(i).findViewById(R.id.button_overlay).performClick();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }
}
