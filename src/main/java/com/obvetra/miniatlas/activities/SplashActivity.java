/*
 * Entry screen: shows the splash layout, fixes the orientation, starts a Flurry session when the
 * flag is on, and clears cookies asynchronously. When clearing completes, it creates the DataModel
 * singleton and then, after a delay taken from resources, replaces itself with BookActivity on a
 * fresh task. The Flurry session ends in onDestroy.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obvetra.miniatlas.AmazonS3Utils;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;
import com.flurry.android.FlurryAgent;

public class SplashActivity extends FragmentActivity {

    private static final String TAG = "XMINIATLAS.Splash";

    private static final String BASE = SplashActivity.class.getCanonicalName();
    public static final String RESET_PARAM = BASE + ".RESET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() _____________________ START APP _____________________");
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            if (Utils.isTablet(this) || Utils.isTablet7(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
                FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
            }

            // The completion callback runs the same path whether or not clearing succeeded; the
            // success flag is not read.
            Utils.clearCookiesAsync(this, new AmazonS3Utils.IOperationCompleted() {
                @Override
                public void run(boolean success) {
                    // Called only for its side effect of creating the shared model before the main
                    // screen needs it.
                    DataModel.getInstance();
                    openMainActivity();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getResources().getBoolean(R.bool.ENABLE_FLURRY)) {
            FlurryAgent.onEndSession(this);
        }
    }

    private void openMainActivity() {

        // Posting on a view runs the runnable on the UI thread after the splash_miliseconds delay.
        findViewById(R.id.image).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user left during the delay, BookActivity is not started.
                if (!isFinishing()) {

                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, BookActivity.class);
                    // Together these flags start BookActivity on a cleared task, so Back cannot
                    // return to the splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    SplashActivity.this.finish();
                    startActivity(intent);
                    overridePendingTransition(R.animator.activity_slide_disappears, R.animator.activity_slide_appears);
                }
            }
        }, getResources().getInteger(R.integer.splash_miliseconds));

    }
}
