/*
 * Logs into a Moodle site inside a WebView by POSTing the user name, the password and a date-based
 * token to a login URL built from string resources. The static helpers build the URL and the form
 * fields, either as name-value pairs or as one form-encoded body string. onCreate uses the string
 * form with the "user" and "password" extras, then keeps link navigation inside the WebView.
 */
package com.obvetra.miniatlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

public class MoodleLoginActivity extends Activity
{
   private WebView webView;

   /**
    * Joins the base and the path with one slash; for example, resources "a" and "b" give "a/b".
    */
   public static String getMoodleUrl(Context context)
   {
      return String.format("%s/%s", context.getResources().getString(R.string.MOODLE_URL),
            context.getResources().getString(R.string.LOGIN_MOODLE_PATH));
   }

   /**
    * Pairs are added in the order user, password, token, with raw values; unlike the string form,
    * nothing is URL-encoded here.
    */
   public static List<NameValuePair> getMoodleParamsList(Context context, String user, String pass)
   {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
      // The token is the current date formatted by Utils.formatDate at call time, so separate
      // calls can produce different tokens.
      String token = Utils.formatDate(new Date());
      String userField = context.getResources().getString(R.string.LOGIN_MOODLE_USER_FIELD);
      String passField = context.getResources().getString(R.string.LOGIN_MOODLE_PASS_FIELD);
      String tokenField = context.getResources().getString(R.string.LOGIN_MOODLE_TOKEN_FIELD);

      nameValuePairs.add(new BasicNameValuePair(userField, user));
      nameValuePairs.add(new BasicNameValuePair(passField, pass));
      nameValuePairs.add(new BasicNameValuePair(tokenField, token));

      return nameValuePairs;
   }

   public static String getMoodleParamsString(Context context, String user, String pass)
   {
      String token = Utils.formatDate(new Date());
      String userField = context.getResources().getString(R.string.LOGIN_MOODLE_USER_FIELD);
      String passField = context.getResources().getString(R.string.LOGIN_MOODLE_PASS_FIELD);
      String tokenField = context.getResources().getString(R.string.LOGIN_MOODLE_TOKEN_FIELD);

      // Only the user and password go through encodeParam; field names and the token are inserted
      // as given. For example, user "a&b" is sent as "a%26b".
      return String.format("%s=%s&%s=%s&%s=%s", userField, encodeParam(user), passField, encodeParam(pass),
            tokenField, token);
   }

   // Form-encodes a value so characters like '&' or '=' cannot break the POST body
   private static String encodeParam(String value)
   {
      // A null value stays null, and String.format then writes it as the text "null" in the body.
      if (value == null)
      {
         return null;
      }
      try
      {
         return URLEncoder.encode(value, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is a charset every Java platform must support, so this fallback only returns the
         // raw value.
         return value;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Set our content
      setContentView(R.layout.activity_web_preview);
      webView = (WebView) findViewById(R.id.webView);

      // Configure webview
      webView.getSettings().setJavaScriptEnabled(true);
      // hide reference link
      if (Utils.isTablet(MoodleLoginActivity.this) || Utils.isTablet7(MoodleLoginActivity.this))
         findViewById(R.id.references_separator).setVisibility(View.GONE);
      // The references separator is hidden only on tablets, while the references layout is hidden
      // on every device.
      findViewById(R.id.references_layout).setVisibility(View.GONE);

      // Get content
      Intent intent = this.getIntent();

      String url = getMoodleUrl(this);
      String user = intent.getStringExtra("user");
      String password = intent.getStringExtra("password");
      String postData = getMoodleParamsString(this, user, password);

      // The body is percent-encoded text, so converting it to UTF-8 bytes gives the exact form
      // data.
      webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
      webView.setWebViewClient(new WebViewClient()
      {
         // Returning false lets the WebView load every link itself rather than handing it to
         // another app.
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            // URL loaded into an already-initialized webview
            return false;
         }
      });
   }
}
