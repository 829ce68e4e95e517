/*
 * Launches SplashActivity and checks that it starts BookActivity and finishes only once its
 * configured delay has passed. It then checks that the home screen opens on the conditions layout
 * with the accept button shown.
 */
package com.obvetra.miniatlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obvetra.miniatlas.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash hands over to the home screen, which first shows the conditions. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensBookActivityAfterDelayAndConditionsShowFirst() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int delay = splash.getResources().getInteger(R.integer.splash_miliseconds);

        // The paused main looper runs only what falls due within the idled time, so at the delay
        // minus 100 ms nothing may have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 100));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 200 ms reaches the delay plus 100 ms. By then the start is recorded and the
        // splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        BookActivity book = Robolectric.buildActivity(BookActivity.class, next).setup().get();
        // Idles so whatever the home screen posts at start runs before its views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, book.findViewById(R.id.conditions_layout).getVisibility());
        assertTrue(book.findViewById(R.id.accept_button).isShown());
    }
}
