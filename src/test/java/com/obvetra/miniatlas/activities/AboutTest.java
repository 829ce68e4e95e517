/*
 * Drives the About screen with Robolectric activity controllers and checks what each of its
 * buttons starts: the version text, the web page and how it hands links outside, the references
 * page and its sharing, the FAQ page, and sending comments. The helpers shown, open and back tap a
 * visible view, build the activity named by the started intent, and move the lifecycles of both
 * screens in the order the system would. BannersAdsTest imports these helpers. Shared texts and
 * comments are checked by unwrapping the ACTION_SEND intent from inside its chooser.
 */
package com.obvetra.miniatlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvetra.miniatlas.ContentFixture;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About: version, web, references (and sharing them), FAQ, send comments; links leave the web screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** The shown view with this id (the phone home screen holds several hidden twins). */
    static View shown(View view, int id) {
        // Depth-first search in child order that returns the first match. isShown also needs every
        // ancestor to be visible, so a twin inside a hidden group is skipped even when its own
        // visibility is VISIBLE.
        if (view.getId() == id && view.isShown()) return view;
        // The instanceof test sits in the loop condition, so a leaf view ends the loop before any
        // cast is tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The search starts at the decor view, so views outside the content area, such as header and
     * banner views, are found as well.
     */
    static View shown(ActivityController<? extends Activity> c, int id) {
        return shown(c.get().getWindow().getDecorView(), id);
    }

    /** Taps the view and brings up the screen it starts; the tapped screen goes below. */
    static ActivityController<? extends Activity> open(ActivityController<? extends Activity> from, int id) throws Exception {
        // There must be a shown view with this id; otherwise shown returns null and performClick
        // throws a NullPointerException.
        shown(from, id).performClick();
        // getNextStartedActivity takes the recorded intent off the queue. If the tap started
        // nothing, next is null and the lines below fail.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // The old screen pauses before the new one is created and stops only after the new one is
        // set up, which is the order of a real screen change.
        from.pause();
        // The class is read from the intent's component, so one helper serves any target. The
        // intent is passed on so the new activity gets its extras, and setup runs it up to resumed
        // and visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        from.stop();
        return c;
    }

    /** Back on the top screen: it closes and the screen below comes back. */
    static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        // The assertion checks that the screen's own back handling called finish. Lifecycle calls
        // below only simulate what follows.
        top.get().onBackPressed();
        assertTrue(top.get().isFinishing());
        top.pause();
        // The screen below restarts and resumes before the top one stops and is destroyed, which
        // keeps the order a real back press has.
        below.restart().resume().visible();
        top.stop().destroy();
    }

    /**
     * Both sending paths wrap an ACTION_SEND in a chooser. This unwraps EXTRA_INTENT and checks
     * the shared subject string before returning the inner intent for further checks.
     */
    static Intent chosen(ActivityController<? extends Activity> c) {
        Intent chooser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(c.get().getString(R.string.about_send_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    static String loaded(ActivityController<? extends Activity> c) {
        // getLastLoadedUrl is the URL given to the web view's most recent loadUrl.
        return shadowOf((WebView) c.get().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsVersionAndOpensWebReferencesFaqAndComments() throws Exception {
        // false gives a user who is not a professional. try-with-resources closes the fixture when
        // the test ends.
        try (ContentFixture f = ContentFixture.home(false)) {
            ActivityController<? extends Activity> about = open(f.home, R.id.about_us_button);
            // The version line must be one of the texts currently on screen.
            assertTrue(Host.visibleTexts(about.get()).contains("Versión 1.0"));

            ActivityController<? extends Activity> web = open(about, R.id.about_web_button);
            assertEquals(about.get().getString(R.string.about_web), loaded(web));
            WebView view = web.get().findViewById(R.id.webView);
            // A true result means the web view does not load the link itself, and the activity
            // must instead start the ACTION_VIEW intent checked below.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/x"));
            Intent outside = shadowOf(web.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals("https://example.org/x", outside.getDataString());
            // Each sub-screen is closed before the next open, so About is resumed again and the
            // tap lands on it.
            back(web, about);

            ActivityController<? extends Activity> refs = open(about, R.id.about_references_button);
            assertEquals("file:///android_asset/html/referencias.html", loaded(refs));
            shown(refs, R.id.references_share_button).performClick();
            // The shared text must include a reference entry, so sharing sends the references'
            // content and not only a link.
            assertTrue(chosen(refs).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Cardiología clínica"));
            back(refs, about);

            ActivityController<? extends Activity> faq = open(about, R.id.about_faq_button);
            assertEquals("file:///android_asset/html/faq.html", loaded(faq));
            // The FAQ screen uses the same screen class path but must not show the share button.
            assertEquals(null, shown(faq, R.id.references_share_button));
            back(faq, about);

            // The comment mail goes to the address resource. The first EXTRA_EMAIL entry is
            // compared with it.
            shown(about, R.id.about_send_comments_button).performClick();
            assertEquals(about.get().getString(R.string.about_send_email),
                    chosen(about).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }
}
