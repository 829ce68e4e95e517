/*
 * Shows a still preview for an article and, on the first tap, replaces it with a VideoView playing
 * the article's video file with media controls. The preview comes from a downloaded image file
 * when one exists, or else from a bundled image resource. mVideoFirstClick makes sure the video is
 * set up only once.
 */
package com.obvetra.miniatlas.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.utilities.Utils;

import java.io.File;

public class VideoActivity extends BaseActivity {

    private static final String BASE = VideoActivity.class.getCanonicalName();
    public static final String TAG = BASE + ".TAG";

    public static final String VIDEO_PARAMETER = BASE + ".VIDEO_PARAMETER";
    public static final String BOOK_PAGE = "BOOK_PAGE";

    private Uri mVideoUri;
    /**
     * True until the first tap starts playback.
     */
    private boolean mVideoFirstClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        hideFooter();
        // The VIDEO_PARAMETER value is the article page index used for the title, the preview
        // image and the video file.
        int page = getIntent().getExtras().getInt(VIDEO_PARAMETER);
        int book = getIntent().getExtras().getInt(BOOK_PAGE);

        editHeaderTitle(false, false, true, "", DataModel.getInstance().getArticle(page).title);

        // The image lookup takes the book object's book field, while the video lookup below takes
        // the raw BOOK_PAGE value.
        File file = Utils.getImageFile(this, DataModel.getInstance().getBook(book).book, page);
        if (file != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;

            String path = file.getPath();
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            ((ImageView) findViewById(R.id.image_preview)).setImageBitmap(bitmap);
        } else {
            // Without a downloaded image, a bundled resource chosen by page index is shown
            // instead.
            int imageID = Utils.getImageResource(this, page);
            ((ImageView) findViewById(R.id.image_preview)).setImageResource(imageID);
        }

        findViewById(R.id.image_preview).setOnClickListener(new OnImageClickListener());

        // The URI is built once here and used when the first tap arrives.
        mVideoUri = Uri.fromFile(Utils.getVideoFile(this, book, page));

        mVideoFirstClick = true;
    }

    private class OnImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (mVideoFirstClick) {
                VideoView videoView = (VideoView) findViewById(R.id.video);
                videoView.setVideoURI(mVideoUri);
                videoView.setMediaController(new MediaController(VideoActivity.this));
                videoView.requestFocus();
                videoView.start();

                // The preview is hidden once the video shows, so it cannot receive further taps.
                findViewById(R.id.video).setVisibility(View.VISIBLE);
                findViewById(R.id.image_preview).setVisibility(View.GONE);

                mVideoFirstClick = false;
            }
        }
    }
}
