/*
 * Opens a web login page in a JavaScript-enabled WebView, passing the session_key intent extra and
 * the app name as query parameters. When the page navigates to any URL containing
 * "successful_login", the activity returns RESULT_OK and finishes. Leaving any other way keeps
 * Android's default result, RESULT_CANCELED.
 */
package com.obvetra.miniatlas.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.utilities.Utils;

public class UCBLoginActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_preview);

        webView = (WebView) this.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        if (Utils.isTablet(this) || Utils.isTablet7(this)) {
            findViewById(R.id.references_separator).setVisibility(View.GONE);
        }

        // The layout is shared with WebActivity, so its references bar is hidden here.
        findViewById(R.id.references_layout).setVisibility(View.GONE);

        String UCB_APPNAME  = getApplicationContext().getString(R.string.UCB_APPNAME);
        String session_key  = getIntent().getStringExtra("session_key");

        String url = String.format("https://www.login-portal.example/?new_sso=true&bln_mobile=true&fastlions_session_key=%s&str_app_name=%s", session_key, UCB_APPNAME);

        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
         
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

          // The match is a plain substring test on the whole URL, query string included.
          if (url.indexOf("successful_login") != -1)
            {
                UCBLoginActivity.this.setResult(Activity.RESULT_OK);
                UCBLoginActivity.this.finish();
            }

            // Returning false lets the WebView load every URL itself, including the success page.
            return false;
        }
        });
        	
	}
}
