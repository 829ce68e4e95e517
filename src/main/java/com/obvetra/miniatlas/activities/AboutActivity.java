/*
 * About screen that locks orientation (sensor landscape on tablets, portrait otherwise), shows the
 * app version and routes four buttons through one shared click listener. Three buttons open
 * WebActivity with a different boolean extra and the same slide transition. The fourth opens an
 * email chooser that is filled from string resources.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.utilities.Utils;

public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        if (Utils.isTablet(this) || Utils.isTablet7(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_about_us);
        editHeaderTitle(false, false, true, "", getString(R.string.about_title));
        findViewById(R.id.about_web_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.about_references_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.about_faq_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.about_send_comments_button).setOnClickListener(mOnClickListener);
        TextView tx = (TextView)findViewById(R.id.version);
        try {
            // The text is the version label, a space, then the package's versionName; if the
            // package lookup fails the layout's own text stays.
            tx.setText(getResources().getText(R.string.miniatlas_version)+" "+this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
   }

    /**
     * As a field initializer it exists before onCreate runs, so it can be attached to the buttons
     * there.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks from views with other ids do nothing.
            switch (view.getId()) {
                case R.id.about_web_button:
                    onWebPressed();
                    break;
                case R.id.about_references_button:
                    onReferencesPressed();
                    break;
                case R.id.about_faq_button:
                    onFAQPressed();
                    break;
                case R.id.about_send_comments_button:
                    onSendCommentsPressed();
                    break;
            }
        }
    };

    public void onWebPressed() {
        Intent intent = new Intent(AboutActivity.this, WebActivity.class);
        // Only the extra's key differs between the three web handlers; its value is always true.
        intent.putExtra("WEB_ABOUT_MODE", true);
        startActivity(intent);
        // The same pair of slide animations is used by each navigation from this screen.
        overridePendingTransition(R.animator.activity_slide_disappears,
                R.animator.activity_slide_appears);
    }

    public void onReferencesPressed() {
        Intent intent = new Intent(AboutActivity.this, WebActivity.class);
        intent.putExtra("REFERENCES_ABOUT_MODE", true);
        startActivity(intent);
        overridePendingTransition(R.animator.activity_slide_disappears,
                R.animator.activity_slide_appears);
    }

    public void onFAQPressed() {
        Intent intent = new Intent(AboutActivity.this, WebActivity.class);
        intent.putExtra("FAQ_ABOUT_MODE", true);
        startActivity(intent);
        overridePendingTransition(R.animator.activity_slide_disappears,
                R.animator.activity_slide_appears);
    }

    public void onSendCommentsPressed() {
        // Passes one recipient from resources, a subject, an empty body, the chooser title and
        // false as the last argument.
        Utils.startEmailIntent(this,
                new String[]{getString(R.string.about_send_email)},
                getString(R.string.about_send_subject),
                "",
                getString(R.string.send_comments_chooser),
                false);
    }

}
