/*
 * Loads an OpenID login page in a WebView and checks each navigation for a URL that contains the
 * LOGIN_OPEN_ID_OK_SIGNAL text. When that text appears, everything after it is returned to the
 * caller as the "authcode" extra with RESULT_OK, and the activity finishes. Any exception thrown
 * during setup is printed, and the activity stays open.
 */
package com.obvetra.miniatlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.utilities.Utils;

public class OpenIDLoginActivity extends Activity
{
   private WebView webView;
   private static final String TAG = "XMINIATLAS.OpenIDLogin_";

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      try
      {
         super.onCreate(savedInstanceState);

         // Set our content
         setContentView(R.layout.activity_web_preview);
         webView = (WebView) findViewById(R.id.webView);

         // Configure webview
         webView.getSettings().setJavaScriptEnabled(true);
         // hide reference link
         if (Utils.isTablet(OpenIDLoginActivity.this) || Utils.isTablet7(OpenIDLoginActivity.this))
            findViewById(R.id.references_separator).setVisibility(View.GONE);
         findViewById(R.id.references_layout).setVisibility(View.GONE);

         // Get content
         String openid_url = getApplicationContext().getString(R.string.OPEN_ID_URL);
         String openid_get_params = getApplicationContext().getString(R.string.OPEN_ID_URL_GET_PARAMS);
         String openid_redirect_uri = getApplicationContext().getString(R.string.LOGIN_OPEN_ID_REDIRECT_URI);

         // The params string and the redirect URI are joined with no separator, so the params
         // resource must end exactly where the redirect value begins, as in "x=1&redirect_uri="
         // followed by the URI.
         String loginUrl = String.format("%s?%s%s",openid_url,openid_get_params,openid_redirect_uri);
         Log.d(TAG, "onCreate() url=" + loginUrl);

         webView.loadUrl(loginUrl);
         webView.setWebViewClient(new WebViewClient()
         {
            @Override
            public void onPageFinished(WebView view, String url)
            {
               super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
               // URL loaded into an already-initialized webview
               Log.d(TAG, "shouldOverrideUrlLoading()");

               boolean retVal = false;
               String okSubstring = getResources().getString(R.string.LOGIN_OPEN_ID_OK_SIGNAL);

               // Only the first occurrence of the marker counts. With marker "code=" and URL
               // "…?code=XYZ&s=1", the authcode is "XYZ&s=1", because everything after the marker
               // is kept.
               int index0 = url.indexOf(okSubstring);
               if (index0 != -1)
               {
                  int index1 = index0 + okSubstring.length();
                  String authcode = url.substring(index1);

                  Intent returnIntent = new Intent();
                  returnIntent.putExtra("authcode", authcode);
                  setResult(RESULT_OK, returnIntent);
                  finish();

                  // Returns false in both cases, so the WebView goes on loading the URL even while
                  // the activity finishes.
                  retVal = false;
               }
               return retVal;
            }
         });
      }
      catch (Exception ex)
      {
         // Setup failures are only printed; no result is set.
         ex.printStackTrace();
      }
   }
}
