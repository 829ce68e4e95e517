// The start: runs the app in Robolectric from its launcher activity with the stand-ins up (bucket laid from
// src/main/assets, sign-in servers), lets the splash delay pass, follows to the home screen, does the host's part
// for started services, then prints the activity reached and its visible texts and writes a PNG of the screen
// under the build folder (target/start.png). Run with: mvn -q test -Dtest=Start
package com.obvetra.miniatlas.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Sign-in accounts of the stand-ins (also the users bucket's list). */
    public static final Map<String, String> USERS = Map.of("demo@mail.example", "demo");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (BucketServer bucket = new BucketServer().start();
             SignInServer signIn = new SignInServer(USERS, app.getString(R.string.password_secret_key)).start()) {
            bucket.layAssets(app.getString(R.string.amazon_bucket));
            bucket.layUsers(app.getString(R.string.SERVER_BUCKET_USERS_NAME), USERS);

            Host.newProcess();
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            long wait = app.getResources().getInteger(R.integer.splash_miliseconds) + 5000;
            // Follows each activity started (splash -> home), giving each time to settle.
            for (int i = 0; i < 5; i++) {
                Activity current = activity;
                if (!Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, wait)) {
                    break;
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                wait = 3000;
            }

            File png = new File(new File(Start.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "start.png");
            System.out.println("Activity: " + activity.getClass().getName());
            for (String text : Host.visibleTexts(activity)) {
                System.out.println("  " + text.replace('\n', ' '));
            }
            System.out.println("Screen: " + Host.screenshot(activity, png));
        }
    }
}
