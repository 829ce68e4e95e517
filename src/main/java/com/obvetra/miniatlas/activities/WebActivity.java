/*
 * One screen for several kinds of web content, chosen by boolean intent extras checked in order:
 * FAQ, then references, then the about web page. When none of them is set, the VIDEO_PARAMETER
 * article only sets the title. Links tapped inside the WebView are handed to an external viewer.
 * Only the references mode shows a share bar; its button reads the references HTML asset and
 * offers it as an email body.
 */
package com.obvetra.miniatlas.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebActivity extends BaseActivity {

    private static final String BASE = WebActivity.class.getCanonicalName();
    public static final String TAG = BASE + ".TAG";

    /**
     * Boolean intent extras. When several are set, the first in FAQ, references, web order wins.
     */
    public static final String FAQ_ABOUT_MODE = "FAQ_ABOUT_MODE";
    public static final String REFERENCES_ABOUT_MODE = "REFERENCES_ABOUT_MODE";
    public static final String WEB_ABOUT_MODE = "WEB_ABOUT_MODE";

    public static final String VIDEO_PARAMETER = BASE + ".VIDEO_PARAMETER";
    public static final String BOOK_PAGE = "BOOK_PAGE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_preview);

        hideFooter();

        WebView webView = (WebView) findViewById(R.id.webView);
        // Built-in zoom controls let the user pinch and zoom the loaded page.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("My Webview", url);
                // Every link tapped in the page opens through an ACTION_VIEW intent instead of
                // inside this view.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                // Returning true tells the WebView not to load the URL itself.
                return true;
            }
        });

        // The references bar and its separator start hidden; only the references branch shows them
        // again.
        if (Utils.isTablet(this) || Utils.isTablet7(this)) {
            findViewById(R.id.references_separator).setVisibility(View.GONE);
        }

        findViewById(R.id.references_layout).setVisibility(View.GONE);

        if (getIntent().getExtras().getBoolean(FAQ_ABOUT_MODE)) {
            editHeaderTitle(false, false, true, "", getString(R.string.faq_title));
            // The asset file name from resources becomes a URL the WebView can load.
            String filePath = Utils.getAssetPath(getResources().getString(R.string.HTML_FAQ_FILE));
            webView.loadUrl(filePath);
        } else if (getIntent().getExtras().getBoolean(REFERENCES_ABOUT_MODE)) {
            editHeaderTitle(false, false, true, "", getString(R.string.references_title));

            if (Utils.isTablet(this) || Utils.isTablet7(this)) {
                findViewById(R.id.references_separator).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.references_layout).setVisibility(View.VISIBLE);
            String filePath = Utils.getAssetPath(getResources().getString(R.string.HTML_REFERENCES_FILE));
            webView.loadUrl(filePath);

            findViewById(R.id.references_share_button).setOnClickListener(new OnShareReferencesClickListener());
        } else if (getIntent().getExtras().getBoolean(WEB_ABOUT_MODE)) {
            editHeaderTitle(false, false, true, "", getString(R.string.web_title));
            webView.loadUrl(getString(R.string.about_web));
        } else {
            // Fallback mode: only the header title is set, from the article at this page index,
            // and nothing is loaded into the WebView.
            int page = getIntent().getExtras().getInt(VIDEO_PARAMETER);
            getIntent().getExtras().getInt(BOOK_PAGE);

            editHeaderTitle(false, false, true, "", DataModel.getInstance().getArticle(page).title);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The collected bytes are then
     * decoded with the platform default charset.
     */
    public String readFully(InputStream entityResponse) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = entityResponse.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toString();
    }

    /**
     * Opens an email chooser with about_send_subject as the subject and the references HTML as the body.
     */
    private class OnShareReferencesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Stays empty if the asset cannot be read, so the email still opens with an empty
            // body.
            String text = "";
            try {
                text = readFully(getAssets().open(getString(R.string.HTML_REFERENCES_FILE)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("WebActivity", "Share References text[" + text + "]");
            Utils.startEmailIntent(WebActivity.this, null,
                    getString(R.string.about_send_subject), text,
                    getString(R.string.send_comments_chooser), true);
        }
    }
}
